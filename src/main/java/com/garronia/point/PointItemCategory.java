/*
 * Models a category of point items, built from server JSON and passed between components as a
 * Parcelable, and loads one category or several over Volley. Both fetch methods mark the calling
 * activity as loading and post form fields with the Authorization and Token headers held by the
 * application. They clear the loading mark when either listener fires. A reply with status 0 or no
 * status becomes an ApiError, and any other reply becomes objects through fromJson or
 * fromJsonArray. The Parcel constructor and writeToParcel share one field order that must stay in
 * step.
 */
package com.garronia.point;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointItemCategory implements Parcelable {
    /**
     * From the JSON key "id", and 0 when the key is absent or not numeric.
     */
    public int itemId;
    public String uuid;
    public String name;
    public String detail;
    /**
     * Null when the JSON has no image object, and then written to the parcel as null.
     */
    public ImageInfo image;
    public int shop;
    public int fitImage;

    public PointItemCategory() {
    }

    /**
     * Reads id, uuid, name, detail, image, shop and fitImage in the same sequence writeToParcel
     * uses. Any mismatch shifts every later read.
     */
    public PointItemCategory(Parcel in) {
        itemId = in.readInt();
        uuid = in.readString();
        name = in.readString();
        detail = in.readString();
        image = in.readParcelable(ImageInfo.class.getClassLoader());
        shop = in.readInt();
        fitImage = in.readInt();
    }

    /**
     * Used by the Android framework to rebuild categories and category arrays from a Parcel.
     */
    public static final Creator<PointItemCategory> CREATOR = new Creator<PointItemCategory>() {
        @Override
        public PointItemCategory createFromParcel(Parcel in) {
            return new PointItemCategory(in);
        }

        @Override
        public PointItemCategory[] newArray(int size) {
            return new PointItemCategory[size];
        }
    };

    /**
     * A null object yields null. Missing keys give 0 or empty strings rather than exceptions, so a
     * partial object still produces a category.
     */
    public static PointItemCategory fromJson(JSONObject json) {
        if (json == null) return null;

        PointItemCategory item = new PointItemCategory();
        item.itemId = json.optInt("id");
        item.uuid = json.optString("uuid");
        item.name = json.optString("name");
        item.detail = json.optString("detail");

        JSONObject jsonImage = json.optJSONObject("image");
        if (jsonImage != null) {
            item.image = ImageInfo.fromJson(jsonImage);
        }

        item.shop = json.optInt("shop");
        item.fitImage = json.optInt("fit_image", 0);

        return item;
    }

    /**
     * Never returns null: null input gives an empty list. Array entries that are not objects are
     * dropped, so three entries with one string among them give two categories.
     */
    public static List<PointItemCategory> fromJsonArray(JSONArray jsonArray) {
        List<PointItemCategory> list = new ArrayList<>();
        if (jsonArray == null) return list;

        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            PointItemCategory item = PointItemCategory.fromJson(jsonArray.optJSONObject(i));
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Receives either a category with a null error or a null category with an error. A success
     * reply lacking a data object delivers null for both.
     */
    public interface PointItemCategoryCallback {
        void onResult(PointItemCategory item, ApiError error);
    }

    /**
     * On success the list may be empty but is not null. On failure the list is null and the error
     * is set.
     */
    public interface PointItemCategoryListCallback {
        void onResult(List<PointItemCategory> itemList, ApiError error);
    }

    /**
     * pointItemCategoryId is posted under the form key "category" to the pointItemCategoryByUUID
     * endpoint. context must not be null, because the parse-failure path calls context.getString.
     */
    public static void fetchById(final Context context, final String pointItemCategoryId, String tag, PointItemCategoryCallback callback) {
        final String url = String.format("%s/pointItemCategoryByUUID", MyApplication.getInstance().apiUrl);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoading(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared before parsing so a malformed body cannot leave the indicator
                        // on.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoading(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }

                        try {
                            JSONObject json = new JSONObject(response);
                            int status = json.optInt("status");
                            // status is read with optInt, so a missing key counts as 0 and takes
                            // the error branch.
                            if (status == 0) {
                                ApiError error = new ApiError(context, json);
                                if(callback != null) callback.onResult(null, error);
                            } else {
                                // If data is absent or not an object, fromJson gets null and the
                                // callback receives null with no error.
                                JSONObject dataJSON = json.optJSONObject("data");
                                PointItemCategory item = PointItemCategory.fromJson(dataJSON);
                                if(callback != null) callback.onResult(item, null);
                            }
                        } catch (JSONException e) {
                            // Reached when the body is not a JSON object. The caller gets a
                            // generic parse error from a string resource instead of the exception.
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

                        // Reached for network failures, timeouts and non-2xx HTTP replies, and no
                        // body parsing happens here.
                        ApiError e = new ApiError(context, error);
                        if(callback != null) callback.onResult(null, e);
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                // Volley reads these headers when it sends the request, so the credentials current
                // at that moment are used.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().authorization);
                headers.put("Token", MyApplication.getInstance().token);
                return headers;
            }

            // Form fields sent with the request
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("category", pointItemCategoryId);
                return params;
            }
        };

        // Turns off Volley's response cache so each lookup goes to the server.
        strReq.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(strReq, tag);
    }

    /**
     * Posts every id in one request and expects the reply's data to be an array. The array must
     * not be null, because getParams reads its length when Volley builds the body.
     */
    public static void fetchByIds(final Context context, final String[] pointItemCategoryIds, String tag, PointItemCategoryListCallback callback) {
        final String url = String.format("%s/pointItemCategoryByIDs", MyApplication.getInstance().apiUrl);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoading(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoading(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }

                        try {
                            JSONObject json = new JSONObject(response);
                            int status = json.optInt("status");
                            if (status == 0) {
                                ApiError error = new ApiError(context, json);
                                if(callback != null) callback.onResult(null, error);
                            } else {
                                // A missing or non-array data gives an empty list with no error,
                                // not a failure.
                                JSONArray dataJSON = json.optJSONArray("data");
                                List<PointItemCategory> items = PointItemCategory.fromJsonArray(dataJSON);
                                if(callback != null) callback.onResult(items, null);
                            }
                        } catch (JSONException e) {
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

                        ApiError e = new ApiError(context, error);
                        if(callback != null) callback.onResult(null, e);
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().authorization);
                headers.put("Token", MyApplication.getInstance().token);
                return headers;
            }

            // Form fields sent with the request, one indexed "ids[n]" entry per id
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Example: {"a7", "b2"} produces ids[0]=a7 and ids[1]=b2. The index is in the key,
                // so the HashMap's unordered iteration loses no order. An empty array sends no
                // fields.
                for (int i = 0; i < pointItemCategoryIds.length; i++) {
                    params.put("ids["+i+"]", pointItemCategoryIds[i]);
                }
                return params;
            }
        };

        strReq.setShouldCache(false);

        // The request is sent only once it is queued here. One of the listeners above runs after
        // it completes.
        MyApplication.getInstance().addToRequestQueue(strReq, tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(itemId);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(detail);
        // flags are handed to the image so the nested Parcelable is written under the same rules.
        dest.writeParcelable(image, flags);
        dest.writeInt(shop);
        dest.writeInt(fitImage);
    }
}
