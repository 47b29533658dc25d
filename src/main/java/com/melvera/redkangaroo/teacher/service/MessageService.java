/*
 * Runs a bound Android service that passes messages between registered client Messengers,
 * background monitors, the download manager and a request client. Every event arrives as a Message
 * on one ServiceHandler and is keyed by its what code. Many codes are simply forwarded to the
 * clients that asked for them. Code 117 starts a server request, and code 118 brings back a server
 * reply, which is routed by its request code to a result method. Result methods parse the reply,
 * update the content provider or storage, then queue follow-up codes such as 102 or 103 on the
 * same handler for forwarding. Sync and delete requests store the record id, server id and uuid in
 * static fields that the later result methods read, so those fields always describe the most
 * recent request.
 */
package com.melvera.redkangaroo.teacher.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.activity.MainActivity;
import com.melvera.redkangaroo.teacher.api.account.ClassDeleteRequest;
import com.melvera.redkangaroo.teacher.api.album.CommentDeleteRequest;
import com.melvera.redkangaroo.teacher.api.album.ImageDeleteRequest;
import com.melvera.redkangaroo.teacher.api.diary.DeleteRequest;
import com.melvera.redkangaroo.teacher.api.diary.SyncRequest;
import com.melvera.redkangaroo.teacher.api.favorite.FavoriteAddRequest;
import com.melvera.redkangaroo.teacher.api.Requests.FavoriteRemoveRequest;
import com.melvera.redkangaroo.teacher.api.review.ReviewDeleteRequest;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.download.DownloadManager;
import com.melvera.redkangaroo.teacher.messaging.MessageServiceClient;
import com.melvera.redkangaroo.teacher.model.Courseware;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.monitor.NetworkMonitor;
import com.melvera.redkangaroo.teacher.monitor.PackageMonitor;
import com.melvera.redkangaroo.teacher.monitor.StorageMonitor;
import com.melvera.redkangaroo.teacher.task.StudyRecordUploadThread;
import com.melvera.redkangaroo.teacher.task.SyncCoursewareTask;
import com.melvera.redkangaroo.teacher.task.UsageRecordThread;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息服务
 */
public class MessageService extends Service {
    /**
     * Static handler shared by every instance method. It is replaced each time onCreate runs.
     * Every follow-up code posted by a result method is queued here, so it is handled only after
     * the posting method has returned.
     */
    private static ServiceHandler handler;
    /**
     * Wraps the handler. Its binder is what onBind returns, so every message a bound client sends
     * ends up in ServiceHandler.handleMessage.
     */
    private Messenger messenger;
    private SharedPreferences prefs;
    private StorageMonitor storageMonitor;
    private NetworkMonitor networkMonitor;
    private PackageMonitor packageMonitor;

    /**
     * Counter for completion and failure notifications. Each one posted takes the current value
     * and increments it (201080, 201081 and so on). These ids are never recorded in
     * notificationIds, so cancelAllNotifications leaves them in place.
     */
    private int notificationId = 201080;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Maps a download URL to the id of its progress notification, which is the URL's hashCode.
     * cancelAllNotifications cancels exactly the ids held here.
     */
    private final ConcurrentHashMap<String, Integer> notificationIds = 
            new ConcurrentHashMap<String, Integer>();
    
    /**
     * Filled in onCreate just before the three monitors are registered with them.
     */
    private final IntentFilter storageFilter = new IntentFilter();
    private IntentFilter networkFilter = new IntentFilter();
    private final IntentFilter packageFilter = new IntentFilter();

    /**
     * Maps a client class name to the Messenger it registered with through code 140. An entry is
     * dropped when a send to it throws, or when the client unregisters with code 142.
     */
    private final ConcurrentHashMap<String, Messenger> clients = 
            new ConcurrentHashMap<String, Messenger>();

    /**
     * For each message code, the set of client names that asked to receive it. dispatchToClients
     * sends a code only to the names in its set, so a code with no entry is not forwarded at all.
     */
    private final SparseArray<HashSet<String>> interestedClients = 
            new SparseArray<HashSet<String>>();

    /**
     * Resource strings loaded once in onCreate. The downloading, complete, failed and percentage
     * texts are format patterns that the notification methods fill in with String.format.
     */
    private String downloadingText;
    private String downloadCompleteText;
    private String downloadCompletedText;
    private String downloadFailureText;
    private String downloadFailedText;
    private String percentageText;

    /**
     * Built in onCreate. Tapping any download notification opens MainActivity through it.
     */
    private PendingIntent contentIntent;
    /**
     * Checked for pending downloads, and paused, when code 122 or 124 arrives.
     */
    private DownloadManager downloader;
    /**
     * Receives the request bundle carried by each code 117 through startRequest.
     */
    private MessageServiceClient courseware;

    /**
     * Ids of the last record passed to syncData or requestDelete. The result methods read them
     * when the reply comes back as 118, so each reply is applied to whichever record was requested
     * last. A recordId of -1 means there is no local diary row.
     */
    private static int recordId;
    private static String serverId;
    private static String uuid;

    /**
     * Assigned in onCreate. Used by the result methods, syncData and requestDelete for every
     * provider query, update and delete.
     */
    static ContentResolver resolver;
    /**
     * Type of the last sync or delete request. 6 works on the Diary table and 3 on the Courseware
     * table; requestDelete also handles 1, 7, 9, 10, 11, 12 and 13.
     */
    private int messageType;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("rk", "MessageService -> onCreate");
        // Order matters here: the handler must exist before the Messenger and the three monitors,
        // since each of them is built around it.
        handler = new ServiceHandler(this);
        messenger = new Messenger(handler);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // 创建监控广播接收器
        storageMonitor = new StorageMonitor(handler);
        networkMonitor = new NetworkMonitor(handler);
        packageMonitor = new PackageMonitor(handler);

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // A single builder is reused for every download notification. Each show method therefore
        // has to reset every field it depends on, such as sound and progress, or values from the
        // previous notification carry over.
        notificationBuilder = new NotificationCompat.Builder(this);
        courseware = MessageServiceClient.
                getInstance(this);
        downloader = DownloadManager.getInstance(this);
        downloadingText = getApplicationContext().getResources().
                getString(R.string.downloading_game);
        downloadCompleteText = getApplicationContext().getResources().
                getString(R.string.download_complete);
        downloadCompletedText = getApplicationContext().getResources().
                getString(R.string.download_completed);
        downloadFailureText = getApplicationContext().getResources().
                getString(R.string.download_failure);
        downloadFailedText = getApplicationContext().getResources().
                getString(R.string.download_failed);
        percentageText = getApplicationContext().getResources().
                getString(R.string.percentage);

        // Content intent for download notifications. FLAG_UPDATE_CURRENT reuses the one
        // PendingIntent for request code 0 and refreshes its extras instead of creating a new one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // 存储监控接收器Filter
        storageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // ACTION_MEDIA_EJECT broadcasts carry a file: data URI. A filter without a data scheme
        // would not match them.
        storageFilter.addDataScheme("file");
        // 网络监控接收器Filter
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // 应用安装卸载监控接收器Filter
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package added and removed broadcasts carry package: URIs, so the scheme is required for
        // this filter to match.
        packageFilter.addDataScheme("package");

