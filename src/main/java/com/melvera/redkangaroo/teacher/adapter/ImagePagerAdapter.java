package com.melvera.redkangaroo.teacher.adapter;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.melvera.redkangaroo.teacher.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Pages over ImageViews built by the caller, loading each page's image when the pager instantiates
 * that page.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private d_2 imageLoader = d_2.a();
    private final c_2 displayOptions = new c_2.a_2()
            .b(R.drawable.default_icon)
            .c(R.drawable.default_icon)
            .b(false)
            .d(true)
            .a(Bitmap.Config.RGB_565)
            .a(com.b.a.b.a.d.IN_SAMPLE_INT)
            .d();

    private ArrayList<ImageView> imageViews;
    private final ArrayList<String> paths;

    public ImagePagerAdapter(String uri, ArrayList<ImageView> imageViews, ArrayList<String> paths) {
        this.imageViews = imageViews;
        this.paths = paths;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each ImageView is added as it is, so it must not already have a parent.
        container.addView(imageViews.get(position), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setPadding(1, 0, 1, 0);
        // paths is indexed by the same position as imageViews, which sets the count. It therefore
        // needs at least as many entries as imageViews.
        String localPath = paths.get(position);
        if (localPath.startsWith("http")) {
            imageLoader.a(localPath, imageViews.get(position), displayOptions);
        } else {
            File file = new File(localPath);
            if (file.exists() && file.isFile()) {
                // Local files are loaded through a file URI built by Uri.fromFile, and missing
                // files load nothing.
                imageLoader.a(Uri.fromFile(file).toString(), imageViews.get(position), displayOptions);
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
        // Forces every page to be recreated on notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }
}
