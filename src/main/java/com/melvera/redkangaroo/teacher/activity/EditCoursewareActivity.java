/*
 * Edits a courseware as a pager of page layouts. LoadTask finds the local row by uuid or server
 * id, then unpacks the stored zip into pages, asks the bound message service for details, or
 * starts a download. handleResponse stores the server details and chooses between downloading and
 * loading again. DownloadTask queues the archive, and MessageHandler turns service messages into
 * reloads, download refreshes or finish. Every edit lives in the pages list. Save, sync, preview
 * and a confirmed exit copy each layout's Page into courseware.pages in display order and run
 * SaveTask. SaveTask writes the definition and media into the uuid folder, prunes other files,
 * updates the content provider and asks the service to sync.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.melvera.redkangaroo.teacher.api.Requests;
import com.melvera.redkangaroo.teacher.AppState;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.adapter.PageLayoutPagerAdapter;
import com.melvera.redkangaroo.teacher.db.TaskCache;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.download.DownloadManager;
import com.melvera.redkangaroo.teacher.model.Courseware;
import com.melvera.redkangaroo.teacher.model.Courseware.Page;
import com.melvera.redkangaroo.teacher.model.Download;
import com.melvera.redkangaroo.teacher.model.Image;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;
import com.melvera.redkangaroo.teacher.view.ContentPageLayout;
import com.melvera.redkangaroo.teacher.view.CoverPageLayout;
import com.melvera.redkangaroo.teacher.view.PageLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the pager, the share box and most buttons, so onClick
 * dispatches on the view id. The cover page's add-image button also comes here, while a content
 * page's add-image button goes to a CreateCoursewareAddImageModeListener.
 */
