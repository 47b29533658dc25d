package com.melvera.redkangaroo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.activity.EntryActivity;
import com.melvera.redkangaroo.teacher.activity.SplashActivity;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.service.MessageService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The app's host under Robolectric, and the start command (mvn -B test -Dtest=AppHostTest): it boots
 * the manifest's launcher under the real application with the stand-in server, runs the main
 * looper, starts the service and each activity the app starts, hands results back, and prints each
 * screen it reaches with its visible text. As a test it is job A1.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHostTest {
    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final MessageService service = AppTestSupport.bindMessageService();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<Activity> openers = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** Any screen's shadow lists every activity the app starts. */
    private Activity first;

    public AppHostTest() throws Exception {
        AppTestSupport.server();
    }

    @Test
    public void firstStartReachesTheEntryScreen() throws Exception {
        launch();
        assertEquals(EntryActivity.class, run(() -> !(top() instanceof SplashActivity)).getClass());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("key_database_inited", false));
        assertEquals(AppTestSupport.call("/redroofiles/home").toString(), prefs.getString("key_home", null));
        Cursor provinces = app.getContentResolver().query(TeacherDbContract.Province.CONTENT_URI, null, null, null, null);
        assertTrue(provinces.getCount() > 0);
        provinces.close();
    }

    /** Starts the manifest's launcher activity, as a tap on the app's icon does. */
    public Activity launch() throws Exception {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity the intent names, as the system would, and prints it. */
    public <T extends Activity> T start(Intent intent) throws Exception {
        return start(intent, null, -1);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T start(Intent intent, Activity opener, int requestCode) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        if (first == null) {
            first = screen.get();
        }
        screens.add(screen);
        openers.add(opener);
        requestCodes.add(requestCode);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        texts(screen.get().getWindow().getDecorView(), texts);
        System.out.println("== " + type.getSimpleName() + ": " + String.join(" | ", texts));
        return screen.get();
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The screen on top: the last one started that is still open. */
    public Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /**
     * Runs the main looper, starts what the app starts, hands each finished screen's result to its
     * opener and closes it, until done holds or about 10 s pass. Returns the screen on top.
     */
    public Activity run(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                service.onStartCommand(started, 0, 1);
            }
            for (int s = screens.size() - 1; s >= 0; s--) {
                Activity screen = screens.get(s).get();
                if (screen.isFinishing()) {
                    if (requestCodes.get(s) >= 0) {
                        shadowOf(openers.get(s)).callOnActivityResult(requestCodes.get(s),
                                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                    }
                    screens.remove(s).pause().stop().destroy();
                    openers.remove(s);
                    requestCodes.remove(s);
                }
            }
            List<IntentForResult> next = new ArrayList<>();
            for (IntentForResult started; (started = shadowOf(first).getNextStartedActivityForResult()) != null; ) {
                next.add(0, started);
            }
            Activity opener = top();
            for (IntentForResult started : next) {
                start(started.intent, opener, started.requestCode);
            }
        }
        return top();
    }
}
