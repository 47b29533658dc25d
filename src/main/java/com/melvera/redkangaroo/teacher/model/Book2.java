/*
 * Builds a serializable book record from JSON, turning each image, audio and video entry into a
 * URL on a fixed media host and, for audio and video, also a local path through JsonUtils. Each
 * audio and video entry adds one URL and one path in the same pass, so index i of a URL list
 * matches index i of its path list. Any missing required key or wrong type makes fromJson return
 * null instead of a partly filled book.
 */
package com.melvera.redkangaroo.teacher.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import com.melvera.redkangaroo.teacher.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book2 implements Serializable {

	public String bookId;
	public String magazineId;
	public String title;
	public String author;
	public String column;
	public ArrayList<String> imageUrls = new ArrayList<String>();
	public ArrayList<String> audioUrls = new ArrayList<String>();
	public ArrayList<String> videoUrls = new ArrayList<String>();
	public ArrayList<String> audioPaths = new ArrayList<String>();
	public ArrayList<String> videoPaths = new ArrayList<String>();

	public static final Book2 fromJson(JSONObject json) {
		Book2 book = new Book2();
		try {
			book.bookId = json.getString("id");
			book.title = json.getString("title");
			book.author = json.getString("author");
			book.column = json.getString("column");
			// optString, unlike the getString calls above, lets the magazine id be absent without
			// failing the parse.
			book.magazineId = json.optString("magazineId");

			JSONArray arr = json.getJSONArray("image");
			for (int i = 0, count = arr.length(); i < count; i++) {
				// Image entries are appended to the host prefix as given, with no splitting or
				// name encoding.
				String url = "http://media.example";
				url += arr.getString(i);
				book.imageUrls.add(url);
			}

			arr = json.getJSONArray("audio");
			final int count = arr.length();
			for (int i = 0; i < count; i++) {
				String localPath = arr.getString(i);
				Log.d("rk", "json.getString audio=" + localPath);
				String relativePath;
				String filename;
				if (localPath != null) {
					// Splits at the last slash: "a/b/c.mp3" gives index 3, directory "a/b/" and
					// file name "c.mp3"; an entry with no slash is treated as sitting under "/".
					int index = localPath.lastIndexOf("/");
					if (index == -1) {
						relativePath = "/";
						filename = localPath;
					} else {
						filename = localPath.substring(index + 1);
						relativePath = localPath.substring(0, index + 1);
					}
				} else {
					relativePath = null;
					filename = null;
				}
				// Only the file name is encoded, so the slashes in the directory part stay as they
				// are in the URL.
				String url = "http://media.example" + relativePath
						+ JsonUtils.encodeName(filename);
				Log.d("rk", "json.getString audio url=" + url);
				book.audioUrls.add(url);
				String relativeLocalPath = JsonUtils.toLocalPath(localPath);
				book.audioPaths.add(relativeLocalPath);
			}

			arr = json.getJSONArray("video");
			// Same splitting, encoding and paired URL and path lists as the audio loop above.
			for (int i = 0, count2 = arr.length(); i < count2; i++) {
				String localPath = arr.getString(i);
				Log.d("rk", "json.getString video=" + localPath);
				String relativePath;
				String filename;
				if (localPath != null) {
					int index = localPath.lastIndexOf("/");
					if (index == -1) {
						relativePath = "/";
						filename = localPath;
					} else {
						filename = localPath.substring(index + 1);
						relativePath = localPath.substring(0, index + 1);
					}
				} else {
					relativePath = null;
					filename = null;
				}
				String url = "http://media.example" + relativePath
						+ JsonUtils.encodeName(filename);
				Log.d("rk", "json.getString video url=" + url);
				book.videoUrls.add(url);
				String relativeLocalPath = JsonUtils.toLocalPath(localPath);
				book.videoPaths.add(relativeLocalPath);
			}
		} catch (JSONException e) {
			Log.e("rk", "can not parse resource: " + e.getMessage());
			book = null;
		}

		return book;
	}
}
