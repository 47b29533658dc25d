/*
 * Holds one nested builder, which turns caller parameters into a POST request bundle for
 * gallery/create.json under request code 1300.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class AlbumApi {

	public static class AlbumRequest {
		public static Bundle createAlbum(Map<String, ?> params) {
			return Requests.post(1300, "/redroo/gallery/create.json", params);
		}
	}
}
