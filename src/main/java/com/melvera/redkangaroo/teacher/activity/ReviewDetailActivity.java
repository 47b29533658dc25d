/*
 * Shows one review's time and text, taken from intent extras, above a paged pull-up list of its
 * comments and an editor for posting a new one. A missing or empty review id closes the screen at
 * once. Requests are built as bundles and sent with sendBundle through the bound message service.
 * Replies come back as Messages to ReviewHandler, which routes them by request code to
 * onCommentsLoaded or onCommentPosted. Those callbacks share page, lastPage and the comments list
 * with the request builders: each load asks for 20 rows of the current page, and page advances
 * only when rows arrive.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.adapter.ReviewCommentAdapter;
import com.melvera.redkangaroo.teacher.api.review.ReviewCommentListRequest;
import com.melvera.redkangaroo.teacher.api.review.ReviewCommentPostRequest;
import com.melvera.redkangaroo.teacher.model.ReviewComment;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewDetailActivity extends BaseActivity implements View.OnClickListener{
	
	public static final String TAG = ReviewDetailActivity.class.getCanonicalName();

	/**
	 * Next page to request, starting at 1. Reset to 1 by a refresh, a successful post or a
	 * replace-style fetch; raised by one in onCommentsLoaded whenever a reply holds at least one
	 * comment.
	 */
	private int page = 1;
	/**
	 * Set when a reply's array held fewer than the 20 rows asked for, which is taken as the end of
	 * the list.
	 */
	private boolean lastPage = false;
	private ReviewHandler handler;
	private TextView timeView, contentView;
	private ImageButton closeButton;
	private Button refreshButton;
	private ViewStub loadingStub;
	private LinearLayout loadingView;
	private LinearLayout emptyView;
	private LinearLayout errorView;
	private EditText commentEditor;
	private Button postButton;
	private Animation shakeAnimation;
	/**
	 * Backing data for commentAdapter; onCommentsLoaded either replaces it or appends to it.
	 */
	private final ArrayList<ReviewComment> comments = new ArrayList<ReviewComment>();
	private String time, content, reviewId;
	private ReviewCommentAdapter commentAdapter;
	private PullToRefreshListView commentList;
	/**
	 * Passed with the connection when binding and unbinding; ReviewHandler acts only on 141 and
	 * 118.
	 */
	private final int [] messageCodes = new int[]{
			141,
			117,
			118,
			131
	};
	private ServiceConnection serviceConnection = new MessengerConnection(TAG, messageCodes);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.review_detail);
		Window window = this.getWindow();
		// Zero padding plus full width and wrapped height make the window span the screen width
		// and be only as tall as its content.
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		Intent intent = getIntent();
		if (intent != null) {
			time = intent.getStringExtra("key_review_time");
			reviewId = intent.getStringExtra("key_review_id");
			content = intent.getStringExtra("key_review_content");
		}
		// Without a review id the activity finishes before any view lookup or binding; all setup
		// is in the else branch.
		if(reviewId == null || reviewId.length()==0){
			finish();
		}
		else{
			// The handler and the Messenger wrapping it are created before binding, so the
			// messenger is in place when the connection is made.
			handler = new ReviewHandler(this);
			clientMessenger = new Messenger(handler);
			bindMessageService(serviceConnection);
			shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
			closeButton = (ImageButton) findViewById(R.id.action_close_review);
			closeButton.setOnClickListener(this);
			refreshButton = (Button) findViewById(R.id.action_refresh);
			refreshButton.setOnClickListener(this);
			contentView = (TextView) findViewById(R.id.review_content);
			contentView.setText(content);
			timeView = (TextView) findViewById(R.id.review_time);
			timeView.setText(time);
			loadingStub = (ViewStub) findViewById(R.id.loading_stub);
			commentList = (PullToRefreshListView) findViewById(R.id.comment_list);
			// These labels apply only to the end (pull-up) indicator: an empty pull label, then
			// the loading and release texts.
			commentList.getLoadingLayoutProxy(false, true).setPullLabel("");
			commentList.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
			commentList.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));
			commentList.setOnRefreshListener(new ReviewDetailRefreshListener(this));
			emptyView = (LinearLayout) findViewById(R.id.comment_empty_view);
			errorView = (LinearLayout) findViewById(R.id.comment_error_view);
			commentEditor = (EditText) findViewById(R.id.comment_editor);
			postButton = (Button) findViewById(R.id.action_post_comment);
			postButton.setOnClickListener(this);
			commentAdapter = new ReviewCommentAdapter(this, comments);
			ListView listView = commentList.getRefreshableView();
			listView.setDivider(this.getResources().getDrawable(R.drawable.divider));
			listView.setSelector(R.drawable.transparent_selector);
			listView.setAdapter(commentAdapter);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindMessageService(serviceConnection, TAG, messageCodes);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_close_review:
			this.finish();
			break;
		case R.id.action_post_comment:
			// Trimmed so that text of only spaces counts as empty, which shakes the editor and
			// shows a toast instead of posting.
			String content = commentEditor.getText().toString().trim();
			if (content == null || content.length() == 0) {
				commentEditor.startAnimation(shakeAnimation);
				Toast.makeText(this, R.string.content_not_null, Toast.LENGTH_SHORT).show();
			} else {
				postComment(reviewId, content);
			}
			break;
		case R.id.action_refresh:
			refreshComments();
			break;
		}
	}

	/**
	 * Starts over from page 1 and shows the loading view. It also sets pull-up mode again, which a
	 * last page may have disabled, and asks for 20 rows with the replace flag true.
	 */
	private final void refreshComments() {
		showLoading();
		commentList.setMode(Mode.PULL_UP_TO_REFRESH);
		page = 1;
		String token = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("reviewId", reviewId);
		params.put("page", page);
		params.put("rows", 20);
		ReviewCommentListRequest api = null;
		sendBundle(api.createRequest(true, params));
	}

	/**
	 * flag true also resets page to 1 before building the request; flag false asks for whatever
	 * page currently holds.
	 */
	private final void fetchComments(boolean flag) {
		String token = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null);
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (flag) {
			page = 1;
		}
		params.put("token", token);
		params.put("reviewId", reviewId);
		params.put("page", page);
		params.put("rows", 20);
		ReviewCommentListRequest api = null;
		sendBundle(api.createRequest(flag, params));
	}

	/**
	 * Handles a comment-list reply, where result[0] is the status text and result[1] the body.
	 * Success needs status 200, valid JSON, code 1 and a reviewcomments array. Code 0 shows a
	 * fetch-failed toast, and a parse error is only logged.
	 */
	private final void onCommentsLoaded(Bundle bundle) {
		boolean flag = false;
		boolean success = false;
		ArrayList<ReviewComment> fetchCommentList = new ArrayList<ReviewComment>();
		if (bundle != null) {
			flag = bundle.getBoolean("key_flag");
			String[] result = bundle.getStringArray("key_received_data");
			// The bundle must carry key_received_data with at least two entries.
			if (result[0].equals("200") && JsonUtils.isValidJson(result[1])) {
				try {
					JSONObject json = new JSONObject(result[1]);
					switch (json.getInt("code")) {
					case 0:
						Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
						break;
					case 1:
						if (json.has("reviewcomments")) {
							JSONArray jsonArray = json.getJSONArray("reviewcomments");
							int length = jsonArray.length();
							// Entries that parse to null are skipped, but lastPage below uses the
							// raw array length.
							for (int i = 0; i < length; i++) {
								ReviewComment comment = ReviewComment.parseReviewComment(jsonArray.getJSONObject(i));
								if (comment != null) {
									fetchCommentList.add(comment);
								}
							}
							// With 20 rows per page, a reply of 20 leaves lastPage false so
							// another page can be pulled, while a reply of 7 sets it true.
							lastPage = length < 20;
							success = true;
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.e("rk", "can not parse review comments: " + e.getMessage());
				}
			}
		}

		int number = fetchCommentList.size();
		hideLoading();
		// key_flag true means a fresh first page, so old comments are dropped even if the reply
		// was empty or failed.
		if (flag) {
			comments.clear();
		}
		// Example: a first page of 20 moves page from 1 to 2 with lastPage false. A second page of
		// 5 moves it to 3 and sets lastPage, so below the last-page toast shows and pulling is
		// disabled. A first page of 0 keeps page at 1, so page >= 2 fails and only the empty view
		// appears.
		if(number > 0){
			page++;
			comments.addAll(fetchCommentList);
		}
		if (commentAdapter != null) {
			commentAdapter.notifyDataSetChanged();
		}
		if (success) {
			if (lastPage && page >= 2) {
				Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
				commentList.setMode(Mode.DISABLED);
				if (commentAdapter != null) {
					commentAdapter.notifyDataSetChanged();
				}
			}
			// On success the empty view is shown only when the list ended up empty, and the error
			// view is hidden either way.
			if(comments.size() == 0){
				if(emptyView != null && emptyView.getVisibility() != View.VISIBLE){
					emptyView.setVisibility(View.VISIBLE);
				}
			}
			else{
				if(emptyView != null && emptyView.getVisibility() != View.GONE){
					emptyView.setVisibility(View.GONE);
				}
			}
			if (errorView != null && errorView.getVisibility() != View.GONE) {
				errorView.setVisibility(View.GONE);
			}
		}
		else{
			// A failure shows the error view only when nothing is listed. If earlier comments are
			// still shown, the views are left as they were.
			if(comments.size() == 0){
				if(errorView != null && errorView.getVisibility() != View.VISIBLE){
					errorView.setVisibility(View.VISIBLE);
				}
				if(emptyView != null && emptyView.getVisibility() != View.GONE){
					emptyView.setVisibility(View.GONE);
				}
			}
		}
		if(!flag){
			if (commentAdapter != null) {
				commentAdapter.notifyDataSetChanged();
			}		
		}
	}

	/**
	 * Sends the text with the user token from default shared preferences; ReviewHandler routes the
	 * reply by request code 1202 to onCommentPosted.
	 */
	private final void postComment(String reviewId, String content) {
		String token = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("reviewId", reviewId);
		params.put("content", content);
		ReviewCommentPostRequest api = null;
		sendBundle(api.createRequest(params));
	}

	/**
	 * Success needs status 200, valid JSON and code 1; anything else, including a parse error,
	 * shows the failure toast.
	 */
	private final void onCommentPosted(Bundle bundle) {
		boolean flag = false;
		if (bundle != null) {
			String[] result = bundle.getStringArray("key_received_data");
			if (result[0].equals("200") && JsonUtils.isValidJson(result[1])) {
				try {
					JSONObject json = new JSONObject(result[1]);
					switch (json.getInt("code")) {
					case 0:
						break;
					case 1:
						flag = true;
						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.e("rk", "can not parse send comment: " + e.getMessage());
				}
			}
		}
		if (flag) {
			// On success the editor is cleared and paging state reset, then the list is rebuilt
			// from page 1 with the replace flag.
			commentEditor.setText("");
			Toast.makeText(this, R.string.review_comment_success, Toast.LENGTH_SHORT).show();
			page = 1;
			lastPage = false;
			fetchComments(true);
		} else {
			Toast.makeText(this, R.string.review_comment_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The first call inflates the ViewStub, which also shows the layout, and keeps it in
	 * loadingView; later calls only toggle visibility. hideLoading does nothing before that first
	 * inflate.
	 */
	private final void showLoading() {
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE) {
				loadingView.setVisibility(View.VISIBLE);
			}
		} else if (loadingStub != null) {
			loadingView = (LinearLayout) loadingStub.inflate();
		}
	}

	private final void hideLoading() {
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.GONE) {
				loadingView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Requests the current page from the worker thread, waits half a second, then on the main
	 * thread ends the pull indicator.
	 */
	class LoadMoreTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			fetchComments(false);
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			finishLoadMore(result);
		}

		protected void finishLoadMore(String result) {
			if (lastPage) {
				Toast.makeText(ReviewDetailActivity.this, R.string.last_page, Toast.LENGTH_SHORT).show();
			}
			// Pull mode is disabled here whatever lastPage is; refreshComments is what sets
			// pull-up mode again.
			commentList.setMode(Mode.DISABLED);
			commentList.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Static, with only a weak reference, so queued messages do not keep a closed activity alive;
	 * once it has been collected, messages are dropped.
	 */
	private static final class ReviewHandler extends Handler {
		private final WeakReference<ReviewDetailActivity> activityRef;

		public ReviewHandler(ReviewDetailActivity activity) {
			this.activityRef = new WeakReference<ReviewDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ReviewDetailActivity activity = activityRef.get();
			if (activity != null) {
				Bundle bundle = msg.getData();
				// Read for every message but used only under what 118, to pick the reply handler.
				int requestCode = bundle.getInt("key_request_code");
				switch (msg.what) {
				case 141:
					// Reloads comments from the first page.
					activity.refreshComments();
					break;
				case 118:
					Log.d("rk","handlemesage requestcode ="+requestCode);
					// 1206：评论列表，1202：发表评论
					if (requestCode == 1206) {
						activity.onCommentsLoaded(bundle);
					} else if (requestCode == 1202) {
						activity.onCommentPosted(bundle);
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
