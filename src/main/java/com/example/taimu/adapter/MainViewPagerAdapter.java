/*
 * Supplies a fixed list of BaseFragment pages to a ViewPager and its icon indicator. Each position
 * is used straight as a list index to return the fragment, its icon resource and its page title.
 */
package com.example.taimu.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.example.taimu.frame.BaseFragment;
import com.githang.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class MainViewPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    private List<BaseFragment> fragments;

    /**
     * Keeps the given list itself, so its size sets getCount, and a null list fails at the first
     * call.
     */
    public MainViewPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getIconResId(int position) {
        return fragments.get(position).getTitleRes();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return  fragments.get(position).getTitle();
    }
}
