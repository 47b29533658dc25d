/*
 * Takes an email address, checks it locally, and sends a password reset request through the
 * message service that onCreate binds and onDestroy unbinds. Replies reach ResetPasswordHandler
 * through clientMessenger, and only messages with what 118 and request code 103 are passed to
 * handleResetResult. Success opens LoginActivity and closes this screen. Every other outcome shows
 * a failure toast and restores the reset button.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.ResetPasswordRequest;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity implements
        View.OnClickListener {

    public final static String CLASS_NAME = ResetPasswordActivity.class
            .getCanonicalName();

    /**
     * Given both to MessengerConnection and to unbindMessageService, so binding and unbinding use
     * the same pair.
     */
    private final static int[] REQUEST_CODES = new int[] { 117, 118 };

    private ResetPasswordHandler handler;
    
    private ServiceConnection serviceConnection = new MessengerConnection(
            CLASS_NAME, REQUEST_CODES);

    /**
     * Child 0 is shown in landscape and child 1 in portrait, switched in onCreate and
     * onConfigurationChanged.
     */
    private ViewFlipper viewFlipper;

    private EditText emailInput;

    private Button resetButton;

    private TextView serviceTermView;

    private Animation shakeAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password);
        handler = new ResetPasswordHandler(this);
        clientMessenger = new Messenger(handler);
        bindMessageService(serviceConnection);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        viewFlipper = ((ViewFlipper) findViewById(R.id.view_flipper));
        emailInput = (EditText) findViewById(R.id.email);
        resetButton = (Button) findViewById(R.id.reset_password);
        resetButton.setOnClickListener(this);
        serviceTermView = (TextView) findViewById(R.id.service_term);
        serviceTermView.setOnClickListener(this);

        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewFlipper.setDisplayedChild(0);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            viewFlipper.setDisplayedChild(1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindMessageService(serviceConnection, CLASS_NAME, REQUEST_CODES);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewFlipper.setDisplayedChild(0);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            viewFlipper.setDisplayedChild(1);
        }
    }

    /**
     * The email must be non-empty after trimming and pass JsonUtils.isValidEmail; a failure shakes
     * the field, shows a toast and sends nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.service_term:
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClass(this, ServiceTermActivity.class);
            startActivity(intent);
            break;

        case R.id.reset_password:
            String email = emailInput.getText().toString().trim();
            if (email == null || email.length() == 0) {
                emailInput.startAnimation(shakeAnimation);
                Toast.makeText(this, R.string.email_null, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!JsonUtils.isValidEmail(email)) {
                emailInput.startAnimation(shakeAnimation);
                Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
                return;
            }

            // The email field is the only input here, so it is the only one whose keyboard is
            // checked.
            InputMethodManager inputMethodManager = (InputMethodManager) v
                    .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager.isActive(emailInput)) {
                inputMethodManager.hideSoftInputFromWindow(
                        emailInput.getWindowToken(), 0);
            }

            // Disabled until handleResetResult runs, which stops repeated requests; that method
            // re-enables it whether or not the reset worked.
            if (resetButton != null) {
                resetButton.setText(R.string.resetting);
                if (resetButton.isEnabled()) {
                    resetButton.setEnabled(false);
                }
            }

            // The request carries only the type and the trimmed email address.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("type", 1);
            params.put("mailaddress", email);
            sendBundle(ResetPasswordRequest.buildRequest(params));
            break;

        default:
            break;
        }
    }

    /**
     * Success requires status "200", a valid JSON body and "code" equal to 1; code 0, unknown
     * codes, parse errors and other statuses all end in the same reset_failed toast. A null bundle
     * does nothing, so the button stays disabled.
     */
    private final void handleResetResult(Bundle bundle) {
        boolean isSucceed = false;
        if (bundle != null) {
            String[] data = bundle
                    .getStringArray("key_received_data");
            if (data[0].equals("200")) {
                if (JsonUtils.isValidJson(data[1])) {
                    try {
                        JSONObject json = new JSONObject(data[1]);
                        int code = json.getInt("code");
                        switch (code) {
                        case 0:
                            break;
                        case 1:
                            isSucceed = true;
                            break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk",
                                "can not parser reset password: "
                                        + e.getMessage());
                    }
                }
            }
            // Restored before branching, so the button is usable again on failure; on success the
            // activity finishes anyway.
            if (resetButton != null) {
                resetButton.setText(R.string.reset_password);
                if (!resetButton.isEnabled()) {
                    resetButton.setEnabled(true);
                }
            }
            if (isSucceed) {
                Toast.makeText(this, R.string.reset_successful, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Success returns to LoginActivity, and finish() removes this screen from the back
                // stack.
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(this, R.string.reset_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Static, and holding only a weak reference, so queued messages do not keep a destroyed
     * activity alive; messages arriving after collection are ignored.
     */
    private final static class ResetPasswordHandler extends Handler {

        private final WeakReference<ResetPasswordActivity> activityRef;

        public ResetPasswordHandler(ResetPasswordActivity activity) {
            activityRef = new WeakReference<ResetPasswordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ResetPasswordActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                // A message without this key reads as 0 and is ignored.
                int resultCode = data.getInt("key_request_code");
                switch (msg.what) {
                case 118:
                    // 103 is the request code of the reset password request
                    if (resultCode == 103) {
                        activity.handleResetResult(data);
                    }
                    break;

                default:
                    break;
                }
            }
        }
    }
}
