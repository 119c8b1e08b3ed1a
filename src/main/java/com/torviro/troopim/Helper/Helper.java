package com.torviro.troopim.Helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import androidx.appcompat.widget.PopupMenu;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.R;
import com.torviro.troopim.dialog.ProgressBar;
import com.torviro.troopim.dialog.ProgressBarNew;
import com.torviro.troopim.listner.PopUpMenuClickListner;
import com.torviro.troopim.socket.AppSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields hold process-wide call, preview and screen-share state shared by every
 * component. Dialog and toast state is kept on the single instance from getInstance.
 */
public class Helper {
    public static String callUserWorkspaceID;
    public static String callUserID;
    public static boolean blueToothOn = false;
    public static boolean isUnLocked = false;
    public static boolean isLockFragmentOpened = false;
    public static boolean isInCall = false;
    public static boolean bluetoothDeviceConnected = false;
    public static boolean isInVideoPreview = false;
    public static boolean isInAudioPreview = false;
    public static boolean isInAudioCall = false;
    public static boolean isInScreenPreview = false;
    public static boolean isAlive = true;
    public static boolean isAudioAlive = true;
    public static String videoCallUserId = "";
    public static String audioCallUserId = "";
    public static String screenshareUserId = "";
    public static String confshareUserId = "";
    public static boolean isScreen = true;
    public static boolean isConf = false;
    public static boolean isScreenShare = false;
    public static boolean isCallNotification = false;
    public static JSONObject callObject = null;
    public static boolean iscallPreview = false;
    public static JSONObject joincallMessageID;
    public static long mLastClickTime;
    public static boolean socket_conneted;
    public static boolean isScreenShareConversationVisible = false;
    public static String confUserIdworkspaceId = "";
    public static boolean filterActivated = false;
    public static boolean isreacreate = false;
    private static Helper ourInstance = new Helper();
    public static boolean isFullScreen = false;
    public static boolean isScreenPresent = true;
    public static boolean isinForkoutOrAdvance = false;
    private static final String expression = "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\u200c\u200b2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*";
    /**
     * Keys are ascending powers of 1000, and TreeMap keeps them sorted for range lookups such as
     * floorEntry.
     */
    private static final NavigableMap<Long, String> suffixes = new TreeMap<>();

    private static final float MIN_DISTANCE_BETWEEN_LOCATION = 1000;
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 3;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1000;

    static {
        suffixes.put(1_000L, "k");
        suffixes.put(1_000_000L, "M");
        suffixes.put(1_000_000_000L, "G");
        suffixes.put(1_000_000_000_000L, "T");
        suffixes.put(1_000_000_000_000_000L, "P");
        suffixes.put(1_000_000_000_000_000_000L, "E");
    }

    public static String UserAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36";
    private static String algorithm = "RC4";

    /**
     * All callers share this one object, so a dialog or toast opened by one screen can be closed
     * or replaced by another.
     */
    public static Helper getInstance() {
        if (ourInstance == null) {
            ourInstance = new Helper();
        }
        return ourInstance;
    }


    public Integer getRandom() {
        Random r = new Random();
        // The range is 0 to 998 inclusive, since the bound 999 is exclusive.
        return r.nextInt(999);
    }

    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

    public void storeOfflineDeleteMessages(SharedPreferences localSharedPreferences, String deleteEntityId, String deleteEntityType, JSONArray messageIds) {
        try {
            boolean addedNewObject = false;
            SharedPreferences.Editor editor = localSharedPreferences.edit();
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObject1 = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            // A stored value that is empty or the literal text "null" counts as nothing stored
            // yet.
            if (localSharedPreferences != null && localSharedPreferences.getString("delete_message_ids", "") != null && !localSharedPreferences.getString("delete_message_ids", "").trim().equals("null") && !localSharedPreferences.getString("delete_message_ids", "").trim().isEmpty()) {
                jsonObject = stringToJsonObject(localSharedPreferences.getString("delete_message_ids", ""));
                if (jsonObject != null) {
                    if (jsonObject.has("delete")) {
                        jsonArray = jsonObject1.optJSONArray("delete");
                    } else {
                        jsonObject1.put("delete", new JSONArray());
                    }
                } else {
                    jsonObject.put("", new JSONObject());
                }

            }

            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i > jsonArray.length(); i++) {

                    if (jsonArray.optJSONObject(i) != null && jsonArray.optJSONObject(i).has("entity_id") &&
                            jsonArray.optJSONObject(i).optString("entity_id").trim().equals(deleteEntityId.trim())) {
                        if (jsonArray.optJSONObject(i).optString("entity_type").trim().equals(deleteEntityType.trim())) {
                            addedNewObject = true;
                            jsonArray.optJSONObject(i).optJSONArray("message_id").put(messageIds);
                            break;
                        }
                    }

                }
            }
            if (!addedNewObject) {
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("entity_id", deleteEntityId);
                jsonObject2.put("entity_type", deleteEntityType);
                jsonObject2.put("message_id", messageIds);
                jsonArray.put(jsonObject2);
            }

