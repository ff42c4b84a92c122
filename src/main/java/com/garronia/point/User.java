/*
 * Holds one user's profile and sends every user and quotation API call the app makes for that
 * user. Each static request method first checks, where a signed-in user is needed, that
 * Session.currentUser is set. It then turns on the hosting activity's loading indicator and builds
 * a Volley StringRequest. That request carries the app authorization plus either the session token
 * or the app token, and goes into the shared application queue under the caller's tag. A response
 * whose status is 0 is a failure; any other status is turned into a User, address, attention or
 * point-history list for a per-operation callback interface. Login, registration, profile, point
 * and info calls also store the session through SessionStore, and fromJson and buildSessionJson
 * keep that stored JSON in one shape.
 */
package com.garronia.point;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.util.Session;
import com.garronia.point.storage.SessionStore;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain mutable record with public fields, filled either by fromJson from a response data object
 * or directly by callers before registerCustomFields or editCustomFields read it. No field is
 * checked or defaulted by the class itself outside fromJson.
 */
public class User {
	 public String code;
     public String uuid;
     public String name;
     public String lastName;
     public String email;
     public String telephone;
     /**
      * Kept as the server's text; fromJson stores an empty string when the key is absent or JSON
      * null, and the edit and register calls send it only when it is non-null and non-empty.
      */
     public String dob;
     /**
      * Custom profile values parsed from the "fields" entry of a response; after fromJson it is
      * never null, because a failed parse falls back to an empty object.
      */
     public JSONObject fields;
     /**
      * Left null when the response has no image key or holds JSON null there.
      */
     public ImageInfo image;
     /**
      * sex, point and status are read with optInt, so each is 0 when its key is missing or not
      * numeric.
      */
     public int sex;
     /**
      * Current point balance; getPoint and redeemPoint compare this value before and after a call
      * to report how much changed.
      */
     public int point;
     public String created;
     public String lastLogin;
     /**
      * fromJson never sets this; callers fill it before registerCustomFields, which posts it
      * exactly as held.
      */
     public String password;
     public int status;
     public String fbId;
     /**
      * Sent in the Token header of every signed-in request through Session.currentUser; fromJson
      * sets the literal "token" when the response has no session object.
      */
     public String sessionToken;


     /**
      * Builds a User from one response data object and returns null for null input. Missing text
      * keys become empty strings and missing numbers 0 through the opt getters, so absent keys
      * never throw; the one parse that can fail, for fields, is caught. Several response keys
      * differ from field names: lastName reads "lastname", lastLogin reads "last_login" and fbId
      * reads "fb_id".
      */
     public static User fromJson(JSONObject jsonObject){
         if (jsonObject == null) return null;
         User userInfo = new User();
         userInfo.code = jsonObject.optString("code");
         userInfo.uuid = jsonObject.optString("uuid");
         userInfo.name = jsonObject.optString("name");
         userInfo.lastName = jsonObject.optString("lastname");
         userInfo.email = jsonObject.optString("email");
         // isNull is true for an absent key as well as for JSON null, so in both cases image stays
         // null and ImageInfo.fromJson is not called.
         if(!jsonObject.isNull("image")){
            userInfo.image = ImageInfo.fromJson(jsonObject.optJSONObject("image"));
         }
         userInfo.telephone = jsonObject.optString("telephone");
         // optString would turn a JSON null into the text "null", so the explicit isNull check
         // maps it to an empty string instead.
         userInfo.dob = jsonObject.isNull("dob") ? "" : jsonObject.optString("dob");
         userInfo.sex = jsonObject.optInt("sex");
         userInfo.point = jsonObject.optInt("point");
         userInfo.created = jsonObject.optString("created");
         userInfo.lastLogin = jsonObject.optString("last_login");
         try {
        	 // optString returns the value's text, so this parses whether the server sent fields
        	 // as a nested object or as a string holding object text; buildSessionJson stores it
        	 // as a string, and this line reads it back either way. An absent key or non-object
        	 // text fails to parse and lands in the catch.
        	 userInfo.fields = new JSONObject(jsonObject.optString("fields"));
        } catch (JSONException jsonException) {
        	 // "fields" may not be a JSON object
        	 userInfo.fields = new JSONObject();
        }
         userInfo.status = jsonObject.optInt("status");
         // When session is absent or JSON null the token is the literal "token"; otherwise it is
         // read from session.session_token, which optString turns into an empty string if that key
         // is missing.
         userInfo.sessionToken = jsonObject.isNull("session") ? "token" : jsonObject.optJSONObject("session").optString("session_token");
         // An absent fb_id gives an empty string, so fbId is non-null after fromJson.
         userInfo.fbId = jsonObject.optString("fb_id", "");
         return userInfo;
     }

     /**
      * Rewrites a user-API response into the {status, data} shape that login stores, so
      * SessionStore can load every saved session the same way. It copies a fixed set of keys from
      * responseJson.data, puts the given token under data.session.session_token, blanks password,
      * and keeps the top-level status. Example: {status:1, data:{name:"A", point:120}} with token
      * "t1" gives
      * {"status":1,"data":{...,"point":120,...,"name":"A",...,"session":{"session_token":"t1"},"password":""}},
      * with every other listed key at 0 or an empty string.
      */
     public static String buildSessionJson(JSONObject responseJson, String sessionToken) {
         JSONObject dataJson = responseJson.optJSONObject("data");
         // optJSONObject gives null when data has no image object; image is then written as an
         // empty object, which is not JSON null, so fromJson will pass it to ImageInfo.fromJson on
         // the next load.
         JSONObject imageJson = dataJson.optJSONObject("image");

         JsonObject result = new JsonObject();
         JsonObject data = new JsonObject();
         JsonObject image = new JsonObject();
         JsonObject session = new JsonObject();

         // The token comes from the caller, not the response, so the stored session keeps whatever
         // token the signed-in calls are already using.
         session.addProperty("session_token", sessionToken);

         if (imageJson != null) {
             image.addProperty("s", imageJson.optString("s"));
             image.addProperty("m", imageJson.optString("m"));
             image.addProperty("l", imageJson.optString("l"));
             image.addProperty("o", imageJson.optString("o"));
         }

         // Numbers are copied with optInt and text with optString, so an absent key is stored as 0
         // or an empty string rather than left out.
         data.addProperty("image_filename", dataJson.optString("image_filename"));
         data.addProperty("shop", dataJson.optInt("shop"));
         data.addProperty("sex", dataJson.optInt("sex"));
         data.addProperty("status", dataJson.optInt("status"));
         data.add("image", image);
         data.add("session", session);
         data.addProperty("lastname", dataJson.optString("lastname"));
         data.addProperty("code", dataJson.optString("code"));
         // password is always stored blank, so a user loaded from this session never holds one.
         data.addProperty("password", "");
         data.addProperty("last_login", dataJson.optString("last_login"));
         data.addProperty("id", dataJson.optInt("id"));
         data.addProperty("point", dataJson.optInt("point"));
         data.addProperty("image_size", dataJson.optInt("image_size"));
         data.addProperty("created", dataJson.optString("created"));
         data.addProperty("email", dataJson.optString("email"));
         data.addProperty("dob", dataJson.optString("dob"));
         data.addProperty("name", dataJson.optString("name"));
         data.addProperty("uuid", dataJson.optString("uuid"));
         data.addProperty("telephone", dataJson.optString("telephone"));
         // fields is stored in text form; User.fromJson parses that text back into a JSONObject
         // when the session is loaded.
         data.addProperty("fields", dataJson.optString("fields"));
         data.addProperty("fb_id", dataJson.optString("fb_id"));

         // status is copied from the top level of the response; with the same optInt rule, a
         // missing status is stored as 0.
         result.addProperty("status", responseJson.optInt("status"));
         result.add("data", data);

         // A new Gson instance serialises the tree; JsonObject keeps insertion order, so keys
         // appear in the order they were added above.
         return new Gson().toJson(result);
     }

