package com.torviro.troopim.Helper;
import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {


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
                        return troopContactList.get(i).getUserId();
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
                        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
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


}
