/*
 * Drives the chat's attachment flow end to end under Robolectric: each test logs Alice in against
 * the stub server, puts a file in the emulated media store, opens the chat with user "2", picks
 * the file in the device gallery and captions and sends it in the preview. The helpers run in that
 * order: inMediaStore seeds the file, pick walks the gallery and returns the preview request, and
 * attach fills and sends the preview and hands its result back to the chat. upload and sentOffline
 * then do the system's part, running each started SingleAttachmetnSentService intent and the
 * JobWorkItems that QueuedWork kept for AttachmentForgroundServiceOreo. Bob, a separate socket.io
 * client, collects the messages of type 1 he receives, and tearDown resets the static socket and
 * upload limit that outlive a test.
 */
package com.torviro.troopim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.AdapterView;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * In the chat with Bob, Alice picks a picture and a document of the device's
 * gallery, writes a caption for each in the preview and sends them; the files are uploaded to the
 * server's storage and Bob receives the messages that name them.
 */
@RunWith(RobolectricTestRunner.class)
public class SendFromChatTest {
    /**
     * Each test assigns the driver; its server field gives the stub server's url and the user
     * store the tests read.
     */
    AppDriver app;
    /**
     * Stays null in a test that never connects Bob, so tearDown checks it before closing.
     */
    Socket bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.close();
        // The app's socket is static, so it is closed and cleared here so that the next test does
        // not start with this test's connection.
        if (AppSocket.mSocket != null) AppSocket.mSocket.close();
        AppSocket.mSocket = null;
        AppSocket.UPLOAD_FILE_SIZE = -1; // the company's limit is a static that outlives the test
        AppDriver.forgetEnqueuedWork();
        app.stop();
    }

    @Test
    public void galleryPictureIsCaptionedUploadedAndReceived() throws Exception {
        app = new AppDriver();
        AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        Context context = RuntimeEnvironment.getApplication();
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        // Bob authenticates with the api_key the stub server's store holds for user "2", the user
        // the chat is opened with.
        options.query = "token=" + app.server.store.users.get("2").getString("api_key") + "&platform=3";
        bob = IO.socket(app.server.url(), options);
        bob.on("receive_message", args -> {
            // A message may arrive as a JSONArray holding it first or as a bare object; only type
            // 1 messages are kept, so other messages never count towards the size checks below.
            JSONObject message = args[0] instanceof JSONArray ? ((JSONArray) args[0]).optJSONObject(0) : (JSONObject) args[0];
            if (message.optInt("message_type") == 1) received.add(message);
        });
        bob.connect();
        // Sending starts only once Bob is connected, so that no message goes out before he can
        // receive it.
        waitFor(bob::connected);

        // a picture in the device's media store
        Bitmap blue = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // A 60 by 40 picture filled with one colour, compressed to PNG, gives a small but valid
        // image file.
        blue.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        inMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "beach.png", "image/png", Environment.DIRECTORY_PICTURES, png.toByteArray());

        // Navigation starts the chat with user "2"; nextScreen hands over that intent so the test
        // can start the screen itself.
        Navigation.getInstance().chat(context, "2", 1, 0, 0, "", false, null);
        ChatActivity chat = AppDriver.start(ChatActivity.class, AppDriver.nextScreen());
        attach(chat, R.id.attachImage, "at the beach");
        // (Robolectric's media store lists every file under images too, so the document comes after)
        inMediaStore(MediaStore.Files.getContentUri("external"), "plan.pdf", "application/pdf", Environment.DIRECTORY_DOCUMENTS, new byte[2048]);
        attach(chat, R.id.attachDocument, "the plan");

        upload(context);

        // One message per file: the picture and the document.
        waitFor(() -> received.size() == 2);
        for (JSONObject message : received) {
            String stored = message.getString("attachment");
            assertTrue(stored, stored.startsWith("attachments/"));
            // Downloading each stored path through the server's file-path endpoint must give a
            // non-empty body, which shows the bytes reached storage and not just the message.
            try (InputStream in = new URL(app.server.url() + "/tm-api/messenger/file-path?file=" + URLEncoder.encode(stored, "UTF-8")).openStream()) {
                assertTrue(in.readAllBytes().length > 0);
            }
        }
        Map<String, String> sent = new HashMap<>();
        // Keyed by caption so the check does not depend on which message arrived first.
        for (JSONObject message : received) sent.put(message.getString("caption"), message.getString("attachment"));
        assertEquals(Set.of("at the beach", "the plan"), sent.keySet());
        // The stored name of the document keeps the .pdf extension.
        assertTrue(sent.get("the plan"), sent.get("the plan").endsWith(".pdf"));
    }

    /** A picture over the company's upload limit shows the limit in the preview and is not sent. */
    @Test
    public void pictureOverTheLimitShowsItAndIsNotSent() throws Exception {
        JSONObject seed = AppDriver.seed();
        // The seed's permission entry "31" sets a limit of 1 kb, which the app reads once logged
        // in.
        seed.getJSONObject("permissions").put("31", new JSONObject().put("max_file_size", 1).put("max_file_size_unit", "kb"));
        app = new AppDriver(seed);
        Intent home = app.loginAndRestore("alice@stub.works", "alice123");
        // the app asks for the permissions again when its socket connects, at most once in 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppDriver.start(MainActivity.class, home);
        // 1 kb in bytes: 1 × 1024 = 1024.
        waitFor(() -> AppSocket.UPLOAD_FILE_SIZE == 1024);
        Bitmap noise = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        // Opaque random pixels from a fixed seed compress badly, so the same PNG comes out each
        // run and lies far above 1024 bytes (100 × 100 pixels carry about 30,000 bytes of colour).
        for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) noise.setPixel(x, y, 0xff000000 | random.nextInt());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        noise.compress(Bitmap.CompressFormat.PNG, 100, png);
        inMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "noise.png", "image/png", Environment.DIRECTORY_PICTURES, png.toByteArray());

        Navigation.getInstance().chat(RuntimeEnvironment.getApplication(), "2", 1, 0, 0, "", false, null);
        ChatActivity chat = AppDriver.start(ChatActivity.class, AppDriver.nextScreen());
        // The preview is started from the request the chat made after the pick, without a caption
        // or send.
        AttachmentPreviewActivity preview = AppDriver.start(AttachmentPreviewActivity.class, pick(chat, R.id.attachImage).intent);
        AppDriver.settle(200);
        assertEquals("Maximum 1 kb allowed", ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
        // A cancelled result gives the chat nothing to send.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
    }

    /**
     * A file sent while the connection is down goes out once it is back, in the upload
     * service's sync of unsent files; a second one, sent offline later, goes out the same way while
     * the service that sent the first still runs the work.
     */
    @Test
    public void filesSentOfflineGoOutEachTimeTheConnectionIsBack() throws Exception {
        app = new AppDriver();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // as on a phone up for a while: the socket's listeners wait 3 s from boot
        AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        Context context = RuntimeEnvironment.getApplication();
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        bob = CallsTest.connect(app.server, "bob@stub.works", "bob123");
        bob.on("receive_message", args -> {
            JSONObject message = args[0] instanceof JSONArray ? ((JSONArray) args[0]).optJSONObject(0) : (JSONObject) args[0];
            if (message.optInt("message_type") == 1) received.add(message);
        });
        inMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "beach.png", "image/png", Environment.DIRECTORY_PICTURES, new byte[2048]);
        Navigation.getInstance().chat(context, "2", 1, 0, 0, "", false, null);
        ChatActivity chat = AppDriver.start(ChatActivity.class, AppDriver.nextScreen());
        // One service instance handles both files, so the second upload runs on the service that
        // already ran the first.
        AttachmentForgroundServiceOreo uploads = Robolectric.buildService(AttachmentForgroundServiceOreo.class).create().get();

        sentOffline(context, chat, uploads, R.id.attachImage, "at the beach");
        waitFor(() -> received.size() == 1);
        // The document is added only after the picture was picked, as the gallery's list must hold
        // exactly one file.
        inMediaStore(MediaStore.Files.getContentUri("external"), "plan.pdf", "application/pdf", Environment.DIRECTORY_DOCUMENTS, new byte[2048]);
        sentOffline(context, chat, uploads, R.id.attachDocument, "the plan");
        waitFor(() -> received.size() == 2);
        // The second message, for the file sent while the first service was still in use, names an
        // uploaded attachment too.
        assertTrue(received.get(1).getString("attachment"), received.get(1).getString("attachment").startsWith("attachments/"));
    }

    /** The connection drops, the file is sent, and the connection comes back; the system runs the queued upload work on the running service. */
    static void sentOffline(Context context, ChatActivity chat, AttachmentForgroundServiceOreo uploads, int button, String caption) throws Exception {
        AppSocket.mSocket.disconnect();
        // The wait is for the app's own connection flag, not just the socket, so the send below
        // happens while the app sees itself offline.
        waitFor(() -> !Helper.socket_conneted);
        attach(chat, button, caption);
        QueuedWork jobs = Shadow.extract(context.getSystemService(Context.JOB_SCHEDULER_SERVICE));
        // getNextStartedService consumes each started intent, so a later call never runs the same
        // service twice; only the attachment sender is run.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (started.getComponent().getClassName().equals(SingleAttachmetnSentService.class.getName()))
                Robolectric.buildService(SingleAttachmetnSentService.class, started).create().startCommand(0, 1);
        // Work queued while offline is run right away, as the system would.
        for (JobWorkItem work : jobs.take(AttachmentForgroundServiceOreo.JOB_ID)) uploads.onHandleWork(work.getIntent());
        // The connectivity broadcast is what brings the chat's connection back.
        context.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.settle(5000);   // the receiver tells the open chat about 4 s later, and its socket connects again
        waitFor(() -> Helper.socket_conneted);
        // Work queued since the reconnect is run here; take returns an empty list when there is
        // none.
        for (JobWorkItem work : jobs.take(AttachmentForgroundServiceOreo.JOB_ID)) uploads.onHandleWork(work.getIntent());
    }

    /** The system runs the services the chat started, and the upload work that they queue. */
    public static void upload(Context context) throws Exception {
        AttachmentForgroundServiceOreo uploads = Robolectric.buildService(AttachmentForgroundServiceOreo.class).create().get();
        QueuedWork jobs = Shadow.extract(context.getSystemService(Context.JOB_SCHEDULER_SERVICE));
        // getAllStartedServices lists every service started so far; only the attachment sender's
        // intents are run.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (!started.getComponent().getClassName().equals(SingleAttachmetnSentService.class.getName())) continue;
            Robolectric.buildService(SingleAttachmetnSentService.class, started).create().startCommand(0, 1);
            // Each sender must have scheduled the upload job before its work is taken.
            assertNotNull(jobs.getPendingJob(AttachmentForgroundServiceOreo.JOB_ID));
            // take removes the items it returns, so each queued item is run once even though the
            // loop repeats per started service.
            for (JobWorkItem work : jobs.take(AttachmentForgroundServiceOreo.JOB_ID)) uploads.onHandleWork(work.getIntent());
        }
    }

    /** Robolectric's job scheduler that also keeps the work enqueued on a job (JobIntentService.enqueueWork), as the system does until the job runs. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Work items per job id, in the order they were enqueued.
         */
        private final Map<Integer, List<JobWorkItem>> queued = new HashMap<>();

        @Override
        @Implementation
        public synchronized int enqueue(JobInfo job, JobWorkItem work) {
            // The item is recorded before delegating, so the base shadow still tracks the pending
            // job that getPendingJob checks.
            queued.computeIfAbsent(job.getId(), id -> new ArrayList<>()).add(work);
            return super.enqueue(job, work);
        }

        /**
         * Synchronized like enqueue, since both touch the same map.
         */
        synchronized List<JobWorkItem> take(int jobId) {
            List<JobWorkItem> work = queued.remove(jobId);
            // An empty list for a job with no queued work lets the callers' loops simply do
            // nothing.
            return work == null ? new ArrayList<>() : work;
        }
    }

    public static void inMediaStore(Uri table, String name, String type, String folder, byte[] content) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, type);
        // RELATIVE_PATH places the file in a standard folder such as Pictures or Documents, where
        // the gallery looks.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The row is inserted first and its returned uri opened for the bytes, so the file exists
        // under the given name before anything is written.
        try (OutputStream out = resolver.openOutputStream(resolver.insert(table, values))) {
            out.write(content);
        }
    }

    /** Picks a file as below, captions it in the preview and sends it. */
    static void attach(ChatActivity chat, int button, String caption) throws Exception {
        ShadowActivity.IntentForResult show = pick(chat, button);
        AttachmentPreviewActivity preview = AppDriver.start(AttachmentPreviewActivity.class, show.intent);
        ((EditText) preview.findViewById(R.id.newMessage)).setText(caption);
        AppDriver.settle(1000);
        preview.findViewById(R.id.sendMessage).performClick();
        // The preview finishes once it has sent; only then is its result final.
        waitFor(preview::isFinishing);
        // The result goes back to the chat with the original request intent, as the system does
        // when the preview returns.
        shadowOf(chat).receiveResult(show.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
    }

    /** Taps the attach button and picks the one file the device gallery lists; returns the preview the chat opens. */
    public static ShadowActivity.IntentForResult pick(ChatActivity chat, int button) throws Exception {
        chat.findViewById(button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        DevicePhotoGalleryActivity gallery = AppDriver.start(DevicePhotoGalleryActivity.class, pick.intent);
        // The image picker lists files in a grid and the document picker in a list, so the view to
        // read depends on the button tapped.
        AdapterView<?> list = gallery.findViewById(button == R.id.attachImage ? R.id.gridView : R.id.list_view);
        // Exactly one file is expected, so position 0 below is the file just added.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        // Only the image picker has a separate send button that is tapped here.
        if (button == R.id.attachImage) gallery.findViewById(R.id.sendFiles).performClick();
        shadowOf(chat).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        // After the gallery's result, the next activity the chat starts for a result is the
        // preview.
        return shadowOf(chat).getNextStartedActivityForResult();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 s in all (200 × 50 = 10,000 ms), stopping early once
        // the condition holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) AppDriver.settle(50);
        // Fails the test when the condition is still false after the last round.
        assertTrue(condition.getAsBoolean());
    }
}
