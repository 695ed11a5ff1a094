/*
 * Backs a grid of square cells, each a third of the screen width, which Glide fills from the given
 * Uris. Selection is kept by position: toggleSelection and removeSelection change it and redraw,
 * and getSelectedCount reports it. getView reads the selection to set each cell's background,
 * which shows through the cell's padding.
 */
package com.selrira.lockphotovideo.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selrira.lockphotovideo.R;

import java.util.List;

/**
 * Grid cells for the cloud's images and video thumbnails. Selected cells are marked with the
 * selection colour around the picture.
 */
public class ImageAdapterFirebase extends BaseAdapter {

    private final Context context;
    private final List<Uri> uris;
    /**
     * Only selected positions are stored, each mapped to true. The positions follow the list's
     * order, so a selection made before the list changes refers to the old order.
     */
    private final SparseBooleanArray selectedIds = new SparseBooleanArray();

    public ImageAdapterFirebase(Context context, List<Uri> uris, String type) {
        this.context = context;
        this.uris = uris;
    }

    @Override
    public int getCount() {
        return uris.size();
    }

    @Override
    public Object getItem(int position) {
        return uris.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since the Uris carry no key of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is either null or an ImageView made earlier by this method, so the cast
        // holds. Size and padding are set only for new views. Background and image are set on
        // every call because a recycled cell still shows its previous position.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            // On a 1080-pixel-wide screen a cell is 360 px square, with 22 px padding (360 / 16 in
            // integer division).
            int size = context.getResources().getDisplayMetrics().widthPixels / 3;
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int padding = size / 16;
            imageView.setPadding(padding, padding, padding, padding);
        }
        imageView.setBackgroundColor(selectedIds.get(position)
                ? ContextCompat.getColor(context, R.color.selected_background)
                : ContextCompat.getColor(context, android.R.color.transparent));
        Glide.with(context).load(uris.get(position)).into(imageView);
        return imageView;
    }

    public void toggleSelection(int position) {
        // Deleting instead of storing false keeps size() equal to the number of selected cells.
        if (selectedIds.get(position)) {
            selectedIds.delete(position);
        } else {
            selectedIds.put(position, true);
        }
        // Makes the grid call getView again so the background colours update.
        notifyDataSetChanged();
    }

    public void removeSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    /**
     * A copy: the action mode clears the selection when it finishes, before the delete dialog's
     * answer uses the positions.
     */
    public SparseBooleanArray getSelectedIds() {
        return selectedIds.clone();
    }
}
