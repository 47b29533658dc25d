/*
 * Backs a ViewPager with a list of PageLayout views held by reference, using each page itself as
 * its item key. instantiateItem adds the page at index 0 and destroyItem removes it, while
 * isViewFromObject matches by identity.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melvera.redkangaroo.teacher.view.PageLayout;

import java.util.List;

public class PageLayoutPagerAdapter extends PagerAdapter {

    public PageLayoutPagerAdapter(List<PageLayout> pages) {
        super();
        this.pages = pages;
    }

    @Override
    public Object instantiateItem(View view, int position) {
        ((ViewPager) view).addView(pages.get(position), 0);
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    /**
     * POSITION_NONE makes each notifyDataSetChanged remove and re-add every current page, so
     * changes to the list show up.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    private final List<PageLayout>     pages;
}
