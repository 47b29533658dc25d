/*
 * Coordinates downloads as a process-wide singleton: addDownload checks connectivity and the
 * wifi-only preference, then starts an AddressTask thread that reconciles the URL's row in the
 * download content provider and submits a DownloadMonitor to a three-thread pool. Four concurrent
 * maps keyed by URL track address threads, registered monitors, submitted futures and pending
 * URLs. pauseTask, deleteTask, pauseAll and destroy cancel through these maps and, where a stored
 * row exists, update the provider and TaskCache. Numeric-coded messages go to MessageService
 * through a Messenger obtained when the binding connects, and destroy shuts the pool, unbinds and
 * clears the singleton so the next getInstance builds a new manager.
 */
package com.melvera.redkangaroo.teacher.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.db.TaskCache;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract.Download;
import com.melvera.redkangaroo.teacher.service.MessageService;
import com.melvera.redkangaroo.teacher.util.NetworkUtil;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class DownloadManager {

    /**
     * Sent under key_class_name in the messages exchanged with the service.
     */
    public static final String CLASS_NAME = DownloadManager.class.getCanonicalName();

    private final Context context;

    private final ExecutorService executor;

    /**
     * Maps a URL to the future of the DownloadMonitor submitted for it; AddressTask adds entries,
     * and the pause, delete and bulk-cancel paths and removeFuture drop them.
     */
    private final ConcurrentHashMap<String, Future<?>> downloadFutures;

    /**
     * Maps a URL to the AddressTask resolving it; registerAddressTask keeps each list to one
     * entry, and the task removes its entry once it submits work or sees a cancel.
     */
    private final ConcurrentHashMap<String, ArrayList<AddressTask>> addressTasks;

    /**
     * Maps a URL to DownloadMonitor instances registered through registerDownloadTask; pauseTask
     * and deleteTask cancel these when present and fall back to the future only when none are
     * registered.
     */
    private final ConcurrentHashMap<String, ArrayList<DownloadMonitor>> downloadTasks;

    /**
     * Used as a set of in-progress URLs (each value equals its key); addDownload refuses a URL
     * already here, and hasPendingDownloads reports whether the set is non-empty.
     */
    private final ConcurrentHashMap<String, String> pendingUrls;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * manager.
     */
    private static volatile DownloadManager instance = null;

    private SharedPreferences preferences;

    private ServiceConnection serviceConnection = new DownloadServiceConnection(
            this);

    /**
     * Gates both unbindService and sendMessage; it is set immediately after bindService is called.
     */
    private boolean bound;

    /**
     * Set and cleared by DownloadServiceConnection; it stays null until the service connects, and
     * sendMessage drops messages while it is null.
     */
    Messenger serviceMessenger = null;

    /**
     * Passed to the service as replyTo on connect. It is built during construction, so the thread
     * that first calls getInstance needs a Looper for the Handler.
     */
    final Messenger clientMessenger = new Messenger(
            new MessageHandler());

    /**
     * Replies from the service reach the base Handler, whose handleMessage does nothing with them.
     */
    private static final class MessageHandler extends
            Handler {
        MessageHandler() {
            super();
        }

        @SuppressWarnings("unused")
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            super.handleMessage(msg);
        }
    }

    /**
     * Binds to MessageService immediately, so any message sent before the connection callback
     * arrives is dropped by sendMessage.
     */
    private DownloadManager(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.executor = Executors.newFixedThreadPool(3);
        this.downloadFutures = new ConcurrentHashMap<String, Future<?>>();
        this.addressTasks = new ConcurrentHashMap<String, ArrayList<AddressTask>>();
        this.downloadTasks = new ConcurrentHashMap<String, ArrayList<DownloadMonitor>>();
        this.pendingUrls = new ConcurrentHashMap<String, String>();

        bindService();

    }

    void bindService() {
        context.bindService(new Intent(context,
                        MessageService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * Sends code 142 with the same class-name key the connect message carries, then unbinds; a
     * failed send is ignored and the unbind still happens.
     */
    void unbindService() {
        if (bound) {
            if (serviceMessenger != null) {
                try {
                    Bundle data = new Bundle();
                    data.putString("key_class_name",
                            DownloadManager.CLASS_NAME);
                    Message msg = Message.obtain(null,
                            142);
                    msg.setData(data);

                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                }
            }
            context.unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Only the first caller's Context is kept; later arguments are ignored until destroy clears
     * the instance.
     */
    public final static DownloadManager getInstance(Context ctx) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(ctx);
                }
            }
        }

        return instance;
    }

    /**
     * Returns true once an AddressTask thread has started, but that thread may still do nothing if
     * url or md5 is null, fileSize is below 1, or another AddressTask holds the URL. A missing
     * network and the wifi-only rule each show a toast and return false; a URL already pending is
     * only logged.
     */
    public final boolean addDownload(String iconName,
                                     int fileType, String taskName, int taskType, String fileName,
                                     String url, long fileSize, String md5) {

        boolean result = false;

        if (!NetworkUtil.isNetworkAvailable(context)) {
            Toast downloadingToast = Toast.makeText(context,
                    R.string.download_failed_network,
                    Toast.LENGTH_SHORT);
            downloadingToast.show();
            result = false;
        } else if (preferences.getBoolean(
                "key_use_wifi_only", false)
                && !NetworkUtil.isWifiConnected(context)) {
            // Reached only when the wifi-only preference is on (it defaults to false) and wifi is
            // not connected.
            Toast downloadingToast = Toast.makeText(context,
                    R.string.network_wlan_only_message,
                    Toast.LENGTH_LONG);
            downloadingToast.show();
            result = false;
        } else if (this.pendingUrls.containsKey(url)) {
            Log.e("rk", "mDownloadTasks containsKey: " + url);
            result = false;
        } else {
            Log.e("rk", "AddressTask: " + " fileType: " + fileType + " taskName: "
                    + taskName + " taskType: " + taskType + " fileName: " + fileName + " url: " + url + " size: " + fileSize + " md5: " + md5);
            AddressTask addressTask = new AddressTask(context, this,taskName, taskType, fileName, iconName, fileType, url, fileSize, md5);
            addressTask.start();
            result = true;
        }

        return result;
    }

    /**
     * Cancels in three layers: it flags the URL's AddressTask, cancels registered
     * DownloadMonitors, and only if none are registered cancels a still-running future. In the
     * future case, when the provider has a row for the URL, it writes dl_status 2, reloads the
     * task into TaskCache and sends code 158. A null url is ignored; otherwise the URL always
     * leaves pendingUrls.
     */
    public void pauseTask(String url) {
        if (url == null) {
            return;
        }

        if (this.addressTasks != null && addressTasks.containsKey(url)) {
            ArrayList<AddressTask> tasks = addressTasks.get(url);
            int size = tasks.size();
            for (int i = 0; i < size; i++) {
                AddressTask task = tasks.get(i);
                // cancel only sets a flag; the AddressTask checks that flag at fixed points in run
                // and writes its own status update.
                task.cancel();
            }
            addressTasks.remove(url);
        }

        if ((downloadTasks != null) && (downloadTasks.containsKey(url))) {
            ArrayList<DownloadMonitor> tasks = downloadTasks.get(url);
            int size = tasks.size();
            for (int i = 0; i < size; i++) {
                DownloadMonitor task = tasks.get(i);
                task.cancel();
            }

            downloadTasks.remove(url);
        } else if (downloadFutures.containsKey(url)) {
            Future<?> future = downloadFutures.get(url);
            if (!future.isDone()) {
                // Passing true interrupts the worker thread; a future that has already finished is
                // left in the map.
                future.cancel(true);
                downloadFutures.remove(url);
                ContentResolver resolver = context.getContentResolver();
                Cursor downloadProvider = resolver.query(Download.CONTENT_URI,
                        Download.DEFAULT_PROJECTION, "dl_url=?",
                        new String[]{
                                url
                        }, null);

                // A count above zero only confirms that the URL is stored; the row's contents are
                // not read.
                int downloadCount = downloadProvider != null ? downloadProvider
                        .getCount() : 0;

                if (downloadProvider != null) {
                    downloadProvider.close();
                }

                if (downloadCount > 0) {
                    ContentValues values = new ContentValues();
                    values.put("dl_status", 2);
                    resolver.update(Download.CONTENT_URI, values,
                            "dl_url=?", new String[]{
                                    url
                            });
                    TaskCache database = TaskCache.getInstance(context);
                    database.loadTask(context, url);
                    Bundle data = new Bundle();
                    data.putString("key_url", url);
                    data.putInt("key_message_type",
                            158);
                    this.sendMessage(data);
                }
            }

        }

        pendingUrls.remove(url);
    }

    /**
     * Stops all work for the URL the same way pauseTask does, but without status updates. It then
     * deletes the provider row, drops the URL from TaskCache, removes the local file and sends
     * code 160. When the provider has no row for the URL, the cancels still happen but nothing is
     * deleted or sent.
     */
    public void deleteTask(String url) {
        if (this.addressTasks != null && addressTasks.containsKey(url)) {
            ArrayList<AddressTask> tasks = addressTasks.get(url);
            int size = tasks.size();
            for (int i = 0; i < size; i++) {
                AddressTask task = tasks.get(i);
                task.cancel();
            }
            addressTasks.remove(url);
        }

        if (downloadTasks != null && downloadTasks.containsKey(url)) {
            ArrayList<DownloadMonitor> tasks = downloadTasks.get(url);
            int size = tasks.size();
            for (int i = 0; i < size; i++) {
                DownloadMonitor task = tasks.get(i);
                task.cancel();
            }

            downloadTasks.remove(url);
        } else if (downloadFutures.containsKey(url)) {
            Future<?> future = downloadFutures.get(url);
            if (!future.isDone()) {
                future.cancel(true);
                downloadFutures.remove(url);
            }
        }

        pendingUrls.remove(url);

        ContentResolver resolver = context.getContentResolver();
        com.melvera.redkangaroo.teacher.model.Download downloadItem = null;
        Cursor downloadProvider = resolver.query(Download.CONTENT_URI,
                Download.DEFAULT_PROJECTION, "dl_url=?",
                new String[]{
                        url
                }, null);
        if (downloadProvider != null) {
            // Only the first matching row is read, while the delete below removes every row with
            // this URL.
            if (downloadProvider.moveToNext()) {
                downloadItem = com.melvera.redkangaroo.teacher.model.Download.fromCursor(downloadProvider);
            }
            downloadProvider.close();
        }

        if (downloadItem != null) {
            resolver.delete(Download.CONTENT_URI,
                    "dl_url=?", new String[]{
                            url
                    });
            TaskCache database = TaskCache.getInstance(context);
            database.removeTask(url);

            // The stored path is resolved against the storage directory for the row's type. The
            // file is deleted only if its canonical path stays inside that directory.
            if (downloadItem.path != null) {
                File itemDir = JsonUtils.getStorageDir(context, downloadItem.type);
                File file = new File(itemDir,
                        downloadItem.path);
                if (isInsideDir(itemDir, file) && file.exists()) {
                    file.delete();
                }
            }

            Bundle data = new Bundle();
            data.putString("key_url", url);
            data.putInt("key_message_type",
                    160);
            this.sendMessage(data);
        }

    }

    /**
     * Applies pauseTask's cancels to every URL at once. Unlike pauseTask, every stored future is
     * cancelled and reported, even when monitors were cancelled for the same URL or the future had
     * already finished. Each URL with a stored row gets dl_status 2, a TaskCache reload and code
     * 158.
     */
    public final void pauseAll() {
        if (this.addressTasks != null) {
            Iterator<Map.Entry<String, ArrayList<AddressTask>>> it = addressTasks
                    .entrySet().iterator();
            while (it.hasNext()) {
                ArrayList<AddressTask> tasks = it.next().getValue();
                int size = tasks.size();
                for (int i = 0; i < size; i++) {
                    tasks.get(i).cancel();
                }
            }
            addressTasks.clear();
        }

        if (this.downloadTasks != null) {
            Iterator<Map.Entry<String, ArrayList<DownloadMonitor>>> it = downloadTasks
                    .entrySet().iterator();
            while (it.hasNext()) {
                ArrayList<DownloadMonitor> tasks = it.next().getValue();
                int size = tasks.size();
                for (int i = 0; i < size; i++) {
                    DownloadMonitor task = tasks.get(i);
                    task.cancel();
                }
            }
            downloadTasks.clear();
        }

        // Iteration over a ConcurrentHashMap is weakly consistent, so a future added while this
        // loop runs may or may not be visited; the clear below drops its entry either way.
        Iterator<Map.Entry<String, Future<?>>> it = this.downloadFutures.entrySet()
                .iterator();

        while (it.hasNext()) {
            Map.Entry<String, Future<?>> entry =
                    it.next();
            String url = entry.getKey();
            Future<?> future = entry.getValue();
            future.cancel(true);

            ContentResolver resolver = context.getContentResolver();
            Cursor downloadProvider = resolver.query(Download.CONTENT_URI,
                    Download.DEFAULT_PROJECTION, "dl_url=?",
                    new String[]{
                            url
                    }, null);

            int downloadCount = downloadProvider != null ? downloadProvider
                    .getCount() : 0;

            if (downloadProvider != null) {
                downloadProvider.close();
            }

            if (downloadCount > 0) {
                ContentValues values = new ContentValues();
                values.put("dl_status", 2);
                resolver.update(Download.CONTENT_URI, values,
                        "dl_url=?", new String[]{
                                url
                        });
                TaskCache database = TaskCache.getInstance(context);
                database.loadTask(context, url);
                Bundle data = new Bundle();
                data.putString("key_url", url);
                data.putInt("key_message_type",
                        158);
                this.sendMessage(data);
            }
        }

        downloadFutures.clear();
        pendingUrls.clear();
    }

    /**
     * Runs the same cancels and status updates as pauseAll, then shuts the pool down, unbinds from
     * the service and clears the singleton. Afterwards AddressTask sees the shut-down executor and
     * submits nothing.
     */
    public final void destroy() {
        if (this.addressTasks != null) {
            Iterator<Map.Entry<String, ArrayList<AddressTask>>> it = addressTasks
                    .entrySet().iterator();
            while (it.hasNext()) {
                ArrayList<AddressTask> tasks = it.next().getValue();
                int size = tasks.size();
                for (int i = 0; i < size; i++) {
                    AddressTask task = tasks.get(i);
                    task.cancel();
                }
            }
            addressTasks.clear();
        }

        if (this.downloadTasks != null) {
            Iterator<Map.Entry<String, ArrayList<DownloadMonitor>>> it = downloadTasks
                    .entrySet().iterator();
            while (it.hasNext()) {
                ArrayList<DownloadMonitor> tasks = it.next().getValue();
                int size = tasks.size();
                for (int i = 0; i < size; i++) {
                    DownloadMonitor task = tasks.get(i);
                    task.cancel();
                }
            }
            downloadTasks.clear();
        }

        Iterator<Map.Entry<String, Future<?>>> it = this.downloadFutures.entrySet()
                .iterator();

        while (it.hasNext()) {
            Map.Entry<String, Future<?>> entry = it.next();
            String url = entry.getKey();
            Future<?> future = entry.getValue();
            future.cancel(true);

            ContentResolver resolver = context.getContentResolver();
            Cursor downloadProvider = resolver.query(Download.CONTENT_URI,
                    Download.DEFAULT_PROJECTION, "dl_url=?",
                    new String[]{
                            url
                    }, null);

            int downloadCount = downloadProvider != null ? downloadProvider
                    .getCount() : 0;

            if (downloadProvider != null) {
                downloadProvider.close();
            }

            if (downloadCount > 0) {
                ContentValues values = new ContentValues();
                values.put("dl_status", 2);
                resolver.update(Download.CONTENT_URI, values,
                        "dl_url=?", new String[]{
                                url
                        });
                TaskCache database = TaskCache.getInstance(context);
                database.loadTask(context, url);
                Bundle data = new Bundle();
                data.putString("key_url", url);
                data.putInt("key_message_type",
                        158);
                this.sendMessage(data);
            }
        }

        downloadFutures.clear();
        pendingUrls.clear();
        if (executor != null) {
            executor.shutdown();
            try {
                // Waits up to 250 ms for running tasks, then interrupts them and waits another 250
                // ms, logging if threads remain.
                if (!executor.awaitTermination(250, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                    if (!executor.awaitTermination(250, TimeUnit.MILLISECONDS))
                        Log.i("rk", "download pool did not terminate");
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so the caller can still see the interruption.
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }

        }
        this.unbindService();
        // A later getInstance builds a new manager with a new pool and a new binding.
        instance = null;
    }

    public final boolean hasPendingDownloads() {
        return pendingUrls.size() > 0;
    }

    /**
     * Drops only the map entry; the future itself is not cancelled.
     */
    public final void removeFuture(String url) {
        if (downloadFutures.containsKey(url)) {
            downloadFutures.remove(url);
        }
    }

    /**
     * The message code is read from key_message_type in the bundle, or -1 when that key is absent.
     * Nothing is sent while unbound or before the service connects, and a RemoteException is
     * dropped.
     */
    public final void sendMessage(Bundle data) {
        if (bound && serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, data.getInt(
                        "key_message_type", -1));
                msg.setData(data);
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Synchronized so two AddressTasks for one URL cannot both register. The first call creates
     * the list and returns true; a later call returns false while that list holds a task, and
     * returns true again once the list is empty.
     */
    private final synchronized boolean registerAddressTask(String url, AddressTask task) {
        boolean result = false;
        if (this.addressTasks.containsKey(url)) {
            ArrayList<AddressTask> tasks = this.addressTasks.get(url);
            if (tasks.size() == 0) {
                tasks.add(task);
                result = true;
            } else {
                result = false;
            }
        } else {
            ArrayList<AddressTask> tasks = new ArrayList<AddressTask>();
            tasks.add(task);
            this.addressTasks.put(url, tasks);
            result = true;
        }

        return result;
    }

    /**
     * Applies the same one-per-URL rule as registerAddressTask: true when the URL has no list or
     * an empty one, false otherwise.
     */
    public final boolean registerDownloadTask(String url,
                                              DownloadMonitor task) {
        boolean result = false;
        if (this.downloadTasks.containsKey(url)) {
            ArrayList<DownloadMonitor> tasks = this.downloadTasks.get(url);
            if (tasks.size() == 0) {
                tasks.add(task);
                result = true;
            } else {
                result = false;
            }
        } else {
            ArrayList<DownloadMonitor> tasks = new ArrayList<DownloadMonitor>();
            tasks.add(task);
            this.downloadTasks.put(url, tasks);
            result = true;
        }

        return result;
    }

    /**
     * Removes each monitor whose getId equals threadId but keeps the URL's list even when it ends
     * up empty, and registerDownloadTask then accepts a new monitor into that list.
     */
    public final void removeDownloadTask(String url, long threadId) {
        if (downloadTasks.containsKey(url)) {
            ArrayList<DownloadMonitor> tasks = downloadTasks.get(url);
            Iterator<DownloadMonitor> taskIterator = tasks.iterator();
            while (taskIterator.hasNext()) {
                if (taskIterator.next().getId() == threadId) {
                    taskIterator.remove();
                }
            }
        }
    }

    /**
     * Behaves like a plain remove; a URL that is not present is ignored.
     */
    public final void removePendingUrl(String url) {
        if (pendingUrls.containsKey(url)) {
            pendingUrls.remove(url);
        }
    }

    /**
     * Appends a trailing separator so that, for example, /data/dl does not accept /data/dl2/x. A
     * null directory accepts every file, and an I/O error while resolving a path rejects it.
     */
    private static boolean isInsideDir(File dir, File file) {
        if (dir == null) {
            return true;
        }
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * One-shot thread that prepares a download for one URL. It registers itself, marks the URL
     * pending, reuses or replaces the provider row and local file, then submits a DownloadMonitor
     * unless cancel was called. Each of the first two cancel checks that sees the flag writes
     * dl_status 2, reloads TaskCache and sends code 158; the last check hands off to pauseTask.
     */
    private class AddressTask extends Thread {

        public final String taskName;

        private final int taskType;

        private final String fileName;

        private final String iconAddress;

        private final int fileType;

        private final String url;

        private final long fileSize;

        private final String md5;

        private final Context context;

        private final TaskCache database;

        private final DownloadManager manager;

        /**
         * Holds key_url and key_task_name and is reused for every message this task sends, with
         * key_message_type overwritten before each send.
         */
        private final Bundle bundle;

        /**
         * Volatile because cancel is called from other threads while run reads the flag.
         */
        private volatile boolean cancelled = false;

        public AddressTask(Context context, DownloadManager manager,
                           String taskName, int taskType, String fileName,
                           String iconAddress, int fileType, String url, long fileSize,
                           String md5) {
            this.context = context;
            this.manager = manager;
            this.database = TaskCache.getInstance(context);
            this.taskName = taskName;
            this.taskType = taskType;
            this.fileName = fileName;
            this.iconAddress = iconAddress;
            this.fileType = fileType;
            this.url = url;
            this.fileSize = fileSize;
            this.md5 = md5;

            this.bundle = new Bundle();
            this.bundle.putString("key_url", url);
            this.bundle.putString("key_task_name", taskName);
        }

        @Override
        public void run() {
            // Invalid input ends the thread quietly, although addDownload has already returned
            // true for it.
            if (url == null || md5 == null || fileSize < 1) {
                return;
            }

            // A false result means another AddressTask holds this URL, so this one does nothing.
            boolean registered = manager.registerAddressTask(url, this);

            if (registered) {
                pendingUrls.put(url, url);
                final ContentResolver resolver = context.getContentResolver();
                boolean needInsert = true;

                File downloadDir = JsonUtils.getStorageDir(context, taskType);
                long startTime = TimeUtils.currentTimeMillis();

                Cursor downloadProvider = resolver.query(Download.CONTENT_URI,
                        Download.DEFAULT_PROJECTION, "dl_url=?",
                        new String[]{
                                url
                        }, null);
                if (downloadProvider != null) {
                    if (downloadProvider.moveToNext()) {
                        boolean checkDownloadedFileExists = false;
                        final com.melvera.redkangaroo.teacher.model.Download download = com.melvera.redkangaroo.teacher.model.Download.fromCursor(downloadProvider);

                        // The row is reused only if it matches the request: the row's state field
                        // is compared with fileType and its subtitle field with md5, and a missing
                        // local file also forces a rebuild. For example, a row whose subtitle
                        // equals md5, with bytesDone 4096 and its file still on disk, keeps its
                        // progress; a changed md5 deletes the row and file instead.
                        boolean fileTypeChanged = fileType != download.state;
                        boolean md5Changed = !md5.equals(download.subtitle);
                        checkDownloadedFileExists = fileTypeChanged || md5Changed;

                        File downloadedFile = new File(downloadDir, fileName);
                        if (!downloadedFile.exists()) { // 文件不存在
                            checkDownloadedFileExists = true;
                        }

                        if (download.title != null && download.subtitle != null
                                && download.bytesDone >= 1 && !checkDownloadedFileExists) {
                            // 记录完整且文件类型、md5未变、文件仍存在，无需重新插入
                            needInsert = false;
                        } else {
                            // 删除旧记录及本地文件
                            resolver.delete(Download.CONTENT_URI,
                                    "dl_url=?",
                                    new String[]{
                                            url
                                    });

                            // Only a regular file inside the storage directory is deleted, so a
                            // fileName that resolves elsewhere leaves the disk untouched.
                            if (isInsideDir(downloadDir, downloadedFile)
                                    && downloadedFile.exists() && downloadedFile.isFile()) {
                                downloadedFile.delete();
                            }
                        }

                    }
                    downloadProvider.close();
                }

                Log.e("rk", url + " needInsert: " + needInsert);

                // A new row always starts at offset 0 and percentage 0 with dl_status 1. The
                // TaskCache reload and code 154, carrying the URL and task name, follow the
                // insert.
                if (needInsert) {
                    ContentValues values = new ContentValues();
                    values.put("dl_task_name", taskName);
                    values.put("dl_task_type", taskType);
                    values.put("dl_file_name", fileName);
                    values.put("dl_icon_addr", iconAddress);
                    values.put("dl_file_type", fileType);
                    values.put("dl_file_size", fileSize);
                    values.put("dl_url", url);
                    values.put("dl_md5", md5);
                    values.put("dl_status", 1);
                    values.put("dl_offset", 0);
                    values.put("dl_percentage", 0);
                    values.put("dl_start_time", startTime);
                    resolver.insert(Download.CONTENT_URI, values);

                    database.loadTask(context, url);

                    bundle.putInt("key_message_type",
                            154);
                    manager.sendMessage(bundle);
                    Log.e("rk", "AddressTask  Insert: " + url);
                }

                // First cancel check, made after the row exists: the row is set to dl_status 2,
                // the URL leaves both maps, and nothing is submitted.
                if (cancelled) {
                    addressTasks.remove(url);
                    ContentValues values = new ContentValues();
                    values.put("dl_status", 2);
                    resolver.update(Download.CONTENT_URI, values,
                            "dl_url=?", new String[]{
                                    url
                            });
                    database.loadTask(context, url);
                    bundle.putInt("key_message_type",
                            158);
                    manager.sendMessage(bundle);
                    pendingUrls.remove(url);
                } else {
                    // Writes dl_status 1 even on a reused row and sends code 155 with
                    // key_percentage 0 before any work is queued.
                    ContentValues values = new ContentValues();
                    values.put("dl_status", 1);
                    resolver.update(Download.CONTENT_URI, values,
                            "dl_url=?", new String[]{
                                    url
                            });
                    database.loadTask(context, url);
                    bundle.putInt("key_message_type",
                            155);
                    bundle.putInt("key_percentage", 0);
                    manager.sendMessage(bundle);
                    Log.e("rk", "AddressTask  MSG_DOWNLOAD_START: " + url);

                    // Second check, which catches a cancel that arrived while the start message
                    // was being sent.
                    if (cancelled) {
                        addressTasks.remove(url);
                        ContentValues pauseValues = new ContentValues();
                        pauseValues.put("dl_status", 2);
                        resolver.update(Download.CONTENT_URI, pauseValues,
                                "dl_url=?", new String[]{
                                        url
                                });
                        database.loadTask(context, url);
                        bundle.putInt("key_message_type",
                                158);
                        manager.sendMessage(bundle);
                        pendingUrls.remove(url);
                    } else {
                        // The monitor goes to the shared pool and its future is stored so that
                        // pauseTask and deleteTask can cancel it; after destroy the pool is shut
                        // down and nothing is submitted.
                        DownloadMonitor payload = new DownloadMonitor(context,
                                manager, url, fileType);
                        if (payload != null && !executor.isShutdown()) {
                            try {
                                Future<?> future = executor.submit(payload);
                                DownloadManager.this.downloadFutures.put(url,
                                        future);
                            } catch (RejectedExecutionException e) {
                                // A rejected submit leaves no future, so the URL is removed from
                                // pendingUrls and a new addDownload for it is accepted.
                                pendingUrls.remove(url);
                            }
                        }
                        // The address entry is dropped before the last check, so a cancel from
                        // here on goes through pauseTask, which acts on the stored future or on
                        // registered monitors.
                        addressTasks.remove(url);
                        if (cancelled) {
                            manager.pauseTask(url);
                        }
                    }
                }
            }
        }

        /**
         * Only sets the flag; the thread is not interrupted and acts on it at its next check, and
         * a cancel after the final check has no effect on this thread.
         */
        public final void cancel() {
            cancelled = true;
        }
    }

}
