/*
 * Builds the POST bundle for request code 406 on its path, with params sent as multipart fields.
 */
package com.melvera.redkangaroo.teacher.api.favorite;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class FavoriteAddRequest {
	public static Bundle buildBundle(Map<String, ?> params) {
		return Requests.post(406, "/redroo/slide/delete.json", params);
	}
}
