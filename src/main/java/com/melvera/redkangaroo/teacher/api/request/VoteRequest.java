/*
 * Builds the POST bundle for code 608 with params as multipart fields through Requests.post.
 */
package com.melvera.redkangaroo.teacher.api.request;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class VoteRequest {
	public static Bundle build(Map<String, ?> params) {
		return Requests.post(608, "/redroo/book/like.json", params);
	}
}
