/*
 * Routes a tapped class share to a screen chosen by its type: 0 leads to album creation or an
 * album, 1 to a notice, 2 to a book, 3 to the courseware player. The share's id is stored on the
 * activity before routing, so selectedShareId holds the last tapped share for every type. A share
 * of any other type only records that id and opens nothing.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.model.Share;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

class ClassShareItemClickListener implements AdapterView.OnItemClickListener {

    final ClassShareActivity activity;

    ClassShareItemClickListener(final ClassShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
            long id) {
        Share share = activity.shares.get(position);
        // Stored first because the album branch below reads it back as its key_id.
        activity.selectedShareId = share.id;
        if (share.type == 0) {
            Log.d("rk", "share type ==0");
            // Among type 0 shares only row 0 opens album creation; every other type 0 row opens
            // that share's album.
            if (position == 0) {
                // 进入上传图片界面
            	Log.d("rk", " CreateAlbumActivity");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(activity,CreateAlbumActivity.class);
                // In this branch key_id carries the class id, while in the album branch it carries
                // the share id, so the receiving screens read different ids under the same key.
                intent.putExtra("key_id", activity.classId);
                activity.startActivity(intent);
            } else {
            	Log.d("rk", "AlbumDetailActivity");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(activity, AlbumDetailActivity.class);
                // The album screen also gets the share's title and content as its title and
                // description.
                intent.putExtra("key_id", activity.selectedShareId);
                intent.putExtra("key_title", share.title);
                intent.putExtra("key_description", share.content);
                activity.startActivity(intent);
            }
        } else if (share.type == 1) {
            // 进入通知详情界面
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClass(activity, NoticeDetailActivity.class);
            intent.putExtra("key_notice_title", share.title);
            // The time is formatted before sending, so the notice screen receives text rather than
            // the raw value.
            intent.putExtra("key_notice_time",
                    TimeUtils.formatDateTime(share.time));
            intent.putExtra("key_notice_author", share.author);
            intent.putExtra("key_notice_content", share.content);
            activity.startActivity(intent);
        } else if (share.type == 2) {
            // 进入绘本详情界面
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Books are opened by the share's bid, not by its own id.
            intent.putExtra("key_book_id", share.bid);
            intent.setClass(activity, BookDetailActivity.class);
            activity.startActivity(intent);
        }else if (share.type == 3) {
        	//进入课件详情界面
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Courseware is opened by the share's sid under key_server_id.
            intent.putExtra("key_server_id", share.sid);
            intent.setClass(activity, CoursewarePlayerActivity.class);
            activity.startActivity(intent);
        }
    }
}
