/*
 * Lets the user change one album's title and description or delete the album, through the message
 * service. onCreate fills the two fields from the intent extras and binds with this screen's
 * message codes. The save and delete buttons disable themselves and send UPDATE_ALBUM or
 * DELETE_ALBUM with the stored token and album id. AlbumEditHandler routes message 118 replies by
 * request code to handleSaveResult or handleDeleteResult, which close the screen on success or
 * show a failure toast and re-enable the pressed button. Message 102 closes the screen and message
 * 103 re-enables saving.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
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
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.api.ApiRequest;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Edit the title and description of an album, or delete it
 */
public class AlbumEditActivity extends BaseActivity implements View.OnClickListener {
    public static final String ACTIVITY_NAME = AlbumEditActivity.class.getCanonicalName();
    /**
     * Codes registered at bind and unbind; the handler acts only on 118, 102 and 103.
     */
    private static final int[] MESSAGE_CODES = {141,
        117, 118,
        102, 103};
    
    /**
     * The defaults are overwritten in onCreate by the intent extras, which are null when an extra
     * is missing.
     */
    private String albumId = "";
    private String albumTitle = "";
    private String albumDescription = "";
    
    private EditText titleEdit;
    private EditText descriptionEdit;
    private Button cancelButton;
    private Button saveButton;
    private Button deleteButton;
    
