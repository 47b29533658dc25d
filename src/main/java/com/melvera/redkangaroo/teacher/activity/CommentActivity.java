/*
 * Shows a paged list of comments on one target, chosen by the intent extras key_type and key_id,
 * and lets the current user post a new comment to it. Requests go out through sendBundle over the
 * bound messenger service, and replies come back to CommentHandler, which routes them by message
 * what and by the request code in the bundle to handlePostResult or handleQueryResult. The paging
 * state, page and lastPage, is shared: loadComments reads it, handleQueryResult advances it, and a
 * successful post resets it and reloads from page 1. Type 3 uses the slide requests and type 2 the
 * book requests.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.adapter.CommentAdapter;
import com.melvera.redkangaroo.teacher.PostBookCommentRequest;
import com.melvera.redkangaroo.teacher.QueryBookCommentsRequest;
import com.melvera.redkangaroo.teacher.PostSlideCommentRequest;
import com.melvera.redkangaroo.teacher.QuerySlideCommentsRequest;
import com.melvera.redkangaroo.teacher.model.Comment;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView> {

    public static final String CANONICAL_NAME = CommentActivity.class.getCanonicalName();

	/**
	 * Holds the activity only through a WeakReference, so a queued message does not keep a
	 * finished activity in memory; messages that arrive after it has been collected are dropped.
	 * Built with the no-argument Handler constructor in onCreate, so it runs on the main thread's
	 * looper.
	 */
	private static final class CommentHandler extends Handler {

		private final WeakReference<CommentActivity> activityRef;

		public CommentHandler(CommentActivity activity) {
			super();
			activityRef = new WeakReference<CommentActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CommentActivity activity = activityRef.get();
			if (activity != null) {
				Bundle data = msg.getData();
				// Read for every message, though only what 118 uses it; a bundle without the key
				// gives 0, which matches no case below.
				int code = data.getInt("key_request_code");
				switch (msg.what) {
				// onCreate never calls loadComments itself, so the first page is only requested
				// when this message arrives.
				case 141:
					activity.loadComments();
					break;

				case 118:
				    // 611 and 414 are post replies and 610 and 413 are list replies; each handler
				    // tells its two codes apart again from the same value.
				    switch (code) {
				        // post comment results
				        case 611:
				        case 414:
				            activity.handlePostResult(data, code);
				            break;

				        // comment list results
				        case 610:
				        case 413:
				            activity.handleQueryResult(data, code);
				            break;

                        default:
                            break;
				    }
					break;

				default:
					break;
				}
			}
		}

	}

	/**
	 * Passed to the connection on bind and again on unbind; the handler only acts on 141 and 118.
	 */
	private static final int[] messageCodes = new int[] {
	    141,
		117,
		118
	};

	/**
	 * Backs the adapter by reference, so it is changed in place (cleared and appended) and each
	 * change is followed by notifyDataSetChanged on the main thread.
	 */
	private final ArrayList<Comment> comments = new ArrayList<Comment>();

	/**
	 * -1 when the extra is missing; 3 sends slideid and 2 sends bookid, and any other value sends
	 * no request at all.
	 */
	private int targetType;
	private String targetId;
	private CommentAdapter commentAdapter;
	
    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private LinearLayout emptyView;
    private Button postButton;
    private EditText commentEdit;
    private Animation shakeAnimation;
	private PullToRefreshListView commentList;

	private CommentHandler handler;
    
    private ServiceConnection serviceConnection = new MessengerConnection(
            CANONICAL_NAME, messageCodes);

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);

		loadingStub = (ViewStub) findViewById(R.id.loading_stub);
		emptyView = (LinearLayout) findViewById(R.id.empty_view);
		
		postButton = (Button) findViewById(R.id.action_post_comment);
		postButton.setOnClickListener(this);
		
		commentEdit = (EditText) findViewById(R.id.comment_edit);
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

		commentList = (PullToRefreshListView) findViewById(R.id.comment_list);
		commentList.setOnRefreshListener(this);
		
		commentAdapter = new CommentAdapter(this, comments);
		commentList.getRefreshableView().setAdapter(commentAdapter);

		Intent intent = getIntent();
		if (intent != null) {
			targetType = intent.getIntExtra("key_type", -1);
			targetId = intent.getStringExtra("key_id");
		}

		// Both extras are needed; otherwise a failure toast is shown and the activity finishes
		// without binding to the service.
		if (targetType != -1 && targetId != null) {
			handler = new CommentHandler(this);
	        // The messenger wraps the handler and is set before binding, as the replies are
	        // delivered to that handler.
	        clientMessenger = new Messenger(handler);
	        bindMessageService(serviceConnection);
		} else {
			Toast.makeText(this, R.string.comment_failed, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
        unbindMessageService(serviceConnection, CANONICAL_NAME, messageCodes);
    };

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.action_post_comment:
            // Trimming makes whitespace-only input count as empty, which shakes the field and
            // shows the hint instead of posting.
            String comment = commentEdit.getText().toString().trim();
            
            if (comment == null || comment.length() == 0) {
                commentEdit.startAnimation(shakeAnimation);
                Toast.makeText(this, R.string.comment_content_hint, Toast.LENGTH_SHORT).show();
                return;
            }
            
            // The keyboard is hidden only when it is active for the comment field.
            InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive(commentEdit)) {
                imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
            }
            
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Without a current user nothing is sent and no message is shown; usertype is always
            // sent as 1.
            if (RedKangaroo.getInstance().getCurrentUser() != null) {
                params.put("token", RedKangaroo.getInstance().getCurrentUser().token);
                params.put("userid", RedKangaroo.getInstance().getCurrentUser().userId);
                params.put("username", RedKangaroo.getInstance().getCurrentUser().userName);
                params.put("content", comment);
                params.put("usertype", 1);
                
                if (targetType == 3) {
                    params.put("slideid", targetId);
                    sendBundle(PostSlideCommentRequest.create(params));
                } else if (targetType == 2) {
                    params.put("bookid", targetId); 
                    sendBundle(PostBookCommentRequest.create(params));
                }
            }
            break;
        default:
            break;
        }
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		loadComments();
	}

	/**
	 * page is the 1-based number of the next page to request and moves on only when a reply adds
	 * comments; lastPage is set once a reply holds fewer than 20 entries.
	 */
	private int page = 1;
	private boolean lastPage = false;
	
	/**
	 * Once lastPage is set, no request is sent; the pull-to-refresh spinner is still ended, and
	 * the toast only shows if at least one page has been added. Otherwise shows the loading view
	 * and asks for page number page with 20 rows, using the token from default shared preferences,
	 * which may be null.
	 */
	private final void loadComments() {
		if (lastPage) {
		    if (page > 1) {
                Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
		    }
			commentList.onRefreshComplete();
			return;
		}
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE) loadingView.setVisibility(View.VISIBLE);
		} else if (loadingStub != null) {
			// ViewStub.inflate can run only once, so later calls reuse loadingView and just make
			// it visible again.
			loadingView = (LinearLayout) loadingStub.inflate();
		}
		
		String token = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("page", page);
		params.put("rows", 20);
		if (targetType == 3) {
		    params.put("slideid", targetId);
		    sendBundle(QuerySlideCommentsRequest.create(params));
		} else if (targetType == 2) {
		    params.put("bookid", targetId); 
		    sendBundle(QueryBookCommentsRequest.create(params));
		}
	}

	/**
	 * packedData holds the HTTP status text at index 0 and the body at index 1. A status other
	 * than 200 shows the network toast; an invalid body or an unknown result code ends silently.
	 * Result 1 clears the field and reloads from the start: with three pages loaded, page is 4,
	 * and the reset makes loadComments ask for page 1 again.
	 */
	private final void handlePostResult(Bundle data, int code) {
        if (data == null) return;

        String[] packedData = data.getStringArray("key_received_data");
        if (packedData[0].equals("200")) {
            if (JsonUtils.isValidJson(packedData[1])) {
                try {
                    JSONObject jsonObject = new JSONObject(packedData[1]);
                    int resultCode = jsonObject.getInt("code");

                    switch (code) {
                    case 414:
                        switch (resultCode) {
                        case 1:
                            commentEdit.setText("");
                            // The reset must come before loadComments, which returns early while
                            // lastPage is true and otherwise asks for the current page.
                            lastPage = false;
                            this.page = 1;
                            comments.clear();
                            if (commentAdapter != null) commentAdapter.notifyDataSetChanged();
                            loadComments();
                            Toast.makeText(this, R.string.comment_success, Toast.LENGTH_SHORT).show();
                            break;
                        case 115:
                            Toast.makeText(this, R.string.comment_failed, Toast.LENGTH_SHORT).show();
                            break;
                        case 130:
                            Toast.makeText(this, R.string.comment_failed, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                        }
                        break;
                        
                    case 611:
                        switch (resultCode) {
                        case 1:
                            commentEdit.setText("");
                            lastPage = false;
                            this.page = 1;
                            comments.clear();
                            if (commentAdapter != null) commentAdapter.notifyDataSetChanged();
                            loadComments();
                            Toast.makeText(this, R.string.comment_success, Toast.LENGTH_SHORT).show();
                            break;
                        case 113:
                            Toast.makeText(this, R.string.comment_failed, Toast.LENGTH_SHORT).show();
                            break;
                        case 130:
                            Toast.makeText(this, R.string.comment_failed, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                        }
                        break;

                    default:
                        break;
                    }
                    
                } catch (JSONException e) {
                    // A parse error is only logged; the user sees no toast.
                    Log.e("rk", "can not parse post comment: " + e.getMessage());
                }
            }
        } else {
            Toast.makeText(this, R.string.network_unavailable_tips, Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * success is true only for result 1 with a comments array present. lastPage comes from the raw
	 * array length, not from the parsed count: 20 entries with 2 that Comment.fromJson turns into
	 * null add 18 comments but keep lastPage false, while 7 entries set it true.
	 */
	private final void handleQueryResult(Bundle data, int code) {
        boolean success = false;
        boolean isNetworkError = false;
        ArrayList<Comment> newComments = new ArrayList<Comment>();

        if (data != null) {
            String[] packedData = data.getStringArray("key_received_data");
            if (packedData[0].equals("200")) {
                if (JsonUtils.isValidJson(packedData[1])) {
                    try {
                        JSONObject jsonObject = new JSONObject(packedData[1]);
                        int resultCode = jsonObject.getInt("code");
                        switch (code) {
                        case 413:
                            switch (resultCode) {
                            case 0:
                                break;
                            case 1:
                                JSONArray commentsArray = null;
                                if (jsonObject.has("comments")) {
                                    commentsArray = jsonObject.getJSONArray("comments");
                                }
                                
                                if (commentsArray != null) {
                                    int length = commentsArray.length();
                                    for (int i = 0; i < length; i++) {
                                        Comment comment = Comment.fromJson(commentsArray.getJSONObject(i));
                                        if (comment != null) newComments.add(comment);
                                    }
                                    
                                    if (length < 20) {
                                        lastPage = true;
                                    } else {
                                        lastPage =  false;
                                    }
                                    success = true;
                                }
                                break;
                            default:
                                break;
                            }
                            break;

                        case 610:
                            switch (resultCode) {
                            case 0:
                                break;
                            case 1:
                                JSONArray commentsArray = null;
                                if (jsonObject.has("comments")) {
                                    commentsArray = jsonObject.getJSONArray("comments");
                                }
                                
                                if (commentsArray != null) {
                                    int length = commentsArray.length();
                                    for (int i = 0; i < length; i++) {
                                        Comment comment = Comment.fromJson(commentsArray.getJSONObject(i));
                                        if (comment != null) newComments.add(comment);
                                    }
                                    
                                    if (length < 20) {
                                        lastPage = true;
                                    } else {
                                        lastPage =  false;
                                    }
                                    success = true;
                                }
                                break;
                            default:
                                break;
                            }
                            break;

                        default:
                            break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse QueryComments: " + e.getMessage());
                    }
                }
            } else {
                isNetworkError = true;
            }
        }
        
        // The loading view and the refresh spinner are ended on every outcome, errors included.
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }
        commentList.onRefreshComplete();
        
        if (success) {
            Log.e("rk", "success  " + newComments.size());
            // An empty successful page leaves page unchanged with lastPage true, so on page 1 the
            // next pull returns early with no toast.
            if (newComments.size() > 0) {
                page += 1;
                comments.addAll(newComments);
                if (commentAdapter != null) commentAdapter.notifyDataSetChanged();
            }
            // page has already been advanced here, so a first page of 5 comments makes page 2 and
            // lastPage true, and the toast shows at once.
            if (lastPage && page > 1) {
                Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
            }
        }

        // The empty view appears only when no comments are listed at all; its text says network
        // only for a status other than 200, while parse failures and empty results show the
        // no-comment text.
        if (comments.size() > 0) {
            if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.VISIBLE);
            }
            TextView textView = (TextView) emptyView.findViewById(R.id.no_comment);
            if (isNetworkError) {
                textView.setText(R.string.network_unavailable_tips);
            } else {
                textView.setText(R.string.no_comment);
            }
        }
    }

}
