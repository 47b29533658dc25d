/*
 * Lets a signed-in user activate a gift card by number and password, or ask for an SMS to a phone
 * number, by exchanging messages with a bound service. onCreate binds with MESSAGE_CODES and a
 * Messenger that wraps ActivityMessageHandler, and onDestroy unbinds with the same codes. Each
 * click validates the input, disables controls, reads the token from the default SharedPreferences
 * and passes a built Bundle to sendBundle. Replies come back to the handler: 102 finishes with
 * RESULT_OK, 103 restores the activation controls, and 118 carrying request code 902 goes to
 * handleSmsResult.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.request.GiftCardApi;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateGiftCardActivity extends BaseActivity implements
		View.OnClickListener {

	public static final String CLASS_NAME = ActivateGiftCardActivity.class.getCanonicalName();
	// message codes this activity registers for with the service
	private static final int[] MESSAGE_CODES = { 117, 118, 102, 103 };

	private ServiceConnection serviceConnection = new MessengerConnection(
			CLASS_NAME, MESSAGE_CODES);

	private ActivityMessageHandler handler;
	private LinearLayout savingView;

	private Animation shakeAnimation;
	private EditText giftCardIdInput;
	private EditText giftCardPasswordInput;
	private Button cancelButton;
	private Button activateButton;
	private EditText phoneNumberInput;
	private Button sendButton;

	/**
	 * A local message that the handler posts to itself. Its value must differ from the service
	 * codes handled in the same switch.
	 */
	static final int MSG_COUNTDOWN = 1;
	/**
	 * Seconds left before SMS can be sent again. It is reset to 30 on each successful send.
	 */
	private int countdown = 30;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activate_gift_card);
		// Cancel is the default result, so leaving by back or the cancel button reports
		// cancellation. Only message 102 changes it to RESULT_OK.
		setResult(RESULT_CANCELED);

		// The handler and Messenger must exist before binding, because service replies are
		// delivered through them.
		handler = new ActivityMessageHandler(this);
		clientMessenger = new Messenger(handler);
		bindMessageService(serviceConnection);

		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		savingView = (LinearLayout) findViewById(R.id.saving_view);
		giftCardIdInput = (EditText) findViewById(R.id.gift_card_id);
		giftCardPasswordInput = (EditText) findViewById(R.id.gift_card_password);

		cancelButton = (Button) findViewById(R.id.action_cancel);
		cancelButton.setOnClickListener(this);
		activateButton = (Button) findViewById(R.id.action_activate);
		activateButton.setOnClickListener(this);

		phoneNumberInput = (EditText) findViewById(R.id.phone_number);
		sendButton = (Button) findViewById(R.id.action_send);
		sendButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindMessageService(serviceConnection, CLASS_NAME, MESSAGE_CODES);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_activate:
			// The input is trimmed, so whitespace-only input counts as empty and shakes the field.
			String num = giftCardIdInput.getText().toString().trim();
			if (num == null || num.length() == 0) {
				giftCardIdInput.startAnimation(shakeAnimation);
				Toast.makeText(this, R.string.gift_card_num_hint,
						Toast.LENGTH_SHORT).show();
				break;
			}

			String password = giftCardPasswordInput.getText().toString().trim();
			if (password == null || password.length() == 0) {
				giftCardPasswordInput.startAnimation(shakeAnimation);
				Toast.makeText(this, R.string.password_null,
						Toast.LENGTH_SHORT).show();
				break;
			}

			// The overlay stays shown and both buttons stay disabled until message 102 finishes
			// the activity or 103 restores them.
			if (savingView != null && savingView.getVisibility() != View.VISIBLE) {
				savingView.setVisibility(View.VISIBLE);
			}
			if (cancelButton != null && cancelButton.isEnabled()) {
				cancelButton.setEnabled(false);
			}
			if (activateButton != null && activateButton.isEnabled()) {
				activateButton.setEnabled(false);
			}

			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The token is null if none was ever stored, and it is sent as is.
			String token = sharedPrefs.getString("key_user_token",
					null);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("token", token);
			params.put("id", num);
			params.put("password", password);

			sendBundle(((GiftCardApi.ActivateRequest) null).build(params));
			break;
		case R.id.action_send:
			String phoneNumber = phoneNumberInput.getText().toString().trim();
			if (phoneNumber == null || phoneNumber.length() == 0) {
				phoneNumberInput.startAnimation(shakeAnimation);
				Toast.makeText(this, R.string.phone_number_hint,
						Toast.LENGTH_SHORT).show();
				break;
			} else if (!JsonUtils.isValidPhoneNumber(phoneNumber)) {
				phoneNumberInput.startAnimation(shakeAnimation);
				Toast.makeText(this, R.string.error_phone_number_hint, Toast.LENGTH_SHORT)
						.show();
				break;
			}

			// The button stays disabled through the countdown if the send succeeds. It is restored
			// at once by handleSmsResult otherwise.
			if (sendButton != null && sendButton.isEnabled()) {
				sendButton.setEnabled(false);
				sendButton.setText(R.string.sending);
			}

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String accessToken = prefs.getString("key_user_token", null);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("token", accessToken);
			dataMap.put("telephone", phoneNumber);

			sendBundle(((GiftCardApi.SmsRequest) null).build(dataMap));
			break;
		case R.id.action_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	private void handleSmsResult(Bundle result) {
		// The flag becomes true only when the first data element equals "200", the second is valid
		// JSON, and its "code" is 1. Any other code, or a parse error, leaves it false.
		boolean has_sent = false;
		if (result != null) {
			String[] data = result.getStringArray("key_received_data");
			if (data[0].equals("200")
					&& JsonUtils.isValidJson(data[1])) {
				try {
					JSONObject jsonValue = new JSONObject(data[1]);
					int code = jsonValue
							.getInt("code");
					switch (code) {
					case 0:
						Toast.makeText(this, R.string.send_sms_failed,
								Toast.LENGTH_SHORT).show();
						break;
					case 1:
						Toast.makeText(this, R.string.send_sms_success,
								Toast.LENGTH_SHORT).show();
						has_sent = true;
						break;
					}
				} catch (JSONException e) {
					Log.e("rk",
							"can not parse GetBySMS: " + e.getMessage());
				}
			}
		}

		// Trace: countdown is 30, and the first tick one second later shows "30" plus the unit and
		// sets the count to 29. The ticks continue down to the one that shows "1" and sets the
		// count to 0. That tick immediately restores the send label and enables the button, about
		// 30 seconds after the send.
		if (has_sent) {
			countdown = 30;
			Message msg = handler.obtainMessage(MSG_COUNTDOWN);
			handler.sendMessageDelayed(msg, 1000);
		} else if (sendButton != null && !sendButton.isEnabled()) {
			sendButton.setEnabled(true);
			sendButton.setText(R.string.sms_send);
		}
	}
	
	/**
	 * The handler is static and holds the activity weakly, so pending delayed countdown messages
	 * do not keep a destroyed activity alive.
	 */
	private static final class ActivityMessageHandler extends Handler {

		private final WeakReference<ActivateGiftCardActivity> activityRef;

		public ActivityMessageHandler(ActivateGiftCardActivity activity) {
			activityRef = new WeakReference<ActivateGiftCardActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActivateGiftCardActivity activity = activityRef.get();
			// Once the activity has been collected, any late service reply or countdown tick is
			// dropped.
			if (activity == null) {
				return;
			}

			switch (msg.what) {
			case MSG_COUNTDOWN:
				activity.sendButton.setText(activity.countdown
						+ activity.getString(R.string.time_unit));
				activity.countdown--;

				if (activity.countdown > 0) {
					Message countDown = obtainMessage(MSG_COUNTDOWN);
					sendMessageDelayed(countDown, 1000);
				} else {
					activity.sendButton.setText(activity
							.getString(R.string.sms_send));
					activity.sendButton.setEnabled(true);
				}
				break;
			case 118:
				// response data delivered by the service
				Bundle messageData = msg.getData();
				int code = messageData
						.getInt("key_request_code");
				// Only request code 902 (the SMS request) is handled here, and other request codes
				// are ignored.
				switch (code) {
				case 902:
					activity.handleSmsResult(messageData);
					break;
				default:
					break;
				}
				break;
			case 102:
				activity.setResult(RESULT_OK);
				activity.finish();
				break;
			case 103:
				// Hides the overlay and re-enables cancel and activate, so the user can correct
				// the input and retry.
				if (activity.savingView != null
						&& activity.savingView.getVisibility() != View.GONE) {
					activity.savingView.setVisibility(View.GONE);
				}
				if (activity.cancelButton != null
						&& !activity.cancelButton.isEnabled()) {
					activity.cancelButton.setEnabled(true);
				}
				if (activity.activateButton != null
						&& !activity.activateButton.isEnabled()) {
					activity.activateButton.setEnabled(true);
				}

				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
}
