// Stand-in for the MultiTypeFilePicker library (com.vincent.filepicker), written for this build:
// no registry here serves the library. Only what the app calls is here.
package com.vincent.filepicker.filter.entity;

import android.os.Parcel;
import android.os.Parcelable;

/** A picked image file, passed back by ImagePickActivity. */
public class ImageFile implements Parcelable {
    /**
     * Path only; the library's ImageFile also keeps name, size and more.
     */
    private final String path;

    public ImageFile(String path) {
        this.path = path;
    }

    /** The absolute path of the image file. */
    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    public static final Creator<ImageFile> CREATOR = new Creator<ImageFile>() {
        @Override
        public ImageFile createFromParcel(Parcel in) {
            return new ImageFile(in.readString());
        }

        @Override
        public ImageFile[] newArray(int size) {
            return new ImageFile[size];
        }
    };
}
