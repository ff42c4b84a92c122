/*
 * Entry screen: onCreate builds the intent for the screen named in the string resources through
 * screenIntent, starts that screen and finishes at once, so only that screen stays open. The start
 * runner calls screenIntent as well, to open any screen by its layout code.
 */
package com.garronia.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garronia.app.R;
import com.garronia.util.Session;

/**
 * Opens the first screen that the settings name, the way the screens open the next one, and
 * finishes.
 */
public class LaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(screenIntent(this, getString(R.string.start_layout_code),
                getString(R.string.start_layout_name), getString(R.string.start_layout_param)));
        finish();
    }

    /**
     * Opens a screen from a layout code "PointCategory03,PointItem": the screen's name without
     * "Activity", then the code that the screen is given.
     */
    public static Intent screenIntent(Context context, String layoutCode, String layoutName, String layoutParam) {
        // The limit of 2 keeps any further commas in the code part. "PointCategory03,PointItem"
        // opens com.garronia.module.point_category.PointCategory03Activity with layout_code
        // "PointItem", and a code with no comma gets layout_code "".
        String[] parts = layoutCode.split(",", 2);
        return new Intent().setClassName(context, Session.resolveClassName(parts[0] + "Activity"))
                .putExtra("layout_code", parts.length > 1 ? parts[1] : "")
                .putExtra("layout_name", layoutName)
                .putExtra("layout_param", layoutParam);
    }
}
