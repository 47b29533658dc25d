/*
 * Shows the details of one book, chosen by the "key_book_id" intent extra, and lets the user open
 * it in the reader, activate a gift card or add and remove it as a favourite. Loading starts when
 * the message service delivers code 141: requestBookDetail asks for the user's coupon, and
 * handleCouponResponse stores the parsed card on the current user and then calls loadBook.
 * loadBook reads the local book table and either shows the cached row or asks the server for fresh
 * detail. Replies arrive in MessageHandler as code 118 and are routed by their request code to the
 * coupon, detail or favourite handler, which write the content provider and update the views.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.AppState;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.AddFavoriteRequest;
import com.melvera.redkangaroo.teacher.BookDetailRequest;
import com.melvera.redkangaroo.teacher.DeleteFavoriteRequest;
import com.melvera.redkangaroo.teacher.GiftCardRequest;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.Book;
import com.melvera.redkangaroo.teacher.model.GiftCard2;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Used as the registration key both when the connection is built and in unbindMessageService,
	 * so bind and unbind name the same client.
	 */
	public static final String ACTIVITY_NAME = BookDetailActivity.class.getCanonicalName();
	
	/**
	 * Request codes passed to startActivityForResult and told apart again in onActivityResult.
	 */
	private static final int REQUEST_ACTIVATE = 0;
	private static final int REQUEST_READ = 1;
	
	// message codes this screen registers for with the message service
	private static final int HANDLED_WHATS[] = new int[] {
		141,
		117,
		118,
	};
	
	/**
	 * Holds the activity only weakly, so queued messages don't keep a finished screen alive; a
	 * message that arrives after the activity has been collected is dropped.
	 */
	private static final class MessageHandler extends Handler {

		private final WeakReference<BookDetailActivity> activityRef;
		
		public MessageHandler(BookDetailActivity activity) {
			this.activityRef = new WeakReference<BookDetailActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			BookDetailActivity activity = this.activityRef.get();
			if (activity != null) {
				Bundle data = msg.getData();
				// Read for every message but used only by the 118 branch; code 117 is registered
				// yet falls through to default here.
				int requestCode = data.getInt("key_request_code");
				switch (msg.what) {
				case 141:
					activity.requestBookDetail();
					break;
				case 118:
					// response received; dispatch by the code of the originating request
					if (requestCode == 901) {
						activity.handleCouponResponse(data);
					} else if (requestCode == 607) {
						activity.handleBookDetailResponse(data);
					} else if (requestCode == 602) {
						// Both favourite request codes go to the same handler, which branches on
						// requestCode again to decide whether the book was added or removed.
						activity.handleFavoriteResponse(requestCode, data);
					} else if (requestCode == 603) {
						activity.handleFavoriteResponse(requestCode, data);
					}
					break;
				default:
					break;
				}
			}
		}
	}
	
	private MessageHandler handler;
	private ViewStub loadingStub;
	private LinearLayout loadingView;
	private LinearLayout emptyView;
	private Button refreshButton;
	
	private ImageView coverView;
	private TextView titleView;
	private TextView authorView;
	private TextView publisherView;
	private TextView publishDateView;
	private TextView issnView;
	private TextView priceView;
	private TextView likeNumView;
	
	private ViewFlipper actionFlipper;
	private Button readButton;
	private Button activateButton;
	private Button buyButton;
	private ImageButton favoriteButton;
	
	private TextView abstractView;
	
	private ImageButton backButton;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private String bookId;
	private Book book;
	private ContentResolver contentResolver;
	/**
	 * Built with the same name and code list that onDestroy later passes to unbindMessageService.
	 */
	private ServiceConnection serviceConnection = new MessengerConnection(ACTIVITY_NAME, HANDLED_WHATS);
	
	/**
	 * Both are resolved once in onCreate; rmbFormat is used as a String.format pattern with the
	 * price as its only argument.
	 */
	private String freeText;
	private String rmbFormat;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.book_detail);
		
		Intent intent = getIntent();
		if (intent != null) {
			this.bookId = intent.getStringExtra("key_book_id");
		}
		
		// With no usable id the screen closes before the handler, messenger or service binding are
		// created.
		if (this.bookId == null || this.bookId.length() == 0) {
			Toast.makeText(this, R.string.book_not_found, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// clientMessenger is inherited from BaseActivity; it must wrap the handler before binding
		// so that replies reach MessageHandler.
		this.handler = new MessageHandler(this);
		this.clientMessenger = new Messenger(this.handler);
		bindMessageService(this.serviceConnection);
		
		this.contentResolver = getContentResolver();
		
		Resources r = getResources();
		this.freeText = r.getString(R.string.free);
		this.rmbFormat = r.getString(R.string.rmb);
		
		// The loading view lives in a ViewStub and is inflated on first use by requestBookDetail
		// or loadBook; after that the loadingView reference is shown and hidden instead.
		this.loadingStub = (ViewStub) findViewById(R.id.loading_stub);
		
		this.emptyView = (LinearLayout) findViewById(R.id.empty_view);
		this.refreshButton = (Button) findViewById(R.id.action_refresh);
		this.refreshButton.setOnClickListener(this);
		
		this.coverView = (ImageView) findViewById(R.id.book_cover);
		this.titleView = (TextView) findViewById(R.id.book_title);
		this.authorView = (TextView) findViewById(R.id.author);
		this.publisherView = (TextView) findViewById(R.id.publisher);
		this.publishDateView = (TextView) findViewById(R.id.publish_date);
		this.issnView = (TextView) findViewById(R.id.issn);
		this.priceView = (TextView) findViewById(R.id.price);
		
		this.actionFlipper = (ViewFlipper) findViewById(R.id.action_view);
		this.readButton = (Button) findViewById(R.id.action_read);
		this.readButton.setOnClickListener(this);
		this.activateButton = (Button) findViewById(R.id.action_activate);
		this.activateButton.setOnClickListener(this);
		this.buyButton = (Button) findViewById(R.id.action_buy);
		this.buyButton.setOnClickListener(this);
		
		this.favoriteButton = (ImageButton) findViewById(R.id.action_favorite);
		this.favoriteButton.setOnClickListener(this);
		
		this.abstractView = (TextView) findViewById(R.id.book_abstract);
		this.likeNumView = (TextView) findViewById(R.id.like_num);
		
		this.backButton = (ImageButton) findViewById(R.id.action_back);
		this.backButton.setOnClickListener(this);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindMessageService(this.serviceConnection, ACTIVITY_NAME, HANDLED_WHATS);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_favorite:
			// Nothing happens until a book has been loaded. isCollected 0 sends an add request and
			// any other value a delete request.
			if (this.book != null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				// The token is sent as stored, including null when none has been saved.
				String token = sp.getString("key_user_token", null);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("token", token);
				params.put("bid", this.bookId);
				if (this.book.isCollected == 0) {
					Bundle b = AddFavoriteRequest.build(params);
					sendBundle(b);	
				} else {
					Bundle b = DeleteFavoriteRequest.build(params);
					sendBundle(b);
				}
				// The button stays disabled until handleFavoriteResponse re-enables it, so a
				// second tap cannot send overlapping requests.
				disableFavoriteButton();
			}
			
			break;
		case R.id.action_read:
			Intent iRead = new Intent(Intent.ACTION_VIEW);
			iRead.addCategory(Intent.CATEGORY_DEFAULT);
			// The reader receives the id under "key_id"; an OK result from it reloads the book
			// through loadBook.
			iRead.putExtra("key_id", this.bookId);
			iRead.setClass(this, ReaderActivity.class);
			startActivityForResult(iRead, REQUEST_READ);
			break;
		case R.id.action_activate:
			Intent iActivate = new Intent(Intent.ACTION_VIEW);
			iActivate.addCategory(Intent.CATEGORY_DEFAULT);
			iActivate.setClass(this, ActivateGiftCardActivity.class);
			startActivityForResult(iActivate, REQUEST_ACTIVATE);
			break;
		case R.id.action_refresh:
			loadBook();
			break;
		case R.id.action_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ACTIVATE:
			if (resultCode == RESULT_OK) {
				// After a successful activation the action flipper goes back to its first child,
				// the same state showBook sets.
				this.actionFlipper.setDisplayedChild(0);
			}
			break;
		case REQUEST_READ:
			if (resultCode == RESULT_OK) {
				loadBook();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the loading view (inflating the stub the first time) and hides the empty view, then
	 * asks only for the user's gift card; the book itself is loaded after that reply, in
	 * handleCouponResponse.
	 */
	private final void requestBookDetail() {
		if (this.loadingView != null) {
			if (this.loadingView.getVisibility() != View.VISIBLE) {
				this.loadingView.setVisibility(View.VISIBLE);
			}
		} else {
			if (this.loadingStub != null) {
				this.loadingView = (LinearLayout) this.loadingStub.inflate();
			}
		}
		
		if (this.emptyView != null && this.emptyView.getVisibility() != View.GONE) {
			this.emptyView.setVisibility(View.GONE);
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String token = sp.getString("key_user_token", null);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		
		Bundle b = GiftCardRequest.build(params);
		sendBundle(b);
	}
	
	/**
	 * Index 0 of the received array is the HTTP status text and index 1 the body. card stays null
	 * for a non-200 status, invalid JSON, code 0, a missing "coupon" key or a parse error, and
	 * that null is still written to the current user, replacing any earlier card. loadBook runs in
	 * every case, so the book still loads when the coupon request fails.
	 */
	private final void handleCouponResponse(Bundle data) {
		GiftCard2 card = null;
		if (data != null) {
			String[] sa = data.getStringArray("key_received_data");
			String statusCode = sa[0];
			String response = sa[1];
			if (statusCode.equals("200") && JsonUtils.isValidJson(response)) {
				try {
					JSONObject json = new JSONObject(response);
					int code = json.getInt("code");
					switch (code) {
					case 1:
						if (json.has("coupon")) {
							JSONObject cardJson = json.getJSONObject("coupon");
							card = GiftCard2.fromJson(cardJson);
						}
						break;
					case 0:
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse gift card: " + e.getMessage());
				}
			}
		}
		UserAccount user = RedKangaroo.getInstance().getCurrentUser();
		if (user != null) {
			user.extraInfo = card;
		}
		loadBook();
	}
	
	/**
	 * Takes the first row whose bk_book_id matches; if none is found this.book keeps its previous
	 * value, which is null on the first load. A fresh cached row is shown directly, a stale one
	 * triggers a detail request with a first argument of false, and a missing one a request with
	 * true.
	 */
	private final void loadBook() {
		if (this.loadingView != null) {
			if (this.loadingView.getVisibility() != View.VISIBLE) {
				this.loadingView.setVisibility(View.VISIBLE);
			}
		} else {
			if (this.loadingStub != null) {
				this.loadingView = (LinearLayout) this.loadingStub.inflate();
			}
		}
		
		if (this.emptyView != null && this.emptyView.getVisibility() != View.GONE) {
			this.emptyView.setVisibility(View.GONE);
		}
		
		Cursor cursor = this.contentResolver.query(TeacherDbContract.Book.CONTENT_URI, TeacherDbContract.Book.DEFAULT_PROJECTION, "bk_book_id=?", new String[] {this.bookId}, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				this.book = Book.fromCursor(cursor);
			}
			cursor.close();
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String token = sp.getString("key_user_token", null);
		long now = TimeUtils.currentTimeMillis();
		if (this.book != null) {
			// cached copy is refreshed from the server once it is older than the check interval
			long lapse = now - this.book.updateTime;
			// updateTime and now are both in milliseconds; for example, a row stamped exactly
			// CHECK_INTERVAL_MS ago counts as fresh and is shown, while one stamped a millisecond
			// earlier is refreshed from the server.
			if (lapse > AppState.CHECK_INTERVAL_MS) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("token", token);
				params.put("id", this.bookId);
				Bundle b = BookDetailRequest.build(false, false, params);
				sendBundle(b);
			} else {
				showBook();
			}
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("token", token);
			params.put("id", this.bookId);
			Bundle b = BookDetailRequest.build(true, false, params);
			sendBundle(b);
		}
	}
	
	/**
	 * key_flag selects an insert of a new row, including bk_book_id, or an update of the existing
	 * row matched by this.bookId, the id from the intent rather than the one in the reply. Non-200
	 * status, invalid JSON, code 0, a missing "book" key, a null Book.fromJson result or a parse
	 * error all end with the loading view hidden and the empty view, with its refresh button,
	 * shown; this.book then keeps its earlier value.
	 */
	private final void handleBookDetailResponse(Bundle data) {
		boolean isNew = false;
		boolean success = false;
		if (data != null) {
			isNew = data.getBoolean("key_flag");
			String[] sa = data.getStringArray("key_received_data");
			String statusCode = sa[0];
			String response = sa[1];
			if (statusCode.equals("200") && JsonUtils.isValidJson(response)) {
				try {
					JSONObject json = new JSONObject(response);
					int code = json.getInt("code");
					switch (code) {
					case 1:
						if (json.has("book")) {
							JSONObject bookJson = json.getJSONObject("book");
							Book book = Book.fromJson(bookJson);
							if (book != null) {
								long now = TimeUtils.currentTimeMillis();
								// The stamp is the local clock, not a server time; it is stored as
								// bk_check_time and restarts the staleness check in loadBook.
								book.updateTime = now;
								if (isNew) {
									ContentValues values = new ContentValues();
									values.put("bk_book_id", book.bookId);
									values.put("bk_name", book.bookName);
									values.put("bk_author", book.author);
									values.put("bk_category_id", book.bookClassId);
									values.put("bk_category", book.category);
									values.put("bk_cover", book.cover);
									values.put("bk_abstract", book.abstraction);
									values.put("bk_on_sale_time", book.onSaleTime);
									values.put("bk_issn", book.issn);
									values.put("bk_add_time", book.createTime);
									values.put("bk_page_number", book.pageCount);
									values.put("bk_age", book.age);
									values.put("bk_year", book.year);
									values.put("bk_month", book.month);
									values.put("bk_url", book.downloadUrl);
									values.put("bk_price", book.price);
									values.put("bk_publisher", book.publisher);
									values.put("bk_publish_date", book.publishTime);
									values.put("bk_favorite", book.isCollected);
									values.put("c_bad", book.dislikeCount);
									values.put("c_good", book.likeCount);
									values.put("c_vote", book.status);
									values.put("bk_check_time", now);
									this.contentResolver.insert(TeacherDbContract.Book.CONTENT_URI, values);
								} else {
									ContentValues values = new ContentValues();
									values.put("bk_name", book.bookName);
									values.put("bk_author", book.author);
									values.put("bk_category_id", book.bookClassId);
									values.put("bk_category", book.category);
									values.put("bk_cover", book.cover);
									values.put("bk_abstract", book.abstraction);
									values.put("bk_on_sale_time", book.onSaleTime);
									values.put("bk_issn", book.issn);
									values.put("bk_add_time", book.createTime);
									values.put("bk_page_number", book.pageCount);
									values.put("bk_age", book.age);
									values.put("bk_year", book.year);
									values.put("bk_month", book.month);
									values.put("bk_url", book.downloadUrl);
									values.put("bk_price", book.price);
									values.put("bk_publisher", book.publisher);
									values.put("bk_publish_date", book.publishTime);
									values.put("bk_favorite", book.isCollected);
									values.put("c_bad", book.dislikeCount);
									values.put("c_good", book.likeCount);
									values.put("c_vote", book.status);
									values.put("bk_check_time", now);
									this.contentResolver.update(TeacherDbContract.Book.CONTENT_URI, values, "bk_book_id=?", new String[] {this.bookId});
								}
								this.book = book;
								success = true;
							}
						}
						break;
					case 0:
						success = false;
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse book detail: " + e.getMessage());
				}
			}
		}
		
		if (success) {
			showBook();
		} else {
			if (this.loadingView != null && this.loadingView.getVisibility() != View.GONE) {
				this.loadingView.setVisibility(View.GONE);
			}
			if (this.emptyView != null && this.emptyView.getVisibility() != View.VISIBLE) {
				this.emptyView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Branches first on the request code and then on the server's code. Only code 1 changes the
	 * local isCollected flag and the icon; code 0 shows a failure toast and leaves both as they
	 * were. The button is re-enabled in every case, including parse errors, which pairs with the
	 * disable in onClick.
	 */
	private final void handleFavoriteResponse(int requestCode, Bundle data) {
		boolean success = false;
		if (data != null) {
			String[] sa = data.getStringArray("key_received_data");
			String statusCode = sa[0];
			String response = sa[1];
			if (statusCode.equals("200") && JsonUtils.isValidJson(response)) {
				try {
					JSONObject json = new JSONObject(response);
					int code = json.getInt("code");
					switch (requestCode) {
					case 602:
						switch (code) {
						case 1:
							success = true;
							this.book.isCollected = 1;
							this.favoriteButton.setImageResource(R.drawable.ic_action_favorite);
							Toast.makeText(this, R.string.favorite_book_added, Toast.LENGTH_SHORT).show();
							break;
						case 0:
							success = false;
							Toast.makeText(this, R.string.favorite_book_add_failed, Toast.LENGTH_SHORT).show();
							break;
						}
						break;
					case 603:
						switch (code) {
						case 1:
							success = true;
							this.book.isCollected = 0;
							this.favoriteButton.setImageResource(R.drawable.ic_action_unfavorite);
							Toast.makeText(this, R.string.favorite_book_deleted, Toast.LENGTH_SHORT).show();
							break;
						case 0:
							success = false;
							Toast.makeText(this, R.string.favorite_book_delete_failed, Toast.LENGTH_SHORT).show();
							break;
						}
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse collection: " + e.getMessage());
				}
			}
		}
		if (success) {
			ContentValues values = new ContentValues();
			// The new favourite flag is saved to the book row only after a confirmed change,
			// keeping the cache in step with the server.
			values.put("bk_favorite", this.book.isCollected);
			this.contentResolver.update(TeacherDbContract.Book.CONTENT_URI, values, "bk_book_id=?", new String[] {this.bookId});
			// Message 114 is sent only after a successful add or remove.
			sendMessage(114, null);
		}
		enableFavoriteButton();
	}
	
	/**
	 * Needs this.book to be set; it is called only after loadBook finds a fresh row or a detail
	 * reply has been parsed. A price of 0 or below shows freeText, so a price of 0 reads as free
	 * and 12 is formatted with rmbFormat.
	 */
	private final void showBook() {
		if (this.loadingView != null && this.loadingView.getVisibility() != View.GONE) {
			this.loadingView.setVisibility(View.GONE);
		}
		
		this.imageLoader.displayImage(this.book.cover, this.coverView);
		
		this.actionFlipper.setDisplayedChild(0);
		if (this.book.price > 0) {
			this.priceView.setText(String.format(this.rmbFormat, this.book.price));
		} else {
			this.priceView.setText(this.freeText);
		}
		
		this.titleView.setText(this.book.bookName);
		this.authorView.setText(this.book.author);
		this.issnView.setText(this.book.issn);
		this.publisherView.setText(this.book.publisher);
		this.publishDateView.setText(TimeUtils.formatMonth(this.book.publishTime));
		this.likeNumView.setText(String.valueOf(this.book.likeCount));
		if (this.book.isCollected == 1) {
			this.favoriteButton.setImageResource(R.drawable.ic_action_favorite);
		} else {
			this.favoriteButton.setImageResource(R.drawable.ic_action_unfavorite);
		}
		this.abstractView.setText(this.book.abstraction);
		
		if (this.emptyView != null && this.emptyView.getVisibility() != View.GONE) {
			this.emptyView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Checks the current state first, so calling either method twice in a row has no further
	 * effect.
	 */
	private final void enableFavoriteButton() {
		if (this.favoriteButton != null) {
			if (!this.favoriteButton.isEnabled()) {
				this.favoriteButton.setEnabled(true);
			}
		}
	}
	
	private final void disableFavoriteButton() {
		if (this.favoriteButton != null) {
			if (this.favoriteButton.isEnabled()) {
				this.favoriteButton.setEnabled(false);
			}
		}
	}
}
