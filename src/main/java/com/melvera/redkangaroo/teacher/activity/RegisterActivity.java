/*
 * Collects a user name, password, repeated password and email, checks each one locally, and sends
 * them as a registration request through the message service that onCreate binds and onDestroy
 * unbinds. Replies come back to RegisterHandler through clientMessenger, and only messages with
 * what 118 and request code 100 reach handleRegisterResult. On a success reply, the returned
 * account becomes the current user and its id and token go into default preferences. Storage
 * directories are then created, a User row is updated or inserted, and the main or introduction
 * screen opens. Every failed outcome restores the register button so the user can try again.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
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
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.RegisterRequest;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the register button and the service-term link; both are wired
 * to it in onCreate.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    public final static String CLASS_NAME = RegisterActivity.class
            .getCanonicalName();

    /**
     * The same pair is given to MessengerConnection when binding and to unbindMessageService in
     * onDestroy, so both calls must keep using this one array.
     */
    private final static int[] REQUEST_CODES = new int[] { 117, 118 };

    /**
     * Kept as a field so the Handler lives as long as the activity; it is created in onCreate on
     * the main thread, so replies are handled on that thread.
     */
    private RegisterHandler handler;

    /**
     * A single instance is created at field initialization and passed to both bind and unbind, so
     * the unbind call refers to the same connection.
     */
    private ServiceConnection serviceConnection = new MessengerConnection(
            CLASS_NAME, REQUEST_CODES);

    /**
     * Holds two layouts: child 0 is shown in landscape and child 1 in portrait.
     */
    private ViewFlipper viewFlipper;

    private EditText userNameInput;

    private EditText passwordInput;

    private EditText reenterPasswordInput;

    private EditText emailInput;

    private Button registerButton;

    private TextView serviceTermView;

    /**
     * Default shared preferences: written with the new user's id and token on success, and read
     * for key_introduce to choose the screen that follows.
     */
    private SharedPreferences preferences;

    /**
     * One animation instance shared by every input that fails validation.
     */
    private Animation shakeAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        // The handler and clientMessenger are created before bindMessageService, so the messenger
        // is already in place when the connection is made.
        handler = new RegisterHandler(this);
        clientMessenger = new Messenger(handler);
        bindMessageService(serviceConnection);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        viewFlipper = ((ViewFlipper) findViewById(R.id.view_flipper));
        userNameInput = (EditText) findViewById(R.id.user_name);
        passwordInput = (EditText) findViewById(R.id.password);
        reenterPasswordInput = (EditText) findViewById(R.id.reenter_password);
        emailInput = (EditText) findViewById(R.id.email);
        registerButton = (Button) findViewById(R.id.register);
        registerButton.setOnClickListener(this);
        serviceTermView = (TextView) findViewById(R.id.service_term);
        serviceTermView.setOnClickListener(this);

        // Picks the layout for the starting orientation; any other orientation value leaves the
        // flipper on its default child.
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

    /**
     * Repeats the orientation choice from onCreate so the layout follows rotation; Android calls
     * this only when the activity declares that it handles configuration changes itself.
     */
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
     * On release of the back key this screen closes and LoginActivity opens instead of the default
     * back behavior; returning true consumes the event, while the key-down event still goes to
     * super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Validation runs in field order and stops at the first failure, shaking that field and
     * showing a toast; only when every check passes is the keyboard hidden, the button disabled
     * and the request sent.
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

        case R.id.register:
            // The text is trimmed first, so a name made only of spaces counts as empty and gets
            // the user_name_null message.
            String userName = userNameInput.getText().toString().trim();
            if (userName == null || userName.length() == 0) {
                userNameInput.startAnimation(shakeAnimation);
                Toast.makeText(this, R.string.user_name_null, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!JsonUtils.isValidUserName(userName)) {
                userNameInput.startAnimation(shakeAnimation);
                Toast.makeText(this, R.string.username_tips, Toast.LENGTH_SHORT).show();
                return;
            }

            String password = passwordInput.getText().toString().trim();
            if (password == null || password.length() == 0) {
                passwordInput.startAnimation(shakeAnimation);
                Toast.makeText(this, R.string.password_null, Toast.LENGTH_SHORT).show();
                return;
            }
            // Length is checked after trimming: 6 to 18 characters inclusive pass, so a
            // 5-character or a 19-character password is rejected with password_tips.
            if (password.length() < 6 || password.length() > 18) {
                passwordInput.startAnimation(shakeAnimation);
                Toast.makeText(this, R.string.password_tips, Toast.LENGTH_SHORT).show();
                return;
            }

            String reenterPassword = reenterPasswordInput.getText().toString()
                    .trim();
            if (reenterPassword == null || reenterPassword.length() == 0) {
                reenterPasswordInput.startAnimation(shakeAnimation);
                Toast.makeText(this, R.string.password_null, Toast.LENGTH_SHORT).show();
                return;
            }
            // Compared only after both fields are known to be non-empty; the comparison is exact
            // and case-sensitive.
            if (!(password.equals(reenterPassword))) {
                reenterPasswordInput.startAnimation(shakeAnimation);
                Toast.makeText(this, R.string.password_inconsistent, Toast.LENGTH_SHORT)
                        .show();
                return;
            }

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

            // Only the first active field in this order has its keyboard hidden; all four inputs
            // live in this activity's window.
            InputMethodManager inputMethodManager = (InputMethodManager) v
                    .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager.isActive(userNameInput)) {
                inputMethodManager.hideSoftInputFromWindow(
                        userNameInput.getWindowToken(), 0);
            } else if (inputMethodManager.isActive(passwordInput)) {
                inputMethodManager.hideSoftInputFromWindow(
                        passwordInput.getWindowToken(), 0);
            } else if (inputMethodManager.isActive(reenterPasswordInput)) {
                inputMethodManager.hideSoftInputFromWindow(
                        reenterPasswordInput.getWindowToken(), 0);
            } else if (inputMethodManager.isActive(emailInput)) {
                inputMethodManager.hideSoftInputFromWindow(
                        emailInput.getWindowToken(), 0);
            }

            // The button stays disabled until handleRegisterResult either leaves the screen or
            // restores it, which blocks repeated submissions while a request is pending.
            if (registerButton != null) {
                registerButton.setText(R.string.registering);
                if (registerButton.isEnabled()) {
                    registerButton.setEnabled(false);
                }
            }

            // These keys are handed to RegisterRequest.buildRequest; the password goes out as the
            // trimmed entered text, while the local copy stored on success is hashed.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("type", 1);
            params.put("name", userName);
            params.put("password", password);
            params.put("mailaddress", email);
            sendBundle(RegisterRequest.buildRequest(params));
            break;

        default:
            break;
        }
    }

    /**
     * Expects key_received_data to hold a status string and a response body. Only status "200"
     * with a valid JSON body is parsed, and the JSON "code" picks the outcome. isSucceed becomes
     * true only for code 1 with a non-null account, which decides between navigating away and
     * re-enabling the button. A null bundle shows no message and just restores the button.
     */
    private final void handleRegisterResult(Bundle bundle) {
        boolean isSucceed = false;
        if (bundle != null) {
            String[] data = bundle
                    .getStringArray("key_received_data");
            // Any other status, such as "500", is reported as a network failure rather than a
            // registration error.
            if (data[0].equals("200")) {
                if (JsonUtils.isValidJson(data[1])) {
                    try {
                        JSONObject json = new JSONObject(data[1]);
                        int code = json.getInt("code");
                        // A code other than 0, 1, 103 or 104 shows no message but still restores
                        // the button, because isSucceed stays false.
                        switch (code) {
                        case 0:
                            Toast.makeText(this, R.string.register_failed,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            // When fromJsonFull yields null, nothing is stored and isSucceed stays
                            // false, so the button is restored.
                            UserAccount newUser = UserAccount
                                    .fromJsonFull(json);
                            if (newUser != null) {
                                RedKangaroo.getInstance().setCurrentUser(
                                        newUser);
                                // commit() writes synchronously, so the id and token are saved
                                // before the next screen starts.
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(
                                        "key_default_user_id",
                                        newUser.userId);
                                editor.putString("key_user_token", newUser.token);
                                editor.commit();

                                // Creates a directory named after the user id under the root
                                // directory, plus several storage directories selected by number.
                                JsonUtils.ensureDirectory(new File(JsonUtils.getRootDirectory(this),
                                        newUser.userId));
                                JsonUtils.ensureDirectory(JsonUtils.getStorageDir(this,
                                        3));
                                JsonUtils.ensureDirectory(JsonUtils.getStorageDir(this,
                                        4));
                                JsonUtils
                                        .ensureDirectory(JsonUtils.getStorageDir(this,
                                                5));
                                JsonUtils
                                        .ensureDirectory(JsonUtils.getStorageDir(this,
                                                8));

                                // Looks up an existing row for this user id so the code can choose
                                // between update and insert, keeping one row per id.
                                ContentResolver cr = getContentResolver();
                                boolean isExisted = false;
                                Cursor cursor = cr.query(
                                        TeacherDbContract.User.CONTENT_URI,
                                        TeacherDbContract.User.ID_PROJECTION,
                                        "u_user_id =?",
                                        new String[] { newUser.userId }, null);
                                if (cursor != null) {
                                    isExisted = cursor.moveToNext();
                                    cursor.close();
                                }
                                if (isExisted) {
                                    ContentValues userValues = new ContentValues();
                                    userValues.put(
                                            "u_token",
                                            newUser.token);
                                    userValues
                                            .put("u_token_valid",
                                                    1);
                                    // The password is read again from the input field and hashed,
                                    // so the field must still hold the entered text when the reply
                                    // arrives.
                                    userValues
                                            .put("u_password",
                                                    UserAccount.hashPassword(passwordInput.getText()
                                                            .toString().trim()));
                                    userValues
                                            .put("u_name",
                                                    newUser.userName);
                                    // An avatar given as null or as the text "null" is left out,
                                    // so the update keeps the stored value; province, city and
                                    // district follow the same rule.
                                    if (!(newUser.headPortrait == null || newUser.headPortrait
                                            .equals("null"))) {
                                        userValues
                                                .put("u_avatar",
                                                        newUser.headPortrait);
                                    }
                                    userValues
                                            .put("u_gender",
                                                    newUser.gender);
                                    userValues
                                            .put("u_born_in",
                                                    newUser.born);
                                    userValues
                                            .put("u_email",
                                                    newUser.mailAddress);
                                    if (!(newUser.province == null || newUser.province
                                            .equals("null"))) {
                                        userValues
                                                .put("u_province",
                                                        newUser.province);
                                    }
                                    if (!(newUser.city == null || newUser.city
                                            .equals("null"))) {
                                        userValues
                                                .put("u_city",
                                                        newUser.city);
                                    }
                                    if (!(newUser.district == null || newUser.district
                                            .equals("null"))) {
                                        userValues
                                                .put("u_district",
                                                        newUser.district);
                                    }
                                    userValues
                                            .put("u_type",
                                                    0);

                                    // Only the columns put above are changed; the row is matched
                                    // by user id.
                                    cr.update(TeacherDbContract.User.CONTENT_URI,
                                            userValues,
                                            "u_user_id=?",
                                            new String[] { newUser.userId });
                                } else {
                                    // Holds the same values as the update branch plus u_user_id,
                                    // which the update uses in its where clause instead.
                                    ContentValues userValues = new ContentValues();
                                    userValues.put(
                                            "u_token",
                                            newUser.token);
                                    userValues
                                            .put("u_token_valid",
                                                    1);
                                    userValues
                                            .put("u_user_id",
                                                    newUser.userId);
                                    userValues
                                            .put("u_password",
                                                    UserAccount.hashPassword(passwordInput.getText()
                                                            .toString().trim()));
                                    userValues
                                            .put("u_name",
                                                    newUser.userName);
                                    // As in the update branch, a null or "null" avatar leaves the
                                    // column unset in the new row.
                                    if (!(newUser.headPortrait == null || newUser.headPortrait
                                            .equals("null"))) {
                                        userValues
                                                .put("u_avatar",
                                                        newUser.headPortrait);
                                    }
                                    userValues
                                            .put("u_gender",
                                                    newUser.gender);
                                    userValues
                                            .put("u_born_in",
                                                    newUser.born);
                                    userValues
                                            .put("u_email",
                                                    newUser.mailAddress);
                                    if (!(newUser.province == null || newUser.province
                                            .equals("null"))) {
                                        userValues
                                                .put("u_province",
                                                        newUser.province);
                                    }
                                    if (!(newUser.city == null || newUser.city
                                            .equals("null"))) {
                                        userValues
                                                .put("u_city",
                                                        newUser.city);
                                    }
                                    if (!(newUser.district == null || newUser.district
                                            .equals("null"))) {
                                        userValues
                                                .put("u_district",
                                                        newUser.district);
                                    }
                                    userValues
                                            .put("u_type",
                                                    0);
                                    // The insert result is not checked, so a failed insert still
                                    // counts as success when newUser is non-null.
                                    cr.insert(TeacherDbContract.User.CONTENT_URI,
                                            userValues);
                                }
                            }
                            isSucceed = newUser != null;
                            break;
                        // Duplicate name and duplicate email get separate messages so the user
                        // knows which field to change.
                        case 103:
                            Toast.makeText(this, R.string.duplicate_user_name,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 104:
                            Toast.makeText(this, R.string.duplicate_email,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk",
                                "can not parser register: " + e.getMessage());
                        Toast.makeText(this, R.string.register_failed, Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.register_failed, Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.access_network_failed, Toast.LENGTH_SHORT)
                        .show();
            }
        }
        // The next screen depends on whether the stored key_introduce matches the app's current
        // introduce version; the default -1 means no value is stored, so the introduction opens
        // unless the current version is also -1.
        if (isSucceed) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            int introduceVersion = preferences.getInt(
                    "key_introduce",
                    -1);
            if (introduceVersion == RedKangaroo.getInstance()
                    .getIntroduceVersion()) {
                intent.setClass(this, MainActivity.class);
            } else {
                intent.setClass(this, IntroduceActivity.class);
            }
            startActivity(intent);
            // finish() runs after startActivity so registration is removed from the back stack.
            finish();
        } else {
            if (registerButton != null) {
                registerButton.setText(R.string.register);
                if (!registerButton.isEnabled()) {
                    registerButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Static, and holding only a weak reference, so queued messages do not keep a destroyed
     * activity in memory; messages that arrive after the activity is collected are dropped.
     */
    private final static class RegisterHandler extends Handler {

        private final WeakReference<RegisterActivity> activityRef;

        public RegisterHandler(RegisterActivity activity) {
            activityRef = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RegisterActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                // Read before the switch; a message without this key reads as 0, which matches no
                // request code.
                int resultCode = data.getInt("key_request_code");
                switch (msg.what) {
                case 118:
                    // 100 is the request code of the register request
                    if (resultCode == 100) {
                        activity.handleRegisterResult(data);
                    }
                    break;

                // Skips reply parsing and goes straight to the main or introduction screen, using
                // the same version rule as a successful registration but without adding
                // CATEGORY_DEFAULT.
                case 102:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    int introduceVersion = activity.preferences.getInt(
                            "key_introduce",
                            -1);
                    if (introduceVersion == RedKangaroo.getInstance()
                            .getIntroduceVersion()) {
                        intent.setClass(activity, MainActivity.class);
                    } else {
                        intent.setClass(activity, IntroduceActivity.class);
                    }
                    activity.startActivity(intent);
                    activity.finish();
                    break;

                default:
                    break;
                }
            }
        }
    }
}
