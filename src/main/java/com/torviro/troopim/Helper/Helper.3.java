package com.torviro.troopim.Helper;
import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import com.torviro.troopim.R;
import com.torviro.troopim.apiHelper.Api;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
    private static final NavigableMap<Long, String> suffixes = new TreeMap<>();

    public String getLastSeenFormat(String dateTime) {
        String data = "";
        try {
            if (dateTime != null && !dateTime.trim().isEmpty() && !dateTime.equals("null")) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date;
                String datf = null;
                String[] dt = dateTime.split(" ");
                datf = dt[0];
                Calendar cal = Calendar.getInstance();
                String dat = simpleDateFormat.format(cal.getTime()).trim();
                if (dat.trim().equals(datf.trim())) {
                    date = new SimpleDateFormat("HH:mm:ss").parse(dt[1]);
                    data = "last seen " + new SimpleDateFormat("hh:mm a").format(date).toLowerCase();
                } else {
                    date = simpleDateFormat.parse(datf);
                    Calendar date1 = Calendar.getInstance();
                    Calendar date2 = Calendar.getInstance();
                    date1.setTime(date);
                    Date date45 = new SimpleDateFormat("HH:mm:ss").parse(dt[1]);
                    String timeNow = new SimpleDateFormat("hh:mm a").format(date45);

                    Date date2434 = new SimpleDateFormat("yyyy-MM-dd").parse(dt[0]);
                    String sdate = new SimpleDateFormat("dd/MM/yyyy").format(date2434);
                    if (isPreviousDay(date1, date2)) {
                        data = "last seen yesterday" + " " + "at" + " " + timeNow.toLowerCase();
                    } else {
                        data = "last seen " + sdate + " " + timeNow.toLowerCase();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public static boolean isAppInBackground(Context context) {
        boolean isInBackground = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
        if (!runningTaskInfo.isEmpty()) {
            ComponentName topActivity = runningTaskInfo.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                isInBackground = true;
            }
        }
        return isInBackground;
    }

    public Boolean isActivityRunning(Class activityClass, Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
            if (task.topActivity.getClassName().trim().toLowerCase().equals("com.torviro.troopim.service.dummyactivity")) {
                return true;
            }

        }

        return false;
    }

    public Boolean checkActivityRunning(Class activityClass, Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
            if (task.topActivity.getClassName().trim().toLowerCase().equals(activityClass.getName().trim().toLowerCase())) {
                return true;
            }

        }

        return false;
    }

    private List<Date> getTheDatesBetweenTowDates(Date fromDate, Date endDate) {
        List<Date> dates = new ArrayList<Date>();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(fromDate);

        while (calendar.getTime().before(endDate)) {
            Date result = calendar.getTime();
            dates.add(result);
            calendar.add(Calendar.DATE, 1);
        }

        return dates;
    }

    public Boolean isLoginActivityRunning(Class activityClass, Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
            if (task.topActivity.getClassName().trim().toLowerCase().equals("com.torviro.troopim.activity.login.login.loginactivity")) {
                return true;
            }

        }

        return false;
    }

    public String getAttachmentPath(Context context, String attachment) {

        String profilepath = null;
        try {
            profilepath = Api.getImagePath() + attachment;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return profilepath;
    }


    public String getTheMyDeckFilePath(Context context, int attachment) {
        String profilepath = null;
        profilepath = Api.ApiMyDeckFilePath() + attachment;

        return profilepath;
    }


    public String getProfilePath(Context context, String profileImageNam) {
        String profilepath = null;
        try {
            profilepath = (Api.getImagePath() + profileImageNam);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return profilepath;
    }

    public void enablePopMenuIcons(PopupMenu menu) {
        try {
            Field mpopup = PopupMenu.class.getDeclaredField("mPopup");
            mpopup.setAccessible(true);
            Object mPopup = mpopup.get(menu);
            mPopup.getClass()
                    .getDeclaredMethod("setForceShowIcon", new Class[]{boolean.class})
                    .invoke(mPopup, true);

        } catch (Exception e) {
        }
    }

    public String getTheFirstCharFromEachWord(String nameORGroupnaName) {
        String names = "";

        nameORGroupnaName = Helper.getOnlyStrings(nameORGroupnaName);

        try {
            if (nameORGroupnaName.contains(" ")) {
                String str[] = nameORGroupnaName.split(" ");
                if (str.length > 1) {
                    for (int i = 0; i < str.length; i++) {

                        String item = str[i];
                        if (item != null && !item.trim().isEmpty() && !item.trim().equals(" ")) {
                            names += item.charAt(0);
                        }
                    }
                    nameORGroupnaName = names;
                } else {
                    if (nameORGroupnaName.length() > 1) {
                        nameORGroupnaName = nameORGroupnaName.substring(0, 2);
                    }
                }
            } else {
                if (nameORGroupnaName.length() > 2) {
                    nameORGroupnaName = nameORGroupnaName.substring(0, 2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            nameORGroupnaName = names;
        }


        if (nameORGroupnaName != null && !nameORGroupnaName.isEmpty()) {
            if (nameORGroupnaName.length() > 2) {
                nameORGroupnaName = nameORGroupnaName.substring(0, 2);
            }
        }

        return nameORGroupnaName;
    }

    public static String getOnlyStrings(String s) {
        Pattern pattern = Pattern.compile("[!@#$%&*()_+=|<>?{}\\[\\]~-]");
        Matcher matcher = pattern.matcher(s);
        String number = matcher.replaceAll("");
        return number;
    }

    private String capitalize(final String line) {
        StringBuffer temp = new StringBuffer();
        Pattern p = Pattern.compile("([a-z-éá])([a-z-éá]*)",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(line);
        while (m.find()) {
            m.appendReplacement(temp,
                    m.group(1).toUpperCase() + m.group(2).toLowerCase());
        }
        return m.appendTail(temp).toString();
    }

    public String getThecountMembers(long value) {
        if (value == Long.MIN_VALUE) return getThecountMembers(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + getThecountMembers(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        long truncated = value / (divideBy / 10); //the number part of the output times 10
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }


    public String getImagePathFromInputStreamUri(Context mContext, Uri uri) {
        String path = null;
        if (uri.getAuthority() != null) {
            InputStream inputStream = null;

            try {
                inputStream = mContext.getContentResolver().openInputStream(uri);
                File file = createTemporalFileFrom(mContext, inputStream, uri);


                long fileSizeInKB = file.length() / 1024;
                long fileSizeInMB = fileSizeInKB / 1024;
                if (((int) fileSizeInMB) < 50) {
                    path = file.getPath();
                } else {
                    ToastUtil.getInstance().showToast(mContext, mContext.getString(R.string.File_size_is_too_large));
                }

            } catch (FileNotFoundException e) {

            } catch (IOException e) {
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return path;
    }


    private File createTemporalFileFrom(Context context, InputStream inputStream, Uri uri)
            throws IOException {
        File targetFile = null;

        final String[] fileName = uri.toString().split("/");

        String filename = fileName[fileName.length - 1];

        String onlyChar = filename.replaceAll("[^A-Za-z0-9 .]", "_");

        if (onlyChar.contains("_")) {
            onlyChar = onlyChar.substring(onlyChar.lastIndexOf("_") + 1);
        }

        String name = String.valueOf(System.currentTimeMillis()) + "_" + onlyChar;


        String mimeType = context.getContentResolver().getType(uri);
        String extension = null;

        if (mimeType != null && !mimeType.isEmpty() && !mimeType.equals("null")) {
            String filename1[] = mimeType.split("/");

            String filename2 = filename1[filename1.length - 1];

            extension = filename2.replaceAll("[^A-Za-z0-9 .]", "_");

        } else {
            String newUri = String.valueOf(uri);
            extension = newUri.substring(newUri.lastIndexOf(".") + 1);

        }

        if (extension != null && !extension.isEmpty() && !extension.equals("null")) {
            if (extension.contains("android.package-archive")) {
                extension = "apk";
            } else if (extension.contains("spreadsheetml.sheet")) {
                extension = "xlsx";
            }
        }


        if (extension != null && !extension.isEmpty() && !extension.equals("null")) {
            name = replaceExtensions(name, extension);
        }


        if (inputStream != null) {
            byte[] buffer = new byte[8192];

            if (extension != null && !extension.isEmpty() && !extension.equals("null") && extension.contains(".")) {
                targetFile = createTemporalFile(context, name);
            } else if (extension != null && !extension.isEmpty() && !extension.equals("null")) {
                targetFile = createTemporalFile(context, name + "." + extension);
            } else {
                targetFile = createTemporalFile(context, name);
            }

            OutputStream outputStream = new FileOutputStream(targetFile);

            int read;

            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            outputStream.flush();

            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return targetFile;
    }

    public File createTemporalFile(Context context, String name) {
        return new File(context.getExternalCacheDir(), name);
    }

    public String replaceExtensions(String name, String extension) {
        try {
            name = name.replaceAll("." + extension, "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }

    public boolean chekRecordAudioPermission(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String calculateTime(long seconds) {

        long sec = (seconds % 60);
        long min = (seconds % 3600) / 60;
        long hours = (seconds % 86400) / 3600;
        long days = seconds / 86400;


        String Hours = null;
        String Min = null;
        String Secs = null;
        String Days = null;

        if (sec < 10) {
            Secs = "0" + sec;
        } else {
            Secs = String.valueOf(sec);
        }

        if (min < 10) {
            Min = "0" + min;
        } else {
            Min = String.valueOf(min);
        }
        if (hours < 10) {
            Hours = "0" + hours;
            hours = Long.parseLong(Hours);
        } else {
            Hours = String.valueOf(hours);
        }

        if (days < 0) {
            Days = "0" + days;
        } else {
            Days = String.valueOf(days);
        }
        String time = "";

        if (days > 0) {
            if (days == 1) {

                time = Days + " " + "day :" + Hours + ":" + Min + ":" + Secs;

            } else {
                time = Days + " " + "days :" + Hours + ":" + Min + ":" + Secs;
            }
        } else if (hours > 0 && days <= 0) {
            time = Hours + ":" + Min + ":" + Secs;
        } else if (min > 0 && hours <= 0) {
            time = Min + ":" + Secs;
        } else if (sec > 0 && min <= 0) {
            time = "00:" + Secs;
        }
        return time;
    }


    public boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public String callDuration(String duration) {

        if (duration != null) {
            String durations[] = duration.trim().split(":");

            if (durations[0].trim().equals("00") && durations[1].trim().equals("00") && !durations[2].trim().equals("00")) {
                duration = durations[1] + " :" + durations[2] + " seconds";
            } else if (durations[0].trim().equals("00") && !durations[1].trim().equals("00")) {
                if (Integer.parseInt(durations[1]) > 1) {
                    duration = durations[1] + " :" + durations[2] + " minutes";
                } else {
                    duration = durations[1] + " :" + durations[2] + " minute";
                }
            } else if (!durations[0].trim().equals("00")) {
                if (Integer.parseInt(durations[0]) > 1) {
                    duration = durations[0] + " :" + durations[1] + " :" + durations[2] + " hours";
                } else {
                    duration = durations[0] + " :" + durations[1] + " :" + durations[2] + " hour";
                }
            } else {
                duration = null;
            }

            return duration;
        }
        return null;
    }


    public String getDate(long milliSeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(calendar.getTime());
    }

    public long getDifferenceBet(String date1, String date2) {
        int diiferenceINsec = 0;
        try {
            Date dateAndTime1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date1);

            Date dateAndTime2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date2);

            long start = dateAndTime1.getTime();
            long end = dateAndTime2.getTime();
            diiferenceINsec = (int) ((end - start) / 1000);
        } catch (ParseException p) {
            p.printStackTrace();
        }
        return diiferenceINsec;
    }

    /**
     * this method is to check if the app
     * is in forground or background
     */
    public boolean isAppForground(Context activity) {

        KeyguardManager myKM = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        try {

            if (myKM != null) {
                if (myKM.inKeyguardRestrictedInputMode()) {
                    return false;
                }
                ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> appProcesses = activityManager.getRunningTasks(1);

                if (!appProcesses.isEmpty()) {
                    ComponentName topActivity = appProcesses.get(0).topActivity;

                    if (topActivity.getPackageName().equals(activity.getPackageName())) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {

                ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> appProcesses = activityManager.getRunningTasks(1);

                if (!appProcesses.isEmpty()) {
                    ComponentName topActivity = appProcesses.get(0).topActivity;

                    if (topActivity.getPackageName().equals(activity.getPackageName())) {
                        return true;
                    } else {
                        return false;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> appProcesses = activityManager.getRunningTasks(1);

            if (!appProcesses.isEmpty()) {
                ComponentName topActivity = appProcesses.get(0).topActivity;

                if (topActivity.getPackageName().equals(activity.getPackageName())) {
                    return true;
                } else {
                    return false;
                }

            }
            return true;
        }
        return true;
    }


    public boolean stringMatchWithFirstWordofString(String first, String main) {
        return Pattern.compile("(?i)\\b" + first + ".*?\\b").matcher(main).find();
    }

    public boolean isYoutubeUrl(String youTubeURl) {
        boolean success;
        String pattern = "^https?://.*(?:youtu.be|v|u\\w|embed|shorts|watch?v=)([^#&?]*).*$";

        CharSequence inputStr = youTubeURl;
        Pattern pattern1 = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern1.matcher(inputStr);
        if (matcher.matches()) {
            success = true;
        } else {
            success = false;
        }
        return success;
    }

    public String getYoutubeVideoId(String youtubeUrl) {
        String video_id = "";
        if (youtubeUrl != null && youtubeUrl.trim().length() > 0 && youtubeUrl.startsWith("http")) {

            String input = youtubeUrl;


            String[] regex = {
                    "\\?vi?=([^&]*)",
                    "watch\\?.*v=([^&]*)",
                    "(?:embed|vi?)/([^/?]*)",
                    "^([A-Za-z0-9\\-]*)"};

            for (int i = 0; i < regex.length; i++) {
                Pattern pattern = Pattern.compile(regex[i]);
                Matcher matcher = pattern.matcher(input);
                if (matcher.find()) {
                    String getVideoID = matcher.group(1);
                    video_id = getVideoID;
                    break;
                }
            }

        }
        return video_id;
    }

    public boolean isJSONValid(String jsonInString) {
        try {
            new JSONObject(jsonInString);
        } catch (JSONException ex) {
            try {
                new JSONArray(jsonInString);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    public void getTheMetadata(int msgID, String message, String latestMsgType, String msgJson, Context mContext) {
        new JsoAsync(msgID, message, latestMsgType, msgJson, mContext).execute();
    }

    public boolean checkTheDates(String date1, String date2) {
        try {
            if (date1 != null && date2 != null && date1 != null && date2 != null && !date1.trim().toLowerCase().equals("today") && !date1.toLowerCase().trim().equals("yesterday")
                    && !date2.trim().toLowerCase().equals("today") &&
                    !date2.toLowerCase().trim().equals("yesterday")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

                try {
                    if (dateFormat.parse(date1).before(dateFormat.parse(date2))) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (ParseException ex) {
                    ex.printStackTrace();
                    if (date1.equals(date2)) {
                        return true;
                    } else {
                        return false;
                    }

                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public String callsHashKey(Context context, String MessageID, String deviceId, int ts) {
        String msg = "";

        if (context != null) {
            msg = "YOUR_CALL_HASH_KEY" + deviceId + MessageID + ts;
        }

        return msg;
    }

    public String getTheEncryptionSecretKey(Context context, String MessageID, String deviceId, int ts, String Uuid) {

        String Master_Key = "YOUR_MASTER_KEY";

        return MessageID + deviceId + ts + Uuid + Master_Key;
    }

    public String androidDeviceMessageHashKeyID(Context context, String FromDeviceId, String fromDeviceUuid, int ts) {
        String msg = "";

        if (context != null) {

            SharedPreferences prefs = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);


            String MasterKey = "YOUR_MASTER_KEY";

            String stringBuilder = "";

            String BaseUuid = "";
            if (ts <= 2) {
                stringBuilder = prefs.getString("device_id", "") + prefs.getString("uuid_number", "");
                BaseUuid = prefs.getString("uuid_number", "");
            } else {
                BaseUuid = "985641598";
            }

            String base64StringBuilder = FromDeviceId + stringBuilder + MasterKey + ((ts == 2) ? fromDeviceUuid + ts : getTheId(BaseUuid, fromDeviceUuid, ts));

            msg = ( base64StringBuilder);


        }

        return msg;
    }


}
