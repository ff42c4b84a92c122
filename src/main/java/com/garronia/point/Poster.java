/*
 * Models a poster with an id, uuid, name and image, parsed from server JSON, and fetches one
 * poster by id. fetchById marks the calling activity as loading and posts the id as the form field
 * "poster" with the application's Authorization and Token headers. It clears the loading mark in
 * whichever listener fires and passes the reply's data object through fromJson. Unlike the other
 * point models here, it is not Parcelable.
 */
package com.garronia.point;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Poster {

    public int itemId;
    public String uuid;
    public String name;
    public ImageInfo image;

    public Poster() {
    }

    /**
     * Returns null for null input. Missing id or uuid give 0 or an empty string rather than an
     * exception.
     */
    public static Poster fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        Poster poster = new Poster();
        poster.itemId = json.optInt("id");
        poster.uuid = json.optString("uuid");
        poster.name = json.optString("name", "");
        // isNull is true both for a missing key and for an explicit JSON null, so image stays null
        // in either case.
        if(!json.isNull("image")) {
            poster.image = ImageInfo.fromJson(json.optJSONObject("image"));
        }

        return poster;
    }

    /**
     * Receives either a poster with a null error or a null poster with an error. A success reply
     * without a data object passes null for both.
     */
    public interface PosterCallback {
        void onResult(Poster poster, ApiError error);
    }

    /**
     * The loading flag is raised only for the two activity base classes. context must not be null,
     * because the parse-failure path calls context.getString.
     */
    public static void fetchById(final Context context, final String posterId, String tag, PosterCallback callback) {
        final String url = String.format("%s/posterByID", MyApplication.getInstance().apiUrl);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoading(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared before parsing so the indicator goes away even if the body is
                        // malformed.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoading(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }

                        try {
                            JSONObject json = new JSONObject(response);
                            int status = json.optInt("status");
                            // A missing or non-numeric status reads as 0, so it fails the same way
                            // an explicit 0 does.
                            if (status == 0) {
                                ApiError error = new ApiError(context, json);
                                if(callback != null) callback.onResult(null, error);
                            } else {
                                JSONObject dataJSON = json.optJSONObject("data");
                                Poster poster = Poster.fromJson(dataJSON);
                                if(callback != null) callback.onResult(poster, null);
                            }
                        } catch (JSONException e) {
                            // Reached when the body is not a JSON object. The caller gets a
                            // generic parse error from a string resource.
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if(callback != null) callback.onResult(null, error);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoading(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }

                        // Network failures, timeouts and non-2xx HTTP replies end here without any
                        // body parsing.
                        ApiError e = new ApiError(context, error);
                        if(callback != null) callback.onResult(null, e);
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                // Volley calls getHeaders at send time, so the credentials current then are used.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().authorization);
                headers.put("Token", MyApplication.getInstance().token);
                return headers;
            }

            // Form fields sent with the request
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("poster", posterId);
                return params;
            }
        };

        // Turns off Volley's response cache so each fetch goes to the server.
        strReq.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(strReq, tag);
    }
}
