/*
 * Pulls contact, group and group-member changes from the server as background work and writes them
 * into the local tables. onHandleWork checks the stored login flag and connectivity, then runs
 * SyncThread on the work thread; it picks a yyyy-MM-dd day and posts it with the login user id.
 * updateUI applies the reply in order: users, then the login user's unit id, then groups, then
 * group members. Groups missing from the conversation table are fetched first. The contacts_data
 * and sync_contacts_by_time preference entries are written only after the group step has applied
 * its data. A UI handler is then notified and duplicate groups are removed.
 */
package com.torviro.troopim.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.PlanTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.database.WorkspaceTable;
import com.torviro.troopim.socket.AppSocket;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceSyncContactsOreo extends JobIntentService {

    /**
     * Read by SyncThread without a null check, so SyncThread relies on onHandleWork having set it
     * first; the other methods fetch it again if it is null.
     */
    SharedPreferences sharedPreferences ;

    SharedPreferences sp;

    /**
     * Each method fetches the table handles it needs with getInstance when they are null, so any
     * handle may still be null until such a method has run.
     */
    UsersTable usersTable ;
    ConversationTable conversationTable ;
    GroupsTable groupsTable;
    WorkspaceTable workspaceTable;
    PlanTable planTable;

    PermissionTable permissionTable ;

    /**
     * Helper method to enqueue work for this service.
     *
     * @param context the context
     * @param intent  the intent
     */
    public static void enqueueWork(Context context, Intent intent) {
        // Every call passes the same JOB_ID, as JobIntentService expects for all work enqueued to
        // one service class.
        JobIntentService.enqueueWork(context, ServiceSyncContactsOreo.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try{

            // The same preferences file is used by storeSharedPreference and by the attachment
            // service, so the login flag and sync time are shared with them.
            sharedPreferences =  getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            // When the flag is false or missing, nothing is fetched and the job just ends.
            boolean isLogedIn = sharedPreferences.getBoolean("loginStatus",false);
            if(isLogedIn){

                // These handles must be set before SyncThread runs, because it calls
                // usersTable.getTheLastupdatedTime and updateUI writes through usersTable.
                if(conversationTable == null){
                    conversationTable = ConversationTable.getInstance(this);
                }
                if(usersTable == null){
                    usersTable = UsersTable.getInstance(this);
                }
                if(planTable == null){
                    planTable = PlanTable.getInstance(this);
                }



                try{
                    if(intent != null) {
                        // When offline, no request is made and the stored sync time is left as it
                        // is, so the next run starts from the same day.
                        boolean connectionAvailable = Helper.getConnectivityStatus(this);
                        if (connectionAvailable) {
                            // The request runs on this work thread, so onHandleWork returns after
                            // the sync finishes.
                            new SyncThread().run();
                        }
                    }
                }catch (OutOfMemoryError e){
                    e.printStackTrace();
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    public class SyncThread implements Runnable{

        @Override
        public void run() {
            try{

                // Sync from the stored sync time, else from the users' last update time, else from today
                String syncDate = sharedPreferences.getString("sync_contacts_by_time","");
                // An empty, blank or literal "null" value counts as no stored time. A stored value
                // is parsed as "yyyy-MM-dd HH:mm:ss" and cut to its day part. A value in any other
                // format makes parse throw; that is caught below and no request is sent.
                if((syncDate == null || syncDate.trim().isEmpty() || syncDate.trim().equals("null"))){
                    String theLastupdatedTime = usersTable.getTheLastupdatedTime();
                    // The users table's last update time follows the same parse-and-cut rule. Only
                    // when it is also missing does the sync start from today.
                    if(theLastupdatedTime!= null && !theLastupdatedTime.trim().isEmpty() && !theLastupdatedTime.trim().equals("null")){
                        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = sdfSource.parse(theLastupdatedTime);
                        SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
                        syncDate = sdfDestination.format(date);

                    }else{
                        SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
                        syncDate = sdfDestination.format(System.currentTimeMillis());
                        syncDate = Helper.getInstance().localDateToIndiaDate(syncDate);
                    }
                }
                else{
                    SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = sdfSource.parse(syncDate);
                    SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
                    syncDate = sdfDestination.format(date);
                }
                // The request body has two keys: the socket's login user id and the chosen day
                // string.
                final JSONObject request = new JSONObject();
                request.put("user_id",AppSocket.loginUserID);
                request.put("date", syncDate);
                // The reply goes straight to updateUI on this same thread.
                JSONObject response = ApiHelper.getInstance().requestServer(getApplicationContext(), request, Api.ApiGetSocketUpdateContacts());
                updateUI(response);

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    public static final int JOB_ID = 466507;

    public ServiceSyncContactsOreo() {
    }

    public static long mLastClickTimestate = 0;

    /**
     * Applies the sync reply. A missing "success" key throws and is caught. The job ends when
     * onHandleWork returns, whether or not the reply succeeded.
     */
    public void updateUI(final JSONObject response) {
        try{
            // updateUI is public, so it makes sure it has a handle even when it is called without
            // onHandleWork having set one.
            if(usersTable == null){
                if(getApplicationContext() != null)
                    usersTable = UsersTable.getInstance(getApplicationContext());
            }

            if (response != null && response.getBoolean("success")) {
                final JSONObject dataObject = response.optJSONObject("data");
                if (usersTable != null) {
                    usersTable = UsersTable.getInstance(this);
                }
                if (dataObject != null) {
                    final JSONArray users = dataObject.optJSONArray("users");
                    final JSONArray groupArray = dataObject.optJSONArray("groups");
                    final JSONArray groupMembers = dataObject.optJSONArray("group_members");
                    // A missing or empty users array skips the user write but not the group steps.
                    if(users!= null && users.length() > 0){
                        usersTable.checkAndUpdateTheUsers(users);
                    }

                    // Storing the corresponding unit id for the shared variable
                    try{
                        if(usersTable == null){
                            usersTable = UsersTable.getInstance(getApplicationContext());
                        }
                        // The unit id is read after the users are written, so a changed record for
                        // the login user is already stored. A failure here is caught on its own
                        // and does not stop the group steps.
                        AppSocket.unitID = usersTable.getTheUnitId(AppSocket.loginUserID);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // When groups are present, the prefs are written only after the group handling
                    // finishes. Otherwise they are written right away.
                    if(groupArray != null && groupArray.length() > 0) {
                        checkAndGetTheNewGroupData(groupArray, dataObject);
                    }else{
                        storeSharedPreference(dataObject);
                    }
                    // Group members are written after the group step. Every fetch in that step
                    // runs on this thread, so the groups are in place by now.
                    if(groupMembers!=null && groupMembers.length()>0){
                        usersTable.chcekAndUpdateTheGroupMembers(groupMembers);
                    }
                }
                // Only one handler is told: the main activity handler when it is set, otherwise
                // the application handler. When neither is set, no message is sent.
                if (HandlerHolder.mainActivityUiHandler != null) {
                    HandlerHolder.mainActivityUiHandler.obtainMessage(8).sendToTarget();
                } else if (HandlerHolder.applicationHandler != null) {
                    HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
                }
                // Runs on every successful reply, even one without a data object.
                removeDuplicateGroups();
            }

        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void removeDuplicateGroups() {
        if(conversationTable == null){
            conversationTable = ConversationTable.getInstance(AppSocket.context);
        }
        conversationTable.removeDuplicateGroups();

    }

    /**
     * The company count decides how missing groups are fetched. With one company, the ids of
     * groups not yet in the conversation table are joined and sent in one request. With more than
     * one, there is one request per missing group. With any other count, nothing is fetched. For
     * example, with groups 5, 7 and 9 where only 7 exists, the single-company path builds "5,9,"
     * and trims it to "5,9".
     */
    private void checkAndGetTheNewGroupData(JSONArray groupArray,JSONObject dataObject) {
      try{
          if(groupArray != null && groupArray.length()>0){
              if(conversationTable == null){
                  conversationTable = ConversationTable.getInstance(AppSocket.context);
              }
              boolean updateLocal = true;
              StringBuilder groupIds = new StringBuilder();
              int companiesCount = Helper.getInstance().companiesCount(this);
              if(companiesCount == 1) {
                  for (int i = 0; i < groupArray.length(); i++) {
                     boolean exists = conversationTable.isgroupExits(groupArray.getJSONObject(i).optInt("group_id"));
                      if(!exists){
                         groupIds.append(groupArray.getJSONObject(i).optInt("group_id")).append(",");
                      }
                  }
                  if(groupIds.toString().length()>0){
                      updateLocal = false;
                      // Drops the trailing comma left by the append loop.
                      groupIds = new StringBuilder(groupIds.toString().substring(0, groupIds.toString().length() - 1));
                      callApiForNewGroupData(groupIds.toString(),dataObject,groupArray);
                  }
              }else if(companiesCount > 1){
                  JSONArray groupArray1 = new JSONArray();
                  for(int i = 0 ; i<groupArray.length();i++){
                      boolean exists = conversationTable.isgroupExits(groupArray.getJSONObject(i).optInt("group_id"));
                      if(!exists) {
                          JSONObject object = new JSONObject();
                          // Each per-group request object carries the group id as a string plus
                          // the login user id.
                          object.put("group_id", groupArray.optJSONObject(i).optString("group_id"));
                          object.put("user_id", AppSocket.loginUserID);
                          groupArray1.put(object);
                      }
                  }
                  if(groupArray1.length()>0){
                      updateLocal = false;
                      callGroupApi(groupArray1,dataObject,groupArray);
                  }
              }
              // updateLocal stays true when no group is missing or the company count is below one.
              // The groups and preferences are then written here, because no fetch callback will
              // write them.
              if(updateLocal){
                  //update local
                  usersTable.checkAndUpdateTheGroups(groupArray);
                  storeSharedPreference(dataObject);
              }
          }
      }catch (Exception e){
          e.printStackTrace();
      }

    }

    /**
     * Saves the whole data object as contacts_data and clears sync_contacts_by_time. The next
     * SyncThread run therefore falls back to the users table's last update time. apply writes the
     * change in the background.
     */
    public void storeSharedPreference(JSONObject dataObject){
        try{
            if(sharedPreferences == null){
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP",Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor sharedPreferences_Editor = sharedPreferences.edit();
            sharedPreferences_Editor.putString("contacts_data",dataObject.toString());
            sharedPreferences_Editor.putString("sync_contacts_by_time","");
            sharedPreferences_Editor.apply();

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Requests run one at a time, and each reply is applied before the next request starts. Any
     * exception ends the loop, so the remaining groups are not fetched in this run.
     */
    private void callGroupApi(JSONArray groupArray1,JSONObject dataObject,JSONArray groupArray) {
      try{
          if(groupArray1 != null && groupArray1.length()>0){
            for(int i = 0 ; i<groupArray1.length();i++){
                JSONObject groupapiReq = groupArray1.optJSONObject(i);
                JSONObject groupapiResponce = ApiHelper.getInstance().requestServer(AppSocket.context,groupapiReq,Api.ApiGetGroupData());
                getTheGroupData(groupapiResponce,dataObject,groupArray);
            }

          }
      }catch (Exception e){
          e.printStackTrace();
      }

    }

    /**
     * checkAndUpdateTheGroups runs with the full array once for every successful reply, after the
     * group rows are written.
     */
    private void getTheGroupData(JSONObject groupapiResponce,JSONObject dataObject,JSONArray groupArray) {
      try{
          // getBoolean throws when "success" is missing; that is caught here, and nothing is
          // written for that group.
          if(groupapiResponce != null && groupapiResponce.getBoolean("success")){
              updateGroupData(groupapiResponce,dataObject);
              usersTable.checkAndUpdateTheGroups(groupArray);
          }
      }catch (Exception e){
          e.printStackTrace();
      }

    }

    /**
     * A reply without group_data throws at the group_id lookup. That is caught, so nothing is
     * written and the preferences are not stored for that reply.
     */
    private void updateGroupData(JSONObject groupapiResponce,JSONObject dataObject) {
      if(groupapiResponce != null){
          try{
              if(conversationTable == null){
                  conversationTable = ConversationTable.getInstance(AppSocket.context);
              }
              JSONObject groupData = groupapiResponce.optJSONObject("group_data");
             boolean isgroupExits = conversationTable.isgroupExits(groupData.optInt("group_id"));
              // A new group gets its member rows only when createAddNewGroup returns a value above
              // -1. An existing group is rewritten with the false flag, and its members are always
              // written.
              if(!isgroupExits){
                  long res = conversationTable.createAddNewGroup(groupData,true);
                  if(res > -1){
                      JSONArray groupArray = groupData.getJSONArray("members");
                      conversationTable.addOrupdateGroupMembers(groupArray,groupData);
                  }
              }else{
                  conversationTable.createAddNewGroup(groupData,false);
                  JSONArray groupArray = groupData.getJSONArray("members");
                  conversationTable.addOrupdateGroupMembers(groupArray,groupData);
              }

              // Stored after every successful group reply, so with several missing groups the same
              // data object is saved once per group.
              storeSharedPreference(dataObject);
          }catch (Exception e){
              e.printStackTrace();
          }

      }
    }

    private void callApiForNewGroupData(String groupIds,JSONObject dataObject,JSONArray groupArray) {
      try{
          JSONObject request = new JSONObject();
          // group_id holds the comma-joined id list built by checkAndGetTheNewGroupData.
          request.put("group_id",groupIds);
          request.put("user_id",AppSocket.loginUserID);
          JSONObject response = ApiHelper.getInstance().requestServer(this,request,Api.ApiGetMultipleGroupData());
          getTheNewMultipleGroupData(response,dataObject,groupArray);
      }catch (Exception e){
          e.printStackTrace();
      }
    }

    private void getTheNewMultipleGroupData(JSONObject response,JSONObject dataObject,JSONArray groupArray) {
      try{
          // optBoolean treats a missing "success" key as false instead of throwing, unlike the
          // other replies here.
          if(response != null && response.optBoolean("success")){
             // getJSONArray throws when "data" is missing. That is caught below, so neither the
             // groups nor the preferences are written.
             final JSONArray groupArray1 = response.getJSONArray("data");
                if(groupArray1 != null && groupArray1.length()>0){
                    // The whole data array goes to usersTable.addUsers first. Then, for each entry
                    // with a non-empty group_members list, those members are written, keyed by a
                    // small object that holds only the group id.
                    usersTable.addUsers(groupArray1);
                    for(int i = 0 ; i<groupArray1.length();i++){
                        JSONObject groupData = groupArray1.optJSONObject(i);
                        JSONArray jsonArray = groupData.optJSONArray("group_members");
                        if(jsonArray != null && jsonArray.length()>0){
                            JSONObject request = new JSONObject();
                            request.put("group_id",groupData.optString("group_id"));
                            // Uses conversationTable without a null check;
                            // checkAndGetTheNewGroupData sets it before this path can run.
                            conversationTable.addOrupdateGroupMembers(jsonArray,request);
                        }
                    }

                }
                // The full group array from the sync reply is written even when the fetched data
                // array is empty.
                usersTable.checkAndUpdateTheGroups(groupArray);
                storeSharedPreference(dataObject);


          }
      }catch (Exception e){
          e.printStackTrace();
      }

    }

    private void checkAndRemoveTheCompanyWorkspaceIdData() {

        try{
            if(sharedPreferences == null){
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP",Context.MODE_PRIVATE);
            }
            // A missing workspace_ids key yields an empty string.
            String workspaceIds = sharedPreferences.getString("workspace_ids","");
            removeTheDataWithWorkspaceIds(workspaceIds);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void removeTheDataWithWorkspaceIds(String workspaceids) {
        try{
            if(conversationTable == null){
                conversationTable = ConversationTable.getInstance(this);
            }
            if(usersTable == null){
                usersTable = UsersTable.getInstance(this);
            }

            if(groupsTable == null){
                groupsTable = GroupsTable.getInstance(this);
            }
            if(planTable == null){
                planTable = PlanTable.getInstance(this);
            }
            // Five removals run in a fixed order: messages, users, group data, group members, then
            // plan data. An exception in one skips the rest.
            conversationTable.removeTheMessagesTableDatas();
            usersTable.removeTheWorkspaceIdUserss();
            groupsTable.removeTheGroupDataWorkspaceIds();
            groupsTable.removeTheGroupMembersDataWorkspaceIds();
            planTable.removeThePlanDataworkspaceIds();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void removeAllTheDataRelatedWorkspaceid(String workspaceIds) {
        try{

            if(conversationTable == null){
                conversationTable = ConversationTable.getInstance(this);
            }
            if(usersTable == null){
                usersTable = UsersTable.getInstance(this);
            }

            if(groupsTable == null){
                groupsTable = GroupsTable.getInstance(this);
            }
            // Like removeTheDataWithWorkspaceIds but without the plan table, and it calls the
            // singular-named removal methods.
            conversationTable.removeTheMessagesTableData();
            usersTable.removeTheWorkspaceIdUsers();
            groupsTable.removeTheGroupDataWorkspaceId();
            groupsTable.removeTheGroupMembersDataWorkspaceId();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private boolean checkIfLoginEmployeeisExits() {
        boolean isEmpoyeeExists = false;
        try{
            if(conversationTable == null){
                conversationTable = ConversationTable.getInstance(this);
            }
            if(sharedPreferences == null){
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP",Context.MODE_PRIVATE);
            }
            // Returns false when the lookup throws as well as when it reports no active user.
            isEmpoyeeExists = conversationTable.getUserActive(AppSocket.loginUserID);
        }catch (Exception e){
            e.printStackTrace();
        }

        return  isEmpoyeeExists;
    }

    public void getTheDuplicateUserIds(){
        try{
            if(conversationTable == null){
                conversationTable = ConversationTable.getInstance(this);
            }
           List<JSONObject> duplicateIds =  conversationTable.getDuplicateUserIds();
           if(duplicateIds!= null && duplicateIds.size() > 0){
               // The row list is wrapped in a JSONArray so its entries can be read by index. Each
               // row's user_id and id_count are passed to removeDuplicateUserIds.
               JSONArray duplicateIdsArray = new JSONArray(duplicateIds);
               if(duplicateIdsArray.length() > 0 ){
                   for(int i = 0 ; i<duplicateIdsArray.length();i++){
                       JSONObject jsonObject = duplicateIdsArray.getJSONObject(i);
                       String employeeId = jsonObject.optString("user_id");
                       int id = jsonObject.optInt("id_count");
                       conversationTable.removeDuplicateUserIds(employeeId,id);
                   }
               }
           }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
