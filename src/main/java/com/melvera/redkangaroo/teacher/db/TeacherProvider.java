/*
 * Maps each content URI to a table by its position: match finds the URI's index in URIS, and that
 * same index picks the SQL table or join from TABLES and the MIME type from TYPES. Every call gets
 * the helper's database and runs one SQLiteDatabase call on that table. Returned cursors watch
 * their URI, and each insert, update or delete notifies that same URI, so cursors open on it are
 * told their data changed.
 */
package com.melvera.redkangaroo.teacher.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.melvera.redkangaroo.teacher.db.TeacherDbContract.*;

import java.util.Arrays;
import java.util.List;

/**
 * Serves the whole-table URIs of TeacherDbContract from TeacherDatabaseHelper's database. A sort
 * order may carry a LIMIT clause; it reaches SQL as given. FULL_CONTENT_URI is for queries only.
 */
public class TeacherProvider extends ContentProvider {
    /**
     * The three arrays are parallel: URIS[i], TABLES[i] and TYPES[i] describe one entry, so a new
     * URI must be added at the same position in all three.
     */
    private static final List<Uri> URIS = Arrays.asList(User.CONTENT_URI, Courseware.CONTENT_URI, Diary.CONTENT_URI, SearchHistory.CONTENT_URI, Download.CONTENT_URI, ReadingHistory.CONTENT_URI,
            Book.CONTENT_URI, ReadingFingerprint.CONTENT_URI, Province.CONTENT_URI, City.CONTENT_URI, District.CONTENT_URI, ReadingHistory.FULL_CONTENT_URI);
    /**
     * The last entry joins reading history to book on book id; as a LEFT JOIN it keeps history
     * rows with no matching book, with the book columns null.
     */
    private static final String[] TABLES = {User.TABLE_NAME, Courseware.TABLE_NAME, Diary.TABLE_NAME, SearchHistory.TABLE_NAME, Download.TABLE_NAME, ReadingHistory.TABLE_NAME,
            Book.TABLE_NAME, ReadingFingerprint.TABLE_NAME, Province.TABLE_NAME, City.TABLE_NAME, District.TABLE_NAME,
            ReadingHistory.TABLE_NAME + " LEFT JOIN " + Book.TABLE_NAME + " ON " + ReadingHistory.BOOK_ID + " = " + Book.BOOK_ID};
    private static final String[] TYPES = {User.CONTENT_TYPE_DIR, Courseware.CONTENT_TYPE_DIR, Diary.CONTENT_TYPE_DIR, SearchHistory.CONTENT_TYPE_DIR, Download.CONTENT_TYPE_DIR, ReadingHistory.CONTENT_TYPE_DIR,
            Book.CONTENT_TYPE_DIR, ReadingFingerprint.CONTENT_TYPE_DIR, Province.CONTENT_TYPE_DIR, City.CONTENT_TYPE_DIR, District.CONTENT_TYPE_DIR, ReadingHistory.FULL_CONTENT_TYPE_DIR};

    private TeacherDatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = TeacherDatabaseHelper.getInstance(getContext());
        return true;
    }

    /**
     * List.indexOf compares with Uri.equals, so only an exact listed URI matches; one with an
     * appended id or a query string throws IllegalArgumentException.
     */
    private static int match(Uri uri) {
        int i = URIS.indexOf(uri);
        if (i < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return i;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLES[match(uri)], projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the cursor on the request URI is what lets notifyChange from the write
        // methods reach it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return TYPES[match(uri)];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row is not inserted, so the returned URI then
        // ends in -1; observers are notified either way.
        long id = helper.getWritableDatabase().insert(TABLES[match(uri)], null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLES[match(uri)], values, selection, selectionArgs);
        // Observers are notified even when no row matched and count is 0.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLES[match(uri)], selection, selectionArgs);
        notifyChange(uri);
        return count;
    }
}
