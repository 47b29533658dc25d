/*
 * Records on its own thread that a book was opened: it looks up the reading-history row for the
 * book id and either updates that row's read time and start page or inserts a new row with all
 * three values.
 */
package com.melvera.redkangaroo.teacher.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

public class ReadHistoryThread extends Thread{
	
	private final String bookId;
	private final int startPage;
	private final Context context;

	public ReadHistoryThread(Context context,String bookId, int startpage) {
		this.context = context;
		this.bookId = bookId;
		startPage = startpage;
	}

	@Override
	public void run() {
		super.run();
		ContentResolver resolver = context.getContentResolver();
		// A null or empty book id writes nothing.
		if (bookId != null && bookId.length() > 0) {
			Cursor cursor = resolver.query(
					TeacherDbContract.ReadingHistory.CONTENT_URI,
					TeacherDbContract.ReadingHistory.ID_PROJECTION,
					"rh_book_id=?",
					new String[] {bookId},
					null);
			boolean isExist = false;
			int id = -1;
			if (cursor != null) {
				// If several rows match, only the first is updated, addressed by its _id.
				if (cursor.moveToNext()) {
					id = cursor.getInt(0);
					isExist = true;
				}
				cursor.close();
			}
			// The same timestamp is used whichever branch runs.
			long now = TimeUtils.currentTimeMillis();
			if (isExist) {
				ContentValues values = new ContentValues();
				values.put("rh_read_time", now);
				values.put("rh_start_page", startPage);
				resolver.update(TeacherDbContract.ReadingHistory.CONTENT_URI, values, "_id=?",
						new String[] {String.valueOf(id)});
			}
			else {
				ContentValues values = new ContentValues();
				values.put("rh_read_time", now);
				values.put("rh_book_id", bookId);
				values.put("rh_start_page", startPage);
				resolver.insert(
						TeacherDbContract.ReadingHistory.CONTENT_URI,
						values);
			}
		}
	}

}
