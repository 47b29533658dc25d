/*
 * Returns the Bundle Requests.get builds from 1303, the gallery list path and params.
 */
package com.melvera.redkangaroo.teacher.request.gallery;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class GalleryListRequest {
	public static Bundle create(Map<String, ?> params) {
		return Requests.get(1303, "/redroo/gallery/list.json", params);
	}
}
