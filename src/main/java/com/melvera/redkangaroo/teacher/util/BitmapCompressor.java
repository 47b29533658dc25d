package com.melvera.redkangaroo.teacher.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapCompressor {
	private BitmapCompressor() {}

	private static final int MAX_SIDE = 1024;

	/**
	 * Decodes the image at path scaled down by powers of two until its longer side is at most
	 * 1024 px, writes it to out as JPEG (quality 80) and returns it; null when it cannot be
	 * decoded.
	 */
	public static final Bitmap compressImage(String path, ByteArrayOutputStream out) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap != null) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		return bitmap;
	}
}
