/*
 * Builds the GET bundle for code 1002, with params encoded as query pairs by Requests.get.
 */
package com.melvera.redkangaroo.teacher.api.request;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class BookSearchRequest {
	public static Bundle create(Map<String, ?> params) {
		return Requests.get(1002, "/redroo/search/books.json", params);
	}
}
