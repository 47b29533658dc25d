/*
 * Lists one category's books in a pull-to-refresh grid, fetched through the message service bound
 * in onCreate. CategoryHandler reacts to two codes: 141 triggers a load that shows the loading
 * view, and 118 carries a reply, which is parsed only when its request code is 601. Each parsed
 * page is appended to books, the list the adapter shows, while page and lastPage decide where the
 * next request starts. Pulling the grid loads without the loading view and is refused with a toast
 * once the last page is known.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.adapter.BookAdapter;
import com.melvera.redkangaroo.teacher.api.Requests;
import com.melvera.redkangaroo.teacher.model.Book;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The books of one category (key_book_category_id, titled key_book_category_name), 20 a page;
 * pulling the end of the grid fetches the next page.
 */
public class BookCategoryDetailActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener<GridView> {

	/**
	 * Used as this screen's name with the service, both when binding and, with the same codes,
	 * when unbinding.
	 */
	public static final String CLASS_NAME = BookCategoryDetailActivity.class.getCanonicalName();
	/**
	 * Message codes this screen subscribes to on the service.
	 */
	private static final int[] MESSAGE_CODES = { 141, 117, 118 };

	/**
	 * Shared with the adapter, so pages are appended in place and the adapter is notified after
	 * each parse.
	 */
	final ArrayList<Book> books = new ArrayList<Book>();
	private ServiceConnection connection = new MessengerConnection(CLASS_NAME, MESSAGE_CODES);
	private String categoryId;
	/**
	 * Next page to request, starting at 1.
	 */
	private int page = 1;
	/**
	 * Recomputed after each successful parse; true when the last page held fewer than 20 books.
	 */
	private boolean lastPage = false;
	private BookAdapter adapter;
	private PullToRefreshGridView grid;
	private ViewStub loadingStub;
	private LinearLayout loadingView;
	private LinearLayout emptyView;

	private static final class CategoryHandler extends Handler {
		private final WeakReference<BookCategoryDetailActivity> activityRef;

		CategoryHandler(BookCategoryDetailActivity activity) {
			activityRef = new WeakReference<BookCategoryDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BookCategoryDetailActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				case 141:
					activity.loadBooks(true);
					break;
				case 118:
					// Replies to other requests also arrive as 118; only request code 601 belongs
					// to this grid.
					if (msg.getData().getInt("key_request_code") == 601) {
						activity.parseBooks(msg.getData());
					}
					break;
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_category_detail);
		categoryId = getIntent().getStringExtra("key_book_category_id");
		((TextView) findViewById(R.id.detail_title)).setText(getIntent().getStringExtra("key_book_category_name"));
		findViewById(R.id.action_back).setOnClickListener(this);
		// Replies from the service reach CategoryHandler through this messenger.
		clientMessenger = new Messenger(new CategoryHandler(this));
		bindMessageService(connection);

		loadingStub = (ViewStub) findViewById(R.id.loading_stub);
		emptyView = (LinearLayout) findViewById(R.id.empty_view);
		adapter = new BookAdapter(this, books);
		grid = (PullToRefreshGridView) findViewById(R.id.ptr_detail);
		grid.setOnRefreshListener(this);
		grid.getRefreshableView().setAdapter(adapter);
		grid.getRefreshableView().setOnItemClickListener(new BookCategoryItemClickListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unsubscribes with the same name and codes that were used to subscribe.
		unbindMessageService(connection, CLASS_NAME, MESSAGE_CODES);
	}

	@Override
	public void onClick(View v) {
		// The back button is the only view given this listener, so any click closes the screen.
		finish();
	}

	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		loadBooks(false);
	}

	private final void loadBooks(boolean autoLoad) {
		// A pull after the last page only shows a toast and stops the spinner; an automatic load
		// is still sent.
		if (lastPage && !autoLoad) {
			Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
			grid.onRefreshComplete();
			return;
		}
		if (autoLoad) {
			// A ViewStub can inflate only once, so later automatic loads make the inflated view
			// visible again instead.
			if (loadingView != null) {
				loadingView.setVisibility(View.VISIBLE);
			} else {
				loadingView = (LinearLayout) loadingStub.inflate();
			}
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null));
		params.put("cid", categoryId);
		// Example: after two full pages, page is 3 and rows stays 20.
		params.put("page", page);
		params.put("rows", 20);
		// asc is sent as the string false, not as a boolean.
		params.put("asc", "false");
		// The autoLoad flag travels inside the bundle; the reply is matched in the handler by
		// request code 601.
		sendBundle(Requests.CategoryDetailRequest.buildRequest(autoLoad, params));
	}

	/**
	 * A page of fewer than 20 books is the last one; the page counter moves only past a page that
	 * held books.
	 */
	private final void parseBooks(Bundle data) {
		boolean retrieved = false;
		String[] results = data.getStringArray("key_received_data");
		// results[0] must be the string 200 and results[1] valid JSON; anything else counts as a
		// failure and books stays unchanged.
		if (results[0].equals("200") && JsonUtils.isValidJson(results[1])) {
			try {
				JSONObject json = new JSONObject(results[1]);
				if (json.getInt("code") == 1) {
					JSONArray array = json.getJSONArray("books");
					for (int i = 0; i < array.length(); i++) {
						// Entries that Book.fromJson turns into null are skipped, but they still
						// count toward the page size of 20.
						Book book = Book.fromJson(array.getJSONObject(i));
						if (book != null) {
							books.add(book);
						}
					}
					// Example: a reply of 20 moves page from 1 to 2 and leaves lastPage false; a
					// reply of 7 moves it to 2 and sets lastPage; an empty reply keeps page at 1
					// and sets lastPage.
					if (array.length() > 0) {
						page++;
					}
					lastPage = array.length() < 20;
					retrieved = true;
				}
			} catch (JSONException e) {
				Log.e("rk", "can not parse book category detail: " + e.getMessage());
			}
		}
		// The loading view and the refresh spinner are cleared on failure too, so a failed reply
		// does not leave the screen loading.
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
		grid.onRefreshComplete();
		if (!retrieved) {
			Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
		}
		adapter.notifyDataSetChanged();
		// The empty view follows the whole list, so a failed later page keeps the books already
		// shown.
		emptyView.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
