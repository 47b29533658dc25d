/*
 * Marks the tapped slide as selected and redraws the slide list; this only sets the flag, so
 * tapping again leaves it true.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.model.Courseware;

class CoursewareItemClickListener implements AdapterView.OnItemClickListener {

    final CoursewareCategoryDetailActivity activity;

    CoursewareItemClickListener(final CoursewareCategoryDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int which, final long id) {
        // A null entry skips marking but still triggers the redraw.
        final Courseware courseware = activity.slides.get(which);
        if (courseware != null) {
            courseware.selected = true;
        }
        if (activity.slideAdapter != null) {
            activity.slideAdapter.notifyDataSetChanged();
        }
    }

}
