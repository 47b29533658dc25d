// Stand-in for Universal Image Loader's ImageDownloader (its Scheme is a_2) under obfuscated names: hands on to ImageDownloader.Scheme.
package com.b.a.b.d;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

public interface b {

    enum a_2 {
        FILE;

        /** Scheme.wrap(path), e.g. "file://" + path. */
        public String b(String path) {
            return ImageDownloader.Scheme.valueOf(name()).wrap(path);
        }
    }
}
