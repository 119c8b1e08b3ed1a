/*
 * Checks Alice's profile-picture change from pick to broadcast. UserprofileActivity is given a
 * picked file as if the gallery had returned it, and it starts the crop screen with request 666;
 * that screen's result is fed back, and the app uploads it. The first test checks that Bob's
 * socket hears user_pic_updated for user "1", that the same server path lands in Alice's
 * UsersTable, and that the stored file is square. The second stops the server before the crop
 * result is delivered and expects an error toast with the spinner dialog gone. Native graphics
 * mode makes Bitmap encoding and decoding produce real pixels and sizes.
 */
package com.torviro.troopim.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.torviro.troopim.activity.login.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.database.UsersTable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import io.socket.client.IO;
import io.socket.client.Socket;
import stubserver.StubServer;

/**
 * Alice picks a new picture on her own profile: it is cropped square, uploaded to the server,
 * becomes her picture there and in the app, and the others are told.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnProfilePictureTest {
    AppDriver driver;
    /**
     * Bob's listening socket, opened only by the first test.
     */
    Socket bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.close();
        // Clients are closed before the driver, which holds the server, stops.
        driver.stop();
    }

    @Test
    public void pickedPictureIsCroppedUploadedAndShared() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // as on a phone up for a while: the socket's listeners wait 3 s from boot
        driver = new AppDriver();
        // Kept for Bob's login and for the file URL read at the end.
        StubServer server = driver.server;
        Context context = RuntimeEnvironment.getApplication();
        MainActivity home = AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        AtomicReference<JSONObject> bobTold = new AtomicReference<>();
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        // The token is Bob's api_key from a fresh login; platform=3 goes in the same query string.
        options.query = "token=" + AppDriver.login(server, "bob@stub.works", "bob123").getJSONObject("user").getString("api_key") + "&platform=3";
        bob = IO.socket(server.url(), options);
        // The listener is registered before connect, so an event that arrives right after
        // connecting is not missed.
        bob.on("user_pic_updated", args -> bobTold.set((JSONObject) args[0]));
        bob.connect();
        waitFor(bob::connected);

        File picked = new File(context.getCacheDir(), "me.png");
        // A 2:1 picture, so a square result proves that the crop step changed it.
        Bitmap wide = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // PNG is lossless; the quality argument has no effect on it.
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UserprofileActivity profile = AppDriver.start(UserprofileActivity.class, AppDriver.choose(home, R.string.profile)); // home's menu
        // Request code 1 with a file Uri stands for the picker's answer, which makes the profile
        // start the crop.
        profile.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        // The same started intent is handed back in receiveResult below, so the result reaches the
        // request that asked for it.
        assertEquals(666, crop.requestCode);

        CropingActivty cropping = Robolectric.buildActivity(CropingActivty.class, crop.intent).setup().get();
        cropping.findViewById(R.id.done).performClick();
        // The result carries the cropped file's path in the "profilepicPath" extra.
        Intent cropped = shadowOf(cropping).getResultIntent();
        Bitmap square = BitmapFactory.decodeFile(cropped.getStringExtra("profilepicPath"));
        assertEquals(square.getWidth(), square.getHeight());

        // Delivering the crop result is what starts the upload.
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
        waitFor(() -> bobTold.get() != null);
        // Server-side path of the new picture; the app must store the same string for user "1".
        String onServer = bobTold.get().getString("user_avatar");
        assertEquals("1", bobTold.get().getString("user_id"));
        waitFor(() -> onServer.equals(UsersTable.getInstance(context).getProfile("1").getUserPic()));
        // The path is URL-encoded as the file query parameter of the server's file-path endpoint.
        try (InputStream in = new URL(server.url() + "/tm-api/messenger/file-path?file=" + URLEncoder.encode(onServer, "UTF-8")).openStream()) {
            Bitmap stored = BitmapFactory.decodeStream(in);
            assertEquals(stored.getWidth(), stored.getHeight());
        }
    }

    @Test
    public void pictureThatCannotBeUploadedLeavesNoSpinnerAndSaysSo() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        driver = new AppDriver();
        Context context = RuntimeEnvironment.getApplication();
        MainActivity home = AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        File picked = new File(context.getCacheDir(), "me.png");
        // Already square, so this test's outcome turns only on the failed upload and not on the
        // crop.
        Bitmap square = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UserprofileActivity profile = AppDriver.start(UserprofileActivity.class, AppDriver.choose(home, R.string.profile));
        profile.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        CropingActivty cropping = Robolectric.buildActivity(CropingActivty.class, crop.intent).setup().get();
        cropping.findViewById(R.id.done).performClick();

        driver.server.stop(); // the network is gone when she confirms the crop
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropping).getResultIntent());
        // Waits for the failure toast, which the upload shows only after it fails.
        waitFor(() -> context.getString(R.string.Something_went_wrong_Please_try_again_later).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the upload's spinner is gone
    }
}
