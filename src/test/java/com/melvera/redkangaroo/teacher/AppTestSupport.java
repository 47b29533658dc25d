package com.melvera.redkangaroo.teacher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melvera.redkangaroo.teacher.db.TaskCache;
import com.melvera.redkangaroo.teacher.db.TeacherDatabaseHelper;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.download.DownloadManager;
import com.melvera.redkangaroo.teacher.messaging.MessageServiceClient;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.service.MessageService;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Shared by the jobs' tests: the stand-in server, reached through the proxy setting, and a signed-in teacher. */
public final class AppTestSupport {
    private static StandInServer server;

    private AppTestSupport() {
    }

    /** Starts the stand-in server once and points every host the app names at it. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** Calls the stand-in server directly, as a test's own fixture, and returns its JSON reply. */
    public static JSONObject call(String path) throws Exception {
        server();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://appserver.example:8080" + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers a teacher and stores the login the way LoginActivity does after a 101 reply. */
    public static UserAccount signIn(String name) throws Exception {
        UserAccount user = UserAccount.fromJsonFull(call("/redroo/user/register.json?type=1&name=" + name
                + "&password=secret&mailaddress=" + name + "@example.com"));
        ContentValues values = new ContentValues();
        values.put("u_user_id", user.userId);
        values.put("u_token", user.token);
        values.put("u_token_valid", 1);
        values.put("u_password", UserAccount.hashPassword("secret"));
        values.put("u_name", user.userName);
        values.put("u_type", 0);
        RedKangaroo app = RedKangaroo.getInstance();
        app.getContentResolver().insert(TeacherDbContract.User.CONTENT_URI, values);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_default_user_id", user.userId)
                .putString("key_user_token", user.token).commit();
        app.setCurrentUser(user);
        for (int type : new int[] {3, 4, 5, 8}) {
            JsonUtils.ensureDirectory(JsonUtils.getStorageDir(app, type));
        }
        return user;
    }

    /** Lets the app's bindService calls reach a MessageService, as the system would, and returns it. */
    public static MessageService bindMessageService() {
        Application app = RuntimeEnvironment.getApplication();
        // singletons left by an earlier test would hand this service's work to that test's service
        ReflectionHelpers.setStaticField(MessageServiceClient.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class);
        // the service binds to itself in onCreate, so the binder answers before onCreate has run
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class), new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return service.get().onBind(null).queryLocalInterface(descriptor);
            }
        });
        service.create();
        return service.get();
    }

    /** Clears what the app keeps in static fields, so that no test sees an earlier test's database, service or crash handler. */
    public static void reset() {
        for (Class<?> type : new Class<?>[] {MessageServiceClient.class, DownloadManager.class, TaskCache.class, TeacherDatabaseHelper.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Idles the main looper until done holds or about 10 s pass. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
