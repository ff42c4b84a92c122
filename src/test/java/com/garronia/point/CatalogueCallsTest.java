/*
 * Calls the models' static fetch methods against StubApi and checks what they parse. Each call
 * takes the application, its own arguments, the string "test" and a callback, and the callback
 * fills a Reply that StubApi.await waits for and returns. Several calls go out before any await,
 * so their replies may arrive in any order; each one lands in its own Reply. The tests cover
 * products, point items, categories and posters, then error replies, then Parcel round trips of
 * the models.
 */
package com.garronia.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Parcel;
import android.os.Parcelable;

import com.garronia.StubApi;
import com.garronia.StubApi.Reply;
import com.garronia.app.R;
import com.garronia.application.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueCallsTest {
    MyApplication app;

    @Before
    public void startStub() throws Exception {
        StubApi.start();
        app = MyApplication.getInstance();
    }

    /**
     * Reduces products to their ids so a whole page, order included, can be compared with one list
     * equality.
     */
    static List<Integer> ids(List<Product> products) {
        List<Integer> ids = new ArrayList<>();
        for (Product p : products) ids.add(p.id);
        return ids;
    }

    @Test
    public void productListsArePagedAndFiltered() throws Exception {
        Reply<List<Product>> page1 = new Reply<>(), page2 = new Reply<>(), best = new Reply<>(),
                arrivals = new Reply<>(), recommended = new Reply<>(), search = new Reply<>();
        // Pages count from 1. Category 1 fills page 1 with five products and page 2 with the last
        // two, so a page holds five here and 106 and 107 spill over.
        Product.fetchProducts(app, "1", 1, "test", page1::set);
        Product.fetchProducts(app, "1", 2, "test", page2::set);
        Product.fetchBestSellers(app, 1, "test", best::set);
        Product.fetchNewArrivals(app, 1, "test", arrivals::set);
        Product.fetchRecommended(app, 1, "test", recommended::set);
        // The query is written in capitals and still matches product names in lower case, so
        // matching is expected to ignore case.
        Product.searchProducts(app, "BEANS", 1, "test", search::set);

        assertEquals(List.of(101, 102, 103, 104, 105), ids(StubApi.await(page1).value));
        assertEquals(List.of(106, 107), ids(StubApi.await(page2).value));
        // Best sellers are not limited to one category: 201 is not among category 1's products.
        assertEquals(List.of(101, 102, 105, 201), ids(StubApi.await(best).value));
        assertEquals(List.of(102, 103, 106), ids(StubApi.await(arrivals).value));
        assertEquals(List.of(101, 104, 106), ids(StubApi.await(recommended).value));
        assertEquals(List.of(101, 102), ids(StubApi.await(search).value));

        // the main image comes first in the gallery, before the gallery's own pictures
        Product first = page1.value.get(0);
        assertEquals(3, first.gallery.size());
        // assertSame, not assertEquals: the gallery's first entry holds the very image object of
        // the product, not an equal copy.
        assertSame(first.image, first.gallery.get(0).image);
        assertEquals(true, first.gallery.get(1).image.url.endsWith("/prod101a_l.png"));
        // Prices stay strings and keep both decimals.
        assertEquals("1234.50", first.promotionPrice);
        // Product 102's gallery is empty, not null.
        assertEquals(0, page1.value.get(1).gallery.size());
    }

    @Test
    public void productByIdAndByScanAndUnknownId() throws Exception {
        Reply<Product> byId = new Reply<>(), byScan = new Reply<>(), unknown = new Reply<>();
        Product.fetchProductById(app, "104", "test", byId::set);
        // fetchByScan looks the product up by its scanned code, not by id; QR-201 resolves to
        // product 201.
        Product.fetchByScan(app, "QR-201", "test", byScan::set);
        Product.fetchProductById(app, "999", "test", unknown::set);

        assertEquals("Drip kettle", StubApi.await(byId).value.name);
        assertEquals(201, StubApi.await(byScan).value.id);
        StubApi.await(unknown);
        assertNull(unknown.value);
        assertEquals("404", unknown.error.code);
        // An unknown id gives a Reply with a null value and an error whose code is 404 and whose
        // message names the id.
        assertEquals("Nothing was found for 999", unknown.error.message);
    }

    @Test
    public void pointItemsCategoriesAndPosters() throws Exception {
        Reply<List<PointItem>> inCategory = new Reply<>();
        Reply<PointItem> item = new Reply<>();
        Reply<PointItemCategory> byUuid = new Reply<>(), unknownUuid = new Reply<>();
        Reply<List<PointItemCategory>> byIds = new Reply<>();
        Reply<Poster> poster = new Reply<>(), posterWithoutImage = new Reply<>();
        PointItem.fetchByCategory(app, "1", "test", inCategory::set);
        PointItem.fetchById(app, "21", "test", item::set);
        PointItemCategory.fetchById(app, "6f1c2a90-1b7e-4c1e-9d3a-0a1b2c3d4e02", "test", byUuid::set);
        PointItemCategory.fetchById(app, "no-such-uuid", "test", unknownUuid::set);
        // Of ids 4, 9 and 1, id 9 matches nothing and is dropped without an error. The rest come
        // back in the order asked: Merchandise for 4, then Drinks for 1.
        PointItemCategory.fetchByIds(app, new String[]{"4", "9", "1"}, "test", byIds::set);
        Poster.fetchById(app, "1", "test", poster::set);
        Poster.fetchById(app, "2", "test", posterWithoutImage::set);

        List<PointItem> items = StubApi.await(inCategory).value;
        assertEquals(2, items.size());
        assertEquals("Free latte", items.get(0).name);
        assertEquals(40, items.get(0).point);
        assertEquals(1, items.get(0).isScanUse);
        PointItem croissant = StubApi.await(item).value;
        assertEquals(30, croissant.point);
        // A point item without an image gets null, not an empty image object; posters behave the
        // same way below.
        assertNull(croissant.image);
        assertEquals("2027-02-01", croissant.dateUseExpire);

        assertEquals("Bakery", StubApi.await(byUuid).value.name);
        assertEquals(1, byUuid.value.fitImage);
        // An unknown uuid fails like an unknown id, with code 404.
        assertEquals("404", StubApi.await(unknownUuid).error.code);
        List<PointItemCategory> categories = StubApi.await(byIds).value;
        assertEquals(2, categories.size());
        assertEquals("Merchandise", categories.get(0).name);
        assertEquals("Drinks", categories.get(1).name);

        assertEquals("Summer menu", StubApi.await(poster).value.name);
        assertEquals(true, poster.value.image.originalUrl.endsWith("/poster1_o.png"));
        assertNull(StubApi.await(posterWithoutImage).value.image);
    }

    @Test
    public void unreadableReplyAndFailedConnectionGiveErrors() throws Exception {
        // the stub's image path answers a PNG, not JSON
        app.apiUrl = "http://127.0.0.1:18480/img";
        // The connection succeeds but the body is not JSON, so the error is the app's
        // json_parse_error string rather than a network failure.
        Reply<Poster> unreadable = StubApi.await(callPoster());
        assertNull(unreadable.value);
        assertEquals(app.getString(R.string.json_parse_error), unreadable.error.message);

        // Nothing is expected to listen on loopback port 1, so this call fails before any reply
        // arrives.
        app.apiUrl = "http://127.0.0.1:1/api";
        Reply<Poster> failed = StubApi.await(callPoster());
        assertEquals(app.getString(R.string.network_failed), failed.error.message);
        // A failed connection carries an empty code, which keeps it apart from server errors such
        // as 404.
        assertEquals("", failed.error.code);
    }

    /**
     * Fires a poster fetch at whatever apiUrl is set and returns its Reply without waiting, so the
     * caller decides when to await.
     */
    Reply<Poster> callPoster() {
        Reply<Poster> reply = new Reply<>();
        Poster.fetchById(app, "1", "test", reply::set);
        return reply;
    }

    @SuppressWarnings("unchecked")
    static <T extends Parcelable> T roundTrip(T value) throws Exception {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        // Rewinds to the start; without this the read would begin past the data just written.
        parcel.setDataPosition(0);
        // writeParcelable wrote the class name first, and passing the model's own class loader
        // lets readParcelable find its CREATOR, so each model's write and read paths are tested
        // together.
        return (T) parcel.readParcelable(value.getClass().getClassLoader());
    }

    @Test
    public void modelsSurviveAParcel() throws Exception {
        Reply<List<Product>> products = new Reply<>();
        Reply<PointItem> item = new Reply<>();
        Reply<PointItemCategory> category = new Reply<>();
        Product.fetchProducts(app, "1", 1, "test", products::set);
        PointItem.fetchById(app, "11", "test", item::set);
        PointItemCategory.fetchById(app, "6f1c2a90-1b7e-4c1e-9d3a-0a1b2c3d4e01", "test", category::set);

        Product product = roundTrip(StubApi.await(products).value.get(0));
        assertEquals("House blend beans", product.name);
        assertEquals("1500.00", product.price);
        assertEquals("1234.50", product.promotionPrice);
        assertEquals(20, product.stock);
        assertEquals(3, product.gallery.size());
        assertEquals(true, product.gallery.get(2).image.thumbnailUrl.endsWith("/prod101b_s.png"));

        PointItem pointItem = roundTrip(StubApi.await(item).value);
        assertEquals("Free latte", pointItem.name);
        assertEquals(40, pointItem.point);
        assertEquals(1, pointItem.isScanUse);
        assertEquals(true, pointItem.image.url.endsWith("/item11_l.png"));

        PointItemCategory pointItemCategory = roundTrip(StubApi.await(category).value);
        assertEquals("Drinks", pointItemCategory.name);
        assertEquals("6f1c2a90-1b7e-4c1e-9d3a-0a1b2c3d4e01", pointItemCategory.uuid);

        // The JSON has no using-limit key, so getUsingLimitPercent is expected to come back as 0
        // after the round trip.
        PointSettings settings = roundTrip(PointSettings.fromJson(new JSONObject(
                "{\"id\":3,\"ecommerce_earning_plan\":2,\"ecommerce_using_rate_per_currency\":10}")));
        assertEquals(2, settings.getEarningPlan());
        assertEquals(10, settings.getUsingRatePerCurrency());
        assertEquals(0, settings.getUsingLimitPercent());
    }
}
