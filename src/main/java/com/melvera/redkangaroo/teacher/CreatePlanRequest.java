/*
 * Wraps the caller's parameters in a POST request bundle for plan/create.json under request code
 * 1400.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class CreatePlanRequest {
	public static Bundle create(Map<String, ?> params) {
		return Requests.post(1400, "/redroo/plan/create.json", params);
	}
}
