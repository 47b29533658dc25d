/*
 * Serves banner pictures to a Gallery as if the list never ended, mapping every position back onto
 * the real list by remainder. Each cell is a square sized from the banner_width dimension and
 * shows the picture's path through the shared ImageLoader.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.model.Resource;

import java.util.ArrayList;

/**
 * The banner's pictures, repeated without end: position p shows picture p % size, so the banner
 * can start in the middle (setSelection(100)) and scroll both ways.
 */
public class BannerAdapter extends BaseAdapter {

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;
    private final ArrayList<Resource> pictures;

    public BannerAdapter(Context context, ArrayList<Resource> pictures) {
        this.context = context;
        this.pictures = pictures;
    }

    @Override
    public int getCount() {
        // An empty list reports 0, so getItem and getView are never asked to take a remainder by
        // zero.
        return pictures.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        // Example with 3 pictures: position 7 gives 7 % 3 = 1, the second picture.
        return pictures.get(position % pictures.size());
    }

    @Override
    public long getItemId(int position) {
        // Ids are raw positions, so two positions showing the same picture still get different
        // ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.player_gallery_item, null);
            // The square size is set only when a cell is inflated; recycled cells keep it.
            int size = context.getResources().getDimensionPixelSize(R.dimen.banner_width);
            convertView.setLayoutParams(new Gallery.LayoutParams(size, size));
        }
        imageLoader.displayImage(pictures.get(position % pictures.size()).path,
                (ImageView) convertView.findViewById(R.id.content_image));
        return convertView;
    }
}
