/*
 * Marks the tapped courseware in CoursewareFragment's detail list as selected and refreshes the
 * detail adapter; selected is only set to true here, and a null item is skipped while the adapter
 * still refreshes.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.model.Courseware;

class SelectItemListener implements AdapterView.OnItemClickListener {
    final CoursewareFragment owner;

    SelectItemListener(final CoursewareFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        final Courseware item = owner.detailCoursewares.get(position);
        if (item != null) {
            item.selected = true;
        }

        if (owner.detailAdapter != null) {
            owner.detailAdapter.notifyDataSetChanged();
        }
    }

}
