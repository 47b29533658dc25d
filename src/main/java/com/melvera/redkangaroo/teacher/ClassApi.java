/*
 * Builds an upload request bundle for class/create.json under request code 200, carrying the
 * caller's parameters together with the given list of files.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;
import com.melvera.redkangaroo.teacher.model.UploadFile;

import java.util.ArrayList;
import java.util.Map;

public class ClassApi {
	public static Bundle createClass(Map<String, ?> params, ArrayList<UploadFile> files) {
		return Requests.upload(200, "/redroo/class/create.json", params, files);
	}
}
