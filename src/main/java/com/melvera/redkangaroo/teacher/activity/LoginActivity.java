/*
 * Signs a teacher in with an account name and password, records the account locally and opens the
 * next screen. onClick validates both fields and sends a LoginApi request Bundle through
 * sendBundle. The reply reaches LoginHandler through clientMessenger and goes on to
 * handleLoginResponse. On success that method saves the user id and token to the default shared
 * preferences, creates per-user storage directories, inserts or updates the user row through the
 * ContentResolver, and starts MainActivity or IntroduceActivity. The login button doubles as the
 * progress indicator: setLoggingInState disables it and resetLoginButton restores it. Two back
 * presses within two seconds leave for EntryActivity.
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
import com.melvera.redkangaroo.teacher.UserApi.LoginApi;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = LoginActivity.class.getCanonicalName();

    /**
     * Message types registered on bind and passed again on unbind; LoginHandler acts on 118 and
     * 141.
     */
    private static final int[] MESSAGE_TYPES = new int[] {
            141,
            117,
            118
    };

    /**
     * Default shared preferences. They are read for the intro version and receive the user id and
     * token, which other screens read back under key_user_token.
     */
    private SharedPreferences preferences;

    /**
     * Time of the back release that last showed the exit toast. It is 0 until the first press.
     */
    private long lastBackPressTime;

    private Animation shakeAnimation;

    /**
     * Holds the landscape layout as child 0 and the portrait layout as child 1.
     */
    private ViewFlipper viewFlipper;

    private EditText usernameInput;

    private EditText passwordInput;

    private Button registerButton;

    private Button loginButton;

    private TextView forgetPasswordLink;

    private TextView serviceTermLink;

    private LoginHandler handler;

    private ServiceConnection serviceConnection = new MessengerConnection(
            TAG,
            MESSAGE_TYPES
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // The handler must exist before the Messenger wraps it, and clientMessenger must be set
        // before the service is bound.
        handler = new LoginHandler(this);
        clientMessenger = new Messenger(handler);

        bindMessageService(serviceConnection);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);

        usernameInput = (EditText) findViewById(R.id.username_email);

        passwordInput = (EditText) findViewById(R.id.password);

        registerButton = (Button) findViewById(R.id.register);
        registerButton.setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        forgetPasswordLink = (TextView) findViewById(R.id.forget_password);
        forgetPasswordLink.setOnClickListener(this);
        serviceTermLink = (TextView) findViewById(R.id.service_term);
        serviceTermLink.setOnClickListener(this);

        // Picks the flipper child for the current orientation. Any other orientation value keeps
        // the flipper's default child. The same mapping runs again in onConfigurationChanged.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewFlipper.setDisplayedChild(0);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            viewFlipper.setDisplayedChild(1);
        }

        // The screen opens with the login button disabled and showing the logging-in text. It is
        // enabled again only when message type 141 arrives or a login reply fails.
        setLoggingInState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindMessageService(serviceConnection, TAG, MESSAGE_TYPES);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Same mapping as in onCreate. It applies when the configuration change is delivered to
        // this running activity instead of recreating it.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewFlipper.setDisplayedChild(0);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            viewFlipper.setDisplayedChild(1);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        // Only the release of the back key is handled here; the press and all other keys go to the
        // default dispatch. Returning true consumes the release, so the usual back handling never
        // closes this screen on its own.
        if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            final long currentTime = TimeUtils.currentTimeMillis();
            // Two-press exit with a 2000 ms window. For example, a release at 10000 ms shows the
            // toast and stores 10000. A second release at 11500 ms (a gap of 1500) finishes and
            // opens EntryActivity. A release at 12500 ms instead (a gap of 2500) only shows the
            // toast again and restarts the window.
            if (currentTime - lastBackPressTime > 2000) {
                Toast.makeText(this, R.string.back_entry, Toast.LENGTH_SHORT).show();
                lastBackPressTime = currentTime;
            } else {
                finish();

                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
                launchIntent.setClass(this, EntryActivity.class);
                startActivity(launchIntent);
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.service_term:
                Intent serviceTermIntent = new Intent(Intent.ACTION_VIEW);
                serviceTermIntent.addCategory(Intent.CATEGORY_DEFAULT);
                serviceTermIntent.setClass(this, ServiceTermActivity.class);
                startActivity(serviceTermIntent);
                break;

            case R.id.forget_password:
                // Opens WebViewActivity with a fixed member-site address in the "url" extra. The
                // same address is opened after a successful login that brings no zsToken.
                Intent viewPasswordIntent = new Intent(Intent.ACTION_VIEW);
                viewPasswordIntent.setClass(this, WebViewActivity.class);
                Bundle viewBundle = new Bundle();
                viewBundle.putString("url", "https://member.example/Account/Login");
                viewPasswordIntent.putExtras(viewBundle);
                startActivity(viewPasswordIntent);
                break;


            case R.id.register:
                // This screen is finished before RegisterActivity starts, so going back from
                // registration does not return here.
                finish();

                Intent registerIntent = new Intent(Intent.ACTION_VIEW);
                registerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                registerIntent.setClass(this, RegisterActivity.class);
                startActivity(registerIntent);
                break;

            case R.id.login:
                // Checks run in order: an empty trimmed account name stops before the password is
                // read. Both values are trimmed, so leading or trailing spaces in the password are
                // not sent.
                final String accountName = usernameInput.getText().toString().trim();
                if (accountName == null || accountName.length() == 0) {
                    usernameInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.username_email_null, Toast.LENGTH_SHORT).show();
                } else {
                    final String password = passwordInput.getText().toString().trim();
                    if (password == null || password.length() == 0) {
                        passwordInput.startAnimation(shakeAnimation);
                        Toast.makeText(this, R.string.password_null, Toast.LENGTH_SHORT).show();
                    } else {
                        // Hides the keyboard from whichever of the two fields holds it; if the
                        // name field is active, the password field is not checked.
                        final InputMethodManager manager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (manager.isActive(usernameInput)) {
                            manager.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
                        } else if (manager.isActive(passwordInput)) {
                            manager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                        }

                        // Disables the button before sending, so a second tap cannot send another
                        // login while this one is pending.
                        setLoggingInState();

                        final Map<String, Object> parameters = new HashMap<String, Object>();
                        // Request of type 1 carrying the trimmed account name and password.
                        parameters.put("type", 1);
                        parameters.put("name", accountName);
                        parameters.put("password", password);
                        final Bundle bundle = LoginApi.createRequest(parameters);
                        sendBundle(bundle);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reads key_received_data as a status string at index 0 and a JSON body at index 1. A status
     * other than "200" shows the network toast; invalid JSON or a parse error shows the
     * login-failed toast; a null bundle fails with no toast. Every failure resets the login
     * button. On success the next screen starts and this one finishes.
     */
    private final void handleLoginResponse(Bundle bundle) {
        boolean result = false;
        String zsToken = "";
        if (bundle != null) {
            String[] responseData = bundle.getStringArray("key_received_data");
            if (responseData[0].equals("200")) {
                if (JsonUtils.isValidJson(responseData[1])) {
                    try {
                        JSONObject jsonObj = new JSONObject(responseData[1]);
                        int resultCode =  jsonObj.getInt("code");
                        switch (resultCode) {
                            case 1:
                                // Code 1 counts as success only if fromJsonFull returns an
                                // account. If it returns null, result ends up false and no toast
                                // is shown.
                                UserAccount userAccount = UserAccount.fromJsonFull(jsonObj);
                                if (userAccount != null) {
                                    userAccount.status = 0;
                                    zsToken = userAccount.zsToken;
                                    RedKangaroo.getInstance().setCurrentUser(userAccount);

                                    // commit writes synchronously, so the id and token are stored
                                    // before the next activity starts and reads them.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("key_default_user_id", userAccount.userId);
                                    editor.putString("key_user_token", userAccount.token);
                                    editor.commit();

                                    // Creates a directory named after the user id under the root
                                    // directory, and makes sure the storage directories for
                                    // indices 3, 4, 5 and 8 exist.
                                    final File root = JsonUtils.getRootDirectory(this);
                                    final File parent = new File(root, userAccount.userId);
                                    JsonUtils.ensureDirectory(parent);
                                    JsonUtils.ensureDirectory(JsonUtils.getStorageDir(this, 3));
                                    JsonUtils.ensureDirectory(JsonUtils.getStorageDir(this, 4));
                                    JsonUtils.ensureDirectory(JsonUtils.getStorageDir(this, 5));
                                    JsonUtils.ensureDirectory(JsonUtils.getStorageDir(this, 8));

                                    // Upsert keyed by u_user_id: a query for that id decides
                                    // between updating the existing row and inserting a new one. A
                                    // null cursor counts as no row, so the insert path is taken.
                                    final ContentResolver contentResolver = getContentResolver();
                                    boolean exists = false;
                                    Cursor cursor;
                                    cursor = contentResolver.query(
                                            TeacherDbContract.User.CONTENT_URI,
                                            TeacherDbContract.User.ID_PROJECTION,
                                            "u_user_id =?",
                                            new String[] {userAccount.userId},
                                            null
                                    );
                                    if (cursor != null) {
                                        exists = cursor.moveToNext();
                                        cursor.close();
                                    }

                                    if (exists) {
                                        // The update leaves u_user_id alone because it is the
                                        // match key. Optional fields that arrive as null or as the
                                        // literal "null" are omitted, so the row keeps its stored
                                        // avatar, province, city and district in that case.
                                        final ContentValues values = new ContentValues();
                                        values.put("u_token", userAccount.token);
                                        values.put("u_token_valid", 1);
                                        // The password is read again from the input at reply time
                                        // and passed through UserAccount.hashPassword before it is
                                        // stored.
                                        values.put("u_password", UserAccount.hashPassword(passwordInput.getText().toString().trim()));
                                        values.put("u_name", userAccount.userName);
                                        if (userAccount.headPortrait != null && !userAccount.headPortrait.equals("null")) {
                                            values.put("u_avatar", userAccount.headPortrait);
                                        }
                                        values.put("u_gender", userAccount.gender);
                                        values.put("u_born_in", userAccount.born);
                                        values.put("u_email", userAccount.mailAddress);
                                        if (userAccount.province != null && !userAccount.province.equals("null")) {
                                            values.put("u_province", userAccount.province);
                                        }
                                        if (userAccount.city != null && !userAccount.city.equals("null")) {
                                            values.put("u_city", userAccount.city);
                                        }
                                        if (userAccount.district != null && !userAccount.district.equals("null")) {
                                            values.put("u_district", userAccount.district);
                                        }

                                        // u_type is written as 0 and u_token_valid as 1 on both
                                        // the update and the insert path.
                                        values.put("u_type", 0);

                                        contentResolver.update(
                                                TeacherDbContract.User.CONTENT_URI,
                                                values,
                                                "u_user_id=?",
                                                new String[] {userAccount.userId}
                                        );

                                    } else {
                                        // Insert path: the same values as the update plus
                                        // u_user_id. Optional fields that arrive as null or as
                                        // "null" are left out of the new row.
                                        final ContentValues values = new ContentValues();
                                        values.put("u_token", userAccount.token);
                                        values.put("u_token_valid", 1);
                                        values.put("u_user_id", userAccount.userId);
                                        values.put("u_password", UserAccount.hashPassword(passwordInput.getText().toString().trim()));
                                        values.put("u_name", userAccount.userName);
                                        if (userAccount.headPortrait != null && !userAccount.headPortrait.equals("null")) {
                                            values.put("u_avatar", userAccount.headPortrait);
                                        }
                                        values.put("u_gender", userAccount.gender);
                                        values.put("u_born_in", userAccount.born);
                                        values.put("u_email", userAccount.mailAddress);
                                        if (userAccount.province != null && !userAccount.province.equals("null")) {
                                            values.put("u_province", userAccount.province);
                                        }
                                        if (userAccount.city != null && !userAccount.city.equals("null")) {
                                            values.put("u_city", userAccount.city);
                                        }
                                        if (userAccount.district != null && !userAccount.district.equals("null")) {
                                            values.put("u_district", userAccount.district);
                                        }
                                        values.put("u_type", 0);

                                        contentResolver.insert(TeacherDbContract.User.CONTENT_URI, values);
                                    }
                                }
                                result = userAccount != null;
                                break;

                            // Code 105 shakes the account name field and 106 the password field.
                            // Codes 0 and 100 show the general login-failed toast, and any other
                            // code fails silently.
                            case 105:
                                usernameInput.startAnimation(shakeAnimation);
                                Toast.makeText(this, R.string.invalid_username_email, Toast.LENGTH_SHORT).show();
                                result = false;
                                break;

                            case 106:
                                passwordInput.startAnimation(shakeAnimation);
                                Toast.makeText(this, R.string.invalid_password, Toast.LENGTH_SHORT).show();
                                result = false;
                                break;

                            case 0:
                            case 100:
                                Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                                result = false;
                                break;

                            default:
                                result = false;
                                break;
                        }
                    } catch (JSONException e1) {
                        Log.e("rk", "can not parser login: " + e1.getMessage());
                        Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                        result = false;
                    }
                } else {
                    Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                    result = false;
                }
            } else {
                Toast.makeText(this, R.string.access_network_failed, Toast.LENGTH_SHORT).show();
                result = false;
            }
        }

        // MainActivity opens when the stored key_introduce equals RedKangaroo's introduce version,
        // otherwise IntroduceActivity; a missing key reads as -1.
        if (result) {
            Intent launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (preferences.getInt("key_introduce", -1) == RedKangaroo.getInstance().getIntroduceVersion()) {
                launchIntent.setClass(LoginActivity.this, MainActivity.class);
            } else {
                launchIntent.setClass(LoginActivity.this, IntroduceActivity.class);
            }

            startActivity(launchIntent);

            Log.d("rk","2 zsToken received");
            // When the account has no zsToken (null, empty or the literal "null"), WebViewActivity
            // with the member-site address starts after the next screen, so it opens on top of it.
            if(null == zsToken || zsToken.equals("") || zsToken.equals("null")){
                Log.d("rk","zsToken == null");

                Intent launchIntent_01 = new Intent(Intent.ACTION_VIEW);
                launchIntent_01.setClass(this, WebViewActivity.class);
                Bundle viewBundle = new Bundle();
                viewBundle.putString("url", "https://member.example/Account/Login");
                launchIntent_01.putExtras(viewBundle);
                startActivity(launchIntent_01);

            }

            // This screen finishes on every successful login, whichever screens were started.
            finish();
        } else {
            resetLoginButton();
        }
    }

    /**
     * Restores the login label and enables the button. It runs on failed replies and on message
     * type 141.
     */
    private final void resetLoginButton() {
        if (loginButton != null) {
            loginButton.setText(R.string.login);
            if (!loginButton.isEnabled()) {
                loginButton.setEnabled(true);
            }
        }
    }

    private final void setLoggingInState() {
        if (loginButton != null) {
            loginButton.setText(R.string.logining);
            if (loginButton.isEnabled()) {
                loginButton.setEnabled(false);
            }
        }
    }

    /**
     * Static nested class holding only a WeakReference, so a reply that arrives after the activity
     * is destroyed is dropped.
     */
    private static final class LoginHandler extends Handler {
        private final WeakReference<LoginActivity> activityRef;

        public LoginHandler(LoginActivity activity) {
            activityRef = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final LoginActivity activity = activityRef.get();
            if (activity != null) {
                Bundle bundle = msg.getData();
                int requestCode = bundle.getInt("key_request_code");
                switch (msg.what) {
                    // Type 118 is handled only for request code 101. A bundle without
                    // key_request_code reads as 0 and is ignored.
                    case 118:
                        if (requestCode == 101) {
                            activity.handleLoginResponse(bundle);
                        }
                        break;

                    case 141:
                        activity.resetLoginButton();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
