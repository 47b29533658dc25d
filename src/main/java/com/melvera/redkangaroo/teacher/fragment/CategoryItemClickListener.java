/*
 * Handles a tap on a review in ClassReviewFragment. It swaps the review list out for the comment
 * panel with slide animations, records the chosen review's id, content and time, resets comment
 * paging and starts loading that review's comments, all by writing straight into the fragment's
 * package-private fields.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.model.Review;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

class CategoryItemClickListener implements AdapterView.OnItemClickListener {
    final ClassReviewFragment owner;

    CategoryItemClickListener(final ClassReviewFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        // Each panel is switched and animated only when it is not already in the target state, so
        // repeated taps do not replay the animations.
        if (owner.reviewView != null && owner.reviewView.getVisibility() != View.GONE) {
            owner.reviewView.setVisibility(View.GONE);
            owner.reviewView.setAnimation(AnimationUtils.loadAnimation(owner.getActivity(),
                    R.anim.slide_out_from_left));
        }
        if (owner.reviewCommentView != null && owner.reviewCommentView.getVisibility() != View.VISIBLE) {
            owner.reviewCommentView.setVisibility(View.VISIBLE);
            owner.reviewCommentView.setAnimation(AnimationUtils.loadAnimation(
                    owner.getActivity(), R.anim.slide_in_from_right));
        }

        final Review item = owner.reviews.get(position);
        owner.reviewId = item.reviewId;
        owner.reviewContentText.setText(item.content);
        owner.reviewTimeText.setText(TimeUtils.formatDateTime(item.reviewTime));

        // Paging and the comment list are reset and the adapter told before loading, so comments
        // from the previous review never show under the new one.
        owner.commentPage = 1;
        owner.commentsEnded = false;
        owner.comments.clear();
        if (owner.commentAdapter != null) {
            owner.commentAdapter.notifyDataSetChanged();
        }
        owner.loadComments(false);
    }
}
