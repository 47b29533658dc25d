// Stand-in for Universal Image Loader's PauseOnScrollListener under its obfuscated name.
package com.b.a.b.f;

import com.b.a.b.d_2;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

public class c extends PauseOnScrollListener {

    /** d_2 wraps ImageLoader.getInstance(), so the listener pauses that loader. */
    public c(d_2 loader, boolean pauseOnScroll, boolean pauseOnFling) {
        super(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
    }
}
