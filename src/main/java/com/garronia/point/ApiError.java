/*
 * Error value handed to the app's callbacks, with one constructor for each source; the JSON case
 * goes through the three-argument constructor, which does the copying.
 */
package com.garronia.point;

import android.content.Context;

import com.android.volley.VolleyError;
import com.garronia.app.R;

import org.json.JSONObject;

/**
 * An error from the shop's API (a reply with status 0), from the network, or from reading a reply.
 * The code is never null.
 */
public class ApiError {
    public String code = "";
    public String message;

    public ApiError(String message) {
        this.message = message;
    }

    /** From a reply with status 0: its "code" and "message". */
    public ApiError(Context context, JSONObject json) {
        // optString turns a missing code or message into an empty string.
        this(context, json.optString("code"), json.optString("message"));
    }

    /** From a failed request: the HTTP status as the code, if a reply came at all. */
    public ApiError(Context context, VolleyError error) {
        this(context.getString(R.string.network_failed));
        // networkResponse is null when no reply arrived at all, and then code stays empty; a 500
        // reply gives code "500".
        if (error.networkResponse != null) {
            code = String.valueOf(error.networkResponse.statusCode);
        }
    }

    public ApiError(Context context, String code, String message) {
        this.code = code;
        this.message = message;
    }
}
