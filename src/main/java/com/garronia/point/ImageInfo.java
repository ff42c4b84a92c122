/*
 * Holds three of an image's URLs. fromJson builds it from the API object, and it travels between
 * screens as a Parcelable whose constructor reads the strings in the order writeToParcel writes
 * them.
 */
package com.garronia.point;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The API's image object {s, m, l, o}: the small, medium, large and original URLs.
 */
public class ImageInfo implements Parcelable {
    /**
     * Serves as the main image URL; it stays null on an instance made with the empty constructor.
     */
    public String url;
    public String thumbnailUrl;
    public String originalUrl;

    public ImageInfo() {
    }

    protected ImageInfo(Parcel in) {
        url = in.readString();
        thumbnailUrl = in.readString();
        originalUrl = in.readString();
    }

    /** Returns null for a null object. */
    public static ImageInfo fromJson(JSONObject json) {
        if (json == null) return null;
        ImageInfo info = new ImageInfo();
        // Only s, l and o are read, so m has no field here, and a missing key becomes an empty
        // string.
        info.thumbnailUrl = json.optString("s");
        info.url = json.optString("l");
        info.originalUrl = json.optString("o");
        return info;
    }

    public static final Creator<ImageInfo> CREATOR = new Creator<ImageInfo>() {
        @Override
        public ImageInfo createFromParcel(Parcel in) {
            return new ImageInfo(in);
        }

        @Override
        public ImageInfo[] newArray(int size) {
            return new ImageInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(thumbnailUrl);
        dest.writeString(originalUrl);
    }
}
