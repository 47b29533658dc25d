/*
 * Shows a list of recommended apps received through a bound message service, and lets the user
 * download, pause, resume, install, launch or upgrade each one. onCreate binds the service, whose
 * connection registers this activity for interestedMessages. IncomingHandler then reacts to those
 * codes in three ways: it requests the list (loadApps), parses a received response on a background
 * AsyncTask (startParsing and LoadAppsTask), or refreshes one row by URL (refreshItem).
 * LoadAppsTask fills apps and rebuilds packageIndex, and refreshItem depends on that map, so row
 * refreshes take effect only after a successful load. The adapter shares the same apps list and
 * hands button clicks to DownloadManager.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.ApiClient;
import com.melvera.redkangaroo.teacher.db.TaskCache;
import com.melvera.redkangaroo.teacher.download.DownloadManager;
import com.melvera.redkangaroo.teacher.model.AppInfo;
import com.melvera.redkangaroo.teacher.model.Download;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.view.RedKangarooExpandableListView;
import com.melvera.redkangaroo.teacher.view.RedKangarooImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsActivity extends BaseActivity implements View.OnClickListener {

	// message codes this activity registers for with the message service
	private static final int[] interestedMessages = { 150, 155, 156, 158,
			157, 160, 159, 165, 141, 117, 118 };

	public static final String TAG = AppsActivity.class.getCanonicalName();

	/**
	 * Created in onCreate before clientMessenger, because that messenger wraps this handler and is
	 * what the service replies to.
	 */
	private IncomingHandler handler;
	/**
	 * On connect it registers TAG with interestedMessages. The same instance must be passed to
	 * unbindMessageService.
	 */
	private ServiceConnection connection = new MessengerConnection(TAG,
			interestedMessages);

	private ImageButton backButton;
	private RedKangarooExpandableListView appsList;
	/**
	 * Stays null until loadApps first inflates loadingStub; after that the stub is spent and only
	 * this view is shown or hidden.
	 */
	private LinearLayout loadingView;

	private ViewStub loadingStub;
	private LinearLayout emptyView;

	/**
	 * Shared by reference with the adapter, so it is changed in place with clear and addAll.
	 * Assigning a new list would leave the adapter drawing the old one.
	 */
	private final ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
	/**
	 * Maps each app's download URL to its position in apps, and is rebuilt after every successful
	 * load. If two apps share a URL, the later position wins.
	 */
	private final HashMap<String, Integer> packageIndex = new HashMap<String, Integer>();

	private LoadAppsTask loadTask;

	private AppListAdapter adapter;

	/**
	 * Caches the views of one header row so a recycled row needs no findViewById; progressFormat
	 * is the adapter's percentage string.
	 */
	private static final class GroupViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView authorView;
		TextView sizeView;
		RatingBar ratingBar;
		TextView versionView;
		Button actionButton;
		private final String progressFormat;

		public GroupViewHolder(final String progressFormat) {
			this.progressFormat = progressFormat;
		}

		/**
		 * Sets the label and top icon for a status code. Example: status 1 with progress 42
		 * formats progressFormat with 42 and shows the pause icon. Codes not listed here, such as
		 * 7, leave the button as the caller set it.
		 */
		public final void updateActionButton(final int status, final int progress) {
			switch (status) {
			case 0:
				actionButton.setText(R.string.download);
				actionButton
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.ic_action_download, 0, 0);
				break;
			case 2:
				actionButton.setText(R.string.goon);
				actionButton
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.ic_action_continue, 0, 0);
				break;
			case 1:
				actionButton.setText(String.format(progressFormat, progress));
				actionButton
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.ic_action_pause, 0, 0);
				break;
			case 3:
				actionButton.setText(R.string.install);
				actionButton
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.ic_action_install, 0, 0);
				break;
			case 4:
				actionButton.setText(R.string.installing);
				actionButton
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.ic_action_install, 0, 0);
				break;
			case 5:
				actionButton.setText(R.string.launch);
				actionButton
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.ic_action_play, 0, 0);
				break;
			case 6:
				actionButton.setText(R.string.upgrade);
				actionButton
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.ic_action_update, 0, 0);
				break;
			}
		}
	}

	/**
	 * Caches the views of the single detail row under each app.
	 */
	private static final class ChildViewHolder {
		TextView descriptionView;
		LinearLayout previewContainer;
	}

	/**
	 * Renders each app as a group with exactly one child holding its description and preview
	 * images, and turns action button clicks into download manager calls.
	 */
	static final class AppListAdapter extends BaseExpandableListAdapter
			implements View.OnClickListener {

		/**
		 * Used as the pre-processor of imageOptions and holds a reference to this adapter.
		 */
		private final com.nostra13.universalimageloader.core.process.BitmapProcessor displayListener = new RotateBitmapProcessor(
				this);

		/**
		 * Applied only to preview images; the icon in getGroupView is loaded with the loader's
		 * default options.
		 */
		private final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_icon)
				.showImageForEmptyUri(R.drawable.default_icon)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT)
				.preProcessor(displayListener)
				.build();
		private ImageLoader imageLoader = ImageLoader.getInstance();

		private final Context context;
		private final LayoutInflater inflater;
		private final ArrayList<AppInfo> apps;
		/**
		 * One params object is shared by every preview item, giving 4 pixel margins left and
		 * right.
		 */
		private final LinearLayout.LayoutParams previewParams;
		private final String percentFormat;
		private final DownloadManager downloadManager;
		private final PackageManager packageManager;

		public AppListAdapter(final Context context,
				final ArrayList<AppInfo> apps) {
			this.context = context;
			this.downloadManager = DownloadManager.getInstance(context);
			this.packageManager = context.getPackageManager();
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.apps = apps;
			this.previewParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			this.previewParams.setMargins(4, 0, 4, 0);
			this.percentFormat = context.getResources().getString(
					R.string.percentage);
		}

		@Override
		public Object getChild(final int groupPosition, final int childPosition) {
			// No child object is exposed; getChildView reads the app straight from apps by group
			// position.
			return null;
		}

		@Override
		public long getChildId(final int groupPosition, final int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, final boolean isLastChild,
				final View convertView, final ViewGroup parent) {
			// Reuses convertView and its tagged holder when given, and inflates app_detail
			// otherwise.
			View childView = convertView;
			ChildViewHolder holder;

			if (childView == null) {
				childView = this.inflater.inflate(R.layout.app_detail, parent,
						false);
				holder = new ChildViewHolder();
				holder.descriptionView = (TextView) childView
						.findViewById(R.id.description);
				holder.previewContainer = (LinearLayout) childView
						.findViewById(R.id.app_previews);
				childView.setTag(holder);
			} else {
				holder = (ChildViewHolder) childView.getTag();
			}

			final AppInfo app = this.apps.get(groupPosition);
			if (app != null) {
				holder.descriptionView.setText(app.description);
				// The container is cleared before previews are added, because a reused detail view
				// would otherwise keep the images from its previous bind and the new ones would
				// pile up after them.
				if (app.previews != null) {
					if (holder.previewContainer != null) {
						if (holder.previewContainer.getVisibility() != View.VISIBLE) {
							holder.previewContainer.setVisibility(View.VISIBLE);
						}
						holder.previewContainer.removeAllViews();
					}
					for (int i = 0; i < app.previews.length; ++i) {
						final LinearLayout previewItemView = (LinearLayout) this.inflater
								.inflate(R.layout.preview_item, null, false);
						final RedKangarooImageView imageView = (RedKangarooImageView) previewItemView
								.findViewById(R.id.preview_image);
						this.imageLoader.displayImage(app.previews[i], imageView,
								this.imageOptions);
						holder.previewContainer.addView(previewItemView,
								this.previewParams);
					}
				} else {
					// With no previews the container is hidden, so stale images from a reused view
					// are not shown.
					if (holder.previewContainer != null) {
						if (holder.previewContainer.getVisibility() != View.GONE) {
							holder.previewContainer.setVisibility(View.GONE);
						}
					}
				}
			}
			return childView;
		}

		@Override
		public int getChildrenCount(final int groupPosition) {
			// Every app has exactly one detail child.
			return 1;
		}

		@Override
		public Object getGroup(final int groupPosition) {
			return this.apps.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return this.apps.size();
		}

		@Override
		public long getGroupId(final int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition,
				final boolean isExpanded, final View convertView,
				final ViewGroup parent) {
			// Reuses convertView and its tagged holder when given; otherwise it inflates app_item
			// and caches its views in a new holder.
			View groupView = convertView;
			GroupViewHolder holder;

			if (groupView == null) {
				holder = new GroupViewHolder(this.percentFormat);
				groupView = LayoutInflater.from(this.context).inflate(
						R.layout.app_item, parent, false);
				holder.iconView = (ImageView) groupView
						.findViewById(R.id.app_icon);
				holder.nameView = (TextView) groupView
						.findViewById(R.id.app_name);
				holder.authorView = (TextView) groupView
						.findViewById(R.id.author);
				holder.sizeView = (TextView) groupView.findViewById(R.id.size);
				holder.ratingBar = (RatingBar) groupView
						.findViewById(R.id.app_rating);
				holder.versionView = (TextView) groupView
						.findViewById(R.id.version_name);
				holder.actionButton = (Button) groupView
						.findViewById(R.id.action_button);
				groupView.setTag(holder);
			} else {
				holder = (GroupViewHolder) groupView.getTag();
			}

			final AppInfo app = this.apps.get(groupPosition);
			if (app != null) {
				// The logo is set on every bind, because a recycled row still shows the icon of the
				// app it was bound to before.
				this.imageLoader.displayImage(app.logo, holder.iconView);
				holder.nameView.setText(app.name);
				holder.authorView.setText(app.author);
				holder.sizeView.setText(JsonUtils.formatFileSize(app.size));
				holder.ratingBar.setRating(app.rating);
				holder.versionView.setText(app.versionName);
				// Picks a label from installed and needsUpdate. updateActionButton then replaces
				// it for status codes 0 to 6, so this label remains only for other codes.
				if (app.installed) {
					if (app.needsUpdate) {
						holder.actionButton.setText(R.string.upgrade);
					} else {
						holder.actionButton.setText(R.string.launch);
					}
				} else {
					holder.actionButton.setText(R.string.download);
				}
				// Progress is taken from the download record's priority only while the app is
				// queued, and is 0 otherwise.
				holder.updateActionButton(app.getStatus(), app.queued ? app.installRecord.priority
						: 0);
			}

			// The tag is reset on every bind, so a recycled button always carries its current
			// position for onClick to read.
			holder.actionButton.setTag(groupPosition);
			holder.actionButton.setOnClickListener(this);
			return groupView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(final int groupPosition,
				final int childPosition) {
			// Detail rows cannot be selected; only the action button reacts.
			return false;
		}

		@Override
		public void onClick(final View v) {
			// The position comes from the tag set in getGroupView.
			final int position = (Integer) v.getTag();
			final AppInfo app = this.apps.get(position);
			// The local file name is derived from the download URL and is passed to every
			// addDownload call below.
			final String localPath = JsonUtils.getFileName(app.url);

			switch (v.getId()) {
			case R.id.action_button:
				// Status 0 starts a download, 1 pauses, 2 resumes, 3 installs, 5 launches, and 6
				// and 7 add the download again. Status 4 does nothing.
				switch (app.getStatus()) {
				case 0:
					// create download task
					final boolean added = this.downloadManager.addDownload(
							app.logo, 1, app.name,
							8, localPath,
							app.url, app.size, app.md5);

					// Only when the manager accepts the task is the app marked queued and its
					// record's retryCount set to 1, followed by a redraw.
					if (added) {
						app.queued = true;
						app.installRecord.retryCount = 1;
						this.notifyDataSetChanged();
					}
					break;
				case 1:
					// pause the task
					this.downloadManager.pauseTask(app.url);
					// pauseTask returns nothing here. The record is updated and the row redrawn
					// straight after the call.
					app.installRecord.retryCount = 2;
					this.notifyDataSetChanged();
					break;
				case 2:
					// continue the task
					final boolean continued = this.downloadManager.addDownload(
							app.logo, 1, app.name,
							8, localPath,
							app.url, app.size, app.md5);

					if (continued) {
						app.queued = true;
						app.installRecord.retryCount = 1;
						this.notifyDataSetChanged();
					}
					break;
				case 3:
					// install app
					final File appFile = new File(JsonUtils.getStorageDir(
							this.context,
							8),
							app.installRecord.path);
					JsonUtils.installApk(this.context, appFile);
					break;
				case 5:
					// jump to app
					JsonUtils.launchApp(this.context, app.packageName);
					break;
				case 6:
					// upgrade the app
					final boolean added2 = this.downloadManager.addDownload(
							app.logo, 1, app.name,
							8, localPath,
							app.url, app.size, app.md5);

					if (added2) {
						app.queued = true;
						app.installRecord.retryCount = 1;
						this.notifyDataSetChanged();
					}
					break;
				case 7:
					// Same handling as status 0 and 6: the app is queued again and redrawn only if
					// the manager accepts it.
					final boolean added3 = this.downloadManager.addDownload(
							app.logo, 1, app.name,
							8, localPath,
							app.url, app.size, app.md5);

					if (added3) {
						app.queued = true;
						app.installRecord.retryCount = 1;
						this.notifyDataSetChanged();
					}
					break;
				}
				break;
			}
		}

	}

	/**
	 * handler and clientMessenger must exist before bindMessageService, because onServiceConnected
	 * sends clientMessenger as replyTo in the registration message.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.apps);
		this.handler = new IncomingHandler(this);
		this.clientMessenger = new Messenger(this.handler);
		this.bindMessageService(this.connection);

		this.backButton = (ImageButton) this.findViewById(R.id.action_back);
		this.backButton.setOnClickListener(this);
		this.appsList = (RedKangarooExpandableListView) this
				.findViewById(R.id.apps_list);
		this.loadingStub = (ViewStub) this.findViewById(R.id.loading_stub);
		this.emptyView = (LinearLayout) this.findViewById(R.id.empty_view);

		// The adapter receives this activity's apps list itself, so notifyDataSetChanged is enough
		// after the list changes.
		this.adapter = new AppListAdapter(this, this.apps);
		this.appsList.setAdapter(this.adapter);
	}

	/**
	 * Unregisters from the service and cancels a pending parse. A cancelled AsyncTask calls
	 * onCancelled instead of onPostExecute, so no result is applied to this destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unbindMessageService(this.connection, TAG, interestedMessages);
		if (this.loadTask != null && !this.loadTask.isCancelled()) {
			this.loadTask.cancel(true);
		}
	}

	@Override
	public void onClick(final View v) {
		int id = v.getId();
		switch (id) {
		case R.id.action_back:
			this.finish();
			break;
		}
	}

	/**
	 * Shows the loading view, hides the empty view and sends a request carrying the stored token.
	 * The reply comes back as message 118 and is parsed in startParsing.
	 */
	private final void loadApps() {
		if (this.loadingView != null) {
			if (this.loadingView.getVisibility() != View.VISIBLE) {
				this.loadingView.setVisibility(View.VISIBLE);
			}
		} else {
			if (this.loadingStub != null) {
				// A ViewStub can be inflated only once, so the inflated layout is kept and reused
				// on later calls.
				this.loadingView = (LinearLayout) this.loadingStub.inflate();
			}
		}

		if (this.emptyView != null && this.emptyView.getVisibility() != View.GONE) {
			this.emptyView.setVisibility(View.GONE);
		}

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The token is null when none is stored, and it is put into the params as is.
		final String token = prefs.getString(
				"key_user_token", null);
		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("name",
				"SoftwafeRecommendAndroid");
		final ApiClient sc = null;
		sendBundle(sc.createRequest(params));

	}

	/**
	 * Any earlier parse is cancelled first, so only the newest response is applied to the list.
	 */
	private final void startParsing(final Bundle bundle) {
		if (this.loadTask != null && !this.loadTask.isCancelled()) {
			this.loadTask.cancel(true);
		}
		this.loadTask = new LoadAppsTask(this, bundle);
		this.loadTask.execute(new Void[0]);
	}

	/**
	 * Ignores URLs not in packageIndex, such as any that arrive before the first load. For a known
	 * row it re-reads the installed state and the cached task; when there is no task, the app is
	 * marked not queued with an empty record.
	 */
	private final void refreshItem(final String url) {
		if (this.packageIndex.containsKey(url)) {
			final int index = this.packageIndex.get(url);
			final AppInfo app = this.apps.get(index);
			final TaskCache cache = TaskCache.getInstance(this);
			app.installed = JsonUtils.isInstalled(this, app.packageName);
			final Download task = cache.getTask(app.url);
			if (task == null) {
				app.queued = false;
				app.installRecord = new Download();
			} else {
				app.queued = true;
				app.installRecord = task;
			}
			this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Parses into its own results list off the main thread. apps is changed only in onPostExecute,
	 * which runs on the main thread.
	 */
	private final class LoadAppsTask extends AsyncTask<Void, Void, Boolean> {

		private final ArrayList<AppInfo> results = new ArrayList<AppInfo>();
		private final Context context;
		private final Bundle arguments;

		public LoadAppsTask(final Context context, final Bundle arguments) {
			this.context = context;
			this.arguments = arguments;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			return this.parseResponse(params);
		}

		/**
		 * Expects key_received_data to hold a status string at index 0 and a body at index 1. It
		 * returns true only for status "200", valid JSON, code 1 and a "recommends" array.
		 * Example: a body of code 1 with an empty array succeeds with no results, and the empty
		 * view is shown.
		 */
		protected Boolean parseResponse(final Void... params) {
			boolean success = false;
			if (this.arguments != null) {
				// parse the response
				final String[] data = this.arguments
						.getStringArray("key_received_data");
				String result;
				if (data[0].equals("200") && JsonUtils.isValidJson(data[1])) {
					result = data[1];
					try {
						final JSONObject json = new JSONObject(result);
						final int code = json.getInt("code");
						switch (code) {
						case 1:
							if (json.has("recommends")) {
								final JSONArray array = json
										.getJSONArray("recommends");
								final int count = array.length();
								AppInfo item;
								for (int i = 0; i < count; ++i) {
									// Entries that parseAppInfo returns as null are skipped.
									item = AppInfo.parseAppInfo(array
											.getJSONObject(i));
									if (item != null) {
										item.installed = JsonUtils
												.isInstalled(this.context,
														item.packageName);
										if (item.installed) {
											if (JsonUtils
													.getPackageInfo(this.context,
															item.packageName) != null) {
												item.installedPackage = JsonUtils
														.getPackageInfo(this.context,
																item.packageName);
												// Example: installed versionCode 3 and listed
												// versionCode 5 set needsUpdate to true.
												item.needsUpdate = item.installedPackage.versionCode < item.versionCode;
											}
										}
										// A cached download task for the URL restores the queued
										// state and progress record, so rows reflect downloads
										// started earlier.
										final TaskCache cache = TaskCache
												.getInstance(this.context);
										final Download task = cache
												.getTask(item.url);
										if (task != null) {
											item.queued = true;
											item.installRecord = task;
										} else {
											item.queued = false;
											item.installRecord = new Download();
										}

										this.results.add(item);
									}
								}
								success = true;
							}
							break;
						}

					} catch (final JSONException e) {
						// A parse error leaves success false, so partly filled results are never
						// applied.
						Log.e("rk", "can not parse apps: " + e.getMessage());
					}
				}
			}

			return success;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			applyResult(success);
		}

		/**
		 * Always hides the loading view. On success it replaces apps, redraws, rebuilds
		 * packageIndex and shows the empty view only when the list is empty. On failure the list
		 * stays as it was and the empty view is shown.
		 */
		protected void applyResult(final Boolean success) {
			if (AppsActivity.this.loadingView != null
					&& AppsActivity.this.loadingView.getVisibility() != View.GONE) {
				AppsActivity.this.loadingView.setVisibility(View.GONE);
			}

			if (success) {
				// update data
				AppsActivity.this.apps.clear();
				if (this.results.size() > 0) {
					AppsActivity.this.apps.addAll(this.results);
				}
				if (AppsActivity.this.adapter != null) {
					AppsActivity.this.adapter.notifyDataSetChanged();
				}
				// packageIndex is rebuilt after apps is refilled, because its values are positions
				// in the new list.
				AppsActivity.this.packageIndex.clear();
				final int size = AppsActivity.this.apps.size();
				for (int i = 0; i < size; ++i) {
					AppsActivity.this.packageIndex.put(
							AppsActivity.this.apps.get(i).url, i);
				}
				if (AppsActivity.this.apps.size() > 0) {
					if (AppsActivity.this.emptyView != null
							&& AppsActivity.this.emptyView.getVisibility() != View.GONE) {
						AppsActivity.this.emptyView.setVisibility(View.GONE);
					}
				} else {
					if (AppsActivity.this.emptyView != null
							&& AppsActivity.this.emptyView.getVisibility() != View.VISIBLE) {
						AppsActivity.this.emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (AppsActivity.this.emptyView != null
						&& AppsActivity.this.emptyView.getVisibility() != View.VISIBLE) {
					AppsActivity.this.emptyView.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * Only hides the loading view; apps and the empty view are left untouched.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (AppsActivity.this.loadingView != null
					&& AppsActivity.this.loadingView.getVisibility() != View.GONE) {
				AppsActivity.this.loadingView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed activity alive;
	 * messages that arrive after it is collected are dropped.
	 */
	private static final class IncomingHandler extends Handler {

		private final WeakReference<AppsActivity> activityRef;

		public IncomingHandler(final AppsActivity activity) {
			this.activityRef = new WeakReference<AppsActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final AppsActivity activity = this.activityRef.get();
			if (activity != null) {
				final Bundle data = msg.getData();
				// Read for every message, but only case 118 uses it.
				final int requestCode = data
						.getInt("key_request_code");
				switch (msg.what) {
				case 118:
					// Only responses with request code 1100 are parsed; other 118 messages are
					// ignored here.
					if (requestCode == 1100) {
						activity.startParsing(data);
					}
					break;
				// Both 141 and 165 trigger a fresh request for the list.
				case 141:
					activity.loadApps();
					break;
				// Codes 150 and 156 to 160 each refresh the single row whose download URL is given
				// in key_url.
				case 150:
					activity.refreshItem(data
							.getString("key_url"));
					break;
				case 156:
					activity.refreshItem(data
							.getString("key_url"));
					break;
				case 157:
					activity.refreshItem(data
							.getString("key_url"));
					break;
				case 158:
					activity.refreshItem(data
							.getString("key_url"));
					break;
				case 159:
					activity.refreshItem(data
							.getString("key_url"));
					break;
				case 160:
					activity.refreshItem(data
							.getString("key_url"));
					break;
				case 165:
					activity.loadApps();
					break;
				}
			}
		}
	}
}
