/*
 * Builds the GET bundle for code 1004 from a keyword and a page number. The page becomes its
 * decimal text, and Requests URL-encodes the keyword.
 */
package com.melvera.redkangaroo.teacher.api.request;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.HashMap;

public class BaiduImageRequest {
	public static Bundle searchByKeyword(String keyword, int page) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("keyword", keyword);
		params.put("page", page);
		return Requests.get(1004, "/redroo/search/images.json", params);
	}
}
