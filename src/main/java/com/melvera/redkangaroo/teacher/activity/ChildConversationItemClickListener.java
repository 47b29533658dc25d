/*
 * Opens the review detail screen for a tapped conversation row, passing the review's id, its text
 * and a display-ready time string.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.model.Review;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

class ChildConversationItemClickListener implements AdapterView.OnItemClickListener {

    final ChildConversationActivity activity;

    ChildConversationItemClickListener(final ChildConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
            long arg3) {
        Log.d("rk", " onItemClick");
        // The position indexes reviews directly, so the adapter's rows must follow the list's
        // order.
        Review review = activity.reviews.get(position);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setClass(activity, ReviewDetailActivity.class);
        intent.putExtra("key_review_id", review.reviewId);
        intent.putExtra("key_review_content", review.content);
        // The time is formatted here, so the detail screen receives a display string under
        // key_review_time rather than the raw time value.
        intent.putExtra("key_review_time",
                TimeUtils.formatDateTime(review.reviewTime));
        activity.startActivity(intent);
        Log.d("rk", " startActivity(intent);  ReviewDetailActivity");
    }
}
