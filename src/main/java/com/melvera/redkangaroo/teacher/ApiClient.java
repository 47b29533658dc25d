/*
 * Wraps the caller's parameters in a GET request bundle for app/recommend.json under request code
 * 1100.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class ApiClient {
	public static Bundle createRequest(Map<String, ?> params) {
		return Requests.get(1100, "/redroo/app/recommend.json", params);
	}
}
