/*
 * Holds one catalogue product's fields, builds them from server JSON, and passes them between
 * Android components through a Parcel. Each static fetch or search method posts a form request to
 * a path under the application's API base URL through the app-wide Volley queue. It also toggles
 * the calling activity's loading indicator and hands either parsed products or an ApiError to a
 * callback. A response whose "status" is 0 becomes an ApiError; any other status is parsed from
 * its "data" field with fromJson or fromJsonArray. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package com.garronia.point;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.appa4d79a7fca7fa46ad62e034ea95d4265c4d35359.R;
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

public class Product implements Parcelable{
	/**
	 * Read with optInt, so a missing or non-numeric "id" leaves 0.
	 */
	public int id;
	public String uuid;
	public String code;
	public String name;
	public String detail;
	/**
	 * Stays null when the JSON has no "image" object; when set, fromJson also places it first in
	 * the gallery.
	 */
	public ImageInfo image;
	/**
	 * Kept as the server's text rather than a number, so no rounding or formatting happens here;
	 * the promotion price comes from the "price_promotion" key.
	 */
	public String price;
	public String promotionPrice;
	public int category;
	/**
	 * Read from "fit_image" with an explicit default of 0.
	 */
	public int fitImage;
	/**
	 * Like quantity and stock, read with optInt, so an absent key gives 0 rather than an error.
	 */
	public int weight;
	public int quantity;
	public int stock;
	/**
	 * Not null after fromJson or the Parcel constructor, since both create a list when the source
	 * has none.
	 */
	public List<GalleryItem> gallery;
	
	/**
	 * In the fetch methods a success passes a non-null list (possibly empty) with a null error,
	 * and a failure passes null data with an error.
	 */
	public interface ProductListCallback{
		void onResult(List<Product> data, ApiError error);
	}

	/**
	 * On success the product itself can still be null when the response "data" is missing or not
	 * an object, so callers may receive null for both arguments.
	 */
	public interface ProductCallback{
		void onResult(Product data, ApiError error);
	}

	/**
	 * Used by fromJson, which fills the fields afterwards; until then the objects are null and the
	 * numbers are 0.
	 */
	public Product(){

	}
	/**
	 * Reads values in the same order that writeToParcel wrote them; reordering either side without
	 * the other shifts every later field.
	 */
	public Product(Parcel in){
		super();
		id = in.readInt();
		uuid = in.readString();
		code = in.readString();
		name = in.readString();
		detail = in.readString();
		// The ImageInfo class loader lets the Parcel rebuild the nested object; a null image
		// written by writeToParcel comes back as null.
		image = in.readParcelable(ImageInfo.class.getClassLoader());
		price = in.readString();
		promotionPrice = in.readString();
		category = in.readInt();
		fitImage = in.readInt();
		weight = in.readInt();
		quantity = in.readInt();
		stock = in.readInt();
		// readTypedList fills an existing list, so the list has to exist before the read.
		gallery = new ArrayList<GalleryItem>();
		in.readTypedList(gallery, GalleryItem.CREATOR);
	}

	/**
	 * Returns null only for a null argument; otherwise it always returns a Product, with optInt
	 * and optString defaults filling any missing keys.
	 */
	public static Product fromJson(JSONObject json){
		if(json == null) return null;
		Product p = new Product();
		p.id = json.optInt("id");
		p.uuid = json.optString("uuid");
		p.code = json.optString("code");
		p.name = json.optString("name");
		p.detail = json.optString("detail");
		// optJSONObject returns null when "image" is absent or not an object, which leaves image
		// null.
		JSONObject img = json.optJSONObject("image");
        if(img!= null)
            p.image = ImageInfo.fromJson(img);
		p.price = json.optString("price");
		// The JSON key is "price_promotion", not the field name.
		p.promotionPrice = json.optString("price_promotion");
		p.category = json.optInt("category");
		p.fitImage =  json.optInt("fit_image", 0);
		// isNull is true both for a missing key and for an explicit JSON null, so either case
		// gives an empty, modifiable list.
		p.gallery = !json.isNull("gallery") ? GalleryItem.fromJsonArray(json.optJSONArray("gallery")) : new ArrayList<GalleryItem>();
		// the main image is always shown first in the gallery
		if(p.image != null){
			// Wraps the main image in a new GalleryItem at index 0. For example, two gallery
			// entries plus an image give three items, with the image first. Only this path
			// prepends, so a Parcel round trip does not add it a second time.
			GalleryItem item = new GalleryItem();
			item.image = p.image;
			p.gallery.add(0, item);
		}
		// These three values are read after the gallery step, but they do not depend on it.
		p.weight = json.optInt("weight");
		p.quantity = json.optInt("quantity");
		p.stock = json.optInt("stock");
		return p;
	}

	/**
	 * Never returns null: a null array gives an empty list.
	 */
	public static List<Product> fromJsonArray(JSONArray array){
		List<Product> products = new ArrayList<>();
		if(array  == null) return products;
		
		for (int i = 0, l = array.length(); i < l; i++) {
			// optJSONObject returns null for any element that is not an object, and fromJson then
			// returns null, so that element is skipped. For example, [{"id":1}, 5, null] yields
			// one product.
			Product p = fromJson(array.optJSONObject(i));
			if(p != null){
				products.add(p);
			}
		}
		
		return products;
	}

	/**
	 * Posts the page number to the best-seller endpoint and delivers a list through callback. tag
	 * is passed along with the request to the application's queue.
	 */
	public static void fetchBestSellers(final Context context, final int page, String tag, final ProductListCallback callback){
		String URL = MyApplication.getInstance().apiUrl+"/bestSellerProduct";
		// Only the two base activity types get a loading indicator; any other Context, such as an
		// application context, gets none but still receives the callback.
		if(context instanceof AbstractFragmentActivity)
			((AbstractFragmentActivity)context).showLoading(true);
		else if(context instanceof AbstractActivity)
			((AbstractActivity)context).showLoading(true);

		// For POST, Volley encodes the map from getParams as a form body.
		StringRequest strReq = new StringRequest(
 				Method.POST,
 				URL,
 				new Response.Listener<String>() {
 					@Override
 					public void onResponse(String response) {
 						// hide loading indicator
 						if(context instanceof AbstractFragmentActivity)
							((AbstractFragmentActivity)context).showLoading(false);
						else if(context instanceof AbstractActivity)
							((AbstractActivity)context).showLoading(false);
 						try {
							// Throws JSONException when the body is not a JSON object; the catch
							// below turns that into an ApiError.
							JSONObject rps = new JSONObject(response);
							// A missing "status" also reads as 0, so it is treated as a failure,
							// and ApiError is built from the whole response object.
							if(rps.optInt("status") == 0){
								ApiError error = new ApiError(context, rps);
								if(callback!= null) callback.onResult(null, error);
							}else{
								JSONArray data = rps.optJSONArray("data");
								// A missing or non-array "data" is still a success, with an empty
								// list.
								List<Product> products = fromJsonArray(data);
								if(callback!= null) callback.onResult(products, null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// This path uses a fixed resource message, so context must be non-null
							// here.
							ApiError error = new ApiError(context.getString(R.string.json_parse_error));
							if(callback!= null) callback.onResult(null, error);
						}
 					}
 				},
 				new Response.ErrorListener() {
 					@Override
					public void onErrorResponse(VolleyError error) {
						// hide loading indicator
						if(context instanceof AbstractFragmentActivity)
							((AbstractFragmentActivity)context).showLoading(false);
						else if(context instanceof AbstractActivity)
							((AbstractActivity)context).showLoading(false);

						// Covers timeouts, connection failures and HTTP error codes reported by
						// Volley; the loading indicator is hidden first, as in the success path.
						ApiError err = new ApiError(context, error);
						if(callback != null) callback.onResult(null, err);
					}
 				}) {
 			/**
 			 *  @return parameter in type of hash{}
 			 */
 			@Override
 			protected Map<String, String> getParams() {
 				Map<String, String> params = new HashMap<>();
 				// The page is sent as decimal text, for example 2 becomes "2".
 				params.put("page", String.valueOf(page));
 				return params;
 			}

 			/**
 			 *  @return header require
 			 */
 			@Override
 			public Map<String, String> getHeaders() {
 				Map<String, String>params = new HashMap<>();
 				// Read from the application singleton when Volley builds the request, so
 				// credentials changed after enqueueing but before sending are picked up.
 				params.put("Authorization", MyApplication.getInstance().authorization);
 				params.put("Token", MyApplication.getInstance().token);
 				return params;
 			}
 		};
 		// With caching off, each call reaches the server and a repeated call cannot be answered
 		// from a stored response.
 		strReq.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(strReq, tag);
	}

	/**
	 * Same flow as fetchBestSellers against the "/product" path, but it also sends category as
	 * given.
	 */
	public static void fetchProducts(final Context context, final String category, final int page, String tag, final ProductListCallback callback){
		String URL = MyApplication.getInstance().apiUrl+"/product";
		if(context instanceof AbstractFragmentActivity)
			((AbstractFragmentActivity)context).showLoading(true);
		else if(context instanceof AbstractActivity)
			((AbstractActivity)context).showLoading(true);

		StringRequest strReq = new StringRequest(
 				Method.POST,
 				URL,
 				new Response.Listener<String>() {
 					@Override
 					public void onResponse(String response) {
 						// hide loading indicator
 						if(context instanceof AbstractFragmentActivity)
							((AbstractFragmentActivity)context).showLoading(false);
						else if(context instanceof AbstractActivity)
							((AbstractActivity)context).showLoading(false);

 						try {
							JSONObject rps = new JSONObject(response);
							if(rps.optInt("status") == 0){
								ApiError error = new ApiError(context, rps);
								if(callback!= null) callback.onResult(null, error);
							}else{
								JSONArray data = rps.optJSONArray("data");
								List<Product> products = fromJsonArray(data);
								if(callback!= null) callback.onResult(products, null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ApiError error = new ApiError(context.getString(R.string.json_parse_error));
							if(callback!= null) callback.onResult(null, error);
						}
 					}
 				},
 				new Response.ErrorListener() {
 					@Override
					public void onErrorResponse(VolleyError error) {
						// hide loading indicator
						if(context instanceof AbstractFragmentActivity)
							((AbstractFragmentActivity)context).showLoading(false);
						else if(context instanceof AbstractActivity)
							((AbstractActivity)context).showLoading(false);

						ApiError err = new ApiError(context, error);
						if(callback != null) callback.onResult(null, err);
					}
 				}) {
 			/**
 			 *  @return parameter in type of hash{}
 			 */
 			@Override
 			protected Map<String, String> getParams() {
 				Map<String, String> params = new HashMap<>();
 				params.put("page", String.valueOf(page));
 				// category goes into the map unchanged, including a null value.
 				params.put("category", category);
 				return params;
 			}

 			/**
 			 *  @return header require
 			 */
 			@Override
 			public Map<String, String> getHeaders() {
 				Map<String, String>params = new HashMap<>();
 				params.put("Authorization", MyApplication.getInstance().authorization);
 				params.put("Token", MyApplication.getInstance().token);
 				return params;
 			}
 		};
 		strReq.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(strReq, tag);
	}

	/**
	 * Looks up one product; the response "data" must be an object rather than an array.
	 */
	public static void fetchProductById(final Context context, final String id, String tag, final ProductCallback callback){
		String URL = MyApplication.getInstance().apiUrl+"/productByID";
		if(context instanceof AbstractFragmentActivity)
			((AbstractFragmentActivity)context).showLoading(true);
		else if(context instanceof AbstractActivity)
			((AbstractActivity)context).showLoading(true);

		StringRequest strReq = new StringRequest(
 				Method.POST,
 				URL,
 				new Response.Listener<String>() {
 					@Override
 					public void onResponse(String response) {
 						// hide loading indicator
 						if(context instanceof AbstractFragmentActivity)
							((AbstractFragmentActivity)context).showLoading(false);
						else if(context instanceof AbstractActivity)
							((AbstractActivity)context).showLoading(false);

 						try {
							JSONObject rps = new JSONObject(response);
							if(rps.optInt("status") == 0){
								ApiError error = new ApiError(context, rps);
								if(callback!= null) callback.onResult(null, error);
							}else{
								// A missing or non-object "data" makes fromJson return null, so
								// the callback receives (null, null) instead of an error.
								JSONObject data = rps.optJSONObject("data");
								Product product = fromJson(data);
								if(callback!= null) callback.onResult(product, null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ApiError error = new ApiError(context.getString(R.string.json_parse_error));
							if(callback!= null) callback.onResult(null, error);
						}
 					}
 				},
 				new Response.ErrorListener() {
 					@Override
					public void onErrorResponse(VolleyError error) {
						// hide loading indicator
						if(context instanceof AbstractFragmentActivity)
							((AbstractFragmentActivity)context).showLoading(false);
						else if(context instanceof AbstractActivity)
							((AbstractActivity)context).showLoading(false);

						ApiError err = new ApiError(context, error);
						if(callback != null) callback.onResult(null, err);
					}
 				}) {
 			/**
 			 *  @return parameter in type of hash{}
 			 */
 			@Override
 			protected Map<String, String> getParams() {
 				Map<String, String> params = new HashMap<>();
 				// The identifier is sent under the key "product", not "id".
 				params.put("product", id);
 				return params;
 			}

 			/**
 			 *  @return header require
 			 */
 			@Override
 			public Map<String, String> getHeaders() {
 				Map<String, String>params = new HashMap<>();
 				params.put("Authorization", MyApplication.getInstance().authorization);
 				params.put("Token", MyApplication.getInstance().token);
 				return params;
 			}
 		};
 		strReq.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(strReq, tag);
	}

	/**
	 * Same request, response and error handling as fetchBestSellers, against the new-arrival path.
	 */
	public static void fetchNewArrivals(final Context context, final int page, String tag, final ProductListCallback callback){
		String URL = MyApplication.getInstance().apiUrl+"/newArrivalProduct";
		if(context instanceof AbstractFragmentActivity)
			((AbstractFragmentActivity)context).showLoading(true);
		else if(context instanceof AbstractActivity)
			((AbstractActivity)context).showLoading(true);

		StringRequest strReq = new StringRequest(
 				Method.POST,
 				URL,
 				new Response.Listener<String>() {
 					@Override
 					public void onResponse(String response) {
 						// hide loading indicator
 						if(context instanceof AbstractFragmentActivity)
							((AbstractFragmentActivity)context).showLoading(false);
						else if(context instanceof AbstractActivity)
							((AbstractActivity)context).showLoading(false);

 						try {
							JSONObject rps = new JSONObject(response);
							if(rps.optInt("status") == 0){
								ApiError error = new ApiError(context, rps);
								if(callback!= null) callback.onResult(null, error);
							}else{
								JSONArray data = rps.optJSONArray("data");
								List<Product> products = fromJsonArray(data);
								if(callback!= null) callback.onResult(products, null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ApiError error = new ApiError(context.getString(R.string.json_parse_error));
							if(callback!= null) callback.onResult(null, error);
						}
 					}
 				},
 				new Response.ErrorListener() {
 					@Override
					public void onErrorResponse(VolleyError error) {
						// hide loading indicator
						if(context instanceof AbstractFragmentActivity)
							((AbstractFragmentActivity)context).showLoading(false);
						else if(context instanceof AbstractActivity)
							((AbstractActivity)context).showLoading(false);

						ApiError err = new ApiError(context, error);
						if(callback != null) callback.onResult(null, err);
					}
 				}) {
 			/**
 			 *  @return parameter in type of hash{}
 			 */
 			@Override
 			protected Map<String, String> getParams() {
 				Map<String, String> params = new HashMap<>();
 				params.put("page", String.valueOf(page));
 				return params;
 			}

 			/**
 			 *  @return header require
 			 */
 			@Override
 			public Map<String, String> getHeaders() {
 				Map<String, String>params = new HashMap<>();
 				params.put("Authorization", MyApplication.getInstance().authorization);
 				params.put("Token", MyApplication.getInstance().token);
 				return params;
 			}
 		};
 		strReq.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(strReq, tag);
	}

	/**
	 * Sends the text under "search" together with the page number; an empty result arrives as an
	 * empty list, not as an error.
	 */
	public static void searchProducts(final Context context, final String query, final int page, String tag, final ProductListCallback callback){
		String URL = MyApplication.getInstance().apiUrl+"/searchProduct";
		if(context instanceof AbstractFragmentActivity)
			((AbstractFragmentActivity)context).showLoading(true);
		else if(context instanceof AbstractActivity)
			((AbstractActivity)context).showLoading(true);

		StringRequest strReq = new StringRequest(
 				Method.POST,
 				URL,
 				new Response.Listener<String>() {
 					@Override
 					public void onResponse(String response) {
 						// hide loading indicator
 						if(context instanceof AbstractFragmentActivity)
							((AbstractFragmentActivity)context).showLoading(false);
						else if(context instanceof AbstractActivity)
							((AbstractActivity)context).showLoading(false);

 						try {
							JSONObject rps = new JSONObject(response);
							if(rps.optInt("status") == 0){
								ApiError error = new ApiError(context, rps);
								if(callback!= null) callback.onResult(null, error);
							}else{
								JSONArray data = rps.optJSONArray("data");
								List<Product> products = fromJsonArray(data);
								if(callback!= null) callback.onResult(products, null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ApiError error = new ApiError(context.getString(R.string.json_parse_error));
							if(callback!= null) callback.onResult(null, error);
						}
 					}
 				},
 				new Response.ErrorListener() {
 					@Override
					public void onErrorResponse(VolleyError error) {
						// hide loading indicator
						if(context instanceof AbstractFragmentActivity)
							((AbstractFragmentActivity)context).showLoading(false);
						else if(context instanceof AbstractActivity)
							((AbstractActivity)context).showLoading(false);

						ApiError err = new ApiError(context, error);
						if(callback != null) callback.onResult(null, err);
					}
 				}) {
 			/**
 			 *  @return parameter in type of hash{}
 			 */
 			@Override
 			protected Map<String, String> getParams() {
 				Map<String, String> params = new HashMap<>();
 				params.put("page", String.valueOf(page));
 				// query is passed as given; Volley form-encodes the characters.
 				params.put("search", query);
 				return params;
 			}

 			/**
 			 *  @return header require
 			 */
 			@Override
 			public Map<String, String> getHeaders() {
 				Map<String, String>params = new HashMap<>();
 				params.put("Authorization", MyApplication.getInstance().authorization);
 				params.put("Token", MyApplication.getInstance().token);
 				return params;
 			}
 		};
 		strReq.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(strReq, tag);
	}

	/**
	 * Sends scanned text to the server and expects a single product object back, handled like
	 * fetchProductById.
	 */
	public static void fetchByScan(final Context context, final String qrcode, String tag, final ProductCallback callback){
		String URL = MyApplication.getInstance().apiUrl+"/scanToGetInformation";
		if(context instanceof AbstractFragmentActivity)
			((AbstractFragmentActivity)context).showLoading(true);
		else if(context instanceof AbstractActivity)
			((AbstractActivity)context).showLoading(true);

		StringRequest strReq = new StringRequest(
 				Method.POST,
 				URL,
 				new Response.Listener<String>() {
 					@Override
 					public void onResponse(String response) {
 						// hide loading indicator
 						if(context instanceof AbstractFragmentActivity)
							((AbstractFragmentActivity)context).showLoading(false);
						else if(context instanceof AbstractActivity)
							((AbstractActivity)context).showLoading(false);

 						try {
							JSONObject rps = new JSONObject(response);
							if(rps.optInt("status") == 0){
								ApiError error = new ApiError(context, rps);
								if(callback!= null) callback.onResult(null, error);
							}else{
								// As with the lookup by id, a successful status without a "data"
								// object yields a null product and a null error.
								JSONObject data = rps.optJSONObject("data");
								Product product = fromJson(data);
								if(callback!= null) callback.onResult(product, null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ApiError error = new ApiError(context.getString(R.string.json_parse_error));
							if(callback!= null) callback.onResult(null, error);
						}
 					}
 				},
 				new Response.ErrorListener() {
 					@Override
					public void onErrorResponse(VolleyError error) {
						// hide loading indicator
						if(context instanceof AbstractFragmentActivity)
							((AbstractFragmentActivity)context).showLoading(false);
						else if(context instanceof AbstractActivity)
							((AbstractActivity)context).showLoading(false);

						ApiError err = new ApiError(context, error);
						if(callback != null) callback.onResult(null, err);
					}
 				}) {
 			/**
 			 *  @return parameter in type of hash{}
 			 */
 			@Override
 			protected Map<String, String> getParams() {
 				Map<String, String> params = new HashMap<>();
 				// The raw scanned content is the only body parameter.
 				params.put("qrcode_content", qrcode);
 				return params;
 			}

 			/**
 			 *  @return header require
 			 */
 			@Override
 			public Map<String, String> getHeaders() {
 				Map<String, String>params = new HashMap<>();
 				params.put("Authorization", MyApplication.getInstance().authorization);
 				params.put("Token", MyApplication.getInstance().token);
 				return params;
 			}
 		};
 		strReq.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(strReq, tag);
	}

	/**
	 * Same flow as fetchBestSellers against the recommendation path, with only the page number as
	 * a parameter.
	 */
	public static void fetchRecommended(final Context context, final int page, String tag, final ProductListCallback callback){
		String URL = MyApplication.getInstance().apiUrl+"/recommendProduct";
		if(context instanceof AbstractFragmentActivity)
			((AbstractFragmentActivity)context).showLoading(true);
		else if(context instanceof AbstractActivity)
			((AbstractActivity)context).showLoading(true);

		StringRequest strReq = new StringRequest(
 				Method.POST,
 				URL,
 				new Response.Listener<String>() {
 					@Override
 					public void onResponse(String response) {
 						// hide loading indicator
 						if(context instanceof AbstractFragmentActivity)
							((AbstractFragmentActivity)context).showLoading(false);
						else if(context instanceof AbstractActivity)
							((AbstractActivity)context).showLoading(false);

 						try {
							JSONObject rps = new JSONObject(response);
							if(rps.optInt("status") == 0){
								ApiError error = new ApiError(context, rps);
								if(callback!= null) callback.onResult(null, error);
							}else{
								JSONArray data = rps.optJSONArray("data");
								List<Product> products = fromJsonArray(data);
								if(callback!= null) callback.onResult(products, null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ApiError error = new ApiError(context.getString(R.string.json_parse_error));
							if(callback!= null) callback.onResult(null, error);
						}
 					}
 				},
 				new Response.ErrorListener() {
 					@Override
					public void onErrorResponse(VolleyError error) {
						// hide loading indicator
						if(context instanceof AbstractFragmentActivity)
							((AbstractFragmentActivity)context).showLoading(false);
						else if(context instanceof AbstractActivity)
							((AbstractActivity)context).showLoading(false);

						ApiError err = new ApiError(context, error);
						if(callback != null) callback.onResult(null, err);
					}
 				}) {
 			/**
 			 *  @return parameter in type of hash{}
 			 */
 			@Override
 			protected Map<String, String> getParams() {
 				Map<String, String> params = new HashMap<>();
 				params.put("page", String.valueOf(page));

 				return params;
 			}

 			/**
 			 *  @return header require
 			 */
 			@Override
 			public Map<String, String> getHeaders() {
 				Map<String, String>params = new HashMap<>();
 				params.put("Authorization", MyApplication.getInstance().authorization);
 				params.put("Token", MyApplication.getInstance().token);
 				return params;
 			}
 		};
 		// Each call enqueues a new request, so overlapping calls each show and hide the indicator
 		// independently.
 		strReq.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(strReq, tag);
	}

	/**
	 * Returns 0 because none of the written values contain file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here is the read order in Product(Parcel); a new field has to be added at
	 * the same position in both places.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(uuid);
		dest.writeString(code);
		dest.writeString(name);
		dest.writeString(detail);
		// flags is passed on so the nested ImageInfo is written under the same write rules as this
		// object.
		dest.writeParcelable(image, flags);
		dest.writeString(price);
		dest.writeString(promotionPrice);
		dest.writeInt(category);
		dest.writeInt(fitImage);
		dest.writeInt(weight);
		dest.writeInt(quantity);
		dest.writeInt(stock);
		// The gallery already includes the prepended main image, so the copy keeps exactly the
		// same items and order.
		dest.writeTypedList(gallery);
	}

	/**
	 * Android uses this static field to rebuild a Product from a Parcel, for example from Intent
	 * extras.
	 */
	public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
		@Override
		public Product createFromParcel(Parcel in) {
			return new Product(in);
		}

		@Override
		public Product[] newArray(int size) {
			// Returns an array with size null slots, which the framework fills when it unparcels
			// arrays.
			return new Product[size];
		}
	};
}
