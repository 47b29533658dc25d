/*
 * Holds one installable app as described by a JSON record, plus its local install state, and
 * derives a numeric display status from that state. parseAppInfo fills the descriptive fields from
 * required JSON keys and returns null if any key is missing or mistyped. The install flags,
 * installedPackage and installRecord keep their defaults until callers set them. getStatus reads
 * queued, installed, needsUpdate, installedPackage and installRecord together, so they should be
 * updated consistently.
 */
package com.melvera.redkangaroo.teacher.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
	public String id;
	public String packageName;
	public String name;
	public String versionName;
	public int versionCode;
	public float rating;
	public String author;
	public String description;
	public String logo;
	public String[] previews;
	public String url;
	public long size;
	public String md5;
	
	public boolean downloading = false;
	public boolean installed = false;
	public boolean needsUpdate = false;
	public PackageInfo installedPackage;

	public boolean queued = false;
	public Download installRecord;
	
	public static final AppInfo parseAppInfo(JSONObject object) {
		AppInfo app = new AppInfo();
		try {
			app.id = object.getString("id");
			app.packageName = object.getString("packageName");
			app.name = object.getString("name");
			app.versionName = object.getString("versionName");
			app.versionCode = object.getInt("versionCode");
			app.rating = (float)object.getDouble("rating");
			
			app.author = object.getString("author");
			app.description = object.getString("desc");
			app.logo = object.getString("logo");
			String preview = object.getString("preview");
			// A preview such as "a.png|b.png" splits into two entries; the pipe is escaped because
			// split takes a regular expression.
			if(preview!=null) {
				app.previews = preview.split("\\|");
			}
			app.url = object.getString("url");
			app.size = object.getLong("size");
			app.md5 = object.getString("md5");
		} catch (JSONException e) {
			Log.e("rk", "can not parser app: " + e.getMessage());
			app = null;
		}
		return app;
	}

	public final int getStatus() {
		// Every branch below assigns status, so the initial 6 never reaches the return.
		int status = 6;
		// A queued app whose installed package is at least the listed versionCode gives 5, or 6 if
		// needsUpdate is set; otherwise the queued record's retryCount becomes the status. E.g.
		// installed versionCode 12 against listed 10 with needsUpdate false gives 5.
		if (queued) {
			if (installed
					&& installRecord != null && installedPackage != null
							&& installedPackage.versionCode >= versionCode) {
				status = !needsUpdate?5:6;
			} else {
				status = installRecord.retryCount;
			}
		} else if (installed) {
			status = !needsUpdate?5:6;
		} else {
			status = 0;
		}
		return status;
	}

	public String getAppLabel(PackageManager packageManager) {
		// Stays null when either the package manager or installedPackage is missing; otherwise it
		// becomes the label the system loads for the installed application.
		String label = null;
		if (packageManager == null || installedPackage == null)
			return label;
		label = installedPackage.applicationInfo.loadLabel(packageManager)
				.toString();
		return label;
	}

}
