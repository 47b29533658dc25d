/*
 * Maps one image-search result JSON object onto public fields. parseBaiduImage reads a subset of
 * required keys and returns null on a missing key or an unsupported charset. Fields not read
 * there, such as index, thumbUrl, sourceUrl, title and the reserved ones, stay at their defaults.
 */
package com.melvera.redkangaroo.teacher.model;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduImage {

	public String reserved;
	public String middleUrl;
	public String largeThumbUrl;
	public int hasLarge;
	public String index;
	public int reserved2;
	public String objUrl;
	public String thumbUrl;
	public String sourceUrl;
	public int reserved3;
	public int width;
	public int height;
	public String type;
	public String fileSize;
	public String title;
	public String reserved4;
	public String reserved5;
	public int reserved6;
	public int reserved7;
	public String reserved8;
	public String fromPageTitle;
	public String fromPageTitleEnc;
	public String reserved9;
	public String token;


	public BaiduImage() {
		super();
	}

	public static final BaiduImage parseBaiduImage(JSONObject object) {
		// Any failure in the try block discards the partly filled object, so callers get either
		// all the listed fields or null.
		BaiduImage image=new BaiduImage();
		try {
			image.middleUrl=object.getString("middleURL");
			image.largeThumbUrl=object.getString("largeTnImageUrl");
			image.hasLarge=object.getInt("hasLarge");
			image.objUrl=object.getString("objURL");
			image.width=object.getInt("width");
			image.height=object.getInt("height");
			image.type=object.getString("type");
			image.fileSize=object.getString("filesize");
			// fromPageTitle is taken from the fromPageTitleEnc key, encoded to GB18030 bytes and
			// decoded back with the same charset; the fromPageTitleEnc field itself is not set
			// here.
			image.fromPageTitle=new String(object.getString("fromPageTitleEnc").getBytes("GB18030"),"GB18030");
			image.token=object.getString("token");
		} catch (JSONException e) {
			Log.e("rk", "can not parse baidu image: " + e.getMessage());
			image = null;
		} catch (UnsupportedEncodingException e) {
			Log.e("rk", "can not parse baidu image: " + e.getMessage());
			image = null;
		}
		return image;
	}
}
