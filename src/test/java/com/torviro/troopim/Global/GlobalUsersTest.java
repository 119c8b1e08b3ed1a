/*
 * Robolectric tests that drive the app's global users screens and authorization requests through
 * AppDriver, against a stub server whose store the tests read directly. Each test gets a fresh
 * driver before it runs, and that driver is stopped afterwards. A test that needs other data stops
 * the default driver and builds a new one from an edited copy of AppDriver.seed(). Screens are
 * chained by hand: a click records an Intent, AppDriver.nextScreen takes it, and AppDriver.start
 * opens the activity it names. Some tests act as a second user by calling the server's endpoints
 * directly while the app is open, then poll until the change shows in a list or in the store.
 */
package com.torviro.troopim.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.Global.Authrozation.AuthorizationRequestActivtity;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.socket.AppSocket;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Global users of other units and the authorization requests on them. */
@RunWith(RobolectricTestRunner.class)
public class GlobalUsersTest {
    /**
     * Replaced within a test when a custom seed is needed, so that stop() always stops the driver
     * currently in use.
     */
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /**
     * Looks up the list by view id, then waits on it like the overload below.
     */
    private static RecyclerView filled(Activity screen, int list) throws InterruptedException {
        return filled(screen.findViewById(list));
    }

    private static RecyclerView filled(RecyclerView rows) throws InterruptedException {
        // Polls for at most 100 settle rounds and returns the list even if it is still empty, so a
        // list that never fills fails later at getChildAt(0) or at a count assertion.
        for (int i = 0; i < 100 && rows.getChildCount() == 0; i++) AppDriver.settle(100);
        return rows;
    }

    /** Opens a filter's list from the global users screen and takes its first entry. */
    private static void pickFirst(GlobalUsersActivity global, int filter) throws Exception {
        // The filter row opens a picker screen; the Intent it records is kept so it can later be
        // matched to the result.
        global.findViewById(filter).performClick();
        Intent pick = AppDriver.nextScreen();
        SearchGloablByTypeActivity entries = AppDriver.start(SearchGloablByTypeActivity.class, pick);
        filled(entries, R.id.rcvList).getChildAt(0).performClick();
        AppDriver.settle(100);
        // Hands the picker's result Intent back to the global screen as the answer to the same
        // Intent that opened the picker, because the picker was started by hand and not by the
        // global screen.
        shadowOf(global).receiveResult(pick, Activity.RESULT_OK, shadowOf(entries).getResultIntent());
    }

    /** Opens the global users screen from home's menu and taps its requests button. */
    private static AuthorizationRequestActivtity openRequests(MainActivity home) throws Exception {
        // choose picks home's menu entry by its label resource and returns the Intent that entry
        // starts.
        GlobalUsersActivity global = AppDriver.start(GlobalUsersActivity.class, AppDriver.choose(home, R.string.Global_Users));
        global.findViewById(R.id.action1).performClick();
        Intent requests = AppDriver.nextScreen();
        // Checks that action1 leads to the requests screen before that screen is built from the
        // Intent.
        assertEquals(AuthorizationRequestActivtity.class.getName(), requests.getComponent().getClassName());
        return AppDriver.start(AuthorizationRequestActivtity.class, requests);
    }

    @Test
    public void searchByUnitOpensAUserAndSendsARequest() throws Exception {
        // loginAndRestore returns the Intent that opens the home screen for the signed-in user.
        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("carol@stub.works", "carol123"));
        GlobalUsersActivity global = AppDriver.start(GlobalUsersActivity.class, AppDriver.choose(home, R.string.Global_Users));
        AppDriver.settle(1000); // the units arrive
        pickFirst(global, R.id.rlUnitName); // Head Office
        assertEquals("Head Office", ((android.widget.TextView) global.findViewById(R.id.tvunitName)).getText().toString());

