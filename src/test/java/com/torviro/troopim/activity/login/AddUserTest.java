/*
 * Robolectric tests that drive the add-user screen against a fresh stub server, checking the
 * toasts and lists the screen shows and, where it matters, the users the server stored. Each test
 * builds an AppDriver, which starts the server and points the app at it. It then logs in through
 * the real login flow and starts each screen from the intent the app itself sent. Because replies
 * arrive off the main thread, the tests repeatedly run the main looper through AppDriver.settle or
 * waitFor until the expected state shows, and @After stops the server.
 */
package com.torviro.troopim.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.signup.AddUserActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * The company admin adds a user on the add-user screen and the server takes it; the admin
 * approves one user suggested by a member and rejects another; an unverified account has its
 * verification mail sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class AddUserTest {
    /**
     * Set by each test before it drives the app; JUnit builds a new instance per test, so the
     * driver and its server never carry over between tests.
     */
    private AppDriver app;

    @After
    public void stop() throws Exception {
        // Shuts down this test's stub server; every AppDriver starts its own server on a free
        // port.
        app.stop();
    }

    @Test
    public void adminAddsAUser() throws Exception {
        app = new AppDriver();
        // loginAndRestore goes from the splash screen through login and the restore screen, and
        // returns the intent for the home screen.
        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        // choose taps the home menu entry with this title and fails the test if no screen opens.
        AddUserActivity addUser = AppDriver.start(AddUserActivity.class, AppDriver.choose(home, R.string.add_users));
        // Only the first laid-out row is filled, so the batch sent holds a single user.
        View row = ((RecyclerView) addUser.findViewById(R.id.dynamic_views_recyclerview)).getChildAt(0);
        ((EditText) row.findViewById(R.id.et_user_name)).setText("Dave");
        ((EditText) row.findViewById(R.id.et_email)).setText("dave@stub.works");
        addUser.findViewById(R.id.tv_add_button).performClick();
        // Polls for up to 10 s (100 rounds of 100 ms of looper time) and stops as soon as the
        // expected toast appears.
        for (int i = 0; i < 100 && !"Users added".equals(ShadowToast.getTextOfLatestToast()); i++) AppDriver.settle(100);
        assertEquals("Users added", ShadowToast.getTextOfLatestToast()); // the server's reply
    }

    @Test
    public void aBatchWithAKnownUserAddsNoneOfIt() throws Exception {
        app = new AppDriver();
        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        AddUserActivity addUser = AppDriver.start(AddUserActivity.class, AppDriver.choose(home, R.string.add_users));
        // Adds one more input row so the batch can carry two users.
        addUser.findViewById(R.id.tv_add_more).performClick();
        RecyclerView rows = addUser.findViewById(R.id.dynamic_views_recyclerview);
        // Waits up to 5 s for at least two row views to be laid out before they are filled in.
        for (int i = 0; i < 50 && rows.getChildCount() < 2; i++) AppDriver.settle(100);
        // Bob is already in the seed data, so the second entry clashes while Dave is new.
        String[][] users = {{"Dave", "dave@stub.works"}, {"Bob", "bob@stub.works"}};
        for (int i = 0; i < 2; i++) {
            ((EditText) rows.getChildAt(i).findViewById(R.id.et_user_name)).setText(users[i][0]);
            ((EditText) rows.getChildAt(i).findViewById(R.id.et_email)).setText(users[i][1]);
        }
        // The server's user count, read straight from its store, before the send; it must not
        // change.
        int before = app.server.store.users.size();
        addUser.findViewById(R.id.tv_add_button).performClick();
        // Waits for any toast at all, since the exact text is what the assertion checks.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) AppDriver.settle(100);
        assertEquals("bob@stub.works is already a user", ShadowToast.getTextOfLatestToast()); // the server's answer
        assertEquals(before, app.server.store.users.size()); // Dave is not added beside the known Bob
    }

    @Test
    public void adminApprovesOneSuggestionAndRejectsTheOther() throws Exception {
        app = new AppDriver();
        // The suggestion is posted over a raw connection, as a member's own app would send it,
        // outside the admin's session.
        HttpURLConnection suggest = (HttpURLConnection) new URL(app.server.url() + "/tm-api/company/save-suggested-users").openConnection();
        String bob = AppDriver.login(app.server, "bob@stub.works", "bob123").getString("access_token"); // Bob, a member, suggests two users
        suggest.setDoOutput(true);
        // The token travels as a form field, and the users go as a URL-encoded JSON array in one
        // request.
        suggest.getOutputStream().write(("Authorization=" + bob + "&users=" + URLEncoder.encode("[{\"name\":\"Dave\",\"email\":\"dave@stub.works\"},"
                + "{\"name\":\"Erin\",\"email\":\"erin@stub.works\"}]", "UTF-8")).getBytes());
        // getResponseCode sends the request and blocks until the server answers.
        assertEquals(200, suggest.getResponseCode());

        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        AddUserActivity addUser = AppDriver.start(AddUserActivity.class, AppDriver.choose(home, R.string.add_users));
        addUser.findViewById(R.id.suggest_user_tab).performClick(); // the suggestions tab
        RecyclerView list = addUser.findViewById(R.id.suggested_list);
        // Waits until both suggestions are on screen before acting on the first row.
        for (int i = 0; i < 100 && list.getChildCount() < 2; i++) AppDriver.settle(100);
        list.getChildAt(0).findViewById(R.id.accept_user).performClick();
        // Waits for the accepted row to leave the list; once it has, position 0 holds the
        // remaining suggestion that the next line rejects.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() > 1; i++) AppDriver.settle(100);
        list.getChildAt(0).findViewById(R.id.reject_user).performClick();
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() > 0; i++) AppDriver.settle(100);
        assertEquals(0, list.getAdapter().getItemCount());
        Set<String> users = new HashSet<>();
        // Collects the stored emails to confirm that the approve and reject calls reached the
        // server.
        for (JSONObject u : app.server.store.users.values()) users.add(u.optString("email"));
        assertTrue(users.contains("dave@stub.works"));
        assertFalse(users.contains("erin@stub.works"));
    }

    @Test
    public void unverifiedAccountHasItsMailSentAgain() throws Exception {
        JSONObject seed = AppDriver.seed();
        // Index 2 of the seed users is Carol; the flag value is the one the line's comment gives
        // for an unverified account.
        seed.getJSONArray("users").getJSONObject(2).put("is_account_verified", 2); // Carol has not verified her account yet
        // The seed is written to a temporary file, and the server reads it only while it starts.
        app = new AppDriver(seed);
        // Login without the restore step; for this account the app's next screen is the add-user
        // screen, started here from that intent.
        Intent next = app.login(app.openLogin(), "carol@stub.works", "carol123");
        AddUserActivity addUser = AppDriver.start(AddUserActivity.class, next);
        addUser.findViewById(R.id.resend_view).performClick();
        for (int i = 0; i < 100 && !"Verification mail sent".equals(ShadowToast.getTextOfLatestToast()); i++) AppDriver.settle(100);
        assertEquals("Verification mail sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminPullsTheSuggestionsAgainWhileTheServerIsSlow() throws Exception {
        app = new AppDriver();
        String bob = AppDriver.login(app.server, "bob@stub.works", "bob123").getString("access_token"); // Bob, a member, suggests Dave
        // Dave is stored before the admin opens the list, so the first load shows one row.
        AppDriver.post(app.server, "/tm-api/company/save-suggested-users", "Authorization=" + bob + "&users=" + URLEncoder.encode("[{\"name\":\"Dave\",\"email\":\"dave@stub.works\"}]", "UTF-8"));
        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        AddUserActivity addUser = AppDriver.start(AddUserActivity.class, AppDriver.choose(home, R.string.add_users));
        addUser.findViewById(R.id.suggest_user_tab).performClick();
        RecyclerView list = addUser.findViewById(R.id.suggested_list);
        AppDriver.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Erin is added after the list has loaded, so only a refresh can show her.
        AppDriver.post(app.server, "/tm-api/company/save-suggested-users", "Authorization=" + bob + "&users=" + URLEncoder.encode("[{\"name\":\"Erin\",\"email\":\"erin@stub.works\"}]", "UTF-8"));
        // Reads the private field of the server's store by reflection, so the helper thread can
        // lock that object.
        Field suggestions = app.server.store.getClass().getDeclaredField("suggestions"); // the server takes 3 s to answer the list
        suggestions.setAccessible(true);
        Object held = suggestions.get(app.server.store);
        // The latch makes sure the thread already holds the lock before the refresh is pulled.
        CountDownLatch holding = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (held) {
                holding.countDown();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }
            }
        }).start();
        // From here the lock stays held for 3 s.
        holding.await();
        long pulled = System.currentTimeMillis();
        addUser.onRefresh(); // the admin pulls the list down: the swipe layout calls its listener
        AppDriver.settle(500);
        // With 500 ms of looper time run, an elapsed time under 2.5 s shows that onRefresh did not
        // block the main thread for the 3 s hold.
        assertTrue("the screen waited for the server", System.currentTimeMillis() - pulled < 2500);
        // Once the hold ends, the reply must carry both suggestions.
        AppDriver.waitFor(() -> list.getAdapter().getItemCount() == 2); // Dave and Erin
    }

    @Test
    public void resendWhileOfflineLeavesTheScreenFree() throws Exception {
        JSONObject seed = AppDriver.seed();
        seed.getJSONArray("users").getJSONObject(2).put("is_account_verified", 2); // Carol has not verified her account yet
        app = new AppDriver(seed);
        AddUserActivity addUser = AppDriver.start(AddUserActivity.class, app.login(app.openLogin(), "carol@stub.works", "carol123"));
        // Clearing the active network makes the device report that it is offline.
        shadowOf((ConnectivityManager) addUser.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null); // the phone goes offline
        addUser.findViewById(R.id.resend_view).performClick();
        // The expected toast text comes from the app's own resources, not a literal.
        String offline = addUser.getString(R.string.Check_network_connection);
        for (int i = 0; i < 100 && !offline.equals(ShadowToast.getTextOfLatestToast()); i++) AppDriver.settle(100);
        assertEquals(offline, ShadowToast.getTextOfLatestToast());
        AppDriver.settle(200);
        // After the offline toast and 200 ms more, the latest dialog must be closed, so the screen
        // is not left behind a progress dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no progress left over the screen
    }

    @Test
    public void adminClosesAMiddleRowAndTheNextOneKeepsItsUser() throws Exception {
        app = new AppDriver();
        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        AddUserActivity addUser = AppDriver.start(AddUserActivity.class, AppDriver.choose(home, R.string.add_users));
        addUser.findViewById(R.id.tv_add_more).performClick(); // a third row beside the two it opens with
        RecyclerView rows = addUser.findViewById(R.id.dynamic_views_recyclerview);
        // The screen opens with two rows, so one click should give three.
        AppDriver.waitFor(() -> rows.getAdapter().getItemCount() == 3);
        // Laying the list out at 1080x1920 binds a view holder for each position; without it,
        // findViewHolderForAdapterPosition can return null.
        rows.layout(0, 0, 1080, 1920);
        String[][] users = {{"Dave", "dave@stub.works"}, {"Erin", "erin@stub.works"}, {"Frank", "frank@stub.works"}};
        for (int i = 0; i < 3; i++) {
            ((EditText) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.et_user_name)).setText(users[i][0]);
            ((EditText) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.et_email)).setText(users[i][1]);
        }
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.close_view).performClick(); // Erin's row goes
        AppDriver.settle(500);
        // Lays out again after the removal, so that positions map to the rows that remain.
        rows.layout(0, 0, 1080, 1920);
        // The typed text must follow its user: Frank, once at position 2, now sits at position 1,
        // not Erin's old text.
        assertEquals("Frank", ((EditText) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.et_user_name)).getText().toString());
        addUser.findViewById(R.id.tv_add_button).performClick();
        for (int i = 0; i < 100 && !"Users added".equals(ShadowToast.getTextOfLatestToast()); i++) AppDriver.settle(100);
        Set<String> added = new HashSet<>();
        for (JSONObject u : app.server.store.users.values()) added.add(u.optString("email"));
        // Only the two remaining rows are sent: Dave and Frank are stored, and the closed Erin is
        // not.
        assertTrue(added.contains("dave@stub.works") && added.contains("frank@stub.works"));
        assertFalse(added.contains("erin@stub.works"));
    }

    @Test
    public void theRowsShownStillScrollWhileAPulledEmptyListIsRead() throws Exception {
        app = new AppDriver();
        String bob = AppDriver.login(app.server, "bob@stub.works", "bob123").getString("access_token"); // Bob suggests more users than the list shows
        JSONArray many = new JSONArray();
        // Thirty suggestions, more than fit on screen, so the list has room to scroll.
        for (int i = 0; i < 30; i++) many.put(new JSONObject().put("name", "User " + i).put("email", "user" + i + "@stub.works"));
        AppDriver.post(app.server, "/tm-api/company/save-suggested-users", "Authorization=" + bob + "&users=" + URLEncoder.encode(many.toString(), "UTF-8"));
        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        AddUserActivity addUser = AppDriver.start(AddUserActivity.class, AppDriver.choose(home, R.string.add_users));
        addUser.findViewById(R.id.suggest_user_tab).performClick();
        RecyclerView list = addUser.findViewById(R.id.suggested_list);
        // Waits only until some rows are shown, not until the whole list is bound.
        for (int i = 0; i < 100 && list.getChildCount() < 2; i++) AppDriver.settle(100);
        String alice = AppDriver.login(app.server, "alice@stub.works", "alice123").getString("access_token"); // Alice rejects them all on another device
        // Reads the pending suggestions through the API with Alice's second token, as another
        // device would.
        JSONArray pending = AppDriver.post(app.server, "/tm-api/company/get-suggested-users", "Authorization=" + alice).getJSONArray("user_suggestions");
        for (int i = 0; i < pending.length(); i++) {
            // Each pending suggestion is posted with status=0, which per the test's comment
            // rejects it, leaving the server with none.
            AppDriver.post(app.server, "/tm-api/company/approve-suggested-user", "Authorization=" + alice + "&suggest_user_id=" + pending.getJSONObject(i).getString("id") + "&status=0");
        }
        addUser.onRefresh(); // she pulls the list here
        // Sleeps without running the looper, so the empty reply arrives while its main-thread work
        // is still queued.
        Thread.sleep(2000); // the empty reply is read while the screen has not run yet
        // Scrolling the stale rows in that gap must not fail before the list empties.
        list.scrollBy(0, 1000); // and scrolls the rows it still shows
        AppDriver.waitFor(() -> list.getAdapter().getItemCount() == 0);
    }
}
