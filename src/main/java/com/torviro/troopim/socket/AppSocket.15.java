package com.torviro.troopim.socket;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Notifcationmanager;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.activity.ServerUpdateActivity;
import com.torviro.troopim.activity.chat.recent.History;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.model.BurnListModel;
import com.torviro.troopim.service.UnreadMessagesSentService;
import com.torviro.troopim.service.UnreadMessagesSentServiceOreo;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSocket extends Application implements Application.ActivityLifecycleCallbacks {

    public static Handler applicationHandler;

    Calendar calendar=null;

    public static int SOCKET_OPENED_ACTIVITY =0;
    public static boolean isAppOpenForeGround=false;
    public static JSONObject mfaPermissionObject = new JSONObject();

    boolean is_serverupdateCalled=false;

    static int i=0;

    /**
     * This instance method writes a static field, so the value is shared process-wide.
     */
    public void setOpenActivity(int activity){
        SOCKET_OPENED_ACTIVITY=activity;
    }

    /**
     * Defaults to 90, the same value compression mode 1 sets.
     */
    public static int IMAGE_COMPRESSION_SIZE=90;

    public static Context context;

    public static List<BurnListModel> activeBurnOutUsersList=new ArrayList<>();

    public static ConversationTable conversationTable=null;
    UsersTable usersTable;
    public static List<History> recentlist=new ArrayList<>();

    public static int calledUnreadCount =0;
    public static SharedPreferences sharedPreferences;

    public static String loginUserID="";

    public Context getContext(){
        return context;
    }

    private long mLastClickTimeMilliA = 0;


    /**
     * Each group event is applied on a new thread, so callers never block on the database. A null
     * object is ignored, and any failure inside the thread is only logged.
     */
    private void groupUpdated(JSONObject groupObject){
        try{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        if(groupObject!=null){
                            if(conversationTable==null){
                                conversationTable=ConversationTable.getInstance(getApplicationContext());
                            }
                            if(calendar==null){
                                calendar=Calendar.getInstance();
                            }
                            // Pattern letter S is milliseconds, zero-padded to six digits, so 42
                            // ms prints as ".000042" and not as microseconds.
                            SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                            String updatedAt=Helper.getInstance().localTimeToIndiaTime(formatter.format(calendar.getTime()));

                            ContentValues contentValues=new ContentValues();
                            contentValues.put("updated_at",updatedAt);
                            String[] whereArgs={groupObject.optString("group_id")};

                            // org.json's optString gives "" for a missing key and "null" for a
                            // JSON null, so the orange flag is applied only when a real value is
                            // present.
                            if(groupObject.optString("is_orange_group")!=null &&
                                    !groupObject.optString("is_orange_group").trim().isEmpty() &&
                                    !groupObject.optString("is_orange_group").equals("null")){
                                conversationTable.updateTheOrangeGroup(groupObject.optInt("is_orange_group"),groupObject.optString("group_id"));
                            }

                            // optInt returns 0 for a missing or non-numeric payload. That falls to
                            // the final branch, which forwards 3 to onGroupUpdated, and it has no
                            // case for 3, so nothing is posted.
                            int payload=groupObject.optInt("payload");

                            if(payload==1){
                                contentValues.put("group_name",groupObject.optString("group_name"));
                                conversationTable.update("messenger_group",contentValues,"group_id=?",whereArgs);
                                onGroupUpdated(groupObject.optString("group_id"),1,groupObject);
                            }else if(payload==2){
                                contentValues.put("group_avatar",groupObject.optString("group_avatar"));
                                conversationTable.update("messenger_group",contentValues,"group_id=?",whereArgs);
                                onGroupUpdated(groupObject.optString("group_id"),2,groupObject);
                            }else if(payload==5){
                                // For payload 5, if the removed user is the login user the whole
                                // group and its messages are deleted locally. Otherwise only that
                                // member is removed, and listeners hear of it only when
                                // removeGroupMember reports true.
                                if(loginUserID.equals(groupObject.optString("user_id"))){
                                    conversationTable.deleteMessagesOfGroup(groupObject.optString("group_id"));
                                    conversationTable.deleteTheGroup(groupObject.optString("group_id"));
                                    if(HandlerHolder.applicationHandler!=null){
                                        HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
                                    }
                                }else if(conversationTable.removeGroupMember(groupObject.optString("user_id"),groupObject.optString("group_id"))){
                                    onGroupUpdated(groupObject.optString("group_id"),5,groupObject);
                                }
                            }else if(payload==6){
                                // A result of -1 from updateGroupMembers suppresses the
                                // notification.
                                if(conversationTable.updateGroupMembers(groupObject)!=-1){
                                    onGroupUpdated(groupObject.optString("group_id"),6,groupObject);
                                }
                            }else if(payload==7){
                                // For payload 7 the value under "group_members" is passed as the
                                // member to remove.
                                if(conversationTable.removeGroupMember(groupObject.optString("group_members"),groupObject.optString("group_id"))){
                                    onGroupUpdated(groupObject.optString("group_id"),7,groupObject);
                                }
                            }else if(payload==8){
                                // The role change is notified whatever the update returns, but
                                // onGroupUpdated has no case 8, so no handler message follows.
                                conversationTable.updataGroupMemberRole(groupObject.optString("group_id"),groupObject.optString("member_id"),groupObject.optString("new_role"));
                                onGroupUpdated(groupObject.optString("group_id"),8,groupObject);
                            }else if(payload==3){
                                // Messages are deleted before the group row, and handler message 1
                                // is posted only after both deletes.
                                conversationTable.deleteMessagesOfGroup(groupObject.optString("group_id"));
                                conversationTable.deleteTheGroup(groupObject.optString("group_id"));
                                if(HandlerHolder.applicationHandler!=null){
                                    HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
                                }
                            }else if(payload==9){
                                onGroupUpdated(groupObject.optString("group_id"),9,groupObject);
                            }else{
                                onGroupUpdated(groupObject.optString("group_id"),3,groupObject);
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Payloads 1 and 2 patch the in-memory recent list. Payloads 5 and 6 post message 1. Payload 9
     * posts message 8 to the main activity handler, or message 1 to the application handler if the
     * former is null. Any other payload does nothing, and nothing is sent while a handler is null.
     */
    private void onGroupUpdated(String groupId,int payload,JSONObject groupObject){
        try{
            JSONObject listItemObject=new JSONObject();
            switch (payload){
                case 1:
                    listItemObject.put("group_name",groupObject.optString("group_name"));
                    listItemObject.put("entity_id",groupId);
                    listItemObject.put("payload",1);
                    updateTheListItem(listItemObject,15);
                    break;
                case 2:
                    listItemObject.put("group_avatar",groupObject.optString("group_avatar"));
                    listItemObject.put("entity_id",groupId);
                    listItemObject.put("payload",2);
                    updateTheListItem(listItemObject,15);
                    break;
                case 5:
                case 6:
                    if(HandlerHolder.applicationHandler!=null){
                        HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
                    }
                    break;
                case 9:
                    if(HandlerHolder.mainActivityUiHandler!=null){
                        HandlerHolder.mainActivityUiHandler.obtainMessage(8).sendToTarget();
                    }else if(HandlerHolder.applicationHandler!=null){
                        HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
                    }
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * This runs on the worker thread from groupUpdated and mutates the shared recentlist. It stops
     * at the first matching group entry even when the payload is neither 1 nor 2. A null or empty
     * list is a no-op.
     */
    private void updateTheListItem(JSONObject listItemObject,int type){
        if(listItemObject!=null && recentlist!=null && recentlist.size()>0){
            for(int index=0;index<recentlist.size();index++){
                // only group conversations (entity type 2) are updated here
                if(recentlist.get(index).getEntityId().equals(listItemObject.optString("entity_id")) && recentlist.get(index).getEntityType()==2){
                    int payload=listItemObject.optInt("payload");
                    if(payload==1){
                        recentlist.get(index).setEntityName(listItemObject.optString("group_name"));
                        recentlist.get(index).setSearchString(listItemObject.optString("group_name"));
                        recentlist.set(index,recentlist.get(index));
                    }else if(payload==2){
                        recentlist.get(index).setEntityPic(listItemObject.optString("group_avatar"));
                        recentlist.set(index,recentlist.get(index));
                    }
                    return;
                }
            }
        }
    }

    private void updateTheGroupMessages(String groupId,int deleteType,String groupName){
        if(conversationTable==null){
            conversationTable=ConversationTable.getInstance(getApplicationContext());
        }
        if(usersTable==null){
            usersTable=UsersTable.getInstance(getApplicationContext());
        }
        String loginUserName=usersTable.gettheUserName(loginUserID);
        conversationTable.deleteTheGroupData(groupId,deleteType,"",false,loginUserName,loginUserID,0);
    }

    /**
     * Without storage permission nothing is downloaded. Otherwise a background thread waits 3
     * seconds before downloading, and failures are only logged.
     */
    private void downloadTheFiles(JSONArray attachmentsArray){
        if(Helper.getInstance().checkStoragePermissions(getApplicationContext())){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Thread.sleep(3000);
                        Helper.getInstance().downloadAttachments(attachmentsArray);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


    /**
     * The foreground flag is set on the first activity creation and is not cleared anywhere in
     * this class.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!isAppOpenForeGround) {
            isAppOpenForeGround = true;
        }
    }


    @Override
    public void onActivityResumed(Activity activity) {


        // The static sharedPreferences must be set before any activity resumes, or this throws.
        if (sharedPreferences.getBoolean("loginStatus", false)) {

            boolean is_askToLogin=sharedPreferences.getBoolean("ASK_PIN",false);

            // ASK_PIN is one-shot. It is cleared right after the MFA screen opens so the next
            // resume does not open it again.
            if(is_askToLogin) {
                Navigation.getInstance().openMFA(this, mfaPermissionObject.toString(),true,true);

                sharedPreferences.edit().putBoolean("ASK_PIN",false).apply();

            }


        }else {
            clearTheMFATimer();
        }

        try {

            // Only on Android 10 and later, and only while Helper.isCallNotification is set, each
            // resume removes the call notification.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q && Helper.isCallNotification){
                Helper.getInstance().removeCallNotification(getApplicationContext(),"troopmessengercall",String.valueOf(311212));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The maintenance screen opens only after is_serverupdateCalled is set and only if
        // ServerUpdateActivity is not already running, so it is never stacked twice.
        if (is_serverupdateCalled) {
            if (sharedPreferences.getBoolean("server_under_maintenance", false)) {
                if (!Helper.getInstance().checkActivityRunning(ServerUpdateActivity.class, getApplicationContext())) {
                    Navigation.getInstance().openTheUpdateActivity(getApplicationContext(), sharedPreferences.getString("server_under_maintenance", ""), 2, false);
                }

            }

        }
    }

    /**
     * The main activity is matched by its lowercased local class name.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {

        if(activity.getLocalClassName().toLowerCase().equals("activity.chat.recent.mainactivity")){
            calledUnreadCount=0;

            // When the messages sync time is blank or "null", both sync times are seeded from the
            // current local time converted with localTimeToIndiaTime.
            if(sharedPreferences != null && (sharedPreferences.getString("sync_contacts_by_time","")==null ||
                    sharedPreferences.getString("sync_messages_by_time","").trim().isEmpty() || sharedPreferences.getString("sync_messages_by_time","").equals("null"))) {

                Calendar calendarAUTO = Calendar.getInstance();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentTime = formatter.format(calendarAUTO.getTime());

                if (currentTime != null && !currentTime.trim().isEmpty() && !currentTime.equals("null")) {

                    String indiaTime = Helper.getInstance().localTimeToIndiaTime(currentTime);

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // An existing contacts sync time is kept. The messages sync time is always
                    // overwritten in this branch.
                    if (sharedPreferences.getString("sync_contacts_by_time", "") == null || sharedPreferences.getString("sync_contacts_by_time", "").trim().isEmpty()) {
                        editor.putString("sync_contacts_by_time", indiaTime);
                    }

                    editor.putString("sync_messages_by_time", indiaTime);
                    editor.apply();

                }

            }


            // The restart broadcast is sent only when the app is not in the foreground.
            if(!Helper.getInstance().isAppForground(this)) {
                Intent sendBroadcast = new Intent("ac.in.ActivityRecognition.RestartSensor");
                sendBroadcast(sendBroadcast);
            }

        }
    }



    /**
     * This does nothing unless the user is logged in and the messages sync time is blank or
     * "null". An existing db_last_message_id is never replaced; only a blank or "null" value is
     * filled from the conversation table.
     */
    private void storeTheLastMessageId(){
        try{

            if(!sharedPreferences.getBoolean("loginStatus",false)){
                return;
            }

            if(sharedPreferences==null){
                return;
            }

            String lastSyncMessagesTime=sharedPreferences.getString("sync_messages_by_time","");

            if(lastSyncMessagesTime==null ||
                    sharedPreferences.getString("sync_messages_by_time","").trim().isEmpty() ||
                    sharedPreferences.getString("sync_messages_by_time","").equals("null")){

                Calendar calendarAUTO= Calendar.getInstance();


                SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentTime=formatter.format(calendarAUTO.getTime());

                if(currentTime!=null && !currentTime.trim().isEmpty() && !currentTime.equals("null")){

                    String indiaTime=Helper.getInstance().localTimeToIndiaTime(currentTime);

                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    if(sharedPreferences.getString("sync_contacts_by_time","")==null || sharedPreferences.getString("sync_contacts_by_time","").trim().isEmpty()) {
                        editor.putString("sync_contacts_by_time", indiaTime);
                    }

                    editor.putString("sync_messages_by_time",indiaTime);
                    String dbLastMessageId=sharedPreferences.getString("db_last_message_id","");
                    if(dbLastMessageId==null || dbLastMessageId.trim().isEmpty() || dbLastMessageId.trim().equals("null")) {
                        editor.putString("db_last_message_id", conversationTable.getTheLastMessageId());
                    }
                    editor.apply();
                }
                return;
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Only the first stored user whose user_id matches entity_id gets the new latitude and
     * longitude, stored as strings. Unknown users are not added.
     */
    private void updateUserLastKnownLocation(JSONObject object){

        if(object ==null){
            return;
        }
        String lastKnownLocationUserId=object.optString("entity_id");
        String lastKnownUserLatitude=object.optString("latitude");
        String lastKnownUserLongitude=object.optString("longitude");

        JSONObject getThekeyObject=new JSONObject();
        JSONArray lastKnownLocationusersArray=new JSONArray();

        SharedPreferences sharedPreference = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);

        if(sharedPreference.getString("location_tracking_users_array","")!=null &&
                !sharedPreference.getString("location_tracking_users_array","").trim().isEmpty() &&
                !sharedPreference.getString("location_tracking_users_array","").equals("null")){

            String usersArray=sharedPreference.getString("location_tracking_users_array","");

            try{
                // If the stored value does not parse, the array stays empty, and "[]" replaces it
                // on the write below.
                lastKnownLocationusersArray=new JSONArray(usersArray);

                if(lastKnownLocationusersArray.length()>0){

                    for(int lastKnownLocationUserIndex=0;lastKnownLocationUserIndex<lastKnownLocationusersArray.length();lastKnownLocationUserIndex++){
                        if(lastKnownLocationusersArray.optJSONObject(lastKnownLocationUserIndex).optString("user_id").equals(lastKnownLocationUserId)){
                            JSONObject userObject=lastKnownLocationusersArray.optJSONObject(lastKnownLocationUserIndex);
                            userObject.put("latitude",lastKnownUserLatitude);
                            userObject.put("longitude",lastKnownUserLongitude);
                            break;
                        }
                    }

                }

            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        // The array is written back even when nothing matched.
        sharedPreference.edit().putString("location_tracking_users_array",lastKnownLocationusersArray.toString()).apply();
    }




    /**
     * A null object is ignored. Otherwise notification cleanup runs on a new thread.
     */
    private void endPrivateChat1(JSONObject burnOutObject){

        if(burnOutObject!=null) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateTheBurnoutMessages1(burnOutObject);
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The entity is whichever side is not the login user: user_id 12 with login 7 gives 12, and
     * user_id 7 with entity_id 12 also gives 12. If both equal the login user, the login user's id
     * is kept.
     */
    private void updateTheBurnoutMessages1(JSONObject burnOutObject){

        try{

            String entityId= loginUserID;

            if(burnOutObject!=null && !burnOutObject.optString("user_id").equals(loginUserID)){
                entityId=burnOutObject.optString("user_id");
            }else{
                if(!burnOutObject.optString("entity_id").equals(loginUserID)) {
                    entityId = burnOutObject.optString("entity_id");
                }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                String message_id=entityId+"_1";
                Helper.getInstance().checkAndUpdateTheNotifications(getApplicationContext(),entityId,message_id);
            } else {
                // Below Android M the notification id is the numeric entity id plus 99999, so "12"
                // cancels 100011. A non-numeric id throws NumberFormatException, which is caught
                // and logged below.
                Notifcationmanager.getNotifcationManager(getApplicationContext()).cancel(Integer.parseInt(entityId)+99999);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * This is a debounce. A call within 1000 ms of the last accepted call is dropped. The
     * timestamp is recorded before any work, and elapsedRealtime is used because wall-clock
     * changes do not affect it.
     */
    public void sendUnSentMessagesToServer(){

        if (SystemClock.elapsedRealtime() - mLastClickTimeMilliA < 1000) {
            return;
        }

        mLastClickTimeMilliA=SystemClock.elapsedRealtime();
        if(conversationTable==null){
            conversationTable=ConversationTable.getInstance(getApplicationContext());
        }

        sendMessageToServer(1);
    }

    private void sendMessageToServer(int apiCount){

        if(Helper.getConnectivityStatus(getApplicationContext())) {
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(getApplicationContext());
            }

            // A send is queued only when there is connectivity and the table reports a message
            // whose id is zero for the login user.
            if (conversationTable.checkIfMessageIdisZero(loginUserID)) {
                Intent intent = null;
                // From Android O on, the work goes through enqueueWork, because background service
                // starts are restricted there. Older versions start the service directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = new Intent();
                    UnreadMessagesSentServiceOreo.enqueueWork(getApplicationContext(), intent);
                } else {
                    intent = new Intent(getApplicationContext(), UnreadMessagesSentService.class);
                    startService(intent);
                }

            }

        }
    }

    /**
     * Modes 1, 2 and 3 set quality 90, 80 and 70. Any other mode leaves the current value
     * unchanged.
     */
    private void setThecompressSize(int compressMode){

        switch (compressMode) {

            case 1:
                try {

                    IMAGE_COMPRESSION_SIZE =90;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;


            case 2:
                try {

                    IMAGE_COMPRESSION_SIZE =80;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;


            case 3:
                try {
                    IMAGE_COMPRESSION_SIZE=70;


                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }



    /**
     * Both names are trimmed before comparing, so " a.jpg" matches "a.jpg". A null or empty list
     * gives false.
     */
    private boolean checkFileAlreadyExists(List<String> downloadTheFilesList,String fileName){

        if(downloadTheFilesList!=null && downloadTheFilesList.size()>0) {

            for(int index=0;index<downloadTheFilesList.size();index++) {
                if(downloadTheFilesList.get(index).trim().equals(fileName.trim())){
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * A null, blank or "null" entity id is ignored. An existing entry is removed when inactive, or
     * else only its status changes. A missing entry is appended even when inactive, always with
     * entity type 1.
     */
    private void updateTheBURNlistModel(String entityId,boolean userActive,int status,String userId){

        if(entityId!=null && !entityId.trim().isEmpty() && !entityId.trim().equals("null")) {



            boolean isUserAvailable=false;

            if(activeBurnOutUsersList!=null && activeBurnOutUsersList.size()>0){

                for(int index=0;index<activeBurnOutUsersList.size();index++){

                    if(activeBurnOutUsersList.get(index).getEntityId().equals(entityId)){
                        isUserAvailable=true;
                        if(!userActive) {
                            // Removing inside the loop is followed directly by break, so no index
                            // is skipped.
                            activeBurnOutUsersList.remove(index);
                        }else{
                            activeBurnOutUsersList.get(index).setStatus(status);
                        }
                        break;
                    }

                }
            }

            if(!isUserAvailable){

                BurnListModel burnListModel = new BurnListModel();
                burnListModel.setEntityId(entityId);
                burnListModel.setEntityType(1);
                burnListModel.setStatus(status);
                burnListModel.setUserId(userId);
                burnListModel.setUserActive(userActive);
                activeBurnOutUsersList.add(burnListModel);
            }

            try{

                JSONObject privateBurnOutObject=new JSONObject();

                privateBurnOutObject.put("entity_id",entityId);
                privateBurnOutObject.put("entity_type",1);
                privateBurnOutObject.put("active",userActive);
                privateBurnOutObject.put("status",status);

                // The state change is posted as message 36, and the alarms and notifications for
                // the entity are cleared whether or not the list changed.
                if(HandlerHolder.newmessageUiHandler!=null){
                    HandlerHolder.newmessageUiHandler.obtainMessage(36,privateBurnOutObject).sendToTarget();
                }
                // From Android M the notification tagged entityId plus "_1" is updated, so "12"
                // gives "12_1". Older versions fall back to NotificationHelper.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    String message_id=entityId+"_1";
                    Helper.getInstance().checkAndUpdateTheNotifications(getApplicationContext(),entityId,message_id);
                } else {
                    NotificationHelper.getInstance().sendNotification(this, true, true, false);
                }

                Helper.getInstance().removeTheObjectFromBurnoutUserArray(getApplicationContext(),entityId);


                Helper.getInstance().cancleTheBurnoutOutTimeAlarm(getApplicationContext(), entityId, 1, userId, false);

                Helper.getInstance().clearTheBurnoutNotification(entityId, getApplicationContext(),false);
                Helper.getInstance().cancelTheRemainderAlarm(getApplicationContext(),entityId,1,userId,false);
                updateBurnoutMessages(userId,entityId);



            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

}
