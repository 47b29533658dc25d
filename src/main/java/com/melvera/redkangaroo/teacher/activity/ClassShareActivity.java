/*
 * Shows one class's shared content: a cover-flow banner of albums, a category grid and a
 * pull-to-refresh grid of shares, for the class id and name passed in the launching intent.
 * Requests go out through sendBundle with the user token from default preferences, the class id, a
 * page number and a page size of 20. Replies arrive as messages to ShareHandler, which routes them
 * by key_request_code to a parse method. The parse methods update shared state (the shares and
 * albums lists behind the two adapters, page and lastPageReached), then notify the adapters and
 * toggle the loading, empty and error views.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.adapter.BannerAdapter;
import com.melvera.redkangaroo.teacher.adapter.ShareAdapter;
import com.melvera.redkangaroo.teacher.adapter.ShareCategoryAdapter;
import com.melvera.redkangaroo.teacher.model.Resource;
import com.melvera.redkangaroo.teacher.model.Share;
import com.melvera.redkangaroo.teacher.model.ResourceInfo;
import com.melvera.redkangaroo.teacher.request.gallery.BannerGalleryRequest;
import com.melvera.redkangaroo.teacher.request.gallery.GalleryListRequest;
import com.melvera.redkangaroo.teacher.request.share.ClassShareListRequest;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.view.CoverFlow;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassShareActivity extends BaseActivity implements View.OnClickListener,PullToRefreshBase.OnRefreshListener<GridView> {
    /**
     * Message what values passed both when binding and when unbinding the message service;
     * ShareHandler's switch acts on 141, 118 and 128 and ignores any other value.
     */
    private static final int[] MESSAGE_WHATS = new int[] { 141, 117, 118, 128 };
    public static final String CLASS_CANONICAL_NAME = ClassShareActivity.class.getCanonicalName();

    private ShareHandler messageHandler;
    private ServiceConnection serviceConnection;

    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private LinearLayout errorView;
    private LinearLayout emptyView;

    private CoverFlow coverFlow;
    private BannerAdapter bannerAdapter;

    /**
     * Next page number to request. It starts at 1, is raised only after a successful reply that
     * brought items, and is reset to 1 by every reload path.
     */
    int page = 1;
    /**
     * Set from the size of the last page reply (fewer than 20 entries means no more pages). While
     * it is true, both load methods send nothing and only close the pull-to-refresh spinner.
     */
    boolean lastPageReached = false;
    /**
     * Backing list of ShareAdapter. It is mutated in place and the adapter notified afterwards, so
     * the list instance must never be replaced.
     */
    final ArrayList<Share> shares = new ArrayList<Share>();
    ShareAdapter shareAdapter;
    ShareCategoryAdapter categoryAdapter;
    private GridView categoryGrid;
    private String[] categoryNames = new String[4];

    String classId;
    private String className;
    String selectedShareId;
    /**
     * Selects which request the refresh, reload and reloadList paths send: 0 goes to
     * loadClassSharePage, any other value goes to loadAlbumPage, which also sends it as "type".
     */
    int category = 0;

    private TextView classNameView;
    private PullToRefreshGridView pullToRefreshGrid;
    private Button refreshButton;
    private ImageButton backButton;
    private ImageButton reloadButton;
    /**
     * When false, suppresses the next "last page" toast from a parse method, which then sets it
     * back to true; message 128 clears it before reloading.
     */
    private boolean showLastPageHint = true;
    /**
     * Backing list of BannerAdapter, filled by parseAlbumList and emptied by resetAndReload.
     */
    final ArrayList<Resource> albums = new ArrayList<Resource>();

    /**
     * The connection is created here, before onCreate, so that onCreate can bind it and onDestroy
     * can unbind it with the same MESSAGE_WHATS.
     */
    public ClassShareActivity() {
        super();
        serviceConnection = new MessengerConnection(CLASS_CANONICAL_NAME,MESSAGE_WHATS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the views, closes the screen when the intent lacks a class id or name, then binds
        // the message service. No data request is sent here; the first loads start when message
        // 141 arrives.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.class_share_layout);
        coverFlow = (CoverFlow) findViewById(R.id.banner_cover);
        bannerAdapter = new BannerAdapter(this, albums);
        coverFlow.setAdapter(bannerAdapter);
        coverFlow.setSelection(100);
        coverFlow.setOnItemClickListener(new ClassShareGridClickListener(this));

        Intent intent = getIntent();
        if (intent != null) {
            classId = intent.getStringExtra("key_class_id");
            className = intent.getStringExtra("key_class_name");
        }

        // An empty or missing class id or name ends the activity before the handler, messenger and
        // remaining views are created.
        if (classId == null || classId.length() == 0) {
            finish();
            return;
        }
        if (className == null || className.length() == 0) {
            finish();
            return;
        }

        // The handler is wrapped in the Messenger the service replies to, so it must exist before
        // bindMessageService is called.
        messageHandler = new ShareHandler(this);
        clientMessenger = new Messenger(messageHandler);
        bindMessageService(serviceConnection);

        classNameView = (TextView) findViewById(R.id.class_name);
        classNameView.setText(className);

        refreshButton = (Button) findViewById(R.id.action_refresh);
        refreshButton.setOnClickListener(this);
        loadingStub = (ViewStub) findViewById(R.id.loading_stub);

        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        reloadButton = (ImageButton) findViewById(R.id.action_reload);
        reloadButton.setOnClickListener(this);

        categoryGrid = (GridView) findViewById(R.id.share_category_gridview);
        categoryNames[0] = getResources().getString(R.string.child_album);
        categoryNames[1] = getResources().getString(R.string.notice_share);
        categoryNames[2] = getResources().getString(R.string.reading_share);
        categoryNames[3] = getResources().getString(R.string.courseware_share);

        categoryAdapter = new ShareCategoryAdapter(this, categoryNames);
        categoryGrid.setAdapter(categoryAdapter);

        categoryGrid.setOnItemClickListener(new ClassShareSortListener(this));

        pullToRefreshGrid = (PullToRefreshGridView) findViewById(R.id.class_share_grid);
        pullToRefreshGrid.setOnRefreshListener(this);
        GridView shareGridView = pullToRefreshGrid.getRefreshableView();
        shareAdapter = new ShareAdapter(this, shares);
        shareGridView.setAdapter(shareAdapter);
        shareGridView.setOnItemClickListener(new ClassShareItemClickListener(this));

        // errorView and emptyView may be absent from the layout, so every later visibility change
        // checks them for null first.
        loadingStub = (ViewStub) findViewById(R.id.loading_stub);
        errorView = (LinearLayout) findViewById(R.id.share_error_view);
        emptyView = (LinearLayout) findViewById(R.id.share_empty_view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds with the same name and what codes used when the connection was built in the
        // constructor.
        unbindMessageService(serviceConnection, CLASS_CANONICAL_NAME, MESSAGE_WHATS);
    }

    @Override
    public void onClick(View v) {
        // Dispatches the back, refresh and reload buttons, the three views registered with this
        // listener in onCreate.
        final int viewId = v.getId();
        switch (viewId) {
        case R.id.action_back:
            finish();
            break;
        case R.id.action_refresh:
            // In category 0, refresh restarts from page 1, but the share list is not cleared here.
            // For other categories it calls loadAlbumPage without resetting, so it asks for the
            // current page value.
            if(category == 0) {
                page = 1;
                lastPageReached = false;
                loadClassSharePage();
            } else{
                Log.d("rk","action_refresh2");
                loadAlbumPage();
            }
             break;
        case R.id.action_reload:
            // Reload empties the grid and resets paging in both branches. For a non-zero category,
            // reloadList repeats that reset before calling loadAlbumPage.
            shares.clear();
            if (shareAdapter != null) shareAdapter.notifyDataSetChanged();
            page = 1;
            lastPageReached = false;
            if(category == 0) {
                loadClassSharePage();
            } else {
                reloadList();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Static handler that holds the activity only through a WeakReference, so queued messages do
     * not keep a destroyed activity alive. Messages that arrive after the activity is collected
     * are dropped.
     */
    private static final class ShareHandler extends Handler {
        private final WeakReference<ClassShareActivity> activityRef;

        public ShareHandler(ClassShareActivity activity) {
            activityRef = new WeakReference<ClassShareActivity>(activity);
        }

        /**
         * Message 141 starts the share page and banner requests. Message 118 carries a reply whose
         * key_request_code picks the parser, and message 128 reloads the list without the
         * last-page toast.
         */
        @Override
        public void handleMessage(Message msg) {
             ClassShareActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                // getInt returns 0 when the key is absent, which matches none of the request codes
                // below, so such a 118 message does nothing.
                int requestCode = data.getInt("key_request_code");

                switch (msg.what) {
                case 141:
                    activity.loadClassSharePage();
                    activity.requestClassSummary();
                    break;
                case 118:
                    Log.d("rk","handlemesage requestcode ="+requestCode);
                    if (requestCode == 701) {
                        activity.parseClassShares(data);
                    } else if(requestCode == 1310) {
                        activity.parseAlbumList(data);
                    } else if(requestCode == 1303) {
                        activity.parseGalleryList(data);
                    }else if(requestCode == 1300) {
                        activity.parseOpResult(data);
                    }else if(requestCode == 1302) {
                        activity.parseSubmitResult(data);
                    }else if(requestCode == 1301) {
                        activity.parseRemoveResult(data);
                    }
                    break;
                case 128:
                    Log.d("rk", " Constants.Message.MSG_SHARE_DELETED");
                    activity.showLastPageHint = false;
                    activity.reloadList();
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        loadAlbumPage();
    }

    /**
     * On the first call, inflating the ViewStub replaces it in the hierarchy with the visible
     * loading layout. Later calls reuse that layout and only switch its visibility back on.
     */
    private final void showLoading() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (loadingStub != null) {
                // The ViewStub will be removed after below statement.
                loadingView = (LinearLayout) loadingStub.inflate();
            }
        }
    }

    /**
     * Does nothing until showLoading has inflated the loading layout at least once.
     */
    private final void hideLoading() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.GONE) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always asks for the first 20 banner items and leaves page and lastPageReached untouched.
     */
    private final void requestClassSummary() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String token = preferences.getString("key_user_token", null);

        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("token", token);
        args.put("cid", classId);
        args.put("page", Integer.valueOf(1));
        args.put("rows", Integer.valueOf(20));
        sendBundle(BannerGalleryRequest.create(args));
    }

    /**
     * Sends the request for the current page. When the last page was already reached, it shows the
     * last-page toast only past page 1 and just ends the pull-to-refresh animation.
     */
    final void loadClassSharePage() {
        Log.d("rk", "shuxingtongnian loadAlbums");
        if (lastPageReached) {
            if (page > 1) {
                Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
            }
            pullToRefreshGrid.onRefreshComplete();
        } else {
            showLoading();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String token = preferences.getString("key_user_token", null);

            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("token", token);
            args.put("cid", classId);
            args.put("page", Integer.valueOf(page));
            // Page size 20 must match the "length < 20" test in the parse methods, which decides
            // lastPageReached.
            args.put("rows", Integer.valueOf(20));
            sendBundle(GalleryListRequest.create(args));
        }
    }

    /**
     * Same flow as loadClassSharePage, but with a different request that also carries the selected
     * category as "type".
     */
    final void loadAlbumPage() {
        if (lastPageReached) {
            if (page > 1) {
                Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
            }
            pullToRefreshGrid.onRefreshComplete();
        } else {
            showLoading();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String token = preferences.getString("key_user_token", null);

            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("token", token);
            args.put("cid", classId);
            args.put("page", Integer.valueOf(page));
            args.put("rows", Integer.valueOf(20));
            args.put("type", Integer.valueOf(category));
            sendBundle(ClassShareListRequest.create(args));
        }
    }

    /**
     * Appends one page of class shares. result[0] holds the HTTP status string and result[1] the
     * body. Only status "200", valid JSON, code 1 and a "classshares" array count as success.
     */
    private final void parseClassShares(Bundle data) {
        boolean success = false;
        ArrayList<Share> infos = new ArrayList<Share>();
        if (data != null) {
            String[] result = data.getStringArray("key_received_data");
            if (result[0].equals("200")) {
                if (JsonUtils.isValidJson(result[1])) {
                    try {
                        JSONObject json = new JSONObject(result[1]);
                        final int code = json.getInt("code");
                        switch (code) {
                        case 1:
                            if (json.has("classshares")) {
                                JSONArray shareArray = json.getJSONArray("classshares");
                                final int length = shareArray.length();
                                for (int i = 0; i < length; i++) {
                                    JSONObject shareObject = shareArray.getJSONObject(i);
                                    Share info = Share.parseShare(shareObject);
                                    if (info != null) {
                                        infos.add(info);
                                    }
                                }
                                success = true;
                                // Counts the raw array length, including entries that
                                // Share.parseShare rejected. A 20-entry page with one bad entry
                                // still reports more pages.
                                lastPageReached = length < 20;
                            }
                            break;
                        case 0:
                            Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                        }
                    } catch (Exception e) {
                        Log.e("rk", "can not parse shares: " + e.getMessage());
                    }
                }
            }
        }
        hideLoading();
        final int count = infos.size();
        pullToRefreshGrid.onRefreshComplete();
        // Example: page 1 returns 20 items, so page becomes 2 and more pages remain. Page 2
        // returns 7, so lastPageReached is true and page becomes 3, which is past 2, so the
        // last-page toast shows unless showLastPageHint was cleared.
        if (success) {
            if (count > 0) {
                page++;
                shares.addAll(infos);
                if (shareAdapter != null) shareAdapter.notifyDataSetChanged();
            }
            // The flag is reset to true on every successful reply that does not toast, so a
            // cleared flag only suppresses a toast that would come from a later page.
            if (!lastPageReached || page <= 2 || !showLastPageHint) {
                showLastPageHint = true;
            } else {
                Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
            }
        }
        // Empty list after success shows the empty view. Empty list after failure shows the error
        // view. A non-empty list hides both, so a failed later page keeps the items already shown.
        if (shares.size() == 0) {
            if (success) {
                if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            } else {
                if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                    emptyView.setVisibility(View.GONE);
                }
                if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
            if (errorView != null && errorView.getVisibility() != View.GONE) {
                errorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Parses a "galleries" array into Resource objects for the cover-flow banner. This runs only
     * for request code 1310.
     */
    private final void parseAlbumList(Bundle data) {
        boolean success = false;
        ArrayList<Resource> infos = new ArrayList<Resource>();

        if (data != null) {
            String[] result = data.getStringArray("key_received_data");
            if (result[0].equals("200")) {
                if (JsonUtils.isValidJson(result[1])) {
                    try {
                        JSONObject json = new JSONObject(result[1]);
                        final int code = json.getInt("code");
                        switch (code) {
                       case 1:
                            if (json.has("galleries")) {
                                Log.d("rk", "parseAlbum 3");
                                JSONArray shareArray = json.getJSONArray("galleries");

                                final int length = shareArray.length();
                                for (int i = 0; i < length; i++) {
                                    JSONObject shareObject = shareArray.getJSONObject(i);
                                    Resource info = Resource.fromJson(shareObject);
                                    if (info != null) {
                                        info.toString();
                                        infos.add(info);
                                    }
                                }
                                success = true;
                            }
                            break;
                        default:
                            break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse ebooks: " + e.getMessage());
                    }
                }
            }
        }
        // Banner albums are replaced only when a successful response brings items; paging state is
        // left untouched.
        if (success && infos.size() > 0) {
            albums.clear();
            albums.addAll(infos);
            if (bannerAdapter != null)
                bannerAdapter.notifyDataSetChanged();
            coverFlow.setSelection(100);
        }

    }

    /**
     * Unlike parseClassShares, it clears shares on every call and rebuilds the grid from this
     * reply alone, even though page is still incremented.
     */
    private final void parseGalleryList(Bundle data) {
        Log.d("rk", "parseAlbums classshareactivity");
        boolean success = false;
        ArrayList<ResourceInfo> infos = new ArrayList<ResourceInfo>();
        if (data != null) {
            String[] result = data.getStringArray("key_received_data");
            if (result[0].equals("200")) {
                if (JsonUtils.isValidJson(result[1])) {
                    try {
                        JSONObject json = new JSONObject(result[1]);
                        final int code = json.getInt("code");
                        switch (code) {
                        case 1:
                            if (json.has("galleries")) {
                                JSONArray shareArray = json.getJSONArray("galleries");
                                final int length = shareArray.length();
                                for (int i = 0; i < length; i++) {
                                    JSONObject shareObject = shareArray.getJSONObject(i);
                                    ResourceInfo info = ResourceInfo.parseResource(shareObject);
                                    if (info != null) {
                                        infos.add(info);
                                    }
                                }
                                success = true;
                                lastPageReached = length < 20;
                            }
                            break;
                        case 0:
                            Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                        }
                    } catch (Exception e) {
                        Log.e("rk", "can not parse shares: " + e.getMessage());
                    }
                }
            }
        }

        hideLoading();
        final int count = infos.size();
        pullToRefreshGrid.onRefreshComplete();
        shares.clear();

        // On success the grid always starts with the add-album tile, so after a successful empty
        // reply the list has one entry and the empty view stays unchanged.
        if (success) {
            // The first tile is the "add album" entry.
            Share share1 = new Share();
            share1.cover = getResources().getDrawable(R.drawable.default_icon).toString();
            share1.type = 0;
            // The id "-1" marks this tile so it cannot be confused with a real resource id.
            share1.id = "-1";
            share1.title = getString(R.string.add_album);
            shares.add(share1);
            if (count > 0) {
                page++;
                // Each ResourceInfo is copied field by field into a Share with type 0 so that
                // ShareAdapter can display it.
                for (ResourceInfo info : infos) {
                    Share share = new Share();
                    share.type = 0;
                    share.id = info.resourceId;
                    share.cover = info.cover;
                    Log.d("rk", "mcover=" + info.cover);
                    share.title = info.name;
                    share.content = info.description;
                    share.author = info.author;
                    shares.add(share);
                }
                if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                    emptyView.setVisibility(View.GONE);
                }
                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            }
            if (shareAdapter != null)
                shareAdapter.notifyDataSetChanged();

            if (!lastPageReached || page <= 2 || !showLastPageHint) {
                showLastPageHint = true;
            } else {
                Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
            }

            if (errorView != null && errorView.getVisibility() != View.GONE) {
                errorView.setVisibility(View.GONE);
            }
        } else {
            // On failure the list has already been cleared above, so the error view replaces
            // whatever was in the grid.
            if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the grid and restarts paging, then loads by category. Called from reload and from
     * message 128.
     */
    private final void reloadList() {
        shares.clear();
        if (shareAdapter != null)
            shareAdapter.notifyDataSetChanged();
        page = 1;
        lastPageReached = false;
        if(category == 0) {
            loadClassSharePage();
        } else {
            loadAlbumPage();
        }
    }

    /**
     * A reply counts as success only with status "200", valid JSON and code 1. Any other reply,
     * including a parse exception, changes nothing on screen.
     */
    private final void parseOpResult(Bundle data) {
        boolean success = false;
        if (data != null) {
            String[] result = data.getStringArray("key_received_data");
            if (result[0].equals("200")) {
                if (JsonUtils.isValidJson(result[1])) {
                    try {
                        JSONObject json = new JSONObject(result[1]);
                        final int code = json.getInt("code");
                        switch (code) {
                        case 1:
                            success = true;
                            break;
                        default:
                            break;
                        }
                    } catch (Exception e) {
                        Log.e("rk", "can not parse result: " + e.getMessage());
                    }
                }
            }
        }
        if (success) {
            resetAndReload();
        }
    }

    /**
     * Same success test as parseOpResult. A successful reply triggers a full reset and reload.
     */
    private final void parseSubmitResult(Bundle data) {
        boolean success = false;
        if (data != null) {
            String[] result = data.getStringArray("key_received_data");
            if (result[0].equals("200")) {
                if (JsonUtils.isValidJson(result[1])) {
                    try {
                        JSONObject json = new JSONObject(result[1]);
                        final int code = json.getInt("code");
                        switch (code) {
                        case 1:
                            success = true;
                            break;
                        default:
                            break;
                        }
                    } catch (Exception e) {
                        Log.e("rk", "can not parse result: " + e.getMessage());
                    }
                }
            }
        }
        if (success) {
            resetAndReload();
        }
    }

    /**
     * Same success test as parseOpResult. A successful reply rebuilds both the share grid and the
     * banner.
     */
    private final void parseRemoveResult(Bundle data) {
        boolean success = false;
        if (data != null) {
            String[] result = data.getStringArray("key_received_data");
            if (result[0].equals("200")) {
                if (JsonUtils.isValidJson(result[1])) {
                    try {
                        JSONObject json = new JSONObject(result[1]);
                        final int code = json.getInt("code");
                        switch (code) {
                        case 1:
                            success = true;
                            break;
                        default:
                            break;
                        }
                    } catch (Exception e) {
                        Log.e("rk", "can not parse result: " + e.getMessage());
                    }
                }
            }
        }
        if (success) {
            resetAndReload();
        }
    }

    /**
     * Always reloads through loadClassSharePage, whatever the category, then empties the banner
     * and requests it again from page 1.
     */
    private final void resetAndReload() {
        shares.clear();
        if (shareAdapter != null)
            shareAdapter.notifyDataSetChanged();
        page = 1;
        lastPageReached = false;
        loadClassSharePage();
        albums.clear();
        if (bannerAdapter != null)
            bannerAdapter.notifyDataSetChanged();
        requestClassSummary();
    }

}
