/*
 * Runs the app's start-up work on a background thread and delivers one integer status to the
 * handler from onPostExecute. doInBackground first loads the bundled SQL script into the database
 * once. It then prepares the default user's storage folders, asks the server to verify that user's
 * stored token, fetches home data when needed and warns when storage runs low. Shared preferences
 * hold the flags and timestamps that make each step run only once or only after an interval. Every
 * run that gets past the home-data step is padded to last at least 1200 ms.
 */
package com.melvera.redkangaroo.teacher.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melvera.redkangaroo.teacher.AppState;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.api.Requests;
import com.melvera.redkangaroo.teacher.db.TaskCache;
import com.melvera.redkangaroo.teacher.db.TeacherDatabaseHelper;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;
import com.melvera.redkangaroo.teacher.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 初始化异步任务
 */
public class AppInitTask extends AsyncTask<Void, Integer, Integer> {

	private final Context context;
	private final Handler handler;
	/**
	 * Loaded from preferences at the start of doInBackground; false means home data was never
	 * stored successfully, so a network failure then ends start-up early.
	 */
	private boolean appInited = false;
	private final SharedPreferences prefs;

	public AppInitTask(Context ctx, Handler handler) {
		context = ctx;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		this.handler = handler;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		final long start_time = TimeUtils.currentTimeMillis();
		appInited = prefs.getBoolean("key_app_inited", false);
		// Time the home data was last stored, or 0 when it never was.
		long time2 = prefs.getLong("key_home_check_time", 0);
		// Network state is sampled once here, and later steps use this snapshot even if
		// connectivity changes during the run.
		final boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(context);

		JsonUtils.init(context);
		long currentTime = TimeUtils.currentTimeMillis();

		// The script is executed one line per statement inside a single transaction, so a
		// statement must not span lines; any SQL or read error rolls everything back and leaves
		// the flag unset, so the script runs again on the next start.
		if (!prefs.getBoolean("key_database_inited", false)) {
			InputStreamReader isr = new InputStreamReader(context.getResources()
					.openRawResource(R.raw.init));
			BufferedReader sqlReader = new BufferedReader(isr);
			boolean success = true;
			SQLiteDatabase db = TeacherDatabaseHelper
					.getInstance(context).getWritableDatabase();
			db.beginTransaction();
			try {
				String sql;
				try {
					while ((sql = sqlReader.readLine()) != null) 
					{
						db.execSQL(sql);
					}
					// Only reached when every line executed; without it endTransaction rolls the
					// whole script back.
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					Log.e("rk", e.getMessage());
					success = false;
				} catch (IOException e) {
					Log.e("rk", e.getMessage());
					success = false;
				} finally {
					db.endTransaction();
				}
			} finally {
				if (sqlReader != null) {
					try {
						sqlReader.close();
					} catch (IOException e) {
					}
				}
				if (isr != null) {
					try {
						isr.close();
					} catch (IOException e) {
					}
				}
			}
			if (success) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(
						"key_database_inited",
						true);
				editor.commit();
			}
		}

