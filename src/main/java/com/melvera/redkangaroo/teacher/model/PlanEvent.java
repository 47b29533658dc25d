/*
 * Parses a plan entry with owner, description and start and end times from JSON; a missing or
 * mistyped field makes fromJson log the error and return null, and toString shows the description.
 */
package com.melvera.redkangaroo.teacher.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanEvent {
	public String planId;
	public String userId;
	public String description;
	public Long startTime;
	public Long endTime;
	
	@Override
	public String toString() {
		return description;
	}

	public static final PlanEvent fromJson(JSONObject json) {
		PlanEvent plan = new PlanEvent();
		try {
			plan.planId = json.getString("id");
			plan.userId = json.getString("uid");
			plan.startTime = json.getLong("start_time");
			plan.endTime = json.getLong("end_time");
			plan.description = json.getString("description");
		} catch (JSONException e) {
			Log.e("rk", "can not parse PlanEvent: " + e.getMessage());
			plan = null;
		}
		
		return plan;
	}
}
