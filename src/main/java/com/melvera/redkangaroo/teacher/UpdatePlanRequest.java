/*
 * Wraps the caller's parameters in a POST request bundle for plan/update.json under request code
 * 1401.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class UpdatePlanRequest {
	public static Bundle update(Map<String, ?> params) {
		return Requests.post(1401, "/redroo/plan/update.json", params);
	}
}
