package com.torviro.troopim.CustomView.mention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.gallery.AttachmentPreviewActivity;
import com.torviro.troopim.model.ShareMedia;
import com.torviro.troopim.socket.AppSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * Typing "@" and a name's start in a caption offers the matching contacts; the chosen one is put in the text.
 */
@RunWith(RobolectricTestRunner.class)
public class MentionControllerTest {

    private static Contact contact(String id, String name) {
        Contact c = new Contact();
        c.setUserId(id);
        c.setName(name);
        c.setEntityType(1);
        return c;
    }

    @Test
    public void typedMentionOffersContactsAndInsertsTheChosenOne() {
        AppSocket.loginUserID = "1";
        AppSocket.mentions_enabled = true;
        AppSocket.allContcts.clear();
        AppSocket.allContcts.add(contact("2", "Bob"));
        AppSocket.allContcts.add(contact("3", "Carol"));
        ArrayList<ShareMedia> media = new ArrayList<>();
        ShareMedia doc = new ShareMedia();
        doc.setFilePath("/sdcard/plan.pdf");
        media.add(doc);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttachmentPreviewActivity.class)
                .putParcelableArrayListExtra("media_data", media).putExtra("user_name", "Bob").putExtra("user_id", "2").putExtra("entity_type", 1);
        AttachmentPreviewActivity activity = Robolectric.buildActivity(AttachmentPreviewActivity.class, intent).setup().get();
        EditText caption = activity.findViewById(R.id.newMessage);
        ListView suggestions = activity.findViewById(R.id.listView);

        caption.setText("see @ca");
        caption.setSelection(caption.length());
        caption.append("r");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        assertEquals(1, suggestions.getAdapter().getCount());
        assertEquals("Carol", ((Contact) suggestions.getAdapter().getItem(0)).getName());

        suggestions.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("see @Carol\u200c ", caption.getText().toString());
        assertTrue(suggestions.getVisibility() != View.VISIBLE);
    }
}
