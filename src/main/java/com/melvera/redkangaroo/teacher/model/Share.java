/*
 * Parses one shared item from JSON into a Share by copying thirteen keys; utype feeds userType,
 * and each other key maps to the field of the same name. Every key is required, so a single
 * missing or mistyped one logs an error and returns null rather than a partly filled object.
 */
package com.melvera.redkangaroo.teacher.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Share {

	public String id;

	public int type;

	public int userType;

	public String uid;

	public String author;

	public String cover;

	public String cid;

	public String title;

	public String content;

	public String bid;

	public String sid;

	public String reason;

	public long time;

	public static final Share parseShare(JSONObject object) {
		Share share = new Share();
		try {
			
			share.id = object.getString("id");
			share.type = object.getInt("type");
			share.userType = object.getInt("utype");
			share.uid = object.getString("uid");
			share.author = object.getString("author");
			share.cover = object.getString("cover");
			share.cid = object.getString("cid");
			share.title = object.getString("title");
			share.content = object.getString("content");
			share.bid = object.getString("bid");
			share.sid = object.getString("sid");
			share.reason=object.getString("reason");
			share.time = object.getLong("time");

		} catch (JSONException e) {
			Log.e("rk", "can not parse share: " + e.getMessage());
			share = null;
		}
		return share;
	}
}
