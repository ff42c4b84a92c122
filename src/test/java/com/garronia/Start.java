/*
 * Robolectric test that acts as the app's start runner. It opens one screen, waits for its list to
 * fill or an error to show, and prints the header, the error and the rows; it can also tap a row
 * and print what the tap starts. open builds the activity class named in an intent. The stub API
 * has to be running first because the screens fetch from it.
 */
package com.garronia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.application.LaunchActivity;
import com.garronia.point.PointItemCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start runner (README): Robolectric is the app's host. It starts the stub API, launches the
 * app from its MAIN/LAUNCHER intent (or, given -Dlayout_code, -Dlayout_name and -Dlayout_param,
 * opens that screen as the app's menu would), and prints what the screen shows; -Dtap=N taps row N
 * and prints the next screen's class and extras.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        StubApi.start();
        Intent intent;
        // -Dlayout_name and -Dlayout_param default to an empty name and "{}".
        String code = System.getProperty("layout_code");
        if (code != null) {
            intent = LaunchActivity.screenIntent(RuntimeEnvironment.getApplication(), code,
                    System.getProperty("layout_name", ""), System.getProperty("layout_param", "{}"));
        } else {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The launcher activity only starts the first screen and finishes, so the screen to
            // show is the intent that activity started.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
            Activity first = open(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
            intent = shadowOf(first).getNextStartedActivity();
        }
        Activity screen = open(intent);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getActionBar().getTitle() + "\"");

        // Screens show their rows in either listView or gridView, and both are AdapterViews, so
        // the rest of the run works on either.
        View list = screen.findViewById(R.id.listView) != null ? screen.findViewById(R.id.listView) : screen.findViewById(R.id.gridView);
        AdapterView<?> rows = (AdapterView<?>) list;
        View failed = screen.findViewById(R.id.networkFailedLayout);
        // Waits until rows arrive, the error layout shows or an alert opens; the stub's answers
        // are only delivered while StubApi.await runs the main looper.
        StubApi.await(() -> rows.getAdapter().getCount() > 0 || failed.getVisibility() == View.VISIBLE
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            System.out.println("Alert: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } else if (failed.getVisibility() == View.VISIBLE) {
            System.out.println("Error: " + ((TextView) failed.findViewById(R.id.lblNetworkFailed)).getText());
        }
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is built fresh with no view to reuse. The name comes from lblName or
            // lblItem, and lblDetail is printed only while it is visible.
            View row = rows.getAdapter().getView(i, null, rows);
            TextView name = row.findViewById(R.id.lblName) != null ? row.findViewById(R.id.lblName) : row.findViewById(R.id.lblItem);
            TextView detail = row.findViewById(R.id.lblDetail);
            System.out.println("Row " + i + ": " + name.getText()
                    + (detail != null && detail.getVisibility() == View.VISIBLE ? " | " + detail.getText() : ""));
        }

        String tap = System.getProperty("tap");
        if (tap != null) {
            int position = Integer.parseInt(tap);
            // The click goes through the adapter view's listener with id 0, and the intent that
            // the listener started is then read from the screen's shadow.
            rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
            Intent next = shadowOf(screen).getNextStartedActivity();
            System.out.println("Tap " + position + " opens " + next.getComponent().getClassName());
            Bundle extras = next.getExtras();
            for (String key : extras.keySet()) {
                System.out.println("  " + key + " = " + describe(extras.get(key)));
            }
        }
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException when the class named in the intent is not an
        // Activity; setup runs the activity through create, start and resume.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String describe(Object value) {
        // PointItemCategory extras print their id and name; anything else prints through
        // String.valueOf, so a null extra shows as "null".
        if (value instanceof PointItemCategory) {
            PointItemCategory category = (PointItemCategory) value;
            return "PointItemCategory #" + category.itemId + " " + category.name;
        }
        return String.valueOf(value);
    }
}
