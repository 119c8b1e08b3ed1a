/*
 * Downloads a batch of messages from the server and stores it through the bulk restore in
 * ConversationTable. onHandleIntent checks the login flag and connectivity, tells the main screen
 * that a restore began, and then runs SyncrThred directly on its own worker thread. The runnable
 * sends a limit of 50 and passes the response to updateUI, which stores the messages and reports
 * the outcome to the main screen handler.
 */
package com.torviro.troopim.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceRestoreMesssages extends IntentService {
    SharedPreferences sharedPreferences;
    ConversationTable conversationTable;

    public ServiceRestoreMesssages() {
        super("ServiceRestoreMesssages");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            boolean loginstatus = sharedPreferences.getBoolean("loginStatus",false);
            // A missing loginStatus reads as false, so no request is made.
            if(loginstatus) {

                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(this);
                }
                if (intent != null && Helper.getConnectivityStatus(this)) {
                    if (HandlerHolder.mainActivityUiHandler != null) {
                        // Message 1 tells the main screen that a restore has started; message 3
                        // that it is stored, message 4 reports failure.
                        HandlerHolder.mainActivityUiHandler.sendEmptyMessage(1);
                    }
                    // run() is called rather than start(), so the request happens on the
                    // IntentService worker thread and this method returns only after it ends.
                    new SyncrThred().run();
                } else {
                    stopSelf();
                }
            }else{
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public class SyncrThred implements Runnable {

        @Override
        public void run() {
            try {
                JSONObject jo = new JSONObject();
                jo.put("limit", 50);
                jo.put("user_id", AppSocket.loginUserID);
                JSONObject resObj = ApiHelper.getInstance().requestServer(getBaseContext(), jo, Api.ApiGetMessages());
                updateUI(resObj);
                stopSelf();
            } catch (Exception e) {
                // Reached when building the request or the request itself throws; updateUI catches
                // its own exceptions and reports them there, so they never arrive here.
                if (HandlerHolder.mainActivityUiHandler != null) {
                    HandlerHolder.mainActivityUiHandler.sendEmptyMessage(4);
                }
                e.printStackTrace();
            }
        }
    }

    public void updateUI(JSONObject response) {
        try {
            if (response != null && response.getBoolean("success")) {
                JSONArray jsonArray = response.getJSONArray("messages");
                // A successful response with no messages stores nothing and sends no message to
                // the main screen.
                if (jsonArray.length() > 0) {
                    if (conversationTable == null) {
                        conversationTable = ConversationTable.getInstance(this);
                    }
                    // Every restored batch goes through the bulk path, with is_matched fixed to
                    // false.
                    conversationTable.restoreOfflineMessages(jsonArray, false, 0, false, true);
                    Handler mainActivityUiHandler = HandlerHolder.mainActivityUiHandler;
                    if (mainActivityUiHandler != null) {
                        mainActivityUiHandler.sendEmptyMessage(3);
                    }
                }
            } else if (HandlerHolder.mainActivityUiHandler != null) {
                HandlerHolder.mainActivityUiHandler.sendEmptyMessage(4);
            }
        } catch (Exception e) {
            if (HandlerHolder.mainActivityUiHandler != null) {
                HandlerHolder.mainActivityUiHandler.sendEmptyMessage(4);
            }
            e.printStackTrace();

        }
    }
}
