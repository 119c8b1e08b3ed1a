/*
 * Restores a logged-in account's data from the server before the home screen opens. Permissions,
 * contacts and the message history are fetched on worker threads and written into the local
 * tables. Worker threads report progress only through the Handler registered in
 * HandlerHolder.restoreactivityUiHandler, which switches the screen between a spinner, a retry
 * icon and a slow-network notice. Completion needs both contact_insert and message_insert to be
 * true. Whichever of getContacts or messageInserted sets its flag second writes restoreStatus and
 * sends RESTORE_COMPLETED, and the handler then opens home after two seconds. The handler retries
 * a failed contact or message fetch at most twice each.
 */
package com.torviro.troopim.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.DatabaseHelper;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.socket.AppSocket;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so taps on the sync icon reach onClick. The activity instance is also
 * the monitor that getContacts and messageInserted lock on.
 */
public class RestoreActivity extends Activity implements View.OnClickListener{
    /**
     * Preferences file loaded in onCreate; it holds login state, theme, token, restoreStatus and
     * the sync timestamps this screen writes.
     */
    SharedPreferences sp;
    com.torviro.troopim.dialog.ProgressBar progressBar;
    ConversationTable conversationTable;
    /**
     * Becomes true only in the delayed completion step. While it is false, back presses are
     * swallowed, onRestart stays here, and a tap on the sync icon restarts the sync instead of
     * going home.
     */
    boolean syncStatus=false;
    String loginuser_id;
    Button startRestore;
    private long mLastClickTime = 0;
    ImageView sync_image;
    ProgressBar loadingprogress;
    PermissionTable permissionTable;
    int length_of_array=0;
    TextView info_textview;
    /**
     * contact_insert and message_insert record whether each half of the restore succeeded, and
     * both must be true before restoreStatus is written. The two *inserting flags are set true
     * when a request starts and false when it fails. The RESTORE_FAIL handler uses them to pick
     * which request to retry.
     */
    public boolean contact_insert=false;
    public boolean contactinserting=true;
    public boolean message_insert=false;
    public boolean messagesinserting=true;
    DatabaseHelper databaseHelper;
    UsersTable usersTable;
    /**
     * Retry counters used by the RESTORE_FAIL handler. They are only ever incremented, so each
     * request is retried automatically at most twice per activity instance.
     */
    int contactCallingTime=0;
    int messageCallingTime=0;
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are loaded first because the theme value decides the style: 1 selects the
        // dark style and any other value the light one.
        sp=getSharedPreferences("com.torviro.troopim_SP",MODE_PRIVATE);
        if(sp.getInt("theme",0)==1){
        setTheme(R.style.DarkTheme);   // Set theme variant before setContentView
        }else {
            setTheme(R.style.LightTheme);   // Set theme variant before setContentView
        }
        setContentView(R.layout.activity_restore);
        // The same theme value also sets the app-wide AppCompat night mode, with 1 meaning night
        // and anything else day.
        if(sp.getInt("theme",0)==1){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        databaseHelper=new DatabaseHelper(this);
        if(usersTable==null){
            usersTable=UsersTable.getInstance(this);
        }
        if(permissionTable==null){
            permissionTable=PermissionTable.getInstance(this);
        }
        // Logged-out users go to login. Logged-in users with isaccount_verified 0 or 1 stay for
        // the restore, and any other value sends them to add a new user. Each leaving branch calls
        // finish, which also plays the slide transition.
        if(!sp.getBoolean("loginStatus",false)){
            Navigation.getInstance().login(this);
            finish();
        } else if(sp.getInt("isaccount_verified",0)==1||sp.getInt("isaccount_verified",0)==0){
            loginuser_id=sp.getString("uuid_number","");
            if(conversationTable==null){
                conversationTable=ConversationTable.getInstance(this);
            }
            startRestore=findViewById(R.id.startRestore);
            sync_image=findViewById(R.id.sync_image);
            info_textview=findViewById(R.id.info_textview);
            loadingprogress=findViewById(R.id.loadingprogress);
            sync_image.setOnClickListener(this);
            loadingprogress.setVisibility(View.VISIBLE);
            // API 21 and above set the vector resource directly; older devices build it through
            // VectorDrawableCompat.
            if(Build.VERSION.SDK_INT>= 23){
                sync_image.setImageResource(R.drawable.ic_sync1);
            } else if(Build.VERSION.SDK_INT>=21){
                sync_image.setImageResource(R.drawable.ic_sync1);
            } else{
                VectorDrawableCompat createFromResId = VectorDrawableCompat.create(getResources(), R.drawable.ic_sync1, null);
                VectorDrawableCompat attachment = VectorDrawableCompat.create(getResources(), R.drawable.ic_share, null);
                sync_image.setImageDrawable(createFromResId);

            }
            // Must run before callApis, because RESTORE_START and every worker-thread update are
            // sent through this static reference. Messages sent while it is null are skipped.
            HandlerHolder.restoreactivityUiHandler=handler;
            progressBar= new com.torviro.troopim.dialog.ProgressBar(RestoreActivity.this);
            callApis();
        } else{
            Navigation.getInstance().addNewUser(this,true,0);
            finish();
        }
    }

