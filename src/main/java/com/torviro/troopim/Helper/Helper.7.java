package com.torviro.troopim.Helper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.activity.chat.singleChat.MySpannable;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Helper {
    /**
     * The input is parsed in the device's default time zone and formatted in Asia/Kolkata. On a
     * UTC device, "… 10:00:00" becomes "… 15:30:00", and a late time rolls over to the next day.
     * Null, empty, "null" or unparsable input gives "".
     */
    public String localDateToIndiaDateTime(String inputDateTime)
    {
        String indiaDateTime ="";
        try {
            if (inputDateTime != null) {
                if (!inputDateTime.isEmpty() && !inputDateTime.equals("null")) {
                    // Input format for date and time
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = inputFormat.parse(inputDateTime);

                    // Set the output format and time zone
                    SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    outputFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                    indiaDateTime = outputFormat.format(date);


                    return indiaDateTime;
                }
                else return "";
            }
            else return indiaDateTime;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return indiaDateTime;
        }
    }

    /**
     * The page is read on a new thread and stored with ConversationTable under this id with type
     * "code". Each line, including the last, ends with "\n".
     */
    public static String getUrlContents(String url, String id)
    {
        StringBuilder content = new StringBuilder();
        String theUrl = url;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try
                {
                    // Create a URL for the desired page
                    URL url = new URL(theUrl);

                    // Read all the text returned by the server
                    URLConnection urlConnection = url.openConnection();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String str;
                    while ((str = bufferedReader.readLine()) != null)
                    {
                        content.append(str + "\n");
                    }

                    JSONObject object = new JSONObject();

                    // Single quotes are swapped for a placeholder token before the body is stored
                    // as "codedata".
                    object.put("codedata",content.toString().replace("'", "JiMzOTsNCg"));

                    ConversationTable.getInstance(AppSocket.context).updateTheCodeSnippetData(object.toString(),id,"code");
                    bufferedReader.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        return content.toString();
    }

    /**
     * The bytes are decoded with the platform default charset. Any exception, including a missing
     * file, returns null.
     */
    public String getTheFileContent(String filename)
    {
        try {
            File file = new File(filename);
            FileInputStream fin = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length()];
            fin.read(buffer);
            String fileData = new String(buffer);
            return fileData;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public CharSequence replaceSpecialCharss(String text,Handler qiuckreplydialogHandler,ChatMessage chatMessage)
    {

        try {


            if (text != null && text.length() > 0) {

                // For non-empty input, the displayed text begins with this added space.
                text = (" " + text);

                text = replaceString(text);


                // If any of the four markers is present, HTML is always produced (fromReply false)
                // and parsed into spans.
                if (text.contains("c3RyaWtldGhyb3VnaA") || text.contains("aXRhbGljcw") || text.contains("dW5kZXJzY29yZQ") || text.contains("aHlwaGVu"))
                {
                    text = getHtmTagsData(text + " ", false);

                    SpannableString spannableString = new SpannableString(Html.fromHtml(text));
                    setTheClickableCode(spannableString);
                    return extractFlagsForTextViewTrue(spannableString,qiuckreplydialogHandler,chatMessage,true);
                }
                else
                {

                    // Here the text contains none of the four markers, so only mentions can change
                    // it. With fromReply true and no mention, the text comes back unchanged.
                    text = getHtmTagsData(text, true);

                    CharSequence charSequence = new String(text);

                    SpannableString spannableText = new SpannableString(charSequence);

                    // This literal is exactly the markup getHtmTagsData emits for a mention. Only
                    // then is the text parsed as HTML; otherwise it stays plain.
                    if(text.contains("<b><span style=\"color:#4f8bd0;\">")) {
                        spannableText = new SpannableString(Html.fromHtml(text));
                        setTheClickableCode(spannableText);
                    }
                    return extractFlagsForTextView(spannableText.toString() + " ",qiuckreplydialogHandler,chatMessage,false);
                }
            } else return "";
        }catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }


    public CharSequence extractFlagsForTextViewTrue(SpannableString spannableString,Handler qiuckreplydialogHandler,ChatMessage chatMessage,boolean fromsend) {
        String message = spannableString.toString();

        // "....more" is 8 characters long. Only its first occurrence becomes clickable.
        if (spannableString.toString().contains("....more")) {
            spannableString.setSpan(new MySpannable(false) {
                @Override
                public void onClick(View widget) {
                    // When SOCKET_OPENED_ACTIVITY is 4 or 15, message 16 goes to the handler
                    // passed in; otherwise it goes to the shared handler in HandlerHolder. A null
                    // handler means the click does nothing.
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 4 || AppSocket.SOCKET_OPENED_ACTIVITY == 15) {
                        if(qiuckreplydialogHandler != null)
                            qiuckreplydialogHandler.obtainMessage(16,chatMessage).sendToTarget();
                    }  else {
                        if (HandlerHolder.qiuckreplydialogHandler != null) {
                            HandlerHolder.qiuckreplydialogHandler.obtainMessage(16, chatMessage).sendToTarget();
                        }
                    }

                }
            }, message.indexOf("....more"), message.indexOf("....more") + 8, 0);

        }

        return spannableString;
    }


     public CharSequence replaceSpecialChar(String text)
     {

         try {


             if (text != null && text.length() > 0) {

                 text = (" " + text);

                 text = replaceString(text);


                 if (text.contains("c3RyaWtldGhyb3VnaA") || text.contains("aXRhbGljcw") || text.contains("dW5kZXJzY29yZQ") || text.contains("aHlwaGVu"))
                 {
                     text = getHtmTagsData(text + " ", false);

                     SpannableString spannableString = new SpannableString(Html.fromHtml(text));
                     setTheClickableCode(spannableString);
                     return spannableString;
                 }
                 else
                 {

                     text = getHtmTagsData(text, true);

                     CharSequence charSequence = new String(text);

                     SpannableString spannableText = new SpannableString(charSequence);

                     if(text.contains("<b><span style=\"color:#4f8bd0;\">")) {
                         spannableText = new SpannableString(Html.fromHtml(text));
                         setTheClickableCode(spannableText);
                     }
                     return spannableText;
                 }
             } else return "";
         }catch (Exception e)
         {
             e.printStackTrace();
             return "";
         }
     }

     public void setTheClickableCode(SpannableString spannableString)
     {
         // The first non-null underline span's range is recorded under its array index. A colour
         // span at that same index and range is the only one marked clickable.
         ForegroundColorSpan[] foregroundColorSpanObjects = spannableString.getSpans(0, spannableString.length(), ForegroundColorSpan.class);
         UnderlineSpan[] underlineSpanObjects = spannableString.getSpans(0, spannableString.length(), UnderlineSpan.class);
         JSONObject object = new JSONObject();

         if(underlineSpanObjects.length > 0) {
             for (int j = 0; j < underlineSpanObjects.length; j++) {
                 if (underlineSpanObjects[j] != null) {
                     int start = spannableString.getSpanStart(underlineSpanObjects[j]);
                     int end = spannableString.getSpanEnd(underlineSpanObjects[j]);
                     JSONObject object1 = new JSONObject();
                     try {
                         object1.put("start", start);
                         object1.put("end", end);
                         object.put(String.valueOf(j), object1);
                         break;
                     } catch (Exception e) {
                         e.printStackTrace();
                         break;
                     }
                 }
             }
         }

         if(foregroundColorSpanObjects.length > 0) {
             for (int j = 0; j < foregroundColorSpanObjects.length; j++) {
                 if (foregroundColorSpanObjects[j] != null) {
                     int start = spannableString.getSpanStart(foregroundColorSpanObjects[j]);
                     int end = spannableString.getSpanEnd(foregroundColorSpanObjects[j]);
                     boolean isClickable = false;

                     // true only when this span has the same range as the recorded underline span
                     if (object.has(String.valueOf(j)) && start == object.optJSONObject(String.valueOf(j)).optInt("start") && end == object.optJSONObject(String.valueOf(j)).optInt("end"))
                         isClickable = true;


                     // The clickable span receives the visible text it covers, taken after HTML
                     // parsing.
                     String textToBeHighlighted = spannableString.toString().substring(start, end);
                     // Every colour span gets a myClickableSpan. Only the isClickable flag differs
                     // between them.
                     spannableString.setSpan(new myClickableSpan(textToBeHighlighted, isClickable), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


                 }
             }
         }
     }

    public String replaceGroup(String text)
    {

        try {


            if (text != null && text.length() > 0) {

                // Angle brackets typed by the user become placeholder tokens before markers turn
                // into HTML tags. This keeps them from being read as markup. They are not
                // converted back here.
                text = text.replaceAll("<", "E1kQg");
                text = text.replaceAll(">", "7qwr6");

                text = replaceString(text);

                CharSequence charSequence;
                SpannableString spannableText;

                if (text.contains("c3RyaWtldGhyb3VnaA") || text.contains("aXRhbGljcw") || text.contains("dW5kZXJzY29yZQ") || text.contains("aHlwaGVu")) {
                    text = getHtmTagsData(text + " ", false);
                }
                else
                {
                    // Without markers, the only change is newlines becoming "<br>". No leading
                    // space is added, unlike in replaceSpecialChars.
                    text = text.replaceAll("\n","<br>");
                    charSequence = new String(text);

                    spannableText = new SpannableString(charSequence);
                    return spannableText.toString();
                }
                return text;

            } else return "";
        }catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    public String replaceSpecialChars(String text)
    {

        try {


            if (text != null && text.length() > 0) {

                // The result always starts with this extra space when text is non-empty. Null or
                // empty input gives "".
                text = (" " + text);

                text = text.replaceAll("<", "E1kQg");
                text = text.replaceAll(">", "7qwr6");

                text = replaceString(text);


                if (text.contains("c3RyaWtldGhyb3VnaA") || text.contains("aXRhbGljcw") || text.contains("dW5kZXJzY29yZQ") || text.contains("aHlwaGVu"))
                {
                    text = getHtmTagsData(text + " ", false);
                    return text;
                }
                else
                {

                    text = text.replace("\n","<br>");
                    return text;
                }
            } else return "";
        }catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    public String getHtmTagsData(String text , boolean fromReply)
    {
        boolean isTagOccured = false;
        String originalText = text;
        // Newlines are swapped for a placeholder so the (.*?) patterns below, whose dot does not
        // match line breaks, can pair markers across lines. They come back as "\n" and then "<br>"
        // further down.
        text = text.replaceAll("\n", "dXBlbmRyYQ==");


// For bold
        Matcher m = Pattern.compile("aHlwaGVu(.*?)aHlwaGVu").matcher(text);
        while (m.find()) {
            // The matcher keeps scanning the text as it was when it was created. replace()
            // rewrites every copy of the matched pair at once, so later finds of the same pair
            // change nothing further.
            text = text.replace("aHlwaGVu" + m.group(1) + "aHlwaGVu", "<b>" + m.group(1) + "</b>");

        }

// For strike through text
        Matcher txt1 = Pattern.compile("c3RyaWtldGhyb3VnaA(.*?)c3RyaWtldGhyb3VnaA").matcher(text); //used grouping here
        while (txt1.find()) {
            text = text.replace("c3RyaWtldGhyb3VnaA" + txt1.group(1) + "c3RyaWtldGhyb3VnaA", "<s>" + txt1.group(1) + "</s>");
        }


// For italics
        Matcher txt2 = Pattern.compile("aXRhbGljcw(.*?)aXRhbGljcw").matcher(text); //used grouping here
        while (txt2.find()) {
            text = text.replace("aXRhbGljcw" + txt2.group(1) + "aXRhbGljcw", "<i>" + txt2.group(1) + "</i>");
        }

// For Underline
        Matcher txt3 = Pattern.compile("dW5kZXJzY29yZQ(.*?)dW5kZXJzY29yZQ").matcher(text); //used grouping here
        while (txt3.find()) {
            text = text.replace("dW5kZXJzY29yZQ" + txt3.group(1) + "dW5kZXJzY29yZQ", "<u>" + txt3.group(1) + "</u>");
        }


        // A mention starts with "@" or the full-width "＠" and ends at an alphanumeric or
        // whitespace character followed by U+200C. Because "<", ">" and "/" are allowed in
        // between, the match can take in formatting tags added above.
        Pattern pattern = Pattern.compile("(?:@|＠)[a-zA-Z0-9\\u200c\\u200d\\s<>/]*([a-zA-Z0-9\\s]\\u200c)");
        Matcher m4 = pattern.matcher(text);

        while (m4.find()) {
            isTagOccured = true;
            String group = m4.group();

            String tag = "";

            if (group.contains("<i>")) {
                tag += "<i>";
            }
            if(group.contains("<u>"))
            {
                tag += "<u>";
            }
            if(group.contains("<s>"))
            {
                tag += "<s>";
            }
            String tag2 = "";
            if (group.contains("</s>")) {
                tag2 += "</s>";
            }
            if(group.contains("</u>"))
            {
                tag2 += "</u>";
            }
            if(group.contains("</i>"))
            {
                tag2 += "</i>";
            }

            group = group.replaceAll("<b>", "").replaceAll("</b>", "").replaceAll("<i>", "").replaceAll("</i>", "").replaceAll("<u>", "").replaceAll("</u>", "").replaceAll("<s>", "").replaceAll("</s>", "");

            text = text.replace(m4.group(), tag + "<b>" + "<span style=\"color:#4f8bd0;\">" + group + "</span>" + "</b>" + tag2);
        }

        // With fromReply true and no mention found, every replacement above is discarded. The
        // caller gets the input back unchanged, markers and raw newlines included.
        if(isTagOccured || !fromReply) {

            text = text.replaceAll("dXBlbmRyYQ==", "\n");

            text = text.replaceAll("\n", "<br>");

            // Any marker left over after pairing, such as an odd one out, is removed so it never
            // shows in the output.
            text = text.replaceAll("dW5kZXJzY29yZQ", "");

            text = text.replaceAll("aXRhbGljcw", "");

            text = text.replaceAll("aXRhbGljcw", "");

            text = text.replaceAll("aHlwaGVu", "");

            text = text.replaceAll("c3RyaWtldGhyb3VnaA", "");

            return text;
        }else
        {
            return originalText;
        }
    }


     public CharSequence extractFlagsForTextView(CharSequence input,Handler qiuckreplydialogHandler,ChatMessage chatMessage,boolean fromsend) {
        SpannableStringBuilder builder = new SpannableStringBuilder(input);

        // Markers are turned into spans only when fromsend is true. Otherwise the input is shown
        // as given, apart from the "....more" link.
        if(fromsend)
        {


            try {

                Pattern patten = Pattern.compile("aHlwaGVu(.*?)aHlwaGVu");

                Matcher matcher = patten.matcher(input);

                CharSequence input2 = input;
                while (matcher.find()) {
                    final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    builder.setSpan(boldSpan, matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    String group = matcher.group(1);
                    builder.replace(matcher.start(), matcher.end(), group);
                    input2 = builder;
                }


                Pattern patten2 = Pattern.compile("c3RyaWtldGhyb3VnaA(.*?)c3RyaWtldGhyb3VnaA");

                Matcher matcher2 = patten2.matcher(input2);

                while (matcher2.find()) {
                    final StrikethroughSpan strikethroughspan = new StrikethroughSpan();

                    builder.setSpan(strikethroughspan, matcher2.start(), matcher2.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    String group = matcher2.group(1);
                    builder.replace(matcher2.start(), matcher2.end(), group);
                    input2 = builder;
                }


                Pattern patten3 = Pattern.compile("aXRhbGljcw(.*?)aXRhbGljcw");

                Matcher matcher3 = patten3.matcher(input2);

                while (matcher3.find()) {
                    final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
                    try {
                        builder.setSpan(italicSpan, matcher3.start(), matcher3.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                        String group = matcher3.group(1);
                        builder.replace(matcher3.start(), matcher3.end(), group);
                        input2 = builder;
                    } catch (Exception e) {
                        matcher3 = Pattern.compile("(?<!aXRhbGljcw)\\b(\\w+\\aXRhbGljcw\\w+)\\b(?!aXRhbGljcw)").matcher(input2);

                        while (matcher3.find()) {
                            String group = matcher3.group(1);
                            builder.replace(matcher3.start(), matcher3.end(), group);
                            input2 = builder;
                        }
                        e.printStackTrace();
                    }


                }
                Pattern patten4 = Pattern.compile("dW5kZXJzY29yZQ(.*?)dW5kZXJzY29yZQ");

                Matcher matcher4 = patten4.matcher(input2);

                while (matcher4.find()) {
                    final UnderlineSpan underlineSpan = new UnderlineSpan();


                    builder.setSpan(underlineSpan, matcher4.start(), matcher4.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    String group = matcher4.group(1);
                    builder.replace(matcher4.start(), matcher4.end(), group);
                    input2 = builder;

                }

                Pattern patten5 = Pattern.compile("(?:@|＠)[a-zA-Z0-9\\u200c\\u200d\\s<>/]*([a-zA-Z0-9\\s]\\u200c)");

                Matcher matcher5 = patten5.matcher(input2);

                while (matcher5.find()) {
                    String group = matcher5.group(1);
                    builder.setSpan(new ForegroundColorSpan(Color.BLUE), matcher5.start(), matcher5.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    builder.replace(matcher5.start(), matcher5.end(), group);

                }

            } catch (Exception e) {
                e.printStackTrace();
                // On any failure all styling is dropped and the unmodified input is shown.
                builder = new SpannableStringBuilder(input);
            }
        }



        final String outputstr = builder.toString();

        // The link range is taken from the text after marker removal, so it lines up with what is
        // displayed.
        if (builder.toString().contains("....more")) {
            builder.setSpan(new MySpannable(false) {
                @Override
                public void onClick(View widget) {
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 4 || AppSocket.SOCKET_OPENED_ACTIVITY == 15) {
                        if(qiuckreplydialogHandler != null)
                        qiuckreplydialogHandler.obtainMessage(16,chatMessage).sendToTarget();
                    }  else {
                        if (HandlerHolder.qiuckreplydialogHandler != null) {
                            HandlerHolder.qiuckreplydialogHandler.obtainMessage(16, chatMessage).sendToTarget();
                        }
                    }
                }
            }, outputstr.indexOf("....more"), outputstr.indexOf("....more") + 8, 0);

        }

        return builder;
    }


    /**
     * The styled builder is only a working copy. The return value is a plain String with all four
     * markers removed, even when an exception occurred.
     */
    public  CharSequence extractFlagsForTextViews(CharSequence input) {
        SpannableStringBuilder builder = new SpannableStringBuilder(input);

        try {


            CharSequence input2;

            JSONArray underlinearray = new JSONArray();
            JSONArray boldarray = new JSONArray();
            JSONArray strikethrougharray = new JSONArray();
            JSONArray italicarray = new JSONArray();


            Pattern patten4 = Pattern.compile("dW5kZXJzY29yZQ(.*?)dW5kZXJzY29yZQ");

            Matcher matcher4 = patten4.matcher(input);

            while (matcher4.find()) {
                final UnderlineSpan underlineSpan = new UnderlineSpan();
                builder.setSpan(underlineSpan, matcher4.start(), matcher4.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                JSONObject boldobject = new JSONObject();
                boldobject.put("start",matcher4.start());
                boldobject.put("end",matcher4.end());
                boldobject.put("message",matcher4.group(1));
                underlinearray.put(boldobject);
            }



            Pattern patten = Pattern.compile("aHlwaGVu(.*?)aHlwaGVu");

            Matcher matcher = patten.matcher(input);
            while (matcher.find()) {
                final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                String group = matcher.group(1);
                builder.setSpan(boldSpan, matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                JSONObject boldobject = new JSONObject();
                boldobject.put("start",matcher.start());
                boldobject.put("end",matcher.end());
                boldobject.put("message",matcher.group(1));
                boldarray.put(boldobject);

            }


            Pattern patten2 = Pattern.compile("c3RyaWtldGhyb3VnaA(.*?)c3RyaWtldGhyb3VnaA");

            Matcher matcher2 = patten2.matcher(input);
            input2 = input;

            while (matcher2.find()) {
                final StrikethroughSpan strikethroughspan = new StrikethroughSpan();

                builder.setSpan(strikethroughspan, matcher2.start(), matcher2.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);


                JSONObject boldobject = new JSONObject();
                boldobject.put("start",matcher2.start());
                boldobject.put("end",matcher2.end());
                boldobject.put("message",matcher2.group(1));
                strikethrougharray.put(boldobject);
                input2 = builder;

            }


            Pattern patten3 = Pattern.compile("aXRhbGljcw(.*?)aXRhbGljcw");

            Matcher matcher3 = patten3.matcher(input2);

            while (matcher3.find()) {
                final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
                try {
                    builder.setSpan(italicSpan, matcher3.start(), matcher3.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    JSONObject boldobject = new JSONObject();
                    boldobject.put("start",matcher3.start());
                    boldobject.put("end",matcher3.end());
                    boldobject.put("message",matcher3.group(1));

                    italicarray.put(boldobject);

                } catch (Exception e) {
                    matcher3 = Pattern.compile("(?<!aXRhbGljcw)\\b(\\w+\\aXRhbGljcw\\w+)\\b(?!aXRhbGljcw)").matcher(input2);

                    while (matcher3.find()) {
                        JSONObject boldobject = new JSONObject();
                        boldobject.put("start",matcher3.start());
                        boldobject.put("end",matcher3.end());
                        boldobject.put("message",matcher3.group(1));
                        italicarray.put(boldobject);
                    }
                    e.printStackTrace();
                }



            }
            input = input2;
        } catch (Exception e) {
            e.printStackTrace();

        }

        // The markers are removed whether they were paired or not.
        input = input.toString().replaceAll("dW5kZXJzY29yZQ","").toString().replaceAll("aHlwaGVu","").toString().replaceAll("aXRhbGljcw","").toString().replaceAll("c3RyaWtldGhyb3VnaA","");

        return input;
    }

     public  String removeBoldForMentions(String input)
     {
         Pattern patten = Pattern.compile("aHlwaGVu(?:@|＠)[a-zA-Z0-9\\u200c\\u200d\\s<>/]*([a-zA-Z0-9\\s]\\u200caHlwaGVu)");

         Matcher matcher = patten.matcher(input);



         while (matcher.find()) {
             String group = matcher.group();
             // Only bold markers inside the matched mention are removed. Every identical
             // occurrence of the match is replaced at once.
             input = input.replace(group,group.replaceAll("aHlwaGVu",""));

         }

        return input;

     }

}
