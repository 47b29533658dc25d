package com.melvera.redkangaroo.teacher.crash;

import com.melvera.redkangaroo.teacher.AppTestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.activity.TraceFileActivity;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    @Test
    public void uncaughtExceptionIsWrittenToTheTraceDirectory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JsonUtils.deleteDirectory(JsonUtils.getTraceDirectory(app));
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        CrashHandler.getInstance().init(app);
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("lesson plan lost", new RuntimeException("disk gone"));
            });
            crashing.start();
            crashing.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        File[] logs = JsonUtils.getTraceDirectory(app).listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log.contains("IllegalStateException: lesson plan lost"));
        assertTrue(log.contains("disk gone"));
        assertTrue(log.contains("versionName=1.0"));

        ExpandableListAdapter listed = ((ExpandableListView) Robolectric.buildActivity(TraceFileActivity.class).setup().get()
                .findViewById(R.id.trace_file_list)).getExpandableListAdapter();
        for (int i = 0; i < 50 && listed.getGroupCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, listed.getGroupCount());
        assertTrue(((String) listed.getGroup(0)).matches("trace_\\d{8}_\\d{6}\\.log"));
    }
}
