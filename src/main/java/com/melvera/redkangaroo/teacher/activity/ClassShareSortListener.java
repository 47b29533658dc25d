/*
 * Switches the class share view to the tapped category: it resets paging and clears the loaded
 * shares, then loads albums for any category other than 0, or the share and notice page for
 * category 0.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class ClassShareSortListener implements AdapterView.OnItemClickListener {

    final ClassShareActivity activity;

    ClassShareSortListener(final ClassShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int which,
            long arg3) {
        activity.category = which;
        // The adapter's selected position is updated and redrawn so the tapped category is
        // highlighted.
        activity.categoryAdapter.selectedPosition = which;
        activity.categoryAdapter.notifyDataSetChanged();
        // Paging restarts at page 1 with lastPageReached cleared, so the next load begins from the
        // first page.
        activity.page = 1;
        activity.lastPageReached = false;
        activity.shares.clear();
        // shareAdapter may not exist yet, hence the null checks before each notify.
        if (activity.shareAdapter != null) {
            activity.shareAdapter.notifyDataSetChanged();
            }
        // 更新班级相册
        if (which != 0) {
            activity.loadAlbumPage();
            }
        // 更新班级分享和公告.
        if (which == 0) {
            Log.d("rk", "shuxingtongnian");
            activity.loadClassSharePage();
            if (activity.shareAdapter != null){
                activity.shareAdapter.notifyDataSetChanged();
            }            
        }
    }
}
