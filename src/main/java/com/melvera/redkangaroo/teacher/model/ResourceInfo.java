/*
 * Parses a resource record from JSON into ResourceInfo. parseResource and parseResourceFromJson
 * have identical bodies. Each requires id, name, cover, description and createTime, takes author
 * only when it is present and non-null, and returns null with a log line on any failure. The items
 * list starts empty and neither parser fills it.
 */
package com.melvera.redkangaroo.teacher.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceInfo {
	public String resourceId;
	public String name;
	public String description;
	/**
	 * Starts as an empty string, so toString prints an empty value instead of null before a parse;
	 * a successful parse overwrites it.
	 */
	public String cover = "";
	public String author;
	public long createTime;
	/**
	 * Final, so the list reference cannot be replaced; only its contents can change.
	 */
	public final ArrayList<Resource> items = new ArrayList<Resource>();
	
	@Override
	public String toString () {
		// The parts are joined without separators, e.g. id 7, name X and cover c.png give "mid=
		// 7name =  Ximage =  c.png".
		return "mid= " + resourceId + "name =  " + name + "image =  " + cover ;
	}

	public static final ResourceInfo parseResource(JSONObject object) {
		ResourceInfo resource = new ResourceInfo();
		try {
			resource.resourceId = object.getString("id");
			resource.name = object.getString("name");
			resource.cover=object.getString("cover");
			resource.description = object.getString("description");
			
			resource.createTime = object.getLong("createTime");
			if (!object.isNull("author")) {
				resource.author = object.getString("author");
			}
		} catch (JSONException e) {
			Log.e("rk", "can not parse resource: " + e.getMessage());
			resource = null;
		}
		return resource;
	}
	
	public static final ResourceInfo parseResourceFromJson(JSONObject object) {
		ResourceInfo resource = new ResourceInfo();
		try {
			resource.resourceId = object.getString("id");
			resource.name = object.getString("name");
			resource.cover=object.getString("cover");
			resource.description = object.getString("description");
			
			resource.createTime = object.getLong("createTime");
			if (!object.isNull("author")) {
				resource.author = object.getString("author");
			}
		} catch (JSONException e) {
			Log.e("rk", "can not parse resource: " + e.getMessage());
			resource = null;
		}
		return resource;
	}
}
