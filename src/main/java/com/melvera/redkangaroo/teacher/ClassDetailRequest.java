/*
 * Wraps parameters in a GET bundle for class/detail.json; ClassDetailActivity recognises the reply
 * by its request code, 202.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class ClassDetailRequest {
	public static Bundle createRequest(Map<String, ?> params) {
		return Requests.get(202, "/redroo/class/detail.json", params);
	}
}
