/*
 * Parses one image comment from JSON, requiring id, imageId, utype, uid, comment and replyTime,
 * and attaches the commenter's GiftCard only when a user key is present; any JSONException makes
 * fromJson return null.
 */
package com.melvera.redkangaroo.teacher.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageComment {
	public String commentId;
	public String imageId;
	public String userId;
	public int userType;
	public String content;
	public long replyTime;
	public GiftCard user;
	
	public static final ImageComment fromJson(JSONObject json) {
		ImageComment comment = new ImageComment();
		try {
			comment.commentId = json.getString("id");
			comment.imageId = json.getString("imageId");
			comment.userType = json.getInt("utype");
			comment.userId = json.getString("uid");
			comment.content = json.getString("comment");
			comment.replyTime = json.getLong("replyTime");
			if(json.has("user")) {
				comment.user = GiftCard.parseGiftCard(json.getJSONObject("user"));
			}
		} catch (JSONException e) {
			Log.e("rk", "can not parser child: " + e.getMessage());
			comment = null;
		}
		
		return comment;
	}
	
	@Override
	public String toString() {
		// Returns the image id, so two comments on the same image print identically.
		return imageId;
	}
	
}
