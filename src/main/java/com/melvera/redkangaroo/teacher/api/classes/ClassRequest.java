/*
 * Maps four class operations to POST bundles. Each constant supplies its own code and path, and
 * build sends the params as multipart fields through Requests.post.
 */
package com.melvera.redkangaroo.teacher.api.classes;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

/** Class detail requests: each constant carries its request code and path. */
public enum ClassRequest {
	UPDATE(203, "/redroo/class/create.json"),
	DELETE(204, "/redroo/class/delete.json"),
	REMOVE_CHILD(206, "/redroo/class/removechild.json"),
	VERIFY_CHILD(308, "/redroo/child/verify.json");

	private final int code;
	private final String path;

	ClassRequest(int code, String path) {
		this.code = code;
		this.path = path;
	}

	public Bundle build(Map<String, ?> params) {
		// Unlike ApiRequest, no constant here takes the GET path.
		return Requests.post(code, path, params);
	}
}
