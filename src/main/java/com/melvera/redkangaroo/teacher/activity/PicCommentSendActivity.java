/*
 * Shows a full-width, bottom-anchored window for writing a comment on one image, whose id arrives
 * as the key_id extra. The post button starts disabled, and a PicCommentTextWatcher is attached to
 * the editor. A tap sends the trimmed text with the stored token and the image id as a request
 * bundle through sendBundle. Replies reach CommentHandler through clientMessenger, and only
 * message 118 with request code 1307 is passed to handlePostResponse. That method finishes on
 * success, or re-enables the button and shows a failure toast.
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
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.PostCommentRequest;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Post comment on some picture
 *
 */
public class PicCommentSendActivity extends BaseActivity implements View.OnClickListener {

    public static final String CLASS_NAME = PicCommentSendActivity.class.getCanonicalName();

    /**
     * The same array is given to the connection and to unbindMessageService in onDestroy.
     */
    private final int[] MESSAGE_CODES = {117, 118};
    private ServiceConnection serviceConnection = new MessengerConnection(CLASS_NAME, MESSAGE_CODES);

    private CommentHandler handler;

    private Animation shakeAnimation;
    EditText commentEditor;
    Button postButton;
    private String imageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_reply_send);
        // Zero decor padding, match-parent width, wrap-content height and bottom gravity make the
        // window span the full width along the bottom edge.
        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);

        Intent intent = getIntent();
        if (intent != null) {
            imageId = intent.getStringExtra("key_id");
        }

        // Without an image id there is nothing to comment on, so the activity finishes before the
        // handler, binding or views are set up.
        if (imageId == null || imageId.length() == 0) {
            finish();
            return;
        }

        // The handler must exist before clientMessenger wraps it and before binding, so replies
        // are delivered to this handler.
        handler = new CommentHandler(this);
        clientMessenger = new Messenger(handler);
        bindMessageService(serviceConnection);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        commentEditor = (EditText) findViewById(R.id.comment_editor);
        postButton = (Button) findViewById(R.id.action_post_comment);
        postButton.setOnClickListener(this);
        // Starts disabled. In the code here, handlePostResponse re-enables it after a failed post.
        postButton.setEnabled(false);
        commentEditor.addTextChangedListener(new PicCommentTextWatcher(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindMessageService(serviceConnection, CLASS_NAME, MESSAGE_CODES);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_post_comment:
                // Whitespace-only input such as "   " trims to "", which triggers the shake and
                // toast and sends nothing. Otherwise the button is disabled before sending, which
                // blocks repeat posts until a reply arrives.
                String content = commentEditor.getText().toString().trim();
                if (content == null || content.length() == 0) {
                    commentEditor.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.content_not_null, Toast.LENGTH_SHORT).show();
                } else {
                    postButton.setEnabled(false);
                    postComment(content);
                }
                break;
            default:

                break;
        }
    }

    /**
     * The token is null if none is stored. The three keys token, image_id and comment make up the
     * request parameters.
     */
    private final void postComment(String content) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String token = preferences.getString("key_user_token", null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("image_id", imageId);
        params.put("comment", content);
        Bundle bundle = PostCommentRequest.request(params);
        sendBundle(bundle);
    }

    /**
     * Success needs status "200", valid JSON and code 1. Any exception during parsing also counts
     * as failure, which is logged, and leaves the editor open for another try.
     */
    private final void handlePostResponse(Bundle bundle) {
        boolean success = false;
        if (bundle != null) {
            String[] strings = bundle.getStringArray("key_received_data");
            if (strings[0].equals(HttpURLConnection.HTTP_OK + "") &&
                    JsonUtils.isValidJson(strings[1])) {
                try {
                    JSONObject json = new JSONObject(strings[1]);
                    switch (json.getInt("code")) {
                        case 1:
                            success = true;
                            break;
                        default:
                            success = false;
                            break;
                    }
                } catch (Exception e) {
                    success = false;
                    Log.e("rk", "can not parse send comment: " + e.getMessage());
                }
            }
        }
        if (success) {
            Toast.makeText(PicCommentSendActivity.this, R.string.pic_comment_success, Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else {
            postButton.setEnabled(true);
            Toast.makeText(PicCommentSendActivity.this, R.string.pic_comment_failed, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Holds the activity weakly so pending replies do not keep it alive. Messages other than 118
     * with request code 1307 are ignored without calling the superclass.
     */
    private static final class CommentHandler extends Handler {

        private final WeakReference<PicCommentSendActivity> activityRef;

        public CommentHandler(PicCommentSendActivity activity) {
            activityRef = new WeakReference<PicCommentSendActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PicCommentSendActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                int code = data.getInt("key_request_code");
                switch (msg.what) {
                    case 118:
                        Log.d("rk", "handlemesage requestcode =" + code);
                        if (code == 1307) {
                            activity.handlePostResponse(data);
                        }
                        break;
                }
            }
        }
    }
}