            jsonObject1.put("delete", jsonArray);
            // The stored value under "delete_message_ids" has the shape {"": {"delete":
            // [{"entity_id", "entity_type", "message_id"}]}}, so readers must look inside the
            // object keyed by the empty string. apply() writes in the background and does not
            // report failure.
            jsonObject.put("", jsonObject1);
            editor.putString("delete_message_ids", jsonObject.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public boolean isProgramFile(String fileName) {
        // The whole lowercased string is looked up as a key. A null fileName throws
        // NullPointerException.
        if (AppSocket.programmingLanguages.has(fileName.toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }

    public static int exists(String URLName) {
        try {
            // setFollowRedirects is static, so it turns off redirects for every HttpURLConnection
            // opened afterwards in the process, not just this one. A 3xx answer therefore returns
            // 0.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =
                    (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Size is in whole kilobytes by integer division: 1500 bytes gives 1. Anything
                // under 1024 bytes, or an unknown length of -1, gives 0, the same value as a
                // failed request. This does network I/O and must not run on the main thread.
                int size = con.getContentLength() / 1024;
                return size;
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean isBackStackExist(Context activityContext) {
        ActivityManager manager = (ActivityManager) activityContext.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 10 tasks are requested. The result only reports whether the list is non-empty.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(10);
        if (tasks.size() > 0) {
            return true;
        } else {
            return false;
        }
    }


    public void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null) {
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        } else {
            // A fresh View stands in when nothing has focus, so the hide call still runs.
            currentFocusedView = new View(activity);
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }
    }

    public JSONArray convert(String str) {
        String[] strArray = null;
        JSONArray jsArray = new JSONArray();
        if (str != null && !str.trim().isEmpty()) {
            // Parts are not trimmed, and split drops trailing empty strings: "a, b," gives ["a", "
            // b"]. Null or blank input gives an empty array.
            strArray = str.split(",");
            for (int i = 0; i < strArray.length; i++) {
                jsArray.put(strArray[i]);
            }
        }
        return jsArray;
    }

    ProgressBarNew progressBarNew;

    public void detachProgressWithoutText(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressBarNew != null && progressBarNew.isShowing()) {
                        progressBarNew.dismiss();
                    }
                    progressBarNew = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public String getAllWorkspaceUserids(String value) {
        String[] jsArray = null;
        StringBuilder stringBuilder = new StringBuilder();
        if (value != null && !value.trim().isEmpty() && !value.trim().equals("null")) {
            jsArray = value.split(",");
            for (int i = 0; i < jsArray.length; i++) {
                String userid = Helper.getInstance().getTheuserIdFromWorkspaceId((jsArray[i]));
                stringBuilder.append(userid);
                stringBuilder.append(",");
            }
        }
        String userids = stringBuilder.toString();
        if (userids != null && !userids.trim().isEmpty() && !userids.trim().equals("null")) {
            if (value.trim().length() > 0) {
                // This drops the trailing comma added after the last id. Empty input or the text
                // "null" returns null.
                return stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
            }
        }
        return null;
    }


    public String reduceDataOneMinute(String date) {

        String istTime = Helper.getInstance().indiaTimeTolocalTime(date);
        try {


            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date cDate = outputFormat.parse(istTime);
            Calendar cOne = Calendar.getInstance();
            cOne.setTime(cDate);
            // The shift is 25 seconds back, not a minute: 10:00:10 becomes 09:59:45. Calendar
            // handles rollover, so 00:00:10 moves to 23:59:45 of the previous day.
            cOne.add(Calendar.SECOND, -25);
            SimpleDateFormat outPutformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = outPutformat.format(cOne.getTime());
            String convertDate = Helper.getInstance().localTimeToIndiaTime(date);
            return convertDate;
        } catch (Exception e) {
            e.printStackTrace();
            // On a parse failure this returns the converted input from indiaTimeTolocalTime, not
            // the original argument.
            return istTime;
        }
    }

    public static String getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The output looks like "{1080,1920}": width first, then height, in pixels.
        return "{" + width + "," + height + "}";
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        return width;
    }

    public static int getMediaCellCountByWidth(Context context) {
        int screenWidth = getScreenWidth(context);
        int cellCountRow = screenWidth / cellDeviderSize(screenWidth);
        return cellCountRow;
    }

    public static int getMediaCellSize(Context context) {
        int cellCountWidth = getScreenWidth(context);
        int cellCountRow = cellCountWidth / cellDeviderSize(cellCountWidth);
        // The cell size is always a third of the screen width whatever the row count: 1080 px
        // gives 360.
        int cellSize = cellCountWidth / 3;
        return cellSize;
    }

    private static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int height = metrics.heightPixels;
        return height;
    }

    Toast toast;

    public void pushToast(Context context, String text) {
        try {
            if (toast != null) {
                // The previous toast is cancelled so quick repeated calls replace the message
                // instead of queueing behind it.
                toast.cancel();
            }

            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    public static boolean isServiceRunningInForeground(final Context context, final Class<?> serviceClass) {
        final ActivityManager manager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
        for ( ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                // A running instance of the class counts only when it is marked foreground. The
                // match is by fully qualified class name.
                if ( service.foreground ) {
                    return true;
                }

            }
        }
        return false;
    }

    public static boolean getConnectivityStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            // connected to a network; other network types are reported to the server-connect handler
            if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI && activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE && activeNetwork.getType() != ConnectivityManager.TYPE_ETHERNET) {
                if (HandlerHolder.serverConnect != null) {
                    // The network type is sent as a boxed Integer in msg.obj, with what set to 0.
                    // Any type other than Wi-Fi, mobile or Ethernet also makes this method return
                    // false.
                    HandlerHolder.serverConnect.obtainMessage(0, activeNetwork.getType()).sendToTarget();
                }
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE || activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return true;
            } else {
                return false;
            }
        } else {
            // not connected to the internet
            return false;
        }
    }

