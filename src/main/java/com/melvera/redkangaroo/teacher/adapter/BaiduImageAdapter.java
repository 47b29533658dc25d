/*
 * Adapts the found online images to thumbnail cells, loading each image's thumbUrl, not its full
 * image, through the shared ImageLoader. The list is kept by reference, so changes to it appear
 * after notifyDataSetChanged.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.model.BaiduImage;

import java.util.ArrayList;

/**
 * Thumbnails of the images an online image search found.
 */
public class BaiduImageAdapter extends BaseAdapter {

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;
    private final ArrayList<BaiduImage> images;

    public BaiduImageAdapter(Context context, ArrayList<BaiduImage> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing cell is inflated; a recycled one keeps its layout and just gets the new
        // thumbnail.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.player_gallery_item, null);
        }
        imageLoader.displayImage(images.get(position).thumbUrl, (ImageView) convertView.findViewById(R.id.content_image));
        return convertView;
    }
}
