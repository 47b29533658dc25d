/*
 * Shows a read-only row of square image tiles for a list of paths, loading remote http paths by
 * URL and local paths as files through the shared image loader. getCount treats a null paths list
 * as empty. Rows are recycled through a holder kept as the view's tag.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.melvera.redkangaroo.teacher.R;

import java.io.File;
import java.util.ArrayList;

public class PlayerGalleryAdapter extends BaseAdapter  {

    private final Context context;
    private final ArrayList<String> paths;
    private final float itemWidth;
    private final float itemHeight;

    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public PlayerGalleryAdapter(Context context, ArrayList<String> paths) {
        this.context = context;
        // Both dimensions come from grid_column_width, so every tile is square; the float is
        // truncated to int when the layout params are set.
        this.itemWidth = context.getResources().getDimension(R.dimen.grid_column_width);
        this.itemHeight = context.getResources().getDimension(R.dimen.grid_column_width);
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths == null ? 0 : paths.size();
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
        PlayerGalleryViewHolder holder;
        if (view == null) {
            view = View.inflate(context, R.layout.player_gallery_item, null);
            view.setLayoutParams(new Gallery.LayoutParams((int) itemWidth, (int) itemHeight));
            holder = new PlayerGalleryViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.content_image);
            view.setTag(holder);
        } else {
            holder = (PlayerGalleryViewHolder) view.getTag();
        }

        String localPath = paths.get(position);
        // Paths starting with "http" go straight to the loader. Any other path is loaded only when
        // it names an existing regular file, wrapped with the loader's file scheme. For example, a
        // path to a directory or to a missing file starts no load.
        if (localPath.startsWith("http")) {
            imageLoader.displayImage(localPath, holder.image);
        } else {
            File file = new File(localPath);
            if (file.exists() && file.isFile()) {
                imageLoader.displayImage(Scheme.FILE.wrap(file.getAbsolutePath()), holder.image);
            }
        }
        return view;
    }

    private static final class PlayerGalleryViewHolder {
        ImageView image;

        public PlayerGalleryViewHolder() {
        }
    }
}
