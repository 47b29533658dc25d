/*
 * Opens the image picker in mode 1 when the add-image button is clicked, using request code 2 so
 * the result can be told apart from other requests.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.view.View;

import com.melvera.redkangaroo.teacher.R;

class CreateCoursewareAddImageModeListener implements View.OnClickListener {

    /**
     * Typed as BaseFragmentActivity, so any such activity can attach it and receive the result.
     */
    final BaseFragmentActivity activity;

    CreateCoursewareAddImageModeListener(final BaseFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Clicks on views with any other id fall to the default case and do nothing.
        switch (view.getId()) {
            case R.id.action_add_image:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("key_mode", 1);
                intent.setClass(activity, ChooseImageActivity.class);
                activity.startActivityForResult(intent, 2);
                break;

            default:
                break;
        }
    }
}
