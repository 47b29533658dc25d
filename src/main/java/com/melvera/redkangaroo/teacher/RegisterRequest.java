/*
 * Wraps the caller's parameters in a POST request bundle for user/register.json under request code
 * 100.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class RegisterRequest {
	public static Bundle buildRequest(Map<String, ?> params) {
		return Requests.post(100, "/redroo/user/register.json", params);
	}
}
