/*
 * Reads delivery addresses from the API's JSON: fromJsonArray walks the array and hands each
 * object to fromJson, which copies the fields one by one.
 */
package com.garronia.point;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One of the user's delivery addresses.
 */
public class AddressItem {
    public int itemId;
    public String name;
    public String email;
    public String telephone;
    public String address;
    public String latitude;
    public String longitude;

    public static AddressItem fromJson(JSONObject json) {
        if (json == null) return null;
        AddressItem item = new AddressItem();
        // optInt and optString never throw, so a missing id becomes 0 and a missing text field
        // becomes an empty string.
        item.itemId = json.optInt("id");
        item.name = json.optString("name");
        item.email = json.optString("email");
        item.telephone = json.optString("telephone");
        item.address = json.optString("address");
        item.latitude = json.optString("latitude");
        item.longitude = json.optString("longitude");
        return item;
    }

    /** Never returns null. Entries that are not objects are skipped. */
    public static List<AddressItem> fromJsonArray(JSONArray jsonArray) {
        List<AddressItem> list = new ArrayList<>();
        if (jsonArray == null) return list;
        for (int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject gives null for an entry that is not an object, and fromJson passes
            // that null back. The check below drops it and keeps the rest in their order.
            AddressItem item = fromJson(jsonArray.optJSONObject(i));
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }
}
