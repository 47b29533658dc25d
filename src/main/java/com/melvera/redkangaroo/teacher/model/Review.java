/*
 * Parses a review record from JSON, reading id, classId, teacherId, childId, content and
 * reviewTime; all six are required, and a missing or mistyped one makes fromJson log the error and
 * return null.
 */
package com.melvera.redkangaroo.teacher.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Review {
	public String classId;
	public String reviewId;
	public String teacherId;
	public String childId;
	public long reviewTime;

	public String content;

	public static final Review fromJson(JSONObject json) {
		Review review = new Review();
		try {
			review.reviewId = json.getString("id");
			review.classId = json.getString("classId");
			review.teacherId = json.getString("teacherId");
			review.childId = json.getString("childId");
			review.content = json.getString("content");
			review.reviewTime = json.getLong("reviewTime");
		} catch (JSONException e) {
			Log.e("rk", "can not parse review: " + e.getMessage());
			review = null;
		}

		return review;
	}

}