        ((EditText) global.findViewById(R.id.etSearch)).setText("bob");
        global.findViewById(R.id.btnApply).performClick();
        GlobalUserListActivity list = AppDriver.start(GlobalUserListActivity.class, AppDriver.nextScreen());
        RecyclerView rows = filled(list, R.id.rcvGlobalUsers);
        // Exactly one user matches "bob" in the chosen unit.
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.getChildAt(0).performClick();
        GlobalUserDetailsActivity details = AppDriver.start(GlobalUserDetailsActivity.class, AppDriver.nextScreen());
        assertEquals("5550002", ((android.widget.TextView) details.findViewById(R.id.tvPhoneNumber)).getText().toString());
        assertEquals("HQ", ((android.widget.TextView) details.findViewById(R.id.tvLocation)).getText().toString());
        assertEquals("N/A", ((android.widget.TextView) details.findViewById(R.id.tvEmpId)).getText().toString()); // Bob has no employee ID
        details.findViewById(R.id.tvRequestAuthorization).performClick();
        GlobalUserInfoActivity info = AppDriver.start(GlobalUserInfoActivity.class, AppDriver.nextScreen());
        ((EditText) info.findViewById(R.id.etReason)).setText("project work");
        info.findViewById(R.id.btnSubmit).performClick();
        // Submitting leads back to the global users screen.
        assertEquals(GlobalUsersActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());
        JSONObject sent = app.server.store.authRequests.get(0);
        // User id "2" is Bob's, the same id that carolAsksForBob posts.
        assertEquals("2", sent.getString("user_id"));
        assertEquals("project work", sent.getString("reason"));
    }

    @Test
    public void locationFilterFindsOnlyTheUsersThere() throws Exception {
        app.stop();
        JSONObject seed = AppDriver.seed(); // Bobby, of Bob's unit, is at no location
        // A search for "bob" matches both Bob and Bobby by name, so the single row expected below
        // rests on the location filter alone.
        seed.getJSONArray("users").put(new JSONObject().put("user_id", "4").put("name", "Bobby").put("email", "bobby@stub.works").put("password", "bobby123").put("role", "2").put("unit_id", 1));
        app = new AppDriver(seed);
        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("carol@stub.works", "carol123"));
        GlobalUsersActivity global = AppDriver.start(GlobalUsersActivity.class, AppDriver.choose(home, R.string.Global_Users));
        AppDriver.settle(1000); // the units arrive
        pickFirst(global, R.id.rlLocationView); // HQ
        ((EditText) global.findViewById(R.id.etSearch)).setText("bob");
        global.findViewById(R.id.btnApply).performClick();
        GlobalUserListActivity list = AppDriver.start(GlobalUserListActivity.class, AppDriver.nextScreen());
        RecyclerView rows = filled(list, R.id.rcvGlobalUsers);
        // An extra wait, so that rows arriving after the first one are in the count before it is
        // read.
        AppDriver.settle(1000);
        assertEquals(1, rows.getAdapter().getItemCount()); // Bob is at HQ, Bobby at no location
        assertTrue(AppDriver.shows(list, "Bob"));
    }

    /** Carol's app asks to reach Bob, of Alice's unit, as her global user screen does. */
    private void carolAsksForBob() throws Exception {
        // Logs in straight against the stub server, outside the UI, and takes the access token it
        // returns.
        String carol = AppDriver.login(app.server, "carol@stub.works", "carol123").getString("access_token");
        // The body is form-encoded, with the token sent as a field named Authorization.
        assertTrue(AppDriver.post(app.server, "/tm-api/messenger/request-user-authorisation", "Authorization=" + carol + "&user_id=2&reason=project+work").getBoolean("success"));
    }

    @Test
    public void unitAdminAcceptsAReceivedRequest() throws Exception {
        carolAsksForBob();
        // This is the stored object itself, so the status the server changes later is read from it
        // directly.
        JSONObject request = app.server.store.authRequests.get(0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // up a while, as a device is: the socket's 3 s throttle lets the listeners on
        AuthorizationRequestActivtity screen = openRequests(AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123")));
        RecyclerView rows = filled(screen, R.id.rcvList);
        View search = screen.findViewById(R.id.search);   // the received tab's search: shown by Search, hidden by Close
        assertFalse(search.isShown());
        screen.findViewById(R.id.fabsearchChat).performClick();
        assertTrue(search.isShown());
        screen.findViewById(R.id.fabsearchClose).performClick();
        assertFalse(search.isShown());
        rows.getChildAt(0).findViewById(R.id.tvAccept).performClick();
        // Status 2 is the state before any answer; the loop waits up to 50 rounds for it to
        // change, and the assertion then requires 1.
        for (int i = 0; i < 50 && request.getInt("status") == 2; i++) AppDriver.settle(100);
        assertEquals(1, request.getInt("status"));
        View status = rows.getChildAt(0).findViewById(R.id.tvStatus); // the server's update reaches the admin's list
        // Visibility is polled because the update reaches the list only after the server's change.
        AppDriver.waitFor(() -> status.getVisibility() != View.VISIBLE);
    }

    @Test
    public void sentTabDropsARequestTheOtherSideRevokes() throws Exception {
        carolAsksForBob();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // up a while, as a device is: the socket's 3 s throttle lets the listeners on
        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("carol@stub.works", "carol123"));
        // Waits up to 100 rounds for the app's socket to connect before the requests screen opens,
        // so that the revoke sent later can reach the open list.
        io.socket.client.Socket socket = ((AppSocket) RuntimeEnvironment.getApplication()).getSocket("3", 3, new Handler(Looper.getMainLooper()));
        for (int i = 0; i < 100 && !socket.connected(); i++) AppDriver.settle(100);
        AuthorizationRequestActivtity screen = openRequests(home);
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        // The sent tab's list sits in the fragment at index 1, and that fragment's own view is
        // searched for the list.
        RecyclerView rows = filled(screen.getSupportFragmentManager().getFragments().get(1).requireView().findViewById(R.id.rcvList));
        assertEquals(1, rows.getAdapter().getItemCount()); // pending

        String alice = AppDriver.login(app.server, "alice@stub.works", "alice123").getString("access_token"); // the admin of Bob's unit
        assertTrue(AppDriver.post(app.server, "/tm-api/messenger/revoke-user-request-authorization",
                "Authorization=" + alice + "&id=" + app.server.store.authRequests.get(0).getInt("id")).getBoolean("success"));
        // Polls up to 50 rounds until the revoke empties the sent list.
        for (int i = 0; i < 50 && rows.getAdapter().getItemCount() > 0; i++) AppDriver.settle(100);
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    @Test
    public void detailsShowTheUsersEmployeeId() throws Exception {
        app.stop();
        JSONObject seed = AppDriver.seed();
        seed.getJSONArray("users").getJSONObject(1).put("emp_id", "E-1002"); // Bob's employee ID
        app = new AppDriver(seed);
        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("carol@stub.works", "carol123"));
        GlobalUsersActivity global = AppDriver.start(GlobalUsersActivity.class, AppDriver.choose(home, R.string.Global_Users));
        AppDriver.settle(1000); // the units arrive
        ((EditText) global.findViewById(R.id.etSearch)).setText("bob");
        global.findViewById(R.id.btnApply).performClick();
        GlobalUserListActivity list = AppDriver.start(GlobalUserListActivity.class, AppDriver.nextScreen());
        filled(list, R.id.rcvGlobalUsers).getChildAt(0).performClick();
        GlobalUserDetailsActivity details = AppDriver.start(GlobalUserDetailsActivity.class, AppDriver.nextScreen());
        // With emp_id seeded, the details show it where the first test shows "N/A" for Bob.
        assertEquals("E-1002", ((android.widget.TextView) details.findViewById(R.id.tvEmpId)).getText().toString());
    }
}
