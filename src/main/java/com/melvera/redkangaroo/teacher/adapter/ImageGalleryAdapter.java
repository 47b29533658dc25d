/*
 * Shows a draft page's images as square gallery tiles with a name caption and a delete button,
 * loading paths through the shared image loader. The paths list is held by reference, so a delete
 * in onClick removes the entry from the caller's list too. getView tags each delete button with
 * its position. onClick uses that tag to remove the path, refresh the gallery and set the draft's
 * localImage to true. For local paths it also deletes the matching file from the draft's folder on
 * a separate thread.
 */
package com.melvera.redkangaroo.teacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.model.Courseware;
import com.melvera.redkangaroo.teacher.task.DeleteFileThread;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.io.File;
import java.util.ArrayList;

public class ImageGalleryAdapter extends BaseAdapter implements View.OnClickListener {

    private final Context context;
    private final ArrayList<String> paths;
    private final float itemWidth;
    private final float itemHeight;
    private final Courseware.Page draft;

    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public ImageGalleryAdapter(Context context, Courseware.Page draft, ArrayList<String> paths) {
        this.context = context;
        this.draft = draft;
        // Width and height both come from grid_column_width, so every tile is square.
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
        ImageGalleryViewHolder holder;
        if (view == null) {
            view = View.inflate(context, R.layout.image_gallery_item, null);
            view.setLayoutParams(new Gallery.LayoutParams((int) itemWidth, (int) itemHeight));
            holder = new ImageGalleryViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.content_image);
            holder.deleteButton = (ImageButton) view.findViewById(R.id.action_delete_image);
            holder.nameText = (TextView) view.findViewById(R.id.image_name);
            view.setTag(holder);
        } else {
            holder = (ImageGalleryViewHolder) view.getTag();
        }

        holder.deleteButton.setTag(position);
        holder.deleteButton.setOnClickListener(this);

        String localPath = paths.get(position);
        // Any path beginning with "http" is passed to the loader as a URL; other paths are shown
        // only if they name an existing regular file, wrapped with the loader's file scheme.
        if (localPath.startsWith("http")) {
            imageLoader.displayImage(localPath, holder.image);
        } else {
            File file = new File(localPath);
            if (file.exists() && file.isFile()) {
                imageLoader.displayImage(Scheme.FILE.wrap(file.getAbsolutePath()), holder.image);
            }
        }

        // The null check lets a layout without an image_name view still bind.
        if (holder.nameText != null) {
            holder.nameText.setText(JsonUtils.getFileName(localPath));
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        int position = (Integer)v.getTag();
        switch (v.getId()) {
            case R.id.action_delete_image: {
                // Removing shifts later items down by one; notifyDataSetChanged rebinds the
                // visible tiles so their button tags match the new positions, e.g. after removing
                // index 1 the item that was at 2 is tagged 1.
                String localPath = paths.remove(position);
                notifyDataSetChanged();
                draft.localImage = true;
                if (!localPath.startsWith("http")) {
                    // The file deleted is the one with the same name inside draft.folder, which
                    // may differ from the path itself; it runs on its own thread so the click
                    // handler does not wait on file I/O.
                    File file = new File(draft.folder, JsonUtils.getFileName(localPath));
                    new DeleteFileThread(file).start();
                }
                break;
            }
        }
    }

    private static final class ImageGalleryViewHolder {
        ImageView image;
        ImageButton deleteButton;
        TextView nameText;

        public ImageGalleryViewHolder() {
        }
    }
}
