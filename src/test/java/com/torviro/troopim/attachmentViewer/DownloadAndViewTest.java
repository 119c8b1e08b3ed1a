package com.torviro.troopim.attachmentViewer;

import static org.junit.Assert.assertEquals;
import static com.torviro.troopim.activity.login.AppDriver.waitFor;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.database.ConversationTable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * A video Bob sent while Alice was away is in her chat once she logs in; her tap on its download button
 * brings it from the server's storage into a local file, and a tap on it then opens the viewer on its page, the picture
 * he sent after it on the other (a picture's way is ConversationsTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadAndViewTest {
    AppDriver app;
    Socket bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.close();
        app.stop();
    }

    @Test
    public void receivedVideoIsDownloadedAndOpensFromTheChat() throws Exception {
        app = new AppDriver();

        // while Alice is away, Bob's app puts a video and then a picture on the server and sends the messages that name them
        byte[] video = "a short clip of the sea".getBytes();
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        options.query = "token=" + app.server.store.users.get("2").getString("api_key") + "&platform=3";
        bob = IO.socket(app.server.url(), options);
        bob.connect();
        waitFor(bob::connected);
        List<String> sentIds = new ArrayList<>();
        for (String name : new String[]{"sea.mp4", "lighthouse.png"}) {
            String onServer = AppDriver.upload(app.server, name, video);
            int before = sentIds.size();
            bob.emit("send_message", new JSONObject().put("receiver_id", "1").put("entity", 1).put("message_type", 1).put("attachment", onServer),
                    (Ack) a -> sentIds.add(((JSONObject) a[0]).optJSONObject("data").optString("message_id")));
            waitFor(() -> sentIds.size() > before);
        }
        String messageId = sentIds.get(0);
        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123")); // the restore brings it
        ConversationTable table = ConversationTable.getInstance(RuntimeEnvironment.getApplication());

        RecyclerView recent = home.findViewById(R.id.recentList); // Bob's conversation on her home
        waitFor(() -> recent.getAdapter() != null && recent.getAdapter().getItemCount() == 1);
        recent.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recent.layout(0, 0, 1080, 1920);
        recent.findViewHolderForAdapterPosition(0).itemView.performClick();
        ChatActivity chat = AppDriver.start(ChatActivity.class, AppDriver.nextScreen());
        RecyclerView list = chat.findViewById(R.id.rcvConversationList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 2).itemView; // the video, the picture after it
        row.findViewById(R.id.download_attachment).performClick();
        waitFor(() -> table.chekIfAlreadyDownloadedFile(messageId));
        String local = table.getConversationMessages("2", 1, "1").get(0).getFilePath();
        assertEquals(video.length, new File(local).length());

        AppDriver.settle(1000); // past the tap's debounce
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 2).itemView.findViewById(R.id.attachment).performClick();
        AppDriver.settle(200);
        ImageViewerFragment viewer = (ImageViewerFragment) chat.getSupportFragmentManager().findFragmentByTag("image_viewer");
        ViewPager pages = viewer.getDialog().findViewById(R.id.image_flippers);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(local, viewer.galleryModels.get(pages.getCurrentItem()).getPath()); // the page shown is the video tapped
        assertEquals(1, java.util.stream.IntStream.range(0, pages.getChildCount()).filter(i -> pages.getChildAt(i).findViewById(R.id.video_button).isShown()).count()); // Play on the video only, not the picture
    }
}
