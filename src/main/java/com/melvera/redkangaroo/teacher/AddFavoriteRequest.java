/*
 * Wraps the caller's parameters in a POST request bundle for book/collect.json under request code
 * 602.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class AddFavoriteRequest {
	public static Bundle build(Map<String, ?> params) {
		return Requests.post(602, "/redroo/book/collect.json", params);
	}
}
