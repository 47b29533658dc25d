/*
 * Shows a list of Courseware rows, each with a cover, title, author, a marker for competitive
 * items and a ViewFlipper whose displayed child follows the item's selected flag. The adapter is
 * also the click listener of each row's five buttons. getView stores the row position in every
 * button's tag, and onClick reads it back to find the item. Back clears selected and redraws the
 * list; edit, share, delete and play each start an activity through an explicit Intent built from
 * the item's fields.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.activity.CoursewarePlayerActivity;
import com.melvera.redkangaroo.teacher.activity.DeleteActivity;
import com.melvera.redkangaroo.teacher.activity.EditCoursewareActivity;
import com.melvera.redkangaroo.teacher.activity.ShareActivity;
import com.melvera.redkangaroo.teacher.model.Courseware;

import java.util.ArrayList;

public class CoursewareCollectionAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context             context;
    private final ArrayList<Courseware> coursewares;

    public CoursewareCollectionAdapter(Context context, ArrayList<Courseware> coursewares) {
        this.context = context;
        this.coursewares = coursewares;
    }

    /**
     * Returns the adapter's own list, not a copy, so the caller can change items such as the
     * selected flag and then call notifyDataSetChanged.
     */
    public ArrayList<Courseware> getCoursewares() {
        return coursewares;
    }

    @Override
    public int getCount() {
        return coursewares.size();
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        // Row ids are just positions, so they change when items are inserted or removed.
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CoursewareCollectionViewHolder holder;
        // Inflate and look up child views only for a new row; a recycled row brings its holder
        // back through getTag.
        if (convertView == null) {
            holder = new CoursewareCollectionViewHolder();

            convertView = View.inflate(context, R.layout.courseware_collection_item, null);

            holder.flipper = (ViewFlipper) convertView.findViewById(R.id.view_flipper);
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.competitive = (ImageView) convertView.findViewById(R.id.competitive);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.author = (TextView) convertView.findViewById(R.id.author);
            holder.playButton = (Button) convertView.findViewById(R.id.action_play);
            holder.editButton = (Button) convertView.findViewById(R.id.action_edit);
            holder.deleteButton = (Button) convertView.findViewById(R.id.action_delete);
            holder.shareButton = (Button) convertView.findViewById(R.id.action_share);
            holder.backButton = (Button) convertView.findViewById(R.id.action_back);

            convertView.setTag(holder);

        } else {
            holder = (CoursewareCollectionViewHolder) convertView.getTag();
        }
        // Tags are reset on every bind because a recycled row may now stand for a different
        // position, and onClick trusts this tag to find its item. Example: a row first bound at
        // position 2 and reused at position 7 must report 7.
        holder.playButton.setTag(position);
        holder.playButton.setOnClickListener(this);

        holder.editButton.setTag(position);
        holder.editButton.setOnClickListener(this);

        holder.deleteButton.setTag(position);
        holder.deleteButton.setOnClickListener(this);

        holder.shareButton.setTag(position);
        holder.shareButton.setOnClickListener(this);

        holder.backButton.setTag(position);
        holder.backButton.setOnClickListener(this);

        Courseware courseware = coursewares.get(position);
        if (courseware != null) {
            imageLoader.displayImage(courseware.cover, holder.cover);
            holder.title.setText(courseware.name);
            holder.author.setText(courseware.teacherName);
            // Only a competitive value of exactly 1 shows the marker; INVISIBLE rather than GONE
            // keeps its space, so the layout does not shift.
            if (courseware.competitive == 1) {
                holder.competitive.setVisibility(View.VISIBLE);
            } else {
                holder.competitive.setVisibility(View.INVISIBLE);
            }
            // The displayed child is set on every bind so a recycled row does not keep the flipper
            // state of its previous item.
            if (courseware.selected) {
                holder.flipper.setDisplayedChild(1);
            } else {
                holder.flipper.setDisplayedChild(0);
            }
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // The position comes from the tag set in getView, so the item matches the row that was
        // tapped.
        int position = (Integer) v.getTag();
        Courseware courseware = coursewares.get(position);
        switch (v.getId()) {
            case R.id.action_back:
                // Clearing the flag and notifying makes getView switch this row's flipper back to
                // child 0.
                courseware.selected = false;
                notifyDataSetChanged();
                break;

            case R.id.action_edit:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("key_server_id", courseware.courseId);
                // The uuid extra is added only when present; the server id is always sent.
                if (courseware.uuid != null)
                    intent.putExtra("key_uuid", courseware.uuid);
                intent.setClass(context, EditCoursewareActivity.class);
                context.startActivity(intent);
                break;
            case R.id.action_share:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("key_type", 3);
                intent.putExtra("key_id", courseware.courseId);
                intent.putExtra("key_title", courseware.name);
                intent.setClass(context, ShareActivity.class);
                context.startActivity(intent);
                break;
            case R.id.action_delete:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Delete passes type code 7 under key_type, where share in this adapter passes 3.
                intent.putExtra("key_type", 7);
                intent.putExtra("key_server_id", courseware.courseId);
                intent.setClass(context, DeleteActivity.class);
                context.startActivity(intent);
                break;
            case R.id.action_play:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("key_server_id", courseware.courseId);
                intent.setClass(context, CoursewarePlayerActivity.class);
                context.startActivity(intent);
                break;
            default:
                break;
        }
    }

    private final static class CoursewareCollectionViewHolder {
        ImageView cover;
        ImageView competitive;
        TextView  title;
        TextView  author;
        Button    playButton;
        Button    editButton;
        Button    deleteButton;
        Button    shareButton;
        Button    backButton;
        ViewFlipper flipper;
    }

    /**
     * Declared last but initialized when the adapter is constructed, before any getView call uses
     * it.
     */
    private final ImageLoader imageLoader = ImageLoader.getInstance();
}
