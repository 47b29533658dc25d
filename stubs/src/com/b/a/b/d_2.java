// Stand-in for Universal Image Loader's ImageLoader under its obfuscated name: hands on to ImageLoader.getInstance().
package com.b.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class d_2 {

    private static final d_2 instance = new d_2();

    private final ImageLoader loader = ImageLoader.getInstance();

    /** ImageLoader.getInstance(). */
    public static d_2 a() {
        return instance;
    }

    /** displayImage(uri, view). */
    public void a(String uri, ImageView view) {
        loader.displayImage(uri, view);
    }

    /** displayImage(uri, view, options). */
    public void a(String uri, ImageView view, c_2 options) {
        loader.displayImage(uri, view, options.options);
    }

    /** Drops the uri from the memory and disk caches, so a file replaced in place is loaded again. */
    public void b(String uri) {
        MemoryCacheUtils.removeFromCache(uri, loader.getMemoryCache());
        DiskCacheUtils.removeFromCache(uri, loader.getDiskCache());
    }

    /** Same as b(uri); the callers use the two as a pair. */
    public void c(String uri) {
        b(uri);
    }

    /** clearMemoryCache(). */
    public void d() {
        loader.clearMemoryCache();
    }

    public void display(String uri, ImageView view) {
        a(uri, view);
    }
}
