// Stand-in for Universal Image Loader's DisplayImageOptions (and its Builder, a_2) under obfuscated names: hands on to them.
package com.b.a.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public final class c_2 {

    final DisplayImageOptions options;

    c_2(DisplayImageOptions options) {
        this.options = options;
    }

    public static class a_2 {

        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        /** showStubImage. */
        public a_2 a(int resId) {
            builder.showStubImage(resId);
            return this;
        }

        /** showImageOnLoading. */
        public a_2 b(int resId) {
            builder.showImageOnLoading(resId);
            return this;
        }

        /** showImageForEmptyUri. */
        public a_2 c(int resId) {
            builder.showImageForEmptyUri(resId);
            return this;
        }

        /** cacheInMemory. */
        public a_2 b(boolean cache) {
            builder.cacheInMemory(cache);
            return this;
        }

        /** cacheOnDisc. */
        public a_2 c(boolean cache) {
            builder.cacheOnDisc(cache);
            return this;
        }

        /** cacheOnDisk. */
        public a_2 d(boolean cache) {
            builder.cacheOnDisk(cache);
            return this;
        }

        /** considerExifParams. */
        public a_2 e(boolean consider) {
            builder.considerExifParams(consider);
            return this;
        }

        /** imageScaleType. */
        public a_2 a(com.b.a.b.a.d scaleType) {
            builder.imageScaleType(ImageScaleType.valueOf(scaleType.name()));
            return this;
        }

        /** bitmapConfig. */
        public a_2 a(Bitmap.Config config) {
            builder.bitmapConfig(config);
            return this;
        }

        /** decodingOptions. */
        public a_2 a(BitmapFactory.Options decodingOptions) {
            builder.decodingOptions(decodingOptions);
            return this;
        }

        /** preProcessor. */
        public a_2 a(com.b.a.b.g.a_2 processor) {
            builder.preProcessor(processor::a);
            return this;
        }

        /** build. */
        public c_2 d() {
            return new c_2(builder.build());
        }
    }
}
