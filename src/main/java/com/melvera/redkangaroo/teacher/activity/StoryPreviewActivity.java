/*
 * Shows a swipeable full-screen preview of a list of images passed in the launching intent,
 * starting at a given page with a dot indicator. Without any images it shows a toast and finishes.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.adapter.ImagePagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class StoryPreviewActivity extends BaseActivity implements View.OnClickListener {

    private ArrayList<String> images;
    private ImageButton backButton;
    /**
     * Starting page; 0 when the intent has no "key_index" extra.
     */
    private int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview);

        Intent intent = this.getIntent();

        if (intent != null) {
            images = intent.getStringArrayListExtra("key_preview_images");
            index = intent.getIntExtra("key_index", 0);
        }
        // A missing or empty list finishes at once, so no view below is set up.
        if (images == null || images.size() == 0) {
            Toast.makeText(this, R.string.no_image_chosed, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            backButton = (ImageButton) findViewById(R.id.action_back);
            backButton.setOnClickListener(this);

            ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
            // images is non-null here, so count is simply the list size.
            int count = this.images == null ? 0 : this.images.size();
            for (int i = 0; i < count; i++) {
                ImageView image = new ImageView(this);
                // Each page starts with the default icon, one view per image path, so the views
                // and paths stay index-aligned.
                image.setImageResource(R.drawable.default_icon);
                imageViews.add(image);
            }
            // The adapter gets the placeholder views and the image paths in the same order; its
            // first argument is null.
            ImagePagerAdapter adapter = new ImagePagerAdapter(null, imageViews, this.images);
            ViewPager pager = (ViewPager) findViewById(R.id.preview_pager);
            pager.setAdapter(adapter);
            CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.preview_indicator);
            indicator.setViewPager(pager);
            // Selecting the page through the indicator also moves the pager it is attached to.
            indicator.setCurrentItem(index);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                this.finish();
                break;
        }
    }
}
