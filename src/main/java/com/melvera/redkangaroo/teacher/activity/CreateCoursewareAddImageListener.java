/*
 * Opens the image picker in mode 0 when the add-image button is clicked, using request code 1 so
 * the activity's result handler can tell this pick apart.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.view.View;

import com.melvera.redkangaroo.teacher.R;

class CreateCoursewareAddImageListener implements View.OnClickListener {

    final CreateCoursewareActivity activity;

    CreateCoursewareAddImageListener(final CreateCoursewareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Views with any other id are ignored, so one listener instance can be attached to several
        // views.
        switch (view.getId()) {
            case R.id.action_add_image:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("key_mode", 0);
                intent.setClass(activity, ChooseImageActivity.class);
                // The picked images come back to this activity's onActivityResult with request
                // code 1.
                activity.startActivityForResult(intent, 1);
                break;

            default:
                break;
        }
    }
}
