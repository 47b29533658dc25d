package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.view.View;

import com.melvera.redkangaroo.teacher.R;

class AddImageListener implements View.OnClickListener {

    final EditCoursewareActivity activity;

    AddImageListener(final EditCoursewareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.action_add_image) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("key_mode", 1);
            intent.setClass(activity, ChooseImageActivity.class);
            activity.startActivityForResult(intent, 2);
        }
    }
}
