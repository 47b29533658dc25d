/*
 * Shows a list of Courseware rows with a cover, title, competitive marker and a two-child
 * ViewFlipper chosen by each item's selected flag. Each row has six buttons whose listener is this
 * adapter; getView stores the row position in every button's tag, and onClick uses it to index the
 * list. Back clears selected and redraws. Edit, share, delete, play and cloud each start an
 * activity through an explicit Intent, and apart from share each of these carries the item's uuid,
 * added without a null check, besides its course id.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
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
import com.melvera.redkangaroo.teacher.activity.SyncActivity;
import com.melvera.redkangaroo.teacher.model.Courseware;

import java.util.ArrayList;

public class CoursewareListAdapter extends BaseAdapter implements View.OnClickListener {

    private final Context             context;
    private final ArrayList<Courseware> coursewares;

    public CoursewareListAdapter(Context context, ArrayList<Courseware> coursewares) {
        this.context = context;
        this.coursewares = coursewares;
    }

    /**
     * Returns the backing list itself, so edits made by the caller are what getView reads next.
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

        // Ids equal positions and are not stable across inserts or removals.
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CoursewareListViewHolder holder;
        // Only a new row is inflated and has its children looked up; recycled rows return their
        // cached holder from getTag.
        if (convertView == null) {
            holder = new CoursewareListViewHolder();
            convertView = View.inflate(context, R.layout.courseware_item, null);
            holder.flipper = (ViewFlipper) convertView.findViewById(R.id.view_flipper);
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.competitive = (ImageView) convertView.findViewById(R.id.competitive);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.playButton = (Button) convertView.findViewById(R.id.action_play);
            holder.editButton = (Button) convertView.findViewById(R.id.action_edit);
            holder.deleteButton = (Button) convertView.findViewById(R.id.action_delete);
            holder.cloudButton = (Button) convertView.findViewById(R.id.action_cloud);
            holder.shareButton = (Button) convertView.findViewById(R.id.action_share);
            holder.backButton = (Button) convertView.findViewById(R.id.action_back);
            convertView.setTag(holder);
        } else {
            holder = (CoursewareListViewHolder) convertView.getTag();
        }
        // Every bind rewrites the position tags because a recycled row can now show a different
        // item, and onClick relies on these tags.
        holder.playButton.setTag(position);
        holder.playButton.setOnClickListener(this);
        holder.editButton.setTag(position);
        holder.editButton.setOnClickListener(this);
        holder.deleteButton.setTag(position);
        holder.deleteButton.setOnClickListener(this);
        holder.cloudButton.setTag(position);
        holder.cloudButton.setOnClickListener(this);
        holder.shareButton.setTag(position);
        holder.shareButton.setOnClickListener(this);
        holder.backButton.setTag(position);
        holder.backButton.setOnClickListener(this);
        Courseware courseware = coursewares.get(position);
        // Null entries are skipped, so their rows keep the previous item's views and share-button
        // state.
        if (courseware != null) {
             imageLoader.displayImage(courseware.cover, holder.cover);
            holder.title.setText(courseware.name);
            // Share is disabled only when courseId equals the string "-1". Because this is set on
            // each bind, a recycled row cannot carry over a disabled state from another item.
            holder.shareButton.setEnabled(!courseware.courseId.equals("-1"));
            // Exactly 1 shows the marker; INVISIBLE keeps the row layout from shifting.
            if (courseware.competitive == 1) {
                holder.competitive.setVisibility(View.VISIBLE);
            } else {
                holder.competitive.setVisibility(View.INVISIBLE);
            }
            // Child 1 for a selected item and child 0 otherwise, set every time so recycled rows
            // follow their new item.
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
        // Unboxed from the tag set in getView; each case below indexes the list with it.
        int position = (Integer) v.getTag();
        switch (v.getId()) {
            case R.id.action_back:
                // getView then shows flipper child 0 for this item.
                coursewares.get(position).selected = false;
                notifyDataSetChanged();
                break;
            case R.id.action_edit:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("key_server_id", coursewares.get(position).courseId);
                // Unlike the other two courseware adapters, uuid is added without a null check.
                intent.putExtra("key_uuid", coursewares.get(position).uuid);
                intent.setClass(context, EditCoursewareActivity.class);
                context.startActivity(intent);
                break;
            case R.id.action_share:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("key_type", 3);
                intent.putExtra("key_title", coursewares.get(position).name);
                intent.putExtra("key_id", coursewares.get(position).courseId);
                intent.setClass(context, ShareActivity.class);
                context.startActivity(intent);
                break;
            case R.id.action_delete:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Delete here uses type code 3 plus both the uuid and the server id.
                intent.putExtra("key_type", 3);
                intent.putExtra("key_uuid", coursewares.get(position).uuid);
                intent.putExtra("key_server_id", coursewares.get(position).courseId);
                intent.setClass(context, DeleteActivity.class);
                context.startActivity(intent);
                break;
            case R.id.action_play:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("key_uuid", coursewares.get(position).uuid);
                // Debug log of the uuid being passed to the player.
                Log.d("rk", "mCoursewares.get(position).mUuid=" + coursewares.get(position).uuid);
                intent.putExtra("key_server_id", coursewares.get(position).courseId);
                intent.setClass(context, CoursewarePlayerActivity.class);
                context.startActivity(intent);
                break;
            case R.id.action_cloud:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Cloud sends the same type code and identifiers as delete but opens SyncActivity.
                intent.putExtra("key_type", 3);
                intent.putExtra("key_uuid", coursewares.get(position).uuid);
                intent.putExtra("key_server_id", coursewares.get(position).courseId);
                intent.setClass(context, SyncActivity.class);
                context.startActivity(intent);
                break;
            default:
                break;
        }
    }

    private final static class CoursewareListViewHolder {
        ImageView cover;
        ImageView competitive;
        TextView  title;
        Button    playButton;
        Button    editButton;
        Button    deleteButton;
        Button    cloudButton;
        Button    shareButton;
        Button    backButton;
        ViewFlipper flipper;
    }

    /**
     * Set when the adapter is constructed, before any row is bound.
     */
    private final ImageLoader imageLoader = ImageLoader.getInstance();
}
