/*
 * Builds a GET bundle for slide/list.json under request code 404, then records the caller's
 * noCache choice in it under key_no_cache.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class QuerySlidesRequest {
	public static Bundle create(boolean noCache, Map<String, ?> params) {
		Bundle b = Requests.get(404, "/redroo/slide/list.json", params);
		b.putBoolean("key_no_cache", noCache);
		return b;
	}
}
