/*
 * Callback that receives the adapter position of a long-pressed row.
 */
package com.selrira.lockphotovideo.hide_folder.adapter;

public interface OnItemLongClickListener {

    void onItemLongClick(int position);
}
