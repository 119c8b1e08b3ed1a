package com.torviro.troopim.CustomView.mention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.gallery.AttachmentPreviewActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.model.ShareMedia;
import com.torviro.troopim.socket.AppSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;

/**
 * After a fresh login, typing "@" and a name's start in a caption offers the matching contacts;
 * the chosen one is put in the text.
 */
@RunWith(RobolectricTestRunner.class)
public class MentionControllerTest {

    private AppDriver driver;

    @After
    public void stop() throws Exception {
        driver.stop();
    }

    @Test
    public void typedMentionOffersContactsAndInsertsTheChosenOne() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // as on a phone up for a while
        driver = new AppDriver();
        AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        AppDriver.waitFor(() -> !AppSocket.allContcts.isEmpty()); // home has had the app read the restored contacts of her unit
        ArrayList<ShareMedia> media = new ArrayList<>();
        ShareMedia doc = new ShareMedia();
        doc.setFilePath("/sdcard/plan.pdf");
        media.add(doc);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttachmentPreviewActivity.class)
                .putParcelableArrayListExtra("media_data", media).putExtra("user_name", "Bob").putExtra("user_id", "2").putExtra("entity_type", 1);
        AttachmentPreviewActivity activity = AppDriver.start(AttachmentPreviewActivity.class, intent); // as a chat with Bob opens it
        EditText caption = activity.findViewById(R.id.newMessage);
        ListView suggestions = activity.findViewById(R.id.listView);

        caption.setText("see @bo");
        caption.setSelection(caption.length());
        caption.append("b");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        assertEquals(1, suggestions.getAdapter().getCount());
        assertEquals("Bob", ((Contact) suggestions.getAdapter().getItem(0)).getName());

        suggestions.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("see @Bob\u200c ", caption.getText().toString());
        assertTrue(suggestions.getVisibility() != View.VISIBLE);
    }
}
