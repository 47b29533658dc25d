/*
 * Builds an upload request bundle for gallery/upload.json under request code 1305, carrying the
 * caller's parameters together with the given list of files.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;
import com.melvera.redkangaroo.teacher.model.UploadFile;

import java.util.ArrayList;
import java.util.Map;

public class UploadRequestBuilder {
	public static Bundle build(Map<String, ?> params, ArrayList<UploadFile> files) {
		return Requests.upload(1305, "/redroo/gallery/upload.json", params, files);
	}
}
