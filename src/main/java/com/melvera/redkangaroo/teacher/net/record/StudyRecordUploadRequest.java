/*
 * Passes 801, the reading-record path and params unchanged to Requests.post and returns its
 * Bundle.
 */
package com.melvera.redkangaroo.teacher.net.record;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class StudyRecordUploadRequest {
	public static Bundle buildData(Map<String, ?> params) {
		return Requests.post(801, "/redroo/book/readrecord.json", params);
	}
}
