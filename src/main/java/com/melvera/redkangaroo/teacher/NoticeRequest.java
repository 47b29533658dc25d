/*
 * Wraps the caller's parameters in a POST request bundle for classshare/create.json under request
 * code 700.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class NoticeRequest {
	public static Bundle create(Map<String, ?> params) {
		return Requests.post(700, "/redroo/classshare/create.json", params);
	}
}
