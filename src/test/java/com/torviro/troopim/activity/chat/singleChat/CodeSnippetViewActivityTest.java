package com.torviro.troopim.activity.chat.singleChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.socket.AppSocket;
import com.torviro.troopim.syntax.CodingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A code snippet message opens highlighted: its keywords, strings and comments are coloured and its lines numbered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CodeSnippetViewActivityTest {

    @Test
    public void snippetIsShownHighlighted() {
        AppSocket.context = RuntimeEnvironment.getApplication();
        ChatMessage message = new ChatMessage();
        message.setMsgId("m1");
        message.setMessageType(25);
        message.setMessageAttachment("files/Hello.java");
        message.setAttachmentDownloaded(true);
        message.setMessage("{\"codedata\":\"public class Hello {\\n  // says hi\\n  String s = \\\"hi\\\";\\n}\"}", 25);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CodeSnippetViewActivity.class)
                .putExtra("message", message).putExtra("name", "Bob").putExtra("message_id", "m1");
        CodeSnippetViewActivity activity = Robolectric.buildActivity(CodeSnippetViewActivity.class, intent).setup().get();

        Spanned shown = (Spanned) ((CodingView) activity.findViewById(R.id.cvCodeView)).getText();
        String text = shown.toString();
        assertTrue(text, text.startsWith("1  public class Hello {"));
        assertEquals(0xFF00979C, colourAt(shown, text.indexOf("public")));
        assertEquals(0xFF95A5A6, colourAt(shown, text.indexOf("says")));
        assertEquals(0xFF005C5F, colourAt(shown, text.indexOf("\"hi\"")));
    }

    private static int colourAt(Spanned text, int index) {
        ForegroundColorSpan[] spans = text.getSpans(index, index + 1, ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }
}
