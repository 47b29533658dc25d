/*
 * Lets the user pick a video from the device's file system or from a remote resource search, then
 * returns the choice to the caller in a result intent with "key_uri" and "key_path" extras. A
 * tabbed pager holds two pages. The local page lists directories and files whose names end with a
 * configured suffix. The repository page sends a keyword search through the base class's message
 * service; each story title in the reply maps to a list of video URLs shown in a second list.
 * Replies and storage events reach MessageHandler, which calls handleSearchResponse, showEmptyView
 * or hideEmptyView on the activity. Both pages share selectedPath and selectedUri, so either OK
 * button returns whichever item was clicked last. The browsed directory is saved to preferences in
 * onDestroy and reopened by the next onCreate.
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
import com.melvera.redkangaroo.teacher.model.Book2;
import com.melvera.redkangaroo.teacher.monitor.StorageMonitor;
import com.melvera.redkangaroo.teacher.ApiRequest;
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
 * The activity is its own listener for every button, list, key, editor action and text change. It
 * also serves as the FileFilter passed to listFiles, so one instance handles all input from both
 * pages.
 */
public class ChooseVideoActivity extends BaseActivity implements TextWatcher, View.OnClickListener, View.OnKeyListener,
        AdapterView.OnItemClickListener, TextView.OnEditorActionListener, FileFilter {
    /**
     * This name is passed both to the MessengerConnection and to unbindMessageService, so both
     * calls use the same identity.
     */
    public static final String activityName = ChooseVideoActivity.class.getCanonicalName();

    /**
     * The same array goes to the connection at bind time and to unbindMessageService at unbind
     * time, so the two stay matched.
     */
    private static final int[] handledWhats = { 117, 118 };

    /** 已选择的url */
    private String selectedUri;
    /** 已选择的path */
    private String selectedPath;

    private SharedPreferences preferences;
    private InputMethodManager inputMethodManager;
    private LayoutInflater layoutInflater;
    private MessageHandler handler;

    /**
     * Index 0 titles localLayout and index 1 titles repositoryLayout, matching the order both are
     * added to pageViews.
     */
    private String[] tabTitles = new String[2];
    private final ArrayList<View> pageViews = new ArrayList<View>();
    private LinearLayout localLayout;
    private ImageButton sdcardButton;
    private ImageButton returnButton;
    private EditText pathEditor;
    private ListView pathList;
    private LinearLayout emptyView;
    private Button storageButton;
    private TextView fileSizeText;
    private Button cancelButton;
    private Button okButton;
    private ArrayAdapter<String> pathAdapter;
    /**
     * Each name is lowercased before the endsWith check, so only lowercase entries in this array
     * can ever match.
     */
    private String[] videoFilters;
    /**
     * pathAdapter is built on this list itself, so showDirectory refills it in place and then
     * notifies the adapter.
     */
    private ArrayList<String> fileNames = new ArrayList<String>();

    /**
     * Null until the first showDirectory call. It resolves clicked names to files, gives the
     * Return button its parent, and is saved in onDestroy.
     */
    private File currentDir;

    private StorageMonitor storageMonitor;
    private final IntentFilter mediaFilter = new IntentFilter();

    private LinearLayout repositoryLayout;
    private EditText keywordEditor;
    private ImageButton clearButton;
    private ImageButton searchButton;
    private ListView storyList;
    private ListView videoList;
    private Button videoCancelButton;
    private Button videoOkButton;

    /**
     * Keyed by title. If two results share a title, the later put replaces the earlier URL list,
     * while storyNames keeps both rows, so both rows show the later list.
     */
    private final HashMap<String, ArrayList<String>> storyResources = new HashMap<String, ArrayList<String>>();
    private final ArrayList<String> storyNames = new ArrayList<String>();
    private final ArrayList<String> videoTitles = new ArrayList<String>();
    /**
     * videoUrls and videoTitles are parallel by index, so a videoList position indexes straight
     * into videoUrls.
     */
    private final ArrayList<String> videoUrls = new ArrayList<String>();

    private ArrayAdapter<String> storyAdapter;
    private ArrayAdapter<String> videoAdapter;

    private ServiceConnection messengerConnection = new MessengerConnection(activityName, handledWhats);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_resource);
        // Setting a cancelled result first means back, either cancel button, or finishing without
        // OK reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        // The Messenger wraps this handler, so the handler must exist before the Messenger is
        // built and the service is bound.
        handler = new MessageHandler(this);
        clientMessenger = new Messenger(handler);
        bindMessageService(messengerConnection);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // This second instance is the one StorageMonitor receives below, while clientMessenger
        // keeps the first. Both hold weak references to this activity.
        handler = new MessageHandler(this);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // 初始化
        tabTitles[0] = getResources().getString(R.string.local_video);
        tabTitles[1] = getResources().getString(R.string.repository);
        videoFilters = getResources().getStringArray(R.array.video_file_filters);

        localLayout = (LinearLayout) layoutInflater.inflate(R.layout.choose_local, null, false);
        sdcardButton = (ImageButton) localLayout.findViewById(R.id.btn_sdcard);
        sdcardButton.setOnClickListener(this);
        returnButton = (ImageButton) localLayout.findViewById(R.id.btn_return);
        returnButton.setOnClickListener(this);
        pathEditor = (EditText) localLayout.findViewById(R.id.path_editor);
        pathEditor.setOnKeyListener(this);

        pathList = (ListView) localLayout.findViewById(R.id.path_list);
        pathList.setTextFilterEnabled(true);
        pathList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The activated layout, together with single choice mode, highlights the row last tapped.
        pathAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, fileNames);
        pathList.setAdapter(pathAdapter);
        pathList.setOnItemClickListener(this);

        emptyView = (LinearLayout) localLayout.findViewById(R.id.empty_view);
        storageButton = (Button) localLayout.findViewById(R.id.action_storage);
        storageButton.setOnClickListener(this);
        fileSizeText = (TextView) localLayout.findViewById(R.id.file_size);
        cancelButton = (Button) localLayout.findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);
        okButton = (Button) localLayout.findViewById(R.id.action_ok);
        okButton.setOnClickListener(this);

        repositoryLayout = (LinearLayout) layoutInflater.inflate(R.layout.choose_video_repository, null, false);
        keywordEditor = (EditText) repositoryLayout.findViewById(R.id.keyword_editor);
        keywordEditor.addTextChangedListener(this);
        keywordEditor.setOnEditorActionListener(this);
        clearButton = (ImageButton) repositoryLayout.findViewById(R.id.clear_editor);
        clearButton.setOnClickListener(this);
        searchButton = (ImageButton) repositoryLayout.findViewById(R.id.action_search);
        searchButton.setOnClickListener(this);

        storyList = (ListView) repositoryLayout.findViewById(R.id.story_list);
        videoList = (ListView) repositoryLayout.findViewById(R.id.video_list);

        View textEmpty = repositoryLayout.findViewById(R.id.empty_video);
        // The empty view stays visible while videoTitles is empty, which is the case before any
        // story is clicked.
        videoList.setEmptyView(textEmpty);

        storyList.setTextFilterEnabled(true);
        storyList.setItemsCanFocus(false);
        storyList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        storyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, storyNames);
        storyList.setAdapter(storyAdapter);
        storyList.setOnItemClickListener(this);

        videoList.setTextFilterEnabled(true);
        videoList.setItemsCanFocus(false);
        videoList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The single-choice layout shows a radio mark on the checked video row.
        videoAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, videoTitles);
        videoList.setAdapter(videoAdapter);
        videoList.setOnItemClickListener(this);
        videoCancelButton = (Button) repositoryLayout.findViewById(R.id.action_video_cancel);
        videoCancelButton.setOnClickListener(this);
        videoOkButton = (Button) repositoryLayout.findViewById(R.id.action_video_ok);
        videoOkButton.setOnClickListener(this);

        pageViews.add(localLayout);
        pageViews.add(repositoryLayout);
        ViewPagerAdapter2 pagerAdapter = new ViewPagerAdapter2(pageViews, tabTitles);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        // The start directory is the saved path if it is a directory, else that path's parent,
        // else the storage root. For example, a saved "/sdcard/Movies/a.mp4" that is a file opens
        // "/sdcard/Movies".
        if (JsonUtils.isExternalStorageAvailable()) {
            String path = preferences.getString("key_initial_video_path", null);
            File dir = null;
            if (path != null) {
                dir = parseDirectory(path);
            }
            if (dir == null) {
                dir = Environment.getExternalStorageDirectory();
            }
            showDirectory(dir);
        } else {
            showEmptyView();
        }

        // 监听存储卡移除
        storageMonitor = new StorageMonitor(handler);
        // Media broadcasts carry a file: URI, and a filter with no data scheme does not match
        // intents that carry data, so the scheme line is needed for this filter to fire.
        mediaFilter.addAction("android.intent.action.MEDIA_EJECT");
        mediaFilter.addDataScheme("file");
        registerReceiver(storageMonitor, mediaFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindMessageService(messengerConnection, activityName, handledWhats);
        // Only a directory that was actually shown is saved. If storage was unavailable at start,
        // the earlier saved value is kept.
        if (currentDir != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("key_initial_video_path", currentDir.getAbsolutePath());
            editor.commit();
        }
        // Pairs with registerReceiver in onCreate. The receiver is registered once per instance.
        unregisterReceiver(storageMonitor);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sdcard:
                showDirectory(Environment.getExternalStorageDirectory());
                break;
            case R.id.btn_return:
                // At the file system root getParentFile returns null, so Return does nothing.
                File parent = currentDir == null ? null : currentDir.getParentFile();
                if (parent != null) {
                    showDirectory(parent);
                }
                break;
            case R.id.action_storage:
                JsonUtils.openStorageSettings(this);
                break;
            case R.id.action_cancel:
                finish();
                break;
            // Sends the same two extras as the repository OK button, so the caller reads either
            // page's result the same way.
            case R.id.action_ok:
                Intent intent = new Intent();
                intent.putExtra("key_uri", selectedUri);
                intent.putExtra("key_path", selectedPath);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.clear_editor:
                // Acts only when there is text. It refocuses the editor and reopens the keyboard
                // so the user can type again at once.
                if (!TextUtils.isEmpty(keywordEditor.getText())) {
                    keywordEditor.setText("");
                    keywordEditor.requestFocus();
                    showKeyboard();
                    updateClearButton();
                }
                break;
            case R.id.action_search:
                // Trimming makes a whitespace-only keyword count as empty and show the hint
                // instead of searching.
                String keyword = keywordEditor.getText().toString().trim();
                if (keyword == null || keyword.length() == 0) {
                    Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT).show();
                } else {
                    startSearch(keyword);
                }
                break;
            case R.id.action_video_cancel:
                finish();
                break;
            case R.id.action_video_ok:
                Intent data = new Intent();
                data.putExtra("key_uri", selectedUri);
                data.putExtra("key_path", selectedPath);
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter arrives as both a down and an up event. Up returns true without acting, so the
        // directory opens once. An empty path returns false and the key passes on.
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                String path = pathEditor.getText().toString().trim();
                if (path.length() > 0) {
                    if (KeyEvent.ACTION_DOWN != event.getAction()) {
                        return true;
                    }
                    File dir = new File(path);
                    if (dir.isDirectory()) {
                        showDirectory(dir);
                    } else {
                        Toast.makeText(this, R.string.invalid_dir, Toast.LENGTH_SHORT).show();
                    }
                    handled = true;
                }
                break;
        }
        return handled;
    }

    @Override
    public boolean accept(File file) {
        // Names starting with "." are rejected first, so hidden directories are skipped as well.
        // For example, with ".mp4" in the filters, "Clip.MP4" lowercases to "clip.mp4" and is
        // accepted.
        String name = file.getName();
        if (name.startsWith(".")) {
            return false;
        } else if (file.isDirectory()) {
            return true;
        } else {
            String lowerName = name.toLowerCase();
            for (String filter : videoFilters) {
                if (lowerName.endsWith(filter)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
        case R.id.path_list:
            // Directory rows carry a trailing "/", which java.io.File drops when it normalizes the
            // name, so isDirectory still sees the folder.
            File file = new File(currentDir, fileNames.get(position));
            if (file.isDirectory()) {
                showDirectory(file);
            } else {
                selectedPath = file.getAbsolutePath();
                selectedUri = com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(selectedPath);
                fileSizeText.setText(JsonUtils.formatFileSize(file.length()));
            }
            break;
        case R.id.video_list:
            // A URL starting with "http" (http or https) is used as is. Any other value is treated
            // as relative and prefixed with the fixed host. A null entry leaves the previous
            // selection unchanged.
            String url = videoUrls.get(position);
            if (url != null) {
                if (url.startsWith("http")) {
                    selectedPath = url;
                    selectedUri = url;
                } else {
                    selectedPath = "http://resources.example" + url;
                    selectedUri = "http://resources.example" + url;
                }
            }
            break;
        case R.id.story_list:
            // Clicking a story rebuilds the video list but does not clear selectedUri or
            // selectedPath, so an earlier pick stays the pending result.
            String bookName = storyNames.get(position);
            ArrayList<String> urls = storyResources.get(bookName);
            videoUrls.clear();
            videoTitles.clear();
            if (urls != null && urls.size() > 0) {
                for (String itemUrl : urls) {
                    videoUrls.add(itemUrl);
                    videoTitles.add(JsonUtils.getFileName(itemUrl));
                }
            }
            videoAdapter.notifyDataSetChanged();
            break;
        }
    }

    /**
     * 显示指定文件夹中的内容
     * 
     * @param dir
     *            文件夹
     */
    private final void showDirectory(File dir) {
        // With no filters, every file is listed. listFiles returns null for an unreadable or
        // missing directory, and that case becomes an empty listing.
        File[] files = dir.listFiles(videoFilters == null ? null : this);
        if (files == null) {
            files = new File[0];
        }
        // currentDir is updated even when the listing is empty, so the path editor and the saved
        // preference follow what the user navigated to.
        currentDir = dir;
        String abspath = dir.getAbsolutePath();
        pathEditor.setText(abspath);
        // Puts the cursor at the end of the path so the user can append a subdirectory name and
        // press Enter.
        pathEditor.setSelection(abspath.length());
        fileNames.clear();
        for (File file : files) {
            String fileName = file.getName();
            if (file.isDirectory()) {
                fileName += "/";
            }
            fileNames.add(fileName);
        }
        // Directories and files are sorted together, ignoring case, so folders are not grouped
        // first.
        Collections.sort(fileNames, String.CASE_INSENSITIVE_ORDER);
        pathAdapter.notifyDataSetChanged();
    }

    /**
     * 查询指定的文件目录
     * 
     * @param path
     *            绝对路径名
     * @return 指定路径名表示的文件目录或其父目录，如果都不是文件目录，返回null
     */
    private File parseDirectory(String path) {
        // For "/a/b/x.mp4", where x.mp4 is a file or is missing, the result is "/a/b" if that is a
        // directory. A name with no parent returns null.
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir = dir.getParentFile();
            if (dir != null && !dir.isDirectory()) {
                dir = null;
            }
        }
        return dir;
    }

    /**
     * 显示空SD卡提示
     */
    private final void showEmptyView() {
        // Only the empty notice is shown; the path list is left as it is.
        if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏空SD卡提示
     */
    private final void hideEmptyView() {
        if (emptyView != null && emptyView.getVisibility() != View.GONE) {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        switch (actionId) {
            // Only the keyboard's search action is consumed. Other actions return false and keep
            // their default behaviour.
            case EditorInfo.IME_ACTION_SEARCH:
                String keyword = keywordEditor.getText().toString().trim();
                if (keyword == null || keyword.length() == 0) {
                    Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT).show();
                } else {
                    startSearch(keyword);
                }
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Keeps the clear button in step with every edit, including the programmatic setText("") in
     * onClick.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateClearButton();
    }

    /**
     * 更新清空按钮的显示状态
     */
    private final void updateClearButton() {
        // INVISIBLE rather than GONE keeps the button's space, so the editor does not resize as
        // text comes and goes.
        if (TextUtils.isEmpty(keywordEditor.getText())) {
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
     * 开始搜索
     * 
     * @param keyword
     *            搜索关键字
     */
    private final void startSearch(String keyword) {
        if (keyword == null) {
            return;
        }
        // 隐藏输入法
        if (inputMethodManager.isActive(keywordEditor)) {
            inputMethodManager.hideSoftInputFromWindow(keywordEditor.getWindowToken(), 0);
        }
        // 清空原来的内容
        storyResources.clear();
        storyNames.clear();
        storyAdapter.notifyDataSetChanged();
        videoUrls.clear();
        videoTitles.clear();
        videoAdapter.clear();
        // 启动搜索
        HashMap<String, Object> params = new HashMap<String, Object>();
        // With no saved token nothing is sent and no message is shown; the lists simply stay
        // empty.
        String token = preferences.getString("key_user_token", null);
        if (token != null) {
            params.put("token", token);
            params.put("text", keyword);
            // Only the first page of up to 100 rows is requested, and no later page is fetched.
            params.put("page", 1);
            params.put("rows", 100);
            sendBundle(ApiRequest.searchResources(params));
        }
    }

    /**
     * 处理搜索结果
     * 
     * @param data
     *            返回数据
     */
    private final void handleSearchResponse(Bundle data) {
        boolean success = false;
        if (data != null) {
            // Index 0 holds the status text and index 1 the body. Success needs "200", valid JSON
            // and a "resources" key; an empty array still counts as success.
            String[] responseData = data.getStringArray("key_received_data");
            if (responseData[0].equals("200") && JsonUtils.isValidJson(responseData[1])) {
                try {
                    JSONObject json = new JSONObject(responseData[1]);
                    if (json.has("resources")) {
                        JSONArray array = json.getJSONArray("resources");
                        int n = array.length();
                        Book2 resource;
                        for (int i = 0; i < n; i++) {
                            // Entries that Book2.fromJson rejects with null are skipped. Entries
                            // added before a JSONException stay in the lists, but a failure
                            // message is shown.
                            resource = Book2.fromJson(array.getJSONObject(i));
                            if (resource != null) {
                                storyNames.add(resource.title);
                                storyResources.put(resource.title, resource.videoUrls);
                            }
                        }
                        success = true;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse audio resource: " + e.getMessage());
                }
            }
        }
        if (success) {
            if (storyAdapter != null) {
                storyAdapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示输入法
     */
    private final void showKeyboard() {
        if (inputMethodManager != null) {
            forceShowSoftInput(keywordEditor, inputMethodManager, 0);
        }
    }

    /**
     * 通过反射调用showSoftInputUnchecked，失败时退回showSoftInput
     */
    private static final void forceShowSoftInput(View view, InputMethodManager imm, int afterHide) {
        // Reflection tries showSoftInputUnchecked(int, ResultReceiver). Any exception, such as a
        // missing method, falls back to the public showSoftInput for the view, with afterHide used
        // as the flags.
        try {
            Method method = imm.getClass().getMethod("showSoftInputUnchecked", int.class, ResultReceiver.class);
            method.setAccessible(true);
            method.invoke(imm, afterHide, null);
        } catch (Exception e) {
            imm.showSoftInput(view, afterHide);
        }
    }

    /**
     * The weak reference means queued messages do not keep a finished activity alive. Messages
     * that arrive after it has been collected are dropped.
     */
    private static final class MessageHandler extends Handler {
        private final WeakReference<ChooseVideoActivity> activityRef;

        public MessageHandler(ChooseVideoActivity activity) {
            activityRef = new WeakReference<ChooseVideoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChooseVideoActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                // getData returns an empty Bundle when none was set, so getInt yields 0 rather
                // than failing.
                int requestCode = data.getInt("key_request_code");
                switch (msg.what) {
                    // A what of 118 reaches handleSearchResponse only with request code 1005;
                    // other codes are ignored.
                    case 118:
                        if (requestCode == 1005) {
                            activity.handleSearchResponse(data);
                        }
                        break;
                    // What values 122 and 123 show or hide the local page's empty notice.
                    case 122:
                        activity.showEmptyView();
                        break;
                    case 123:
                        activity.hideEmptyView();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }
}
