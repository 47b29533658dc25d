/*
 * Maps the four album operations to request bundles. GALLERY_IMAGES and IMAGE_COMMENTS go out
 * through Requests.get as query pairs; the update and delete constants go through Requests.post as
 * multipart fields.
 */
package com.melvera.redkangaroo.teacher.api;

import android.os.Bundle;

import java.util.Map;

/** Album requests: each constant carries its request code and path. */
public enum ApiRequest {
	GALLERY_IMAGES(1304, "/redroo/gallery/images.json"),
	UPDATE_ALBUM(1301, "/redroo/gallery/update.json"),
	DELETE_ALBUM(1302, "/redroo/gallery/delete.json"),
	IMAGE_COMMENTS(1306, "/redroo/image/comments.json");

	private final int code;
	private final String path;

	ApiRequest(int code, String path) {
		this.code = code;
		this.path = path;
	}

	public Bundle build(Map<String, ?> params) {
		return this == GALLERY_IMAGES || this == IMAGE_COMMENTS ? Requests.get(code, path, params) : Requests.post(code, path, params);
	}
}
