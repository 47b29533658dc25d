/*
 * Builds a GET bundle for book/detail.json under request code 607, then adds the caller's two
 * booleans under key_flag and key_auto_load.
 */
package com.melvera.redkangaroo.teacher;

import android.os.Bundle;

import com.melvera.redkangaroo.teacher.api.Requests;

import java.util.Map;

public class BookDetailRequest {
	public static Bundle build(boolean flag, boolean autoLoad, Map<String, ?> params) {
		Bundle b = Requests.get(607, "/redroo/book/detail.json", params);
		b.putBoolean("key_flag", flag);
		b.putBoolean("key_auto_load", autoLoad);
		return b;
	}
}
