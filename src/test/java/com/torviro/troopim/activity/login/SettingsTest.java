/*
 * Checks five settings screens from one shared start. Before each test a photo and a document are
 * uploaded to the in-test server and sent from user 3 to Bob. Bob then logs in and restores, home
 * brings the socket up, and Settings is opened straight from an intent. Each test clicks one row
 * and builds the next activity from the recorded intent. It then checks the effect on the server
 * store, on a static the app reads, on lists filled from stored chats, or on home's locale. Waits
 * poll in 100 ms steps up to a cap, so a missed update ends in a failed assertion rather than a
 * hang.
 */
package com.torviro.troopim.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.Settings.FilesActvity;
import com.torviro.troopim.activity.Settings.LanguageActivity;
import com.torviro.troopim.activity.Settings.PasswordActivity;
import com.torviro.troopim.activity.Settings.PreferenceActivity;
import com.torviro.troopim.activity.Settings.ProfileActivityInfo;
import com.torviro.troopim.activity.Settings.SecurityActivity;
import com.torviro.troopim.activity.Settings.SettingActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.profile.UserprofileActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/**
 * The settings grid's screens: the password changed there is the one the server takes
 * next; the activity screen shows what the user has sent, as the server counts it, and the
 * devices logged in; the image compression chosen in the preferences is the one images are sent with;
 * the files screen lists the photos and documents of the chats; the language chosen is the one home
 * opens in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppDriver app;
    private SettingActivity settings;
    private String document; // the document's name on the server

    @Before
    public void start() throws Exception {
        app = new AppDriver();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // as on a phone up for a while: the socket's listeners wait 3 s from boot
        for (String file : new String[]{"photo.jpg", "notes.pdf"}) { // Carol has put a photo and a document on the server and sent them to Bob
            // The loop overwrites document, so afterwards it holds the server name of notes.pdf,
            // the file the files test opens by link.
            document = AppDriver.upload(app.server, file, file.getBytes());
            app.server.store.addMessage(new JSONObject().put("sender_id", "3").put("receiver_id", "2").put("message_type", 1)
                    .put("attachment", document).put("message", file).put("entity", 1));
        }
        AppDriver.start(MainActivity.class, app.loginAndRestore("bob@stub.works", "bob123"));
        // Gives up after 100 steps of 100 ms, about 10 s of settled time, and the setup goes on
        // either way.
        for (int i = 0; i < 100 && !AppSocket.mSocket.connected(); i++) AppDriver.settle(100); // home has brought the socket up
        Context context = RuntimeEnvironment.getApplication();
        // Opened from a plain intent rather than from home's menu, so every test begins on a new
        // settings screen.
        settings = AppDriver.start(SettingActivity.class, new Intent(context, SettingActivity.class));
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void passwordChangedInSettingsIsTheServersNext() throws Exception {
        settings.findViewById(R.id.rlPassword).performClick();
        PasswordActivity password = AppDriver.start(PasswordActivity.class, AppDriver.nextScreen());
        ((EditText) password.findViewById(R.id.old_password)).setText("bob123");
        ((EditText) password.findViewById(R.id.new_password)).setText("newpass1");
        ((EditText) password.findViewById(R.id.confirm_password)).setText("newpass1");
        // The old password matches Bob's login, and the new one is typed twice.
        password.findViewById(R.id.password_save).performClick();
        // User "2" in the store is Bob; his password is checked after the success text shows or 5
        // s pass.
        JSONObject bob = app.server.store.users.get("2");
        for (int i = 0; i < 50 && !AppDriver.shows(password, "Password changed successfully"); i++) AppDriver.settle(100);
        assertEquals("newpass1", bob.getString("password"));
    }

    @Test
    public void activityScreenShowsWhatTheServerCounts() throws Exception {
        // A message from Bob to user 1, added straight to the store, is the one sent message the
        // screen must count.
        app.server.store.addMessage(new JSONObject().put("sender_id", "2").put("receiver_id", "1").put("message", "hello").put("entity", 1));
        settings.findViewById(R.id.rlActivity).performClick();
        ProfileActivityInfo activity = AppDriver.start(ProfileActivityInfo.class, AppDriver.nextScreen());
        TextView count = activity.findViewById(R.id.messages_count);
        // The count fills in only once the server answers, so the loop waits up to 50 steps of 100
        // ms for the text "1 /".
        for (int i = 0; i < 50 && !"1 /".contentEquals(count.getText()); i++) AppDriver.settle(100);
        assertEquals("1 /", count.getText().toString());
        // The expected 5 equals the length of "hello", the only message Bob has sent.
        assertEquals("5", ((TextView) activity.findViewById(R.id.message_data_usages)).getText().toString());
        RecyclerView devices = activity.findViewById(R.id.device_recyclerView);
        // The device list also fills in late, so the test waits up to 5 s for its first row.
        for (int i = 0; i < 50 && devices.getAdapter().getItemCount() == 0; i++) AppDriver.settle(100);
        assertEquals(1, devices.getAdapter().getItemCount()); // this phone, as the server's socket sees it
    }

    @Test
    public void compressionChosenInPreferencesIsTheOneImagesAreSentWith() throws Exception {
        settings.findViewById(R.id.rlPreference).performClick();
        PreferenceActivity preferences = AppDriver.start(PreferenceActivity.class, AppDriver.nextScreen());
        // The compression row opens a dialog, and picking its high option sets the static quality
        // that is checked below.
        preferences.findViewById(R.id.linear_image_compress).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_high).performClick();
        AppDriver.settle(200);
        assertEquals(70, AppSocket.IMAGE_COMPRESSION_SIZE); // the JPEG quality of images sent from now on
    }

    @Test
    public void filesListsThePhotosAndDocumentsOfTheChats() throws Exception {
        settings.findViewById(R.id.rlFiles).performClick();
        FilesActvity files = AppDriver.start(FilesActvity.class, AppDriver.nextScreen());
        RecyclerView media = files.findViewById(R.id.mediaList);
        // Only the photo counts as media; the PDF shows in the documents list instead.
        assertEquals(1, media.getAdapter().getItemCount());
        View photo = CallsTest.row(media, 0);
        assertNotNull(((ImageView) photo.findViewById(R.id.thumbnail)).getDrawable());
        photo.performClick(); // he taps the photo he got: it opens in the viewer
        AppDriver.settle(200);
        // The viewer is a dialog fragment found by its tag, and its pager holds the images it can
        // flip through.
        ViewPager pager = ((DialogFragment) files.getSupportFragmentManager().findFragmentByTag("image_viewer")).getDialog().findViewById(R.id.image_flippers);
        assertNotNull(pager.getAdapter()); // it holds that photo
        assertEquals(1, pager.getAdapter().getCount());
        // Switches the files screen from the media list to the documents list.
        files.findViewById(R.id.doc_view).performClick();
        AppDriver.settle(200);
        RecyclerView docs = files.findViewById(R.id.documentsList);
        assertEquals(1, docs.getAdapter().getItemCount());
        CallsTest.row(docs, 0).performClick(); // he taps the document, on the server only: it opens as its link
        AppDriver.settle(200);
        Intent viewer = shadowOf(files).getNextStartedActivity();
        assertNotNull(viewer);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The link is the server's file path plus the stored name, which is the document field set
        // in setup.
        assertEquals(Api.getImagePath() + document, String.valueOf(viewer.getData()));
        // Reading the link back from the in-test server shows that it serves the uploaded bytes,
        // which were the file name itself.
        try (InputStream in = new URL(String.valueOf(viewer.getData())).openStream()) {
            assertEquals("notes.pdf", new String(in.readAllBytes())); // the file Carol sent
        }
    }

    @Test
    public void languageChosenInSettingsIsTheOneHomeOpensIn() throws Exception {
        settings.findViewById(R.id.rlLanguage).performClick();
        LanguageActivity language = AppDriver.start(LanguageActivity.class, AppDriver.nextScreen());
        // The selected-language label opens the list; the pick is the list's second laid-out
        // child.
        language.findViewById(R.id.tvSelectedLanguage).performClick();
        ((RecyclerView) language.findViewById(R.id.languageList)).getChildAt(1).performClick(); // Hindi
        language.findViewById(R.id.ivSaveSelect).performClick();
        // Saving starts home again, and its resources must carry the chosen language's code.
        MainActivity home = AppDriver.start(MainActivity.class, AppDriver.nextScreen());
        assertEquals("hi", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void fingerOpensHisProfileSecurityWallpaperAndTheme() throws Exception {
        // Each row is hit with AppDriver.tap instead of performClick, and the screen it opens is
        // checked.
        AppDriver.tap(settings.findViewById(R.id.topView));
        assertEquals(UserprofileActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());
        AppDriver.tap(settings.findViewById(R.id.rlSecurity));
        assertEquals(SecurityActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());
        // Wallpaper leads to the same preferences screen as the preference row.
        AppDriver.tap(settings.findViewById(R.id.rlWallPaper));
        assertEquals(PreferenceActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());
        // Theme opens no screen, only a dialog that holds the theme radio group.
        AppDriver.tap(settings.findViewById(R.id.rlTheme));
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.rgTheme) != null);
    }
}
