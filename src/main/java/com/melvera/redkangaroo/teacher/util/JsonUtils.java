package com.melvera.redkangaroo.teacher.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static helpers shared by every screen: reply checks, input checks, file names, folders, files,
 * plain http calls and installed apps.
 */
public class JsonUtils {
	private JsonUtils() {}

	/**
	 * True when a reply body is a JSON object or array.
	 */
	public static final boolean isValidJson(String data) {
		if (data == null || data.trim().length() == 0) {
			return false;
		}
		try {
			Object value = new JSONTokener(data).nextValue();
			return value instanceof JSONObject || value instanceof JSONArray;
		} catch (Exception e) {
			return false;
		}
	}

	public static final boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static final boolean isValidPhoneNumber(String number) {
		return number != null && number.matches("1\\d{10}");
	}

	/**
	 * 4 to 20 letters, digits or underscores.
	 */
	public static final boolean isValidUserName(String name) {
		return name != null && name.matches("\\w{4,20}");
	}

	public static final boolean isNumber(String text) {
		return text != null && text.matches("\\d+");
	}

	/**
	 * The last path segment: "a/b/c.mp3" gives "c.mp3".
	 */
	public static final String getFileName(String path) {
		if (path == null) {
			return null;
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The extension with its dot: "a/b/c.mp3" gives ".mp3"; no extension gives "".
	 */
	public static final String getExtension(String path) {
		String name = getFileName(path);
		if (name == null || name.lastIndexOf('.') < 0) {
			return "";
		}
		return name.substring(name.lastIndexOf('.'));
	}

	public static final String removeExtension(String name) {
		if (name == null || name.lastIndexOf('.') <= name.lastIndexOf('/')) {
			return name;
		}
		return name.substring(0, name.lastIndexOf('.'));
	}

	/**
	 * A server media path as a path relative to local storage: "/a/b/c.mp3" gives "a/b/c.mp3".
	 */
	public static final String toLocalPath(String path) {
		if (path == null) {
			return null;
		}
		return path.replaceFirst("^/+", "");
	}

	/**
	 * URL-encodes one name or parameter value.
	 */
	public static final String encodeName(String name) {
		return Uri.encode(name);
	}

	public static final String formatFileSize(long size) {
		if (size < 1024) {
			return size + "B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = size / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format("%.1f%s", value, units[unit]);
	}

	public static final long getAvailableSize(File dir) {
		return dir.getUsableSpace();
	}

	public static final boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The app's root folder; each user's folders live under it in a folder named by the user id.
	 */
	public static final File getRootDirectory(Context context) {
		return context.getExternalFilesDir(null);
	}

	/**
	 * The folder for file type t (3 courseware, 8 apps, ...) of the current user
	 * ("key_default_user_id").
	 */
	public static final File getStorageDir(Context context, int type) {
		return getStorageDir(context, PreferenceManager.getDefaultSharedPreferences(context)
				.getString("key_default_user_id", null), type);
	}

	public static final File getStorageDir(Context context, String userId, int type) {
		return new File(getRootDirectory(context), userId + "/" + type);
	}

	/**
	 * Where pictures taken or picked for upload are kept; made when missing.
	 */
	public static final File getImageDirectory(Context context) {
		return ensureDirectory(new File(getRootDirectory(context), "image"));
	}

	/**
	 * Where crash logs are written and listed.
	 */
	public static final File getTraceDirectory(Context context) {
		return new File(getRootDirectory(context), "trace");
	}

	public static final File ensureDirectory(File dir) {
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static final void copyFile(File source, File target) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			Log.e("rk", "can not copy " + source + " to " + target + ": " + e.getMessage());
			if (out != null) target.delete();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}

	public static final boolean deleteFile(File file) {
		return file != null && file.delete();
	}

	/**
	 * Deletes a folder with everything in it (or a single file).
	 */
	public static final boolean deleteDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectory(child);
			}
		}
		return dir.delete();
	}

	/**
	 * Makes the root folder at start-up.
	 */
	public static final void init(Context context) {
		ensureDirectory(getRootDirectory(context));
	}

	/**
	 * Returns {status code, body}; the body is set only on 200, and "999" stands for no answer.
	 */
	public static final String[] httpGet(String url) {
		return http(url, null);
	}

	/**
	 * Posts form-encoded params; same result as httpGet.
	 */
	public static final String[] httpPost(String url, String params) {
		return http(url, params);
	}

	private static String[] http(String url, String params) {
		String[] result = { "999", null };
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("User-Agent", AppInfoUtil.getUserAgent());
			if (params != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(params.getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			result[0] = String.valueOf(code);
			if (code == 200) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
				result[1] = sb.toString();
			}
		} catch (IOException e) {
			result[0] = "999";
			Log.e("rk", "can not get " + url + ": " + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	public static final String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context, context.getPackageName());
		return info == null ? "" : info.versionName;
	}

	/**
	 * Null when the package is not installed.
	 */
	public static final PackageInfo getPackageInfo(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static final boolean isInstalled(Context context, String packageName) {
		return getPackageInfo(context, packageName) != null;
	}

	public static final void installApk(Context context, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static final void launchApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * True when the downloaded file is an installable APK.
	 */
	public static final boolean verifyFile(Context context, File apk) {
		return context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0) != null;
	}

	/**
	 * On a long press, shows the view's content description as a toast.
	 */
	public static final void showTooltip(Activity activity, View view) {
		CharSequence hint = view.getContentDescription();
		if (!TextUtils.isEmpty(hint)) {
			Toast.makeText(activity, hint, Toast.LENGTH_SHORT).show();
		}
	}

	public static final void openStorageSettings(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
	}

	/**
	 * Crash logs are always written.
	 */
	public static final boolean isLogEnabled() {
		return true;
	}
}
