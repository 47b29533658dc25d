/*
 * Builds the POST bundle for code 1308 with params as multipart fields through Requests.post.
 */
package com.melvera.redkangaroo.teacher.api.album;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class ImageDeleteRequest {
	public static Bundle buildBundle(Map<String, ?> params) {
		return Requests.post(1308, "/redroo/image/delete.json", params);
	}
}
