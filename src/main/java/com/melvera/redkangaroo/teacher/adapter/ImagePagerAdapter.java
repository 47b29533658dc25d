/*
 * Pages through a fixed set of ImageViews, loading into each one the image at the same index of
 * paths when the page is created. Remote http paths are loaded by URL and local ones as file URIs,
 * with one set of display options for all pages. imageViews and paths are matched by index, so
 * paths needs an entry for each view.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.R;

import java.io.File;
import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * A default icon shows while loading and for an empty URI; images are cached on disk but not
     * in memory, decoded as RGB_565 at two bytes per pixel, and subsampled by a whole-number
     * factor to fit the view.
     */
    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_icon)
            .showImageForEmptyUri(R.drawable.default_icon)
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT)
            .build();

    private ArrayList<ImageView> imageViews;
    private final ArrayList<String> paths;

    public ImagePagerAdapter(String uri, ArrayList<ImageView> imageViews, ArrayList<String> paths) {
        this.imageViews = imageViews;
        this.paths = paths;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(imageViews.get(position), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A padding of 1 pixel is set on the container's left and right each time a page is added.
        container.setPadding(1, 0, 1, 0);
        String localPath = paths.get(position);
        if (localPath.startsWith("http")) {
            imageLoader.displayImage(localPath, imageViews.get(position), displayOptions);
        } else {
            File file = new File(localPath);
            if (file.exists() && file.isFile()) {
                imageLoader.displayImage(Uri.fromFile(file).toString(), imageViews.get(position), displayOptions);
            }
        }
        return imageViews.get(position);
    }

    @Override
    public int getCount() {
        return imageViews.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager destroy and rebuild every page on
        // notifyDataSetChanged, so each image is loaded again.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the ImageView itself, so a view matches only
        // its own key.
        return view == ((View) object);
    }
}
