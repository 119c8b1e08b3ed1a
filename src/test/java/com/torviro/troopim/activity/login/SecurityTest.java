/*
 * Tests the three app locks end to end. Each test logs in, walks home's menu to Settings and then
 * Security, and turns one lock on in the dialog that opens. It then starts the splash screen again
 * as a fresh app start, and checks that home opens only after the right fingerprint, PIN or pair
 * of photo cells. The shared image-lock step feeds the gallery's result back by hand, since
 * Robolectric records started activities instead of running them. AppDriver.settle gives the app
 * time between steps.
 */
package com.torviro.troopim.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.Settings.SecurityActivity;
import com.torviro.troopim.activity.Settings.SettingActivity;
import com.torviro.troopim.activity.SplashScreenActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.gallery.DevicePhotoGalleryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The settings grid opens security, a fingerprint or PIN lock is set there, and the
 * next start asks for it before home opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** Bob logs in and opens Settings, then Security, from home's menu. */
    private SecurityActivity openSecurity() throws Exception {
        // Home is built from the intent that login and restore return, and Settings from the
        // intent that choosing its menu entry returns.
        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("bob@stub.works", "bob123"));
        SettingActivity settings = AppDriver.start(SettingActivity.class, AppDriver.choose(home, R.string.Settings));
        // Under Robolectric the click only records the intent; the activity is started separately
        // from the intent nextScreen returns.
        settings.findViewById(R.id.rlSecurity).performClick();
        return AppDriver.start(SecurityActivity.class, AppDriver.nextScreen());
    }

    @Test
    public void fingerprintLockIsAskedAtTheNextStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SecurityActivity security = openSecurity();
        ((SwitchCompat) security.findViewById(R.id.fingerPrintSecurityStatus)).setChecked(true);
        // Turning the switch on opens a dialog, and its confirm button saves the fingerprint lock
        // without any PIN being typed.
        ShadowDialog.getLatestDialog().findViewById(R.id.pinConfirm).performClick();
        AppDriver.settle(200);

        // The hardware flag is set only after the lock is saved and before the splash runs, so the
        // splash sees a fingerprint reader.
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        AppDriver.start(SplashScreenActivity.class, null);
        AppDriver.settle(2000);
        // Nothing has started yet, so the splash is waiting for the finger instead of moving on to
        // home.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Fires the success callback of the pending authentication, and home must open from that
        // alone.
        fingerprints.authenticationSucceeds();
        assertEquals(MainActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());
    }

    @Test
    public void pinLockStaysAtTheNextStartUntilTheRightPin() throws Exception {
        SecurityActivity security = openSecurity();
        ((SwitchCompat) security.findViewById(R.id.pinSecurityStatus)).setChecked(true);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pin)).setText("4321");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.confirmPin)).setText("4321");
        // The same PIN is typed in both fields before confirming, so the lock is saved.
        ShadowDialog.getLatestDialog().findViewById(R.id.pinConfirm).performClick();
        AppDriver.settle(200);

        AppDriver.start(SplashScreenActivity.class, null);
        AppDriver.settle(2000);
        Dialog lock = ShadowDialog.getLatestDialog();
        // At start the lock dialog asks for the PIN once and hides the confirm field.
        assertEquals(View.GONE, lock.findViewById(R.id.confirmPin).getVisibility());
        // Confirming with the field empty only brings up the toast checked below.
        lock.findViewById(R.id.pinConfirm).performClick();
        AppDriver.settle(200);
        assertEquals("Enter pin", ShadowToast.getTextOfLatestToast());
        ((EditText) lock.findViewById(R.id.pin)).setText("1111");
        // A wrong PIN keeps the dialog showing and starts nothing, even after 2 s of settling.
        lock.findViewById(R.id.pinConfirm).performClick();
        AppDriver.settle(2000);
        assertTrue(lock.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ((EditText) lock.findViewById(R.id.pin)).setText("4321");
        // Only the PIN set above opens home.
        lock.findViewById(R.id.pinConfirm).performClick();
        assertEquals(MainActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());
    }

    /** Bob turns the image lock on, picks a photo from his gallery for it and taps the two cells: the screen says it is updated. */
    private void setsImageLock(SecurityActivity security, String first, String second) throws Exception {
        ((SwitchCompat) security.findViewById(R.id.imgSecurityStatus)).setChecked(true);
        // Turning the image switch on opens a sheet, and its upload button asks for the device
        // gallery.
        AppDriver.settle(200);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.uploadPic).performClick();
        AppDriver.settle(200);
        // The test checks which screen was asked for and then answers in the gallery's place.
        Intent gallery = shadowOf(security).getNextStartedActivity();
        assertEquals(DevicePhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // A real 40 by 40 PNG is written into the public Pictures folder, so the path returned
        // below names a file that can be decoded.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the pick as the gallery's OK result: a one-path list under the media_data key.
        shadowOf(security).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("media_data", new ArrayList<>(Collections.singletonList(photo.getPath()))));
        // Cells are found by their string tag inside the sheet's table, so the tags passed in must
        // match the cells' tags.
        sheet.findViewById(R.id.table).findViewWithTag(first).performClick();
        sheet.findViewById(R.id.table).findViewWithTag(second).performClick();
        sheet.findViewById(R.id.confirm).performClick();
        AppDriver.settle(200);
        assertTrue(AppDriver.shows(security, security.getString(R.string.Updated)));
    }

    /** Bob sets an image lock on a photo he picks from his gallery and two of its cells: the screen says it is updated. */
    @Test
    public void imageLockIsSetOnAPickedPhoto() throws Exception {
        SecurityActivity security = openSecurity();
        // After the sheet's confirm, the switch must still read as on.
        setsImageLock(security, "3", "7");
        assertTrue(((SwitchCompat) security.findViewById(R.id.imgSecurityStatus)).isChecked());
    }

    /** Bob locks with cells 1 and 12; at the next start cells 11 and 2 leave the lock up, and 1 and 12 open home. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the lock shows the stored photo, which only the native graphics decode
    public void imageLockTakesOnlyItsOwnTwoCells() throws Exception {
        SecurityActivity security = openSecurity();
        // The wrong pair 11 and 2 uses the same digits as 1 and 12, so only whole tags tell the
        // two pairs apart.
        setsImageLock(security, "1", "12");

        AppDriver.start(SplashScreenActivity.class, null);
        AppDriver.settle(2000);
        Dialog lock = ShadowDialog.getLatestDialog();
        lock.findViewById(R.id.table).findViewWithTag("11").performClick();
        lock.findViewById(R.id.table).findViewWithTag("2").performClick();
        lock.findViewById(R.id.confirm).performClick();
        AppDriver.settle(2000);
        // After the wrong pair the lock stays showing and no activity is started.
        assertTrue(lock.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        lock.findViewById(R.id.table).findViewWithTag("1").performClick();
        lock.findViewById(R.id.table).findViewWithTag("12").performClick();
        lock.findViewById(R.id.confirm).performClick();
        // Home opens at once after the right pair.
        assertEquals(MainActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());
    }
}
