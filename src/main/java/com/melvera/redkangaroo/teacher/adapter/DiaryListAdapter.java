/*
 * Binds a list of diary notes to rows that show title, content, creation time and a sync status
 * line, and routes taps on each row's four buttons to other screens or back to the list. getView
 * inflates or recycles a row, caches its child views in a holder kept as the row's tag, and tags
 * each button with the row position. onClick reads that tag back to find the note. The notes list
 * is held by reference, so changes the caller makes to it show after notifyDataSetChanged. Each
 * note's synced flag picks which flipper child is shown, and the back button clears that flag.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.activity.CreateDiaryActivity;
import com.melvera.redkangaroo.teacher.activity.DeleteActivity;
import com.melvera.redkangaroo.teacher.activity.SyncActivity;
import com.melvera.redkangaroo.teacher.model.Note;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.util.ArrayList;

public class DiaryListAdapter extends BaseAdapter implements View.OnClickListener {

    private final Context context;
    private final ArrayList<Note> diaries;

    /**
     * Read once in the constructor so getView does not look up the string resource for every row
     * that has never been synced.
     */
    private final String unsyncedLabel;

    public DiaryListAdapter(Context context, ArrayList<Note> diaries) {
        this.context = context;
        this.diaries = diaries;

        unsyncedLabel = context.getResources().getString(R.string.unsynced);
    }

    @Override
    public int getCount() {
        return diaries.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        DiaryViewHolder holder;
        // A null convertView means no row is offered for reuse, so a new one is inflated and its
        // child views are looked up once; recycled rows take the cached holder from their tag
        // instead.
        if (view == null) {
            view = View.inflate(context, R.layout.diary_item, null);
            holder = new DiaryViewHolder();
            holder.flipper = (ViewFlipper) view.findViewById(R.id.view_flipper);
            holder.titleText = (TextView) view.findViewById(R.id.daily_title);
            holder.contentText = (TextView) view.findViewById(R.id.diary_content);
            holder.createTimeText = (TextView) view.findViewById(R.id.diary_create_time);
            holder.syncStatusText = (TextView) view.findViewById(R.id.diary_sync_status);
            holder.syncButton = (Button) view.findViewById(R.id.action_sync);
            holder.deleteButton = (Button) view.findViewById(R.id.action_delete);
            holder.editButton = (Button) view.findViewById(R.id.action_edit);
            holder.backButton = (Button) view.findViewById(R.id.action_back);
            view.setTag(holder);
        } else {
            holder = (DiaryViewHolder) view.getTag();
        }

        final Note note = diaries.get(position);
        holder.titleText.setText(note.title);
        holder.contentText.setText(note.content);
        holder.createTimeText.setText(TimeUtils.formatDateTime(note.createTime));

        // Every button carries its row's position as a tag and shares this adapter as listener,
        // because a recycled button may now belong to a different row; the tags are rewritten on
        // every bind so they track the current position.
        holder.syncButton.setTag(position);
        holder.syncButton.setOnClickListener(this);
        holder.deleteButton.setTag(position);
        holder.deleteButton.setOnClickListener(this);
        holder.editButton.setTag(position);
        holder.editButton.setOnClickListener(this);
        holder.backButton.setTag(position);
        holder.backButton.setOnClickListener(this);

        // When synced is true the flipper shows child 1, otherwise child 0; which controls each
        // child holds is set by the diary_item layout.
        if (note.synced) {
            holder.flipper.setDisplayedChild(1);
        } else {
            holder.flipper.setDisplayedChild(0);
        }

        // a server id of "-1" marks a diary that was never synced
        if (note.remoteId.equals("-1")) {
            holder.syncStatusText.setText(unsyncedLabel);
        } else {
            holder.syncStatusText.setText(TimeUtils.formatDateTime(note.syncTime));
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // The tag set in getView gives the row index, e.g. a tap on row 3's delete button looks up
        // diaries.get(3).
        int position = (Integer)v.getTag();
        Note note = diaries.get(position);
        switch (v.getId()) {
            case R.id.action_sync: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Sync and delete send the same extras (the note's local id, its server id and a
                // fixed type value) and differ only in the target activity; edit passes only the
                // local id.
                intent.putExtra("key_type", 6);
                intent.putExtra("key_id", note.id);
                intent.putExtra("key_server_id", note.remoteId);
                intent.setClass(context, SyncActivity.class);
                context.startActivity(intent);
                break;
            }
            case R.id.action_delete: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("key_type", 6);
                intent.putExtra("key_id", note.id);
                intent.putExtra("key_server_id", note.remoteId);
                intent.setClass(context, DeleteActivity.class);
                context.startActivity(intent);
                break;
            }
            case R.id.action_edit: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("key_id", note.id);
                intent.setClass(context, CreateDiaryActivity.class);
                context.startActivity(intent);
                break;
            }
            case R.id.action_back: {
                // Clearing the flag and refreshing makes getView show flipper child 0 again for
                // this row.
                note.synced = false;
                notifyDataSetChanged();
                break;
            }
        }
    }

    private static final class DiaryViewHolder {
        TextView titleText;
        TextView contentText;
        TextView createTimeText;
        TextView syncStatusText;
        ViewFlipper flipper;
        Button syncButton;
        Button deleteButton;
        Button editButton;
        Button backButton;

        public DiaryViewHolder() {
        }
    }
}
