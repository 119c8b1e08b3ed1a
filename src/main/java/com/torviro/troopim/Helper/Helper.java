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
import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.torviro.troopim.activity.chat.singleChat.model.SharedLocationObject;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.database.UsersTable;
import java.io.File;
import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;
import android.app.KeyguardManager;
import android.content.ComponentName;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.GregorianCalendar;
import java.util.Map;
import android.util.Log;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.torviro.troopim.database.PermissionTable;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.widget.CompoundButton;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import com.torviro.troopim.TME2E.AES256;
import com.torviro.troopim.TME2E.E2EConstant;
import com.torviro.troopim.database.ConversationTable;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.TrafficStats;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.receiver.AlarmReceiver;
import com.torviro.troopim.service.ScreenWakeupAndNotification;
import java.net.URLConnection;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.DecimalFormat;
import java.util.Arrays;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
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
import com.torviro.troopim.activity.chat.singleChat.MySpannable;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import com.torviro.troopim.activity.chat.singleChat.TrumpetActivity;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;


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
    private static String algorithm = "AES/GCM/NoPadding";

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
                    if (jsonObject.optJSONObject("") != null && jsonObject.optJSONObject("").has("delete")) {
                        jsonArray = jsonObject.optJSONObject("").optJSONArray("delete");
                    } else {
                        jsonObject1.put("delete", new JSONArray());
                    }
                } else {
                    jsonObject.put("", new JSONObject());
                }

            }

            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {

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
            // Redirects are turned off for this connection only, so a 3xx answer returns 0.
            HttpURLConnection con =
                    (HttpURLConnection) new URL(URLName).openConnection();
            con.setInstanceFollowRedirects(false);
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


    /**
     * Extracts the URLs found in the given string, one per line.
     * Returns the string itself when no URL is found.
     */
    public String getTheUrlFormString(String message) {
        StringBuilder urlBuilder = new StringBuilder();
        String urlMessage = message;
        String pattern = "\\(?\\b(?i)(http://|www[.]|https://|ftp://)[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]";

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(message);
        while (m.find()) {
            String grpStr = m.group();

            if (grpStr.startsWith("(") && grpStr.endsWith(")")) {
                grpStr = grpStr.substring(1, grpStr.length() - 1);
            }

            urlBuilder.append("\n");
            urlBuilder.append(grpStr);
        }

        String urls = urlBuilder.toString();

        if (urls != null && !urls.trim().isEmpty() && !urls.trim().equals("null") && !urls.trim().equals("")) {
            urlMessage = urls;
        } else {
            Matcher matcher = Patterns.WEB_URL.matcher(message);
            matcher.matches();
        }

        return urlMessage;
    }

    public static String listToJsonString(List<String> users) {
        try {
            if (users != null && users.size() > 0) {
                JSONArray json = new JSONArray();
                for (String people : users) {
                    if (people != null && people.trim().length() > 0)
                        json.put(people);
                }
                return String.valueOf(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONArray stringToJsonArray(String message) {
        JSONArray jsonArray = null;
        if (message!=null){
            try {
                jsonArray = new JSONArray(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }


    public JSONArray listToJsonArray(List<String> users) {
        try {
            JSONArray json = new JSONArray();
            for (String people : users) {
                json.put(people);
            }
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Checks whether the string matches the email format.
     *
     * @return true if the pattern matches, false otherwise
     */

    public static boolean validEmail(String email) {

        String EMAIL_PATTERN = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";

        if (email.length() != 0) {
            Pattern pattern = Pattern.compile(EMAIL_PATTERN);
            Matcher matcher = pattern.matcher(email);
            return matcher.matches();
        } else {
            return false;
        }
    }

    public static boolean isValidName(String name) {

        if (name != null && name.length() >= 3 && !isNumeric(name)) {
            String NAME_PATTERN = "^[a-zA-Z\\s]*$";
            final Pattern COMPILE = Pattern.compile(new String(NAME_PATTERN));
            return COMPILE.matcher(name).matches();
        }
        return false;
    }

    public boolean isValidUrl(String url) {
        if (url != null) {
            if (URLUtil.isValidUrl(url)) {
                return true;
            } else if (URLUtil.isHttpsUrl(url)) {
                return true;
            } else if (URLUtil.isHttpUrl(url)) {
                return true;
            } else if (url.toLowerCase().startsWith("www.")) {
                return true;
            } else
                return false;
        } else
            return false;
    }


    public static boolean isNumeric(String name) {
        return name.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }


    public static boolean isValidPhoneNumber(String mobileNumer) {

        return mobileNumer != null && (mobileNumer.startsWith("7") || mobileNumer.startsWith("8") || mobileNumer.startsWith("9"));
    }


    public String getImagePath(String image) {
        return Api.BASE_IMG_PATH + image;
    }


    /**
     * Opens the soft keyboard for the given view.
     */

    public void openKeyBoard(Context mContext, View mView) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            mView.requestFocus();
            inputMethodManager.showSoftInput(mView, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the soft keyboard.
     */

    public void closeKeyBoard(Context mContext, View mView) {

        if (mView != null) {
            try {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public String getFirstLetters(String values) {
        String name = "";
        for (String NamePart : values.replaceAll("[.,]", "").split(" ")) {
            name += NamePart.charAt(0);
        }
        return name;
    }

    public void shareMessageToOtherApps(Context mContext, String message) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, Helper.getInstance().replaceCopyTextData(message));
        sendIntent.setType("text/plain");
        mContext.startActivity(Intent.createChooser(sendIntent, "Share to"));
    }

    public void shareLocationToOtherApps(Context mContext, SharedLocationObject itemData) {

        Intent sendIntent = new Intent();
        Double latitude = itemData.getPoints().latitude;
        Double longitude = itemData.getPoints().longitude;

        String name = itemData.getLocationName();
        String locationaddress = itemData.getLocation();
        String locatinname = name + " \n " + locationaddress;

        String value = "http://maps.google.com/maps?q=loc:"+latitude+","+longitude;
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, locatinname);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, locatinname + "\n\n" + value);
        mContext.startActivity(Intent.createChooser(sendIntent, "Share to"));
    }

    public void shareFileToOtherApps(Context mContext, String fileName, boolean isDownloaded, int chatType) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri contentUri = null;

        File imageFile = new File(fileName);
        if (isDownloaded) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentUri = FileProvider.getUriForFile(mContext, "com.torviro.troopim.fileprovider", imageFile);

            } else {
                contentUri = Uri.fromFile(new File(fileName));
            }
        } else {
            contentUri = null;
        }

        if (contentUri != null && !contentUri.equals("null"))
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);

        if (chatType == 1) {
            intent.setType("image/*");
        } else if (chatType == 2) {
            intent.setType("video/*");
        } else {
            intent.setType("application/*");
        }
        mContext.startActivity(Intent.createChooser(intent, "Share to"));
    }

    public void shareAudioFileToOtherApps(Context mContext, String fileName, boolean isDownloaded, int chatType) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        Uri contentUri = null;

        File imageFile = new File(fileName);
        if (isDownloaded) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentUri = FileProvider.getUriForFile(mContext, "com.torviro.troopim.fileprovider", imageFile);
            } else {
                contentUri = Uri.fromFile(new File(fileName));
            }
        } else {
            contentUri = null;
        }

        if (contentUri != null && !contentUri.equals("null"))
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);

        intent.putExtra("message_type", 23);
        intent.setType("audio/*");
        mContext.startActivity(Intent.createChooser(intent, "Share to"));
    }

    public void shareFileToOtherApps(Context mContext, ArrayList<Uri> uriArrayList) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);
        intent.setType("image/*");
        mContext.startActivity(Intent.createChooser(intent, "Share to"));
    }

    public boolean call(Context mContext, String number) {
        try {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + number));
                mContext.startActivity(callIntent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public boolean checkStoragePermissions(Context mContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            int storare_permission_read = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int audio_O6_permission = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            if (storare_permission_read != PackageManager.PERMISSION_GRANTED || audio_O6_permission != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        }
    }

    public boolean checkAudioRecordPermissions(Context mContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            int storare_permission_read = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.RECORD_AUDIO);
            int audio_write__permission = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int audio_read_permission = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            if (storare_permission_read != PackageManager.PERMISSION_GRANTED || audio_write__permission != PackageManager.PERMISSION_GRANTED || audio_read_permission != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        }
    }


    public boolean checkAudioCallPermission(Context mContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            int storare_permission_write = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.RECORD_AUDIO);
            int audio_read_permission = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int audio_audio_permission = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            int audio_camera_permission = ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.READ_PHONE_STATE);

            if (storare_permission_write != PackageManager.PERMISSION_GRANTED || audio_read_permission != PackageManager.PERMISSION_GRANTED || audio_audio_permission != PackageManager.PERMISSION_GRANTED || audio_camera_permission != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        }
    }

    public boolean checkVideoCallPermission(Context mContext) {
        boolean status = false;
        try {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                status = true;
            } else {
                status = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    public boolean checkCallStatePermission(Context mContext) {
        boolean status = false;
        try {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                status = true;
            } else {
                status = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }


    public boolean checkCameraPermissions(Context mContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            int storare_permission_read = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.CAMERA);

            if (storare_permission_read != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        }
    }

    public boolean checkLocationPermissions(Context mContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            int storare_permission_read = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            int audio_permission_read = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION);

            if (storare_permission_read != PackageManager.PERMISSION_GRANTED || audio_permission_read != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        }
    }

    public boolean checkContactPermissions(Context mContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            int storare_permission_read = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.READ_CONTACTS);
            int audio_permission_read = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.WRITE_CONTACTS);
            int call_permission_read = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.CALL_PHONE);

            if (storare_permission_read != PackageManager.PERMISSION_GRANTED || audio_permission_read != PackageManager.PERMISSION_GRANTED || call_permission_read != PackageManager.PERMISSION_GRANTED
            ) {
                return false;
            }
            return true;
        }
    }


    public boolean checkCallContactPermissions(Context mContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            int call_permission_read = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.CALL_PHONE);

            if (call_permission_read != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        }
    }


    public boolean isAccessibilityEnabled(Context mContext) {
        int accessibilityEnabled = 0;
        final String service = "com.torviro.troopim/com.torviro.troopim.service.NotificatoinAccessibilityService";
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            // missing setting is treated as disabled
        }

        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');


        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    mContext.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public String replaceString(String vlaue) {
        vlaue = vlaue.replace(" ;)", "\uD83D\uDE09");
        vlaue = vlaue.replace(":\u000F", "\u263A\uFE0F");
        vlaue = vlaue.replace("\u0017", "\uD83D\uDE17");
        vlaue = vlaue.replace("JiMzOTsNCg", "'");
        vlaue = vlaue.replace(" :D", "\uD83D\uDE03");
        vlaue = vlaue.replace(" ;D", "\uD83D\uDE09");
        vlaue = vlaue.replace(" :)", "\uD83D\uDE42");
        return vlaue.trim();
    }

    public String convetSpecialCharacterToemojies(String textsmile) {
        try {
            if (textsmile != null && !textsmile.isEmpty() && !textsmile.equals("null")) {
                textsmile = replaceString(textsmile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return textsmile;
    }

    public boolean copyText(Context context, String decriptMessage) {
        try {
            String message = Helper.getInstance().replaceCopyTextData(decriptMessage);
            if (Build.VERSION.SDK_INT < 11) {
                ClipboardManager clipboard = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(message);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", message);
                clipboard.setPrimaryClip(clip);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    public JSONObject getDeviceMetaData() {

        JSONObject deveceMetaData = null;

        try {
            deveceMetaData = new JSONObject();
            deveceMetaData.put("OS_Version", System.getProperty("os.version") + " (" + android.os.Build.VERSION.INCREMENTAL);
            deveceMetaData.put("OS_API Level", android.os.Build.VERSION.SDK_INT);
            deveceMetaData.put("Device", android.os.Build.DEVICE);
            deveceMetaData.put("Model", android.os.Build.MODEL);
            deveceMetaData.put("Product", android.os.Build.PRODUCT);
            deveceMetaData.put("Brand", Build.BRAND);
            deveceMetaData.put("manufacturer", Build.MANUFACTURER);

        } catch (Exception e) {
            e.printStackTrace();
            deveceMetaData = null;
        }
        return deveceMetaData;
    }


    public String getLocationName(Context mContext, String location, double latitude, double longitude) {
        Geocoder geocoder;
        List<Address> addresses = new ArrayList<>();
        String address = null;

        try {
            geocoder = new Geocoder(mContext, Locale.getDefault());
            addresses = geocoder.getFromLocation(latitude, longitude, 1); // 1 is the max number of results
            if (addresses != null && addresses.size() > 0) {

                String fullAddress = addresses.get(0).getAddressLine(1);
                if (fullAddress != null && !fullAddress.isEmpty() && !fullAddress.equals("null")) {
                    location = fullAddress;
                } else {
                    address = addresses.get(0).getAddressLine(0);
                    if (address != null && !address.isEmpty() && !address.equals("null")) {
                        location = address;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;

    }


    public String checkExitsTroopContact(Context mContext, String recived_number) {
        //reomve space from number
        String userId = null;
        try {

            String user_number = "";
            SharedPreferences preferences = mContext.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            if (preferences != null) {
                user_number = preferences.getString("user_phone", "");
                user_number = user_number.replace(" ", "");
            }
            recived_number = recived_number.replace(" ", "");
            recived_number = recived_number.replace("(", "");
            recived_number = recived_number.replace(")", "");
            recived_number = recived_number.replace("-", "");
            recived_number = recived_number.replace("[", "");
            recived_number = recived_number.replace("]", "");

            List<Contact> troopContactList = UsersTable.getInstance(mContext).getContacts();
            if (troopContactList != null && troopContactList.size() > 0) {
                for (int i = 0; i < troopContactList.size(); i++) {
                    String phone_number = troopContactList.get(i).getMobile();
                    phone_number = phone_number.replace(" ", "");

                    if (recived_number.trim().toLowerCase().equals(phone_number.trim().toLowerCase())) {
                        return troopContactList.get(i).getUserId();
                    } else if (recived_number.trim().toLowerCase().equals(user_number.trim().toLowerCase())) {
                        return AppSocket.loginUserID;
                    }
                }
                userId = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            userId = null;
        }
        return userId;
    }


    public String getContactUser_id(Context mContext, String recived_number) {

        //reomve space from number
        String userId = "";
        try {
            recived_number = recived_number.replace(" ", "");
            recived_number = recived_number.replace("(", "");
            recived_number = recived_number.replace(")", "");
            recived_number = recived_number.replace("-", "");
            recived_number = recived_number.replace("[", "");
            recived_number = recived_number.replace("]", "");

            List<Contact> troopContactList = UsersTable.getInstance(mContext).getContacts();
            if (troopContactList != null && troopContactList.size() > 0) {
                for (int i = 0; i < troopContactList.size(); i++) {

                    String dbNumber = troopContactList.get(i).getMobile();
                    if (recived_number.trim().toLowerCase().equals(dbNumber.trim().toLowerCase())) {
                        userId = troopContactList.get(i).getUserId();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userId;
    }


    public String localTimeToIndiaTime(String originalTime) {
        String convertedTime = "";
        if (originalTime != null) {
            try {
                if (!originalTime.isEmpty() && !originalTime.equals("null")) {
                    DateFormat format;
                    if (originalTime.contains(".")) {
                        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                    } else {
                        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    }
                    Date date = format.parse(originalTime);

                    TimeZone tz = TimeZone.getTimeZone("GMT+0");
                    format.setTimeZone(tz);
                    convertedTime = format.format(date);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return convertedTime;
    }


    public String localDateToIndiaDate(String originalTime) {
        String convertedTime = "";
        if (originalTime != null) {
            try {
                if (!originalTime.isEmpty() && !originalTime.equals("null")) {
                    DateFormat format;
                    format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = format.parse(originalTime);

                    TimeZone tz = TimeZone.getTimeZone("GMT+0");
                    format.setTimeZone(tz);
                    convertedTime = format.format(date);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertedTime;
    }


    public String indiaTimeTolocalTime(String originalTime) {
        String convertedTime = "";
        if (originalTime != null) {
            try {
                if (!originalTime.isEmpty() && !originalTime.equals("null")) {

                    if (Build.VERSION.SDK_INT < 21 && originalTime.contains(".")) {
                        String lastSubstring = originalTime.substring(originalTime.lastIndexOf(".") + 1);
                        originalTime = originalTime.replace(lastSubstring, "");
                        originalTime = originalTime.replace(".", "");
                    }

                    SimpleDateFormat format;
                    if (originalTime.contains(".")) {
                        // The server's fraction is in microseconds: only its first three digits, the
                        // milliseconds, are read.
                        originalTime = originalTime.substring(0, Math.min(originalTime.length(), originalTime.indexOf('.') + 4));
                        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    } else {
                        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    }
                    TimeZone tz = TimeZone.getTimeZone("GMT+0");
                    format.setTimeZone(tz);
                    Date date = format.parse(originalTime);

                    SimpleDateFormat formatDest = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                    formatDest.setTimeZone(TimeZone.getDefault());
                    convertedTime = formatDest.format(date);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return convertedTime;
    }

    private boolean isPreviousDay(Calendar cal1, Calendar cal2) {
        cal2.add(Calendar.DATE, -1);
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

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

            if (extension != null && !extension.isEmpty() && !extension.equals("null") && extension.contains(".")) {
                targetFile = createTemporalFile(context, name);
            } else if (extension != null && !extension.isEmpty() && !extension.equals("null")) {
                targetFile = createTemporalFile(context, name + "." + extension);
            } else {
                targetFile = createTemporalFile(context, name);
            }

            Helper.copyToFile(inputStream, targetFile);
        }

        return targetFile;
    }

    public File createTemporalFile(Context context, String name) {
        return new File(context.getExternalCacheDir(), name);
    }

    /** Copies the stream into the file in 16 KB chunks; the file is closed whether the copy ends or fails. */
    public static void copyToFile(InputStream inputStream, File targetFile) throws IOException {
        OutputStream outputStream = new FileOutputStream(targetFile);
        try {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String replaceExtensions(String name, String extension) {
        try {
            name = name.replace("." + extension, "");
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

    public void getTheMetadata(int position, String message, String messageId, String localId, Context mContext) {
        new JsoAsync(position, message, messageId, localId, mContext).execute();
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

    /**
     * Orders the two ids numerically so both sides build the same key whatever the argument order.
     * For example, (12, 7, 3) and (7, 12, 3) both give "7123". If either id is not an integer, the
     * result is "".
     */
    private String getTheId(String owner_id,String user_id,int sequenceNumber){
        String key = "";
        try{
            if(Integer.parseInt(owner_id) < Integer.parseInt(user_id)){
                key = owner_id+user_id+sequenceNumber;
            }else{
                key = user_id+owner_id+sequenceNumber;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Removes only the first entry whose user_id matches, then always writes the array back, even
     * when nothing matched. A stored empty string or "null" counts as an empty list. A non-object
     * entry makes optJSONObject return null, which throws; the exception is caught and nothing is
     * written.
     */
    public void removeTheObjectFromBurnoutUserArray(Context context, String userId){
        try{
            JSONArray userlistArray = new JSONArray();
            SharedPreferences appSettings = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            String bourout_users_array=appSettings.getString("burnout_users_array","");
            if(bourout_users_array!=null&&!bourout_users_array.trim().isEmpty()&&!bourout_users_array.trim().equals("null")){
                userlistArray = new JSONArray(bourout_users_array);
            }
            if(userlistArray.length()>0){
                for(int i=0;i<userlistArray.length();i++){
                    JSONObject userobj = userlistArray.optJSONObject(i);
                    if(userobj.optString("user_id").equals(userId)){
                        userlistArray.remove(i);
                        break;
                    }
                }
            }
            appSettings.edit().putString("burnout_users_array",userlistArray.toString()).apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same removal rule as the burnout list. Message 0 goes to the location UI handler whenever
     * the list is empty. If it was already empty on entry, the message is sent twice: once in the
     * else branch and once after the write.
     */
    public void removeTheObjectFromLocationTrackingUserArray(Context context, String userId){
        try{
            JSONArray userlistArray = new JSONArray(), locationTrackingArray = new JSONArray();
            SharedPreferences appSettings = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            String users_array=appSettings.getString("location_tracking_users_array","");
            if(users_array!=null&&!users_array.trim().isEmpty()&&!users_array.trim().equals("null")){
                userlistArray = new JSONArray(users_array);
            }
            if(userlistArray.length()>0){
                for(int i=0;i<userlistArray.length();i++){
                    JSONObject userobj = userlistArray.optJSONObject(i);
                    if(userobj.optString("user_id").equals(userId)){
                        userlistArray.remove(i);
                        break;
                    }
                }
            }else{
                if(HandlerHolder.locationServiceUiHandler!=null){
                    HandlerHolder.locationServiceUiHandler.obtainMessage(0).sendToTarget();
                }
            }
            appSettings.edit().putString("location_tracking_users_array",userlistArray.toString()).apply();

            String users_array1=appSettings.getString("location_tracking_users_array","");
            if(users_array1!=null&&!users_array1.trim().isEmpty()&&!users_array1.trim().equals("null")){
                locationTrackingArray = new JSONArray(users_array1);
            }

            if(userlistArray.length()==0){
                if(HandlerHolder.locationServiceUiHandler!=null){
                    HandlerHolder.locationServiceUiHandler.obtainMessage(0).sendToTarget();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * sequenceNumber starts at 1 and owner_id is added to it. For example, owner_id "1" gives 2,
     * and the key becomes convType + "2". Without an owner_id, user_id or user_role replaces it
     * outright. Any parse failure returns "".
     */
    public String getTheKey(Context context,String owner_id,String user_id,
            String user_role,String conv_id,String convType){
        String key="";
        try{
            SharedPreferences appSettings = context.getSharedPreferences("com.torviro.troopim_SP",0);
            String number_uuid=appSettings.getString("uuid_number","");
            int sequenceNumber=1;

            String userUUID = number_uuid;
            String remoteUserId =conv_id;

        if(owner_id!=null&&!owner_id.trim().isEmpty()&&!owner_id.trim().equals("null")){
                sequenceNumber = sequenceNumber + Integer.parseInt(owner_id);
            }else if(user_id!=null&&!user_id.trim().isEmpty()&&!user_id.trim().equals("null")){
                sequenceNumber = Integer.parseInt(user_id);
            }else if(user_role!=null&&!user_role.trim().isEmpty()&&!user_role.trim().equals("null")){
                sequenceNumber = Integer.parseInt(user_role);
            }

            if(sequenceNumber == 2){
                key = convType+sequenceNumber;
            }else{
                // Above 2, the stored uuid is replaced by the fixed value before ordering.
                if(sequenceNumber > 2){
                    userUUID = "123456789";
                }

                // When the conversation id equals the stored uuid, convType takes the remote id's
                // place in the key.
                if(number_uuid.equals(remoteUserId)){
                    remoteUserId = convType;
                }

                key = getTheId(userUUID,remoteUserId,sequenceNumber);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return key;
    }

    public String getCallKey(Context context,int sequenceNumber,String user_id, String conv_id){
        String key="";
        try{
            key = conv_id+user_id+sequenceNumber;
        }catch (Exception e){
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Any failure while reading active notifications is reported as 0.
     */
    public int getTheNotificationListSizes(Context context){
        int number_of_notfications_showing;
        try{
            number_of_notfications_showing = Notifcationmanager.getNotifcationManager(context).getActiveNotifications().length;
        }catch (Exception e){
            e.printStackTrace();
            number_of_notfications_showing = 0;
        }
        return number_of_notfications_showing;
    }

    /**
     * Splits at the last "@". Text without "@" makes lastIndexOf return -1, substring(0, -1)
     * throws, and the result is null.
     */
    public String getStarttext(String text){
        String outputText = "";
        try{
            String origianlText = text;
            int start = text.lastIndexOf("@");
            int end = text.lastIndexOf("@")+1;
            String domainText =text.substring(end);
            text = text.substring(0,start);
            int length = text.length();
            if(length<3){
                outputText = origianlText;
            }else{
                if(length>=5){
                    StringBuilder newText = new StringBuilder();
                    for(int i=0;i<text.length();i++){
                        if(i==text.length()-1||i==text.length()-2||i==text.length()-3){
                            newText.append("*");
                        }else{
                            newText.append(text.charAt(i));
                        }
                    }
                    outputText = newText.toString();
                    outputText = outputText+"@"+domainText;
                }else{
                    outputText = origianlText;
                }
            }
        }catch (Exception e){
            outputText = null;
            e.printStackTrace();
        }
        return outputText;
 }

    /**
     * This returns only the seconds part of the difference, not the total. For example, 125000 ms
     * gives 5, and negative spans give negative values.
     */
    public long getTheSecondsBetwwenTheTimes(Date starDate,Date endDate){
       long seconds = 0;
        try{
            long diff = endDate.getTime() - starDate.getTime();

            seconds = diff / 1000 % 60;

        }catch (Exception e){
            e.printStackTrace();
        }
        return seconds;
    }

    public long getTheSeconds(String value){
       long seconds = 0 ;
            try{
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d1 =null;
                // Formatting and re-parsing "now" drops the milliseconds, so both dates are
                // compared at whole-second precision.
                String currentTime=sdf.format(cal.getTime());
                Date d2 = null;
                d1 = sdf.parse(value);
                d2 = sdf.parse(currentTime);

                long diff = d2.getTime() - d1.getTime();
                seconds = diff / 1000 % 60;

            }catch (Exception e){
                e.printStackTrace();
            }
        return seconds;
    }

    /**
     * Whole hours are truncated, so the result is true only from 2 full hours on. For example, 1 h
     * 59 min gives 1, which is false. Unparseable input gives false.
     */
    public boolean checkTheTimeForDifferenceOneHour(String value){
       boolean b = false;
            try{
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date d1 =null;
                String currentTime=sdf.format(cal.getTime());
                Date d2 = null;
                d1 = sdf.parse(value);
                d2 = sdf.parse(currentTime);

                long diff = d2.getTime() - d1.getTime();
                long hours = diff / (60 * 60 * 1000);
                if(hours>1){
                    b = true;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        return b;
    }

    /**
     * True once the span reaches 24 whole hours in either direction. Truncation toward zero means
     * 23 h 59 min gives 23, which is false.
     */
    public boolean checkTheTimeForDifference5mins(Date starDate,Date endDate){
        boolean b = false;
            try{
                long diff = endDate.getTime() - starDate.getTime();
                long hours = diff / (60 * 60 * 1000);
                if(hours<-23||hours>23){
                    b = true;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        return b;
    }

    /**
     * Only the minutes-of-the-hour part is tested. For example, 1 h 0 min 30 s gives 0, which is
     * true, and a time in the future gives a negative value, which is also true.
     */
    public boolean checkTheTimeForDifferenceOneMinute(String value){
        boolean b=false;
        try{
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d1 =null;
                String currentTime=sdf.format(cal.getTime());
                Date d2 = null;

                d1= sdf.parse(value);
                d2 = sdf.parse(currentTime);

                long diff = d2.getTime() - d1.getTime();
                long seconds = diff / 1000 % 60;
                long minutes = diff / (60 * 1000) % 60;
                long hours = diff / (60 * 60 * 1000);
                long days = (d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24);


                if(minutes<1){
                    b = true;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        return b;
    }

    /**
     * Defaults to 6 when the user is not in the availability object or the value is not an int.
     */
    public int getTheUserStatusOption(String user_id){
        int option = 6;
        try{
            if(AppSocket.useravailableObject!=null&&AppSocket.useravailableObject.has(user_id)){
                option = AppSocket.useravailableObject.getInt(user_id);
            }else {
                option = 6;
            }
        }catch (Exception e){
            option = 6;
            e.printStackTrace();
        }
        return option;
    }

    /**
     * customStatusObj must not be null, because nothing here catches the exception. Custom texts
     * apply only when entry "16" has conditions_enable 1. Statuses 2, 3 and 4 map to
     * custom_status_1, _2 and _3 when that entry is enabled. Status 0 gives "DND", and every other
     * case gives "Online".
     */
    public String getTheUserStatusText(JSONObject customStatusObj,int status){
        String statusText = "Online";
        JSONObject statusObject = customStatusObj.optJSONObject("16");
        if(statusObject!=null&&statusObject.optInt("conditions_enable")==1){
            JSONObject customStatusesObj = statusObject.optJSONObject("status");
            if(status==2){
                if(customStatusesObj!=null){
                    if(customStatusesObj.optJSONObject("custom_status_1")!=null){
                        if(customStatusesObj.optJSONObject("custom_status_1").optInt("enable")==1){
                            statusText = customStatusesObj.optJSONObject("custom_status_1").optString("text");
                        }else{
                            statusText = "Online";
                        }
                    }else{
                        statusText = "Online";
                    }
                }else{
                    statusText = "Online";
                }
            }else if(status==3){
                if(customStatusesObj!=null){
                    if(customStatusesObj.optJSONObject("custom_status_2")!=null){
                        if(customStatusesObj.optJSONObject("custom_status_2").optInt("enable")==1){
                            statusText = customStatusesObj.optJSONObject("custom_status_2").optString("text");
                        }else{
                            statusText = "Online";
                        }
                    }else{
                        statusText = "Online";
                    }
                }else{
                    statusText = "Online";
                }
            }else if(status==4){
                if(customStatusesObj!=null){
                    if(customStatusesObj.optJSONObject("custom_status_3")!=null){
                        if(customStatusesObj.optJSONObject("custom_status_3").optInt("enable")==1){
                            statusText = customStatusesObj.optJSONObject("custom_status_3").optString("text");
                        }else{
                            statusText = "Online";
                        }
                    }else{
                        statusText = "Online";
                    }
                }else{
                    statusText = "Online";
                }
            }else if(status==1){
                statusText = "Online";
            }else if(status==0){
                statusText = "DND";
            }
        }

        return statusText;
    }

    /**
     * A null, empty or "null" date counts as not expired. An expiry equal to today is still valid.
     * SimpleDateFormat.parse reads only the leading yyyy-MM-dd, so any time part is ignored.
     */
    public boolean checkThePlanExpired(String expiry_date){
        boolean isExpired=false;
        try{
                if(expiry_date!=null&&!expiry_date.trim().isEmpty()&&!expiry_date.trim().equals("null")){
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String date = dateFormat.format(cal.getTime());
                    String currentTime = localToUTC("yyyy-MM-dd HH:mm:ss",date);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date d1 = sdf.parse(currentTime);
                    Date d2 = sdf.parse(expiry_date);

                    if(d1.equals(d2)||d1.before(d2)){
                        isExpired = false;
                    }else if(d1.after(d2)){
                        isExpired = true;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return isExpired;
    }

    public void clearStatic(){
        Helper.isUnLocked = false;
        Helper.isScreenShare = false;
        Helper.isScreen = false;
        Helper.isInScreenPreview = false;
        Helper.isInAudioCall=false;
        Helper.isInAudioPreview = false;
        Helper.isInVideoPreview = false;
        Helper.isInCall=false;
        Helper.isAlive=false;
        Helper.isAudioAlive = false;
        Helper.isFullScreen = false;
    }

    public boolean checkFileContent(){
        boolean isManipulated=false;
            try{
                // listFiles can return null. The resulting exception is caught and reported as not
                // manipulated.
                File rootFile = FileFormatHelper.getInstance().getServerConnectDir();
                if (rootFile != null) {
                    File[] list = rootFile.listFiles();
                    for (int i = 0; i < list.length; i++) {
                        if (list[i].getName().equals("server.conf")) {
                            File file=list[i];
                            StringBuilder text = new StringBuilder();

                            try {
                                BufferedReader br = new BufferedReader(new FileReader(file));
                                String line;

                                // Lines are joined without separators, so a trailing newline in
                                // the file does not affect the comparison.
                                while ((line = br.readLine()) != null) {
                                    text.append(line);
                                }
                                br.close();
                            }
                            catch (IOException e) {
                            }
                            // An empty or unreadable file leaves the flag unchanged. Only a
                            // non-empty file named server.conf that differs from the expected text
                            // sets it.
                            if(text!=null&&text.length()>0){
                                if(!text.toString().equals("http://troopmessenger.server")){
                                    isManipulated=true;
                                }else{
                                    isManipulated=false;
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return isManipulated;
    }

    /**
     * The first argument must contain at least one '.'. Otherwise array[1] throws, and nothing
     * here catches it. Only the first two dot-separated parts are searched, and then the
     * attachment text if it is non-blank.
     */
    public boolean checkContainsString(String stringToSearchIn, String stringToFind,String attachmentText) {
            boolean b=false;
            String[] array = stringToSearchIn.split("\\.");
            if(array[0].contains(stringToFind)||array[1].contains(stringToFind)){
                b=true;
            }else{
                if(attachmentText!=null&&!attachmentText.trim().isEmpty()){
                    if(attachmentText.contains(stringToFind)){
                        b=true;
                    }else{
                        b=false;
                    }
                }else{
                    b=false;
                }
            }
            return b;
    }

    private void updateAndroidSecurityProvider(Context context) {
        try {
            // The provider must be installed before the TLS context is created, so the engine uses
            // the updated provider. A repairable error is ignored and no context is created.
            ProviderInstaller.installIfNeeded(context);
            try {
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (GooglePlayServicesRepairableException e) {
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

    public int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage = (double) 0;

        // Durations are cut to whole seconds first. For example, 1500 of 3000 ms gives 1/3, which
        // is 33. A total under 1000 ms gives a zero divisor, and intValue of the resulting
        // Infinity or NaN is Integer.MAX_VALUE or 0.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage =(((double)currentSeconds)/totalSeconds)*100;

        // return percentage
        return percentage.intValue();
    }

    public List<String> getTheMentionsString(String newtext){
        List<String> usersString = new ArrayList<>();
        try{
            // A mention is "@" or a full-width "＠", then letters, digits, spaces or zero-width
            // joiners, and it must end with a zero-width non-joiner. The returned string keeps
            // both the marker and the terminator.
            Pattern p = Pattern.compile("(?:@|＠)[a-zA-Z0-9 \\u200c-\\u200d]*(\\u200c)");
            Matcher m = p.matcher(newtext);
            while (m.find()) {
                usersString.add(m.group());
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return usersString;
    }

    /**
     * Own conversations and null ids are always allowed. With isForAll, the login user's own rules
     * decide. Otherwise only orange members are checked, against the remote user's rules. Any
     * exception leaves the result as allowed.
     */
    public boolean checkUserPermission(Contact conversation_item,boolean isForAll){
        boolean isAllowed = true;
        try{
            if (AppSocket.loginUserID != null && conversation_item.getUserId() != null && !AppSocket.loginUserID.equals(conversation_item.getUserId())) {
                if(isForAll){
                    isAllowed = checkUserPermissions(conversation_item.getUserId(),conversation_item.isOrangeMember());
                }else{
                    if(conversation_item.isOrangeMember()){
                        isAllowed = checkTheReciverandSenderPermission(conversation_item.getUserId());
                    }else{
                        isAllowed = true;
                    }
                }
            } else {
                isAllowed = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isAllowed;
    }

    /**
     * Reads the remote user's rules under key "4" and allows the chat if the login user is listed
     * or all_users is 1. A missing record also allows it. A missing "users" array throws and is
     * caught, which leaves the result as denied.
     */
    private boolean checkTheReciverandSenderPermission(String remote_user_id){
        boolean is_Sender_review = false;
        try{
            JSONObject peerPermissionObj = PermissionTable.getInstance(AppSocket.context).getThePermissionInfo(remote_user_id,2);
            if(peerPermissionObj!=null&&remote_user_id!=null&&peerPermissionObj.has("4")&&peerPermissionObj.optJSONObject("4").optJSONObject("communication_with")!=null) {
                JSONObject senderCommunicationData = peerPermissionObj.optJSONObject("4").optJSONObject("communication_with");
                if (senderCommunicationData != null) {

                    if (senderCommunicationData.optInt("all_users") == 0 && senderCommunicationData.optJSONArray("users").length() > 0) {
                        for (int j = 0; j < senderCommunicationData.optJSONArray("users").length(); j++) {
                            // Surrounding quotes are stripped so that ids stored as strings or as
                            // numbers both compare equal.
                            if (senderCommunicationData.optJSONArray("users").get(j).toString().replaceAll("^\"|\"$", "").equals(AppSocket.loginUserID)) {
                                is_Sender_review = true;
                                break;
                            }
                        }
                    }

                    if (!is_Sender_review) {
                        if (senderCommunicationData.optInt("all_users") == 1) {
                            is_Sender_review = true;
                        }
                    }
                }
            }else{
                is_Sender_review = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return is_Sender_review;
    }

    /**
     * Uses the login user's own rules. The explicit orange list is checked first, then the users
     * list, then the blanket flag that matches isOrange. An orange user named in "users" also
     * passes. Unlike the missing-record case, any exception denies.
     */
    private boolean checkUserPermissions(String remote_user_id,boolean isOrange){
        boolean is_reviewer_exists = false;
        try{
            JSONObject peerPermissionObj = PermissionTable.getInstance(AppSocket.context).getThePermissionInfo(AppSocket.loginUserID,2);
            if(peerPermissionObj!=null&&remote_user_id!=null&&peerPermissionObj.has("4")) {
                JSONObject receiverCommunicationData = peerPermissionObj.optJSONObject("4").optJSONObject("communication_with");

                if (receiverCommunicationData != null) {
                    if (receiverCommunicationData.optInt("all_orange_users") == 0 && receiverCommunicationData.optJSONArray("orange_users").length() > 0) {
                        for (int j = 0; j < receiverCommunicationData.optJSONArray("orange_users").length(); j++) {
                            if (receiverCommunicationData.optJSONArray("orange_users").get(j).toString().replaceAll("^\"|\"$", "").equals(remote_user_id)) {
                                is_reviewer_exists = true;
                                break;
                            }
                        }
                    }

                    if (!is_reviewer_exists && receiverCommunicationData.optInt("all_users") == 0 && receiverCommunicationData.optJSONArray("users").length() > 0) {
                        for (int j = 0; j < receiverCommunicationData.optJSONArray("users").length(); j++) {
                            if (receiverCommunicationData.optJSONArray("users").get(j).toString().replaceAll("^\"|\"$", "").equals(remote_user_id)) {
                                is_reviewer_exists = true;
                                break;
                            }
                        }
                    }

                    if (!is_reviewer_exists) {
                        if (!isOrange && receiverCommunicationData.optInt("all_users") == 1) {
                            is_reviewer_exists = true;
                        }
                    }

                    if (!is_reviewer_exists) {
                        if (isOrange && receiverCommunicationData.optInt("all_orange_users") == 1) {
                            is_reviewer_exists = true;
                        }
                    }
                }else{
                    is_reviewer_exists = true;
                }
            }else{
                is_reviewer_exists = true;
            }
        }catch (Exception e){
            is_reviewer_exists = false;
            e.printStackTrace();
        }
        return is_reviewer_exists;
    }

    /**
     * The id is the text after one of the known path markers, up to '#', '&', '?' or a newline.
     * Returns null when no marker matches.
     */
    public String getVideoId(String videoUrl){
        String videoId = null;
        if(videoUrl!=null&&videoUrl.trim().length()>0){
            String expression = "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\u200c\u200b2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*";
            CharSequence input = videoUrl;
            Pattern pattern = Pattern.compile(expression);
            Matcher matcher = pattern.matcher(input);
            try{
                if (matcher.find()) {
                    videoId = matcher.group();
                }
            }catch (ArrayIndexOutOfBoundsException e){
                e.printStackTrace();
            }
        }
        return videoId;
    }

    /**
     * burntimeApi is in minutes. For example, "5" gives 300 s, and 120 s already elapsed leaves
     * 180. A non-numeric value throws before the try block. A start time in the future keeps the
     * full amount. Results are clamped at 0, and failures return 0.
     */
    public long calcuateTheSeconds(String burnout_time,String burntimeApi){

        long secondsToBurn = Long.parseLong(burntimeApi)*60;

        Date dateToburn = null;
        try {
            String signupTime = Helper.getInstance().indiaTimeTolocalTime(burnout_time);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateToburn = sdf.parse(signupTime);

            String currentTimes =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
            SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d2 = sdff.parse(currentTimes);

            if(d2.getTime() >= dateToburn.getTime()){
                long difference = d2.getTime() - dateToburn.getTime(); // This will give the difference in milliseconds
                secondsToBurn = secondsToBurn - (int)TimeUnit.MILLISECONDS.toSeconds(difference);

            }

            if(secondsToBurn<0){
                secondsToBurn = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
            secondsToBurn = 0;
        }
        return secondsToBurn;
    }

    /**
     * Same as calcuateTheSeconds, except that burntimeApi is already in seconds.
     */
    public long calcuateTheSecondsLocation(String burnout_time,String burntimeApi){

        long secondsToBurn = Long.parseLong(burntimeApi);

        Date dateToburn = null;
        try {
            String signupTime = Helper.getInstance().indiaTimeTolocalTime(burnout_time);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateToburn = sdf.parse(signupTime);

            SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            String currentTime=sdff.format(cal.getTime());
            Date d2 = sdff.parse(currentTime);

            if(d2.getTime() >= dateToburn.getTime()){
                long difference = d2.getTime() - dateToburn.getTime(); // This will give the difference in milliseconds
                secondsToBurn = secondsToBurn - (int)TimeUnit.MILLISECONDS.toSeconds(difference);

            }

            if(secondsToBurn<0){
                secondsToBurn = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
            secondsToBurn = 0;
        }
        return secondsToBurn;
    }


    public long returnThesocnds(String burnout_time,long burntimeApi){
        Date dateToburn = null;
        long secondsToBurn = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String chatstring = Helper.getInstance().indiaTimeTolocalTime(burnout_time);
            dateToburn = sdf.parse(chatstring);
            String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            currentTime = Helper.getInstance().localTimeToIndiaTime(currentTime);

            SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currntDaate = sdff.parse(currentTime);

            // Elapsed time here is measured against new Date() at millisecond precision. A start
            // time in the future makes the difference negative, so the result can exceed
            // burntimeApi.
            Date d2 = new Date();

            long difference = d2.getTime() - dateToburn.getTime(); // This will give the difference in milliseconds
            secondsToBurn = burntimeApi - (int)TimeUnit.MILLISECONDS.toSeconds(difference);

            // Clamped at 0. Any parse failure also returns 0, because that is the initial value.
            if(secondsToBurn<0){
                secondsToBurn = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return secondsToBurn;
    }

    public boolean checkTheTimevalues(String createdAt, String seconds) {
        boolean diff = false;
        Date crAt = null;
        long diffSeconds = 0L;
        long secondsConverted = 0L;
        secondsConverted = (Long.parseLong(seconds) * 60);

        try {
            crAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(Helper.getInstance().indiaTimeTolocalTime(createdAt));
            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            Date currAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(formattedDate);
            long diffInMillis = currAt.getTime() - crAt.getTime();
            diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMillis);
            diffSeconds = secondsConverted - (int) diffSeconds;
            if (diffSeconds > 0L)
                diff = true;
            else
                diff = false;
        } catch (Exception e) {
            e.printStackTrace();
            diff = false;
        }
        return diff;
    }


    public boolean checkTheTimevaluesLocation(String createdAt, String seconds) {
        boolean diff = false;
        Date crAt = null;
        long diffSeconds = 0L;
        long secondsConverted = 0L;
        secondsConverted = (Long.parseLong(seconds));

        try {
            crAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(Helper.getInstance().indiaTimeTolocalTime(createdAt));
            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            Date currAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(formattedDate);
            long diffInMillis = currAt.getTime() - crAt.getTime();
            diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMillis);
            diffSeconds = secondsConverted - (int) diffSeconds;
            if (diffSeconds > 0L)
                diff = true;
            else
                diff = false;
        } catch (Exception e) {
            e.printStackTrace();
            diff = false;
        }
        return diff;
    }

    public boolean timeCalculate(String time, long minutes) {
        boolean fiveMinDiff = false;
        SimpleDateFormat simpleDateFormat = null;
        Date crAt = null;
        try {
            if (time.contains(".")) {
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            } else {
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            crAt = simpleDateFormat.parse(time);
            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            Date currAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(formattedDate);
            long diffInMillis = currAt.getTime() - crAt.getTime();
            long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diffInMillis);
            if (diffInMinutes <= minutes) {
                fiveMinDiff = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fiveMinDiff;
    }

    public String getRandomString() {
        StringBuilder builder = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
        int randomIndex = 0;
        Random random = new Random();
        while (builder.length() < 9) {
            randomIndex = (int) (random.nextFloat() * chars.length());
            builder.append(chars.charAt(randomIndex));
        }
        return builder.toString();
    }

    public static void startPowerSaverIntent(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        boolean skipMessage = settings.getBoolean("skipProtectedAppCheck", false);
        if (!skipMessage) {
            final SharedPreferences.Editor editor = settings.edit();
            boolean foundCorrectIntent = false;
            for (Intent intent : Constants.POWERMANAGER_INTENTS) {
                if (isCallable(context, intent)) {
                    final AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(context);
                    dontShowAgain.setText(AppSocket.context.getString(R.string.Do_not_show_again));
                    dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            editor.putBoolean("skipProtectedAppCheck", isChecked);
                            editor.apply();
                        }
                    });

                    int style = Theme.PRESENT_THEME == 2 ? R.style.AlertDialogCustomDark : R.style.AlertDialogCustom;
                    new AlertDialog.Builder(context, style)
                            .setTitle(Build.MANUFACTURER + " Protected Apps")
                            .setMessage(String.format("%s requires to be enabled in 'Protected Apps' to function properly.%n", context.getString(R.string.app_name)))
                            .setView(dontShowAgain)
                            .setPositiveButton("Go to settings",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            context.startActivity(intent);
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();

                    foundCorrectIntent = true;
                    break;
                }
            }

            if (!foundCorrectIntent) {
                editor.putBoolean("skipProtectedAppCheck", true);
                editor.apply();
            }
        }
    }

    private static boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static byte[] encrypt(String input, String key)
            throws Exception {

        SecretKey sk = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes()), "AES");
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(algorithm);

        // ENCRYPT_MODE is for the encryption mode
        // sk is the SHA-256 of the key text; the random iv goes before the ciphertext
        cipher.init(Cipher.ENCRYPT_MODE, sk, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(input.getBytes());
        byte[] output = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
        return output;
    }

    public static String decrypt(
            byte[] input, String key)
            throws Exception {

        SecretKey sk = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes()), "AES");

        Cipher cipher = Cipher.getInstance(algorithm);

        // DECRYPT_MODE is for the
        // Decryption mode; the first 12 bytes are the iv
        cipher.init(Cipher.DECRYPT_MODE, sk, new GCMParameterSpec(128, input, 0, 12));
        byte[] decrypted = cipher.doFinal(input, 12, input.length - 12);
        return new String(decrypted);
    }

    public void aliceEncrypt(byte[] data,
                             byte[] cryptoKey,
                             Socket sock) {
        try {
            Cipher cipher = Cipher.getInstance("RC4/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(cryptoKey, "RC4"));
            CipherOutputStream cos = new CipherOutputStream(sock.getOutputStream(), cipher);
            ObjectOutputStream os = new ObjectOutputStream(cos);
            os.writeObject(data);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] bobDecrypt(byte[] cryptoKey, Socket sock) {
        try {
            Cipher cipher = Cipher.getInstance("RC4/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(cryptoKey, "RC4"));
            CipherInputStream cin
                    = new CipherInputStream(sock.getInputStream(), cipher);
            ObjectInputStream is = new ObjectInputStream(cin);
            byte[] SessionKey = (byte[]) is.readObject();
            return SessionKey;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public byte[] string2byte(String data) {
        byte[] result = new byte[data.length() / 2];
        for (int i = 0; i < result.length; ++i) {
            int firstIndex = i * 2;
            int secondIndex = i * 2 + 1;
            int high = hexval(data.charAt(firstIndex)) * 16;
            int low = hexval(data.charAt(secondIndex));
            result[i] = (byte) (high + low);
        }
        return result;
    }

    public String byte2string(byte[] data) {
        String result = "";
        for (int i = 0; i < data.length; ++i) {
            byte x = data[i];
            result = result + byte2string(x);
        }
        return result;
    }

    public static String byte2string(byte x) {
        String result = "";
        result = result + "0123456789abcdef".charAt((x >> 4) & 0x0F);
        result = result + "0123456789abcdef".charAt(x & 0x0F);
        return result;
    }

    public String cryptLibEncryptMessage(String plainText, String key, int entityType, String entityID) {
        try {
            if (AppSocket.encryptionType == 0) {
                return plainText;

            }

            if (AppSocket.encryptionType != 2) {
                JSONObject keyData = AES256.addExtraEncrypt(E2EConstant.getInstance().constructKey(AppSocket.encryptionType, key), "");

                String iv = E2EConstant.getInstance().consturctIv(key, AppSocket.encryptionType);


                String encMessage = E2EConstant.getInstance().encrypteE2E(keyData.optString("key"), iv, plainText, keyData.getString("salt"));
                return encMessage;
            } else {

                JSONObject keyDataNew = new JSONObject();

                if (AppSocket.e2eObjectData.has(entityType + "_" + entityID)) {
                    keyDataNew = AppSocket.e2eObjectData.optJSONObject(entityType + "_" + entityID);
                } else {
                    JSONObject getThePublicAndPrivate = getThePublicAndPrivate(entityType, entityID);
                    if (getThePublicAndPrivate.optString("public_key") != null && !getThePublicAndPrivate.optString("public_key").trim().isEmpty() && !getThePublicAndPrivate.optString("public_key").equals("null")) {
                        PublicKey publicKey = E2EConstant.getInstance().getThePublicKeyFromBytes(Base64.decode(AES256.decrypt(getThePublicAndPrivate.optString("public_key")), Base64.NO_WRAP));
                        PrivateKey privateKey = null;
                        if (entityType == 1) {
                            privateKey = (PrivateKey) AppSocket.e2eObjectData.optJSONObject("self").opt("private_key");
                        } else {
                            privateKey = E2EConstant.getInstance().getThePrivateFromBytes(Base64.decode(AES256.decrypt(getThePublicAndPrivate.optString("private_key")), Base64.NO_WRAP));
                        }
                        String keyOne = E2EConstant.getInstance().generateSharedSecurityKey(privateKey, publicKey);
                        String keyTwo = E2EConstant.getInstance().constructKey(AppSocket.encryptionType, keyOne);
                        String iv = E2EConstant.getInstance().consturctIv(keyOne, AppSocket.encryptionType);
                        keyDataNew.put("public_key", publicKey);
                        keyDataNew.put("private_key", privateKey);
                        keyDataNew.put("secretKeyBase64", keyOne);
                        keyDataNew.put("securityKey", keyTwo);
                        keyDataNew.put("iv", iv);
                        AppSocket.e2eObjectData.put(entityType + "_" + entityID, keyDataNew);
                    } else {
                        // No public key yet: ask the application handler to run the key exchange
                        if (HandlerHolder.applicationHandler != null) {
                            JSONObject object = new JSONObject();
                            object.put("plainText", plainText);
                            object.put("key", key);
                            object.put("entityType", entityType);
                            object.put("entityID", entityID);
                            object.put("encryptOrdecrypt", 0);
                            HandlerHolder.applicationHandler.obtainMessage(Values.AppActivities.GET_PUBLIC_KEY, object).sendToTarget();
                        }
                        return null;
                    }

                }
                if (keyDataNew != null) {
                    JSONObject keyData = AES256.addExtraEncrypt(keyDataNew.optString("securityKey"), "");


                    String encMessage = E2EConstant.getInstance().encrypteE2E(keyData.optString("key"), keyDataNew.optString("iv"), plainText, keyData.optString("salt"));
                    return encMessage;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject getThePublicAndPrivate(int entityType, String entityID) {
        try {
            if (entityType == 1) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("public_key", ConversationTable.getInstance(AppSocket.context).getTheUserPublickey(entityID));
                jsonObject.put("private_key", AppSocket.sharedPreferences.getString("TMLOGIN_USERPRKEY", ""));
                return jsonObject;
            } else {
                return ConversationTable.getInstance(AppSocket.context).getTheGroupPublickey(entityID);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return new JSONObject();
    }

    public String cryptLibDecryptMessage(String encryptStr, String key, int entityType, String entityID, int messageType, String messageId) {
        try {
            if (AppSocket.encryptionType == 0) {
                return encryptStr;
            }
            if (encryptStr == null || encryptStr.trim().isEmpty() || encryptStr.trim().equals("null")) {
                return "";
            }
            if (isServerMessage(messageType)) {
                return encryptStr;
            }
            String decryptStr = null;
            if (AppSocket.encryptionType != 2) {
                String keyString = E2EConstant.getInstance().constructKey(AppSocket.encryptionType, key);

                decryptStr = E2EConstant.getInstance().decryptE2eMessage(encryptStr, keyString);
            } else {
                JSONObject keyDataNew = new JSONObject();
                if (AppSocket.e2eObjectData.has(entityType + "_" + entityID)) {
                    keyDataNew = AppSocket.e2eObjectData.optJSONObject(entityType + "_" + entityID);
                } else {
                    JSONObject getThePublicAndPrivate = getThePublicAndPrivate(entityType, entityID);

                    if (getThePublicAndPrivate.optString("public_key") == null || getThePublicAndPrivate.optString("public_key").trim().isEmpty() || getThePublicAndPrivate.optString("public_key").equals("null")) {
                        // No public key yet: ask the application handler to run the key exchange
                        if (HandlerHolder.applicationHandler != null) {
                            JSONObject object = new JSONObject();
                            object.put("plainText", encryptStr);
                            object.put("key", key);
                            object.put("entityType", entityType);
                            object.put("entityID", entityID);
                            object.put("message_type", messageType);
                            object.put("encryptOrdecrypt", 1);
                            object.put("message_id", messageId);
                            HandlerHolder.applicationHandler.obtainMessage(Values.AppActivities.GET_PUBLIC_KEY, object).sendToTarget();
                        }
                        decryptStr = encryptStr;
                        return decryptStr;
                    }
                    PublicKey publicKey = E2EConstant.getInstance().getThePublicKeyFromBytes(Base64.decode(AES256.decrypt(getThePublicAndPrivate.optString("public_key")), Base64.NO_WRAP));
                    PrivateKey privateKey = null;
                    if (getThePublicAndPrivate.optString("private_key") == null || getThePublicAndPrivate.optString("private_key").trim().isEmpty() || getThePublicAndPrivate.optString("private_key").trim().equals("null")) {
                        decryptStr = encryptStr;
                        return decryptStr;
                    }
                    if (entityType == 1) {
                        try {
                            privateKey = (PrivateKey) AppSocket.e2eObjectData.optJSONObject("self").opt("private_key");
                        } catch (Exception e) {
                            privateKey = getPrivateKey();
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            privateKey = E2EConstant.getInstance().getThePrivateFromBytes(Base64.decode(AES256.decrypt(getThePublicAndPrivate.optString("private_key")), Base64.NO_WRAP));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (privateKey == null || publicKey == null) {
                        decryptStr = encryptStr;
                        return decryptStr;
                    }
                    String keyOne = E2EConstant.getInstance().generateSharedSecurityKey(privateKey, publicKey);
                    if (keyOne == null || keyOne.trim().isEmpty() || keyOne.equals("null")) {
                        decryptStr = encryptStr;
                        return decryptStr;
                    }
                    String keyTwo = E2EConstant.getInstance().constructKey(AppSocket.encryptionType, keyOne);
                    String iv = E2EConstant.getInstance().consturctIv(keyOne, AppSocket.encryptionType);
                    keyDataNew.put("public_key", publicKey);
                    keyDataNew.put("private_key", privateKey);
                    keyDataNew.put("secretKeyBase64", keyOne);
                    keyDataNew.put("securityKey", keyTwo);
                    keyDataNew.put("iv", iv);
                    AppSocket.e2eObjectData.put(entityType + "_" + entityID, keyDataNew);
                }

                if (keyDataNew != null) {

                    decryptStr = E2EConstant.getInstance().decryptE2eMessage(encryptStr, keyDataNew.optString("securityKey"));
                }

            }
            return decryptStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private PrivateKey getPrivateKey() {
        try {
            JSONObject keyDataNew = new JSONObject();
            PrivateKey privateKey = null;
            try {
                privateKey = E2EConstant.getInstance().getThePrivateFromBytes(Base64.decode(AES256.decrypt(AppSocket.sharedPreferences.getString("TMLOGIN_USERPRKEY", "")), Base64.DEFAULT));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (privateKey != null) {
                keyDataNew.put("private_key", privateKey);
                AppSocket.e2eObjectData.put("self", keyDataNew);
            }
            return privateKey;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean getTheBurnoutUserAvailable(String userId, int type) {
        try {
            if (AppSocket.activeBurnOutUsersList != null && AppSocket.activeBurnOutUsersList.size() > 0) {
                for (int i = 0; i < AppSocket.activeBurnOutUsersList.size(); i++) {
                    if (userId != null && AppSocket.activeBurnOutUsersList.get(i).getEntityId() != null && AppSocket.activeBurnOutUsersList.get(i).getEntityId().trim().equals(userId.trim()) && AppSocket.activeBurnOutUsersList.get(i).getStatus() == 1) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    public boolean getTheLocationTrackingUserAvailable(String userId) {
        try {
            if (AppSocket.activeLocationTrackingUsersList != null && AppSocket.activeLocationTrackingUsersList.size() > 0) {
                for (int i = 0; i < AppSocket.activeLocationTrackingUsersList.size(); i++) {
                    if (userId != null && AppSocket.activeLocationTrackingUsersList.get(i).getEntityId() != null && AppSocket.activeLocationTrackingUsersList.get(i).getEntityId().trim().equals(userId.trim()) && AppSocket.activeLocationTrackingUsersList.get(i).getStatus() == 1) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean getTheBurnoutUserPendingAvailable(String userId, int type) {
        try {
            if (AppSocket.activeBurnOutUsersList != null && AppSocket.activeBurnOutUsersList.size() > 0) {
                for (int i = 0; i < AppSocket.activeBurnOutUsersList.size(); i++) {
                    if (AppSocket.activeBurnOutUsersList.get(i).getEntityId().trim().equals(userId.trim()) && AppSocket.activeBurnOutUsersList.get(i).getStatus() == 2) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean getTheLocationTrackingUserPendingAvailable(String userId, int type) {
        try {
            if (AppSocket.activeLocationTrackingUsersList != null && AppSocket.activeLocationTrackingUsersList.size() > 0) {
                for (int i = 0; i < AppSocket.activeLocationTrackingUsersList.size(); i++) {
                    if (AppSocket.activeLocationTrackingUsersList.get(i).getEntityId().trim().equals(userId.trim()) && AppSocket.activeLocationTrackingUsersList.get(i).getStatus() == 2) {
                        return true;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void clearTheBurnoutNotification(String userId, Context context, boolean isLocationSharing) {
        try {
            if (userId != null && !userId.trim().isEmpty() && !userId.trim().equals("null")) {
                NotificationManager manager = Notifcationmanager.getNotifcationManager(context);
                if (AppSocket.jsonArray != null && AppSocket.jsonArray.length() > 0) {
                    for (int i = 0; i < AppSocket.jsonArray.length(); i++) {
                        if (AppSocket.jsonArray.optJSONObject(i).optString("user_id").equals(userId) && AppSocket.jsonArray.optJSONObject(i).optBoolean("locationTracking") == isLocationSharing) {
                            manager.cancel(AppSocket.jsonArray.optJSONObject(i).optString("notification_tag"), AppSocket.jsonArray.optJSONObject(i).optInt("notification_id"));
                            AppSocket.jsonArray.remove(i);
                            i--;
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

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
            alarm.setEntityType(Values.Entity.USER);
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
            alarm.setEntityType(Values.Entity.USER);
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
            double toDivideBy = Math.pow(10.0D, level * 3);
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
            fin.close();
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

                Matcher matcher = patten.matcher(builder);

                CharSequence input2 = input;
                while (matcher.find()) {
                    final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    builder.setSpan(boldSpan, matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    String group = matcher.group(1);
                    builder.replace(matcher.start(), matcher.end(), group);
                    matcher.reset();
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

                    if (ze.isDirectory()) {
                        zipFile.mkdirs();
                    } else {
                        FileOutputStream fos = new FileOutputStream(zipFile);

                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }

                        fos.close();
                    }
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
                        // An already-downloaded message is skipped, and later messages in the
                        // array are still examined.
                        continue;
                    }
                    int entityType = Integer.parseInt(AppSocket.conversationTable.getTheEntityType(messageObject.optString("is_group"),
                            messageObject.optString("entity"), messageObject.optString("entity_type")));
                    String userId = messageObject.optString("receiver_id");
                    // In a one-to-one chat (entity type 1) where the logged-in user is the
                    // receiver, the other party is the sender, and that user's name is used.
                    if (entityType == Values.Entity.USER && userId.equals(AppSocket.loginUserID)) {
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
                    imgurl = imgurlnode.attr("content");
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
