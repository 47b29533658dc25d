/*
 * Passes 405, the slide upload path, params and the UploadFile list to Requests.upload and returns
 * its Bundle.
 */
package com.melvera.redkangaroo.teacher.net.share;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;
import com.melvera.redkangaroo.teacher.model.UploadFile;

import java.util.ArrayList;
import java.util.Map;

public class CoursewareShareRequest {
	public static Bundle buildData(Map<String, ?> params, ArrayList<UploadFile> files) {
		return Requests.upload(405, "/redroo/slide/upload.json", params, files);
	}
}
