/*
 * Application object that Android creates before any screen. onCreate stores itself for
 * getInstance, copies URLs, tokens, salt, session key and colours from resources into public
 * fields, mirrors some of them into config, and restores the saved user into Session.currentUser.
 * The Volley queue and image loader are built on first use and then shared, so every request and
 * image goes through one queue.
 */
package com.garronia.application;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.garronia.app.R;
import com.garronia.point.storage.SessionStore;
import com.garronia.util.Session;

/**
 * The application: one Volley queue and image loader for every screen and model, and the shop's
 * settings read from res/values.
 */
public class MyApplication extends Application {

    /** Settings the screens read as appConfig. */
    public static class Config {
        public int titleTextColor;
        public int detailTextColor;
        public String alertErrorCode;
        public String sessionKey;
    }

    public static class ShopInfo {
        public String currencySymbol;
    }

    /**
     * Set only in onCreate, so getInstance returns null until the application has been created.
     */
    private static MyApplication instance;

    public String apiUrl;
    public String userApiUrl;
    public String quotationApiUrl;
    public String authorization;
    public String token;
    public String appToken;
    /** No push service is set up, so there is no device token. */
    public String deviceToken;
    public String passwordSalt;
    public String sessionErrorCode;
    public String sessionPrefKey;
    public int titleColor;
    public int textColor;
    public Config config = new Config();
    public ShopInfo shopInfo = new ShopInfo();

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Resources res = getResources();
        apiUrl = res.getString(R.string.api_url);
        userApiUrl = res.getString(R.string.user_api_url);
        quotationApiUrl = res.getString(R.string.quotation_api_url);
        authorization = res.getString(R.string.api_authorization);
        appToken = res.getString(R.string.app_token);
        // token starts out as the app token, and appToken keeps that value in its own field.
        token = appToken;
        passwordSalt = res.getString(R.string.password_salt);
        sessionErrorCode = res.getString(R.string.session_error_code);
        sessionPrefKey = res.getString(R.string.session_pref_key);
        titleColor = res.getColor(R.color.title_color, null);
        textColor = res.getColor(R.color.text_color, null);
        shopInfo.currencySymbol = res.getString(R.string.currency_symbol);

        // config holds copies of values already read above, and screens reach them as appConfig.
        config.titleTextColor = titleColor;
        config.detailTextColor = textColor;
        config.alertErrorCode = res.getString(R.string.alert_error_code);
        config.sessionKey = sessionPrefKey;

        // Runs last, once sessionPrefKey is read; SessionStore.load gives null when nothing is
        // stored, which leaves nobody signed in.
        Session.currentUser = SessionStore.load(this, sessionPrefKey);
    }

    public RequestQueue getRequestQueue() {
        // Created on the first call only; every later call, including the one from getImageLoader,
        // returns the same queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // LruCache's default sizeOf counts entries, so the cache holds at most 32 bitmaps and
            // drops the least recently used one beyond that.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // The tag lets RequestQueue.cancelAll(tag) drop every request added under it.
        request.setTag(tag);
        getRequestQueue().add(request);
    }
}
