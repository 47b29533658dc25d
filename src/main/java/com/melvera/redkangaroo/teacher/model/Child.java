/*
 * Holds one child parsed from a JSON object, including the id of its parent. toString returns the
 * name, so a child displays as its name wherever toString is used.
 */
package com.melvera.redkangaroo.teacher.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Child {

	public String childId;
	public String parentId;

	public String childName;
	public String headPortrait;
	public int gender;
	public int birthYear;
	public int verified;

	@Override
	public String toString() {
		return this.childName;
	}

	/**
	 * The JSON key "born" fills birthYear. Any missing or mistyped key logs the error and yields
	 * null, and SchoolClass.fromJsonDetail skips such children.
	 */
	public static final Child fromJson(JSONObject json) {
		Child child = new Child();
		try {
			child.childId = json.getString("id");
			child.parentId = json.getString("parentId");
			child.childName = json.getString("name");
			child.headPortrait = json.getString("headPortrait");
			child.gender = json.getInt("gender");
			child.birthYear = json.getInt("born");
			child.verified = json.getInt("verified");
		} catch (JSONException e) {
			Log.e("rk", "can not parse child: " + e.getMessage());
			child = null;
		}
		
		return child;
	}

}
