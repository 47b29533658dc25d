/*
 * Opens the picture detail screen for a tapped album image, copying the resource's id, owner,
 * creation time, path and author fields into intent extras.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.model.Resource;

class AlbumItemClickListener implements AdapterView.OnItemClickListener {

    final AlbumDetailActivity activity;

    AlbumItemClickListener(final AlbumDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
            long arg3) {
        Log.d("rk", "pic onitemclick");
        // The position indexes albumImages unchanged, so the list and the adapter's rows must stay
        // in the same order.
        Resource resource = activity.albumImages.get(position);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(activity, PicDetailActivity.class);
        intent.putExtra("key_id", resource.resourceId);
        intent.putExtra("key_user_id", resource.userId);
        intent.putExtra("key_create_time", resource.createTime);
        intent.putExtra("key_data", resource.path);
        // resource.user must be non-null here, since both the author name and portrait are read
        // from it.
        intent.putExtra("key_author_name", resource.user.name);
        intent.putExtra("key_author_portrait", resource.user.portrait);
        activity.startActivity(intent);
    }
}