    private Animation shakeAnimation;
    private ServiceConnection serviceConnection = new MessengerConnection(
            AlbumEditActivity.ACTIVITY_NAME, AlbumEditActivity.MESSAGE_CODES);
    private AlbumEditHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_album);

        Intent intent = this.getIntent();
        if (intent != null) {
            albumId = intent.getStringExtra("key_id");
            albumTitle = intent.getStringExtra("key_title");
            albumDescription = intent.getStringExtra("key_description");
        }

        // The handler and messenger are created before binding, so replies from the service have a
        // target.
        handler = new AlbumEditHandler(this);
        clientMessenger = new Messenger(handler);
        bindMessageService(serviceConnection);

        // Loaded once and reused for whichever field is empty.
        shakeAnimation = AnimationUtils.loadAnimation(AlbumEditActivity.this, R.anim.shake);
        titleEdit = (EditText)this.findViewById(R.id.album_title);
        descriptionEdit = (EditText)this.findViewById(R.id.album_description);
        titleEdit.setText(albumTitle);
        descriptionEdit.setText(albumDescription);
        cancelButton = (Button)this.findViewById(R.id.action_cancel);
        deleteButton = (Button)this.findViewById(R.id.action_delete);
        saveButton = (Button)this.findViewById(R.id.action_save);

        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindMessageService(serviceConnection, AlbumEditActivity.ACTIVITY_NAME,
                AlbumEditActivity.MESSAGE_CODES);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.action_cancel:
            this.finish();
            break;

        case R.id.action_save:
            // Input is trimmed, so a title of only spaces counts as empty and blocks the save.
            String title = titleEdit.getText().toString().trim();
            if (title == null || title.length() == 0) {
                titleEdit.startAnimation(shakeAnimation);
                Toast.makeText(this, R.string.title_not_null, Toast.LENGTH_SHORT).show();
                break;
            }
            String description = descriptionEdit.getText().toString().trim();
            // An empty description blocks the save as well.
            if (description == null || description.length() == 0) {
                descriptionEdit.startAnimation(shakeAnimation);
                Toast.makeText(this, R.string.content_not_null, Toast.LENGTH_SHORT).show();
                break;
            }
            // Saving stays disabled until a reply arrives, so repeated taps do not send duplicate
            // updates; a failed save or message 103 turns it back on.
            disableSaveButton();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final String token = prefs.getString("key_user_token", null);
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("token", token);
            data.put("name", title);
            data.put("gid", albumId);
            data.put("description", description);
            sendBundle(ApiRequest.UPDATE_ALBUM.build(data));
            break;
            
        case R.id.action_delete:
            // Delete is disabled the same way and only a failed delete reply re-enables it; no
            // confirmation is asked first.
            disableDeleteButton();
            final SharedPreferences deletePrefs = PreferenceManager.getDefaultSharedPreferences(this);
            final String deleteToken = deletePrefs.getString("key_user_token", null);
            HashMap<String, Object> deleteData = new HashMap<String, Object>();
            deleteData.put("token", deleteToken);
            deleteData.put("gid", albumId);
            sendBundle(ApiRequest.DELETE_ALBUM.build(deleteData));
            break;

        default:
            break;
        }
    }

    /**
     * 处理编辑保存结果
     */
    private final void handleSaveResult(Bundle data) {
        // The save counts as done only for status "200", valid JSON and code 1; for example, a
        // body {"code":2} falls to the default branch and is reported as a failure with the save
        // button re-enabled.
        boolean result = false;
        if (data != null) {
            String[] value = data.getStringArray("key_received_data");
            if (value[0].equals("200") && JsonUtils.isValidJson(value[1])) {
                try {
                    JSONObject object = new JSONObject(value[1]);
                    int code = object.getInt("code");
                    switch (code) {
                    case 0:
                        result = false;
                        break;
                    case 1:
                        result = true;
                        break;
                    default:
                        result = false;
                        break;
                    }
                } catch (Exception e) {
                    result = false;
                    Log.e("rk", "can not parse result: " + e.getMessage());
                }
            } else {
                result = false;
            }
        }
        if (result) {
            Toast.makeText(AlbumEditActivity.this, R.string.save_success, Toast.LENGTH_SHORT).show();
            // RESULT_OK is set before finishing, so a caller that started this screen for a result
            // can react.
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(AlbumEditActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
            enableSaveButton();
        }
    }
    
    /**
     * Uses the same checks as handleSaveResult, but on success it finishes without setting a
     * result.
     */
    private final void handleDeleteResult(Bundle data) {
        boolean result = false;
        if (data != null) {
            String[] value = data.getStringArray("key_received_data");
            if (value[0].equals("200") && JsonUtils.isValidJson(value[1])) {
                try {
                    JSONObject object = new JSONObject(value[1]);
                    int code = object.getInt("code");
                    switch (code) {
                    case 0:
                        result = false;
                        break;
                    case 1:
                        result = true;
                        break;
                    default:
                        result = false;
                        break;
                    }
                } catch (Exception e) {
                    result = false;
                    Log.e("rk", "can not parse result: " + e.getMessage());
                }
            } else {
                result = false;
            }
        }
        if (result) {
            Toast.makeText(AlbumEditActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(AlbumEditActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
            enableDeleteButton();
        }
    }

    /**
     * 激活保存按钮
     */
    private final void enableSaveButton() {
        // The null check guards a missing button, and the enabled check skips redundant updates;
        // the other three toggles follow the same pattern.
        if (saveButton != null && !saveButton.isEnabled()) {
            saveButton.setEnabled(true);
        }
    }

    /**
     * 禁止保存按钮
     */
    private final void disableSaveButton() {
        if (saveButton != null && saveButton.isEnabled()) {
            saveButton.setEnabled(false);
        }
    }

    /**
     * 激活删除按钮
     */
    private final void enableDeleteButton() {
        if (deleteButton != null && !deleteButton.isEnabled()) {
            deleteButton.setEnabled(true);
        }
    }

    /**
     * 禁止删除按钮
     */
    private final void disableDeleteButton() {
        if (deleteButton != null && deleteButton.isEnabled()) {
            deleteButton.setEnabled(false);
        }
    }

    /**
     * 处理消息的Handler
     */
    private static final class AlbumEditHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a destroyed screen alive; messages that
         * arrive after it is collected are dropped.
         */
        private final WeakReference<AlbumEditActivity> activityRef;

        public AlbumEditHandler(AlbumEditActivity activity) {
            this.activityRef = new WeakReference<AlbumEditActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AlbumEditActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            final Bundle bundle = msg.getData();
            // Here request code 1301 is read as a save reply and 1302 as a delete reply; other
            // codes under 118 are ignored.
            final int requestCode = bundle.getInt("key_request_code");
            switch (msg.what) {
            case 118:
                if (requestCode == 1301) {
                    activity.handleSaveResult(bundle);
                } else if (requestCode == 1302) {
                	activity.handleDeleteResult(bundle);
                }

                break;
            // Message 102 closes the screen even while a save or delete is still pending.
            case 102:
                activity.finish();
                break;
            case 103:
                activity.enableSaveButton();
                break;
            default:
                break;
            }
        }
    }
}
