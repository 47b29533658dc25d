/*
 * Moves the fragment's calendar forward through clickRightMonth and writes the header as
 * year年month月, using the first two '-'-separated parts of the string that call returns.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.view.View;

class NextMonthClickListener implements View.OnClickListener {      //下个月按钮监听
    final CoursewareFragment fragment;

    NextMonthClickListener(CoursewareFragment coursewareFragment){
        this.fragment=coursewareFragment;
    }
    @Override
    public void onClick(View v) {
        //点击下个月日历向前滚动
        String[] time=fragment.calendarView.clickRightMonth().split("-");
        fragment.calendarCenterText.setText(time[0]+"年"+time[1]+"月");
    }

}
