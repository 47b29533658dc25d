/*
 * Opens the picture detail screen for a tapped grid image, filling the same extras as an album
 * click: id, owner, creation time, path and author.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.model.Resource;

class ClassShareGridClickListener implements AdapterView.OnItemClickListener {

    final ClassShareActivity activity;

    ClassShareGridClickListener(final ClassShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
            long id) {

        // The modulo wraps positions back into the album list, so with 4 albums position 9 maps to
        // index 1; albums must be non-empty, since size 0 would divide by zero.
        int currentIndex = position % activity.albums.size();
        // 内容点击回调

        Resource resource = activity.albums.get(currentIndex);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(activity, PicDetailActivity.class);

        intent.putExtra("key_id", resource.resourceId);
        intent.putExtra("key_user_id", resource.userId);

        intent.putExtra("key_create_time", resource.createTime);
        intent.putExtra("key_data", resource.path);
        // resource.user must be non-null, because the author name and portrait are read from it.
        intent.putExtra("key_author_name", resource.user.name);
        intent.putExtra("key_author_portrait", resource.user.portrait);
        activity.startActivity(intent);
    }
}
