/*
 * Runs the login screen and signs a user in with a typed name and password or through a QQ or
 * WeChat account. Each request is built as a Bundle and passed to sendBundle. Replies arrive on
 * LoginHandler, which routes them by request code to handleTokenLoginResponse or
 * handlePasswordLoginResponse. The third-party paths fill the shared fields thirdPartyId,
 * portraitUrl, nickname and gender before submitThirdPartyLogin reads them, and onActivityResult
 * reuses the same fields when the bind dialog returns. A successful reply stores the account in
 * preferences and in the user content provider, creates the storage folders, and moves on to the
 * main or introduction screen.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.BitmapUtils;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry 页面
 */
public class EntryActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static and assigned anew in every onCreate. The QQ branch of onClick checks its session to
     * decide between starting a login and logging out.
     */
    public static QQAuth qqAuth;
    public static final String className = EntryActivity.class.getCanonicalName();
    /**
     * The same array goes to the MessengerConnection constructor and to unbindMessageService in
     * onDestroy, so bind and unbind work with one set of codes.
     */
    private static final int[] messageCodes = new int[]{
            117,
            118,
    };

    public static final int typeLogin = 0;
    public static final int typeRegister = 1;

    /**
     * Created when the field is initialised, so it exists before onCreate binds it. The same
     * instance must be handed to unbindMessageService.
     */
    private ServiceConnection serviceConnection = new MessengerConnection(className, messageCodes);

    /**
     * Written as u_password for logins through handleTokenLoginResponse, where the user typed no
     * password. Password logins store a hash of the typed text instead.
     */
    private String defaultPassword = "123456";


    private Animation shakeAnimation;

    private EditText usernameEdit;
    private EditText passwordEdit;
    private Button registerButton;
    private Button loginButton;
    private TextView forgetPasswordView;
    private ImageButton qqLoginButton;
    private ImageButton wechatLoginButton;

    private TextView serviceTermView;

    private Tencent tencentApi;

    /**
     * Copied into the user row only when non-zero, in both the update and insert branches of
     * handleTokenLoginResponse.
     */
    private long qqAuthTime;
    private long qqExpiresIn;
    private long elapsedTime;
    /**
     * Set by saveAccessToken from the QQ token reply, then read by parseQqUserInfo to build the
     * "QQ_" third-party id. The token callback must therefore finish before the user-info callback
     * runs.
     */
    private String openId;
    private UserInfo qqUserInfo = null;
    /**
     * Shared third-party profile state, filled by handleThirdPartyUser (WeChat) or parseQqUserInfo
     * (QQ). It is read by submitThirdPartyLogin, and again by onActivityResult when the bind
     * dialog returns.
     */
    private String thirdPartyId;
    private String portraitUrl;
    private String nickname;
    /**
     * 0 when the platform reports female and 1 for any other value, as the gender checks below
     * decide.
     */
    private int gender = 0;

    /**
     * Set to true only after the bind dialog returns RESULT_OK. It makes handleTokenLoginResponse
     * show a bind success or failure toast; without a bind attempt, neither toast appears.
     */
    private boolean bindingZsDone = false;
    private SharedPreferences preferences;

    /**
     * Created in onCreate and wrapped by clientMessenger, so service replies are handled on the
     * main thread.
     */
    LoginHandler messageHandler;

    /**
     * Dispatches service replies to the activity. It holds the activity through a WeakReference,
     * so a queued message cannot keep a destroyed activity in memory.
     */
    static final class LoginHandler extends Handler {
        private final WeakReference<EntryActivity> activityRef;

        public LoginHandler(EntryActivity activity) {
            activityRef = new WeakReference<EntryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been garbage-collected; the message is then dropped
            // without any action.
            EntryActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = (Bundle) msg.getData();
                // The request code travels inside the reply Bundle, so one message code can carry
                // replies to different kinds of request.
                int requestCode = data.getInt("key_request_code");
                switch (msg.what) {
                    // Request code 104 goes to the token handler and 101 to the password handler.
                    // A message 118 with any other request code is ignored.
                    case 118: {
                        if (requestCode == 104) {
                            activity.handleTokenLoginResponse(data);
                        } else if (requestCode == 101) {
                            activity.handlePasswordLoginResponse(data);
                        }
                    }
                    break;
                    // Only restores the login button, for example so that the user can try again.
                    case 141: {
                        activity.resetLoginButton();
                    }
                    break;
                    // Shows the WeChat-not-installed toast. Unlike the cases above, it never uses
                    // the request code read from the Bundle.
                    case 1:

                        Toast.makeText(activity, R.string.wechat_not_installded, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler and messenger are created before bindMessageService, so clientMessenger is
        // already set when the service is bound.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entry);
        ShareSDK.initSDK(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        messageHandler = new LoginHandler(this);
        clientMessenger = new Messenger(messageHandler);
        bindMessageService(serviceConnection);

        // One shake animation is shared by the username and password fields on every validation or
        // server error.
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        usernameEdit = (EditText) findViewById(R.id.username_email);
        passwordEdit = (EditText) findViewById(R.id.password);

        registerButton = (Button) findViewById(R.id.register);
        registerButton.setOnClickListener(this);

        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(this);

        forgetPasswordView = (TextView) findViewById(R.id.forget_password);
        forgetPasswordView.setOnClickListener(this);
        // The reset_password view has no field; its click is handled in onClick by its id.
        findViewById(R.id.reset_password).setOnClickListener(this);

        qqLoginButton = (ImageButton) findViewById(R.id.login_by_qq);
        qqLoginButton.setOnClickListener(this);

        wechatLoginButton = (ImageButton) findViewById(R.id.login_by_wechat);
        wechatLoginButton.setOnClickListener(this);

        serviceTermView = (TextView) findViewById(R.id.service_term);
        serviceTermView.setOnClickListener(this);

        // Both QQ objects are needed. qqAuth answers the session check in onClick, and tencentApi
        // performs the login and holds the token that UserInfo later reads.
        qqAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", this);
        tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ShareSDK and unbinds with the same connection and message codes used in onCreate,
        // pairing each setup call with its teardown.
        ShareSDK.stopSDK(this);
        unbindMessageService(serviceConnection, className, messageCodes);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Opens the service terms screen; this activity stays on the stack underneath.
            case R.id.service_term:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, ServiceTermActivity.class);
                startActivity(intent);
                break;
            // Opens the shared web view screen, passing the page address under the extra key
            // "url".
            case R.id.forget_password:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(this, WebViewActivity.class);
                Bundle extra = new Bundle();
                extra.putString("url", "https://member.books.example/Account/Login");
                intent.putExtras(extra);
                startActivity(intent);
                break;
            case R.id.reset_password:
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
            // finish only marks this activity to close once control returns to the system, so the
            // startActivity call below still runs from this context.
            case R.id.register:
                finish();
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, RegisterActivity.class);
                startActivity(intent);
                break;
            case R.id.login:
                // Trimmed text is checked for emptiness, so a name made only of spaces shakes the
                // field and shows a toast instead of being sent.
                String username = this.usernameEdit.getText().toString().trim();
                if (username == null || username.length() == 0) {
                    usernameEdit.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.username_email_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                String password = this.passwordEdit.getText().toString().trim();
                if (password == null || password.length() == 0) {
                    passwordEdit.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.password_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Hides the soft keyboard for whichever field currently has it, so the reply toast
                // and the button state stay visible.
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                if (imm.isActive(usernameEdit)) {
                    imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(), 0);
                } else if (imm.isActive(passwordEdit)) {
                    imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                }
                // Disables the button and shows the logging-in label. It is re-enabled by
                // resetLoginButton when the reply fails or when message 141 arrives.
                setLoggingInState();

                // The parameters are turned into a request Bundle by LoginApi.createRequest.
                // handlePasswordLoginResponse reads the password field again when the reply comes
                // back.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("type", 1);
                params.put("name", username);
                params.put("password", password);
                Bundle credentials = com.melvera.redkangaroo.teacher.UserApi.LoginApi.createRequest(params);
                sendBundle(credentials);
                break;
            case R.id.login_by_qq:
                // With no valid QQ session, this starts the QQ login whose callbacks go to
                // QqLoginListener. With a valid session, the same button logs out instead, and no
                // login request is sent.
                if (!qqAuth.isSessionValid()) {
                    QqLoginListener qqLoginListener = new QqLoginListener();
                    tencentApi.loginWithOEM(this, "all", qqLoginListener,
                            "10000144", "10000144", "xxxx");
                } else {
                    qqAuth.logout(this);
                }
                break;
            case R.id.login_by_wechat:
                // A fresh WeChat platform object is made on each click; loginWithPlatform decides
                // whether its cached authorization can be reused.
                Platform platform = new cn.sharesdk.wechat.friends.Wechat(this);
                loginWithPlatform(platform);
                break;
        }
    }

    /**
     * Reads access_token, expires_in and openid in that order; a missing key throws JSONException,
     * and the catch ends the method. tencentApi is given the token and open id only when all three
     * are non-empty. openId is assigned before that check, so it can change even when the token is
     * not applied.
     */
    public void saveAccessToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            Log.d("qqtoken", "token received");
            String expires = jsonObject.getString("expires_in");
            openId = jsonObject.getString("openid");

            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                tencentApi.setAccessToken(token, expires);
                tencentApi.setOpenId(openId);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reuses an existing authorization when the platform is valid and has a stored user id, going
     * straight to handleThirdPartyUser. Otherwise it attaches a PlatformLoginListener, enables SSO
     * and calls showUser(null) to authorize and fetch the current user.
     */
    private void loginWithPlatform(Platform plat) {

        if (plat.isValid()) {
            Log.d("rk", "plat.isValid()");
            String userId = plat.getDb().getUserId();
            if (!TextUtils.isEmpty(userId)) {
                handleThirdPartyUser(plat, userId, null);
                return;
            }
        }
        Log.d("rk", "!plat.isValid()");
        plat.setPlatformActionListener(new PlatformLoginListener(this));
        plat.SSOSetting(true);
        plat.showUser(null);
    }

    /**
     * Copies the platform's stored profile into the shared fields, then sends the third-party
     * login. The id is always prefixed "WeChat_" whatever platform is passed. Gender "女" or "f"
     * becomes 0 and anything else becomes 1; for example, "m" gives 1. The res argument is not
     * read.
     */
    void handleThirdPartyUser(Platform plat, String userId, HashMap<String, Object> res) {
        Log.d("rk", "------User Gender ---------" + plat.getDb().getUserGender());
        Log.d("rk", "------User Name ---------" + plat.getDb().getUserName());
        Log.d("rk", "------User ID ---------" + plat.getDb().getUserId());
        thirdPartyId = "WeChat_" + userId;
        portraitUrl = plat.getDb().getUserIcon();
        nickname = plat.getDb().getUserName();

        if (plat.getDb().getUserGender().equals("女") || plat.getDb().getUserGender().equals("f"))
            gender = 0;
        else
            gender = 1;
        submitThirdPartyLogin();
    }

    /**
     * Sends a third-party login with only the profile fields. The bind-dialog path in
     * onActivityResult sends the same fields plus name, password and mail address.
     */
    void submitThirdPartyLogin() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", 1);
        params.put("open_id", thirdPartyId);
        params.put("portrait", portraitUrl);
        params.put("nickname", nickname);
        params.put("gender", gender);
        Bundle credentials = com.melvera.redkangaroo.teacher.UserApi.ThirdPartyLoginRequest.createRequest(params);
        sendBundle(credentials);
    }

    /**
     * Handles the first QQ step, the token. onComplete stores the token and then asks for the
     * user's profile. Error and cancel only call BitmapUtils.reset and leave the login button as
     * it is.
     */
    private class QqLoginListener implements IUiListener {
        public void onComplete(Object object) {
            Log.e("rk", "登录成功: " + object.toString());
            onQqTokenReceived((JSONObject) object);
        }

        protected void onQqTokenReceived(JSONObject jsonObject) {
            saveAccessToken(jsonObject);
            // Built after saveAccessToken because it takes tencentApi.getQQToken, which by then
            // holds the token and open id just set.
            qqUserInfo = new UserInfo(EntryActivity.this, tencentApi.getQQToken());
            qqUserInfo.getUserInfo(new QqUserInfoListener());
        }

        public void onError(UiError uiError) {
            Log.e("rk", "qq login error: " + uiError.errorDetail);
            BitmapUtils.reset();
        }

        public void onCancel() {
            BitmapUtils.reset();
        }
    }


    /**
     * Handles the second QQ step, the profile. A parsed profile becomes a third-party login
     * request; error and cancel only call BitmapUtils.reset.
     */
    private class QqUserInfoListener implements IUiListener {
        public void onComplete(Object object) {
            Log.e("rk", "登录成功: " + object.toString());
            parseQqUserInfo((JSONObject) object);
        }

        protected void parseQqUserInfo(JSONObject jsonObject) {
            try {
                String nickname = jsonObject.getString("nickname");
                String gender = jsonObject.getString("gender");
                String portrait = null;
                // portrait stays null unless the reply contains figureurl. When figureurl is
                // present, the value stored is taken from figureurl_qq_2.
                if (jsonObject.has("figureurl")) {
                    portrait = jsonObject.getString("figureurl_qq_2");
                }

                // Uses the openId saved by saveAccessToken in the first QQ step.
                thirdPartyId = "QQ_" + openId;
                portraitUrl = portrait;
                EntryActivity.this.nickname = nickname;
                // Only "女" maps to 0. Unlike handleThirdPartyUser, "f" is not checked here.
                if (gender.equals("女"))
                    EntryActivity.this.gender = 0;
                else
                    EntryActivity.this.gender = 1;
                submitThirdPartyLogin();
            } catch (JSONException e) {
                Log.e("rk", "can not parse qq login response: " + e.getMessage());
            }
        }

        public void onError(UiError uiError) {
            Log.e("rk", "qq login error: " + uiError.errorDetail);
            BitmapUtils.reset();
        }

        public void onCancel() {
            BitmapUtils.reset();
        }
    }


    /**
     * Request code 0 comes from BindZSDialogActivity, which handleTokenLoginResponse starts when
     * the account has no zsToken. RESULT_OK resends the third-party login with the credentials
     * from the dialog. Any other result skips binding and goes on to the next screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("rk", "MainActivity -> onActivityResult: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    // Set before sending, so the reply to this request shows the bind success or
                    // failure toast.
                    bindingZsDone = true;
                    String mailAddress = data.getStringExtra("mail");
                    String zsUsername = data.getStringExtra("username");
                    String zsPassword = data.getStringExtra("password");
                    // Reuses thirdPartyId, portraitUrl, nickname and gender from the earlier
                    // third-party login. These fields must still hold that user's data when the
                    // dialog returns.
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("type", 1);
                    params.put("name", zsUsername);
                    params.put("open_id", thirdPartyId);
                    params.put("password", zsPassword);
                    params.put("portrait", portraitUrl);
                    params.put("nickname", nickname);
                    params.put("gender", gender);
                    params.put("mailaddress", mailAddress);
                    Bundle credentials = com.melvera.redkangaroo.teacher.UserApi.ThirdPartyLoginRequest.createRequest(params);
                    sendBundle(credentials);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The stored key_introduce defaults to -1, so a first run, or any value other
                    // than the app's current introduce version, leads to IntroduceActivity. Only
                    // an exact match goes to MainActivity.
                    if(preferences.getInt("key_introduce", -1) == RedKangaroo.getInstance().getIntroduceVersion()) {
                        intent.setClass(this, MainActivity.class);
                    } else {
                        intent.setClass(this, IntroduceActivity.class);
                    }
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Handles replies to third-party logins. result[0] is the status and result[1] the body.
     * Status "200" with valid JSON and code 1 is a success; code 0 or a parse failure shows
     * login_failed, and any other code shows nothing. On success it updates the current user,
     * preferences, folders and the user table, then either asks to bind when zsToken is empty or
     * goes on to the next screen.
     */
    private final void handleTokenLoginResponse(Bundle data) {
        boolean success = false;
        String zsToken = "";
        if (data != null) {
            String[] result = data.getStringArray("key_received_data");
            // Any status other than "200" shows the network failure toast and skips parsing.
            if (result[0].equals("200")) {
                if (JsonUtils.isValidJson(result[1])) {
                    try {
                        JSONObject jsonObject = new JSONObject(result[1]);
                        int code = jsonObject.getInt("code");
                        switch (code) {
                            case 1: {
                                UserAccount userAccount = UserAccount.fromJsonFull(jsonObject);
                                if (userAccount != null) {
                                    // Status 1 and u_type 1 mark a login from this handler;
                                    // handlePasswordLoginResponse uses 0 for both.
                                    userAccount.status = 1;
                                    zsToken = userAccount.zsToken;
                                    RedKangaroo teacherApp = RedKangaroo.getInstance();
                                    teacherApp.setCurrentUser(userAccount);
                                    // commit writes synchronously, so the default user id and
                                    // token are stored before the next screen starts.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("key_default_user_id", userAccount.userId);
                                    editor.putString("key_user_token", userAccount.token);
                                    editor.commit();
                                    //Create folders
                                    File userFolder = new File(JsonUtils.getRootDirectory(EntryActivity.this), userAccount.userId);
                                    // Creates the per-user folder under the root directory, plus
                                    // four storage directories picked by the numbers passed to
                                    // getStorageDir.
                                    JsonUtils.ensureDirectory(userFolder);
                                    JsonUtils.ensureDirectory(JsonUtils.getStorageDir(EntryActivity.this, 3));
                                    JsonUtils.ensureDirectory(JsonUtils.getStorageDir(EntryActivity.this, 4));
                                    JsonUtils.ensureDirectory(JsonUtils.getStorageDir(EntryActivity.this, 5));
                                    JsonUtils.ensureDirectory(JsonUtils.getStorageDir(EntryActivity.this, 8));
                                    // save user account.
                                    ContentResolver resolver = getContentResolver();
                                    boolean isExist = false;
                                    // Looks up the row by user id to choose between update and
                                    // insert. A null cursor counts as no row, which leads to an
                                    // insert.
                                    Cursor cursor = resolver.query(TeacherDbContract.User.CONTENT_URI, TeacherDbContract.User.ID_PROJECTION, "u_user_id =?", new String[]{userAccount.userId}, null);
                                    if (cursor != null) {
                                        isExist = cursor.moveToNext();
                                        cursor.close();
                                    }
                                    if (isExist) {
                                        // The update leaves out u_user_id because the where clause
                                        // already fixes it. Optional columns whose value is null
                                        // or the text "null" are skipped, so the stored value is
                                        // kept.
                                        ContentValues values = new ContentValues();
                                        values.put("u_token", userAccount.token);
                                        values.put("u_token_valid", 1);
                                        values.put("u_password", defaultPassword);
                                        values.put("u_name", userAccount.userName);
                                        values.put("u_nick_name", userAccount.nickname);
                                        // The server can send the literal text "null"; checking
                                        // for it as well as Java null keeps that text out of the
                                        // avatar and address columns.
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

                                        // Zero means no QQ timing is known, so the columns are
                                        // written only for non-zero values.
                                        if (qqAuthTime != 0) {
                                            values.put("u_qq_auth_time", qqAuthTime);
                                        }
                                        if (qqExpiresIn != 0) {
                                            values.put("u_qq_expires_in", qqExpiresIn);
                                        }

                                        values.put("u_type", 1);
                                        resolver.update(TeacherDbContract.User.CONTENT_URI, values, "u_user_id=?", new String[]{userAccount.userId});
                                    } else {
                                        // Same columns as the update branch, plus u_user_id, which
                                        // the new row needs for later lookups.
                                        ContentValues values = new ContentValues();
                                        values.put("u_token", userAccount.token);
                                        values.put("u_token_valid", 1);
                                        values.put("u_user_id", userAccount.userId);
                                        values.put("u_password", defaultPassword);
                                        values.put("u_name", userAccount.userName);
                                        values.put("u_nick_name", userAccount.nickname);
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
                                        if (qqAuthTime != 0) {
                                            values.put("u_qq_auth_time", qqAuthTime);
                                        }
                                        if (qqExpiresIn != 0) {
                                            values.put("u_qq_expires_in", qqExpiresIn);
                                        }
                                        values.put("u_type", 1);
                                        resolver.insert(TeacherDbContract.User.CONTENT_URI, values);
                                    }
                                }
                                // Success depends only on fromJsonFull returning an account; code
                                // 1 with an unparsable account counts as a failure and shows no
                                // toast.
                                success = userAccount != null;
                            }
                            break;
                            case 0:
                                Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parser login: " + e.getMessage());
                        Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.access_network_failed, Toast.LENGTH_SHORT).show();
            }
        }

        if (success) {
            // An empty, null or "null" zsToken opens the bind dialog for request code 0. This
            // activity stays open so that onActivityResult receives the dialog's result.
            if (zsToken == null || zsToken.equals("") || zsToken.equals("null")) {
                // The failure toast appears only when this reply answers a bind attempt made from
                // onActivityResult.
                if (bindingZsDone)
                    Toast.makeText(this, R.string.bind_zs_failed, Toast.LENGTH_SHORT).show();
                Intent nextIntent = new Intent(Intent.ACTION_VIEW);
                nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
                nextIntent.setClass(this, BindZSDialogActivity.class);
                startActivityForResult(nextIntent, 0);
            } else {
                // A non-empty zsToken means binding is complete. The success toast appears only
                // after a bind attempt; then the app moves on and this screen closes.
                if (bindingZsDone)
                    Toast.makeText(this, R.string.bind_zs_success, Toast.LENGTH_SHORT).show();
                //Jump to next intent.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if(preferences.getInt("key_introduce", -1) == RedKangaroo.getInstance().getIntroduceVersion()) {
                    intent.setClass(this, MainActivity.class);
                } else {
                    intent.setClass(this, IntroduceActivity.class);
                }
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Handles replies to the typed-password login and follows the same parse and storage steps as
     * handleTokenLoginResponse. Code 0 or 100 shows login_failed, 105 shakes the name field, 106
     * shakes the password field, and any other code shows nothing. Every path without success
     * re-enables the login button.
     */
    private final void handlePasswordLoginResponse(Bundle data) {
        boolean success = false;
        String zsToken = "";
        if (data != null) {
            String[] result = data.getStringArray("key_received_data");
            if (result[0].equals("200")) {
                if (JsonUtils.isValidJson(result[1])) {
                    try {
                        JSONObject jsonObject = new JSONObject(result[1]);
                        int code = jsonObject.getInt("code");
                        switch (code) {
                            case 1: {
                                UserAccount userAccount = UserAccount.fromJsonFull(jsonObject);
                                if (userAccount != null) {
                                    // Status 0 and u_type 0 mark a password login, as opposed to 1
                                    // in handleTokenLoginResponse.
                                    userAccount.status = 0;
                                    zsToken = userAccount.zsToken;
                                    RedKangaroo teacherApp = RedKangaroo.getInstance();
                                    teacherApp.setCurrentUser(userAccount);

                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("key_default_user_id", userAccount.userId);
                                    editor.putString("key_user_token", userAccount.token);
                                    editor.commit();

                                    //Create folders
                                    File userFolder = new File(JsonUtils.getRootDirectory(EntryActivity.this), userAccount.userId);
                                    JsonUtils.ensureDirectory(userFolder);
                                    JsonUtils.ensureDirectory(JsonUtils.getStorageDir(EntryActivity.this, 3));
                                    JsonUtils.ensureDirectory(JsonUtils.getStorageDir(EntryActivity.this, 4));
                                    JsonUtils.ensureDirectory(JsonUtils.getStorageDir(EntryActivity.this, 5));
                                    JsonUtils.ensureDirectory(JsonUtils.getStorageDir(EntryActivity.this, 8));

                                    // save user account.
                                    ContentResolver resolver = getContentResolver();
                                    boolean isExist = false;
                                    // Same lookup as the token handler: a null cursor or no
                                    // matching row leads to an insert.
                                    Cursor cursor = resolver.query(TeacherDbContract.User.CONTENT_URI, TeacherDbContract.User.ID_PROJECTION, "u_user_id =?", new String[]{userAccount.userId}, null);
                                    if (cursor != null) {
                                        isExist = cursor.moveToNext();
                                        cursor.close();
                                    }
                                    if (isExist) {
                                        // Unlike the token handler, this update writes no
                                        // u_nick_name and no QQ timing columns.
                                        ContentValues values = new ContentValues();
                                        values.put("u_token", userAccount.token);
                                        values.put("u_token_valid", 1);
                                        // The hash is taken from the password field as it reads
                                        // when the reply arrives, not from the value that was
                                        // sent.
                                        values.put("u_password", UserAccount.hashPassword(passwordEdit.getText().toString().trim()));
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
                                        resolver.update(TeacherDbContract.User.CONTENT_URI, values, "u_user_id=?", new String[]{userAccount.userId});
                                    } else {
                                        ContentValues values = new ContentValues();
                                        values.put("u_token", userAccount.token);
                                        values.put("u_token_valid", 1);
                                        values.put("u_user_id", userAccount.userId);
                                        // The insert stores the same hash as the update branch, so
                                        // later lookups find the same password whichever branch
                                        // ran.
                                        values.put("u_password", UserAccount.hashPassword(passwordEdit.getText().toString().trim()));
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
                                        resolver.insert(TeacherDbContract.User.CONTENT_URI, values);
                                    }
                                }
                                success = userAccount != null;
                            }
                            break;
                            case 0:
                            case 100:
                                Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                                break;
                            case 105:
                                usernameEdit.startAnimation(shakeAnimation);
                                Toast.makeText(this, R.string.invalid_username_email, Toast.LENGTH_SHORT).show();
                                break;
                            case 106:
                                passwordEdit.startAnimation(shakeAnimation);
                                Toast.makeText(this, R.string.invalid_password, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parser login: " + e.getMessage());
                        Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.access_network_failed, Toast.LENGTH_SHORT).show();
            }
        }

        // The next screen is started first; when zsToken is empty, the web view is started second
        // so it opens above it. This activity then finishes in both cases.
        if (success) {
            //Jump to next intent.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if(preferences.getInt("key_introduce", -1) == RedKangaroo.getInstance().getIntroduceVersion()) {
                intent.setClass(this, MainActivity.class);
            } else {
                intent.setClass(this, IntroduceActivity.class);
            }
            startActivity(intent);

            Log.d("rk", "2 zsToken =" +  zsToken);
            if (zsToken == null || zsToken.equals("") || zsToken.equals("null")) {
                Log.d("rk", "zsToken == null");
                Intent nextIntent = new Intent(Intent.ACTION_VIEW);
                nextIntent.setClass(this, WebViewActivity.class);
                Bundle extra = new Bundle();
                extra.putString("url", "https://member.books.example/Account/Login");
                nextIntent.putExtras(extra);
                startActivity(nextIntent);
            }
            finish();
        } else {
            // Covers network errors, invalid JSON, error codes and a failed account parse, so the
            // user can try again.
            resetLoginButton();
        }
    }

    /**
     * Restores the normal label and enables the button. The null check covers calls made before
     * onCreate has looked up the button.
     */
    private final void resetLoginButton() {
        if (loginButton != null) {
            loginButton.setText(R.string.login);
            if (!loginButton.isEnabled()) {
                loginButton.setEnabled(true);
            }
        }
    }

    /**
     * The reverse of resetLoginButton: shows the logging-in label and disables the button so a
     * second request is not sent while one is waiting.
     */
    private final void setLoggingInState() {
        if (loginButton != null) {
            loginButton.setText(R.string.logining);
            if (loginButton.isEnabled()) {
                loginButton.setEnabled(false);
            }
        }
    }
}
