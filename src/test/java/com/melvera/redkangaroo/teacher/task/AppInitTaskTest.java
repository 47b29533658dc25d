package com.melvera.redkangaroo.teacher.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.melvera.redkangaroo.teacher.AppTestSupport;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract.User;
import com.melvera.redkangaroo.teacher.model.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInitTaskTest {
    private final RedKangaroo app = (RedKangaroo) RuntimeEnvironment.getApplication();

    @Test
    public void verifiesTheStoredTokenAndCachesTheHomeConfig() throws Exception {
        UserAccount amy = AppTestSupport.signIn("amy");
        app.setCurrentUser(null);
        assertEquals(1, start("u_token_valid", 0));
        assertEquals(amy.userId, app.getCurrentUser().userId);
        assertEquals(AppTestSupport.call("/redroofiles/home").toString(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("key_home", null));

        app.setCurrentUser(null);
        assertEquals(0, start("u_token", "stale"));
        assertNull(app.getCurrentUser());
    }

    /** Changes the stored user row, runs the start-up task and returns the row's u_token_valid. */
    private int start(String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        app.getContentResolver().update(User.CONTENT_URI, values, null, null);
        assertEquals(102, (int) new AppInitTask(app, null).doInBackground());
        Cursor c = app.getContentResolver().query(User.CONTENT_URI, new String[] {"u_token_valid"}, null, null, null);
        c.moveToNext();
        int valid = c.getInt(0);
        c.close();
        return valid;
    }
}
