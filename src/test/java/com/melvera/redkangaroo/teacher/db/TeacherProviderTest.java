/*
 * Exercises the app's content provider through the application's ContentResolver under
 * Robolectric. The tests cover the insert, update, query and delete round trip on courseware, a
 * sort order string that carries a LIMIT clause, the full reading history URI returning book
 * columns, observer notification on insert, and the raw init script filling province, city and
 * district rows linked by id. The resolver field is the only state the tests share. After each
 * test, tearDown hands cleanup to AppTestSupport.reset.
 */
package com.melvera.redkangaroo.teacher.db;

import com.melvera.redkangaroo.teacher.AppTestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TeacherProviderTest {
    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    /**
     * JUnit 4 builds a new instance for each test method, so this lookup runs once per test.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Queries every column and returns the row count, closing the cursor before returning. With no
     * varargs, an empty array goes in as the selection arguments, which suits a null selection.
     */
    private int count(Uri uri, String selection, String... args) {
        Cursor c = resolver.query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void draftCoursewareIsInsertedUpdatedQueriedAndDeleted() {
        ContentValues values = new ContentValues();
        values.put("c_uuid", "u1");
        values.put("c_title", "Draft");
        // The author id is stored as the text "7", and the query below binds the same text.
        values.put("c_author_id", "7");
        resolver.insert(Courseware.CONTENT_URI, values);
        values.clear();
        values.put("c_title", "Frogs");
        assertEquals(1, resolver.update(Courseware.CONTENT_URI, values, "c_uuid=?", new String[]{"u1"}));
        // The insert never set c_server_id, so this match only succeeds if a new row reads back -1
        // in that column.
        Cursor c = resolver.query(Courseware.CONTENT_URI, Courseware.DEFAULT_PROJECTION, "c_server_id=? AND c_author_id=?", new String[]{"-1", "7"}, "c_create_time DESC");
        assertTrue(c.moveToNext());
        // Index 3 of DEFAULT_PROJECTION is read as the title, so reordering that projection breaks
        // this check.
        assertEquals("Frogs", c.getString(3));
        c.close();
        assertEquals(1, resolver.delete(Courseware.CONTENT_URI, "c_uuid=?", new String[]{"u1"}));
        // This counts every courseware row, not just u1, so the table must be empty when the test
        // starts.
        assertEquals(0, count(Courseware.CONTENT_URI, null));
    }

    @Test
    public void sortOrderLimitReachesSql() {
        // There are 25 rows with add times 0 to 24, so a limit of 20 actually drops rows.
        for (int i = 0; i < 25; i++) {
            ContentValues values = new ContentValues();
            values.put("sh_type", 1);
            values.put("sh_keyword", "k" + i);
            values.put("sh_add_time", i);
            resolver.insert(SearchHistory.CONTENT_URI, values);
        }
        // The LIMIT rides inside the sort order, so the provider must put sortOrder into the SQL
        // unchanged. With DESC, the first row has add time 24, keyword k24.
        Cursor c = resolver.query(SearchHistory.CONTENT_URI, SearchHistory.DEFAULT_PROJECTION, "sh_type=?", new String[]{"1"}, "sh_add_time DESC LIMIT 20");
        assertEquals(20, c.getCount());
        c.moveToFirst();
        // Column 2 of DEFAULT_PROJECTION is read as the keyword.
        assertEquals("k24", c.getString(2));
        c.close();
    }

    @Test
    public void fullReadingHistoryJoinsBook() {
        ContentValues book = new ContentValues();
        book.put("bk_book_id", "b9");
        book.put("bk_name", "Moon");
        resolver.insert(Book.CONTENT_URI, book);
        ContentValues history = new ContentValues();
        history.put("rh_book_id", "b9");
        history.put("rh_read_time", 5L);
        // rh_book_id equals the book's bk_book_id, which is the key the full query joins on.
        resolver.insert(ReadingHistory.CONTENT_URI, history);
        Cursor c = resolver.query(ReadingHistory.FULL_CONTENT_URI, ReadingHistory.FULL_PROJECTION, null, null, "rh_read_time DESC LIMIT 100");
        assertTrue(c.moveToNext());
        // Index 2 is expected to hold the book id, and index 4 the book name. The name can only
        // come from the Book row, so a missing join leaves no "Moon" here.
        assertEquals("b9", c.getString(2));
        assertEquals("Moon", c.getString(4));
        c.close();
    }

    @Test
    public void coursewareChangeNotifiesObserver() {
        // A one-element array lets the anonymous observer write a flag the test method can read.
        final boolean[] changed = {false};
        // Passing true also counts notifications for URIs below CONTENT_URI.
        resolver.registerContentObserver(Courseware.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        resolver.insert(Courseware.CONTENT_URI, new ContentValues());
        // Nothing waits or idles between the insert and this check, so the notification must
        // already have been delivered when insert returns.
        assertTrue(changed[0]);
    }

    @Test
    public void initFileChainsProvinceCityDistrict() throws Exception {
        // Run R.raw.init line by line, as AppInitTask does.
        BufferedReader reader = new BufferedReader(new InputStreamReader(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.init)));
        // Statements run straight on the helper's writable database, bypassing the resolver.
        SQLiteDatabase db = TeacherDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // execSQL gets one line at a time, so each line of the file must be one complete
        // statement.
        for (String sql; (sql = reader.readLine()) != null; ) {
            db.execSQL(sql);
        }
        reader.close();
        Cursor c = resolver.query(Province.CONTENT_URI, Province.DEFAULT_PROJECTION, null, null, null);
        assertTrue(c.getCount() > 1);
        c.moveToFirst();
        // Column 1 is taken as the province id and feeds the city query. The city's column 1 then
        // feeds the district count.
        String provinceId = c.getString(1);
        c.close();
        c = resolver.query(City.CONTENT_URI, City.DEFAULT_PROJECTION, "ct_province_id=?", new String[]{provinceId}, null);
        assertTrue(c.moveToFirst());
        String cityId = c.getString(1);
        c.close();
        assertTrue(count(District.CONTENT_URI, "dt_city_id=?", cityId) > 0);
    }
}
