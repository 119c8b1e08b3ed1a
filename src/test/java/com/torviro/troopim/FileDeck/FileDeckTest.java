package com.torviro.troopim.FileDeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.FileDeck.Adapter.FolderInfoActivity;
import com.torviro.troopim.FileDeck.Fragments.FileInfoFragment;
import com.torviro.troopim.FileDeck.Fragments.FolderCommentFragment;
import com.torviro.troopim.FileDeck.Fragments.MyDeckFragment;
import com.torviro.troopim.FileDeck.Fragments.TmFilesFragment;
import com.torviro.troopim.FileDeck.Model.FileModel;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.Settings.SettingActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.activity.login.login.LoginActivity;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.DataBaseContext;
import com.torviro.troopim.database.DatabaseHelper;
import com.torviro.troopim.service.MyDeckFileUploadsService;
import com.torviro.troopim.service.MyDeckFileUploadsSeviceOreo;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import stubserver.StubServer;

/** Alice's File Deck against the stub server; "phone" is another device of hers. */
@RunWith(RobolectricTestRunner.class)
public class FileDeckTest {

    AppDriver app;
    MainActivity home;
    StubServer server;
    Context context;
    String accessToken, apiKey;
    Socket phone;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        server = app.server;
        context = RuntimeEnvironment.getApplication();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10)); // as on a phone up for a while: the app asks the permissions at most every 10 s from boot
        apiKey = server.store.users.get("1").getString("api_key");
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        options.query = "token=" + apiKey + "&platform=3";
        phone = IO.socket(server.url(), options);
        phone.connect();
        waitFor(phone::connected);
    }

    /** Alice logs in on the app: her home screen. */
    void logIn() throws Exception {
        home = AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        accessToken = ((AppSocket) context).getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE).getString("access_token", "");
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
        app.stop();
        AppDriver.forgetEnqueuedWork();
    }

    /** Home's menu, Settings, its File Deck tab: the File Deck screen. */
    FileDeckActivity openFileDeck() throws Exception {
        home.findViewById(R.id.options).performClick();
        View popup = shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
        ListView menu = popup instanceof ListView ? (ListView) popup : popup.findViewById(android.R.id.list);
        for (int i = 0; i < menu.getCount(); i++)
            if (home.getString(R.string.Settings).contentEquals(menu.getAdapter().getItem(i).toString())) menu.performItemClick(null, i, i);
        SettingActivity settings = AppDriver.start(SettingActivity.class, AppDriver.nextScreen());
        waitFor(() -> AppSocket.myDeckAvailable); // the company's File Deck permission, taken when home's socket is up
        ((ViewGroup) ((ViewGroup) settings.findViewById(R.id.hsBottomView)).getChildAt(0)).getChildAt(1).performClick();
        return AppDriver.start(FileDeckActivity.class, AppDriver.nextScreen());
    }

    /** Makes a folder on My Files with its add button; the list, which then shows it. */
    RecyclerView madeFolder(FileDeckActivity deck, String name) throws Exception {
        RecyclerView list = myFiles(deck);
        ((View) list.getParent()).findViewById(R.id.fabAddButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.newGroupName)).setText(name);
        dialog.findViewById(R.id.tvDone).performClick();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        return list;
    }

    /** A row of a folder's list, laid out on the screen. */
    static View rowView(MyDeckFolderFiles folder, int position) {
        RecyclerView list = folder.findViewById(R.id.rvFilesList);
        View screen = folder.getWindow().getDecorView();
        list.scrollToPosition(position);
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A frame drawn on the screen, as a device draws one (Robolectric draws none). */
    static void drawFrame(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A finger's swipe across the row, through its window, to the left (way -1) or right (1): a few pixels a move as it starts, then half the row. */
    static void swipe(View row, int way) {
        int x = way < 0 ? row.getWidth() - 10 : 10, y = row.getHeight() / 2, half = x + way * row.getWidth() / 2;
        AppDriver.touch(row, new int[]{x, y}, new int[]{x + 5 * way, y}, new int[]{x + 10 * way, y}, new int[]{x + 15 * way, y}, new int[]{x + 20 * way, y}, new int[]{half, y}, new int[]{half, y});
    }

    /** A single tap on a row of a folder's list: its info screen. */
    static Intent tapForInfo(MyDeckFolderFiles folder, int position) throws Exception {
        View row = rowView(folder, position).findViewById(R.id.top_views);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        return AppDriver.nextScreen();
    }

    /** The screen's option for the view mode, then Grid in its popup: the laid-out cell at position. */
    static View gridCell(Activity screen, int option, int position) {
        screen.findViewById(option).performClick();
        View popup = shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView(), grid = popup.findViewById(R.id.action_support_button);
        popup.measure(0, 0);
        assertTrue(grid.isShown() && grid.getMeasuredHeight() > 0);
        grid.performClick();
        return CallsTest.row(screen.findViewById(R.id.rvFilesList), position);
    }

    @Test
    public void folderIsMadeFilledRenamedAndCommentedFromHome() throws Exception {
        logIn();
        FileDeckActivity deck = openFileDeck();
        RecyclerView list = madeFolder(deck, "Lisbon");
        assertEquals("Lisbon", rowText(list, 0, R.id.tvFolderName));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.top_views).performClick();
        MyDeckFolderFiles folder = AppDriver.start(MyDeckFolderFiles.class, shadowOf(deck).getNextStartedActivity());

        // a subfolder, made under this folder (its descendant value names it)
        folder.findViewById(R.id.actionUpload).performClick();
        shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.actionCreateFolder).performClick();
        Dialog sub = ShadowDialog.getLatestDialog();
        ((TextView) sub.findViewById(R.id.newGroupName)).setText("Trip");
        sub.findViewById(R.id.tvDone).performClick();
        waitFor(() -> folder.fileModelList.size() == 1);
        JSONObject trip = serverDeck().getJSONArray("folders").getJSONObject(1);
        assertEquals(folder.folderId, trip.getInt("parent_folder_id"));

        // a file picked in the system's picker, sent in chunks
        // the system runs the upload work the folder enqueued when it opened
        Method work = MyDeckFileUploadsSeviceOreo.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(MyDeckFileUploadsSeviceOreo.class).create().get(), new Intent());
        File picked = new File(context.getCacheDir(), "notes.txt");
        String notes = "first notes".repeat(100001); // over 1 MiB, not a multiple of its 2 chunks
        Files.write(picked.toPath(), notes.getBytes(StandardCharsets.UTF_8));
        folder.findViewById(R.id.actionUpload).performClick();
        shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.actionUploadFile).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(folder).getNextStartedActivityForResult();
        shadowOf(home.getApplication()).getNextStartedActivity(); // the same picker, as the system saw it start
        shadowOf(folder).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> folder.fileModelList.size() == 2); // named notes(1).txt if an earlier run left its local copy
        JSONObject file = serverDeck().getJSONArray("files").getJSONObject(0);
        assertEquals(folder.folderId, file.getInt("folder_id"));
        assertEquals(notes, http("/tm-api/filedeck/file/" + file.getString("file_id"), null, null));

        // the subfolder's info: renamed, and a comment
        int tripRow = row(folder, "Trip") == folder.fileModelList.get(0) ? 0 : 1;
        FolderInfoActivity info = AppDriver.start(FolderInfoActivity.class, tapForInfo(folder, tripRow));
        assertEquals("Trip", ((TextView) info.findViewById(R.id.actionLable)).getText().toString().trim());
        Fragment about = info.getSupportFragmentManager().getFragments().get(0);
        about.getView().findViewById(R.id.ivfilename_edit).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.newGroupName)).setText("Lisbon 2026");
        rename.findViewById(R.id.tvDone).performClick();
        waitFor(() -> "Lisbon 2026".equals(((TextView) info.findViewById(R.id.actionLable)).getText().toString()));
        assertEquals("Lisbon 2026", serverFolder(trip.getInt("folder_id")).getString("folder_name"));

        Fragment comments = folderComments(info);
        ((TextView) comments.getView().findViewById(R.id.etCommentText)).setText("sea views");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        comments.getView().findViewById(R.id.ivSendMessage).performClick();
        RecyclerView kept = comments.getView().findViewById(R.id.rcvCommentList);
        waitFor(() -> kept.getAdapter() != null && kept.getAdapter().getItemCount() == 1); // listed once the server took it
        assertEquals("sea views", serverDeck().getJSONArray("folder_comments").getJSONObject(0).getString("comment"));
        assertEquals(trip.getInt("folder_id"), serverDeck().getJSONArray("folder_comments").getJSONObject(0).getInt("folder_id"));
        addTags(comments, "a,b", "car");
        assertEquals("a, b, car", chips(comments));
        assertEquals(View.VISIBLE, rowView(folder, tripRow).findViewById(R.id.ivTag).getVisibility()); // the folder list shows it tagged
        connectApp(); // her phone removes one: gone from the page, and from the page opened again
        phone.emit("mydeck_remove_folder_tag", new JSONObject().put("folder_id", trip.getInt("folder_id")).put("tag", "b"));
        waitFor(() -> chips(comments).equals("a, car"));
        assertEquals("a, car", chips(folderComments(AppDriver.start(FolderInfoActivity.class, tapForInfo(folder, tripRow)))));
        // the file's info: renamed, its title follows
        FileInfoActivity fileInfo = AppDriver.start(FileInfoActivity.class, tapForInfo(folder, 1 - tripRow));
        Fragment fileAbout = null;
        for (Fragment f : fileInfo.getSupportFragmentManager().getFragments())
            if (f instanceof FileInfoFragment) fileAbout = f;
        fileAbout.getView().findViewById(R.id.ivfilename_edit).performClick();
        Dialog renameFile = ShadowDialog.getLatestDialog();
        ((TextView) renameFile.findViewById(R.id.newGroupName)).setText("Lisbon notes");
        renameFile.findViewById(R.id.tvDone).performClick();
        waitFor(() -> "Lisbon notes".equals(((TextView) fileInfo.findViewById(R.id.action_lable)).getText().toString()));
    }

    JSONObject serverFolder(int id) throws Exception {
        JSONArray folders = serverDeck().getJSONArray("folders");
        for (int i = 0; i < folders.length(); i++)
            if (folders.getJSONObject(i).getInt("folder_id") == id) return folders.getJSONObject(i);
        return null;
    }

    String http(String path, String[] headers, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + accessToken);
        for (int i = 0; headers != null && i < headers.length; i += 2)
            c.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Home's socket is up and the server counts it among Alice's devices, as her phone asks it: only then does what
     * the phone does reach the app live (the server takes a device in only after telling it that it is connected).
     */
    void connectApp() throws Exception {
        waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected()); // home's socket
        JSONArray[] devices = {new JSONArray()};
        phone.on("get_active_devices", a -> devices[0] = (JSONArray) a[0]);
        waitFor(() -> devices[0].length() == 2 || phone.emit("get_active_devices") == null); // asked until the answer lists both
        phone.off("get_active_devices");
    }

    /** The phone makes a folder (under parent, 0 for the top); its id. The app, when logged in, hears of it. */
    int phoneFolder(String name, int parent) throws Exception {
        if (home != null) connectApp();
        JSONObject[] reply = new JSONObject[1];
        phone.emit("mydeck_create_folder", new JSONObject().put("folder_name", name).put("descendant_folder_id", parent), (Ack) args -> reply[0] = (JSONObject) args[0]);
        waitFor(() -> reply[0] != null);
        int id = reply[0].getInt("folder_id");
        if (home != null) waitFor(() -> ConversationTable.getInstance(context).getTheFolder(id) != null); // her app hears of it
        return id;
    }

    /** The phone uploads a file into a folder, as the app's upload service does. */
    void phoneFile(int folderId, String name, String content) throws Exception {
        String id = new JSONObject(http("/tm-api/filedeck/upload-file-init", new String[]{"X-Content-Name", name, "X-Chunks-Quantity", "1",
                "X-Folder-Id", String.valueOf(folderId), "X-User-Id", "1"}, new byte[0])).getString("fileId");
        http("/tm-api/filedeck/upload-file", new String[]{"X-Content-Id", id, "X-Chunk-Id", "0"}, content.getBytes(StandardCharsets.UTF_8));
        waitFor(() -> ConversationTable.getInstance(context).getUserFiles(folderId, new JSONObject(), name).size() == 1); // her app hears of it
    }

    JSONObject serverDeck() throws Exception {
        return new JSONObject(http("/api/get-mydeck-sync-data", null, "{}".getBytes())).getJSONObject("data");
    }

    RecyclerView myFiles(FileDeckActivity deck) {
        for (Fragment f : deck.getSupportFragmentManager().getFragments())
            if (f instanceof MyDeckFragment)
                return f.getView().findViewById(R.id.rvFilesList);
        throw new AssertionError("no My Files page");
    }

    String rowText(RecyclerView list, int position, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString().trim();
    }

    /** Opens a top folder from File Deck's My Files, as Alice taps it. */
    MyDeckFolderFiles openFolder(String name) throws Exception {
        FileDeckActivity deck = openFileDeck();
        RecyclerView list = myFiles(deck);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (rowText(list, i, R.id.tvFolderName).equals(name)) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.top_views).performClick();
        return AppDriver.start(MyDeckFolderFiles.class, shadowOf(deck).getNextStartedActivity());
    }

    FileModel row(MyDeckFolderFiles folder, String name) {
        for (FileModel m : folder.fileModelList)
            if (m.getFileName().equals(name))
                return m;
        return null;
    }

    String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void myFilesListTheFoldersOfTheSyncData() throws Exception {
        int reports = phoneFolder("Reports", 0); // made on her phone before she logs in on the app
        logIn();
        FileDeckActivity deck = openFileDeck();
        ((TabLayout) deck.findViewById(R.id.tabs)).getTabAt(1).view.performClick(); // its My Files tab
        AppDriver.settle(1000);
        drawFrame(deck); // which ends the pager's scroll to My Files
        RecyclerView list = myFiles(deck);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("Reports", rowText(list, 0, R.id.tvFolderName));
        View page = (View) list.getParent();
        page.findViewById(R.id.fabSeach).performClick();
        AppDriver.settle(100);
        TextView search = page.findViewById(R.id.search);
        assertTrue(search.isShown() && search.getHeight() > 0);
        search.setText("rep");
        assertEquals(1, list.getAdapter().getItemCount());
        search.setText("lis");
        assertEquals(0, list.getAdapter().getItemCount());
        search.setText("rep"); // a search that found nothing leaves the folders to search
        assertEquals(1, list.getAdapter().getItemCount());
        page.findViewById(R.id.iv_filter_close).performClick();
        AppDriver.settle(100);
        assertEquals(1, list.getAdapter().getItemCount()); // the search closed, all folders again
        int lists = phoneFolder("Lists", 0); // made on her phone while My Files is open
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        search.setText("lis");
        AppDriver.settle(100);
        View row = list.getChildAt(0), name = row.findViewById(R.id.tvFolderName), delete = row.findViewById(R.id.rlDelete), top = row.findViewById(R.id.top_views);
        assertEquals("Lists", ((TextView) name).getText().toString());
        assertTrue(name.isShown() && name.getHeight() > 0); // she reads its name on the screen
        swipe(row, 1); // she swipes it right: the File Deck's pager goes back a page
        assertEquals(0, ((ViewPager) deck.findViewById(R.id.vpFilesPager)).getCurrentItem());
        ((TabLayout) deck.findViewById(R.id.tabs)).getTabAt(1).view.performClick(); // My Files again
        AppDriver.settle(1000);
        drawFrame(deck);
        swipe(row, -1); // she swipes it left, on My Files' page of the File Deck's pager
        int[] d = new int[2], t = new int[2];
        delete.getLocationInWindow(d);
        top.getLocationInWindow(t);
        assertTrue(delete.isShown() && delete.getHeight() > 0 && d[0] >= t[0] + top.getWidth()); // Delete, out from under the row's name
        JSONObject[] told = {null};
        phone.on("mydeck_folders_deleted", a -> told[0] = (JSONObject) a[0]);
        AppDriver.tap(delete); // and taps it
        waitFor(() -> list.getAdapter().getItemCount() == 0 && told[0] != null);
        assertEquals("[" + lists + "]", told[0].getJSONArray("folder_id").toString()); // her phone hears of it
        search.setText("li");
        assertEquals(0, list.getAdapter().getItemCount());

        phoneFile(reports, "q1.txt", "first quarter"); // a file in Reports: she opens it and swipes the file's row
        search.setText("rep");
        AppDriver.settle(100);
        AppDriver.tap(list.getChildAt(0).findViewById(R.id.top_views));
        MyDeckFolderFiles folder = AppDriver.start(MyDeckFolderFiles.class, AppDriver.nextScreen());
        RecyclerView files = folder.findViewById(R.id.rvFilesList);
        waitFor(() -> files.getChildCount() == 1);
        View file = files.getChildAt(0), fileTop = file.findViewById(R.id.top_views), download = file.findViewById(R.id.rlDownLoad);
        swipe(file, -1);
        fileTop.getLocationInWindow(t);
        for (View action : new View[]{file.findViewById(R.id.rlShare), download}) {
            Rect seen = new Rect();
            action.getLocationInWindow(d);
            assertTrue(action.isShown() && action.getGlobalVisibleRect(seen) && seen.width() == action.getWidth() && d[0] >= t[0] + fileTop.getWidth()); // whole, out from under the row
        }
        AppDriver.tap(download);
        waitFor(() -> ConversationTable.getInstance(context).getUserFiles(reports, new JSONObject(), "").get(0).isDownloaded());
    }

    @Test
    public void fileIsDownloadedAndViewedAndSubfolderComesAsZip() throws Exception {
        logIn();
        int docs = phoneFolder("Docs", 0), old = phoneFolder("Old", docs);
        phoneFile(docs, "readme.txt", "read me");
        phoneFile(old, "old.txt", "old text");
        MyDeckFolderFiles folder = openFolder("Docs");
        assertEquals(2, folder.fileModelList.size());
        AppDriver.tap(folder.findViewById(R.id.actionSearch)); // a search closed gives the folder's rows back
        AppDriver.searchesAndCloses(folder.findViewById(R.id.search_et), folder.findViewById(R.id.clearSearch), folder.findViewById(R.id.rvFilesList), "readme");

        FileModel readme = row(folder, "readme.txt");
        rowView(folder, folder.fileModelList.indexOf(readme)).findViewById(R.id.ivDownloadButton).performClick();
        waitFor(readme::isDownloaded);
        assertEquals("read me", read(readme.getFilePath()));

        FileModel subfolder = row(folder, "Old");
        rowView(folder, folder.fileModelList.indexOf(subfolder)).findViewById(R.id.ivDownloadButton).performClick();
        waitFor(() -> ConversationTable.getInstance(context).getUserFiles(old, new JSONObject(), "").get(0).isDownloaded());
        assertEquals("old text", read(ConversationTable.getInstance(context).getUserFiles(old, new JSONObject(), "").get(0).getFilePath()));
        View cell = gridCell(folder, R.id.actionAddMore, folder.fileModelList.indexOf(readme)); // her files as a grid
        assertEquals("readme.txt", ((TextView) cell.findViewById(R.id.tvFileNameGrid)).getText().toString());
    }

    @Test
    public void selectedFilesComeAsOneArchive() throws Exception {
        logIn();
        int docs = phoneFolder("Docs", 0);
        phoneFile(docs, "a.txt", "alpha");
        phoneFile(docs, "b.txt", "beta");
        MyDeckFolderFiles folder = openFolder("Docs");
        for (FileModel m : folder.fileModelList)
            m.setSelected(true);
        folder.findViewById(R.id.actionDownload).performClick();
        waitFor(() -> {
            for (FileModel m : ConversationTable.getInstance(context).getUserFiles(docs, new JSONObject(), ""))
                if (!m.isDownloaded()) return false;
            return true;
        });
        for (FileModel m : ConversationTable.getInstance(context).getUserFiles(docs, new JSONObject(), ""))
            assertEquals(m.getFileName().equals("a.txt") ? "alpha" : "beta", read(m.getFilePath()));
    }

    /** A chat file's note, tag and new name made on Alice's phone reach the app and are kept for her next login. */
    @Test
    public void chatFileNoteTagAndNameAreKeptForTheNextSync() throws Exception {
        logIn();
        connectApp();
        JSONObject[] sent = new JSONObject[1];
        phone.emit("send_message", new JSONObject().put("receiver_id", "2").put("entity", 1).put("message_type", 1).put("attachment", "uploads/plan.pdf"),
                (Ack) a -> sent[0] = ((JSONObject) a[0]).optJSONObject("data"));
        waitFor(() -> sent[0] != null);
        String id = sent[0].getString("message_id");
        for (String[] e : new String[][]{{"filedeck_add_comment", "comment", "check the dates"}, {"filedeck_add_tag", "tags", "[\"trip\"]"},
                {"filedeck_edit_filename", "filename", "Lisbon plan"}}) {
            JSONObject[] ack = new JSONObject[1];
            phone.emit(e[0], new JSONObject().put("message_id", id).put(e[1], e[2]), (Ack) a -> ack[0] = (JSONObject) a[0]);
            waitFor(() -> ack[0] != null && ack[0].optBoolean("success"));
        }
        ConversationTable table = ConversationTable.getInstance(context);
        waitFor(() -> table.getTheComments(id).size() == 1 && table.getTheTags(id).contains("trip")); // told to the app as they happen
        // she logs out; her next login brings the file to the app's documents of her chat with Bob under its new name
        AppDriver.start(LoginActivity.class, AppDriver.choose(home, R.string.logout));
        home = AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        ConversationTable kept = ConversationTable.getInstance(context);
        waitFor(() -> kept.getDocs("2", 1, false, "1").stream().anyMatch(d -> "Lisbon plan".equals(d.getEditedFileName())));
        FileDectAllUsersFilesActivity files = chatFilesOf("Bob"); // the file's info page, from its row's options, shows the tag
        RecyclerView list = files.findViewById(R.id.rvFilesList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        rowText(list, 0, R.id.tvFileName);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivListMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlInfoView).performClick();
        assertEquals("trip", chips(fileComments(AppDriver.start(FileInfoActivity.class, AppDriver.nextScreen()))));
        assertEquals("check the dates", kept.getTheComments(id).get(0).getCommentdata());
    }

    /** A file another app shares to File Deck lists Alice's folders by name to choose from. */
    @Test
    public void sharedFileChoosesAmongTheFoldersByName() throws Exception {
        logIn();
        FileDeckActivity deck = openFileDeck();
        RecyclerView list = madeFolder(deck, "Lisbon");

        File picked = new File(context.getCacheDir(), "ticket.txt");
        Files.write(picked.toPath(), "seat 12A".getBytes(StandardCharsets.UTF_8));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picked)).setClass(context, MyDeckShareActivity.class);
        MyDeckShareActivity chooser = AppDriver.start(MyDeckShareActivity.class, share);
        RecyclerView folders = chooser.findViewById(R.id.contactsList);
        waitFor(() -> folders.getAdapter() != null && folders.getAdapter().getItemCount() == 1);
        assertEquals("Lisbon", rowText(folders, 0, R.id.tvFolderName));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text laid out as on a device: the legacy graphics give a 14px line 41px
    public void commentAndTagOnAFileAreListedAndKept() throws Exception {
        logIn();
        int docs = phoneFolder("Docs", 0);
        phoneFile(docs, "plan.txt", "plan");
        FileModel plan = ConversationTable.getInstance(context).getUserFiles(docs, new JSONObject(), "").get(0);
        MyDeckFolderFiles folder = openFolder("Docs");
        FileInfoActivity info = AppDriver.start(FileInfoActivity.class, tapForInfo(folder, 0));
        Fragment comments = fileComments(info);
        TabLayout tabs = info.findViewById(R.id.tabs);
        tabs.getTabAt(tabs.getTabCount() - 1).select(); // she opens its comments and tags tab
        RecyclerView list = comments.getView().findViewById(R.id.rcvCommentList);
        String[] said = {"looks good", "hull first", "then the mast"};
        for (int i = 0; i < said.length; i++) {
            int count = i + 1;
            ((TextView) comments.getView().findViewById(R.id.etCommentText)).setText(said[i]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            comments.getView().findViewById(R.id.ivSendMessage).performClick();
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        }
        AppDriver.settle(100);
        drawFrame(info); // which ends the pager's scroll to the tab
        Rect shown = new Rect();
        for (int i = 0; i < said.length; i++) { // all three at once, whole, between the tags and her comment box
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            assertTrue(said[i] + " shown whole", row != null && row.itemView.getHeight() > 0 && row.itemView.getGlobalVisibleRect(shown)
                    && shown.height() == row.itemView.getHeight() && said[i].contentEquals(((TextView) row.itemView.findViewById(R.id.tvCommenterName)).getText()));
        }
        JSONArray kept = serverDeck().getJSONArray("file_comments");
        assertEquals("looks good", kept.getJSONObject(0).getString("comment"));
        assertEquals(plan.getFileId(), kept.getJSONObject(0).getInt("file_id"));

        addTags(comments, "antifoul,winter", "survey");
        assertEquals("antifoul, winter, survey", chips(comments));
        JSONObject tags = serverDeck().getJSONArray("file_tags").getJSONObject(0); // kept for her next sync
        assertEquals(plan.getFileId(), tags.getInt("file_id"));
        assertEquals("[\"antifoul\",\"winter\",\"survey\"]", tags.getString("tags"));
        // her file's info opened again before a sync shows all three
        Fragment reopened = fileComments(AppDriver.start(FileInfoActivity.class, tapForInfo(folder, 0)));
        assertEquals("antifoul, winter, survey", chips(reopened));
        connectApp(); // her phone removes one: gone from the page, and from the page opened again
        phone.emit("mydeck_remove_file_tag", new JSONObject().put("file_id", plan.getFileId()).put("tag", "winter"));
        waitFor(() -> chips(reopened).equals("antifoul, survey"));
        Fragment open = fileComments(AppDriver.start(FileInfoActivity.class, tapForInfo(folder, 0)));
        assertEquals("antifoul, survey", chips(open));
        // and adds one with one she has: each shown once, on the open page and on the page opened again
        phone.emit("mydeck_add_file_tag", new JSONObject().put("file_id", plan.getFileId()).put("tags", "[\"survey\",\"bosun\"]"));
        waitFor(() -> chips(open).contains("bosun"));
        assertEquals("antifoul, survey, bosun", chips(open));
        assertEquals("antifoul, survey, bosun", chips(fileComments(AppDriver.start(FileInfoActivity.class, tapForInfo(folder, 0)))));
    }

    /** Adds each text as Alice types it in an info page's tag box and taps Add; once the server took it. */
    void addTags(Fragment comments, String... tags) throws Exception {
        for (String tag : tags) {
            ((TextView) comments.getView().findViewById(R.id.tvAddTag)).setText(tag);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the buttons' debounce
            comments.getView().findViewById(R.id.tvAddTagButton).performClick();
            waitFor(() -> ((TextView) comments.getView().findViewById(R.id.tvAddTag)).getText().length() == 0);
        }
    }

    /** A folder's info page, its comments and tags tab. */
    static Fragment folderComments(FolderInfoActivity info) {
        ((TabLayout) info.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : info.getSupportFragmentManager().getFragments())
            if (f instanceof FolderCommentFragment) return f;
        return null;
    }

    static Fragment fileComments(FileInfoActivity info) {
        for (Fragment f : info.getSupportFragmentManager().getFragments())
            if (f instanceof com.torviro.troopim.FileDeck.Fragments.FileCommentFragment) return f;
        return null;
    }

    /** The tag chips' texts on an info page, as the user reads them. */
    static String chips(Fragment comments) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup flow = comments.getView().findViewById(R.id.flowlayout);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < flow.getChildCount(); i++)
            texts.append(i == 0 ? "" : ", ").append(((TextView) flow.getChildAt(i).findViewById(R.id.tvTagName)).getText().toString().trim());
        return texts.toString();
    }
    /** A file another user's app sends Alice reaches her app, which keeps it with the chat. */
    void sentToAlice(Socket from, String senderId, String file) throws Exception {
        int before = ConversationTable.getInstance(context).getConversationMessages(senderId, 1, "1").size();
        from.emit("send_message", new JSONObject().put("receiver_id", "1").put("entity", 1).put("message_type", 1).put("message", "")
                .put("attachment", "uploads/" + file));
        waitFor(() -> ConversationTable.getInstance(context).getConversationMessages(senderId, 1, "1").size() == before + 1);
    }

    /** File Deck's chat files, the row of the one named: the files of that chat. */
    FileDectAllUsersFilesActivity chatFilesOf(String name) throws Exception {
        FileDeckActivity deck = openFileDeck();
        RecyclerView chats = null;
        for (Fragment f : deck.getSupportFragmentManager().getFragments())
            if (f instanceof TmFilesFragment)
                chats = f.getView().findViewById(R.id.rvFilesList);
        RecyclerView tm = chats;
        waitFor(() -> tm.getAdapter() != null && tm.getAdapter().getItemCount() == 1);
        assertEquals(name, rowText(tm, 0, R.id.userName));
        tm.findViewHolderForAdapterPosition(0).itemView.performClick();
        return AppDriver.start(FileDectAllUsersFilesActivity.class, AppDriver.nextScreen());
    }

    @Test
    public void chatFilesAreListedByChatAndNarrowedByAdvancedSearch() throws Exception {
        logIn();
        Socket bob = CallsTest.connect(server, "bob@stub.works", "bob123");
        sentToAlice(bob, "2", "from-bob.pdf");
        sentToAlice(bob, "2", "notes.txt");
        bob.close();
        FileDectAllUsersFilesActivity files = chatFilesOf("Bob");
        RecyclerView list = files.findViewById(R.id.rvFilesList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        AppDriver.settle(100);
        View field = files.findViewById(R.id.search_et), row = list.getChildAt(0);
        Rect seen = new Rect();
        assertTrue(row.getGlobalVisibleRect(seen) && seen.height() == row.getHeight()); // a file's whole row in the list
        assertTrue(!field.isShown()); // no search field until she taps Search
        AppDriver.tap(files.findViewById(R.id.forkOutButton));
        assertTrue(field.isShown() && field.getGlobalVisibleRect(seen) && seen.height() == field.getHeight() && seen.height() > 0); // its search field, whole on the screen

        AppDriver.tap(files.findViewById(R.id.advanced_search_image));
        Intent request = shadowOf(files).getNextStartedActivityForResult().intent;
        FileDeckAdvSearchActivity search = Robolectric.buildActivity(FileDeckAdvSearchActivity.class, request).setup().get();
        search.findViewById(R.id.rlReceive).performClick();
        ((android.widget.Spinner) search.findViewById(R.id.spFileType)).setSelection(2); // "PDFs"
        search.findViewById(R.id.actionApply).performClick();
        shadowOf(files).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("uploads/from-bob.pdf", files.galleryList.get(0).getPath());
        AppDriver.tap(files.findViewById(R.id.clearSearch));
        assertTrue(!field.isShown()); // closed: the field hidden, all the chat's files again
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        AppDriver.tap(files.findViewById(R.id.forkOutButton));
        ((TextView) field).setText("notes"); // a file's own name, typed in the search field
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("uploads/notes.txt", files.galleryList.get(0).getPath());
        AppDriver.tap(files.findViewById(R.id.clearSearch));
        waitFor(() -> list.getAdapter().getItemCount() == 2); // whole again
        View cell = gridCell(files, R.id.optionMore, 0); // the chat's files as a grid
        assertEquals(files.galleryList.get(0).getPath().substring("uploads/".length()), ((TextView) cell.findViewById(R.id.tvFileNameGrid)).getText().toString());
    }

    /** Her phone sends Bob a file; its message id. */
    String sentToBob(String file) throws Exception {
        JSONObject[] sent = new JSONObject[1];
        phone.emit("send_message", new JSONObject().put("receiver_id", "2").put("entity", 1).put("message_type", 1).put("attachment", "uploads/" + file),
                (Ack) a -> sent[0] = ((JSONObject) a[0]).optJSONObject("data"));
        waitFor(() -> sent[0] != null);
        return sent[0].getString("message_id");
    }

    /** The first file of the chat's files, deleted from its row's options "from server", as she confirms it; its message id. */
    static String deleteEverywhere(FileDectAllUsersFilesActivity files) {
        String id = files.galleryList.get(0).getMessageID();
        ((RecyclerView) files.findViewById(R.id.rvFilesList)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivListMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDeleteViewServer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick(); // "This will delete files/folders permanently everywhere"
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** Files Alice sent Bob, deleted everywhere from the File Deck, are deleted for Bob too; offline, once she is back. */
    @Test
    public void chatFilesDeletedEverywhereAreDeletedForTheReceiver() throws Exception {
        sentToBob("plan.pdf");
        sentToBob("map.pdf");
        logIn();
        Socket bob = CallsTest.connect(server, "bob@stub.works", "bob123");
        JSONArray heard = new JSONArray();
        bob.on("delete_message", a -> heard.put(a[0]));
        FileDectAllUsersFilesActivity files = chatFilesOf("Bob");
        RecyclerView list = files.findViewById(R.id.rvFilesList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        rowText(list, 0, R.id.tvFileName);
        String online = deleteEverywhere(files);
        waitFor(() -> heard.length() == 1);
        assertEquals(1, server.store.message(online).optInt("is_deleted"));
        assertEquals("[\"" + online + "\"]", heard.getJSONObject(0).getJSONArray("message_id").toString()); // as his app's chat and File Deck read it
        assertEquals("1", heard.getJSONObject(0).getString("sender_id")); // his app marks it as her chat's delete does

        server.drop("1"); // she loses her connection: the delete waits in the app's queue for the next connect
        waitFor(() -> !AppSocket.mSocket.connected());
        rowText(list, 0, R.id.tvFileName);
        String offline = deleteEverywhere(files);
        SharedPreferences preferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        assertTrue(preferences.getString("delete_message_ids", "").contains(offline));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.settle(5000);
        waitFor(() -> heard.length() == 2 && "[]".equals(preferences.getString("delete_message_ids", "")));
        assertEquals(1, server.store.message(offline).optInt("is_deleted"));
        assertEquals("[\"" + offline + "\"]", heard.getJSONObject(1).getJSONArray("message_id").toString());
        bob.close();
    }

    /** Bob's side: a file Alice deletes everywhere from her File Deck leaves his chat files, opened or reopened, and his copy reads as taken back. */
    @Test
    public void chatFileDeletedEverywhereLeavesTheReceiversChatFiles() throws Exception {
        String plan = sentToBob("plan.pdf");
        sentToBob("map.pdf");
        home = AppDriver.start(MainActivity.class, app.loginAndRestore("bob@stub.works", "bob123"));
        FileDectAllUsersFilesActivity files = chatFilesOf("Alice");
        RecyclerView list = files.findViewById(R.id.rvFilesList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // her File Deck's request (FileDectAllUsersFilesActivity.deleteTheFile), from her phone
        phone.emit("delete_message", new JSONObject().put("message_id", new JSONArray().put(plan)).put("entity_id", "2").put("entity_type", 1).put("user_id", "1"));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("uploads/map.pdf", files.galleryList.get(0).getPath());
        int status = -1;
        for (ChatMessage m : ConversationTable.getInstance(context).getConversationMessages("1", 1, "2"))
            if (plan.equals(m.getMsgId())) status = m.getStatus();
        assertEquals(2, status); // as her chat's delete for everyone marks it
        AppDriver.tap(files.findViewById(R.id.backButton)); // he leaves her chat files and opens them again: as the open screen showed them
        assertTrue(files.isFinishing());
        FileDectAllUsersFilesActivity again = chatFilesOf("Alice");
        RecyclerView reopened = again.findViewById(R.id.rvFilesList);
        waitFor(() -> reopened.getAdapter() != null && reopened.getAdapter().getItemCount() > 0);
        assertEquals(1, reopened.getAdapter().getItemCount());
        assertEquals("uploads/map.pdf", again.galleryList.get(0).getPath());
    }

    /** Bob's side, a file Alice deleted everywhere before he logs in: the restore brings his copy as taken back, and his chat files leave it out. */
    @Test
    public void chatFileDeletedEverywhereBeforeTheReceiversLoginStaysDeleted() throws Exception {
        String plan = sentToBob("plan.pdf");
        sentToBob("map.pdf");
        phone.emit("delete_message", new JSONObject().put("message_id", new JSONArray().put(plan)).put("entity_id", "2").put("entity_type", 1).put("user_id", "1"));
        waitFor(() -> server.store.message(plan).optInt("is_deleted") == 1);
        home = AppDriver.start(MainActivity.class, app.loginAndRestore("bob@stub.works", "bob123"));
        FileDectAllUsersFilesActivity files = chatFilesOf("Alice");
        RecyclerView list = files.findViewById(R.id.rvFilesList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("uploads/map.pdf", files.galleryList.get(0).getPath());
    }

    static JSONObject first(Object message) {
        return message instanceof JSONArray ? ((JSONArray) message).optJSONObject(0) : (JSONObject) message;
    }

    @Test
    public void sharedChatFileReachesTheChosenUser() throws Exception {
        logIn();
        Socket bob = CallsTest.connect(server, "bob@stub.works", "bob123");
        JSONObject[] got = new JSONObject[1];
        bob.on("receive_message", a -> got[0] = first(a[0]));
        Socket carol = CallsTest.connect(server, "carol@stub.works", "carol123");
        sentToAlice(carol, "3", "plan.pdf");
        carol.close();
        FileDectAllUsersFilesActivity files = chatFilesOf("Carol");
        RecyclerView list = files.findViewById(R.id.rvFilesList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        rowText(list, 0, R.id.tvFileName);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivListMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlShareToTMView).performClick(); // its options: share in the app

        FileShareActivity share = AppDriver.start(FileShareActivity.class, AppDriver.nextScreen());
        share.findViewById(R.id.rl_userTab).performClick(); // its users
        RecyclerView contacts = share.findViewById(R.id.contactsList);
        waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getItemCount() > 1);
        AppDriver.searchesAndCloses(share.findViewById(R.id.search), share.findViewById(R.id.iv_search_close), contacts, "bo");
        int at = 0;
        while (!rowText(contacts, at, R.id.userName).equals("Bob")) at++;
        contacts.findViewHolderForAdapterPosition(at).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        share.findViewById(R.id.actionSend).performClick();
        waitFor(() -> got[0] != null && got[0].optString("sender_id").equals("1"));
        assertEquals("uploads/plan.pdf", got[0].getString("attachment"));
        bob.close();
    }

    @Test
    public void searchInAnOpenedSubfolderFindsItsOwnFiles() throws Exception {
        logIn();
        int docs = phoneFolder("Docs", 0), old = phoneFolder("Old", docs);
        phoneFile(docs, "readme.txt", "read me");
        phoneFile(old, "old.txt", "old text");
        MyDeckFolderFiles folder = openFolder("Docs");
        View oldRow = rowView(folder, folder.fileModelList.indexOf(row(folder, "Old"))).findViewById(R.id.top_views);
        long t = SystemClock.uptimeMillis(); // she double-taps Old's row: the subfolder opens on this screen
        oldRow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        oldRow.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        oldRow.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
        oldRow.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 120, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> folder.fileModelList.size() == 1 && row(folder, "old.txt") != null);
        AppDriver.tap(folder.findViewById(R.id.actionSearch));
        ((TextView) folder.findViewById(R.id.search_et)).setText("old");
        assertEquals(1, folder.fileModelList.size());
        assertEquals("old.txt", folder.fileModelList.get(0).getFileName()); // Old's file, not Docs' folder Old
    }

    /** A chat file's tag made on her phone reaches the app while it shows a File Deck file's comments and tags page. */
    @Test
    public void chatFileTagFromThePhoneWhileADeckFilePageIsOpen() throws Exception {
        logIn();
        int docs = phoneFolder("Docs", 0);
        phoneFile(docs, "plan.txt", "plan");
        MyDeckFolderFiles folder = openFolder("Docs");
        Fragment comments = fileComments(AppDriver.start(FileInfoActivity.class, tapForInfo(folder, 0)));
        addTags(comments, "survey");
        String id = sentToBob("plan.pdf");
        JSONObject[] ack = new JSONObject[1];
        phone.emit("filedeck_add_tag", new JSONObject().put("message_id", id).put("tags", "[\"trip\"]"), (Ack) a -> ack[0] = (JSONObject) a[0]);
        waitFor(() -> ack[0] != null && ConversationTable.getInstance(context).getTheTags(id).contains("trip")); // the app hears of it
        assertEquals("survey", chips(comments)); // the open page goes on with its file's own tags
    }

    /** A file another app shares goes to the folder shown when she taps Send, after she went back up from a subfolder. */
    @Test
    public void sharedFileGoesToTheFolderShownAfterBack() throws Exception {
        logIn();
        int docs = phoneFolder("Docs", 0), old = phoneFolder("Old", docs);
        File picked = new File(context.getExternalFilesDir(null), "ticket.txt");
        Files.write(picked.toPath(), "seat 12A".getBytes(StandardCharsets.UTF_8));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picked)).setClass(context, MyDeckShareActivity.class);
        MyDeckShareActivity chooser = AppDriver.start(MyDeckShareActivity.class, share);
        RecyclerView folders = chooser.findViewById(R.id.contactsList);
        waitFor(() -> folders.getAdapter() != null && folders.getAdapter().getItemCount() == 1);
        assertEquals("Docs", rowText(folders, 0, R.id.tvFolderName));
        folders.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.top_views).performClick();
        waitFor(() -> folders.getAdapter().getItemCount() == 1 && "Old".equals(rowText(folders, 0, R.id.tvFolderName)));
        folders.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.top_views).performClick();
        waitFor(() -> folders.getAdapter().getItemCount() == 0);
        chooser.onBackPressed(); // back up to Docs
        waitFor(() -> folders.getAdapter().getItemCount() == 1 && "Old".equals(rowText(folders, 0, R.id.tvFolderName)));
        Method work = MyDeckFileUploadsSeviceOreo.class.getDeclaredMethod("onHandleWork", Intent.class); // the system runs the upload work the chooser enqueued
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(MyDeckFileUploadsSeviceOreo.class).create().get(), new Intent());
        chooser.findViewById(R.id.actionSend).performClick();
        ConversationTable table = ConversationTable.getInstance(context);
        waitFor(() -> table.getUserFiles(docs, new JSONObject(), "ticket.txt").size() + table.getUserFiles(old, new JSONObject(), "ticket.txt").size() == 1); // uploaded: her app hears of it
        assertEquals(docs, serverDeck().getJSONArray("files").getJSONObject(0).getInt("folder_id"));
    }

    /** A file she deletes from a chat's files stays gone when she opens and closes the search, which rebuilds the list. */
    @Test
    public void chatFileDeletedStaysOutOfTheListAfterTheSearch() throws Exception {
        sentToBob("plan.pdf");
        sentToBob("map.pdf");
        logIn();
        FileDectAllUsersFilesActivity files = chatFilesOf("Bob");
        RecyclerView list = files.findViewById(R.id.rvFilesList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        rowText(list, 0, R.id.tvFileName);
        String gone = deleteEverywhere(files);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        AppDriver.tap(files.findViewById(R.id.forkOutButton));
        AppDriver.tap(files.findViewById(R.id.clearSearch));
        AppDriver.settle(100);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(!gone.equals(files.galleryList.get(0).getMessageID()));
    }

    /** The date picker the screen shows for the option, closed on its OK: the day it opens on, today. */
    static void pickDate(Activity screen, int option) {
        screen.findViewById(option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The chat files' advanced search, given only a start date, asks for the end; after a preset, a new start within it applies. */
    @Test
    public void advancedSearchTakesAStartDateAloneOrWithinAPreset() throws Exception {
        logIn();
        Socket bob = CallsTest.connect(server, "bob@stub.works", "bob123");
        sentToAlice(bob, "2", "from-bob.pdf");
        bob.close();
        FileDectAllUsersFilesActivity files = chatFilesOf("Bob");
        RecyclerView list = files.findViewById(R.id.rvFilesList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        AppDriver.tap(files.findViewById(R.id.forkOutButton));
        AppDriver.tap(files.findViewById(R.id.advanced_search_image));
        Intent request = shadowOf(files).getNextStartedActivityForResult().intent;
        FileDeckAdvSearchActivity search = Robolectric.buildActivity(FileDeckAdvSearchActivity.class, request).setup().get();
        pickDate(search, R.id.rlDateFrom);
        search.findViewById(R.id.actionApply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(search.getString(R.string.Please_select_to_date), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!search.isFinishing());

        search.findViewById(R.id.rlDateType).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView presets = ShadowDialog.getLatestDialog().findViewById(R.id.domain_list);
        presets.performItemClick(null, 3, 3); // "Last 30 days"
        pickDate(search, R.id.rlDateFrom); // today, within the preset
        search.findViewById(R.id.actionApply).performClick();
        assertTrue(search.isFinishing());
        shadowOf(files).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("uploads/from-bob.pdf", files.galleryList.get(0).getPath()); // today's file, within the range
    }

    /** A finger's double tap on a row of a folder's list: a subfolder opens in the same screen. */
    static void doubleTap(MyDeckFolderFiles folder, int position) {
        View row = rowView(folder, position).findViewById(R.id.top_views);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 120, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** In a folder she opens a subfolder and goes back up to it; then deletes a file she selects, from the toolbar, and the subfolder from its row. */
    @Test
    public void backFromASubfolderAndDeletesInTheFolder() throws Exception {
        logIn();
        int docs = phoneFolder("Docs", 0), old = phoneFolder("Old", docs);
        phoneFile(docs, "a.txt", "alpha");
        phoneFile(docs, "b.txt", "beta");
        phoneFile(old, "old.txt", "old text");
        MyDeckFolderFiles folder = openFolder("Docs");
        doubleTap(folder, folder.fileModelList.indexOf(row(folder, "Old")));
        waitFor(() -> folder.fileModelList.size() == 1 && row(folder, "old.txt") != null);
        folder.onBackPressed(); // back: Docs again, its subfolder and files
        waitFor(() -> folder.fileModelList.size() == 3 && row(folder, "a.txt") != null);

        rowView(folder, folder.fileModelList.indexOf(row(folder, "a.txt"))).findViewById(R.id.top_views).performLongClick(); // selects it
        shadowOf(Looper.getMainLooper()).idle();
        folder.findViewById(R.id.actionDeleteFromServer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick(); // Yes
        waitFor(() -> folder.fileModelList.size() == 2 && row(folder, "a.txt") == null);
        assertEquals(1, ConversationTable.getInstance(context).getUserFiles(docs, new JSONObject(), "").size()); // b.txt, as the server's answer left it

        View oldRow = rowView(folder, folder.fileModelList.indexOf(row(folder, "Old")));
        swipe(oldRow, -1);
        AppDriver.tap(oldRow.findViewById(R.id.rlDelete)); // the subfolder, deleted on this device only
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> folder.fileModelList.size() == 1 && row(folder, "Old") == null);
        assertTrue(!folder.isFinishing()); // Docs stays open
    }

    /** A chat file she downloads and then selects can be shared from the selection's bar. */
    @Test
    public void downloadedChatFileSelectedCanBeShared() throws Exception {
        logIn();
        Socket bob = CallsTest.connect(server, "bob@stub.works", "bob123");
        String onServer = AppDriver.upload(server, "plan.pdf", "plan".getBytes());
        bob.emit("send_message", new JSONObject().put("receiver_id", "1").put("entity", 1).put("message_type", 1).put("message", "").put("attachment", onServer));
        waitFor(() -> ConversationTable.getInstance(context).getConversationMessages("2", 1, "1").size() == 1);
        bob.close();
        FileDectAllUsersFilesActivity files = chatFilesOf("Bob");
        RecyclerView list = files.findViewById(R.id.rvFilesList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        rowText(list, 0, R.id.tvFileName);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivDownloadButton).performClick();
        waitFor(() -> files.galleryList.get(0).isDownloaded());
        rowText(list, 0, R.id.tvFileName);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.top_views).performLongClick(); // selects it
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(files.findViewById(R.id.actionShare).isShown());
    }
}
