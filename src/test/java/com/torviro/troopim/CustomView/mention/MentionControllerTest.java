/*
 * Drives the app under Robolectric against the stub server: Alice logs in, makes a group with Bob,
 * picks a stored image into the attachment preview, types a mention in its caption, picks Bob from
 * the suggestions and sends; Bob's own socket checks the caption that arrives.
 */
package com.torviro.troopim.CustomView.mention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.contacts.ContactsAndGroupsTest;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.gallery.AttachmentPreviewActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.service.SendFromChatTest;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.Socket;

/**
 * After a fresh login, in a group chat's attachment preview, typing "@" and a name's start in a
 * caption offers the matching contacts; the chosen one is put in the text and reaches the member.
 */
@RunWith(RobolectricTestRunner.class)
public class MentionControllerTest {

    private AppDriver driver;
    private Socket bob;

    @After
    public void stop() throws Exception {
        // Bob's socket exists only once the test got that far; the enqueued upload work is dropped
        // before the driver stops.
        if (bob != null) bob.close();
        AppDriver.forgetEnqueuedWork(); // the upload work the send enqueued
        driver.stop();
    }

    @Test
    public void typedMentionOffersContactsAndReachesTheMember() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // as on a phone up for a while
        driver = new AppDriver();
        MainActivity home = AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        AppDriver.waitFor(() -> !AppSocket.allContcts.isEmpty()); // home has had the app read the restored contacts of her unit
        bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        bob.on("receive_message", args -> {
            // The event's payload may be a JSON array or a single object; the first message is
            // taken either way.
            JSONObject message = args[0] instanceof JSONArray ? ((JSONArray) args[0]).optJSONObject(0) : (JSONObject) args[0];
            if (message.optInt("message_type") == 1) received.add(message); // the uploaded picture's message
        });
        ChatActivity chat = AppDriver.start(ChatActivity.class, ContactsAndGroupsTest.makeGroup(home, "Team", "Bob"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 60×40 PNG is put in the media store so the picker has an image to return.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        SendFromChatTest.inMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "plan.png", "image/png", Environment.DIRECTORY_PICTURES, png.toByteArray());
        ShadowActivity.IntentForResult shown = SendFromChatTest.pick(chat, R.id.attachImage);
        AttachmentPreviewActivity activity = AppDriver.start(AttachmentPreviewActivity.class, shown.intent); // the preview the group chat opens
        EditText caption = activity.findViewById(R.id.newMessage);
        ListView suggestions = activity.findViewById(R.id.listView);

        caption.setText("see @bo");
        // The cursor goes to the end and "b" is appended, so the caption changes by one typed
        // character as a user's input would, giving "see @bob".
        caption.setSelection(caption.length());
        caption.append("b");
        // Runs what the text change posted to the main looper before the suggestions are read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        // Exactly one contact matches the typed "bob".
        assertEquals(1, suggestions.getAdapter().getCount());
        assertEquals("Bob", ((Contact) suggestions.getAdapter().getItem(0)).getName());

        suggestions.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // The typed "@bob" is replaced by the contact's name with a zero-width non-joiner (U+200C)
        // and a space after it, and the suggestions close.
        assertEquals("see @Bob\u200c ", caption.getText().toString());
        assertTrue(suggestions.getVisibility() != View.VISIBLE);

        AppDriver.settle(1000);
        activity.findViewById(R.id.sendMessage).performClick();
        AppDriver.waitFor(activity::isFinishing);
        // Robolectric doesn't deliver a finished activity's result, so the preview's result code
        // and intent are handed to the chat by hand.
        shadowOf(chat).receiveResult(shown.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // Runs the enqueued upload so the picture's message reaches the server and Bob.
        SendFromChatTest.upload(RuntimeEnvironment.getApplication());
        AppDriver.waitFor(() -> !received.isEmpty());
        // The caption reaches Bob exactly as it stood in the box, marker and space included.
        assertEquals("see @Bob\u200c ", received.get(0).getString("caption"));
    }
}
