/*
 * Camera callback that writes the JPEG bytes it receives to a time-stamped file in the folder
 * Preferences gives for "catchspy". It releases the camera whether or not the write succeeds.
 */
package com.selrira.lockphotovideo.utils;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves the catch-spy photo taken after too many wrong tries into the images folder.
 */
public class PhotoHandler implements Camera.PictureCallback {

    private final Context context;

    public PhotoHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        File folder = new File(Preferences.getImgOriginPath(context, "catchspy", true));
        // On this early exit the camera is still released, as on the normal path.
        if (!folder.exists() && !folder.mkdirs()) {
            Log.d("foto", "Can't create directory to save image.");
            camera.release();
            return;
        }
        // Locale.US keeps the digits ASCII on any device locale. Names have one-second resolution,
        // so a second picture taken in the same second overwrites the first.
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File picture = new File(folder, "CatchSpy_" + date + ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(data);
            Log.d("foto", "New image saved: " + picture);
        } catch (Exception e) {
            Log.d("foto", "Image could not be saved: " + e.getMessage());
        }
        // Runs after the try block has closed the stream, on success and on failure alike.
        camera.release();
    }
}
