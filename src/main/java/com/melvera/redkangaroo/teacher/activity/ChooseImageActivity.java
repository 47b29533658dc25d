/*
 * Lets the user pick image paths from three tabbed pages and returns them to the caller in an
 * Image extra under "key_files" with RESULT_OK. The local page browses the file system through
 * listDirectory, the network page runs paged keyword searches, and the repository page lists
 * stories whose image paths can be chosen. Searches go out through sendBundle, and replies come
 * back as Messages on ActivityHandler, which routes them by request code to handleNetworkResult or
 * handleRepositoryResult. The "key_mode" extra fixes single or multiple selection for the whole
 * session, and the last browsed directory is saved in preferences on destroy and reopened on the
 * next create.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.adapter.BaiduImageAdapter;
import com.melvera.redkangaroo.teacher.adapter.ViewPagerAdapter2;
import com.melvera.redkangaroo.teacher.ApiRequest;
import com.melvera.redkangaroo.teacher.api.request.BaiduImageRequest;
import com.melvera.redkangaroo.teacher.model.BaiduImage;
import com.melvera.redkangaroo.teacher.model.Book2;
import com.melvera.redkangaroo.teacher.model.Image;
import com.melvera.redkangaroo.teacher.monitor.StorageMonitor;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, key, item-click and pull-to-refresh listener and the FileFilter
 * for listDirectory, so each callback switches on the view id to tell its sources apart.
 */
