/*
 * Edits a courseware cover page. It holds the title, tag, author, one cover image and a list of
 * chosen categories, and writes them into the inherited mPage when getPage is called. Categories
 * come in two levels: the first spinner is filled by a category request, and the second by a
 * request keyed on the selected first-level id. The add button copies the second-level pick into a
 * grid, and tapping a grid item removes it. Requests go out through getData, and replies come back
 * as Messages to a handler bound while the view is attached; an AsyncTask then parses the JSON off
 * the main thread and swaps the spinner list.
 */
package com.melvera.redkangaroo.teacher.view;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.adapter.CategoryAdapter;
import com.melvera.redkangaroo.teacher.model.Category;
import com.melvera.redkangaroo.teacher.model.Courseware;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.net.request.SlideCategoriesRequest;
import com.melvera.redkangaroo.teacher.QuerySlideCategoriesRequest;
import com.melvera.redkangaroo.teacher.task.DeleteFileThread;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoverPageLayout extends PageLayout implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Passed with MESSAGES to both BindServiceConnection and doUnbindService, so binding and
	 * unbinding register the same name and codes.
	 */
	public static final String CLASS_NAME = CoverPageLayout.class
			.getCanonicalName();

	/**
	 * Message codes registered through the service connection; MessageHandler acts on 141 and 118.
	 */
	private static final int[] MESSAGES = { 141, 117, 118 };

	/**
	 * Kept so that a newer response can cancel a parse still running for an older one.
	 */
	private LoadCategoryTask mLoadCategoryTask;
	private LoadSecondCategoryTask mLoadSecondCategoryTask;
	
	private EditText mPageTitle;
	private EditText mPageTag;
	private Spinner mChooseCategory;
	private Spinner mChooseSecondCategory;
	private ArrayAdapter<Category> mCategoryAdapter;
	private ArrayAdapter<Category> mSecondCategoryAdapter;
	/**
	 * Backing list of mCategoryAdapter, replaced only in LoadCategoryTask.onPostExecute;
	 * onItemSelected indexes it by spinner position, so it must stay the same instance the adapter
	 * holds.
	 */
	private final ArrayList<Category> mCategories = new ArrayList<Category>();
	/**
	 * Every shown code path leaves the "choose" placeholder with id "-1" at index 0, so position 0
	 * of the second spinner always means "nothing chosen".
	 */
	private final ArrayList<Category> mSecondCategories = new ArrayList<Category>();
	private String mCategory;
	private ImageButton mActionAddCategory;
	private ImageButton mActionRefreshCategory;
	private ImageButton mActionRefreshSecondCategory;
	/**
	 * Id of the first-level selection, sent as "pid" by getSecondCategories; null or "-1" makes
	 * that method reset the second list instead of requesting.
	 */
	private String mCategoryId;
	/**
	 * Current second-level spinner item; it can be the placeholder, which onClick rejects.
	 */
	private Category mChosenSecondCategory;
	private GridView mChosenCategory;
	private CategoryAdapter mChosenCategoryAdapter;
	/**
	 * Kept in step with mChosenCategoryIds by onClick, initPage and onItemClick; the list feeds
	 * the grid and the set rejects duplicate ids.
	 */
	private final ArrayList<Category> mChosenCategories = new ArrayList<Category>();
	private final HashSet<String> mChosenCategoryIds = new HashSet<String>();
	private TextView mAuthor;
	public ImageView mActionAddImage;
	private ImageButton mActionDeleteImage;
	private TextView mImageName;
	
	private MessageHandler mHandler;
	
	/**
	 * True while unbound: attach binds only when set and detach unbinds only when clear, so each
	 * bind is paired with one unbind.
	 */
	private boolean mNeedInit = true;
	
	private final Context mContext;
	
	/**
	 * Each constructor does the same setup: template 0 for both the layout and its page, and a
	 * MessageHandler wrapped in mMessenger so replies can be delivered to this view as Messages.
	 */
	public CoverPageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTemplate = 0;
		mPage.template = 0;
		mContext = context;
		mHandler = new MessageHandler(this);
		mMessenger = new Messenger(mHandler);
	}

	public CoverPageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTemplate = 0;
		mPage.template = 0;
		mContext = context;
		mHandler = new MessageHandler(this);
		mMessenger = new Messenger(mHandler);
	}

	public CoverPageLayout(Context context) {
		super(context);
		mTemplate = 0;
		mPage.template = 0;
		mContext = context;
		mHandler = new MessageHandler(this);
		mMessenger = new Messenger(mHandler);
	}

	/**
	 * Binds on the first attach; repeated attaches without a detach do not bind again.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mNeedInit) {
			doBindService(mContext, mConnection);
			mNeedInit = false;
		}
	}

	/**
	 * Wires every child view after inflation. The placeholder goes into the second-level list
	 * before its adapter is built, so that spinner has an item from the start. The author fields
	 * are filled from the current user only when one exists.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mPageTitle = (EditText) findViewById(R.id.page_title);
		mPageTitle.addTextChangedListener(new TextWatcher() {

			// Edits count as changes only after mCategoryInited is set, so text set by initPage
			// before the flag is raised does not mark the page changed.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mCategoryInited) {
					mChanged = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mPageTag = (EditText) findViewById(R.id.page_tag);
		mPageTag.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mCategoryInited) {
					mChanged = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mChooseCategory = (Spinner) findViewById(R.id.choose_category);
		mCategoryAdapter = new ArrayAdapter<Category>(mContext,
				android.R.layout.simple_spinner_item, mCategories);
		mCategoryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mChooseCategory.setAdapter(mCategoryAdapter);
		mChooseCategory.setOnItemSelectedListener(this);
		mChosenCategoryAdapter = new CategoryAdapter(mContext,
				mChosenCategories);
		mChooseSecondCategory = (Spinner) findViewById(R.id.choose_second_category);
		// Placeholder entry; its id "-1" is the value onClick and getSecondCategories test for
		// "nothing chosen".
		Category other = new Category();
		other.categoryId = String.valueOf(-1);
		other.name = mContext.getResources().getString(R.string.choose);
		mSecondCategories.add(other);
		mSecondCategoryAdapter = new ArrayAdapter<Category>(mContext,
				android.R.layout.simple_spinner_item, mSecondCategories);
		mSecondCategoryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mChooseSecondCategory.setAdapter(mSecondCategoryAdapter);
		mChooseSecondCategory.setOnItemSelectedListener(this);
		mActionAddCategory = (ImageButton) findViewById(R.id.action_add_category);
		mActionAddCategory.setOnClickListener(this);
		mActionRefreshCategory = (ImageButton) findViewById(R.id.action_refresh_category);
		mActionRefreshCategory.setOnClickListener(this);
		mActionRefreshSecondCategory = (ImageButton) findViewById(R.id.action_refresh_second_category);
		mActionRefreshSecondCategory.setOnClickListener(this);
		mChosenCategory = (GridView) findViewById(R.id.chosen_categroy);
		mChosenCategory.setAdapter(mChosenCategoryAdapter);
		mChosenCategory.setOnItemClickListener(this);
		mAuthor = (TextView) findViewById(R.id.author);
		mActionAddImage = (ImageView) findViewById(R.id.action_add_image);
		mActionDeleteImage = (ImageButton) findViewById(R.id.action_delete_image);
		mActionDeleteImage.setOnClickListener(this);
		mImageName = (TextView) findViewById(R.id.image_name);
		
		UserAccount user = RedKangaroo.getInstance().getCurrentUser();
		if (user != null) {
			mPage.authorId = user.userId;
			mPage.author = user.userName;
			mAuthor.setText(user.userName);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (!mNeedInit) {
			doUnbindService(mContext, mConnection, CLASS_NAME, MESSAGES);
			mNeedInit = true;
		}
	}

	/**
	 * The add button accepts only a real, not yet chosen second-level category. The refresh
	 * buttons re-request their lists. The delete button hides itself, restores the add icon,
	 * clears the name and empties mPage.images.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_add_category:
			// Rejects both the state before any second-level selection and the placeholder row.
			if (mChosenSecondCategory == null || mChosenSecondCategory.categoryId.equals("-1")) {
				Toast.makeText(mContext, R.string.choose_valid_category, Toast.LENGTH_SHORT).show();
				return;
			}
			// A category already in the grid is refused with the same message, so the grid never
			// holds one id twice.
			if (mChosenCategoryIds.contains(mChosenSecondCategory.categoryId)) {
				Toast.makeText(mContext, R.string.choose_valid_category, Toast.LENGTH_SHORT).show();
				return;
			}
			mChosenCategories.add(mChosenSecondCategory);
			mChosenCategoryIds.add(mChosenSecondCategory.categoryId);
			mChosenCategoryAdapter.notifyDataSetChanged();
			break;
		case R.id.action_refresh_category:
			getCategories();
			break;
		case R.id.action_refresh_second_category:
			getSecondCategories();
			break;
		case R.id.action_delete_image:
			if (mActionDeleteImage != null) {
				if (mActionDeleteImage.getVisibility() != View.GONE) {
					mActionDeleteImage.setVisibility(View.GONE);
				}
			}
			if (mActionAddImage != null) {
				mActionAddImage.setImageResource(R.drawable.ic_image_add);
			}
			if (mImageName != null) {
				mImageName.setText(null);
			}
			mPage.images.clear();
			mChanged = true;
			break;
		}
	}
	
	/**
	 * Loads a saved page into the editor: title, tag and folder are copied, categories replace
	 * both mPage's list and the grid, and the id set is rebuilt from them.
	 */
	@Override
	public void initPage(Courseware.Page page) {
		Log.e("rk", "init page: " + page.toString());
		mPage.folder = page.folder;
		// The uuid is taken only from the page with order 1, and only when it is not null.
		if (page.order == 1) {
			if (page.uuid != null) {
				mPage.uuid = page.uuid;
			}
		}
		mPage.title = page.title;
		mPage.tag = page.tag;
		mPage.categories.clear();
		mPage.categories.addAll(page.categories);
		mChosenCategories.clear();
		mChosenCategories.addAll(page.categories);
		mChosenCategoryAdapter.notifyDataSetChanged();
		mChosenCategoryIds.clear();
		for (Category category : page.categories) {
			mChosenCategoryIds.add(category.categoryId);
		}
		mPage.images.addAll(page.images);
		if (mPage.title != null) {
			mPageTitle.setText(mPage.title);
		}
		if (mPage.tag != null) {
			mPageTag.setText(mPage.tag);
		}
		// From here on, text edits and first-spinner selections set mChanged.
		if (!mCategoryInited) {
			mCategoryInited = true;
		}
		if (mPage.images != null && mPage.images.size() > 0) {
			final String image = mPage.images.get(0);
			// Entries starting with "http" are loaded as remote URLs. Anything else is treated as
			// a local path and passed through ImageDownloader.Scheme.FILE.wrap first.
			if (image.startsWith("http")) {
				mImageLoader.displayImage(image, mActionAddImage);
			} else {
				mImageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(image), mActionAddImage);
			}
			// Shows the name JsonUtils.getFileName extracts from the first image entry, and
			// reveals the delete button.
			if (mImageName != null) {
				mImageName.setText(JsonUtils.getFileName(image));
			}
			if (mActionDeleteImage != null) {
				if (mActionDeleteImage.getVisibility() != View.VISIBLE) {
					mActionDeleteImage.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Collects the editor's state into mPage before returning it. A blank title shows a toast and
	 * leaves the earlier mPage.title in place. An empty category list also only shows a toast, and
	 * the page is still returned.
	 */
	@Override
	public Courseware.Page getPage() {
		//set title and tag
		if (mPageTitle != null) {
			String title = mPageTitle.getText().toString().trim();
			if (title != null && title.length() > 0) {
				mPage.title = title;
			} else {
				Toast.makeText(mContext, R.string.please_input_title,
						Toast.LENGTH_SHORT).show();
			}
		}
		if (mPageTag != null) {
			mPage.tag = mPageTag.getText().toString().trim();
		}
		mPage.categories.clear();
		mPage.categories.addAll(mChosenCategories);
		if (mPage.categories.size() <= 0) {
			Toast.makeText(mContext, R.string.category_null,
					Toast.LENGTH_SHORT).show();
		}
		return mPage;
	}
	
	/**
	 * filePath is only displayed. url becomes the single entry of mPage.images, and
	 * mPage.localImage is set.
	 */
	@Override
	public void displayImage(String filePath, String url) {
		if (filePath != null) {
			mImageLoader.displayImage(filePath, mActionAddImage);
			if (mActionDeleteImage != null) {
				if (mActionDeleteImage.getVisibility() != View.VISIBLE) {
					mActionDeleteImage.setVisibility(View.VISIBLE);
				}
			}
		}
		if (url != null) {
			//delete last file
			if (mPage.images != null && mPage.images.size() > 0) {
				final String lastUrl = mPage.images.get(0);
				if (!lastUrl.startsWith("http")) {
					final String fileName = JsonUtils.getFileName(mPage.images.get(0));
					final File file = new File(mPage.folder, fileName);
					DeleteFileThread deleteFileThread = new DeleteFileThread(file);
					deleteFileThread.start();
				}
			}
		}
		//add new url
		mPage.images.clear();
		mPage.images.add(url);
		if (mImageName != null) {
			mImageName.setText(JsonUtils.getFileName(url));
		}
		mPage.localImage = true;
	}

	/**
	 * The request is sent only when the default preferences hold "key_user_token"; otherwise it is
	 * only logged and the first-level list stays unchanged.
	 */
	private final void getCategories() {
		final HashMap<String, Object> queries = new HashMap<String, Object>();
		//set user token
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		String userName = preferences.getString("key_user_token", null);
		if (userName != null) {
			queries.put("token", userName);
			getData(SlideCategoriesRequest.create(queries));
		} else {
			Log.e("rk", "user is null");
		}
	}
	
	/**
	 * A still-running earlier task is cancelled first. A cancelled AsyncTask does not run
	 * onPostExecute, so an older reply cannot overwrite the list after a newer one.
	 */
	private final void parseCategories(Bundle data) {
		if (mLoadCategoryTask != null && !mLoadCategoryTask.isCancelled()) {
			mLoadCategoryTask.cancel(true);
		}
		mLoadCategoryTask = new LoadCategoryTask(mContext, data);
		mLoadCategoryTask.execute();
	}
	
	/**
	 * Builds a fresh list in doInBackground and publishes it only in onPostExecute on the main
	 * thread, so the adapter's list is never changed off that thread.
	 */
	private final class LoadCategoryTask extends AsyncTask<Void, Void, Boolean> {
		private final Context mContext;
		private final Bundle mData;
		private final ArrayList<Category> categories = new ArrayList<Category>();
		private boolean success = false;
		public LoadCategoryTask(Context context, Bundle data) {
			mContext = context;
			mData = data;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// data[0] holds the status string and data[1] the body. The list is built only for
			// status "200", valid JSON and a "code" of 1.
			if (mData != null) {
				String[] data = mData.getStringArray("key_received_data");
				if (data[0].equals("200")) {
					if (JsonUtils.isValidJson(data[1])) {
						try {
							final JSONObject json = new JSONObject(data[1]);
							final int responseCode = json.getInt("code");
							switch (responseCode) {
							case 1:
								Category second = new Category();
								second.categoryId = String.valueOf(-1);
								second.name = mContext.getResources().getString(R.string.choose);
								// The placeholder goes first so index 0 of the first spinner keeps
								// its "choose" meaning. For example, two entries in
								// "slidecategories" give a list of three.
								categories.add(second);
								if (json.has("slidecategories")) {
									// parse categories
									final JSONArray category_array = json
											.getJSONArray("slidecategories");
									final int count = category_array.length();
									Category category = null;
									for (int i = 0; i < count; i++) {
										// Entries for which Category.fromJson returns null are
										// skipped.
										category = Category.fromJson(category_array.getJSONObject(i));
										if (category != null) {
											categories.add(category);
										}
									}
									// success is set only when "slidecategories" is present and
									// the whole loop finished. A missing key or a JSONException
									// leaves the visible list untouched.
									success = true;
								}
								break;
							default:
								break;
							}
						} catch (JSONException e) {
							Log.e("rk", "can not parse courseware category: "
									+ e.getMessage());
						}
					}
				}
			}
			return success;
		}
		/**
		 * The list is cleared and refilled in place because mCategoryAdapter holds this same list
		 * instance.
		 */
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success) {
				mCategories.clear();
				mCategories.addAll(categories);
				if (mCategoryAdapter != null) {
					mCategoryAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Moves the second spinner back to the placeholder first. With no valid first-level id, the
	 * list is reset to the placeholder alone and no request is made. Otherwise it asks for the
	 * children of mCategoryId, and the reply arrives later through MessageHandler.
	 */
	private final void getSecondCategories() {
		mChooseSecondCategory.setSelection(0);
		if (mCategoryId == null || mCategoryId.equals(String.valueOf(-1))) {
			mSecondCategories.clear();
			Category other = new Category();
			other.categoryId = String.valueOf(-1);
			other.name = mContext.getResources().getString(R.string.choose);
			mSecondCategories.add(other);
			mSecondCategoryAdapter.notifyDataSetChanged();
		} else {
			final String userName = PreferenceManager.getDefaultSharedPreferences(mContext)
					.getString("key_user_token", null);
			final HashMap<String, Object> queries = new HashMap<String, Object>();
			queries.put("token", userName);
			queries.put("pid", mCategoryId);
			getData(QuerySlideCategoriesRequest.create(queries));
		}
	}
	
	/**
	 * Same cancel-then-start pattern as parseCategories, for the second-level list.
	 */
	private final void parseSecondCategories(Bundle data) {
		if (mLoadSecondCategoryTask != null && !mLoadSecondCategoryTask.isCancelled()) {
			mLoadSecondCategoryTask.cancel(true);
		}
		mLoadSecondCategoryTask = new LoadSecondCategoryTask(mContext, data);
		mLoadSecondCategoryTask.execute();
	}
	
	/**
	 * Same parsing rules as LoadCategoryTask, but the result replaces mSecondCategories.
	 */
	private final class LoadSecondCategoryTask extends AsyncTask<Void, Void, Boolean> {
		private final Context mContext;
		private final Bundle mData;
		private final ArrayList<Category> categories = new ArrayList<Category>();
		private boolean success = false;
		public LoadSecondCategoryTask(Context context, Bundle data) {
			mContext = context;
			mData = data;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			if (mData != null) {
				String[] data = mData.getStringArray("key_received_data");
				if (data[0].equals("200")) {
					if (JsonUtils.isValidJson(data[1])) {
						try {
							final JSONObject json = new JSONObject(data[1]);
							final int responseCode = json.getInt("code");
							switch (responseCode) {
							case 1:
								Category second = new Category();
								second.categoryId = String.valueOf(-1);
								second.name = mContext.getResources().getString(R.string.choose);
								categories.add(second);
								if (json.has("slidecategories")) {
									// parse categories
									final JSONArray category_array = json
											.getJSONArray("slidecategories");
									final int count = category_array.length();
									Category category = null;
									for (int i = 0; i < count; i++) {
										category = Category.fromJson(category_array.getJSONObject(i));
										if (category != null) {
											categories.add(category);
										}
									}
									success = true;
								}
								break;
							default:
								break;
							}
						} catch (JSONException e) {
							Log.e("rk", "can not parse courseware category: "
									+ e.getMessage());
						}
					}
				}
			}
			return success;
		}
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success) {
				mSecondCategories.clear();
				mSecondCategories.addAll(categories);
				if (mSecondCategoryAdapter != null) {
					mSecondCategoryAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Raised by initPage or by the first first-spinner selection; until then edits do not set
	 * mChanged.
	 */
	boolean mCategoryInited = false;
	
	private boolean mSecondCategoryInited = false;

	/**
	 * For the first spinner it records the name and id, then reloads the second level. The first
	 * selection only raises mCategoryInited; later ones also mark the page changed. For the second
	 * spinner it only stores the pick for the add button.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.choose_category:
			Category category = mCategories.get(position);
			if (category != null) {
				mCategory = category.name;
				mCategoryId = category.categoryId;
			}
			if (mCategoryInited) {
				mChanged = true;
			} else {
				mCategoryInited = true;
			}
			//get second category
			getSecondCategories();
			break;
		case R.id.choose_second_category:
			mChosenSecondCategory = mSecondCategories.get(position);
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Removes the tapped grid item by position together with its id, so the same category can be
	 * added again later.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Category category =  mChosenCategories.remove(position);
		if (category != null) {
			mChosenCategoryIds.remove(category.categoryId);
		}
		mChosenCategoryAdapter.notifyDataSetChanged();
		mChanged = true;
	}
	
	/**
	 * The connection used by doBindService and doUnbindService, built with the same name and
	 * message codes passed on unbind.
	 */
	private final ServiceConnection mConnection = new BindServiceConnection(CLASS_NAME, MESSAGES);

	/**
	 * Holds the view weakly, so queued messages do not keep a detached view alive; messages for a
	 * collected view are dropped.
	 */
	private static final class MessageHandler extends Handler {
		private final WeakReference<CoverPageLayout> mView;

		public MessageHandler(CoverPageLayout view) {
			mView = new WeakReference<CoverPageLayout>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			final CoverPageLayout view = mView.get();
			if (view != null) {
				Bundle data = msg.getData();
				int requestCode = data.getInt("key_request_code");
				switch (msg.what) {
				case 141:
					view.getCategories();
					break;
				// Replies under 118 are routed by the request code in the bundle: 401 goes to the
				// first-level parser and 415 to the second-level parser. Any other code is
				// ignored.
				case 118:
					if (requestCode == 401) {
						view.parseCategories(data);
					} else if (requestCode == 415) {
						view.parseSecondCategories(data);
					}
					break;
				}
			}
		}
	}

	/**
	 * This page keeps one cover image and no media, so these callbacks do nothing.
	 */
	@Override
	public void refreshImages(ArrayList<String> images) {
	}

	@Override
	public void addVideo(String displayName, String filePath) {
	}

	@Override
	public void addAudio(String displayName, String filePath) {
	}
	
}
