/*
 * Plays a courseware as swipeable pages and manages getting its archive onto the device. Started
 * with a server id, a uuid or both, it looks up the record in the content provider on a background
 * LoadTask. It extracts the stored zip into a per-uuid folder, parses the pages file and inflates
 * one PlayerLayout per page into the ViewPager. When the record is missing, stale or unreadable,
 * it sends a detail request through the bound message service. The reply reaches MessageHandler,
 * is written to the database, and then triggers either DownloadTask or another load.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.AppState;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.adapter.PlayerLayoutPagerAdapter;
import com.melvera.redkangaroo.teacher.api.Requests;
import com.melvera.redkangaroo.teacher.db.TaskCache;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.download.DownloadManager;
import com.melvera.redkangaroo.teacher.model.Courseware;
import com.melvera.redkangaroo.teacher.model.Download;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;
import com.melvera.redkangaroo.teacher.view.ContentPlayerLayout;
import com.melvera.redkangaroo.teacher.view.CoverPlayerLayout;
import com.melvera.redkangaroo.teacher.view.PlayerLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own pager for page changes and to the toolbar and download-panel buttons for
 * clicks. Its fields are read and written by the UI thread, by both AsyncTasks and by the handler,
 * so a load, a download and a server reply all work on the same mCourseware and mUuid.
 */
