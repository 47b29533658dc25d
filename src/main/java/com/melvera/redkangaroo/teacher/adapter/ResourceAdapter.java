/*
 * Lists resources as rows showing a cover and a title. The cover is the first of the resource's
 * image URLs, loaded through the shared image loader. Rows are recycled through a holder stored as
 * the view's tag.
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
import com.melvera.redkangaroo.teacher.model.Book2;

import java.util.ArrayList;

public class ResourceAdapter extends BaseAdapter {

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;
    private final ArrayList<Book2> resources;

    public ResourceAdapter(Context context, ArrayList<Book2> resources) {
        this.context = context;
        this.resources = resources;
    }

    @Override
    public int getCount() {
        return resources.size();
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
        View view = convertView;
        ResourceViewHolder holder;
        // Views are inflated and looked up only when no row is offered for reuse.
        if (view == null) {
            view = View.inflate(context, R.layout.resource_item, null);
            holder = new ResourceViewHolder();
            holder.cover = (ImageView) view.findViewById(R.id.cover);
            holder.nameText = (TextView) view.findViewById(R.id.name);
            view.setTag(holder);
        } else {
            holder = (ResourceViewHolder) view.getTag();
        }

        final Book2 resource = resources.get(position);
        // Null entries bind nothing.
        if (resource != null) {
            // Only the first URL is used; with an empty imageUrls list no load starts, and the
            // title is still set.
            if (resource.imageUrls.size() > 0) {
                imageLoader.displayImage(resource.imageUrls.get(0), holder.cover);
            }
            holder.nameText.setText(resource.title);
        }

        return view;
    }

    private static final class ResourceViewHolder {
        ImageView cover;
        TextView nameText;

        public ResourceViewHolder() {
        }
    }
}
