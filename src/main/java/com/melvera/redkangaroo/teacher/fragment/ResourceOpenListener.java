/*
 * Opens ResourceActivity for the tapped row of CoursewareFragment's materials, passing the Book2
 * item as a Serializable extra under the key resource.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.teacher.activity.ResourceActivity;
import com.melvera.redkangaroo.teacher.model.Book2;

class ResourceOpenListener implements AdapterView.OnItemClickListener {
    final CoursewareFragment owner;

    ResourceOpenListener(final CoursewareFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        // The row position is used as it is, so row 0 opens materials.get(0).
        final Book2 item = owner.materials.get(position);
        final Intent intent = new Intent();
        intent.setClass(owner.getActivity(), ResourceActivity.class);
        final Bundle b = new Bundle();
        b.putSerializable("resource", item);
        intent.putExtras(b);
        owner.startActivity(intent);
    }
}
