/*
 * Builder that collects picker options as extras on one Intent for ImagePickerActivity and
 * launches it for a result. The video flag is fixed at construction, and create gives the image
 * picker. start adds the limit last: the set limit if multi was called, otherwise 1.
 */
package com.selrira.lockphotovideo.picker.activity;

import android.app.Activity;
import android.content.Intent;

import com.selrira.lockphotovideo.picker.model.Image;

import java.util.ArrayList;

/**
 * Builds the request for ImagePickerActivity, which answers RESULT_OK with the picked items in
 * "selectedImages".
 */
public class ImagePicker {

    /**
     * ImagePickerActivity reads these keys back, which is why they are package-visible.
     */
    static final String EXTRA_VIDEO = "video";
    static final String EXTRA_FOLDER_MODE = "folderMode";
    static final String EXTRA_FOLDER_TITLE = "folderTitle";
    static final String EXTRA_IMAGE_TITLE = "imageTitle";
    static final String EXTRA_LIMIT = "limit";
    static final String EXTRA_ORIGIN = "origin";

    private final Activity activity;
    private final Intent intent;
    /**
     * multi and limit stay in fields until start, so they can be called in any order.
     */
    private boolean multi = false;
    private int limit = 1;

    /**
     * Package-private, so the media type is chosen only through the static creators.
     */
    ImagePicker(Activity activity, boolean video) {
        this.activity = activity;
        intent = new Intent(activity, ImagePickerActivity.class).putExtra(EXTRA_VIDEO, video);
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity, false);
    }

    public ImagePicker folderMode(boolean folderMode) {
        intent.putExtra(EXTRA_FOLDER_MODE, folderMode);
        return this;
    }

    public ImagePicker folderTitle(String title) {
        intent.putExtra(EXTRA_FOLDER_TITLE, title);
        return this;
    }

    public ImagePicker imageTitle(String title) {
        intent.putExtra(EXTRA_IMAGE_TITLE, title);
        return this;
    }

    public ImagePicker multi() {
        multi = true;
        return this;
    }

    public ImagePicker limit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * The picker has no camera entry; the app asks for none.
     */
    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    /**
     * Only a camera capture would be saved there, and the picker takes none.
     */
    public ImagePicker imageDirectory(String directory) {
        return this;
    }

    public ImagePicker origin(ArrayList<Image> images) {
        // These items start out selected in the picker, matched by path, and count toward its
        // limit.
        intent.putParcelableArrayListExtra(EXTRA_ORIGIN, images);
        return this;
    }

    public void start(int requestCode) {
        // limit(5) without multi() still sends 1. With multi() and no limit call, the default of 1
        // is sent.
        intent.putExtra(EXTRA_LIMIT, multi ? limit : 1);
        activity.startActivityForResult(intent, requestCode);
    }
}
