/*
 * Models a point item parsed from server JSON and carried between Android components as a
 * Parcelable, and loads one item or a list of items over Volley. fetchById and fetchByCategory
 * each turn on a loading state on the calling activity and post form fields with the application's
 * Authorization and Token headers. When a reply arrives they turn the loading state off before
 * parsing. A reply whose status is 0 or missing becomes an ApiError, and any other reply has its
 * data passed to fromJson or fromJsonArray. The Parcel constructor and writeToParcel must keep one
 * shared field order.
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

public class PointItem implements Parcelable {
    /**
     * Filled from the JSON key "id", and 0 when the key is absent or not numeric.
     */
    public int itemId;
    public String uuid;
    public String name;
    public String detail;
    public ImageInfo image;
    public int point;
    /**
     * Taken from the JSON key "create". The three date fields hold the raw strings the server
     * sends, and each is empty when its key is missing.
     */
    public String createDate;
    public String dateUseStart;
    public String dateUseExpire;
    public int status;
    /**
     * shop, fitImage and isScanUse are plain ints from the JSON, and each is 0 when its key is
     * missing.
     */
    public int shop;
    public int fitImage;

    public int isScanUse;

    public PointItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must go at the same
     * position in both, or every later field is read from the wrong bytes.
     */
    public PointItem(Parcel in) {
        itemId = in.readInt();
        uuid = in.readString();
        name = in.readString();
        detail = in.readString();
        // The ImageInfo class loader lets the nested Parcelable be recreated. A null image written
        // by writeParcelable reads back as null.
        image = in.readParcelable(ImageInfo.class.getClassLoader());
        point = in.readInt();
        createDate = in.readString();
        dateUseStart = in.readString();
        dateUseExpire = in.readString();
        status = in.readInt();
        shop = in.readInt();
        fitImage = in.readInt();
        isScanUse = in.readInt();
    }

    /**
     * Used by the Android framework to rebuild PointItem objects and arrays from a Parcel.
     */
    public static final Creator<PointItem> CREATOR = new Creator<PointItem>() {
        @Override
        public PointItem createFromParcel(Parcel in) {
            return new PointItem(in);
        }

        @Override
        public PointItem[] newArray(int size) {
            return new PointItem[size];
        }
    };

    /**
     * Returns null for a null object, which lets fromJsonArray drop bad entries. optInt and
     * optString never throw: a missing key gives 0 or an empty string, and a numeric string such
     * as "12" is coerced to 12.
     */
    public static PointItem fromJson(JSONObject json) {
        if (json == null) return null;

        PointItem item = new PointItem();
        item.itemId = json.optInt("id");
        item.uuid = json.optString("uuid");
        item.name = json.optString("name");
        item.detail = json.optString("detail");

        // image stays null when the key is missing or holds something other than an object.
        JSONObject jsonImage = json.optJSONObject("image");
        if (jsonImage != null) {
            item.image = ImageInfo.fromJson(jsonImage);
        }

        item.createDate = json.optString("create");
        item.dateUseStart = json.optString("date_use_start");
        item.dateUseExpire = json.optString("date_use_expire");
        item.status = json.optInt("status");
        item.shop = json.optInt("shop");
        item.fitImage = json.optInt("fit_image", 0);
        item.isScanUse = json.optInt("is_scan_use", 0);
        item.point = json.optInt("point", 0);

        return item;
    }

    /**
     * Never returns null: a null array gives an empty list. Elements that are not JSON objects
     * make optJSONObject return null and are skipped, so [{...}, 5, {...}] yields two items.
     */
    public static List<PointItem> fromJsonArray(JSONArray jsonArray) {
        List<PointItem> list = new ArrayList<>();
        if (jsonArray == null) return list;

        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            PointItem item = PointItem.fromJson(jsonArray.optJSONObject(i));
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Receives either an item with a null error or a null item with an error. A success reply
     * without a "data" object passes null for both.
     */
    public interface PointItemCallback {
        void onResult(PointItem item, ApiError error);
    }

    /**
     * On success the list may be empty but is not null. On failure the list is null and the error
     * is set.
     */
    public interface PointItemListCallback {
        void onResult(List<PointItem> itemList, ApiError error);
    }

    /**
     * The loading flag is raised only when context is one of the two activity base classes. Other
     * contexts get no indicator but still get the callback. context must not be null, because the
     * parse-failure path calls context.getString on it.
     */
    public static void fetchById(final Context context, final String pointItemId, String tag, PointItemCallback callback) {
        final String url = String.format("%s/pointItemByID", MyApplication.getInstance().apiUrl);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoading(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared before parsing so the indicator goes away even when the body is
                        // malformed.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoading(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }

                        try {
                            JSONObject json = new JSONObject(response);
                            int status = json.optInt("status");
                            // status is read with optInt, so a missing or non-numeric status
                            // counts as 0 and takes the failure branch just like an explicit 0.
                            if (status == 0) {
                                ApiError error = new ApiError(context, json);
                                if(callback != null) callback.onResult(null, error);
                            } else {
                                // If data is absent or not an object, fromJson gets null and the
                                // callback receives null with no error.
                                JSONObject dataJSON = json.optJSONObject("data");
                                PointItem item = PointItem.fromJson(dataJSON);
                                if(callback != null) callback.onResult(item, null);
                            }
                        } catch (JSONException e) {
                            // Reached when the body is not a JSON object. The caller then gets a
                            // generic parse error built from a string resource.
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

                        // Network failures, timeouts and non-2xx HTTP replies arrive here instead
                        // of onResponse, and no body parsing is done.
                        ApiError e = new ApiError(context, error);
                        if(callback != null) callback.onResult(null, e);
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                // Volley calls getHeaders when it sends the request, so the credentials are read
                // from the application at that moment, not when fetchById was called.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().authorization);
                headers.put("Token", MyApplication.getInstance().token);
                return headers;
            }

            // Form fields sent with the request
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("point_item", pointItemId);
                return params;
            }
        };

        // Turns off Volley's response cache for this request, so each call goes to the server.
        strReq.setShouldCache(false);

        // Nothing is sent until the request is queued here. One of the two listeners above runs
        // once Volley finishes it.
        MyApplication.getInstance().addToRequestQueue(strReq, tag);
    }

    /**
     * Same flow as fetchById against the pointItem endpoint, with category posted as the form
     * field and the reply's data read as an array.
     */
    public static void fetchByCategory(final Context context, final String category, String tag, PointItemListCallback callback) {
        final String url = String.format("%s/pointItem", MyApplication.getInstance().apiUrl);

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
                                List<PointItem> pointItems = PointItem.fromJsonArray(dataJSON);
                                if(callback != null)  callback.onResult(pointItems, null);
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

            // Form fields sent with the request
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("category", category);
                return params;
            }
        };

        strReq.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(strReq, tag);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(itemId);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(detail);
        // flags are passed to the nested image so it is written under the same rules as this
        // object.
        dest.writeParcelable(image, flags);
        dest.writeInt(point);
        dest.writeString(createDate);
        dest.writeString(dateUseStart);
        dest.writeString(dateUseExpire);
        dest.writeInt(status);
        dest.writeInt(shop);
        dest.writeInt(fitImage);
        dest.writeInt(isScanUse);
    }
}
