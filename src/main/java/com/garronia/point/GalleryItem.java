/*
 * Holds one gallery picture and carries it between screens as a Parcelable. fromJsonArray builds
 * the items from the API array. writeToParcel writes the one image field and the Parcel
 * constructor reads it back the same way.
 */
package com.garronia.point;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One picture of a product's gallery; the API sends each as {"image": {s, m, l, o}}.
 */
public class GalleryItem implements Parcelable {
    public ImageInfo image;

    public GalleryItem() {
    }

    protected GalleryItem(Parcel in) {
        // Reads back what writeToParcel wrote; a null image is written as null and read back as
        // null.
        image = in.readParcelable(ImageInfo.class.getClassLoader());
    }

    /** Never returns null; the list can be added to. Entries that are not objects are skipped. */
    public static List<GalleryItem> fromJsonArray(JSONArray array) {
        List<GalleryItem> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                GalleryItem item = new GalleryItem();
                // An object without "image" still yields an item, and that item's image is null.
                item.image = ImageInfo.fromJson(json.optJSONObject("image"));
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Parcel unmarshalling finds this field by its name in order to rebuild items.
     */
    public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel in) {
            return new GalleryItem(in);
        }

        @Override
        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(image, flags);
    }
}
