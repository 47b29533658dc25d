/*
 * Drives DownloadManager against the stub server from AppTestSupport.server, with a fake bound
 * service that records the what code of every message the manager sends it. setUp clears any
 * leftover row for the test URL and the cached manager instance. It then binds the fake service
 * and loads the exact bytes the server serves for that URL. One test resumes a paused partial file
 * and checks the bytes and the final row. The other gives a wrong md5 and checks that the row and
 * file are gone. tearDown destroys the manager so the next test starts unbound.
 */
package com.melvera.redkangaroo.teacher.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.melvera.redkangaroo.teacher.AppTestSupport;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * The URL is also the key in the catalogue's files object, and NAME is its last path segment.
     */
    private static final String URL = "/slides/c0ffee0000000000000000000000c010.zip";
    private static final String NAME = "c0ffee0000000000000000000000c010.zip";
    private Application app;
    private byte[] served;
    /**
     * The fake service's handler runs on the main looper, so codes only land here when that looper
     * runs.
     */
    private final List<Integer> ends = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the manager sees the user id as soon as it reads
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_default_user_id", "7").commit();
        // Tests write and check files in this same directory, using the same argument 3.
        JsonUtils.ensureDirectory(JsonUtils.getStorageDir(app, 3));
        // the database can outlive an earlier test that downloaded the same file
        app.getContentResolver().delete(TeacherDbContract.Download.CONTENT_URI, "dl_url=?", new String[]{URL});
        // a manager left by an earlier test would still be bound to that test's service
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        // Robolectric hands this binder to any bindService call for the MessageService component,
        // so the manager talks to the recording handler instead of the real service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, "MessageService"),
                new Messenger(new Handler(Looper.getMainLooper(), m -> ends.add(m.what))).getBinder());
        // Runs main-looper work queued so far, before the test begins.
        shadowOf(Looper.getMainLooper()).idle();
        // served is the base64-decoded body stored under URL in the catalogue file, read relative
        // to the working directory.
        served = Base64.getDecoder().decode(new JSONObject(new String(Files.readAllBytes(
                Path.of("stubs/server/catalogue.json")), "UTF-8")).getJSONObject("files").getString(URL));
    }

    @After
    public void tearDown() {
        AppTestSupport.reset();
        DownloadManager.getInstance(app).destroy();
    }

    private static String md5(byte[] data) throws Exception {
        // Signum 1 makes the digest a positive number. %032x pads to 32 hex digits, so a digest
        // starting with byte 0x0a still prints as "0a…".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** Waits for the message the manager sends the service when a download ends: 157 done, 159 failed. */
    private int waitForEnd() throws Exception {
        AppTestSupport.waitFor(() -> ends.contains(157) || ends.contains(159));
        // 157 wins if both codes arrived. The result is -1 only if waitFor returns with neither.
        return ends.contains(157) ? 157 : ends.contains(159) ? 159 : -1;
    }

    /**
     * The selection must contain exactly one ?, because URL is always its only argument.
     */
    private int rows(String selection) {
        Cursor c = app.getContentResolver().query(TeacherDbContract.Download.CONTENT_URI,
                TeacherDbContract.Download.DEFAULT_PROJECTION, selection, new String[]{URL}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void pausedDownloadResumesFromItsOffset() throws Exception {
        // The partial file's head differs from the served one, so only a resume that keeps it
        // and appends the tail from the offset matches this md5.
        int offset = 500;
        // The head is 500 zero bytes. expected is zeros for bytes 0 to 499 and the served bytes
        // from 500 to the end, for the same total length.
        byte[] head = new byte[offset];
        byte[] expected = Arrays.copyOf(head, served.length);
        System.arraycopy(served, offset, expected, offset, served.length - offset);
        File file = new File(JsonUtils.getStorageDir(app, 3), NAME);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(head);
        }
        ContentValues row = new ContentValues();
        row.put("dl_task_name", "Frogs");
        row.put("dl_task_type", 3);
        row.put("dl_file_name", NAME);
        row.put("dl_file_type", 3);
        row.put("dl_file_size", served.length);
        row.put("dl_url", URL);
        row.put("dl_md5", md5(expected));
        // A status 2 row with offset 500 for the same URL is the state the manager is expected to
        // resume from.
        row.put("dl_status", 2);
        row.put("dl_offset", offset);
        app.getContentResolver().insert(TeacherDbContract.Download.CONTENT_URI, row);

        // The size and md5 match the stored row. The null first argument stands where another test
        // passes "".
        DownloadManager.getInstance(app).addDownload(null, 3, "Frogs", 3, NAME, URL, served.length, md5(expected));

        assertEquals(157, waitForEnd());
        // On success the same single row remains and reads status 3.
        assertEquals(1, rows("dl_url=? AND dl_status=3"));
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadFailingTheMd5CheckIsDeleted() throws Exception {
        // The md5 of one zero byte is not the served file's md5, so the check after download
        // fails.
        DownloadManager.getInstance(app).addDownload(null, 3, "Frogs", 3, NAME, URL, served.length, md5(new byte[1]));

        assertEquals(159, waitForEnd());
        assertEquals(0, rows("dl_url=?"));
        assertFalse(new File(JsonUtils.getStorageDir(app, 3), NAME).exists());
    }
}
