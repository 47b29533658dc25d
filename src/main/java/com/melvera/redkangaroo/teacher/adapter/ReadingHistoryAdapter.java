/*
 * Lists reading history records. Each row shows the book cover loaded through the shared image
 * loader, the book name, its publish month, the page reached and the reading time. Rows are
 * recycled through a holder kept as the view's tag, and the records list is read by reference from
 * the caller.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.model.ReadingHistory;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.util.ArrayList;

public class ReadingHistoryAdapter extends BaseAdapter {

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;
    private final ArrayList<ReadingHistory> records;

    public ReadingHistoryAdapter(Context context, ArrayList<ReadingHistory> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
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
        ReadingHistoryViewHolder holder;
        if (view == null) {
            view = View.inflate(context, R.layout.reading_history_item, null);
            holder = new ReadingHistoryViewHolder();
            holder.cover = (ImageView) view.findViewById(R.id.book_cover);
            holder.titleText = (TextView) view.findViewById(R.id.book_title);
            holder.publishDateText = (TextView) view.findViewById(R.id.publish_date);
            holder.pageNumberText = (TextView) view.findViewById(R.id.page_number);
            holder.readingTimeText = (TextView) view.findViewById(R.id.reading_time);
            view.setTag(holder);
        } else {
            holder = (ReadingHistoryViewHolder) view.getTag();
        }

        // A null entry binds nothing to the row.
        final ReadingHistory record = records.get(position);
        if (record != null) {
            // The cover string is handed to the loader unchanged as the image URI.
            imageLoader.displayImage(record.book.cover, holder.cover);
            holder.titleText.setText(record.book.bookName);
            // The publish time is shown by month, while the reading time below uses the full
            // date-and-time format.
            holder.publishDateText.setText(TimeUtils.formatMonth(record.book.publishTime));
            // read_to_page is a format string filled with startPage, so it needs exactly one
            // format specifier that accepts that value.
            holder.pageNumberText.setText(String.format(context.getString(R.string.read_to_page), record.startPage));
            holder.readingTimeText.setText(TimeUtils.formatDateTime(record.readingTime));
        }

        return view;
    }

    private static final class ReadingHistoryViewHolder {
        ImageView cover;
        TextView titleText;
        TextView publishDateText;
        TextView pageNumberText;
        TextView readingTimeText;

        public ReadingHistoryViewHolder() {
        }
    }
}
