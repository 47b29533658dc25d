/*
 * Wraps the caller's parameters in a POST request bundle for image/comment.json under request code
 * 1307.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class PostCommentRequest {
	public static Bundle request(Map<String, ?> params) {
		return Requests.post(1307, "/redroo/image/comment.json", params);
	}
}
