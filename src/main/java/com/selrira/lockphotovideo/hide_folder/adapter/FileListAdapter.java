/*
 * Shows a folder's entries as rows and keeps a multi-select list driven by an action mode that the
 * caller owns. While no mode exists, a long-press on a row highlights it, asks the caller to start
 * the mode, and adds the file. Once the mode has been handed back through setActionMode, plain
 * taps toggle files in and out of the selection and keep the mode's title at the selected count.
 * Without a mode, taps go to the click listener by position. In a non-root folder the first row is
 * drawn as a back row and cannot be selected.
 */
package com.selrira.lockphotovideo.hide_folder.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrira.lockphotovideo.R;
import com.selrira.lockphotovideo.hide_folder.FileHideUtilsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {

    /**
     * Replaced wholesale by setFileList, which does not notify, so callers must call
     * notifyDataSetChanged afterwards.
     */
    private List<File> fileList;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    /**
     * Selected entries, matched by File.equals, that is by path. getSelectedFileList returns this
     * same list object, so the caller sees later changes to it.
     */
    private List<File> selectedFileList;
    private LayoutInflater layoutInflater;
    /**
     * Non-null only while a selection mode is active, and it switches taps from navigation to
     * toggling.
     */
    private ActionMode actionMode;
    /**
     * When false, index 0 is the back row and is kept out of selection.
     */
    private boolean isRootFolder = false;
    private final Context context;

    public FileListAdapter(Context context, List<File> fileList, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener) {

        this.context = context;
        this.fileList = fileList;
        this.onItemClickListener = onItemClickListener;
        this.onItemLongClickListener = onItemLongClickListener;
        selectedFileList = new ArrayList<>();
        layoutInflater = LayoutInflater.from(context);
    }

    public void setFileList(List<File> fileList) {
        this.fileList = fileList;
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    public List<File> getSelectedFileList() {
        return selectedFileList;
    }

    public void setRootFolder(boolean rootFolder) {
        isRootFolder = rootFolder;
    }

    public void clearSelectedFileList() {

        if (selectedFileList != null)
            selectedFileList.clear();
    }

    /**
     * Requires actionMode to be set. The title shows the count, so adding a third file sets it to
     * 3.
     */
    private void addToSelectedFileList(File file) {

        selectedFileList.add(file);
        actionMode.setTitle(String.valueOf(selectedFileList.size()));
    }

    /**
     * Removing the last selected file ends the mode instead of showing 0. From 2 selected, one
     * removal shows 1 and the next one finishes the mode.
     */
    private void removeFromSelectedFileList(File file) {

        selectedFileList.remove(file);

        if (selectedFileList.size() == 0)
            actionMode.finish();
        else
        actionMode.setTitle(String.valueOf(selectedFileList.size()));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView fileIcon;
        private final TextView fileName;
        private final TextView fileCreationDate;
        private final TextView fileSize;

        public ViewHolder(View view) {
            super(view);
            fileIcon = view.findViewById(R.id.file_icon);
            fileName = view.findViewById(R.id.file_name);
            fileCreationDate = view.findViewById(R.id.file_creation_date);
            fileSize = view.findViewById(R.id.file_size);
        }

        /**
         * Hides the date view. onBindViewHolder makes it visible again when this holder is reused
         * for a normal row.
         */
        public void setRowUpToParent() {

            fileName.setText(itemView.getContext().getString(R.string.back));
            Drawable icon = ContextCompat.getDrawable(context, R.drawable.back_arrow_black);
            fileIcon.setImageDrawable(icon);
            fileCreationDate.setVisibility(View.GONE);
        }

        public void setRowFileFolder(File file) {
            fileName.setText(file.getName());
            if (file.isFile()) {
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_file_24);
                fileIcon.setImageDrawable(icon);
            } else {
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_folder_open_24);
                fileIcon.setImageDrawable(icon);
            }

            String fileTime = FileHideUtilsKt.getFileTime(file.lastModified());
            fileCreationDate.setText(fileTime);
        }

        public void setSelectedBackground() {

            int selectedColor = ContextCompat.getColor(context, R.color.selected_background);
            itemView.setBackgroundColor(selectedColor);
        }

        public void setUnselectedBackground() {

            int unselectedColor = ContextCompat.getColor(context, android.R.color.transparent);
            itemView.setBackgroundColor(unselectedColor);
        }

        /**
         * Installs fresh listeners on every bind, replacing the previous ones, so a recycled view
         * acts on the position it was last bound to.
         */
        public void bind(final int position, final OnItemClickListener onItemClickListener, final OnItemLongClickListener onItemLongClickListener) {

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside selection mode the tap goes straight to the caller. Inside the mode
                    // it toggles this file, except on the back row.
                    if (actionMode == null)
                        onItemClickListener.onItemClick(position);
                    else {
                        File file = fileList.get(position);
                        if (!isRootFolder) {
                            if (position == 0)
                                return;
                        }
                        if (isFileAlreadyAdded(file)) {
                            setUnselectedBackground();
                            removeFromSelectedFileList(file);
                        } else {
                            setSelectedBackground();
                            addToSelectedFileList(file);
                        }
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The back row refuses the long-press, and returning false reports it as
                    // unhandled.
                    if (!isRootFolder) {
                        if (position == 0)
                            return false;
                    }
                    // A long-press while a mode already exists is ignored and reported unhandled.
                    if (actionMode == null) {

                        int selectedColor = ContextCompat.getColor(context, R.color.selected_background);
                        itemView.setBackgroundColor(selectedColor);
                        // let the listener start the action mode
                        onItemLongClickListener.onItemLongClick(position);

                        //addFileToSelectedList
                        File file = fileList.get(position);
                        // Must come after the listener call: addToSelectedFileList writes the
                        // title to actionMode, which is only set once the started mode reaches
                        // setActionMode.
                        addToSelectedFileList(file);

                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = layoutInflater.inflate(R.layout.item_file_folder, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        File file = fileList.get(position);

        // All four views are reset because a recycled holder may come from a back row, whose date
        // view was hidden.
        holder.fileIcon.setVisibility(View.VISIBLE);
        holder.fileName.setVisibility(View.VISIBLE);
        holder.fileCreationDate.setVisibility(View.VISIBLE);
        holder.fileSize.setVisibility(View.VISIBLE);

        // The background is set from the selection on every bind, so a reused view does not keep
        // another row's highlight.
        if (isFileAlreadyAdded(file)) {
            holder.setSelectedBackground();
        } else {
            holder.setUnselectedBackground();
        }
        if (isRootFolder) {
            holder.setRowFileFolder(file);
        } else {//not a root
            if (position == 0) {
                //first row leads back to the parent folder
                holder.setRowUpToParent();
            } else {
                holder.setRowFileFolder(file);
            }
        }

        holder.bind(position, onItemClickListener, onItemLongClickListener);
    }

    @Override
    public int getItemCount() {
        // The count comes from whatever list setFileList or the constructor last supplied.
        return fileList.size();
    }

    private boolean isFileAlreadyAdded(File file) {
        return selectedFileList.contains(file);
    }

}
