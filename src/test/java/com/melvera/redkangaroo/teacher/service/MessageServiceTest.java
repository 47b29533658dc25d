/*
 * Talks to MessageService as screens do: it binds the service, registers a main-looper Handler for
 * two message codes, and sends Messages to the binder returned by onBind. The main looper is idled
 * after each send so the service's work and any replies run. The tests cover three cases: a
 * duplicate in-flight request dropped, the status reported with no network, and downloads paused
 * by a media eject or by losing the network. tearDown releases the client and destroys the
 * download manager, so no state leaks into the next test.
 */
package com.melvera.redkangaroo.teacher.service;

import static com.melvera.redkangaroo.teacher.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.melvera.redkangaroo.teacher.AppTestSupport;
import com.melvera.redkangaroo.teacher.RegisterRequest;
import com.melvera.redkangaroo.teacher.api.Requests;
import com.melvera.redkangaroo.teacher.download.DownloadManager;
import com.melvera.redkangaroo.teacher.messaging.MessageServiceClient;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screens' use of the service: register for replies (140), send requests (117), read replies (118). */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds copies, because the looper recycles a Message after handleMessage returns.
     */
    private final List<Message> replies = new ArrayList<>();
    /**
     * start sets this, and send needs it, so start must run before any request.
     */
    private MessageService service;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
    }

    @After
    public void tearDown() {
        AppTestSupport.reset();
        MessageServiceClient.getInstance(app).release();
        DownloadManager.getInstance(app).destroy();
    }

    @Test
    public void aRequestComesBackAs118AndADuplicateInFlightIsDropped() throws Exception {
        start();
        // The nanoTime suffix keeps the name unique on each run.
        String name = "ann" + System.nanoTime();
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", 1);
        params.put("name", name);
        params.put("password", "secret");
        params.put("mailaddress", name + "@example.com");
        Bundle register = RegisterRequest.buildRequest(params);
        request(register);
        waitFor(() -> MessageServiceClient.getInstance(app).hasPendingRequests());
        // The same bundle goes out again while the first is still pending.
        request(register);
        waitFor(() -> !replies.isEmpty());
        // The wait and idle give a late second reply time to arrive, so a size of 1 shows it was
        // dropped.
        Thread.sleep(1500);
        idle();
        assertEquals(1, replies.size());
        Bundle reply = replies.get(0).getData();
        assertEquals(118, replies.get(0).what);
        assertEquals(100, reply.getInt("key_request_code"));
        String[] received = reply.getStringArray("key_received_data");
        assertEquals("200", received[0]);
        // received[1] is the JSON body, whose user.name must be the unique name sent.
        assertEquals(name, new JSONObject(received[1]).getJSONObject("user").getString("name"));
    }

    @Test
    public void withNoNetworkTheReplyIsStatus100() throws Exception {
        start();
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        request(Requests.CategoryDetailRequest.buildRequest(true, new HashMap<String, Object>()));
        waitFor(() -> !replies.isEmpty());
        Bundle reply = replies.get(0).getData();
        assertEquals(601, reply.getInt("key_request_code"));
        assertTrue(reply.getBoolean("key_auto_load"));
        // The first element is "100" rather than an HTTP status, since no server was reached.
        assertEquals("100", reply.getStringArray("key_received_data")[0]);
    }

    @Test
    public void storageAndNetworkMonitorsPauseAllDownloads() throws Exception {
        AppTestSupport.signIn("dan" + System.nanoTime());
        // try-with-resources closes the socket once both checks are done.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Never answers, so a download stays in progress until it is paused.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            start();
            DownloadManager downloads = DownloadManager.getInstance(app);
            download(downloads, "a");
            // A media eject broadcast for the sdcard should pause download "a".
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
            idle();
            assertFalse(downloads.hasPendingDownloads());

            // Download "b" only starts after "a" is paused, so each monitor is tested alone.
            download(downloads, "b");
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            // This broadcast reports the network change made just above.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            assertFalse(downloads.hasPendingDownloads());
        }
    }

    private void download(DownloadManager downloads, String name) throws Exception {
        String url = "http://downloads.example/" + name + ".zip";
        // The true return shows the manager accepted the download. The md5 is never checked, since
        // the download never finishes.
        assertTrue(downloads.addDownload("", 0, name, 3, name + ".zip", url, 100, "0123"));
        // 155: the download has started
        waitFor(() -> replies.stream().anyMatch(m -> m.what == 155 && url.equals(m.getData().getString("key_url"))));
        assertTrue(downloads.hasPendingDownloads());
    }

    /** Starts the service as screens find it and registers this test as a client for 118 and 155. */
    private void start() throws Exception {
        service = AppTestSupport.bindMessageService();
        Bundle data = new Bundle();
        data.putString("key_class_name", "test");
        // The service is asked for 118 and 155 only, the codes these tests wait on.
        data.putIntArray("key_interested_message", new int[] {118, 155});
        Message register = Message.obtain(null, 140);
        register.setData(data);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message before the recycle described above.
                replies.add(Message.obtain(msg));
            }
        });
        send(register);
    }

    private void request(Bundle data) throws Exception {
        Message msg = Message.obtain(null, 117);
        msg.setData(data);
        send(msg);
    }

    private void send(Message msg) throws Exception {
        // The message goes through the binder from onBind, then the main looper is idled so the
        // service handles it and posts any reply.
        new Messenger(service.onBind(null)).send(msg);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
