/*
 * Holds a stored file's name, path and download URL as a plain value object. The no-argument
 * constructor and getters follow the shape Firebase Realtime Database uses to map objects, and
 * toMap gives the same three fields as a key-value map for writing.
 */
package com.selrira.lockphotovideo.utils;

import android.util.Log;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class StorageFile {


    private String filename;
    private String filepath;
    private String downloadURL;

    public StorageFile() {
    }


    public StorageFile(String filename, String filepath, String downloadURL) {
        this.filename = filename;
        this.filepath = filepath;
        this.downloadURL = downloadURL;
        Log.d("cloud", "StorageFile: Create: " + filename + " - " + filepath + " - " + downloadURL);
    }

    public String getFilename() {
        return filename;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getDownloadURL() {
        return downloadURL;
    }


    @Exclude
    public Map<String, Object> toMap() {
        // The map keys match the field names exactly, so callers can read values back by those
        // names.
        HashMap<String, Object> result = new HashMap<>();
        result.put("filename", filename);
        result.put("filepath", filepath);
        result.put("downloadURL", downloadURL);


        return result;
    }
}
