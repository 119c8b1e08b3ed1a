package com.torviro.troopim.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torviro.troopim.R;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.DatabaseHelper;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A conversation's gallery lists what was shared in it: pictures under media, files under
 * documents and links under links, each only once and only from this conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTabsTest {

    @Test
    public void tabsListTheSharedMediaDocumentsAndLinks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE).edit().putString("user_id", "1").commit();
        AppSocket.loginUserID = "1";
        ContentValues bob = new ContentValues();
        bob.put("user_id", 2);
        bob.put("name", "Bob");
        bob.put("user_status", 1);
        UsersTable.getInstance(context).addUser(bob);
        ConversationTable table = ConversationTable.getInstance(context);
        // the tables outlive a test in this runner: only this test's messages
        DatabaseHelper.getInstance(context).getWritableDatabase().execSQL("DELETE FROM messenger");
        stored(table, "201", "2", 1, "", "attachments/1/beach.jpg");
        stored(table, "202", "1", 1, "", "attachments/2/plan.pdf");
        stored(table, "203", "2", 0, "see https://example.org/page", "");
        stored(table, "204", "2", 0, "no link here", "");
        stored(table, "205", "3", 1, "", "attachments/3/other.jpg");

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putExtra("entity", 1).putExtra("entityId", "2")).setup().get();
        ViewPager pager = gallery.findViewById(R.id.container);
        assertEquals(1, shownIn(pager, 0, R.id.mediaList));
        assertEquals(1, shownIn(pager, 1, R.id.documentsList));
        assertEquals(1, shownIn(pager, 2, R.id.webLinksList));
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

    static void stored(ConversationTable table, String id, String from, int type, String text, String attachment) throws Exception {
        table.addOrUpdateMessage(new JSONObject().put("message_id", id).put("sender_id", from).put("receiver_id", from.equals("1") ? "2" : "1")
                .put("is_group", 0).put("message_type", type).put("message", text).put("attachment", attachment).put("status", 1)
                .put("is_sync", 1).put("created_at", "2026-12-14 10:00:" + id.substring(1)), false, false, false, false, false, true, true);
    }
}
