/*
 * Wraps the caller's parameters in a GET request bundle for plan/list.json under request code
 * 1403.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class PlanListApi {
	public static Bundle createRequest(Map<String, ?> params) {
		return Requests.get(1403, "/redroo/plan/list.json", params);
	}
}
