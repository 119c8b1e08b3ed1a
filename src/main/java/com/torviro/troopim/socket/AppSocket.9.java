package com.torviro.troopim.socket;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torviro.troopim.CustomView.TypeFaceProvider;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.History;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.PlanTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.receiver.BecomingNoisyReceiver;
import com.torviro.troopim.receiver.NetworkListnerReceiver;
import com.torviro.troopim.service.AttachmentForgroundService;
import com.torviro.troopim.service.AttachmentForgroundServiceOreo;
import com.torviro.troopim.service.BluetoothHeadsetBroadcastReceiver;
import com.torviro.troopim.service.ServiceOfflineMesssages;
import com.torviro.troopim.service.ServiceOfflineMesssagesOreo;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSocket extends Application implements Application.ActivityLifecycleCallbacks {
    static public Socket mSocket;
    static public Context context;
    static public SharedPreferences sharedPreferences;
    static public ConversationTable conversationTable;
    PlanTable planTable;
    PermissionTable permissionTable;
    UsersTable usersTable;
    GroupsTable groupsTable;
    public long lastCallOffline = 0L;
    public long mLastCallTimeMillis = 0L;
    static public JSONArray countryArray = new JSONArray();
    static public String havingCondition = "";
    static public List<Contact> allContcts = new ArrayList<>();
    static public JSONObject FILEDECK_FILTER_FILE_TYPE_REGEXP = null;
    static public Typeface regularTypeface;
    static public Typeface italicTypeface;
    static public List<History> recentlist = new ArrayList<>();
    static public JSONArray cattleCallConversationArray = new JSONArray();
    static public JSONArray planandFeaturesArray = new JSONArray();
    static public String loginUserID = "";

    /**
     * context and sharedPreferences must already be set. The users and conversation tables and
     * every loginStatus check read them. Each table is fetched only while its field is still null.
     */
    private void intializeTables() {
        if (usersTable == null) {
            usersTable = UsersTable.getInstance(context);
        }
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(context);
        }
        if (groupsTable == null) {
            groupsTable = GroupsTable.getInstance(getApplicationContext());
        }
        if (planTable == null) {
            planTable = PlanTable.getInstance(getApplicationContext());
        }
        if (permissionTable == null) {
            permissionTable = PermissionTable.getInstance(getApplicationContext());
        }
        // Any leftover plan data is replaced with a new empty array. A null value stays null.
        if (planandFeaturesArray != null && planandFeaturesArray.length() > 0) {
            planandFeaturesArray = new JSONArray();
        }
        try {
            // The JSON uses single quotes, which org.json's parser accepts. It maps a category
            // name to its extensions. Some extensions are listed under more than one category, for
            // example xls and xlsx under Documents and Spreadsheets. If parsing fails, the field
            // keeps its previous value, which is null on first run.
            FILEDECK_FILTER_FILE_TYPE_REGEXP = new JSONObject("{'Photos': ['jpg','png','jpeg','svg','webp','bmp','gif','tiff','heif','tif','jfif','ico','icns'],\n            'PDFs': ['pdf','epub'],\n            'Documents': ['doc','docx','odt','xls','xlsx','txt','rtf','dot','docm','ott','1st','600','602','abw','acl','ami','ans','asc','aww','cwk','dita','dotx','dwd','egt','ezw','fdx','hwp','hwpml','log','lwp','mbp','md','me','mcw','mobi','nb','nbf','neis','nt','nq','odm','odoc'],\n            'Spreadsheets': ['csv','xls','ods','ots','fods','uos','xlsx','xlt','dif','xlsm','spreadsheetml.sheet'],\n            'Presentations': ['ppt','pptx','afp','odp','otp','odg','uop','ppxs','potm','pps','pot','ppxs','pptm','key','keynote','nb','nbp','pez','prz','sdd','shf','show','shw','slp','sspss','sti','sxi','thmx','watch'],\n            'Audio': ['mp3','wav','midi','3ga','aa','aa3','aac','aax','abc','ac3','acd','acm','act','adg','adts','afc','ahx','aif','aifc','al','amr','amz','aob','apc','ape','apf','atrac','au','avr','awb','bap','bmw','caf','cda','cfa','cidb','cpr','cwp','dac','dcf','dcm','dct','dfc','dig','dsm','dss','dts','dtshd','dvf','efa','enc','f64','fl','flac','flp','fst','g726','gsm','iklax','imw','imy','its','ivc','kar','kfn','koe','koz','m3u','m3u8','m4a','m4b','m4p','m4r','ma1','mid','mmf','mpa','mpc','odm','oga','ogg','oma','omg','omx','ots','pla','raw','wma'],\n            'Videos': ['264','3g2','3gp','3mm','3p2','60d','aaf','aec','aep','aepx','ajp','am4','amv','arf','arv','asd','avd','avi','ax','bdmv','bik','d2v','d3v','dav','divx','dlx','dpg','dvm','dvr','dvx','evo','f4v','gvi','m1pg','m21','m2t','m2v','m4e','m4u','m4v','mj2','mjp','mk3d','mkv','moi','mov','mp21','mp4','mp4v','mpeg','mpg','mpg2','ogv','webm','wp3','flv','wmv','3gp'],\n            'Archive': ['002','7z','7zip','a','a00','ace','adz','ain','alx','alz','apk','app','apz','ar','arc','arj','aswcs','atn','ba','bh','bix','boo','bundle','bz','bz2','bzip','bzip2','car','cbr','cbz','ceb','cpio','cpt','dar','dd','deb','dgc','dist','efw','emz','etc','gzi','j','jgz','mpkg','nsis','package','pzip','ro','rar','rpm','taf','tar','wba','z','zoo','zip','zipx'],\n            'Database': ['4db','4dd','4dindy','4dindx','4dr','accdb','accde','adt','apr','box','chml','daf','dat','db','dbf','dta','egt','ess','eap','fdb','fdb','fp','fp3','frm','gdb','gtable','ldb','mda','mdb','adp','mde','mdf','myd','myi','odb','ora','pdb','pdi','sql','rec','rel','rin','sdb','sdf','sqlite','udl','wdb','wmdb'],\n            'XML': ['xml','3dxml','dbk','stw','sxw','xps','ifx','gpx','kml','mm','sxd','sxm','xslt','ps1xml','xspf','stc','sxc','atom','kprx','rss','xmc'],\n            'HTML': ['html','htm','phtml'],\n            'Fonts': ['ttf','otf','woff','ttc','dfont','sfd'],\n            'Programming': ['php','js','css','java','jsx','jsp','asp','aspx','py','cpp','c','class','json','cgi','pl','cs','h','sh','swift','vb','adb','ads','applescript','as','bat','bas','btm','cmd','coffee','egt','est','erb','hta','ijs','ipynb','jsfl','kt','lua','m','mrc','nuc','nud','nut','pm','ps1','pyc','pyo','r','rb','red','rs','sb2','scpt','sdl','sh','tcl','tns','vbs','xcode','gradle','yaml','dll','phar','pug','jade','ejs','as','actionscript','cf','cfm','cc','cp','cpp','md','markdown','m','pas','diff','patch','erl','groovy','perl','python','rb','ruby','scala','sql','vb','xhtml','xslt','html','rss','atom','xml','nsh','htaccess','log']}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Everything that reads per-user data runs only when loginStatus is true.
        if (AppSocket.sharedPreferences.getBoolean("loginStatus", false)) {
            boolean myServiceRunning = false;
            // The class checked matches the SDK level, so the check looks at the service variant
            // that can actually be running. Attachment progress rows are only updated when that
            // service is not in the foreground.
            if (Build.VERSION.SDK_INT>=26){
                myServiceRunning= Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundServiceOreo.class);
            }
            else{
                myServiceRunning= Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundService.class);

            }            if(!myServiceRunning){
                updateTheUnreadAttachmnetData();
            }
            fetchTheDataFromDb();
            checkPlanAndUpdateStatus(null);
        }
        // This runs off the calling thread, so loginStatus is read again when it starts.
        // Zero-message attachments are deleted before offline messages are sent.
        Thread sendOfflineMessagesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(AppSocket.sharedPreferences.getBoolean("loginStatus", false)){
                    conversationTable.checkAndDeleteTheZeroMessageAttachments();
                    sendMessageToServer(0);
                }
            }
        });
        sendOfflineMessagesThread.start();
        // The offline-message fetch needs both a login and connectivity, and it is further
        // throttled inside callTheOfflineMessages.
        if (AppSocket.sharedPreferences.getBoolean("loginStatus", false) && Helper.getConnectivityStatus(getApplicationContext())) {
            callTheOfflineMessages();
        }

        regularTypeface = TypeFaceProvider.getTypeFace(getApplicationContext(), "font/Poppins-Regular.ttf");
        italicTypeface = TypeFaceProvider.getTypeFace(getApplicationContext(), "font/Poppins-LightItalic.otf");
        // These are reread on every initialization and fall back to "" when a key is absent.
        AWS_ACCESS_KEY = sharedPreferences.getString("aws_access_key", "");
        AWS_SECRET_KEY = sharedPreferences.getString("aws_security_key", "");
        AWS_ANDROID_FILE_PATH = sharedPreferences.getString("aws_androidfile_path", "");
        AWS_BUCKET_NAME = sharedPreferences.getString("aws_buckt_name", "");
        AWS_RESIZE_BUCKET_NAME = sharedPreferences.getString("aws_resize_buckt_name", "");
        AWS_END_POINT = sharedPreferences.getString("aws_end_point", "");
        AWS_REGION = sharedPreferences.getString("aws_region", "");
        try {
            String files = readFromFile(getApplicationContext());
            // countryArray is only replaced when the resource text is non-blank and not the
            // literal "null". Otherwise it keeps its current value.
            if (files != null && !files.trim().isEmpty() && files.trim().equals("null") == false)
                countryArray = Helper.stringToJsonArray(files);
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            localIntentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            registerReceiver(new NetworkListnerReceiver(), localIntentFilter);

            BluetoothHeadsetBroadcastReceiver mBluetoohHeadsetReceiver = new BluetoothHeadsetBroadcastReceiver();
            IntentFilter mIntentFilterr = new IntentFilter();
            mIntentFilterr.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            mIntentFilterr.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            mIntentFilterr.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mIntentFilterr.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mBluetoohHeadsetReceiver, mIntentFilterr);


            IntentFilter noisyFilter = new IntentFilter();
            noisyFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
            noisyFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
            registerReceiver(new BecomingNoisyReceiver(), noisyFilter);
            if (Build.VERSION.SDK_INT >= 21) {
                // The session declares the play, pause, play-pause, stop, skip and fast-forward
                // actions in a playing state at position 0 and speed 1.0, and callback handles
                // them.
                MediaSession session = new MediaSession(context, context.getPackageName());
                session.setPlaybackState(new PlaybackState.Builder()
                        .setActions(
                                PlaybackState.ACTION_PLAY | PlaybackState.ACTION_STOP |
                                        PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE |
                                        PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                                        PlaybackState.ACTION_FAST_FORWARD)
                        .setState(PlaybackState.STATE_PLAYING, 0, 1.0f, SystemClock.elapsedRealtime())
                        .build());
                session.setCallback(callback);
            }
            // The receivers only see later headset changes, so a headset already connected at
            // startup is recorded here.
            boolean blueToothStatus = Helper.isBluetoothHeadsetConnected();
            if(blueToothStatus){
                Helper.blueToothOn=true;
                Helper.bluetoothDeviceConnected=true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchAllContacts(String searchTxt) {
        boolean canAddContacts = permissionTable.getThePermissionStatus(2, AppSocket.loginUserID, 1);
        // The whole contact list is replaced, not merged.
        allContcts = usersTable.getAllContacts(true, loginUserID, searchTxt, canAddContacts);
    }

    private void callTheOfflineMessages() {
        // Calls closer than 6000 ms apart are dropped. For example, a last call at 10,000 ms and a
        // new one at 14,500 ms gives a diff of 4,500, so nothing runs. elapsedRealtime ignores
        // wall-clock changes.
        long diff = SystemClock.elapsedRealtime() - lastCallOffline;
        if (diff < 6000)
            return;
        // The timestamp is taken before the start attempt, so a failed start still blocks retries
        // for six seconds.
        lastCallOffline = SystemClock.elapsedRealtime();
        try {
            // From API 26 the work is enqueued instead of started as a background service.
            // startService can throw IllegalStateException when the app may not start one, and the
            // catch keeps startup going.
            if (Build.VERSION.SDK_INT >= 26)
                ServiceOfflineMesssagesOreo.enqueueWork(getApplicationContext(), new Intent());
            else
                startService(new Intent(getApplicationContext(), ServiceOfflineMesssages.class));
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    private void updateTheUnreadAttachmnetData() {
        conversationTable.updateAttachmnetProgressData();
    }

    String device_fcm_token;

    /**
     * The token arrives asynchronously. A failure is only logged, with no retry. The update thread
     * starts only when the device is online and the token is non-blank and not the literal "null".
     */
    public void storeFcmDeviceId() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(" failed ", "Fetching FCM registration token failed", task.getException());
                                return;
                            }
                            device_fcm_token = task.getResult();
                            boolean connectionStatus = Helper.getConnectivityStatus(getApplicationContext());
                            if (connectionStatus && device_fcm_token != null && !device_fcm_token.trim().isEmpty() && !device_fcm_token.equals("null")) {
                                Thread updateTokenThread = new Thread(updateFcmId);
                                updateTokenThread.start();
                            }
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void fetchTheDataFromDb() {
        // havingCondition is cached in a static field and rebuilt only when it is null, blank or
        // the literal "null".
        if (havingCondition == null || havingCondition.trim().isEmpty() || havingCondition.trim().equals("null")) {
            havingCondition = permissionTable.newHavingCondition(AppSocket.loginUserID);
        }
        String deviceName = Helper.getInstance().getDeviceName();
        // These names are matched with contains, so longer names holding them also match. On these
        // devices getTheList runs on a new thread. Everywhere else it runs on the calling thread.
        if (deviceName.contains("Samsung Galaxy S10+") || deviceName.contains("Samsung Galaxy Note10+") || deviceName.contains("Samsung Galaxy S20 Ultra 5G") || deviceName.contains("Samsung Galaxy Z Fold2 5G") || deviceName.contains("Google Pixel 3a XL")) {
            Thread getTheListThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    getTheList();
                }
            });
            getTheListThread.start();
        } else {
            getTheList();
        }
    }

    /**
     * Returns "" when the resource cannot be read.
     */
    private String readFromFile(Context context) {

        String ret = "";

        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.country_codes);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine strips line breaks and the lines are joined with nothing between them.
                // That is harmless for JSON, but tokens split across lines get glued together.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    private void getTheworkspaceData(int from) {
        try {

            // This is a 1000 ms debounce. Inside the window the recent list is still reloaded when
            // it is null or holds at most one entry, so a burst of calls cannot leave it empty.
            long diff = SystemClock.elapsedRealtime() - mLastCallTimeMillis;
            if (diff < 1000) {
                if (AppSocket.recentlist == null || AppSocket.recentlist.size() <= 1) {
                    getTheRecentListMessages();
                }
                return;
            }
            // The timestamp only advances when a call gets past the debounce.
            mLastCallTimeMillis = SystemClock.elapsedRealtime();
            if (permissionTable == null) {
                permissionTable = PermissionTable.getInstance(getApplicationContext());
            }
            if (havingCondition == null || havingCondition.trim().isEmpty() || havingCondition.trim().equals("null")) {
                havingCondition = permissionTable.newHavingCondition(AppSocket.loginUserID);
            }
            getTheRecentListMessages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Any exception, including one from the server request, is logged and the payload is not
     * processed.
     */
    private void getThePublicAndEncrypt(JSONObject objectData) {
        try {
            JSONObject rqstObject = new JSONObject();
            rqstObject.put("entity_id", objectData.optString("entityID"));
            rqstObject.put("entity_type", objectData.optString("entityType"));
            JSONObject object = ApiHelper.getInstance().requestServer(getApplicationContext(), rqstObject, Api.ApiGetPublickey());
            getThePublicKey(object, objectData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null response, a false success flag, or a blank or "null" public_key all leave everything
     * unchanged.
     */
    private void getThePublicKey(JSONObject object, JSONObject plaintextObject) {
        if (object != null) {
            Boolean isSuccess = object.optBoolean("success");
            if (isSuccess == true) {
                if (object.optString("public_key") == null || object.optString("public_key").trim().isEmpty() || object.optString("public_key").trim().equals("null")) {
                } else {
                    UsersTable table = UsersTable.getInstance(getApplicationContext());
                    // The key is stored before the encrypt or decrypt call below runs.
                    table.updatePublicKey(object.optString("public_key"), object.optString("entity_id"), object.optInt("entity_type"));
                    if (plaintextObject != null) {
                        // 0 asks for encryption, anything else for decryption
                        if (plaintextObject.optInt("encryptOrdecrypt") == 0) {
                            // The return value of the encrypt call is not used here.
                            Helper.getInstance().cryptLibEncryptMessage(plaintextObject.optString("plainText"), plaintextObject.optString("key"), plaintextObject.optInt("entityType"), plaintextObject.optString("entityID"));
                        } else {
                            String decryptedMessage = Helper.getInstance().cryptLibDecryptMessage(plaintextObject.optString("plainText"), plaintextObject.optString("key"), plaintextObject.optInt("entityType"), plaintextObject.optString("entityID"), plaintextObject.optInt("message_type"), plaintextObject.optString("message_id"));
                            // optInt gives 0 for a message_id that is not a number, so such an id
                            // also passes the below-20 test and gets its row updated.
                            if (plaintextObject.optString("message_id") != null && !plaintextObject.optString("message_id").trim().isEmpty() && !plaintextObject.optString("message_id").trim().equals("null") && plaintextObject.optInt("message_id") < 20) {
                                conversationTable.updateTheMesageByMessageId(plaintextObject.optString("message_id"), decryptedMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    String AWS_ACCESS_KEY, AWS_SECRET_KEY, AWS_ANDROID_FILE_PATH, AWS_BUCKET_NAME, AWS_RESIZE_BUCKET_NAME, AWS_END_POINT, AWS_REGION;


    private void saveAndSendTheConfNoticationReply(JSONObject dataObject) {
        try {
            JSONObject message = new JSONObject();
            Calendar calendar = Calendar.getInstance();
            // SimpleDateFormat's S is milliseconds, and six letters only zero-pad it. So 12:30:05
            // plus 45 ms formats as 12:30:05.000045, not as microseconds.
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            String formatted = format1.format(calendar.getTime());
            message.put("message_type", 0);
            message.put("message_id", 0);
            message.put("is_forward", 0);
            message.put("is_forkout", 0);
            message.put("sender_id", loginUserID);
            message.put("receiver_id", "");
            message.put("attachment", "");
            message.put("is_reply", 0);
            message.put("original_message_id", 0);
            message.put("is_sync", 0);
            message.put("is_read", 0);
            message.put("is_delivered", 0);
            message.put("created_at", formatted);
            message.put("updated_at", formatted);
            message.put("entity", 2);
            message.put("member_name", sharedPreferences.getString("user_f_name", ""));
            message.put("member_color", "#FFFFFF");
            message.put("read_receipt_users", "");
            message.put("read_receipt_status", 0);
            message.put("status", 1);
            message.put("is_group", 1);
            // device_id and uuid_number are concatenated. The emitted copy below builds the same
            // value, so the local and sent messages carry one id.
            message.put("android_dev_msg_id", sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", ""));
            message.put("message", dataObject.optString("message"));
            // The local copy is appended before any send attempt, so it stays in the list even
            // when offline.
            cattleCallConversationArray.put(message);
            try {
                boolean connectionStatus = Helper.getConnectivityStatus(getApplicationContext());
                if (connectionStatus && mSocket != null && mSocket.connected()) {
                    JSONObject messageObject = new JSONObject();
                    messageObject.put("sender_id", loginUserID);
                    messageObject.put("receiver_id", "");
                    messageObject.put("message", dataObject.optString("message"));
                    messageObject.put("message_type", 0);
                    messageObject.put("attachment", "");
                    messageObject.put("status", 1);
                    messageObject.put("platform", 3);
                    messageObject.put("android_dev_msg_id", sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", ""));
                    messageObject.put("entity", 2);
                    mSocket.emit("send_message", messageObject);
                } else if (connectionStatus && mSocket != null && mSocket.connected() == false) {
                    mSocket.connect();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Connectivity is checked again here. message_read also needs Helper.socket_conneted
            // to be true.
            boolean connectionStatus = Helper.getConnectivityStatus(getApplicationContext());
            if (connectionStatus && mSocket != null && mSocket.connected() && Helper.socket_conneted) {
                JSONObject dataobjectSync = new JSONObject();
                dataobjectSync.put("receiver_id", loginUserID);
                dataobjectSync.put("group_id", "");
                dataobjectSync.put("is_group", 1);
                mSocket.emit("message_read", dataobjectSync);
            }
            // This runs whether or not anything was emitted.
            updateAllConfReceiverMessages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
