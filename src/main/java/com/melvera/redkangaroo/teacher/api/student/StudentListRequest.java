/*
 * Builds the GET bundle for code 301, with params URL-encoded as query pairs by Requests.get.
 */
package com.melvera.redkangaroo.teacher.api.student;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class StudentListRequest {
	public static Bundle createRequest(Map<String, ?> params) {
		return Requests.get(301, "/redroo/class/children.json", params);
	}
}
