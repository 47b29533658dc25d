/*
 * Gift card record parsed from server JSON into public fields.
 */
package com.melvera.redkangaroo.teacher.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftCard2 {
	
	public String id;
	
	public int type;
	
	public String password;
	
	public long activateTime;
	
	public long closeTime;
	
	public int userType;
	
	public String uid;
	
	public int outDate;
	
	public GiftCard2() {
	}
	
	/**
	 * All eight keys are required, some under lowercase names such as "activatetime", "closetime",
	 * "utype" and "outdate". If any key is missing or has the wrong type, the error is logged and
	 * null is returned instead of a partial card.
	 */
	public static final GiftCard2 fromJson(JSONObject object) {
		final GiftCard2 card = new GiftCard2();
		
		try {
			card.id = object.getString("id");
			card.type = object.getInt("type");
			card.password = object.getString("password");
			card.activateTime = object.getLong("activatetime");
			card.closeTime = object.getLong("closetime");
			card.userType = object.getInt("utype");
			card.uid = object.getString("uid");
			card.outDate = object.getInt("outdate");
		} catch (JSONException e) {
			Log.e("rk", "can not parse gift card: " + e.getMessage());
			return null;
		}
		
		return card;
	}

}
