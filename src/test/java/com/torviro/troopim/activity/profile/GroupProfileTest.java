package com.torviro.troopim.activity.profile;

import static org.junit.Assert.assertEquals;
import static com.torviro.troopim.activity.login.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import io.socket.client.IO;
import io.socket.client.Socket;
import stubserver.StubServer;

/**
 * Alice opens the group "Team" she shares with Bob. As its admin she makes Bob an admin through the
 * server, which tells Bob, and renames the group (not to the name it has); as a plain member she is
 * offered no admin action on Bob.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupProfileTest {
    StubServer server;
    Socket bob;
    JSONObject alice;
    final AtomicReference<JSONObject> bobTold = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0);
        Context context = RuntimeEnvironment.getApplication();
        alice = login("alice@stub.works", "alice123");
        context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE).edit()
                .putBoolean("loginStatus", true).putString("user_id", "1").putString("device_id", "d").putString("uuid_number", "u")
                .putString("multidency_token", alice.getJSONObject("user").getString("api_key"))
                .putString("access_token", alice.getString("access_token")).commit();
        AppSocket.LOCAL_CONFIG_PATH = server.url();
        AppSocket.loginUserID = "1";
        for (String[] u : new String[][]{{"1", "Alice"}, {"2", "Bob"}}) {
            ContentValues row = new ContentValues();
            row.put("user_id", u[0]);
            row.put("name", u[1]);
            row.put("user_status", 1);
            UsersTable.getInstance(context).addUser(row);
        }
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        options.query = "token=" + login("bob@stub.works", "bob123").getJSONObject("user").getString("api_key") + "&platform=3";
        bob = IO.socket(server.url(), options);
        bob.on("group_updated", args -> bobTold.set((JSONObject) args[0]));
        bob.connect();
        waitFor(bob::connected);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
    }

    @After
    public void tearDown() throws Exception {
        bob.close();
        AppSocket.mSocket.close();
        AppSocket.mSocket = null;
        server.stop();
    }

    @Test
    public void adminMakesBobAdminAndBobIsTold() throws Exception {
        Dialog sheet = bobsOptions(openTeam(1));
        sheet.findViewById(R.id.makeAsAdmin).performClick();
        waitFor(() -> bobTold.get() != null);
        JSONArray members = bobTold.get().getJSONArray("group_members");
        for (int i = 0; i < members.length(); i++) {
            assertEquals(1, members.getJSONObject(i).getInt("member_role"));
        }
    }

    @Test
    public void adminRenamesTheGroupButNotToItsOwnName() throws Exception {
        GroupprofileActivity profile = openTeam(1);
        rename(profile, "Team");
        Thread.sleep(500);
        assertEquals(null, bobTold.get());
        rename(profile, "Crew");
        waitFor(() -> bobTold.get() != null);
        assertEquals("Crew", bobTold.get().getString("group_name"));
    }

    static void rename(GroupprofileActivity profile, String name) {
        profile.findViewById(R.id.edit_group_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newGroupName)).setText(name);
        dialog.findViewById(R.id.done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void memberIsOfferedNoAdminAction() throws Exception {
        Dialog sheet = bobsOptions(openTeam(2));
        assertEquals(View.GONE, sheet.findViewById(R.id.makeAsAdmin).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.removeFromGroup).getVisibility());
    }

    /** The group as the server made it, stored as the app keeps it, with Alice in the given role. */
    GroupprofileActivity openTeam(int aliceRole) throws Exception {
        JSONObject group = post("/app/create-group-new", "group_name=Team&group_members=" + URLEncoder.encode("[\"2\"]", "UTF-8"), alice)
                .getJSONObject("group_data");
        Context context = RuntimeEnvironment.getApplication();
        ContentValues g = new ContentValues();
        g.put("group_id", group.getString("group_id"));
        g.put("group_name", "Team");
        GroupsTable.getInstance(context).addOrUpdateGroup(g);
        ConversationTable.getInstance(context).addOrupdateGroupMembers(new JSONArray()
                .put(new JSONObject().put("user_id", "1").put("user_role", aliceRole).put("user_status", 1))
                .put(new JSONObject().put("user_id", "2").put("user_role", 2).put("user_status", 1)), group);
        return Robolectric.buildActivity(GroupprofileActivity.class, new Intent().putExtra("group_id", group.getString("group_id"))).setup().get();
    }

    /** Taps Bob in the members tab; the options sheet for him opens. */
    static Dialog bobsOptions(GroupprofileActivity profile) {
        ((ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = profile.findViewById(R.id.groupMemebers);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    JSONObject post(String path, String body, JSONObject who) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (who != null) c.setRequestProperty("Authorization", "Bearer " + who.getString("access_token"));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes());
        }
        return new JSONObject(new Scanner(c.getInputStream()).useDelimiter("\\A").next());
    }

    JSONObject login(String email, String password) throws Exception {
        return post("/tm-api/user/login", "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password, null);
    }

}
