/*
 * Shows the progress and outcome of a sync that is carried out through a bound message service.
 * onCreate reads the item's identifiers from the intent, wraps a SyncHandler in clientMessenger
 * and binds through connection. Incoming messages then drive the screen: 141 calls startSync,
 * which sends message 167 with the item and current-user data; 110 updates the status and hint;
 * 102 and 103 switch to a final success or failure view. The back key is swallowed, so the screen
 * is left through the cancel button, and onDestroy unbinds with the same TAG and codes used to
 * bind.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;

import java.lang.ref.WeakReference;

public class SyncActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	public static final String TAG = SyncActivity.class.getCanonicalName();

	/**
	 * The same array and TAG go to MessengerConnection here and to unbindMessageService in
	 * onDestroy.
	 */
	private static final int[] MESSAGE_CODES = new int[] { 141, //
			117, //
			118, //
			110, //
			102, //
			103, //
	};

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a destroyed
	 * activity alive; once it is collected, messages are dropped.
	 */
	private static final class SyncHandler extends Handler {
		private final WeakReference<SyncActivity> activityRef;

		public SyncHandler(SyncActivity activity) {
			activityRef = new WeakReference<SyncActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SyncActivity activity = activityRef.get();
			if (activity == null)
				return;

			Bundle data = msg.getData();

			switch (msg.what) {
			case 141:
				activity.startSync();
				break;
			// Code 103, hint statuses 1 to 3 and code 102 all end in the same final layout:
			// progress hidden, hint showing the result, and the cancel button relabelled so the
			// user closes the screen.
			case 103:
				activity.syncStatusView.setVisibility(View.GONE);
				activity.hintView.setText(R.string.sync_failed);
				activity.hintView.setVisibility(View.VISIBLE);
				activity.cancelButton.setText(R.string.know);
				break;

			case 110:
				// A missing status leaves the old text in place; a missing hint status reads as 0
				// through Bundle.getInt, so it takes the normal case.
				String status = data.getString("key_status");
				int hintStatus = data.getInt("key_hint_status");
				if (status != null)
					activity.statusText.setText(status);
				Log.d("rk", "hint_status=" + hintStatus);
				// hint status 0 is the normal state, 1 to 3 report an error
				switch (hintStatus) {
				// The normal case only reveals the hint view and keeps whatever text it already
				// has.
				case 0:
					if (activity.hintView != null
							&& activity.hintView.getVisibility() != View.VISIBLE) {
						activity.hintView.setVisibility(View.VISIBLE);
					}
					break;
				case 1:
					activity.syncStatusView.setVisibility(View.GONE);
					activity.hintView.setText(R.string.sync_failed);
					activity.hintView.setVisibility(View.VISIBLE);
					activity.cancelButton.setText(R.string.know);
					Toast.makeText(activity, R.string.zip_error,
							Toast.LENGTH_SHORT).show();
					break;
				case 2:
					activity.syncStatusView.setVisibility(View.GONE);
					activity.hintView.setText(R.string.sync_failed);
					activity.hintView.setVisibility(View.VISIBLE);
					activity.cancelButton.setText(R.string.know);
					Toast.makeText(activity, R.string.courseware_not_found,
							Toast.LENGTH_SHORT).show();
					break;
				case 3:
					activity.syncStatusView.setVisibility(View.GONE);
					activity.hintView.setText(R.string.sync_failed);
					activity.hintView.setVisibility(View.VISIBLE);
					activity.cancelButton.setText(R.string.know);
					Toast.makeText(activity, R.string.courseware_max_size,
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				break;

			case 102:
				activity.syncStatusView.setVisibility(View.GONE);
				activity.hintView.setText(R.string.sync_success);
				activity.hintView.setVisibility(View.VISIBLE);
				activity.cancelButton.setText(R.string.know);
				break;
			default:
				break;
			}
		}
	}

	private int id;
	private String serverId;
	private String uuid;
	private int type;

	private LinearLayout syncStatusView;
	private TextView statusText;
	private TextView hintView;
	private Button cancelButton;

	private SyncHandler handler;
	private ServiceConnection connection = new MessengerConnection(TAG,
			MESSAGE_CODES);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sync);

		Intent intent = this.getIntent();

		if (intent != null) {
			// Missing extras become -1 or null and are forwarded unchanged by startSync.
			id = intent.getIntExtra("key_id", -1);
			serverId = intent.getStringExtra("key_server_id");
			uuid = intent.getStringExtra("key_uuid");
			type = intent.getIntExtra("key_type", -1);

			Log.d("rk", "mUuid=" + uuid);
			// The handler is created on the main thread, so every message delivered through
			// clientMessenger runs handleMessage there.
			handler = new SyncHandler(this);
			clientMessenger = new Messenger(handler);
			bindMessageService(connection);

			// Looking the views up after binding is fine: handleMessage runs on this same thread,
			// so no message is handled before onCreate returns.
			syncStatusView = (LinearLayout) this.findViewById(R.id.sync_status);
			statusText = (TextView) this.findViewById(R.id.status);
			hintView = (TextView) this.findViewById(R.id.sync_hint);
			cancelButton = (Button) this.findViewById(R.id.action_cancel);
			cancelButton.setOnClickListener(this);

		} else {
			Toast.makeText(this, R.string.sync_failed, Toast.LENGTH_SHORT)
					.show();
			this.finish();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindMessageService(connection, TAG, MESSAGE_CODES);
	}

	/**
	 * This includes the back key, so a sync in progress cannot be dismissed with it.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// swallow every key event
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_cancel:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends nothing when there is no current user, so the screen stays in its progress state;
	 * otherwise it sends the intent's values plus key_share fixed at 1 and the user's token and
	 * id.
	 */
	private final void startSync() {
		Log.d("rk", "sync()1");
		if (RedKangaroo.getInstance().getCurrentUser() != null) {
			Log.d("rk", "aaaa sync()2 mUuid=" + uuid);
			Bundle data = new Bundle();
			data.putInt("key_id", id);
			data.putString("key_server_id", serverId);
			data.putString("key_uuid", uuid);
			data.putInt("key_type", type);
			data.putInt("key_share", 1);
			data.putString("key_auth_token", RedKangaroo.getInstance().getCurrentUser().token);
			data.putString("key_author", RedKangaroo.getInstance().getCurrentUser().userId);
			sendMessage(167, data);
		}
	}
}
