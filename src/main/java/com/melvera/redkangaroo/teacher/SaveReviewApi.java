/*
 * Wraps the caller's parameters in a POST request bundle for review/create.json under request code
 * 1200.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class SaveReviewApi {
	public static Bundle createRequest(Map<String, ?> params) {
		return Requests.post(1200, "/redroo/review/create.json", params);
	}
}
