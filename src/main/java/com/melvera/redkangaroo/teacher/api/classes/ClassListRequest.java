/*
 * Builds the GET bundle for code 201, with params encoded as query pairs by Requests.get.
 */
package com.melvera.redkangaroo.teacher.api.classes;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class ClassListRequest {
	public static Bundle createRequest(Map<String, ?> params) {
		return Requests.get(201, "/redroo/class/list.json", params);
	}
}
