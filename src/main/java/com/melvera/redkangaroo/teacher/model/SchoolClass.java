/*
 * Holds a school class and builds it from JSON in two shapes. fromJson reads only the class's own
 * fields, while fromJsonDetail also fills the children and teachers lists by passing each array
 * element to Child.fromJson and UserAccount.fromJsonMinimal. Both return null when a required
 * field is missing. A list stays null after fromJson, and after fromJsonDetail when its key is
 * absent.
 */
package com.melvera.redkangaroo.teacher.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class which represents a school class.
 */
public class SchoolClass {

	public String classId;
	public String className;
	public String classCover;
	public String qrCode;
	public String address;
	public String contact;
	public String introduction;
	public long createDate;
	public ArrayList<UserAccount> teachers;
	public ArrayList<Child> children;

	@Override
	public String toString() {
		return this.className;
	}

	/**
	 * Leaves teachers and children null, so callers must not assume the lists exist.
	 */
	public static final SchoolClass fromJson(JSONObject json) {
		SchoolClass schoolClass = new SchoolClass();
		try {
			schoolClass.classId = json.getString("id");
			schoolClass.className = json.getString("name");
			schoolClass.classCover = json.getString("cover");
			schoolClass.qrCode = json.getString("qrCode");
			schoolClass.address = json.getString("address");
			schoolClass.contact = json.getString("contact");
			schoolClass.introduction = json.getString("introduction");
			schoolClass.createDate = json.getLong("createDate");
		} catch (JSONException e) {
			Log.e("rk", "can not parser class: " + e.getMessage());
			schoolClass = null;
		}

		return schoolClass;
	}

	public static final SchoolClass fromJsonDetail(JSONObject json) {
		SchoolClass schoolClass = new SchoolClass();
		try {
			schoolClass.classId = json.getString("id");
			schoolClass.className = json.getString("name");
			schoolClass.classCover = json.getString("cover");
			schoolClass.qrCode = json.getString("qrCode");
			schoolClass.address = json.getString("address");
			schoolClass.contact = json.getString("contact");
			schoolClass.introduction = json.getString("introduction");
			schoolClass.createDate = json.getLong("createDate");

			// parser children
			if (json.has("children")) {
				// The list is created only when the key exists, so null means no children were
				// sent, while an empty list means an empty array was sent.
				schoolClass.children = new ArrayList<Child>();
				JSONArray childrenJson = json.getJSONArray("children");
				final int childrenSize = childrenJson.length();
				for (int i = 0; i < childrenSize; i++) {
					JSONObject childJson = childrenJson.getJSONObject(i);
					Child child = Child.fromJson(childJson);
					// An element that Child.fromJson cannot parse is dropped rather than failing
					// the whole class.
					if (child != null) {
						schoolClass.children.add(child);
					}
				}
			}

			// parser teachers
			if (json.has("teachers")) {
				schoolClass.teachers = new ArrayList<UserAccount>();
				JSONArray teachersJson = json.getJSONArray("teachers");
				final int teachersSize = teachersJson.length();
				for (int i = 0; i < teachersSize; i++) {
					// getJSONObject throws if an element is not an object, which jumps to the
					// catch below and discards the entire class, not just that entry.
					JSONObject teacherJson = teachersJson.getJSONObject(i);
					UserAccount teacher = UserAccount
							.fromJsonMinimal(teacherJson);
					if (teacher != null) {
						schoolClass.teachers.add(teacher);
					}
				}
			}
		} catch (JSONException e) {
			Log.e("rk", "can not parser class detail: " + e.getMessage());
			schoolClass = null;
		}

		return schoolClass;
	}
}
