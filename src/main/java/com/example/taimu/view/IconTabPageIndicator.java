package com.example.taimu.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.taimu.R;
import com.example.taimu.adapter.MainViewPagerAdapter;
import com.example.taimu.frame.BaseFragment;

import java.util.List;

/**
 * The bottom tab bar of MainActivity. Child 0 is a horizontal LinearLayout with one tab per page
 * of a MainViewPagerAdapter (icon getIconResId, text getPageTitle). Clicking a tab selects it and
 * shows its fragment in R.id.content_frame; fragments already added are hidden and shown again,
 * never replaced, so they keep their state.
 */
public class IconTabPageIndicator extends FrameLayout implements View.OnClickListener {
	private LinearLayout tabLayout;
	private MainViewPagerAdapter adapter;
	private FragmentManager fragmentManager;
	/**
	 * The fragment shown in content_frame now (a tab's, or another one MainActivity showed).
	 */
	private Fragment mContent;

	public IconTabPageIndicator(Context context) {
		this(context, null);
	}

	public IconTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		tabLayout = new LinearLayout(context);
		tabLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Builds one tab per fragment and shows the first one.
	 */
	public void setDate(FragmentActivity activity, List<BaseFragment> fragments) {
		fragmentManager = activity.getSupportFragmentManager();
		adapter = new MainViewPagerAdapter(fragmentManager, fragments);
		// Calling setDate again replaces the tabs instead of adding to them. mContent is kept, so
		// the next shown fragment hides it.
		tabLayout.removeAllViews();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
				getResources().getDisplayMetrics());
		// Selected tabs are drawn in the main colour; the icons follow the selected state too.
		ColorStateList textColors = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_selected }, new int[] {} },
				new int[] { getResources().getColor(R.color.main_color), Color.GRAY });
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(0, padding, 0, padding);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tab.setTextColor(textColors);
			tab.setCompoundDrawablesWithIntrinsicBounds(0, adapter.getIconResId(i), 0, 0);
			tab.setText(adapter.getPageTitle(i));
			tab.setOnClickListener(this);
			// Width 0 with weight 1 splits the bar's width equally among the tabs.
			tabLayout.addView(tab, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		// With no pages this does nothing, and content_frame stays empty.
		setCurrent(0);
	}

	/**
	 * Acts as a click on tab index.
	 */
	public void setCurrent(int index) {
		if (index >= 0 && index < tabLayout.getChildCount()) {
			onClick(tabLayout.getChildAt(index));
		}
	}

	/**
	 * A tab selects it and shows its fragment; null only clears the selection.
	 */
	@Override
	public void onClick(View tab) {
		if (tab == null) {
			selectTab(-1);
			return;
		}
		int index = tabLayout.indexOfChild(tab);
		// A view that is not one of the tabs is ignored, so no fragment is touched.
		if (index < 0) {
			return;
		}
		selectTab(index);
		showFragment(adapter.getItem(index));
	}

	private void selectTab(int index) {
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			tabLayout.getChildAt(i).setSelected(i == index);
		}
	}

	private void showFragment(Fragment next) {
		// A click on the tab already shown only reselects it and makes no transaction.
		if (next == mContent) {
			return;
		}
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// mContent may be a fragment MainActivity showed through setmContent rather than a tab's.
		// It is hidden all the same.
		if (mContent != null) {
			transaction.hide(mContent);
		}
		if (next.isAdded()) {
			transaction.show(next);
		} else {
			transaction.add(R.id.content_frame, next);
		}
		mContent = next;
		// Unlike commit, this does not throw once the activity has saved its state. A switch made
		// then can be lost when the activity is restored.
		transaction.commitAllowingStateLoss();
		// Run it now, so that isAdded is already true for a click that follows at once.
		fragmentManager.executePendingTransactions();
	}

	public Fragment getmContent() {
		return mContent;
	}

	/**
	 * Only records the fragment, so the next showFragment hides it. Nothing is added, shown or
	 * hidden here.
	 */
	public void setmContent(Fragment content) {
		mContent = content;
	}
}
