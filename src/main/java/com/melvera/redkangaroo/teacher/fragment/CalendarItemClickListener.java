/*
 * Handles taps on a cell of the fragment's calendar view. It opens the day view for the tapped
 * date, passing that date's epoch milliseconds as the "time" extra, and then shows a short toast
 * naming the date or range.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.Intent;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.activity.DayViewActivity;
import com.melvera.redkangaroo.teacher.view.CalendarView;

import java.util.Date;

class CalendarItemClickListener implements CalendarView.OnItemClickListener {             //日期单元格监听
    final CoursewareFragment fragment;

    CalendarItemClickListener(CoursewareFragment coursewareFragment){
        this.fragment=coursewareFragment;
    }
    @Override
    public void OnItemClick(Date beginDateTime, Date endDateTime, Date dateTime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("time", dateTime.getTime());
        intent.setClass(fragment.getActivity(), DayViewActivity.class);
        fragment.startActivity(intent);

        // In multi-select mode the toast shows the begin and end dates joined by 到, both formatted
        // with the fragment's shared date format; otherwise it shows only the tapped date.
        if ((fragment.calendarView.isSelectMore())) {
            Toast.makeText(fragment.getActivity(), fragment.dateFormat.format(beginDateTime)+"到"+fragment.dateFormat.format(endDateTime),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(fragment.getActivity(), fragment.dateFormat.format(dateTime),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
