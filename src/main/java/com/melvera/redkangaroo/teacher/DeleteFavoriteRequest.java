/*
 * Wraps the caller's parameters in a POST request bundle for book/uncollect.json under request
 * code 603.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class DeleteFavoriteRequest {
	public static Bundle build(Map<String, ?> params) {
		return Requests.post(603, "/redroo/book/uncollect.json", params);
	}
}
