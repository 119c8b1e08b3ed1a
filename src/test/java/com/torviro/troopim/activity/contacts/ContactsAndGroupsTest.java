/*
 * Robolectric tests that log Alice in against a stub server and drive the contacts tab, the chat's
 * advanced search filter, phone-contact sharing and forkout, and group creation by clicks and
 * taps, then check the intents, activity results, toasts and the messages other users' sockets
 * receive. Before each test, start() seeds the server, adding Carol to unit 1, and builds the
 * driver. After each test, stop() closes every socket the test opened and stops the driver. Rows
 * are found by laying a RecyclerView out at a fixed size and searching each row's text. The
 * PhoneBook provider supplies the address book that the share, pick and forkout flows read.
 */
package com.torviro.troopim.activity.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.Forkout.ForkoutActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.AdvancedSearchActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.group.CreateGroupActivity;
import com.torviro.troopim.activity.group.CreateGroupPicContactsActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.activity.profile.CropingActivty;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Socket;

/**
 * Contacts, groups, forkout and search filter against the stub server: Alice logs in on the login
 * screen and the app takes her contacts Bob (2) and Carol (3), of her unit, from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsAndGroupsTest {

    /**
     * Built fresh in start() from the modified seed; its server is what every socket here connects
     * to, and stop() shuts it down.
     */
    private AppDriver driver;
    /**
     * Set only by logIn(); bobsChat() and makeGroup() read it, so they need a login first.
     */
    private MainActivity home;
    /**
     * Sockets opened by receives() and logInAfterBobAndCarolWrote(); stop() closes each one so no
     * connection outlives its test.
     */
    private final List<Socket> writers = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // The seed has to be changed before it reaches the AppDriver constructor; users index 2 is
        // the third seeded user.
        JSONObject seed = AppDriver.seed();
        seed.getJSONArray("users").getJSONObject(2).put("unit_id", 1); // Carol works in Alice's and Bob's unit here
        driver = new AppDriver(seed);
    }

    /**
     * loginAndRestore yields the intent that opens the home screen, and AppDriver.start runs that
     * screen.
     */
    private void logIn() throws Exception {
        home = AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
    }

    @After
    public void stop() throws Exception {
        // Sockets are closed before the server stops.
        for (Socket writer : writers) writer.close();
        driver.stop();
    }

    /**
     * Depth-first search for a TextView whose trimmed text equals the given text exactly, so "Bob"
     * matches "  Bob " but not "Bob Smith". A leaf that is not a ViewGroup fails the loop test at
     * once.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Measures and lays the list out at 1080x1920 px so it binds view holders without a window.
     * findViewHolderForAdapterPosition gives null for a position that was not laid out, so reading
     * itemView then throws NullPointerException. A scan loop that runs past the last row therefore
     * fails instead of looping forever.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Bob and Carol each wrote Alice once from their apps before she logs in; her home lists both conversations. */
    private void logInAfterBobAndCarolWrote() throws Exception {
        // Each entry is email, password and user id. Bob (2) and Carol (3) each send "hi" to Alice
        // (1) with a distinct android_dev_msg_id, "hi2" and "hi3".
        for (String[] who : new String[][]{{"bob@stub.works", "bob123", "2"}, {"carol@stub.works", "carol123", "3"}}) {
            Socket writer = CallsTest.connect(driver.server, who[0], who[1]);
            writer.emit("send_message", new JSONObject().put("sender_id", who[2]).put("receiver_id", "1").put("message", "hi").put("message_type", 0)
                    .put("entity", 1).put("is_group", 0).put("message_id", "0").put("android_dev_msg_id", "hi" + who[2]));
            writers.add(writer);
        }
        // A half-second pause so both sends can reach the stub server before Alice's login
        // restores her conversations.
        Thread.sleep(500);
        logIn();
        RecyclerView recent = home.findViewById(R.id.recentList);
        // Exactly two recent conversations, one for each writer.
        AppDriver.waitFor(() -> recent.getAdapter().getItemCount() == 2);
    }

    @Test
    public void contactIsFoundAndOpensItsChat() throws Exception {
        logIn();
        MainActivity main = home;
        main.findViewById(R.id.tabContacts).performClick();
        RecyclerView list = main.findViewById(R.id.contactList);
        // Climbs row by row until a row shows "Carol".
        int carol = 0;
        while (!shows(row(list, carol), "Carol")) carol++;
        row(list, carol).performClick();
        // Takes the intent that the row click started, without launching it.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Carol's user id. entityType 1 marks a one-to-one chat here; the group chat's intent in
        // another test carries 2.
        assertEquals("3", chat.getStringExtra("receiver_id"));
        assertEquals(1, chat.getIntExtra("entityType", 0));
    }

    @Test
    public void searchFilterKeepsThePickedMember() throws Exception {
        AdvancedSearchActivity search = advancedSearchInBobsChat();
        // Each pair is a field id and a day of January 2024: From gets the 5th, To gets the 9th.
        for (int[] date : new int[][]{{R.id.from_date_tv, 5}, {R.id.to_date_tv, 9}}) {
            View field = search.findViewById(date[0]);
            AppDriver.wholeInWindow(field);
            AppDriver.tap(field); // a finger on From, then To: each opens its date picker
            Dialog picker = ShadowDialog.getLatestDialog();
            assertTrue("a date picker, not " + picker, picker instanceof DatePickerDialog);
            ((DatePickerDialog) picker).updateDate(2024, 0, date[1]);
            ((DatePickerDialog) picker).getButton(Dialog.BUTTON_POSITIVE).performClick();
            AppDriver.settle(100); // the dialog's OK reaches the screen through the main looper
        }
        RecyclerView list = search.findViewById(R.id.contactsList);
        AppDriver.searchesAndCloses(search.findViewById(R.id.searchContact), search.findViewById(R.id.tv_search_cancel), list, "bob");
        int bob = 0;
        while (!shows(row(list, bob), "Bob")) bob++;
        row(list, bob).performClick();
        search.findViewById(R.id.actionApply).performClick();
        Intent result = shadowOf(search).getResultIntent();
        // Picked ids are joined with a trailing comma, so Bob alone gives "2,".
        assertEquals("2,", result.getStringExtra("selectedUserIds"));
        // The From date starts its day and the To date below ends its day at 23:59:59. Both
        // expectations go through the same Helper conversion, so they follow whatever zone shift
        // it applies.
        assertEquals(Helper.getInstance().localDateToIndiaDateTime("2024-01-05 00:00:00"), result.getStringExtra("fromDate"));
        assertEquals(Helper.getInstance().localDateToIndiaDateTime("2024-01-09 23:59:59"), result.getStringExtra("toDate"));
        // The search key comes straight through from the intent that opened the screen.
        assertEquals("hi", result.getStringExtra("searchKey"));
        assertTrue(result.getBooleanExtra("apply", false));
    }

    /** Logged in, Alice opens the advanced search of her chat with Bob for "hi". */
    private AdvancedSearchActivity advancedSearchInBobsChat() throws Exception {
        logIn();
        // Entity 1 is a one-to-one chat; the sender is Alice (1) and the receiver is Bob (2).
        Intent intent = new Intent(app, AdvancedSearchActivity.class).putExtra("entity_type", 1).putExtra("sender_id", "1")
                .putExtra("receiver_id", "2").putExtra("searchKey", "hi");
        return Robolectric.buildActivity(AdvancedSearchActivity.class, intent).setup().get();
    }

    /** Alice picks Bob, then herself in a search for "e" (All Members and Myself) that she closes: both stay picked. */
    @Test
    public void searchFilterKeepsMembersPickedInASearch() throws Exception {
        AdvancedSearchActivity search = advancedSearchInBobsChat();
        RecyclerView list = search.findViewById(R.id.contactsList);
        int bob = 0;
        while (!shows(row(list, bob), "Bob")) bob++;
        row(list, bob).performClick();
        ((EditText) search.findViewById(R.id.searchContact)).setText("e");
        AppDriver.settle(100);
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, 1).performClick(); // Myself
        search.findViewById(R.id.tv_search_cancel).performClick();
        search.findViewById(R.id.actionApply).performClick();
        // Alice (1), picked while filtered, and Bob (2), picked before the search, both survive
        // closing the search.
        assertEquals("1,2,", shadowOf(search).getResultIntent().getStringExtra("selectedUserIds"));
    }

    /** The device's address book as Robolectric hosts it: two people with a number each. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Always these six columns, whatever projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.HAS_PHONE_NUMBER, Phone.PHOTO_THUMBNAIL_URI});
            for (Object[] row : new Object[][]{{7, 7, "Dave Doe", "+1 (555) 123-4567", 1, null}, {8, 8, "Erin Roe", "+1 (555) 765-4321", 1, null}}) {
                // With no selection args both rows come back; with args {"7"} only Dave's row
                // matches CONTACT_ID. Only args[0] is compared.
                if (args == null || args[0].equals(String.valueOf(row[1]))) cursor.addRow(row);   // a card's own rows when asked by its id
            }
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

    /** The phone book shares Dave's card; Alice picks Bob on the share screen, the chat it opens sends Dave to him and shows him. */
    @Test
    public void phoneContactIsSharedIntoAChat() throws Exception {
        // Bob's listener connects before Alice logs in, so nothing sent to him is missed.
        BlockingQueue<JSONObject> bobGot = receives("bob@stub.works", "bob123");
        logInAfterBobAndCarolWrote();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // Granted up front, so the share screen reads the address book without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE);
        // Mimics the system sharing contact 7's vCard: the contactId extra and the stream both
        // point at Dave.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/x-vcard").setClass(app, SelectContactToShareActivity.class)
                .putExtra("contactId", "7").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.android.contacts/contacts/7"));
        SelectContactToShareActivity activity = Robolectric.buildActivity(SelectContactToShareActivity.class, share).setup().get();
        RecyclerView list = activity.findViewById(R.id.contactsList);
        // Polls up to 50 times at 100 ms, about 5 s, idling the main looper each round so posted
        // work runs, until the list gets its adapter.
        for (int i = 0; i < 50 && list.getAdapter() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Searching "carol" and then closing the search must bring the full list back, or the Bob
        // scan below would not find him.
        AppDriver.searchesAndCloses(activity.findViewById(R.id.search), activity.findViewById(R.id.iv_search_close), list, "carol");
        int bob = 0;
        while (!shows(row(list, bob), "Bob")) bob++;
        row(list, bob).performClick();
        // The chat is started only once the app's socket is connected, so its send can go out.
        AppDriver.waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        ChatActivity chat = AppDriver.start(ChatActivity.class, shadowOf(activity).getNextStartedActivity());
        JSONObject got = bobGot.poll(10, TimeUnit.SECONDS);
        assertEquals(2, got.getInt("message_type"));
        assertEquals("Dave Doe", new JSONObject(got.getString("message")).getString("contact_name"));
        RecyclerView messages = chat.findViewById(R.id.rcvConversationList);
        // The newest row of Alice's chat shows Dave's card.
        assertEquals("Dave Doe", ((TextView) row(messages, messages.getAdapter().getItemCount() - 1).findViewById(R.id.contactName)).getText().toString());
    }

    /** Alice makes a group from the member picker, as the new-group menu opens it; returns the group chat's intent. */
    public static Intent makeGroup(MainActivity home, String name, String... members) throws Exception {
        // The plain variant skips the search in the picker.
        return makeGroup(home, false, name, members);
    }

    /** The same, with a search in the picker for the first member and its Clear first, when searched. */
    private static Intent makeGroup(MainActivity home, boolean searched, String name, String... members) throws Exception {
        // Opens the picker the way the new-group menu does; AppDriver.nextScreen then yields the
        // intent it started.
        Navigation.getInstance().createGroup(home);
        CreateGroupPicContactsActivity picker = AppDriver.start(CreateGroupPicContactsActivity.class, AppDriver.nextScreen());
        RecyclerView list = picker.findViewById(R.id.contactsList);
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Searches the first member's name and then clears it, so the members are still picked
        // from the full list.
        if (searched) AppDriver.searchesAndCloses(picker.findViewById(R.id.searchContact), picker.findViewById(R.id.clear_the_text), list, members[0]);
        for (String member : members) {
            int at = 0;
            while (!shows(row(list, at), member)) at++;
            row(list, at).performClick();
        }
        // Lets the posted work of the row clicks run before Next reads the picks.
        ShadowLooper.idleMainLooper();
        picker.findViewById(R.id.actionNext).performClick();
        CreateGroupActivity create = AppDriver.start(CreateGroupActivity.class, AppDriver.nextScreen());
        ((TextView) create.findViewById(R.id.groupName)).setText(name);
        create.findViewById(R.id.actionNext).performClick();
        // The screen started after the group is created, which is the group's chat.
        return AppDriver.nextScreen();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device: the legacy graphics give a character 1px
    public void groupIsMadeFromThePickerAndItsMembersHearIt() throws Exception {
        logIn();
        // A separate Bob socket that only listens for group_created; receives() below opens
        // another Bob connection for messages.
        Socket bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        BlockingQueue<JSONObject> bobHears = CallsTest.hears(bob, "group_created");
        BlockingQueue<JSONObject> bobGot = receives("bob@stub.works", "bob123");
        Intent chat = makeGroup(home, true, "Ops team", "Bob");
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(2, chat.getIntExtra("entityType", 0));
        JSONObject heard = bobHears.poll(10, TimeUnit.SECONDS);
        // Closed once the event is heard; the message socket stays open in writers until stop().
        bob.close();
        assertEquals("Ops team", heard.getString("group_name"));
        assertEquals(chat.getStringExtra("receiver_id"), heard.getString("group_id"));
        // Two members: Alice and Bob.
        assertEquals(2, heard.getJSONArray("members").length());
        // in the group's chat (Read receipt shown) on the default 320x470 dp window: the field has room, each button of its row is whole in the window
        ChatActivity group = AppDriver.start(ChatActivity.class, chat);
        AppDriver.waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        EditText field = group.findViewById(R.id.newMessage);
        View send = group.findViewById(R.id.sendMessage);
        // The text field must be wider than the Send button.
        assertTrue(field.getWidth() > send.getWidth());
        for (int id : new int[]{R.id.attachImage, R.id.readReceipt, R.id.attachDocument, R.id.attachContact, R.id.recordAudio, R.id.sendMessage}) {
            View button = group.findViewById(id);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            AppDriver.wholeInWindow(button);
            // The button's left edge and right edge, x plus width, must lie inside the root view.
            // The failure message names the view and its x.
            assertTrue(group.getResources().getResourceEntryName(id) + " at " + at[0], at[0] >= 0 && at[0] + button.getWidth() <= button.getRootView().getWidth());
        }
        field.setText("hello team");
        AppDriver.tap(send);
        assertEquals("hello team", bobGot.poll(10, TimeUnit.SECONDS).getString("message"));
    }

    /** Alice gives the new group a picture, and the server is gone when she creates it: she is told the upload failed. */
    @Test
    public void groupPictureThatFailsToUploadIsReported() throws Exception {
        logIn();
        Navigation.getInstance().createGroup(home);
        CreateGroupPicContactsActivity picker = AppDriver.start(CreateGroupPicContactsActivity.class, AppDriver.nextScreen());
        RecyclerView list = picker.findViewById(R.id.contactsList);
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        int bob = 0;
        while (!shows(row(list, bob), "Bob")) bob++;
        row(list, bob).performClick();
        picker.findViewById(R.id.actionNext).performClick();
        CreateGroupActivity create = AppDriver.start(CreateGroupActivity.class, AppDriver.nextScreen());
        // A 300x150 PNG in the cache directory stands as the picture picked from the gallery.
        File picked = new File(app.getCacheDir(), "team.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        create.findViewById(R.id.groupPic).performClick();
        // The picture dialog's gallery option starts a picker for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.pic_gallary).performClick();
        // That request is answered with the PNG's file uri, which makes the screen start the
        // cropper.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(create).getNextStartedActivityForResult();
        CropingActivty cropping = Robolectric.buildActivity(CropingActivty.class, crop.intent).setup().get();
        cropping.findViewById(R.id.done).performClick();
        // The cropper's Done result goes back to the group screen as the picked picture.
        shadowOf(create).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropping).getResultIntent());
        ((TextView) create.findViewById(R.id.groupName)).setText("Ops team");
        // With the server stopped, the upload that Next starts cannot succeed.
        driver.server.stop();
        create.findViewById(R.id.actionNext).performClick();
        String error = create.getString(R.string.Error_in_uploading_file_Please_try_again);
        AppDriver.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The messages this user's app receives (a plain socket.io client). */
    private BlockingQueue<JSONObject> receives(String email, String password) throws Exception {
        Socket user = CallsTest.connect(driver.server, email, password);
        writers.add(user);
        // Holds up to four messages; ArrayBlockingQueue.add throws IllegalStateException if a
        // fifth arrives before any is polled.
        BlockingQueue<JSONObject> got = new ArrayBlockingQueue<>(4);
        // Each receive_message event carries a JSON array; only its first object is kept.
        user.on("receive_message", a -> got.add(((JSONArray) a[0]).optJSONObject(0)));
        return got;
    }

    /** Alice, logged in, opens Bob's chat from her contacts. */
    private ChatActivity bobsChat() throws Exception {
        home.findViewById(R.id.tabContacts).performClick();
        RecyclerView contacts = home.findViewById(R.id.contactList);
        int at = 0;
        while (!shows(row(contacts, at), "Bob")) at++;
        row(contacts, at).performClick();
        // The contact row's click starts the chat; that intent is launched here as a running
        // activity.
        ChatActivity chat = AppDriver.start(ChatActivity.class, shadowOf(home).getNextStartedActivity());
        AppDriver.waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        return chat;
    }

    /**
     * In this chat Alice taps Contact; the phone book picker asks to read it, and she allows. She
     * picks Dave Doe and sends him to the chat, or with Forkout to Bob, whom the forkout screen
     * picks first, and to the one its search for alsoTo finds (when given).
     */
    public static void sendsDave(ChatActivity chat, boolean forkout, String alsoTo) throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        chat.findViewById(R.id.attachContact).performClick();
        // The Contact button starts the picker for a result. Its intent is kept so the pick's
        // result can be delivered back under it.
        ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(PickMobileContactActivity.class.getName(), asked.intent.getComponent().getClassName());
        ActivityController<PickMobileContactActivity> controller = Robolectric.buildActivity(PickMobileContactActivity.class, asked.intent);
        // The calling activity is set before setup, so the picker's result is addressed to the
        // chat.
        shadowOf(controller.get()).setCallingActivity(chat.getComponentName());
        PickMobileContactActivity pick = controller.setup().get();
        // The picker asks for permission as it opens; the request is answered by hand below with
        // two grants.
        ShadowActivity.PermissionsRequest reading = shadowOf(pick).getLastRequestedPermission();
        EditText search = pick.findViewById(R.id.searchContact);
        // The search field stays hidden until the phone book has been read.
        assertFalse(search.isShown());   // nothing to search before the phone book is read
        shadowOf(chat.getApplication()).grantPermissions(reading.requestedPermissions);
        pick.onRequestPermissionsResult(reading.requestCode, reading.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppDriver.settle(100);
        assertTrue(search.isShown() && search.getHeight() > 0);
        // A name not in the phone book shows the no-results toast.
        search.setText("Zed");
        AppDriver.settle(100);
        assertEquals(pick.getString(R.string.No_results_Found), ShadowToast.getTextOfLatestToast());
        // "dave" leaves only Dave Doe, contact 7.
        search.setText("dave");
        RecyclerView contacts = pick.findViewById(R.id.list);
        assertEquals(1, contacts.getAdapter().getItemCount());
        row(contacts, 0).performClick();   // Dave Doe
        if (forkout) {
            pick.findViewById(R.id.actionForkout).performClick();
            // Forkout starts the forkout screen for a result. It is built as the picker's callee
            // and its result is fed back to the picker by hand.
            ShadowActivity.IntentForResult toWhom = shadowOf(pick).getNextStartedActivityForResult();
            ActivityController<ForkoutActivity> screen = Robolectric.buildActivity(ForkoutActivity.class, toWhom.intent);
            shadowOf(screen.get()).setCallingActivity(pick.getComponentName());
            ForkoutActivity forkoutScreen = screen.setup().get();
            RecyclerView list = forkoutScreen.findViewById(R.id.contactsList);
            AppDriver.waitFor(() -> list.getAdapter() != null);
            if (alsoTo != null) {
                ((EditText) forkoutScreen.findViewById(R.id.search)).setText(alsoTo);
                // Picks the first row that the search leaves.
                row(list, 0).performClick();
            }
            forkoutScreen.findViewById(R.id.actionNext).performClick();
            shadowOf(pick).receiveResult(toWhom.intent, shadowOf(forkoutScreen).getResultCode(), shadowOf(forkoutScreen).getResultIntent());
        } else {
            pick.findViewById(R.id.actionNext).performClick();
        }
        // The picker's result, sent straight or after forkout, is handed to the chat, which then
        // sends the card.
        shadowOf(chat).receiveResult(asked.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
    }

    /**
     * message_type 2 carries a contact card whose message field is itself JSON. "+1 (555)
     * 123-4567" is expected as "+15551234567", with spaces, brackets and dashes dropped.
     */
    private static void assertDave(JSONObject message) throws Exception {
        assertEquals(2, message.getInt("message_type"));
        assertEquals("Dave Doe", new JSONObject(message.getString("message")).getString("contact_name"));
        assertEquals("+15551234567", new JSONObject(message.getString("message")).getString("contact_number"));
    }

    @Test
    public void phoneContactIsSentFromTheChat() throws Exception {
        BlockingQueue<JSONObject> bobGot = receives("bob@stub.works", "bob123");
        logIn();
        sendsDave(bobsChat(), false, null);
        assertDave(bobGot.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void phoneContactIsForkedOutFromTheChat() throws Exception {
        BlockingQueue<JSONObject> bobGot = receives("bob@stub.works", "bob123");
        BlockingQueue<JSONObject> carolGot = receives("carol@stub.works", "carol123");
        logInAfterBobAndCarolWrote();   // the forkout screen lists those she has talked with
        // Bob comes from the chat the picker was opened in, and Carol from the forkout search.
        sendsDave(bobsChat(), true, "carol");   // Carol, besides Bob
        assertDave(bobGot.poll(10, TimeUnit.SECONDS));
        assertDave(carolGot.poll(10, TimeUnit.SECONDS));
    }
}
