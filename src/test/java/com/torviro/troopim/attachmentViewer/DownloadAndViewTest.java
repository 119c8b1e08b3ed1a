package com.torviro.troopim.attachmentViewer;

import static org.junit.Assert.assertEquals;
import static com.torviro.troopim.activity.login.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.torviro.troopim.Helper.FileDownLoader;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.DatabaseHelper;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.StubServer;

/**
 * A picture Bob sent is downloaded from the server's storage into a local file and opens in the
 * image viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadAndViewTest {
    StubServer server;

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void receivedPictureIsDownloadedAndShown() throws Exception {
        server = new StubServer(0);
        Context context = RuntimeEnvironment.getApplication();
        AppSocket.LOCAL_CONFIG_PATH = server.url();
        AppSocket.loginUserID = "1";
        ContentValues bob = new ContentValues();
        bob.put("user_id", 2);
        bob.put("name", "Bob");
        bob.put("user_status", 1);
        UsersTable.getInstance(context).addUser(bob);

        // Bob's app put the picture on the server
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        RequestBody upload = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("messenger_attachment[0]", "sea.png",
                RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build();
        String body = new OkHttpClient().newCall(new Request.Builder().url(Api.ApiFileUpload()).post(upload).build()).execute().body().string();
        String onServer = new JSONObject(body).getJSONArray("attachment_list").getJSONObject(0).getString("file");

        ConversationTable table = ConversationTable.getInstance(context);
        DatabaseHelper.getInstance(context).getWritableDatabase().execSQL("DELETE FROM messenger");
        table.addOrUpdateMessage(new JSONObject().put("message_id", "401").put("sender_id", "2").put("receiver_id", "1").put("is_group", 0)
                .put("message_type", 1).put("attachment", onServer).put("status", 1).put("is_sync", 1).put("created_at", "2026-12-14 12:00:00"),
                false, false, false, false, false, true, true);

        FragmentActivity chat = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new FileDownLoader(null, chat, "401", "Bob").execute(Api.getImagePath() + onServer);
        waitFor(() -> table.chekIfAlreadyDownloadedFile("401"));
        String local = table.getConversationMessages("2", 1, "1").get(0).getFilePath();
        assertEquals(png.size(), new File(local).length());

        Navigation.getInstance().imageViewer(chat, chat.getSupportFragmentManager(), local, "401", "2", 1, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        ImageViewerFragment viewer = (ImageViewerFragment) chat.getSupportFragmentManager().findFragmentByTag("image_viewer");
        ViewPager pages = viewer.getDialog().findViewById(R.id.image_flippers);
        assertEquals(1, pages.getAdapter().getCount());
    }

}
