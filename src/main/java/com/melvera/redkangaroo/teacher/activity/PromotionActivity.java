/*
 * Builds its text once in onCreate from stored JSON and keeps no state of its own.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The promotion pop-up MainActivity opens on message 126: the promotion of the cached home page
 * ("key_home"), shown with the day it ends (start_time + expire).
 */
public class PromotionActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotion);
		// The end day is start_time plus expire: for example, 1000 and 500 give 1500 for
		// formatDay. A missing field or unparsable JSON throws JSONException, which is logged and
		// leaves the prompt as the layout set it.
		try {
			JSONObject promotion = new JSONObject(PreferenceManager.getDefaultSharedPreferences(this)
					.getString("key_home", null)).getJSONObject("promotion");
			((TextView) findViewById(R.id.prompt_content)).setText(getString(R.string.promotion_content,
					TimeUtils.formatDay(promotion.getLong("start_time") + promotion.getLong("expire"))));
		} catch (JSONException e) {
			Log.e("rk", "can not parse promotion: " + e.getMessage());
		}
		// The close button is wired after the try, so it still works when parsing fails.
		findViewById(R.id.action_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the close button uses this listener, so every click ends the pop-up.
		finish();
	}
}
