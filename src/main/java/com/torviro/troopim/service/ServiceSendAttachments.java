/*
 * Forwards lists of unsent attachment message local ids to an attachment upload service.
 * onStartCommand goes ahead only when it has an intent, the device is connected and the stored
 * login flag is set. It then reads configuration strings from shared preferences and publishes
 * uiHandler through HandlerHolder, so other components can post more ids with message code 0.
 * Finally it passes the intent's ids on. sendTheUnsentAttachmentsMessages starts the upload
 * service with the ids if it is not already in the foreground, and otherwise posts them to that
 * service's handler as message 1.
 */
package com.torviro.troopim.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.database.ConversationTable;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceSendAttachments extends Service {
    String AWS_ACCESS_KEY, AWS_SECRET_KEY, AWS_ANDROID_FILE_PATH, AWS_BUCKET_NAME, AWS_RESIZE_BUCKET_NAME, AWS_END_POINT, AWS_REGION;
    Socket mSocket;
    List<String> attachment_list, attachmanet_list_ids;
    Context context;
    SharedPreferences sharedPreferences;
    JSONArray listArray = new JSONArray();
    ConversationTable conversationTable;
    /**
     * Receives id lists from other components once it is published in HandlerHolder. A message
     * with what 0 must carry a List<String> of local ids in obj, and any other what is ignored.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                List<String> local_ids = (List<String>) msg.obj;
                sendTheUnsentAttachmentsMessages(local_ids);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                if (Helper.getConnectivityStatus(this)) {
                    context = this;
                    sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                    if (sharedPreferences.getBoolean("loginStatus", false)) {
                        AWS_ACCESS_KEY = sharedPreferences.getString("aws_access_key", "");
                        AWS_SECRET_KEY = sharedPreferences.getString("aws_security_key", "");
                        AWS_ANDROID_FILE_PATH = sharedPreferences.getString("aws_androidfile_path", "");
                        AWS_BUCKET_NAME = sharedPreferences.getString("aws_buckt_name", "");
                        AWS_RESIZE_BUCKET_NAME = sharedPreferences.getString("aws_resize_buckt_name", "");
                        AWS_END_POINT = sharedPreferences.getString("aws_end_point", "");
                        AWS_REGION = sharedPreferences.getString("aws_region", "");
                        // Set again on every qualifying start, so the holder points at this
                        // instance's handler. Before the first qualifying start, no handler from
                        // this service is published.
                        HandlerHolder.serviceSendAttachment = uiHandler;
                        if (conversationTable == null) {
                            conversationTable = ConversationTable.getInstance(this);
                        }
                        List<String> local_ids = new ArrayList<>();
                        // The extra is optional. When it is absent or empty, an empty list is
                        // still forwarded, so the upload service is started or notified even with
                        // no ids.
                        if (intent.getStringArrayListExtra("local_ids") != null && intent.getStringArrayListExtra("local_ids").size() > 0) {
                            local_ids.addAll(intent.getStringArrayListExtra("local_ids"));
                        }
                        sendTheUnsentAttachmentsMessages(local_ids);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After the service is killed, START_STICKY lets the system recreate it with a null
        // intent, and the null check above makes that restart do nothing.
        return Service.START_STICKY;
    }

    /**
     * Scans listArray in order for an element whose "id" string equals user_id in decimal, so 42
     * matches {"id":"42"} but not {"id":"042"}. It returns false on a null or empty array.
     */
    public boolean checkTheObjectAlreadyAvailable(int user_id) {
        if (listArray != null && listArray.length() > 0) {
            for (int pos = 0; pos < listArray.length(); pos++) {
                JSONObject jsonObject = listArray.optJSONObject(pos);
                if (jsonObject.optString("id").equals(String.valueOf(user_id))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void sendTheUnsentAttachmentsMessages(List<String> local_ids) {
        try {
            boolean running;
            // From API 26 the Oreo variant is checked and enqueued as work; older releases check
            // and start the plain service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                running = Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundServiceOreo.class);
            } else {
                running = Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundService.class);
            }
            if (!running) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent serviceIntent = new Intent();
                    // The cast needs an ArrayList. onStartCommand builds one, and ids arriving
                    // through uiHandler must be one too, or the ClassCastException is only printed
                    // below.
                    serviceIntent.putStringArrayListExtra("local_ids", (ArrayList<String>) local_ids);
                    AttachmentForgroundServiceOreo.enqueueWork(this, serviceIntent);

                } else {
                    Intent serviceIntent = new Intent(this, AttachmentForgroundService.class);
                    serviceIntent.putStringArrayListExtra("local_ids", (ArrayList<String>) local_ids);
                    startService(serviceIntent);
                }
            } else {
                // If the upload service is running but has not published its handler, the ids are
                // not delivered anywhere.
                if (HandlerHolder.attachmnetUploadService != null) {
                    HandlerHolder.attachmnetUploadService.obtainMessage(1, local_ids).sendToTarget();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; callers reach this service through start intents or the
        // published handler.
        return null;
    }

}
