/*
 * Lets the user pick one audio file, either by browsing external storage or from an online search,
 * and returns it as an OK result carrying "key_uri" and "key_path" extras. onCreate inflates a
 * local panel and a repository panel and places them in a ViewPager with tabs. The local panel
 * lists directories through navigateTo, which uses accept as its file filter. The repository panel
 * sends a search request; the reply comes back through ActivityHandler to handleSearchResult,
 * which fills the story list, and tapping a story fills the audio list. Both panels write the
 * shared audioUri/audioPath pair, and both OK buttons read it.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.adapter.ViewPagerAdapter2;
import com.melvera.redkangaroo.teacher.ApiRequest;
import com.melvera.redkangaroo.teacher.model.Book2;
import com.melvera.redkangaroo.teacher.monitor.StorageMonitor;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 选择音频资源
 * <p>
 * 描述了如何选择本地音频和在线音频资源，并返回选择结果。
 * 
 */
public class ChooseAudioActivity extends BaseActivity implements TextWatcher, View.OnClickListener, View.OnKeyListener,
		AdapterView.OnItemClickListener, TextView.OnEditorActionListener, FileFilter {

	/**
	 * 类名称
	 */
	public static final String CLASS_NAME = ChooseAudioActivity.class.getCanonicalName();

	/**
	 * 注册此Activity感兴趣的消息
	 */
	private static final int[] MESSAGE_WHATS = { 117, 118, };
	private Button storageButton;
	private Button cancelButton;
	private Button okButton;
	private Button audioCancelButton;
	private Button audioOkButton;
	private ImageButton sdcardButton;
	private EditText pathEditor;
	private ListView pathList;
	private LinearLayout emptyView;
	private ImageButton returnButton;
	private EditText keywordEditor;
	private ImageButton searchButton;
	private ImageButton clearButton;
	private InputMethodManager inputMethodManager;
	private ListView storyList;
	private ListView audioList;
	private ActivityHandler handler;
	private ArrayAdapter<String> pathAdapter;
	private ArrayAdapter<String> storyAdapter;
	private ArrayAdapter<String> audioAdapter;
	private SharedPreferences preferences;
	private ServiceConnection messengerConnection;
	private LayoutInflater layoutInflater;
	private StorageMonitor storageMonitor;
	/**
	 * Lowercase file suffixes loaded from resources and matched with endsWith in accept;
	 * navigateTo applies no filter at all when this is null.
	 */
	private String[] audioFileFilters;
	/**
	 * Directory shown in the local panel and set only by navigateTo; it stays null when storage
	 * was unavailable at startup, which is why the return button and onDestroy check for null.
	 */
	private File currentDirectory;
	private String[] tabTitles;
	private TextView fileSizeView;
	private LinearLayout localPanel, repositoryPanel;
	private final ArrayList<View> pageViews = new ArrayList<View>();
	/**
	 * Backing list of pathAdapter, changed in place and then announced with notifyDataSetChanged;
	 * directory entries carry a trailing "/" so they stand out in the list.
	 */
	private ArrayList<String> fileNames = new ArrayList<String>();
	private final IntentFilter intentFilter = new IntentFilter();
	/**
	 * Maps a story title to its audio URLs from the last search; a repeated title overwrites the
	 * earlier list here while storyNames keeps both rows, so both rows show the later list.
	 */
	private final HashMap<String, ArrayList<String>> audiosByStory = new HashMap<String, ArrayList<String>>();
	private final ArrayList<String> storyNames = new ArrayList<String>();
	/**
	 * audioNames and audioPaths are parallel: index i holds the display name and the raw URL of
	 * the same audio, and both are rebuilt together on each story tap.
	 */
	private final ArrayList<String> audioNames = new ArrayList<String>();
	private final ArrayList<String> audioPaths = new ArrayList<String>();
	/**
	 * Current selection shared by both tabs; both are null until something is picked, and OK then
	 * returns null extras.
	 */
	private String audioUri, audioPath;

	public ChooseAudioActivity() {
		super();
		// Sized for the two tabs, local first and repository second, matching the page order in
		// pageViews.
		tabTitles = new String[2];
		// The connection is given the class name and the message codes this screen registers for,
		// and the same pair is passed again when unbinding in onDestroy.
		messengerConnection = new MessengerConnection(CLASS_NAME, MESSAGE_WHATS);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_resource);
		// Result code 0 is RESULT_CANCELED, so leaving by back or cancel reports a cancel; only
		// the OK buttons replace it.
		setResult(0);

		// 创建Handler以便接收来自其他组件或线程的消息事件
		handler = new ActivityHandler(this);
		// The messenger wraps the handler, so messages from the bound service run in
		// ActivityHandler.handleMessage on the main thread.
		clientMessenger = new Messenger(handler);
		bindMessageService(messengerConnection);

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		handler = new ActivityHandler(this);
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		final Resources resources = getResources();
		tabTitles[0] = resources.getString(R.string.local_audio);
		tabTitles[1] = resources.getString(R.string.repository);
		audioFileFilters = resources.getStringArray(R.array.audio_file_filters);

		/**
		 * 本地音乐资源选择
		 */
		localPanel = (LinearLayout) layoutInflater.inflate(R.layout.choose_local, null, false);
		sdcardButton = (ImageButton) localPanel.findViewById(R.id.btn_sdcard);
		sdcardButton.setOnClickListener(this);
		returnButton = (ImageButton) localPanel.findViewById(R.id.btn_return);
		returnButton.setOnClickListener(this);
		pathEditor = (EditText) localPanel.findViewById(R.id.path_editor);
		pathEditor.setOnKeyListener(this);
		pathList = (ListView) localPanel.findViewById(R.id.path_list);
		pathList.setTextFilterEnabled(true);
		// Single choice mode keeps the tapped row highlighted through the activated list item
		// layout.
		pathList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		pathAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, fileNames);
		pathList.setAdapter(pathAdapter);
		pathList.setOnItemClickListener(this);
		emptyView = (LinearLayout) localPanel.findViewById(R.id.empty_view);
		storageButton = (Button) localPanel.findViewById(R.id.action_storage);
		storageButton.setOnClickListener(this);
		fileSizeView = (TextView) localPanel.findViewById(R.id.file_size);
		cancelButton = (Button) localPanel.findViewById(R.id.action_cancel);
		cancelButton.setOnClickListener(this);
		okButton = (Button) localPanel.findViewById(R.id.action_ok);
		okButton.setOnClickListener(this);

		/**
		 * 在线上资源选择
		 */
		repositoryPanel = (LinearLayout) layoutInflater.inflate(R.layout.choose_audio_repository, null, false);
		keywordEditor = (EditText) repositoryPanel.findViewById(R.id.keyword_editor);
		keywordEditor.addTextChangedListener(this);
		keywordEditor.setOnEditorActionListener(this);
		clearButton = (ImageButton) repositoryPanel.findViewById(R.id.clear_editor);
		clearButton.setOnClickListener(this);
		searchButton = (ImageButton) repositoryPanel.findViewById(R.id.action_search);
		searchButton.setOnClickListener(this);
		storyList = (ListView) repositoryPanel.findViewById(R.id.story_list);
		audioList = (ListView) repositoryPanel.findViewById(R.id.audio_list);
		final View emptyAudio = repositoryPanel.findViewById(R.id.empty_audio);
		// The empty view stays visible until a story that has audios is tapped.
		audioList.setEmptyView(emptyAudio);

		storyList.setTextFilterEnabled(true);
		storyList.setItemsCanFocus(false);
		storyList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		storyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, storyNames);
		storyList.setAdapter(storyAdapter);
		storyList.setOnItemClickListener(this);
		audioList.setTextFilterEnabled(true);
		audioList.setItemsCanFocus(false);
		audioList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The single-choice layout draws a radio mark beside the checked audio.
		audioAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, audioNames);
		audioList.setAdapter(audioAdapter);
		audioList.setOnItemClickListener(this);
		audioCancelButton = (Button) repositoryPanel.findViewById(R.id.action_audio_cancel);
		audioCancelButton.setOnClickListener(this);
		audioOkButton = (Button) repositoryPanel.findViewById(R.id.action_audio_ok);
		audioOkButton.setOnClickListener(this);

		pageViews.add(localPanel);
		pageViews.add(repositoryPanel);

		// 封装PagerAdapter
		final ViewPagerAdapter2 pagerAdapter = new ViewPagerAdapter2(pageViews, tabTitles);

		// 初始化ViewPager
		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);

		// 初始化TabPageIndicator
		final TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		// 显示或隐藏空界面
		if (JsonUtils.isExternalStorageAvailable()) {
			// 首先定位到前一次找到音频的目录
			final String initialDir = preferences.getString("key_initial_audio_path", null);
			File initialDirectory = null;
			if (initialDir != null) {
				// Falls back to the parent when the saved directory is gone, e.g. a deleted
				// "/sdcard/Music/old" opens "/sdcard/Music"; if both are missing, the storage root
				// is used.
				initialDirectory = resolveDirectory(initialDir);
			}
			navigateTo(initialDirectory == null ? Environment.getExternalStorageDirectory() : initialDirectory);
		} else {
			showEmptyView();
		}

		// 监听SD卡卸载
		storageMonitor = new StorageMonitor(handler);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: URI as data, and a filter without a data scheme matches
		// only intents that have no data, so without this line eject events would not arrive.
		intentFilter.addDataScheme("file");
		registerReceiver(storageMonitor, intentFilter);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The current directory is stored so the next onCreate can reopen it.
		super.onDestroy();

		// 取消对监听消息的绑定
		unbindMessageService(messengerConnection, CLASS_NAME, MESSAGE_WHATS);

		if (currentDirectory != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putString("key_initial_audio_path", currentDirectory.getAbsolutePath());
			editor.commit();
		}
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(storageMonitor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_sdcard:
			/**
			 * 返回SD卡根目录
			 */
			navigateTo(Environment.getExternalStorageDirectory());
			break;
		case R.id.btn_return:
			/**
			 * 返回上一层级目录
			 */
			final File parent = currentDirectory == null ? null : currentDirectory.getParentFile();
			// getParentFile returns null at the filesystem root, so the button does nothing there.
			if (parent != null) {
				navigateTo(parent);
			}
			break;
		case R.id.action_storage:
			JsonUtils.openStorageSettings(this);
			break;
		case R.id.action_ok: {
			final Intent intent = new Intent();
			intent.putExtra("key_uri", audioUri);
			intent.putExtra("key_path", audioPath);
			// Both OK buttons return the same pair, whichever tab made the last selection.
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
		case R.id.action_cancel:
			finish();
			break;
		case R.id.clear_editor:
			final CharSequence query = keywordEditor.getText();
			// Only clears when there is text; onTextChanged then runs updateClearButton as well.
			if (!TextUtils.isEmpty(query)) {
				keywordEditor.setText("");
				keywordEditor.requestFocus();
				showKeyboard();
				updateClearButton();
			}
			break;
		case R.id.action_search:
			// Trimming means a keyword made only of spaces shows the hint instead of searching.
			final String keyword = keywordEditor.getText().toString().trim();
			if (keyword != null && keyword.length() != 0) {
				search(keyword);
			} else {
				Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.action_audio_ok: {
			final Intent intent = new Intent();
			intent.putExtra("key_uri", audioUri);
			intent.putExtra("key_path", audioPath);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
		case R.id.action_audio_cancel:
			finish();
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int,
	 * android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Handles Enter in the path editor. Empty text returns false, so the key gets its default
		// handling.
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			final String nameText = pathEditor.getText().toString().trim();
			if (nameText.length() > 0) {
				// The key-up of a handled Enter is swallowed so that only the key-down navigates.
				if (KeyEvent.ACTION_DOWN != event.getAction()) {
					return true;
				}
				final File dir = new File(nameText);
				if (dir.isDirectory()) {
					navigateTo(dir);
				} else {
					// On a bad path the current listing and currentDirectory stay unchanged.
					Toast.makeText(this, R.string.invalid_dir, Toast.LENGTH_SHORT).show();
				}
				consumed = true;
			}
		}
		return consumed;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.io.FileFilter#accept(java.io.File)
	 */
	@Override
	public boolean accept(File file) {
		// Hidden entries are rejected, directories included. Other directories are kept so the
		// user can descend into them.
		final String name = file.getName();
		if (name.startsWith(".")) {
			return false;
		}

		if (file.isDirectory()) {
			return true;
		}

		// Matching ignores case: "Song.MP3" becomes "song.mp3", which passes if the array holds
		// ".mp3".
		final String lowerName = name.toLowerCase();
		final String[] filters = audioFileFilters;

		for (final String filter : filters) {
			if (lowerName.endsWith(filter)) {
				return true;
			}
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android
	 * .widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.path_list:
			/**
			 * 点击列表项
			 */
			final File file = new File(currentDirectory, fileNames.get(position));
			if (file.isDirectory()) {
				navigateTo(file);
			} else {
				audioPath = file.getAbsolutePath();
				audioUri = com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(audioPath);
				// Tapping a directory leaves the earlier selection in place; only a file replaces
				// it.
				fileSizeView.setText(JsonUtils.formatFileSize(file.length()));
			}
			break;
		case R.id.story_list:
			final String storyName = storyNames.get(position);
			final ArrayList<String> audios = audiosByStory.get(storyName);
			// Tapping a story replaces the audio list, but audioUri keeps the previous pick until
			// a new audio is tapped.
			audioPaths.clear();
			audioNames.clear();
			if (audios != null && audios.size() > 0) {
				for (final String audio : audios) {
					audioPaths.add(audio);
					audioNames.add(JsonUtils.getFileName(audio));
				}
			}
			audioAdapter.notifyDataSetChanged();
			break;
		case R.id.audio_list:
			final String audioUrl = audioPaths.get(position);
			if (audioUrl != null) {
				// URLs that already start with "http" are used as they are; any other URL is
				// treated as server-relative and prefixed with the fixed host, so "/a/b.mp3" gets
				// the host put in front of it.
				if (audioUrl.startsWith("http")) {
					audioPath = audioUrl;
					audioUri = audioUrl;
				} else {
					audioPath = "http://files.example" + audioUrl;
					audioUri = "http://files.example" + audioUrl;
				}
			}
			break;
		}
	}

	/**
	 * 导航到指定目录
	 * 
	 * @param path
	 *            指定路径
	 */
	private final void navigateTo(File path) {
		// listFiles returns null when the path is not a directory or cannot be read; the empty
		// array then just clears the list.
		File[] files = path.listFiles(audioFileFilters == null ? null : this);
		if (files == null) {
			files = new File[0];
		}

		// Set even when the listing failed, so the editor always shows the path that was
		// requested.
		currentDirectory = path;
		final String text = path.getAbsolutePath();
		pathEditor.setText(text);
		// Places the cursor after the last character of the path.
		pathEditor.setSelection(text.length());

		fileNames.clear();
		for (final File child : files) {
			String name = child.getName();
			if (child.isDirectory()) {
				name += "/";
			}
			fileNames.add(name);
		}
		// The sort ignores case and includes the "/" suffix, so "Music/" and "music.mp3" sort next
		// to each other.
		Collections.sort(fileNames, String.CASE_INSENSITIVE_ORDER);
		pathAdapter.notifyDataSetChanged();
	}

	/**
	 * 解析指定的路径
	 * 
	 * @param path
	 *            指定的路径
	 * @return 如果所指定的路径是目录，返回该目录；如果其上级路径是目录，返回上级目录；否则返回null
	 */
	private File resolveDirectory(String path) {
		// Returns the path if it is a directory, otherwise its parent if that is a directory,
		// otherwise null.
		final File dir = new File(path);
		if (dir.isDirectory()) {
			return dir;
		}

		final File parent = dir.getParentFile();
		if (parent != null && parent.isDirectory()) {
			return parent;
		}

		return null;
	}

	/**
	 * 显示EmptyView
	 */
	private final void showEmptyView() {
		// The checks skip redundant setVisibility calls when the view is already in the wanted
		// state.
		if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏EmptyView
	 */
	private final void hideEmptyView() {
		if (emptyView != null && emptyView.getVisibility() != View.GONE) {
			emptyView.setVisibility(View.GONE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android
	 * .widget.TextView, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The keyboard's search action takes the same path as the search button; it returns true
		// even for an empty keyword, so the action is always consumed.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			final String keyword = keywordEditor.getText().toString().trim();
			if (keyword != null && keyword.length() != 0) {
				search(keyword);
			} else {
				Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
	 * int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int,
	 * int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs on every edit, including setText(""), so the clear button tracks the text.
		updateClearButton();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * 更新清除按钮
	 */
	private final void updateClearButton() {
		// 更新删除按钮的显示状态，无文本时隐藏
		if (TextUtils.isEmpty(keywordEditor.getText())) {
			// INVISIBLE rather than GONE keeps the button's space, so the editor does not change
			// width as text comes and goes.
			if (clearButton.getVisibility() != View.INVISIBLE) {
				clearButton.setVisibility(View.INVISIBLE);
			}
		} else {
			if (clearButton.getVisibility() != View.VISIBLE) {
				clearButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 在线资源搜索
	 * 
	 * @param keyword
	 *            搜索关键字
	 */
	private final void search(String keyword) {
		if (keyword == null) {
			return;
		}
		// Hides the keyboard so the result lists are not covered.
		if (inputMethodManager.isActive(keywordEditor)) {
			inputMethodManager.hideSoftInputFromWindow(keywordEditor.getWindowToken(), 0);
		}
		// Earlier results are cleared before the request so that stale stories do not mix with the
		// new ones.
		audiosByStory.clear();
		storyNames.clear();
		storyAdapter.notifyDataSetChanged();
		audioPaths.clear();
		audioNames.clear();
		audioAdapter.clear();
		final HashMap<String, Object> parameters = new HashMap<String, Object>();
		final String token = preferences.getString("key_user_token", null);
		// Without a stored token no request is sent, and the lists stay empty with no message
		// shown.
		if (token != null) {
			parameters.put("token", token);
			parameters.put("text", keyword);
			parameters.put("page", 1);
			// Asks for the first page with up to 100 rows; no further pages are requested.
			parameters.put("rows", 100);
			// The reply arrives later as a message that ActivityHandler passes to
			// handleSearchResult.
			sendBundle(ApiRequest.searchResources(parameters));
		}
	}

	/**
	 * 处理搜索结果
	 * 
	 * @param bundle
	 *            消息数据
	 */
	private final void handleSearchResult(Bundle bundle) {
		boolean success = false;
		if (bundle != null) {
			// Index 0 holds the status and index 1 holds the body.
			final String[] results = bundle.getStringArray("key_received_data");
			// Success needs status "200", valid JSON and a "resources" key; an empty resources
			// array still counts as success and shows an empty list.
			if (results[0].equals("200") && JsonUtils.isValidJson(results[1])) {
				try {
					final JSONObject json = new JSONObject(results[1]);
					if (json.has("resources")) {
						success = true;
						final JSONArray array = json.getJSONArray("resources");
						final int length = array.length();
						Book2 book = null;
						for (int i = 0; i < length; ++i) {
							book = Book2.fromJson(array.getJSONObject(i));
							// Entries that Book2.fromJson cannot build are skipped rather than
							// ending the loop.
							if (book != null) {
								storyNames.add(book.title);
								audiosByStory.put(book.title, book.audioUrls);
							}
						}
					}
				} catch (final JSONException e) {
					Log.e("rk", "can not parse audio resource: " + e.getMessage());
					success = false;
				}
			}
		}
		if (success) {
			if (storyAdapter != null) {
				storyAdapter.notifyDataSetChanged();
			}
		} else {
			// Any failure (no bundle, bad status, bad JSON or a parse error) shows the same toast.
			Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private final void showKeyboard() {
		if (inputMethodManager != null) {
			showSoftInputCompat(keywordEditor, inputMethodManager, 0);
		}
	}

	/**
	 * 优先通过反射调用隐藏的showSoftInputUnchecked，失败时退回showSoftInput
	 */
	private static final void showSoftInputCompat(View view, InputMethodManager imm, int showFlags) {
		try {
			// Looks up the hidden method by reflection. Any exception, such as the method being
			// absent or access failing, falls back to the public showSoftInput; the view is used
			// only in that fallback.
			final Method method = imm.getClass().getMethod("showSoftInputUnchecked", int.class, ResultReceiver.class);
			method.setAccessible(true);
			method.invoke(imm, showFlags, null);
		} catch (final Exception e) {
			imm.showSoftInput(view, showFlags);
		}
	}

	/**
	 * Holds the activity weakly, so queued messages do not keep a destroyed activity alive; a
	 * message that arrives after the activity is collected is dropped.
	 */
	private static final class ActivityHandler extends Handler {

		private final WeakReference<ChooseAudioActivity> activityRef;

		public ActivityHandler(ChooseAudioActivity activity) {
			super();
			activityRef = new WeakReference<ChooseAudioActivity>(activity);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message message) {
			final ChooseAudioActivity activity = activityRef.get();
			if (activity != null) {
				final Bundle data = message.getData();
				// Read for every message, but only code 118 checks it; handleSearchResult runs
				// only when it equals 1005.
				final int requestCode = data.getInt("key_request_code");
				switch (message.what) {
				case 118:
					// 更新馆藏资源
					if (requestCode == 1005) {
						activity.handleSearchResult(data);
					}
					break;
				case 122:
					// Codes 122 and 123 toggle the local panel's empty view, and 124 is ignored.
					activity.showEmptyView();
					break;
				case 123:
					activity.hideEmptyView();
					break;
				case 124:
					break;
				default:
					// Any other code goes to the default Handler handling.
					super.handleMessage(message);
				}
			}
		}
	}
}
