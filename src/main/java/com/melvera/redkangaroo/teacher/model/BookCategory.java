/*
 * Holds a book category parsed from a JSON object, exposing its id, name, cover and description as
 * public fields.
 */
package com.melvera.redkangaroo.teacher.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class which represents a book category.
 */
public class BookCategory {

	public String categoryId;
	public String categoryName;
	public String categoryCover;
	public String categoryDesc;
	
	/**
	 * All four keys are required; if any is missing, the method logs the error and returns null
	 * rather than a partial category.
	 */
	public static final BookCategory fromJson(JSONObject json) {
		BookCategory bookCategory = new BookCategory();
		try {
			bookCategory.categoryId = json.getString("id");
			bookCategory.categoryName = json.getString("name");
			bookCategory.categoryCover = json.getString("cover");
			bookCategory.categoryDesc = json.getString("desc");
		} catch (JSONException e) {
			Log.e("rk", "can not parse book category: " + e.getMessage());
			bookCategory = null;
		}
		return bookCategory;
	}
	
}
