package com.torviro.troopim.socket;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Notifcationmanager;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.receiver.AlarmReceiver;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSocket extends Application implements Application.ActivityLifecycleCallbacks{

    public static SharedPreferences sharedPreferences;
    public static Context context;
    public static JSONArray extentionArray = new JSONArray();
    public static ConversationTable conversationTable;
    /**
     * Reset to 0 in init on every application start.
     */
    public static int calledUnreadCount = 0;
    public static int screenOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Holds 1 until the login model response supplies a value.
     */
    public static int password_model = 1;
    public static JSONArray loginModelArray = new JSONArray();
    public static String loginUserID = "";
    public static JSONObject programmingLanguages = new JSONObject();
    public static boolean isDarkMode = false;
    public void createChannels(Context context)
    {
        Uri notificationSound = Uri.parse("android.resource://"+context.getPackageName()+ "/2131755013");
        // create android channel
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        // call channel
        NotificationChannel androidChannelCall = new NotificationChannel("com.torviro.troopmessenger", "TM call",
                NotificationManager.IMPORTANCE_HIGH);
        androidChannelCall.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        androidChannelCall.enableVibration(true);
        // Channel sound, vibration and lock-screen settings are fixed once the system has created
        // a channel with this id. Later calls with the same id do not change them, so these values
        // only matter on first creation.
        androidChannelCall.setSound(notificationSound,audioAttributes);
        getNotificationManager(context).createNotificationChannel(androidChannelCall);

        // normal chat channel
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // sharedPreferences must already be set before this method runs, or edit() throws.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String channelId = "com.torviro.troopim";
        String channelName = "Message Notifications";
        NotificationChannel privateChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        privateChannel.enableLights(true);
        privateChannel.setLightColor(Color.RED);
        privateChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        privateChannel.setShowBadge(true);
        privateChannel.enableVibration(true);
        privateChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // The ringer mode at the moment the channel is first created decides whether it ever plays
        // the sound. A silent-mode device gets neither the sound nor the custom vibration pattern.
        if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            privateChannel.setSound(notificationSound, audioAttributes);
        } else if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            privateChannel.setVibrationPattern(new long[]{300});
            privateChannel.enableVibration(true);
        }
        // Re-registering an existing id leaves its sound and vibration unchanged, so a later
        // ringer-mode change does not reach this channel.
        getNotificationManager(context).createNotificationChannel(privateChannel);
        editor.putBoolean("notification_channel", true).apply();

        // This uses the static AppSocket.context, not the parameter, so that field must be
        // assigned before this call.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(AppSocket.context);

        // Check if the notification channel exists.
        String id = "com.torviro.troopim" + ".trumpet";
        // The trumpet channel is created only when it is absent, so a user's changes to it are
        // kept.
        NotificationChannel notificationChannel =
                notificationManager.getNotificationChannel(id);
        // If the notification channel does not exist, create it.
        if (notificationChannel == null) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(id, "Trumpet", importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    /**
     * All channel calls in this class go through this one lookup.
     */
    public NotificationManager getNotificationManager(Context context) {
        return Notifcationmanager.getNotifcationManager(context);
    }

   private void  setTheExtenstionArray()
    {
       String extenstionString = "[\"exe\", \"sh\", \"bat\", \"vb\", \"\",\"pif\",\"application\",\"gadget\",\"msi\",\"msp\",\"com\",\"scr\",\"hta\",\"cpl\",\"msc\",\"jar\",\"vbs\",\"vbe\",\"ws\",\"wsf\",\"wsc\",\"wsh\",\"ps1\",\"ps1xml\",\"ps2\",\"ps2xml\",\"psc1\",\"psc2\",\"msh\",\"msh1\",\"msh2\",\"mshxml\",\"msh1xml\",\"msh2xml\",\"lnk\",\"inf\",\"scf\",\"reg\",\"dll\",\"cmd\"]";
       // The blocked extensions are kept in the static extentionArray, which replaces the earlier
       // array.
       extentionArray = Helper.stringToJsonArray(extenstionString);
    }

    public boolean  isProgramFile(String extenstion)
    {
        boolean isContined = false;
        // The extension is lowercased before lookup, so only lowercase keys can match. A null
        // extension throws.
        if(programmingLanguages.has(extenstion.toLowerCase()))
            isContined = true;
        return isContined;
    }

    private void  updateTheProgrmaFileData()
    {
        try {
            String string = "{'txt':TEXT'," +
                    "'dyalog':'APL'," +
                    "'apl':'APL'," +
                    "'asc':'PGP'," +
                    "'pgp':'PGP'," +
                    "'sig':'PGP'," +
                    "'asn':'ASN.1'," +
                    "'asn1':'ASN.1'," +
                    "'b':'Brainfuck'," +
                    "'bf':'Brainfuck'," +
                    "'c':'C'," +
                    "'h':'C'," +
                    "'ino':'C'," +
                    "'cpp':'C++'," +
                    "'c++':'C++'," +
                    "'cc':'C++'," +
                    "'cxx':'C++'," +
                    "'hpp':'C++'," +
                    "'h++':'C++'," +
                    "'hh':'C++'," +
                    "'hxx':'C++'," +
                    "'cob':'Cobol'," +
                    "'cpy':'Cobol'," +
                    "'cs':'C#'," +
                    "'clj':'Clojure'," +
                    "'cljc':'Clojure'," +
                    "'cljx':'Clojure'," +
                    "'cljs':'ClojureScript'," +
                    "'gss':'Closure Stylesheets'," +
                    "'cmake':'CMake'," +
                    "'cmake.in':'CMake'," +
                    "'coffee':'CoffeeScript'," +
                    "'cl':'Common Lisp'," +
                    "'lisp':'Common Lisp'," +
                    "'el':'Common Lisp'," +
                    "'cyp':'Cypher'," +
                    "'cypher':'Cypher'," +
                    "'pyx':'Cython', 'pxd':'Cython','pxi':'Cython'," +
                    "'cr':'Crystal'," +
                    "'css':'CSS'," +
                    "'cql':'CQL'," +
                    "'d':'D'," +
                    "'dart':'Dart'," +
                    "'diff':'diff'," +
                    "'patch':'diff'," +
                    "'dtd':'DTD'," +
                    "'dylan':'Dylan'," +
                    "'dyl':'Dylan'," +
                    "'intr':'Dylan'," +
                    "'ecl':'ECL'," +
                    "'edn':'edn'," +
                    "'e':'Eiffel'," +
                    "'elm':'Elm'," +
                    "'ejs':'Embedded Javascript'," +
                    "'erb':'Embedded Ruby'," +
                    "'erl':'Erlang'," +
                    "'sql':'Esper'," +
                    "'factor':'Factor'," +
                    "'forth':'Forth', 'fth':'Forth','4th':'Forth'," +
                    "'f':'Fortran','for':'Fortran','f77':'Fortran','f90':'Fortran','f95':'Fortran'," +
                    "'fs':'F#'," +
                    "'s':'Gas'," +
                    "'feature':'Gherkin'," +
                    "'go':'Go'," +
                    "'groovy':'Groovy'," +
                    "'gradle':'Groovy'," +
                    "'haml':'HAML'," +
                    "'hs':'Haskell'," +
                    "'lhs':'Haskell'," +
                    "'hx':'Haxe'," +
                    "'hxml':'HXML'," +
                    "'aspx':'ASP.NET'," +
                    "'asp':'ASP.NET'," +
                    "'htm':'HTML'," +
                    "'html':'HTML'," +
                    "'handlebars':'HTML'," +
                    "'hbs':'HTML'," +
                    "'pro':'IDL'," +
                    "'jade':'Pug'," +
                    "'pug':'Pug'," +
                    "'java':'Java'," +
                    "'jsp':'Java Server Pages'," +
                    "'js':'JavaScript'," +
                    "'json':'JSON'," +
                    "'map':'JSON'," +
                    "'jsonld':'JSON-LD'," +
                    "'jsx':'JSX'," +
                    "'j2':'Jinja2'," +
                    "'jinja':'Julia'," +
                    "'jinja2':'Julia'," +
                    "'jl':'Julia'," +
                    "'kt':'Kotlin'," +
                    "'less':'LESS'," +
                    "'ls':'LiveScript'," +
                    "'lua':'Lua'," +
                    "'markdown':'Markdown'," +
                    "'md':'Markdown'," +
                    "'mkd':'Markdown'," +
                    "'m':'Mathematica'," +
                    "'nb':'Mathematica'," +
                    "'wl':'Mathematica'," +
                    "'wls':'Mathematica'," +
                    "'mo':'Modelica'," +
                    "'mps':'MUMPS'," +
                    "'mbox':'mbox'," +
                    "'nsh':'NSIS'," +
                    "'nsi':'NSIS'," +
                    "'nt':'ntriples'," +
                    "'nq':'ntriples'," +
                    "'m':'Objective-C'," +
                    "'mm':'Objective-C++'," +
                    "'ml':'OCaml'," +
                    "'mli':'OCaml'," +
                    "'mll':'OCaml'," +
                    "'mly':'OCaml'," +
                    "'oz':'Oz'," +
                    "'p':'Pascal'," +
                    "'pas':'Pascal'," +
                    "'jsonld':'PEG.js'," +
                    "'pl':'Perl'," +
                    "'pm':'Perl'," +
                    "'php':'PHP'," +
                    "'php3':'PHP'," +
                    "'php5':'PHP'," +
                    "'php7':'PHP'," +
                    "'php4':'PHP'," +
                    "'phtml':'PHP'," +
                    "'pig':'Pig'," +
                    "'conf':'Plain'," +
                    "'def':'Plain'," +
                    "'list':'Plain'," +
                    "'log':'Plain'," +
                    "'pls':'PLSQL'," +
                    "'ps1':'PowerShell','psd1':'PowerShell', 'psm1':'PowerShell'," +
                    "'properties':'Properties files','ini':'Properties files','in':'Properties files'," +
                    "'proto':'ProtoBuf'," +
                    "'build':'Python','bzl':'Python','py':'Python','pyw':'Python'," +
                    "'pp':'Puppet'," +
                    "'q':'Q'," +
                    "'r':'R','R':'R'," +
                    "'rst':'reStructuredText'," +
                    "'spec':'RPM Spec'," +
                    "'rb':'Ruby'," +
                    "'rs':'Rust'," +
                    "'sas':'SAS'," +
                    "'sass':'Sass'," +
                    "'scala':'Scala'," +
                    "'scm':'Scheme','ss':'Scheme'," +
                    "'scss':'SCSS', " +
                    "'sh':'Shell','ksh':'Shell','bash':'Shell'," +
                    "'siv':'Sieve','sieve':'Sieve'," +
                    "'slim':'Slim'," +
                    "'st':'Smalltalk'," +
                    "'tpl':'Smarty'," +
                    "'sml':'SML','sig':'SML','fun':'SML','smackspec':'SML'," +
                    "'soy':'Soy'," +
                    "'rq':'SPARQL','sparql':'SPARQL'," +
                    "'formula':'Spreadsheet'," +
                    "'nut':'Squirrel'," +
                    "'styl':'Stylus'," +
                    "'swift':'Swift'," +
                    "'stex':'LaTeX','ltx':'LaTeX','tex':'LaTeX'," +
                    "'v':'SystemVerilog','sv':'SystemVerilog','svh':'SystemVerilog'," +
                    "'tcl':'Tcl'," +
                    "'textile':'Textile'," +
                    "'toml':'TOML'," +
                    "'1':'troff','2':'troff','3':'troff','4':'troff','5':'troff','6':'troff','7':'troff','8':'troff','9':'troff'," +
                    "'ttcn':'TTCN','ttcn3':'TTCN','ttcnpp':'TTCN'," +
                    "'cfg':'TTCN_CFG'," +
                    "'ttl':'Turtle'," +
                    "'ts':'TypeScript'," +
                    "'tsx':'TypeScript-JSX'," +
                    "'twig':'Twig'," +
                    "'webidl':'Web IDL'," +
                    "'vb':'VB.NET'," +
                    "'vbs':'VBScript'," +
                    "'vtl':'Velocity'," +
                    "'v':'Verilog','vhdl':'VHDL', 'vhd':'VHDL'," +
                    "'vue':'Vue.js Component'," +
                    "'xml':'XML','xsl':'XML','xsd':'XML','svg':'XML'," +
                    "'xy':'XQuery','xquery':'XQuery'," +
                    "'ys':'Yacas'," +
                    "'yaml':'YAML','yml':'YAML'," +
                    "'z80':'Z80'," +
                    "'mscgen':'mscgen','mscin':'mscgen','msc':'mscgen'," +
                    "'xu':'xu'," +
                    "'msgenny':'msgenny'," +
                    "'wat':'WebAssembly','wast':'WebAssembly'}";

                // On a parse failure the exception is only logged and programmingLanguages keeps
                // its previous value.
                programmingLanguages = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        getDeviceWidth();
        if(HandlerHolder.newmessageUiHandler != null) HandlerHolder.newmessageUiHandler.obtainMessage(75,newConfig.orientation).sendToTarget();
        // This callback may run before sharedPreferences has been assigned, so it is opened here
        // on demand.
        if(sharedPreferences == null)
        {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The system dark theme setting exists from API 29, so older devices keep their stored
        // theme.
        if(Build.VERSION.SDK_INT>=29)
        {
            // 33 is UI_MODE_NIGHT_YES (0x20) combined with UI_MODE_TYPE_NORMAL (0x01). The whole
            // uiMode is compared, so night mode only matches on a normal-type UI. isDarkMode reads
            // the current resources, while the branch below reads newConfig.
            isDarkMode = (getResources().getConfiguration().uiMode) == 33;
            boolean isThemeSelected = sharedPreferences.getBoolean("theme_selected", false);
            boolean isDefault = sharedPreferences.getBoolean("theme_default", false);
            // The system theme is followed only when the user has never picked a theme or has
            // picked the default one.
            if(!isThemeSelected || isDefault) {
                if (newConfig.uiMode == 33) {
                    // dark mode
                    Theme.PRESENT_THEME = 2;
                    editor.putInt("theme", 1).apply();
                } else {
                    // light mode
                    editor.putInt("theme", 0).apply();
                    Theme.PRESENT_THEME = 1;
                }
            }
        }
        updateTheList();
        if(HandlerHolder.newmessageUiHandler != null)  HandlerHolder.newmessageUiHandler.obtainMessage(75,newConfig.orientation).sendToTarget();
        if(HandlerHolder.chatadapterdata != null) HandlerHolder.chatadapterdata.obtainMessage(75,newConfig.orientation).sendToTarget();
        // The orientation is recorded after the handlers are posted to. Their messages carry the
        // new value in obj, so they do not depend on this field.
        screenOrientation =  newConfig.orientation;
        super.onConfigurationChanged(newConfig);
    }
 /**
  * A LIMIT 0 query returns no rows but still exposes the column names. Any failure, including a
  * missing table, is reported as false.
  */
 private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
        Cursor mCursor = null;
        try {
            // Query no rows, only the column names
            mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex gives us the index (0 to ...) of the column - otherwise we get a -1
            if (mCursor.getColumnIndex(columnToCheck) != -1)
                return true;
            else
                return false;

        } catch (Exception Exp) {
            // Something went wrong. Missing the database? The table?

            return false;
        } finally {
            // The cursor is closed on every path, including the early returns.
            if (mCursor != null) mCursor.close();
        }
    }
 private void getTheComparisionSize()
    {
        // The compression status defaults to 0 when it was never stored.
        int compressType = sharedPreferences.getInt("image_compression_status",0);
        setThecompressSize(compressType);
        return;
    }
    private void init()
    {

        // Tables are set up before anything that may read them.
        intializeTables();

        getDeviceWidth();
        calledUnreadCount = 0;


        screenOrientation = getResources().getConfiguration().orientation;

        // The config file check does disk and network work, so it runs off the calling thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                    checkAndCreateFile();
            }
        });
       thread.start();
    }

    private void startTheWork() {
       // user_id is reloaded from preferences when the in-memory id is null, blank, or the literal
       // text "null".
       if(loginUserID == null || loginUserID.trim().isEmpty() || loginUserID.trim().equals("null")) loginUserID = sharedPreferences.getString("user_id","");
    }

    private void addTheDataToDb(final JSONObject object)
    {
        try {
        // Every branch requires message_type -1 and picks its action by payload. Other payloads
        // with type -1 fall through and are dropped. optInt gives 0 for a missing key, so a
        // missing message_type reaches the last branch.
        if (object.optInt("message_type") == -1 && object.optInt("payload") == 7) {

            String timeieStamp = object.optString("request_time");
            String currentTime = Helper.getInstance().getDate(System.currentTimeMillis());
           double timeDifFromMessageServer = Helper.getInstance().getDifferenceBet(timeieStamp,currentTime);
           // Stale requests are dropped. The difference that getDifferenceBet returns between
           // request_time and now must be under 25.
           if(timeDifFromMessageServer<25)
           {

               String id = "";
               // id is whichever party is not the logged-in user. If both user_id and entity_id
               // equal loginUserID, id stays empty.
               if (!object.optString("user_id").equals(AppSocket.loginUserID)) {
                   id = object.optString("user_id");

               } else if (!object.optString("entity_id").equals(AppSocket.loginUserID)) {
                   id = object.optString("entity_id");

               }

               try {
                   Alarm alarm = new Alarm();
                   alarm.setId(id);
                   alarm.setUserID(id);
                   alarm.setEntityType(1);
                   // Formatting to seconds and parsing back drops the milliseconds before 30
                   // seconds are added. For example, 10:00:00.750 gives an alarm at 10:00:30.000.
                   String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
                   Date currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStamp);
                   Calendar cal = Calendar.getInstance();
                   cal.setTime(currentDate);
                   cal.add(Calendar.SECOND, 30);
                   alarm.setTime(cal.getTimeInMillis());
                   alarm.setAlarmActive(true);
                   alarm.setRemainderTime(true);
                   alarm.setLocationTracking(false);
                   AlarmReceiver.setReminderAlarm(context, alarm);
               } catch (Exception e) {
                   e.printStackTrace();
               }
               NotificationHelper.getInstance().pushPrivateChatNotification(context,id,1,0);
           }
        }
        else if (object.optInt("message_type") == -1 && object.optInt("payload") == 8) {

            String timeieStamp = object.optString("request_time");
            String currentTime = Helper.getInstance().getDate(System.currentTimeMillis());
            double timeDifFromMessageServer = Helper.getInstance().getDifferenceBet(timeieStamp,currentTime);
            if(timeDifFromMessageServer<25) {
                String id = "";
                if (!object.optString("user_id").equals(AppSocket.loginUserID)) {
                    id = object.optString("user_id");

                } else if (!object.optString("entity_id").equals(AppSocket.loginUserID)) {
                    id = object.optString("entity_id");

                }

                int statusType = object.optInt("type");

                try {
                    Alarm alarm = new Alarm();
                    alarm.setId(id);
                    alarm.setUserID(id);
                    alarm.setEntityType(1);
                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
                    Date currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStamp);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(currentDate);
                    cal.add(Calendar.SECOND, 30);
                    alarm.setTime(cal.getTimeInMillis());
                    alarm.setAlarmActive(true);
                    alarm.setRemainderTime(true);
                    alarm.setLocationTracking(true);
                    AlarmReceiver.setReminderAlarm(context, alarm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                NotificationHelper.getInstance().pushLocationTrackingNotification(context, id, 1, 0,statusType);
            }
        }
        else if (object.optInt("message_type") == -1 && object.optInt("payload") == 10) {
            // Call payloads (10 audio, 2 video, 4 screen share) read their age from "time", not
            // "request_time".
            String time = object.optString("time");
            String currentTime = Helper.getInstance().getDate(System.currentTimeMillis());
            double diff = Helper.getInstance().getDifferenceBet(time,currentTime);
            if(diff<25)
            {
                moveToAudioCallActivity(context, object);
            }

        }
        else if (object.optInt("message_type") == -1 && object.optInt("payload") == 2) {
            String time = object.optString("time");
            String currentTime = Helper.getInstance().getDate(System.currentTimeMillis());
            double diff = Helper.getInstance().getDifferenceBet(time,currentTime);
            if(diff<25)
                moveToVideoCallActivity(context, object);
        }else if (object.optInt("message_type") == -1 && object.optInt("payload") == 4) {
            String time = object.optString("time");
            String currentTime = Helper.getInstance().getDate(System.currentTimeMillis());
            double diff = Helper.getInstance().getDifferenceBet(time,currentTime);
            if(diff<25)
                moveToScreenShareActivity(context, object);
        }
        else if (object != null && object.optInt("message_type") != -1) {
            try {
                // Messages of any other type go to gcmNotification on a new thread after a 3
                // second delay, so this caller never blocks. Failures there are only logged.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            conversationTable.gcmNotification(object);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                });
                thread.start();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void callTheloginModelAPi() {
        try {
            JSONObject jsonObject = new JSONObject();
            // requestServer's result is handed straight to the parser, so this runs on the calling
            // thread until the response arrives.
            requestTogetTheLoginModels(ApiHelper.getInstance().requestServer(getApplicationContext(),
                    jsonObject, Api.ApiLoginModel()));
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void requestTogetTheLoginModels(JSONObject response) {
        try {
            if (response != null && response.optBoolean("success")) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The whole "login_mode" object is stored under the preference key "login_model".
                // If it is absent, toString() throws and the exception is caught, leaving the
                // earlier values unchanged.
                JSONObject response_object = response.optJSONObject("login_mode");
                editor.putString("login_model", response_object.toString()).apply();
                loginModelArray = response_object.optJSONArray("login_model");
                // optInt gives 0 when the field is missing, replacing the default of 1.
                password_model  = response_object.optInt("password_model");
                if (HandlerHolder.loginHanlder != null) {
                    // Message 1 tells the login screen, if one is registered, that the models have
                    // been refreshed.
                    Message message = HandlerHolder.loginHanlder.obtainMessage(1);
                    message.sendToTarget();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

       private void checkAndCreateFile() {
        // Without storage permission nothing happens, and neither the ping nor getTheServerApi
        // runs.
        if (Helper.getInstance().checkStoragePermissions(getApplicationContext())) {
            try {
                File baseFile = FileFormatHelper.getInstance().getServerConnectDir();
                if(baseFile != null) {
                    File checkConfigFile = new File(baseFile, "server.conf");
                    // server.conf is written only once. Its first creation triggers the gallery
                    // service and the static ping, and later starts go through getTheServerApi
                    // instead.
                    if (!checkConfigFile.exists()) {
                        checkConfigFile.createNewFile();
                        // Printing an empty string empties the new file. The append writer below
                        // then writes the loopback URL as its only content.
                        PrintWriter writer = new PrintWriter(checkConfigFile);
                        writer.print("");
                        writer.close();
                        BufferedWriter bufferedWriter = null;
                        FileWriter fileWriter = null;
                        try {
                            fileWriter = new FileWriter(checkConfigFile.getAbsoluteFile(), true);
                            bufferedWriter = new BufferedWriter(fileWriter);
                            bufferedWriter.write("http://127.0.0.1");
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The BufferedWriter is closed first so its buffer is flushed into the
                            // FileWriter.
                            if (bufferedWriter != null) {
                                bufferedWriter.close();
                            }
                            if (fileWriter != null) {
                                fileWriter.close();
                            }
                        }
                        isServerChecked = true;
                        startTheGallaryService();
                        pingToServer(0);
                    } else {
                        getTheServerApi();
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isServerChecked = true;
    private void pingToServer(int api) {
        try{
            String url = "";
            // api 1 pings the company URL and api 0 the static one. Any other value leaves url
            // empty.
            if(api == 1) {
                url = Api.ApiCompanyPing();
            }
            else if(api == 0) {
                url = Api.API_CHECK_COMPANY_PING_STATIC;
            }
            JSONObject objectReq = ApiHelper.getInstance().requestServer(getApplicationContext(),new JSONObject(),url);
            pingserverRequest(objectReq,api);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
