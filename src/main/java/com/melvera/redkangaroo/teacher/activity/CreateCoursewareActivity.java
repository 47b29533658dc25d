/*
 * Runs an editor screen that builds one new courseware from a list of page views shown in a pager,
 * starting with a single cover page to which the user can add content pages. The user can attach
 * images, audio and video to a page through picker activities, and can delete any page except the
 * cover. Save, sync, preview and the save-on-exit path each copy every layout's page data into the
 * shared courseware object and start a background task. That task writes a pages JSON file, copies
 * picked media into a per-courseware folder, deletes files no page refers to, and then inserts or
 * updates the courseware's database row by uuid. After a successful save the task asks the bound
 * message service for an upload, and the service's reply comes back through the handler, which on
 * success stores the server id and sync time in the same row. Leaving with unsaved changes goes
 * through a confirmation activity: its OK result saves and then finishes, and any other result
 * finishes without saving.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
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
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.adapter.PageLayoutPagerAdapter;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.Courseware;
import com.melvera.redkangaroo.teacher.model.Image;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;
import com.melvera.redkangaroo.teacher.view.ContentPageLayout;
import com.melvera.redkangaroo.teacher.view.CoverPageLayout;
import com.melvera.redkangaroo.teacher.view.PageLayout;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for pager page changes, for the toolbar buttons and the audio and video
 * buttons of content pages, and for the share checkbox.
 */
