/*
 * Opens the delete screen for the shown picture, passing type 13 and the activity's serverId, and
 * waits for its result with request code 0.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;

class PicDetailDeleteListener implements View.OnClickListener {

    final PicDetailActivity activity;

    PicDetailDeleteListener(final PicDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Log.d("rk","delete");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("key_type", 13);
        // serverId is read at click time, so it must be set before the delete button can be
        // pressed.
        intent.putExtra("key_server_id", activity.serverId);
        intent.setClass(activity, DeleteActivity.class);
        activity.startActivityForResult(intent, 0);

    }
}
