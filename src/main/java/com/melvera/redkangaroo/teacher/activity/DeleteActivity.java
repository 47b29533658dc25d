/*
 * Confirms and carries out deletion of one item whose kind arrives as the integer extra key_type,
 * and shows a prompt that matches that kind. The activity binds to a message service through
 * MessengerConnection, and DeleteHandler receives the replies on the UI thread. Pressing delete
 * shows a progress view, disables the button and sends code 170 with the item's ids, its type and
 * the stored auth token. Reply 102 finishes the screen, 103 hides the progress view and restores
 * the button, and 141 only restores the button.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.app.Activity;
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
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;

import java.lang.ref.WeakReference;

public class DeleteActivity extends BaseActivity implements View.OnClickListener {
    public static final String className = DeleteActivity.class.getCanonicalName();

    /**
     * These codes are registered with the service connection at bind time and passed again at
     * unbind; the handler acts on 141, 102 and 103 and has no case for 117 or 118.
     */
    private static final int messageCodes[] = {141, 117, 118, 102, 103};

    /**
     * Filled only for types 6, 12 and 13, where a missing key_id extra gives -1; every other type
     * leaves the field default of 0.
     */
    private int itemId;
    private int type;
    /**
     * uuid is read only for type 3 and stays null for the other types, while serverId is read for
     * every listed type; both go into the request bundle as they are.
     */
    private String uuid, serverId;

    private TextView messageView;
    /**
     * The progress layout is inflated from this stub on the first delete press and kept in
     * deletingView afterwards, because a ViewStub can be inflated only once.
     */
    private ViewStub deletingStub;
    private LinearLayout deletingView;
    private Button cancelButton, deleteButton;

    private DeleteHandler handler;
    private ServiceConnection connection = new MessengerConnection (className, messageCodes);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete);
        // Defaults the result to canceled, and this class does not change it afterwards.
        setResult(Activity.RESULT_CANCELED);
        messageView = (TextView) findViewById(R.id.message);
        deletingStub = (ViewStub) findViewById(R.id.deleting_stub);
        cancelButton = (Button) findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.action_delete);
        deleteButton.setOnClickListener(this);
        // setDeleting disables the button whatever its argument, so delete starts out disabled and
        // becomes clickable only when resetDeleteButton runs on message 141 or 103.
        setDeleting(false);

        handler = new DeleteHandler(this);
        // The Messenger wraps the handler so that messages sent to it run
        // DeleteHandler.handleMessage on this thread; it is assigned before bindMessageService is
        // called.
        clientMessenger = new Messenger(handler);
        bindMessageService (connection);

        Intent intent = getIntent();
        if (null != intent) {
            // A missing key_type gives -1, and neither -1 nor any other unlisted value matches a
            // case, so the prompt keeps its layout text and the id fields stay unset.
            type = intent.getIntExtra("key_type", -1);
            switch (type) {
                case 3:
                    uuid = intent.getStringExtra("key_uuid");
                    serverId = intent.getStringExtra("key_server_id");
                    messageView.setText(getResources().getString(R.string.delete_courseware));
                    break;

                case 9:
                    serverId = intent.getStringExtra("key_server_id");
                    messageView.setText(getResources().getString(R.string.delete_review));
                    break;

                case 7:
                    serverId = intent.getStringExtra("key_server_id");
                    messageView.setText(getResources().getString(R.string.delete_collection));
                    break;

                case 12:
                    itemId = intent.getIntExtra("key_id", -1);
                    serverId = intent.getStringExtra("key_server_id");
                    messageView.setText(getResources().getString(R.string.delete_comment));
                    break;

                case 6:
                    itemId = intent.getIntExtra("key_id", -1);
                    serverId = intent.getStringExtra("key_server_id");
                    messageView.setText(getResources().getString(R.string.delete_diary));
                    break;

                case 1:
                    serverId = intent.getStringExtra("key_server_id");
                    messageView.setText(getResources().getString(R.string.delete_notice));
                    break;

                case 13:
                    itemId = intent.getIntExtra("key_id", -1);
                    serverId = intent.getStringExtra("key_server_id");
                    messageView.setText(getResources().getString(R.string.delete_image));
                    break;

                case 10:
                    serverId = intent.getStringExtra("key_server_id");
                    messageView.setText(getResources().getString(R.string.delete_share));
                    break;

                case 11:
                    serverId = intent.getStringExtra("key_server_id");
                    messageView.setText(getResources().getString(R.string.delete_share));
                    break;
            }
        } else {
            // The service was already bound above, so unbinding is left to onDestroy, which runs
            // after finish.
            Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds with the same class name and codes the connection was created with.
        unbindMessageService (connection, className, messageCodes);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_cancel:
                finish();
                break;

            case R.id.action_delete:
                // The first press inflates the stub; later presses reuse the inflated view and
                // make it visible again if a 103 reply hid it.
                if (null != deletingView) {
                    if (View.VISIBLE != deletingView.getVisibility()) {
                        deletingView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != deletingStub) {
                        deletingView = (LinearLayout)deletingStub.inflate();
                    }
                }
                setDeleting(true);
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                // The token is null when no key_user_token preference is stored, and it is then
                // sent as null.
                String authToken = sharedPref.getString("key_user_token", null);

                Bundle data = new Bundle();
                data.putInt("key_id", itemId);
                data.putString("key_server_id", serverId);
                data.putString("key_uuid", uuid);
                data.putInt("key_type", type);
                data.putString("key_auth_token", authToken);
                // All five fields go out whatever the type, so fields the type never set travel as
                // 0 or null.
                sendMessage(170, data);

                break;
        }
    }

    /**
     * Restores the idle label and re-enables delete; the handler calls this for codes 141 and 103.
     */
    private final void resetDeleteButton () {
        if (null != deleteButton) {
            deleteButton.setText(R.string.delete);
            if (!deleteButton.isEnabled()) {
                deleteButton.setEnabled (true);
            }
        }
    }

    /**
     * The flag only decides whether the label changes to deleting; the button is disabled in both
     * cases.
     */
    private final void setDeleting (boolean loading) {
        if (null != deleteButton) {
            if (loading) {
                deleteButton.setText(R.string.deleting);
            }
            if (deleteButton.isEnabled()) {
                deleteButton.setEnabled (false);
            }
        }
    }

    /**
     * Holds the activity weakly so that queued messages do not keep a finished activity in memory;
     * once the activity is collected, incoming messages are dropped.
     */
    private static final class DeleteHandler extends Handler {
        private final WeakReference<DeleteActivity> activityRef;

        public DeleteHandler (DeleteActivity activity) {
            this.activityRef = new WeakReference<DeleteActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DeleteActivity activity = activityRef.get();
            if (null != activity) {
                switch (msg.what) {
                    case 141:
                        activity.resetDeleteButton();
                        break;

                    case 102:
                        activity.finish();
                        break;

                    case 103:
                        Log.d("rk", "Constants.Message.MSG_FAILED");
                        // Hides the progress view only if it was inflated and is showing, then
                        // restores the button so the user can retry.
                        if (null != activity.deletingView && View.VISIBLE == activity.deletingView.getVisibility()) {
                            activity.deletingView.setVisibility(View.GONE);
                        }
                        activity.resetDeleteButton();
                        break;
                }
            }
        }
    }
}
