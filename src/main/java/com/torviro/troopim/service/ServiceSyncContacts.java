/*
 * Syncs contacts, groups and group members from the server into local tables while the user is
 * logged in. Each handled intent, given connectivity, runs SyncThread on a new thread, which picks
 * a day-precision date, requests updated contacts and passes the response to updateUI. updateUI
 * writes users and members, refreshes the unit id, signals a UI handler, removes duplicate groups
 * and stops the service. Unknown groups are fetched in one batched request or one request each,
 * depending on the company count. Successful group paths end in storeSharedPreference, which
 * clears the stored sync time.
 */
package com.torviro.troopim.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.PlanTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.socket.AppSocket;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceSyncContacts extends IntentService {
    Context context;
    ConversationTable conversationTable;
    UsersTable usersTable;
    GroupsTable groupsTable;
    PermissionTable permissionTable;
    PlanTable planTable;
    SharedPreferences sharedPreferences;
    public static long mLastClickTimestate;

    public ServiceSyncContacts() {
        super("ServiceSyncContacts");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, startId, startId);
        // With START_STICKY a restart delivers a null intent, and onHandleIntent then skips the
        // sync because of its intent check.
        return START_STICKY;
    }

    /**
     * Runs on the IntentService worker thread, but the network sync runs on a further thread, so
     * this method returns before the request finishes.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("loginStatus", false)) {
                if (conversationTable == null)
                    conversationTable = ConversationTable.getInstance(this);
                context = getApplicationContext();
                if (usersTable == null)
                    usersTable = UsersTable.getInstance(this);
                if (planTable == null)
                    planTable = PlanTable.getInstance(this);
                try {
                    if (intent != null) {
                        if (Helper.getConnectivityStatus(this)) {
                            new Thread(new SyncThread()).start();
                        }
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class SyncThread implements Runnable {
        @Override
        public void run() {
            try {
                // A stored sync time that is not blank and not the literal "null" comes first. It
                // must be in yyyy-MM-dd HH:mm:ss form, and only its yyyy-MM-dd day part is sent,
                // with the clock part dropped.
                String deletedContactSyncTime = sharedPreferences.getString("sync_contacts_by_time", "");
                if (deletedContactSyncTime != null && !deletedContactSyncTime.trim().isEmpty() && !deletedContactSyncTime.trim().equals("null")) {
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // A value in another form makes parse throw, which is caught at the end of
                    // run, so no request is sent.
                    Date date = sdf.parse(deletedContactSyncTime);
                    final SimpleDateFormat requiredFormat = new SimpleDateFormat("yyyy-MM-dd");
                    deletedContactSyncTime = requiredFormat.format(date);
                } else {
                    // This fallback applies when no sync time is stored, as after every
                    // storeSharedPreference call: the users table's last update time, cut to its
                    // date the same way.
                    deletedContactSyncTime = usersTable.getTheLastupdatedTime();
                    if (deletedContactSyncTime != null && !deletedContactSyncTime.trim().isEmpty() && !deletedContactSyncTime.trim().equals("null")) {
                        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = sdf.parse(deletedContactSyncTime);
                        final SimpleDateFormat requiredFormat = new SimpleDateFormat("yyyy-MM-dd");
                        deletedContactSyncTime = requiredFormat.format(date);
                    } else {
                        // The last fallback is today's date as yyyy-MM-dd, passed through the
                        // Helper date conversion.
                        deletedContactSyncTime = Helper.getInstance().localDateToIndiaDate(new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()));
                    }
                }
                JSONObject requestObject = new JSONObject();
                requestObject.put("user_id", AppSocket.loginUserID);
                requestObject.put("date", deletedContactSyncTime);
                // The request runs synchronously on this thread, and its result goes straight to
                // updateUI, which treats null as nothing to apply.
                updateUI(ApiHelper.getInstance().requestServer(getApplicationContext(), requestObject, Api.ApiGetSocketUpdateContacts()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Applies a contacts response only when its "success" flag is true. Whatever the response,
     * stopSelf is still reached unless an exception or error is thrown first.
     */
    public void updateUI(final JSONObject response) {
        try {
            try {
                if (usersTable == null && getApplicationContext() != null)
                    usersTable = UsersTable.getInstance(getApplicationContext());
                if (response != null && response.getBoolean("success")) {
                    final JSONObject dataObject = response.optJSONObject("data");
                    if (usersTable != null)
                        usersTable = UsersTable.getInstance(this);
                    if (dataObject != null) {
                        final JSONArray array = dataObject.optJSONArray("users");
                        final JSONArray groupArray = dataObject.optJSONArray("groups");
                        final JSONArray array2 = dataObject.optJSONArray("group_members");
                        // Users are written before the unit id lookup, so the login user's
                        // refreshed row is the one read.
                        if (array != null && array.length() > 0)
                            usersTable.checkAndUpdateTheUsers(array);
                        try {
                            if (usersTable == null)
                                usersTable = UsersTable.getInstance(getApplicationContext());
                            AppSocket.unitID = usersTable.getTheUnitId(AppSocket.loginUserID);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Group handling may make further network calls, so it runs on its own
                        // thread. With no groups, the payload is saved right away.
                        if (groupArray != null && groupArray.length() > 0) {
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    checkAndGetTheNewGroupData(groupArray, dataObject);
                                }
                            });
                            thread.start();
                        } else {
                            storeSharedPreference(dataObject);
                        }
                        if (array2 != null && array2.length() > 0) {
                            // Group members from this response are written on the current thread,
                            // independent of the group thread above.
                            usersTable.chcekAndUpdateTheGroupMembers(array2);
                        }
                    }
                    // The main activity gets message 8 when it has a published handler; otherwise
                    // the application handler gets message 1. Nothing is sent if both are null.
                    if (HandlerHolder.mainActivityUiHandler != null) {
                        HandlerHolder.mainActivityUiHandler.obtainMessage(8).sendToTarget();
                    } else if (HandlerHolder.applicationHandler != null) {
                        HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
                    }
                    // Runs on this thread without waiting for the group thread started above.
                    removeDuplicateGroups();
                }
                // Reached for both failed and successful responses.
                stopSelf();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeDuplicateGroups() {
        if (conversationTable == null)
            conversationTable = ConversationTable.getInstance(AppSocket.context);
        conversationTable.removeDuplicateGroups();
    }


    /**
     * Fetches only groups that are missing locally, choosing the request style by company count.
     * With one company, the ids go in one request. With more than one, each missing group becomes
     * its own {group_id, user_id} request. With zero or a negative count, nothing is fetched.
     */
    private void checkAndGetTheNewGroupData(JSONArray groupArray, JSONObject dataObject) {
        try {
            if (groupArray != null && groupArray.length() > 0) {
                if (conversationTable == null)
                    conversationTable = ConversationTable.getInstance(AppSocket.context);
                boolean checkStatus = false;
                StringBuilder group_ids = new StringBuilder();
                int companiesCount = Helper.getInstance().companiesCount(this);
                if (companiesCount == 1) {
                    for (int i = 0; i < groupArray.length(); i++) {
                        if (!conversationTable.isgroupExits(groupArray.getJSONObject(i).optInt("group_id"))) {
                            // Builds a comma list with a trailing comma, so groups 7 and 9 give
                            // "7,9,", which the substring call below trims to "7,9".
                            group_ids.append(groupArray.getJSONObject(i).optInt("group_id")).append(",");
                        }
                    }
                    if (group_ids.toString().length() > 0) {
                        callApiForNewGroupData(group_ids.toString().substring(0, group_ids.toString().length() - 1), dataObject, groupArray);
                    } else {
                        checkStatus = true;
                    }
                } else if (companiesCount > 1) {
                    JSONArray ids = new JSONArray();
                    for (int i = 0; i < groupArray.length(); i++) {
                        if (!conversationTable.isgroupExits(groupArray.getJSONObject(i).optInt("group_id"))) {
                            JSONObject object = new JSONObject();
                            object.put("group_id", groupArray.optJSONObject(i).optString("group_id"));
                            object.put("user_id", AppSocket.loginUserID);
                            ids.put(object);
                        }
                    }
                    if (ids != null && ids.length() > 0) {
                        callGroupApi(ids, dataObject, groupArray);
                    } else {
                        checkStatus = true;
                    }
                } else {
                    checkStatus = true;
                }
                // Reached when every listed group already exists or the count is below 1. The
                // groups are updated and the payload saved without any request.
                if (checkStatus) {
                    usersTable.checkAndUpdateTheGroups(groupArray);
                    storeSharedPreference(dataObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the whole data object as contacts_data and blanks sync_contacts_by_time, so the next
     * SyncThread falls back to the users table's update time. apply writes in the background.
     */
    public void storeSharedPreference(JSONObject dataObject) {
        try {
            if (sharedPreferences == null)
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("contacts_data", dataObject.toString());
            editor.putString("sync_contacts_by_time", "");
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one request per id object, one after another on the calling thread, and processes each
     * response before the next request.
     */
    private void callGroupApi(JSONArray ids, JSONObject dataObject, JSONArray groupArray) {
        try {
            if (ids != null && ids.length() > 0) {
                for (int pos = 0; pos < ids.length(); pos++) {
                    final JSONObject blockedobject = ApiHelper.getInstance().requestServer(context, ids.optJSONObject(pos), Api.ApiGetGroupData());
                    getTheGroupData(blockedobject, dataObject, groupArray);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success, the group and its members are written on a new thread while
     * checkAndUpdateTheGroups runs here. That means it runs once per successful response, each
     * time with the full groupArray. A failed or null response skips both.
     */
    private void getTheGroupData(final JSONObject groupapiResponce, final JSONObject dataObject, JSONArray groupArray) {
        try {
            if (groupapiResponce != null && groupapiResponce.getBoolean("success")) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateGroupData(groupapiResponce, dataObject);
                    }
                });
                thread.start();
                usersTable.checkAndUpdateTheGroups(groupArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A group that is new gets its members only when the insert returns a non-negative value. An
     * existing group is rewritten and its members always refreshed. The payload is then saved once
     * per handled response.
     */
    private void updateGroupData(final JSONObject groupapiResponce, JSONObject dataObject) {
        if (groupapiResponce != null) {
            try {
                if (conversationTable == null)
                    conversationTable = ConversationTable.getInstance(AppSocket.context);
                JSONObject group_data = groupapiResponce.optJSONObject("group_data");
                // A response without group_data makes optJSONObject return null, and the resulting
                // exception is caught below, so nothing is saved.
                if (!conversationTable.isgroupExits(group_data.optInt("group_id"))) {
                    if (conversationTable.createAddNewGroup(group_data, true) > -1) {
                        JSONArray members = group_data.getJSONArray("members");
                        conversationTable.addOrupdateGroupMembers(members, group_data);
                    }
                } else {
                    conversationTable.createAddNewGroup(group_data, false);
                    JSONArray members = group_data.getJSONArray("members");
                    conversationTable.addOrupdateGroupMembers(members, group_data);
                }
                storeSharedPreference(dataObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * group_id here is the comma list built in checkAndGetTheNewGroupData, so every missing group
     * is fetched in one call.
     */
    private void callApiForNewGroupData(String group_id, JSONObject dataObject, JSONArray groupArray) {
        try {
            JSONObject object = new JSONObject();
            object.put("group_id", group_id);
            object.put("user_id", AppSocket.loginUserID);
            JSONObject servicedata = ApiHelper.getInstance().requestServer(this, object, Api.ApiGetMultipleGroupData());
            getTheNewMultipleGroupData(servicedata, dataObject, groupArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getTheNewMultipleGroupData(JSONObject servicedata, JSONObject dataObject, JSONArray groupArray) {
        try {
            if (servicedata != null) {
                if (servicedata != null && servicedata.optBoolean("success")) {
                    JSONArray dataArray = servicedata.getJSONArray("data");
                    if (dataArray != null && dataArray.length() > 0) {
                        // Users are added from the response before members are linked to their
                        // groups.
                        usersTable.addUsers(dataArray);
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject object = dataArray.optJSONObject(i);
                            JSONArray groupmembersarray = object.optJSONArray("group_members");
                            if (groupmembersarray != null && groupmembersarray.length() > 0) {
                                // addOrupdateGroupMembers gets a minimal object carrying only the
                                // group id.
                                JSONObject object1 = new JSONObject();
                                object1.put("group_id", object.optString("group_id"));
                                conversationTable.addOrupdateGroupMembers(groupmembersarray, object1);
                            }
                        }
                    }
                    // Groups and payload are stored only on success. On failure the stored sync
                    // time stays as it was, so the next sync asks again from the same date.
                    usersTable.checkAndUpdateTheGroups(groupArray);
                    storeSharedPreference(dataObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void checkAndRemoveTheCompanyWorkspaceIdData() {
        try {
            if (sharedPreferences == null)
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            // Defaults to an empty string when no workspace ids are stored.
            String workspace_ids = sharedPreferences.getString("workspace_ids", "");
            removeTheDataWithWorkspaceIds(workspace_ids);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the removal methods on the message, user, group, group member and plan tables in that
     * order. An exception in one skips all later removals.
     */
    public void removeTheDataWithWorkspaceIds(String workspaceIds) {
        try {
            if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(this);
            if (usersTable == null)
                usersTable = UsersTable.getInstance(this);
            if (groupsTable == null)
                groupsTable = GroupsTable.getInstance(this);
            if (planTable == null)
                planTable = PlanTable.getInstance(this);
            conversationTable.removeTheMessagesTableDatas();
            usersTable.removeTheWorkspaceIdUserss();
            groupsTable.removeTheGroupDataWorkspaceIds();
            groupsTable.removeTheGroupMembersDataWorkspaceIds();
            planTable.removeThePlanDataworkspaceIds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same removal order as removeTheDataWithWorkspaceIds, but without the plan table.
     */
    public void removeAllTheDataRelatedWorkspaceid(String workspaceIds) {
        try {
            if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(this);
            if (usersTable == null)
                usersTable = UsersTable.getInstance(this);
            if (groupsTable == null)
                groupsTable = GroupsTable.getInstance(this);
            conversationTable.removeTheMessagesTableData();
            usersTable.removeTheWorkspaceIdUsers();
            groupsTable.removeTheGroupDataWorkspaceId();
            groupsTable.removeTheGroupMembersDataWorkspaceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkIfLoginEmployeeisExits() {
        boolean loginEmployeeStatus = false;
        try {
            if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(this);
            if (sharedPreferences == null)
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            // Returns false when the lookup throws.
            loginEmployeeStatus = conversationTable.getUserActive(AppSocket.loginUserID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginEmployeeStatus;
    }

    public void getTheDuplicateUserIds() {
        try {
            if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(this);
            // Each row carries a user_id and an id_count. Both go to removeDuplicateUserIds, one
            // call per row in list order.
            List<JSONObject> duplicateIdList = conversationTable.getDuplicateUserIds();
            if (duplicateIdList != null && duplicateIdList.size() > 0) {
                JSONArray array = new JSONArray(duplicateIdList);
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        conversationTable.removeDuplicateUserIds(object.optString("user_id"), object.optInt("id_count"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
