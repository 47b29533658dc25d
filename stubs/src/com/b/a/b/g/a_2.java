// Stand-in for Universal Image Loader's BitmapProcessor under its obfuscated name (a = process).
package com.b.a.b.g;

import android.graphics.Bitmap;

public interface a_2 {
    Bitmap a(Bitmap bitmap);
}
