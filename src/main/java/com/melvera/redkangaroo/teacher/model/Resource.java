/*
 * Parses a shared resource record with path, description, creator, group, creation time and
 * comment counters from JSON. fromJson and parseFromJson read the same keys the same way, so
 * either gives the same result, and a missing or mistyped required key makes both return null. The
 * comments list starts empty and neither parser fills it.
 */
package com.melvera.redkangaroo.teacher.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Resource {
	public String resourceId;
	public String userId;
	public String groupId;
	public String path;
	public String description;
	public long createTime;
	public GiftCard user;
	public int commentState;
	public int commentNum;
	/**
	 * Final, so callers add to this list rather than replacing it.
	 */
	public final ArrayList<ImageComment> comments = new ArrayList<ImageComment>();
	
	public static final Resource fromJson(JSONObject json) {
		Resource resource = new Resource();
		try {
			resource.resourceId = json.getString("id");
			resource.groupId = json.getString("gid");
			resource.path = json.getString("path");
			resource.description = json.getString("description");
			resource.userId = json.getString("uid");
			resource.createTime = json.getLong("createTime");
			// Both counters are taken from the JSON as given and are not checked against the size
			// of comments.
			resource.commentState = json.getInt("commentState");
			resource.commentNum = json.getInt("commentNum");
			// If user holds something other than an object, getJSONObject throws and the whole
			// resource becomes null.
			if(json.has("user")) {
				resource.user = GiftCard.parseGiftCard(json.getJSONObject("user"));
			}
		} catch (JSONException e) {
			Log.e("rk", "can not parse resource: " + e.getMessage());
			resource = null;
		}
		
		return resource;
	}
	
	public static final Resource parseFromJson(JSONObject json) {
		Resource resource = new Resource();
		try {
			resource.resourceId = json.getString("id");
			resource.groupId = json.getString("gid");
			resource.path = json.getString("path");
			resource.description = json.getString("description");
			resource.userId = json.getString("uid");
			resource.createTime = json.getLong("createTime");
			resource.commentState = json.getInt("commentState");
			resource.commentNum = json.getInt("commentNum");
			if(json.has("user")) {
				resource.user = GiftCard.parseGiftCard(json.getJSONObject("user"));
			}
		} catch (JSONException e) {
			Log.e("rk", "can not parse resource: " + e.getMessage());
			resource = null;
		}
		
		return resource;
	}
	
	@Override
	public String toString() {
		return ("mid= "+this.resourceId)+"mDescription =  "+this.description +"image =  "+this.path;
	}
}