    /**
     * Get History of user's point
     */
    public static void getPointHistory(final Context context,
                                       final int page,
                                       final String tag,
                                       final PointHistoryCallback callback) {
        // Without a signed-in user the callback fires at once with an empty list and a session
        // error built from sessionErrorCode, and nothing is sent. The callback is called here
        // without a null check, so it must be non-null on this path.
        if (Session.currentUser == null) {
            ApiError apiError = new ApiError(context, MyApplication.getInstance().sessionErrorCode, "Session timeout! Please re-login again");
            callback.onResponse(new ArrayList<PointHistoryItem>(), apiError);
            return;
        }

        // Endpoints are built by appending the operation name to the user API base URL held by the
        // application.
        String url = String.format("%s/getPointHistory", MyApplication.getInstance().userApiUrl);

        // This call sets no loading indicator, so the caller owns any progress UI. Every outcome
        // passes a list, empty on failure and never null, together with the error.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A body that is not a JSON object throws here and is reported as the
                            // json_parse_error string resource.
                            JSONObject resp = new JSONObject(response);

                            // optInt gives 0 for a missing or non-numeric status too, so such
                            // responses also count as failures; ApiError is then built from the
                            // whole response object.
                            if (resp.optInt("status") == 0) {
                                ApiError apiError = new ApiError(context, resp);
                                if (callback != null) callback.onResponse(new ArrayList<PointHistoryItem>(), apiError);
                            } else {
                                // Any non-zero status is success; optJSONArray gives null when
                                // data is missing or not an array, and that value goes to
                                // PointHistoryItem.fromJsonArray as is.
                                List<PointHistoryItem> pointHistoryItemList = PointHistoryItem.fromJsonArray(resp.optJSONArray("data"));
                                if (callback != null) callback.onResponse(pointHistoryItemList, null);
                            }
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();

                            ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResponse(new ArrayList<PointHistoryItem>(), apiError);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Network, timeout and HTTP errors arrive here from Volley instead of
                        // onResponse and are wrapped into ApiError together with the VolleyError.
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) callback.onResponse(new ArrayList<PointHistoryItem>(), apiError);
                    }
                }) {
            // Volley calls this when it sends the request, not when it is queued, so
            // Session.currentUser must still be set at dispatch time for the token to be read.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Authorization carries the application-wide credential; Token carries the
                // signed-in user's session token.
                params.put("Authorization", MyApplication.getInstance().authorization);
                params.put("Token", Session.currentUser.sessionToken);

                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("page", String.valueOf(page));

                return params;
            }
        };
        // Caching is turned off so each call reaches the server instead of being answered from a
        // stored earlier response.
        strReq.setShouldCache(false);

        // The caller's tag goes with the request into the application queue, grouping it with that
        // caller's other requests.
        MyApplication.getInstance().addToRequestQueue(strReq, tag);
    }

     /****
      * Update profile + custom fields
      */
     public static void editCustomFields(final Context context,
                                         final User destUser,
                                         final Map<String, Object> customFields,
                                         final String tag,
                                         final ProfileCallback callback) {
         // Requires a signed-in user; otherwise the callback gets null and a session error at once
         // and nothing is sent. The callback must be non-null on this path.
         if (Session.currentUser == null) {
             ApiError apiError = new ApiError(context, MyApplication.getInstance().sessionErrorCode, "Session timeout! Please re-login again");
             callback.onResponse(null, apiError);
             return;
         }

         // Same user API base URL as the other profile calls.
         String url = String.format("%s/editProfileCustomField", MyApplication.getInstance().userApiUrl);

         // The loading indicator is shown only when the context is one of the two base activity
         // types, with AbstractFragmentActivity checked first; any other Context shows nothing.
         // Both the success and the error listener turn it off again, so the calls stay paired.
         if (context instanceof AbstractFragmentActivity) {
             ((AbstractFragmentActivity) context).setLoading(true);
         } else if (context instanceof AbstractActivity) {
             ((AbstractActivity) context).setLoading(true);
         }

         StringRequest strReq = new StringRequest(Request.Method.POST,
                 url,
                 new Response.Listener<String>() {
                     @Override
                     public void onResponse(String response) {
                         if (context instanceof AbstractFragmentActivity) {
                             ((AbstractFragmentActivity) context).setLoading(false);
                         } else if (context instanceof AbstractActivity) {
                             ((AbstractActivity) context).setLoading(false);
                         }

                         try {
                             JSONObject resp = new JSONObject(response);

                             // A status of 0, or none at all, is reported as an ApiError built
                             // from the response, and no session is stored.
                             if (resp.optInt("status") == 0) {
                                 ApiError apiError = new ApiError(context, resp);
                                 if (callback != null) callback.onResponse(null, apiError);
                             } else {
                                 MyApplication app = ((MyApplication) context.getApplicationContext());
                                 // On success the raw response body is stored as the session
                                 // before the User is built, so the server's reply must have the
                                 // same {status, data} shape as a login response for later loads
                                 // to parse.
                                 SessionStore.save(context, response, app.sessionPrefKey);
                                 // The callback's user comes from this response's data, including
                                 // its session token if the response holds one.
                                 User user = User.fromJson(resp.optJSONObject("data"));

                                 if (callback != null) callback.onResponse(user, null);
                             }
                         } catch (JSONException jsonEx) {
                             jsonEx.printStackTrace();

                             ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                             if (callback != null) callback.onResponse(null, apiError);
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

                         // A transport failure leaves the stored session as it was.
                         ApiError apiError = new ApiError(context, error);
                         if (callback != null) callback.onResponse(null, apiError);
                     }
                 }) {
             // Signed-in headers: application authorization plus the current user's session token,
             // read when the queue sends the request.
             @Override
             public Map<String, String> getHeaders() {
                 Map<String, String> params = new HashMap<String, String>();
                 params.put("Authorization", MyApplication.getInstance().authorization);
                 params.put("Token", Session.currentUser.sessionToken);

                 return params;
             }

             @Override
             protected Map<String, String> getParams() {
                 Map<String, String> params = new HashMap<String, String>();
                 MyApplication app = ((MyApplication) context.getApplicationContext());
                 // Pattern y-MM-d gives the full year, a two-digit month and an unpadded day
                 // separated by dashes, in the device's default locale and time zone.
                 SimpleDateFormat sdf = new SimpleDateFormat("y-MM-d");

                 params.put("name", destUser.name.trim());
                 params.put("lastname", destUser.lastName.trim());
                 params.put("telephone", destUser.telephone.trim());
                 params.put("type", "android");
                 // A missing device token is sent as an empty value rather than left out.
                 params.put("device_token", app.deviceToken == null ? "" : app.deviceToken);
                 // sex goes as its decimal text; a User never filled from a response sends 0.
                 params.put("sex", String.valueOf(destUser.sex));

                 // dob is sent as the caller's text without reformatting, and only when non-null
                 // and non-empty.
                 if (destUser.dob != null && !destUser.dob.equals(""))
                     params.put("dob", destUser.dob);

                 // Each custom value is encoded by its runtime type: a String[] such as
                 // {"red","blue"} becomes the JSON text ["red","blue"], a Date is formatted with
                 // sdf, and anything else is sent as its trimmed toString().
                 Iterator<Map.Entry<String, Object>> iterator = customFields.entrySet().iterator();
                 while (iterator.hasNext()) {
                     Map.Entry<String, Object> entry = iterator.next();

                     // The array branch is checked first; a String[] is never flattened through
                     // toString().
                     if (entry.getValue() instanceof String[]) {
                         String[] arrCustomField = (String[]) entry.getValue();
                         JSONArray jsonArrCustomField = new JSONArray();

                         for (int i = 0; i < arrCustomField.length; i++) {
                             jsonArrCustomField.put(arrCustomField[i]);
                         }

                         // The whole array goes as one form field holding JSON array text under
                         // the custom key.
                         params.put(entry.getKey(), jsonArrCustomField.toString());
                     } else if (entry.getValue() instanceof Date) {
                         // Dates take the sdf pattern above, so a caller must pass a Date rather
                         // than preformatted text to get that layout.
                         Date dateValue = (Date) entry.getValue();

                         params.put(entry.getKey(), dateValue == null ? "" :
                                 (sdf.format(dateValue) != null ? sdf.format(dateValue) : ""));
                     } else {
                         // Any other type, such as a number or text, goes through toString() and
                         // has its surrounding whitespace trimmed.
                         params.put(entry.getKey(), entry.getValue().toString().trim());
                     }
                 }

                 return params;
             }
         };
         // Caching is off for this profile update, as for the other calls.
         strReq.setShouldCache(false);

         // Queued under the caller's tag like every other request here.
         MyApplication.getInstance().addToRequestQueue(strReq, tag);
     }

     public static void registerCustomFields(final Context context,
                                             final User destUser,
                                             final Map<String, Object> customFields,
                                             final String tag,
                                             final RegisterCallback callback) {
         // Needs no signed-in user and makes no session check; on success the response is stored
         // as the session, just as login does.
         String url = String.format("%s/registerCustomField", MyApplication.getInstance().userApiUrl);

         // Loading indicator on, turned off again in both listeners below.
         if (context instanceof AbstractFragmentActivity) {
             ((AbstractFragmentActivity) context).setLoading(true);
         } else if (context instanceof AbstractActivity) {
             ((AbstractActivity) context).setLoading(true);
         }

         StringRequest strReq = new StringRequest(Request.Method.POST,
                 url,
                 new Response.Listener<String>() {
                     @Override
                     public void onResponse(String response) {
                         if (context instanceof AbstractFragmentActivity) {
                             ((AbstractFragmentActivity) context).setLoading(false);
                         } else if (context instanceof AbstractActivity) {
                             ((AbstractActivity) context).setLoading(false);
                         }

                         try {
                             JSONObject resp = new JSONObject(response);

                             // A status of 0 reports the server's error and stores nothing.
                             if (resp.optInt("status") == 0) {
                                 ApiError apiError = new ApiError(context, resp);
                                 if (callback != null) callback.onResponse(null, apiError);
                             } else {
                                 MyApplication app = ((MyApplication) context.getApplicationContext());
                                 // The raw body becomes the stored session, so after registration
                                 // the app holds the same session data as after a login.
                                 SessionStore.save(context, response, app.sessionPrefKey);
                                 // The callback's user is parsed from the same data that was just
                                 // stored.
                                 User user = User.fromJson(resp.optJSONObject("data"));

                                 if (callback != null) callback.onResponse(user, null);
                             }
                         } catch (JSONException jsonEx) {
                             jsonEx.printStackTrace();

                             ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                             if (callback != null) callback.onResponse(null, apiError);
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

                         ApiError apiError = new ApiError(context, error);
                         if (callback != null) callback.onResponse(null, apiError);
                     }
                 }) {
             @Override
             public Map<String, String> getHeaders() {
                 Map<String, String> params = new HashMap<String, String>();
                 params.put("Authorization", MyApplication.getInstance().authorization);
                 params.put("Token", MyApplication.getInstance().appToken);

                 return params;
             }

             @Override
             protected Map<String, String> getParams() {
                 Map<String, String> params = new HashMap<String, String>();
                 MyApplication app = ((MyApplication) context.getApplicationContext());
                 SimpleDateFormat sdf = new SimpleDateFormat("y-MM-d");

                 params.put("name", destUser.name.trim());
                 params.put("lastname", destUser.lastName.trim());
                 params.put("telephone", destUser.telephone.trim());
                 // email is sent only here and not by editCustomFields.
                 params.put("email", destUser.email.trim());
                 params.put("password", destUser.password);
                 // fb_id goes as held in destUser.fbId; fromJson would have made it an empty
                 // string when absent.
                 params.put("fb_id", destUser.fbId);
                 params.put("type", "android");
                 params.put("device_token", app.deviceToken == null ? "" : app.deviceToken);
                 params.put("sex", String.valueOf(destUser.sex));

                 if (destUser.dob != null && !destUser.dob.equals(""))
                     params.put("dob", destUser.dob);

                 // The custom-field loop matches editCustomFields line for line, so both requests
                 // encode arrays, dates and plain values the same way.
                 Iterator<Map.Entry<String, Object>> iterator = customFields.entrySet().iterator();
                 while (iterator.hasNext()) {
                     Map.Entry<String, Object> entry = iterator.next();

                     if (entry.getValue() instanceof String[]) {
                         String[] arrCustomField = (String[]) entry.getValue();
                         JSONArray jsonArrCustomField = new JSONArray();

                         for (int i = 0; i < arrCustomField.length; i++) {
                             jsonArrCustomField.put(arrCustomField[i]);
                         }

                         params.put(entry.getKey(), jsonArrCustomField.toString());
                     } else if (entry.getValue() instanceof Date) {
                         Date dateValue = (Date) entry.getValue();

                         params.put(entry.getKey(), dateValue == null ? "" :
                                 (sdf.format(dateValue) != null ? sdf.format(dateValue) : ""));
                     } else {
                         params.put(entry.getKey(), entry.getValue().toString().trim());
                     }
                 }

                 return params;
             }
         };
         strReq.setShouldCache(false);

         MyApplication.getInstance().addToRequestQueue(strReq, tag);
     }

     /****
      * get user's addresses
      */
     public static void getUserAddresses(final Context context, final String tag, final AddressCallback callback) {
         // Requires a signed-in user; otherwise the callback gets null data and a session error at
         // once, and it must be non-null on that path.
         if (Session.currentUser == null) {
             ApiError apiError = new ApiError(context, MyApplication.getInstance().sessionErrorCode, "Session timeout! Please re-login again");
             callback.onResponse(null, apiError);
             return;
         }

         // Address and attention calls use the quotation API base URL, not the user API.
         String url = String.format("%s/getUserAddress", MyApplication.getInstance().quotationApiUrl);

         if (context instanceof AbstractFragmentActivity) {
             ((AbstractFragmentActivity) context).setLoading(true);
         } else if (context instanceof AbstractActivity) {
             ((AbstractActivity) context).setLoading(true);
         }

         // A GET with no parameters; the server learns whose addresses to return only from the
         // Token header.
         StringRequest strReq = new StringRequest(Request.Method.GET,
                 url,
                 new Response.Listener<String>() {
                     @Override
                     public void onResponse(String response) {
                         if (context instanceof AbstractFragmentActivity) {
                             ((AbstractFragmentActivity) context).setLoading(false);
                         } else if (context instanceof AbstractActivity) {
                             ((AbstractActivity) context).setLoading(false);
                         }

                         try {
                             JSONObject resp = new JSONObject(response);

                             // Failure passes null data, unlike getPointHistory, which passes an
                             // empty list.
                             if (resp.optInt("status") == 0) {
                                 ApiError apiError = new ApiError(context, resp);
                                 if (callback != null) callback.onResponse(null, apiError);
                             } else {
                                 // Success data is parsed through AddressItem.fromJsonArray;
                                 // optJSONArray gives null when data is not an array.
                                 List<AddressItem> addressItemList = AddressItem.fromJsonArray(resp.optJSONArray("data"));
                                 if (callback != null) callback.onResponse(addressItemList, null);
                             }
                         } catch (JSONException jsonEx) {
                             jsonEx.printStackTrace();

                             ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                             if (callback != null) callback.onResponse(null, apiError);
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

                         // A transport error gives null data plus the wrapped VolleyError.
                         ApiError apiError = new ApiError(context, error);
                         if (callback != null) callback.onResponse(null, apiError);
                     }
                 }) {
             @Override
             public Map<String, String> getHeaders() {
                 Map<String, String> params = new HashMap<String, String>();
                 params.put("Authorization", MyApplication.getInstance().authorization);
                 params.put("Token", Session.currentUser.sessionToken);

                 return params;
             }
         };
         strReq.setShouldCache(false);

         MyApplication.getInstance().addToRequestQueue(strReq, tag);
     }

     /****
      * Get User's Attention List
      */
     public static void getAttentionList(final Context context, final String tag, final AttentionCallback callback) {
         // Session guard as in the other signed-in calls: null data, a session error, and no
         // request.
         if (Session.currentUser == null) {
             ApiError apiError = new ApiError(context, MyApplication.getInstance().sessionErrorCode, "Session timeout! Please re-login again");
             callback.onResponse(null, apiError);
             return;
         }

         // Quotation API endpoint for the user's attention list.
         String url = String.format("%s/getUserAttentionList", MyApplication.getInstance().quotationApiUrl);

         if (context instanceof AbstractFragmentActivity) {
             ((AbstractFragmentActivity) context).setLoading(true);
         } else if (context instanceof AbstractActivity) {
             ((AbstractActivity) context).setLoading(true);
         }

         // Debug logging around this request only marks prepare, response and error; it does not
         // log the body.
         Log.i("TAG_DEBUG_QUOTATION", "SERVICE PREPARE SENDING TO URL: " + url );

         // Another parameterless GET, identified only by the Token header.
         StringRequest strReq = new StringRequest(Request.Method.GET,
                 url,
                 new Response.Listener<String>() {
                     @Override
                     public void onResponse(String response) {
                         Log.i("TAG_DEBUG_QUOTATION", "SERVICE RESPONSE");

                         if (context instanceof AbstractFragmentActivity) {
                             ((AbstractFragmentActivity) context).setLoading(false);
                         } else if (context instanceof AbstractActivity) {
                             ((AbstractActivity) context).setLoading(false);
                         }

                         try {
                             JSONObject resp = new JSONObject(response);

                             // A status of 0 turns the response into an ApiError; attention data
                             // is read only on success.
                             if (resp.optInt("status") == 0) {
                                 ApiError apiError = new ApiError(context, resp);
                                 if (callback != null) callback.onResponse(null, apiError);
                             } else {
                                 // Success data becomes an AttentionItem list, the same shape the
                                 // add and delete attention calls deliver.
                                 List<AttentionItem> attentionItemList = AttentionItem.fromJsonArray(resp.optJSONArray("data"));
                                 if (callback != null) callback.onResponse(attentionItemList, null);
                             }
                         } catch (JSONException jsonEx) {
                             jsonEx.printStackTrace();

                             ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                             if (callback != null) callback.onResponse(null, apiError);
                         }
                     }
                 },
                 new Response.ErrorListener() {
                     @Override
                     public void onErrorResponse(VolleyError error) {
                         // Logged before the loading indicator is cleared and the error reported.
                         Log.i("TAG_DEBUG_QUOTATION", "SERVICE ERROR");

                         if (context instanceof AbstractFragmentActivity) {
                             ((AbstractFragmentActivity) context).setLoading(false);
                         } else if (context instanceof AbstractActivity) {
                             ((AbstractActivity) context).setLoading(false);
                         }

                         ApiError apiError = new ApiError(context, error);
                         if (callback != null) callback.onResponse(null, apiError);
                     }
                 }) {
             @Override
             public Map<String, String> getHeaders() {
                 Map<String, String> params = new HashMap<String, String>();
                 params.put("Authorization", MyApplication.getInstance().authorization);
                 params.put("Token", Session.currentUser.sessionToken);

                 return params;
             }
         };
         strReq.setShouldCache(false);

         MyApplication.getInstance().addToRequestQueue(strReq, tag);
     }

     /****
      * Get User's Info
      */
     public static void getUserInfo(final Context context, final String tag, final UserInfoCallback callback) {
         // Failure paths, including this session guard, pass a null user and 0 as the order total.
         if (Session.currentUser == null) {
             ApiError apiError = new ApiError(context, MyApplication.getInstance().sessionErrorCode, "Session timeout! Please re-login again");
             callback.onResponse(null, 0, apiError);
             return;
         }

         String url = String.format("%s/getUserInfo", MyApplication.getInstance().userApiUrl);

         // No loading indicator is shown for this call; the caller manages any progress UI.
         StringRequest strReq = new StringRequest(Request.Method.POST,
                 url,
                 new Response.Listener<String>() {
                     @Override
                     public void onResponse(String response) {
                         try {
                             JSONObject resp = new JSONObject(response);

                             // A failed status leaves the stored session untouched.
                             if (resp.optInt("status") == 0) {
                                 ApiError apiError = new ApiError(context, resp);
                                 if (callback != null) callback.onResponse(null, 0, apiError);
                             } else {
                                 // data supplies both the refreshed profile stored below and the
                                 // total_order figure passed to the callback.
                                 JSONObject dataJson = resp.optJSONObject("data");
                                 User.fromJson(dataJson);

                                 //update session/user to preference
                                 MyApplication app = ((MyApplication) context.getApplicationContext());
                                 // buildSessionJson copies the refreshed profile but keeps
                                 // Session.currentUser's token, so the stored session stays usable
                                 // for signed-in calls.
                                 String sessionJson = buildSessionJson(resp, Session.currentUser.sessionToken);
                                 // The stored session is overwritten with the rebuilt JSON before
                                 // it is read back.
                                 SessionStore.save(context, sessionJson, app.sessionPrefKey);

                                 //Load the stored session user again
                                 User sessionUser = SessionStore.load(context, app.config.sessionKey);

                                 // The user handed over is the one read back from SessionStore, so
                                 // it matches what was just stored; totalOrder is
                                 // data.total_order, 0 when absent.
                                 if (callback != null) callback.onResponse(sessionUser, dataJson.optInt("total_order"), null);
                             }
                         } catch (JSONException jsonEx) {
                             jsonEx.printStackTrace();

                             ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                             if (callback != null) callback.onResponse(null, 0, apiError);
                         }
                     }
                 },
                 new Response.ErrorListener() {
                     @Override
                     public void onErrorResponse(VolleyError error) {

                         ApiError apiError = new ApiError(context, error);
                         // A transport error gives a null user and 0 as the order total.
                         if (callback != null) callback.onResponse(null, 0, apiError);
                     }
                 }) {
             @Override
             public Map<String, String> getHeaders() {
                 Map<String, String> params = new HashMap<String, String>();
                 params.put("Authorization", MyApplication.getInstance().authorization);
                 params.put("Token", Session.currentUser.sessionToken);

                 return params;
             }
         };
         strReq.setShouldCache(false);

         MyApplication.getInstance().addToRequestQueue(strReq, tag);
     }

    /**
     * Logout user
     */
    public static void logout(final Context context,
                              final String tag,
                              final LogoutCallback callback) {
        // Without a session user, logout still clears the stored session and resets the
        // badge_notification count to 0 before reporting the session error, so local state ends
        // signed out either way. The callback must be non-null here.
        if (Session.currentUser == null) {
            ApiError apiError = new ApiError(context, MyApplication.getInstance().sessionErrorCode, "Session timeout! Please re-login again");
            SessionStore.clear(context, MyApplication.getInstance().sessionPrefKey);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("badge_notification", 0).apply();
            callback.onResponse(apiError);
            return;
        }

        // Server-side logout on the user API.
        String url = String.format("%s/logout", MyApplication.getInstance().userApiUrl);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoading(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        // POST with the device token and platform type in the body.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoading(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }

                        // Any server reply, whatever its status, counts as signed out: the body is
                        // never parsed. The stored session is cleared, Session.currentUser is set
                        // to null and the badge count reset, then the callback gets null.
                        MyApplication app = ((MyApplication) context.getApplicationContext());
                        SessionStore.clear(context, app.sessionPrefKey);
                        // Nulling the shared user makes the session guards of later signed-in
                        // calls fail at once.
                        Session.currentUser = null;
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("badge_notification", 0).apply();

                        if (callback != null) callback.onResponse(null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error nothing local is cleared; the user stays signed in
                        // and the callback gets the error.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoading(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }

                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) callback.onResponse(apiError);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", MyApplication.getInstance().authorization);
                params.put("Token", Session.currentUser.sessionToken);

                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                MyApplication app = ((MyApplication) context.getApplicationContext());

                params.put("device_token", app.deviceToken == null ? "" : app.deviceToken);
                params.put("type", "android");

                return params;
            }
        };
        strReq.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(strReq, tag);
    }

     /****
      * Forgot password (request a password reset)
      */
     public static void forgotPassword(final Context context,
                                       final String email,
                                       final String tag,
                                       final ForgotPasswordCallback callback) {
         // Works signed out: there is no session check and the header carries the app token.
         String url = String.format("%s/forgotPassword", MyApplication.getInstance().userApiUrl);

         if (context instanceof AbstractFragmentActivity) {
             ((AbstractFragmentActivity) context).setLoading(true);
         } else if (context instanceof AbstractActivity) {
             ((AbstractActivity) context).setLoading(true);
         }

         StringRequest strReq = new StringRequest(Request.Method.POST,
                 url,
                 new Response.Listener<String>() {
                     @Override
                     public void onResponse(String response) {
                         if (context instanceof AbstractFragmentActivity) {
                             ((AbstractFragmentActivity) context).setLoading(false);
                         } else if (context instanceof AbstractActivity) {
                             ((AbstractActivity) context).setLoading(false);
                         }

                         try {
                             JSONObject resp = new JSONObject(response);

                             // The callback gets only an error or null; null means the server
                             // answered with a non-zero status.
                             if (resp.optInt("status") == 0) {
                                 ApiError apiError = new ApiError(context, resp);
                                 if (callback != null) callback.onResponse(apiError);
                             } else {
                                 if (callback != null) callback.onResponse(null);
                             }
                         } catch (JSONException jsonEx) {
                             jsonEx.printStackTrace();

                             ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                             // An unparseable body is reported with the json_parse_error string,
                             // the same as a server-side failure shape.
                             if (callback != null) callback.onResponse(apiError);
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

                         ApiError apiError = new ApiError(context, error);
                         if (callback != null) callback.onResponse(apiError);
                     }
                 }) {
             @Override
             public Map<String, String> getHeaders() {
                 Map<String, String> params = new HashMap<String, String>();
                 params.put("Authorization", MyApplication.getInstance().authorization);
                 // appToken replaces the session token because the user is not signed in.
                 params.put("Token", MyApplication.getInstance().appToken);

                 return params;
             }

             @Override
             protected Map<String, String> getParams() {
                 Map<String, String> params = new HashMap<String, String>();
                 // The email is sent exactly as given, without trimming.
                 params.put("email", email);

                 return params;
             }
         };
         strReq.setShouldCache(false);

         MyApplication.getInstance().addToRequestQueue(strReq, tag);
     }

     /****
      * Delete user's address
      */
     public static void deleteUserAddress(final Context context, final String userAddressId, final String tag, final AddressCallback callback) {
         // Session guard: null data and a session error, with no request sent; the callback must
         // be non-null.
         if (Session.currentUser == null) {
             ApiError apiError = new ApiError(context, MyApplication.getInstance().sessionErrorCode, "Session timeout! Please re-login again");
             callback.onResponse(null, apiError);
             return;
         }

         // Quotation API endpoint for removing one saved address.
         String url = String.format("%s/deleteUserAddress", MyApplication.getInstance().quotationApiUrl);

         if (context instanceof AbstractFragmentActivity) {
             ((AbstractFragmentActivity) context).setLoading(true);
         } else if (context instanceof AbstractActivity) {
             ((AbstractActivity) context).setLoading(true);
         }

         StringRequest strReq = new StringRequest(Request.Method.POST,
                 url,
                 new Response.Listener<String>() {
                     @Override
                     public void onResponse(String response) {
                         if (context instanceof AbstractFragmentActivity) {
                             ((AbstractFragmentActivity) context).setLoading(false);
                         } else if (context instanceof AbstractActivity) {
                             ((AbstractActivity) context).setLoading(false);
                         }

                         try {
                             JSONObject resp = new JSONObject(response);

                             // A failed status returns the server's error and no list.
                             if (resp.optInt("status") == 0) {
                                 ApiError apiError = new ApiError(context, resp);
                                 if (callback != null) callback.onResponse(null, apiError);
                             } else {
                                 // Success data is parsed as an address list, the same shape
                                 // getUserAddresses delivers, so callers can refresh their view
                                 // from it.
                                 List<AddressItem> addressItemList = AddressItem.fromJsonArray(resp.optJSONArray("data"));
                                 if (callback != null) callback.onResponse(addressItemList, null);
                             }
                         } catch (JSONException jsonEx) {
                             jsonEx.printStackTrace();

                             ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                             if (callback != null) callback.onResponse(null, apiError);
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

                         ApiError apiError = new ApiError(context, error);
                         // A transport error gives null data plus the wrapped VolleyError.
                         if (callback != null) callback.onResponse(null, apiError);
                     }
                 }) {
             @Override
             public Map<String, String> getHeaders() {
                 Map<String, String> params = new HashMap<String, String>();
                 params.put("Authorization", MyApplication.getInstance().authorization);
                 params.put("Token", Session.currentUser.sessionToken);

                 return params;
             }

             @Override
             protected Map<String, String> getParams() {
                 Map<String, String> params = new HashMap<String, String>();

                 // The address id goes as the user_address form field, exactly as given.
                 params.put("user_address", userAddressId);

                 return params;
             }
         };
         strReq.setShouldCache(false);

         MyApplication.getInstance().addToRequestQueue(strReq, tag);
     }

     /****
      * Delete user's attention
      */
     public static void deleteUserAttention(final Context context, final String userAttentionId, final String tag, final AttentionCallback callback) {
         // Session guard: null data and a session error at once; the callback must be non-null.
         if (Session.currentUser == null) {
             ApiError apiError = new ApiError(context, MyApplication.getInstance().sessionErrorCode, "Session timeout! Please re-login again");
             callback.onResponse(null, apiError);
             return;
         }

         // Quotation API endpoint for removing one attention entry.
         String url = String.format("%s/deleteUserAttention", MyApplication.getInstance().quotationApiUrl);

         if (context instanceof AbstractFragmentActivity) {
             ((AbstractFragmentActivity) context).setLoading(true);
         } else if (context instanceof AbstractActivity) {
             ((AbstractActivity) context).setLoading(true);
         }

         StringRequest strReq = new StringRequest(Request.Method.POST,
                 url,
                 new Response.Listener<String>() {
                     @Override
                     public void onResponse(String response) {
                         if (context instanceof AbstractFragmentActivity) {
                             ((AbstractFragmentActivity) context).setLoading(false);
                         } else if (context instanceof AbstractActivity) {
                             ((AbstractActivity) context).setLoading(false);
                         }

                         try {
                             JSONObject resp = new JSONObject(response);

                             // A status of 0 reports the server's error with null data.
                             if (resp.optInt("status") == 0) {
                                 ApiError apiError = new ApiError(context, resp);
                                 if (callback != null) callback.onResponse(null, apiError);
                             } else {
                                 // Success data becomes an AttentionItem list, the same shape
                                 // getAttentionList delivers.
                                 List<AttentionItem> attentionItemList = AttentionItem.fromJsonArray(resp.optJSONArray("data"));
                                 if (callback != null) callback.onResponse(attentionItemList, null);
                             }
                         } catch (JSONException jsonEx) {
                             jsonEx.printStackTrace();

                             ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                             if (callback != null) callback.onResponse(null, apiError);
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

                         ApiError apiError = new ApiError(context, error);
                         if (callback != null) callback.onResponse(null, apiError);
                     }
                 }) {
             @Override
             public Map<String, String> getHeaders() {
                 Map<String, String> params = new HashMap<String, String>();
                 params.put("Authorization", MyApplication.getInstance().authorization);
                 params.put("Token", Session.currentUser.sessionToken);

                 return params;
             }

             @Override
             protected Map<String, String> getParams() {
                 Map<String, String> params = new HashMap<String, String>();

                 // The id goes as the user_quotation_attention form field, exactly as given.
                 params.put("user_quotation_attention", userAttentionId);

                 return params;
             }
         };
         strReq.setShouldCache(false);

         MyApplication.getInstance().addToRequestQueue(strReq, tag);
     }

     /**
      * Get user's point
      */
     public static void getPoint(final Context context,
                                 final String pinCode,
                                 final String tag,
                                 final PointCallback callback) {
         // Failure paths, including this guard, pass a null user and 0 as the point change.
         if (Session.currentUser == null) {
             ApiError apiError = new ApiError(context, MyApplication.getInstance().sessionErrorCode, "Session timeout! Please re-login again");
             callback.onResponse(null, 0, apiError);
             return;
         }

         // User API endpoint that takes a code and returns the updated user.
         String url = String.format("%s/getPoint", MyApplication.getInstance().userApiUrl);

         if (context instanceof AbstractFragmentActivity) {
             ((AbstractFragmentActivity) context).setLoading(true);
         } else if (context instanceof AbstractActivity) {
             ((AbstractActivity) context).setLoading(true);
         }

         StringRequest strReq = new StringRequest(Request.Method.POST,
                 url,
                 new Response.Listener<String>() {
                     @Override
                     public void onResponse(String response) {
                         if (context instanceof AbstractFragmentActivity) {
                             ((AbstractFragmentActivity) context).setLoading(false);
                         } else if (context instanceof AbstractActivity) {
                             ((AbstractActivity) context).setLoading(false);
                         }

                         try {
                             JSONObject resp = new JSONObject(response);

                             // A status of 0 leaves the stored session and balance untouched.
                             if (resp.optInt("status") == 0) {
                                 ApiError apiError = new ApiError(context, resp);
                                 if (callback != null) callback.onResponse(null, 0, apiError);
                             } else {
                                 // Takes the balance held by Session.currentUser before the
                                 // session is saved and loaded below, so the change is measured
                                 // against the value from before this call.
                                 int userOldPoint = Session.currentUser.point;
                                 // The parsed user is used only for its new point value; the
                                 // callback gets the user loaded from storage instead.
                                 User user = User.fromJson(resp.optJSONObject("data"));
                                 //update session/user to preference
                                 MyApplication app = ((MyApplication) context.getApplicationContext());
                                 // The stored session is rebuilt from this response with the
                                 // current token, as getUserInfo does.
                                 String sessionJson = buildSessionJson(resp, Session.currentUser.sessionToken);
                                 SessionStore.save(context, sessionJson, app.sessionPrefKey);

                                 // Gain is new minus old: 100 before and 150 after gives 50; a
                                 // lower new balance would give a negative number.
                                 int point = user.point - userOldPoint;
                                 // Reading the stored session back means the callback's user
                                 // matches what was just saved.
                                 User sessionUser = SessionStore.load(context, app.config.sessionKey);
                                 if (callback != null) callback.onResponse(sessionUser, point, null);
                             }
                         } catch (JSONException jsonEx) {
                             jsonEx.printStackTrace();

                             ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                             if (callback != null) callback.onResponse(null, 0, apiError);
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

                         ApiError apiError = new ApiError(context, error);
                         if (callback != null) callback.onResponse(null, 0, apiError);
                     }
                 }) {
             @Override
             public Map<String, String> getHeaders() {
                 Map<String, String> params = new HashMap<String, String>();
                 params.put("Authorization", MyApplication.getInstance().authorization);
                 params.put("Token", Session.currentUser.sessionToken);

                 return params;
             }

             @Override
             protected Map<String, String> getParams() {
                 Map<String, String> params = new HashMap<String, String>();

                 // The entered code goes as the code form field.
                 params.put("code", pinCode);

                 return params;
             }
         };
         strReq.setShouldCache(false);

         MyApplication.getInstance().addToRequestQueue(strReq, tag);
     }

     /**
      * User login
      */
    public static void login(final Context context,
                             final String email,
                             final String password,
                             final String tag,
                             final LoginCallback callback) {
        // Signed-out call: no session check, and the header carries the app token.
        String url = String.format("%s/login", MyApplication.getInstance().userApiUrl);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoading(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoading(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }

                        try {
                            JSONObject resp = new JSONObject(response);

                            // A status of 0 reports the server's error and stores no session.
                            if (resp.optInt("status") == 0) {
                                ApiError apiError = new ApiError(context, resp);
                                if (callback != null) callback.onResponse(null, apiError);
                            } else {
                                //Save session to preference
                                MyApplication app = ((MyApplication) context.getApplicationContext());
                                // The raw body is saved as the session before the User is built,
                                // so the stored form is the server's own login response;
                                // buildSessionJson reproduces this shape for later updates.
                                SessionStore.save(context, response, app.sessionPrefKey);

                                // fromJson picks the token out of data.session, so the returned
                                // user carries the token that signed-in calls send in their Token
                                // header.
                                User user = User.fromJson(resp.optJSONObject("data"));

                                if (callback != null) callback.onResponse(user, null);
                            }
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();

                            ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResponse(null, apiError);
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

                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) callback.onResponse(null, apiError);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", MyApplication.getInstance().authorization);
                // appToken is used because no session token exists before login.
                params.put("Token", MyApplication.getInstance().appToken);

                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                MyApplication app = ((MyApplication) context.getApplicationContext());

                // The password is sent as the 32-character lowercase hex MD5 of the password with
                // app.passwordSalt appended after it, so the server must combine them in the same
                // order; the plain password is not put in the body.
                params.put("email", email);
                // salted password hash
                params.put("password", DigestUtils.md5Hex(password.concat(app.passwordSalt)));
                // Device token, empty when unset, and platform type go with every login.
                params.put("device_token", app.deviceToken == null ? "" : app.deviceToken);
                params.put("type", "android");

                return params;
            }
        };
        strReq.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(strReq, tag);
    }

    /**
     * User redeems point
     */
    public static void redeemPoint(final Context context,
                                   final String pinCode,
                                   final String pointItem,
                                   final String tag,
                                   final RedeemPointCallback callback) {
        // Failure paths, including this guard, pass a null user and 0 as the points spent.
        if (Session.currentUser == null) {
            ApiError apiError = new ApiError(context, MyApplication.getInstance().sessionErrorCode, "Session timeout! Please re-login again");
            callback.onResponse(null, 0, apiError);
            return;
        }

        // User API endpoint that takes a code and a point item and returns the updated user.
        String url = String.format("%s/redeemPoint", MyApplication.getInstance().userApiUrl);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoading(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoading(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }

                        try {
                            JSONObject resp = new JSONObject(response);

                            // A status of 0 leaves the stored session and balance untouched.
                            if (resp.optInt("status") == 0) {
                                ApiError apiError = new ApiError(context, resp);

                                if (callback != null) callback.onResponse(null, 0, apiError);
                            } else {
                                // Old balance from Session.currentUser, read before the stored
                                // session is replaced below.
                                int userOldPoint = Session.currentUser.point;
                                User user = User.fromJson(resp.optJSONObject("data"));
                                //update session/user to preference
                                MyApplication app = ((MyApplication) context.getApplicationContext());
                                // The stored session is rebuilt from this response with the
                                // current token, as getPoint does.
                                String sessionJson = buildSessionJson(resp, Session.currentUser.sessionToken);
                                SessionStore.save(context, sessionJson, app.sessionPrefKey);

                                // The amount spent is old minus new, the reverse of getPoint's
                                // sign: 500 before and 350 after gives 150.
                                int point = userOldPoint - user.point;
                                //Load the stored session user again
                                User sessionUser = SessionStore.load(context, app.config.sessionKey);
                                // The callback gets the user read back from storage together with
                                // the amount spent.
                                if (callback != null) callback.onResponse(sessionUser, point, null);
                            }
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();

                            ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResponse(null, 0, apiError);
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

                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) callback.onResponse(null, 0, apiError);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", MyApplication.getInstance().authorization);
                params.put("Token", Session.currentUser.sessionToken);

                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // The code and the point item are sent as given, in the code and point_item
                // fields.
                params.put("code", pinCode);
                params.put("point_item", pointItem);

                return params;
            }
        };
        strReq.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(strReq, tag);
    }

     /****
      * User changes password
      */
     public static void changePassword(final Context context, final String oldPass, final String newPass, final String confirmPass, final String tag, final ChangePasswordCallback callback) {
         // Session guard: a null user and a session error at once; the callback must be non-null.
         if (Session.currentUser == null) {
             ApiError apiError = new ApiError(context, MyApplication.getInstance().sessionErrorCode, "Session timeout! Please re-login again");
             callback.onResponse(null, apiError);
             return;
         }

         // User API endpoint for changing the password.
         String url = String.format("%s/changePassword", MyApplication.getInstance().userApiUrl);

         if (context instanceof AbstractFragmentActivity) {
             ((AbstractFragmentActivity) context).setLoading(true);
         } else if (context instanceof AbstractActivity) {
             ((AbstractActivity) context).setLoading(true);
         }

         StringRequest strReq = new StringRequest(Request.Method.POST,
                 url,
                 new Response.Listener<String>() {
                     @Override
                     public void onResponse(String response) {
                         if (context instanceof AbstractFragmentActivity) {
                             ((AbstractFragmentActivity) context).setLoading(false);
                         } else if (context instanceof AbstractActivity) {
                             ((AbstractActivity) context).setLoading(false);
                         }

                         try {
                             JSONObject resp = new JSONObject(response);

                             if (resp.optInt("status") == 0) {
                                 ApiError apiError = new ApiError(context, resp);
                                 if (callback != null) callback.onResponse(null, apiError);
                             } else {
                                 // Unlike login, the returned user is not stored as the session;
                                 // the caller decides what to do with it.
                                 User user = User.fromJson(resp.optJSONObject("data"));
                                 if (callback != null) callback.onResponse(user, null);
                             }
                         } catch (JSONException jsonEx) {
                             jsonEx.printStackTrace();

                             ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                             // An unparseable body gives a null user and the json_parse_error
                             // message.
                             if (callback != null) callback.onResponse(null, apiError);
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

                         ApiError apiError = new ApiError(context, error);
                         if (callback != null) callback.onResponse(null, apiError);
                     }
                 }) {
             @Override
             public Map<String, String> getHeaders() {
                 Map<String, String> params = new HashMap<String, String>();
                 params.put("Authorization", MyApplication.getInstance().authorization);
                 params.put("Token", Session.currentUser.sessionToken);

                 return params;
             }

             @Override
             protected Map<String, String> getParams() {
                 Map<String, String> params = new HashMap<String, String>();

                 // All three values go as given; this side neither hashes them nor checks that the
                 // new and confirm values match.
                 params.put("old_password", oldPass);
                 params.put("new_password", newPass);
                 params.put("conf_password", confirmPass);

                 return params;
             }
         };
         strReq.setShouldCache(false);

         MyApplication.getInstance().addToRequestQueue(strReq, tag);
     }

     /**
      * User login with Facebook
      */
     public static void loginWithFacebook(final Context context,
                                          final String fbId,
                                          final String fbEmail,
                                          final String name,
                                          final String lastname,
                                          final String tag,
                                          final LoginCallback callback) {
         // Signed-out call authorised with the app token; the Facebook id and profile names are
         // posted for the server to match or create the account.
         String url = String.format("%s/userLoginWithFacebook", MyApplication.getInstance().userApiUrl);

         if (context instanceof AbstractFragmentActivity) {
             ((AbstractFragmentActivity) context).setLoading(true);
         } else if (context instanceof AbstractActivity) {
             ((AbstractActivity) context).setLoading(true);
         }

         StringRequest strReq = new StringRequest(Request.Method.POST,
                 url,
                 new Response.Listener<String>() {
                     @Override
                     public void onResponse(String response) {
                         if (context instanceof AbstractFragmentActivity) {
                             ((AbstractFragmentActivity) context).setLoading(false);
                         } else if (context instanceof AbstractActivity) {
                             ((AbstractActivity) context).setLoading(false);
                         }

                         try {
                             JSONObject resp = new JSONObject(response);

                             // A status of 0 reports the server's error and stores nothing.
                             if (resp.optInt("status") == 0) {
                                 ApiError apiError = new ApiError(context, resp);
                                 if (callback != null) callback.onResponse(null, apiError);
                             } else {
                                 // A success whose data is not an object (missing, null or an
                                 // array) gives the callback null for both user and error, with
                                 // nothing stored; callers must handle that pair as a separate
                                 // outcome.
                                 if (resp.opt("data") instanceof JSONObject) {
                                     MyApplication app = ((MyApplication) context.getApplicationContext());
                                     // As with login, the raw body becomes the stored session
                                     // before the User is built.
                                     SessionStore.save(context, response, app.sessionPrefKey);

                                     User user = User.fromJson(resp.optJSONObject("data"));
                                     if (callback != null) callback.onResponse(user, null);
                                 } else {
                                     if (callback != null) callback.onResponse(null, null);
                                 }
                             }
                         } catch (JSONException jsonEx) {
                             jsonEx.printStackTrace();

                             ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                             if (callback != null) callback.onResponse(null, apiError);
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

                         ApiError apiError = new ApiError(context, error);
                         if (callback != null) callback.onResponse(null, apiError);
                     }
                 }) {
             @Override
             public Map<String, String> getHeaders() {
                 Map<String, String> params = new HashMap<String, String>();
                 params.put("Authorization", MyApplication.getInstance().authorization);
                 // appToken is used because the user has no session yet.
                 params.put("Token", MyApplication.getInstance().appToken);

                 return params;
             }

             @Override
             protected Map<String, String> getParams() {
                 Map<String, String> params = new HashMap<String, String>();
                 MyApplication app = ((MyApplication) context.getApplicationContext());

                 // All four values are posted as given, with no trimming or null checks.
                 params.put("email", fbEmail);
                 params.put("fb_id", fbId);
                 params.put("name", name);
                 params.put("lastname", lastname);
                 params.put("device_token", app.deviceToken == null ? "" : app.deviceToken);
                 params.put("type", "android");

                 return params;
             }
         };
         strReq.setShouldCache(false);

         MyApplication.getInstance().addToRequestQueue(strReq, tag);
     }

     /****
      * Add user's attention
      */
     public static void addUserAttention(final Context context, final String name, final String email, final String telep, final String address, final String taxId, final String tag, final AttentionCallback callback) {
         // Session guard: null data and a session error at once; the callback must be non-null.
         if (Session.currentUser == null) {
             ApiError apiError = new ApiError(context, MyApplication.getInstance().sessionErrorCode, "Session timeout! Please re-login again");
             callback.onResponse(null, apiError);
             return;
         }

         // Quotation API endpoint for adding an attention entry.
         String url = String.format("%s/addUserAttention", MyApplication.getInstance().quotationApiUrl);

         if (context instanceof AbstractFragmentActivity) {
             ((AbstractFragmentActivity) context).setLoading(true);
         } else if (context instanceof AbstractActivity) {
             ((AbstractActivity) context).setLoading(true);
         }

         StringRequest strReq = new StringRequest(Request.Method.POST,
                 url,
                 new Response.Listener<String>() {
                     @Override
                     public void onResponse(String response) {
                         if (context instanceof AbstractFragmentActivity) {
                             ((AbstractFragmentActivity) context).setLoading(false);
                         } else if (context instanceof AbstractActivity) {
                             ((AbstractActivity) context).setLoading(false);
                         }

                         try {
                             JSONObject resp = new JSONObject(response);

                             // A status of 0 reports the server's error with null data.
                             if (resp.optInt("status") == 0) {
                                 ApiError apiError = new ApiError(context, resp);
                                 if (callback != null) callback.onResponse(null, apiError);
                             } else {
                                 // Success data becomes an AttentionItem list, the same shape the
                                 // list and delete calls deliver.
                                 List<AttentionItem> attentionItemList = AttentionItem.fromJsonArray(resp.optJSONArray("data"));
                                 if (callback != null) callback.onResponse(attentionItemList, null);
                             }
                         } catch (JSONException jsonEx) {
                             jsonEx.printStackTrace();

                             ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                             if (callback != null) callback.onResponse(null, apiError);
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

                         ApiError apiError = new ApiError(context, error);
                         if (callback != null) callback.onResponse(null, apiError);
                     }
                 }) {
             @Override
             public Map<String, String> getHeaders() {
                 Map<String, String> params = new HashMap<String, String>();
                 params.put("Authorization", MyApplication.getInstance().authorization);
                 params.put("Token", Session.currentUser.sessionToken);

                 return params;
             }

             @Override
             protected Map<String, String> getParams() {
                 Map<String, String> params = new HashMap<String, String>();

                 // The entry's details go as given, with telep sent as telephone and taxId as
                 // tax_id.
                 params.put("name", name);
                 params.put("email", email);
                 params.put("telephone", telep);
                 params.put("address", address);
                 params.put("tax_id", taxId);

                 return params;
             }
         };
         strReq.setShouldCache(false);

         MyApplication.getInstance().addToRequestQueue(strReq, tag);
     }

     /****
      * Add user's address
      */
     public static void addUserAddress(final Context context, final String name, final String email, final String telep, final String address, final String latitude, final String longitude, final String tag, final AddressCallback callback) {
         // Session guard: null data and a session error at once; the callback must be non-null.
         if (Session.currentUser == null) {
             ApiError apiError = new ApiError(context, MyApplication.getInstance().sessionErrorCode, "Session timeout! Please re-login again");
             callback.onResponse(null, apiError);
             return;
         }

         // Quotation API endpoint for adding an address.
         String url = String.format("%s/addUserAddress", MyApplication.getInstance().quotationApiUrl);

         if (context instanceof AbstractFragmentActivity) {
             ((AbstractFragmentActivity) context).setLoading(true);
         } else if (context instanceof AbstractActivity) {
             ((AbstractActivity) context).setLoading(true);
         }

         StringRequest strReq = new StringRequest(Request.Method.POST,
                 url,
                 new Response.Listener<String>() {
                     @Override
                     public void onResponse(String response) {
                         if (context instanceof AbstractFragmentActivity) {
                             ((AbstractFragmentActivity) context).setLoading(false);
                         } else if (context instanceof AbstractActivity) {
                             ((AbstractActivity) context).setLoading(false);
                         }

                         try {
                             JSONObject resp = new JSONObject(response);

                             // A status of 0 reports the server's error with null data.
                             if (resp.optInt("status") == 0) {
                                 ApiError apiError = new ApiError(context, resp);
                                 if (callback != null) callback.onResponse(null, apiError);
                             } else {
                                 // Success data becomes an AddressItem list, the same shape
                                 // getUserAddresses delivers.
                                 List<AddressItem> addressItemList = AddressItem.fromJsonArray(resp.optJSONArray("data"));
                                 if (callback != null) callback.onResponse(addressItemList, null);
                             }
                         } catch (JSONException jsonEx) {
                             jsonEx.printStackTrace();

                             ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                             if (callback != null) callback.onResponse(null, apiError);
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

                         ApiError apiError = new ApiError(context, error);
                         if (callback != null) callback.onResponse(null, apiError);
                     }
                 }) {
             @Override
             public Map<String, String> getHeaders() {
                 Map<String, String> params = new HashMap<String, String>();
                 params.put("Authorization", MyApplication.getInstance().authorization);
                 params.put("Token", Session.currentUser.sessionToken);

                 return params;
             }

             @Override
             protected Map<String, String> getParams() {
                 Map<String, String> params = new HashMap<String, String>();

                 // Contact fields go as given, with telep sent as telephone.
                 params.put("name", name);
                 params.put("email", email);
                 params.put("telephone", telep);
                 params.put("address", address);
                 // Coordinates are posted as the caller's strings, with no parsing or range check
                 // here.
                 params.put("latitude", latitude);
                 params.put("longitude", longitude);

                 return params;
             }
         };
         strReq.setShouldCache(false);

         MyApplication.getInstance().addToRequestQueue(strReq, tag);
     }

    /**
     * Result of getPointHistory: the list is empty, never null, whenever error is set.
     */
    public interface PointHistoryCallback {
        void onResponse(List<PointHistoryItem> data,
                        ApiError error);
    }

    /**
     * Result of redeemPoint: on success the stored-session user and the points spent (old minus
     * new); on failure null, 0 and the error.
     */
    public interface RedeemPointCallback {
        void onResponse(User user,
                        int point,
                        ApiError error);
    }

    /**
     * Result of getPoint: on success the stored-session user and the points gained (new minus
     * old); on failure null, 0 and the error.
     */
    public interface PointCallback {
        void onResponse(User user,
                        int point,
                        ApiError error);
    }

    /**
     * Result of editCustomFields: the user parsed from the response, or null with an error.
     */
    public interface ProfileCallback {
        void onResponse(User user,
                        ApiError error);
    }

    /**
     * Result of registerCustomFields: the new user parsed from the response, or null with an
     * error.
     */
    public interface RegisterCallback {
        void onResponse(User user,
                        ApiError error);
    }

    /**
     * Shared by login and loginWithFacebook; the Facebook call can also deliver null for both
     * arguments when the success data is not an object.
     */
    public interface LoginCallback {
        void onResponse(User user,
                        ApiError error);
    }

    /**
     * Result of logout: null after the local session is cleared, otherwise the error; the
     * session-guard path clears local state and still passes an error.
     */
    public interface LogoutCallback {
        void onResponse(ApiError error);
    }

    /**
     * Result of forgotPassword: null when the server reports success, otherwise the error.
     */
    public interface ForgotPasswordCallback {
        void onResponse(ApiError error);
    }

    /**
     * Shared by the attention list, add and delete calls; data is null whenever error is set.
     */
    public interface AttentionCallback {
        void onResponse(List<AttentionItem> data,
                        ApiError error);
    }

    /**
     * Shared by the address list, add and delete calls; data is null whenever error is set.
     */
    public interface AddressCallback {
        void onResponse(List<AddressItem> data,
                        ApiError error);
    }

    /**
     * Result of getUserInfo: the stored-session user and data.total_order, or null and 0 with the
     * error.
     */
    public interface UserInfoCallback {
        void onResponse(User user, int totalOrder,
                        ApiError error);
    }

    /**
     * Result of changePassword: the user parsed from the response, which is not stored, or null
     * with an error.
     */
    public interface ChangePasswordCallback {
        void onResponse(User user,
                        ApiError error);
    }
}