public class CreateCoursewareActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public static final String TAG = CreateCoursewareActivity.class.getCanonicalName();

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
     * which edit to apply to the current page.
     */
    private static final int REQUEST_DELETE_PAGE = 0;
    private static final int REQUEST_CHANGE_IMAGE = 1;
    private static final int REQUEST_ADD_CONTENT_IMAGE = 2;
    private static final int REQUEST_ADD_AUDIO = 3;
    private static final int REQUEST_ADD_VIDEO = 4;
    private static final int REQUEST_EXIT = 5;

    /**
     * Modes passed to SaveCoursewareTask. Of the three, only MODE_PREVIEW changes what finishSave
     * does, by opening the player afterwards; save and sync otherwise follow the same write and
     * upload path.
     */
    private static final int MODE_SAVE = 0;
    private static final int MODE_SYNC = 1;
    private static final int MODE_PREVIEW = 2;

    /**
     * Message codes handed to the service connection when binding and again when unbinding.
     * ActivityHandler acts only on 118 and passes other codes to the default Handler.
     */
    private static final int[] SERVICE_MESSAGE_CODES = {
            117,
            118
    };

    /**
     * Wrapped in the inherited clientMessenger in onCreate so that service replies are delivered
     * to this handler on the main thread.
     */
    private ActivityHandler handler;
    private ServiceConnection serviceConnection = new FragmentMessengerConnection(
            TAG, SERVICE_MESSAGE_CODES);

    /**
     * Shared by the UI and the save task. The page list is rebuilt from the layouts before each
     * save, and the task then rewrites names, cover and media paths in it from the background
     * thread.
     */
    private final Courseware courseware = new Courseware();
    /**
     * Index 0 is always the cover page, and the list order is the pager order. After a rebuild,
     * courseware.pages index i holds the page of layout i, which finishSave relies on.
     */
    private ArrayList<PageLayout> pageLayouts = new ArrayList<PageLayout>();
    /**
     * Once set, this flag stays true until a save clears it. Per-page mChanged
     * flags are still scanned each time back is pressed.
     */
    private boolean changed = false;

    private ContentResolver contentResolver;
    private LayoutInflater layoutInflater;
    private String pageNumberFormat;
    /**
     * Zero-based pager position. It is changed only in onPageSelected, and every result handler
     * reads the page to edit from it.
     */
    private int currentPage;

    private ViewPager pager;
    private PageLayoutPagerAdapter pageAdapter;
    private ViewStub savingStub;
    private LinearLayout savingLayout;
    private TextView pageIndicator;
    private ImageButton btnBack;
    private ImageButton btnAdd;
    private ImageButton btnSave;
    private ImageButton btnDelete;
    private ImageButton btnPrevious;
    private ImageButton btnNext;
    private ImageButton btnSync;
    private ImageButton btnPreview;
    private CheckBox shareCheckBox;

    /**
     * Holds at most one running task at a time: each new save, sync or preview cancels the
     * previous task before replacing it.
     */
    private SaveCoursewareTask saveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_courseware);

        handler = new ActivityHandler(this);
        clientMessenger = new Messenger(handler);

        bindMessageService(serviceConnection);
        // A random UUID with its hyphens removed, giving 32 hex characters. It serves as the media
        // folder name and as the c_uuid key of the database row.
        courseware.uuid = UUID.randomUUID().toString().replaceAll("-", "");
        courseware.type = 0;
        contentResolver = getContentResolver();
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources resources = getResources();
        pageNumberFormat = resources.getString(R.string.page_number);
        // Inflated without a parent; the pager adapter attaches the view when the page is shown.
        CoverPageLayout cover = (CoverPageLayout) layoutInflater.inflate(R.layout.edit_template_0,
                null, false);
        cover.mActionAddImage
                .setOnClickListener(new CreateCoursewareAddImageListener(CreateCoursewareActivity.this));
        // The cover page's folder is the storage directory plus the uuid, the same folder that
        // doInBackground later writes into, so picked files and saved files share one location.
        File imageFolder = JsonUtils.getStorageDir(this, 3);
        cover.mPage.folder = imageFolder.getAbsolutePath()
                + File.separator + courseware.uuid;
        pageLayouts.add(cover);
        pageAdapter = new PageLayoutPagerAdapter(pageLayouts);

        btnBack = (ImageButton) findViewById(R.id.action_back);
        btnBack.setOnClickListener(this);
        btnAdd = (ImageButton) findViewById(R.id.action_add);
        btnAdd.setOnClickListener(this);
        btnSave = (ImageButton) findViewById(R.id.action_save);
        btnSave.setOnClickListener(this);
        btnPrevious = (ImageButton) findViewById(R.id.action_previous);
        btnPrevious.setOnClickListener(this);
        btnNext = (ImageButton) findViewById(R.id.action_next);
        btnNext.setOnClickListener(this);
        btnDelete = (ImageButton) findViewById(R.id.action_delete);
        btnDelete.setOnClickListener(this);
        btnSync = (ImageButton) findViewById(R.id.action_sync);
        // Hidden from the start but still wired to onClick; the handler enables it whenever a
        // service reply with code 118 arrives.
        btnSync.setVisibility(View.GONE);
        btnSync.setOnClickListener(this);
        btnPreview = (ImageButton) findViewById(R.id.action_preview);
        btnPreview.setOnClickListener(this);
        shareCheckBox = (CheckBox) findViewById(R.id.action_share);
        shareCheckBox.setOnCheckedChangeListener(this);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pageAdapter);
        pager.setOnPageChangeListener(this);
        pageIndicator = (TextView) findViewById(R.id.page_indicator);
        savingStub = (ViewStub) findViewById(R.id.saving_stub);

        // Only the cover exists at this point, so count is 1, the pager shows item 0, and the
        // indicator gets 1 and 1 through the page_number format.
        int count = pageLayouts.size();
        pager.setCurrentItem(count - 1);
        pageIndicator.setText(String.format(pageNumberFormat, currentPage + 1, count));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindMessageService(serviceConnection, TAG, SERVICE_MESSAGE_CODES);
        // cancel(true) causes AsyncTask to call onCancelled instead of onPostExecute, so
        // finishSave never runs for a task left over after destroy.
        if (saveTask != null && !saveTask.isCancelled()) {
            saveTask.cancel(true);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of back is intercepted; the key-down goes to super unchanged. Returning
        // true on key-up stops the default back handling, so the activity stays open while the
        // confirmation screen is shown.
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();

        if (action == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The scan runs only while the sticky flag is still false, and one changed page is
                // enough to set it. If no page has changed, the event falls through to super and
                // back behaves normally.
                if (!changed) {
                    for (PageLayout layout : pageLayouts) {
                        if (layout.mChanged) {
                            changed = true;
                            break;
                        }
                    }
                }
                if (changed) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setClass(this, ExitEditActivity.class);
                    startActivityForResult(intent, REQUEST_EXIT);
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                // Performs the same unsaved-change check as dispatchKeyEvent, so the back button
                // and the hardware back key behave the same way.
                if (!changed) {
                    for (PageLayout layout : pageLayouts) {
                        if (layout.mChanged) {
                            changed = true;
                            break;
                        }
                    }
                }
                if (changed) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setClass(this, ExitEditActivity.class);
                    startActivityForResult(intent, REQUEST_EXIT);
                } else {
                    // Hides the soft keyboard of the focused view before finishing. The step is
                    // skipped when no view has focus or the focused view has no window token.
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    final View view = getCurrentFocus();
                    if (inputManager != null && view != null) {
                        IBinder token = view.getWindowToken();
                        if (token != null) {
                            inputManager.hideSoftInputFromWindow(token, 0);
                        }
                    }
                    finish();
                }
                break;
            case R.id.action_add: {
                // Content pages use the add-image mode listener, unlike the cover, which uses the
                // plain add-image listener. A new page is marked changed at once, so adding an
                // empty page and leaving still triggers the exit prompt.
                ContentPageLayout layout = (ContentPageLayout) layoutInflater.inflate(
                        R.layout.edit_template_1, null, false);
                layout.mActionAddImage
                        .setOnClickListener(new CreateCoursewareAddImageModeListener(
                                CreateCoursewareActivity.this));
                layout.mActionAddAudio.setOnClickListener(this);
                layout.mActionAddVideo.setOnClickListener(this);
                File imageFolder = JsonUtils.getStorageDir(this, 3);
                layout.mPage.folder = imageFolder.getAbsolutePath()
                        + File.separator + courseware.uuid;
                layout.mChanged = true;
                pageLayouts.add(layout);
                pageAdapter.notifyDataSetChanged();

                int count = pageLayouts.size();
                pager.setCurrentItem(count - 1);
                // The pager has just moved to the last item, so count is passed as both the
                // current and the total page number; a cover plus one new page gives 2 and 2.
                pageIndicator.setText(String.format(pageNumberFormat, count, count));
            }
                break;
            case R.id.action_save:
                // Rebuilds the snapshot in pager order from getPage() of every layout. This keeps
                // page indexes matched to layout indexes for the refresh step in finishSave.
                courseware.pages.clear();
                for (PageLayout layout : pageLayouts) {
                    courseware.pages.add(layout.getPage());
                }
                if (saveTask != null && !saveTask.isCancelled()) {
                    saveTask.cancel(true);
                }
                // overwrite is false here, so after a successful save the activity stays open and
                // finishSave clears the change flags instead of finishing.
                saveTask = new SaveCoursewareTask(this, courseware, MODE_SAVE, false);
                saveTask.execute();
                break;
            case R.id.action_delete:
                // The cover, template 0, is refused with a toast. For any other page, the removal
                // waits for an OK result from the confirmation activity.
                if (currentPage >= 0 && currentPage < pageLayouts.size()) {
                    PageLayout layout = pageLayouts.get(currentPage);
                    if (layout.mTemplate == 0) {
                        Toast.makeText(this, R.string.cannot_delete_cover_page, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setClass(this, DeleteCurrentPageActivity.class);
                        startActivityForResult(intent, REQUEST_DELETE_PAGE);
                    }
                }
                break;
            case R.id.action_previous:
                // Moves back one page; on the cover (position 0) it shows a toast instead. The
                // next-page branch below mirrors this at the last index.
                int previous = currentPage - 1;
                if (previous >= 0) {
                    pager.setCurrentItem(previous);
                } else {
                    Toast.makeText(this, R.string.first_page, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_next:
                int next = currentPage + 1;
                if (next < pageLayouts.size()) {
                    pager.setCurrentItem(next);
                } else {
                    Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_sync:
                // Builds the same snapshot as save; only the mode differs, and the sync button is
                // enabled again when a service reply arrives.
                courseware.pages.clear();
                for (PageLayout layout : pageLayouts) {
                    courseware.pages.add(layout.getPage());
                }
                if (saveTask != null && !saveTask.isCancelled()) {
                    saveTask.cancel(true);
                }
                saveTask = new SaveCoursewareTask(this, courseware, MODE_SYNC, false);
                saveTask.execute();
                break;
            case R.id.action_preview: {
                // Saves first so the player reads the saved files. finishSave starts the player
                // after handling the result, whatever the result was.
                courseware.pages.clear();
                for (PageLayout layout : pageLayouts) {
                    courseware.pages.add(layout.getPage());
                }
                if (saveTask != null && !saveTask.isCancelled()) {
                    saveTask.cancel(true);
                }
                saveTask = new SaveCoursewareTask(this, courseware, MODE_PREVIEW, false);
                saveTask.execute();
            }
                break;
            // The audio and video pickers return uri and path extras, which onActivityResult
            // applies to the page that is current when the result arrives.
            case R.id.action_add_audio: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, ChooseAudioActivity.class);
                startActivityForResult(intent, REQUEST_ADD_AUDIO);
            }
                break;
            case R.id.action_add_video: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, ChooseVideoActivity.class);
                startActivityForResult(intent, REQUEST_ADD_VIDEO);
            }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch re-checks currentPage against the list size, because the list may have
        // changed while the other activity was open.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_DELETE_PAGE:
                if (resultCode == RESULT_OK) {
                    if (currentPage >= 0 && currentPage < pageLayouts.size()) {
                        PageLayout layout = pageLayouts.get(currentPage);
                        if (layout.mTemplate != 0) {
                            // The page's own save runs before its layout leaves the list.
                            // currentPage is left unchanged, so the indicator shows the position
                            // now held by the following page.
                            layout.mPage.save(this);
                            pageLayouts.remove(currentPage);
                            pageAdapter.notifyDataSetChanged();
                            pageIndicator.setText(String.format(pageNumberFormat, currentPage + 1,
                                    pageLayouts.size()));

                            // The removal itself is an unsaved change; the remaining pages'
                            // mChanged flags still count at the next back press.
                            changed = true;
                        }
                    }
                }
                break;
            case REQUEST_CHANGE_IMAGE:
                if (resultCode == RESULT_OK) {
                    if (currentPage >= 0 && currentPage < pageLayouts.size()) {
                        PageLayout layout = pageLayouts.get(currentPage);
                        if (data != null && layout != null) {
                            Image image = data.getParcelableExtra("key_files");
                            String uri = image.paths.get(0);
                            if (uri != null) {
                                if (uri.startsWith("http")) {
                                    layout.displayImage(uri, uri);
                                } else {
                                    layout.displayImage(ImageDownloader.Scheme.FILE.wrap(uri), uri);
                                }
                            }
                            // The page is marked changed even when the returned path is null, so
                            // the exit prompt still appears.
                            layout.mChanged = true;
                        }
                    }
                }
                break;
            case REQUEST_ADD_CONTENT_IMAGE:
                if (resultCode == RESULT_OK) {
                    if (currentPage >= 0 && currentPage < pageLayouts.size()) {
                        // The cast requires the current page to be a content page, since only
                        // content pages have the add-content-image action.
                        ContentPageLayout layout = (ContentPageLayout) pageLayouts.get(currentPage);
                        if (data != null && layout != null) {
                            Image image = data.getParcelableExtra("key_files");
                            layout.updateImages(image.paths);
                            layout.mChanged = true;
                        }
                    }
                }
                break;
            case REQUEST_ADD_AUDIO:
                if (resultCode == RESULT_OK) {
                    if (currentPage >= 0 && currentPage < pageLayouts.size()) {
                        PageLayout layout = pageLayouts.get(currentPage);
                        if (data != null && layout != null) {
                            // Both extras are passed to the layout as they arrive; the save task
                            // later copies the local file named by the page's audio path into the
                            // courseware folder.
                            String uri = data.getStringExtra("key_uri");
                            String path = data.getStringExtra("key_path");
                            layout.addAudio(uri, path);
                            layout.mChanged = true;
                        }
                    }
                }
                break;
            case REQUEST_ADD_VIDEO:
                if (resultCode == RESULT_OK) {
                    if (currentPage >= 0 && currentPage < pageLayouts.size()) {
                        PageLayout layout = pageLayouts.get(currentPage);
                        if (data != null && layout != null) {
                            String uri = data.getStringExtra("key_uri");
                            String path = data.getStringExtra("key_path");
                            layout.addVideo(uri, path);
                            layout.mChanged = true;
                        }
                    }
                }
                break;
            case REQUEST_EXIT:
                // OK on the exit prompt saves with overwrite true, so finishSave finishes the
                // activity only if the save succeeds; a failed save leaves the editor open with a
                // toast. Any other result, including backing out of the prompt, finishes without
                // saving.
                if (resultCode == RESULT_OK) {
                    courseware.pages.clear();
                    for (PageLayout layout : pageLayouts) {
                        courseware.pages.add(layout.getPage());
                    }
                    if (saveTask != null && !saveTask.isCancelled()) {
                        saveTask.cancel(true);
                    }
                    saveTask = new SaveCoursewareTask(this, courseware, MODE_SAVE, true);
                    saveTask.execute();
                } else {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    final View view = getCurrentFocus();
                    if (inputManager != null && view != null) {
                        IBinder token = view.getWindowToken();
                        if (token != null) {
                            inputManager.hideSoftInputFromWindow(token, 0);
                        }
                    }
                    finish();
                }
                break;
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The only place currentPage changes, so every edit made through a picker lands on the
        // page the pager was showing when its result came back.
        currentPage = position;
        pageIndicator.setText(String.format(pageNumberFormat, currentPage + 1, pageLayouts.size()));
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stored as 1 or 0. It reaches the database row and the upload bundle only at the next
        // save.
        courseware.share = isChecked ? 1 : 0;
    }

    /**
     * The service reply is a string array of status and body, and only a "200" status with a body
     * that is valid JSON is examined. Code 0 shows a failure toast; code 1 shows a success toast
     * and stores synctime and slideid on the row matching this uuid. Other codes and JSON errors
     * are ignored silently.
     */
    public void handleUploadResult(Bundle bundle) {
        if (bundle != null) {
            String[] result = bundle.getStringArray("key_received_data");
            if (result[0].equals("200") == true) {
                Log.i("uploading zip", result[1]);
                if (JsonUtils.isValidJson(result[1])) {
                    try {
                        JSONObject json = new JSONObject(result[1]);
                        int responseCode = json.getInt("code");
                        switch (responseCode) {
                            case 0:
                                Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT)
                                        .show();
                                break;
                            case 1:
                                Toast.makeText(this, R.string.uploading_succeed, Toast.LENGTH_SHORT)
                                        .show();

                                long syncTime = json.getLong("synctime");
                                String serverId = json.getString("slideid");

                                ContentValues values = new ContentValues();
                                values.put("c_sync_time", syncTime);
                                values.put("c_server_id", serverId);

                                contentResolver.update(TeacherDbContract.Courseware.CONTENT_URI, values,
                                        "c_uuid=?", new String[]{
                                                courseware.uuid
                                        });
                                break;
                        }
                    } catch (JSONException e) {

                    }
                }
            }
        }
    }

    /**
     * Static, and holding the activity only through a weak reference, so queued messages do not
     * keep a destroyed activity reachable. Messages that arrive after the activity is collected
     * are dropped.
     */
    private static final class ActivityHandler extends Handler {
        private final WeakReference<CreateCoursewareActivity> activityRef;

        public ActivityHandler(CreateCoursewareActivity activity) {
            activityRef = new WeakReference<CreateCoursewareActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CreateCoursewareActivity activity = activityRef.get();
            Bundle bundle = msg.getData();
            // The request code is read from every message. Under what 118, only request code 402
            // leads to handleUploadResult, but the sync button is enabled for any request code.
            int requestCode = bundle.getInt("key_request_code");
            if (activity != null) {
                switch (msg.what) {
                    case 118:
                        activity.btnSync.setEnabled(true);
                        switch (requestCode) {
                            case 402:
                                activity.handleUploadResult(bundle);
                                break;
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }

    /**
     * A non-static inner class: it reads and writes the activity's views, flags and layout list
     * directly, and works on the same courseware instance the UI edits.
     */
    private final class SaveCoursewareTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final Courseware courseware;
        private final int mode;
        /**
         * overwrite makes finishSave finish the activity after success. totalSize accumulates the
         * byte sizes of the plain files in the folder once the work is done, and finishSave
         * compares it with the upload limit.
         */
        private boolean overwrite;
        private long totalSize;

        public SaveCoursewareTask(Context context, Courseware courseware, int mode, boolean overwrite) {
            this.context = context;
            this.courseware = courseware;
            this.mode = mode;
            this.overwrite = overwrite;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A ViewStub can be inflated only once, so the first save inflates it and caches the
            // result in savingLayout, and later saves only toggle that layout's visibility. The
            // three buttons stay disabled until finishSave or onCancelled enables them again.
            if (savingLayout != null) {
                if (savingLayout.getVisibility() != View.VISIBLE) {
                    savingLayout.setVisibility(View.VISIBLE);
                }
            } else if (savingStub != null) {
                savingLayout = (LinearLayout) savingStub.inflate();
            }
            if (btnSave != null && btnSave.isEnabled()) {
                btnSave.setEnabled(false);
            }
            if (btnSync != null && btnSync.isEnabled()) {
                btnSync.setEnabled(false);
            }
            if (btnPreview != null && btnPreview.isEnabled()) {
                btnPreview.setEnabled(false);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // Runs on a worker thread. It creates the per-uuid folder if needed, then writes the
            // JSON, then copies media; pruning and the database write happen only if all of that
            // finished with result true.
            File localFolder = new File(JsonUtils.getStorageDir(context, 3), courseware.uuid);
            JsonUtils.ensureDirectory(localFolder);
            // Despite its name, the set holds the absolute paths to keep. Every file this save
            // writes or refers to is added, and the pruning step deletes the folder's other plain
            // files.
            HashSet<String> trash = new HashSet<String>();
            File jsonFile = new File(localFolder, "pages");
            trash.add(jsonFile.getAbsolutePath());
            // The pages file is always recreated from scratch; a directory that happens to use the
            // same name is removed first.
            if (jsonFile.exists()) {
                if (jsonFile.isFile()) {
                    JsonUtils.deleteFile(jsonFile);
                } else {
                    JsonUtils.deleteDirectory(jsonFile);
                }
            }
            String json = courseware.toJson(context);
            // A null JSON leaves result false, so nothing is copied, pruned or written to the
            // database, and finishSave shows the save-failed toast.
            if (json != null) {
                BufferedWriter writer = null;
                try {
                    jsonFile.createNewFile();
                    writer = new BufferedWriter(new FileWriter(jsonFile));
                    writer.write(json);
                    writer.flush();

                    for (Courseware.Page page : courseware.pages) {
                        switch (page.template) {
                            // Cover page: supplies the courseware name and replaces the
                            // second-level categories with the cover page's categories.
                            case 0:
                                courseware.name = page.title;
                                courseware.secondCategories.clear();
                                courseware.secondCategories.addAll(page.categories);
                                if (page.images != null && page.images.size() > 0) {
                                    String url = page.images.get(0);
                                    // Remote cover URLs are stored as the cover unchanged. A local
                                    // image is copied as page uuid plus its extension, so page
                                    // uuid ab with /sdcard/x.png becomes ab.png in the folder, and
                                    // the copy happens only when localImage marks a newly picked
                                    // image.
                                    if (!url.startsWith("http")) {
                                        String fileName = page.uuid + JsonUtils.getExtension(url);
                                        File newImage = new File(localFolder, fileName);
                                        trash.add(newImage.getAbsolutePath());
                                        if (page.localImage) {
                                            if (newImage.exists()) {
                                                if (newImage.isFile()) {
                                                    JsonUtils.deleteFile(newImage);
                                                } else {
                                                    JsonUtils.deleteDirectory(newImage);
                                                }
                                            }
                                            File image = new File(url);
                                            if (image.exists() && image.isFile()) {
                                                JsonUtils.copyFile(image, newImage);
                                                final String imagePath = newImage.getAbsolutePath();
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                options.inJustDecodeBounds = true;
                                                BitmapFactory.decodeFile(imagePath, options);
                                                options.inJustDecodeBounds = false;
                                                // Integer division by 200 with a floor of 1, so a
                                                // 1000-pixel-high image gives 5 and a 150-pixel-high
                                                // one gives 0, raised to 1. BitmapFactory rounds
                                                // inSampleSize down to a power of two, so 5 decodes
                                                // at a quarter size.
                                                int scale = options.outHeight / 200;
                                                if (scale <= 0) {
                                                    scale = 1;
                                                }
                                                options.inSampleSize = scale;
                                                Bitmap thumb = BitmapFactory.decodeFile(imagePath, options);
                                                FileOutputStream fos = null;
                                                try {
                                                    boolean success = false;
                                                    String extension = JsonUtils.getExtension(imagePath);
                                                    // The copy is overwritten with the reduced bitmap at
                                                    // quality 100 only for jpg, jpeg and png extensions,
                                                    // compared case-insensitively; any other type keeps
                                                    // the full-size copy.
                                                    if (extension.equalsIgnoreCase(".Jpg")
                                                            || extension.equalsIgnoreCase(".Jpeg")) {
                                                        fos = new FileOutputStream(newImage);
                                                        success = thumb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                                        if (success == true) {
                                                            fos.flush();
                                                            fos.close();
                                                        }
                                                    } else if (extension.equalsIgnoreCase(".png")) {
                                                        fos = new FileOutputStream(newImage);
                                                        success = thumb.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                                        if (success == true) {
                                                            fos.flush();
                                                            fos.close();
                                                        }
                                                    }
                                                } catch (FileNotFoundException e) {
                                                    Log.e("rk", "compress image error: " + e.getMessage());
                                                } catch (IOException e) {
                                                    Log.e("rk", "compress image error: " + e.getMessage());
                                                } finally {
                                                    if (fos != null) {
                                                        try {
                                                            fos.close();
                                                        } catch (IOException e) {
                                                        }
                                                    }
                                                }
                                                // The cover becomes a file URI of the copy, and the
                                                // page's first image now points at the copy instead
                                                // of the picked source.
                                                courseware.cover = Uri.fromFile(newImage).toString();
                                                page.images.set(0, imagePath);
                                            }
                                        }
                                    } else {
                                        courseware.cover = url;
                                    }
                                }
                                // Cleared so later saves do not copy the same cover again unless a
                                // new image is picked.
                                page.localImage = false;
                                break;
                            case 1:
                                if (page.images != null && page.images.size() > 0) {
                                    for (int p = 0, q = page.images.size(); p < q; p++) {
                                        String url = page.images.get(p);
                                        // Content images keep their own file name inside the
                                        // folder. They are copied only when newly picked and not
                                        // already located at the target path, and the page entry
                                        // is then rewritten to the copy's absolute path.
                                        if (!url.startsWith("http")) {
                                            String fileName = JsonUtils
                                                    .getFileName(url);
                                            File newImage = new File(localFolder, fileName);
                                            trash.add(newImage.getAbsolutePath());
                                            if (page.localImage && !newImage.getAbsolutePath().equals(
                                                    new File(url).getAbsolutePath())) {
                                                if (newImage.exists()) {
                                                    if (newImage.isFile()) {
                                                        JsonUtils.deleteFile(newImage);
                                                    } else {
                                                        JsonUtils.deleteDirectory(newImage);
                                                    }
                                                }
                                                File image = new File(url);
                                                if (image.exists() && image.isFile()) {
                                                    JsonUtils.copyFile(image, newImage);
                                                    page.images.set(p, newImage.getAbsolutePath());
                                                }
                                            }
                                        }
                                    }
                                }
                                // Audio is copied as page uuid plus its extension when the page is
                                // dirty, and page.audio becomes that bare file name. On a later
                                // save the same name maps to the same target, so it stays in the
                                // keep set without being copied again.
                                if (page.audio != null && page.audio.length() > 0) {
                                    if (!page.audio.startsWith("http")) {
                                        String fileName = page.uuid + JsonUtils.getExtension(page.audio);
                                        File newAudio = new File(localFolder, fileName);
                                        trash.add(newAudio.getAbsolutePath());
                                        if (page.dirty) {
                                            if (newAudio.exists()) {
                                                if (newAudio.isFile()) {
                                                    JsonUtils.deleteFile(newAudio);
                                                } else {
                                                    JsonUtils.deleteDirectory(newAudio);
                                                }
                                            }
                                            File audio = new File(page.audio);
                                            if (audio.exists() && audio.isFile()) {
                                                JsonUtils.copyFile(audio, newAudio);
                                                page.audio = fileName;
                                            }
                                        }
                                    }
                                }
                                // Video follows the audio scheme but is gated by page.flag instead
                                // of page.dirty.
                                if (page.video != null && page.video.length() > 0) {
                                    if (!page.video.startsWith("http")) {
                                        String fileName = page.uuid + JsonUtils.getExtension(page.video);
                                        File newVideo = new File(localFolder, fileName);
                                        trash.add(newVideo.getAbsolutePath());
                                        if (page.flag) {
                                            if (newVideo.exists()) {
                                                if (newVideo.isFile()) {
                                                    JsonUtils.deleteFile(newVideo);
                                                } else {
                                                    JsonUtils.deleteDirectory(newVideo);
                                                }
                                            }
                                            File video = new File(page.video);
                                            if (video.exists() && video.isFile()) {
                                                JsonUtils.copyFile(video, newVideo);
                                                page.video = fileName;
                                            }
                                        }
                                    }
                                }
                                // All three media flags are reset, so the next save copies only
                                // media picked after this one.
                                page.localImage = false;
                                page.dirty = false;
                                page.flag = false;
                                break;
                        }
                    }

                    // Reached only when writing the JSON and every copy step completed without an
                    // IOException; otherwise result is false and the catch logs the message.
                    result = true;
                } catch (IOException e) {
                    Log.e("rk", "can not create pages: " + e.getMessage());
                    result = false;
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException ioe) {
                        }
                    }
                }
            }

            if (result) {
                // Deletes only plain files missing from the keep set; subdirectories in the folder
                // are left untouched.
                File[] files = localFolder.listFiles();
                for (File file : files) {
                    if (file.exists() && file.isFile() && !trash.contains(file.getAbsolutePath())) {
                        file.delete();
                    }
                }

                ContentResolver contentResolver = context.getContentResolver();
                // A row with this uuid decides between update and insert. The update keeps c_uuid,
                // c_type and c_create_time as first inserted, while the insert sets them along
                // with the shared columns.
                Cursor cursor = contentResolver.query(TeacherDbContract.Courseware.CONTENT_URI,
                        TeacherDbContract.Courseware.ID_PROJECTION,
                        "c_uuid=?", new String[]{
                                courseware.uuid
                        }, null);
                boolean exists = false;
                if (cursor != null) {
                    exists = cursor.moveToNext();
                    cursor.close();
                }
                if (exists) {
                    ContentValues values = new ContentValues();
                    values.put("c_title", courseware.name);
                    values.put("c_tag", courseware.tag);
                    values.put("c_category", courseware.toTopCategoriesJson());
                    values.put("c_second_category", courseware.toSecondCategoriesJson());
                    values.put("c_cover", courseware.cover);
                    values.put("c_share", courseware.share);
                    values.put("c_author", courseware.teacherName);
                    values.put("c_author_id", courseware.teacherId);

                    CreateCoursewareActivity.this.contentResolver.update(
                            TeacherDbContract.Courseware.CONTENT_URI, values, "c_uuid=?",
                            new String[]{
                                    courseware.uuid
                            });
                } else {
                    ContentValues values = new ContentValues();
                    values.put("c_uuid", courseware.uuid);
                    values.put("c_title", courseware.name);
                    values.put("c_tag", courseware.tag);
                    values.put("c_category", courseware.toTopCategoriesJson());
                    values.put("c_second_category", courseware.toSecondCategoriesJson());
                    values.put("c_cover", courseware.cover);
                    values.put("c_type", courseware.type);
                    values.put("c_share", courseware.share);
                    values.put("c_author", courseware.teacherName);
                    values.put("c_author_id", courseware.teacherId);
                    values.put("c_create_time", TimeUtils.currentTimeMillis());

                    contentResolver.insert(TeacherDbContract.Courseware.CONTENT_URI, values);
                }
            }
            // Summed even when the save failed. Files stop being added once the task is cancelled;
            // each task is a new instance, so the total starts from zero.
            if (localFolder.exists() && localFolder.isDirectory()) {
                File[] files = localFolder.listFiles();
                for (File file : files) {
                    if (!isCancelled() && file.exists() && file.isFile()) {
                        totalSize += file.length();
                    }
                }
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // AsyncTask calls this only for a task that was not cancelled; a cancelled task goes
            // to onCancelled instead.
            finishSave(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (savingLayout != null) {
                if (savingLayout.getVisibility() != View.GONE) {
                    savingLayout.setVisibility(View.GONE);
                }
            }
            if (btnSave != null && !btnSave.isEnabled()) {
                btnSave.setEnabled(true);
            }
            if (btnSync != null && !btnSync.isEnabled()) {
                btnSync.setEnabled(true);
            }
            if (btnPreview != null && !btnPreview.isEnabled()) {
                btnPreview.setEnabled(true);
            }
        }

        protected void finishSave(Boolean result) {
            // UI restoration happens first and regardless of the result, so the buttons are usable
            // again even after a failed save.
            if (savingLayout != null) {
                if (savingLayout.getVisibility() != View.GONE) {
                    savingLayout.setVisibility(View.GONE);
                }
            }
            if (btnSave != null && !btnSave.isEnabled()) {
                btnSave.setEnabled(true);
            }
            if (btnSync != null && !btnSync.isEnabled()) {
                btnSync.setEnabled(true);
            }
            if (btnPreview != null && !btnPreview.isEnabled()) {
                btnPreview.setEnabled(true);
            }

            // On success the upload is requested in both branches, including the one that has just
            // called finish().
            if (result == true) {
                if (overwrite) {
                    finish();
                } else {
                    // After an in-place save, the change flags of the saved pages are cleared and
                    // each of those layouts shows the rewritten image paths of its matching page.
                    changed = false;
                    int index = 0;
                    for (PageLayout layout : pageLayouts) {
                        if (index >= courseware.pages.size()) {
                            break;
                        }
                        layout.mChanged = false;
                        layout.refreshImages(courseware.pages.get(index).images);
                        index++;
                    }
                }
                // Courseware folders above this size are not uploaded
                if (totalSize > 24657920L) {
                    Toast.makeText(context, R.string.courseware_max_size, Toast.LENGTH_SHORT).show();
                } else {
                    sendUploadRequest();
                }
            } else {
                Toast.makeText(context, R.string.courseware_save_failed, Toast.LENGTH_SHORT).show();
            }

            // Only preview has extra work: it opens the player with the uuid so the player can
            // load the saved courseware.
            switch (mode) {
                case MODE_PREVIEW: {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("key_uuid", courseware.uuid);
                    intent.setClass(context, CoursewarePlayerActivity.class);
                    context.startActivity(intent);
                }
                    break;
            }
        }

        /**
         * Does nothing when no user is signed in. Otherwise it sends message 167 through the base
         * class, carrying the row and server ids, uuid, share flag and the user's token and id.
         */
        private final void sendUploadRequest() {
            if (RedKangaroo.getInstance().getCurrentUser() != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("key_id", courseware.dbId);
                bundle.putString("key_server_id", courseware.courseId);
                bundle.putString("key_uuid", courseware.uuid);
                bundle.putInt("key_type", 3);
                bundle.putInt("key_share", courseware.share);
                bundle.putString("key_auth_token", RedKangaroo.getInstance().getCurrentUser().token);
                bundle.putString("key_author", RedKangaroo.getInstance().getCurrentUser().userId);

                sendMessage(167, bundle);
            }
        }
    }
}
