/*
 * Builds the POST bundle for code 1309, sending params as multipart fields via Requests.post.
 */
package com.melvera.redkangaroo.teacher.api.album;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class CommentDeleteRequest {
	public static Bundle buildBundle(Map<String, ?> params) {
		return Requests.post(1309, "/redroo/image/deletecomment.json", params);
	}
}
