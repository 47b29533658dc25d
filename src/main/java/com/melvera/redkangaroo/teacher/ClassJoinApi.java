/*
 * Wraps the caller's parameters in a POST request bundle for class/join.json under request code
 * 205.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class ClassJoinApi {
	public static Bundle createRequest(Map<String, ?> params) {
		return Requests.post(205, "/redroo/class/join.json", params);
	}
}
