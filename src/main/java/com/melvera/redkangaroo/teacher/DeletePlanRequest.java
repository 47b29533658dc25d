/*
 * Wraps the caller's parameters in a POST request bundle for plan/delete.json under request code
 * 1402.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class DeletePlanRequest {
	public static Bundle delete(Map<String, ?> params) {
		return Requests.post(1402, "/redroo/plan/delete.json", params);
	}
}
