/*
 * Opens the picture detail screen for a tapped item in the class share grid. It maps the adapter
 * position onto the fragment's ebooks list and passes the resource's id, user id, creation time
 * and path, plus the author's name and portrait, as extras.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.activity.PicDetailActivity;
import com.melvera.redkangaroo.teacher.model.Resource;

class PicItemClickListener implements AdapterView.OnItemClickListener {     //子项的单击
    final ClassShareFragment classShareFragment;

    PicItemClickListener(ClassShareFragment classShareFragment) {
        this.classShareFragment=classShareFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        /**
         %当前pos不一定是真实的copos，对真实的看图要进行位置的计算
         */
        Resource shared=null;
        int p=position%classShareFragment.ebooks.size();        //设当前位置pos=4A，个数：3A，则p=1
        // ebooks must be non-empty when a tap arrives, because the position is reduced modulo its
        // size; each element is cast to Resource.
        shared=(Resource) classShareFragment.ebooks.get(p);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(classShareFragment.getActivity(), PicDetailActivity.class);
        intent.putExtra("key_id", shared.resourceId);
        intent.putExtra("key_user_id", shared.userId);
        intent.putExtra("key_create_time", shared.createTime);
        intent.putExtra("key_data", shared.path);
        // The author extras read shared.user, so every resource in ebooks needs its user set.
        intent.putExtra("key_author_name", shared.user.name);
        intent.putExtra("key_author_portrait", shared.user.portrait);
        // The detail screen is started from the fragment's host activity rather than from the
        // fragment itself.
        classShareFragment.getActivity().startActivity(intent);
    }
}
