/*
 * Supplies a tabbed pager with page titles from the given array and builds a new courseware,
 * reading or routine fragment for positions 0, 1 and 2. The page count follows the length of the
 * titles array, while getItem builds fragments only for those three positions.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melvera.redkangaroo.teacher.fragment.CoursewareFragment;
import com.melvera.redkangaroo.teacher.fragment.ReadingFragment;
import com.melvera.redkangaroo.teacher.fragment.RoutineFragment;

public final class FragmentTabAdapter extends FragmentPagerAdapter {

    private final String[] titles;

    public FragmentTabAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    /**
     * FragmentPagerAdapter calls this only when its manager holds no fragment for the position
     * yet, so each newInstance runs once per page while that fragment is kept.
     */
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return CoursewareFragment.newInstance();
        } else if (position == 1) {
            return ReadingFragment.newInstance();
        } else if (position == 2) {
            return RoutineFragment.newInstance();
        }
        return null;
    }
}
