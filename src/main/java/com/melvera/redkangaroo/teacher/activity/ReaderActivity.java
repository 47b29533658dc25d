/*
 * Shows one book in a WebView reader and runs its toolbar actions: like, favorite, comment and
 * share. Book details come from the local book table through a content resolver. BookLoadTask
 * reads the row; when the row is missing or older than the check interval, it sends a detail
 * request through the bound message service instead of showing the book. Replies arrive as
 * messages on ReaderHandler, which routes them by request code to handlers that update the Book
 * object, the table and the buttons. A successful detail reply runs loadBook again. Page changes
 * build per-page reading times, which onDestroy hands to the history and usage threads.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.AppState;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.AddFavoriteRequest;
import com.melvera.redkangaroo.teacher.BookDetailRequest;
import com.melvera.redkangaroo.teacher.DeleteFavoriteRequest;
import com.melvera.redkangaroo.teacher.api.request.VoteRequest;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.Book;
import com.melvera.redkangaroo.teacher.task.ReadHistoryThread;
import com.melvera.redkangaroo.teacher.task.UsageRecordThread;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;
import com.melvera.redkangaroo.teacher.view.RedKangarooWebViewClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The toolbar buttons and the refresh button all use this activity as their click listener, and
 * onClick dispatches on the view id.
 */
