/*
 * Inserts or deletes one reading-record row through the ContentResolver off the calling thread.
 * The constructor chosen fixes the action: the id constructor switches on delete mode, while the
 * other stores the record fields for an insert. run() reads the saved user token from the default
 * SharedPreferences in both modes but uses it only for the insert.
 */
package com.melvera.redkangaroo.teacher.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melvera.redkangaroo.teacher.db.TeacherDbContract;

public class UsageRecordThread extends Thread {
	
	/**
	 * Stays false unless the id-only constructor is used, which is what routes run() to the delete
	 * branch.
	 */
	private boolean deleteMode = false;
	
	private final Context context;
	
	private int id;
	
	private String isbn;
	private long startTime;
	private int duration;
	private int startPos;
	private int endPos;
	private int pageCount;
	
	private String pageTimes;
	
	public UsageRecordThread(Context context,int id){
		this.context = context;
		this.id = id;
		deleteMode = true;
		
	}
	public UsageRecordThread(Context context,String isbn,long startTime,int duration,int startPos,int endPos,int pageCount,String pageTimes){
		this.context = context;
		
		this.isbn = isbn;
		this.startTime = startTime;
		this.duration = duration;
		this.startPos = startPos;
		this.endPos = endPos;
		
		this.pageCount = pageCount;
		
		this.pageTimes = pageTimes;
		
	}

	@Override
	public void run() {
		super.run();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Null when no token has been saved, in which case the row is inserted with a null
		// rf_token.
		String token = sp.getString("key_user_token", null);
		
		ContentResolver cr = context.getContentResolver();
		if(!deleteMode){
			
			ContentValues usageData = new ContentValues();
			usageData.put("rf_token", token);
			usageData.put("rf_isbn", isbn);
			usageData.put("rf_starttime", startTime);
			usageData.put("rf_duration", duration);
			usageData.put("rf_startpos", startPos);
			usageData.put("rf_endpos", endPos);
			usageData.put("rf_pagecount", pageCount);
			usageData.put("rf_pagetimes", pageTimes);
			// New rows always start with rf_is_upload set to 0.
			usageData.put("rf_is_upload", 0);
			cr.insert(TeacherDbContract.ReadingFingerprint.CONTENT_URI, usageData);
		}else{
			// Deletes only the row whose _id equals the id given to the constructor.
			cr.delete(TeacherDbContract.ReadingFingerprint.CONTENT_URI, 
					"_id=?", 
							new String[]{String.valueOf(id)});
		}

	}

}
