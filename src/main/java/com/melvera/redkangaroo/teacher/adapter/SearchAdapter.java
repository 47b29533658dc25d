/*
 * Binds each Material result to a share_item tile. The cover URL goes to the shared ImageLoader,
 * then the title, the teacher as the author line and a formatted syncTime are set.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.model.Material;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.util.ArrayList;

/**
 * Search results: cover, title, author and time of a courseware, book or diary.
 */
public class SearchAdapter extends BaseAdapter {

    /**
     * Shared ImageLoader singleton; it has to be configured before getView runs, or displayImage
     * fails.
     */
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;
    private final ArrayList<Material> results;

    public SearchAdapter(Context context, ArrayList<Material> results) {
        this.context = context;
        this.results = results;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A tile is inflated only when the list offers no recycled view; after that, every
            // field is overwritten below.
            convertView = View.inflate(context, R.layout.share_item, null);
        }
        // A syncTime of 0 or less sets null text, so the time field is blank. Any positive value,
        // such as 1, goes through TimeUtils.formatDateTime.
        Material item = results.get(position);
        ImageView cover = (ImageView) convertView.findViewById(R.id.cover);
        // Loaded asynchronously: the tile returns at once and the image appears when the load
        // finishes.
        imageLoader.displayImage(item.cover, cover);
        ((TextView) convertView.findViewById(R.id.title)).setText(item.title);
        ((TextView) convertView.findViewById(R.id.author)).setText(item.teacher);
        ((TextView) convertView.findViewById(R.id.time)).setText(item.syncTime > 0 ? TimeUtils.formatDateTime(item.syncTime) : null);
        return convertView;
    }
}
