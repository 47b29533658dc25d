/*
 * Passes 401, the slide-categories path and params unchanged to Requests.get and returns its
 * Bundle.
 */
package com.melvera.redkangaroo.teacher.net.request;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class SlideCategoriesRequest {
	public static Bundle create(Map<String, ?> params) {
		return Requests.get(401, "/redroo/slide/categories.json", params);
	}
}
