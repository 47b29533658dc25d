/*
 * Turns a request code, a path and a parameter map into the Bundle that NetworkRequestThread
 * reads. bundle() sets the code, URL and method; get adds encoded pairs, post adds a multipart
 * body, and upload adds files and the long-task mark. The nested classes only pick a code and
 * path, and some add booleans.
 */
package com.melvera.redkangaroo.teacher.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.melvera.redkangaroo.teacher.messaging.NetworkRequestThread;
import com.melvera.redkangaroo.teacher.model.UploadFile;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Builds the request bundles NetworkRequestThread reads. GET sends the parameters in the query,
 * POST as multipart fields. Null values are sent as "null".
 */
public class Requests {

	public static class FavoriteAddRequest {
		public static Bundle create(Map<String, ?> params) {
			return post(407, "/redroo/slide/collect.json", params);
		}
	}

	public static class FavoriteRemoveRequest {
		public static Bundle create(Map<String, ?> params) {
			return post(408, "/redroo/slide/uncollect.json", params);
		}
	}

	public static class LikeRequest {
		public static Bundle create(Map<String, ?> params) {
			return post(411, "/redroo/slide/like.json", params);
		}
	}

	public static class CoursewareDetailRequest {
		/**
		 * Put after get returns, so the flags sit in the same Bundle; neither changes the URL or
		 * parameters built here.
		 */
		public static Bundle create(boolean flag, boolean autoLoad, Map<String, ?> params) {
			Bundle b = get(410, "/redroo/slide/detail.json", params);
			b.putBoolean("key_flag", flag);
			b.putBoolean("key_auto_load", autoLoad);
			return b;
		}
	}

	public static class MyCoursewaresRequest {
		/**
		 * key_no_cache is likewise only a Bundle entry for whoever handles code 403.
		 */
		public static Bundle build(boolean noCache, Map<String, ?> params) {
			Bundle b = get(403, "/redroo/slide/mine.json", params);
			b.putBoolean("key_no_cache", noCache);
			return b;
		}
	}

	public static class CollectionRequest {
		public static Bundle build(Map<String, ?> params) {
			return get(409, "/redroo/slide/collection.json", params);
		}
	}

	public static class NewBooksRequest {
		public static Bundle buildRequest(Map<String, ?> params) {
			return get(606, "/redroo/book/new.json", params);
		}
	}

	public static class HotBooksRequest {
		public static Bundle buildRequest(Map<String, ?> params) {
			return get(605, "/redroo/book/hot.json", params);
		}
	}

	public static class CategoriesRequest {
		public static Bundle buildRequest(Map<String, ?> params) {
			return get(600, "/redroo/book/categories.json", params);
		}
	}

	public static class CategoryDetailRequest {
		public static Bundle buildRequest(boolean autoLoad, Map<String, ?> params) {
			Bundle b = get(601, "/redroo/book/list.json", params);
			b.putBoolean("key_auto_load", autoLoad);
			return b;
		}
	}

	public static class FavoritesRequest {
		public static Bundle buildRequest(boolean autoLoad, Map<String, ?> params) {
			Bundle b = get(604, "/redroo/book/collection.json", params);
			b.putBoolean("key_auto_load", autoLoad);
			return b;
		}
	}

	/**
	 * The pairs are stored as a string list under key_params, not appended to key_url.
	 */
	public static Bundle get(int code, String path, Map<String, ?> params) {
		Bundle b = bundle(code, "GET", path);
		b.putStringArrayList("key_params", pairs(params));
		return b;
	}

	public static Bundle post(int code, String path, Map<String, ?> params) {
		Bundle b = bundle(code, "POST", path);
		StringBuilder sb = new StringBuilder();
		// Parts follow the map's iteration order, with a --BOUNDARY line only between parts. For
		// example, {a=1, b=2} gives the a header, CRLF CRLF, 1, CRLF, then --BOUNDARY, CRLF and
		// the b part. An empty map gives "", and a null map throws NullPointerException.
		for (Map.Entry<String, ?> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append("--").append(NetworkRequestThread.BOUNDARY).append("\r\n");
			}
			sb.append("Content-Disposition: form-data; name=\"").append(e.getKey())
					.append("\"\r\n\r\n").append(e.getValue()).append("\r\n");
		}
		b.putString("key_data", sb.toString());
		return b;
	}

	public static Bundle upload(int code, String path, Map<String, ?> params, ArrayList<UploadFile> files) {
		// The multipart fields are built first, then the files and key_long_task=true are added to
		// the same Bundle.
		Bundle b = post(code, path, params);
		b.putParcelableArrayList("key_files", files);
		b.putBoolean("key_long_task", true);
		return b;
	}

	/** "name=value" pairs joined with "&", values percent-encoded as UTF-8. */
	public static String encodeParams(Map<String, ?> params) {
		return TextUtils.join("&", pairs(params));
	}

	/**
	 * Keys are not encoded and values are, so {q="a b&c"} gives "q=a+b%26c". A null value becomes
	 * the text null.
	 */
	private static ArrayList<String> pairs(Map<String, ?> params) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				list.add(e.getKey() + "=" + URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java runtime must support UTF-8, so this branch is not expected to run.
			throw new AssertionError(e);
		}
		return list;
	}

	private static Bundle bundle(int code, String method, String path) {
		Bundle b = new Bundle();
		b.putInt("key_request_code", code);
		// The path is appended to a fixed server base, so every path passed in starts with a
		// slash.
		b.putString("key_url", "http://appserver.example:8080" + path);
		b.putString("key_request_method", method);
		return b;
	}
}