public class ChooseImageActivity extends BaseActivity implements
		View.OnClickListener, View.OnKeyListener,
		AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<GridView>, FileFilter {
	public static final String TAG = ChooseImageActivity.class.getCanonicalName();

	/**
	 * The same array is handed to MessengerConnection when binding and to unbindMessageService in
	 * onDestroy, so both calls see identical codes.
	 */
	private static final int[] messageWhatCodes = { 117, 118 };

	private static final int CHOOSE_MODE_SINGLE = 0x00;
	private static final int CHOOSE_MODE_MULTI = 0x01;

	/**
	 * Read once in onCreate; it sets pathList's choice mode and row layout and picks the branch
	 * both OK buttons take.
	 */
	private int mode = CHOOSE_MODE_SINGLE;

	/**
	 * Null until the first network search; a later keyword that differs from it resets paging and
	 * clears earlier results in searchNetwork.
	 */
	private String lastKeyword = null;

	private final ImageLoader imageLoader = ImageLoader.getInstance();

	private ActivityHandler handler;

	private ServiceConnection serviceConnection = new MessengerConnection(
			TAG, messageWhatCodes);

	/**
	 * Suffixes loaded from resources; accept tests them with endsWith against the lowercased file
	 * name.
	 */
	private String[] fileFilters;

	private InputMethodManager inputMethodManager;
	private SharedPreferences preferences;

	private LayoutInflater inflater;
	private LinearLayout localView;
	private LinearLayout networkView;
	private LinearLayout repositoryView;

	/**
	 * Order is local, network, repository, matching indices 0 to 2 of tabTitles for the pager
	 * adapter.
	 */
	private final ArrayList<View> pages = new ArrayList<View>();

	// local image page
	private ImageButton sdcardButton;
	private ImageButton returnButton;
	private EditText pathEditor;
	private ListView pathList;
	private LinearLayout emptyView;
	private Button storageButton;
	private ImageView imagePreview;
	private TextView fileSizeView;
	private Button cancelButton;
	private Button okButton;

	private final IntentFilter storageFilter = new IntentFilter();

	/**
	 * Display names of currentDir's filtered children, with "/" appended to directories and sorted
	 * case-insensitively; list positions index straight into this list, so it must stay in adapter
	 * order.
	 */
	private final ArrayList<String> pathNames = new ArrayList<String>();
	private ArrayAdapter<String> pathAdapter;
	/**
	 * Set by every listDirectory call; clicked and checked names are resolved against it, and it
	 * is saved in onDestroy.
	 */
	private File currentDir;

	/**
	 * Result holder for single mode; its paths list is cleared before each fill so pressing OK
	 * again never accumulates entries.
	 */
	private final Image selectedImages = new Image();
	private final Image multiSelectedImages = new Image();
	/**
	 * Shared by the local and repository pages: whichever page was clicked last wins, and both OK
	 * buttons return it in single mode.
	 */
	private String selectedPath;

	private StorageMonitor storageMonitor;

	// network image page
	EditText networkKeywordEditor;
	private ImageButton networkClearButton;
	private ImageButton networkSearchButton;
	private TextView networkTotalResult;
	private TextView networkSearchTime;
	private PullToRefreshGridView networkGrid;

	// repository image page
	EditText repositoryKeywordEditor;
	private ImageButton repositoryClearButton;
	private ImageButton repositorySearchButton;
	/**
	 * Story title to image path list, filled by handleRepositoryResult; a repeated title
	 * overwrites the map entry but adds a second row to storyNames.
	 */
	private final HashMap<String, ArrayList<String>> storyImagesMap = new HashMap<String, ArrayList<String>>();
	private final ArrayList<String> storyNames = new ArrayList<String>();
	private ListView storyList;
	private ArrayAdapter<String> storyAdapter;
	/**
	 * Parallel to imagePaths: index i of each describes the same image row.
	 */
	private final ArrayList<String> imageNames = new ArrayList<String>();
	private final ArrayList<String> imagePaths = new ArrayList<String>();
	private ArrayAdapter<String> imageAdapter;
	private ListView imageList;
	private Button imageCancelButton;
	private Button imageOkButton;
	private ImageView picturePreview;

	private String[] tabTitles = new String[3];
	private String resultNumberFormat;
	private String searchTimeFormat;

	/**
	 * Page number the next network request asks for; starts at 1, rises only after a reply that
	 * brought at least one image, and returns to 1 on a new keyword.
	 */
	private int page = 1;
	final ArrayList<BaiduImage> networkImages = new ArrayList<BaiduImage>();
	private BaiduImageAdapter networkAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_resource);
		// Set before anything else so leaving through back or a cancel button returns
		// RESULT_CANCELED with no extras.
		setResult(RESULT_CANCELED);

		// The handler has to exist before the Messenger wrapping it and before binding, so replies
		// to messages sent after binding reach ActivityHandler.
		handler = new ActivityHandler(this);
		clientMessenger = new Messenger(handler);
		bindMessageService(serviceConnection);

		final Intent intent = getIntent();
		if (null != intent) {
			// A missing extra falls back to single selection.
			mode = intent.getIntExtra("key_mode", CHOOSE_MODE_SINGLE);
		}

		this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.preferences = PreferenceManager
				.getDefaultSharedPreferences(ChooseImageActivity.this);

		this.tabTitles[0] = this.getResources().getString(
				R.string.local_image);
		this.tabTitles[1] = this.getResources().getString(
				R.string.network_resource);
		this.tabTitles[2] = this.getResources().getString(
				R.string.repository);

		this.resultNumberFormat = this.getResources().getString(
				R.string.result_number);
		this.searchTimeFormat = this.getResources().getString(
				R.string.search_time);

		this.fileFilters = this.getResources().getStringArray(
				R.array.image_file_filters);

		// initialize local image fragment
		localView = (LinearLayout) inflater.inflate(
				R.layout.choose_local, null, false);
		sdcardButton = (ImageButton) localView
				.findViewById(R.id.btn_sdcard);
		sdcardButton.setOnClickListener(this);
		returnButton = (ImageButton) localView
				.findViewById(R.id.btn_return);
		returnButton.setOnClickListener(this);
		pathEditor = (EditText) localView
				.findViewById(R.id.path_editor);
		pathEditor.setOnKeyListener(this);
		pathList = (ListView) localView.findViewById(R.id.path_list);
		pathList.setTextFilterEnabled(true);
		pathList.setItemsCanFocus(false);

		// Choice mode and row layout are chosen together: activated rows for single choice,
		// checkbox rows for multiple choice.
		if (mode == CHOOSE_MODE_SINGLE) {
			pathList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			pathAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_activated_1, pathNames);
		} else if (mode == CHOOSE_MODE_MULTI) {
			pathList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			pathAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_multiple_choice, pathNames);
		}
		pathList.setAdapter(pathAdapter);
		pathList.setOnItemClickListener(this);

		emptyView = (LinearLayout) localView.findViewById(R.id.empty_view);
		storageButton = (Button) localView.findViewById(R.id.action_storage);
		storageButton.setOnClickListener(this);

		imagePreview = (ImageView) localView.findViewById(R.id.image_priview);
		imagePreview.setVisibility(View.VISIBLE);

		fileSizeView = (TextView) localView.findViewById(R.id.file_size);

		cancelButton = (Button) localView.findViewById(R.id.action_cancel);
		cancelButton.setOnClickListener(this);
		okButton = (Button) localView.findViewById(R.id.action_ok);
		okButton.setOnClickListener(this);

		// initialize network image fragment
		this.networkView = (LinearLayout) this.inflater.inflate(
				R.layout.choose_network_image, null, false);

		this.networkKeywordEditor = (EditText) networkView
				.findViewById(R.id.network_keyword_editor);
		this.networkKeywordEditor
				.addTextChangedListener(new NetworkKeywordWatcher(this));
		this.networkKeywordEditor.setOnEditorActionListener(new ChooseImageSearchListener(
				this));

		this.networkClearButton = (ImageButton) networkView
				.findViewById(R.id.network_clear_editor);
		this.networkClearButton.setOnClickListener(this);

		this.networkSearchButton = (ImageButton) networkView
				.findViewById(R.id.action_search_network);
		this.networkSearchButton.setOnClickListener(this);

		this.networkTotalResult = (TextView) networkView
				.findViewById(R.id.network_total_result);
		this.networkSearchTime = (TextView) networkView
				.findViewById(R.id.network_search_time);
		this.networkGrid = (PullToRefreshGridView) networkView
				.findViewById(R.id.ptr_network_image_grid);

		this.networkGrid.setOnRefreshListener(this);
		this.networkGrid.setOnItemClickListener(this);
		// Clicks on the inner GridView go to ChooseImageItemClickListener; onItemClick here has no
		// case for this grid.
		this.networkGrid.getRefreshableView().setOnItemClickListener(
				new ChooseImageItemClickListener(this));

		// The adapter wraps networkImages itself, so handleNetworkResult only appends to the list
		// and notifies.
		this.networkAdapter = new BaiduImageAdapter(this, networkImages);
		this.networkGrid.setAdapter(networkAdapter);

		// initialize repository image fragment
		this.repositoryView = (LinearLayout) this.inflater.inflate(
				R.layout.choose_image_repository, null, false);

		this.repositoryKeywordEditor = (EditText) repositoryView
				.findViewById(R.id.repository_keyword_editor);
		this.repositoryKeywordEditor
				.addTextChangedListener(new RepositoryKeywordWatcher(this));
		this.repositoryKeywordEditor
				.setOnEditorActionListener(new ChooseImageNameSearchListener(this));

		this.repositoryClearButton = (ImageButton) repositoryView
				.findViewById(R.id.repository_clear_editor);
		this.repositoryClearButton.setOnClickListener(this);

		this.repositorySearchButton = (ImageButton) repositoryView
				.findViewById(R.id.action_search_repository);
		this.repositorySearchButton.setOnClickListener(this);

		this.storyList = (ListView) repositoryView
				.findViewById(R.id.story_list);
		this.imageList = (ListView) repositoryView
				.findViewById(R.id.image_list);

		this.picturePreview = (ImageView) repositoryView
				.findViewById(R.id.picture_priview);

		this.storyList.setTextFilterEnabled(true);
		this.storyList.setItemsCanFocus(false);
		this.storyList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		this.storyAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_activated_1, storyNames);
		this.storyList.setAdapter(storyAdapter);
		this.storyList.setOnItemClickListener(this);

		this.imageList.setTextFilterEnabled(true);
		this.imageList.setItemsCanFocus(false);
		// This list is always multiple choice; in single mode its checks are ignored and OK
		// returns selectedPath from the last row tapped.
		this.imageList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		this.imageAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, imageNames);
		this.imageList.setAdapter(imageAdapter);
		this.imageList.setOnItemClickListener(this);

		this.imageCancelButton = (Button) repositoryView
				.findViewById(R.id.action_image_cancel);
		this.imageCancelButton.setOnClickListener(this);
		this.imageOkButton = (Button) repositoryView
				.findViewById(R.id.action_image_ok);
		this.imageOkButton.setOnClickListener(this);

		// composite all fragments
		pages.add(localView);
		pages.add(networkView);
		pages.add(repositoryView);
		final ViewPagerAdapter2 adapter = new ViewPagerAdapter2(pages, tabTitles);
		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		final TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		// A saved path is tried first; fileFromPath turns a file into its parent directory or
		// gives null, and null falls back to the external storage root.
		if (JsonUtils.isExternalStorageAvailable()) {
			final String initialPath = preferences.getString(
					"key_initial_image_path", null);
			File initialDir = null;
			if (null != initialPath) {
				initialDir = fileFromPath(initialPath);
			}
			if (null == initialDir) {
				initialDir = Environment.getExternalStorageDirectory();
			}
			listDirectory(initialDir);
		} else {
			showEmptyView();
		}

		// The monitor is handed the activity's handler; the receiver covers media eject actions
		// with the file scheme and is unregistered in onDestroy.
		storageMonitor = new StorageMonitor(handler);
		storageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		storageFilter.addDataScheme("file");
		registerReceiver(storageMonitor, storageFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unbindMessageService(serviceConnection, TAG, messageWhatCodes);

		// currentDir stays null when storage was unavailable at start and nothing was browsed, so
		// no path is saved then.
		if (null != currentDir) {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putString("key_initial_image_path",
					currentDir.getAbsolutePath());
			editor.commit();
		}

		unregisterReceiver(storageMonitor);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sdcard: {
			this.listDirectory(Environment.getExternalStorageDirectory());
		}
			break;
		case R.id.btn_return: {
			// At the root there is no parent, so the button does nothing.
			final File parentFile = (null == currentDir) ? null : currentDir.getParentFile();
			if (parentFile != null)
				this.listDirectory(parentFile);
		}
			break;
		case R.id.action_storage: {
			JsonUtils.openStorageSettings(ChooseImageActivity.this);
		}
			break;
		case R.id.action_cancel: {
			this.finish();
		}
			break;
		case R.id.action_ok: {
			if (mode == CHOOSE_MODE_SINGLE) {

				if (selectedPath == null || selectedPath.length() <= 0) {
					Toast.makeText(ChooseImageActivity.this,
							R.string.no_image_chosed, Toast.LENGTH_SHORT)
							.show();

					return;
				}

				final Intent intent = new Intent();

				selectedImages.paths.clear();
				selectedImages.paths.add(selectedPath);

				intent.putExtra("key_files", selectedImages);

				setResult(RESULT_OK, intent);
				this.finish();
			}

			else if (mode == CHOOSE_MODE_MULTI) {

				multiSelectedImages.paths.clear();
				// getCheckedItemPositions keeps rows that were checked and later unchecked with a
				// false value, hence the valueAt test; for example checking rows 0 and 2 then
				// unchecking 0 yields {0:false, 2:true} and only pathNames[2] is returned.
				final SparseBooleanArray checkedItems = pathList
						.getCheckedItemPositions();

				final int size = checkedItems.size();
				for (int i = 0; i < size; i++) {
					if (checkedItems.valueAt(i)) {
						final int index = checkedItems.keyAt(i);

						// Names are resolved against the directory on screen, so checks are only
						// meaningful for the current listing; listDirectory clears them on every
						// navigation.
						multiSelectedImages.paths.add(new File(currentDir,
								pathNames.get(index)).getAbsolutePath());
					}
				}

				if (multiSelectedImages.paths.size() == 0) {
					Toast.makeText(ChooseImageActivity.this,
							R.string.no_image_chosed, Toast.LENGTH_SHORT)
							.show();

					return;
				}

				final Intent intent = new Intent();
				intent.putExtra("key_files", multiSelectedImages);
				setResult(RESULT_OK, intent);
				this.finish();
			}
		}
			break;
		case R.id.action_search_network: {
			final String keyword = networkKeywordEditor.getText().toString()
					.trim();
			if (null != keyword && keyword.length() != 0) {
				this.searchNetwork(keyword);
			} else {
				Toast.makeText(ChooseImageActivity.this,
						R.string.search_hint, Toast.LENGTH_SHORT).show();
			}
		}
			break;
		case R.id.network_clear_editor: {
			// Clearing only happens when there is text; the button's visibility is then refreshed
			// because the editor is now empty.
			if (!TextUtils.isEmpty(networkKeywordEditor.getText())) {
				networkKeywordEditor.setText("");
				networkKeywordEditor.requestFocus();
				this.updateNetworkClearButton();
			}
		}
			break;
		case R.id.action_search_repository: {
			String searchedName = repositoryKeywordEditor.getText().toString()
					.trim();
			if (searchedName != null && searchedName.length() != 0) {
				this.searchRepository(searchedName);
			} else {
				Toast.makeText(ChooseImageActivity.this,
						R.string.search_hint, Toast.LENGTH_SHORT).show();
			}
		}
			break;
		case R.id.repository_clear_editor: {
			if (!TextUtils.isEmpty(repositoryKeywordEditor.getText())) {
				repositoryKeywordEditor.setText("");
				repositoryKeywordEditor.requestFocus();
				this.updateRepositoryClearButton();
			}
		}
			break;
		case R.id.action_image_cancel: {
			this.finish();
		}
			break;
		case R.id.action_image_ok: {
			if (mode == CHOOSE_MODE_SINGLE) {

				if (selectedPath == null || selectedPath.length() <= 0) {
					Toast.makeText(ChooseImageActivity.this,
							R.string.no_image_chosed, Toast.LENGTH_SHORT)
							.show();

					return;
				}

				final Intent intent = new Intent();

				selectedImages.paths.clear();
				selectedImages.paths.add(selectedPath);

				intent.putExtra("key_files", selectedImages);

				setResult(RESULT_OK, intent);
				this.finish();
			}

			else if (mode == CHOOSE_MODE_MULTI) {

				// Same pattern as the local page, but over imageList with positions indexing
				// imagePaths.
				multiSelectedImages.paths.clear();
				final SparseBooleanArray checkedItems = imageList
						.getCheckedItemPositions();

				final int size = checkedItems.size();
				for (int i = 0; i < size; i++) {
					if (checkedItems.valueAt(i)) {
						final int index = checkedItems.keyAt(i);

						// Paths are returned as stored in imagePaths; the server prefix applied in
						// onItemClick affects only selectedPath.
						multiSelectedImages.paths.add(imagePaths.get(index));
					}
				}

				if (multiSelectedImages.paths.size() == 0) {
					Toast.makeText(ChooseImageActivity.this,
							R.string.no_image_chosed, Toast.LENGTH_SHORT)
							.show();

					return;
				}

				final Intent intent = new Intent();
				intent.putExtra("key_files", multiSelectedImages);
				setResult(RESULT_OK, intent);
				this.finish();
			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter with a non-empty path acts only on ACTION_DOWN and consumes the matching up event,
		// so one key press navigates once; with an empty path the key falls through to default
		// handling.
		if (KeyEvent.KEYCODE_ENTER == keyCode) {
			final String path = pathEditor.getText().toString().trim();
			if (path.length() > 0) {
				if (KeyEvent.ACTION_DOWN != event.getAction()) {
					return true;
				}
				final File file = new File(path);

				if (file.isDirectory()) {
					this.listDirectory(file);
				} else {
					Toast.makeText(this, R.string.invalid_dir,
							Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.path_list: {
			// The trailing "/" added to directory names does not stop File from resolving the
			// child.
			File file = new File(currentDir, pathNames.get(position));
			if (file.isDirectory()) {

				pathList.clearChoices();

				listDirectory(file);
			} else {

				// A file click only records and previews the path; Scheme.FILE.wrap turns it into
				// a file URI for ImageLoader.
				selectedPath = file.getAbsolutePath();

				fileSizeView.setText(JsonUtils.formatFileSize(file.length()));
				imageLoader.displayImage(Scheme.FILE.wrap(selectedPath), imagePreview);
			}
		}
			break;
		case R.id.story_list: {
			// clear last checked images in image list
			imageList.clearChoices();

			String storyName = storyNames.get(position);
			// This local shadows the field; its items are copied into this.imagePaths so clearing
			// the field later leaves the map's list untouched.
			final ArrayList<String> imagePaths = this.storyImagesMap
					.get(storyName);
			// update the image list
			this.imagePaths.clear();
			this.imageNames.clear();
			if (null != imagePaths && imagePaths.size() > 0) {
				for (String path : imagePaths) {
					this.imagePaths.add(path);
					this.imageNames.add(JsonUtils.getFileName(path));
				}
			}

			this.imageAdapter.notifyDataSetChanged();
		}
			break;
		case R.id.image_list: {
			String path = this.imagePaths.get(position);

			// relative paths are resolved against the file server
			if (path != null) {
				// Paths starting with "http" are used as is; anything else is appended to a fixed
				// server base, so "/a/b.png" becomes that base followed by "/a/b.png".
				if (path.startsWith("http")) {
					selectedPath = path;
				} else {
					selectedPath = "http://files.example" + path;
				}
			}

			// A null path passes null to the loader and leaves selectedPath as it was.
			imageLoader.displayImage(null == path ? null : selectedPath, picturePreview);
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		// Pulling reruns the search with the editor's keyword; an unchanged keyword asks for the
		// next page, which is appended.
		switch (refreshView.getId()) {
		case R.id.ptr_network_image_grid: {
			final String keyword = networkKeywordEditor.getText().toString()
					.trim();
			if (null != keyword && keyword.length() != 0) {
				this.searchNetwork(keyword);
			} else {
				Toast.makeText(ChooseImageActivity.this,
						R.string.search_hint, Toast.LENGTH_SHORT).show();
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the path if it is a directory, otherwise its parent if that is a directory,
	 * otherwise null; for example a saved path naming a file that still sits in an existing folder
	 * yields that folder.
	 */
	private File fileFromPath(String path) {
		File file = new File(path);
		if (!file.isDirectory()) {
			file = file.getParentFile();
			if (file != null) {
				if (!file.isDirectory()) {
					file = null;
				}
			}
		}
		return file;
	}

	/**
	 * Lists the directory through accept unless fileFilters is null, treats a null listing
	 * (unreadable or not a directory) as empty, still makes it currentDir, shows its path with the
	 * cursor at the end, and rebuilds pathNames. Sorting ignores case and kind, so folders and
	 * files interleave: "a.jpg", "B/", "c.png".
	 */
	private final void listDirectory(final File directory) {
		File[] children = directory
				.listFiles((null == fileFilters) ? null : this);
		if (null == children) {
			children = new File[] {};
		}

		currentDir = directory;

		final String path = directory.getAbsolutePath();
		pathEditor.setText(path);
		final int length = path.length();
		pathEditor.setSelection(length);

		pathList.clearChoices();
		pathNames.clear();
		for (File child : children) {
			String name = child.getName();
			if (child.isDirectory()) {
				name = name + "/";
			}

			pathNames.add(name);
		}

		Collections.sort(pathNames, String.CASE_INSENSITIVE_ORDER);

		pathAdapter.notifyDataSetChanged();
	}

	/**
	 * Succeeds only when the bundle's string array holds code "200" and valid JSON with a "data"
	 * array; the count and time header fields use getLong and getString, so a missing one throws
	 * and fails the whole reply. Items that parse to null are skipped. A successful reply with no
	 * items changes nothing and shows no toast. onRefreshComplete runs on every path to stop the
	 * pull indicator.
	 */
	private final void handleNetworkResult(final Bundle data) {
		boolean result = true;

		final ArrayList<BaiduImage> images = new ArrayList<BaiduImage>();
		if (null != data) {

			final String CodeAndMessage[] = data
					.getStringArray("key_received_data");
			if (CodeAndMessage[0].equals("200")
					&& JsonUtils.isValidJson(CodeAndMessage[1])) {

				try {
					final JSONObject json = new JSONObject(CodeAndMessage[1]);

					final long totalNumber = json.getLong("displayNum"); // 总结果数
					json.getString("bdFmtDispNum");
					final String searchTime = json.getString("bdSearchTime"); // 搜索时间

					networkTotalResult.setText(String.format(
							resultNumberFormat, totalNumber));
					networkSearchTime.setText(String.format(searchTimeFormat,
							searchTime));

					if (json.has("data")) {
						final JSONArray jsonArray = json.getJSONArray("data");

						for (int i = 0, num = jsonArray.length(); i < num; i++) {
							final BaiduImage bookResource = BaiduImage
									.parseBaiduImage(jsonArray.getJSONObject(i));
							if (null != bookResource) {
								images.add(bookResource);
							}
						}

					} else {
						result = false;
					}
				} catch (JSONException e) {
					Log.e("rk",
							"can not parse class: " + e.getMessage());
					result = false;
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}

		if (result) {
			if (images.size() > 0) {
				// The page advances only when this reply added images, so an empty page is
				// requested again on the next pull.
				page++;
				networkImages.addAll(images);

				if (null != networkAdapter) {
					networkAdapter.notifyDataSetChanged();
				}
			}
		} else {
			Toast.makeText(ChooseImageActivity.this,
					R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
		}

		networkGrid.onRefreshComplete();
	}

	/**
	 * Appends one story row per parsed resource; searchRepository cleared the lists before
	 * sending, so results replace the previous search. Unlike the network handler, it has no
	 * refresh indicator to stop.
	 */
	private final void handleRepositoryResult(final Bundle data) {
		boolean result = true;

		if (null != data) {

			final String CodeAndMessage[] = data
					.getStringArray("key_received_data");
			if (CodeAndMessage[0].equals("200")
					&& JsonUtils.isValidJson(CodeAndMessage[1])) {

				try {
					final JSONObject json = new JSONObject(CodeAndMessage[1]);

					if (json.has("resources")) {
						final JSONArray jsonArray = json
								.getJSONArray("resources");

						for (int i = 0, num = jsonArray.length(); i < num; i++) {
							final Book2 bookResource = Book2.fromJson(jsonArray
									.getJSONObject(i));
							if (null != bookResource) {
								this.storyNames.add(bookResource.title);
								this.storyImagesMap.put(bookResource.title,
										bookResource.imageUrls);
							}
						}

					} else {
						result = false;
					}
				} catch (JSONException e) {
					Log.e("rk",
							"can not parse image resource: " + e.getMessage());

					result = false;
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}

		if (result) {

			if (null != this.storyAdapter) {
				this.storyAdapter.notifyDataSetChanged();
			}

		} else {
			Toast.makeText(this, R.string.fetch_data_failed,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Names starting with "." are hidden, directories are always kept, and a file is kept when its
	 * lowercased name ends with any filter, so "Photo.JPG" passes if the array holds ".jpg".
	 */
	@Override
	public boolean accept(File file) {
		boolean isVisible = false;
		final String filename = file.getName();

		if (!filename.startsWith(".")) {
			if (file.isDirectory()) {
				isVisible = true;
			} else {
				final String lowercase = filename.toLowerCase();

				for (String filter : fileFilters) {
					if (lowercase.endsWith(filter)) {
						isVisible = true;
						break;
					}
				}
			}
		}

		return isVisible;
	}

	/**
	 * Holding the activity weakly lets queued messages outlive it without keeping it alive; once
	 * collected, messages are dropped.
	 */
	private static final class ActivityHandler extends Handler {

		private final WeakReference<ChooseImageActivity> activityRef;

		public ActivityHandler(ChooseImageActivity activity) {
			this.activityRef = new WeakReference<ChooseImageActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ChooseImageActivity activity = activityRef.get();
			if (null != activity) {
				final Bundle data = msg.getData();
				// Read for every message, but only code 118 uses it to choose a handler.
				final int requestCode = data.getInt("key_request_code");
				switch (msg.what) {
				case 118: {
					// 1004: network image search, 1005: repository search
					if (requestCode == 1004) {
						activity.handleNetworkResult(data);
					} else if (requestCode == 1005) {
						activity.handleRepositoryResult(data);
					}
				}
					break;
				// 122 shows and 123 hides the local page's empty view; 124 is consumed without
				// action and other codes go to the default Handler.
				case 122: {
					activity.showEmptyView();
				}
					break;

				case 123: {
					activity.hideEmptyView();
				}
					break;
				case 124:
					break;
				default:
					super.handleMessage(msg);
				}
			}
		}

	}

	/**
	 * @see #hideEmptyView()
	 */
	private final void showEmptyView() {
		if (null != emptyView) {
			if (emptyView.getVisibility() != View.VISIBLE) {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * @see #showEmptyView()
	 */
	private final void hideEmptyView() {
		if (null != emptyView) {
			if (emptyView.getVisibility() != View.GONE) {
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the button's space in the layout; visibility is set only
	 * when it would change.
	 */
	final void updateNetworkClearButton() {
		if (TextUtils.isEmpty(networkKeywordEditor.getText())) {
			if (networkClearButton.getVisibility() != View.INVISIBLE) {
				networkClearButton.setVisibility(View.INVISIBLE);
			}
		} else {
			if (networkClearButton.getVisibility() != View.VISIBLE) {
				networkClearButton.setVisibility(View.VISIBLE);
			}
		}
	}

	final void updateRepositoryClearButton() {
		if (TextUtils.isEmpty(repositoryKeywordEditor.getText())) {
			if (repositoryClearButton.getVisibility() != View.INVISIBLE) {
				repositoryClearButton.setVisibility(View.INVISIBLE);
			}
		} else {
			if (repositoryClearButton.getVisibility() != View.VISIBLE) {
				repositoryClearButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Hides the keyboard and empties both repository lists before asking for page 1 with up to 100
	 * rows. Without a stored "key_user_token" the lists are still emptied but no request is sent
	 * and no message is shown.
	 */
	final void searchRepository(String searchedName) {
		if (null == searchedName) {
			return;
		}

		if (inputMethodManager.isActive(repositoryKeywordEditor)) {
			inputMethodManager.hideSoftInputFromWindow(
					repositoryKeywordEditor.getWindowToken(), 0);
		}

		this.storyImagesMap.clear();
		this.storyNames.clear();
		this.storyAdapter.notifyDataSetChanged();

		this.imagePaths.clear();
		this.imageNames.clear();
		// ArrayAdapter.clear empties the backing imageNames list and notifies the list view, so no
		// separate notify is needed.
		this.imageAdapter.clear();

		final HashMap<String, Object> map = new HashMap<String, Object>();
		final String token = preferences.getString("key_user_token", null);
		if (token != null) {
			map.put("token", token);
			map.put("text", searchedName);
			map.put("page", 1);
			map.put("rows", 100);

			this.sendBundle(ApiRequest.searchResources(map));
		}
	}

	/**
	 * A new keyword resets page to 1 and clears old results; repeating the same keyword keeps
	 * page, so the request fetches the next page. For example "cat" sends page 1, a reply with
	 * images sets page 2, pulling again sends page 2, and switching to "dog" sends page 1 with an
	 * emptied grid.
	 */
	final void searchNetwork(String keyword) {
		if (keyword == null) {
			return;
		}

		if (null == lastKeyword) {
			this.page = 1;
			lastKeyword = keyword;
		} else {
			if (!keyword.equals(lastKeyword)) {

				this.page = 1;
				lastKeyword = keyword;

				this.networkImages.clear();
				if (null != this.networkAdapter) {
					this.networkAdapter.notifyDataSetChanged();
				}
			}
		}

		if (inputMethodManager.isActive(networkKeywordEditor)) {
			inputMethodManager.hideSoftInputFromWindow(
					networkKeywordEditor.getWindowToken(), 0);
		}

		// Result count and time are blanked until handleNetworkResult fills them from the reply.
		networkTotalResult.setText(null);
		networkSearchTime.setText(null);

		this.sendBundle(BaiduImageRequest.searchByKeyword(keyword, page));
	}

}
