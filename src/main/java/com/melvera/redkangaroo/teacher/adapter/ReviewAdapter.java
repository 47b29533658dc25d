/*
 * Lists reviews, each row showing the review text and its time formatted by
 * TimeUtils.formatDateTime. A new row is inflated only when the list offers none to recycle. Its
 * text views are cached in a holder kept as the row's tag, so recycled rows skip the lookups.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.model.Review;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.util.ArrayList;

public class ReviewAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Review> reviews;

    public ReviewAdapter(Context context, ArrayList<Review> reviews) {
        this.context = context;
        this.reviews = reviews;
    }

    @Override
    public int getCount() {
        return reviews.size();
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
        ReviewViewHolder holder;
        if (view == null) {
            view = View.inflate(context, R.layout.review_item, null);
            holder = new ReviewViewHolder();
            holder.contentText = (TextView) view.findViewById(R.id.review_content);
            holder.timeText = (TextView) view.findViewById(R.id.review_time);
            view.setTag(holder);
        } else {
            holder = (ReviewViewHolder) view.getTag();
        }

        // Entries are read by position from the caller's list, which is held by reference, so the
        // count and contents follow that list after notifyDataSetChanged.
        final Review review = reviews.get(position);
        holder.contentText.setText(review.content);
        holder.timeText.setText(TimeUtils.formatDateTime(review.reviewTime));

        return view;
    }

    private static final class ReviewViewHolder {
        TextView contentText;
        TextView timeText;

        public ReviewViewHolder() {
        }
    }
}
