/*
 * Renders each second-level Category name in a text_item tab and marks the row whose position
 * equals selectedPosition as selected, so a selector background can highlight it.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.model.Category;

import java.util.ArrayList;

/**
 * Second-level categories as tabs; the selected one is highlighted.
 */
public class SecondCategoryAdapter extends BaseAdapter {

    /**
     * The highlighted item; callers set it and then call notifyDataSetChanged.
     */
    public int selectedPosition = 0;

    private final Context context;
    /**
     * Held by reference, not copied; callers who change it must also call notifyDataSetChanged.
     */
    private final ArrayList<Category> items;

    public SecondCategoryAdapter(Context context, ArrayList<Category> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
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
        ((TextView) convertView.findViewById(R.id.text)).setText(items.get(position).name);
        // Set on every bind, true or false, so a recycled view never keeps an old highlight. A
        // selectedPosition outside 0 to count-1, such as -1, highlights no tab.
        convertView.setSelected(position == selectedPosition);
        return convertView;
    }
}
