/*
 * Selects a sub-category in CoursewareFragment: it stores the chosen category id, restarts detail
 * paging at page 1 with the detail list emptied, marks the tapped row as selected in the filter
 * adapter and loads the first detail page.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.model.Category;

class ChapterItemClickListener implements AdapterView.OnItemClickListener {
    final CoursewareFragment owner;

    ChapterItemClickListener(final CoursewareFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        final Category category = owner.subCategories.get(position);
        owner.subCategoryId = category.categoryId;
        owner.detailPage = 1;
        owner.detailLastPage = false;
        owner.detailCoursewares.clear();
        owner.categoryFilterAdapter.selectedPosition = position;
        owner.categoryFilterAdapter.notifyDataSetChanged();
        owner.loadDetailPage();
    }
}
