/*
 * Pages through a caller-supplied list of views, adding each one to the pager at full size when it
 * is shown and removing it when it is destroyed.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 实现ViewPager的适配器。
 */
public class ViewPagerAdapter2 extends PagerAdapter {

    private List<View> pages;

    /**
     * Set only by the two-argument constructor; getPageTitle indexes it directly, so pagers that
     * ask for titles need that constructor.
     */
    private String[] titles;

    /**
     * 构造函数。
     *
     * @param pages 存放页面View对象的列表。
     */
    public ViewPagerAdapter2(List<View> pages) {
        this.pages = pages;
    }

    public ViewPagerAdapter2(List<View> pages, String[] titles) {
        this.pages = pages;
        this.titles = titles;
    }

    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return pages.get(position);
    }

    public int getCount() {
        return pages.size();
    }

    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager remove and re-add every page on notifyDataSetChanged, so
        // changes to the pages list show up.
        return PagerAdapter.POSITION_NONE;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }
}
