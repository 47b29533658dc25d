/*
 * Calls AppInitTask.doInBackground three times for one signed-in user. Before each run, one column
 * of the stored user row is changed, and afterwards u_token_valid is read back. The first run
 * checks that the init script loads, the token is accepted, and the home config is cached. The
 * second checks that a stale token clears the current user without reloading the init data. The
 * third, with the proxy pointed at a closed port, checks that the stored verdict and the current
 * user are kept. The stub server is restarted at the end, because the proxy port was changed.
 */
package com.melvera.redkangaroo.teacher.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.melvera.redkangaroo.teacher.AppTestSupport;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract.User;
import com.melvera.redkangaroo.teacher.model.UserAccount;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInitTaskTest {
    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    /**
     * The cast requires the runner's application to be RedKangaroo.
     */
    private final RedKangaroo app = (RedKangaroo) RuntimeEnvironment.getApplication();
    private UserAccount amy;

    @Test
    public void loadsTheInitDataVerifiesTheStoredTokenAndCachesTheHomeConfig() throws Exception {
        amy = AppTestSupport.signIn("amy" + System.nanoTime());
        // With the current user cleared, any user present after the run was set by the task.
        app.setCurrentUser(null);
        // u_token_valid is forced to 0 first, so reading 1 afterwards shows the task rewrote it.
        assertEquals(1, start("u_token_valid", 0));
        assertEquals(amy.userId, app.getCurrentUser().userId);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The cached value must equal the text of the stub's response for that path.
        assertEquals(AppTestSupport.call("/redroofiles/home").toString(), prefs.getString("key_home", null));
        // every line of res/raw/init ran
        assertTrue(prefs.getBoolean("key_database_inited", false));
        // This count is kept to prove that the second run adds no provinces.
        int provinces = provinces();

        app.setCurrentUser(null);
        // With the token replaced by "stale", the task is expected to store 0 and set no user.
        assertEquals(0, start("u_token", "stale"));
        assertNull(app.getCurrentUser());
        // the init file is loaded once
        assertEquals(provinces, provinces());

        // with the server out of reach the stored verdict stays, and the teacher stays signed in
        app.setCurrentUser(null);
        // Opening and then closing the socket yields a port with no listener, so requests through
        // the proxy fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // The stored 1 survives the failed check unchanged.
        assertEquals(1, start("u_token_valid", 1));
        assertEquals(amy.userId, app.getCurrentUser().userId);
        // Restarts the stub server setup after the proxy port was redirected.
        AppTestSupport.server();
    }

    private int provinces() {
        Cursor c = app.getContentResolver().query(TeacherDbContract.Province.CONTENT_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** Changes the stored user row, runs the start-up task and returns the row's u_token_valid. */
    private int start(String column, Object value) {
        ContentValues values = new ContentValues();
        // String.valueOf stores 0 and "stale" alike as text.
        values.put(column, String.valueOf(value));
        String[] user = {amy.userId};
        app.getContentResolver().update(User.CONTENT_URI, values, "u_user_id=?", user);
        // The task is run directly on this thread with a null second argument and returns 102 in
        // all three cases.
        assertEquals(102, (int) new AppInitTask(app, null).doInBackground());
        Cursor c = app.getContentResolver().query(User.CONTENT_URI, new String[] {"u_token_valid"}, "u_user_id=?", user, null);
        // The moveToNext result is not checked, so the user row must exist.
        c.moveToNext();
        int valid = c.getInt(0);
        c.close();
        return valid;
    }
}
