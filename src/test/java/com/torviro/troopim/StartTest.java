package com.torviro.troopim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.activity.SplashScreenActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.activity.login.RestoreActivity;
import com.torviro.troopim.activity.login.login.LoginActivity;
import com.torviro.troopim.activity.login.login.ServerConnect;
import com.torviro.troopim.socket.AppSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import stubserver.StubServer;

/**
 * The app's start as its host runs it: the Application (AppSocket) and the launcher
 * (SplashScreenActivity), then the server screen, against the stub server on 127.0.0.1.
 * Each screen's texts are printed, so `mvn -q test -Dtest=StartTest` shows what a person sees.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StubServer server;
    private AppSocket app;

    @Before
    public void setUp() throws Exception {
        app = (AppSocket) RuntimeEnvironment.getApplication();
        // storage is granted after the Application's start thread (AppSocket.init) has looked for it, as when the user
        // grants it with the app's process up: that thread, seeing the grant and no server.conf, opens the server screen too
        AppDriver.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(StartTest::startsTheApp));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        server = new StubServer(0);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** A thread in the Application's start work (the Runnable that AppSocket.init starts), or one begun and not yet in its code. */
    private static boolean startsTheApp(Map.Entry<Thread, StackTraceElement[]> thread) {
        ThreadGroup group = thread.getKey().getThreadGroup();
        if (group == null || group.getParent() == null) return false;   // ended, or the JVM's own
        return thread.getValue().length == 0 || Arrays.stream(thread.getValue()).anyMatch(frame -> {
            if (!frame.getClassName().startsWith(AppSocket.class.getName() + "$")) return false;
            try {
                Method declaredIn = Class.forName(frame.getClassName(), false, AppSocket.class.getClassLoader()).getEnclosingMethod();
                return declaredIn != null && declaredIn.getDeclaringClass() == AppSocket.class && declaredIn.getName().equals("init");
            } catch (ClassNotFoundException e) {
                return false;
            }
        });
    }

    /** Runs the main looper until the app starts a screen (the app's own threads decide), for up to 10 s. */
    private Intent nextStartedScreen() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(50);
        }
        return null;
    }

    private static void show(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("[" + screen.getClass().getSimpleName() + "]" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            texts.append(" | ").append(text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void launchShowsTheSplashThenTheServerScreenThenLogin() throws Exception {
        new File(FileFormatHelper.getInstance().getServerConnectDir(), "server.conf").delete(); // a fresh install
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertNotNull(((android.widget.ImageView) splash.findViewById(R.id.logo_image)).getDrawable());
        show(splash);
        Intent next = nextStartedScreen();
        assertEquals(ServerConnect.class.getName(), next.getComponent().getClassName());
        ServerConnect screen = Robolectric.buildActivity(ServerConnect.class, next).setup().get();
        show(screen);
        screen.findViewById(R.id.submitImg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.Please_enter_Server_URL), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        ((EditText) screen.findViewById(R.id.etIpAddress)).setText(server.url());
        screen.findViewById(R.id.submitImg).performClick();
        next = nextStartedScreen();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.url(), AppSocket.LOCAL_CONFIG_PATH);
        File conf = new File(FileFormatHelper.getInstance().getServerConnectDir(), "server.conf");
        assertEquals(server.url(), new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8));
        show(Robolectric.buildActivity(LoginActivity.class, next).setup().get());
    }

    /** Storage denied for good: the user grants it on the app's settings page, comes back to login, and signs in. */
    @Test
    public void storageGrantedOnTheSettingsPageLetsTheLoginGoOn() throws Exception {
        Files.write(new File(FileFormatHelper.getInstance().getServerConnectDir(), "server.conf").toPath(), server.url().getBytes(StandardCharsets.UTF_8)); // stored by the server screen before
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Robolectric.buildActivity(LoginActivity.class, nextStartedScreen()).setup();
        nextStartedScreen(); // the system's request for storage: the user refuses for good
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStartedScreen()).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(login).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(login).receiveResult(settings, Activity.RESULT_CANCELED, null); // the settings page gives no result
        AppDriver.waitFor(() -> server.url().equals(AppSocket.LOCAL_CONFIG_PATH)); // the app reads its server's address now

        ((EditText) login.findViewById(R.id.userId)).setText("bob@stub.works");
        ((EditText) login.findViewById(R.id.password)).setText("bob123");
        login.findViewById(R.id.login).performClick();
        assertEquals(RestoreActivity.class.getName(), nextStartedScreen().getComponent().getClassName());
    }

    @Test
    public void loggedInAppConnectsItsSocketAndConnectsAgainAfterADrop() throws Exception {
        AppDriver driver = new AppDriver();
        try {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // as on a phone up for a while: the socket's listeners wait 3 s from boot
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123")).setup();
            AppDriver.waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected() && Helper.socket_conneted);
            driver.server.drop("1");
            AppDriver.waitFor(() -> !AppSocket.mSocket.connected() && !Helper.socket_conneted);
            home.pause().stop().restart().start().resume(); // the user leaves the app and comes back to home
            AppDriver.waitFor(() -> AppSocket.mSocket.connected() && Helper.socket_conneted);
        } finally {
            driver.stop();
        }
    }
}
