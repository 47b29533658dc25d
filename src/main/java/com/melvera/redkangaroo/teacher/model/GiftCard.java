/*
 * Parses one gift card JSON object into a GiftCard, with the iseditor key feeding isEditor. Any
 * missing or mistyped key logs an error and yields null; the reserved field is not set here.
 */
package com.melvera.redkangaroo.teacher.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftCard {
	public String id;
	public String name;
	public String nickname;
	public String portrait;
	public int type;
	public int isEditor;
	public int reserved;
	
	public static final GiftCard parseGiftCard(JSONObject object){
		GiftCard gift = new GiftCard();
		try {
			gift.id = object.getString("id");
			gift.name=object.getString("name");
			gift.nickname=object.getString("nickname");
			gift.portrait=object.getString("portrait");
			gift.type=object.getInt("type");
			gift.isEditor=object.getInt("iseditor");
		} catch (JSONException e){
			Log.e("rk", "can not parse gift card: " + e.getMessage());
			gift = null;
		}
		return gift;
	}
}
