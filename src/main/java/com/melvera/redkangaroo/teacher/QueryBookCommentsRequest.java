/*
 * Wraps the caller's parameters in a GET request bundle for book/comments.json under request code
 * 610.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class QueryBookCommentsRequest {
	public static Bundle create(Map<String, ?> params) {
		return Requests.get(610, "/redroo/book/comments.json", params);
	}
}