        // 注册监控广播接收器
        registerReceiver(storageMonitor, storageFilter);
        registerReceiver(networkMonitor, networkFilter);
        registerReceiver(packageMonitor, packageFilter);

        // Assigned last, but it is static and read only by methods that run after onCreate has
        // returned, so the order does no harm.
        resolver = getContentResolver();
    }

    /**
     * Dispatches every code posted to the service, whether it comes from bound clients, monitors,
     * tasks or the service itself. The service is held through a WeakReference: if it has been
     * collected, a queued message is dropped instead of keeping the service alive.
     */
    private static final class ServiceHandler extends Handler {
        private final WeakReference<MessageService> serviceRef; 
        
        public ServiceHandler(MessageService service) {
            this.serviceRef = new WeakReference<MessageService>(service);
        }
        
        @Override
        public void handleMessage(Message msg) {
            MessageService service = serviceRef.get();
            if (service != null) {
                // Message.getData creates an empty Bundle when the message carries none. Codes
                // posted internally with no bundle, such as 129, therefore still receive a usable,
                // non-null data here.
                Bundle data = msg.getData();
                switch (msg.what) {
                    // Pass-through codes: each one is sent unchanged to the clients that
                    // registered interest in it, and the service does nothing else with it.
                    case 100:
                        service.dispatchToClients(msg.what, data);
                        break;
                    case 102:
                        service.dispatchToClients(msg.what, data);
                        break;
                    case 103:
                        service.dispatchToClients(msg.what, data);
                        break;
                    case 110:
                        service.dispatchToClients(msg.what, data);
                        break;
                    case 112:
                        service.dispatchToClients(msg.what, data);
                        break;
                    case 114:
                        service.dispatchToClients(msg.what, data);
                        break;
                    case 115:
                        service.dispatchToClients(msg.what, data);
                        break;
                    case 116:
                        service.dispatchToClients(msg.what, data);
                        break;

                    // 发起接口请求
                    case 117:
                        // Hands the request bundle to the request client. Its reply comes back
                        // later as code 118, carrying key_request_code and key_received_data.
                        service.courseware.startRequest(data);
                        break;
                    
                    // 接口返回结果
                    case 118:
                        // The result methods read key_received_data as a string array. Element 0
                        // is a status, and only "200" is parsed further. Element 1 is a JSON body
                        // whose integer code field decides success.
                        int requestCode  =  data.getInt("key_request_code");
                        switch (requestCode) {
                        case 102:
                            service.onUserUpdateResult(data);
                            break;
                        case 200:
                            service.onAvatarResult(data);
                            break;
                        case 203:
                            service.onClassUpdateResult(data);
                            break;
                        case 204:
                            service.onClassDeleteResult(data);
                            break;
                        case 205:
                            service.onJoinClassResult(data);
                            break;
                        case 206:
                            service.onChildDeleteResult(data);
                            break;
                        case 307:
                            service.onDeleteChildResult(data);
                            break;
                        case 308:
                            service.onVerifyResult(data);
                            break;
                        case 405:
                            service.onSlideSyncResult(data);
                            break;
                        // These request codes share the handleDeleteResult parser, which picks the
                        // local cleanup and follow-up code for each one. Codes 406 and 503 also
                        // remove local rows or files on success.
                        case 406:
                        case 503:
                        case 703:
                        case 1201:
                        case 1308:
                        case 1309:
                            service.handleDeleteResult(requestCode, data);
                            break;
                        // Favorite replies are parsed, which may post 115, and also forwarded as
                        // 118 so clients see the raw reply.
                        case 407:
                            service.handleFavoriteResult(requestCode, data);
                            service.dispatchToClients(msg.what, data);
                            break;
                        case 408:
                            service.handleFavoriteResult(requestCode, data);
                            service.dispatchToClients(msg.what, data);
                            break;
                        case 502:
                            service.handleSyncResult(data);
                            break;
                        case 700:
                            service.onSendResult(data);
                            break;
                        case 801:
                            service.onLogSyncResult(data);
                            break;
                        case 900:
                            service.onGiftCardResult(data);
                            break;
                        case 902:
                            service.dispatchToClients(msg.what, data);
                            break;
                        // Any request code not listed above reaches clients unchanged as 118.
                        default:
                            service.dispatchToClients(msg.what, data);
                        }
                        break;

                    // Both codes pause every download and cancel the tracked progress
                    // notifications, but only while downloads are pending. Completion and failure
                    // notifications are not tracked, so they remain.
                    case 122:
                        if (service.downloader != null && service.downloader.hasPendingDownloads()) {
                            service.downloader.pauseAll();
                            service.cancelAllNotifications();
                        }
                        break;

                    case 124:
                        if (service.downloader != null && service.downloader.hasPendingDownloads()) {
                            service.downloader.pauseAll();
                            service.cancelAllNotifications();
                        }
                        break;
                    case 128:
                        service.dispatchToClients(msg.what, data);
                        break;
                    case 129:
                        // Adds the static uuid and serverId of the last request, so clients learn
                        // which courseware the last delete concerned. The places that post 129
                        // attach no bundle of their own.
                        data.putString("key_coursware_uuid", uuid);
                        data.putString("key_coursware_serverid", serverId);
                        service.dispatchToClients(msg.what, data);
                        break;
                    case 130:
                        service.dispatchToClients(msg.what, data);
                        break;
                    case 131:
                        service.dispatchToClients(msg.what, data);
                        break;
                        
                    // 注册客户端
                    case 140:
                        if (data != null) {
                            String cn = data.getString("key_class_name");
                            if (cn != null && !service.clients.containsKey(cn)) {
                                Log.e("rk", "register client: " + cn);
                                service.clients.put(cn, msg.replyTo);
                            }

                            // Interest codes are optional. Without them the client is stored in
                            // clients but receives nothing from dispatchToClients.
                            if (data.containsKey("key_interested_message")) {
                                int[] iMessages = data.getIntArray(
                                        "key_interested_message");
                                for (int iMsg : iMessages) {
                                    HashSet<String> clientSet = 
                                            service.interestedClients.get(iMsg);
                                    if (clientSet == null) {
                                        clientSet = new HashSet<String>();
                                        clientSet.add(cn);
                                        Log.e("rk", "[1] add message " + iMsg + " for " + cn);
                                        service.interestedClients.put(iMsg, clientSet);
                                    } else {
                                        if (!clientSet.contains(cn)) {
                                            clientSet.add(cn);
                                            Log.e("rk", "[2]  add message " + iMsg + " for " + cn);
                                        }
                                    }
                                }
                            }

                            // Confirms the registration with 141. This reaches the client only if
                            // 141 was among the codes it just listed.
                            service.dispatchToClient(141, cn, null);
                        }
                        break;

                    // 注销客户端
                    case 142:
                        // Unregistration removes the client and its interests only when
                        // key_interested_message is present; a bundle without that key changes
                        // nothing. Sets left empty stay in interestedClients.
                        if (data != null) {
                            String cn = data.getString("key_class_name");
                            if (data.containsKey("key_interested_message")) {
                                int[] iMessages = data.getIntArray(
                                        "key_interested_message");

                                if (cn != null && service.clients.containsKey(cn)) {
                                    Log.e("rk", "unregister client: " + cn);
                                    service.clients.remove(cn);
                                }

                                for (int iMsg : iMessages) {
                                    HashSet<String> clientSet = 
                                            service.interestedClients.get(iMsg);
                                    if (clientSet != null){
                                        if (clientSet.contains(cn)) {
                                            clientSet.remove(cn);
                                            Log.e("rk", "remove message " + iMsg + " for " + cn);
                                        }
                                    }
                                }
                            } 
                        }
                        break;

                    case 150:
                        service.dispatchToClients(msg.what, data);
                       
                        // Shown after forwarding: the toast formats key_task_name into the
                        // download_failed_address string.
                        String failedTaskName = data.getString("key_task_name");
                        Toast.makeText(service, String.format(service.getApplicationContext()
                                .getResources().getString(R.string.download_failed_address),
                                failedTaskName), Toast.LENGTH_SHORT).show();
                        break;
                    case 154:
                        service.dispatchToClients(msg.what, data);
                        break;
                    case 155:
                        service.dispatchToClients(msg.what, data);
                        break;
                    
                    // 下载进度
                    case 156:
                        service.dispatchToClients(msg.what, data);

                        String url = data.getString("key_url");
                        String taskName = data.getString("key_task_name");
                        int percentage = data.getInt("key_percentage");
                        // The URL's hashCode is the progress notification id, so each update for
                        // one URL replaces the same notification. For example, updates at 10% and
                        // then 20% redraw a single entry. putNotificationId records the id once so
                        // cancelAllNotifications can find it.
                        service.putNotificationId(url, url.hashCode());
                        service.showDownloadProgress(url.hashCode(), taskName, percentage);
                        Log.e("rk", "[DownloadTaskService] MSG_DOWNLOAD_GOING: " + 
                                taskName + " -> " + percentage + "%");
                        break;
                    // 下载完成
                    case 157:
                        service.dispatchToClients(msg.what, data);

                        String url3 = data.getString("key_url");
                        String name = data.getString("key_task_name");
                     
                        // The progress entry is removed using the same hashCode id. A separate
                        // completion notification is then posted under the next counter id.
                        service.removeNotificationId(url3);
                        service.notificationManager.cancel(url3.hashCode());
                        service.showDownloadComplete(name);
                        break;
                    // 下载异常
                    case 158:
                        service.dispatchToClients(msg.what, data);

                        String url2 = data.getString("key_url");
                        // The exception code defaults to -1 when the key is absent. Only 0
                        // (storage) and 1 (network) show a toast; any other value just removes the
                        // progress notification.
                        int exception = data.getInt("key_exception", -1);
                       
                        switch (exception) {
                            case 0:
                                Toast.makeText(service, R.string.download_failed_storage, 
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                Toast.makeText(service, R.string.download_failed_network, 
                                        Toast.LENGTH_SHORT).show();
                                break;
                        }
                        service.removeNotificationId(url2);
                        service.notificationManager.cancel(url2.hashCode());
                        break;
                    // 下载失败
                    case 159:
                        service.dispatchToClients(msg.what, data);
                        String url4 = data.getString("key_url");
                        String taskName4 = data.getString("key_task_name");
                    
                        // Same cleanup as on completion, followed by both a failure notification
                        // and a failure toast.
                        service.removeNotificationId(url4);
                        service.notificationManager.cancel(url4.hashCode());
                        service.showDownloadFailed(taskName4);
                        Toast.makeText(service, String.format(service.getApplicationContext().
                                getResources().getString(R.string.download_failed),
                                taskName4), Toast.LENGTH_SHORT).show();
                        break;
                    case 160:
                        service.dispatchToClients(msg.what, data);
                        // Removes the progress notification and posts nothing in its place.
                        String url6 = data.getString("key_url");
                        service.removeNotificationId(url6);
                        service.notificationManager.cancel(url6.hashCode());
                        break;
                    case 165:
                        service.dispatchToClients(msg.what, data);
                        Log.e("rk", "MessageService -> MSG_PACKAGE_CHANGED");
                        break;
                    case 167:
                        Log.d("rk", "Message Constants.Message.MSG_SYNC_DATA");
                        // Codes 167 and 170 start a sync or a delete. Both overwrite the static
                        // ids that the matching 118 reply will read later.
                        service.syncData(data);
                        break;
                    case 169:
                        service.dispatchToClients(msg.what, data);
                        break;
                    case 170:
                        service.requestDelete(data);
                        break;
                    case 171:
                        service.dispatchToClients(msg.what, data);
                        break;
                    case 172:
                        service.dispatchToClients(msg.what, data);
                        break;
                    case 174:
                        service.dispatchToClients(msg.what, data);
                        break;
                    case 175:
                        service.dispatchToClients(msg.what, data);
                        break;
                    // Unknown codes fall through to Handler's default handleMessage, which does
                    // nothing.
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Shared parser for delete-like replies. A reply succeeds only when element 0 is "200",
     * element 1 is valid JSON, and its code is one that the branch accepts. Every other case,
     * including a JSON error or an unlisted code, ends as failure: it posts 103 and shows
     * delete_failed. Success posts the branch's own code, then 102, then the delete_success toast.
     * The default branch returns early, so an unrouted request code posts nothing and shows
     * nothing.
     */
    private final void handleDeleteResult(int what, Bundle data) {
        boolean result = false;
        Log.d("rk", "parseDeleteResult  requestCode=" + what);
        if (data != null) {
            String[] dArray = data.getStringArray("key_received_data");
            if (dArray[0].equals("200")) {
                if (JsonUtils.isValidJson(dArray[1])) {
                    try {
                        JSONObject retJson = new JSONObject(dArray[1]);
                        // getInt throws when code is missing or not a number, which lands in the
                        // catch below and counts as failure.
                        int code = retJson.getInt("code");
                        Log.d("rk", "parseDeleteResult  code=" + code);
                        switch (what) {
                        case 1308:
                            switch (code) {
                            case 1:
                            	Log.e("rk", " PicDelete success");
                                 // Posting instead of calling directly means the 175 forward runs
                                 // only after this method has finished and shown its toast.
                                 Message message2 = Message.obtain(null, 175);
                                 handler.sendMessage(message2);
                                result = true;
                                break;
                                
                            case 0:
                                Log.e("rk", " PicDelete failed");
                                result = false;
                                break;
                            }
                        	break;
                        case 1309:
                            switch (code) {
                            case 1:
                            	Log.e("rk", " PicCommentDelete success");
                                 Message message3 = Message.obtain(null, 174);
                                 handler.sendMessage(message3);
                                result = true;
                                break;
                                
                            case 0:
                                Log.e("rk", " PicCommentDelete failed");
                                result = false;
                                break;
                            }
                        	break;
                        	
                        case 503: //删除日志
                            switch (code) {
                            case 1:
                                // Uses the recordId stored by requestDelete. A value of -1 means
                                // there is no local row, so only the server-side delete took
                                // effect.
                                if (recordId != -1) {
                                    resolver.delete(TeacherDbContract.Diary.CONTENT_URI, "_id=?", 
                                            new String[] { String.valueOf(recordId) });
                                }
                              
                                // Code 112 is forwarded to clients, and then the shared 102 below
                                // is queued after it.
                                Message message = Message.obtain(null, 112);
                                handler.sendMessage(message);
                                result = true;
                                break;
                                
                            case 0:
                                result = false;
                                break;
                            }
                            
                        break;
                        case 408:
                            switch (code) {
                            case 1:
                                Message message = Message.obtain(null, 115);
                                handler.sendMessage(message);
                                result = true;
                                break;
                                
                            case 0:
                                result = false;
                                break;
                            }
                            break;
                            
                        case 406: //删除课件
                            switch (code) {
                            case 1:
                            // Both 1 and 115 count as success for a courseware delete; codes 0 and
                            // 102 and any unlisted code leave result false.
                            case 115:
                                result = true;
                                // With a uuid, the local rows and their folder are removed.
                                // Without one, rows are deleted by serverId instead and no files
                                // are touched.
                                if (uuid != null &&
                                        uuid.length() > 0) {
                                    // The newest row for this uuid is read before the delete
                                    // because its teacherId picks the storage directory. Once the
                                    // row is gone, the directory could no longer be located. If no
                                    // row exists, teacherId stays null and is passed on as null.
                                    Cursor cursor = resolver.query(
                        		        TeacherDbContract.Courseware.CONTENT_URI, 
                        		        TeacherDbContract.Courseware.DEFAULT_PROJECTION,
                        		        "c_uuid=?", 
                        		        new String[] {uuid}, 
                        		        "c_create_time DESC");
                                    String teacherId = null;
                                    Courseware coursewareObJ = null;
                                    if (cursor != null) {
                                        if (cursor.moveToNext()) {
                                            coursewareObJ = Courseware.fromCursor(cursor);
                                            if (coursewareObJ != null) {
                                                teacherId = coursewareObJ.teacherId;
                                            }
                                        }
                                        cursor.close();
                                    }

                                    resolver.delete(TeacherDbContract.Courseware.CONTENT_URI, 
                                            "c_uuid=?", new String[] {
                                                String.valueOf(uuid)
                                            });

                                    // The folder is deleted only when its resolved path lies
                                    // strictly inside the storage base. A uuid that resolves
                                    // outside the base, or to the base itself, is skipped.
                                    File coursewareDir = new File(JsonUtils.
                                            getStorageDir(this, teacherId, 3), uuid);
                                    File storageBase = new File(JsonUtils.
                                            getStorageDir(this, teacherId, 3), "");
                                    if (isInsideDir(storageBase, coursewareDir)
                                            && coursewareDir.exists()) {
                                        JsonUtils.deleteDirectory(coursewareDir);
                                    }
                                } else if (serverId != null && serverId.length() > 0) {
                                    resolver.delete(TeacherDbContract.Courseware.CONTENT_URI, "c_server_id=?",
                                            new String[] {
                                        String.valueOf(serverId)
                                    });
                                    
                                }
                                // The handler adds the static uuid and serverId to 129 before
                                // forwarding it.
                                Message message = Message.obtain(null, 129);
                                handler.sendMessage(message);
                                break;
                                
                            case 0:
                            case 102:
                                result = false;
                                break;
                            }
                            break;
                        case 703:
                            switch (code) {
                            case 1:
                            	// 128 is queued first, followed by the shared 102 once the outcome
                            	// block below runs.
                            	Message message = Message.obtain(null, 128);
                                handler.sendMessage(message);
                            	result = true;
                                break;
                                
                            case 0:
                                result = false;
                                break;
                            }
                            break;
                            
                        case 1201:
                            switch (code) {
                            case 1:
                                Message message = Message.obtain(null, 131);
                                handler.sendMessage(message);
                            	result = true;
                                break;
                                
                            case 0:
                                result = false;
                                break;
                            }
                            break;

                        default:
                            return;
                        }
                       
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse delete: " + e.getMessage());
                        result = false;
                    }
                }
            }
        }

        if (result) {
      	        Log.e("rk", " delete success");
                Message message = Message.obtain(null, 102);
                handler.sendMessage(message);
                Toast.makeText(this, R.string.delete_success, 
                        Toast.LENGTH_SHORT).show();
         	} else {
         	    Log.e("rk", " delete failed");
         	    Message message = Message.obtain(null, 103);
         	    handler.sendMessage(message);
         	    Toast.makeText(this, R.string.delete_failed, 
         	            Toast.LENGTH_SHORT).show();
         	}
    }
    
    /**
     * Parses favorite replies for 407 and 408. On code 1 either one posts 115. Any other code, a
     * non-200 status or bad JSON posts nothing and shows no toast, apart from the log line written
     * on a parse error.
     */
    private final void handleFavoriteResult(int what, Bundle data) {
        if (data != null) {
            String[] dArray = data.getStringArray("key_received_data");
            if (dArray[0].equals("200")) {
                if (JsonUtils.isValidJson(dArray[1])) {
                    try {
                        JSONObject retJson = new JSONObject(dArray[1]);
                        int code = retJson.getInt("code");
                        switch (what) {

                        case 407:
                            switch (code) {
                            case 1:
                                Message message = Message.obtain(null, 115);
                                handler.sendMessage(message);
                                break;
                            }
                            break;
                            
                        case 408:
                            switch (code) {
                            case 1:
                                Message message = Message.obtain(null, 115);
                                handler.sendMessage(message);
                                break;
                            }
                            break;
                            
                        default:
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse FavoriteCourseware: " + e.getMessage());
                    }
                }
            }
        }
    }
	
	/**
	 * Join-class reply. Code 1 posts 116, then 102, then a success toast. Codes 116 (already
	 * joined) and 0 toast their own text. Every failure, including an unlisted code or bad JSON,
	 * posts 103.
	 */
	public void onJoinClassResult(Bundle data) {
        boolean result = false;
        if (data != null) {
            String[] dArray = data.getStringArray("key_received_data");
            if (dArray[0].equals("200")) {
                if (JsonUtils.isValidJson(dArray[1])) {
                    try {
                        JSONObject retJson = new JSONObject(dArray[1]);
                        int code = retJson.getInt("code");
                        switch (code) {
                            case 1:
                                result = true;
                                break;
                            case 116: // 班级已加入
                                Toast.makeText(this, R.string.alread_joined, 
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 0: // 加入班级失败
                                Toast.makeText(this, R.string.join_class_failed, 
                                        Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse class detail: " + e.getMessage());
                    }
                }
            }
        }

        if (result) {
            Message message = Message.obtain(null, 116);
            handler.sendMessage(message);

             message = Message.obtain(null, 102);
            handler.sendMessage(message);
            Toast.makeText(this, R.string.join_class_success, Toast.LENGTH_SHORT).show();
        } else {
            Message message = Message.obtain(null, 103);
            handler.sendMessage(message);
        }
    }
	
	/**
	 * Class update: only code 1 succeeds, posting 116 and then 102. Every other outcome posts 103
	 * and toasts update_failed.
	 */
	public void onClassUpdateResult(Bundle data) {
        boolean result = false;
        if (data != null) {
            String[] dArray = data.getStringArray("key_received_data");
            if (dArray[0].equals("200")) {
                if (JsonUtils.isValidJson(dArray[1])) {
                    try {
                        JSONObject retJson = new JSONObject(dArray[1]);
                        int code = retJson.getInt("code");
                        switch (code) {
                            case 1:
                                result = true;
                                break;
                            
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse class update: " + e.getMessage());
                    }
                }
            }
        }

        if (result) {
            Message message = Message.obtain(null, 116);
            handler.sendMessage(message);

             message = Message.obtain(null, 102);
            handler.sendMessage(message);
            Toast.makeText(this, R.string.update_success, Toast.LENGTH_SHORT).show();
        } else {
            Message message = Message.obtain(null, 103);
            handler.sendMessage(message);
            Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show();
        }
    }
	
	/**
	 * Same flow as onClassUpdateResult, with the delete texts in place of the update texts.
	 */
	public void onClassDeleteResult(Bundle data) {
        boolean result = false;
        if (data != null) {
            String[] dArray = data.getStringArray("key_received_data");
            if (dArray[0].equals("200")) {
                if (JsonUtils.isValidJson(dArray[1])) {
                    try {
                        JSONObject retJson = new JSONObject(dArray[1]);
                        int code = retJson.getInt("code");
                        switch (code) {
                            case 1:
                                result = true;
                                break;
                            
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse class delete: " + e.getMessage());
                    }
                }
            }
        }

        if (result) {
            Message message = Message.obtain(null, 116);
            handler.sendMessage(message);

             message = Message.obtain(null, 102);
            handler.sendMessage(message);
            Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
        } else {
            Message message = Message.obtain(null, 103);
            handler.sendMessage(message);
            Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
        }
    }
	
	
	/**
	 * On code 1 the whole reply body is parsed into a UserAccount, and the user row whose
	 * u_user_id matches its userId is updated. Other codes, bad JSON and non-200 replies post 103
	 * with update_failed.
	 */
	private final void onUserUpdateResult(Bundle data) {
        boolean result = false;
        if (data != null) {
            String[] dArray = data.getStringArray("key_received_data");
            if (dArray[0].equals("200")) {
                if (JsonUtils.isValidJson(dArray[1])) {
                    try {
                        JSONObject retJson = new JSONObject(dArray[1]);
                        int code = retJson.getInt("code");
                        switch (code) {
                            case 1:
                                result = true;
                                UserAccount userInfo = UserAccount.fromJsonFull(retJson);
                                ContentValues values = new ContentValues();
                                values.put("u_nick_name", userInfo.nickname);
                                values.put("u_gender", userInfo.gender);
                                values.put("u_born_in", userInfo.born);
                                values.put("u_email", userInfo.mailAddress);
                                // Province, city and district are written only when present and
                                // not the literal text "null"; otherwise the stored columns stay
                                // unchanged. Nickname, gender, birth and email are always written.
                                if (userInfo.province != null && !userInfo.province.equals("null")) {
                                    values.put("u_province", userInfo.province);
                                }
                                if (userInfo.city != null && !userInfo.city.equals("null")) {
                                    values.put("u_city", userInfo.city);
                                }
                                if (userInfo.district != null && !userInfo.district.equals("null")) {
                                    values.put("u_district", userInfo.district);
                                }
                                getContentResolver().update(
                                        TeacherDbContract.User.CONTENT_URI, values, "u_user_id=?", 
                                        new String[] {userInfo.userId});
                                break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse update: " + e.getMessage());
                        result = false;
                    }
                }
            }
        }

        if (result) {
            Message message = Message.obtain(null, 102);
            handler.sendMessage(message);
            Toast.makeText(this, R.string.update_success, Toast.LENGTH_SHORT).show();
        } else {
            Message message = Message.obtain(null, 103);
            handler.sendMessage(message);
            Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gift card activation. Each known code shows its own toast, and only code 1 posts 102. Every
     * other outcome posts 103, and an unlisted code or a bad reply shows no toast.
     */
    private final void onGiftCardResult(Bundle data) {
        boolean result = false;
        if (data != null) {
            String[] dArray = data.getStringArray("key_received_data");
            if (dArray[0].equals("200")) {
                if (JsonUtils.isValidJson(dArray[1])) {
                    try {
                        JSONObject retJson = new JSONObject(dArray[1]);
                        int code = retJson.getInt("code");
                        switch (code) {
                            case 1:
                                result = true;
                                Toast.makeText(this, R.string.activate_sucess, 
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 117: // 礼品卡不存在
                                Toast.makeText(this, R.string.gift_card_not_exist, 
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 118: // 礼品卡已经激活
                                Toast.makeText(this, R.string.gift_card_activated, 
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 119: // 已经拥有本商品
                                Toast.makeText(this, R.string.gift_card_has_available, 
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 120: // 激活失败密码有误
                                Toast.makeText(this, R.string.gift_card_invalid_password, 
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 0: // 激活失败
                                Toast.makeText(this, R.string.activate_failed, 
                                        Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse activate gift card: " + e.getMessage());
                    }
                }
            }
        }

        if (result) {
            Message message = Message.obtain(null, 102);
            handler.sendMessage(message);
        } else {
            Message message = Message.obtain(null, 103);
            handler.sendMessage(message);
        }
        
    }


    /**
     * Deleting a child: success posts 169 and toasts delete_success. Failure only toasts, with no
     * 103 sent to clients.
     */
    public void onDeleteChildResult(Bundle data) {
        boolean result = false;
        if (data != null) {
            String[] dArray = data.getStringArray("key_received_data");
            if (dArray[0].equals("200")) {
                if (JsonUtils.isValidJson(dArray[1])) {
                    try {
                        JSONObject retJson = new JSONObject(dArray[1]);
                        int code = retJson.getInt("code");
                        switch (code) {
                            case 1:
                                result = true;
                                
                                break;
                            case 0: // 删除学生失败
                                break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse delete child: " + e.getMessage());
                    }
                }
            }
        }

        if (result) {
            Message message = Message.obtain(null, 169);
            handler.sendMessage(message);
            Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
        }
    }
    

    /**
     * Verification: success posts 172 and toasts verify_success. Failure only toasts verify_failed
     * and posts nothing.
     */
    public void onVerifyResult(Bundle data) {
        boolean result = false;
        if (data != null) {
            String[] dArray = data.getStringArray("key_received_data");
            if (dArray[0].equals("200")) {
                if (JsonUtils.isValidJson(dArray[1])) {
                    try {
                        JSONObject retJson = new JSONObject(dArray[1]);
                        int code = retJson.getInt("code");
                        switch (code) {
                        case 1:
                            result = true;
                            break;
                        case 0: 
                            break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse delete child: " + e.getMessage());
                    }
                }
            }
        }

        if (result) {
            Message message = Message.obtain(null, 172);
            handler.sendMessage(message);
            Toast.makeText(this, R.string.verify_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.verify_failed, Toast.LENGTH_SHORT).show();
        }
    }
    
    
    /**
     * key_flag is read from the same reply bundle as the received data. On success it adds a 116
     * after the 171; on failure only a toast is shown.
     */
    public void onChildDeleteResult(Bundle data) {
        boolean flag = false;
        boolean result = false;
        if (data != null) {
            flag = data.getBoolean("key_flag");
            String[] dArray = data.getStringArray("key_received_data");
            if (dArray[0].equals("200")) {
                if (JsonUtils.isValidJson(dArray[1])) {
                    try {
                        JSONObject retJson = new JSONObject(dArray[1]);
                        int code = retJson.getInt("code");
                        switch (code) {
                        case 1:
                            result = true;
                            break;
                        case 0: // 删除学生失败
                            break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse delete child: " + e.getMessage());
                    }
                }
            }
        }

        if (result) {
            Message message = Message.obtain(null, 171);
            handler.sendMessage(message);
            if (flag) {
                Message message2 = Message.obtain(null, 116);
                handler.sendMessage(message2);
            }
        } else {
            Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
        }
    }
    
    
    private final void onAvatarResult(Bundle data) {
        boolean result = false;
        if (data != null) {
            String[] dArray = data.getStringArray("key_received_data");
            if (dArray[0].equals("200")) {
                if (JsonUtils.isValidJson(dArray[1])) {
                    try {
                        JSONObject retJson = new JSONObject(dArray[1]);
                        int code = retJson.getInt("code");
                        switch (code) {
                            case 1:
                                result = true;
                                break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse avatar: " + e.getMessage());
                    }
                }
            }
        }

        if (result) {
            Message message = Message.obtain(null, 116);
            handler.sendMessage(message);

            message = Message.obtain(null, 102);
            handler.sendMessage(message);
            Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
        } else {
            Message message = Message.obtain(null, 103);
            handler.sendMessage(message);
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reading-log sync: only code 1 succeeds. An optional localid in the body names the local
     * record to pass on. Failures are only logged, with no message sent to clients and no toast.
     */
    private final void onLogSyncResult(Bundle data) {
        boolean result = false;
        int localUid = 0;
        if (data != null) {
            String[] dArray = data.getStringArray("key_received_data");
            if (dArray[0].equals("200")) {
                if (JsonUtils.isValidJson(dArray[1])) {
                    try {
                        JSONObject retJson = new JSONObject(dArray[1]);
                        int code = retJson.getInt("code");
                        switch (code) {
                            case 1:
                                result = true;
                                // A missing localid is ignored and leaves localUid at 0, which
                                // skips the UsageRecordThread below.
                                try {
                                    localUid = retJson.getInt("localid");
                                } catch (JSONException e) {}
                                break;
                        }
                        
                    } catch (JSONException e) {}
                   
                }
            }
        }

        if (result) {
            Log.e("rk", "同步阅读日志成功");

            if (localUid != 0) {
                new UsageRecordThread(this, localUid).
                    run();
            }
        } else {
            Log.e("rk", "同步阅读日志失败");
        }
    }

    /**
     * Slide sync: success needs code 1 and a slide object. The server's fields are written to the
     * courseware row whose c_uuid is the static uuid from the last syncData, and c_check_time is
     * stamped with the current time. Success posts 102 and then 130.
     */
    private final void onSlideSyncResult(Bundle data) {
        boolean result = false;
        if (data != null) {
            String[] dArray = data.getStringArray("key_received_data");
            if (dArray[0].equals("200")) {
                if (JsonUtils.isValidJson(dArray[1])) {
                    try {
                        JSONObject retJson = new JSONObject(dArray[1]);
                        int code = retJson.getInt("code");
                        switch (code) {
                            case 1:
                                if (retJson.has("slide")) {
                                    result = true;
                                    Courseware slide = Courseware.fromJson(
                                            retJson.getJSONObject("slide"));
                                    if (slide != null) {
                                        ContentValues values = new ContentValues();
                                        values.put("c_server_id", slide.courseId);
                                        values.put("c_category", slide.toTopCategoriesJson());
                                        values.put("c_second_category", slide.toSecondCategoriesJson());
                                        values.put("c_cover", slide.cover);
                                        values.put("c_sync_time", Long.valueOf(slide.syncTime));
                                        values.put("c_size", Long.valueOf(slide.size));
                                        values.put("c_url", slide.storePath);
                                        values.put("c_md5", slide.md5);
                                        values.put("c_collected", Integer.valueOf(slide.collected));
                                        values.put("c_check_time", Long.valueOf(TimeUtils.currentTimeMillis()));
                                        resolver.update(TeacherDbContract.Courseware.CONTENT_URI, values, 
                                                "c_uuid=?", new String[] {uuid});
                                    }
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse sync: " + e.getMessage());
                        result = false;
                    }
                   
                }
            }
        }

        if (result) {
            Message message = Message.obtain(null, 102);
            handler.sendMessage(message);
            Message message2 = Message.obtain(null, 130);
            handler.sendMessage(message2);
            Toast.makeText(this, R.string.sync_success, Toast.LENGTH_SHORT).show();
        } else {
            Message message = Message.obtain(null, 103);
            handler.sendMessage(message);
            Toast.makeText(this, R.string.sync_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Send reply: code 1 posts 102, and anything else, including unparsable JSON, posts 103. Each
     * outcome shows its own toast.
     */
    public void onSendResult(Bundle data) {
        boolean result = false;
        if (data != null) {
            String[] dArray = data.getStringArray("key_received_data");
            if (dArray[0].equals("200")) {
                if (JsonUtils.isValidJson(dArray[1])) {
                    try {
                        JSONObject retJson = new JSONObject(dArray[1]);
                        int code = retJson.getInt("code");
                        switch (code) {
                            case 1:
                                result = true;
                                break;
                        }
                    } catch (JSONException e) {
                        
                    }
                }
            }
        }

        if (result) {
            Message message = Message.obtain(null, 102);
            handler.sendMessage(message);
            Toast.makeText(this, R.string.send_success, Toast.LENGTH_SHORT).show();
        } else {
            Message message = Message.obtain(null, 103);
            handler.sendMessage(message);
            Toast.makeText(this, R.string.send_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Diary sync: on code 1 the body must carry teacherlogid and synctime, and a missing one
     * throws and counts as failure. On success the row at the static recordId gets the server id,
     * d_sync_status 1 and the server's sync time.
     */
    private final void handleSyncResult(Bundle data) {
        boolean result = false;
        if (data != null) {
            String[] dArray = data.getStringArray("key_received_data");
            if (dArray[0].equals("200")) {
                if (JsonUtils.isValidJson(dArray[1])) {
                    try {
                        JSONObject retJson = new JSONObject(dArray[1]);
                        int code = retJson.getInt("code");
                        switch (code) {
                            case 1:
                                String id = retJson.getString("teacherlogid");
                                long ts = retJson.getLong("synctime");
                                ContentValues values = new ContentValues();
                                values.put("d_server_id", id);
                                values.put("d_sync_status", Integer.valueOf(1));
                                values.put("d_sync_time", Long.valueOf(ts));
                                resolver.update(TeacherDbContract.Diary.CONTENT_URI, values, 
                                        "_id=?", new String[] {String.valueOf(recordId)});
                                result = true;
                                break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse sync: " + e.getMessage());
                        result = false;
                    }
                }
            }
        }

        if (result) {
            Message message = Message.obtain(null, 102);
            handler.sendMessage(message);
            Toast.makeText(this, R.string.sync_success, Toast.LENGTH_SHORT).show();
        } else {
            Message message = Message.obtain(null, 103);
            handler.sendMessage(message);
            Toast.makeText(this, R.string.sync_failed, Toast.LENGTH_SHORT).show();
        }
    }

    
    /**
     * The request ids are stored into the static fields first, so the 118 reply handlers can find
     * the record later. Types other than 6 and 3 only store the ids and do nothing else.
     */
    public void syncData(Bundle data) {
        Log.d("rk", "Messageservice syncData");
        recordId = data.getInt("key_id");
        serverId = data.getString("key_server_id");
        uuid = data.getString("key_uuid");
        messageType = data.getInt("key_type");
        String token = data.getString("key_auth_token");
        String uid = data.getString("key_author");
        int share = data.getInt("key_share");
        // Type 6 reads the diary row by recordId. Its title, content and creation time, together
        // with the server id and token, are posted as a 117 request. If the row is missing,
        // nothing is sent.
        if (messageType == 6) {
            Cursor cursor = resolver.query(TeacherDbContract.Diary.CONTENT_URI, 
                    TeacherDbContract.Diary.DEFAULT_PROJECTION, 
                    "_id = ?", 
                    new String[] {String.valueOf(recordId)}, 
                    null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    // Columns 1, 2 and 5 are read by position, so these reads depend on the order
                    // of TeacherDbContract.Diary.DEFAULT_PROJECTION.
                    String title = cursor.getString(1);
                    String content = cursor.getString(2);
                    long ts = cursor.getLong(5);
                    
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("token", token);
                    
                    params.put("id", serverId);
                    params.put("title", title);
                    params.put("content", content);
                    params.put("createtime", ts);

                    Message message = Message.obtain(null, 117);
                    // buildBundle turns params into the request bundle that startRequest reads
                    // when 117 is handled.
                    Bundle bundle = ((SyncRequest) null).buildBundle(params);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
                cursor.close();
            }
           
        } else if (messageType == 3) {
            Log.d("rk", "Messageservice syncData mUuid=" + uuid +"userId = "+uid);
            // Type 3 hands the courseware sync to SyncCoursewareTask, which is given the handler
            // to report back on. It is skipped when the uuid or the author id is missing.
            if (uuid != null && uid!= null) {
                SyncCoursewareTask task = new SyncCoursewareTask(this,
                        handler, share, uuid, uid, token);
                task.execute();
            }
        
        }
    }


    /**
     * Deletes an item by type. Diary and courseware items whose server id is "-1" exist only
     * locally, so they are removed at once and success is reported directly. Every other listed
     * case becomes a 117 request whose reply arrives as 118 and is routed by its request code.
     * Types not listed only store the ids.
     */
    public void requestDelete(Bundle data) {
        recordId = data.getInt("key_id");
        serverId = data.getString("key_server_id");
        uuid = data.getString("key_uuid");
        messageType = data.getInt("key_type");
        String token = data.getString("key_auth_token");

        if (messageType == 6) {
            // 未同步的日志直接在本地删除
            if (serverId.equals("-1")) {
                if (recordId != -1) {
                    resolver.delete(TeacherDbContract.Diary.CONTENT_URI, "_id=?", 
                            new String[] {String.valueOf(recordId)});
                }
                // 112 goes straight to clients rather than through the handler, and then 102 is
                // queued.
                dispatchToClients(112, null);
            
                Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
                Message message = Message.obtain(null, 102);
                handler.sendMessage(message);
            } else {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("token", token);
                
                params.put("id", serverId);

                Message message = Message.obtain(null, 117);
                Bundle bundle = ((DeleteRequest) null).buildBundle(params);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        } else if (messageType == 3) {
            // 未同步的课件直接在本地删除
            if (serverId.equals("-1")) {
                // Same local cleanup as the 406 reply path: read teacherId first, delete the rows,
                // then remove the uuid folder only when it lies inside the storage base.
                if (uuid != null &&
                        uuid.length() > 0) {
                    Cursor cursor = resolver.query(
        		        TeacherDbContract.Courseware.CONTENT_URI, 
        		        TeacherDbContract.Courseware.DEFAULT_PROJECTION,
        		        "c_uuid=?", 
        		        new String[] {uuid}, 
        		        "c_create_time DESC");
                    String teacherId = null;
                    Courseware coursewareObJ = null;
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            coursewareObJ = Courseware.fromCursor(cursor);
                            if (coursewareObJ != null) {
                                teacherId = coursewareObJ.teacherId;
                            }
                        }
                        cursor.close();
                    }

                    resolver.delete(TeacherDbContract.Courseware.CONTENT_URI, 
                            "c_uuid=?", new String[] {
                                String.valueOf(uuid)
                            });

                    File coursewareDir = new File(JsonUtils.
                            getStorageDir(this, teacherId, 3), uuid);
                    File storageBase = new File(JsonUtils.
                            getStorageDir(this, teacherId, 3), "");
                    Log.e("rk", "deleting: " + coursewareDir.getAbsolutePath());
                    if (isInsideDir(storageBase, coursewareDir)
                            && coursewareDir.exists()) {
                        JsonUtils.deleteDirectory(coursewareDir);
                    }
                }
                // The toast, 102 and 129 are sent whether or not a uuid was given. The handler
                // fills 129 with the static uuid and serverId.
                Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
                Message message = Message.obtain(null, 102);
                handler.sendMessage(message);
                

                Message message2 = Message.obtain(null, 129);
                handler.sendMessage(message2);
            } else {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("token", token);
                
                params.put("id", serverId);

                Message message = Message.obtain(null, 117);
                Bundle bundle = ((FavoriteAddRequest) null).buildBundle(params);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        
        } else if (messageType == 7) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            // Type 7 sends the server id under sid instead of id.
            params.put("sid", serverId);
            
            Message message = Message.obtain(null, 117);
            Bundle bundle = ((FavoriteRemoveRequest) null).create(params);
            message.setData(bundle);
            handler.sendMessage(message);
        
        } else if (messageType == 1) {
            // Types 1, 10 and 11 all build the same request from the token and id.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("id", serverId);
            
            Message message = Message.obtain(null, 117);
            Bundle bundle = ClassDeleteRequest.buildBundle(params);
            message.setData(bundle);
            handler.sendMessage(message);
        
        } else if (messageType == 9) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            
            // Type 9 sends the server id under reviewId.
            params.put("reviewId", serverId);
            
            Message message = Message.obtain(null, 117);
            Bundle bundle = ((ReviewDeleteRequest) null).buildBundle(params);
            message.setData(bundle);
            handler.sendMessage(message);
        
        } else if (messageType == 10) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("id", serverId);
            
            Message message = Message.obtain(null, 117);
            Bundle bundle = ClassDeleteRequest.buildBundle(params);
            message.setData(bundle);
            handler.sendMessage(message);
        
        } else if (messageType == 11) {
        	
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("id", serverId);
            
            Message message = Message.obtain(null, 117);
            Bundle bundle = ClassDeleteRequest.buildBundle(params);
            message.setData(bundle);
            handler.sendMessage(message);
        } else if (messageType == 13) {//删除照片
            // Types 13 and 12 send the server id under image_id or comment_id respectively.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("image_id", serverId);
            
            Message message = Message.obtain(null, 117);
            Bundle bundle = ImageDeleteRequest.buildBundle(params);
            message.setData(bundle);
            handler.sendMessage(message);
        
        } else if (messageType == 12) {//删除照片评论
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("comment_id", serverId);
            
            Message message = Message.obtain(null, 117);
            Bundle bundle = CommentDeleteRequest.buildBundle(params);
            message.setData(bundle);
            handler.sendMessage(message);
        
        }
    }

    /**
     * Start commands: 100 starts a StudyRecordUploadThread that reports to the handler, 101 stops
     * the service, and other values are ignored. START_STICKY lets the system restart the service
     * with a null intent, which the null check below handles.
     */
    @Override
    public int onStartCommand(Intent intent,  int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            int msg = intent.getIntExtra("key_message_type", -1);
            Log.e("rk", "MessageService -> onStartCommand -> action: " + msg);
            switch (msg) {
                case 100:
                    new StudyRecordUploadThread(this, handler).start();
                    break;
                case 101:
                    stopSelf();
                    break;
            }
        }
        return START_STICKY;
    }

    /**
     * Undoes onCreate: drops every client, cancels the tracked progress notifications and
     * unregisters the three receivers. interestedClients is left as it is.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("rk", "MessageService -> onDestroy");
        clients.clear();

        cancelAllNotifications();

        unregisterReceiver(storageMonitor);
        unregisterReceiver(networkMonitor);
        unregisterReceiver(packageMonitor);
    }

    /**
     * Clients bind to get this Messenger's binder. They then register with code 140, setting
     * replyTo to their own Messenger.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e("rk", "MessageService -> onBind");
        return messenger.getBinder();
    }

    /**
     * Sends a code to every client interested in it. Each send uses Message.obtain(message), a
     * fresh copy, because one Message instance cannot be delivered twice. A send that throws,
     * including when a name has no Messenger, drops that name from clients but leaves it in
     * interestedClients. extras may be null.
     */
    private final void dispatchToClients(int what, Bundle extras) {
        HashSet<String> clientSet = interestedClients.get(what);
        if (clientSet != null) {
            Message message = Message.obtain(null, what);
            message.setData(extras);

            for (String client : clientSet) {
                try {
                    Messenger receiver = clients.get(client);
                    receiver.send(Message.obtain(message));
                    Log.e("rk", "sending message " + what + " to " + client);
                } catch (Exception e) {
                    clients.remove(client);
                }
            }
        }
    }
    
    /**
     * Sends to one named client, and only if it registered interest in this code. The original
     * message is sent without copying because it goes out at most once.
     */
    private final void dispatchToClient(int what, String client, Bundle extras) {
        if (client != null) {
            HashSet<String> clientSet = interestedClients.get(what);
            if (clientSet != null) {
                Message message = Message.obtain(null, what);
                message.setData(extras);

                for (String receiver : clientSet) {
                    if (receiver.equals(client)) {
                        try {
                            Messenger tmp = clients.get(client);
                            tmp.send(message);
                            Log.e("rk", "sending message " + what + " to " + client);
                        } catch (Exception e) {
                            clients.remove(client);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the target's canonical path lies strictly below the base. For base
     * /a/b the prefix is /a/b/, so /a/b/c passes, while /a/b itself and /a/bc fail. Symlinks and
     * .. segments are resolved first, and an IOException returns false.
     */
    private static boolean isInsideDir(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator)
                    ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix) && targetPath.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps the first id stored for a key. Since the ids are URL hashCodes, repeated progress
     * updates leave the entry unchanged.
     */
    private final void putNotificationId(String key, int id) {
        if (!notificationIds.containsKey(key)) {
            notificationIds.put(key, id);
        }
    }

    private final void removeNotificationId(String key) {
        if (notificationIds.containsKey(key)) {
            notificationIds.remove(key);
        }
    }

    /**
     * Cancels every progress notification held in notificationIds, then empties the map so the
     * same ids are not cancelled twice.
     */
    private final void cancelAllNotifications() {
        if (notificationIds != null) {
            Iterator<Map.Entry<String, Integer>> ite = notificationIds.entrySet().iterator();
            Map.Entry<String, Integer> entry;
            Integer value;
            while (ite.hasNext()) {
                entry = ite.next();
                value = entry.getValue();
                notificationManager.cancel(value);
            }
            notificationIds.clear();
        }
    }

    /**
     * p is a percentage: setProgress(100, p) fills the bar, so p of 45 draws 45 out of 100, and
     * the same value fills percentageText. Sound is cleared because the shared builder may still
     * hold the completion sound.
     */
    private final void showDownloadProgress(int notificationId, 
            String name, int p) {
        notificationBuilder.setContentTitle(String.format(downloadingText, name))
            .setContentText(String.format(percentageText, p))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(100, p, false)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setSound(null)
            .setAutoCancel(false);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
    
    /**
     * Progress set to 0,0 hides the bar left over from the progress updates. The ding sound plays
     * unless key_play_download_prompt is false; it defaults to true.
     */
    private final void showDownloadComplete(String title) {
        notificationBuilder.setContentTitle(downloadCompletedText)
            .setContentText(String.format(downloadCompleteText, title))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setProgress(0, 0, false)
            .setContentIntent(contentIntent)
            .setOngoing(false)
            .setAutoCancel(true);

        if (prefs.getBoolean("key_play_download_prompt", true)) {
            notificationBuilder.setSound(Uri.parse("android.resource://com.melvera.redkangaroo.teacher/raw/ding"), 
                AudioManager.STREAM_MUSIC);
        }
        
        // Post-increment gives each completion its own id, so earlier completion notifications
        // stay visible instead of being replaced.
        notificationManager.notify(notificationId++, notificationBuilder.build());
    }

    private final void showDownloadFailed(String title) {
        notificationBuilder.setContentTitle(downloadFailureText)
            .setContentText(String.format(downloadFailedText, title))
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setProgress(0, 0, false)
            .setContentIntent(contentIntent)
            .setOngoing(false)
            .setSound(null)
            .setAutoCancel(true);
        // Shares the counter with completions, so failure and completion entries never replace
        // each other.
        notificationManager.notify(notificationId++, notificationBuilder.build());
    }
}
