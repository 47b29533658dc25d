/*
 * Shows one picture with its author and a comment list that loads 20 comments per request through
 * the bound message service. onCreate reads the picture and author from intent extras, binds the
 * service with its message codes and wires the buttons and list; service messages reach
 * PicHandler, which reloads, parses or closes. The page counter and the comments list are shared
 * state: reloadComments resets both and asks for page 1, while parseComments appends and advances.
 * Returning from the comment screen and messages 141 or 174 all trigger a reload, and 175 closes
 * the screen.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.api.ApiRequest;
import com.melvera.redkangaroo.teacher.model.ImageComment;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One album picture with its author and a paged comment list. "comment" opens PicCommentSendActivity,
 * "delete" and a tap on an own comment open DeleteActivity (types 13 and 12); the service then
 * posts 175 (picture deleted) or 174 (comment deleted).
 */
public class PicDetailActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    public static final String TAG = PicDetailActivity.class.getCanonicalName();
    /**
     * The same array goes to unbindMessageService, so the codes unregistered match the ones
     * registered.
     */
    private static final int[] MESSAGE_CODES = {141, 117, 118, 174, 175};
    private static final int REQUEST_COMMENT = 1;

    /**
     * One connection object per activity, so bind and unbind refer to the same instance.
     */
    private final MessengerConnection connection = new MessengerConnection(TAG, MESSAGE_CODES);
    /**
     * Backing list for commentAdapter; reloadComments and parseComments each call
     * notifyDataSetChanged after changing it.
     */
    private final ArrayList<ImageComment> comments = new ArrayList<ImageComment>();
    private ArrayAdapter<ImageComment> commentAdapter;
    private PullToRefreshListView commentList;
    /**
     * Next page to request, counted from 1; only reloadComments resets it and only parseComments
     * advances it.
     */
    private int page = 1;
    /**
     * Picture id from the key_id extra; sent as image_id and handed on to the comment screen.
     */
    String serverId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_detail);
        Intent intent = getIntent();
        serverId = intent.getStringExtra("key_id");

        clientMessenger = new Messenger(new PicHandler(this));
        bindMessageService(connection);

        ImageLoader.getInstance().displayImage(intent.getStringExtra("key_data"), (ImageView) findViewById(R.id.pic_image));
        ImageLoader.getInstance().displayImage(intent.getStringExtra("key_author_portrait"), (ImageView) findViewById(R.id.author_portrait));
        ((TextView) findViewById(R.id.author_name)).setText(intent.getStringExtra("key_author_name"));
        ((TextView) findViewById(R.id.create_time)).setText(TimeUtils.formatDateTime(intent.getLongExtra("key_create_time", 0)));
        findViewById(R.id.action_back).setOnClickListener(this);
        findViewById(R.id.action_comment).setOnClickListener(this);
        View deleteButton = findViewById(R.id.action_delete);
        deleteButton.setOnClickListener(new PicDetailDeleteListener(this));
        // A null user, meaning nobody is signed in, also hides the delete button.
        UserAccount user = RedKangaroo.getInstance().getCurrentUser();
        // Only the uploader may delete the picture.
        deleteButton.setVisibility(user != null && user.userId.equals(intent.getStringExtra("key_user_id")) ? View.VISIBLE : View.GONE);

        commentAdapter = new ArrayAdapter<ImageComment>(this, android.R.layout.simple_list_item_1, comments) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                ImageComment comment = getItem(position);
                // The author's name is prefixed only when the comment carries a user: name N and
                // content C read "N: C", and without a user just "C".
                view.setText((comment.user != null ? comment.user.name + ": " : "") + comment.content);
                return view;
            }
        };
        commentList = (PullToRefreshListView) findViewById(R.id.comment_list);
        // Pull-to-refresh is handed to PicDetailRefreshListener, which receives this activity.
        commentList.setOnRefreshListener(new PicDetailRefreshListener(this));
        ListView listView = commentList.getRefreshableView();
        listView.setAdapter(commentAdapter);
        // Taps go to onItemClick, which acts only on the current user's own comments.
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters under the same tag and codes used for this screen's connection.
        unbindMessageService(connection, TAG, MESSAGE_CODES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PicCommentSendActivity sets no result, so every return reloads the comments.
        if (requestCode == REQUEST_COMMENT) {
            reloadComments();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                finish();
                break;
            case R.id.action_comment:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, PicCommentSendActivity.class);
                intent.putExtra("key_id", serverId);
                // The request code lets onActivityResult reload the comments when the comment
                // screen returns.
                startActivityForResult(intent, REQUEST_COMMENT);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The null check covers rows that have no comment behind them.
        ImageComment comment = (ImageComment) parent.getItemAtPosition(position);
        UserAccount user = RedKangaroo.getInstance().getCurrentUser();
        // Only the comment's author may delete it; a null user or a different userId does nothing.
        if (comment != null && user != null && user.userId.equals(comment.userId)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("key_type", 12);
            // DeleteActivity receives the comment id, not the picture id, under key_server_id.
            intent.putExtra("key_server_id", comment.commentId);
            intent.setClass(this, DeleteActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Clears the shown list first, so old comments disappear even before the reply arrives, then
     * requests page 1.
     */
    private final void reloadComments() {
        page = 1;
        comments.clear();
        commentAdapter.notifyDataSetChanged();
        loadComments();
    }

    private final void loadComments() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The stored token may be null when none is saved; it is passed as is.
        params.put("token", PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null));
        params.put("image_id", serverId);
        params.put("page", page);
        params.put("rows", 20);
        // The reply is handled when PicHandler sees message 118 carrying request code 1306.
        sendBundle(ApiRequest.IMAGE_COMMENTS.build(params));
    }

    private final void parseComments(Bundle data) {
        // Index 0 holds the status text and index 1 the body; anything other than "200" with valid
        // JSON is dropped without a message.
        String[] result = data.getStringArray("key_received_data");
        if (result[0].equals("200") && JsonUtils.isValidJson(result[1])) {
            try {
                JSONArray array = new JSONObject(result[1]).getJSONArray("comments");
                for (int i = 0; i < array.length(); i++) {
                    // Entries that fromJson returns null for are skipped instead of failing the
                    // whole page.
                    ImageComment comment = ImageComment.fromJson(array.getJSONObject(i));
                    if (comment != null) {
                        comments.add(comment);
                    }
                }
                // The page advances only when comments arrived, so the next pull asks again.
                if (array.length() > 0) {
                    // Example: on page 1 a reply with 20 comments moves page to 2; an empty reply
                    // then leaves it at 2, so the next pull asks for page 2 again.
                    page++;
                }
                commentAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                // Comments appended before the error remain in the comments list.
                Log.e("rk", "can not parse picture comments: " + e.getMessage());
            }
        }
    }

    /**
     * Sends the next-page request, waits 500 ms, then ends the refresh indicator.
     */
    class RefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // loadComments is called here on the task's background thread.
            loadComments();
            try {
                // An interrupted sleep just ends the wait early and the refresh still completes.
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground, so the list view can be touched here.
            commentList.onRefreshComplete();
        }
    }

    private static final class PicHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep the activity alive; messages arriving
         * after it is collected are ignored.
         */
        private final WeakReference<PicDetailActivity> activityRef;

        public PicHandler(PicDetailActivity activity) {
            activityRef = new WeakReference<PicDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PicDetailActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // 141 and 174 both restart the list from page 1.
                case 141:
                case 174:
                    activity.reloadComments();
                    break;
                case 118:
                    // 118 is checked for request code 1306 so only the comment-list reply is
                    // parsed.
                    if (msg.getData().getInt("key_request_code") == 1306) {
                        activity.parseComments(msg.getData());
                    }
                    break;
                case 175:
                    activity.finish();
                    break;
            }
        }
    }
}
