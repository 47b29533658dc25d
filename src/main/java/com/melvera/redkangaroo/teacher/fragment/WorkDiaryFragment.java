/*
 * Shows the current user's diaries from a local content provider and refreshes them through a
 * bound message service. requestDiaries sends a diary-list request. The reply (message 118,
 * request code 501) reaches handleResponse, which inserts or updates each returned diary in the
 * Diary table by its server id. queryDiaries then runs LoadDiariesTask, which reads the user's
 * rows newest first and replaces the shown list. A content observer shares the same handler:
 * message 112 reruns only the local query, and 141 sends a new request. onDestroy unbinds the
 * service, unregisters the observer and cancels any running load.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.activity.CreateDiaryActivity;
import com.melvera.redkangaroo.teacher.adapter.DiaryListAdapter;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract.Diary;
import com.melvera.redkangaroo.teacher.model.Note;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.monitor.DataChangeNotifier;
import com.melvera.redkangaroo.teacher.request.diary.DiaryListRequest;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工作日志Fragment
 */
public class WorkDiaryFragment extends MessageFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String TAG = WorkDiaryFragment.class.getCanonicalName();

    /**
     * These codes go to ServiceBinder and, unchanged, to unbindMessageService; the handler itself
     * acts on 118, 141 and 112.
     */
    private static final int[] requestCodes = new int[] {
            141,
            117,
            118,
    };

    /**
     * The application context is kept from onCreate so that onDestroy unregisters the observer
     * through the same context's resolver.
     */
    private Context context;
    private ServiceConnection serviceConnection;
    private DiaryHandler handler;
    /**
     * The content observer is built on the same handler as the service replies, so change
     * notifications and replies are handled in one place.
     */
    private DataChangeNotifier observer;
    private DiaryListAdapter adapter;
    /**
     * This list is shared with DiaryListAdapter and is refilled in place only by refreshList,
     * which runs on the main thread.
     */
    private final ArrayList<Note> diaries = new ArrayList<Note>();

    private ImageButton createButton;
    private ImageButton reloadButton;
    private GridView diaryGrid;
    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private LinearLayout emptyView;
    private LinearLayout errorView;
    private Button refreshButton;

    public WorkDiaryFragment() {
        // The connection is built once per instance from this class's TAG and request codes, the
        // same pair that onDestroy passes back when unbinding.
        this.serviceConnection = new ServiceBinder(WorkDiaryFragment.TAG, requestCodes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler must exist before both replyMessenger and the observer wrap it, and
        // replyMessenger is set before binding so replies have a destination.
        handler = new DiaryHandler(this);
        this.replyMessenger = new Messenger(handler);
        bindMessageService(getActivity(), this.serviceConnection);

        observer = new DataChangeNotifier(handler);
        context = getActivity().getApplicationContext();
        // Registered with notifyForDescendants set to true, so changes to any URI under
        // Diary.CONTENT_URI, including single rows, reach the observer.
        context.getContentResolver().registerContentObserver(
                Diary.CONTENT_URI, true, observer);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = View.inflate(getActivity(), R.layout.work_diary, null);

        createButton = (ImageButton) fragmentView.findViewById(R.id.action_create_diary);
        reloadButton = (ImageButton) fragmentView.findViewById(R.id.action_reload);
        diaryGrid = (GridView) fragmentView.findViewById(R.id.diary_grid);
        emptyView = (LinearLayout) fragmentView.findViewById(R.id.empty_view);
        loadingStub = (ViewStub) fragmentView.findViewById(R.id.loading_stub);
        errorView = (LinearLayout) fragmentView.findViewById(R.id.error_view);
        refreshButton = (Button) fragmentView.findViewById(R.id.action_refresh);

        createButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        adapter = new DiaryListAdapter(getActivity(), diaries);
        diaryGrid.setAdapter(adapter);
        diaryGrid.setOnItemClickListener(this);

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unbindMessageService(getActivity(), serviceConnection, TAG, requestCodes);
        // The observer is unregistered through the same application context it was registered
        // with.
        context.getContentResolver().unregisterContentObserver(observer);

        // A load that is still running is cancelled, so its onPostExecute, which touches the
        // fragment's views and list, does not run after destruction.
        if (null != loadTask && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The error view's refresh button and the reload button both send a new server
            // request, not just a local query.
            case R.id.action_refresh:
                requestDiaries();
                break;
            case R.id.action_reload:
                requestDiaries();
                break;
            case R.id.action_create_diary: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(getActivity(), CreateDiaryActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Note diary = diaries.get(position);
        if (null != diary) {
            // Setting synced changes only the in-memory note and writes nothing to the Diary
            // table, so the next queryDiaries rebuilds this note from its stored row.
            diary.synced = true;
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the screen into its loading state and sends one diary-list request with the stored
     * token, which is null when none is saved; the reply arrives later through DiaryHandler.
     */
    private final void requestDiaries() {
        if (null != loadingView) {
            if (View.VISIBLE != loadingView.getVisibility()) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (null != loadingStub) {
                // A ViewStub can be inflated only once, so the inflated layout is kept in
                // loadingView and reused on later calls.
                loadingView = (LinearLayout) loadingStub.inflate();
            }
        }
        if (null != emptyView && View.GONE != emptyView.getVisibility()) {
            emptyView.setVisibility(View.GONE);
        }
        if (null != errorView && View.GONE != errorView.getVisibility()) {
            errorView.setVisibility(View.GONE);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String token = preferences.getString("key_user_token", null);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("token", token);

        Bundle req = ((DiaryListRequest) null).build(data);
        sendBundle(req);
    }

    /**
     * Holds the most recent load task so that a new query or onDestroy can cancel it; it stays
     * null until the first successful reply.
     */
    private LoadDiariesTask loadTask;

    /**
     * Parses the server reply and writes its diaries into the local table. Only on success does it
     * call queryDiaries to reload the list from that table; the shown list is never built directly
     * from the reply. The do/while(false) block lets each early failure break to the view updates.
     */
    private final void handleResponse(Bundle data) {
        boolean success = false;
        do {
            if (null == data) {
                break;
            }

            String[] retData = data.getStringArray("key_received_data");
            // retData[0] is compared with "200" and retData[1] is the body; any other status, or a
            // body that is not valid JSON, counts as failure.
            if (!retData[0].equals("200")
                    || !JsonUtils.isValidJson(retData[1])) {
                break;
            }

            try {
                JSONObject json = new JSONObject(retData[1]);
                // Only code 1 together with a "teacherlogs" array counts as success; code 0 and
                // all other codes leave success false.
                switch (json.getInt("code")) {
                case 0:
                    break;
                case 1:
                    if (!json.has("teacherlogs")) {
                        break;
                    }

                    // success is set before the array and database work. Any exception after this
                    // point, including one from the content resolver, resets it, while rows
                    // already written stay written.
                    success           = true;
                    JSONArray array   = json.getJSONArray("teacherlogs");
                    final int count   = array.length();
                    Note diary        = null;
                    ArrayList<Note> diaries = new ArrayList<Note>();
                    for (int i=0; i<count; ++i) {
                        diary            = Note.fromJson(array.getJSONObject(i));
                        // Entries for which Note.fromJson returns null are dropped before the
                        // database step.
                        if (null != diary) {
                            diaries.add(diary);
                        }
                    }

                    int lid           = -1;
                    ContentResolver resolver = getActivity().getContentResolver();
                    ContentValues values = null;
                    // Each note is looked up by d_server_id, and the first match's local _id
                    // decides between insert and update. For example, a reply with two logs, one
                    // of whose server ids already maps to _id 7, updates row "7" and inserts the
                    // other as a new row.
                    for (Note d : diaries) {
                        Cursor cursor = resolver.query(
                                Diary.CONTENT_URI, Diary.ID_PROJECTION,
                                "d_server_id=?", new String[] { d.remoteId }, null);
                        if (null != cursor) {
                            if (cursor.moveToNext()) {
                                lid = cursor.getInt(0);
                            } else {
                                // lid is set on every branch for every note, so a match found for
                                // one note is never reused for the next.
                                lid = -1;
                            }
                            cursor.close();
                        } else {
                            lid = -1;
                        }
                        // New rows are inserted with d_sync_status 1, while updates leave
                        // d_sync_status out, so an existing row keeps its current status.
                        if (-1 == lid) {
                            values = new ContentValues();
                            values.put("d_title", d.title);
                            values.put("d_content", d.content);
                            values.put("d_server_id", d.remoteId);
                            values.put("d_sync_status", 1);
                            values.put("d_sync_time", d.syncTime);
                            values.put("d_create_time", d.createTime);
                            values.put("d_teacher_id", d.teacherId);
                            resolver.insert(Diary.CONTENT_URI, values);
                        } else {
                            values = new ContentValues();
                            values.put("d_title", d.title);
                            values.put("d_content", d.content);
                            values.put("d_server_id", d.remoteId);
                            values.put("d_sync_time", d.syncTime);
                            values.put("d_create_time", d.createTime);
                            values.put("d_teacher_id", d.teacherId);
                            resolver.update(Diary.CONTENT_URI, values,
                                    "_id=?", new String[] { String.valueOf(lid) });
                        }
                    }
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                Log.e("rk", "can not parse diary: " + e.getMessage());
                success   = false;
            }
        } while (false);

        // The loading view is hidden on every outcome, whether the reply succeeded or not.
        if (null != loadingView && View.GONE != loadingView.getVisibility()) {
            loadingView.setVisibility(View.GONE);
        }

        if (success) {
            if (null != errorView && View.GONE != errorView.getVisibility()) {
                errorView.setVisibility(View.GONE);
            }

            // The list is reloaded from the local table, which now holds the merged rows.
            queryDiaries();
        } else {
            // On failure the current list is left as it is, and only the error view is shown.
            if (null != errorView && View.VISIBLE != errorView.getVisibility()) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancels any earlier load before starting a new one. A cancelled AsyncTask skips
     * onPostExecute, so an older query can't overwrite a newer result.
     */
    private final void queryDiaries() {
        if (null != loadTask && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        loadTask = new LoadDiariesTask(getActivity());
        loadTask.execute();
    }

    /**
     * Reads the current user's diaries on a background thread into the task's own list, and copies
     * them into the fragment's list only in onPostExecute, so the adapter's list changes only on
     * the main thread.
     */
    private final class LoadDiariesTask extends AsyncTask<Void, Void, Boolean> {
        private final ArrayList<Note> diaries = new ArrayList<Note>();
        private final Context context;

        public LoadDiariesTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return queryInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            refreshList(result);
        }

        protected Boolean queryInBackground(Void[] params) {
            // With no current user nothing is queried and the task ends with an empty list, which
            // clears the shown diaries and makes the empty view visible.
            UserAccount user = RedKangaroo.getInstance().getCurrentUser();
            if (null != user) {
                ContentResolver resolver = context.getContentResolver();
                // Rows are filtered to the current user's id in d_teacher_id and ordered by
                // d_create_time descending, so the newest diary comes first.
                Cursor cursor = resolver.query(
                        Diary.CONTENT_URI,
                        Diary.DEFAULT_PROJECTION,
                        "d_teacher_id=?",
                        new String[] { user.userId },
                        "d_create_time DESC");
                if (null != cursor) {
                    Note diary = null;
                    while (cursor.moveToNext()) {
                        diary = Note.fromCursor(cursor);
                        // Rows for which Note.fromCursor returns null are skipped.
                        if (null != diary) {
                            diaries.add(diary);
                        }
                    }
                    cursor.close();
                }
            }

            return true;
        }

        /**
         * Replaces the fragment's list with this task's results, then makes the empty view visible
         * if that list has no items and hides it otherwise.
         */
        protected void refreshList(Boolean result) {
            if (result) {
                if (diaries.size() >= 0) {
                    WorkDiaryFragment.this.diaries.clear();
                    WorkDiaryFragment.this.diaries.addAll(diaries);

                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            // Visibility follows the fragment's list after the copy, not the task's own list.
            if (WorkDiaryFragment.this.diaries.size() == 0) {
                if (null != emptyView && View.VISIBLE != emptyView.getVisibility()) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                if (null != emptyView && View.GONE != emptyView.getVisibility()) {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * The handler is static and holds only a weak reference, so queued replies and change
     * notifications don't keep a destroyed fragment alive; messages are dropped once the fragment
     * is collected.
     */
    private final static class DiaryHandler extends Handler {
        private final WeakReference<WorkDiaryFragment> fragmentRef;

        public DiaryHandler(WorkDiaryFragment fragment) {
            fragmentRef = new WeakReference<WorkDiaryFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            WorkDiaryFragment fragment = fragmentRef.get();
            if (fragment != null) {
                Bundle data = msg.getData();
                final int rc = data.getInt("key_request_code");

                switch (msg.what) {
                    case 118:
                        switch (rc) {
                            // A 118 message reaches handleResponse only when its request code is
                            // 501; 118 messages with any other code are ignored.
                            case 501:
                                fragment.handleResponse(data);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 141:
                        // 141 sends a new server request, with the loading view shown.
                        fragment.requestDiaries();
                        break;
                    case 112:
                        // 112 only rereads the local table and sends nothing to the service.
                        fragment.queryDiaries();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
