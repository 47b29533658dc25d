/*
 * Builds the POST bundle for code 1201, sending params as multipart fields via Requests.post.
 */
package com.melvera.redkangaroo.teacher.api.review;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class ReviewDeleteRequest {
	public static Bundle buildBundle(Map<String, ?> params) {
		return Requests.post(1201, "/redroo/review/delete.json", params);
	}
}
