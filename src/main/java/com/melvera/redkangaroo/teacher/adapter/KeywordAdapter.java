/*
 * Lists keywords, each row labeled with the keyword text and tinted with the color resource at the
 * same position in the colors array. Rows are recycled through a holder stored as the view's tag.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.model.Keyword;

import java.util.ArrayList;

public class KeywordAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Keyword> keywords;
    /**
     * Holds color resource ids, not color values. It is indexed by row position, so it needs at
     * least as many entries as keywords, or getView throws ArrayIndexOutOfBoundsException.
     */
    private final int[] colors;

    public KeywordAdapter(Context context, ArrayList<Keyword> keywords, int[] colors) {
        this.context = context;
        this.keywords = keywords;
        this.colors  = colors;
    }

    @Override
    public int getCount() {
        return keywords.size();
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
        KeywordViewHolder holder;
        // A new row is inflated and its views are looked up only when none is offered for reuse.
        if (view == null) {
            view = View.inflate(context, R.layout.keyword_item, null);
            holder = new KeywordViewHolder();
            holder.background = (ImageView) view.findViewById(R.id.keyword_background);
            holder.keywordsText = (TextView) view.findViewById(R.id.keywords);
            view.setTag(holder);
        } else {
            holder = (KeywordViewHolder) view.getTag();
        }

        // The id is resolved through the context's resources on each bind, e.g. position 2 uses
        // colors[2] as the color resource.
        holder.background.setBackgroundColor(context.getResources().getColor(colors[position]));
        holder.keywordsText.setText(keywords.get(position).keyword);

        return view;
    }

    private static final class KeywordViewHolder {
        ImageView background;
        TextView keywordsText;

        public KeywordViewHolder() {
        }
    }
}