    /**
     * Starts the permission and contact fetches in parallel. The message fetch is not started
     * here; getContacts starts it once the contact response has been handled. RESTORE_START then
     * puts the screen into its waiting state.
     */
    private void callApis() {
        new Thread(new SyncrThredPermission()).start();
        new Thread(new SyncrThredContact()).start();
        if(HandlerHolder.restoreactivityUiHandler!=null){
            HandlerHolder.restoreactivityUiHandler.sendEmptyMessage(Values.Restore.RESTORE_START);
        }
    }
    /**
     * Created on the main thread together with the activity, so handleMessage runs on the UI
     * thread and may touch views. Worker threads only send message codes to it.
     */
    Handler handler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case Values.Restore.RESTORE_START:
                    if(sync_image!=null) {
                        sync_image.setVisibility(View.GONE);
                    }
                    if(loadingprogress !=null) {
                        loadingprogress.setVisibility(View.VISIBLE);
                    }
                    info_textview.setText(getString(R.string.Please_wait_while_we_sync_your_messages_This_process_may_take_some_time_Please_be_patient));
                    syncStatus=false;
                    break;
                case Values.Restore.RESTORE_PROCESSING:
                    syncStatus=false;
                    break;
                // Acts only if restoreStatus is already true. Both senders of this code write that
                // flag with apply first, which updates the in-memory preferences at once, so this
                // read sees it.
                case Values.Restore.RESTORE_COMPLETED:
                    if((sp.getBoolean("restoreStatus",false))){
                        if(HandlerHolder.applicationHandler!=null){
                            HandlerHolder.applicationHandler
                                    .obtainMessage(Values.ApplicationValues.WORKSPACE_UPDATE)
                                    .sendToTarget();
                        }
                        // After a 2000 ms pause the spinner and progress dialog are cleared and
                        // syncStatus becomes true. Home opens only if the app is in the
                        // foreground; otherwise onRestart opens it when the user comes back.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(sync_image!=null) {
                                    sync_image.setVisibility(View.GONE);
                                }
                                if(loadingprogress !=null) {
                                    loadingprogress.setVisibility(View.GONE);
                                }
                                Helper.getInstance().closeProgress(RestoreActivity.this);
                                syncStatus=true;
                                try {
                                    if(Helper.getInstance().isAppForground(RestoreActivity.this)){
                                        syncStatus=true;
                                        Navigation.getInstance().home(RestoreActivity.this,0,true);
                                        finish();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        },2000);
                    }
                    break;
                // Chooses by which half already succeeded. With neither contacts nor messages
                // stored, the retry icon and slow-network text appear at once. Otherwise a failed
                // message fetch is retried first, then a failed contact fetch. Example: contacts
                // stored and messages failing three times gives messageCallingTime 1 and 2 with
                // new fetches, then 3 shows the retry icon.
                case Values.Restore.RESTORE_FAIL:
                    if(!message_insert && !contact_insert){
                        if(sync_image!=null) {
                            sync_image.setVisibility(View.VISIBLE);
                        }
                        if(loadingprogress !=null) {
                            loadingprogress.setVisibility(View.GONE);
                        }
                        info_textview.setText(getString(R.string.slownetwork_detect));
                        syncStatus=false;
                    } else if(!messagesinserting){
                        messageCallingTime++;
                        if(messageCallingTime<=2){
                            new Thread(new SyncrThred()).start();
                        } else{
                            if(sync_image!=null) {
                                sync_image.setVisibility(View.VISIBLE);
                            }
                            if(loadingprogress !=null) {
                                loadingprogress.setVisibility(View.GONE);
                            }
                            info_textview.setText(getString(R.string.slownetwork_detect));
                            syncStatus=false;
                        }

                    } else if(!contactinserting){
                        contactCallingTime++;
                        if(contactCallingTime<=2){
                            new Thread(new SyncrThredContact()).start();
                        } else{
                            if(sync_image!=null) {
                                sync_image.setVisibility(View.VISIBLE);
                            }
                            if(loadingprogress !=null) {
                                loadingprogress.setVisibility(View.GONE);
                            }
                            info_textview.setText(getString(R.string.slownetwork_detect));
                            syncStatus=false;
                        }

                    }
                    break;
            }
        }
    };
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Fetches messages with limit 50, the stored multidency_token, the socket's login user id and
     * device_type 3. Setting messagesinserting to true marks the fetch as in flight, so a
     * RESTORE_FAIL arriving meanwhile does not start another message retry.
     */
    public  class SyncrThred implements Runnable{
        @Override
        public void run() {
            try {
                JSONObject jsonObject= new JSONObject();
                jsonObject.put("limit",50);
                jsonObject.put("token",sp.getString("multidency_token",""));
                jsonObject.put("user_id",AppSocket.loginUserID);
                jsonObject.put("device_type",3);
                messagesinserting=true;
                updateUI(ApiHelper.getInstance().requestServer(getBaseContext(),jsonObject,Api.ApiGetMessages()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Back does nothing until the restore has completed.
        if(!syncStatus){
            return;
        }
        super.onBackPressed();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if(syncStatus){
            try {
                if(Helper.getInstance().isAppForground(this)){
                    syncStatus=true;
                    Navigation.getInstance().home(this,0,true);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onClick(View v) {
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            // When the restore has not completed, a tap restarts it: the spinner and waiting text
            // return and syncContacts starts fresh fetches. Once syncStatus is true, the tap opens
            // home instead.
            case R.id.sync_image:
                if(loadingprogress !=null) {
                    loadingprogress.setVisibility(View.VISIBLE);
                }
                clearData();
                sync_image.setVisibility(View.GONE);
                info_textview.setText(getString(R.string.Please_wait_while_we_sync_your_messages_This_process_may_take_some_time_Please_be_patient));
                if(syncStatus){
                    Navigation.getInstance().home(this,1,true);
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                } else{
                    syncContacts(); 
                }

                break;
        }
    }
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }
    private void clearData() {
    }
    /**
     * Saves the response's message_id under user-last-message-id, but only when the response's
     * success field is true.
     */
    private void storeLastMessage(JSONObject data) {
        try {
            if (data.getBoolean("success")) {
                String last_message_id = data.optString("message_id");
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("user-last-message-id", last_message_id);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts a contact fetch and, through syncOfflineMessages, a message fetch at the same time.
     * getContacts starts a further message fetch after the contact response.
     */
    public void syncContacts(){
        try {
            new Thread(new SyncrThredContact()).start();
           syncOfflineMessages();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Marks the contact fetch as in flight so the FAIL handler does not retry it meanwhile. The
     * response goes to getContacts on this worker thread.
     */
    public class SyncrThredContact implements Runnable{
        @Override
        public void run() {
            try {
                JSONObject jsonObject= new JSONObject();
                jsonObject.put("user_id", AppSocket.loginUserID);
                contactinserting=true;
                getContacts(ApiHelper.getInstance().requestServer(getBaseContext(),
                        jsonObject, Api.ApiGetSocketContacts()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Permissions are fetched on their own and take no part in the completion or retry flags.
     */
    public class SyncrThredPermission implements Runnable{
        @Override
        public void run() {
            try {
                JSONObject jsonObject= new JSONObject();
                jsonObject.put("user_id",AppSocket.loginUserID);
                getThePermissions(ApiHelper.getInstance().requestServer(getBaseContext(),jsonObject,Api.ApiGetPermission()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Called on the contact worker thread after a successful insert. Each duplicate row's user_id
     * and id_count go to removeDuplicateUserIds one entry at a time; a null or empty list does
     * nothing.
     */
    public void getTheDuplicateUserIds(){
        if(conversationTable==null){
            conversationTable= ConversationTable.getInstance(RestoreActivity.this);
        }
        try {
            List<JSONObject>duplicateData=conversationTable.getDuplicateUserIds();
            if(duplicateData!=null&&duplicateData.size()>0){
                JSONArray jsonArray = new JSONArray(duplicateData);
                if(jsonArray.length() > 0){
                    for(int i = 0; i< jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        conversationTable.removeDuplicateUserIds(jsonObject.optString("user_id"),jsonObject.optInt("id_count"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs on the contact worker thread. The flag updates happen inside synchronized(this), the
     * same activity monitor messageInserted holds, so whichever half finishes second sees both
     * flags set. Unless an exception is thrown, every outcome ends by starting a message fetch.
     */
    public void getContacts(JSONObject data){
        try {
            if (data != null && data.optBoolean("success") ) {
                JSONArray jArray = data.optJSONArray("data");
                if (jArray != null && jArray.length() > 0) {
                    if(usersTable==null){
                        usersTable= UsersTable.getInstance(RestoreActivity.this);
                    }
                    synchronized (this) {
                    // API 23 and above take the addUserWithBlukInsertBulk path and older versions
                    // take addUserWithBlukInsert; the boolean result becomes contact_insert.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                        contact_insert = usersTable.addUserWithBlukInsertBulk(jArray);
                    } else{
                        contact_insert = usersTable.addUserWithBlukInsert(jArray);
                    }
                   if(contact_insert){
                       getTheDuplicateUserIds();
                   } else{
                       contactinserting=false;
                       if(HandlerHolder.restoreactivityUiHandler!=null){
                           HandlerHolder.restoreactivityUiHandler.sendEmptyMessage(Values.Restore.RESTORE_FAIL);
                       }
                   }
                   if(contact_insert&&message_insert){
                       SharedPreferences.Editor editor = sp.edit();
                       editor.putBoolean("restoreStatus",true);
                       // sync_count 1 is written only on this path. It is not written when the
                       // contact list is empty or when messageInserted completes the restore.
                       editor.putInt("sync_count", 1).apply();
                       editor.apply();
                       if(HandlerHolder.restoreactivityUiHandler!=null){
                           HandlerHolder.restoreactivityUiHandler.sendEmptyMessage(Values.Restore.RESTORE_COMPLETED);
                       }
                   }
                    }
                } else{
                    // An empty contact list counts as success, so the restore can complete once
                    // messages are stored.
                    synchronized (this) {
                    contact_insert = true;
                    if(message_insert){
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("restoreStatus",true);
                        editor.apply();
                        if(HandlerHolder.restoreactivityUiHandler!=null){
                            HandlerHolder.restoreactivityUiHandler.sendEmptyMessage(Values.Restore.RESTORE_COMPLETED);
                        }
                    }
                    }
                }
            } else{
                // A failed or null response clears both contact flags. If messages are already
                // stored, the FAIL handler can then retry contacts.
                contact_insert = false;
                contactinserting=false;
                if(HandlerHolder.restoreactivityUiHandler!=null){
                    HandlerHolder.restoreactivityUiHandler.sendEmptyMessage(Values.Restore.RESTORE_FAIL);
                }
            }
            new Thread(new SyncrThred()).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Helper.getInstance().detachProgress(this);
        // Clears the static handler only if it still belongs to this instance, so a newer
        // RestoreActivity that registered its own handler keeps receiving updates.
        if(HandlerHolder.restoreactivityUiHandler==handler){
            HandlerHolder.restoreactivityUiHandler=null;
        }
    }
    /**
     * Re-reads the preferences, shows the waiting state and starts a message fetch.
     */
    public void syncOfflineMessages(){
        try {
            sp=getSharedPreferences("com.torviro.troopim_SP",MODE_PRIVATE);
            if(HandlerHolder.restoreactivityUiHandler!=null){
                HandlerHolder.restoreactivityUiHandler.sendEmptyMessage(Values.Restore.RESTORE_START);
            }
            new Thread(new SyncrThred()).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes the permissions array only when the response succeeded and the array is non-empty. No
     * flag is set and no UI message is sent either way.
     */
    private void getThePermissions(JSONObject permissionsData) {
        try {
            if (permissionsData != null && permissionsData.optBoolean("success") ) {
                JSONArray jArray = permissionsData.optJSONArray("permissions");
                if (jArray != null && jArray.length() > 0) {
                    if(permissionTable==null){
                        permissionTable=PermissionTable.getInstance(this);
                    }
                    permissionTable.addPermissionData(jArray);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the message worker thread. An empty message list counts as success and goes straight
     * to messageInserted. A false insert result or an unsuccessful response clears both message
     * flags and sends RESTORE_FAIL.
     */
    public void updateUI(JSONObject data) {
        try {
            if(conversationTable==null){
                conversationTable=ConversationTable.getInstance(RestoreActivity.this);
            }
            if (data != null && data.optBoolean("success")) {
                JSONArray jArray = data.optJSONArray("messages");
                length_of_array = jArray.length();
                if (jArray.length() > 0) {
                    try {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("app_open_time",2);
                        editor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // On a true result, duplicate removal is started first, then messages are
                    // marked done, then the sync timestamps are recorded.
                    if(conversationTable.restoreOfflineMessages(jArray,false,1,false,false)){
                        removeTheduplicatesMessagesInDatabse();
                        messageInserted();
                        storeTheLastMessageId();
                    } else{
                        message_insert = false;
                        messagesinserting=false;
                        if(HandlerHolder.restoreactivityUiHandler!=null){
                            HandlerHolder.restoreactivityUiHandler.sendEmptyMessage(Values.Restore.RESTORE_FAIL);
                        }
                    }
                } else {
                    messageInserted();
                }
            } else{
                message_insert = false;
                messagesinserting=false;
                if(HandlerHolder.restoreactivityUiHandler!=null){
                    HandlerHolder.restoreactivityUiHandler.sendEmptyMessage(Values.Restore.RESTORE_FAIL);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void storeTheLastMessageId() {
        try {
            // The broadcast is sent before the login check, so it goes out even for a logged-out
            // user.
            Intent intent = new Intent("ac.in.ActivityRecognition.RestartSensor");
            sendBroadcast(intent);
            if (!sp.getBoolean("loginStatus", false)) return;
            if (sp == null) return;
            // Stamps the time only when sync_messages_by_time is missing, blank or the text null,
            // so an existing value is never overwritten here. The current time is formatted as
            // yyyy-MM-dd HH:mm:ss and passed through localTimeToIndiaTime.
            if(sp.getString("sync_messages_by_time", "")==null||
                    (sp.getString("sync_messages_by_time", "").trim().isEmpty())||
                    (sp.getString("sync_messages_by_time", "").equals("null"))) {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String  created_at = sdf.format(cal.getTime());
                if (created_at != null && !(created_at.trim().isEmpty()) && !(created_at.equals("null"))){
                    String local_time=Helper.getInstance().localTimeToIndiaTime(created_at);
                    SharedPreferences.Editor edit = sp.edit();
                    // sync_contacts_by_time is filled only when blank; otherwise its earlier value
                    // is kept.
                    if(sp.getString("sync_contacts_by_time", "")==null
                            ||(sp.getString("sync_contacts_by_time", "").trim().isEmpty()))
                        edit.putString("sync_contacts_by_time",local_time);
                    edit.putString("sync_messages_by_time",local_time);
                    edit.apply();
                }
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }
    /**
     * Runs on its own thread, and updateUI does not wait for it, so RESTORE_COMPLETED may be sent
     * while duplicates are still being removed. Each entry's message_id and id_count go to
     * removeDuplicateMessage.
     */
    private void removeTheduplicatesMessagesInDatabse() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(conversationTable==null){
                        conversationTable= ConversationTable.getInstance(RestoreActivity.this);
                    }
                    List<JSONObject>duplicateData=conversationTable.getDuplicateMessageIds();
                    if(duplicateData!=null&&duplicateData.size()>0){
                        JSONArray jsonArray = new JSONArray(duplicateData);
                        if(jsonArray.length() > 0){
                            for(int i = 0; i< jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                conversationTable.removeDuplicateMessage(jsonObject.getString("message_id"),jsonObject.optInt("id_count"));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Synchronized on the activity, the same lock getContacts takes. Whichever half finishes
     * second sees both flags true, writes restoreStatus and sends RESTORE_COMPLETED.
     */
    private synchronized void messageInserted() {
        message_insert=true;
        if(contact_insert){
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("restoreStatus",true);
            editor.apply();
            if(HandlerHolder.restoreactivityUiHandler!=null){
                HandlerHolder.restoreactivityUiHandler.sendEmptyMessage(Values.Restore.RESTORE_COMPLETED);
            }
        }
    }
}
