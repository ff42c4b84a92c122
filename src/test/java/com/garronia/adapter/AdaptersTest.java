/*
 * Robolectric tests of the list adapters against the stub API. Products come from a real
 * Product.fetchProducts call, rows are built with getView under a plain ListView, and each test
 * reads texts, visibilities and images off the row views. Rows are laid out by hand where an image
 * must load. Product objects are changed after addItems to check how rows treat blank prices.
 */
package com.garronia.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.StubApi;
import com.garronia.StubApi.Reply;
import com.garronia.appa4d79a7fca7fa46ad62e034ea95d4265c4d35359.R;
import com.garronia.application.MyApplication;
import com.garronia.point.Category;
import com.garronia.point.ImageInfo;
import com.garronia.point.Playlist;
import com.garronia.point.Product;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    MyApplication app;
    ListView parent;

    @Before
    public void startStub() throws Exception {
        // The stub has to be running before any fetch; MyApplication.getInstance is already set
        // because Robolectric creates the application before each test.
        StubApi.start();
        app = MyApplication.getInstance();
        parent = new ListView(app);
    }

    List<Product> categoryOneProducts() throws Exception {
        Reply<List<Product>> reply = new Reply<>();
        Product.fetchProducts(app, "1", 1, "test", reply::set);
        // StubApi.await runs the main looper until the callback has fired, then returns the list
        // it passed.
        return StubApi.await(reply).value;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    static void layOut(View row) {
        // Measures 480 pixels wide exactly with any height. NetworkImageView starts its request in
        // onLayout, so without this no image would load.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 480, row.getMeasuredHeight());
    }

    @Test
    public void feedRowsShowNameCutDetailPricesAndImage() throws Exception {
        FeedAdapter adapter = new FeedAdapter(app);
        List<Product> products = categoryOneProducts();
        adapter.addItems(products);
        parent.setAdapter(adapter);
        // Five products come from the stub, and the rows below rely on their order.
        assertEquals(5, adapter.getCount());

        // a promotion: the price paid, and the normal price struck out
        View promoted = adapter.getView(0, null, parent);
        assertEquals("House blend beans", text(promoted, R.id.lblName));
        String detail = text(promoted, R.id.lblDetail);
        // 153 characters including the trailing "...", which shows that the adapter cut a longer
        // description.
        assertEquals(153, detail.length());
        assertTrue(detail.startsWith("Our house blend") && detail.endsWith("Gro..."));
        // Prices carry the shop's currency symbol with thousands separators and two decimals.
        assertEquals("Price: ฿1,234.50", text(promoted, R.id.lblPrice));
        assertEquals(View.VISIBLE, visibility(promoted, R.id.lblNormalPrice));
        assertEquals("(฿1,500.00)", text(promoted, R.id.lblNormalPrice));
        TextView normalPrice = promoted.findViewById(R.id.lblNormalPrice);
        assertTrue((normalPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // the row's image loads from the stub once the row is laid out
        NetworkImageView image = promoted.findViewById(R.id.imgView);
        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
        layOut(promoted);
        // Waits until the loaded bitmap replaces the placeholder; StubApi.await runs the looper
        // past the image loader's delay.
        StubApi.await(() -> image.getDrawable() instanceof BitmapDrawable);

        // no promotion: no struck-out price; whole image for fit_image 1; placeholder without image
        View plain = adapter.getView(1, promoted, parent);
        assertEquals("Price: ฿450.00", text(plain, R.id.lblPrice));
        assertEquals(View.INVISIBLE, visibility(plain, R.id.lblNormalPrice));
        assertEquals("Washed beans from one farm.", text(plain, R.id.lblDetail));
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
        assertEquals(R.drawable.noimage_3column, shadowOf(image.getDrawable()).getCreatedFromResId());

        // a zero price hides the price block
        View free = adapter.getView(2, null, parent);
        assertEquals(View.GONE, visibility(free, R.id.priceLayout));
        assertEquals("Price: -", text(free, R.id.lblPrice));

        // prices that are not numbers: a blank promotion price is no price; a blank normal price is
        // not struck out
        products.get(3).promotionPrice = "";
        products.get(4).price = "";
        assertEquals(View.GONE, visibility(adapter.getView(3, null, parent), R.id.priceLayout));
        View unpriced = adapter.getView(4, null, parent);
        // With a blank normal price, lblPrice shows the promotion price.
        assertEquals("Price: ฿99.00", text(unpriced, R.id.lblPrice));
        assertEquals("", text(unpriced, R.id.lblNormalPrice));

        adapter.clear();
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void categoryFeedShowsTheCategoryImageOrHidesIt() throws Exception {
        List<Product> products = categoryOneProducts();
        Category withImage = new Category();
        withImage.image = new ImageInfo();
        // Only originalUrl is set, and the assertion below shows that the category image uses that
        // URL.
        withImage.image.originalUrl = "http://127.0.0.1:18480/img/cat1_o.png";
        CategoryFeedAdapter adapter = new CategoryFeedAdapter(app, withImage);
        adapter.addItems(products);
        // Row 0 shows the same product text as in the feed test, with the category image added.
        View row = adapter.getView(0, null, parent);
        assertEquals("House blend beans", text(row, R.id.lblName));
        assertEquals("Price: ฿1,234.50", text(row, R.id.lblPrice));
        NetworkImageView categoryImage = row.findViewById(R.id.imgCategory);
        assertEquals(View.VISIBLE, categoryImage.getVisibility());
        assertEquals(withImage.image.originalUrl, categoryImage.getImageURL());
        products.get(3).promotionPrice = "";
        products.get(4).price = "";
        // The same blank-price rules apply as in FeedAdapter.
        assertEquals(View.GONE, visibility(adapter.getView(3, null, parent), R.id.priceLayout));
        assertEquals("", text(adapter.getView(4, null, parent), R.id.lblNormalPrice));

        // A Category whose image is null hides imgCategory.
        CategoryFeedAdapter without = new CategoryFeedAdapter(app, new Category());
        // This is a copy of the list, so the second adapter shares the product objects with the
        // first but not the list itself.
        without.addItems(new ArrayList<>(products));
        assertEquals(View.GONE, visibility(without.getView(0, null, parent), R.id.imgCategory));

        adapter.clear();
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void playlistRowsShowTitleAndImageOrPlaceholder() {
        Playlist withImage = new Playlist();
        withImage.title = "Morning";
        withImage.image = new ImageInfo();
        withImage.image.url = "http://127.0.0.1:18480/img/list1_l.png";
        Playlist plain = new Playlist();
        plain.title = "Evening";
        List<Playlist> playlists = new ArrayList<>();
        // The adapter is given the caller's list, and the final check shows that clear empties
        // that same list.
        PlaylistAdapter adapter = new PlaylistAdapter(app, playlists);
        // The second playlist has no image.
        adapter.addPlaylists(List.of(withImage, plain));

        View first = adapter.getView(0, null, parent);
        assertEquals("Morning", text(first, R.id.txtView));
        assertEquals(withImage.image.url, ((NetworkImageView) first.findViewById(R.id.imgView)).getImageURL());
        View second = adapter.getView(1, first, parent);
        assertEquals("Evening", text(second, R.id.txtView));
        // the reused row, once laid out, keeps the placeholder and no URL of the earlier item
        NetworkImageView image = second.findViewById(R.id.imgView);
        layOut(second);
        assertNull(image.getImageURL());
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.noimage_3column, shadowOf(image.getDrawable()).getCreatedFromResId());

        adapter.clear();
        assertEquals(0, adapter.getCount());
        assertTrue(playlists.isEmpty());
    }
}
