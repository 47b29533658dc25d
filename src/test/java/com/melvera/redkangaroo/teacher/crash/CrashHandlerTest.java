package com.melvera.redkangaroo.teacher.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandlerTest {
    @Test
    public void uncaughtExceptionIsWrittenToTheTraceDirectory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
        // the folder TraceFileActivity lists
        File[] logs = JsonUtils.getTraceDirectory(app).listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("trace_\\d{8}_\\d{6}\\.log"));
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log.contains("IllegalStateException: lesson plan lost"));
        assertTrue(log.contains("disk gone"));
        assertTrue(log.contains("versionName=1.0"));
    }
}
