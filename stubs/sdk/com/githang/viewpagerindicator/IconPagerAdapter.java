/*
 * Stand-in for the ViewPagerIndicator library's IconPagerAdapter (com.githang:viewpagerindicator,
 * not served here): a pager adapter that also gives each page's tab icon.
 */
package com.githang.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
