/*
 * Shows a short toast for an activity and keeps it in the static BitmapUtils.toast field,
 * cancelling whichever toast that field held first so only the latest message stays visible. It
 * runs on a Looper thread such as the UI thread, as Toast.makeText requires.
 */
package com.melvera.redkangaroo.teacher.util;

import android.app.Activity;
import android.widget.Toast;

@SuppressWarnings("deprecation")
final class ToastRunnable implements Runnable {
	final Activity activity;
	final String message;

	ToastRunnable(Activity activity, String message) {
		super();
		this.activity = activity;
		this.message = message;
	}

	@Override
	public void run() {
		if (BitmapUtils.toast != null) {
			BitmapUtils.toast.cancel();
			BitmapUtils.toast = null;
		}
		BitmapUtils.toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		BitmapUtils.toast.show();
	}

}
