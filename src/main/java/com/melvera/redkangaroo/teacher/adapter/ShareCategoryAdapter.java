/*
 * Shows fixed share category labels from a String array as text_item tabs. The tab at
 * selectedPosition is marked selected for its background selector.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.R;

/**
 * The share categories as tabs; the selected one is highlighted.
 */
public class ShareCategoryAdapter extends BaseAdapter {

    /**
     * The highlighted item; callers set it and then call notifyDataSetChanged.
     */
    public int selectedPosition = 0;

    private final Context context;
    /**
     * Held by reference, so the count is the array's length. A position outside it makes getItem
     * or getView throw ArrayIndexOutOfBoundsException.
     */
    private final String[] items;

    public ShareCategoryAdapter(Context context, String[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.text_item, null);
        }
        ((TextView) convertView.findViewById(R.id.text)).setText(items[position]);
        // Reset on every bind so recycled tabs drop any earlier highlight; an out-of-range
        // selectedPosition highlights none.
        convertView.setSelected(position == selectedPosition);
        return convertView;
    }
}
