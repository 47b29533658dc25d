/*
 * Image-loader processor that turns landscape bitmaps upright by rotating them 90 degrees and
 * passes all other bitmaps through unchanged.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.graphics.Bitmap;
import android.graphics.Matrix;

class RotateBitmapProcessor implements com.nostra13.universalimageloader.core.process.BitmapProcessor {

    final AppsActivity.AppListAdapter holder;

    RotateBitmapProcessor(final AppsActivity.AppListAdapter holder) {
        this.holder = holder;
    }

    @Override
    public Bitmap process(Bitmap loadedImage) {
        Bitmap rotatedBitmap = null;
        // Null input skips all work and is returned as null.
        if (loadedImage != null) {
            final int width = loadedImage.getWidth();
            final int height = loadedImage.getHeight();
            // If the bitmap width is larger than height, we rotate
            // 90 degree.
            if (width > height) {
                Matrix m = new Matrix();
                m.postRotate(90);
                rotatedBitmap = Bitmap.createBitmap(loadedImage, 0, 0,
                        width, height, m, true);
                // createBitmap can return the same object, so the source is recycled only when a
                // new bitmap was made; recycling the returned one would leave it unusable.
                if (loadedImage != rotatedBitmap) {
                    loadedImage.recycle();
                }
            }
        }
        // For example, an 800x600 bitmap comes back as 600x800, while 600x800 and square bitmaps
        // are returned as is.
        return rotatedBitmap != null ? rotatedBitmap : loadedImage;
    }
}
