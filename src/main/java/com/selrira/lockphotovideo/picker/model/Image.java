/*
 * Holds a display name and a file path and carries them across Intents as a Parcelable, as the
 * picker does with its origin and result lists.
 */
package com.selrira.lockphotovideo.picker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image or video picked from the device, handed back by the picker in "selectedImages".
 */
public class Image implements Parcelable {

    private final String name;
    private final String path;

    public Image(String name, String path) {
        this.name = name;
        this.path = path;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, name then path. Changing one
     * order without the other would swap the two values.
     */
    protected Image(Parcel in) {
        name = in.readString();
        path = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
    }

    /**
     * CREATOR is the static field Android uses to rebuild Images from a Parcel, including inside
     * ArrayList extras.
     */
    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
