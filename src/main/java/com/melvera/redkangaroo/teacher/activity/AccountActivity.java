/*
 * Shows the signed-in user's avatar, name and mail, taken from the application's current user, and
 * manages binding a QQ account to that user's database row. Tapping bind starts a QQ login through
 * the Tencent SDK. QqLoginListener writes the returned openid, token, login time and expiry onto
 * the row. AccountHandler runs on the main thread: message 0 stores the QQ nickname and refreshes
 * the bind button, and message 1 shows a QQ avatar bitmap. All QQ writes go through saveQq, which
 * matches the row by the current user's id, so nothing is stored while no user is set.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.TimeUtils;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * The current user's account: avatar, names, QQ binding, and the ways to change the password and
 * edit the profile. RESULT_OK tells MainActivity the profile changed.
 */
public class AccountActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for EditUserInfoActivity; onActivityResult reacts only to this code when it
     * comes back with RESULT_OK.
     */
    private static final int REQUEST_EDIT = 0;

    /**
     * Holds the activity only through a weak reference, so messages that arrive after the activity
     * is gone are dropped.
     */
    AccountHandler messageHandler;
    private Tencent tencentApi;
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageView avatarView;
    private TextView nickNameView;
    private TextView emailView;
    private Button qqBindButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);
        messageHandler = new AccountHandler(this);
        // Created once per activity; this instance later supplies the QQ token to fetchQqUserInfo.
        tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", this);

        avatarView = (ImageView) findViewById(R.id.user_avatar);
        nickNameView = (TextView) findViewById(R.id.nick_name);
        emailView = (TextView) findViewById(R.id.email);
        qqBindButton = (Button) findViewById(R.id.action_bind_qq);
        qqBindButton.setOnClickListener(this);
        findViewById(R.id.action_back).setOnClickListener(this);
        findViewById(R.id.action_change_password).setOnClickListener(this);
        findViewById(R.id.action_edit_user_info).setOnClickListener(this);
        // The profile is drawn again after a successful edit, and the QQ label after the handler
        // stores a nickname.
        showUser();
        updateQqBindButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            // The service wrote the new profile to tb_user; the current user is read back from it.
            RedKangaroo.getInstance().checkDefaultUser();
            showUser();
            // Set only after a successful edit, so leaving without changes keeps the default
            // cancelled result.
            setResult(RESULT_OK);
        }
    }

    @Override
    public void onClick(View v) {
        // A single VIEW intent is built up front; only the two branches that open another screen
        // give it a target class.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        switch (v.getId()) {
            case R.id.action_back:
                finish();
                break;
            case R.id.action_bind_qq:
                // The login outcome is delivered to AccountCallback, not to QqLoginListener.
                tencentApi.loginWithOEM(this, "all", new AccountCallback(this), "10000144", "10000144", "xxxx");
                break;
            case R.id.action_change_password:
                intent.setClass(this, ChangePasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.action_edit_user_info:
                intent.setClass(this, EditUserInfoActivity.class);
                // Started for a result so that onActivityResult can reload and redraw the profile.
                startActivityForResult(intent, REQUEST_EDIT);
                break;
        }
    }

    private void showUser() {
        UserAccount user = RedKangaroo.getInstance().getCurrentUser();
        if (user != null) {
            // A missing or empty avatar URL leaves the image view as it is.
            if (user.headPortrait != null && user.headPortrait.length() > 0) {
                imageLoader.displayImage(user.headPortrait, avatarView);
            }
            // Falls back to userName only when nickname is null; an empty nickname still shows as
            // blank text.
            nickNameView.setText(user.nickname == null ? user.userName : user.nickname);
            emailView.setText(user.mailAddress);
        }
    }

    /** Reads the QQ user of the session just signed in; AccountLoginListener gets the answer. */
    void fetchQqUserInfo() {
        // Needs the token of a completed QQ login in tencentApi, so it only makes sense after a
        // sign-in has finished.
        new UserInfo(this, tencentApi.getQQToken()).getUserInfo(new AccountLoginListener(this));
    }

    /** Shows the bound QQ nickname, or offers to bind when there is none. */
    void updateQqBindButton() {
        // Stays null when there is no user, no matching row or a NULL column; each of these shows
        // the bind prompt.
        String qqName = null;
        UserAccount user = RedKangaroo.getInstance().getCurrentUser();
        if (user != null) {
            // The nickname is read fresh from the database rather than from the UserAccount
            // object, so one just saved by the handler shows at once.
            Cursor cursor = getContentResolver().query(TeacherDbContract.User.CONTENT_URI,
                    new String[]{TeacherDbContract.User.QQ_NICK_NAME}, "u_user_id=?", new String[]{user.userId}, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    qqName = cursor.getString(0);
                }
                cursor.close();
            }
        }
        if (qqName != null) {
            qqBindButton.setText(getString(R.string.qq_bound, qqName));
        } else {
            qqBindButton.setText(R.string.bind_qq);
        }
    }

    private void saveQq(ContentValues values) {
        UserAccount user = RedKangaroo.getInstance().getCurrentUser();
        if (user != null) {
            // Matches the row by user id; with no current user the values are dropped.
            getContentResolver().update(TeacherDbContract.User.CONTENT_URI, values, "u_user_id=?", new String[]{user.userId});
        }
    }

    /** Stores the QQ session on the user's row, then hands the login response to onUserInfo. */
    class QqLoginListener implements IUiListener {
        @Override
        public void onComplete(Object object) {
            // The cast expects the SDK to pass a JSONObject. optString and optLong give an empty
            // string and 0 for absent keys, so missing fields are stored that way instead of
            // throwing.
            JSONObject json = (JSONObject) object;
            ContentValues values = new ContentValues();
            values.put(TeacherDbContract.User.QQ_OPEN_ID, json.optString("openid"));
            values.put(TeacherDbContract.User.QQ_ACCESS_TOKEN, json.optString("access_token"));
            values.put(TeacherDbContract.User.QQ_AUTH_TIME, TimeUtils.currentTimeMillis());
            values.put(TeacherDbContract.User.QQ_EXPIRES_IN, json.optLong("expires_in"));
            saveQq(values);
            // onUserInfo does nothing here; a subclass can override it to act on the login
            // response after the session has been saved.
            onUserInfo(json);
        }

        protected void onUserInfo(JSONObject jsonObject) {
        }

        /**
         * Errors and cancellation store nothing, and the button keeps its current text.
         */
        @Override
        public void onError(UiError uiError) {
        }

        @Override
        public void onCancel() {
        }
    }

    /** 0: the QQ user's info (its nickname is kept), 1: the QQ avatar bitmap or null. */
    static final class AccountHandler extends Handler {
        private final WeakReference<AccountActivity> activityRef;

        AccountHandler(AccountActivity activity) {
            activityRef = new WeakReference<AccountActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AccountActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        // Only the nickname column is written; the other QQ columns keep what
                        // QqLoginListener stored.
                        ContentValues values = new ContentValues();
                        values.put(TeacherDbContract.User.QQ_NICK_NAME, ((JSONObject) msg.obj).optString("nickname"));
                        activity.saveQq(values);
                        activity.updateQqBindButton();
                        break;
                    case 1:
                        if (msg.obj != null) {
                            // A null bitmap leaves the current avatar in place.
                            activity.avatarView.setImageBitmap((Bitmap) msg.obj);
                        }
                        break;
                    default:
                        // Any other message code goes to the base Handler.
                        super.handleMessage(msg);
                }
            }
        }
    }
}
