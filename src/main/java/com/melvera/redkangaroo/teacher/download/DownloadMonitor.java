/*
 * Runs one download in its own thread and keeps its database row, the task cache and the
 * DownloadManager in step with it. run registers with the manager, reads the row for its URL,
 * starts a DownloadTask and polls it, writing offset and percentage back to the row and sending
 * progress messages. When the task ends, the file is checked against the row's stored MD5 and is
 * then either kept, marked complete and optionally verified or unzipped, or deleted with its row.
 * cancel may be called from another thread at any time; the stopped flag is checked at each stage
 * so the row always ends with a final status and message.
 */
package com.melvera.redkangaroo.teacher.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.melvera.redkangaroo.teacher.Const;
import com.melvera.redkangaroo.teacher.db.TaskCache;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.Download;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.Md5Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class DownloadMonitor extends Thread {
    public final String url;
    private final DownloadManager callback;
    private final TaskCache taskCache;
    private final int extractMode;
    private final Context context;
    private final Bundle extras;
    private volatile DownloadTask task;
    private volatile boolean stopped = false;

    /**
     * The shared extras Bundle carries the URL in every message; run adds keys to it as it goes,
     * so later messages still hold values set earlier.
     */
    public DownloadMonitor(Context ctx, DownloadManager manager, String url, int extractMode) {
        this.context = ctx;
        this.taskCache = TaskCache.getInstance(ctx);
        this.callback = manager;
        this.url = url;
        this.extractMode = extractMode;
        this.extras = new Bundle();
        extras.putString("key_url", this.url);
    }

    @Override
    public void run() {
        super.run();
        // If the manager refuses the registration, the thread exits at once without touching the
        // database or the pending URL list.
        if (!callback.registerDownloadTask(url, this)) return;

        callback.removeFuture(url);

        long tid = getId();

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(TeacherDbContract.Download.CONTENT_URI, TeacherDbContract.Download.DEFAULT_PROJECTION, "dl_url=?", new String[]{url}, null);
        // Every exit path from here on removes both the task registration and the pending URL, so
        // the manager can schedule this URL again.
        if (cursor == null) {
            callback.removeDownloadTask(url, tid);
            callback.removePendingUrl(url);
            return;
        }
        Download download = null;
        if (cursor.moveToNext()) {
            download = Download.fromCursor(cursor);
            extras.putString("key_task_name", download.uuid);
            Log.e("rk", "TaskMonitor  find task : " + download.uuid);
        }
        cursor.close();

        // A cancel that arrived before any download began still marks the row with status 2 and
        // sends a 158 message, as a later stop would. When no row exists, download stays null and
        // run goes straight to cleanup.
        if (stopped) {
            callback.removeDownloadTask(url, tid);
            ContentValues values = new ContentValues();
            values.put("dl_status", 2);
            resolver.update(TeacherDbContract.Download.CONTENT_URI,
                            values,
                            "dl_url=?",
                            new String[]{url});
            this.taskCache.loadTask(context, url);
            extras.putInt("key_message_type", 158);
            callback.sendMessage(extras);
            callback.removePendingUrl(url);
            return;
        }

        if (download != null) {
            Log.d("rk","downloadtask    download.mFileSize="+download.bytesDone);
            Log.d("rk","downloadtask     download.mMd5="+download.subtitle);
        try {
            this.task = new DownloadTask(context, download.type, url, download.path, download.bytesDone, download.startTime);
        } catch(IOException e) {
            Log.e("rk", "[ERROR] can not create download task: " + e.getMessage());
            callback.removeDownloadTask(url, tid);
            callback.removePendingUrl(url);
            return;
        }
        if (this.task == null) {
            callback.removeDownloadTask(url, tid);
            callback.removePendingUrl(url);
            return;
        }
        // cancel only cancels the task if this.task is already set, so a stop that arrived before
        // the assignment is forwarded here.
        this.task.start();
        if (this.stopped) {
            this.task.cancel();
        }

        while(!this.stopped) {
            // The long multiply comes before the division to keep precision: 512 bytes done of
            // 2048 gives 51200 / 2048 = 25.
            int percentage = (int)(this.task.downloadedBytes * 100L / download.bytesDone);

            ContentValues values = new ContentValues();
            values.put("dl_offset", this.task.downloadedBytes);
            values.put("dl_status", 1);
            values.put("dl_percentage", percentage);
            resolver.update(TeacherDbContract.Download.CONTENT_URI,
                            values,
                            "dl_url=?",
                            new String[]{url});
            // Each database write is followed by a reload, so TaskCache readers see the same
            // offset and percentage as the row.
            this.taskCache.loadTask(context, url);

            // The row is written before these checks, so the final offset is saved even when the
            // loop ends on this pass.
            if (this.task.completed) break;
            //the other situation for finishing
            if (this.task.isStopped()) break;

            //need send the message about download progress.
            if (!this.stopped) {
                extras.putInt("key_message_type", 156);
                extras.putInt("key_percentage", percentage);
                callback.sendMessage(extras);

                Log.e("rk", "TaskMonitor  MSG_DOWNLOAD_GOING : " + download.uuid + "  : " + percentage);
            }

            try {
                Thread.sleep(Const.IMAGE_WIDTH);
            } catch(Exception e) {
            }
        }

        // Only a completed task is checked; the file lives under the storage directory for the
        // download type, at the row's path, and must hash to the value stored in
        // download.subtitle.
        if (this.task.completed) {
            boolean checkPass = false;
            File nf = JsonUtils.getStorageDir(context, download.type);
            File target = new File(nf, download.path);
            if (target.exists() && target.isFile()) {
                // Passing false as the second argument makes the file readable by everyone, not
                // only the owner.
                target.setReadable(true, false);
                String checksum = Md5Utils.computeMd5(target);
                if (download.subtitle.equals(checksum)) {
                    checkPass = true;
                    Log.e("rk", "TaskMonitor  pass md5 check : " + download.uuid);
                }
            }
            if (checkPass) {
                ContentValues values = new ContentValues();
                values.put("dl_offset", this.task.downloadedBytes);
                values.put("dl_status", 3);
                values.put("dl_percentage", 100);
                resolver.update(TeacherDbContract.Download.CONTENT_URI,
                        values,
                        "dl_url=?",
                        new String[]{url});
                this.taskCache.loadTask(context, url);

                extras.putInt("key_message_type", 157);
                extras.putString("key_file_name", download.path);
                callback.sendMessage(extras);

                Log.e("rk", "TaskMonitor  STATUS_COMPLETE: " + download.uuid);

                // unzip this file
                switch(this.extractMode) {
                    case 1:
                        // Mode 1 only verifies the file; on failure a separate Bundle carrying
                        // just the task name and type 164 is sent, so the shared extras are left
                        // alone.
                        if (!JsonUtils.verifyFile(context, target)) {
                            Bundle msg = new Bundle();
                            msg.putString("key_task_name", download.uuid);
                            msg.putInt("key_message_type", 164);
                            callback.sendMessage(msg);
                        }
                        break;
                    case 4:
                        ZipFile zip = null;
                        BufferedInputStream is = null;
                        BufferedOutputStream os = null;
                        // Mode 4 extracts each entry into the storage directory itself, not a
                        // subfolder. A ZipException or IOException, including one from
                        // isInsideDirectory, stops the whole extraction and leaves any entries
                        // already written in place.
                        try {
                            zip = new ZipFile(target);
                            Enumeration<?> entryEnum = zip.entries();
                            while(entryEnum.hasMoreElements()) {
                                ZipEntry entry = (ZipEntry)entryEnum.nextElement();
                                if (entry.isDirectory()) {
                                    File dir1 = new File(nf, entry.getName());
                                    if (isInsideDirectory(nf, dir1)) {
                                        dir1.mkdirs();
                                    } else {
                                        Log.e("rk", "zip extract skip entry: " + entry.getName());
                                    }
                                } else {
                                    byte[] b = new byte[8192];
                                    int c = 0;
                                    // The same stream variables are reused for every entry, so the
                                    // previous entry's streams are closed before new ones are
                                    // opened.
                                    if (is != null) is.close();
                                    is = new BufferedInputStream(zip.getInputStream(entry));
                                    String name = entry.getName();
                                    // Entries with an empty name are skipped; their input stream
                                    // stays open until the next entry or the finally block closes
                                    // it.
                                    if (name != null && name.length() > 0) {
                                        File file1 = new File(nf, name);
                                        if (!isInsideDirectory(nf, file1)) {
                                            Log.e("rk", "zip extract skip entry: " + name);
                                            continue;
                                        }
                                        if (os != null) os.close();
                                        os = new BufferedOutputStream(new FileOutputStream(file1));
                                        while((c = is.read(b)) >=0 ) {
                                            os.write(b, 0, c);
                                        }
                                        os.flush();
                                    }
                                }
                            }
                            zip.close();
                        } catch(ZipException e1) {
                            Log.e("rk", "[1]zip extract error: " + e1.getMessage());
                        } catch(IOException e2) {
                            Log.e("rk", "[2]zip extract error: " + e2.getMessage());
                        } finally {
                            if (os != null) try { os.close(); } catch(IOException e) {}
                            if (is != null) try { is.close(); } catch(IOException e) {}
                            if (zip != null) try { zip.close(); } catch(IOException e) {}
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // A completed file that is missing or fails the MD5 check is removed everywhere:
                // the row, the cache entry and the file, followed by a 159 message.
                resolver.delete(TeacherDbContract.Download.CONTENT_URI, "dl_url=?", new String[]{url});
                this.taskCache.removeTask(url);
                target.delete();
                extras.putInt("key_message_type", 159);
                callback.sendMessage(extras);

                Log.e("rk", "TaskMonitor  MSG_DOWNLOAD_FAILURE: " + download.uuid);
            }
        } else {
            // Both branches write status 2 and send 158 with the task's error code; they differ
            // only in their log line.
            if (this.task.isStopped()) {
                /* If stopped by user, update the status for this task */

                ContentValues values = new ContentValues();
                values.put("dl_status", 2);
                resolver.update(TeacherDbContract.Download.CONTENT_URI,
                                values,
                                "dl_url=?",
                                new String[]{url});
                this.taskCache.loadTask(context, url);
                extras.putInt("key_message_type", 158);
                extras.putInt("key_exception", this.task.getErrorCode());

                callback.sendMessage(extras);

                Log.e("rk", "TaskMonitor  MSG_DOWNLOAD_PAUSED  stop by user: " + download.uuid);
            } else {
                /* If exception occurred, update the status and record the exception for this task */

                ContentValues values = new ContentValues();
                values.put("dl_status", 2);
                resolver.update(TeacherDbContract.Download.CONTENT_URI,
                                values,
                                "dl_url=?",
                                new String[]{url});
                this.taskCache.loadTask(context, url);
                extras.putInt("key_message_type", 158);
                extras.putInt("key_exception", this.task.getErrorCode());
                callback.sendMessage(extras);

                Log.e("rk", "TaskMonitor  MSG_DOWNLOAD_PAUSED  stop by exception: " + download.uuid);
            }
        }
        }

        // Reached after every path that got past registration and the stop check, including when
        // no row matched the URL.
        callback.removeDownloadTask(url, tid);
        callback.removePendingUrl(url);
    }

    /**
     * Compares canonical paths so "..", "." and symlinks are resolved first. With base /data/x,
     * the entry "../y" resolves to /data/y and is rejected. The separator is added to the prefix
     * so a sibling such as /data/xy does not pass as inside /data/x.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Safe to call before run starts or after it ends; it only sets the flag and cancels a task
     * that already exists.
     */
    public final void cancel() {
        this.stopped = true;
        if (this.task != null) {
            this.task.cancel();
        }
    }
}
