/*
 * Drives Alice's app end to end while a second socket, logged in with user 2's key as Bob, keeps
 * only the type-1 messages it receives. Two PNGs written into the media store are shared into the
 * contact chooser, whose search narrows the list to Bob, and his row opens the chat. The chat's
 * started-for-result intent is replayed by hand into the send preview, and the preview's result is
 * fed back to the chat. The upload services the chat asked for are then run directly, and the test
 * waits until Bob holds both messages.
 */
package com.torviro.troopim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.contacts.SelectContactToShareActivity;
import com.torviro.troopim.activity.gallery.SendAttachmentPreviewActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Two pictures that another app shares go to Bob's chat, through the send
 * preview (one page each, a caption on the first) to Bob.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentSendTest {
    /**
     * Runs Alice's app against its stub server; stopped in tearDown.
     */
    AppDriver app;
    Socket bob;

    @After
    public void tearDown() throws Exception {
        // The null check covers a test that failed before Bob's socket was made.
        if (bob != null) bob.close();
        app.stop();
        AppDriver.forgetEnqueuedWork();
    }

    @Test
    public void twoSharedPicturesGoThroughTheSendPreviewToBob() throws Exception {
        app = new AppDriver();
        AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        // Copy-on-write because the socket listener adds from its own thread while the test thread
        // reads the list.
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        IO.Options options = new IO.Options();
        // Websocket only, so the client connects without first long-polling.
        options.transports = new String[]{"websocket"};
        // The token is user 2's api_key from the stub server's store, so this socket speaks as
        // Bob.
        options.query = "token=" + app.server.store.users.get("2").getString("api_key") + "&platform=3";
        bob = IO.socket(app.server.url(), options);
        bob.on("receive_message", args -> {
            // The payload arrives either as an array whose first item is the message or as the
            // message itself; both shapes are unwrapped.
            JSONObject message = args[0] instanceof JSONArray ? ((JSONArray) args[0]).optJSONObject(0) : (JSONObject) args[0];
            // Only message_type 1 is kept, so other traffic to Bob does not count toward the two
            // messages awaited at the end.
            if (message.optInt("message_type") == 1) received.add(message);
        });
        bob.connect();
        // Sharing starts only once Bob is connected, so no message sent to him is missed.
        AppDriver.waitFor(bob::connected);

        ArrayList<Uri> pictures = new ArrayList<>(Arrays.asList(picture("beach.png"), picture("hills.png")));
        // ACTION_SEND_MULTIPLE with the URIs under EXTRA_STREAM, the shape a sharing app sends;
        // setClass aims it straight at the chooser.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures)
                .setClass(RuntimeEnvironment.getApplication(), SelectContactToShareActivity.class);
        SelectContactToShareActivity chooser = AppDriver.start(SelectContactToShareActivity.class, share);
        RecyclerView contacts = chooser.findViewById(R.id.contactsList);
        // The users tab is clicked first; the wait below then holds until its list has rows.
        chooser.findViewById(R.id.rl_userTab).performClick();
        AppDriver.waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getItemCount() > 0);
        EditText search = chooser.findViewById(R.id.search);
        AppDriver.settle(100); // a frame lays out the search panel that the list's load shows
        assertTrue(reached(search));
        search.setText("Bob");
        // Typing "Bob" must narrow the adapter to a single row at once.
        assertEquals(1, contacts.getAdapter().getItemCount());
        // Without a measure and layout pass the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition would return null; 1080 by 1920 px stands in for a
        // phone screen.
        contacts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        contacts.layout(0, 0, 1080, 1920);
        // Walks rows until the trimmed userName reads "Bob"; with the one filtered row it stops at
        // 0.
        int row = 0;
        while (!((TextView) contacts.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.userName)).getText().toString().trim().equals("Bob")) row++;
        contacts.findViewHolderForAdapterPosition(row).itemView.performClick();

        // The chooser's click started the chat; its intent is taken and the chat launched.
        ChatActivity chat = AppDriver.start(ChatActivity.class, AppDriver.nextScreen());
        AppDriver.settle(500);
        // The chat starts the preview for a result; the same request intent is used both to launch
        // the preview and to hand its result back.
        ShadowActivity.IntentForResult show = shadowOf(chat).getNextStartedActivityForResult();
        SendAttachmentPreviewActivity preview = AppDriver.start(SendAttachmentPreviewActivity.class, show.intent);
        ViewPager pages = preview.findViewById(R.id.imageViewer);
        // One page per shared picture.
        AppDriver.waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
        ((EditText) preview.findViewById(R.id.newMessage)).setText("at the beach");
        pages.setCurrentItem(1); // on to the second, left without a caption
        AppDriver.settle(1000);
        assertTrue(reached(preview.findViewById(R.id.sendMessage))); // below the two pictures
        preview.findViewById(R.id.sendMessage).performClick();
        // Sending finishes the preview, after which its result code and intent are delivered to
        // the chat as the system would deliver them.
        AppDriver.waitFor(preview::isFinishing);
        shadowOf(chat).receiveResult(show.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());

        // the system runs the services the chat started, and the upload jobs they queue
        AttachmentForgroundServiceOreo uploads = Robolectric.buildService(AttachmentForgroundServiceOreo.class).create().get();
        // Only SingleAttachmetnSentService intents are run; each is started, and its local_id is
        // handed to the upload service wrapped in a one-item "local_ids" list.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (!started.getComponent().getClassName().equals(SingleAttachmetnSentService.class.getName())) continue;
            Robolectric.buildService(SingleAttachmetnSentService.class, started).create().startCommand(0, 1);
            uploads.onHandleWork(new Intent().putStringArrayListExtra("local_ids", new ArrayList<>(Arrays.asList(started.getStringExtra("local_id")))));
        }
        // One message per picture.
        AppDriver.waitFor(() -> received.size() == 2);
        // optString gives "" for the uncaptioned message, so the concatenation matches whichever
        // message arrives first.
        assertEquals("at the beach", received.get(0).optString("caption") + received.get(1).optString("caption")); // sent one by one, in either order
        // The path is also the assertion's message, shown on failure.
        for (JSONObject message : received) assertTrue(message.getString("attachment"), message.getString("attachment").startsWith("attachments/"));
    }

    /** Whether the user sees the view at least 40dp tall, once its page scrolls to it. */
    static boolean reached(View view) {
        // With immediate set to true, scrolling parents bring the whole view on screen at once.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Rect seen = new Rect();
        // The visible part must be at least 40dp tall: at density 2.0 that is 80 px.
        return view.getGlobalVisibleRect(seen) && seen.height() >= 40 * view.getResources().getDisplayMetrics().density;
    }

    /**
     * Adds a PNG entry under Pictures in the media store, writes a blank 600 by 600 image into it
     * and returns its content URI.
     */
    static Uri picture(String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The stream is closed before the URI is returned, so the image data is written out before
        // it is shared.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }
}
