package com.selrira.lockphotovideo.picker.activity;

import android.app.Activity;

/**
 * The same picker over the device's videos.
 */
public class VideoPicker extends ImagePicker {

    VideoPicker(Activity activity) {
        super(activity, true);
    }

    public static VideoPicker create(Activity activity) {
        return new VideoPicker(activity);
    }
}
