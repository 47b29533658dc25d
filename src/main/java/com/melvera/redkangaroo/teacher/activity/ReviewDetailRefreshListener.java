/*
 * Pull-to-refresh callback that starts a new LoadMoreTask on the review detail activity each time
 * the list is pulled.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.util.Log;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class ReviewDetailRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {

    final ReviewDetailActivity activity;

    ReviewDetailRefreshListener(final ReviewDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        Log.d("rk"," onRefresh");
        // A new task per pull is required, since an AsyncTask can run only once.
        activity.new LoadMoreTask().execute();
    }
}
