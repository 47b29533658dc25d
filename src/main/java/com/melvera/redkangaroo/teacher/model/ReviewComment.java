/*
 * Parses one review comment from JSON. Every key is required except username, which uses optString
 * and so becomes an empty string when absent instead of failing the parse. Any other missing or
 * mistyped key logs an error and returns null.
 */
package com.melvera.redkangaroo.teacher.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewComment {

	public String id;
	public String reviewId;
	public String uid;
	public String username;
	public String content;
	public long replyTime;

	public static final ReviewComment parseReviewComment(JSONObject object) {
		ReviewComment reviewcomment = new ReviewComment();
		try {
			reviewcomment.id = object.getString("id");
			reviewcomment.reviewId = object.getString("reviewId");
			reviewcomment.uid = object.getString("uid");
			reviewcomment.username = object.optString("username");
			reviewcomment.content = object.getString("content");
			reviewcomment.replyTime = object.getLong("replyTime");

		} catch (JSONException e) {
			Log.e("rk", "can not parse review comment: " + e.getMessage());
			reviewcomment = null;
		}

		return reviewcomment;
	}
}
