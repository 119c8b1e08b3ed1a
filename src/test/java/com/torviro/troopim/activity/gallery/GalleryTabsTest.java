package com.torviro.troopim.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.attachmentViewer.ImageViewerFragment;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.socket.client.Ack;
import io.socket.client.Socket;

/**
 * A conversation's gallery lists what was shared in it: pictures under media, files under
 * documents and links under links, each only once and only from this conversation. Alice opens it
 * from her chat with Bob (its Media option); a tap on one of his photos opens the viewer on it, holding his photos.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTabsTest {
    AppDriver driver;

    @After
    public void tearDown() throws Exception {
        driver.stop();
    }

    @Test
    public void tabsListTheSharedMediaDocumentsAndLinks() throws Exception {
        driver = new AppDriver();
        // while Alice is away, Bob and Carol write her; Alice writes Bob from her phone
        String[][] sent = {{"bob", "1", "", "uploads/beach.jpg"}, {"bob", "1", "", "uploads/dunes.jpg"}, {"alice", "2", "", "uploads/plan.pdf"}, {"bob", "1", "see https://example.org/page", ""},
                {"bob", "1", "no link here", ""}, {"carol", "1", "", "uploads/other.jpg"}};
        for (String[] m : sent) {
            Socket from = CallsTest.connect(driver.server, m[0] + "@stub.works", m[0] + "123");
            JSONObject[] ack = new JSONObject[1];
            from.emit("send_message", new JSONObject().put("receiver_id", m[1]).put("entity", 1).put("message_type", m[3].isEmpty() ? 0 : 1)
                    .put("message", m[2]).put("attachment", m[3]), (Ack) a -> ack[0] = (JSONObject) a[0]);
            AppDriver.waitFor(() -> ack[0] != null);
            from.close();
        }
        MainActivity home = AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123")); // the restore brings them
        RecyclerView recent = home.findViewById(R.id.recentList);
        AppDriver.waitFor(() -> recent.getAdapter() != null && recent.getAdapter().getItemCount() == 2); // Bob and Carol
        recent.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recent.layout(0, 0, 1080, 1920);
        for (int i = 0; i < 2; i++) {
            View row = recent.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.userName)).getText().toString().trim().equals("Bob")) row.performClick();
        }
        ChatActivity chat = AppDriver.start(ChatActivity.class, AppDriver.nextScreen());
        chat.findViewById(R.id.chatMedia).performClick();
        GalleryActivity gallery = AppDriver.start(GalleryActivity.class, AppDriver.nextScreen());
        ViewPager pager = gallery.findViewById(R.id.container);
        assertEquals(1, shownIn(pager, 1, R.id.documentsList));
        assertEquals(1, shownIn(pager, 2, R.id.webLinksList));
        assertEquals(2, shownIn(pager, 0, R.id.mediaList));
        // a tap on Bob's first photo (the list's second, newest first) opens the viewer on it, holding both
        RecyclerView media = gallery.findViewById(R.id.mediaList);
        AppDriver.tap(media.findViewHolderForAdapterPosition(1).itemView);
        ImageViewerFragment shown = (ImageViewerFragment) gallery.getSupportFragmentManager().findFragmentByTag("image_viewer");
        assertNotNull(shown);
        ViewPager viewer = shown.getDialog().findViewById(R.id.image_flippers);
        assertEquals(2, viewer.getAdapter() == null ? 0 : viewer.getAdapter().getCount()); // an empty viewer gets no adapter
        assertEquals(1, viewer.getCurrentItem());
    }

    /** With the company's external sharing off, Share in the viewer on Bob's photo says so and closes the viewer. */
    @Test
    public void shareInTheViewerSaysSharingIsOff() throws Exception {
        JSONObject seed = AppDriver.seed();
        seed.getJSONObject("permissions").put("31", new JSONObject().put("external_sharing", 0));
        driver = new AppDriver(seed);
        Socket bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        JSONObject[] ack = new JSONObject[1];
        bob.emit("send_message", new JSONObject().put("receiver_id", "1").put("entity", 1).put("message_type", 1)
                .put("message", "").put("attachment", "uploads/beach.jpg"), (Ack) a -> ack[0] = (JSONObject) a[0]);
        AppDriver.waitFor(() -> ack[0] != null);
        bob.close();
        Intent home = driver.loginAndRestore("alice@stub.works", "alice123");
        // the app asks for the permissions again when its socket connects, at most once in 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppDriver.start(MainActivity.class, home);
        AppDriver.waitFor(() -> !AppSocket.FILE_SHARING_IS_ENABLED);
        Navigation.getInstance().chat(RuntimeEnvironment.getApplication(), "2", 1, 0, 0, "", false, null);
        ChatActivity chat = AppDriver.start(ChatActivity.class, AppDriver.nextScreen());
        chat.findViewById(R.id.chatMedia).performClick();
        GalleryActivity gallery = AppDriver.start(GalleryActivity.class, AppDriver.nextScreen());
        assertEquals(1, shownIn(gallery.findViewById(R.id.container), 0, R.id.mediaList));
        RecyclerView media = gallery.findViewById(R.id.mediaList);
        AppDriver.tap(media.findViewHolderForAdapterPosition(0).itemView);
        ImageViewerFragment shown = (ImageViewerFragment) gallery.getSupportFragmentManager().findFragmentByTag("image_viewer");
        shown.getDialog().findViewById(R.id.actionShare).performClick();
        AppDriver.settle(200);
        assertEquals(gallery.getString(R.string.External_sharing_is_disable), ShadowToast.getTextOfLatestToast());
        assertNull(gallery.getSupportFragmentManager().findFragmentByTag("image_viewer"));
    }

    static int shownIn(ViewPager pager, int tab, int listId) {
        pager.setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = null;
        for (int i = 0; i < pager.getChildCount() && list == null; i++) {
            list = pager.getChildAt(i).findViewById(listId);
        }
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }
}
