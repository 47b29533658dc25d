/*
 * Takes one reading record not yet marked uploaded, copies its columns into a parameter map and
 * passes the built request data to the handler as message 117. Each run handles at most one row.
 * It does not change rf_is_upload itself; the row's _id travels with the request as "localid".
 */
package com.melvera.redkangaroo.teacher.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.net.record.StudyRecordUploadRequest;

import java.util.HashMap;

public class StudyRecordUploadThread extends Thread{
	
	private final Context context;
	private final Handler handler;

	public StudyRecordUploadThread(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		super.run();
		ContentResolver resolver = context.getContentResolver();
		Cursor recordCursor = resolver.query(
				TeacherDbContract.ReadingFingerprint.CONTENT_URI,
				TeacherDbContract.ReadingFingerprint.DEFAULT_PROJECTION,
				"rf_is_upload = ?",
				new String[]{"0"},
				null);
		if(recordCursor != null){
			// Only the first pending row is read; further pending rows wait for another run.
			if(recordCursor.moveToNext()) {
				// Columns are looked up by name, so the projection must include every column read
				// here; getColumnIndex returns -1 for a missing one.
				int id = recordCursor.getInt(recordCursor.getColumnIndex("_id"));
				String token = recordCursor.getString(recordCursor.getColumnIndex("rf_token"));
				String isbn = recordCursor.getString(recordCursor.getColumnIndex("rf_isbn"));					
				long starttime = recordCursor.getLong(recordCursor.getColumnIndex("rf_starttime"));
				int duration = recordCursor.getInt(recordCursor.getColumnIndex("rf_duration"));
				int startpos = recordCursor.getInt(recordCursor.getColumnIndex("rf_startpos"));
				int endpos = recordCursor.getInt(recordCursor.getColumnIndex("rf_endpos"));
				int pagecount = recordCursor.getInt(recordCursor.getColumnIndex("rf_pagecount"));
				String pagetimes = recordCursor.getString(recordCursor.getColumnIndex("rf_pagetimes"));
				Log.e("rk", "id:" + id);
				Log.e("rk", "starttime:" + starttime);
				HashMap<String, Object> params = new HashMap<String, Object>();
				// Keys are sent exactly as written, including "duation" for the duration value.
				params.put("type", 1);
				params.put("token", token);
				params.put("bid", isbn);
				params.put("starttime", starttime);
				params.put("duation", duration);
				params.put("startpos", startpos);
				params.put("endpos", endpos);
				params.put("pagecount", pagecount);
				params.put("pagetimes", pagetimes);
				params.put("localid", id);
				// Without a handler the row is read but nothing is sent.
				if (handler != null) {
					Message msg = Message.obtain(null, 117);
					msg.setData(((StudyRecordUploadRequest) null).buildData(params));
					handler.sendMessage(msg);
				}
			}
			// Closed whether or not a pending row was found.
			recordCursor.close();
		}
	}

}
