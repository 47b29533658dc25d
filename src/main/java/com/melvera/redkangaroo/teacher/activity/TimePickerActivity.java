/*
 * Lets the user set the hour and minute of a timestamp passed in key_date and returns the changed
 * timestamp. The calendar starts from the extra, or the current time if the extra is missing.
 * Every picker change is written into it, and Save returns its millis with RESULT_OK, while Cancel
 * or Back leave the RESULT_CANCELED set in onCreate.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.util.Calendar;

public class TimePickerActivity extends Activity implements View.OnClickListener,
		TimePicker.OnTimeChangedListener {
	private final Calendar calendar = Calendar.getInstance();
	private TextView cancelButton;
	private TextView saveButton;
	private TimePicker timePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.time_picker);

		// Set first so that leaving by Back or Cancel reports a cancel.
		this.setResult(RESULT_CANCELED);

		Intent intent = this.getIntent();

		// Without the extra, the calendar keeps its own current time as the default.
		calendar.setTimeInMillis(intent.getLongExtra("key_date",
				calendar.getTimeInMillis()));

		Log.d("rk", "TimePickerActivity =" + TimeUtils.formatShortDateTime(calendar.getTimeInMillis()));

		cancelButton = (TextView) this.findViewById(R.id.action_cancel);
		cancelButton.setOnClickListener(this);

		saveButton = (TextView) this.findViewById(R.id.action_save);
		saveButton.setOnClickListener(this);

		timePicker = (TimePicker) this.findViewById(R.id.time_picker);
		timePicker.setIs24HourView(true);
		// Keeps the picker's child fields from taking focus.
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_cancel:
			this.finish();
			break;

		case R.id.action_save:
			Intent data = new Intent();
			// The date, seconds and milliseconds come from the input unchanged; for example,
			// 09:15:30 on a given day with 14:40 picked returns 14:40:30 on that day.
			data.putExtra("key_date", calendar.getTimeInMillis());

			setResult(RESULT_OK, data);

			this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Only hour and minute are changed, so the day never rolls over here.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
	}
}
