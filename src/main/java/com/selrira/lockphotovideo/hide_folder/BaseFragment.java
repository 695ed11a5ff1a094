/*
 * Base fragment whose back handler by default leaves the press unhandled.
 */
package com.selrira.lockphotovideo.hide_folder;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public boolean onBackPressed() {
        return false;
    }
}
