/*
 * Adapts books to cells that show each book's cover image and name, loading the cover through the
 * shared ImageLoader. The list is kept by reference, so changes to it appear after
 * notifyDataSetChanged.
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
import com.melvera.redkangaroo.teacher.model.Book;

import java.util.ArrayList;

/**
 * Books by cover and name.
 */
public class BookAdapter extends BaseAdapter {

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;
    private final ArrayList<Book> books;

    public BookAdapter(Context context, ArrayList<Book> books) {
        this.context = context;
        this.books = books;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing cell is inflated; a recycled one has both its cover and its name
        // replaced, so no old text stays.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.resource_item, null);
        }
        Book item = books.get(position);
        imageLoader.displayImage(item.cover, (ImageView) convertView.findViewById(R.id.cover));
        ((TextView) convertView.findViewById(R.id.name)).setText(item.bookName);
        return convertView;
    }
}
