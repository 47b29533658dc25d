/*
 * Fills share_item tiles from Share entries with a cover, title, author and time. Only covers that
 * start with http are fetched through the shared ImageLoader; any other cover shows the bundled
 * default_icon drawable.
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
import com.melvera.redkangaroo.teacher.model.Share;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.util.ArrayList;

/**
 * A class's shares as tiles. A cover that is no URL (the "add album" tile) shows the default icon.
 */
public class ShareAdapter extends BaseAdapter {

    /**
     * ImageLoader singleton; it must be configured before the first tile is bound, or displayImage
     * fails.
     */
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;
    private final ArrayList<Share> shares;

    public ShareAdapter(Context context, ArrayList<Share> shares) {
        this.context = context;
        this.shares = shares;
    }

    @Override
    public int getCount() {
        return shares.size();
    }

    @Override
    public Object getItem(int position) {
        return shares.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.share_item, null);
        }
        Share item = shares.get(position);
        // Any cover starting with "http", which includes "https", is loaded. A null cover or any
        // other string falls through to the default icon.
        ImageView cover = (ImageView) convertView.findViewById(R.id.cover);
        // The "add album" tile carries no URL as its cover.
        if (item.cover != null && item.cover.startsWith("http")) {
            imageLoader.displayImage(item.cover, cover);
        } else {
            // Setting the icon explicitly also replaces whatever image a recycled tile was showing
            // before.
            cover.setImageResource(R.drawable.default_icon);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(item.title);
        ((TextView) convertView.findViewById(R.id.author)).setText(item.author);
        ((TextView) convertView.findViewById(R.id.time)).setText(item.time > 0 ? TimeUtils.formatDateTime(item.time) : null);
        // Above this, a time of 0 or less gives null text and a blank field, while a positive time
        // is formatted by TimeUtils.formatDateTime.
        return convertView;
    }
}
