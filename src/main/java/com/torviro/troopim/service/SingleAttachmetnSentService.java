/*
 * Hands one pending attachment message, identified by the local_id extra, to the attachment upload
 * service. onStartCommand checks the stored login flag, loads upload settings from preferences,
 * gets the app socket, and then calls sendAttachmentMessage. When the upload service is not
 * running in the foreground, it is started with a one-item local_ids list: as enqueued work on
 * Android O and later, otherwise as a started service. When it is already running, the id list is
 * posted to its handler instead. START_STICKY is returned in every case.
 */
package com.torviro.troopim.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

import java.util.ArrayList;

public class SingleAttachmetnSentService extends Service {
    Socket mSocket;

    SharedPreferences sharedPreferences ;
    String AWS_ACCESS_KEY ,AWS_SECRET_KEY , AWS_ANDROID_FILE_PATH , AWS_BUCKET_NAME,AWS_RESIZE_BUCKET_NAME , AWS_END_POINT, AWS_REGION, AWS_FILE_KEY ;

    ConversationTable conversationTable ;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A missing intent or a missing local_id extra does nothing; a sticky restart can deliver
        // a null intent.
        if(intent != null && intent.getStringExtra("local_id")!=null) {
            final String local_id = intent.getStringExtra("local_id");
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            boolean isLoggedin = sharedPreferences.getBoolean("loginStatus", false);
                if (isLoggedin) {

                    // Missing keys become empty strings.
                    AWS_ACCESS_KEY = sharedPreferences.getString("aws_access_key", "");
                    AWS_SECRET_KEY = sharedPreferences.getString("aws_security_key", "");
                    AWS_ANDROID_FILE_PATH = sharedPreferences.getString("aws_androidfile_path", "");
                    AWS_BUCKET_NAME = sharedPreferences.getString("aws_buckt_name", "");
                    AWS_RESIZE_BUCKET_NAME = sharedPreferences.getString("aws_resize_buckt_name", "");
                    AWS_END_POINT = sharedPreferences.getString("aws_end_point", "");
                    AWS_REGION = sharedPreferences.getString("aws_region", "");


                    if(conversationTable == null){
                        conversationTable = ConversationTable.getInstance(this);
                    }

                    // The cast requires the app's Application object to be an AppSocket.
                    mSocket = ((AppSocket) getApplication()).getSocketOn();

                    sendAttachmentMessage(local_id);

                }
            }
        return START_STICKY;
    }


    private void sendAttachmentMessage(String local_id) {

        try{
            if(conversationTable == null){
                conversationTable = ConversationTable.getInstance(this);
            }
            ArrayList<String> localIdList = new ArrayList<>();
            localIdList.add(local_id);
            // check whether the attachment upload service is already running
            boolean isServiceRunning;
            // The class checked here depends on the SDK version, matching the class started below
            // for that version.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                isServiceRunning = Helper.isServiceRunningInForeground(this.getApplicationContext(), AttachmentForgroundServiceOreo.class);
            } else {
                isServiceRunning = Helper.isServiceRunningInForeground(this.getApplicationContext(), AttachmentForgroundService.class);
            }

            if (!isServiceRunning) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // start the attachment upload service with this local id
                    ArrayList<String> localIds = new ArrayList<>();
                    localIds.add(local_id);
                    Intent myIntent = new Intent();
                    myIntent.putStringArrayListExtra("local_ids", localIds);
                    AttachmentForgroundServiceOreo.enqueueWork(SingleAttachmetnSentService.this, myIntent);
                } else {
                    ArrayList<String> local_ids = new ArrayList<>();
                    local_ids.add(local_id);
                    Intent serviceIntent = new Intent(this, AttachmentForgroundService.class);
                    serviceIntent.putStringArrayListExtra("local_ids", local_ids);
                    startService(serviceIntent);
                }
            }else{
                // If the service is running but its handler is not set, the id is not delivered
                // anywhere.
                if (HandlerHolder.attachmnetUploadService != null) {
                    HandlerHolder.attachmnetUploadService.obtainMessage(1, localIdList).sendToTarget();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return  null;
    }
}
