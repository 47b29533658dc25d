/*
 * Builds the GET bundle for code 1204 and adds the caller's flag under key_flag for that code's
 * handler.
 */
package com.melvera.redkangaroo.teacher.api.review;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class ReviewListRequest {
	public static Bundle createRequest(boolean flag, Map<String, ?> params) {
		Bundle b = Requests.get(1204, "/redroo/review/list.json", params);
		b.putBoolean("key_flag", flag);
		return b;
	}
}
