package com.torviro.troopim.Helper;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.receiver.AlarmReceiver;
import com.torviro.troopim.service.ScreenWakeupAndNotification;
import com.torviro.troopim.socket.AppSocket;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most methods here print and swallow exceptions and return null, false or a fallback instead of
 * throwing.
 */
public class Helper {

    public void clearTheTrumpetNotification(Context c) {

        try {
            NotificationManager notificationManager = Notifcationmanager.getNotifcationManager(c);

            if (notificationManager != null) {

                // Removes only the notification posted with this id and no tag.
                notificationManager.cancel(57878);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Builds an alarm with entity type 1 and _id used as both id and user id. It differs from the
     * burnout variant only in the active and reminder-time flags, which are swapped there.
     */
    public void cancelTheRemainderAlarm(Context c, String _id, int entityType, String workspaceid, boolean isLocationTrac) {

        try {

            Alarm alarm = new Alarm();

            alarm.setId(_id);
            alarm.setEntityType(1);
            alarm.setAlarmActive(false);
            alarm.setRemainderTime(true);
            alarm.setUserID(_id);
            alarm.setLocationTracking(isLocationTrac);

            AlarmReceiver.cancelReminderAlarm(c, alarm);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    public void cancleTheBurnoutOutTimeAlarm(Context c, String _id, int entityType, String workspaceid, boolean isLocationTrac) {

        try {

            Alarm alarm = new Alarm();

            alarm.setId(_id);
            alarm.setEntityType(1);
            alarm.setAlarmActive(true);
            alarm.setRemainderTime(false);
            alarm.setUserID(_id);
            alarm.setLocationTracking(isLocationTrac);

            AlarmReceiver.cancelReminderAlarm(c, alarm);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    public void getListOfNotifications(Context c) {

        try {

            NotificationManager notificationManager = Notifcationmanager.getNotifcationManager(c);

            StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();

            // A single remaining notification is cleared outright. The service handler gets
            // message 5 only on API 26+ and only while ScreenWakeupAndNotification runs.
            if (statusBarNotifications.length == 1) {

                //clear all the notifications
                notificationManager.cancelAll();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Helper.getInstance().isMyServiceRunning(ScreenWakeupAndNotification.class, c)) {

                    if (HandlerHolder.notificationReceiverService != null) {

                        HandlerHolder.notificationReceiverService.obtainMessage(5).sendToTarget();

                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * With exactly one notification showing, everything is cleared. With more, the first one whose
     * tag equals notificationTag is cancelled. The recheck at the end then clears a single
     * survivor.
     */
    public void checkAndUpdateTheNotifications(Context c, String tag, String notificationTag) {

        try {

            NotificationManager notificationManager = Notifcationmanager.getNotifcationManager(c);

            StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
            if (statusBarNotifications.length == 1) {

                //clear all the notifications
                notificationManager.cancelAll();


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Helper.getInstance().isMyServiceRunning(ScreenWakeupAndNotification.class, c)) {

                    if (HandlerHolder.notificationReceiverService != null) {

                        HandlerHolder.notificationReceiverService.obtainMessage(5).sendToTarget();

                    }
                }

            } else if (statusBarNotifications.length > 1) {

                for (StatusBarNotification statusBarNotification : statusBarNotifications) {

                    if (statusBarNotification.getTag() != null && statusBarNotification.getTag().equals(notificationTag)) {

                        //cancel the notification
                        notificationManager.cancel(notificationTag, statusBarNotification.getId());
                        // Stops at the first match, so other notifications with the same tag but a
                        // different id stay.
                        break;

                    }
                }

            }

            // Runs after the tagged cancel so that removing one of two notifications also removes
            // the last one left.
            notificationClearIfOne(c);

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    private void notificationClearIfOne(Context c) {
        try {
            NotificationManager manager = Notifcationmanager.getNotifcationManager(c);
            if (manager.getActiveNotifications().length == 1) {
                manager.cancelAll();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Helper.getInstance().isMyServiceRunning(ScreenWakeupAndNotification.class, c)) {
                    if (HandlerHolder.notificationReceiverService != null) {
                        HandlerHolder.notificationReceiverService.obtainMessage(5).sendToTarget();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String removeTheLastChataracter(String stringData) {
        // Strips one trailing comma at most, so "a,," becomes "a,". Null and empty strings are
        // returned as given.
        if (stringData != null && stringData.length() > 0 && stringData.charAt(stringData.length() - 1) == ',') {
            stringData = stringData.substring(0, stringData.length() - 1);
        }
        return stringData;
    }

    /**
     * getTheBitmapFromUrl
     */
    public Bitmap getTheBitmapFromUrl(String url) {

        Bitmap bm = null;

        try {

            URL aURL = new URL(url);

            URLConnection conn = aURL.openConnection();

            InputStream is = conn.getInputStream();

            // Returns null if the stream cannot be decoded as an image. An IOException also
            // returns null.
            bm = BitmapFactory.decodeStream(is);

        } catch (IOException e) {

            e.getMessage();

            return null;

        }

        return bm;
    }

    public MultipartBody.Part prepareFilePart(String partName, File file) {

        // create RequestBody instance from file
        RequestBody requestFile = RequestBody.create(MediaType.parse("*/*"), file);

        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body = MultipartBody.Part.createFormData(partName, file.getName(), requestFile);

        return body;

    }

    /**
     * getCurretSystemTime
     */
    public String getCurretSystemTime() {

        long unix_time = System.currentTimeMillis();

        // The repeated S pads milliseconds to six digits, so 45 ms prints as "000045". The month
        // name follows the default locale.
        DateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss.SSSSSS");
        Date date = new Date(unix_time);

        return sdf.format(date);

    }

    public int companiesCount(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        if (preferences != null) {

            String wIds = preferences.getString("workspace_ids", "");
            // Counts comma-separated entries. "a,b" gives 2. An empty string splits to one empty
            // element, giving 1. "," splits to no elements and falls back to 1.
            String[] wIdsArr = wIds.split(",");

            if (wIdsArr.length > 0) {

                return wIdsArr.length;

            } else {

                return 1;

            }

        } else {

            return 1;

        }

    }

    public void LogDetails(String tag, String data) {

        try {

            System.out.println("TroopIM Logs==> " + tag + " data " + data);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri imageUri) throws IOException {

        final int MAX_HEIGHT = 1024;
        final int MAX_WIDTH = 1024;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;

        InputStream imageStream = context.getContentResolver().openInputStream(imageUri);

        BitmapFactory.decodeStream(imageStream, null, options);

        imageStream.close();

        options.inSampleSize = calculateInSampleSize(options, MAX_WIDTH, MAX_HEIGHT);

        options.inJustDecodeBounds = false;

        // The stream is opened again because the bounds pass consumed and closed the first one.
        imageStream = context.getContentResolver().openInputStream(imageUri);
        Bitmap img = BitmapFactory.decodeStream(imageStream, null, options);

        // May replace img with a rotated copy and recycle the original, so only this result is
        // valid afterwards.
        img = rotateImageIfRequired(img, imageUri);

        return img;

    }

    /**
     * Picks a decode sample size so the decoded image is about 1024×1024 or smaller. For a
     * 4000×3000 image the ratios round to 3 (height) and 4 (width), so the size starts at the
     * smaller one, 3. Then 12,000,000 / 9 = 1,333,333 pixels is under the 2,097,152 cap, so 3 is
     * returned. BitmapFactory rounds this down to a power of two, so the decoder effectively uses
     * 2.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = Math.min(heightRatio, widthRatio);

            final float totalPixels = width * height;

            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Raises the sample size until the decoded pixel count is no more than twice the
            // target area. This also covers very wide or tall images, where the smaller ratio
            // alone would leave too many pixels.
            while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
                inSampleSize++;
            }

        }

        return inSampleSize;

    }

    private static Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {

        // Reads the orientation from the URI's path as a file path. An IOException here goes up to
        // the caller.
        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        Bitmap rotatedImg;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotatedImg = rotateImage(img, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotatedImg = rotateImage(img, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotatedImg = rotateImage(img, 270);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            // Orientations other than the three plain rotations, such as mirrored ones, return the
            // image unchanged.
            default:
                rotatedImg = img;
                break;
        }

        return rotatedImg;

    }

    private static Bitmap rotateImage(Bitmap img, int degree) {

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        // The input bitmap is recycled, so callers must use only the returned bitmap.
        img.recycle();

        return rotatedImg;

    }

    /**
     * This method is for checking the data usage
     */
    private void checkTheDataUsage(String remoteParticipentid) {

        ActivityManager am = (ActivityManager) AppSocket.context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {

            if (processInfo.processName.equals("com.torviro.troopim")) {

                int uid = processInfo.uid;

                long received = TrafficStats.getUidRxBytes(uid);
                long sent = TrafficStats.getUidTxBytes(uid);

                // Whole megabytes, truncated: 5,500,000 bytes gives 5.
                received = received / 1024 / 1024;
                sent = sent / 1024 / 1024;

            }
        }
    }

    /**
     * A null array returns null. The result is a resizable copy, so callers may add to it.
     */
    public static List<String> toStringArray(JSONArray array) {

        if (array == null)

            return null;

        String[] arr = new String[array.length()];

        for (int i = 0; i < arr.length; i++) {

            arr[i] = array.optString(i);
        }

        List<String> list = new ArrayList<>(Arrays.asList(arr));

        return list;
    }

    public boolean getTheLageScreen(Context c) {

        // Only SCREENLAYOUT_SIZE_LARGE counts; xlarge and undefined return false.
        int screenSize = c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {

            case Configuration.SCREENLAYOUT_SIZE_LARGE:

                return true;
            default: {

                return false;
            }
        }


    }

    /**
     * Large gives 0, small gives 2, and normal, xlarge or undefined give 1.
     */
    public int getTheScreenType(Context c) {

        int screenSize = c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {

            case Configuration.SCREENLAYOUT_SIZE_LARGE:

                return 0;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return 2;
            default:
                return 1;
        }


    }

    /**
     * The workspace id is Base64-encoded JSON. The result is null when the input is null or
     * decoding fails, and "" when there is no "user_id" key.
     */
    public String getTheuserIdFromWorkspaceId(String workspaceid) {

        String userid = null;
        try {

            if (workspaceid != null) {

                byte[] bytecode = com.amazonaws.util.Base64.decode(workspaceid);

                String workspaceId = new String(bytecode);

                JSONObject json = stringToJsonObject(workspaceId);

                userid = json.optString("user_id");

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return userid;
    }

    /**
     * Finds the stored workspace entry whose decoded JSON has the same "token" as _id and returns
     * that stored Base64 string, not the decoded one. Returns null if nothing matches. One entry
     * that fails to decode also returns null, because the catch is outside the loop.
     */
    public String getTheWorkspaceid(Context c, String _id) {

        String workspceToken = null;

        try {

            byte[] bytecode = com.amazonaws.util.Base64.decode(_id);
            String workspaceId = new String(bytecode);
            JSONObject workspaceJson = stringToJsonObject(workspaceId);

            if (workspaceJson != null) {

                String idToken = workspaceJson.optString("token");

                SharedPreferences preferences = c.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);

                String wIds = preferences.getString("workspace_ids", "");

                String[] wIdsArr = wIds.split(",");

                for (int i = 0; i < wIdsArr.length; i++) {

                    byte[] bytecode1 = com.amazonaws.util.Base64.decode(wIdsArr[i]);

                    String workspaceId1 = new String(bytecode1);

                    JSONObject workspaceJson1 = stringToJsonObject(workspaceId1);

                    String idToken1 = workspaceJson1.optString("token");

                    if (idToken1.equals(idToken)) {

                        workspceToken = wIdsArr[i];

                        break;

                    }
                }
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return workspceToken;
    }

    /**
     * Formats a duration as minutes:seconds, prefixed with hours only when above zero; hours are
     * not wrapped at 24. For example, 3,725,000 ms gives " 01 :02:05" and 65,000 ms gives "
     * 01:05". The leading space comes from joining the day text.
     */
    public String milliSecondsToTimer(long milliseconds) {

        String finalTimerString = "";
        String secondsString = "";
        String daysString = "";

// Convert total duration into time

        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        long days = seconds / (60 * 60 * 24);

        if (days > 0) {


            if (days < 10) {
                if (days == 1) {
                    daysString = "0" + days + " day ";

                } else {
                    daysString = "0" + days + " days ";
                }
            } else {
                daysString = days + " days ";
            }
        }

        if (hours > 0) {

            if (hours < 10) {
                finalTimerString = "0" + hours + " :";
            } else {
                finalTimerString = hours + " :";
            }
        }
        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        // Prepending 0 to minutes if it is one digit

        if (minutes < 10) {

            finalTimerString = finalTimerString + "0" + minutes + ":" + secondsString;
        } else {
            finalTimerString = finalTimerString + minutes + ":" + secondsString;
        }
        return daysString + " " + finalTimerString;

    }

    /**
     * The total is cut to whole seconds before applying the percentage. For example, progress 50
     * of 125,500 ms uses 125 s, then 62.5 becomes 62, giving 62,000 ms.
     */
    public int progressToTimer(int progress, int totalDuration) {

        int currentDuration = 0;
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double) progress) / 100) * totalDuration);
        return currentDuration * 1000; // return current duration in milliseconds
    }

    public long getAudioDuaration(Context c, String urlSrc) {
        Uri uri = Uri.parse(urlSrc);
        long timeInmillisec = 0;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(c, uri);

        String duration = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION
        );
        // A source with no duration metadata gives 0.
        timeInmillisec = Long.parseLong(duration == null ? "0" : duration);

        return timeInmillisec;
    }

    public boolean checkStringContainsAlphabets(String banner) {
        // True when the trimmed text is only digits, including an empty or blank string. A null
        // argument throws.
        if (banner.trim().matches("^[0-9]*$")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when customDate is strictly before serverDate. Equal, later or unparseable
     * dates give false. Each string picks its own pattern by whether it contains a dot.
     */
    public boolean checkTheSameORdifferent(String customDate, String serverDate) {

        try {
            SimpleDateFormat type1 = null;
            SimpleDateFormat type2 = null;
            if (customDate.contains(".")) {
                type1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            } else {
                type1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            if (serverDate.contains(".")) {
                type2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            } else {
                type2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }

            // With the six-S pattern the whole fraction is read as a count of milliseconds, so
            // ".123456" adds 123,456 ms, not 123 ms.
            Date mCustomDate = type1.parse(customDate);
            Date mServerDate = type2.parse(serverDate);

            SimpleDateFormat ft1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            String modifideCustomDate = ft1.format(mCustomDate);
            String modifideServerDate = ft1.format(mServerDate);
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            mCustomDate = format.parse(modifideCustomDate);
            mServerDate = format.parse(modifideServerDate);

            if (mCustomDate.after(mServerDate)) {
                return false;
            } else if (mCustomDate.equals(mServerDate)) {

                return false;
            } else if (mCustomDate.before(mServerDate)) {

                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true only when customDate is strictly after serverDate. Equal, earlier or
     * unparseable dates give false.
     */
    public boolean checkTheSameORdifferents(String customDate, String serverDate) {

        try {
            SimpleDateFormat type1 = null;
            SimpleDateFormat type2 = null;
            if (customDate.contains(".")) {
                type1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            } else {
                type1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            if (serverDate.contains(".")) {
                type2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            } else {
                type2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }

            Date mCustomDate = type1.parse(customDate);
            Date mServerDate = type2.parse(serverDate);

            SimpleDateFormat ft1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            String modifideCustomDate = ft1.format(mCustomDate);
            String modifideServerDate = ft1.format(mServerDate);
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            mCustomDate = format.parse(modifideCustomDate);
            mServerDate = format.parse(modifideServerDate);

            if (mCustomDate.after(mServerDate)) {

                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public String toString(JSONArray array) {

        if (array == null)

            return null;

        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < array.length(); i++) {

            stringBuilder.append(array.optString(i));
            stringBuilder.append(",");

        }

        // an empty array has no trailing comma to strip
        if (stringBuilder.length() == 0)

            return "";

        // Drops the comma added after the last element, so ["a","b"] gives "a,b".
        return stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);

    }

    /**
     * Reads dateStr in the device zone and writes it in UTC using the same pattern. In a zone of
     * UTC+05:30, "10:00" becomes "04:30". If parsing fails, the input comes back unchanged.
     */
    public static String localToUTC(String format, String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat utcFormat = new SimpleDateFormat(format);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            dateStr = utcFormat.format(sdf.parse(dateStr));
            return dateStr;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateStr;
    }

    /**
     * Reads UTC with one pattern and writes local time with the other. If parsing fails, the input
     * comes back in its original pattern.
     */
    public static String uTCToLocal(String format, String format1, String utcTime) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat sdf1 = new SimpleDateFormat(format1);
        sdf1.setTimeZone(TimeZone.getDefault());
        try {
            utcTime = sdf1.format(sdf.parse(utcTime));
            return utcTime;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return utcTime;
    }

    public void removeFolders(Context context) {
        if (Helper.getInstance().checkStoragePermissions(context)) {
            // Deletion runs on a new thread, so this returns before the files are gone. Nothing
            // happens without storage permission.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeTheFolder();
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    private void removeTheFolder() {
        try {
            File file;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                file = new File(FileFormatHelper.getInstance().android11root);
            } else {
                file = new File(Environment.getExternalStorageDirectory() + "/.TroopIM");
            }
            deleteRecursive(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the whole tree but deletes only entries named "Sent"; everything else is only visited.
     * File.delete removes a directory only when it is empty, so a "Sent" directory that still has
     * children stays.
     */
    void deleteRecursive(File fileOrDirectory) {
        try {

            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);

                    if (child.getName().equals("Sent")) {
                        if (child.exists()) {
                            child.delete();
                        }
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is for pausing the audio music
     */
    public void stopMusicPlayer(Context c) {
        AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // Requests permanent music focus so other players stop. The listener ignores every focus
        // change.
        audioManager.requestAudioFocus(focusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
    }

    private AudioManager.OnAudioFocusChangeListener focusChangeListener
            = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

        }
    };

    /**
     * Generates a 2048-bit RSA pair and returns null if generation fails.
     */
    public static KeyPair getKeyPair() {
        KeyPair kp = null;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            int keySize=2048;
            kpg.initialize(keySize);
            kp = kpg.generateKeyPair();
        } catch (Exception e) {

        }
        return kp;
    }

    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // False when there is no adapter, the adapter is off, or no headset profile device is
        // connected.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    public static JSONObject callObject = null;

    public void removeCallNotification(Context c, String type, String notificationTag) {

        try {

            // Cleared first, so it is reset even if the notification handling below throws.
            callObject = null;

            NotificationManager notificationManager = Notifcationmanager.getNotifcationManager(c);

            StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
            if (statusBarNotifications.length == 1) {
                //clear all the notifications
                notificationManager.cancelAll();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Helper.getInstance().isMyServiceRunning(ScreenWakeupAndNotification.class, c)) {

                    if (HandlerHolder.notificationReceiverService != null) {

                        HandlerHolder.notificationReceiverService.obtainMessage(5).sendToTarget();

                    }
                }
            } else if (statusBarNotifications.length > 1) {

                for (StatusBarNotification statusBarNotification : statusBarNotifications) {

                    if (statusBarNotification.getTag() != null && statusBarNotification.getTag().equals(notificationTag)) {

                        //cancel the notification
                        notificationManager.cancel(notificationTag, statusBarNotification.getId());
                        break;

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both services get message 1 whatever happened above, including after an exception.
        if (HandlerHolder.notificationReceiverService != null) {

            HandlerHolder.notificationReceiverService.obtainMessage(1).sendToTarget();

        }

        if (HandlerHolder.ringtoneService != null) {

            HandlerHolder.ringtoneService.obtainMessage(1).sendToTarget();

        }
    }

    /**
     * The input is divided by 1024 twice to reach the "MB" value. For example, 5,242,880 gives
     * "5.00MB". The thresholds are strict, so 1,048,576 is not above 1 MB and prints as
     * "1048576.00KB".
     */
    public String convertKBMBGBTB(int sizeKB) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        double KB = sizeKB;
        double MB = KB / 1024 / 1024;
        double GB = MB / 1024;
        double TB = GB / 1024;

        String dataSize = "0";
        if (TB > 1) {
            dataSize = decimalFormat.format(TB).concat("TB");
        } else if (GB > 1) {
            dataSize = decimalFormat.format(GB).concat("GB");
        } else if (MB > 1) {
            dataSize = decimalFormat.format(MB).concat("MB");
        } else  {
            dataSize = decimalFormat.format(sizeKB).concat("KB");
        }

        return dataSize;
    }

    /**
     * Uses one decimal for thousands and above, with half-even rounding. 1500 gives "1.5k", 1250
     * gives "1.2k" and 1,234,567 gives "1.2M". Below 1000 it uses grouped digits, so 999 gives
     * "999". Zero and negatives also take that branch because their exponent is not at least 3.
     */
    public String prettyCount(int numberS) {
        Long number = Long.valueOf(numberS);
        char[] c = new char[]{' ', 'k', 'M', 'B', 'T', 'P', 'E'};
        int exponent = (int) Math.floor(Math.log10(number));
        int level = exponent / 3;
        if (exponent >= 3 && level < c.length) {
            DecimalFormat dec = new DecimalFormat("#0.0");
            double toDivideBy = Math.pow(10.0D, (double) (level * 3));
            String SI_PREFIX = String.valueOf(c[level]);
            return dec.format((double) number.longValue() / toDivideBy) + SI_PREFIX;
        } else {
            return (new DecimalFormat("#,##0")).format(number.longValue());
        }
    }

    /**
     * Divides by 1024 while the value is still above 1024. 1536 gives "1.50MB", while exactly 1024
     * stays "1024.00KB".
     */
    public String convertData(double kiloBytes) {
        double dataSize = kiloBytes;
        String dataUnit1[] = { "KB", "MB", "GB", "TB", "PB", "EB"  };
        Math.floor(Math.log10(dataSize));
        int level = 0;
        while (dataSize > 1024) {
            dataSize = dataSize / 1024;
            level++;
        }

        DecimalFormat ft = new DecimalFormat("#0.00");

        return  (ft.format(dataSize) + dataUnit1[level]);
    }

}
