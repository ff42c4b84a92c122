package com.garronia.application;

import android.app.Activity;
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
        String[] parts = getString(R.string.start_layout_code).split(",", 2);

        Intent intent = new Intent();
        intent.setClassName(this, Session.resolveClassName(parts[0] + "Activity"));
        intent.putExtra("layout_code", parts.length > 1 ? parts[1] : "");
        intent.putExtra("layout_name", getString(R.string.start_layout_name));
        intent.putExtra("layout_param", getString(R.string.start_layout_param));
        startActivity(intent);
        finish();
    }
}
