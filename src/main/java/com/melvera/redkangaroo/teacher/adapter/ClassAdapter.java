/*
 * Fills resource_item tiles from SchoolClass entries. The classCover URL goes to the shared
 * ImageLoader, which loads it asynchronously into the cover view, and className goes into the name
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
import com.melvera.redkangaroo.teacher.model.SchoolClass;

import java.util.ArrayList;

/**
 * The teacher's classes by cover and name.
 */
public class ClassAdapter extends BaseAdapter {

    /**
     * Process-wide ImageLoader singleton; displayImage fails unless the singleton was configured
     * with a configuration before the first row is drawn.
     */
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;
    private final ArrayList<SchoolClass> classes;

    public ClassAdapter(Context context, ArrayList<SchoolClass> classes) {
        this.context = context;
        this.classes = classes;
    }

    @Override
    public int getCount() {
        return classes.size();
    }

    @Override
    public Object getItem(int position) {
        return classes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered. Both the cover and the name are
        // rewritten on every call, so a reused tile never keeps the previous class's picture or
        // title.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.resource_item, null);
        }
        SchoolClass item = classes.get(position);
        imageLoader.displayImage(item.classCover, (ImageView) convertView.findViewById(R.id.cover));
        ((TextView) convertView.findViewById(R.id.name)).setText(item.className);
        return convertView;
    }
}
