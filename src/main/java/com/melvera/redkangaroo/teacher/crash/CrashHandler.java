/*
 * Installs a process-wide uncaught-exception handler that, on a crash, shows a toast on a helper
 * thread, gathers the app version and Build fields, writes them with the stack trace to a
 * timestamped file when logging is enabled, then waits and either ends the process or passes the
 * crash to the handler that was installed before. init must run first, because it supplies the
 * Context that every later step reads and records the handler to chain to. Device info lives in
 * one shared map that collection fills and saving reads, so collection must come before saving.
 */
package com.melvera.redkangaroo.teacher.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Holder idiom: the instance is created when getInstance first touches this class, and class
	 * initialization makes that happen once.
	 */
	private static class SingletonHolder {
		static CrashHandler instance = new CrashHandler();
	}

	/**
	 * Keys are versionName, versionCode and each Build field name; later calls overwrite the same
	 * keys and never clear the map.
	 */
	private Map<String, String> deviceInfo = new HashMap<String, String>();

	private Thread.UncaughtExceptionHandler defaultHandler;
	private DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

	/**
	 * Package-private so CrashToastThread can read it; null until init runs.
	 */
	Context context;

	private CrashHandler() {
	}

	public static final synchronized CrashHandler getInstance() {
		return SingletonHolder.instance;
	}

	public void init(Context ctx) {
		context = ctx;
		// The previous handler is kept so a crash can still be passed on after it has been logged.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Delegates at once only when ex is null and a previous handler exists; every other case
		// reaches the wait-and-exit branch, with logging done only when ex was non-null.
		if (!handleException(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// The pause gives the toast thread time to display before the process goes away.
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				// ignore
			}
			// Below API 17 the process is killed directly; from API 17 on, the crash goes to the
			// saved handler.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			} else {
				defaultHandler.uncaughtException(thread, ex);
			}
			
		}
	}

	/**
	 * Returns false only for null input; otherwise the toast starts asynchronously while
	 * collection and file writing run on the crashing thread.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		new CrashToastThread(this).start();
		collectDeviceInfo(context);
		saveCrashLog(context, ex);
		return true;
	}

	public void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("rk", "an error occured when collect package info", e);
		}
		// Reads every static field of Build by reflection; a field whose value is null throws on
		// toString, is logged and skipped, and the loop goes on.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
			} catch (Exception e) {
				Log.e("rk", "an error occured when collect crash info", e);
			}
		}
	}

	/**
	 * Returns the file name, or null when logging is disabled or writing threw; the name is also
	 * returned when external storage is not mounted and no file was written.
	 */
	private String saveCrashLog(Context context, Throwable ex) {
		if (JsonUtils.isLogEnabled()) {
			StringBuffer sb = new StringBuffer();
			for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
				sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
			}
			StringWriter writer = new StringWriter();
			PrintWriter printer = new PrintWriter(writer);
			// printStackTrace already prints the cause chain; the loop then appends each cause's
			// own trace after it as well.
			ex.printStackTrace(printer);
			Throwable cause = ex.getCause();
			while (cause != null) {
				cause.printStackTrace(printer);
				cause = cause.getCause();
			}
			printer.close();
			sb.append(writer.toString());

			try {
				String time = dateFormat.format(new Date());
				// Names follow trace_yyyyMMdd_HHmmss.log, so two crashes in the same second target
				// the same file and the later write replaces the earlier one.
				String fileName = "trace_" + time + ".log";
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File dir = JsonUtils.getTraceDirectory(context);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					File file = new File(dir, fileName);
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(sb.toString().getBytes());
						fos.flush();
					} finally {
						fos.close();
					}
				}
				return fileName;
			} catch (Exception e) {
				Log.e("rk", "an error occured while writing file...", e);
			}
		}

		return null;
	}
}
