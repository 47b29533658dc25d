/*
 * Two nested classes each build one coupon call with Requests.post: 900 with the activation path
 * and 902 with the SMS path, params passed unchanged.
 */
package com.melvera.redkangaroo.teacher.request;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class GiftCardApi {

	public static class ActivateRequest {
		public static Bundle build(Map<String, ?> params) {
			return Requests.post(900, "/redroo/coupon/activate.json", params);
		}
	}

	public static class SmsRequest {
		public static Bundle build(Map<String, ?> params) {
			return Requests.post(902, "/redroo/coupon/sms.json", params);
		}
	}
}
