/*
 * Wraps the caller's parameters in a POST request bundle for book/comment.json under request code
 * 611.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class PostBookCommentRequest {
	public static Bundle create(Map<String, ?> params) {
		return Requests.post(611, "/redroo/book/comment.json", params);
	}
}
