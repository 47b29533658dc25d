/*
 * Wraps the caller's parameters in a GET request bundle for slide/subcategories.json under request
 * code 415.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class QuerySlideCategoriesRequest {
	public static Bundle create(Map<String, ?> params) {
		return Requests.get(415, "/redroo/slide/subcategories.json", params);
	}
}
