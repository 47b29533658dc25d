package com.melvera.redkangaroo.teacher.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapUtils {
	private BitmapUtils() {}

	/**
	 * The toast on screen; a new message replaces it (ToastRunnable).
	 */
	static Toast toast;

	/**
	 * Downloads an image; null when it cannot be fetched or decoded.
	 */
	public static final Bitmap loadBitmap(String url) {
		try {
			InputStream in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Takes down the toast on screen.
	 */
	public static final void reset() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}
}
