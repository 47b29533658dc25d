/*
 * Binds a list of Category entries to rows that each show a cover image and a name. getView
 * inflates a row only when no recycled view is offered, keeps its child views in a holder stored
 * as the view's tag, and then fills them from the entry at that position.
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
import com.melvera.redkangaroo.teacher.model.Category;

import java.util.ArrayList;

public class CoursewareCategoryAdapter extends BaseAdapter {

    /**
     * Shared image loader singleton; displayImage puts the cover referenced by the entry into the
     * row's ImageView.
     */
    private final ImageLoader               imageLoader = ImageLoader.getInstance();

    private final Context           context;
    private final ArrayList<Category> categories;

    public CoursewareCategoryAdapter(Context context, ArrayList<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CoursewareCategoryViewHolder holder;
        // A recycled row already carries its holder as its tag, so findViewById runs only once per
        // inflated row.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.courseware_category, null);
            holder = new CoursewareCategoryViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.category_cover);
            holder.name = (TextView) convertView.findViewById(R.id.category_name);
            convertView.setTag(holder);
        } else {
            holder = (CoursewareCategoryViewHolder) convertView.getTag();
        }
        Category category = categories.get(position);
        // A null entry skips binding, so the row keeps whatever it last showed.
        if (category != null) {
             imageLoader.displayImage(category.cover, holder.cover);
            holder.name.setText(category.name);
        }
        return convertView;
    }

    private final static class CoursewareCategoryViewHolder {
        ImageView cover;
        TextView  name;
    }
}
