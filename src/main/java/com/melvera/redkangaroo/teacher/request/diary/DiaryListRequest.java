/*
 * Returns the Bundle Requests.get builds from 501, the teacher-log list path and params.
 */
package com.melvera.redkangaroo.teacher.request.diary;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class DiaryListRequest {
	public static Bundle build(Map<String, ?> params) {
		return Requests.get(501, "/redroo/teacherlog/list.json", params);
	}
}
