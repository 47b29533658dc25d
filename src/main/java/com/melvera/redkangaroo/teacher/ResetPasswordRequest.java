/*
 * Wraps the caller's parameters in a POST request bundle for user/resetpassword.json under request
 * code 103.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class ResetPasswordRequest {
	public static Bundle buildRequest(Map<String, ?> params) {
		return Requests.post(103, "/redroo/user/resetpassword.json", params);
	}
}
