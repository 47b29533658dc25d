/*
 * Selects a courseware subcategory: it stores the tapped category's id, resets paging and the
 * slide list, highlights the row and reloads slides.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.view.View;
import android.widget.AdapterView;

class CoursewareCategorySelectListener implements AdapterView.OnItemClickListener {

    final CoursewareCategoryDetailActivity activity;

    CoursewareCategorySelectListener(final CoursewareCategoryDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int which, final long id) {
        activity.subCategoryId = activity.categories.get(which).categoryId;
        // All reset before loadSlides, so the reload starts from page 1 with no slides left from
        // the previous subcategory.
        activity.page = 1;
        activity.lastPage = false;
        activity.slides.clear();
        activity.categoryAdapter.selectedPosition = which;
        activity.categoryAdapter.notifyDataSetChanged();
        activity.loadSlides();
    }
}
