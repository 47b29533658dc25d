/*
 * Category record parsed from server JSON, carrying id, name, description, cover and parent id;
 * its string form is the name.
 */
package com.melvera.redkangaroo.teacher.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {
	
	public String categoryId;
	
	public String name;
	
	public String description;
	
	public String cover;
	
	public String parentId;
	
	public Category() {
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * "id" and "name" are required, and if either is missing the error is logged and null is
	 * returned; "desc", "cover" and "pid" fall back to optString's empty-string default.
	 */
	public static final Category fromJson(JSONObject object) {
		final Category category = new Category();
		try {
			category.categoryId = object.getString("id");
			category.name = object.getString("name");
			category.description = object.optString("desc");
			category.cover = object.optString("cover");
			category.parentId = object.optString("pid");
			
		} catch (JSONException e) {
			Log.e("rk", "can not parse courseware category: " + e.getMessage());
			return null;
		}
		
		return category;
	}

}
