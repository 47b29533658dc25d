// Stand-in for Universal Image Loader's StorageUtils under its obfuscated name: hands on to it.
package com.b.a.c;

import android.content.Context;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public final class g {

    /** StorageUtils.getOwnCacheDirectory(context, cacheDir). */
    public static File a(Context context, String cacheDir) {
        return StorageUtils.getOwnCacheDirectory(context, cacheDir);
    }
}
