package com.torviro.troopim.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.SplashScreenActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.login.LoginActivity;
import com.torviro.troopim.database.*;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app against the stub server: its address written where the server screen writes it,
 * storage granted, and each screen started from the intent the app itself sent.
 */
public class AppDriver {
    public final StubServer server;

    /** The stub server's seed data, for a test that changes the company's settings. */
    public static JSONObject seed() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Starts the stub server on this seed instead of its own. */
    public AppDriver(JSONObject seed) throws Exception {
        this(writeSeed(seed));
    }

    private static boolean writeSeed(JSONObject seed) throws Exception {
        File file = File.createTempFile("seed", ".json");
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.data", file.getPath());
        return true;
    }

    private AppDriver(boolean seeded) throws Exception {
        this();
        System.clearProperty("stubserver.data");
    }

    public AppDriver() throws Exception {
        server = new StubServer(0);
        Application application = RuntimeEnvironment.getApplication();
        inFront(new ComponentName(application, SplashScreenActivity.class)); // the app is in the foreground, as the user is using it
        try (FileWriter writer = new FileWriter(new File(FileFormatHelper.getInstance().getServerConnectDir(), "server.conf"))) {
            writer.write(server.url());
        }
        // granted once this server's address is in place: the app reads server.conf when storage is granted
        shadowOf(application).grantPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST);
    }

    /**
     * Each test is a new install, but the app's database handles and socket are statics that outlive
     * Robolectric's application: let go of those an earlier test left (its database, its stopped server).
     */
    public static void newInstall() throws Exception {
        for (Class<?> table : new Class<?>[]{DataBaseContext.class, DatabaseHelper.class, BaseTable.class, ConversationTable.class,
                UsersTable.class, GroupsTable.class, PlanTable.class, PermissionTable.class, WorkspaceTable.class, AppSettingsTable.class}) {
            for (Field held : table.getDeclaredFields()) {
                Class<?> type = held.getType();
                if (Modifier.isStatic(held.getModifiers()) && (DataBaseContext.class.isAssignableFrom(type) || type == DatabaseHelper.class
                        || type == android.database.sqlite.SQLiteDatabase.class || type == android.content.SharedPreferences.class)) {
                    held.setAccessible(true);
                    held.set(null, null);
                }
            }
        }
        for (Field held : HandlerHolder.class.getFields()) {   // nor a screen's or service's handler
            if (Modifier.isStatic(held.getModifiers()) && held.getType() == android.os.Handler.class) held.set(null, null);
        }
        AppSocket.conversationTable = null;
        Field notifications = NotificationHelper.class.getDeclaredField("ourInstance");   // nor a notification helper holding them
        notifications.setAccessible(true);
        notifications.set(null, null);
        AppSocket.isPlanExpired = false;   // a new process starts with no plan known
        AppSocket.FILE_SHARING_IS_ENABLED = true;   // nor a company's sharing turned off
        AppSocket.activeBurnOutUsersList = new ArrayList<>();   // nor private chats or trackings running
        AppSocket.activeLocationTrackingUsersList = new ArrayList<>();
        AppSocket.loginModelArray = new JSONArray();   // nor login modes, server check, server address or unlocked PIN
        AppSocket.isServerChecked = true;
        AppSocket.LOCAL_CONFIG_PATH = "";
        AppSocket.isAskedPin = false;
        Helper.isUnLocked = false;
        Helper.isLockFragmentOpened = false;
        if (AppSocket.mSocket != null) AppSocket.mSocket.close();
        AppSocket.mSocket = null;
    }

    /**
     * JobIntentService keeps each service's job queue, with the JobScheduler of the application that first
     * enqueued, in a static map: a test that enqueues work lets go of it, as its process would end.
     */
    public static void forgetEnqueuedWork() throws Exception {
        Field queues = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        queues.setAccessible(true);
        ((java.util.Map<?, ?>) queues.get(null)).clear();
    }

    /** Starts the app as its launcher does and opens the login screen it goes to. */
    public LoginActivity openLogin() throws Exception {
        start(SplashScreenActivity.class, null);
        return start(LoginActivity.class, nextScreen());
    }

    public void submit(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.userId)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    /** Logs in through the login screen and returns the screen the app opens next. */
    public Intent login(LoginActivity login, String user, String password) throws Exception {
        submit(login, user, password);
        return nextScreen();
    }

    /** Logs in and lets the restore screen finish; returns the home screen's intent. */
    public Intent loginAndRestore(String user, String password) throws Exception {
        start(RestoreActivity.class, login(openLogin(), user, password));
        return nextScreen();
    }

    /** Whether a view under the activity's window shows this text (a toast-less message, a snackbar). */
    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The view with this id in the app's overlay windows (the call previews and call screens). */
    public static View shown(int id) {
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window.findViewById(id) != null) return window.findViewById(id);
        }
        return null;
    }

    /** The phone's task list shows this screen on top. */
    public static void inFront(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** A finger on the view, through its window: down at the first point (in the view), moved through the others, up at the last. */
    public static void touch(View view, int[]... points) {
        long t = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int i = 0; i < points.length; i++)
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, at[0] + points[i][0], at[1] + points[i][1], 0));
    }

    /** A finger's tap on the middle of the view, through its window. */
    public static void tap(View view) throws Exception {
        int[] middle = {view.getWidth() / 2, view.getHeight() / 2};
        touch(view, middle, middle);
        settle(100);
    }

    /** The view is shown, top to bottom within its window, where a finger reaches it. */
    public static void wholeInWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(view.getResources().getResourceEntryName(view.getId()) + " at " + at[1] + ".." + (at[1] + view.getHeight()) + " of " + view.getRootView().getHeight(),
                view.isShown() && view.getHeight() > 0 && at[1] >= 0 && at[1] + view.getHeight() <= view.getRootView().getHeight());
    }

    /**
     * The user searches the screen's list for this text: the field and its Close stand whole in the (default
     * 320x470dp) window, and a finger's tap on Close clears the search, the list whole again.
     */
    public static void searchesAndCloses(EditText field, View close, RecyclerView list, String text) throws Exception {
        int all = list.getAdapter().getItemCount();
        field.setText(text);
        settle(100);
        wholeInWindow(field);
        wholeInWindow(close);
        assertTrue(list.getAdapter().getItemCount() < all);
        tap(close);
        assertEquals("", field.getText().toString());
        assertEquals(all, list.getAdapter().getItemCount());
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper, its clock going with real time, until the app starts a screen (or 10 s pass); returns its intent. */
    public static Intent nextScreen() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs the main looper for the given time, for work that starts no screen. */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Idles the main looper until the condition holds (30 s at most, for a loaded machine), and asserts that it does. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the app's latest start of this service as the system runs it, its other services' starts
     * passed over; the main looper's clock goes with real time, for up to 10 s.
     */
    public static <T extends Service> ServiceController<T> startedService(Class<T> service) throws Exception {
        Intent[] found = new Intent[1];
        for (int i = 0; i < 200 && found[0] == null; i++) {
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (next.getComponent().getClassName().equals(service.getName())) found[0] = next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(service.getName() + " started", found[0] != null);
        return Robolectric.buildService(service, found[0]).create().startCommand(0, 1);
    }

    /** Runs the app's scheduled job of this service as the system runs it, once the app has scheduled it. */
    public static <T extends JobService> T scheduledJob(Class<T> service) throws Exception {
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        waitFor(() -> jobs.getAllPendingJobs().stream().anyMatch(job -> job.getService().getClassName().equals(service.getName())));
        T started = Robolectric.buildService(service).create().get();
        started.onStartJob(null);
        return started;
    }

    /** The stub server's login reply for this user (api_key, access_token), as the login screen gets it. */
    public static JSONObject login(StubServer server, String email, String password) throws Exception {
        return post(server, "/tm-api/user/login", "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password);
    }

    /** The stub server's answer to this form, as another user's app (its "token" in the form) posts it. */
    public static JSONObject post(StubServer server, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes());
        }
        return new JSONObject(new Scanner(c.getInputStream()).useDelimiter("\\A").next());
    }

    /** The name the stub server gives this file, put there as another user's app uploads an attachment. */
    public static String upload(StubServer server, String name, byte[] content) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/tm-api/messenger/upload-attachments").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes());
            out.write(content);
            out.write("\r\n--b--\r\n".getBytes());
        }
        return new JSONObject(new Scanner(c.getInputStream()).useDelimiter("\\A").next()).getJSONArray("attachment_list").getJSONObject(0).getString("file");
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** Opens the chat with this contact from his row in home's contacts; returns the chat's intent. */
    public static Intent openChat(MainActivity home, String name) throws Exception {
        home.findViewById(R.id.tabContacts).performClick();
        RecyclerView contacts = home.findViewById(R.id.contactList);
        waitFor(() -> contacts.getAdapter().getItemCount() > 0);
        contacts.layout(0, 0, 1080, 1920);
        int at = 0;
        while (!name.equals(((TextView) contacts.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.userName)).getText().toString().trim())) at++;
        contacts.findViewHolderForAdapterPosition(at).itemView.performClick();
        return nextScreen();
    }

    /** Taps home's menu button, then the entry with this title; returns the screen the app opens. */
    public static Intent choose(MainActivity home, int title) throws Exception {
        home.findViewById(R.id.options).performClick();
        PopupWindow popup = shadowOf(home.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView() instanceof ListView ? (ListView) popup.getContentView() : popup.getContentView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (home.getString(title).contentEquals(list.getAdapter().getItem(i).toString())) list.performItemClick(null, i, i);
        }
        Intent next = nextScreen();
        assertTrue(home.getString(title) + " opens a screen", next != null);
        return next;
    }
}