public class CoursewarePlayerActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Names this activity to the message service; it is passed with messageCodes both when the
	 * connection is built and when unbinding in onDestroy.
	 */
	public static final String CLASS_NAME = CoursewarePlayerActivity.class
			.getCanonicalName();

	// message codes this activity registers for with the message service
	private static final int[] messageCodes = new int[] { 150, 155, 156, 158,
			157, 160, 159, 141, 117, 118 };

	/**
	 * Taken from the start intent; onCreate goes on only when at least one is non-null. mUuid may
	 * be filled in later from the database row or a server reply, and it names both the extraction
	 * folder and the zip under the storage dir.
	 */
	private String mServerId, mUuid;

	/**
	 * One-based number of the visible page, set from the pager's zero-based position.
	 */
	private int mCurrentPage;
	/**
	 * The courseware being shown; null until it is read from the database, built from a pages
	 * file, or replaced by a server reply.
	 */
	private Courseware mCourseware;
	private final ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * The list given to the pager adapter; LoadTask clears and refills it and then calls
	 * notifyDataSetChanged.
	 */
	private ArrayList<PlayerLayout> mLayouts = new ArrayList<PlayerLayout>();
	/**
	 * Counts preparePages runs; from the third call on it returns not-found without touching
	 * storage, which bounds the cycle of load, request, download and load again.
	 */
	private int retryCount = 0;
	/**
	 * Set once preparePages has sent a detail request, so a second failed extraction ends in
	 * not-found instead of asking the server again.
	 */
	private boolean mServerRequested;

	/**
	 * Format strings from resources: the page one takes the current page and the page count, the
	 * percentage one takes the download progress.
	 */
	private String mPageNumberFormat, mPercentageFormat;

	private ContentResolver mResolver;
	private LayoutInflater mInflater;
	private MessageHandler mHandler;

	/**
	 * Gives the download record stored for a courseware's storePath; used both for the re-download
	 * decision and for the progress shown in the download panel.
	 */
	private TaskCache mCoursewareDao;
	private DownloadManager mDownloadManager;

	private LoadTask mLoadTask;
	private DownloadTask mDownloadTask;

	private ImageButton mBackButton;
	private TextView mTitleTextView;
	private ImageButton mDetailButton, mLikeButton, mCommentButton,
			mFavoriteButton;
	private TextView mPageIndicator;
	private Chronometer mTimer;
	private ViewPager mPager;
	private PlayerLayoutPagerAdapter mAdapter;

	private LinearLayout mDownloadView;
	private ImageView mCoverImage;
	private TextView mTitleView, mSizeView, mAuthorView, mPercentageView,
			mStatusView;
	private ImageButton mDeleteButton, mPauseResumeButton;
	private ProgressBar mProgressBar;

	/**
	 * Inflated the first time a load starts; until then mLoadingView stays null.
	 */
	private ViewStub mLoadingStub;
	private LinearLayout mLoadingView;
	private LinearLayout mEmptyView;
	private Button mRefreshButton;

	/**
	 * Built with the same name and codes that onDestroy later passes when unbinding.
	 */
	private ServiceConnection mServiceConnection = new FragmentMessengerConnection(
			CLASS_NAME, messageCodes);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courseware_player);

		Intent startIntent = getIntent();
		if (startIntent != null) {
			mServerId = startIntent.getStringExtra("key_server_id");
			mUuid = startIntent.getStringExtra("key_uuid");

		}

		Log.e("rk", "mServerId: " + mServerId + "  mUuid: " + mUuid);

		// With neither id there is nothing to look up, so the screen closes before any view,
		// handler or service setup.
		if (mServerId == null && mUuid == null) {
			Toast.makeText(this, R.string.courseware_not_found,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// The handler and the messenger exist before binding, so replies from the service have
			// somewhere to go as soon as the connection is made.
			mHandler = new MessageHandler(this);
			clientMessenger = new Messenger(mHandler);
			bindMessageService(mServiceConnection);

			mDownloadManager = DownloadManager.getInstance(this);
			mCoursewareDao = TaskCache.getInstance(this);

			mPageNumberFormat = getResources().getString(
					R.string.page_number);
			mPercentageFormat = getResources().getString(R.string.percentage);

			mResolver = getContentResolver();
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mBackButton = (ImageButton) findViewById(R.id.action_back);
			mBackButton.setOnClickListener(this);
			mTitleTextView = (TextView) findViewById(R.id.title);
			mDetailButton = (ImageButton) findViewById(R.id.action_detail);
			// The detail button starts disabled and is enabled only after a record is known: on a
			// successful courseware reply, or when LoadTask ends in loaded or re-download.
			if (mDetailButton.isEnabled()) {
				mDetailButton.setEnabled(false);
			}
			mLikeButton = (ImageButton) findViewById(R.id.action_like);
			mLikeButton.setOnClickListener(this);
			mCommentButton = (ImageButton) findViewById(R.id.action_comment);
			mCommentButton.setOnClickListener(this);
			mFavoriteButton = (ImageButton) findViewById(R.id.action_favorite);
			mFavoriteButton.setOnClickListener(this);
			mDetailButton.setOnClickListener(this);
			mPageIndicator = (TextView) findViewById(R.id.page_indicator);
			mTimer = (Chronometer) findViewById(R.id.chronometer);
			mPager = (ViewPager) findViewById(R.id.pager);
			mPager.setOnPageChangeListener(this);

			mDownloadView = (LinearLayout) findViewById(R.id.download_view);
			mCoverImage = (ImageView) findViewById(R.id.cover);
			mTitleView = (TextView) findViewById(R.id.courseware_title);
			mSizeView = (TextView) findViewById(R.id.size);
			mAuthorView = (TextView) findViewById(R.id.author);
			mDeleteButton = (ImageButton) findViewById(R.id.action_delete);
			mDeleteButton.setOnClickListener(this);
			mPercentageView = (TextView) findViewById(R.id.percentage);
			mStatusView = (TextView) findViewById(R.id.status);
			mProgressBar = (ProgressBar) findViewById(R.id.progress);
			mPauseResumeButton = (ImageButton) findViewById(R.id.action_pause_resume);
			mPauseResumeButton.setOnClickListener(this);

			mLoadingStub = (ViewStub) findViewById(R.id.loading_stub);

			mEmptyView = (LinearLayout) findViewById(R.id.empty_view);
			mRefreshButton = (Button) findViewById(R.id.action_refresh);
			mRefreshButton.setOnClickListener(this);

			// Nothing is loaded here; in this class a load starts from the refresh button, from
			// message 141 or 157, or after a courseware reply.
			mAdapter = new PlayerLayoutPagerAdapter(mLayouts);
			mPager.setAdapter(mAdapter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds with the same name and codes used when the connection was created, then cancels
		// both tasks and stops every page layout's media player.
		unbindMessageService(mServiceConnection, CLASS_NAME, messageCodes);

		if (mLoadTask != null && !mLoadTask.isCancelled()) {
			mLoadTask.cancel(true);
		}
		if (mDownloadTask != null && !mDownloadTask.isCancelled()) {
			mDownloadTask.cancel(true);
		}

		for (PlayerLayout layout : mLayouts) {
			layout.stopMediaPlayer();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			// Both tasks are cancelled before finishing, so neither posts results to a closing
			// screen.
			if (mLoadTask != null && !mLoadTask.isCancelled()) {
				mLoadTask.cancel(true);
			}
			if (mDownloadTask != null && !mDownloadTask.isCancelled()) {
				mDownloadTask.cancel(true);
			}

			finish();
			break;

		case R.id.action_refresh:
			// Runs LoadTask again; its onPreExecute hides the empty view and shows the spinner.
			loadCourseware();
			break;

		case R.id.action_comment:
			if (mCourseware != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				// The comment screen gets the type value and this courseware's server id.
				intent.putExtra("key_type", 3);
				intent.putExtra("key_id", mCourseware.courseId);
				intent.setClass(this, CommentActivity.class);
				startActivity(intent);
			}
			break;

		case R.id.action_favorite:
			if (mCourseware != null) {
				// The token is sent as read and may be null when no user token is stored.
				String token = PreferenceManager.getDefaultSharedPreferences(
						this).getString("key_user_token", null);
				// collected 0 sends an add request and 1 sends a remove request; any other value
				// sends nothing. The icon changes only after handleFavoriteResponse sees a
				// success.
				if (mCourseware.collected == 0) {
					HashMap<String, Object> args = new HashMap<String, Object>();
					args.put("token", token);
					args.put("sid", mCourseware.courseId);
					sendBundle(Requests.FavoriteAddRequest.create(args));
				} else if (mCourseware.collected == 1) {
					HashMap<String, Object> args = new HashMap<String, Object>();
					args.put("token", token);
					args.put("sid", mCourseware.courseId);
					sendBundle(Requests.FavoriteRemoveRequest.create(args));
				}
			}
			break;

		case R.id.action_delete:
			if (mCourseware != null) {
				// Removes the download task for this storePath, resets the local download state
				// and refreshes the panel before the screen closes.
				mDownloadManager.deleteTask(mCourseware.storePath);
				mCourseware.detailLoaded = false;
				if (mCourseware.detail != null) {
					mCourseware.detail.retryCount = 0;
				}
				updateDownloadControls();
			}
			finish();
			break;

		case R.id.action_pause_resume:
			if (mCourseware != null) {
				// The detail count picks the action: 1 pauses the running download and 2 queues it
				// again; 0 and 3 do nothing. The panel is updated at once, without waiting for a
				// service message.
				switch (mCourseware.getDetailCount()) {
				case 0:
					break;
				case 1:
					mDownloadManager.pauseTask(mCourseware.storePath);
					mCourseware.detailLoaded = true;
					if (mCourseware.detail != null) {
						mCourseware.detail.retryCount = 2;
					}
					updateDownloadControls();
					break;
				case 2:
					String folderName = JsonUtils
							.getFileName(mCourseware.storePath);
					// Same queueing call that DownloadTask makes; local state is changed only when
					// addDownload returns true.
					if (mDownloadManager.addDownload(
							mCourseware.cover,
							4,
							mCourseware.name,
							3,
							folderName, mCourseware.storePath,
							mCourseware.size, mCourseware.md5)) {
						mCourseware.detailLoaded = true;
						if (mCourseware.detail != null) {
							mCourseware.detail.retryCount = 1;
						}
						updateDownloadControls();
					}
					break;
				case 3:
					break;
				}
			}

			break;

		// The like button stays disabled until the reply arrives; handleLikeResponse enables it
		// again only on failure.
		case R.id.action_like: {
			if (mCourseware != null) {
				String token = PreferenceManager.getDefaultSharedPreferences(this)
						.getString("key_user_token", null);
				HashMap<String, Object> args = new HashMap<String, Object>();
				args.put("token", token);
				args.put("materialid", mCourseware.courseId);
				args.put("type", 1);
				sendBundle(Requests.LikeRequest.create(args));
				disableLikeButton();
			}
		}
			break;

		case R.id.action_detail:
			// Passes whichever ids are known; mUuid may have been filled in since start from the
			// record or the reply.
			Intent detailIntent = new Intent(Intent.ACTION_VIEW);
			detailIntent.addCategory(Intent.CATEGORY_DEFAULT);
			detailIntent.setClass(this, CoursewareDetailActivity.class);

			if (mUuid != null) {
				detailIntent.putExtra("key_uuid", mUuid);
			}

			if (mServerId != null) {
				detailIntent
						.putExtra("key_server_id", mServerId);
			}

			startActivity(detailIntent);
			break;
		}
	}

	/**
	 * Static, holding the activity only weakly, so queued messages do not keep a destroyed
	 * activity alive; a message that arrives after the activity is collected is dropped.
	 */
	private static final class MessageHandler extends Handler {
		private final WeakReference<CoursewarePlayerActivity> activityRef;

		public MessageHandler(CoursewarePlayerActivity activity) {
			activityRef = new WeakReference<CoursewarePlayerActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final CoursewarePlayerActivity activity = activityRef.get();
			if (activity != null) {
				Bundle extras = msg.getData();
				// For code 118 the request code tells which request the reply answers: 410 goes to
				// the courseware handler, 411 and 412 to the like handler, 407 and 408 to the
				// favorite handler.
				int requestCode = extras
						.getInt("key_request_code");

				switch (msg.what) {
				case 118:
					if (requestCode == 410) {
						activity.handleCoursewareResponse(extras);
					} else if (requestCode == 412) {
						activity.handleLikeResponse(requestCode, extras);
					} else if (requestCode == 411) {
						activity.handleLikeResponse(requestCode, extras);
					} else if (requestCode == 407) {
						activity.handleFavoriteResponse(requestCode, extras);
					} else if (requestCode == 408) {
						activity.handleFavoriteResponse(requestCode, extras);
					}
					break;

				// The remaining codes reload, close, or refresh the download panel; 157 both
				// refreshes and reloads, and 159 refreshes and then closes.
				case 141:
					activity.loadCourseware();
					break;

				case 150:
					activity.finish();
					break;

				case 156:
					activity.refreshDownloadState();
					break;

				case 157:
					activity.refreshDownloadState();
					activity.loadCourseware();
					break;

				case 158:
					activity.refreshDownloadState();
					break;

				case 159:
					activity.refreshDownloadState();
					activity.finish();
					break;

				case 160:
					activity.refreshDownloadState();
					break;

				default:
					super.handleMessage(msg);
				}
			}
		}
	}

	/**
	 * received holds a status string at index 0 and a JSON body at index 1. Success needs status
	 * "200", a valid body and code 1; any other code, or a parse error, falls through to the
	 * failure toast.
	 */
	private void handleLikeResponse(int requestCode, Bundle extras) {
		boolean success = false;

		if (extras != null) {
			String[] received = extras
					.getStringArray("key_received_data");
			if (received[0].equals("200") && JsonUtils.isValidJson(received[1])) {
				try {
					JSONObject json = new JSONObject(received[1]);
					int code = json.getInt("code");
					// Both request codes store the like and dislike counts returned by the server
					// and differ only in the toast shown.
					switch (requestCode) {
					case 412:
						switch (code) {
						case 1:
							mCourseware.likeCount = json.getInt("like");
							mCourseware.dislikeCount = json.getInt("dislike");
							success = true;
							Toast.makeText(this, R.string.dislike_add,
									Toast.LENGTH_SHORT).show();
							break;
						case 0:
						case 115:
						case 141:
							break;
						}
						break;

					case 411:
						switch (code) {
						case 1:
							mCourseware.likeCount = json.getInt("like");
							mCourseware.dislikeCount = json.getInt("dislike");
							success = true;
							Toast.makeText(this, R.string.like_add,
									Toast.LENGTH_SHORT).show();
							break;
						case 0:
						case 115:
						case 140:
							break;
						}
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse dislike or like: " + e.getMessage());
				}
			}
		}

		// flags is set to 1 so that later loads disable the like button (onPostExecute checks
		// flags != 0). The row is chosen by server id when one is known, otherwise by uuid.
		if (success) {
			mCourseware.flags = 1;

			ContentValues values = new ContentValues();
			values.put("c_good", mCourseware.likeCount);
			values.put("c_bad",
					mCourseware.dislikeCount);
			values.put("c_vote", mCourseware.flags);
			mResolver.update(TeacherDbContract.Courseware.CONTENT_URI, values,
					mServerId != null ? "c_server_id=?" : "c_uuid=?",
					new String[] { mServerId != null ? mServerId : mUuid });
			// RESULT_OK tells the caller that the stored row changed.
			setResult(RESULT_OK);
		} else {
			Toast.makeText(this, R.string.action_failed, Toast.LENGTH_SHORT)
					.show();
			// The vote did not count, so the button is usable again.
			enableLikeButton();
		}
	}

	/**
	 * Request code 407 sets collected to 1 and 408 sets it to 0 when the body's code is 1; code 0
	 * shows its own failure toast. On failure nothing is written and the icon is left as it was.
	 */
	private void handleFavoriteResponse(int requestCode, Bundle extras) {
		boolean success = false;

		if (extras != null) {
			String[] received = extras
					.getStringArray("key_received_data");
			if (received[0].equals("200") && JsonUtils.isValidJson(received[1])) {
				try {
					JSONObject json = new JSONObject(received[1]);
					int code = json.getInt("code");
					switch (requestCode) {
					case 407:
						switch (code) {
						case 1:
							mCourseware.collected = 1;
							success = true;
							Toast.makeText(this,
									R.string.favorite_courseware_added,
									Toast.LENGTH_SHORT).show();
							break;
						case 0:
							Toast.makeText(
									this,
									R.string.favorite_courseware_add_failed,
									Toast.LENGTH_SHORT).show();
							break;
						}
						break;

					case 408:
						switch (code) {
						case 1:
							mCourseware.collected = 0;
							success = true;
							Toast.makeText(this,
									R.string.favorite_courseware_deleted,
									Toast.LENGTH_SHORT).show();
							break;
						case 0:
							Toast.makeText(
									this,
									R.string.favorite_courseware_delete_failed,
									Toast.LENGTH_SHORT).show();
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
			values.put("c_collected",
					mCourseware.collected);
			mResolver.update(TeacherDbContract.Courseware.CONTENT_URI, values,
					mServerId != null ? "c_server_id=?" : "c_uuid=?",
					new String[] { mServerId != null ? mServerId : mUuid });
			setResult(RESULT_OK);

			// Brings the icon in line with the new state, using the same rule as onPostExecute.
			if (mCourseware.collected == 0) {
				if (mFavoriteButton != null) {
					mFavoriteButton
							.setImageResource(R.drawable.ic_menu_unfavorite);
				}
			} else if (mCourseware.collected == 1) {
				if (mFavoriteButton != null) {
					mFavoriteButton.setImageResource(R.drawable.ic_menu_favorite);
				}
			}
		}
	}

	private void disableLikeButton() {
		if (mLikeButton != null && mLikeButton.isEnabled()) {
			mLikeButton.setEnabled(false);
		}
	}

	private void enableLikeButton() {
		if (mLikeButton != null && !mLikeButton.isEnabled()) {
			mLikeButton.setEnabled(true);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Example: position 2 with five layouts gives 3 and 5 to the page-number format.
		mCurrentPage = position + 1;
		mPageIndicator.setText(String.format(mPageNumberFormat, mCurrentPage,
				mLayouts.size()));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * A running load is cancelled first, so only the newest LoadTask posts its result.
	 */
	private final void loadCourseware() {
		if (mLoadTask != null && !mLoadTask.isCancelled()) {
			mLoadTask.cancel(true);
		}
		mLoadTask = new LoadTask(this);
		mLoadTask.execute();
	}

	/**
	 * key_flag chooses between updating the existing row, matched by mServerId, and inserting a
	 * new one. key_auto_load forces a download. Only code 1 with a parsable "slide" object counts
	 * as success.
	 */
	private final void handleCoursewareResponse(Bundle extras) {
		boolean success = false, requestDownloadFlag = false, requestDownloadNow = false;
		if (extras != null) {
			boolean flag = extras
					.getBoolean("key_flag");
			requestDownloadNow = extras
					.getBoolean("key_auto_load");
			String[] received = extras
					.getStringArray("key_received_data");
			if (received[0].equals("200") && JsonUtils.isValidJson(received[1])) {
				try {
					JSONObject json = new JSONObject(received[1]);
					switch (json.getInt("code")) {
					case 1:
						if (json.has("slide")) {
							Courseware courseware = Courseware.fromJson(json
									.getJSONObject("slide"));
							if (courseware != null) {
								// A reply for a server-id-only start supplies the uuid that later
								// names the extraction folder and zip.
								if (mUuid == null) {
									mUuid = courseware.uuid;
								}

								long checkTime = TimeUtils.currentTimeMillis();
								if (flag) {
									ContentValues values = new ContentValues();
									values.put(
											"c_server_id",
											courseware.courseId);
									values.put(
											"c_uuid",
											courseware.uuid);
									values.put(
											"c_title",
											courseware.name);
									values.put(
											"c_tag",
											courseware.tag);
									values.put(
											"c_category",
											courseware.toTopCategoriesJson());
									values.put(
											"c_second_category",
											courseware
													.toSecondCategoriesJson());
									values.put(
											"c_type",
											courseware.type);
									values.put(
											"c_cover",
											courseware.cover);
									values.put(
											"c_abstract",
											courseware.abstraction);
									values.put(
											"c_share",
											courseware.share);
									values.put(
											"c_author",
											courseware.teacherName);
									values.put(
											"c_author_id",
											courseware.teacherId);
									values.put(
											"c_create_time",
											courseware.createTime);
									values.put(
											"c_sync_time",
											courseware.syncTime);
									values.put(
											"c_size",
											courseware.size);
									values.put(
											"c_url",
											courseware.storePath);
									values.put(
											"c_md5",
											courseware.md5);
									values.put(
											"c_collected",
											courseware.collected);
									values.put(
											"c_check_time",
											checkTime);

									// Matches only by mServerId, so this branch relies on the
									// screen having been started with a server id.
									mResolver
											.update(TeacherDbContract.Courseware.CONTENT_URI,
													values,
													"c_server_id=?",
													new String[] { mServerId });

									// download again unless the local copy is complete and unchanged
									Download download = mCoursewareDao
											.getTask(mCourseware.storePath);
									// Compares the reply with the previous record before the
									// assignment below replaces it. Example: equal md5 and a
									// record whose priority is 100 give no download, so
									// loadCourseware runs; priority 45, a changed md5 or no stored
									// md5 starts a new download.
									if (mCourseware.md5 == null
											|| !courseware.md5
													.equals(mCourseware.md5)
											|| (download != null && download.priority < 100)) {
										requestDownloadFlag = true;
									}
								} else {
									ContentValues values = new ContentValues();
									values.put(
											"c_server_id",
											courseware.courseId);
									values.put(
											"c_uuid",
											courseware.uuid);
									values.put(
											"c_title",
											courseware.name);
									values.put(
											"c_tag",
											courseware.tag);
									values.put(
											"c_category",
											courseware.toTopCategoriesJson());
									values.put(
											"c_second_category",
											courseware
													.toSecondCategoriesJson());
									values.put(
											"c_type",
											courseware.type);
									values.put(
											"c_cover",
											courseware.cover);
									values.put(
											"c_abstract",
											courseware.abstraction);
									values.put(
											"c_share",
											courseware.share);
									values.put(
											"c_author",
											courseware.teacherName);
									values.put(
											"c_author_id",
											courseware.teacherId);
									values.put(
											"c_create_time",
											courseware.createTime);
									values.put(
											"c_sync_time",
											courseware.syncTime);
									values.put(
											"c_size",
											courseware.size);
									values.put(
											"c_url",
											courseware.storePath);
									values.put(
											"c_md5",
											courseware.md5);
									values.put(
											"c_collected",
											courseware.collected);
									values.put(
											"c_check_time",
											checkTime);

									mResolver
											.insert(TeacherDbContract.Courseware.CONTENT_URI,
													values);

									// A newly inserted courseware has no local copy, so it is
									// always downloaded.
									requestDownloadFlag = true;
								}

								mCourseware = courseware;
								success = true;
							}
						}
						break;

					case 0:
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse courseware: " + e.getMessage());
				}
			}
		}

		if (success) {
			// Either flag starts a download that also deletes the old zip; otherwise the pages are
			// prepared again from the existing files.
			if (requestDownloadNow) {
				startDownload(true);
			} else if (requestDownloadFlag) {
				startDownload(true);
			} else {
				loadCourseware();
			}

			if (mDetailButton != null && !mDetailButton.isEnabled()) {
				mDetailButton.setEnabled(true);
			}
		} else {
			// A failed reply shows the empty view, whose refresh button starts a new load.
			if (mEmptyView != null && mEmptyView.getVisibility() != View.VISIBLE) {
				mEmptyView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Result codes: not-found closes the screen, loaded builds the pages, re-download goes to
	 * startDownload, and requested has no case, so it only hides the spinner while the server
	 * reply is awaited.
	 */
	private final class LoadTask extends AsyncTask<Void, Void, Integer> {

		private static final int RESULT_NOT_FOUND = 0;

		private static final int RESULT_LOADED = 1;

		private static final int RESULT_REQUESTED = 2;

		private static final int RESULT_REDOWNLOAD = 3;

		/**
		 * The activity itself, used for the content resolver, preferences, storage dir and toasts.
		 */
		private final Context context;

		public LoadTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner stub is inflated the first time only; later runs just make it visible
			// again.
			if (mLoadingView != null) {
				if (mLoadingView.getVisibility() != View.VISIBLE) {
					mLoadingView.setVisibility(View.VISIBLE);
				}
			} else if (mLoadingStub != null) {
				mLoadingView = (LinearLayout) mLoadingStub.inflate();
			}

			if (mEmptyView != null && mEmptyView.getVisibility() != View.GONE) {
				mEmptyView.setVisibility(View.GONE);
			}
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			int result = RESULT_NOT_FOUND;

			long now = TimeUtils.currentTimeMillis();
			// With a uuid, the database row is optional and the pages are read from disk at once,
			// so a courseware with no row can still play from its folder.
			if (mUuid != null) {
				Cursor cursor = context.getContentResolver().query(
						TeacherDbContract.Courseware.CONTENT_URI,
						TeacherDbContract.Courseware.DEFAULT_PROJECTION,
						"c_uuid=?",
						new String[] { mUuid }, null);
				if (cursor != null) {
					if (cursor.moveToNext()) {
						mCourseware = Courseware.fromCursor(cursor);
					}
					cursor.close();
				}

				result = preparePages();
			} else {
				if (mServerId != null) {
					Cursor cursor = context.getContentResolver().query(
							TeacherDbContract.Courseware.CONTENT_URI,
							TeacherDbContract.Courseware.DEFAULT_PROJECTION,
							"c_server_id=?",
							new String[] { mServerId }, null);
					if (cursor != null) {
						if (cursor.moveToNext()) {
							mCourseware = Courseware.fromCursor(cursor);
						}
						cursor.close();
					}
				}

				// No stored row: ask the server for the detail; the reply goes through
				// handleCoursewareResponse.
				if (mCourseware == null) {
					String token = PreferenceManager.getDefaultSharedPreferences(this.context).getString(
							"key_user_token", null);
					HashMap<String, Object> args = new HashMap<String, Object>();
					args.put("token", token);
					args.put("id", mServerId);
					sendBundle(Requests.CoursewareDetailRequest.create(
							false, true, args));
					result = RESULT_REQUESTED;
				} else {
					Download downloadRecord = mCoursewareDao
							.getTask(mCourseware.storePath);
					// Takes the uuid from the row so preparePages and the download task have a
					// folder name.
					if (mUuid == null) {
						mUuid = mCourseware.uuid;
					}

					// Checked before the age test: a download record whose retryCount is not 3
					// sends the courseware to the download path.
					if (downloadRecord != null
							&& downloadRecord.retryCount != 3) {
						result = RESULT_REDOWNLOAD;
					} else if ((now - mCourseware.timestamp) > AppState.CHECK_INTERVAL_MS) {
						String token = PreferenceManager.getDefaultSharedPreferences(this.context).getString(
								"key_user_token", null);
						HashMap<String, Object> args = new HashMap<String, Object>();
						args.put("token", token);
						args.put("id", mServerId);
						sendBundle(Requests.CoursewareDetailRequest.create(
								true, false, args));
						result = RESULT_REQUESTED;
					} else {
						result = preparePages();
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mLoadingView != null
					&& mLoadingView.getVisibility() != View.GONE) {
				mLoadingView.setVisibility(View.GONE);
			}

			switch (result) {
			case RESULT_LOADED:
				// Old layouts stop their players before being dropped, so no audio keeps playing
				// from pages that are no longer shown.
				for (PlayerLayout oldLayout : mLayouts) {
					oldLayout.stopMediaPlayer();
				}
				mLayouts.clear();
				int count = mCourseware.pages.size();
				for (int index = 0; index < count; index++) {
					Courseware.Page page = mCourseware.pages.get(index);
					// Only templates 0 and 1 get a layout; a page with any other template is
					// skipped.
					if (page.template == 0) {
						CoverPlayerLayout layout = (CoverPlayerLayout) mInflater
								.inflate(R.layout.player_template_0,
										null, false);
						layout.initPage(page);
						mLayouts.add(layout);
					} else if (page.template == 1) {
						ContentPlayerLayout layout = (ContentPlayerLayout) mInflater
								.inflate(R.layout.player_template_1,
										null, false);
						layout.initPage(page);
						mLayouts.add(layout);
					}
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				mTitleTextView.setText(mCourseware.name);
				if (mDetailButton != null && !mDetailButton.isEnabled()) {
					mDetailButton.setEnabled(true);
				}

				// A non-zero flags value marks a vote already sent, so liking is not offered
				// again.
				if (mCourseware.flags != 0) {
					disableLikeButton();
				}

				if (mCourseware.collected == 0) {
					if (mFavoriteButton != null) {
						mFavoriteButton
								.setImageResource(R.drawable.ic_menu_unfavorite);
					}
				} else if (mCourseware.collected == 1) {
					if (mFavoriteButton != null) {
						mFavoriteButton
								.setImageResource(R.drawable.ic_menu_favorite);
					}
				}

				// When syncTime is 0, the like and comment buttons are hidden.
				if (mCourseware.syncTime == 0) {
					mLikeButton.setVisibility(View.GONE);
					mCommentButton.setVisibility(View.GONE);
				} else {
					mLikeButton.setVisibility(View.VISIBLE);
					mCommentButton.setVisibility(View.VISIBLE);
				}
				// The pager position is 0-based, so this first shows page 1 of count.
				mPageIndicator.setText(String.format(mPageNumberFormat,
						mPager.getCurrentItem() + 1, count));
				break;
			// Also reached once retryCount is used up or the pages file cannot be used.
			case RESULT_NOT_FOUND:
				Toast.makeText(this.context, R.string.courseware_not_found,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case RESULT_REDOWNLOAD:
				if (mDetailButton != null && !mDetailButton.isEnabled()) {
					mDetailButton.setEnabled(true);
				}
				// false keeps the existing zip and only clears the extracted folder.
				startDownload(false);
				break;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mLoadingView != null
					&& mLoadingView.getVisibility() != View.GONE) {
				mLoadingView.setVisibility(View.GONE);
			}
		}

		/**
		 * Resolves a zip entry name against root and throws ZipException when its canonical path
		 * lands outside root. Example: root /r/3 with name a/pages gives /r/3/a/pages and passes,
		 * while ../x gives /r/x and throws. The exception is caught in preparePages like any bad
		 * archive.
		 */
		private File resolveEntry(File root, String name) throws IOException {
			File target = new File(root, name);
			String rootPath = root.getCanonicalPath();
			// The trailing separator keeps /r/30/x from passing as inside /r/3.
			if (!rootPath.endsWith(File.separator)) {
				rootPath = rootPath + File.separator;
			}
			String targetPath = target.getCanonicalPath();
			// The second test lets a name that resolves to root itself pass, as "." would.
			if (!targetPath.startsWith(rootPath)
					&& !(targetPath + File.separator).equals(rootPath)) {
				throw new ZipException("entry outside target directory: " + name);
			}
			return target;
		}

		private final int preparePages() {
			int result = RESULT_NOT_FOUND;
			// Each call uses one of two attempts; after that the result stays not-found.
			if (retryCount < 2) {
				retryCount++;

				File courseRoot = JsonUtils.getStorageDir(this.context, 3);
				boolean folderCreated = false;
				File coursewareFolder = new File(courseRoot, mUuid);
				// Extraction runs only when the folder was just made or replaced a plain file; an
				// existing directory is taken as already extracted, and its pages file is read
				// directly.
				if (coursewareFolder.exists()) {
					if (!coursewareFolder.isDirectory()) {
						JsonUtils.deleteFile(coursewareFolder);
						folderCreated = true;
					}
				} else {
					coursewareFolder.mkdir();
					folderCreated = true;
				}

				// set when the pages cannot be prepared locally and the server has to be asked
				boolean requestNeeded = false;
				if (folderCreated) {
					// Entries are resolved against the storage root, not the per-courseware
					// folder, so their names carry any subfolder themselves.
					File coursewareZip = new File(courseRoot, mUuid + ".zip");
					if (!coursewareZip.exists()) {
						requestNeeded = true;
					} else if (!coursewareZip.isFile()) {
						JsonUtils.deleteDirectory(coursewareZip);
						requestNeeded = true;
					} else {
						ZipFile zipFile = null;
						BufferedInputStream inputStream = null;
						BufferedOutputStream outputStream = null;
						try {
							zipFile = new ZipFile(coursewareZip);
							Enumeration<? extends ZipEntry> entries = zipFile
									.entries();
							while (entries.hasMoreElements()) {
								ZipEntry entry = entries.nextElement();
								// Directory entries create their whole path; file entries are
								// copied 8 KB at a time, each stream being closed and nulled
								// before the next entry so the finally block sees only the open
								// ones.
								if (entry.isDirectory()) {
									resolveEntry(courseRoot, entry.getName())
											.mkdirs();
								} else {
									byte[] b = new byte[8192];
									inputStream = new BufferedInputStream(
											zipFile.getInputStream(entry));
									File extractedFile = resolveEntry(courseRoot,
											entry.getName());
									outputStream = new BufferedOutputStream(
											new FileOutputStream(extractedFile));
									int read = 0;
									// read returns -1 at end of entry, which ends the copy.
									while ((read = inputStream.read(b)) >= 0) {
										outputStream.write(b, 0, read);
									}
									outputStream.flush();
									outputStream.close();
									outputStream = null;
									inputStream.close();
									inputStream = null;
								}
							}

							zipFile.close();
						} catch (ZipException e) {
							coursewareZip.delete();
							requestNeeded = true;
							Log.e("rk", "[1]zip extract error: " + e.getMessage());
						} catch (IOException e) {
							coursewareZip.delete();
							requestNeeded = true;
							Log.e("rk", "[2]zip extract error: " + e.getMessage());
						} finally {
							if (outputStream != null) {
								try {
									outputStream.close();
								} catch (IOException e) {
								}
							}

							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException e) {
								}
							}

							if (zipFile != null) {
								try {
									zipFile.close();
								} catch (IOException e) {
								}
							}
						}
					}
				}

				if (requestNeeded) {
					// The server is asked at most once per screen and only with a token; with no
					// server id there is nothing to ask, so the result is not-found.
					if (mServerId != null) {
						if (mServerRequested) {
							result = RESULT_NOT_FOUND;
						} else {
							mServerRequested = true;
							String token = PreferenceManager.getDefaultSharedPreferences(this.context).getString(
									"key_user_token", null);
							if (token != null) {
								HashMap<String, Object> args = new HashMap<String, Object>();
								args.put("token", token);
								args.put("id", mServerId);
								sendBundle(Requests.CoursewareDetailRequest.create(
										mCourseware != null, true, args));
								result = RESULT_REQUESTED;
							} else {
								result = RESULT_NOT_FOUND;
							}
						}
					} else {
						result = RESULT_NOT_FOUND;
					}
				} else {
					File definitionFile = new File(coursewareFolder, "pages");
					if (definitionFile.exists() && definitionFile.isFile()) {
						BufferedReader reader = null;
						// Lines are appended without line breaks; whitespace between JSON tokens
						// does not matter. A read error is ignored, and whatever was read must
						// still pass isValidJson.
						StringBuffer buffer = new StringBuffer();
						try {
							reader = new BufferedReader(
									new FileReader(definitionFile));
							String line = null;
							while ((line = reader.readLine()) != null) {
								buffer.append(line);
							}
						} catch (Exception e) {
						} finally {
							if (reader != null) {
								try {
									reader.close();
								} catch (IOException ex) {
								}
							}
						}
						String definition = buffer.toString();
						if (JsonUtils.isValidJson(definition)) {
							Courseware courseware = Courseware.fromDefinition(
									coursewareFolder.getAbsolutePath(),
									definition);
							if (courseware != null) {
								// A record from the database keeps its metadata and takes only the
								// new pages; a record built from the file gets the activity's uuid
								// and server id.
								if (mCourseware == null) {
									mCourseware = courseware;
									mCourseware.uuid = mUuid;
									mCourseware.courseId = mServerId;
								} else {
									mCourseware.pages.clear();
									mCourseware.pages.addAll(courseware.pages);
								}
							}

							if (mCourseware != null) {
								result = RESULT_LOADED;
							} else {
								// Deleting the folder means the next run finds no folder, makes it
								// again and extracts afresh from the zip.
								if (coursewareFolder.exists()) {
									JsonUtils.deleteDirectory(coursewareFolder);
								}
								result = RESULT_NOT_FOUND;
							}
						} else {
							if (coursewareFolder.exists()) {
								JsonUtils.deleteDirectory(coursewareFolder);
							}
							result = RESULT_NOT_FOUND;
						}
					} else {
						if (coursewareFolder.exists()) {
							JsonUtils.deleteDirectory(coursewareFolder);
						}

						result = RESULT_NOT_FOUND;
					}
				}
			}

			return result;
		}
	}
	
	/**
	 * Shows the download panel with cover, title, size and author, then starts DownloadTask. start
	 * true also deletes the old zip before queueing.
	 */
	private final void startDownload(boolean start) {
		Log.e("rk", "downloading: " + mCourseware.storePath);
		if (mDownloadView != null
				&& mDownloadView.getVisibility() != View.VISIBLE) {
			mDownloadView.setVisibility(View.VISIBLE);
		}

		if (mCourseware.cover != null) {
			mImageLoader.displayImage(mCourseware.cover, mCoverImage);
		}
		mTitleView.setText(mCourseware.name);
		mSizeView.setText(JsonUtils.formatFileSize(mCourseware.size));
		mAuthorView.setText(mCourseware.teacherName);

		// Only one DownloadTask runs at a time; an older one is cancelled.
		if (mDownloadTask != null && !mDownloadTask.isCancelled()) {
			mDownloadTask.cancel(true);
		}
		mDownloadTask = new DownloadTask(this, mUuid, start);
		mDownloadTask.execute();
	}

	/**
	 * Clears local copies of the courseware and queues its archive with the download manager;
	 * progress then arrives as service messages handled by refreshDownloadState.
	 */
	private final class DownloadTask extends AsyncTask<Void, Void, Integer> {

		private static final int RESULT_OK = 0;

		private static final int RESULT_ERROR = 1;

		private final Context appContext;

		/**
		 * The uuid given at construction; it names what is deleted under the storage dir.
		 */
		private final String folderName;

		private final boolean deleteArchive;

		public DownloadTask(Context context, String folderName,
				boolean deleteArchive) {
			this.appContext = context;
			this.folderName = folderName;
			this.deleteArchive = deleteArchive;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// The extracted folder is always removed, so pages from an older archive are never
			// read after a new one arrives.
			File dir = JsonUtils
					.getStorageDir(this.appContext, 3);
			File coursewareFolder = new File(dir, folderName);
			if (coursewareFolder.exists() && coursewareFolder.isDirectory()) {
				JsonUtils.deleteDirectory(coursewareFolder);
			}
			if (deleteArchive) {
				File coursewareZip = new File(dir, folderName + ".zip");
				if (coursewareZip.exists() && coursewareZip.isFile()) {
					coursewareZip.delete();
				}
			}

			// This local name, taken from storePath, shadows the field and is what the download
			// manager gets; the field is used only for the deletions above.
			String folderName = JsonUtils
					.getFileName(mCourseware.storePath);
			if (mDownloadManager.addDownload(
					mCourseware.cover,
					4,
					mCourseware.name,
					3,
					folderName, mCourseware.storePath, mCourseware.size,
					mCourseware.md5)) {
				mCourseware.detailLoaded = true;
				if (mCourseware.detail != null) {
					mCourseware.detail.retryCount = 1;
				}
			}

			return RESULT_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case RESULT_OK:

				break;
			case RESULT_ERROR:

				break;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}
	
	/**
	 * Reads the download record again and attaches it as detail, so the panel shows its current
	 * progress; without a record, detailLoaded is cleared.
	 */
	private final void refreshDownloadState() {
		if (mCourseware != null) {
			Download download = mCoursewareDao.getTask(mCourseware.storePath);

			if (download == null) {
				mCourseware.detailLoaded = false;
				download = new Download();
			} else {
				mCourseware.detailLoaded = true;
				mCourseware.detail = download;
			}
		}
		updateDownloadControls();
	}

	/**
	 * Sets the panel from the detail count: 0 shows the download label with a continue icon, 1 the
	 * downloading label with a pause icon, 2 the pause label with a continue icon, and 3 hides the
	 * panel. A null courseware is treated as 0 with progress 0.
	 */
	private final void updateDownloadControls() {
		switch (mCourseware == null ? 0
				: (mCourseware.getDetailCount())) {
		case 0:
			if (mDownloadView != null
					&& mDownloadView.getVisibility() != View.VISIBLE) {
				mDownloadView.setVisibility(View.VISIBLE);
			}
			mPauseResumeButton
					.setImageResource(R.drawable.ic_action_continue);
			mStatusView.setText(R.string.download);
			// The record's priority is the percentage shown; for example, 37 sets the text through
			// mPercentageFormat and moves the bar to 37.
			int progress = mCourseware == null ? 0
					: (mCourseware.detail == null ? 0
							: mCourseware.detail.priority);
			mPercentageView.setText(String
					.format(mPercentageFormat, progress));
			mProgressBar.setProgress(progress);
			break;
		case 1:
			if (mDownloadView != null
					&& mDownloadView.getVisibility() != View.VISIBLE) {
				mDownloadView.setVisibility(View.VISIBLE);
			}
			mPauseResumeButton.setImageResource(R.drawable.ic_action_pause);
			mStatusView.setText(R.string.downloading);
			progress = mCourseware == null ? 0
					: (mCourseware.detail == null ? 0
							: mCourseware.detail.priority);
			mPercentageView.setText(String
					.format(mPercentageFormat, progress));
			mProgressBar.setProgress(progress);
			break;
		case 2:
			if (mDownloadView != null
					&& mDownloadView.getVisibility() != View.VISIBLE) {
				mDownloadView.setVisibility(View.VISIBLE);
			}
			mPauseResumeButton
					.setImageResource(R.drawable.ic_action_continue);
			mStatusView.setText(R.string.pause);
			progress = mCourseware == null ? 0
					: (mCourseware.detail == null ? 0
							: mCourseware.detail.priority);
			mPercentageView.setText(String
					.format(mPercentageFormat, progress));
			mProgressBar.setProgress(progress);
			break;
		case 3:
			if (mDownloadView != null
					&& mDownloadView.getVisibility() != View.GONE) {
				mDownloadView.setVisibility(View.GONE);
			}
			break;
		}
	}

}
