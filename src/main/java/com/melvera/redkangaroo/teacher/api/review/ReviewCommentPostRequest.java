/*
 * Builds the POST bundle for code 1202, sending params as multipart fields via Requests.post.
 */
package com.melvera.redkangaroo.teacher.api.review;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class ReviewCommentPostRequest {
	public static Bundle createRequest(Map<String, ?> params) {
		return Requests.post(1202, "/redroo/review/comment.json", params);
	}
}
