/*
 * Holds a user comment parsed from JSON.
 */
package com.melvera.redkangaroo.teacher.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class which represents a user comment.
 */
public class Comment {
	public String content;
	public String username;
	public long publishTime;

	/**
	 * If any of the three keys is missing, this returns null without logging, unlike the other
	 * model parsers.
	 */
	public static final Comment fromJson(JSONObject json) {
		Comment comment = new Comment();

		try {
			comment.username = json.getString("username");
			comment.publishTime = json.getLong("publishTime");
			comment.content = json.getString("content");
		} catch (JSONException e) {
			comment = null;
		}

		return comment;
	}
}
