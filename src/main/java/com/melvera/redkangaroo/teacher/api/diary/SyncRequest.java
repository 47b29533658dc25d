/*
 * Builds the POST bundle for code 502 with params as multipart fields through Requests.post.
 */
package com.melvera.redkangaroo.teacher.api.diary;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class SyncRequest {
	public static Bundle buildBundle(Map<String, ?> params) {
		return Requests.post(502, "/redroo/teacherlog/sync.json", params);
	}
}
