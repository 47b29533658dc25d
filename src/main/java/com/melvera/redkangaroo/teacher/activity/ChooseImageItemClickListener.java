/*
 * Closes the image picker with the tapped network result, wrapping that image's objUrl as the
 * single path of an Image placed in the result intent.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.model.BaiduImage;
import com.melvera.redkangaroo.teacher.model.Image;

class ChooseImageItemClickListener implements AdapterView.OnItemClickListener {

    final ChooseImageActivity activity;

    ChooseImageItemClickListener(final ChooseImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
            long arg3) {
        BaiduImage image = activity.networkImages.get(position);
        // A null entry is ignored and the picker stays open.
        if (image != null) {
            Intent data = new Intent();
            // Every caller reads the picked images from key_files, as the other two tabs return.
            Image files = new Image();
            files.paths.add(image.objUrl);
            data.putExtra("key_files", files);
            // RESULT_OK followed by finish delivers the data to the caller's onActivityResult.
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }
}
