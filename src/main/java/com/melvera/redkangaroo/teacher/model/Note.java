/*
 * Note record built from server JSON or a database row; synced starts false and neither factory
 * changes it.
 */
package com.melvera.redkangaroo.teacher.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class Note {
	
	public int id;
	
	public String remoteId;
	
	public String title;
	
	public String content;
	
	public String teacherId;
	
	public long createTime;
	
	public long syncTime;
	
	public boolean synced;
	
	public Note() {
		synced = false;
	}
	
	/**
	 * All six keys are required. On any JSONException it returns null without logging, unlike the
	 * Keyword and GiftCard2 parsers.
	 */
	public static final Note fromJson(JSONObject object) {
		final Note note = new Note();
		try {
			note.title = object.getString("title");
			note.createTime = object.getLong("createTime");
			note.content = object.getString("content");
			note.remoteId = object.getString("id");
			note.teacherId = object.getString("teacherId");
			note.syncTime = object.getLong("syncTime");
		} catch (JSONException e) {
			return null;
		}
		return note;
	}
	
	/**
	 * Reads id, title, content, remote id, sync time and create time from columns 0 to 5, then
	 * teacher id from column 7; column 6 is not read.
	 */
	public static Note fromCursor(Cursor cursor) {
		final Note note = new Note();
		note.id = cursor.getInt(0);
		note.title = cursor.getString(1);
		note.content = cursor.getString(2);
		note.remoteId = cursor.getString(3);
		note.syncTime = cursor.getLong(4);
		note.createTime = cursor.getLong(5);
		note.teacherId = cursor.getString(7);
		return note;
	}

}
