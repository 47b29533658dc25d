/*
 * Keyword record loaded from a database row or from server JSON; the two-argument constructor sets
 * only the type and the keyword text.
 */
package com.melvera.redkangaroo.teacher.model;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Keyword {
	
	public int id;
	
	public int type;
	
	public String keyword;
	
	public long time;
	
	public Keyword() {
	}
	
	public Keyword(int type, String keyword) {
		this.type = type;
		this.keyword = keyword;
	}
	
	/**
	 * Columns are read by position: id, type, keyword, time.
	 */
	public static final Keyword fromCursor(Cursor cursor) {
		final Keyword keyword = new Keyword();
		keyword.id = cursor.getInt(0);
		keyword.type = cursor.getInt(1);
		keyword.keyword = cursor.getString(2);
		keyword.time = cursor.getLong(3);
		
		return keyword;
	}
	
	/**
	 * Reads only "type" and "keyword", so id and time stay 0; if either key is missing, the error
	 * is logged and null is returned.
	 */
	public static final Keyword fromJson(JSONObject object) {
		Keyword keyword = new Keyword();
		try {
			keyword.type = object.getInt("type");
			keyword.keyword = object.getString("keyword");
		} catch (JSONException e) {
			Log.e("rk", "can not parser keyword: " + e.getMessage());
			return null;
		}
		return keyword;
	}

}
