/*
 * Marks the tapped courseware in CoursewareFragment's collections as selected and refreshes the
 * collection adapter; selected is only ever set to true here, so tapping again does not clear it.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.model.Courseware;

class SelectDetailListener implements AdapterView.OnItemClickListener {
    final CoursewareFragment owner;

    SelectDetailListener(final CoursewareFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        final Courseware item = owner.collections.get(position);
        if (item != null) {
            item.selected = true;
        }

        if (owner.collectionAdapter != null) {
            owner.collectionAdapter.notifyDataSetChanged();
        }
    }
}
