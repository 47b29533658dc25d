/*
 * Wraps the caller's parameters in a GET request bundle for coupon/get.json under code 901.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class GiftCardRequest {
	public static Bundle build(Map<String, ?> params) {
		return Requests.get(901, "/redroo/coupon/get.json", params);
	}
}
