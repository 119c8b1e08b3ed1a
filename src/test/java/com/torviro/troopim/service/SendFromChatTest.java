package com.torviro.troopim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.gallery.AttachmentPreviewActivity;
import com.torviro.troopim.activity.gallery.DevicePhotoGalleryActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Issue 9, job 1: in the chat with Bob, Alice picks a picture of the device's gallery, writes a
 * caption in the preview and sends it; the file is uploaded to the server's storage and Bob
 * receives the message that names it.
 */
@RunWith(RobolectricTestRunner.class)
public class SendFromChatTest {
    AppDriver app;
    Socket bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.close();
        if (AppSocket.mSocket != null) AppSocket.mSocket.close();
        AppSocket.mSocket = null;
        app.stop();
    }

    @Test
    public void galleryPictureIsCaptionedUploadedAndReceived() throws Exception {
        app = new AppDriver();
        AppDriver.start(com.torviro.troopim.activity.chat.recent.MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<JSONObject> received = new AtomicReference<>();
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        options.query = "token=" + app.server.store.users.get("2").getString("api_key") + "&platform=3";
        bob = IO.socket(app.server.url(), options);
        bob.on("receive_message", args -> {
            JSONObject message = args[0] instanceof JSONArray ? ((JSONArray) args[0]).optJSONObject(0) : (JSONObject) args[0];
            if (message.optInt("message_type") == 1) received.set(message);
        });
        bob.connect();
        waitFor(bob::connected);

        // a picture in the device's media store
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        Bitmap blue = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (OutputStream out = context.getContentResolver().openOutputStream(context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Navigation.getInstance().chat(context, "2", 1, 0, 0, "", false, null);
        ChatActivity chat = AppDriver.start(ChatActivity.class, AppDriver.nextScreen());
        chat.findViewById(R.id.attachImage).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        DevicePhotoGalleryActivity gallery = AppDriver.start(DevicePhotoGalleryActivity.class, pick.intent);
        GridView grid = gallery.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        gallery.findViewById(R.id.sendFiles).performClick();
        shadowOf(chat).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        ShadowActivity.IntentForResult show = shadowOf(chat).getNextStartedActivityForResult();
        AttachmentPreviewActivity preview = AppDriver.start(AttachmentPreviewActivity.class, show.intent);
        ((EditText) preview.findViewById(R.id.newMessage)).setText("at the beach");
        AppDriver.settle(1000);
        preview.findViewById(R.id.sendMessage).performClick();
        waitFor(preview::isFinishing);
        shadowOf(chat).receiveResult(show.intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());

        // the system runs the service the chat started, and the upload job it queues
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(SingleAttachmetnSentService.class.getName())).findFirst().get();
        org.robolectric.Robolectric.buildService(SingleAttachmetnSentService.class, started).create().startCommand(0, 1);
        assertNotNull(((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(AttachmentForgroundServiceOreo.JOB_ID));
        org.robolectric.Robolectric.buildService(AttachmentForgroundServiceOreo.class).create().get()
                .onHandleWork(new Intent().putStringArrayListExtra("local_ids", new ArrayList<>(Arrays.asList(started.getStringExtra("local_id")))));

        waitFor(() -> received.get() != null);
        assertEquals("at the beach", received.get().optString("caption"));
        String stored = received.get().getString("attachment");
        assertTrue(stored, stored.startsWith("attachments/"));
        try (InputStream in = new URL(app.server.url() + "/tm-api/messenger/file-path?file=" + URLEncoder.encode(stored, "UTF-8")).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) AppDriver.settle(50);
        assertTrue(condition.getAsBoolean());
    }
}
