/*
 * Ties ClassReviewFragment's pull-to-refresh list to its comment loading, so each pull calls
 * loadComments(false), the same call a review tap makes after it resets paging.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class RefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
	final ClassReviewFragment owner;

	RefreshListener(final ClassReviewFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
		owner.loadComments(false);
	}

}
