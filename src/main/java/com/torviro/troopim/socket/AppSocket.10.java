package com.torviro.troopim.socket;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import androidx.multidex.MultiDex;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.activity.chat.recent.History;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application that holds process-wide static state: the shared socket, the cached
 * recent-conversation list, the login user and the permission condition used to query that list.
 */
public class AppSocket extends Application implements Application.ActivityLifecycleCallbacks {
    static int i = 0;
    public static int SOCKET_OPENED_ACTIVITY = 0;
    public static Handler applicationHandler;
    public static Handler eventHandler;
    public static List<History> recentlist = new ArrayList<>();
    public static ConversationTable conversationTable;
    public static String loginUserID = "";
    public static int unitID = 0;
    PermissionTable permissionTable;
    UsersTable usersTable;
    public static boolean isOrangeMember = false;
    public static int showUnitIcon = 0;
    public static JSONArray cattleCallConversationArray = new JSONArray();
    public static String havingCondition = "";



    private void updateTheReadReceiptItem(JSONObject data){
        try {

            // Clears the read-receipt count of the first row matching both entity id and entity
            // type.
            if(recentlist != null && recentlist.size() > 0){
                for (int i = 0; i < recentlist.size(); i++) {
                    if (recentlist.get(i).getEntityId() != null && recentlist.get(i).getEntityId().equals(data.optString("entity_id"))
                            && recentlist.get(i).getEntityType() == data.optInt("entity_type")) {
                        recentlist.get(i).setUnreadReadReceiptCount(0);
                        break;
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void updateAllConfReceiverMessages(){
        try {
            if(cattleCallConversationArray != null && cattleCallConversationArray.length() > 0){
                for (int i = 0; i < cattleCallConversationArray.length(); i++) {
                    // Only entries with a non-empty sender_id that are still unread are marked
                    // delivered and read.
                    if(!cattleCallConversationArray.optJSONObject(i).optString("sender_id").equals("") && cattleCallConversationArray.optJSONObject(i).optInt("is_read") == 0) {
                        cattleCallConversationArray.optJSONObject(i).put("is_delivered", 1);
                        cattleCallConversationArray.optJSONObject(i).put("is_read", 1);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void updateTheEditMessageItem(JSONObject conObj){
        if(recentlist != null && recentlist.size() > 0){
            for (int i = 0; i < recentlist.size(); i++) {
                if (recentlist.get(i).getMessageId() != null && recentlist.get(i).getMessageId().equals(conObj.optString("message_id"))) {
                    recentlist.get(i).setMessage(conObj.optString("message"), conObj.optInt("message_type"));
                    recentlist.set(i, recentlist.get(i));
                    break;
                }
            }
        }
    }

    private void updateTheRespondLaterItem(JSONObject data){
        try {

            if(recentlist != null && recentlist.size() > 0){
                for (int i = 0; i < recentlist.size(); i++) {
                    if (recentlist.get(i).getEntityId() != null && recentlist.get(i).getEntityId().equals(data.optString("entity_id"))
                            && recentlist.get(i).getEntityType() == data.optInt("entity_type")) {
                        // A missing "count" sets the count to 0.
                        recentlist.get(i).setUnreadReadReceiptCount(data.optInt("count"));
                        break;
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void updateTheDeleteItem(History history){
        boolean isFound = false;
        try {

            if(history != null && recentlist != null && recentlist.size() > 0){
                for (int i = 0; i < recentlist.size(); i++) {
                    if (recentlist.get(i).getEntityType() == (history.getEntityType()) && recentlist.get(i).getEntityId().equals(history.getEntityId())) {
                        isFound = true;
                        recentlist.set(i, history);
                        break;
                    }
                }
            }

            // Sorting is done only after a replacement and relies on History's natural ordering.
            if(isFound && recentlist != null && recentlist.size() > 0) {
                Collections.sort(recentlist);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void updateTheSeenObject(JSONObject conObj){
        try {
            if(conObj != null && recentlist != null && recentlist.size() > 0){
                for (int i = 0; i < recentlist.size(); i++) {
                    if (recentlist.get(i).getEntityId() != null && recentlist.get(i).getEntityId().equals(conObj.optString("entity_id"))
                            && recentlist.get(i).getEntityType() == (conObj.optInt("entity_type"))) {
                        recentlist.get(i).setUnreadCount(0);
                        break;
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void deleteTheListItemAfterDeleteGroup(JSONObject data){
        try {
            if(recentlist != null && recentlist.size() > 0){
                for (int i = 0; i < recentlist.size(); i++) {
                    // optString returns an empty string for a missing key, so a blank entity_id
                    // never removes a row. Only the first match is removed.
                    if (data.optString("entity_id") != null && !data.optString("entity_id").trim().isEmpty() &&
                            data.optString("entity_id").equals(recentlist.get(i).getEntityId())) {
                        recentlist.remove(i);
                        break;
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void updateTheView(JSONObject conObj){
        if(conObj != null && recentlist != null && recentlist.size() > 0){

            try {

                String senderId = conObj.optString("sender_id");
                String entityId = conObj.optString("receiver_id");
                String entityID = "";
                // Sender equal to receiver means a conversation with oneself, keyed by
                // loginUserID. Otherwise the key is whichever side is not the login user. If
                // neither side matches, entityID stays empty and only a row with an empty entity
                // id can match.
                if(senderId.trim().equals(entityId)){
                    entityID = loginUserID;
                }else if(senderId != null && senderId.trim().equals(loginUserID.trim())){
                    entityID = entityId;
                }else if(entityId != null && entityId.trim().equals(loginUserID.trim())){
                    entityID = senderId;
                }

                for (int i = 0; i < recentlist.size(); i++) {

                    if (recentlist.get(i).getEntityId() != null && recentlist.get(i).getEntityType() == conObj.optInt("entity_type")
                            && recentlist.get(i).getEntityId().equals(entityID)) {

                        // Match first on the server message id, then on the local id. A null
                        // lookup result does not break, so later rows are still checked. A row
                        // with status 0 is left as it is, but the loop still stops.
                        if (recentlist.get(i).getId() != null && recentlist.get(i).getMessageId() != null &&
                                recentlist.get(i).getMessageId().trim().equals(conObj.optString("message_id"))) {
                            History mHistory = conversationTable.getRecentMessageByIdD(conObj.optLong("local_id"),
                                    false, recentlist.get(i).getEntityId(), loginUserID);
                            if(mHistory != null){
                                if(mHistory.getStatus() != 0) {
                                    recentlist.get(i).setIsSync(mHistory.getIsSync());
                                    recentlist.get(i).setIsDelivered(mHistory.getIsDelivered());
                                    recentlist.get(i).setIsRead(mHistory.getIsRead());
                                    recentlist.get(i).setisOrangeMember(recentlist.get(i).isOrangeMember());
                                    recentlist.set(i, recentlist.get(i));
                                }
                                break;
                            }
                        } else if (recentlist.get(i).getId() != null &&
                                recentlist.get(i).getId().trim().equals(conObj.optString("local_id"))) {
                            History mHistory = conversationTable.getRecentMessageByIdD(conObj.optLong("local_id"),
                                    false, recentlist.get(i).getEntityId(), loginUserID);
                            if(mHistory != null){
                                if(mHistory.getStatus() != 0) {
                                    recentlist.get(i).setIsSync(mHistory.getIsSync());
                                    recentlist.get(i).setIsDelivered(mHistory.getIsDelivered());
                                    recentlist.get(i).setIsRead(mHistory.getIsRead());
                                    recentlist.set(i, recentlist.get(i));
                                }
                                break;
                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void newmsageAddInApp(final long localId, final boolean isPeer, String entityId) {
        try {

            History history = conversationTable.getRecentMessageById(localId,
                    isPeer, loginUserID);

            boolean isFound = false;

            if(history != null){
                if(recentlist != null && recentlist.size() > 0){
                    for (int i = 0; i < recentlist.size(); i++) {
                        if (recentlist != null && recentlist.get(i) != null && recentlist.size() > 0 &&
                                recentlist.get(i).getEntityId() != null && history.getEntityId() != null &&
                                history.getEntityId().equals(recentlist.get(i).getEntityId()) && history.getEntityType() == (recentlist.get(i).getEntityType())){
                                isFound = true;
                                // Moving the updated conversation to index 0 keeps the list
                                // newest-first without a full sort. A row already at index 0 is
                                // replaced in place.
                                if(i == 0){
                                    recentlist.set(0, history);
                                }else {
                                    recentlist.remove(i);
                                    recentlist.add(0, history);
                                }
                                break;
                        }
                    }
                }

                if(HandlerHolder.applicationHandler != null) {
                    JSONObject mObj = new JSONObject();
                    mObj.put("user_id", history.getEntityId());
                    mObj.put("entity_type", history.getEntityType());
                    HandlerHolder.applicationHandler.obtainMessage(7, mObj).sendToTarget();
                }
            }

            // The whole list is reloaded only when no row for this entity exists. isloading stops
            // this while getTheList is already filling the list.
            if(!isFound && !isloading && HandlerHolder.applicationHandler != null) {
                HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Any non-null payload triggers a full reload on a background thread.
     */
    private void updateTheListAfterPermissionUpdate(JSONObject data){
        if(data != null) {
            getTheRecentListMessages();
        }
    }

    public void updateMessage(History history){
        // The caller returns before the list changes. A row is replaced only when entity type,
        // entity id and trimmed local id all match.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    for (int i = 0; i < recentlist.size(); i++) {
                        if (recentlist.get(i) != null && recentlist.get(i).getId() != null &&
                                String.valueOf(recentlist.get(i).getEntityType()) != null &&
                                recentlist.get(i).getEntityType() == (history.getEntityType()) &&
                                recentlist.get(i).getEntityId().equals(history.getEntityId())){
                            if(recentlist.get(i).getId() != null && recentlist.get(i).getId() != null &&
                                    recentlist.get(i).getId().trim().equals(history.getId())) {
                                recentlist.set(i, history);
                                break;
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void removeUser(History history){
        // Runs on its own thread and removes only the first row whose entity type, entity id and
        // trimmed local id match.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    for (int i = 0; i < recentlist.size(); i++) {
                        if (recentlist.get(i) != null && recentlist.get(i).getId() != null &&
                                String.valueOf(recentlist.get(i).getEntityType()) != null &&
                                recentlist.get(i).getEntityType() == (history.getEntityType()) &&
                                recentlist.get(i).getEntityId().equals(history.getEntityId())){
                            if(recentlist.get(i).getId() != null && recentlist.get(i).getId() != null &&
                                    recentlist.get(i).getId().trim().equals(history.getId())) {
                                recentlist.remove(i);
                                break;
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void getTheRecentListMessagesAfterSync(){
        try {
            new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        getTheListAfterSync();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void getTheRecentListMessages(){
        try {
            new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        getTheList();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void getTheListAfterSync(){
        if(recentlist == null){
            recentlist = new ArrayList<>();
        }else {
            recentlist.clear();
            // Clearing before replacing also empties the old list object for anyone still holding
            // that reference.
            recentlist = new ArrayList<>();
        }
        if (permissionTable == null) {
            permissionTable = PermissionTable.getInstance(getApplicationContext());
        }
        // The condition is computed once and then cached in the static field. The literal "null"
        // string counts as unset.
        if(havingCondition == null || havingCondition.trim().isEmpty() || havingCondition.trim().equals("null")) {
            havingCondition = permissionTable.newHavingCondition(loginUserID);
        }
        // A blank or literal "null" login id skips the query, leaving the list empty. The UI
        // handler is still notified.
        if(loginUserID != null && !loginUserID.trim().isEmpty() && !loginUserID.trim().equals("null")) {

            // The list was just recreated, so its size is always 0 and 0 is passed as the first
            // argument.
            recentlist = conversationTable.getRecentList(recentlist.size(), false, 1,
                    loginUserID, havingCondition);
        }
        if (HandlerHolder.newmessageUiHandler != null) {
            HandlerHolder.newmessageUiHandler.obtainMessage(15).sendToTarget();
        }
    }

    public long mLastClickTimeLastSyncs = 0L;
    private void getTheList(){

        try {

            SharedPreferences mPrefs = sharedPreferences;
            if(mPrefs.getBoolean("loginStatus", false)) {
                unitID = usersTable.getTheUnitId(loginUserID);
                showUnitIcon = usersTable.getTheCountOfunitsUser();
            }

            // Skip reloads requested within 1.5 seconds of the previous one
            if (SystemClock.elapsedRealtime() - mLastClickTimeLastSyncs < 1500) {
                return;
            }
            // The timestamp moves only when a reload goes ahead. The unit lookups above still run
            // on throttled calls. With the initial value 0, the first call passes once the device
            // has been up longer than 1500 ms.
            mLastClickTimeLastSyncs = SystemClock.elapsedRealtime();

            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(context);
            }

            if(recentlist == null){
                recentlist = new ArrayList<>();
            }else {
                recentlist.clear();
                recentlist = new ArrayList<>();
            }
            // newmsageAddInApp reads this flag while the list is loading here.
            isloading = true;
            if (permissionTable == null) {
                permissionTable = PermissionTable.getInstance(getApplicationContext());
            }
            if(loginUserID != null && !loginUserID.trim().isEmpty() && !loginUserID.trim().equals("null")) {
                if(havingCondition == null || havingCondition.trim().isEmpty() || havingCondition.trim().equals("null")) {
                    havingCondition = permissionTable.newHavingCondition(loginUserID);
                }

                recentlist = conversationTable.getRecentList(recentlist.size(), false, 1,
                        loginUserID, havingCondition);
            }
            isloading = false;
            if (HandlerHolder.newmessageUiHandler != null) {
                HandlerHolder.newmessageUiHandler.obtainMessage(38).sendToTarget();
            }
            // Contacts load on a further thread using havingCondition as it stands when that
            // thread runs.
            new Thread(new Runnable(){
                @Override
                public void run() {
                    fetchAllContacts(havingCondition);
                }
            }).start();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    boolean isloading = false;

    public static SharedPreferences sharedPreferences;
    public static Socket mSocket;
    public static Context context;

    /**
     * Builds the socket once per process and only reconnects it on later calls. The activity id
     * and event handler are overwritten on every call, so the last caller receives events.
     */
    public Socket getSocket(String username, int activity, Handler mHandlerEvent) {
        // Preferences are loaded before getSocketObj runs, because getSocketObj reads
        // sharedPreferences at once and the field is null until first set.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", android.content.Context.MODE_PRIVATE);
        SOCKET_OPENED_ACTIVITY = activity;
        AppSocket.eventHandler = mHandlerEvent;
        if (mSocket == null) {
            mSocket = getSocketObj();
            if(mSocket != null){
                socketConnection();
                if (!mSocket.connected())
                    mSocket.connect();
            }
        } else if (!mSocket.connected()) {
            mSocket.connect();
        }
        return mSocket;
    }

    public Socket getSocketOn() {
        if (mSocket != null)
            return mSocket;
        return null;
    }

    public boolean isSocketConnected(){
        if(mSocket != null){
            return mSocket.connected();
        }
        return false;
    }

    public Socket getSocketObj() {
        try {

            if (mSocket == null) {

                // Without a stored login flag no socket is built, mSocket stays null and getSocket
                // skips socketConnection.
                if(sharedPreferences.getBoolean("loginStatus", false)) {

                    sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", android.content.Context.MODE_PRIVATE);
                    String token = sharedPreferences.getString("multidency_token", "");
                    sharedPreferences.getString("uuid_number", "");

                    try {
                        IO.Options opts = new IO.Options();
                        opts.reconnection = true;
                        String deviceName = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + Build.VERSION.RELEASE;
                        // Only the websocket transport is offered, so there is no polling
                        // fallback.
                        opts.transports = new String[]{"websocket"};
                        opts.query = "token=" + token + "&device_name=" + deviceName + "&platform=3&is_background=0&at=" + sharedPreferences.getString("access_token", "");
                        String url = Api.SocketPath();
                        mSocket = IO.socket(url, opts);
                        if (!mSocket.connected())
                            mSocket.connect();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return mSocket;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, before classes from secondary dex files
        // are loaded.
        MultiDex.install(this);
    }


}
