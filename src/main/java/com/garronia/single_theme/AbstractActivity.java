/*
 * Shared base of the screens: onCreate takes the app's config, initViews finds the loading view,
 * and the helpers toggle that view and show errors in a dialog or in the error layout. initViews
 * has to run after the content view is set, or findViewById finds nothing. networkFailedLayout is
 * never assigned here, and while it or the loading view is null the helpers that use it do
 * nothing.
 */
package com.garronia.single_theme;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.application.MyApplication;

/**
 * Base of the app's screens: the header, the loading indicator and the two ways an error is shown
 * (an alert, or networkFailedLayout with its retry button, which calls refresh).
 */
public abstract class AbstractActivity extends Activity {
    protected MyApplication.Config appConfig;
    protected View networkFailedLayout;
    protected String layoutCode;
    protected String layoutName;
    protected String screenTag;
    /**
     * Tells a screen to build no views and fetch nothing. The app's settings come from its resources
     * at every start, so no state calls for a restart here and it stays false.
     */
    protected boolean needsRestart;

    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Application's onCreate runs before any activity's, so getInstance is already set
        // here.
        appConfig = MyApplication.getInstance().config;
    }

    protected void initViews() {
        loadingView = findViewById(R.id.loadingView);
    }

    /** Fetches the screen's data again; the retry button calls it. */
    public abstract void refresh(View v);

    protected void setupHeader(String name) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(name);
        }
    }

    /** Stands in for the analytics service, which is not part of this app: it logs the name. */
    protected void trackScreen(String name) {
        Log.i("Screen", name);
    }

    public void setLoading(boolean loading) {
        if (loadingView != null) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void showLoading(boolean loading) {
        // Only forwards to setLoading.
        setLoading(loading);
    }

    protected void hideLoading() {
        // Also hides the error layout, so a successful retry clears an earlier error.
        setLoading(false);
        if (networkFailedLayout != null) {
            networkFailedLayout.setVisibility(View.GONE);
        }
    }

    protected void showErrorAlert(String message) {
        // With a null listener, the OK button only dismisses the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    protected void showErrorMessage(String message) {
        // The layout must contain a TextView lblNetworkFailed, or findViewById returns null and
        // setText throws.
        if (networkFailedLayout != null) {
            ((TextView) networkFailedLayout.findViewById(R.id.lblNetworkFailed)).setText(message);
            networkFailedLayout.setVisibility(View.VISIBLE);
        }
    }
}
