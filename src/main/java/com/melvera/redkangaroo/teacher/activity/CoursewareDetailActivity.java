/*
 * Shows the stored details of one courseware item, looked up by the uuid or server id passed in
 * the launching intent. onCreate binds the views and reads the two extras. It then either starts a
 * CourseDetailTask or, when both extras are missing, shows a toast and finishes. The task queries
 * the courseware content provider on a background thread, adds up the files in the item's storage
 * folder when the stored size is zero, and then fills the views on the UI thread. onDestroy
 * cancels a running task so the views of a destroyed screen are not filled in.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.Courseware;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.io.File;

public class CoursewareDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Kept so a running load can be cancelled from onDestroy.
     */
    private CourseDetailTask loadTask;

    /**
     * Either id may be null. loadCourseware uses uuid when both are set, and only the uuid lookup
     * computes a missing size.
     */
    private String serverId;
    private String uuid;

    private TextView titleView;
    private TextView categoryView;
    private TextView authorView;
    private TextView createTimeView;
    private TextView syncTimeView;
    private TextView sizeView;

    private Button closeButton;

    /**
     * Made visible by showCourseware when no matching row is found.
     */
    private LinearLayout emptyView;

    /**
     * Holds the like count; it is hidden for items that have never been synced.
     */
    private LinearLayout likeLayout;
    private TextView likeNumView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.courseware_detail);

        titleView = (TextView) findViewById(R.id.title);
        categoryView = (TextView) findViewById(R.id.category);
        authorView = (TextView) findViewById(R.id.author);
        createTimeView = (TextView) findViewById(R.id.create_time);
        syncTimeView = (TextView) findViewById(R.id.sync_time);
        sizeView = (TextView) findViewById(R.id.size);

        closeButton = (Button) findViewById(R.id.action_close);
        closeButton.setOnClickListener(this);

        likeNumView = (TextView) findViewById(R.id.like_num);

        emptyView = (LinearLayout) findViewById(R.id.empty_view);
        likeLayout = (LinearLayout) findViewById(R.id.likeornot);

        Intent intent = this.getIntent();
        if (intent != null) {
            serverId = intent.getStringExtra("key_server_id");
            uuid = intent.getStringExtra("key_uuid");
        }

        // One id is enough to try a lookup. With neither id there is nothing to query, so the
        // screen closes right away.
        if (serverId != null || uuid != null) {
            if (loadTask != null && !loadTask.isCancelled()) {
                loadTask.cancel(true);
            }

            loadTask = new CourseDetailTask(this, serverId, uuid);
            loadTask.execute();
        } else {
            Toast.makeText(this, R.string.courseware_not_found, Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling with interruption stops the folder scan at its next isCancelled check. A
        // cancelled AsyncTask calls onCancelled instead of onPostExecute, so showCourseware does
        // not run after destruction.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_close:
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Non-static inner class, because showCourseware writes the outer activity's views directly;
     * it therefore keeps the activity reachable until it finishes.
     */
    private final class CourseDetailTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final String serverId;
        private final String uuid;

        /**
         * Written on the worker thread in doInBackground and read on the UI thread in
         * onPostExecute; AsyncTask runs these two steps in that order.
         */
        private Courseware courseware;
        private long dirSize;
    
        public CourseDetailTask(Context context, String serverId, String uuid) {
            this.context = context;
            this.serverId = serverId;
            this.uuid = uuid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadCourseware(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showCourseware(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the background thread and reads only the first matching row. result stays true
         * whether or not a row was found, so what is shown depends on courseware being null or
         * not.
         */
        protected Boolean loadCourseware(Void... params) {
            boolean result = true;
            ContentResolver contentResolver = context.getContentResolver();
            if (uuid != null) {
                Cursor cursor = contentResolver.query(TeacherDbContract.Courseware.CONTENT_URI,
                    TeacherDbContract.Courseware.DEFAULT_PROJECTION,
                    "c_uuid=?",
                    new String[] {uuid},
                    null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        courseware = Courseware.fromCursor(cursor);
                        if (courseware != null && courseware.size == 0L) {
                            // size not stored yet: add up the files in the courseware folder
                            File file = new File(JsonUtils.getStorageDir(context, 3), uuid);
                            // Only regular files directly inside the folder are counted, not
                            // subfolders: two files of 1000 and 2500 bytes give a size of 3500. If
                            // the folder is missing, the size stays 0.
                            if (file.exists() && file.isDirectory()) {
                                File[] files = file.listFiles();
                                for (File subFile : files) {
                                    // Stops early on cancel; the partial total is still assigned
                                    // to the size below.
                                    if (isCancelled()) {
                                        break;
                                    }
                                    if (subFile.exists() && subFile.isFile()) {
                                        dirSize += subFile.length();
                                    }
                                }
                            }
                            courseware.size = dirSize;
                        }
                    }
                    // Closed whether or not a row matched.
                    cursor.close();
                }
            } else if (serverId != null) {
                Cursor cursor = contentResolver.query(TeacherDbContract.Courseware.CONTENT_URI,
                    TeacherDbContract.Courseware.DEFAULT_PROJECTION,
                    "c_server_id=?",
                    new String[] {serverId},
                    null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        courseware = Courseware.fromCursor(cursor);
                    }
                    cursor.close();
                }
            }
            return result;
        }

        /**
         * Runs on the UI thread after loading. A syncTime of 0 marks an item that was never
         * synced: the unsynced text is shown and the like count is hidden. The size in bytes is
         * shown in the format that formatFileSize produces.
         */
        protected void showCourseware(Boolean result) {
            if (courseware != null) {
                titleView.setText(courseware.name);
                authorView.setText(courseware.teacherName);
                createTimeView.setText(TimeUtils.formatDateTime(courseware.createTime));
                if (courseware.syncTime == 0) {
                    syncTimeView.setText(R.string.unsynced);
                    likeLayout.setVisibility(View.GONE);
                } else {
                    syncTimeView.setText(TimeUtils.formatDateTime(courseware.syncTime));
                    likeLayout.setVisibility(View.VISIBLE);
                    likeNumView.setText(String.valueOf(courseware.likeCount));
                }
                sizeView.setText(JsonUtils.formatFileSize(courseware.size));
            } else {
                // On a miss only the empty view changes; the detail fields keep their layout
                // defaults.
                if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
