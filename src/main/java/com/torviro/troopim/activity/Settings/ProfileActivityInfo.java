/*
 * Shows the signed-in user's storage usage and the devices with an active session, and lets the
 * user log all of them out. On creation two worker threads start. One posts the user id and token
 * to the self-profile API and writes the storage counts into the text views. The other emits
 * get_active_devices over the shared socket, and the device list comes back as message 14 on
 * uiHandler. The loading spinner closes once both issocketDone and isnetworkDone are true. Because
 * uiHandler is published through HandlerHolder.activtyHandler, it also handles app-wide events
 * while this screen is open: call and screen-share invites, incoming message payloads,
 * private-chat alarms and replies typed in a notification.
 */
package com.torviro.troopim.activity.Settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.profile.adapter.DeviceListAdaPter;
import com.torviro.troopim.activity.profile.model.DeviceModel;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.dialog.ProgressBarNew;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.model.BurnListModel;
import com.torviro.troopim.receiver.AlarmReceiver;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivityInfo extends AppBaseCompactActivity implements View.OnClickListener {
    /**
     * Opened from the app preference file; it holds the theme, token, uuid, device id and the
     * offline read-id list that this screen reads and writes.
     */
    SharedPreferences sharedPreferences;
    Context context;
    ImageButton actionBack;
    TextView actionLable, tvActivityDetails, tvUsage, tvFiles, tvImageAndVideo, tvMessage, logout_all_device;
    TextView message_data_usages, image_video_data_usages, file_data_usages, messages_count,
            image_video_count, files_count, total_usage;
    RecyclerView device_recyclerView;
    LinearLayoutManager layoutManager;
    DeviceListAdaPter adaPter;
    TextView android_device_name, ios_device_name, browser_flatform_name, deskop_name;
    RelativeLayout android_logout_view, ios_logout_view, browswer_logout_view, desktop_logout_view;
    /**
     * The same list instance is handed to DeviceListAdaPter, so updateActiveDevice refills it in
     * place and only needs notifyDataSetChanged rather than a new adapter.
     */
    List<DeviceModel> deviceModels = new ArrayList<>();
    AppSocket appSocket;
    /**
     * Read from the application object at creation and read again in the private-chat methods;
     * every emit in this class first checks that it is non-null and connected.
     */
    Socket mSocket;
    ProgressDialog progressDialog;
    ProgressBarNew progressBarNew;
    ConversationTable conversationTable;
    LinearLayout showDevice_list;
    /**
     * Completion flags for the two loads started in initView. issocketDone is set by
     * updateActiveDevice on the main thread and isnetworkDone by getTheuserDetails on a worker
     * thread, so they are volatile and each side checks both before closing the spinner.
     */
    volatile boolean issocketDone = false,isnetworkDone=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme value 1 picks the dark style; any other value, including the default 0, picks the
        // light one. setTheme must run before setContentView so the inflated views take the style.
        sharedPreferences = this.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        if (sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }

        setContentView(R.layout.profile_activity_layout);

        // Night mode follows the same stored value, so AppCompat resources agree with the style
        // chosen above.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Publishing uiHandler lets other code post the what codes handled below (3, 7, 14, 17,
        // 1114, 1115, 1116) to this screen while it is open.
        HandlerHolder.activtyHandler = uiHandler;
        // The Application object is cast to AppSocket, which supplies the socket shared across
        // screens.
        appSocket = (AppSocket) getApplication();
        if (appSocket != null)
            mSocket = appSocket.getSocketOn();
        // Records code 6 in AppSocket.SOCKET_OPENED_ACTIVITY. onResume writes it again, so the
        // value is restored each time this screen returns to the foreground.
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
        conversationTable = ConversationTable.getInstance(this);
        // initView must run after setContentView and after mSocket and conversationTable are set,
        // because it looks up views and starts the socket request.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
    }

    private void initView() {
        tvActivityDetails = findViewById(R.id.tvActivityDetails);
        tvUsage = findViewById(R.id.tvUsage);
        tvFiles = findViewById(R.id.tvFiles);
        tvImageAndVideo = findViewById(R.id.tvImageAndVideo);
        tvMessage = findViewById(R.id.tvMessage);
        logout_all_device = findViewById(R.id.logout_all_device);
        // Heading colours are resolved through Theme.getColor against Theme.PRESENT_THEME rather
        // than taken from the style attributes.
        tvActivityDetails.setTextColor(ContextCompat.getColor(this, Theme.getColor(R.color.profile_text_color, Theme.PRESENT_THEME, true)));
        tvUsage.setTextColor(ContextCompat.getColor(this, Theme.getColor(R.color.profile_text_color, Theme.PRESENT_THEME, true)));
        tvMessage.setTextColor(ContextCompat.getColor(this, Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true)));
        tvFiles.setTextColor(ContextCompat.getColor(this, Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true)));
        tvImageAndVideo.setTextColor(ContextCompat.getColor(this, Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true)));
        actionBack = findViewById(R.id.actionBack);
        actionLable = findViewById(R.id.actionLable);
        actionLable.setText(getString(R.string.activity));

        actionBack.setOnClickListener(this);

        message_data_usages = findViewById(R.id.message_data_usages);
        image_video_data_usages = findViewById(R.id.image_video_data_usages);
        file_data_usages = findViewById(R.id.file_data_usages);

        messages_count = findViewById(R.id.messages_count);
        image_video_count = findViewById(R.id.image_video_count);
        files_count = findViewById(R.id.files_count);

        device_recyclerView = findViewById(R.id.device_recyclerView);
        // The device container keeps its layout visibility until a non-empty list arrives in
        // updateActiveDevice.
        showDevice_list = findViewById(R.id.showDevice_list);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        // The adapter is created over the still-empty deviceModels and is filled later by
        // updateActiveDevice.
        adaPter = new DeviceListAdaPter(this, deviceModels);

        total_usage = findViewById(R.id.total_usage);
        device_recyclerView.setLayoutManager(layoutManager);
        device_recyclerView.setAdapter(adaPter);

        logout_all_device.setOnClickListener(this);

        // Usage load: the spinner opens first, then the blocking API call runs off the main
        // thread. With no connectivity only a toast is shown, isnetworkDone stays false and the
        // spinner is never opened.
        if (Helper.getConnectivityStatus(this)) {
            Helper.getInstance().openProgressWithoutText(this);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getTheDataUsesDetails();
                }
            }).start();
        } else {
            showToast(getString(R.string.Check_network_connection));
        }

        // deviceModels is empty on first creation, so the device request always starts from here;
        // getDetials itself decides between emitting and reporting no connection.
        if (deviceModels == null || deviceModels.size() == 0) {
            try {
                new Thread(getDetials).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Wraps the toast in runOnUiThread so worker threads, such as the one running getDetials, can
     * call it.
     */
    public void showToast(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(ProfileActivityInfo.this, message);
            }
        });
    }

    /**
     * Runs on the worker thread started by initView.
     */
    Runnable getDetials = new Runnable() {
        @Override
        public void run() {
            try {
                if (mSocket != null && mSocket.connected()) {
                    socketCallingActiveDeviceInfo();
                } else {
                    showToast(getString(R.string.Check_network_connection));
                    // Sends what 14 with no payload, so the handler passes a null array to
                    // updateActiveDevice. That still sets issocketDone, which lets the spinner
                    // close once usage has loaded.
                    uiHandler.obtainMessage(14).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };



    /**
     * Emits with the user id, stored token and uuid, sending empty strings if either was never
     * stored. No acknowledgement is attached, so the result is only seen when a message 14
     * carrying a JSONArray reaches uiHandler.
     */
    private void socketCallingActiveDeviceInfo() {
        try {
            if (mSocket != null && mSocket.connected()) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("user_id", AppSocket.loginUserID);
                    jsonObject.put("token", sharedPreferences.getString("multidency_token", ""));
                    jsonObject.put("uuid", sharedPreferences.getString("uuid_number", ""));
                    mSocket.emit("get_active_devices", jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A Handler built without a looper binds to the creating thread's looper. Field initialisation
     * runs while the activity is constructed on the main thread, so every case below runs there.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // What 3 reloads the usage figures on a worker thread; offline it does nothing and
                // does not touch the spinner.
                case 3:
                    if (Helper.getConnectivityStatus(ProfileActivityInfo.this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                getTheDataUsesDetails();
                            }
                        }).start();
                    }
                    break;
                // What 7 forwards code 112 to the screen-share viewer if one is registered,
                // otherwise to the video call viewer, so at most one receives it.
                case 7:
                    if (HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(112).sendToTarget();
                    } else if (HandlerHolder.videoCallViewer != null){
                        HandlerHolder.videoCallViewer.obtainMessage(112).sendToTarget();
                    }
                    break;
                // What 14 carries the active device list; a null obj is handled inside
                // updateActiveDevice.
                case 14:
                    JSONArray jsonArray = (JSONArray) msg.obj;
                    updateActiveDevice(jsonArray);
                    break;
                // What 17 carries a JSONObject payload, and a disconnected socket is asked to
                // reconnect first. message_type -1 marks a call signal whose payload picks the
                // kind: 2 video, 4 screen share, 10 audio.
                case 17:
                    try {
                        if (Helper.getConnectivityStatus(ProfileActivityInfo.this)) {
                            try {
                                if (mSocket != null && !mSocket.connected()) {
                                    mSocket.connect();
                                }

                                JSONObject jsonObject = (JSONObject) msg.obj;
                                if (jsonObject.optInt("message_type") == -1) {
                                    if (jsonObject.optInt("message_type") == -1 && jsonObject.optInt("payload") == 2 && !sharedPreferences.getString("uuid_number", "").equals("user_id")) {
                                        // An invite is acted on only when getDifferenceBet between
                                        // its sent time and now is below 25: 24 opens the preview
                                        // and 25 drops it. The Helper flags stop a second preview
                                        // from opening over one already active.
                                        String sendingTime = jsonObject.optString("time");
                                        Helper helper = Helper.getInstance();
                                        String serverTime = helper.getDate(System.currentTimeMillis());
                                        long diff = helper.getDifferenceBet(sendingTime, serverTime);
                                        if (diff < 25) {
                                            if (! Helper.isInVideoPreview && ! Helper.isInCall) {
                                                moveToVideoCallActivity(jsonObject);
                                            }
                                        }
                                    } else if (jsonObject.optInt("message_type") == -1 && jsonObject.optInt("payload") == 4) {
                                        String sendingTime = jsonObject.optString("time");
                                        Helper helper = Helper.getInstance();
                                        String serverTime = helper.getDate(System.currentTimeMillis());
                                        long diff = helper.getDifferenceBet(sendingTime, serverTime);
                                        if (diff < 25) {
                                            if (! Helper.isInScreenPreview && ! Helper.isScreenShare) {
                                                moveToScreensharePreviewActivity(jsonObject);
                                            }
                                        }
                                    } else if (jsonObject.optInt("message_type") == -1 && jsonObject.optInt("payload") == 10) {
                                        String sendingTime = jsonObject.optString("time");
                                        Helper helper = Helper.getInstance();
                                        String serverTime = helper.getDate(System.currentTimeMillis());
                                        long diff = helper.getDifferenceBet(sendingTime, serverTime);
                                        if (diff < 25) {
                                            if (! Helper.isInAudioPreview && ! Helper.isInAudioCall) {
                                                moveToAudioCallActivity(jsonObject);
                                            }
                                        }
                                    }
                                } else {
                                    // Ordinary payloads are written to the local table only while
                                    // the socket still reports not connected. Inside this else
                                    // branch message_type is already not -1, so the second test
                                    // only filters out payload 5.
                                    if (mSocket == null || !mSocket.connected()){
                                        if (jsonObject.optInt("message_type") != -1 && jsonObject.optInt("payload") != 5) {
                                            conversationTable.addOrUpdateMessage(jsonObject, false, true, false, false, false, true, true);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // 1114 ends a private chat, updating the burnout list and rewriting its stored
                // burnout messages. 1115 cancels the chat's scheduled alarm before ending it; both
                // expect an Alarm in obj.
                case 1114:
                    try {
                        Alarm alarm = (Alarm) msg.obj;
                        socketEmitPrivateChatEnd(alarm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1115:
                    try {
                        Alarm alarm = (Alarm) msg.obj;
                        socketEmitCancelPrivateChat(alarm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // What 1116 carries the reply typed into a notification and processes it on the
                // main thread.
                case 1116:
                    JSONObject json = (JSONObject) msg.obj;
                    saveAndSendTheNotificationReplyMessage(json);
                    break;
            }

        }
    };

    /**
     * this method is used to process the reply message from notification for incoming message
     */
    private void saveAndSendTheNotificationReplyMessage(JSONObject data) {
        // A null payload is ignored. The local row is built first, then the reply is sent and the
        // conversation is marked read. Each stage sits in its own try block, so a failure skips
        // only the later steps inside that block.
        if (data != null) {
            try {
                int entityType = data.optInt("entity_type");
                int status = data.optInt("status");
                JSONObject newMessage = new JSONObject();
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                String date = sdf.format(calendar.getTime());
                newMessage.put("message_type", 0);
                newMessage.put("message_id", 0);
                newMessage.put("is_forward", 0);
                newMessage.put("is_forkout", 0);
                newMessage.put("sender_id", AppSocket.loginUserID);
                newMessage.put("receiver_id", data.optString("receiver_id"));
                newMessage.put("attachment", "");
                newMessage.put("is_reply", 0);
                newMessage.put("original_message_id", 0);
                newMessage.put("is_sync", 0);
                newMessage.put("is_read", 0);
                newMessage.put("is_delivered", 0);
                // The status copied from data here is replaced just below: 3 when
                // getTheBurnoutUserAvailable reports the receiver, otherwise 1.
                newMessage.put("status", status);
                newMessage.put("created_at", date);
                newMessage.put("updated_at", date);
                newMessage.put("entity", entityType);
                boolean isBurnoutAvailable = Helper.getInstance().getTheBurnoutUserAvailable(data.optString("receiver_id"), entityType);
                if (isBurnoutAvailable) {
                    newMessage.put("status", 3);
                } else {
                    newMessage.put("status", 1);
                }
                // Entity 1 maps to is_group 0 and entity 2 to is_group 1; any other value leaves
                // is_group unset.
                if (entityType == 1) {
                    newMessage.put("is_group", 0);
                } else if (entityType == 2) {
                    newMessage.put("is_group", 1);
                }
                newMessage.put("message", data.optString("message"));
                // A non-positive row id means the insert did not produce a row, so nothing is sent
                // or posted to the recent list.
                long id = conversationTable.addNewMessageText(newMessage, true, AppSocket.loginUserID);
                if (id <= 0) {
                    return;
                }
                // Posts what 11 with the new row id and val false to the recent-messages handler,
                // if that handler is registered.
                JSONObject recentData = new JSONObject();
                recentData.put("devMsgId", id);
                recentData.put("val", false);
                addMessageInRecent(recentData, 11);
                try {
                    // The reply is sent only when the device is online and the socket is
                    // connected. Otherwise a disconnected socket is asked to reconnect and the row
                    // stays local.
                    if (Helper.getConnectivityStatus(ProfileActivityInfo.this) && mSocket != null && mSocket.connected()) {
                        JSONObject object = new JSONObject();
                        // The id sent to the server joins the row id, the stored device id and the
                        // uuid. Row 42 with device id "D" and uuid "U" gives "42DU".
                        String android_dev_msg_id = id + sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", "");
                        object.put("android_dev_msg_id", android_dev_msg_id);
                        object.put("sender_id", AppSocket.loginUserID);
                        object.put("receiver_id", data.optString("receiver_id"));
                        String message = "";
                        try {
                            // The key is fetched from sender, receiver, entity type and this
                            // message id. Any exception leaves message as "", which the next check
                            // turns into a toast.
                            message = Helper.getInstance().cryptLibEncryptMessage(data.optString("message"), Helper.getInstance().getTheEncryptionSecretKey(ProfileActivityInfo.this, AppSocket.loginUserID, data.optString("receiver_id"), entityType, android_dev_msg_id), entityType, data.optString("receiver_id"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Empty, blank or literal "null" output counts as an encryption failure.
                        // The local row stays saved, and returning here also skips the read step
                        // below.
                        if (message != null && !message.trim().isEmpty() && !message.trim().equals("null")) {
                            object.put("message", message);
                            object.put("message_type", 0);
                            object.put("attachment", "");
                            if (isBurnoutAvailable) {
                                object.put("status", 3);
                            } else {
                                object.put("status", 1);
                            }
                            object.put("platform", Values.PLATFORM_ANDROID);
                            object.put("entity", entityType);
                            // created_at is formatted from the current time and passed through
                            // localTimeToIndiaTime before sending, while the local row kept the
                            // device-clock date.
                            object.put("created_at", Helper.getInstance().localTimeToIndiaTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(System.currentTimeMillis())));
                            mSocket.emit("send_message", object);
                        } else {
                            ProfileActivityInfo.this.showToast(ProfileActivityInfo.this.getString(R.string.Cannot_encrypt_messages_to_this) + " " + (entityType == 1 ? ProfileActivityInfo.this.getString(R.string.user) : ProfileActivityInfo.this.getString(R.string.group)) + ".");
                            return;
                        }
                    } else if (mSocket != null && !mSocket.connected()) {
                        mSocket.connect();
                    }
                    try {
                        // Read step: when online, connected and Helper.socket_conneted is set,
                        // message_read reports the conversation as seen. It uses group_id for
                        // entity 2 and sender_id for entity 1, then local rows are marked seen.
                        if (Helper.getConnectivityStatus(ProfileActivityInfo.this) && mSocket != null && mSocket.connected() && Helper.socket_conneted) {
                            JSONObject object = new JSONObject();
                            object.put("receiver_id", AppSocket.loginUserID);
                            if (entityType == 2){
                                object.put("group_id", data.optString("receiver_id"));
                                object.put("is_group", 1);
                            }else if (entityType == 1){
                                object.put("sender_id", data.optString("receiver_id"));
                                object.put("is_group", 0);
                            }
                            mSocket.emit("message_read", object);
                            conversationTable.updateAllMessagesAsSeenBySelf(data.optString("receiver_id"), entityType, AppSocket.loginUserID, false);
                        } else {
                            // Offline path, skipped when the payload sets lollipop to true. The
                            // unread ids are fetched before updateAllMessagesAsSeenBySelf runs on
                            // the same conversation, and nothing is stored when no ids come back.
                            if (!data.optBoolean("lollipop")) {
                                List<Integer> ids = conversationTable.getUnreadReadMessages(data.optString("receiver_id"), entityType, false, AppSocket.loginUserID);
                                if (ids != null && ids.size() > 0) {
                                    conversationTable.updateAllMessagesAsSeenBySelf(data.optString("receiver_id"), entityType, AppSocket.loginUserID, false);
                                    if (Helper.getConnectivityStatus(ProfileActivityInfo.this) && mSocket != null && mSocket.connected()) {

                                    } else {
                                        // keep the ids of messages read while offline so they can be synced later
                                        JSONArray array = new JSONArray();
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        // A missing, empty or literal "null" stored value is reset
                                        // to "[]". Otherwise the stored list is parsed so new ids
                                        // can be merged into it.
                                        if (sharedPreferences.getString("offline_unread_messages_id_list", "") == null || sharedPreferences.getString("offline_unread_messages_id_list", "").trim().isEmpty() || sharedPreferences.getString("offline_unread_messages_id_list", "").equals("null")) {
                                            editor.putString("offline_unread_messages_id_list", array.toString()).apply();
                                        } else {
                                            String id_list = sharedPreferences.getString("offline_unread_messages_id_list", "");
                                            if (id_list != null && !id_list.trim().isEmpty() && !id_list.trim().equals("null")) {
                                                array = Helper.stringToJsonArray(id_list);
                                            } else {
                                                editor.putString("offline_unread_messages_id_list", array.toString()).apply();
                                            }
                                        }
                                        // The merge keeps each id once by comparing string forms.
                                        // Stored [3,5] with new ids [5,7] gives [3,5,7]. An empty
                                        // store with ids [4,4] gives [4], because after the first
                                        // put the array is no longer empty and the duplicate check
                                        // applies.
                                        for (int i = 0; i < ids.size(); i++) {
                                            if (array != null && array.length() > 0) {
                                                boolean isNewId = true;
                                                for (int j = 0; j < array.length(); j++) {
                                                    if (array.get(j).toString().equals(ids.get(i).toString())) {
                                                        isNewId = false;
                                                        break;
                                                    }
                                                }
                                                if (isNewId) {
                                                    array.put(ids.get(i));
                                                }
                                            } else {
                                                array.put(ids.get(i));
                                            }
                                        }
                                        // The merged list is written back whole, replacing the
                                        // earlier value.
                                        editor.putString("offline_unread_messages_id_list", array.toString()).apply();
                                    }
                                }
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Posts to the recent-messages handler only if one is registered; otherwise the update is
     * dropped.
     */
    private void addMessageInRecent(JSONObject data, int method) {
        if (HandlerHolder.newmessageUiHandler != null) {
            HandlerHolder.newmessageUiHandler.obtainMessage(method, data).sendToTarget();
        }
    }

    /**
     * A blocking request that must run off the main thread, as both callers arrange. The response,
     * possibly null, goes straight to getTheuserDetails.
     */
    private void getTheDataUsesDetails() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", AppSocket.loginUserID);
            jsonObject.put("token", sharedPreferences.getString("multidency_token", ""));
            JSONObject response = ApiHelper.getInstance().requestServer(this, jsonObject, Api.ApiSelfUserProfile());
            getTheuserDetails(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isnetworkDone is set before the views are updated, even when the response is null or
     * unsuccessful, so a failed request still lets the spinner close.
     */
    private void getTheuserDetails(JSONObject object) {
        try {
            isnetworkDone=true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (object != null) {
                            if (object.getBoolean("success")) {
                                // Expected shape: storage holding total plus messages, media and
                                // files objects, each with count and value. A missing object
                                // throws, which leaves the remaining fields unchanged.
                                JSONObject storage = object.getJSONObject("storage");
                                JSONObject message = storage.getJSONObject("messages");
                                total_usage.setText(storage.optString("total"));
                                if (message.optString("count") != null && !message.optString("count").isEmpty()) {
                                    // A count is shown with a trailing slash before its size, so
                                    // count 12 becomes "12 /". An empty string leaves the layout
                                    // text as it is.
                                    messages_count.setText(message.optString("count") + " /");
                                }
                                if (message.optString("value") != null && !message.optString("value").isEmpty()) {
                                    message_data_usages.setText(message.optString("value"));
                                }
                                JSONObject media = storage.getJSONObject("media");
                                if (media.optString("count") != null && !media.optString("count").isEmpty()) {
                                    image_video_count.setText(media.optString("count") + " /");
                                }
                                if (media.optString("value") != null && !media.optString("value").isEmpty()) {
                                    image_video_data_usages.setText(media.optString("value"));
                                }
                                JSONObject file = storage.getJSONObject("files");
                                if (file.optString("count") != null && !file.optString("count").isEmpty()) {
                                    files_count.setText(file.optString("count") + " /");
                                }
                                if (file.optString("value") != null && !file.optString("value").isEmpty()) {
                                    file_data_usages.setText(file.optString("value"));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The spinner closes here only if the device list has also arrived; otherwise
        // updateActiveDevice closes it later.
        if (issocketDone&& isnetworkDone){
            try {
                Helper.getInstance().closeProgressWithoutText(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first forwards code 101 to the first matching full-screen call UI, checked in the
        // order conference, call preview, in-call view, so at most one receives it.
        if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null
                && Helper.getInstance().isMyServiceRunning(CattleCallService.class,this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
        } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
        } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(101).sendToTarget();
        }
        // Closing the spinner here also covers leaving the screen before both loads finish.
        Helper.getInstance().closeProgressWithoutText(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBack:
                onBackPressed();
                break;
            case R.id.logout_all_device:
                // Logout needs connectivity and at least one listed device. A single emit covers
                // all devices; the request carries only the user id and uuid.
                if (Helper.getConnectivityStatus(ProfileActivityInfo.this)) {
                    if (deviceModels != null && deviceModels.size() > 0) {
                        List<String> socketIds = new ArrayList<>();
                        for (int i = 0; i < deviceModels.size(); i++) {
                            socketIds.add(deviceModels.get(i).getSocketId());
                        }
                        if (socketIds.size() > 0) {
                            socketEmittingLogout();
                        }
                    }
                } else {
                    ToastUtil.getInstance().showSnackBar(v, getString(R.string.Check_network_connection));
                }
                break;
        }
    }

    /**
     * Reopens the preference file if the field is null, then emits logout_from_all_devices with no
     * acknowledgement. The device list on screen is not changed here.
     */
    private void socketEmittingLogout() {
        try {
            if (mSocket != null && mSocket.connected()) {
                if (sharedPreferences == null) {
                    sharedPreferences = this.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                }
                JSONObject object = new JSONObject();
                object.put("user_id", AppSocket.loginUserID);
                object.put("uuid", sharedPreferences.getString("uuid_number", ""));
                mSocket.emit("logout_from_all_devices", object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Order: drop the chat from the active burnout list and notify the UI, rewrite its stored
     * burnout messages, then refresh mSocket from the application and emit end_private_chat if
     * connected. The local changes happen even when offline.
     */
    private void socketEmitPrivateChatEnd(Alarm alarm) {
        if (alarm != null) {
            try {
                updateTheBURNlistModel(String.valueOf(alarm.getId()), false, String.valueOf(alarm.getUserID()), 0);
                changeTheBurnoutMessages(alarm);
                mSocket = appSocket.getSocketOn();
                if (mSocket != null && mSocket.connected()) {
                    JSONObject object = new JSONObject();
                    object.put("entity_id", alarm.getId());
                    mSocket.emit("end_private_chat", object, new Ack() {
                        @Override
                        public void call(Object... args) {
                            try {
                                // The acknowledgement is cast to a JSONObject from args[0]; any
                                // other type or an empty args array throws, and the catch absorbs
                                // it.
                                JSONObject obj = (JSONObject) args[0];
                                if (obj != null) {
                                    obj.optBoolean("success");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels the scheduled reminder alarm first, then updates the burnout list and emits the same
     * end_private_chat event. Stored messages are not rewritten on this path.
     */
    private void socketEmitCancelPrivateChat(Alarm alarm) {
        if (alarm != null) {
            try {
                AlarmReceiver.cancelReminderAlarm(this, alarm);
                mSocket = appSocket.getSocketOn();
                updateTheBURNlistModel(String.valueOf(alarm.getId()), false, String.valueOf(alarm.getId()), 0);
                if (mSocket != null && mSocket.connected()) {
                    JSONObject object = new JSONObject();
                    object.put("entity_id", alarm.getId());
                    mSocket.emit("end_private_chat", object, new Ack() {
                        @Override
                        public void call(Object... args) {
                            try {
                                JSONObject obj = (JSONObject) args[0];
                                if (obj != null) {
                                    obj.optBoolean("success");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every active viewer matched below gets code 101, so several can be told at once. Navigation
     * happens only when the socket is connected, after Helper.isScreen is set.
     */
    protected void moveToScreensharePreviewActivity(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                if (Helper.isScreenShare && HandlerHolder.screenShareViewer != null) {
                    HandlerHolder.screenShareViewer.obtainMessage(101).sendToTarget();
                }
                if (Helper.isInCall && HandlerHolder.videoCallViewer != null) {
                    HandlerHolder.videoCallViewer.obtainMessage(101).sendToTarget();
                }
                if (Helper.isConf && HandlerHolder.videoConferenceHandler != null) {
                    HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
                }
                if (Helper.isAudioAlive && HandlerHolder.audioCallViewer != null) {
                    HandlerHolder.audioCallViewer.obtainMessage(101).sendToTarget();
                }
                if (mSocket != null && mSocket.connected()) {
                    JSONObject callData = new JSONObject();
                    callData.put("user_id", AppSocket.loginUserID);
                    callData.put("share_user_id", jsonObject.optString("user_id"));
                    Helper.isScreen = true;
                    Navigation.getInstance().screenSharing(this, callData, false, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * If a video call is already running, the invite is answered with video_call_permission,
     * sending permission 2 and call_type 2, instead of opening a preview.
     */
    protected void moveToVideoCallActivity(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                if (Helper.isScreenShare && HandlerHolder.screenShareViewer != null) {
                    HandlerHolder.screenShareViewer.obtainMessage(101).sendToTarget();
                }
                if (Helper.isInAudioPreview && HandlerHolder.audioCallViewer != null) {
                    HandlerHolder.audioCallViewer.obtainMessage(101).sendToTarget();
                }
                if (Helper.isInCall) {
                    if (mSocket != null && mSocket.connected()) {
                        JSONObject jsonObject1 = new JSONObject();
                        jsonObject1.put("permission", 2);
                        // share_user_id names the other party. With login id "7", an invite whose
                        // user_id is "7" uses its share_user_id, while an invite whose user_id is
                        // "9" uses "9".
                        if (AppSocket.loginUserID.trim().equals(jsonObject.optString("user_id").trim())) {
                            jsonObject1.put("share_user_id", jsonObject.optString("share_user_id"));
                        } else {
                            jsonObject1.put("share_user_id", jsonObject.optString("user_id"));
                        }
                        jsonObject1.put("user_id", AppSocket.loginUserID);
                        jsonObject1.put("call_type", 2);
                        mSocket.emit("video_call_permission", jsonObject1);
                    }
                } else {
                    // Outside a call, a preview opens only when none is showing and the socket is
                    // connected. conf false is passed and Helper.isAlive is set before navigating.
                    if (!Helper.isInVideoPreview) {
                        if (mSocket != null && mSocket.connected()) {
                            JSONObject callData = new JSONObject();
                            callData.put("user_id", AppSocket.loginUserID);
                            callData.put("share_user_id", jsonObject.optString("user_id"));
                            callData.put("conf", false);
                            Helper.isAlive = true;
                            Navigation.getInstance().videoPreviewPage(this, callData, false, 0);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors moveToVideoCallActivity for audio: it sends audio_call_permission with call_type 3
     * during an audio call, otherwise it opens the audio preview page.
     */
    protected void moveToAudioCallActivity(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                if (Helper.isScreenShare && HandlerHolder.screenShareViewer != null) {
                    HandlerHolder.screenShareViewer.obtainMessage(101).sendToTarget();
                }
                if (Helper.isAudioAlive && HandlerHolder.audioCallViewer != null) {
                    HandlerHolder.audioCallViewer.obtainMessage(101).sendToTarget();
                }
                if (Helper.isInAudioCall) {
                    if (mSocket != null && mSocket.connected()) {
                        JSONObject jsonObject1 = new JSONObject();
                        jsonObject1.put("permission", 2);
                        if (AppSocket.loginUserID.trim().equals(jsonObject.optString("user_id").trim())) {
                            jsonObject1.put("share_user_id", jsonObject.optString("share_user_id"));
                        } else {
                            jsonObject1.put("share_user_id", jsonObject.optString("user_id"));
                        }
                        jsonObject1.put("user_id", AppSocket.loginUserID);
                        jsonObject1.put("call_type", 3);
                        mSocket.emit("audio_call_permission", jsonObject1);
                    }
                } else
                {
                    if (! Helper.isInAudioPreview) {
                        if (mSocket != null && mSocket.connected()) {
                            JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("user_id", AppSocket.loginUserID);
                            jsonObject1.put("share_user_id", jsonObject.optString("user_id"));
                            Helper.isAlive = true;
                            Navigation.getInstance().audioPreviewPage(this, jsonObject1, false, 0);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the main thread from uiHandler. The list is cleared first, so a repeated response
     * replaces the old devices instead of appending to them. The container is made visible only
     * for a non-empty array.
     */
    private void updateActiveDevice(JSONArray jsonArray) {
        try {
            issocketDone = true;
            if (deviceModels != null && deviceModels.size() > 0) {
                deviceModels.clear();
            }
            if (jsonArray != null && jsonArray.length() > 0) {
                showDevice_list.setVisibility(View.VISIBLE);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each entry maps name, platform and socket_id; absent fields become "" or 0
                    // through the opt getters.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    DeviceModel deviceModel = new DeviceModel();
                    deviceModel.setPlatFormName(jsonObject.optString("name"));
                    deviceModel.setPlatForm(jsonObject.optInt("platform"));
                    deviceModel.setSocketId(jsonObject.optString("socket_id"));
                    deviceModels.add(deviceModel);
                }
                if (deviceModels != null && deviceModels.size() > 0) {
                    // The adapter already exists from initView, so normally only
                    // notifyDataSetChanged runs; the rebuild covers a null adapter.
                    if (adaPter == null) {
                        adaPter = new DeviceListAdaPter(ProfileActivityInfo.this, deviceModels);
                        device_recyclerView.setAdapter(adaPter);
                    } else {
                        adaPter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (issocketDone&& isnetworkDone){
            try {
                Helper.getInstance().closeProgressWithoutText(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Blank or "null" ids are ignored. Otherwise entityId is looked up in the shared
     * AppSocket.activeBurnOutUsersList: success false removes the match and success true updates
     * its status. The break right after the removal keeps the loop from reading shifted indices.
     * Both callers pass success false and status 0.
     */
    private void updateTheBURNlistModel(String entityId, boolean success, String userID, int status) {
        if (entityId != null && ! entityId.trim().isEmpty() && ! entityId.trim().equals("null")) {
            boolean isAvailable = false;
            if (AppSocket.activeBurnOutUsersList != null && AppSocket.activeBurnOutUsersList.size() > 0) {
                for (int i = 0; i < AppSocket.activeBurnOutUsersList.size(); i++) {
                    if (AppSocket.activeBurnOutUsersList.get(i).getEntityId().equals(entityId)) {
                        isAvailable = true;
                        if (! success) {
                            AppSocket.activeBurnOutUsersList.remove(i);
                        } else {
                            AppSocket.activeBurnOutUsersList.get(i).setStatus(status);
                        }
                        break;
                    }
                }
            }
            if (! isAvailable) {
                BurnListModel burnListModel = new BurnListModel();
                burnListModel.setEntityId(entityId);
                burnListModel.setEntityType(1);
                burnListModel.setStatus(status);
                burnListModel.setUserId(userID);
                burnListModel.setUserActive(success);
            }

            // Posts what 36 with entity_type 1 to the recent-messages handler whether or not the
            // id was found in the list.
            try {
                JSONObject burnObject = new JSONObject();
                burnObject.put("entity_id", entityId);
                burnObject.put("entity_type", 1);
                burnObject.put("active", success);
                burnObject.put("status", status);
                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(36, burnObject).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the stored burnout rows for the alarm's id and entity type as the logged-in user,
     * then posts what 34 with the alarm's user id if the recent-messages handler is registered.
     */
    private void changeTheBurnoutMessages(Alarm alarm) {
        try {
            if (alarm != null) {
                conversationTable.updateTheBurnoutMessages(String.valueOf(alarm.getId()),
                        alarm.getEntityType(), AppSocket.loginUserID);
            }
            if (HandlerHolder.newmessageUiHandler != null) {
                HandlerHolder.newmessageUiHandler.obtainMessage(34, alarm.getUserID()).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
