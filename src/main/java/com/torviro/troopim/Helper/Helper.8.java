package com.torviro.troopim.Helper;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.TrumpetActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Helper {

    public String convertHtmlTags(String data){
        if(data != null && data.trim().length() > 0){
            String cleanData = data.replaceAll("\\<p dir=\"ltr\">","").replaceAll("</p>","");
            if(!cleanData.contains("<span style=\"text-decoration:line-through;\">")) {
                if (cleanData.contains("&#8204;</span>") || cleanData.contains("&#8204; </span>")) {
                    cleanData = cleanData.replaceAll("&#8204; </span>", "&#8204; ").replaceAll("&#8204;</span>", "&#8204; ");
                }
            }

            // Formatting tags are swapped for fixed marker tokens, one at each end of the
            // formatted run. replaceCopyTextData removes exactly these tokens, so the two methods
            // must use the same strings.
            cleanData = cleanData.replaceAll("<span style=\"text-decoration:line-through;\">","c3RyaWtldGhyb3VnaA").replaceAll("</span>","c3RyaWtldGhyb3VnaA");
            cleanData = cleanData.replaceAll("<b>","aHlwaGVu").replaceAll("</b>","aHlwaGVu");
            cleanData = cleanData.replaceAll("<i>","aXRhbGljcw").replaceAll("</i>","aXRhbGljcw");
            cleanData = cleanData.replaceAll("<u>","dW5kZXJzY29yZQ").replaceAll("</u>","dW5kZXJzY29yZQ");
            cleanData = cleanData.replaceAll("<span style=\"color:#0000FF;\">","");

            // The entities become the real zero-width characters that stringToBinary emits and
            // myClickableSpan decodes.
            cleanData = cleanData.replaceAll("&#8204;","\u200C");
            cleanData = cleanData.replaceAll("&#8205;","\u200D");
            cleanData = cleanData.replaceAll("<br>","\n");
            return cleanData;
        }
        // Null, empty or all-whitespace input is returned as given.
        return data;
    }

    public String replaceCopyTextData(String input) {
        try {
            String centerTxt = "";
            // The marker tokens must be removed before replaceString runs. A null input throws
            // inside the try and comes back as null.
            input = input.replaceAll("aHlwaGVu", centerTxt);
            input = input.replaceAll("c3RyaWtldGhyb3VnaA", centerTxt);
            input = input.replaceAll("aXRhbGljcw", centerTxt);
            input = input.replaceAll("dW5kZXJzY29yZQ", centerTxt);

            input = input.replaceAll("\\u200C", "");
            input = input.replaceAll("\\u200D", "");

            input = replaceString(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }

    /**
     * The array is a block list: a match returns false. Entries are trimmed and lowercased but the
     * argument is compared as given, so callers must pass a lowercase, trimmed extension. An empty
     * or null list, or any exception, yields true.
     */
    public boolean isValidFileExtention(String fileExtention){
        try {
            if(AppSocket.extentionArray != null && AppSocket.extentionArray.length() > 0){
                int size = AppSocket.extentionArray.length();
                for(int i=0;i<size;i++){
                    if(AppSocket.extentionArray.get(i).toString().trim().toLowerCase().equals(fileExtention)){
                        return false;
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    private boolean ensureZipPathSafety(final File outputFile, final String destinationPath) {
        boolean bValidFile = false;
        try {
            // Canonical paths resolve ".." and symbolic links, so an entry name such as "../x" is
            // judged by where it really lands.
            String destDirCanonicalPath = (new File(destinationPath)).getCanonicalPath();
            String outputFilecanonicalPath = outputFile.getCanonicalPath();
            // the separator keeps sibling folders sharing the same name prefix outside
            if (outputFilecanonicalPath.startsWith(destDirCanonicalPath + File.separator)) {
                // Only paths strictly below the destination pass. The destination folder itself
                // does not pass, and any exception counts as failing.
                bValidFile = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bValidFile = false;
        }
        return bValidFile;
    }

    /**
     * Extracts entries that pass ensureZipPathSafety, then deletes the source zip. The returned
     * array is always empty because nothing is added to it.
     */
    public JSONArray unzips(String zipFilePath, String unzipAtLocation) {
        JSONArray unzipArry = new JSONArray();
        File folder = new File(unzipAtLocation);
        if (!folder.exists())
            folder.mkdirs();

        byte[] buffer = new byte[1024];

        try {
            FileInputStream fis = new FileInputStream(zipFilePath);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String fileName = ze.getName();
                File zipFile = new File(unzipAtLocation + File.separator + fileName);
                if(ensureZipPathSafety(zipFile,unzipAtLocation)){
                    //create all non exists folders
                    //else you will hit FileNotFoundException for compressed folder
                    new File(zipFile.getParent()).mkdirs();

                    FileOutputStream fos = new FileOutputStream(zipFile);

                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }

                    fos.close();
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                } else {
                    if(HandlerHolder.applicationHandler != null){
                        // Message 30 reports an entry that would land outside the destination.
                        HandlerHolder.applicationHandler.obtainMessage(30,"Found Zip Path Traversal Vulnerability with").sendToTarget();
                    }
                    zis.closeEntry();
                    zis.close();
                    fis.close();
                    deleteZipFile(zipFilePath);
                }
            }
            zis.closeEntry();
            zis.close();
            fis.close();
            // The archive is deleted once extraction finishes, so the caller cannot reopen it.
            deleteZipFile(zipFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return unzipArry;
    }

    public static void deleteZipFile(String filePath){
        File fileZip = new File(filePath);
        if(fileZip.exists())
        {
            fileZip.delete();
        }
    }

    public String getRealPathFromURI_API19(Context context, Uri uri) {
        String filePath = "";
        // The document id must have the form "type:path" with a colon. "primary:Download/a.pdf"
        // resolves under the primary external storage directory as Download/a.pdf.
        String[] columnData = DocumentsContract.getDocumentId(uri).split(":");
        String type = columnData[0];
        if ("primary".equalsIgnoreCase(type)) {
            return Environment.getExternalStorageDirectory() + "/" + columnData[1];
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
        {
            filePath = "/storage/" + type + "/" + columnData[1];
        } else {
            File[] externalCacheDirs = context.getExternalMediaDirs();

            if (externalCacheDirs.length > 1) {
                String applicationSpecificAbsolutePath = externalCacheDirs[1].getAbsolutePath();
                // The second media directory sits on a removable volume. Cutting it at "Android"
                // leaves the volume root, for example "/storage/1234-ABCD/Android/media/pkg"
                // becomes "/storage/1234-ABCD/".
                String rootPath = applicationSpecificAbsolutePath.substring(0, applicationSpecificAbsolutePath.indexOf("Android"));
                filePath = rootPath + columnData[1];
            }
        }
        // Returns "" when the device reports only one media directory.
        return filePath;
    }

    /**
     * The result uses 36 possible characters, digits and lowercase letters, drawn with
     * java.util.Random. Length 0 gives "".
     */
    public static String getRandomString(int length) {
        char[] alphabet = "0123456789qwertyuiopasdfghjklzxcvbnm".toCharArray();
        Random r = new Random();
        StringBuilder builder = new StringBuilder(length);
        for (int i=length;i>0;i--){
            builder.append(alphabet[r.nextInt(alphabet.length)]);
        }
        return builder.toString();
    }

    public  String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The test is case-insensitive so the manufacturer is not repeated when the model already
        // starts with it.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalizse(model);
        } else {
            return capitalizse(manufacturer) +" "+ model;
        }
    }

    private  String capitalizse(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character is uppercased; the rest is kept as is.
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    // encodes a number as zero-width characters: 0 -> U+200C, 1 -> U+200D
    public String stringToBinary(String text) {
        try {
            // For example, "5" becomes "101" and then U+200D U+200C U+200D. Non-numeric input is
            // returned unchanged through the catch. A negative number yields its 32-bit
            // two's-complement form, so "-1" gives 32 U+200D characters.
            return Integer.toBinaryString(Integer.parseInt(text)).replaceAll("0", "\u200C").replaceAll("1", "\u200D");
        } catch (Exception e) {
            e.printStackTrace();
            return text;
        }
    }

    public void downloadAttachments(JSONArray messages) {
        // Nothing is downloaded without storage permission. Connectivity is rechecked for every
        // message.
        if (!checkStoragePermissions(AppSocket.context)) {
            return;
        }
        if (AppSocket.conversationTable == null) {
            AppSocket.conversationTable = ConversationTable.getInstance(AppSocket.context);
        }
        for (int i = 0; i < messages.length(); i++) {
            final JSONObject messageObject = messages.optJSONObject(i);
            if (getConnectivityStatus(AppSocket.context) && messageObject != null) {
                int messageType = messageObject.optInt("message_type");
                boolean download = true;
                // Only types 26, 1 and 23 qualify, and only when the attachment is non-blank and
                // not the literal text "null".
                if ((messageType == 26 || messageType == 1 || messageType == 23)
                        && messageObject.optString("attachment") != null
                        && !messageObject.optString("attachment").trim().isEmpty()
                        && !messageObject.optString("attachment").trim().equals("null")) {
                    if (AppSocket.conversationTable.chekIfAlreadyDownloadedFile(messageObject.optString("message_id"))) {
                        // An already-downloaded message returns from the whole method, so later
                        // messages in the array are not examined.
                        return;
                    }
                    int entityType = Integer.parseInt(AppSocket.conversationTable.getTheEntityType(messageObject.optString("is_group"),
                            messageObject.optString("entity"), messageObject.optString("entity_type")));
                    String userId = messageObject.optString("receiver_id");
                    // In a one-to-one chat (entity type 1) where the logged-in user is the
                    // receiver, the other party is the sender, and that user's name is used.
                    if (entityType == 1 && userId.equals(AppSocket.loginUserID)) {
                        userId = messageObject.optString("sender_id");
                    }
                    int imageNetworkStatus = AppSocket.sharedPreferences.getInt("image_download_network_status", 0);
                    int videoNetworkStatus = AppSocket.sharedPreferences.getInt("video_download_network_status", 0);
                    int docsNetworkStatus = AppSocket.sharedPreferences.getInt("docs_download_network_status", 0);
                    String imagePath = Api.getImagePath();
                    String attachment = messageObject.optString("attachment");
                    // Relative attachment paths get the image path prefixed. Paths already
                    // containing it are left alone.
                    if (!attachment.contains(imagePath)) {
                        attachment = imagePath + attachment;
                    }
                    final String userName = AppSocket.conversationTable.getTheUserName(userId, entityType);
                    // Messages with status 3 skip the network-preference check and are always
                    // downloaded.
                    if (messageObject.optInt("status") != 3) {
                        // For type 26, download stays true, so DownloadTask also runs after
                        // getUrlContents is started.
                        if (messageType == 26) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Helper.getUrlContents(Api.getImagePath() + messageObject.optString("attachment"),
                                            messageObject.optString("message_id"));
                                }
                            }).start();
                        } else if (docsNetworkStatus != 0 || videoNetworkStatus != 0 || imageNetworkStatus != 0) {
                            int fileType = FileFormatHelper.getInstance().getFileIconPath(messageObject.optString("attachment"));
                            int networkStatus;
                            // File type 1 uses the image preference and 2 uses the video
                            // preference; every other type uses the documents preference.
                            if (fileType == 1) {
                                networkStatus = imageNetworkStatus;
                            } else if (fileType == 2) {
                                networkStatus = videoNetworkStatus;
                            } else {
                                networkStatus = docsNetworkStatus;
                            }
                            // 1 needs a mobile connection, 2 needs wifi, 3 any network, other values never download
                            boolean skip;
                            if (networkStatus == 1) {
                                skip = !Connectivity.isConnectedMobile(AppSocket.context);
                            } else if (networkStatus == 2) {
                                skip = !Connectivity.isConnectedWifi(AppSocket.context);
                            } else {
                                skip = networkStatus != 3;
                            }
                            if (skip) {
                                download = false;
                            }
                        } else {
                            download = false;
                        }
                    }
                    if (download) {
                        final String finalAttachment = attachment;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                new DownloadTask(AppSocket.context, finalAttachment, messageObject.optString("message_id"),
                                        userName, messageObject.optString("receiver_id"), messageObject.optString("sender_id"),
                                        false)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{finalAttachment});
                            }
                        }).start();
                    }
                }
            }
        }
    }

    public static boolean checkIsAvailableMessageIdOrNot(String messageId) {
        if (AppSocket.messageList != null && AppSocket.messageList.size() > 0) {
            for (int i = 0; i < AppSocket.messageList.size(); i++) {
                // Null entries and entries with a null id are skipped rather than matched.
                if (AppSocket.messageList.get(i) != null && AppSocket.messageList.get(i).getMessageId() != null
                        && AppSocket.messageList.get(i).getMessageId().equals(messageId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only permissions, userKey, controlType and deleteKey affect the result. Missing keys, null
     * permissions or any exception give false.
     */
    public boolean groupMemberControllsChatHistory(JSONObject permissions, String userKey, int userRole, String groupId,
            int controlType, String deleteKey, int messageType) {
        if (permissions != null) {
            try {
                // With controlType 0, the check is chat_history.deleted_by.<userKey>.is_enabled ==
                // 1. With any other controlType, it is chat_history.what_deleted.<deleteKey> == 1.
                if (controlType == 0) {
                    if (!permissions.has("chat_history")) {
                        return false;
                    }
                    if (!permissions.optJSONObject("chat_history").has("deleted_by")) {
                        return false;
                    }
                    if (permissions.optJSONObject("chat_history").optJSONObject("deleted_by").has(userKey)
                            && permissions.optJSONObject("chat_history").optJSONObject("deleted_by").optJSONObject(userKey)
                            .optInt("is_enabled") == 1) {
                        return true;
                    }
                } else {
                    if (!permissions.has("chat_history")) {
                        return false;
                    }
                    if (!permissions.optJSONObject("chat_history").has("what_deleted")) {
                        return false;
                    }
                    if (permissions.optJSONObject("chat_history").optJSONObject("what_deleted").optInt(deleteKey) == 1) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public String localDateTimeToUTCTime(String dateTime) {
        String utcTime = "";
        if (dateTime != null) {
            try {
                if (!dateTime.isEmpty() && !dateTime.equals("null")) {
                    SimpleDateFormat format;
                    if (dateTime.contains(".")) {
                        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                    } else {
                        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    }
                    // The input is parsed in the device's default time zone and formatted in GMT.
                    // On a device at GMT+05:30, 10:00:00 becomes 04:30:00. Null, empty, "null" or
                    // unparsable input returns "".
                    Date date = format.parse(dateTime);
                    format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                    utcTime = format.format(date);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return utcTime;
    }

    /**
     * Widths up to 320 give 100, up to 480 give 120, up to 720 give 150, and anything wider gives
     * 200. For example, width 400 returns 120.
     */
    public static int cellDeviderSize(int width) {
        if (width <= 320) {
            return 100;
        }
        if (width <= 480) {
            return 120;
        }
        if (width <= 720) {
            return 150;
        }
        if (width > 720) {
            return 200;
        }
        return 100;
    }

    private class JsoAsync extends AsyncTask<Void, Void, Void> {

        String websiteTitle, websiteDescription, imgurl,message_id,url,localId;
        int position;
        Context context;

        public JsoAsync(int position,String url,String message_id,String localId,Context context) {
            this.position = position;
            this.url=url;
            this.message_id=message_id;
            this.localId=localId;
            this.context=context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Fetches the page to read its title, its description meta tag and its og:image
                // meta tag.
                Document document = Jsoup.connect(url).get();
                websiteTitle = document.title();
                websiteDescription = document.select("meta[name=description]").attr("content");
                Elements imgurlnode = document.select("meta[property=og:image]");
                if (imgurlnode != null)
                    imgurl = imgurlnode.first().attr("content");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Metadata is stored and announced only when a page title was found.
            if (websiteTitle != null && !websiteTitle.trim().isEmpty()) {
                try {

                    String youtube_id=getVideoId(url);
                    JSONObject meta_obj = new JSONObject();
                    meta_obj.put("message", url);
                    // Apostrophes in the scraped text are replaced with "&apos" before storing.
                    meta_obj.put("description", websiteDescription.replace("'", "&apos"));
                    meta_obj.put("url_thumb", imgurl.replace("'","&apos"));
                    meta_obj.put("title", websiteTitle.replace("'", "&apos"));
                    meta_obj.put("link", "https://www.youtube.com");
                    meta_obj.put("youtube_id", youtube_id);
                    meta_obj.put("message_id", message_id);
                    meta_obj.put("is_available", true);

                    if(ConversationTable.getInstance(context).updateTheMetadataUrl(meta_obj,localId,message_id)){
                        // The local id is added only after the update succeeds, so listeners can
                        // match the row they already show.
                        meta_obj.put("id",localId);
                        meta_obj.put("message_id", message_id);
                        if(HandlerHolder.newmessageUiHandler != null)
                            HandlerHolder.newmessageUiHandler.obtainMessage(14,meta_obj).sendToTarget();

                        // The chat adapter handler takes precedence. The main activity handler is
                        // used only when the adapter handler is null.
                        if(HandlerHolder.chatadapterdata != null)
                            HandlerHolder.chatadapterdata.obtainMessage(442,meta_obj).sendToTarget();
                        else if(HandlerHolder.mainActivityUiHandler != null)
                            HandlerHolder.mainActivityUiHandler.obtainMessage(1147,meta_obj).sendToTarget();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void checkTheNotificationDialogandAddData(String firstName, String lastName, String messageOrAttachmnetId,long attachmentSize,String fileName,String fileExtension){

    }

    /**
     * Unknown type numbers fall back to the generic icon. getAttachmentIconSmall uses the same
     * keys with small drawables.
     */
    public int getAttachmentIcon(int isAttachmentType){
        switch(isAttachmentType){
            case 1:
                return R.drawable.ic_attachment_img_small;
            case 2:
                return R.drawable.ic_attachment_video;
            case 3:
                return R.drawable.ic_attachment_audio;
            case 4:
                return R.drawable.ic_txt;
            case 5:
                return R.drawable.ic_pdf;
            case 6:
                return R.drawable.ic_doc;
            case 7:
                return R.drawable.ic_xls;
            case 8:
                return R.drawable.zip;
            case 21:
                return R.drawable.ic_log;
            case 11:
                return R.drawable.ic_sql;
            case 13:
                return R.drawable.csv;
            case 20:
                return R.drawable.ic_db;
            case 18:
                return R.drawable.ic_ppt;
            case 17:
                return R.drawable.ic_link;
            case 15:
                return R.drawable.ic_html;
            case 16:
                return R.drawable.ic_js;
            default:
                return R.drawable.other;
        }
    }

    public int getAttachmentIconSmall(int isAttachmentType){
        switch(isAttachmentType){
            case 1:
                return R.drawable.ic_attachment_img_small;
            case 2:
                return R.drawable.ic_attachment_video;
            case 3:
                return R.drawable.ic_attachment_audio;
            case 4:
                return R.drawable.ic_txt_small;
            case 5:
                return R.drawable.ic_pdf_small;
            case 6:
                return R.drawable.ic_doc_small;
            case 7:
                return R.drawable.ic_xls_small;
            case 8:
                return R.drawable.zip_small;
            case 21:
                return R.drawable.ic_log_small;
            case 11:
                return R.drawable.ic_sql_small;
            case 13:
                return R.drawable.csv_small;
            case 20:
                return R.drawable.ic_db_small;
            case 18:
                return R.drawable.ic_ppt_small;
            case 17:
                return R.drawable.ic_link_small;
            case 15:
                return R.drawable.ic_html_small;
            case 16:
                return R.drawable.ic_js_small;
            default:
                return R.drawable.other_small;
        }
    }

    public JSONArray getTheJsonArrayData(Context context){
        return null;
    }

    public boolean isServerMessage(int messageType){
        // True for 4 to 22 inclusive, and for 25 and 27. Every other listed value already falls
        // inside that range.
        if((messageType >= 4 && messageType <= 22)
                || messageType == 25 || messageType == 27 || (messageType == 11)
                || (messageType == 4) || (messageType == 8) || (messageType == 9)
                || ( messageType == 7 ) || ( messageType == 5 ) || ( messageType == 6 )
                || ( messageType == 10 ) || ( messageType == 20 )
                || ( messageType == 22 ) || ( messageType == 21 )
                || ( messageType == 12 ) || ( messageType == 14 )
                || ( messageType == 13 ) || ( messageType == 15 )
                || ( messageType == 17 ) || ( messageType == 16 )
                || ( messageType == 18 )) {
            return true;
        }
        return false;
    }

    /**
     * Any non-hex character maps to 0 instead of failing, so 'g' and '0' give the same value.
     */
    private static int hexval(char c) {
        if ('0' <= c && c <= '9')
            return  c - '0';
        else if ('a' <= c && c <= 'f')
            return  c - 'a' + 10;
        else if ('A' <= c && c <= 'F')
            return  c - 'A' + 10;
        else
            return  0;
    }

    public void setReamindPendingTimeAlarm(Context context, String messageId, int pendingTime) {
    }

    public void setReamindBurnoutTimeAlarm(Context context, String conversationId, int burnoutTime) {
    }

    public class myClickableSpan extends ClickableSpan {

        boolean drawLine = false;
        String originalData;

        public myClickableSpan(String s, boolean isDrawing) {
            originalData = s;
            drawLine = isDrawing;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The link is underlined only when the span was created with isDrawing set.
            ds.setUnderlineText(drawLine);
        }

        @Override
        public void onClick(View widget) {
            // The span's text carries a number hidden as zero-width characters. They are first
            // swapped for the visible © and ® so they can be matched, and only text ending in the
            // U+200C marker is decoded.
            String tempText = originalData.replaceAll("\\u200C", "\u00A9").replaceAll("\\u200D", "\u00AE");
            if(tempText.trim().endsWith("\u00A9")) {
                StringBuilder stringBuilder = new StringBuilder();
                // Every character other than the two markers is ignored, so visible text around
                // the hidden bits does not affect the value.
                for (int i = 0; i < tempText.length(); i++) {
                    Character text = tempText.charAt(i);
                    if (text.toString().equals("\u00A9")) {
                        stringBuilder.append("0");
                    } else if (text.toString().equals("\u00AE")) {
                        stringBuilder.append("1");
                    }
                }

                if(stringBuilder.toString().length() > 0) {
                    // The last bit is the trailing end marker and is dropped. For example, U+200D
                    // U+200C U+200D U+200C gives "1010", which is cut to "101" and parsed as 5.
                    String binaryRemoveTag = stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
                    if (binaryRemoveTag != null && !binaryRemoveTag.trim().isEmpty() && !binaryRemoveTag.trim().equals("null")) {
                        int originalValue = Integer.parseInt(binaryRemoveTag, 2);
                        // A zero result, or an open trumpet view, sends nothing to the
                        // conversation handler.
                        if(originalValue > 0 && !TrumpetActivity.isTrumpetViewShowing) {
                            if (HandlerHolder.conversationHandler != null)
                                HandlerHolder.conversationHandler.obtainMessage(1179, String.valueOf(originalValue)).sendToTarget();
                        }
                    }
                }
            }
        }
    }
}
