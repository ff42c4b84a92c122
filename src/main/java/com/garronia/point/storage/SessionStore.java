/*
 * Saves the raw sign-in reply under a key the caller gives. load parses that reply again and
 * builds the user from its "data" object. clear removes the key, after which load returns null.
 */
package com.garronia.point.storage;

import android.content.Context;
import android.preference.PreferenceManager;

import com.garronia.point.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the signed-in user's reply ({"status":1,"data":{...}}) in the app's preferences.
 */
public class SessionStore {

    public static void save(Context context, String json, String key) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, json).apply();
    }

    /** The stored user, or null when nothing (or nothing readable) is stored. */
    public static User load(Context context, String key) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (json == null) return null;
        try {
            // A stored string that is not JSON throws JSONException and counts as nothing stored.
            return User.fromJson(new JSONObject(json).optJSONObject("data"));
        } catch (JSONException e) {
            return null;
        }
    }

    public static void clear(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }
}