    ProgressBar progressBar;

    public void openProgress(final Activity activity) {
        // These dialog methods post to the UI thread, so they can be called from any thread. The
        // work runs later, not before the call returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog is built once and reused until detachProgress clears it.
                    // closeProgress only hides it.
                    if (progressBar == null) {
                        progressBar = new ProgressBar(activity);
                    }
                    progressBar.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void openProgressWithoutText(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new dialog is always built for the given activity, and the old reference
                    // is dropped.
                    if (progressBarNew != null) {
                        progressBarNew = null;
                    }
                    if (progressBarNew == null) {
                        progressBarNew = new ProgressBarNew(activity);
                    }

                    progressBarNew.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void closeProgressWithoutText(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The reference is kept after dismissing. Only detachProgressWithoutText
                    // clears it.
                    if (progressBarNew != null && progressBarNew.isShowing()) {
                        progressBarNew.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void closeProgress(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void detachProgress(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                    // Clearing the reference makes the next openProgress build a dialog for the
                    // calling activity.
                    progressBar = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void showPopMenuSigup(final Context activityContext, View view) {
        try {
            PopupMenu popup = new PopupMenu(activityContext, view);
            popup.getMenuInflater().inflate(R.menu.signup_menu, popup.getMenu());
            SharedPreferences sharedPreference = activityContext.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            String user_role = sharedPreference.getString("user_role", "");
            int role = 2;
            if (user_role != null && !user_role.isEmpty() && !user_role.equals("null")) {
                role = Integer.parseInt(user_role);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (activityContext != null) {
                        ((PopUpMenuClickListner) activityContext).onOptionSelect(item);
                        popup.dismiss();
                    }
                    return true;
                }
            });
            Helper.getInstance().enablePopMenuIcons(popup);
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showPopMenu(final Context activityContext, View view, boolean hideaddUsers, int user_count, boolean fromTroopx) {
        try {
            PopupMenu popup = new PopupMenu(activityContext, view);
            popup.getMenuInflater().inflate(R.menu.menu_main, popup.getMenu());
            SharedPreferences sharedPreference = activityContext.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            String user_role = sharedPreference.getString("user_role", "");
            int role = 2;
            // A non-numeric role throws NumberFormatException. The outer catch swallows it and the
            // menu is never shown. A missing role defaults to 2.
            if (user_role != null && !user_role.isEmpty() && !user_role.equals("null")) {
                role = Integer.parseInt(user_role);
            }
            if (!hideaddUsers) {
                // Only role 1 outside Troopx sees "Add users", with the count in the title when it
                // is above zero. Every other visible case is titled "Suggest user".
                if (role == 1) {
                    if (!fromTroopx) {
                        if (user_count > 0) {
                            popup.getMenu().findItem(R.id.addUsers).setVisible(true).setTitle("Add users (" + user_count + ")");
                        } else
                            popup.getMenu().findItem(R.id.addUsers).setVisible(true);
                    } else {
                        popup.getMenu().findItem(R.id.addUsers).setVisible(true).setTitle("Suggest user");
                    }
                } else {
                    popup.getMenu().findItem(R.id.addUsers).setVisible(true).setTitle("Suggest user");
                }

            } else {
                popup.getMenu().findItem(R.id.addUsers).setVisible(false);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (activityContext != null) {
                        ((PopUpMenuClickListner) activityContext).onOptionSelect(item);
                        popup.dismiss();
                    }
                    return true;
                }
            });
            Helper.getInstance().enablePopMenuIcons(popup);
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String captilizeText(String text) {
        try {
            if (text == null) {
                return "";
            }
            String str[] = text.split(" ");
            StringBuilder stringBuffer = new StringBuilder();
            for (String value : str) {
                if (value != null && !value.trim().isEmpty() && !value.equals(" ")) {
                    // Each word gets its first letter upper-cased in the default locale. Runs of
                    // spaces collapse to one, and a trailing space is always left: "hello  world"
                    // gives "Hello World ".
                    stringBuffer.append(value.substring(0, 1).toUpperCase() + value.substring(1));
                    stringBuffer.append(" ");
                }
            }
            return stringBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return text;
        }
    }

    public String getPersentage(double progress, long filelength) {
        // The result is truncated toward zero: 512 of 1024 gives 50, and 1023.9 of 1024 gives 99.
        // With filelength 0, a positive progress becomes Infinity, which casts to
        // Integer.MAX_VALUE, and 0/0 becomes NaN, which casts to 0.
        int percentage = (int) (progress / filelength * 100);
        if (percentage > 0) {
            return String.valueOf(percentage);
        } else {
            return "0";
        }

    }

    public String arrayToString(List<String> list) {
        String data = null;
        try {
            if (list != null && list.size() > 0) {
                // The result both starts and ends with a comma: ["a", "b"] gives ",a,b,", so ",b,"
                // matches only a whole entry. A null or empty list gives null, and null items are
                // skipped.
                data = ",";
                for (String str : list) {
                    if (str != null) {
                        data = data + str + ",";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * ["a", null, "b"] gives "a,b". A list with only null items gives null, not "".
     */
    public static String arrayToStringWithoutPrifixPostFix(List<String> list) {
        String data = null;
        try {
            if (list != null && list.size() > 0) {
                for (String str : list) {
                    if (str != null) {
                        if (data != null) {
                            data = data + "," + str;
                        } else {
                            data = str;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public static List<String> stringToArray(String str) {
        List<String> strArray = null;
        if (str != null && !str.equals("null")) {
            String[] dataArray = str.split(",");
            strArray = new ArrayList<String>();
            for (int i = 0; i < dataArray.length; i++) {
                if (dataArray[i] != null && dataArray[i].length() != 0) {
                    // All spaces are removed, including inner ones: " a b ,c" gives ["ab", "c"].
                    strArray.add(dataArray[i].replace(" ", ""));
                }
            }
            // An input with no non-empty items returns null rather than an empty list, so callers
            // must null-check.
            if (strArray.size() != 0) {
                return strArray;
            }
        }

        return null;
    }

    public static JSONObject stringToJsonObject(String str) {
        if (str != null) {
            if (str.length() > 0) {
                try {
                    return new JSONObject(str);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    public String pullLinks(String text) {
        StringBuilder stringBuilder = new StringBuilder();
        String regex = "\\(?\\b(?i)(http://|www[.]|https://|ftp://)[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(text);
        while (m.find()) {
            String urlStr = m.group();
            if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
                urlStr = urlStr.substring(1, urlStr.length() - 1);
            }
            stringBuilder.append(urlStr);
            stringBuilder.append("\n");

        }

        if (stringBuilder.toString() != null && stringBuilder.toString().length() > 3) {
            // Links are joined by newlines with the final newline removed. Text with no match
            // returns "".
            return stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
        } else {
            return "";
        }
    }


    private AudioManager.OnAudioFocusChangeListener focusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {

                }

            };

}
