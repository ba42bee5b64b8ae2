/*
 * Pairs a photo's file path with its URI string; either can be null. Instances are built only
 * through create. It can be sent through a Parcel or serialized, and equality and hashing use both
 * fields.
 */
package com.ixlevia.photostudio.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class PhotoPath implements Parcelable, Serializable {

    private static final long serialVersionUID = -9175043849653942186L;

    private String path;
    private String uri;

    private PhotoPath(String path, String uri) {
        this.path = path;
        this.uri = uri;
    }

    /**
     * The read order (path, then uri) must match writeToParcel.
     */
    private PhotoPath(Parcel in) {
        path = in.readString();
        uri = in.readString();
    }

    public static PhotoPath create(String path, String uri) {
        return new PhotoPath(path, uri);
    }

    public String getPath() {
        return path;
    }

    public String getUri() {
        return uri;
    }

    public boolean isEmpty() {
        // TextUtils.isEmpty treats null and "" the same way. The result is true only when both
        // fields are empty.
        return TextUtils.isEmpty(path) && TextUtils.isEmpty(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        PhotoPath photoPath = (PhotoPath) o;

        // Null-aware comparison: two null paths count as equal.
        if (path != null ? !path.equals(photoPath.path) : photoPath.path != null)
            return false;
        return uri != null ? uri.equals(photoPath.uri) : photoPath.uri == null;
    }

    @Override
    public int hashCode() {
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "[PhotoPath, path: " + path + " uri: " + uri + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(uri);
    }

    public static final Creator<PhotoPath> CREATOR = new Creator<PhotoPath>() {
        public PhotoPath createFromParcel(Parcel in) {
            return new PhotoPath(in);
        }

        public PhotoPath[] newArray(int size) {
            return new PhotoPath[size];
        }
    };
}
