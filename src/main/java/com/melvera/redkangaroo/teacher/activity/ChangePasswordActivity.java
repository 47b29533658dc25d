/*
 * Lets the signed-in user change their password: it checks three input fields, sends a change
 * request through a bound message service, and handles the reply on a Handler. onCreate creates
 * the handler and its Messenger, then binds the connection under CLASS_NAME for the listed message
 * codes. Tapping save runs the checks, shows the saving view, locks both buttons and sends the
 * request bundle. The handler passes the matching reply to handleChangeResult, which unlocks the
 * screen. On success it also stores the new password in the local user table and closes the
 * activity.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.UserApi;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
    public static final String CLASS_NAME = ChangePasswordActivity.class.getCanonicalName();

    /**
     * Message codes registered for this screen; onDestroy must pass the same array so the same
     * codes are released.
     */
    private static final int[] messageCodes = { 117, 118, 102, 103 };
    private ServiceConnection serviceConnection = new MessengerConnection(CLASS_NAME, messageCodes);

    private ChangePasswordHandler handler;

    private Animation shakeAnimation;
    private LinearLayout savingView;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText reenterPasswordInput;
    private Button saveButton;
    private Button cancelButton;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        // The handler and its Messenger are created before bindMessageService is called; replies
        // to sent bundles come back through this handler.
        handler = new ChangePasswordHandler(this);
        clientMessenger = new Messenger(handler);
        bindMessageService(serviceConnection);

        // 加载控件
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        savingView = (LinearLayout) findViewById(R.id.saving_view);
        oldPasswordInput = (EditText) findViewById(R.id.old_password);
        newPasswordInput = (EditText) findViewById(R.id.new_password);
        reenterPasswordInput = (EditText) findViewById(R.id.reenter_password);
        cancelButton = (Button) findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.action_save);
        saveButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds with the same name and codes used when binding in onCreate.
        unbindMessageService(serviceConnection, CLASS_NAME, messageCodes);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_cancel:
                finish();
                break;
            case R.id.action_save:
                // Each check that fails shakes its field, shows a hint and breaks out of the
                // switch, so only the first problem is reported and no request is sent.
                String oldPassword = oldPasswordInput.getText().toString().trim();
                if (oldPassword == null || oldPassword.length() == 0) {
                    oldPasswordInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.old_password_hint, Toast.LENGTH_SHORT).show();
                    break;
                }

                String newPassword = newPasswordInput.getText().toString().trim();
                if (newPassword == null || newPassword.length() == 0) {
                    newPasswordInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.new_password_hint, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Allowed lengths are 6 to 18 characters after trimming: 5 characters is rejected,
                // 6 and 18 are accepted.
                if (newPassword.length() < 6 || newPassword.length() > 18) {
                    newPasswordInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.password_tips, Toast.LENGTH_SHORT).show();
                    break;
                }
                String reenterPassword = reenterPasswordInput.getText().toString().trim();
                if (reenterPassword == null || reenterPassword.length() == 0) {
                    reenterPasswordInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.reenter_password_hint, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Both values are trimmed before this comparison, so leading or trailing spaces in
                // either field never cause a mismatch.
                if (!newPassword.equals(reenterPassword)) {
                    reenterPasswordInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.password_inconsistent, Toast.LENGTH_SHORT).show();
                    break;
                }

                // With no current user nothing is sent and the screen stays unlocked, with no
                // message shown.
                UserAccount user = RedKangaroo.getInstance().getCurrentUser();
                if (user != null) {
                    // The saving view stays visible and both buttons stay disabled until
                    // handleChangeResult reverses this, so the user can't submit twice while a
                    // request is pending.
                    if (savingView != null && savingView.getVisibility() != View.VISIBLE) {
                        savingView.setVisibility(View.VISIBLE);
                    }
                    if (cancelButton != null && cancelButton.isEnabled()) {
                        cancelButton.setEnabled(false);
                    }
                    if (saveButton != null && saveButton.isEnabled()) {
                        saveButton.setEnabled(false);
                    }

                    // 发送修改密码请求
                    final HashMap<String, Object> params = new HashMap<String, Object>();
                    // The trimmed old and new passwords go with the user's token under the keys
                    // the change request builds from.
                    params.put("token", user.token);
                    params.put("oldpswd", oldPassword);
                    params.put("newpswd", newPassword);
                    sendBundle(UserApi.ChangePasswordRequest.request(params));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 解析修改密码请求返回的数据
     * 
     * @param bundle
     */
    private final void handleChangeResult(Bundle bundle) {
        // Success needs all of these: a non-null bundle, status "200", a body that is valid JSON,
        // and code 1. Any other status, code 0, any other code, or a JSONException ends as
        // failure. Only code 0 also keeps the server's message.
        boolean result = false;
        String message = null;
        if (bundle != null) {
            // Index 0 holds the status as text and index 1 holds the response body.
            String[] response = bundle.getStringArray("key_received_data");
            if (response[0].equals("200") && JsonUtils.isValidJson(response[1])) {
                try {
                    JSONObject rootJson = new JSONObject(response[1]);
                    switch (rootJson.getInt("code")) {
                        case 1:
                            result = true;
                            break;
                        case 0:
                            result = false;
                            message = rootJson.optString("message");
                            break;
                        default:
                            result = false;
                            break;
                    }
                } catch (JSONException e) {
                    result = false;
                    Log.e("rk", "can not parse change password: " + e.getMessage());
                }
            }
        }

        // The saving view and buttons are restored on every outcome, so after a failure the user
        // can edit the fields and try again.
        if (savingView != null && savingView.getVisibility() != View.GONE) {
            savingView.setVisibility(View.GONE);
        }
        if (cancelButton != null && !cancelButton.isEnabled()) {
            cancelButton.setEnabled(true);
        }
        if (saveButton != null && !saveButton.isEnabled()) {
            saveButton.setEnabled(true);
        }
        if (result) {
            // 更新本地保存的密码
            UserAccount user = RedKangaroo.getInstance().getCurrentUser();
            if (user != null) {
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                // The stored value is hashPassword applied to whatever the new-password field
                // holds when the reply arrives, trimmed. It is written to the row whose u_user_id
                // matches the current user.
                values.put("u_password", UserAccount.hashPassword(newPasswordInput.getText().toString().trim()));
                resolver.update(TeacherDbContract.User.CONTENT_URI, values, "u_user_id=?",
                        new String[] { user.userId });
            }

            Toast.makeText(this, R.string.change_password_success, Toast.LENGTH_SHORT).show();
            // The activity closes only on success; after a failure it stays open with the fields
            // unchanged.
            finish();
        } else {
            if (message != null) {
                // The server's message is appended directly after the generic failure text.
                Toast.makeText(this, getResources().getString(R.string.change_password_failed) + message,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.change_password_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A static class with a weak reference keeps queued messages from holding the activity; once
     * the activity is collected, arriving messages are dropped.
     */
    private static final class ChangePasswordHandler extends Handler {
        private final WeakReference<ChangePasswordActivity> activityRef;

        public ChangePasswordHandler(ChangePasswordActivity activity) {
            activityRef = new WeakReference<ChangePasswordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChangePasswordActivity activity = activityRef.get();
            if (activity != null) {
                Bundle bundle = msg.getData();
                int requestCode = bundle.getInt("key_request_code");
                switch (msg.what) {
                    // Only message 118 with request code 106 is acted on. Other 118 messages are
                    // ignored, and other message types go to the default Handler handling.
                    case 118:
                        if (requestCode == 106) {
                            activity.handleChangeResult(bundle);
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }
}
