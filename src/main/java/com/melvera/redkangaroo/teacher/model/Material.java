/*
 * Builds one Material from a JSON object whose key set depends on the MaterialType passed in; the
 * type is stored on the result before parsing starts. Courseware reads each key only when it is
 * present and non-null, except syncTime. Book requires all of its keys, and Diary requires id,
 * title and syncTime. A JSONException from any required key returns null.
 */
package com.melvera.redkangaroo.teacher.model;

import com.melvera.redkangaroo.teacher.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Material {
	public static enum MaterialType {
		Courseware, Book, Diary
	}

	public String id;
	public MaterialType type;

	public String teacher;
	public String title;
	public String cover;
	public String location;

	public long syncTime;

	public static final Material parseMaterial(JSONObject object,
			MaterialType materialType) {
		Material material = new Material();
		material.type = materialType;
		try {
			switch (materialType) {
			case Courseware:
				if(!object.isNull("id")){
					material.id = object.getString("id");
				}
				if(!object.isNull("name")){
				    material.title = object.getString("name");
				}
				if(!object.isNull("storepath")){
				    material.location = JsonUtils
						.removeExtension(JsonUtils.getFileName(object.getString("storepath")));
				}
				if(!object.isNull("cover")){
				    material.cover = object.getString("cover");
				}
				if(!object.isNull("teacherName")){
				    material.teacher = object.getString("teacherName"); 
				}
				// syncTime is required even for courseware, so a record without it yields null
				// despite the optional fields above.
				material.syncTime = object.getLong("syncTime");
				break;
			case Book:
				// For books, the id key is stored as location and id stays null; publishtime fills
				// syncTime.
				material.location = object.getString("id");
				material.title = object.getString("name");
				material.teacher = object.getString("author");
				material.cover = object.getString("cover");
				material.syncTime = object.getLong("publishtime");
				break;
			case Diary:
				material.id = object.getString("id");
				material.title = object.getString("title");
				if(!object.isNull("teacher")){
				    material.teacher = object.getString("teacher");
				}
				material.syncTime = object.getLong("syncTime");
				break;
			}
		} catch (JSONException e) {
			// Unlike the other parsers this one logs nothing, so the caller only sees null.
			material = null;
		}
		return material;
	}

}
