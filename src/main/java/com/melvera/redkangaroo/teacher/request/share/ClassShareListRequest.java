/*
 * Returns the Bundle Requests.get builds from 701, the class-share list path and params.
 */
package com.melvera.redkangaroo.teacher.request.share;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class ClassShareListRequest {
	public static Bundle create(Map<String, ?> params) {
		return Requests.get(701, "/redroo/classshare/list.json", params);
	}
}
