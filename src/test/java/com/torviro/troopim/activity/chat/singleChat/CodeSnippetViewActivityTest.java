/*
 * Drives the app end to end under Robolectric: AppDriver starts a stub server, Bob's plain socket
 * posts a code-snippet message whose file was uploaded first, and Alice's home, chat and snippet
 * screens are opened in turn by clicking a row and starting the intent that click queued.
 * aliceGetsSnippetFromBob creates both the driver and Bob's socket for each test, and stop closes
 * them, so every test calls that helper first. One test checks the shown code's line numbers and
 * colour spans. The other checks that the snippet's file is downloaded only once storage
 * permission is granted.
 */
package com.torviro.troopim.activity.chat.singleChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.syntax.CodingView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.socket.client.Socket;

/**
 * Bob sends Alice a code snippet from his app; she opens it from their chat: its keywords, strings
 * and comments are coloured and its lines numbered.
 */
@RunWith(RobolectricTestRunner.class)
public class CodeSnippetViewActivityTest {
    /**
     * Created anew by aliceGetsSnippetFromBob for each test; it owns the stub server that the
     * upload, Bob's socket and Alice's login all go to.
     */
    AppDriver driver;
    Socket bob;

    /**
     * Bob's socket is closed before the driver stops the server it is connected to.
     */
    @After
    public void stop() throws Exception {
        bob.close();
        driver.stop();
    }

    @Test
    public void snippetIsShownHighlighted() throws Exception {
        // One keyword, one line comment and one string literal, so each of the three highlight
        // colours has a token to check.
        String code = "public class Hello {\n  // says hi\n  String s = \"hi\";\n}";
        MainActivity home = aliceGetsSnippetFromBob("snippet1", "Hello.java", code);
        // The first visit only has to start the download; the database flag awaited next is what
        // marks it done.
        ChatActivity chat = openChat(home); // the snippet's row downloads its file
        String messageId = chat.messageList.get(chat.messageList.size() - 1).getMsgId();
        // Polls the local table until the snippet's message id is recorded as downloaded.
        AppDriver.waitFor(() -> ConversationTable.getInstance(home).chekIfAlreadyDownloadedFile(messageId));
        // The chat is left and opened again, so the snippet's row is bound anew after its file is
        // recorded as downloaded.
        chat.onBackPressed();
        chat = openChat(home);
        RecyclerView messages = chat.findViewById(R.id.rcvConversationList);
        // The snippet is Bob's only and last message, so it sits at the adapter's last position;
        // its tap-more link opens the viewer.
        row(messages, messages.getAdapter().getItemCount() - 1).findViewById(R.id.tvTapMore).performClick();
        // nextScreen returns the intent the tap queued, and the activity is started from it.
        CodeSnippetViewActivity activity = AppDriver.start(CodeSnippetViewActivity.class, AppDriver.nextScreen());

        Spanned shown = (Spanned) ((CodingView) activity.findViewById(R.id.cvCodeView)).getText();
        String text = shown.toString();
        assertTrue(text, text.startsWith("1  public class Hello {"));
        // In "1  public class Hello {" the word public begins at index 3; the span found there
        // must carry the keyword colour.
        assertEquals(0xFF00979C, colourAt(shown, text.indexOf("public")));
        assertEquals(0xFF95A5A6, colourAt(shown, text.indexOf("says")));
        assertEquals(0xFF005C5F, colourAt(shown, text.indexOf("\"hi\"")));
    }

    /** Bob sends Alice the snippet from his app; she signs in. */
    private MainActivity aliceGetsSnippetFromBob(String deviceMessageId, String fileName, String code) throws Exception {
        driver = new AppDriver();
        String file = AppDriver.upload(driver.server, fileName, code.getBytes());
        bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        // The snippet's code travels inside message as a JSON string under codedata, and
        // attachment holds the server path that upload returned.
        bob.emit("send_message", new JSONObject().put("sender_id", "2").put("receiver_id", "1").put("message_type", 26).put("entity", 1).put("is_group", 0)
                .put("message_id", "0").put("android_dev_msg_id", deviceMessageId).put("attachment", file)
                .put("message", new JSONObject().put("codedata", code).toString()));
        // Gives the stub server time to store Bob's message before Alice signs in and her
        // conversations are restored.
        Thread.sleep(500);

        // loginAndRestore yields the home intent; MainActivity is started from it with Bob's
        // message already on the server.
        return AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
    }

    private static ChatActivity openChat(MainActivity home) throws Exception {
        // Bob's chat is the only conversation, so it is row 0 of the recent list.
        row(home.findViewById(R.id.recentList), 0).performClick();
        ChatActivity chat = AppDriver.start(ChatActivity.class, AppDriver.nextScreen());
        // The chat loads its messages asynchronously; callers read messageList only after at least
        // one is present.
        AppDriver.waitFor(() -> chat.messageList.size() > 0);
        return chat;
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView creates view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int colourAt(Spanned text, int index) {
        // Only spans covering the one character at index are returned, and the last one in the
        // array is read; with no span there the array is empty and the lookup throws.
        ForegroundColorSpan[] spans = text.getSpans(index, index + 1, ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }

    /** Alice sees Bob's snippet in their chat before she allows storage; once allowed, opening it downloads its file. */
    @Test
    public void snippetOpenedWithStorageAllowedIsDownloaded() throws Exception {
        MainActivity home = aliceGetsSnippetFromBob("snippet2", "Hi.java", "class Hi {}");
        // Storage is denied before the chat opens, so showing the snippet's row cannot download
        // its file.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST);
        ChatActivity chat = openChat(home);
        RecyclerView messages = chat.findViewById(R.id.rcvConversationList);
        View snippet = row(messages, messages.getAdapter().getItemCount() - 1); // shown from the server, not downloaded
        String messageId = chat.messageList.get(chat.messageList.size() - 1).getMsgId();
        // Leaves half a second for any download to run before asserting that none was recorded.
        AppDriver.settle(500);
        assertFalse(ConversationTable.getInstance(home).chekIfAlreadyDownloadedFile(messageId));

        // Granting storage only now means the download must come from opening the snippet, not
        // from the row being shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST);
        snippet.findViewById(R.id.tvTapMore).performClick();
        AppDriver.start(CodeSnippetViewActivity.class, AppDriver.nextScreen());
        // The snippet screen opened after the grant is what downloads the file; this waits for the
        // table to record it.
        AppDriver.waitFor(() -> ConversationTable.getInstance(home).chekIfAlreadyDownloadedFile(messageId));
    }
}
