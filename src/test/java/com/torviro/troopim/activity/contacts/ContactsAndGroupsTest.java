package com.torviro.troopim.activity.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.group.CreateGroupActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * Contacts and groups against the stub server, logged in as Alice (1) with Bob (2) and Carol (3) as contacts.
 */
@RunWith(RobolectricTestRunner.class)

public class ContactsAndGroupsTest {

    private StubServer server;
    private Application app;

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer(0);
        AppSocket.context = app;
        AppSocket.LOCAL_CONFIG_PATH = server.url();
        AppSocket.loginUserID = "1";
        JSONObject login = ApiHelper.getInstance().requestServer(app, new JSONObject().put("email", "alice@stub.works").put("password", "alice123"), Api.LoginApi());
        app.getSharedPreferences("com.torviro.troopim_SP", 0).edit().putBoolean("loginStatus", true)
                .putString("access_token", login.getString("access_token")).putString("user_id", "1").commit();
        JSONObject contacts = ApiHelper.getInstance().requestServer(app, new JSONObject().put("user_id", "1"), Api.ApiGetSocketContacts());
        UsersTable.getInstance(app).addUsers(contacts.getJSONArray("data"));
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private Contact contact(String id, String name) {
        Contact c = new Contact();
        c.setUserId(id);
        c.setName(name);
        c.setEntityType(1);
        c.setSelected(true);
        return c;
    }

    @Test
    public void groupIsCreatedOnTheServerForItsMembers() throws Exception {
        ArrayList<Contact> members = new ArrayList<>();
        members.add(contact("2", "Bob"));
        members.add(contact("3", "Carol"));
        Intent intent = new Intent(app, CreateGroupActivity.class).putParcelableArrayListExtra("com_torviro_troopim_action_data", members);
        CreateGroupActivity activity = Robolectric.buildActivity(CreateGroupActivity.class, intent).setup().get();

        activity.findViewById(R.id.actionNext).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shows(activity.getWindow().getDecorView(), app.getString(R.string.Please_enter_group_name)));
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        ((TextView) activity.findViewById(R.id.groupName)).setText("Ops team");
        activity.findViewById(R.id.actionNext).performClick();
        Intent chat = null;
        for (int i = 0; i < 50 && chat == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            chat = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(2, chat.getIntExtra("entityType", 0));
        JSONObject group = ApiHelper.getInstance().requestServer(app, new JSONObject().put("group_id", chat.getStringExtra("receiver_id")), Api.ApiGetGroupData())
                .getJSONObject("group_data");
        assertEquals("Ops team", group.getString("group_name"));
        assertEquals(3, group.getJSONArray("members").length());
    }
}
