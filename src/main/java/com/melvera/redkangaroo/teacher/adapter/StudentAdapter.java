/*
 * Fills resource_item tiles, the same layout as the class tiles, from Child entries. headPortrait
 * is loaded into the cover view through the shared ImageLoader, and childName goes into the name
 * text.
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
import com.melvera.redkangaroo.teacher.model.Child;

import java.util.ArrayList;

/**
 * The children of a class by portrait and name.
 */
public class StudentAdapter extends BaseAdapter {

    /**
     * ImageLoader singleton; displayImage needs it to have been configured beforehand.
     */
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;
    /**
     * The caller's list, not a copy. After removing a child from it, call notifyDataSetChanged.
     */
    private final ArrayList<Child> students;

    public StudentAdapter(Context context, ArrayList<Child> students) {
        this.context = context;
        this.students = students;
    }

    @Override
    public int getCount() {
        return students.size();
    }

    @Override
    public Object getItem(int position) {
        return students.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only without a recycled view. Both the portrait and the name are reassigned
            // on each call, so no earlier child's data remains.
            convertView = View.inflate(context, R.layout.resource_item, null);
        }
        Child item = students.get(position);
        imageLoader.displayImage(item.headPortrait, (ImageView) convertView.findViewById(R.id.cover));
        ((TextView) convertView.findViewById(R.id.name)).setText(item.childName);
        return convertView;
    }
}
