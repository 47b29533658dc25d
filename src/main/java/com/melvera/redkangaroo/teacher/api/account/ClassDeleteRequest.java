/*
 * Builds the POST bundle for code 703, sending params as multipart fields via Requests.post.
 */
package com.melvera.redkangaroo.teacher.api.account;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class ClassDeleteRequest {
	public static Bundle buildBundle(Map<String, ?> params) {
		return Requests.post(703, "/redroo/classshare/delete.json", params);
	}
}
