/*
 * Shows the installed version name, a manual update check and a link to the service terms screen.
 * Tapping the check button disables it, turns off the update agent's automatic popup, registers
 * this activity as the update listener and forces a check. onUpdateReturned then re-enables the
 * button and either opens the update dialog or writes a status message. onDestroy calls
 * UmengUpdateAgent.setDefault(), after the popup and listener changes made here.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class AboutActivity extends BaseActivity implements View.OnClickListener,
		UmengUpdateListener {

	private ImageButton backButton;
	private TextView versionNameView;
	private Button versionCheckButton;
	private TextView versionStatusView;
	private TextView serviceTermView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		backButton = (ImageButton) findViewById(R.id.action_back);
		backButton.setOnClickListener(this);

		versionNameView = (TextView) findViewById(R.id.version_name);
		versionNameView.setText(JsonUtils.getVersionName(this));
		versionCheckButton = (Button) findViewById(R.id.version_check);
		versionCheckButton.setOnClickListener(this);
		versionStatusView = (TextView) findViewById(R.id.version_status);

		serviceTermView = (TextView) findViewById(R.id.service_term);
		serviceTermView.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UmengUpdateAgent.setDefault();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			finish();
			break;
		case R.id.version_check:
			// The button stays disabled until onUpdateReturned runs, so repeated taps cannot start
			// overlapping checks.
			if (versionCheckButton != null && versionCheckButton.isEnabled()) {
				versionCheckButton.setEnabled(false);
			}

			// With the automatic popup off, the dialog is shown only by onUpdateReturned, and only
			// for status 0.
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(this);
			UmengUpdateAgent.forceUpdate(this);
			break;
		case R.id.service_term:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(this, ServiceTermActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
		// The button is re-enabled for every status, including ones with no case below.
		if (versionCheckButton != null && !versionCheckButton.isEnabled()) {
			versionCheckButton.setEnabled(true);
		}

		// 0: update available, 1: already latest, 2: no Wi-Fi, 3: timeout
		switch (updateStatus) {
		case 0:
			// Any earlier status message is cleared before the dialog opens.
			versionStatusView.setText(null);
			UmengUpdateAgent.showUpdateDialog(this, updateInfo);
			break;
		case 1:
			versionStatusView.setText(R.string.app_latest_version);
			break;
		case 2:
			versionStatusView.setText(R.string.wifi_unavailable);
			break;
		case 3:
			versionStatusView.setText(R.string.timeout);
			break;
		// Unlisted statuses leave the previous status text in place.
		default:
			break;
		}
	}
}
