package com.melvera.redkangaroo.teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.model.BaiduImage;

class ChooseImageItemClickListener implements AdapterView.OnItemClickListener {

    final ChooseImageActivity activity;

    ChooseImageItemClickListener(final ChooseImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
            long arg3) {
        BaiduImage image = activity.networkImages.get(position);
        // A null entry leaves the screen open and sets no result.
        if (image != null) {
            Intent data = new Intent();
            // The same remote objUrl goes under both key_uri and key_path, so a caller reading
            // either key gets the image address.
            data.putExtra("key_uri", image.objUrl);
            data.putExtra("key_path", image.objUrl);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }
}
