/*
 * Callback that receives the adapter position of a tapped row.
 */
package com.selrira.lockphotovideo.hide_folder.adapter;

public interface OnItemClickListener {

    public void onItemClick(int position);
}
