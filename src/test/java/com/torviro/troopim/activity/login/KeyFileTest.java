/*
 * Covers the login path that asks for a private key file when the seed turns end-to-end encryption
 * on. Each test makes a fresh key pair and gives its public key to user 2 through
 * encryptedWithBobsKey. It then logs in and expects the key-file screen. Picking a file is
 * simulated by answering the activity that screen started with a file Uri in the cache directory.
 * The @After method stops only the driver held in app, so the second test stops its first driver
 * itself.
 */
package com.torviro.troopim.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torviro.troopim.R;
import com.torviro.troopim.TME2E.E2EConstant;
import com.torviro.troopim.TME2E.SecureFileUploadKey;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.login.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;

/**
 * With end-to-end encryption on and no key file on the device, login asks for the user's
 * private key file, checks it against the public key the server holds, and goes on to restore.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyFileTest {
    private AppDriver app;

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void keyFileMatchingThePublicKeyCompletesTheLogin() throws Exception {
        // The pair is made apart from the device under test, so only the server seed holds the
        // public key and no key file exists locally.
        JSONObject keys = E2EConstant.getInstance().generateEcKeyPairForGroup(); // the user's keys, made on another device
        app = new AppDriver(encryptedWithBobsKey(keys));

        Intent next = app.login(app.openLogin(), "bob@stub.works", "bob123");
        assertEquals(SecureFileUploadKey.class.getName(), next.getComponent().getClassName());
        SecureFileUploadKey upload = AppDriver.start(SecureFileUploadKey.class, next);
        File keyFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "troop.priv");
        // The file holds only the private key string from the generated JSON. Try-with-resources
        // closes it before the screen reads it.
        try (FileWriter writer = new FileWriter(keyFile)) {
            writer.write(keys.getString("private_key"));
        }
        upload.findViewById(R.id.tvUploadFile).performClick();
        // This answers the picker the click started with RESULT_OK and the file's Uri, as a file
        // chooser would. getNextStartedActivity also takes that intent off the queue.
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(keyFile)));
        upload.findViewById(R.id.tvUploadFileText).performClick();

        assertEquals(RestoreActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());
        // The accepted key must sit in the app's shared preferences under TMLOGIN_USERPRKEY. The
        // empty default makes a missing entry fail the equality.
        assertEquals(keys.getString("private_key"), upload.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE).getString("TMLOGIN_USERPRKEY", ""));
    }

    /** Bob logs out; the company turns end-to-end encryption on, his key made on another device: his next login asks for its file, and only that. */
    @Test
    public void returningUserWithoutTheKeyFileIsOnlyAskedForIt() throws Exception {
        // A first driver, with no encryption in its seed, gives Bob an earlier session on this
        // device. One message between users 1 and 2 is stored on its server.
        AppDriver before = new AppDriver();
        before.server.store.addMessage(new JSONObject().put("sender_id", "1").put("receiver_id", "2").put("message", "hello").put("message_type", 0).put("entity", 1));
        MainActivity home = AppDriver.start(MainActivity.class, before.loginAndRestore("bob@stub.works", "bob123"));
        AppDriver.start(LoginActivity.class, AppDriver.choose(home, R.string.logout));
        // This runs before stop, giving the logout time to reach the first server.
        AppDriver.settle(1000);
        before.stop();
        JSONObject keys = E2EConstant.getInstance().generateEcKeyPairForGroup();
        app = new AppDriver(encryptedWithBobsKey(keys));

        assertEquals(SecureFileUploadKey.class.getName(), app.login(app.openLogin(), "bob@stub.works", "bob123").getComponent().getClassName());
        // After two seconds of settling no further screen may have started, so the key-file screen
        // is the only thing the login asks for.
        AppDriver.settle(2000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The server still holds the seeded public key for user 2, so the login did not register a
        // new one.
        assertEquals(keys.getString("public_key"), app.server.store.users.get("2").optString("public_key"));
    }

    /** Bob first picks a wrong file and turns his phone; then he picks his key file: the login goes on with what it stored. */
    @Test
    public void keyFileChosenAfterAWrongOneAndATurnOfThePhoneCompletesTheLogin() throws Exception {
        JSONObject keys = E2EConstant.getInstance().generateEcKeyPairForGroup();
        app = new AppDriver(encryptedWithBobsKey(keys));

        // Keeping the controller lets the screen be recreated later. The screen is built from the
        // intent the login returned.
        ActivityController<SecureFileUploadKey> screen = Robolectric.buildActivity(SecureFileUploadKey.class, app.login(app.openLogin(), "bob@stub.works", "bob123")).setup();
        File wrongFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (FileWriter writer = new FileWriter(wrongFile)) {
            writer.write("shopping list");
        }
        screen.get().findViewById(R.id.tvUploadFile).performClick();
        // The wrong file goes through the same result path as the real one, and the upload is then
        // tried with it.
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wrongFile)));
        screen.get().findViewById(R.id.tvUploadFileText).performClick();
        // recreate destroys this instance and makes a new one. After it, screen.get() returns the
        // new instance, and views fetched earlier belong to the old one.
        screen.recreate();

        File keyFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "troop.priv");
        try (FileWriter writer = new FileWriter(keyFile)) {
            writer.write(keys.getString("private_key"));
        }
        // The screen is taken after recreate so the clicks and the result reach the new instance.
        SecureFileUploadKey upload = screen.get();
        upload.findViewById(R.id.tvUploadFile).performClick();
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(keyFile)));
        upload.findViewById(R.id.tvUploadFileText).performClick();

        assertEquals(RestoreActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());
        // Only a non-empty access token is required here, which shows the session stored before
        // the recreate was kept.
        assertFalse(upload.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE).getString("access_token", "").isEmpty());
    }

    /** The company's seed with end-to-end encryption on, Bob's public key the one of these keys. */
    private static JSONObject encryptedWithBobsKey(JSONObject keys) throws Exception {
        // Adds an enc object with type 2 to a fresh seed. JSONObject.put returns the same object,
        // so the chain yields the seed itself.
        JSONObject seed = AppDriver.seed().put("enc", new JSONObject().put("type", 2));
        JSONArray users = seed.getJSONArray("users");
        // Each user entry whose user_id is the string "2" gets the public key. Other users stay as
        // seeded, and if none matches, the seed comes back unchanged.
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).optString("user_id").equals("2")) users.getJSONObject(i).put("public_key", keys.getString("public_key"));
        }
        return seed;
    }
}