public class EditCoursewareActivity extends BaseFragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	/* 业务请求代码 */
	private static final int REQUEST_DELETE_PAGE = 0;
	/**
	 * The request codes come back in onActivityResult, which applies each result to the page at
	 * currentPage.
	 */
	private static final int REQUEST_ADD_IMAGE = 1;
	/**
	 * A replace-image result is applied through ContentPageLayout.updateImages, so the current
	 * page must be a content page for the cast to succeed.
	 */
	private static final int REQUEST_REPLACE_IMAGE = 2;
	private static final int REQUEST_ADD_AUDIO = 3;
	private static final int REQUEST_ADD_VIDEO = 4;
	/**
	 * This request is started from both the back key and the back button, and only when some edit
	 * is pending.
	 */
	private static final int REQUEST_EXIT = 5;

	/* 保存课件类型 */
	private static final int SAVE_MODE_SAVE = 0;
	/**
	 * Only SAVE_MODE_PREVIEW changes what SaveTask does: after saving it opens the player. The
	 * save and sync modes run the same steps.
	 */
	private static final int SAVE_MODE_SYNC = 1;
	private static final int SAVE_MODE_PREVIEW = 2;

	/* FragmentActivity名称 */
	public static final String CLASS_NAME = EditCoursewareActivity.class
			.getCanonicalName();

	/* 消息代码 */
	private static final int MESSAGE_CODES[] = { 150, 155, 156, 158, 157,
			160, 159, 141, 117, 118 };

	/* 后台任务 */
	private LoadTask loadTask; // 初始化加载任务
	private DownloadTask downloadTask; // 下载任务

	/* 界面运行时参数 */
	private MessageHandler messageHandler; // 消息处理器
	/**
	 * The same class name and MESSAGE_CODES are passed to unbindMessageService in onDestroy.
	 */
	private ServiceConnection serviceConnection = new FragmentMessengerConnection(
			CLASS_NAME, MESSAGE_CODES); // 消息服务连接器
	private ContentResolver contentResolver; // 内容访问器
	private LayoutInflater inflater; // 布局填充器

	/* 界面组件 */
	private ViewStub loadingStub; // 加载视图桩
	/**
	 * Stays null until the first LoadTask inflates loadingStub, because a ViewStub can be inflated
	 * only once. Later runs only toggle its visibility.
	 */
	private LinearLayout loadingView; // 加载视图
	private LinearLayout emptyView; // 空白视图
	private Button refreshButton; // 刷新按钮
	private ViewStub savingStub; // 存储视图桩
	/**
	 * Inflated from savingStub by the first SaveTask, then only shown and hidden.
	 */
	private LinearLayout savingView; // 存储视图
	private LinearLayout downloadView; // 下载状态视图
	private ImageView coverView; // 下载封面视图
	private TextView titleView; // 课件标题视图
	private TextView sizeView; // 课件大小视图
	private TextView authorView; // 作者信息视图
	private ImageButton deleteDownloadButton; // 删除下载按钮
	private TextView statusView; // 下载状态视图
	private TextView percentageView; // 下载百分比视图
	private ProgressBar progressBar; // 下载进度条
	private ImageButton pauseResumeButton; // 暂停/继续按钮
	private ImageButton backButton; // 后退按钮
	private ImageButton addButton; // 增加按钮
	private ImageButton saveButton; // 保存按钮
	private ImageButton previousButton; // 前一页按钮
	private ImageButton nextButton; // 后一页按钮
	private TextView pageIndicator; // 当前页指示
	private ImageButton deleteButton; // 删除按钮
	private ImageButton syncButton; // 同步按钮
	private ImageButton previewButton; // 预览按钮
	private CheckBox shareCheckBox; // 共享设置
	private ViewPager pager; // 页面视图集
	private PageLayoutPagerAdapter pageAdapter; // 页面适配器

	/* 固定传参 */
	private String serverId; // 服务器ID
	/**
	 * May arrive null. LoadTask or handleResponse fills it from the courseware, and it names both
	 * the unpacked folder and the uuid.zip archive in the storage dir.
	 */
	private String uuid; // 唯一标识号

	/* 运行时状态 */
	private boolean hasChanges = false; // 是否有数据变更

	/* 核心参数 */
	private Courseware courseware; // 课件实体

	/* 辅助组件 */
	private DownloadManager downloader; // 下载管理器
	/**
	 * Download records are looked up here by courseware.storePath, and the record's fields drive
	 * the download card.
	 */
	private TaskCache coursewareDb; // 下载任务缓存数据库
	private final ImageLoader imageLoader = ImageLoader.getInstance(); // 图片加载器
	/**
	 * Formatted with a 1-based current page and the total. Page index 0 of 5 is formatted with 1
	 * and 5.
	 */
	private String pageNumberFormat; // 当前页/总页数格式字符串
	/**
	 * Formatted with detail.priority, the same number that sets the progress bar.
	 */
	private String percentageFormat; // 下载百分比格式
	/**
	 * Zero-based index of the visible page. Only onPageSelected changes it, and it starts at 0.
	 */
	private int currentPage; // 当前页

	/**
	 * Owned by the activity and handed to pageAdapter as the same list instance. Each add or
	 * remove must be followed by notifyDataSetChanged.
	 */
	private ArrayList<PageLayout> pages = new ArrayList<PageLayout>(); // 当前编辑页列表
	/**
	 * Counts unzipAndLoad attempts. Calls one and two run, and the third returns STATE_IDLE at
	 * once, which makes LoadTask finish the activity.
	 */
	private int retryCount = 0; // 已重试数
	/**
	 * Keeps unzipAndLoad from sending more than one detail request during the life of this
	 * activity.
	 */
	private boolean tokenRequested; // 是否已请求过课件详情
	/**
	 * When set, onDestroy clears the image loader's memory cache.
	 */
	private boolean imagesChanged = false; // 图片是否有变化
	/**
	 * Only one save runs at a time. Each new request cancels the one still running before starting
	 * its own.
	 */
	private SaveTask saveTask; // 课件保存任务

	/**
	 * Reads the ids from the intent, binds the message service and wires every view. Loading is
	 * not started here; it begins from the refresh button or from MessageHandler messages 141 and
	 * 157.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.courseware_editor);

		Intent intent = getIntent();
		if (intent != null) {
			serverId = intent.getStringExtra("key_server_id");
			uuid = intent.getStringExtra("key_uuid");
		}
		Log.e("rk", "mServerId: " + serverId + "  mUuid: " + uuid);
		// With neither id there is nothing to look up, so the screen closes before any view or
		// service is set up.
		if (serverId == null && uuid == null) {
			Toast.makeText(EditCoursewareActivity.this,
					R.string.courseware_not_found, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// The Messenger wraps the weakly referencing handler and is assigned to
			// clientMessenger before bindMessageService is called.
			messageHandler = new MessageHandler(this);
			clientMessenger = new Messenger(messageHandler);
			bindMessageService(serviceConnection);
			downloader = DownloadManager.getInstance(EditCoursewareActivity.this);
			coursewareDb = TaskCache.getInstance(EditCoursewareActivity.this);
			pageNumberFormat = getResources().getString(R.string.page_number);
			percentageFormat = getResources().getString(R.string.percentage);

			contentResolver = getContentResolver();
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			backButton = (ImageButton) findViewById(R.id.action_back);
			backButton.setOnClickListener(this);
			addButton = (ImageButton) findViewById(R.id.action_add);
			addButton.setOnClickListener(this);
			saveButton = (ImageButton) findViewById(R.id.action_save);
			saveButton.setOnClickListener(this);
			previousButton = (ImageButton) findViewById(R.id.action_previous);
			previousButton.setOnClickListener(this);
			nextButton = (ImageButton) findViewById(R.id.action_next);
			nextButton.setOnClickListener(this);
			deleteButton = (ImageButton) findViewById(R.id.action_delete);
			deleteButton.setOnClickListener(this);
			syncButton = (ImageButton) findViewById(R.id.action_sync);
			// The sync button is hidden but still wired, so its onClick branch runs only if the
			// button is shown again.
			syncButton.setVisibility(View.GONE);
			syncButton.setOnClickListener(this);
			previewButton = (ImageButton) findViewById(R.id.action_preview);
			previewButton.setOnClickListener(this);
			shareCheckBox = (CheckBox) findViewById(R.id.action_share);
			shareCheckBox.setOnCheckedChangeListener(this);

			pageIndicator = (TextView) findViewById(R.id.page_indicator);

			pager = (ViewPager) findViewById(R.id.pager);
			// onPageSelected keeps currentPage and the indicator in step with swipes and
			// setCurrentItem calls.
			pager.setOnPageChangeListener(this);

			savingStub = (ViewStub) findViewById(R.id.saving_stub);
			downloadView = (LinearLayout) findViewById(R.id.download_view);
			coverView = (ImageView) findViewById(R.id.cover);
			titleView = (TextView) findViewById(R.id.courseware_title);
			sizeView = (TextView) findViewById(R.id.size);
			authorView = (TextView) findViewById(R.id.author);
			deleteDownloadButton = (ImageButton) findViewById(R.id.action_delete_download);
			deleteDownloadButton.setOnClickListener(this);
			percentageView = (TextView) findViewById(R.id.percentage);
			statusView = (TextView) findViewById(R.id.status);
			progressBar = (ProgressBar) findViewById(R.id.progress);
			pauseResumeButton = (ImageButton) findViewById(R.id.action_pause_resume);
			pauseResumeButton.setOnClickListener(this);

			loadingStub = (ViewStub) findViewById(R.id.loading_stub);
			emptyView = (LinearLayout) findViewById(R.id.empty_view);
			refreshButton = (Button) findViewById(R.id.action_refresh);
			refreshButton.setOnClickListener(this);

			// The adapter reads from the pages field itself, so layouts added later appear after
			// notifyDataSetChanged.
			pageAdapter = new PageLayoutPagerAdapter(pages);
			pager.setAdapter(pageAdapter);
		}
	}

	/**
	 * Unbinds from the message service and interrupts any running LoadTask or DownloadTask, so
	 * their onPostExecute no longer runs on a finished screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		unbindMessageService(serviceConnection, CLASS_NAME, MESSAGE_CODES);
		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
		}
		if (downloadTask != null && !downloadTask.isCancelled()) {
			downloadTask.cancel(true);
		}

		// imageLoader.clearMemoryCache() is called only when images were changed during this session.
		if (imagesChanged) {
			imageLoader.clearMemoryCache();
		}
	}

	/**
	 * On the release of the back key, per-page mChanged flags are folded into hasChanges. If
	 * anything changed, the exit prompt opens and true consumes the event, so the default back
	 * handling does not close the editor. Key-down events pass through unchanged.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
			// hasChanges stays true once set. Only a successful SaveTask that keeps the screen
			// open clears it.
			if (!hasChanges) {
				for (PageLayout pageLayout : pages) {
					if (pageLayout.mChanged) {
						hasChanges = true;
						break;
					}
				}
			}
			if (hasChanges) {
				Intent dialogIntent = new Intent(Intent.ACTION_VIEW);
				dialogIntent.addCategory(Intent.CATEGORY_DEFAULT);
				dialogIntent.setClass(EditCoursewareActivity.this,
						ExitEditActivity.class);
				startActivityForResult(dialogIntent, REQUEST_EXIT);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			// Uses the same change check as dispatchKeyEvent. With no changes the soft keyboard of
			// the focused view is hidden before finish.
			if (!hasChanges) {
				for (PageLayout pageLayout : pages) {
					if (pageLayout.mChanged) {
						hasChanges = true;
						break;
					}
				}
			}
			if (hasChanges) {
				Intent dialogIntent = new Intent(Intent.ACTION_VIEW);
				dialogIntent.addCategory(Intent.CATEGORY_DEFAULT);
				dialogIntent.setClass(EditCoursewareActivity.this,
						ExitEditActivity.class);
				startActivityForResult(dialogIntent, REQUEST_EXIT);
			} else {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = this.getCurrentFocus();
				if (imm != null && view != null) {
					IBinder binder = view.getWindowToken();
					if (binder != null) {
						imm.hideSoftInputFromWindow(binder, 0);
					}
				}
				finish();
			}
			break;
		case R.id.action_refresh:
			startLoading();
			break;
		// A new content page is appended at the end and shown at once. Its folder is the uuid
		// folder under the storage dir used by LoadTask and SaveTask. mChanged is set so leaving
		// prompts for a save. With three pages after the add, the pager moves to index 2 and the
		// indicator is formatted with 3 and 3.
		case R.id.action_add:
			ContentPageLayout contentPage = (ContentPageLayout) inflater
					.inflate(R.layout.edit_template_1, null, false);
			contentPage.mActionAddImage
					.setOnClickListener(new CreateCoursewareAddImageModeListener(this));
			contentPage.mActionAddAudio.setOnClickListener(this);
			contentPage.mActionAddVideo.setOnClickListener(this);
			contentPage.mPage.folder = JsonUtils.getStorageDir(
					EditCoursewareActivity.this, 3).getAbsolutePath()
					+ File.separator + uuid;
			contentPage.mChanged = true;
			pages.add(contentPage);
			pageAdapter.notifyDataSetChanged();
			int pageCount = pages.size();
			pager.setCurrentItem(pageCount - 1);
			pageIndicator.setText(String.format(pageNumberFormat, pageCount,
					pageCount));
			break;
		// Ignored while the courseware is still loading. courseware.pages is rebuilt from the
		// layouts in display order, so additions, deletions and edits all reach SaveTask.
		case R.id.action_save:
			if (courseware == null) {
				break;
			}
			courseware.pages.clear();
			for (PageLayout pageLayout : pages) {
				courseware.pages.add(pageLayout.getPage());
			}
			// cancel(true) only flags the old task and interrupts its thread. Its onCancelled runs
			// instead of onPostExecute.
			if (saveTask != null && !saveTask.isCancelled()) {
				saveTask.cancel(true);
			}
			saveTask = new SaveTask(EditCoursewareActivity.this, courseware,
					SAVE_MODE_SAVE, false);
			saveTask.execute();
			break;
		// Template 0 is the cover and cannot be deleted. Other pages are removed only after
		// DeleteCurrentPageActivity returns RESULT_OK.
		case R.id.action_delete:
			if (currentPage >= 0 && currentPage < pages.size()) {
				int template = pages.get(currentPage).mTemplate;
				if (template == 0) {
					Toast.makeText(EditCoursewareActivity.this,
							R.string.cannot_delete_cover_page,
							Toast.LENGTH_SHORT).show();
				} else {
					Intent deleteIntent = new Intent(Intent.ACTION_VIEW);
					deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
					deleteIntent.setClass(EditCoursewareActivity.this,
							DeleteCurrentPageActivity.class);
					startActivityForResult(deleteIntent, REQUEST_DELETE_PAGE);
				}
			}
			break;
		case R.id.action_previous:
			// Stays within 0..size-1 and shows a toast at either end rather than moving.
			int previousPage = currentPage - 1;
			if (previousPage >= 0) {
				pager.setCurrentItem(previousPage);
			} else {
				Toast.makeText(EditCoursewareActivity.this,
						R.string.first_page, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.action_next:
			int nextPage = currentPage + 1;
			if (nextPage < pages.size()) {
				pager.setCurrentItem(nextPage);
			} else {
				Toast.makeText(EditCoursewareActivity.this, R.string.last_page,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.action_sync:
			if (courseware == null) {
				break;
			}
			courseware.pages.clear();
			for (PageLayout pageLayout : pages) {
				courseware.pages.add(pageLayout.getPage());
			}
			if (saveTask != null && !saveTask.isCancelled()) {
				saveTask.cancel(true);
			}
			saveTask = new SaveTask(EditCoursewareActivity.this, courseware,
					SAVE_MODE_SYNC, false);
			saveTask.execute();
			break;
		case R.id.action_preview:
			if (courseware == null) {
				break;
			}
			courseware.pages.clear();
			for (PageLayout pageLayout : pages) {
				courseware.pages.add(pageLayout.getPage());
			}
			if (saveTask != null && !saveTask.isCancelled()) {
				saveTask.cancel(true);
			}
			saveTask = new SaveTask(EditCoursewareActivity.this, courseware,
					SAVE_MODE_PREVIEW, false);
			saveTask.execute();
			break;
		case R.id.action_add_image:
			Intent addImageIntent = new Intent(Intent.ACTION_VIEW);
			addImageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			addImageIntent.setClass(EditCoursewareActivity.this, ChooseImageActivity.class);
			startActivityForResult(addImageIntent, REQUEST_ADD_IMAGE);
			break;
		case R.id.action_add_audio:
			Intent addAudioIntent = new Intent(Intent.ACTION_VIEW);
			addAudioIntent.addCategory(Intent.CATEGORY_DEFAULT);
			addAudioIntent.setClass(EditCoursewareActivity.this, ChooseAudioActivity.class);
			startActivityForResult(addAudioIntent, REQUEST_ADD_AUDIO);
			break;
		case R.id.action_add_video:
			Intent addVideoIntent = new Intent(Intent.ACTION_VIEW);
			addVideoIntent.addCategory(Intent.CATEGORY_DEFAULT);
			addVideoIntent.setClass(EditCoursewareActivity.this, ChooseVideoActivity.class);
			startActivityForResult(addVideoIntent, REQUEST_ADD_VIDEO);
			break;
		// Removes the queued download for storePath and resets the record to the not-loaded state
		// with retryCount 0. updateDownloadUi then redraws the card from getDetailCount.
		case R.id.action_delete_download:
			if (courseware != null) {
				downloader.deleteTask(courseware.storePath);
				courseware.detailLoaded = false;
				if (courseware.detail != null) {
					courseware.detail.retryCount = 0;
				}
				updateDownloadUi();
			}
			break;
		case R.id.action_pause_resume:
			if (courseware != null) {
				// The cases match updateDownloadUi: 1 is drawn as downloading and is paused here,
				// and 2 is drawn as paused and is queued again. Any other count does nothing. The
				// retryCount values written here (2 for paused, 1 for running) are the ones
				// LoadTask compares.
				switch (courseware.getDetailCount()) {
				case 1:
					downloader.pauseTask(courseware.storePath);
					courseware.detailLoaded = true;
					if (courseware.detail != null) {
						courseware.detail.retryCount = 2;
					}
					updateDownloadUi();
					break;
				case 2:
					// The value passed to addDownload in the extension slot is the file name taken
					// from storePath, the same call DownloadTask makes.
					String extension = JsonUtils.getFileName(courseware.storePath);
					if (downloader.addDownload(courseware.cover, 4,
							courseware.name, 3,
							extension, courseware.storePath,
							courseware.size, courseware.md5)) {
						// The state changes only when addDownload reports success, so a refused
						// resume leaves the card as it was.
						courseware.detailLoaded = true;
						if (courseware.detail != null) {
							courseware.detail.retryCount = 1;
						}
						updateDownloadUi();
					}
					break;
				}
			}
			break;
		}
	}

	/**
	 * Each branch needs RESULT_OK and a currentPage inside the list, so an empty list or a stale
	 * index is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_DELETE_PAGE:
			if (resultCode == RESULT_OK && currentPage >= 0
					&& currentPage < pages.size()) {
				// The cover is kept even after a confirmed delete. mPage.save is called on the
				// page before it leaves the list, and hasChanges is set because the removal has no
				// layout left to carry mChanged.
				PageLayout oldPage = pages.get(currentPage);
				if (oldPage.mTemplate != 0) {
					oldPage.mPage.save(EditCoursewareActivity.this);
					pages.remove(currentPage);
					hasChanges = true;
					pageAdapter.notifyDataSetChanged();
					// The indicator is rebuilt from the unchanged currentPage and the reduced
					// size.
					pageIndicator.setText(String.format(pageNumberFormat,
							currentPage + 1, pages.size()));
				}
			}
			break;
		case REQUEST_ADD_IMAGE:
			if (resultCode == RESULT_OK && currentPage >= 0
					&& currentPage < pages.size()) {
				PageLayout page = pages.get(currentPage);
				if (data != null && page != null) {
					Image files = data.getParcelableExtra("key_files");
					// Only the first selected path is used. http paths are shown directly. Local
					// paths are converted through Scheme.FILE.wrap for display, while the raw path is
					// passed as the second argument.
					String filePath = files.paths.get(0);
					if (filePath != null) {
						if (filePath.startsWith("http")) {
							// For an http path, the display path and the stored path are the same
							// string.
							page.displayImage(filePath, filePath);
						} else {
							filePath = com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(filePath);
							page.displayImage(filePath, files.paths.get(0));
						}
					}
					// Marks the image cache for clearing on destroy and flags the page so leaving
					// prompts for a save.
					imagesChanged = true;
					page.mChanged = true;
				}
			}
			break;
		case REQUEST_REPLACE_IMAGE:
			if (resultCode == RESULT_OK && currentPage >= 0
					&& currentPage < pages.size()) {
				// The cast requires the current page to be a ContentPageLayout; on a cover page it
				// throws ClassCastException.
				ContentPageLayout page = (ContentPageLayout) pages
						.get(currentPage);
				if (data != null && page != null) {
					Image files = data.getParcelableExtra("key_files");
					page.updateImages(files.paths);
					imagesChanged = true;
					page.mChanged = true;
				}
			}
			break;
		case REQUEST_ADD_AUDIO:
			if (resultCode == RESULT_OK && currentPage >= 0
					&& currentPage < pages.size()) {
				PageLayout page = pages.get(currentPage);
				if (data != null && page != null) {
					// Both the content uri and the file path come from the chooser's extras and
					// are handed to the page together.
					page.addAudio(data.getStringExtra("key_uri"),
							data.getStringExtra("key_path"));
					page.mChanged = true;
				}
			}
			break;
		case REQUEST_ADD_VIDEO:
			if (resultCode == RESULT_OK && currentPage >= 0
					&& currentPage < pages.size()) {
				PageLayout page = pages.get(currentPage);
				if (data != null && page != null) {
					page.addVideo(data.getStringExtra("key_uri"),
							data.getStringExtra("key_path"));
					page.mChanged = true;
				}
			}
			break;
		case REQUEST_EXIT:
			// RESULT_OK saves and finishes once the save succeeds. Any other result, or a
			// courseware still loading, discards the edits and finishes at once.
			if (resultCode == RESULT_OK && courseware != null) {
				courseware.pages.clear();
				for (PageLayout pageLayout : pages) {
					courseware.pages.add(pageLayout.getPage());
				}
				if (saveTask != null && !saveTask.isCancelled()) {
					saveTask.cancel(true);
				}
				// finishOnSave is true, so SaveTask closes the screen only from a successful
				// onPostExecute. On failure the editor stays open and shows
				// courseware_save_failed.
				saveTask = new SaveTask(EditCoursewareActivity.this, courseware,
						SAVE_MODE_SAVE, true);
				saveTask.execute();
			} else {
				// A cancelled prompt ends up here too, so the soft keyboard is hidden before the
				// screen closes without saving.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = this.getCurrentFocus();
				if (imm != null && view != null) {
					IBinder binder = view.getWindowToken();
					if (binder != null) {
						imm.hideSoftInputFromWindow(binder, 0);
					}
				}
				finish();
			}
			break;
		}
	}

	/**
	 * Required by ViewPager.OnPageChangeListener; scroll state is not tracked.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	/**
	 * The only place currentPage changes, so every action that works on the current page depends
	 * on this callback having run.
	 */
	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		pageIndicator.setText(String.format(pageNumberFormat, currentPage + 1,
				pages.size()));
	}

	/**
	 * Before the courseware loads, toggles are dropped. Afterwards the value, 1 or 0, is written
	 * by SaveTask as c_share and sent as key_share on sync.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (courseware != null) {
			courseware.share = isChecked ? 1 : 0;
		}
	}

	/********************************************
	 * 启动任务
	 *******************************************/

	/**
	 * 启动加载任务
	 */
	private final void startLoading() {
		// Cancelling a running load first means only the newest LoadTask's onPostExecute builds
		// pages or finishes the screen.
		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
		}
		loadTask = new LoadTask(EditCoursewareActivity.this);
		loadTask.execute();
	}

	/********************************************
	 * 业务处理
	 ********************************************/

	/**
	 * 处理课件详情应答
	 */
	private final void handleResponse(Bundle data) {
		// The bundle carries key_received_data as a status and body pair, plus key_flag and
		// key_auto_load. A reply counts as a success only with status "200", valid JSON, code 1
		// and a parsable "slide" object. Code 0, any other code, or a parse error leaves isSuccess
		// false.
		boolean isSuccess = false;
		boolean mustRedownload = false;
		boolean loadAfterFetch = false;
		if (data != null) {
			boolean isUpdate = data.getBoolean("key_flag");
			loadAfterFetch = data.getBoolean("key_auto_load");
			String receivedData[] = data.getStringArray("key_received_data");
			if (receivedData[0].equals("200")) {
				if (JsonUtils.isValidJson(receivedData[1])) {
					try {
						JSONObject dataObject = new JSONObject(receivedData[1]);
						switch (dataObject.getInt("code")) {
						case 0:
							isSuccess = false;
							break;
						case 1:
							if (dataObject.has("slide")) {
								Courseware courseware = Courseware
										.fromJson(dataObject
												.getJSONObject("slide"));
								if (courseware != null) {
									// When the screen was opened by server id only, the uuid is
									// taken from the reply, so later folder and zip names use it.
									if (uuid == null) {
										uuid = courseware.uuid;
									}
									long timestamp = TimeUtils.currentTimeMillis();
									// For an update the existing row, matched by the server id
									// from the intent, gets every field from the reply plus a
									// fresh c_check_time, which resets the staleness check in
									// LoadTask.
									if (isUpdate) {
										ContentValues cv = new ContentValues();
										cv.put("c_server_id",
												courseware.courseId);
										cv.put("c_uuid",
												courseware.uuid);
										cv.put("c_title",
												courseware.name);
										cv.put("c_tag",
												courseware.tag);
										cv.put("c_category",
												courseware
														.toTopCategoriesJson());
										cv.put("c_second_category",
												courseware
														.toSecondCategoriesJson());
										cv.put("c_type",
												courseware.type);
										cv.put("c_cover",
												courseware.cover);
										cv.put("c_abstract",
												courseware.abstraction);
										cv.put("c_share",
												courseware.share);
										cv.put("c_author",
												courseware.teacherName);
										cv.put("c_author_id",
												courseware.teacherId);
										cv.put("c_create_time",
												courseware.createTime);
										cv.put("c_sync_time",
												courseware.syncTime);
										cv.put("c_size",
												courseware.size);
										cv.put("c_url",
												courseware.storePath);
										cv.put("c_md5",
												courseware.md5);
										cv.put("c_collected",
												courseware.collected);
										cv.put("c_check_time",
												timestamp);
										contentResolver
												.update(TeacherDbContract.Courseware.CONTENT_URI,
														cv,
														"c_server_id=?",
														new String[] { serverId });
										// this.courseware still holds the previously loaded copy,
										// because the field is replaced only after this
										// comparison. A download is forced if the old md5 is
										// missing or differs, or if a record exists with priority
										// below 100. A record at 60 forces a redownload.
										Download download = coursewareDb
												.getTask(this.courseware.storePath);
										if (this.courseware.md5 == null
												|| !courseware.md5
														.equals(this.courseware.md5)
												|| (download != null && download.priority < 100)) {
											mustRedownload = true;
										}
									} else {
										// An insert means no local copy was known, so a download
										// is always required.
										ContentValues cv = new ContentValues();
										cv.put("c_server_id",
												courseware.courseId);
										cv.put("c_uuid",
												courseware.uuid);
										cv.put("c_title",
												courseware.name);
										cv.put("c_tag",
												courseware.tag);
										cv.put("c_category",
												courseware
														.toTopCategoriesJson());
										cv.put("c_second_category",
												courseware
														.toSecondCategoriesJson());
										cv.put("c_type",
												courseware.type);
										cv.put("c_cover",
												courseware.cover);
										cv.put("c_abstract",
												courseware.abstraction);
										cv.put("c_share",
												courseware.share);
										cv.put("c_author",
												courseware.teacherName);
										cv.put("c_author_id",
												courseware.teacherId);
										cv.put("c_create_time",
												courseware.createTime);
										cv.put("c_sync_time",
												courseware.syncTime);
										cv.put("c_size",
												courseware.size);
										cv.put("c_url",
												courseware.storePath);
										cv.put("c_md5",
												courseware.md5);
										cv.put("c_collected",
												courseware.collected);
										cv.put("c_check_time",
												timestamp);
										contentResolver
												.insert(TeacherDbContract.Courseware.CONTENT_URI,
														cv);
										mustRedownload = true;
									}
									this.courseware = courseware;
									isSuccess = true;
								} else {
									isSuccess = false;
								}
							} else {
								isSuccess = false;
							}
							break;
						}
					} catch (JSONException e) {
						Log.e("rk", "can not parse courseware: " + e.getMessage());
						isSuccess = false;
					}
				} else {
					isSuccess = false;
				}
			}
		}

		// On success, an auto-load request or a needed redownload starts a fresh download.
		// Otherwise startLoading unpacks the archive already on disk. On failure the empty view
		// appears, and its refresh button calls startLoading again.
		if (isSuccess)  {
			if (loadAfterFetch) {
				startDownload(true);
			} else if (mustRedownload) {
				startDownload(true);
			} else {
				startLoading();
			}
		} else if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 启动下载任务
	 */
	private final void startDownload(boolean forceRedownload) {
		// Requires courseware to be set. The download card is filled with cover, title, formatted
		// size and author before any older DownloadTask is replaced. forceRedownload also deletes
		// the stored zip.
		Log.e("rk", "downloading: " + courseware.storePath);
		if (downloadView != null && downloadView.getVisibility() != View.VISIBLE) {
			downloadView.setVisibility(View.VISIBLE);
		}
		if (courseware.cover != null) {
			imageLoader.displayImage(courseware.cover, coverView);
		}
		titleView.setText(courseware.name);
		sizeView.setText(JsonUtils.formatFileSize(courseware.size));
		authorView.setText(courseware.teacherName);
		if (downloadTask != null && !downloadTask.isCancelled()) {
			downloadTask.cancel(true);
		}
		downloadTask = new DownloadTask(EditCoursewareActivity.this, uuid,
				forceRedownload);
		downloadTask.execute();
	}

	/**
	 * 刷新下载状态
	 */
	private final void refreshDownloadState() {
		// A record for storePath marks the details as loaded and becomes courseware.detail. With
		// no record, detailLoaded is cleared and courseware.detail keeps its old value.
		if (courseware != null) {
			Download download = coursewareDb.getTask(courseware.storePath);
			if (download == null) {
				courseware.detailLoaded = false;
				download = new Download();
			} else {
				courseware.detailLoaded = true;
				courseware.detail = download;
			}
		}
		updateDownloadUi();
	}

	/**
	 * 更新下载UI状态
	 */
	private final void updateDownloadUi() {
		// With no courseware the count is 0, so the card shows the download state at 0 percent.
		int count = courseware == null ? 0 : courseware.getDetailCount();
		switch (count) {
		case 0:
			if (downloadView != null
					&& downloadView.getVisibility() != View.VISIBLE) {
				downloadView.setVisibility(View.VISIBLE);
			}
			pauseResumeButton
					.setImageResource(R.drawable.ic_action_continue);
			statusView.setText(R.string.download);
			// The percentage is detail.priority, or 0 when there is no detail. The same number
			// goes to the text and the progress bar, so a priority of 45 shows 45 and sets
			// progress to 45.
			int percentage = courseware == null || courseware.detail == null ? 0
					: courseware.detail.priority;
			percentageView.setText(String.format(percentageFormat,
					percentage));
			progressBar.setProgress(percentage);
			break;
		case 1:
			if (downloadView != null
					&& downloadView.getVisibility() != View.VISIBLE) {
				downloadView.setVisibility(View.VISIBLE);
			}
			pauseResumeButton
					.setImageResource(R.drawable.ic_action_pause);
			statusView.setText(R.string.downloading);
			percentage = courseware.detail == null ? 0
					: courseware.detail.priority;
			percentageView.setText(String.format(percentageFormat,
					percentage));
			progressBar.setProgress(percentage);
			break;
		case 2:
			if (downloadView != null
					&& downloadView.getVisibility() != View.VISIBLE) {
				downloadView.setVisibility(View.VISIBLE);
			}
			pauseResumeButton
					.setImageResource(R.drawable.ic_action_continue);
			statusView.setText(R.string.pause);
			percentage = courseware.detail == null ? 0
					: courseware.detail.priority;
			percentageView.setText(String.format(percentageFormat,
					percentage));
			progressBar.setProgress(percentage);
			break;
		// Count 3 hides the card. Counts outside 0 to 3 leave the view unchanged.
		case 3:
			if (downloadView != null
					&& downloadView.getVisibility() != View.GONE) {
				downloadView.setVisibility(View.GONE);
			}
			break;
		}
	}

	/********************************************
	 * 内部类
	 ********************************************/

	/**
	 * 数据加载任务
	 */
	final class LoadTask extends AsyncTask<Void, Void, Integer> {
		/* 完成状态 */
		private static final int STATE_IDLE = 0x00; // 初始化
		/**
		 * doInBackground returns one of these and onPostExecute acts on it. IDLE closes the
		 * screen, LOCAL waits for the service reply that reaches handleResponse, REMOTE starts a
		 * download, and LOADED builds the page layouts.
		 */
		private static final int STATE_LOADED = 0x01; // 本地加载
		private static final int STATE_LOCAL = 0x02; // 网络拉取
		private static final int STATE_REMOTE = 0x03; // 网络下载

		/* 入参 */
		private final Context context;

		public LoadTask(Context context) {
			this.context = context;
		}

		/**
		 * Runs on the UI thread before the work starts. It shows the loading view, inflating the
		 * stub on the first run, and hides the empty view from an earlier failure.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (loadingView != null) {
				if (loadingView.getVisibility() != View.VISIBLE) {
					loadingView.setVisibility(View.VISIBLE);
				}
			} else if (loadingStub != null) {
				loadingView = (LinearLayout) loadingStub.inflate();
			}
			if (emptyView != null && emptyView.getVisibility() != View.GONE) {
				emptyView.setVisibility(View.GONE);
			}
		}

		/**
		 * The lookup is by uuid when one was passed, otherwise by server id. With no local row,
		 * the detail is requested. A download record whose retryCount is not 3 restarts the
		 * download. A row older than AppState.CHECK_INTERVAL_MS is refreshed from the server.
		 * Otherwise the local archive is unpacked and loaded.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			int result = STATE_IDLE;
			long timeMillis = TimeUtils.currentTimeMillis();
			// When a uuid was passed, the row is only used for metadata. Neither the download
			// record nor the row age is checked, and the archive is unpacked directly.
			if (uuid != null) {
				Cursor cursor = context.getContentResolver().query(TeacherDbContract.Courseware.CONTENT_URI,
						TeacherDbContract.Courseware.DEFAULT_PROJECTION,
						"c_uuid=?",
						new String[] { uuid }, null);
				if (cursor != null) {
					if (cursor.moveToNext()) {
						courseware = Courseware
								.fromCursor(cursor);
					}
					cursor.close();
				}
				result = unzipAndLoad();
			} else {
				if (serverId != null) {
					Cursor cursor = context.getContentResolver().query(TeacherDbContract.Courseware.CONTENT_URI,
							TeacherDbContract.Courseware.DEFAULT_PROJECTION,
							"c_server_id=?",
							new String[] { serverId }, null);
					if (cursor != null) {
						if (cursor.moveToNext()) {
							courseware = Courseware
									.fromCursor(cursor);
						}
						cursor.close();
					}
				}
				// With no local row the details are requested with the token from default
				// preferences, and the result arrives through message 118 with request code 410.
				if (courseware == null) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					String token = prefs.getString("key_user_token", null);
					Map<String, Object> paramsMap = new HashMap<String, Object>();
					paramsMap.put("token", token);
					paramsMap.put("id", serverId);
					sendBundle(Requests.CoursewareDetailRequest.create(
							false, true, paramsMap));
					result = STATE_LOCAL;
				} else {
					Download download = coursewareDb
							.getTask(courseware.storePath);
					// Fills uuid from the row so unzipAndLoad and DownloadTask can name the folder
					// and the zip.
					if (uuid == null) {
						uuid = courseware.uuid;
					}
					// The values this class writes to retryCount are 0, 1 and 2, and any record
					// not at 3 sends the task to STATE_REMOTE.
					if (download != null && download.retryCount != 3) {
						result = STATE_REMOTE;
					} else if (timeMillis - courseware.timestamp > AppState.CHECK_INTERVAL_MS) {
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(context);
						String token = prefs.getString("key_user_token", null);
						Map<String, Object> paramsMap = new HashMap<String, Object>();
						paramsMap.put("token", token);
						paramsMap.put("id", serverId);
						sendBundle(Requests.CoursewareDetailRequest.create(true, false,
								paramsMap));
						result = STATE_LOCAL;
					} else {
						result = unzipAndLoad();
					}
				}
			}
			return result;
		}

		/**
		 * Runs on the UI thread, so the loaded courseware is turned into views here and not in
		 * doInBackground.
		 */
		@Override
		protected void onPostExecute(Integer result) {

			if (loadingView != null
					&& loadingView.getVisibility() != View.GONE) {
				loadingView.setVisibility(View.GONE);
			}

			switch (result) {
			case STATE_IDLE:
				Toast.makeText(context, R.string.courseware_not_found,
						Toast.LENGTH_SHORT).show();
				// IDLE also covers an archive that could not be loaded and a detail request that
				// could not be sent, so the screen closes with courseware_not_found.
				finish();
				break;
			case STATE_LOCAL:
				break;
			case STATE_REMOTE:
				startDownload(false);
				break;
			case STATE_LOADED:
				// pageCount counts every Page, including templates that get no layout, and it is
				// the count used for the indicator total.
				int pageCount = courseware.pages.size();
				for (int i = 0; i < pageCount; i++) {
					Page page = courseware.pages.get(i);
					// Every loaded page gets order 1 before its layout is built. Only template 0,
					// the cover, and template 1, the content page, get a layout, and pages with
					// any other template are skipped.
					page.order = 1;
					if (page.template == 0) {
						// 加载封面页
						CoverPageLayout coverPage = (CoverPageLayout) inflater
								.inflate(R.layout.edit_template_0, null, false);
						// The cover's add-image button is routed to the activity's onClick, while
						// content pages use a separate listener.
						coverPage.mActionAddImage
								.setOnClickListener(EditCoursewareActivity.this);
						coverPage.initPage(page);
						pages.add(coverPage);
					} else if (page.template == 1) {
						// 加载内容页
						ContentPageLayout contentPage = (ContentPageLayout) inflater
								.inflate(R.layout.edit_template_1, null, false);
						contentPage.mActionAddImage
								.setOnClickListener(new CreateCoursewareAddImageModeListener(EditCoursewareActivity.this));
						contentPage.mActionAddAudio
								.setOnClickListener(EditCoursewareActivity.this);
						contentPage.mActionAddVideo
								.setOnClickListener(EditCoursewareActivity.this);
						contentPage.initPage(page);
						pages.add(contentPage);
					}
				}
				if (pageCount > 0 && pageAdapter != null) {
					pageAdapter.notifyDataSetChanged();
				}
				// The pager is reset to the first page, and the indicator is formatted with
				// currentPage+1 and pageCount.
				pager.setCurrentItem(0);
				pageIndicator.setText(String.format(pageNumberFormat,
						currentPage + 1, pageCount));
				break;
			}
		}

		/**
		 * Only hides the loading view. No pages are built and the screen stays open.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (loadingView != null
					&& loadingView.getVisibility() != View.GONE) {
				loadingView.setVisibility(View.GONE);
			}
		}

		/**
		 * Canonical paths resolve ".." segments and symbolic links before the comparison. An entry
		 * is accepted only if it is baseDir itself or lies under baseDir plus a separator. The
		 * separator stops a sibling such as /a/bc from matching base /a/b. A rejected name throws
		 * ZipException, which unzipAndLoad handles by deleting the zip.
		 */
		private File resolveEntry(File baseDir, String name) throws IOException {
			File target = new File(baseDir, name);
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			if (!targetPath.equals(basePath)
					&& !targetPath.startsWith(basePath + File.separator)) {
				throw new ZipException("invalid zip entry: " + name);
			}
			return target;
		}

		/**
		 * An existing uuid folder counts as already unpacked and is read as it is. A missing
		 * folder, or a plain file at that path, triggers extraction from uuid.zip. If extraction
		 * cannot happen, a single detail request may be sent instead; if none is sent, the result
		 * stays STATE_IDLE.
		 */
		private final int unzipAndLoad() {
			int result = STATE_IDLE;
			if (retryCount < 2) {
				retryCount++;
				File storeDir = JsonUtils.getStorageDir(context, 3);
				File uuidDir = new File(storeDir, uuid);
				boolean unzip = false;
				if (uuidDir.exists()) {
					if (!uuidDir.isDirectory()) {
						JsonUtils.deleteFile(uuidDir);
						unzip = true;
					}
				} else {
					uuidDir.mkdir();
					unzip = true;
				}
				if (unzip) {
					File sourceZip = new File(storeDir, uuid + ".zip");
					// A missing zip leaves unzip true, which leads to the detail request below.
					if (!sourceZip.exists()) {
						unzip = true;
					} else if (!sourceZip.isFile()) {
						JsonUtils.deleteDirectory(sourceZip);
						unzip = true;
					} else {
						ZipFile zipFile = null;
						ZipEntry entry = null;
						BufferedOutputStream bos = null;
						BufferedInputStream bis = null;
						try {
							zipFile = new ZipFile(sourceZip);
							Enumeration<? extends ZipEntry> zipEntries = zipFile
									.entries();
							while (zipEntries.hasMoreElements()) {
								entry = zipEntries.nextElement();
								// Entry names are resolved against storeDir, not uuidDir, so the
								// pages file lands in uuidDir only if the archive's entries begin
								// with the uuid folder.
								if (entry.isDirectory()) {
									File newDir = resolveEntry(storeDir,
											entry.getName());
									newDir.mkdirs();
									continue;
								} else {
									// Each file entry is copied in 8 KiB chunks until read returns
									// -1.
									byte[] buffer = new byte[8 * 1024];
									int bytesRead = 0;
									bis = new BufferedInputStream(
											zipFile.getInputStream(entry));
									File newFile = resolveEntry(storeDir,
											entry.getName());
									bos = new BufferedOutputStream(
											new FileOutputStream(newFile));
									while ((bytesRead = bis.read(buffer)) >= 0) {
										bos.write(buffer, 0, bytesRead);
									}
									bos.flush();
									bos.close();
									// Nulling each stream after close keeps the finally block from
									// closing it a second time.
									bos = null;
									bis.close();
									bis = null;
								}
							}
							zipFile.close();
							// unzip false here means every entry was written, and the code goes on
							// to read the pages file.
							unzip = false;
						} catch (ZipException e) {
							// The damaged or rejected zip is deleted, so a later attempt cannot
							// read the same archive again.
							unzip = true;
							sourceZip.delete();
							Log.e("rk", "[1]zip extract error: " + e.getMessage());
						} catch (IOException e) {
							unzip = true;
							sourceZip.delete();
							Log.e("rk", "[2]zip extract error: " + e.getMessage());
						} finally {
							if (bos != null) {
								try {
									bos.close();
								} catch (IOException e) {
								}
							}
							if (bis != null) {
								try {
									bis.close();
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
				// The detail request needs a server id, a logged-in account and no earlier
				// request. It uses the account token, not the preferences token used in
				// doInBackground. When it is not sent, the result stays STATE_IDLE and
				// onPostExecute closes the screen.
				if (unzip) {
					if (serverId != null) {
						if (!tokenRequested) {
							tokenRequested = true;
							UserAccount account = RedKangaroo.getInstance()
									.getCurrentUser();
							if (account != null) {
								String token = account.token;
								Map<String, Object> paramsMap = new HashMap<String, Object>();
								paramsMap.put("token", token);
								paramsMap.put("id", serverId);
								sendBundle(Requests.CoursewareDetailRequest.create(
										courseware != null, true, paramsMap));
								result = STATE_LOCAL;
							}
						}
					}
				} else {
					// The pages file is read line by line and the lines are joined without
					// separators. Read errors are swallowed, so the JSON check below decides
					// whether the text is used.
					File pagesFile = new File(uuidDir, "pages");
					if (pagesFile.exists() && pagesFile.isFile()) {
						BufferedReader reader = null;
						StringBuffer buffer = new StringBuffer();
						try {
							reader = new BufferedReader(new FileReader(pagesFile));
							String line = null;
							while ((line = reader.readLine()) != null) {
								buffer.append(line);
							}
						} catch (Exception e) {
						} finally {
							if (reader != null) {
								try {
									reader.close();
								} catch (IOException e) {
								}
							}
						}
						String json = buffer.toString();
						if (JsonUtils.isValidJson(json)) {
							Courseware newCourseware = Courseware.fromDefinition(
									uuidDir.getAbsolutePath(), json);
							if (newCourseware != null) {
								// Without a database row, the parsed courseware is used whole,
								// with the uuid and server id set. With a row, only its pages are
								// replaced and the stored metadata stays.
								if (courseware == null) {
									courseware = newCourseware;
									courseware.uuid = uuid;
									courseware.courseId = serverId;
								} else {
									courseware.pages.clear();
									courseware.pages.addAll(newCourseware.pages);
								}
							}
							if (courseware != null) {
								result = STATE_LOADED;
							} else {
								// An unusable definition removes uuidDir, so the next attempt
								// extracts the archive again.
								if (uuidDir.exists()) {
									JsonUtils.deleteDirectory(uuidDir);
								}
							}
						} else {
							if (uuidDir.exists()) {
								JsonUtils.deleteDirectory(uuidDir);
							}
						}
					} else {
						if (uuidDir.exists()) {
							JsonUtils.deleteDirectory(uuidDir);
						}
					}
				}
			}
			return result;
		}
	}

	/**
	 * Saves on a background thread with the save, sync and preview buttons disabled. It writes the
	 * pages definition, copies media into the uuid folder, deletes files the save no longer uses,
	 * and inserts or updates the content-provider row.
	 */
	private final class SaveTask extends AsyncTask<Void, Void, Boolean> {
		private final Context context;
		private final Courseware courseware;
		private final int saveMode;
		/**
		 * Sum of plain-file sizes in outputDir after the save; onPostExecute compares it with a
		 * size limit.
		 */
		private long totalSize;
		/**
		 * When true, a successful save closes the editor instead of clearing the change flags.
		 */
		private boolean finishOnSave;

		public SaveTask(Context context, Courseware courseware, int saveMode,
				boolean finishOnSave) {
			this.context = context;
			// Holds the activity's own Courseware object, so a new owner, new uuid and copied
			// media paths set here are seen by the activity afterwards.
			this.courseware = courseware;
			this.saveMode = saveMode;
			this.finishOnSave = finishOnSave;
		}

		/**
		 * Shows the saving view, inflating it on the first save, and disables the three buttons
		 * until onPostExecute or onCancelled re-enables them.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (savingView != null) {
				if (savingView.getVisibility() != View.VISIBLE) {
					savingView.setVisibility(View.VISIBLE);
				}
			} else if (savingStub != null) {
				savingView = (LinearLayout) savingStub.inflate();
			}
			if (saveButton != null && saveButton.isEnabled()) {
				saveButton.setEnabled(false);
			}
			if (syncButton != null && syncButton.isEnabled()) {
				syncButton.setEnabled(false);
			}
			if (previewButton != null && previewButton.isEnabled()) {
				previewButton.setEnabled(false);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess = false;
			boolean isOwner = false;
			// When the account's id differs from teacherId, the courseware is re-owned. It
			// gets the account's id and nickname, a fresh 32-character uuid with the dashes
			// stripped, and courseId "-1". It is then written to a new directory, and isOwner
			// forces every local media file to be copied again.
			if (RedKangaroo.getInstance().getCurrentUser() != null)  {
				if (!courseware.teacherId.equals(RedKangaroo.getInstance().getCurrentUser().userId)) {	// 如果当前用户的ID和作者ID不一样，说明不是自己编写的课件，那么随机产生UUID
					isOwner = true;
					courseware.teacherId = String.valueOf(RedKangaroo.getInstance().getCurrentUser().userId);
					courseware.teacherName = RedKangaroo.getInstance().getCurrentUser().nickname;
					courseware.uuid = UUID.randomUUID().toString().replaceAll("-", "");
					courseware.courseId = "-1";
				}
			}
			// outputDir uses the uuid after any change of ownership above, so a re-owned
			// courseware goes to a new folder.
			File outputDir = new File(JsonUtils.getStorageDir(context, 3),
					courseware.uuid);
			JsonUtils.ensureDirectory(outputDir);
			// Collects the absolute path of every file this save keeps. After a successful write,
			// any other plain file in outputDir is deleted.
			HashSet<String> files = new HashSet<String>();
			File pages = new File(outputDir, "pages");
			files.add(pages.getAbsolutePath());
			// The pages definition is always deleted and rewritten. If toJson returns null,
			// nothing is written and the save reports failure.
			if (pages.exists()) {
				if (pages.isFile()) {
					JsonUtils.deleteFile(pages);
				} else {
					JsonUtils.deleteDirectory(pages);
				}
			}
			String json = courseware.toJson(context);
			if (json != null) {
				BufferedWriter writer = null;
				try {
					pages.createNewFile();
					writer = new BufferedWriter(new FileWriter(pages));
					writer.write(json);
					writer.flush();
					for (Page page : courseware.pages) {
						switch (page.template) {
						case 0:
							// The cover page supplies the courseware name and second-level
							// categories, replacing the previous categories.
							courseware.name = page.title;
							courseware.secondCategories.clear();
							courseware.secondCategories.addAll(page.categories);
							if (page.images != null && page.images.size() > 0) {
								String cover = page.images.get(0);
								if (!cover.startsWith("http")) {
									// A local cover is stored as the page uuid plus the source
									// extension. Page uuid "abc" with source "x.png" becomes
									// abc.png in outputDir.
									cover = page.uuid + JsonUtils.getExtension(cover);
									File coverFile = new File(outputDir, cover);
									files.add(coverFile.getAbsolutePath());
									// The cover is copied only when the page has a new local image
									// or the courseware has just been re-owned.
									if (page.localImage || isOwner) {
										if (coverFile.exists()) {
											if (coverFile.isFile()) {
												JsonUtils.deleteFile(coverFile);
											} else {
												JsonUtils.deleteDirectory(coverFile);
											}
										}
										File coverSource = new File(
												page.images.get(0));
										if (coverSource.exists()
												&& coverSource.isFile()) {
											JsonUtils.copyFile(coverSource,
													coverFile);
											String coverBackup = coverFile
													.getAbsolutePath();
											// A bounds-only decode reads the height without
											// allocating pixels. The sample size is height divided
											// by 200, at least 1: 1000 pixels gives 5, and 150
											// gives 0, which becomes 1.
											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inJustDecodeBounds = true;
											Bitmap originalBackup = BitmapFactory
													.decodeFile(coverBackup,
															options);
											options.inJustDecodeBounds = false;
											int scale = options.outHeight / 200;
											if (scale <= 0) {
												scale = 1;
											}
											options.inSampleSize = scale;
											Bitmap resizedCoverBackup = BitmapFactory
													.decodeFile(coverBackup,
															options);
											FileOutputStream os = null;
											try {
												String ext = JsonUtils
														.getExtension(coverBackup);
												// Only .jpg, .jpeg and .png copies are re-encoded at
												// quality 100 over the copied file; other extensions
												// keep the full-size copy.
												if (ext.equalsIgnoreCase(".Jpg")
														|| ext.equalsIgnoreCase(".Jpeg")) {
													os = new FileOutputStream(
															coverFile);
													if (resizedCoverBackup
															.compress(
																	Bitmap.CompressFormat.JPEG,
																	100, os)) {
														os.flush();
														os.close();
													}
												} else if (ext
														.equalsIgnoreCase(".png")) {
													os = new FileOutputStream(
															coverFile);
													if (resizedCoverBackup
															.compress(
																	Bitmap.CompressFormat.PNG,
																	100, os)) {
														os.flush();
														os.close();
													}
												}
											} catch (FileNotFoundException e) {
												Log.e("rk",
														"compress image error: "
																+ e.getMessage());
											} catch (IOException e) {
												Log.e("rk",
														"compress image error: "
																+ e.getMessage());
											} finally {
												if (os != null) {
													try {
														os.close();
													} catch (IOException e) {
													}
												}
											}
											// The cover becomes a file URI, and its disk and
											// memory cache entries are removed so the old image is
											// not shown. page.images[0] then points at the stored
											// copy.
											courseware.cover = Uri.fromFile(
													coverFile).toString();
											DiskCacheUtils.removeFromCache(courseware.cover,
													imageLoader.getDiskCache());
											MemoryCacheUtils.removeFromCache(courseware.cover,
													imageLoader.getMemoryCache());
											imageLoader.clearMemoryCache();
											page.images.set(0,
													coverBackup);
										}
									}
								} else {
									// An http cover is stored as it is and nothing is copied.
									courseware.cover = cover;
								}
							}
							page.localImage = false;
							break;
						case 1:
							if (page.images != null && page.images.size() > 0) {
								int imageCount = page.images.size();
								for (int i = 0; i < imageCount; i++) {
									String image = page.images.get(i);
									if (!image.startsWith("http")) {
										// Content images keep their own file name inside outputDir
										// and the page stores the absolute path. Audio and video
										// are renamed to the page uuid plus extension, and the page
										// keeps only that relative name.
										image = JsonUtils.getFileName(image);
										File imageFile = new File(outputDir,
												image);
										files.add(imageFile.getAbsolutePath());
										// The copy is skipped when the image already lives at its
										// destination, because deleting the target first would
										// delete the source.
										if ((page.localImage || isOwner)
												&& !imageFile.getAbsolutePath().equals(
														new File(page.images.get(i)).getAbsolutePath())) {
											if (imageFile.exists()) {
												if (imageFile.isFile()) {
													JsonUtils.deleteFile(imageFile);
												} else {
													JsonUtils.deleteDirectory(imageFile);
												}
											}
											File imageSource = new File(
													page.images.get(i));
											if (imageSource.exists()
													&& imageSource.isFile()) {
												JsonUtils.copyFile(imageSource,
														imageFile);
												String uri = Uri.fromFile(
														imageFile).toString();
												// Removing the file URI from both caches makes the
												// pager load the newly copied file.
												DiskCacheUtils.removeFromCache( uri, imageLoader.getDiskCache() );
												MemoryCacheUtils.removeFromCache( uri, imageLoader.getMemoryCache() );
												page.images.set(i,
														imageFile.getAbsolutePath());
											}
										}
									}
								}
							}
							// Audio is copied only when page.dirty is set or the courseware was
							// re-owned, and page.audio then keeps only the relative name.
							if (page.audio != null && page.audio.length() > 0) {
								if (!page.audio.startsWith("http")) {
									String audio = page.uuid
											+ JsonUtils
													.getExtension(page.audio);
									File audioFile = new File(outputDir, audio);
									files.add(audioFile.getAbsolutePath());
									if (page.dirty || isOwner) {
										if (audioFile.exists()) {
											if (audioFile.isFile()) {
												JsonUtils.deleteFile(audioFile);
											} else {
												JsonUtils.deleteDirectory(audioFile);
											}
										}
										File audioSource = new File(page.audio);
										if (audioSource.exists()
												&& audioSource.isFile()) {
											JsonUtils.copyFile(audioSource,
													audioFile);
											page.audio = audio;
										}
									}
								}
							}
							if (page.video != null && page.video.length() > 0) {
								if (!page.video.startsWith("http")) {
									String video = page.uuid
											+ JsonUtils
													.getExtension(page.video);
									File videoFile = new File(outputDir, video);
									files.add(videoFile.getAbsolutePath());
									// Video is copied only when page.flag is set or the courseware
									// was re-owned, and page.video then keeps only the relative
									// name.
									if (page.flag || isOwner) {
										if (videoFile.exists()) {
											if (videoFile.isFile()) {
												JsonUtils.deleteFile(videoFile);
											} else {
												JsonUtils.deleteDirectory(videoFile);
											}
										}
										File videoSource = new File(page.video);
										if (videoSource.exists()
												&& videoSource.isFile()) {
											JsonUtils.copyFile(videoSource,
													videoFile);
											page.video = video;
										}
									}
								}
							}
							// Clearing these flags stops the next save from copying the same media
							// again.
							page.localImage = false;
							page.dirty = false;
							page.flag = false;
							break;
						}
					}
					isSuccess = true;
				} catch (IOException e) {
					isSuccess = false;
					Log.e("rk", "can not create pages: " + e.getMessage());
				} finally {
					if (writer != null) {
						try {
							writer.close();
						} catch (IOException e) {
						}
					}
				}
				if (isSuccess) {
					// Only plain files directly in outputDir are checked; subfolders are left
					// alone.
					File files_[] = outputDir.listFiles();
					for (File file : files_) {
						if (file != null) {
							if (file.exists() && file.isFile()
									&& !files.contains(file.getAbsolutePath())) {
								Log.e("rk", "deleting: " + file.getAbsolutePath());
								file.delete();
							}
						}
					}
					ContentValues cv = null;
					ContentResolver cr = context.getContentResolver();
					// The row is matched by uuid, so a re-owned courseware with a fresh uuid is
					// inserted as a new row instead of overwriting the author's row.
					Cursor cursor = cr.query(TeacherDbContract.Courseware.CONTENT_URI,
							TeacherDbContract.Courseware.ID_PROJECTION, "c_uuid=?",
							new String[] { courseware.uuid }, null);
					boolean exist = false;
					if (cursor != null) {
						if (cursor.moveToNext()) {
							exist = true;
						}
						cursor.close();
					}
					if (exist) {
						cv = new ContentValues();
						cv.put("c_title", courseware.name);
						cv.put("c_tag", courseware.tag);
						cv.put("c_category",
								courseware.toTopCategoriesJson());
						cv.put("c_second_category",
								courseware.toSecondCategoriesJson());
						cv.put("c_cover", courseware.cover);
						cv.put("c_share",
								courseware.share);
						cv.put("c_author",
								courseware.teacherName);
						cv.put("c_author_id",
								courseware.teacherId);
						contentResolver.update(TeacherDbContract.Courseware.CONTENT_URI, cv,
								"c_uuid=?",
								new String[] { courseware.uuid });
					} else {
						// A new row gets the current time as c_create_time and no server id.
						cv = new ContentValues();
						cv.put("c_uuid", courseware.uuid);
						cv.put("c_title", courseware.name);
						cv.put("c_tag", courseware.tag);
						cv.put("c_category",
								courseware.toTopCategoriesJson());
						cv.put("c_second_category", courseware.toSecondCategoriesJson());
						cv.put("c_cover", courseware.cover);
						cv.put("c_type", courseware.type);
						cv.put("c_share", courseware.share);
						cv.put("c_author", courseware.teacherName);
						cv.put("c_author_id", courseware.teacherId);
						cv.put("c_create_time", TimeUtils.currentTimeMillis());
						cr.insert(TeacherDbContract.Courseware.CONTENT_URI, cv);
					}
				}
			}
			// totalSize is summed even when the save failed. Once the task is cancelled, the
			// remaining files are no longer added.
			if (outputDir.exists() && outputDir.isDirectory()) {
				File[] files_ = outputDir.listFiles();
				int fileCount = files_.length;
				for (int i = 0; i < fileCount; i++) {
					if (!isCancelled()) {
						if (files_[i].exists() && files_[i].isFile()) {
							totalSize += files_[i].length();
						}
					}
				}
			}
			return isSuccess;
		}

		/**
		 * Runs on the UI thread after a save that was not cancelled. It restores the saving view
		 * and buttons before acting on the result.
		 */
		@Override
		protected void onPostExecute(Boolean isSuccess) {

			if (savingView != null && savingView.getVisibility() != View.GONE) {
				savingView.setVisibility(View.GONE);
			}
			if (saveButton != null && !saveButton.isEnabled()) {
				saveButton.setEnabled(true);
			}
			if (syncButton != null && !syncButton.isEnabled()) {
				syncButton.setEnabled(true);
			}
			if (previewButton != null && !previewButton.isEnabled()) {
				previewButton.setEnabled(true);
			}
			if (isSuccess) {
				if (finishOnSave) {
					finish();
				} else {
					// Clears the change flags and refreshes each layout with its saved image
					// paths, matched by index and stopping at the shorter list.
					hasChanges = false;
					int i = 0;
					for (PageLayout page : pages) {
						if (i >= courseware.pages.size()) {
							break;
						}
						page.mChanged = false;
						page.refreshImages(courseware.pages.get(i).images);
						i++;
					}
				}
				// Above 24657920 bytes in total a toast is shown and no sync message is sent;
				// otherwise the service is asked to sync.
				if (totalSize > 24657920L) {
					Toast.makeText(context, R.string.courseware_max_size,
							Toast.LENGTH_SHORT).show();
				} else {
					notifyServiceSync();
				}
			} else {
				Toast.makeText(context, R.string.courseware_save_failed,
						Toast.LENGTH_SHORT).show();
			}

			// Preview opens the player with the courseware uuid after every save that was not
			// cancelled, successful or not.
			switch (saveMode) {
			case SAVE_MODE_PREVIEW:
				Intent playIntent = new Intent(Intent.ACTION_VIEW);
				playIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playIntent
						.putExtra("key_uuid", courseware.uuid);
				playIntent.setClass(context,
						CoursewarePlayerActivity.class);
				context.startActivity(playIntent);
				break;
			}
		}

		/**
		 * A cancelled save re-enables the controls but shows no toast and does not close the
		 * screen.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (savingView != null && savingView.getVisibility() != View.GONE) {
				savingView.setVisibility(View.GONE);
			}
			if (saveButton != null && !saveButton.isEnabled()) {
				saveButton.setEnabled(true);
			}
			if (syncButton != null && !syncButton.isEnabled()) {
				syncButton.setEnabled(true);
			}
			if (previewButton != null && !previewButton.isEnabled()) {
				previewButton.setEnabled(true);
			}
		}

		/**
		 * This is sent only when an account exists, and the account token and user id go with the
		 * courseware ids.
		 */
		private final void notifyServiceSync() {
			if (RedKangaroo.getInstance().getCurrentUser() != null) {
				Bundle data = new Bundle();
				// For a re-owned courseware, key_server_id carries the "-1" set in doInBackground.
				data.putInt("key_id", courseware.dbId);
				data.putString("key_server_id",
						courseware.courseId);
				Log.d("rk", "mUuid=" + uuid);
				data.putInt("key_share", courseware.share);
				data.putString("key_uuid", courseware.uuid);
				data.putInt("key_type", 3);
				data.putString("key_auth_token", RedKangaroo
						.getInstance().getCurrentUser().token);
				data.putString("key_author", RedKangaroo
						.getInstance().getCurrentUser().userId);
				sendMessage(167, data);
			}
		}
	}

	/**
	 * 任务下载线程
	 * 
	 */
	private final class DownloadTask extends AsyncTask<Void, Void, Integer> {
		/* 状态常量 */
		private static final int STATE_IDLE = 0x00;
		/**
		 * doInBackground always returns STATE_STARTED, and onPostExecute does nothing for either
		 * state.
		 */
		private static final int STATE_STARTED = 0x01;

		private final Context context;
		/**
		 * The uuid is captured when the task is created, separate from the activity's uuid field.
		 */
		private final String uuid;
		private final boolean forceRedownload;

		public DownloadTask(Context context, String uuid, boolean forceRedownload) {
			this.context = context;
			this.uuid = uuid;
			this.forceRedownload = forceRedownload;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Any unpacked uuid folder is removed, so the next LoadTask extracts the new archive. The
		 * zip itself is deleted only when forceRedownload is set.
		 */
		protected Integer doInBackground(Void... arg0) {
			File storeDir = JsonUtils.getStorageDir(context, 3);
			File uuidDir = new File(storeDir, uuid);
			if (uuidDir.exists() && uuidDir.isDirectory()) {
				JsonUtils.deleteDirectory(uuidDir);
			}
			if (forceRedownload) {
				File file = new File(storeDir, uuid + ".zip");
				if (file.exists() && file.isFile()) {
					file.delete();
				}
			}
			// Reads the activity's courseware from the background thread, so courseware must
			// already be set when the task starts.
			String extension = JsonUtils.getFileName(courseware.storePath);
			if (downloader
					.addDownload(courseware.cover, 4, courseware.name,
							3, extension, courseware.storePath,
							courseware.size, courseware.md5)) {
				// On a successful queue the record is marked loaded with retryCount 1, the same
				// state the resume button writes.
				courseware.detailLoaded = true;
				if (courseware.detail != null) {
					courseware.detail.retryCount = 1;
				}
			}
			return Integer.valueOf(STATE_STARTED);
		}

		protected void onPostExecute(Integer result) {
			switch (result.intValue()) {
			case STATE_IDLE:
				break;
			case STATE_STARTED:
				break;
			}
		}

		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * 消息处理器
	 */
	private static final class MessageHandler extends Handler {
		/**
		 * A weak reference keeps messages still pending after the activity is gone from keeping it
		 * alive. Once it has been collected, messages are dropped.
		 */
		private final WeakReference<EditCoursewareActivity> activityRef;

		public MessageHandler(EditCoursewareActivity activity) {
			activityRef = new WeakReference<EditCoursewareActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			EditCoursewareActivity activity = activityRef.get();
			if (activity != null) {
				Bundle data = msg.getData();
				// key_request_code is read for every message, but only message 118 uses it.
				int requestCode = data.getInt("key_request_code");
				switch (msg.what) {
				case 118:
					// Only replies with request code 410 reach handleResponse; other 118 replies
					// are ignored.
					if (requestCode == 410) {
						activity.handleResponse(data);
					}
					break;
				case 141:
					activity.startLoading();
					break;
				case 150:
					activity.finish();
					break;
				case 156:
					activity.refreshDownloadState();
					break;
				case 157:
					activity.refreshDownloadState();
					// Refreshes the download card first and then reloads, so the load sees the
					// latest download record.
					activity.startLoading();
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
				// Codes not handled above, including ones listed in MESSAGE_CODES, fall through to
				// Handler's default handling.
				default:
					super.handleMessage(msg);
					break;
				}
			}
		}
	}
}
