/*
 * Exercises the User account calls against StubApi: registering with custom fields, password and
 * Facebook login, profile edits, password changes, collecting and redeeming points, address and
 * attention lists, and logout. Session.currentUser is static state the session calls depend on, so
 * each test sets it, either through registered or by assigning a returned user, before any call
 * that needs a signed-in user. SessionStore.load reads back what the calls stored under
 * app.sessionPrefKey, so the tests can check the stored user as well as each reply.
 */
package com.garronia.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import com.garronia.StubApi;
import com.garronia.StubApi.Reply;
import com.garronia.application.MyApplication;
import com.garronia.point.storage.SessionStore;
import com.garronia.util.Session;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserCallsTest {
    MyApplication app;

    @Before
    public void startStub() throws Exception {
        StubApi.start();
        app = MyApplication.getInstance();
    }

    /**
     * The first name has spaces at both ends so replies can be checked for trimming, and secret1
     * is the password the login and password tests sign in with.
     */
    static User profile(String email) {
        User user = new User();
        user.name = " Somchai ";
        user.lastName = "Dee";
        user.telephone = "0812345678";
        user.email = email;
        user.password = "secret1";
        user.fbId = "";
        user.sex = 1;
        user.dob = "1990-04-02";
        return user;
    }

    /** Registers a new user and signs in as the account screens do: Session.currentUser is the user handed back. */
    User registered() throws Exception {
        Reply<User> reply = new Reply<>();
        // A random email on each call means no two registrations in a run share one.
        User.registerCustomFields(app, profile(UUID.randomUUID() + "@example.com"), new HashMap<>(), "test", reply::set);
        // Later session calls read this user, so they go out with the session this registration
        // opened.
        Session.currentUser = StubApi.await(reply).value;
        return Session.currentUser;
    }

    Reply<User> login(String email, String password) throws Exception {
        Reply<User> reply = new Reply<>();
        User.login(app, email, password, "test", reply::set);
        return StubApi.await(reply);
    }

    @Test
    public void registerWithCustomFieldsThenLogin() throws Exception {
        Map<String, Object> fields = new HashMap<>();
        fields.put("hobby", " coffee ");
        fields.put("drinks", new String[]{"latte", "tea"});
        fields.put("member_since", new GregorianCalendar(2023, Calendar.NOVEMBER, 5).getTime());
        Reply<User> registered = new Reply<>();
        User.registerCustomFields(app, profile("reg@example.com"), fields, "test", registered::set);

        User user = StubApi.await(registered).value;
        assertEquals("Somchai", user.name);
        assertEquals("1990-04-02", user.dob);
        assertEquals("coffee", user.fields.getString("hobby"));
        // The String array value is expected back as a JSON array and is compared through its text
        // form.
        assertEquals(new JSONArray("[\"latte\",\"tea\"]").toString(), user.fields.getJSONArray("drinks").toString());
        // The Date is expected back as year-month-day text, using the calendar month number rather
        // than Calendar's zero-based constant, with the day unpadded: the 5th reads as 5.
        assertEquals("2023-11-5", user.fields.getString("member_since"));
        // Registration also stores the user under app.sessionPrefKey, with the same token as the
        // reply.
        assertEquals(user.sessionToken, SessionStore.load(app, app.sessionPrefKey).sessionToken);

        User loggedIn = login("reg@example.com", "secret1").value;
        assertEquals(user.uuid, loggedIn.uuid);
        // Each login opens a new session, so its token differs from the one registration gave.
        assertEquals(false, loggedIn.sessionToken.equals(user.sessionToken));
        Reply<User> wrong = login("reg@example.com", "secret2");
        assertNull(wrong.value);
        // A wrong password gives no user, only an error carrying the server's message.
        assertEquals("Wrong email or password", wrong.error.message);
    }

    @Test
    public void facebookLoginMakesTheUserOnceThenFindsIt() throws Exception {
        Reply<User> first = new Reply<>(), again = new Reply<>();
        User.loginWithFacebook(app, "fb-778", "fb778@example.com", "Nok", "Dee", "test", first::set);
        // Awaited before the second call, so the account the first call makes exists when the
        // second looks it up.
        StubApi.await(first);
        User.loginWithFacebook(app, "fb-778", "fb778@example.com", "Nok", "Dee", "test", again::set);

        assertEquals("fb-778", first.value.fbId);
        assertEquals("Nok", first.value.name);
        // Both replies have the same uuid: the second call finds the account by its Facebook id
        // instead of making another.
        assertEquals(first.value.uuid, StubApi.await(again).value.uuid);
        // The stored token is the latest login's, so each login replaces the stored user.
        assertEquals(again.value.sessionToken, SessionStore.load(app, app.sessionPrefKey).sessionToken);

        // the app puts the stored user back into the session at its start
        Session.currentUser = null;
        app.onCreate();
        // currentUser was cleared just before, so only the stored copy can have supplied this
        // token.
        assertEquals(again.value.sessionToken, Session.currentUser.sessionToken);
    }

    @Test
    public void editedProfileComesBackThroughUserInfo() throws Exception {
        User user = registered();
        user.name = "Malee";
        user.telephone = "0899999999";
        Map<String, Object> fields = new HashMap<>();
        fields.put("hobby", "tea");
        Reply<User> edited = new Reply<>();
        // Only hobby is sent as a custom field; the new name and telephone travel on the edited
        // user object.
        User.editCustomFields(app, user, fields, "test", edited::set);
        assertEquals("Malee", StubApi.await(edited).value.name);

        Reply<User> info = new Reply<>();
        // getUserInfo takes no user argument and works from Session.currentUser, which registered
        // set.
        User.getUserInfo(app, "test", info::set);
        User stored = StubApi.await(info).value;
        assertEquals("Malee", stored.name);
        assertEquals("0899999999", stored.telephone);
        assertEquals("tea", stored.fields.getString("hobby"));
        // Reading the info opens no new session, so the token is still the one registration gave.
        assertEquals(user.sessionToken, stored.sessionToken);
        // number is the Reply's second value. It is 0 here, while getPoint and redeemPoint put the
        // points moved there: 50 and 40 below.
        assertEquals(0, info.number);
        assertEquals("Malee", SessionStore.load(app, app.sessionPrefKey).name);
    }

    @Test
    public void changeAndForgotPassword() throws Exception {
        User user = registered();
        Reply<User> wrongOld = new Reply<>(), mismatch = new Reply<>(), changed = new Reply<>();
        User.changePassword(app, "nope", "secret9", "secret9", "test", wrongOld::set);
        // Two refused changes: a wrong old password, then a new password that differs from its
        // confirmation. The third call succeeds with secret1 as the old password, which shows
        // neither refused change took effect.
        User.changePassword(app, "secret1", "secret9", "secret8", "test", mismatch::set);
        assertEquals("The old password is wrong", StubApi.await(wrongOld).error.message);
        assertEquals("400", StubApi.await(mismatch).error.code);
        User.changePassword(app, "secret1", "secret9", "secret9", "test", changed::set);
        assertNull(StubApi.await(changed).error);

        assertNotNull(login(user.email, "secret9").value);
        assertNull(login(user.email, "secret1").value);

        Reply<Void> known = new Reply<>(), unknown = new Reply<>();
        // forgotPassword's callback takes only an error, so it is wrapped to fill a Reply<Void>; a
        // null error means the email was accepted.
        User.forgotPassword(app, user.email, "test", e -> known.set(null, e));
        User.forgotPassword(app, "nobody@example.com", "test", e -> unknown.set(null, e));
        assertNull(StubApi.await(known).error);
        assertEquals("404", StubApi.await(unknown).error.code);
    }

    @Test
    public void collectRedeemAndHistory() throws Exception {
        registered();
        Reply<User> collected = new Reply<>(), again = new Reply<>();
        User.getPoint(app, "WELCOME50", "test", collected::set);
        // WELCOME50 moves 50 points into a new account, so the total goes from 0 to 50.
        assertEquals(50, StubApi.await(collected).number);
        assertEquals(50, collected.value.point);
        // The session user is set to the newest reply before the next call, so it carries the
        // current point total.
        Session.currentUser = collected.value;
        User.getPoint(app, "WELCOME50", "test", again::set);
        assertEquals("This code was used already", StubApi.await(again).error.message);

        Reply<User> wrongPin = new Reply<>(), redeemed = new Reply<>(), tooMany = new Reply<>();
        User.redeemPoint(app, "0000", "11", "test", wrongPin::set);
        // A wrong shop PIN is refused before any points are taken; the next redeem still starts
        // from 50.
        assertEquals("Wrong shop PIN", StubApi.await(wrongPin).error.message);
        // With the right PIN, item 11 costs 40 points, so 50 - 40 = 10 remain.
        User.redeemPoint(app, "2468", "11", "test", redeemed::set);
        assertEquals(40, StubApi.await(redeemed).number);
        assertEquals(10, redeemed.value.point);
        Session.currentUser = redeemed.value;
        User.redeemPoint(app, "2468", "11", "test", tooMany::set);
        // A second redeem needs 40 but only 10 are left, so it fails and the stored total stays
        // 10.
        assertEquals("Not enough points", StubApi.await(tooMany).error.message);
        assertEquals(10, SessionStore.load(app, app.sessionPrefKey).point);

        Reply<List<PointHistoryItem>> history = new Reply<>();
        // History comes newest first: the redemption of -40, then the collection of +50, whose
        // detail names the code.
        User.getPointHistory(app, 1, "test", history::set);
        List<PointHistoryItem> entries = StubApi.await(history).value;
        assertEquals(2, entries.size());
        assertEquals(-40, entries.get(0).point);
        assertEquals(50, entries.get(1).point);
        assertEquals("Collected with code WELCOME50", entries.get(1).detail);
    }

    @Test
    public void addressesAndAttentionsAreAddedListedAndDeleted() throws Exception {
        registered();
        Reply<List<AddressItem>> added = new Reply<>(), listed = new Reply<>(), deleted = new Reply<>(), missing = new Reply<>();
        User.addUserAddress(app, "Home", "a@example.com", "0811111111", "1 Sukhumvit Rd", "13.73", "100.56", "test", added::set);
        // The add calls answer with the whole list after the change, so on a fresh account the new
        // address is at index 0.
        AddressItem address = StubApi.await(added).value.get(0);
        assertEquals("1 Sukhumvit Rd", address.address);
        assertEquals("100.56", address.longitude);
        User.getUserAddresses(app, "test", listed::set);
        assertEquals(1, StubApi.await(listed).value.size());
        // Item ids are numbers in the model, but the delete calls take strings; deleting the same
        // id a second time finds nothing and gives 404.
        User.deleteUserAddress(app, String.valueOf(address.itemId), "test", deleted::set);
        assertEquals(0, StubApi.await(deleted).value.size());
        User.deleteUserAddress(app, String.valueOf(address.itemId), "test", missing::set);
        assertEquals("404", StubApi.await(missing).error.code);

        Reply<List<AttentionItem>> attention = new Reply<>(), attentions = new Reply<>(), removed = new Reply<>();
        User.addUserAttention(app, "Acme Co", "acme@example.com", "021234567", "2 Silom Rd", "0105551234567", "test", attention::set);
        // Attentions follow the same pattern as addresses: add, list and delete each answer with
        // the full list.
        AttentionItem item = StubApi.await(attention).value.get(0);
        assertEquals("0105551234567", item.taxId);
        User.getAttentionList(app, "test", attentions::set);
        assertEquals("Acme Co", StubApi.await(attentions).value.get(0).name);
        User.deleteUserAttention(app, String.valueOf(item.itemId), "test", removed::set);
        assertEquals(0, StubApi.await(removed).value.size());
    }

    @Test
    public void logoutClearsTheSessionAndTheOldTokenIsRefused() throws Exception {
        User user = registered();
        // A badge count is set first so the check below shows logout writing 0 into the key rather
        // than removing it, which would read as the -1 default.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("badge_notification", 3).apply();
        Reply<Void> loggedOut = new Reply<>();
        User.logout(app, "test", e -> loggedOut.set(null, e));
        assertNull(StubApi.await(loggedOut).error);
        assertNull(Session.currentUser);
        assertNull(SessionStore.load(app, app.sessionPrefKey));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("badge_notification", -1));

        // Putting the old user back makes the call send its old token, which is refused after
        // logout, so the reply carries app.sessionErrorCode.
        Session.currentUser = user;
        Reply<User> stale = new Reply<>();
        User.getUserInfo(app, "test", stale::set);
        assertEquals(app.sessionErrorCode, StubApi.await(stale).error.code);
    }

    @Test
    public void sessionCallsWithoutAUserAnswerTheSessionTimeout() throws Exception {
        Session.currentUser = null;
        // Every call that needs a signed-in user, each adapted to fill a Reply<Object>. Logout,
        // whose callback takes only an error, is wrapped as in the logout test.
        List<Consumer<Reply<Object>>> calls = List.of(
                r -> User.getPointHistory(app, 1, "test", r::set),
                r -> User.editCustomFields(app, profile("x@example.com"), new HashMap<>(), "test", r::set),
                r -> User.getUserAddresses(app, "test", r::set),
                r -> User.getAttentionList(app, "test", r::set),
                r -> User.getUserInfo(app, "test", r::set),
                r -> User.logout(app, "test", e -> r.set(null, e)),
                r -> User.deleteUserAddress(app, "1", "test", r::set),
                r -> User.deleteUserAttention(app, "1", "test", r::set),
                r -> User.getPoint(app, "WELCOME50", "test", r::set),
                r -> User.redeemPoint(app, "2468", "11", "test", r::set),
                r -> User.changePassword(app, "a", "b", "b", "test", r::set),
                r -> User.addUserAttention(app, "n", "e", "t", "a", "x", "test", r::set),
                r -> User.addUserAddress(app, "n", "e", "t", "a", "1", "2", "test", r::set));
        for (Consumer<Reply<Object>> call : calls) {
            Reply<Object> reply = new Reply<>();
            call.accept(reply);
            // Each call must answer with the session-timeout error and app.sessionErrorCode, the
            // same code a refused token gives.
            assertEquals(app.sessionErrorCode, reply.error.code);
            assertEquals("Session timeout! Please re-login again", reply.error.message);
        }
    }
}