		//update defaultuser's token
		String default_user = prefs.getString("key_default_user_id",
				null);
		// Folders and token verification are handled only when a default user id is stored;
		// otherwise the task goes straight to checkDefaultUser.
		if (default_user != null) {
			File folder = new File(JsonUtils.getRootDirectory(context),
					default_user);
			JsonUtils.ensureDirectory(folder);
			JsonUtils.ensureDirectory(JsonUtils
					.getStorageDir(context, default_user, 3));
			JsonUtils.ensureDirectory(JsonUtils
					.getStorageDir(context, default_user, 4));
			JsonUtils.ensureDirectory(JsonUtils
					.getStorageDir(context, default_user, 5));
			JsonUtils.ensureDirectory(JsonUtils
					.getStorageDir(context, 8));
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(
					TeacherDbContract.User.CONTENT_URI,
					TeacherDbContract.User.DEFAULT_PROJECTION,
					"u_user_id =?", new String[] {default_user},
					null);
			if (cursor != null) {
				UserAccount account = null;
				// Only the first matching user row is used.
				if (cursor.moveToNext()) {
					account = UserAccount.fromCursor(cursor);
				}
				cursor.close();
				if (account != null && account.token != null) {
					//server verify token
					HashMap<String, Object> params2 = new HashMap<String, Object>();
					params2.put("token", account.token);
					String[] infos = JsonUtils.httpPost(
							"http://appserver.example:8080/redroo/token/verify.json",
							Requests.encodeParams(params2));
					// If the reply has no "code" or fails to parse, validate stays 0 and 0 is
					// written to u_token_valid.
					int validate = 0;
					// Only a server's answer decides the token; offline or on an error status the
					// stored value stays.
					if (infos[0].equals("200") && JsonUtils.isValidJson(infos[1])) {
							try {
								JSONObject jobj = new JSONObject(infos[1]);
								if (jobj.has("code")) {
									validate = jobj.getInt("code");
								}
							} catch (JSONException e) {
								Log.e("rk", "can not verify token: "+e.getMessage());
							}
							ContentValues values = new ContentValues();
							values.put("u_token_valid", validate);
							resolver.update(TeacherDbContract.User.CONTENT_URI, values, "u_user_id=?", new String[]{default_user });
					}
				}
			}
		}
		
		// Runs after the token flag has been updated, so it reads the latest validity.
		RedKangaroo.getInstance().checkDefaultUser();
		

		if (isNetworkAvailable) {
			SharedPreferences.Editor editor = prefs.edit();
			// On an existing install, home data is refreshed only when older than the interval; a
			// failed refresh returns 106 and keeps the old stored data.
			if (appInited) {
				if ((currentTime - time2) > AppState.CHECK_INTERVAL_MS) {
					// 超过检查间隔时重新下载首页数据
					String[] infos = JsonUtils.httpGet("http://appserver.example:8080/redroofiles/home");
					if (infos[0].equals("200") && JsonUtils.isValidJson(infos[1])) {
						editor.putString("key_home",
								infos[1]);
						editor.putLong("key_home_check_time",
								currentTime);
						editor.commit();
					} else {
						return 106;
					}
				}
			} else {
				// First launch must fetch home data; on failure it returns 105 and key_app_inited
				// stays false, so the next launch tries again.
				String[] infos = JsonUtils.httpGet("http://appserver.example:8080/redroofiles/home");
				if (infos[0].equals("200") && JsonUtils.isValidJson(infos[1])) {
					editor.putString("key_home",
							infos[1]);
					editor.putLong("key_home_check_time",
							currentTime);
					editor.commit();

					// key_app_inited is set only after home data was stored, so the flag never
					// marks an install that has no home data.
					editor.putBoolean(
							"key_app_inited", true);
					editor.commit();
				} else {
					return 105;
				}
			}
		} else {
			// Offline with an existing install, start-up continues on the stored home data.
			if (!appInited) {
				// 首次安装
				return 105;
			}
		}
		
		TaskCache.getInstance(context);

		if (JsonUtils.isExternalStorageAvailable()) {
			long size = JsonUtils.getAvailableSize(JsonUtils.getRootDirectory(context));
			// Message 109 is sent straight from the background thread, so the handler gets it
			// before the final status from onPostExecute.
			if (size < 20 * 1024 * 1024 && handler != null) {// 可用空间小于20M时通知
				handler.sendEmptyMessage(109);
			}
		}
		
		// 初始化至少持续1200毫秒
		long exetime = TimeUtils.currentTimeMillis() - start_time;
		if (exetime < 1200L) {
			try {
				Thread.sleep(1200L - exetime);
			} catch (InterruptedException e) {
			}
		}
		// Cancellation is checked only here; a cancelled AsyncTask runs onCancelled instead of
		// onPostExecute, so the handler does not receive 101.
		if (isCancelled())
			return 101;
		return 102;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Early returns 105 and 106 reach the handler here in the same way as 102.
		if (handler != null) {
			handler.sendEmptyMessage(result);
		}
	}
}
