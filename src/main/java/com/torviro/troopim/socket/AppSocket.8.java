package com.torviro.troopim.socket;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSocket extends Application implements Application.ActivityLifecycleCallbacks {
    boolean isStartedMFATimer = false;
    // Permission
    public static JSONObject permissionObject = new JSONObject();
    public static int encryptionType = 0;
    public static boolean myDeckAvailable = false;
    public static JSONObject mfaPermissionObject = new JSONObject();

    public static int trumpetMusicType = 0;

    public static boolean isTyping = true, isForward = true, isForkout = true, isLastSeen = true, isTrumpetEnabled = true,
            employeeLable = true, isReadReceiptVisible = true, isLocationEnabled = true, isLocationTrackEnabled = true,
            isAudioCallEnabled = true, isVideoCallEnabled = true, isBurnoutEnabled = true;
    public static JSONArray trumpetResponceArray = new JSONArray();
    UsersTable usersTable;

    public static int password_model = 1;

    public static JSONArray loginModelArray = new JSONArray();
    Runnable conditionTherad = new Runnable() {
        @Override
        public void run() {
            updateTheCondition();
        }
    };
    public static SharedPreferences sharedPreferences;
    public static String loginUserID = "";
    public static boolean isOrangeMember = false;
    public static int USER_MFA_TYPE = -1, USER_MFA_PIN_DIGITS = -1, USER_MFA_SESSION_TIME_OUT = 0,
            USER_MFA_OFFLINE_MODE = 0;
    public static boolean USER_MFA_SESSION_TIME_OUT_ENABLED = false, USER_MFA_SESSION_MOBILE = false, FILE_SHARING_IS_ENABLED = true;
    public static boolean isServerChecked = true;
    public static String LOCAL_CONFIG_PATH = "";
    public static long UPLOAD_FILE_SIZE = -1;
    PermissionTable permissionTable;
    public static long FILE_SIZE_FOR_UPLOAD = 0;
    public static String FILE_SIZE_UNIT = "mb";
    /**
     * store the count check is first time calling or not
     */
    int callCount = 0;

    static int i = 0;

    /**
     * Reads the stored global permission JSON and copies each numbered section onto the static
     * flags. When section 17, 19, 8, 5, 12 or 36 is missing, its flags fall back to enabled. When
     * section 18, 29, 31, 33 or 34 is missing, the old values are kept. At the end, message 27 is
     * posted to the conversation handler after every field has been written.
     */
    private void updateTheCondition() {
        if(permissionTable==null){
            permissionTable = PermissionTable.getInstance(getApplicationContext());
        }
        JSONObject permissionObj = permissionTable.getTheGlobalPermission();
        // A null read leaves the last good permissionObject in place rather than clearing it.
        if (permissionObj != null)
            permissionObject = permissionObj;
        /**
         * Chat Permission
         * */
        if (permissionObj != null && permissionObj.optJSONObject("17") != null) {
            isTyping =
                    (permissionObj.optJSONObject("17").optInt("typing") == 1);
            isLastSeen =
                    (permissionObj.optJSONObject("17").optInt("last_seen") ==
                            1);
            isForkout =
                    (permissionObj.optJSONObject("17").optInt("forkout") ==
                            1);
            isForward =
                    (permissionObj.optJSONObject("17").optInt("forward") ==
                            1);
            employeeLable =
                    (permissionObj.optJSONObject("17").optInt("employee_label") == 1);
            // Read receipts stay visible whatever section 17 holds.
            isReadReceiptVisible =
                    true;
        } else {
            isTyping = true;
            isLastSeen = true;
            isForkout = true;
            isForward = true;
            employeeLable = true;
            isReadReceiptVisible = true;
        }
        /**
         * login permission
         * */
        if (permissionObj != null && permissionObj.optJSONObject("18") != null) {
            // If login_model is absent, this becomes null. storeTheDataIntoFile treats null the
            // same as an empty array.
            loginModelArray =
                    permissionObj.optJSONObject("18").optJSONArray("login_model");
            /**
             * password model
             * */
            password_model = permissionObj.optJSONObject("18").optInt(
                    "password_model");
        }
        /**
         * Location Permission
         * */
        if (permissionObj != null && permissionObj.optJSONObject("19") != null) {
            isLocationEnabled = (permissionObj.optJSONObject("19").optInt("location_message") == 1);
            isLocationTrackEnabled = (permissionObj.optJSONObject("19").optInt("location_tracking") == 1);
        } else {
            isLocationEnabled = true;
            isLocationTrackEnabled = true;
        }
        /**
         * Audio Call Permission
         * */
        if (permissionObj != null && permissionObj.optJSONObject("8") != null) {
            isAudioCallEnabled = (permissionObj.optJSONObject("8").optInt("audio_call") == 1);
        } else {
            isAudioCallEnabled = true;
        }
        /**
         * Video Call Permission
         * */
        if (permissionObj != null && permissionObj.optJSONObject("5") != null) {
            isVideoCallEnabled = (permissionObj.optJSONObject("5").optInt("video_call") == 1);
        } else {
            isVideoCallEnabled = true;
        }
        /**
         * Burnout Permission
         * */
        if (permissionObj != null && permissionObj.optJSONObject("12") != null) {
            isBurnoutEnabled = (permissionObj.optJSONObject("12").optInt("burnout") == 1);
        } else {
            isBurnoutEnabled = true;
        }
        /**
         * Deck Permission
         * */
        if (permissionObj != null && permissionObj.has("29")) {
            myDeckAvailable = (permissionObj.optJSONObject("29").optInt("is_enabled") == 1);
        }
        /**
         * File Sharing Permission
         * */
        if (permissionObj != null && permissionObj.has("31")) {
            // optString gives "" for a missing key and "null" for a JSON null, so both checks are
            // needed to keep the previous unit.
            if(permissionObj.optJSONObject("31").optString("max_file_size_unit")!=null&&!permissionObj.optJSONObject("31").optString("max_file_size_unit").trim().isEmpty()&&!permissionObj.optJSONObject("31").optString("max_file_size_unit").equals("null")) {
                FILE_SIZE_UNIT = permissionObj.optJSONObject("31").optString("max_file_size_unit");
            }
            if(permissionObj.optJSONObject("31").optString("max_file_size")!=null&&!permissionObj.optJSONObject("31").optString("max_file_size").trim().isEmpty()&&!permissionObj.optJSONObject("31").optString("max_file_size").equals("null")) {
                // UPLOAD_FILE_SIZE gets the figure converted by FileFormatHelper.
                // FILE_SIZE_FOR_UPLOAD keeps the raw number, which is in FILE_SIZE_UNIT.
                UPLOAD_FILE_SIZE = FileFormatHelper.getInstance().convertFilesizeToBytes(permissionObj.optJSONObject("31").optLong("max_file_size"));
                FILE_SIZE_FOR_UPLOAD = permissionObj.optJSONObject("31").optLong("max_file_size");
            }
            // external_sharing only overrides when the key is present, so an absent key keeps the
            // last value.
            if(permissionObj.optJSONObject("31").has("external_sharing")){
                FILE_SHARING_IS_ENABLED = permissionObj.optJSONObject("31").optInt("external_sharing") == 1;
            }
        }
        /**
         * Encryption Type
         * */
        if (permissionObj != null && permissionObj.has("33")) {
            encryptionType = permissionObj.optJSONObject("33").optInt("type");
        }
        // Decides which trumpet list, orange_users or users, is checked below.
        boolean isOrangeMember = usersTable.isOrangeMember(loginUserID);
        /**
         * Trumpet Permision
         * */
        if (permissionObj != null
                && permissionObj.has("36")

        ) {
            // A list is only enforced when its key exists and the matching all_* flag is not 1. An
            // enforced list that is empty or not an array disables trumpet. Otherwise the login
            // user must appear in it.
            isTrumpetEnabled = (permissionObj.optJSONObject("36").optInt("is_enabled") == 1);

            if (isTrumpetEnabled && permissionObj.optJSONObject("36").has("communication_with")) {
                if (isOrangeMember) {
                    if (!permissionObj.optJSONObject("36").optJSONObject("communication_with").has("orange_users") || permissionObj.optJSONObject("36").optJSONObject("communication_with").optInt("all_orange_users") == 1) {
                        // no restricted list: keep the enabled flag
                    } else {
                        JSONArray userIdsArray =
                                permissionObj.optJSONObject("36").optJSONObject("communication_with").optJSONArray("orange_users");

                        if (userIdsArray == null || userIdsArray.length() <= 0) {
                            isTrumpetEnabled = false;
                        } else {

                            boolean isInclude = false;
                            try {
                                for (int i = 0; i < userIdsArray.length(); i++) {
                                    // toString and trim let a numeric entry 42 or a padded " 42 "
                                    // match loginUserID "42".
                                    if (userIdsArray.get(i).toString().trim().equals(loginUserID)) {
                                        isInclude = true;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            isTrumpetEnabled = isInclude;
                        }
                    }
                } else {
                    if (!permissionObj.optJSONObject("36").optJSONObject("communication_with").has("users") || permissionObj.optJSONObject("36").optJSONObject("communication_with").optInt("all_users") == 1) {
                        // no restricted list: keep the enabled flag
                    } else {
                        JSONArray userIdsArray =
                                permissionObj.optJSONObject("36").optJSONObject("communication_with").optJSONArray("users");

                        if (userIdsArray == null || userIdsArray.length() <= 0) {
                            isTrumpetEnabled = false;
                        } else {

                            boolean isInclude = false;
                            try {
                                for (int i = 0; i < userIdsArray.length(); i++) {
                                    if (userIdsArray.get(i).toString().trim().equals(loginUserID)) {
                                        isInclude = true;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            isTrumpetEnabled = isInclude;
                        }
                    }
                }
            }
            // Music and responses are read even when trumpet ended up disabled for this user.
            trumpetMusicType = permissionObj.optJSONObject("36").optInt("music");
            /**
             * fill the response
             * */
            if (permissionObj.optJSONObject("36").has("responses")&&permissionObj.optJSONObject("36").optJSONArray("responses")!=null&&permissionObj.optJSONObject("36").optJSONArray("responses").length()>0) {
                trumpetResponceArray =
                        permissionObj.optJSONObject("36").optJSONArray("responses");
            } else {
                trumpetResponceArray = new JSONArray();
            }
            if (HandlerHolder.trumpetService != null) {
                // Posted only after the trumpet fields above are set, and only when the service
                // handler exists.
                HandlerHolder.trumpetService.obtainMessage(9).sendToTarget();
            }
        } else {
            // Without section 36, trumpet is on and these six default replies are offered.
            trumpetResponceArray = new JSONArray();
            trumpetResponceArray.put("Noted");
            trumpetResponceArray.put("Ok");
            trumpetResponceArray.put("Sure");
            trumpetResponceArray.put("Roger that");
            trumpetResponceArray.put("Thank you");
            trumpetResponceArray.put("👍");
            isTrumpetEnabled = true;
        }
        /**
         * Encryption key check
         * */
        if (encryptionType == 2) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkTheKeyAvailableOrNot();
                }
            }).start();
        }

        // If section 34 is missing, every MFA field keeps its previous value. Only
        // applied_for.mobile other than 1 resets them.
        if (permissionObj != null
                && permissionObj.has("34")
        ) {
            mfaPermissionObject = permissionObj.optJSONObject("34");
            JSONObject userObj = permissionObj.optJSONObject("34").optJSONObject("user");
            JSONObject typeObj = userObj.optJSONObject("type");
            JSONObject timeoutObj = userObj.optJSONObject("timeout");
            if (userObj.optJSONObject("applied_for").optInt("mobile") == 1) {
                USER_MFA_SESSION_MOBILE = true;
                USER_MFA_SESSION_TIME_OUT_ENABLED = timeoutObj.optInt("enabled") == 1;
                // A running timer is cleared before the new timeout is stored, so it does not keep
                // counting on the old value.
                if (USER_MFA_SESSION_TIME_OUT != timeoutObj.optInt("value") && isStartedMFATimer) {
                    clearTheMFATimer();
                }
                USER_MFA_SESSION_TIME_OUT = timeoutObj.optInt("value");
                USER_MFA_TYPE = typeObj.optInt("value");
                USER_MFA_PIN_DIGITS = typeObj.optInt("pin_digits");
                USER_MFA_OFFLINE_MODE = typeObj.optInt("pin_validation");
                // The timer is started through the main looper because this method can run on the
                // worker thread started with conditionTherad.
                if (!isStartedMFATimer) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setTheTimerforMFA();
                        }
                    });
                }
                // The server check for PIN types 1 and 7 is skipped once MFA_PIN_SET is cached
                // true, and also while offline.
                if ((USER_MFA_TYPE == 1 || USER_MFA_TYPE == 7) && !sharedPreferences.getBoolean("MFA_PIN_SET", false) && Helper.getConnectivityStatus(getApplicationContext())) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            checkThePinStatus();
                        }
                    }).start();
                }
            } else {
                USER_MFA_SESSION_MOBILE = false;
                USER_MFA_SESSION_TIME_OUT_ENABLED = false;
                USER_MFA_SESSION_TIME_OUT = 0;
                USER_MFA_TYPE = -1;
                USER_MFA_PIN_DIGITS = -1;
                USER_MFA_OFFLINE_MODE = 0;
                if (isStartedMFATimer) {
                    clearTheMFATimer();
                }
            }
        }

        if (HandlerHolder.conversationHandler != null) {
            HandlerHolder.conversationHandler.obtainMessage(27).sendToTarget();
        }
    }

    /**
     * Stores the PIN only on a successful response. A failure leaves any stored PIN untouched.
     */
    private void getThePinValidation(JSONObject responceObj) {
        try {
            if (responceObj != null && responceObj.optBoolean("success")) {
                sharedPreferences.edit().putString("MFA_PIN", responceObj.optString("pin")).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkThePinStatus() {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("type", "user");
            checkPinSetApi(ApiHelper.getInstance().requestServer(getApplicationContext(), jobj, Api.ApiIsMFASet()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed response leaves MFA_PIN_SET false, so the next permission update asks again. When
     * the server reports no PIN set, the timer is cleared and the MFA page opened.
     */
    private void checkPinSetApi(JSONObject body) {
        if (body != null && body.optBoolean("success")) {
            sharedPreferences.edit().putBoolean("MFA_PIN_SET", body.optBoolean("set")).apply();
            if (!body.optBoolean("set")) {
                clearTheMFATimer();
                openTheMFAPage();
            }
        }
    }

    private void openTheMFAPage() {
        // The MFA page opens only for a logged-in user.
        if (sharedPreferences.getBoolean("loginStatus", false)) {
            Navigation
                    .getInstance()
                    .openMFA(
                            this,
                            mfaPermissionObject.toString(),
                            true,
                            true
                    );
        }
    }

    /**
     * Mode 0 follows an empty server path. On success it writes server.conf, but only with storage
     * permission and when checkFileContent is false. Mode 1 is a recheck that just marks the
     * server reachable. Any failure or null reply clears isServerChecked. After 500 ms, the server
     * input page opens if the user is logged out and the app is in the foreground.
     */
    private void pingserverRequest(JSONObject jObj, int i) {
        try {
            if(jObj!=null&&jObj.optBoolean("success")){
                if(i==0) {
                    if (Helper.getInstance().checkStoragePermissions(getApplicationContext())) {
                        if (!Helper.getInstance().checkFileContent()) {
                            /**
                             * Store The Data Into File
                             * */
                            storeTheDataIntoFile("http://chat-server.example");
                        }
                    }
                }else{
                    isServerChecked = true;
                }
            }else{
                isServerChecked = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Thread.sleep(500);
                            if(!sharedPreferences.getBoolean("loginStatus",false)) {
                                if (Helper.getInstance().isAppForground(getApplicationContext())) {
                                    Navigation
                                            .getInstance()
                                            .openServerInputPage(getApplicationContext());
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Truncates server.conf with PrintWriter, then appends the link, so the file ends up holding
     * only the link. Close errors after a failed write are thrown out of the finally block and end
     * up in the outer catch, skipping the steps after it.
     */
    private void storeTheDataIntoFile(String link) {
        try {
            File servGetDir = FileFormatHelper.getInstance().getServerConnectDir();
            if (servGetDir != null) {
                File getFile = new File(servGetDir, "server.conf");
                if (!getFile.exists())
                    getFile.createNewFile();
                if (getFile.exists()) {

                    PrintWriter pw = new PrintWriter(getFile);
                    pw.print("");
                    pw.close();


                    FileWriter fw = null;
                    BufferedWriter bw = null;
                    try {

                        fw = new FileWriter(getFile.getAbsoluteFile(), true);
                        bw = new BufferedWriter(fw);
                        bw.write(link);


                    } catch (Exception e) {

                        e.printStackTrace();

                    } finally {

                        if (bw != null)
                            bw.close();

                        if (fw != null)
                            fw.close();

                    }
                    // These steps run only when the writer block did not throw.
                    isServerChecked = true;


                    LOCAL_CONFIG_PATH = link;
                    // The login model is fetched only when the permission data has not supplied
                    // one.
                    if (loginModelArray == null || loginModelArray.length() == 0) {
                        callTheloginModelAPi();
                    }
                    // callCount goes from 0 to 1 only while logged in. The device ID is therefore
                    // sent at most once per instance, and a logged-out call leaves it to a later
                    // one.
                    if (callCount == 0) {
                        if (sharedPreferences.getBoolean("loginStatus", false)) {
                            storeFcmDeviceId();
                            callCount = 1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for server.conf in the server connect directory. An empty path or the text "null"
     * leads to ping mode 0, which may write the file. Otherwise, in the foreground and online the
     * login model is fetched. If not, permissions are re-applied on a lower-priority thread. Ping
     * mode 1 then rechecks the server.
     */
    private void getTheServerApi() {
        /**
         * Get The Server Path
         * */
        File servGetDir = FileFormatHelper.getInstance().getServerConnectDir();
        if (servGetDir != null) {
            File outFiles[] = servGetDir.listFiles();
            for (int i = 0; i < outFiles.length; i++) {
                if (outFiles[i].getName().equals("server.conf")) {
                    // Lines are joined with no separator, so "a" and "b" on two lines give "ab".
                    StringBuilder text = new StringBuilder();
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(outFiles[i]));
                        String line;
                        while ((line = br.readLine()) != null) {
                            text.append(line);
                        }
                        br.close();
                    } catch (IOException e) {
                        // whatever was read so far is used as the path
                    }
                    // After an IOException, whatever was read so far still becomes the path, which
                    // may be "".
                    LOCAL_CONFIG_PATH = text.toString();
                    // The gallery service starts whether or not a path was found.
                    startTheGallaryService();
                    if (LOCAL_CONFIG_PATH == null || LOCAL_CONFIG_PATH.trim().isEmpty() || LOCAL_CONFIG_PATH.trim().equals("null")) {
                        pingToServer(0);
                    } else {
                        if (Helper.getInstance().isAppForground(getApplicationContext()) && Helper.getConnectivityStatus(getApplicationContext())) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    callTheloginModelAPi();
                                }
                            }).start();
                        } else {
                            // One below normal priority, so re-applying permissions yields to the
                            // foreground work.
                            Thread t = new Thread(conditionTherad);
                            t.setPriority(Thread.NORM_PRIORITY - 1);
                            t.start();
                        }
                        if (callCount == 0) {
                            if (sharedPreferences.getBoolean("loginStatus", false)) {
                                storeFcmDeviceId();
                                callCount = 1;
                            }
                        }
                        pingToServer(1);
                    }
                }
            }
        }
    }
}
