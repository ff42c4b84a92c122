/*
 * Drives the point-category screens under Robolectric. Each test opens an activity from an intent
 * carrying layout_code, layout_name and layout_param extras, waits through StubApi until the list
 * or grid adapter has rows, then checks the row views and taps a row to read the intent it starts.
 * The helpers run in that order: menuIntent builds the intent, open runs setup, loaded blocks
 * until data arrives, and tap takes the started intent from the activity's shadow.
 */
package com.garronia.module.point_category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.StubApi;
import com.garronia.app.R;
import com.garronia.application.LaunchActivity;
import com.garronia.application.MyApplication;
import com.garronia.point.PointItemCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PointCategoryScreensTest {

    @Before
    public void startStub() throws Exception {
        // Runs before every test because each screen starts its fetch during setup.
        StubApi.start();
    }

    /**
     * The tests expect a tap to open the first screen named in the comma-separated layout_code and
     * to pass the rest on as that screen's layout_code; the category value inside the layout_param
     * JSON lists the ids to show.
     */
    static Intent menuIntent(Class<?> screen, String code, String param) {
        return new Intent().setClassName("com.garronia.appa4d79a7fca7fa46ad62e034ea95d4265c4d35359", screen.getName())
                .putExtra("layout_code", code).putExtra("layout_name", "Rewards").putExtra("layout_param", param);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static AdapterView<?> loaded(Activity screen, int viewId) throws InterruptedException {
        AdapterView<?> list = screen.findViewById(viewId);
        // Returns as soon as at least one row is in, so callers can read counts and rows at once;
        // it does not wait for rows that might come later.
        StubApi.await(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row and returns the intent it started. */
    static Intent tap(Activity screen, AdapterView<?> list, int position) {
        // performItemClick needs the clicked row's view, so one is built through getView, with no
        // recycled view, before the click.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, 0);
        // getNextStartedActivity takes the intent off the shadow's queue, so each one can be read
        // only once; null means the tap started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void launcherOpensListWithHighlightAndCutDetail() throws Exception {
        // LaunchActivity is expected to start PointCategory03Activity and finish. That same intent
        // then opens the list screen, so the screen gets exactly the extras the launcher set.
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PointCategory03Activity.class.getName(), started.getComponent().getClassName());
        assertEquals(true, launcher.isFinishing());

        PointCategory03Activity screen = open(PointCategory03Activity.class, started);
        AdapterView<?> list = loaded(screen, R.id.listView);
        assertEquals("Rewards", screen.getActionBar().getTitle());
        assertEquals(3, list.getAdapter().getCount());

        View highlight = list.getAdapter().getView(0, null, list);
        assertNotNull(highlight.findViewById(R.id.imgItem));
        assertEquals("Drinks", text(highlight, R.id.lblName));
        String detail = text(highlight, R.id.lblDetail);
        // The cut detail keeps 100 characters and adds the three dots checked on the next line:
        // 100 + 3 = 103.
        assertEquals(103, detail.length());
        assertEquals(true, detail.startsWith("Coffee, tea and cold drinks") && detail.endsWith("..."));
        // later rows use the ordinary layout, and a short detail stays whole
        View row = list.getAdapter().getView(1, highlight, list);
        // Row 0 passed as convertView is not reused, because the highlight has its own layout, so
        // row 1 comes back as a new view.
        assertEquals(true, row != highlight);
        assertEquals("Bakery", text(row, R.id.lblName));
        assertEquals("Bread and cakes baked each morning.", text(row, R.id.lblDetail));
        // the row reused for an item without an image drops the earlier item's image address
        NetworkImageView image = row.findViewById(R.id.imgItem);
        assertEquals(true, image.getImageURL() != null);
        // Row 1 held an image URL just above, so getting back the same view with a null URL shows
        // that rebinding cleared it, not that it was never set.
        assertEquals(row, list.getAdapter().getView(2, row, list));
        assertNull(image.getImageURL());

        Intent next = tap(screen, list, 2);
        assertEquals("com.garronia.module.point_item.PointItemActivity", next.getComponent().getClassName());
        // The launcher's chain ends at the item screen, so the code passed on is empty rather than
        // missing.
        assertEquals("", next.getStringExtra("layout_code"));
        assertEquals("Vouchers", next.getParcelableExtra("category", PointItemCategory.class).name);
    }

    @Test
    public void gridShowsCategoriesInTheOrderAskedAndTapOpensNextScreen() throws Exception {
        // The param asks for category 2 and then 1, and the grid keeps that order rather than
        // sorting: Bakery comes first and Drinks second, and the tap below confirms Drinks has
        // itemId 1.
        PointCategory01Activity screen = open(PointCategory01Activity.class,
                menuIntent(PointCategory01Activity.class, "PointCategory02,PointItem", "{\"category\":\"2,1\"}"));
        AdapterView<?> grid = loaded(screen, R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Bakery", text(grid.getAdapter().getView(0, null, grid), R.id.lblItem));
        assertEquals("Drinks", text(grid.getAdapter().getView(1, null, grid), R.id.lblItem));

        Intent next = tap(screen, grid, 1);
        assertEquals(PointCategory02Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("PointItem", next.getStringExtra("layout_code"));
        assertEquals(1, next.getParcelableExtra("category", PointItemCategory.class).itemId);
    }

    @Test
    public void listShowsNamesWithoutDetailAndTapOpensNextScreen() throws Exception {
        PointCategory02Activity screen = open(PointCategory02Activity.class,
                menuIntent(PointCategory02Activity.class, "PointCategory01,,PointItem", "{\"category\":\"3,4\"}"));
        AdapterView<?> list = loaded(screen, R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Vouchers", text(row, R.id.lblName));
        assertEquals(View.GONE, row.findViewById(R.id.lblDetail).getVisibility());
        assertEquals("Merchandise", text(list.getAdapter().getView(1, null, list), R.id.lblName));

        Intent next = tap(screen, list, 0);
        assertEquals(PointCategory01Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("PointItem", next.getStringExtra("layout_code"));
    }

    @Test
    public void alertCodeShowsAlertAndOtherErrorsShowRetry() throws Exception {
        // no ids: the API answers the configured alert code
        PointCategory02Activity alerted = open(PointCategory02Activity.class,
                menuIntent(PointCategory02Activity.class, "PointItem", "{}"));
        // The alert only appears after the reply arrives, so the test polls for the dialog instead
        // of checking right after open.
        StubApi.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No category was given", shadowOf(alert).getMessage().toString());
        // An API error with a message shows only the dialog, and the inline network-failed layout
        // stays hidden.
        assertEquals(View.GONE, alerted.findViewById(R.id.networkFailedLayout).getVisibility());

        // a failed connection shows the inline message; its retry button fetches again
        MyApplication app = MyApplication.getInstance();
        String apiUrl = app.apiUrl;
        // Nothing is expected to listen on loopback port 1, so the fetch fails to connect and the
        // screen shows the inline failure layout, not a dialog.
        app.apiUrl = "http://127.0.0.1:1/api";
        PointCategory01Activity screen = open(PointCategory01Activity.class,
                menuIntent(PointCategory01Activity.class, "PointItem", "{\"category\":\"1\"}"));
        View failed = screen.findViewById(R.id.networkFailedLayout);
        StubApi.await(() -> failed.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.network_failed), text(failed, R.id.lblNetworkFailed));

        app.apiUrl = apiUrl;
        // The URL was restored before the click, so the retry's new fetch reaches StubApi and
        // fills the grid.
        screen.findViewById(R.id.btnRetry).performClick();
        AdapterView<?> grid = loaded(screen, R.id.gridView);
        assertEquals("Drinks", text(grid.getAdapter().getView(0, null, grid), R.id.lblItem));
        // A successful retry hides the failure layout again, and neither the failure nor the retry
        // starts another screen.
        assertEquals(View.GONE, failed.getVisibility());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
