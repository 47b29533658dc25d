/*
 * Adapts book categories to cells that show each category's cover and name, using the
 * courseware_category layout and loading covers through the shared ImageLoader. The list is kept
 * by reference, so changes to it appear after notifyDataSetChanged.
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
import com.melvera.redkangaroo.teacher.model.BookCategory;

import java.util.ArrayList;

/**
 * Book categories by cover and name, like CoursewareCategoryAdapter.
 */
public class BookCategoryAdapter extends BaseAdapter {

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;
    private final ArrayList<BookCategory> categories;

    public BookCategoryAdapter(Context context, ArrayList<BookCategory> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only a missing cell is inflated; a recycled one has its cover and name replaced, so
            // it never shows the previous category.
            convertView = View.inflate(context, R.layout.courseware_category, null);
        }
        BookCategory item = categories.get(position);
        imageLoader.displayImage(item.categoryCover, (ImageView) convertView.findViewById(R.id.category_cover));
        ((TextView) convertView.findViewById(R.id.category_name)).setText(item.categoryName);
        return convertView;
    }
}
