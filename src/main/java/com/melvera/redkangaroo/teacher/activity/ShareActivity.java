/*
 * Lets the user pick one of their classes, enter a reason and share the given item through the
 * message service. Binding with codes 141, 118, 102 and 103 drives the flow: 141 loads the class
 * list, a 118 reply with request code 201 fills the spinner, and the send reply either closes the
 * screen (102) or re-enables the send button (103). The classes list is shared by the spinner
 * adapter and the send handler, which refuses to send while it is empty.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.NoticeRequest;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.api.classes.ClassListRequest;
import com.melvera.redkangaroo.teacher.model.SchoolClass;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shares a book (key_type 2) or a courseware (key_type 3) with one of my classes: the class share
 * request (700) carries bid or sid = key_id, the title and the reason; the service answers 102 or 103.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {
	public static final String ACTIVITY_TAG = ShareActivity.class.getCanonicalName();
	/**
	 * Passed to both bind and unbind so registration and unregistration match.
	 */
	private static final int[] messageCodes = { 141, 118, 102, 103 };

	private final ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>();
	private ArrayAdapter<SchoolClass> classAdapter;
	private Spinner classSpinner;
	private EditText reasonEdit;
	private Button sendButton;
	private int type;
	private String title, id;
	private ServiceConnection serviceConnection = new MessengerConnection(ACTIVITY_TAG, messageCodes);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		// A missing key_type defaults to 3; only 2 selects the bid field, and any other value
		// sends sid.
		type = getIntent().getIntExtra("key_type", 3);
		title = getIntent().getStringExtra("key_title");
		id = getIntent().getStringExtra("key_id");
		clientMessenger = new Messenger(new MessageHandler(this));
		bindMessageService(serviceConnection);

		((TextView) findViewById(R.id.share_title)).setText(title);
		classSpinner = (Spinner) findViewById(R.id.choose_class);
		reasonEdit = (EditText) findViewById(R.id.share_reason);
		sendButton = (Button) findViewById(R.id.action_send);
		classAdapter = new ArrayAdapter<SchoolClass>(this, android.R.layout.simple_spinner_item, classes);
		classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		classSpinner.setAdapter(classAdapter);
		sendButton.setOnClickListener(this);
		findViewById(R.id.action_cancel).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindMessageService(serviceConnection, ACTIVITY_TAG, messageCodes);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.action_send) {
			// With no classes loaded the spinner has no selection to cast, so sending waits until
			// the list arrives.
			if (classes.isEmpty()) {
				return;
			}
			// Stays disabled until a 103 reply re-enables it, which stops repeated taps from
			// sending again meanwhile.
			sendButton.setEnabled(false);
			sendButton.setText(R.string.sending);
			HashMap<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("token", PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null));
			parameters.put("type", type);
			parameters.put("cid", ((SchoolClass) classSpinner.getSelectedItem()).classId);
			// Example: type 2 with id "7" sends bid=7, while type 3 with the same id sends sid=7.
			parameters.put(type == 2 ? "bid" : "sid", id);
			parameters.put("title", title);
			// The reason is trimmed, so a blank reason is sent as an empty string.
			parameters.put("reason", reasonEdit.getText().toString().trim());
			sendBundle(NoticeRequest.create(parameters));
		} else {
			// Cancel, the only other registered button, closes without sending.
			finish();
		}
	}

	private final void loadClasses() {
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("token", PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null));
		sendBundle(ClassListRequest.createRequest(parameters));
	}

	private final void handleClassesResponse(Bundle data) {
		String[] received = data.getStringArray("key_received_data");
		// A non-200 status or invalid body leaves the current classes untouched.
		if (received[0].equals("200") && JsonUtils.isValidJson(received[1])) {
			try {
				JSONArray array = new JSONObject(received[1]).getJSONArray("classes");
				// Clearing first means a repeated reply replaces the list instead of adding
				// duplicates.
				classes.clear();
				for (int i = 0; i < array.length(); i++) {
					SchoolClass schoolClass = SchoolClass.fromJson(array.getJSONObject(i));
					// Entries that fromJson returns null for are left out.
					if (schoolClass != null) {
						classes.add(schoolClass);
					}
				}
				classAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				// On a JSON error the classes parsed so far stay listed and the spinner is
				// refreshed with them.
				classAdapter.notifyDataSetChanged();
			}
		}
	}

	private static final class MessageHandler extends Handler {
		/**
		 * Held weakly so a queued message does not keep the activity alive; once it is collected,
		 * messages are ignored.
		 */
		private final WeakReference<ShareActivity> activityRef;

		MessageHandler(ShareActivity activity) {
			activityRef = new WeakReference<ShareActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ShareActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 141:
				activity.loadClasses();
				break;
			case 118:
				// Only the reply with request code 201 is treated as the class list.
				if (msg.getData().getInt("key_request_code") == 201) {
					activity.handleClassesResponse(msg.getData());
				}
				break;
			case 102:
				// 102 closes the share screen.
				activity.finish();
				break;
			case 103:
				// 103 restores the button's enabled state and its label so the user can send
				// again.
				activity.sendButton.setEnabled(true);
				activity.sendButton.setText(R.string.share);
				break;
			}
		}
	}
}