public class ReaderActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * These are the outcomes of BookLoadTask.doInBackground. FAILED shows a not-found toast,
	 * LOADED fills the views and opens the reader, and REQUESTING leaves the work to the detail
	 * reply.
	 */
	private static final int RESULT_FAILED = 0;
	
	private static final int RESULT_LOADED = 1;
	
	private static final int RESULT_REQUESTING = 2;
	
	/**
	 * This name is passed with messageCodes both to the service connection and to
	 * unbindMessageService.
	 */
	public static final String className = ReaderActivity.class.getCanonicalName();
	
	/**
	 * The same set of codes is given when binding and again when unbinding. ReaderHandler acts on
	 * 141 and 118 of them.
	 */
	private static final int [] messageCodes = { 141, 117, 118 };
	
	/**
	 * The handler holds the activity only weakly. It is created in onCreate before the Messenger
	 * that wraps it.
	 */
	private ReaderHandler handler;
	
	private ContentResolver contentResolver;
	
	private String bookId;
	
	private int startPage;
	
	/**
	 * The book stays null until a load or a detail reply fills it. Every toolbar action except
	 * back checks it, so those clicks do nothing before then.
	 */
	private Book book;
	
	/**
	 * This flag is set only when BookLoadTask opens the reader, and it decides whether onDestroy
	 * writes a read history.
	 */
	private boolean bookLoaded = false;
	
	private BookLoadTask loadTask;
	
	/**
	 * This counts the loads that reached RESULT_LOADED through the cached-book path; see
	 * doInBackground.
	 */
	private int retryCount = 0;
	
	private ImageButton backButton;
	
	private TextView titleView;
	
	private TextView dateView;
	
	private ImageButton likeButton;
	
	private ImageButton favoriteButton;
	
	private ImageButton shareButton;
	
	private ImageButton commentButton;
	
	private WebView webView;
	
	private ViewStub loadingStub;
	
	/**
	 * The view stays null until the first BookLoadTask inflates loadingStub, so every show or hide
	 * call checks it first.
	 */
	private LinearLayout loadingView;
	
	private LinearLayout emptyView;
	
	private Button refreshButton;
	
	// the reading fingerprint: pages shown in the reader, from the first one on
	private long readStartTime;
	
	/**
	 * This is the time the current page was first shown; notePageTime measures from it.
	 */
	private long pageStartTime;
	
	private int currentPage;
	
	private int pageCount;
	
	/**
	 * The builder holds one whole-second entry per finished page, separated by commas.
	 */
	private final StringBuilder pageTimes = new StringBuilder();
	
	private ServiceConnection serviceConnection = new MessengerConnection(className, messageCodes);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reader2);
		// This is the default result. Only a successful vote switches it to RESULT_OK.
		setResult(RESULT_CANCELED);
		
		// 创建处理器
		handler = new ReaderHandler(this);
		// The inherited clientMessenger wraps handler, so messages sent to it run in
		// ReaderHandler.handleMessage.
		clientMessenger = new Messenger(handler);
		// Loading does not start here. loadBook runs when message 141 reaches the handler, on
		// refresh, or after a stored detail reply.
		bindMessageService(serviceConnection);
		
		contentResolver = getContentResolver();
		
		Intent intent = getIntent();
		if (intent != null) {
			// The start page defaults to 1 and is later sent in the pn parameter of the first
			// reader URL.
			bookId = intent.getStringExtra("key_id");
			startPage = intent.getIntExtra("key_start_page", 1);
		}
		
		// On this branch the views stay null and no book is loaded, so onDestroy skips the WebView
		// and records nothing.
		if (bookId == null || bookId.length() == 0) {
			Toast.makeText(this, R.string.book_not_found, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			backButton = (ImageButton)findViewById(R.id.action_back);
			backButton.setOnClickListener(this);
			
			titleView = (TextView)findViewById(R.id.book_title);
			
			dateView = (TextView)findViewById(R.id.publish_date);
			
			likeButton = (ImageButton)findViewById(R.id.action_like);
			likeButton.setOnClickListener(this);
			
			commentButton = (ImageButton)findViewById(R.id.action_comment);
			commentButton.setOnClickListener(this);

			favoriteButton = (ImageButton)findViewById(R.id.action_favorite);
			favoriteButton.setOnClickListener(this);

			shareButton = (ImageButton)findViewById(R.id.action_share);
			shareButton.setOnClickListener(this);
			
			webView = (WebView)findViewById(R.id.web_reader);
			loadingStub = (ViewStub)findViewById(R.id.loading_stub);
			emptyView = (LinearLayout)findViewById(R.id.empty_view);
			refreshButton = (Button)findViewById(R.id.action_refresh);
			refreshButton.setOnClickListener(this);
			
			// 禁用滚动条
			webView.setHorizontalScrollBarEnabled(false);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			WebSettings webSettings = webView.getSettings();
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setAllowFileAccess(true);
			webSettings.setSupportZoom(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setUseWideViewPort(false);
			webSettings.setBuiltInZoomControls(false);
			webSettings.setRenderPriority(WebSettings.RenderPriority.LOW);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setUseWideViewPort(true);
			// The client gets the same handler that turns message 120 into onPageShown and message
			// 121 into showEmptyState.
			webView.setWebViewClient(new RedKangarooWebViewClient(handler));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The arguments match those given at bind time in onCreate.
		unbindMessageService(serviceConnection, className, messageCodes);
		
		// A task cancelled here does not run onPostExecute, so it cannot touch the destroyed
		// views.
		if (loadTask != null) {
			if (!loadTask.isCancelled()) {
				loadTask.cancel(true);
			}
		}
		
		if (webView != null) {
			webView.destroy();
		}
		
		// The history uses startPage, not currentPage, and is written only once the reader was
		// opened.
		if (bookLoaded) {
			new ReadHistoryThread(this, bookId, startPage).start();
		}
		// A pageCount above zero means onPageShown saw a page. The last page's time is closed
		// before the record is sent. Example: readStartTime 1_000_000 and now 1_095_400 give a
		// duration of 95 seconds.
		if (pageCount > 0) {
			long now = TimeUtils.currentTimeMillis();
			notePageTime(now);
			new UsageRecordThread(this, bookId, readStartTime, (int) ((now - readStartTime) / 1000), startPage,
					currentPage, pageCount, pageTimes.toString()).start();
		}
	}
	
	/**
	 * The web reader shows one page per load, with its number in the "pn" parameter. A new page
	 * ends the time spent on the page before.
	 */
	private final void onPageShown() {
		// Example: with currentPage 3, a URL with pn=3 changes nothing, while pn=4 closes page 3's
		// time and makes 4 current. A URL without pn is ignored.
		String page = Uri.parse(webView.getUrl()).getQueryParameter("pn");
		if (page != null && (pageCount == 0 || Integer.parseInt(page) != currentPage)) {
			long now = TimeUtils.currentTimeMillis();
			// The first page starts the reading clock and has no earlier page to close.
			if (pageCount == 0) {
				readStartTime = now;
			} else {
				notePageTime(now);
			}
			currentPage = Integer.parseInt(page);
			pageStartTime = now;
			pageCount++;
		}
	}
	
	/** Seconds spent on the current page, appended to the comma-separated page times. */
	private final void notePageTime(long now) {
		// A comma goes only between entries, so pages of 12 and 15 seconds give the string 12,15.
		if (pageTimes.length() > 0) {
			pageTimes.append(',');
		}
		// Integer division drops the remainder: pageStartTime 10_000 and now 25_500 give 15.
		pageTimes.append((now - pageStartTime) / 1000);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		String token;
		
		switch (v.getId()) {
		case R.id.action_back:
			finish();
			break;
		case R.id.action_refresh:
			// Refresh reruns the whole load, including a new detail request if the row is still
			// missing.
			loadBook();
			break;
		case R.id.action_comment:
			if (book != null) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The comment screen receives type 2 and the book id; the share screen below gets
				// the same type plus the title.
				intent.putExtra("key_type", 2);
				intent.putExtra("key_id", bookId);
				intent.setClass(this, CommentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.action_favorite:
			if (book != null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				token = sp.getString("key_user_token", null);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("token", token);
				params.put("bid", bookId);
				// An isCollected of 0 sends an add request; any other value sends a remove. The
				// button stays disabled until handleFavoriteResponse re-enables it.
				if (book.isCollected == 0) {
					sendBundle(AddFavoriteRequest.build(params));
				} else {
					sendBundle(DeleteFavoriteRequest.build(params));
				}
				disableFavorite();
			}
			break;
		case R.id.action_share:
			if (book != null) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("key_type", 2);
				intent.putExtra("key_title", book.bookName);
				intent.putExtra("key_id", bookId);
				intent.setClass(this, ShareActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.action_like:
			if (book != null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				token = sp.getString("key_user_token", null);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("token", token);
				// The vote uses the id stored in the book, while the favorite request uses the
				// bookId extra.
				params.put("materialid", book.bookId);
				// 0表示支持
				params.put("type", 0);
				sendBundle(VoteRequest.build(params));
				// The like button is re-enabled only when the vote reply reports failure.
				disableLike();
			}
			break;
		}
	}

	/**
	 * Only a reply whose first element is "200", with valid JSON, code 1 and a parseable book
	 * object, counts as success. Anything else, including a null bundle, shows the empty view.
	 */
	private final void handleBookResponse(Bundle data) {
		boolean success = false;
		if (data != null) {
			// The key_flag value picks between inserting a new row keyed by the parsed book id and
			// updating the existing row for bookId.
			boolean add = data.getBoolean("key_flag");
			String [] receivedData = data.getStringArray("key_received_data");
			if (receivedData[0].equals("200") && JsonUtils.isValidJson(receivedData[1])) {
				try {
					int code;
					JSONObject json = new JSONObject(receivedData[1]);
					code = json.getInt("code");
					switch (code) {
					case 1:
						if (json.has("book")) {
							JSONObject jsonBook = json.getJSONObject("book");
							// The same time goes into bk_check_time and book.updateTime, which
							// BookLoadTask compares with AppState.CHECK_INTERVAL_MS.
							long currentTime = TimeUtils.currentTimeMillis();
							Book item = Book.fromJson(jsonBook);
							if (item != null) {
								if (add) {
									ContentValues cv = new ContentValues();
									cv.put("bk_book_id", item.bookId);
									cv.put("bk_name", item.bookName);
									cv.put("bk_author", item.author);
									cv.put("bk_category_id", item.bookClassId);
									cv.put("bk_category", item.category);
									cv.put("bk_cover", item.cover);
									cv.put("bk_abstract", item.abstraction);
									cv.put("bk_on_sale_time", item.onSaleTime);
									cv.put("bk_issn", item.issn);
									cv.put("bk_add_time", item.createTime);
									cv.put("bk_page_number", item.pageCount);
									cv.put("bk_age", item.age);
									cv.put("bk_year", item.year);
									cv.put("bk_month", item.month);
									cv.put("bk_url", item.downloadUrl);
									cv.put("bk_price", item.price);
									cv.put("bk_publisher", item.publisher);
									cv.put("bk_publish_date", item.publishTime);
									cv.put("bk_favorite", item.isCollected);
									cv.put("c_bad", item.dislikeCount);
									cv.put("c_good", item.likeCount);
									cv.put("c_vote", item.status);
									cv.put("bk_check_time", currentTime);
									contentResolver.insert(TeacherDbContract.Book.CONTENT_URI, cv);
								} else {
									ContentValues cv = new ContentValues();
									cv.put("bk_name", item.bookName);
									cv.put("bk_author", item.author);
									cv.put("bk_category_id", item.bookClassId);
									cv.put("bk_category", item.category);
									cv.put("bk_cover", item.cover);
									cv.put("bk_abstract", item.abstraction);
									cv.put("bk_on_sale_time", item.onSaleTime);
									cv.put("bk_issn", item.issn);
									cv.put("bk_add_time", item.createTime);
									cv.put("bk_page_number", item.pageCount);
									cv.put("bk_age", item.age);
									cv.put("bk_year", item.year);
									cv.put("bk_month", item.month);
									cv.put("bk_url", item.downloadUrl);
									cv.put("bk_price", item.price);
									cv.put("bk_publisher", item.publisher);
									cv.put("bk_publish_date", item.publishTime);
									cv.put("bk_favorite", item.isCollected);
									cv.put("c_bad", item.dislikeCount);
									cv.put("c_good", item.likeCount);
									cv.put("c_vote", item.status);
									cv.put("bk_check_time", currentTime);
									contentResolver.update(TeacherDbContract.Book.CONTENT_URI, cv, "bk_book_id=?", new String [] { bookId });
								}
								// The parsed book replaces any earlier object, so later actions
								// use the reply's values.
								book = item;
								book.updateTime = currentTime;
								success = true;
							}
						}
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse book detail: " + e.getMessage());
				}
			}
		}
		if (success) {
			// With the row stored, loadBook runs BookLoadTask again to read it and open the
			// reader.
			loadBook();
		} else {
			showEmptyState();
		}
	}
	
	/**
	 * Hides the loading view and shows the empty view, which holds the refresh button. Views that
	 * were never found or inflated are skipped.
	 */
	private final void showEmptyState() {
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.GONE) {
				loadingView.setVisibility(View.GONE);
			}
		}
		if (emptyView != null) {
			if (emptyView.getVisibility() != View.VISIBLE) {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Cancels any running load so only the newest task's result reaches the views, then starts a
	 * new BookLoadTask.
	 */
	private final void loadBook() {
		if (loadTask != null) {
			if (!loadTask.isCancelled()) {
				loadTask.cancel(true);
			}
		}
		loadTask = new BookLoadTask(this);
		loadTask.execute();
	}
	
	/**
	 * Request 602 is the add reply and 603 the remove reply, matching the icons set below. Code 1
	 * flips isCollected and the icon; any other code leaves both as they were.
	 */
	private final void handleFavoriteResponse(int requestCode, Bundle data) {
		boolean success = false;
		if (data != null) {
			int code;
			String [] receivedData = data.getStringArray("key_received_data");
			if (receivedData[0].equals("200") && JsonUtils.isValidJson(receivedData[1])) {
				try {
					JSONObject json = new JSONObject(receivedData[1]);
					code = json.getInt("code");
					switch (requestCode) {
					case 602:
						switch (code) {
						case 1:
							success = true;
							book.isCollected = 1;
							favoriteButton.setImageResource(R.drawable.ic_menu_favorite);
							Toast.makeText(this, R.string.favorite_book_added, Toast.LENGTH_SHORT).show();
							break;
						case 0:
							break;
						}
						break;
					case 603:
						switch (code) {
						case 1:
							success = true;
							book.isCollected = 0;
							favoriteButton.setImageResource(R.drawable.ic_menu_unfavorite);
							Toast.makeText(this, R.string.favorite_book_deleted, Toast.LENGTH_SHORT).show();
							break;
						case 0:
							break;
						}
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse collection: " + e.getMessage());
				}
			}
		}

		// Only a confirmed change is written to the table. Favorite and share are re-enabled in
		// every case, since onClick and BookLoadTask disabled them.
		if (success) {
			ContentValues cv = new ContentValues();
			cv.put("bk_favorite", book.isCollected);
			contentResolver.update(TeacherDbContract.Book.CONTENT_URI, cv, "bk_book_id=?", new String [] { bookId });
		}
		enableFavorite();
		enableShare();
	}
	
	/**
	 * Requests 608 and 609 differ only in their toast. With code 1, the new like and dislike
	 * totals are taken from the reply.
	 */
	private final void handleVoteResponse(int requestCode, Bundle data) {
		boolean success = false;
		if (data != null) {
			int code;
			JSONObject json;
			String [] receivedData = data.getStringArray("key_received_data");
			if (receivedData[0].equals("200") && JsonUtils.isValidJson(receivedData[1])) {
				try {
					json = new JSONObject(receivedData[1]);
					code = json.getInt("code");
					switch (requestCode) {
					case 608:
						switch (code) {
						case 1:
							success = true;
							book.likeCount = json.getInt("like");
							book.dislikeCount = json.getInt("dislike");
							Toast.makeText(this, R.string.like_add, Toast.LENGTH_SHORT).show();
							break;
						case 0:
							break;
						case 113:
							break;
						case 140:
							break;
						}
						break;
					case 609:
						switch (code) {
						case 1:
							success = true;
							book.likeCount = json.getInt("like");
							book.dislikeCount = json.getInt("dislike");
							Toast.makeText(this, R.string.dislike_add, Toast.LENGTH_SHORT).show();
							break;
						case 0:
							break;
						case 113:
							break;
						case 141:
							break;
						}
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse dislike or like: " + e.getMessage());
				}
			}
		}

		// Status 1 is stored with the counts, so a later BookLoadTask sees a nonzero status and
		// keeps the like button disabled.
		if (success) {
			book.status = 1;
			ContentValues cv = new ContentValues();
			cv.put("c_good", book.likeCount);
			cv.put("c_bad", book.dislikeCount);
			cv.put("c_vote", book.status);
			contentResolver.update(TeacherDbContract.Book.CONTENT_URI, cv, "bk_book_id=?", new String [] { bookId });
			ReaderActivity.this.setResult(RESULT_OK);
		} else {
			Toast.makeText(this, R.string.action_failed, Toast.LENGTH_SHORT).show();
			enableLike();
		}
	}
	
	/**
	 * The enable and disable helpers skip null buttons, which stay null when onCreate finished
	 * early, and call setEnabled only when the state changes.
	 */
	private final void enableFavorite() {
		if (favoriteButton != null) {
			if (!favoriteButton.isEnabled()) {
				favoriteButton.setEnabled(true);
			}
		}
	}

	private final void disableFavorite() {
		if (favoriteButton != null) {
			if (favoriteButton.isEnabled()) {
				favoriteButton.setEnabled(false);
			}
		}
	}

	private final void disableLike() {
		if (likeButton != null) {
			if (likeButton.isEnabled()) {
				likeButton.setEnabled(false);
			}
		}
	}

	private final void enableLike() {
		if (likeButton != null) {
			if (!likeButton.isEnabled()) {
				likeButton.setEnabled(true);
			}
		}
	}

	private final void enableShare() {
		if (shareButton != null) {
			if (!shareButton.isEnabled()) {
				shareButton.setEnabled(true);
			}
		}
	}

	private final void disableShare() {
		if (shareButton != null) {
			if (shareButton.isEnabled()) {
				shareButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * The handler is static and holds a weak reference so pending messages do not keep a finished
	 * activity alive. Messages that arrive after the activity is collected are dropped.
	 */
	private static final class ReaderHandler extends Handler {

		private final WeakReference<ReaderActivity> activityRef;

		public ReaderHandler(ReaderActivity activity) {
			this.activityRef = new WeakReference<ReaderActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ReaderActivity activity = activityRef.get();
			if (activity != null) {
				Bundle data = msg.getData();
				// Every message's data is read for key_request_code, but only message 118 uses it
				// to choose a reply handler. Other request codes under 118 are ignored.
				int requestCode = data.getInt("key_request_code");
				switch (msg.what) {
				case 118:
					if (requestCode == 607) {
						activity.handleBookResponse(data);
					} else if (requestCode == 602) {
						activity.handleFavoriteResponse(requestCode, data);
					} else if (requestCode == 603) {
						activity.handleFavoriteResponse(requestCode, data);
					} else if (requestCode == 609) {
						activity.handleVoteResponse(requestCode, data);
					} else if (requestCode == 608) {
						activity.handleVoteResponse(requestCode, data);
					}
					break;
				case 120:
					activity.onPageShown();
					break;
				case 121:
					activity.showEmptyState();
					break;
				// Message 141 restarts the load through loadBook, cancelling any task still
				// running.
				case 141:
					activity.loadBook();
					break;
				}
			}
		}

	}
	
	/**
	 * The task is an inner class that reads and writes the activity's book, loadingView and
	 * retryCount. The pre- and post-execute steps run on the main thread; doInBackground runs on a
	 * worker.
	 */
	private final class BookLoadTask extends AsyncTask<Void, Void, Integer> {
		
		private final Context context;
		
		public BookLoadTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (loadingView != null) {
				if (loadingView.getVisibility() != View.VISIBLE) {
					loadingView.setVisibility(View.VISIBLE);
				}
			} else {
				if (loadingStub != null) {
					// A ViewStub inflates only once, so later runs take the first branch and reuse
					// loadingView.
					loadingView = (LinearLayout)loadingStub.inflate();
				}
			}
			if (emptyView != null) {
				if (emptyView.getVisibility() != View.GONE) {
					emptyView.setVisibility(View.GONE);
				}
			}
			disableFavorite();
			// These buttons stay off through a REQUESTING run until the detail reply's reload or a
			// favorite reply enables them.
			disableShare();
		}

		@Override
		protected Integer doInBackground(Void... args) {
			int result = RESULT_FAILED;
			
			long currentTime = TimeUtils.currentTimeMillis();
			
			Cursor cursor = contentResolver.query(TeacherDbContract.Book.CONTENT_URI, TeacherDbContract.Book.DEFAULT_PROJECTION, "bk_book_id=?", new String [] { bookId }, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					// When no row matches, book keeps whatever an earlier load or reply set.
					book = Book.fromCursor(cursor);
				}
				cursor.close();
			}
			// A missing book is requested with build(true, true) and a stale one with build(false,
			// false). Either way nothing is shown until the reply arrives.
			if (book == null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				String token = sp.getString("key_user_token", null);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("token", token);
				params.put("id", bookId);
				sendBundle(BookDetailRequest.build(true, true, params));
				result = RESULT_REQUESTING;
			} else if ((currentTime - book.updateTime) > AppState.CHECK_INTERVAL_MS) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				String token = sp.getString("key_user_token", null);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("token", token);
				params.put("id", bookId);
				sendBundle(BookDetailRequest.build(false, false, params));
				result = RESULT_REQUESTING;
			} else {
				// Example: the first two loads of a fresh cached book raise retryCount from 0 to 2
				// and return LOADED. A third load returns FAILED and shows the not-found toast.
				if (retryCount < 2) {
					result = RESULT_LOADED;
					++retryCount;
				}
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			applyResult(result);
		}

		/**
		 * The loading view is hidden for every result. REQUESTING does nothing more, because
		 * handleBookResponse continues once the detail reply arrives.
		 */
		protected void applyResult(Integer result) {
			if (loadingView != null) {
				if (loadingView.getVisibility() != View.GONE) {
					loadingView.setVisibility(View.GONE);
				}
			}
			switch (result) {
			case RESULT_FAILED:
				// 显示错误提示
				Toast.makeText(context, R.string.book_not_found, Toast.LENGTH_SHORT).show();
				break;
			case RESULT_LOADED:
				if (loadingView != null) {
					if (loadingView.getVisibility() != View.GONE) {
						loadingView.setVisibility(View.GONE);
					}
				}
				enableFavorite();
				enableShare();
				// A nonzero status marks a book already voted on, so its like button stays
				// disabled.
				if (book.status != 0) {
					disableLike();
				}
				if (book.isCollected == 0) {
					favoriteButton.setImageResource(R.drawable.ic_menu_unfavorite);
				} else {
					favoriteButton.setImageResource(R.drawable.ic_menu_favorite);
				}
				titleView.setText(book.bookName);
				dateView.setText(TimeUtils.formatMonth(book.publishTime));
				bookLoaded = true;
				// The reader URL appends pn to a downloadUrl that already has a query. Example: a
				// URL ending in ?id=7 with startPage 3 becomes ?id=7&pn=3.
				webView.loadUrl(book.downloadUrl + "&pn=" + startPage);
				break;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (loadingView != null) {
				if (loadingView.getVisibility() != View.GONE) {
					loadingView.setVisibility(View.GONE);
				}
			}
		}

	}
	
}
