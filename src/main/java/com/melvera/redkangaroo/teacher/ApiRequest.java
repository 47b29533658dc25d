/*
 * Wraps the caller's parameters in a GET request bundle for resource/list.json under request code
 * 1005.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class ApiRequest {
	public static Bundle searchResources(Map<String, ?> params) {
		return Requests.get(1005, "/redroo/resource/list.json", params);
	}
}
