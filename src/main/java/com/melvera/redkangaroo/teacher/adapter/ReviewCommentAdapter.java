/*
 * Uses the comment_item layout for ReviewComment replies. Each row gets the username, the content
 * and replyTime, which is formatted by TimeUtils.formatDateTime.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.model.ReviewComment;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.util.ArrayList;

/**
 * Replies to a review: who, what and when.
 */
public class ReviewCommentAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The caller's list itself, not a copy. Appending replies to it and calling
     * notifyDataSetChanged is enough for them to appear.
     */
    private final ArrayList<ReviewComment> comments;

    public ReviewCommentAdapter(Context context, ArrayList<ReviewComment> comments) {
        this.context = context;
        this.comments = comments;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id no longer names the same reply once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.comment_item, null);
        }
        // Every field is reassigned on each bind, so a recycled view carries nothing over from the
        // reply it showed before.
        ReviewComment comment = comments.get(position);
        ((TextView) convertView.findViewById(R.id.comment_user)).setText(comment.username);
        ((TextView) convertView.findViewById(R.id.comment_content)).setText(comment.content);
        ((TextView) convertView.findViewById(R.id.comment_time)).setText(TimeUtils.formatDateTime(comment.replyTime));
        return convertView;
    }
}
