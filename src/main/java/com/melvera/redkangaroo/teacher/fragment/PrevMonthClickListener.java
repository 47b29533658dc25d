/*
 * Moves the fragment's calendar back through clickLeftMonth and writes the header as year年month月,
 * using the first two '-'-separated parts of the string that call returns.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.view.View;

class PrevMonthClickListener implements View.OnClickListener {       //上个月按钮监听
    final CoursewareFragment fragment;

    PrevMonthClickListener(CoursewareFragment coursewareFragment ){
        this.fragment=coursewareFragment;
    }
    @Override
    public void onClick(View v) {
        //点击上个月日历向后滚动
        String[] time=fragment.calendarView.clickLeftMonth().split("-");
        fragment.calendarCenterText.setText(time[0]+"年"+time[1]+"月");
    }
}
