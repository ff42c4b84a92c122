/*
 * Reads quotation attentions from the API's JSON: fromJsonArray passes each array entry to
 * fromJson, which copies the fields, with tax_id landing in taxId.
 */
package com.garronia.point;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One of the user's quotation attentions: whom a quotation is made out to.
 */
public class AttentionItem {
    public int itemId;
    public String name;
    public String email;
    public String telephone;
    public String address;
    public String taxId;

    public static AttentionItem fromJson(JSONObject json) {
        if (json == null) return null;
        AttentionItem item = new AttentionItem();
        // Missing fields never throw: id becomes 0 and the text fields become empty strings.
        item.itemId = json.optInt("id");
        item.name = json.optString("name");
        item.email = json.optString("email");
        item.telephone = json.optString("telephone");
        item.address = json.optString("address");
        item.taxId = json.optString("tax_id");
        return item;
    }

    /** Never returns null. Entries that are not objects are skipped. */
    public static List<AttentionItem> fromJsonArray(JSONArray jsonArray) {
        List<AttentionItem> list = new ArrayList<>();
        if (jsonArray == null) return list;
        for (int i = 0; i < jsonArray.length(); i++) {
            // A non-object entry comes back as null from optJSONObject and from fromJson, so the
            // check drops it and the other items keep their order.
            AttentionItem item = fromJson(jsonArray.optJSONObject(i));
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }
}
