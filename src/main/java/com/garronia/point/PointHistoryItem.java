/*
 * Reads the point history from the API's JSON: fromJsonArray hands each array entry to fromJson,
 * which copies id, point, detail and created.
 */
package com.garronia.point;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the user's point history: points collected with a code (positive) or spent on a
 * point item (negative).
 */
public class PointHistoryItem {
    public int itemId;
    public int point;
    public String detail;
    public String created;

    public static PointHistoryItem fromJson(JSONObject json) {
        if (json == null) return null;
        PointHistoryItem item = new PointHistoryItem();
        item.itemId = json.optInt("id");
        // A missing point reads as 0, so such an entry counts as neither a gain nor a spend.
        item.point = json.optInt("point");
        item.detail = json.optString("detail");
        item.created = json.optString("created");
        return item;
    }

    /** Never returns null. Entries that are not objects are skipped. */
    public static List<PointHistoryItem> fromJsonArray(JSONArray jsonArray) {
        List<PointHistoryItem> list = new ArrayList<>();
        if (jsonArray == null) return list;
        for (int i = 0; i < jsonArray.length(); i++) {
            // Non-object entries become null here and are dropped below, and the rest keep the
            // API's order.
            PointHistoryItem item = fromJson(jsonArray.optJSONObject(i));
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }
}
