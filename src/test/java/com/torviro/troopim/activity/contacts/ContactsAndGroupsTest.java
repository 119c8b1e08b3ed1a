package com.torviro.troopim.activity.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.contacts.model.MobileContact;
import com.torviro.troopim.activity.Forkout.ForkoutActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.AdvancedSearchActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.contacts.adapter.ContactsAdapter;
import com.torviro.troopim.activity.group.CreateGroupActivity;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * Contacts, groups, forkout and search filter against the stub server, logged in as Alice (1), with Bob (2) and Carol (3)
 * as contacts who each wrote once.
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
        AppSocket.unitID = 1;
        ConversationTable table = ConversationTable.getInstance(app);
        table.truncateDataBase();
        String[] names = {"Alice", "Bob", "Carol"};
        for (int i = 0; i < names.length; i++) {
            ContentValues user = new ContentValues();
            user.put("user_id", String.valueOf(i + 1));
            user.put("name", names[i]);
            user.put("user_status", 1);
            user.put("unit_id", 1);
            user.put("is_self_profile", i == 0 ? 1 : 0);
            table.insert("user", user);
            if (i > 0) {
                table.addOrUpdateMessage(new JSONObject().put("message_id", "5" + i).put("sender_id", String.valueOf(i + 1)).put("receiver_id", "1")
                        .put("message", "hi").put("message_type", 0).put("is_group", 0).put("status", 1).put("created_at", "2026-01-01 10:00:00"), true, false, false, true, true, true, true);
            }
        }
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return true;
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

    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void contactIsFoundAndOpensItsChat() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabContacts).performClick();
        RecyclerView list = main.findViewById(R.id.contactList);
        int carol = 0;
        while (!shows(row(list, carol), "Carol")) carol++;
        row(list, carol).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("3", chat.getStringExtra("receiver_id"));
        assertEquals(1, chat.getIntExtra("entityType", 0));
    }

    @Test
    public void messageIsForkedOutToSeveralContacts() throws Exception {
        Intent intent = new Intent(app, ForkoutActivity.class).putExtra("receiver_id", "2").putExtra("entity_type", 1)
                .putExtra("message_type", 0).putExtra("message", "Meet at 5");
        ActivityController<ForkoutActivity> controller = Robolectric.buildActivity(ForkoutActivity.class, intent);
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, MainActivity.class));
        ForkoutActivity forkout = controller.setup().get();
        for (int i = 0; i < 50 && ((RecyclerView) forkout.findViewById(R.id.contactsList)).getAdapter() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        RecyclerView list = forkout.findViewById(R.id.contactsList);
        ContactsAdapter adapter = (ContactsAdapter) list.getAdapter();
        adapter.search("carol");
        row(list, 0).performClick();
        ShadowLooper.idleMainLooper();
        forkout.findViewById(R.id.actionNext).performClick();

        Intent result = shadowOf(forkout).getResultIntent();
        assertEquals("Meet at 5", result.getStringExtra("message"));
        ArrayList<Contact> to = result.getParcelableArrayListExtra("com_torviro_troopim_action_data");
        assertEquals(2, to.size());
        assertEquals("2", to.get(0).getUserId());
        assertEquals("3", to.get(1).getUserId());
    }

    @Test
    public void searchFilterKeepsThePickedMember() {
        Intent intent = new Intent(app, AdvancedSearchActivity.class).putExtra("entity_type", 1).putExtra("sender_id", "1")
                .putExtra("receiver_id", "2").putExtra("searchKey", "hi");
        AdvancedSearchActivity search = Robolectric.buildActivity(AdvancedSearchActivity.class, intent).setup().get();
        RecyclerView list = search.findViewById(R.id.contactsList);
        int bob = 0;
        while (!shows(row(list, bob), "Bob")) bob++;
        row(list, bob).performClick();
        search.findViewById(R.id.actionApply).performClick();
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("2,", result.getStringExtra("selectedUserIds"));
        assertEquals("hi", result.getStringExtra("searchKey"));
        assertTrue(result.getBooleanExtra("apply", false));
    }

    /** The device's address book as Robolectric hosts it: one person with one number. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.HAS_PHONE_NUMBER, Phone.PHOTO_THUMBNAIL_URI});
            cursor.addRow(new Object[]{7, 7, "Dave Doe", "+1 (555) 123-4567", 1, null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void phoneContactIsSharedIntoAChatAndPicked() throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/x-vcard").setClass(app, SelectContactToShareActivity.class)
                .putExtra("contactId", "7").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.android.contacts/contacts/7"));
        SelectContactToShareActivity activity = Robolectric.buildActivity(SelectContactToShareActivity.class, share).setup().get();
        RecyclerView list = activity.findViewById(R.id.contactsList);
        for (int i = 0; i < 50 && list.getAdapter() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        int bob = 0;
        while (!shows(row(list, bob), "Bob")) bob++;
        row(list, bob).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("2", chat.getStringExtra("user_id"));
        assertEquals("Dave Doe", chat.getStringExtra("contact_name"));
        assertEquals("+1 (555) 123-4567", chat.getStringExtra("contact_phone"));

        ActivityController<PickMobileContactActivity> controller = Robolectric.buildActivity(PickMobileContactActivity.class,
                new Intent(app, PickMobileContactActivity.class).putExtra("receiver_id", "2").putExtra("entity_type", 1));
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, MainActivity.class));
        PickMobileContactActivity pick = controller.setup().get();
        RecyclerView phones = pick.findViewById(R.id.list);
        row(phones, 0).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        pick.findViewById(R.id.actionNext).performClick();
        ArrayList<MobileContact> picked = shadowOf(pick).getResultIntent().getParcelableArrayListExtra("com_torviro_troopimcontacts");
        assertEquals(1, picked.size());
        assertEquals("+15551234567", picked.get(0).getPhone());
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
