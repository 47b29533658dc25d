/*
 * Keeps one process-wide map of Download records read from the download content provider, so
 * callers can look a record up without querying the database each time. The first getInstance call
 * builds the instance and fills the map from every row; later calls ignore their Context. loadTask
 * refreshes one entry from the database, getTask reads the map only, and removeTask drops an
 * entry. The map is concurrent, so monitor threads can refresh entries while other threads read
 * them.
 */
package com.melvera.redkangaroo.teacher.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.melvera.redkangaroo.teacher.model.Download;

import java.util.concurrent.ConcurrentHashMap;

public class TaskCache {
    private ConcurrentHashMap<String, Download> tasks = new ConcurrentHashMap<String, Download>();
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile TaskCache instance = null;

    private TaskCache(Context ctx) {
        loadAll(ctx);
    }

    public static final TaskCache getInstance(Context ctx) {
        if (instance == null) {
            synchronized(TaskCache.class) {
                if (instance == null) {
                    instance = new TaskCache(ctx);
                }
            }
        }

        return instance;
    }

    /**
     * Rows are keyed by their title, so two rows with the same title leave only the last one read.
     */
    private final void loadAll(Context ctx) {
        ContentResolver resolver = ctx.getContentResolver();
        Cursor cursor = resolver.query(TeacherDbContract.Download.CONTENT_URI, TeacherDbContract.Download.DEFAULT_PROJECTION, null, null, null);
        if (cursor != null) {
            while(cursor.moveToNext()) {
                Download download = Download.fromCursor(cursor);
                this.tasks.put(download.title, download);
            }
            cursor.close();
        }
    }

    public final Download getTask(String title) {
        if (title == null) return null;

        return this.tasks.get(title);
    }

    /**
     * The argument is matched against dl_url and the first matching row is stored under that same
     * argument; with no matching row, or no cursor, the map is left unchanged and null is
     * returned.
     */
    public final Download loadTask(Context ctx, String title) {
        if (title == null) return null;

        Download task = null;
        ContentResolver resolver = ctx.getContentResolver();
        Cursor cursor = resolver.query(TeacherDbContract.Download.CONTENT_URI, TeacherDbContract.Download.DEFAULT_PROJECTION, "dl_url=?", new String[]{title}, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                task = Download.fromCursor(cursor);
            }
            cursor.close();
        }

        if (task != null) {
            this.tasks.put(title, task);
        }

        return task;
    }

    public final Download removeTask(String url) {
        if (url == null) return null;

        return this.tasks.remove(url);
    }
}
