/*
 * Drives the activity tab of the user profile screen, showing the user's storage usage and the
 * list of active devices, with a button to log out of all devices. Usage figures come from a
 * blocking server request made on a worker thread, and their labels are filled in on the UI
 * thread. The device list is requested over the socket, and rows are added only when a JSONArray
 * reaches uiHandler as message 14. The view is built by whichever of onCreateView and
 * setUserVisibleHint runs first; both skip the build when rootView is already set, so views are
 * bound once per fragment instance. uiHandler also handles incoming call and screen-share
 * requests, ends or cancels private chats from alarm data, and sends replies made from
 * notifications, saving unread ids when offline.
 */
package com.torviro.troopim.activity.profile.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.profile.UserprofileActivity;
import com.torviro.troopim.activity.profile.adapter.DeviceListAdaPter;
import com.torviro.troopim.activity.profile.model.DeviceModel;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.dialog.ProgressBarNew;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.model.BurnListModel;
import com.torviro.troopim.receiver.AlarmReceiver;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the logout-all-devices label only; onClick ignores any other view
 * id.
 */
public class ActivityFragment extends Fragment implements View.OnClickListener {
    Context context;
    View rootView;
    /**
     * is_visible mirrors the last setUserVisibleHint value and decides whether getDetials shows
     * its progress dialog. settheViews becomes true only after a successful usage response has
     * filled the labels, and stays true, so later visibility changes and message 3 do not fetch
     * again.
     */
    boolean is_visible = false, fragment_visible = false, settheViews = false, setthesocketviews = false;
    /**
     * The same list instance is passed to DeviceListAdaPter in initViews, and updateActiveDevice
     * clears and refills it in place. Assigning a new list here would leave the adapter showing
     * the old one.
     */
    List<DeviceModel> deviceModels = new ArrayList<>();
    AppSocket appSocket;
    /**
     * Overwritten from appSocket.getSocketOn() by several methods; the handler cases and
     * socketEmittingLogout read whatever was stored last, which is null until one of those methods
     * has run.
     */
    Socket mSocket;
    /**
     * Created on the UI thread by getDetials when the tab is visible. It is dismissed by
     * getTheuserDetails or updateActiveDevice, whichever finishes first.
     */
    ProgressBarNew progressBarNew;
    TextView android_device_name, ios_device_name, deskop_name, browser_flatform_name, total_usage, messages_count, message_data_usages, image_video_count,
            image_video_data_usages, files_count, file_data_usages, logout_all_device;
    RecyclerView device_recyclerView;
    RelativeLayout android_logout_view, ios_logout_view, browswer_logout_view, desktop_logout_view;
    DeviceListAdaPter adaPter;
    ProgressDialog progressDialog;
    LinearLayoutManager layoutManager;
    LinearLayout showDevice_list;
    /**
     * Set when the view is built. socketEmittingLogout loads it itself if it is still null, but
     * handler case 17 reads it directly.
     */
    SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment keeps its first view and returns it again on later calls.
        // setUserVisibleHint may already have inflated it, in which case nothing is rebuilt here.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.profile_activity_layout, container, false);
            // Registers uiHandler in the shared HandlerHolder slot, so messages posted to
            // HandlerHolder.activtyHandler are handled by this fragment.
            HandlerHolder.activtyHandler = uiHandler;
            sharedPreferences = ((UserprofileActivity) getActivity()).context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            initViews();
            // When offline with no devices loaded, the device section is hidden. Only
            // updateActiveDevice makes it visible again, and only when it receives a non-empty
            // array.
            if (!((UserprofileActivity) getActivity()).is_net_available) {
                if (deviceModels == null || deviceModels.size() == 0) {
                    showDevice_list.setVisibility(View.GONE);
                }
            }
        }

        return rootView;
    }

    /**
     * Ends a private chat for alarm_data, called from handler message 1114. It removes the
     * burn-list entry, updates stored messages and posts what 34 before emitting end_private_chat.
     * The socket is not checked first, so if getSocketOn returns null the exception is caught
     * below after the local updates have already been made.
     */
    private void socketEmitPrivateChatEnd(Alarm alarm_data) {
        if (alarm_data != null) {
            try {
                final AppSocket appSocket = (AppSocket) ((UserprofileActivity) getActivity()).context_fragment;
                ((UserprofileActivity) getActivity()).context_fragment.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                // isActive false with status 0 removes any entry for this alarm id from the shared
                // burn list and tells listeners with what 36.
                updateTheBURNlistModel(String.valueOf(alarm_data.getId()), false, "" + AppSocket.loginUserID, 0, AppSocket.loginUserID);
                changeTheBurnoutMessages(alarm_data);
                mSocket = appSocket.getSocketOn();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("entity_id", alarm_data.getId());
                mSocket.emit("end_private_chat", jsonObject, new Ack() {
                    @Override
                    public void call(Object... args) {
                        try {
                            // The ack payload is expected as a JSONObject in args[0]. An empty
                            // args array or a different type throws, and the catch below logs it.
                            JSONObject mData = (JSONObject) args[0];
                            if (mData != null) {
                                boolean is_succee = mData.optBoolean("success");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Syncs the shared burn list for entity_id. Null, blank and the literal "null" are ignored.
     * A match is removed when isActive is false, or has its status set when true. Listeners are
     * then told through newmessageUiHandler with what 36.
     */
    private void updateTheBURNlistModel(String entity_id, boolean isActive, String user_id, int status, String currentuser) {
        // A null, blank or literal "null" id makes the method return without changing the list or
        // posting a message.
        if (entity_id != null && !entity_id.trim().isEmpty() && !entity_id.trim().equals("null")) {
            boolean isPresent = false;
            if (AppSocket.activeBurnOutUsersList != null && AppSocket.activeBurnOutUsersList.size() > 0) {
                // Linear scan by entity id that handles only the first match. Removing inside the
                // loop is fine because the loop breaks right after.
                for (int i = 0; i < AppSocket.activeBurnOutUsersList.size(); i++) {
                    if (AppSocket.activeBurnOutUsersList.get(i).getEntityId().equals(entity_id)) {
                        isPresent = true;

                        if (!isActive) {
                            AppSocket.activeBurnOutUsersList.remove(i);
                        } else if (isActive) {
                            AppSocket.activeBurnOutUsersList.get(i).setStatus(status);
                        }
                        break;
                    }
                }
            }

            // An id that was not found is appended as a new entry with entity type 1, even when
            // isActive is false. For example, absent id "42" with isActive false adds an entry
            // with status 0 and active false.
            if (!isPresent) {
                BurnListModel burnListModel = new BurnListModel();
                burnListModel.setEntityId(entity_id);
                burnListModel.setEntityType(1);
                burnListModel.setStatus(status);
                burnListModel.setUserId(user_id);
                burnListModel.setUserActive(isActive);
                AppSocket.activeBurnOutUsersList.add(burnListModel);
            }

            // The payload mirrors the arguments, with entity_type fixed at 1, and listeners
            // receive it as what 36 on newmessageUiHandler.
            try {
                JSONObject mData = new JSONObject();
                mData.put("entity_id", entity_id);
                mData.put("entity_type", 1);
                mData.put("active", isActive);
                mData.put("status", status);

                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(36, mData).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the stored messages for the alarm's id and entity type through ConversationTable,
     * skipped if the fragment has no activity. It then posts what 34 on newmessageUiHandler even
     * when alarm_data is null.
     */
    private void changeTheBurnoutMessages(Alarm alarm_data) {
        try {
            if (alarm_data != null) {
                if (getActivity() != null) {
                    ConversationTable.getInstance(getActivity()).updateTheBurnoutMessages("" + alarm_data.getId(), alarm_data.getEntityType(), AppSocket.loginUserID);
                }
            }
            if (HandlerHolder.newmessageUiHandler != null) {
                HandlerHolder.newmessageUiHandler.obtainMessage(34).sendToTarget();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pager can call this before onCreateView. The view is then inflated here with no parent,
     * so the layout's root params are not applied, and the sharedPreferences field is assigned here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Everything below runs only when the tab becomes visible. Becoming hidden just clears
        // is_visible.
        if (isVisibleToUser) {
            is_visible = true;
            if (rootView == null) {

                LayoutInflater inflater = (LayoutInflater) ((UserprofileActivity) getActivity()).context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                rootView = inflater.inflate(R.layout.profile_activity_layout, null, false);

                HandlerHolder.activtyHandler = uiHandler;
                sharedPreferences = ((UserprofileActivity) getActivity()).context_fragment.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                initViews();
            }

            // Stats are fetched only while connected and until one fetch has succeeded. A worker
            // thread is needed because getTheDataUsesDetails makes a server request that returns
            // its result directly.
            if (Helper.getConnectivityStatus(((UserprofileActivity) getActivity()).context)) {
                if (!settheViews) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getTheDataUsesDetails();
                        }
                    }).start();
                }
            }

            // Each time the tab becomes visible with no devices, a new device request starts. This
            // repeats until updateActiveDevice fills the list.
            if (deviceModels == null || deviceModels.size() == 0) {
                try {
                    new Thread(getDetials).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        } else {
            // A getDetials run that reaches the UI thread after this skips showing the progress
            // dialog.
            is_visible = false;
        }
    }

    /**
     * Runs on a worker thread. It finds the AppSocket once, then either shows the progress dialog
     * on the UI thread and emits the device request, or asks the activity to show a no-connection
     * toast. Any exception is logged.
     */
    Runnable getDetials = new Runnable() {
        @Override
        public void run() {
            try {

                if (appSocket == null) {
                    // Unlike the other methods here, this one reaches AppSocket through
                    // getApplicationContext and caches it in the appSocket field.
                    appSocket = (AppSocket) ((UserprofileActivity) getActivity()).context_fragment.getApplicationContext();
                }
                if (appSocket != null) {
                    mSocket = appSocket.getSocketOn();
                    if (mSocket != null && mSocket.connected()) {
                        ((UserprofileActivity) getActivity()).context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    // is_visible is read when the posted task runs on the UI
                                    // thread, not when it is queued.
                                    if (is_visible) {

                                        // Each run creates a new dialog and overwrites the field,
                                        // so later dismiss calls affect only the latest one.
                                        progressBarNew = new ProgressBarNew(((UserprofileActivity) getActivity()).context);
                                        if (progressBarNew != null && !progressBarNew.isShowing()) {
                                            progressBarNew.show();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                        });
                        // The request is emitted from this worker thread right after the dialog
                        // task is queued; it does not wait for the dialog to appear.
                        socketCallingActiveDeviceInfo();


                    } else {
                        ((UserprofileActivity) getActivity()).context.showToast(getString(R.string.Check_network_connection));
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Must run after rootView is inflated and while the host is a UserprofileActivity. It binds
     * the usage labels and the device list and attaches the adapter to the shared deviceModels
     * list.
     */
    private void initViews() {
        logout_all_device = (TextView) rootView.findViewById(R.id.logout_all_device);
        message_data_usages = (TextView) rootView.findViewById(R.id.message_data_usages);
        image_video_data_usages = (TextView) rootView.findViewById(R.id.image_video_data_usages);
        file_data_usages = (TextView) rootView.findViewById(R.id.file_data_usages);
        messages_count = (TextView) rootView.findViewById(R.id.messages_count);
        image_video_count = (TextView) rootView.findViewById(R.id.image_video_count);
        files_count = (TextView) rootView.findViewById(R.id.files_count);
        device_recyclerView = (RecyclerView) rootView.findViewById(R.id.device_recyclerView);
        showDevice_list = (LinearLayout) rootView.findViewById(R.id.showDevice_list);
        layoutManager = new LinearLayoutManager(((UserprofileActivity) getActivity()).context, LinearLayoutManager.VERTICAL, false);
        adaPter = new DeviceListAdaPter(((UserprofileActivity) getActivity()).context, deviceModels);

        total_usage = (TextView) rootView.findViewById(R.id.total_usage);

        device_recyclerView.setLayoutManager(layoutManager);
        device_recyclerView.setAdapter(adaPter);
        logout_all_device.setOnClickListener(this);
    }

    /**
     * Runs on a worker thread. It sends user_id and the stored multidency_token ("" if absent) to
     * the self profile endpoint and passes the response, which may be null, to getTheuserDetails.
     * Any exception is logged and leaves settheViews unchanged.
     */
    private void getTheDataUsesDetails() {

        try {
            SharedPreferences sharedPreferences = ((UserprofileActivity) getActivity()).context_fragment.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", AppSocket.loginUserID);
            jsonObject.put("token", sharedPreferences.getString("multidency_token", ""));
            ApiHelper apiHelper = ApiHelper.getInstance();
            JSONObject jsonObject1 = apiHelper.requestServer(((UserprofileActivity) getActivity()).context_fragment, jsonObject, Api.ApiSelfUserProfile());
            getTheuserDetails(jsonObject1);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Expects success plus storage with total and the messages, media and files objects, each
     * holding count and value. getJSONObject throws when a section is missing, so labels set
     * before that point stay filled while settheViews keeps its old value, and the next visibility
     * change fetches again.
     */
    private void getTheuserDetails(final JSONObject object) {
        try {
            ((UserprofileActivity) getActivity()).context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (object != null) {
                            if (object.getBoolean("success")) {
                                JSONObject storage = object.getJSONObject("storage");
                                JSONObject messages = storage.getJSONObject("messages");
                                total_usage.setText(Helper.getInstance().convertKBMBGBTB(storage.optInt("total")));
                                // optString returns "" for a missing key, so each label is updated
                                // only when its key is present. A count is followed by " /" so
                                // that it reads next to its data-size label.
                                if (messages.optString("count") != null && !messages.optString("count").isEmpty()) {
                                    messages_count.setText(Helper.getInstance().prettyCount(messages.optInt("count")) + " /");
                                }
                                if (messages.optString("value") != null && !messages.optString("value").isEmpty()) {
                                    message_data_usages.setText(Helper.getInstance().convertKBMBGBTB(messages.optInt("value")));
                                }

                                JSONObject media = storage.getJSONObject("media");
                                if (media.optString("count") != null && !media.optString("count").isEmpty()) {
                                    image_video_count.setText(Helper.getInstance().prettyCount(media.optInt("count")) + " /");
                                }
                                if (media.optString("value") != null && !media.optString("value").isEmpty()) {
                                    image_video_data_usages.setText(Helper.getInstance().convertKBMBGBTB(media.optInt("value")));
                                }

                                JSONObject file = storage.getJSONObject("files");
                                if (file.optString("count") != null && !file.optString("count").isEmpty()) {
                                    files_count.setText(Helper.getInstance().prettyCount(file.optInt("count")) + " /");
                                }
                                if (file.optString("value") != null && !file.optString("value").isEmpty()) {
                                    file_data_usages.setText(Helper.getInstance().convertKBMBGBTB(file.optInt("value")));
                                }
                                // Set on the UI thread once all three sections have been applied.
                                // A failed or null response sets it false so the fetch can be
                                // retried.
                                settheViews = true;
                            } else {
                                settheViews = false;
                            }

                        } else {
                            settheViews = false;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on the calling worker thread right after the UI task is queued, not after the
        // labels are filled.
        if (progressBarNew != null) {
            progressBarNew.dismiss();
        }

    }

    /**
     * Emits get_active_devices with user_id, token and uuid, using "" for any missing preference.
     * There is no ack here; device rows arrive only when a JSONArray reaches uiHandler as what 14.
     * If the socket is null or disconnected nothing is sent, and the dialog from getDetials stays
     * open.
     */
    private void socketCallingActiveDeviceInfo() {
        try {

            final AppSocket appSocket = (AppSocket) ((UserprofileActivity) getActivity()).context_fragment;
            SharedPreferences sharedPreferences = ((UserprofileActivity) getActivity()).context_fragment.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            mSocket = appSocket.getSocketOn();
            if (mSocket != null) {
                if (mSocket.connected()) {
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
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The no-argument Handler uses the looper of the thread that creates the fragment. Every case
     * below runs on that thread.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Retries the usage fetch on a worker thread when connected and not yet loaded.
                case 3:
                    if (Helper.getConnectivityStatus(((UserprofileActivity) getActivity()).context)) {
                        if (!settheViews) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    getTheDataUsesDetails();
                                }
                            }).start();
                        }
                    }
                    break;
                // msg.obj must be a JSONArray of device objects with name, platform and socket_id.
                case 14:
                    JSONArray jsonArrayData = (JSONArray) msg.obj;
                    updateActiveDevice(jsonArrayData);
                    break;
                // Asks again for devices only if none have been loaded, so a filled list is not
                // requested twice.
                case 15:

                    if (deviceModels == null || deviceModels.size() == 0) {

                        socketCallingActiveDeviceInfo();
                    }
                    break;

                // Forwards what 112 to the screen-share viewer if one is registered, otherwise to
                // the video call viewer. At most one of them receives it.
                case 7:

                    if (HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(112).sendToTarget();
                    } else if (HandlerHolder.videoCallViewer != null) {
                        HandlerHolder.videoCallViewer.obtainMessage(112).sendToTarget();
                    }


                    break;
                // Handles an incoming message object. A disconnected socket gets a connect attempt
                // first. Type -1 is routed by payload (2 video, 4 screen share, 10 audio) and then
                // by call_type above 0, in that order, so a payload 2 message that also has a
                // call_type goes to video.
                case 17:
                    try {
                        if (Helper.getConnectivityStatus(getActivity())) {
                            if (mSocket != null && !mSocket.connected()) {
                                mSocket.connect();
                            }
                            final JSONObject messageObj = (JSONObject) msg.obj;

                            if (messageObj.optInt("message_type") == -1) {

                                if (messageObj.optInt("message_type") == -1 && messageObj.optInt("payload") == 2
                                        && !sharedPreferences.getString("uuid_number", "").equals("user_id")) {
                                    String retriveTime = messageObj.optString("time");
                                    String currentTime = Helper.getInstance().getDate(System.currentTimeMillis());
                                    // A request is acted on only while getDifferenceBet between
                                    // its time and now is below 25. For example, a difference of
                                    // 30 drops it. It is also dropped while the matching preview
                                    // or call is already active.
                                    if (Helper.getInstance().getDifferenceBet(retriveTime, currentTime) < 25) {
                                        if (!Helper.isInVideoPreview && !Helper.isInCall) {
                                            moveToVideoCallActivity(messageObj);
                                        }
                                    }
                                } else if (messageObj.optInt("message_type") == -1 && messageObj.optInt("payload") == 4) {
                                    String retriveTime = messageObj.optString("time");
                                    String currentTime = Helper.getInstance().getDate(System.currentTimeMillis());
                                    if (Helper.getInstance().getDifferenceBet(retriveTime, currentTime) < 25) {
                                        if (!Helper.isInScreenPreview && !Helper.isScreenShare) {
                                            moveToScreensharePreviewActivity(messageObj);
                                        }
                                    }

                                } else if (messageObj.optInt("message_type") == -1 && messageObj.optInt("payload") == 10) {
                                    String retriveTime = messageObj.optString("time");
                                    String currentTime = Helper.getInstance().getDate(System.currentTimeMillis());
                                    if (Helper.getInstance().getDifferenceBet(retriveTime, currentTime) < 25) {
                                        if (!Helper.isInAudioPreview && !Helper.isInAudioCall) {
                                            moveToAudioCallActivity(messageObj);
                                        }
                                    }
                                } else if (messageObj.optInt("message_type") == -1 && messageObj.optInt("call_type") > 0) {
                                    String retriveTime = messageObj.optString("time");
                                    String currentTime = Helper.getInstance().getDate(System.currentTimeMillis());
                                    if (Helper.getInstance().getDifferenceBet(retriveTime, currentTime) < 25) {
                                        if (!Helper.iscallPreview && !Helper.isInCall) {
                                            moveToCallActivity(messageObj);
                                        }
                                    }
                                }
                            } else if ((mSocket == null || !mSocket.connected()) && messageObj.optInt("message_type") != -1 && messageObj.optInt("payload") != 5) {
                                if (getActivity() != null) {
                                    ConversationTable.getInstance(getActivity()).addOrUpdateMessage(messageObj, false, true, false, false, false, true, true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // msg.obj must be the picture JSONObject; it is passed as is to the activity.
                case 13:
                    JSONObject picData = (JSONObject) msg.obj;
                    ((UserprofileActivity) getActivity()).updateUserPic(picData);
                    break;
                // msg.obj must be an Alarm; ends the private chat and updates local state.
                case 1114:
                    try {
                        Alarm alarm_data = (Alarm) msg.obj;
                        socketEmitPrivateChatEnd(alarm_data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                // msg.obj must be an Alarm; cancels its reminder and ends the chat.
                case 1115:
                    try {
                        Alarm alarm_data = (Alarm) msg.obj;
                        socketEmitCancelPrivateChat(alarm_data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                // msg.obj is a reply built from a notification, holding receiver_id, entity_type,
                // status, message and optionally lollipop.
                case 1116:
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    saveAndSendTheNotificationReplyMessage(jsonObject);
                    break;
            }
        }
    };

    /**
     * Posts messageObj to the recent-chats handler with action as its what value. It is dropped
     * when no handler is registered.
     */
    private void addMessageInRecent(JSONObject messageObj, int action) {

        if (HandlerHolder.newmessageUiHandler != null) {
            HandlerHolder.newmessageUiHandler.obtainMessage(action, messageObj).sendToTarget();
        }
    }

    /**
     * Saves the reply as a local text message, notifies the recent list with what 11, and sends it
     * over the socket if connected. Otherwise it only triggers a reconnect. It then marks the
     * conversation as read, on the server when online or in an offline id list otherwise. Nothing
     * happens when the local insert does not return a positive id.
     */
    private void saveAndSendTheNotificationReplyMessage(JSONObject object) {
        if (object != null) {
            try {
                int entity_type = object.optInt("entity_type");
                int status = object.optInt("status");
                mSocket = ((AppSocket) ((UserprofileActivity) getActivity()).context_fragment).getSocketOn();
                SharedPreferences sp_chatIM = ((UserprofileActivity) getActivity()).context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                ConversationTable conversationTable = ConversationTable.getInstance(((UserprofileActivity) getActivity()).context);
                JSONObject jsonObject = new JSONObject();

                Calendar c = Calendar.getInstance();
                // Six S characters in SimpleDateFormat zero-pad the milliseconds (for example 123
                // gives 000123) rather than giving real microseconds.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                String formattedDate = df.format(c.getTime());
                jsonObject.put("message_type", 0);
                jsonObject.put("message_id", 0);
                jsonObject.put("is_forward", 0);
                jsonObject.put("is_forkout", 0);
                jsonObject.put("sender_id", AppSocket.loginUserID);
                jsonObject.put("receiver_id", object.optString("receiver_id"));
                jsonObject.put("attachment", "");
                jsonObject.put("is_reply", 0);
                jsonObject.put("original_message_id", 0);
                jsonObject.put("is_sync", 0);
                jsonObject.put("is_read", 0);
                jsonObject.put("is_delivered", 0);
                // This input status is replaced below by 3 for a burnout conversation or 1
                // otherwise.
                jsonObject.put("status", status);

                jsonObject.put("created_at", formattedDate);
                jsonObject.put("updated_at", formattedDate);
                jsonObject.put("entity", entity_type);
                boolean isBurnout = Helper.getInstance().getTheBurnoutUserAvailable(object.optString("receiver_id"), entity_type);

                if (isBurnout) {
                    jsonObject.put("status", 3);
                } else {
                    jsonObject.put("status", 1);
                }
                // Entity type 1 sets is_group 0 and type 2 sets 1. Any other type leaves the key
                // out.
                if (entity_type == 1) {
                    jsonObject.put("is_group", 0);
                } else if (entity_type == 2) {
                    jsonObject.put("is_group", 1);
                }
                jsonObject.put("message", object.optString("message"));

                long devMsgId = conversationTable.addNewMessageText(jsonObject, true, AppSocket.loginUserID);
                // A positive row id means the local insert succeeded; that id identifies the
                // message in the recent-list update and in dev_msg_id.
                if (devMsgId > 0) {
                    JSONObject adapterObj = new JSONObject();
                    adapterObj.put("devMsgId", devMsgId);
                    adapterObj.put("val", false);
                    addMessageInRecent(adapterObj, 11);

                    try {
                        if (Helper.getConnectivityStatus(getActivity()) && mSocket != null && mSocket.connected()) {
                            JSONObject messageObj = new JSONObject();
                            messageObj.put("sender_id", AppSocket.loginUserID);
                            messageObj.put("receiver_id", object.optString("receiver_id"));
                            // The row id, device_id and uuid_number joined as text, each missing
                            // preference adding "". For example, row 57 with both preferences
                            // missing gives "57". The same string goes into the key lookup and
                            // android_dev_msg_id.
                            String dev_msg_id = devMsgId + sp_chatIM.getString("device_id", "") + sp_chatIM.getString("uuid_number", "");
                            // The message text is encrypted with the key returned by
                            // getTheEncryptionSecretKey for this sender, receiver, entity type and
                            // dev_msg_id. Only the encrypted text is sent; the local row keeps the
                            // plain message.
                            String encryptedData = Helper.getInstance().cryptLibEncryptMessage(object.optString("message"),
                                    Helper.getInstance().getTheEncryptionSecretKey(getActivity(), AppSocket.loginUserID, object.optString("receiver_id"), entity_type, dev_msg_id), entity_type, object.optString("receiver_id"));

                            messageObj.put("message", encryptedData);
                            messageObj.put("message_type", 0);
                            messageObj.put("attachment", "");
                            if (isBurnout) {
                                messageObj.put("status", 3);
                            } else {
                                messageObj.put("status", 1);
                            }

                            messageObj.put("platform", Values.PLATFORM_ANDROID);
                            messageObj.put("android_dev_msg_id", dev_msg_id);
                            messageObj.put("entity", entity_type);
                            // The sent created_at is a fresh timestamp passed through
                            // localTimeToIndiaTime, while the local row keeps the unconverted time
                            // set above.
                            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(System.currentTimeMillis());
                            time = Helper.getInstance().localTimeToIndiaTime(time);
                            messageObj.put("created_at", time);
                            mSocket.emit("send_message", messageObj);
                        } else {
                            // When offline, only a connect attempt is made. The row saved above is
                            // not re-sent by this method.
                            if (mSocket != null && !mSocket.connected()) {

                                mSocket.connect();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A send failure returns here, so the read marking below is skipped.
                        return;
                    }
                    //mark all messages as Read
                    try {
                        // The server is told about reads only when the socket is connected and
                        // Helper.socket_conneted is also true.
                        if (Helper.getConnectivityStatus(getActivity()) && mSocket != null && mSocket.connected() && Helper.socket_conneted) {
                            JSONObject object1 = new JSONObject();
                            object1.put("receiver_id", AppSocket.loginUserID);
                            // A group read sends group_id; a one-to-one read sends the partner as
                            // sender_id. updateAboveMessage runs only for one-to-one chats.
                            if (entity_type == 2) {
                                object1.put("group_id", object.optString("receiver_id"));
                                object1.put("is_group", 1);
                            } else if (entity_type == 1) {
                                object1.put("sender_id", object.optString("receiver_id"));
                                object1.put("is_group", 0);
                            }
                            mSocket.emit("message_read", object1);
                            if (entity_type == 1) {
                                conversationTable.updateAboveMessage(object.optString("receiver_id"), object.optInt("entity_type"), AppSocket.loginUserID);
                            }
                            conversationTable.updateAllMessagesAsSeenBySelf(object.optString("receiver_id"), entity_type, AppSocket.loginUserID);

                        } else {

                            // A true lollipop flag skips all local read bookkeeping here.
                            if (!object.optBoolean("lollipop")) {
                                List<Integer> unreadMessageList = conversationTable.getUnreadReadMessages(object.optString("receiver_id"), entity_type, false, AppSocket.loginUserID);
                                if (unreadMessageList != null && unreadMessageList.size() > 0) {
                                    conversationTable.updateAllMessagesAsSeenBySelf(object.optString("receiver_id"), entity_type, AppSocket.loginUserID);

                                    // Unread ids are recorded only when truly offline. If the
                                    // socket is connected but Helper.socket_conneted is false,
                                    // messages are marked seen locally and no ids are saved.
                                    if (!Helper.getConnectivityStatus(((UserprofileActivity) getActivity()).context_fragment) || (mSocket == null || !mSocket.connected())) {
                                        JSONArray mJsonArray = new JSONArray();
                                        SharedPreferences.Editor editor = sp_chatIM.edit();
                                        // A missing, blank or literal "null" stored value is reset
                                        // to an empty JSON array before merging.
                                        if (sp_chatIM.getString("offline_unread_messages_id_list", "") == null || sp_chatIM.getString("offline_unread_messages_id_list", "").trim().isEmpty() || sp_chatIM.getString("offline_unread_messages_id_list", "").equals("null")) {

                                            editor.putString("offline_unread_messages_id_list", mJsonArray.toString()).apply();

                                        } else {
                                            String data = sp_chatIM.getString("offline_unread_messages_id_list", "");
                                            if (data != null && !data.trim().isEmpty() && !data.trim().equals("null")) {
                                                mJsonArray = Helper.getInstance().stringToJsonArray(data);
                                            } else {
                                                editor.putString("offline_unread_messages_id_list", mJsonArray.toString()).apply();
                                            }
                                        }
                                        // Adds each unread id not already stored, comparing as
                                        // strings. For example, stored [5,7] and unread [7,9] give
                                        // [5,7,9].
                                        for (int i = 0; i < unreadMessageList.size(); i++) {
                                            if (mJsonArray != null && mJsonArray.length() > 0) {
                                                boolean isAdd = true;
                                                for (int k = 0; k < mJsonArray.length(); k++) {
                                                    if (mJsonArray.get(k).toString().equals(unreadMessageList.get(i).toString())
                                                    ) {
                                                        isAdd = false;
                                                        break;
                                                    }
                                                }
                                                if (isAdd) {
                                                    mJsonArray.put(unreadMessageList.get(i));
                                                }
                                            } else {
                                                mJsonArray.put(unreadMessageList.get(i));
                                            }
                                        }

                                        // apply writes asynchronously. The merged list replaces
                                        // the stored one even when nothing new was added.
                                        editor.putString("offline_unread_messages_id_list", mJsonArray.toString()).apply();
                                    }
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
        }
    }

    /**
     * If a call is active, the audio call viewer is sent what 101. While a call preview is
     * showing, call_permission with permission 2 is emitted for the new call_id and its ack is
     * ignored. Otherwise the call preview page opens with the call details. Both socket paths need
     * a connected socket.
     */
    protected void moveToCallActivity(JSONObject callObj) {
        if (callObj != null) {
            try {
                if (Helper.isInCall) {
                    if (HandlerHolder.audioCallViewer != null) {
                        HandlerHolder.audioCallViewer.obtainMessage(101).sendToTarget();
                    }
                }
                if (Helper.iscallPreview) {
                    if (mSocket != null) {
                        if (mSocket.connected()) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("user_id", AppSocket.loginUserID);
                            jsonObject.put("call_id", callObj.optString("call_id"));
                            jsonObject.put("permission", 2);
                            mSocket.emit("call_permission", jsonObject, new Ack() {
                                @Override
                                public void call(Object... args) {
                                }
                            });
                        }
                    }
                } else if (!Helper.iscallPreview) {
                    if (mSocket != null) {
                        if (mSocket.connected()) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("user_id", AppSocket.loginUserID);
                            jsonObject.put("initiator_id", callObj.optString("initiator_id"));
                            jsonObject.put("call_id", callObj.optString("call_id"));
                            jsonObject.put("caller_id", callObj.optString("caller_id"));
                            jsonObject.put("call_type", callObj.optInt("call_type"));
                            jsonObject.put("participants", callObj.optJSONObject("participants"));
                            jsonObject.put("join_call", callObj.optInt("join_call"));
                            jsonObject.put("conf", false);
                            Helper.isAlive = true;
                            Navigation.getInstance().callPreviewPage(getActivity(), jsonObject, false, 0);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels the reminder alarm before anything else, removes the burn-list entry, and emits
     * end_private_chat only on a connected socket. Unlike socketEmitPrivateChatEnd, it leaves
     * stored messages alone and posts no what 34.
     */
    private void socketEmitCancelPrivateChat(Alarm alarm_data) {
        if (alarm_data != null) {
            try {
                AlarmReceiver.cancelReminderAlarm(((UserprofileActivity) getActivity()).context_fragment, alarm_data);
                final AppSocket appSocket = (AppSocket) ((UserprofileActivity) getActivity()).context_fragment;
                ((UserprofileActivity) getActivity()).context_fragment.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                mSocket = appSocket.getSocketOn();
                updateTheBURNlistModel(String.valueOf(alarm_data.getId()), false, "" + AppSocket.loginUserID, 0, AppSocket.loginUserID);
                if (mSocket != null) {
                    if (mSocket.connected()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("entity_id", alarm_data.getId());
                        mSocket.emit("end_private_chat", jsonObject, new Ack() {
                            @Override
                            public void call(Object... args) {
                                try {
                                    JSONObject mData = (JSONObject) args[0];
                                    if (mData != null) {
                                        boolean is_succee = mData.optBoolean("success");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends what 101 to each registered screen-share, video and audio viewer whose flag is set,
     * even when the socket is down. It then sets Helper.isScreen and opens screen sharing only on
     * a connected socket.
     */
    protected void moveToScreensharePreviewActivity(JSONObject callObj) {
        if (callObj != null) {
            try {
                if (Helper.isScreenShare) {
                    if (HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(101).sendToTarget();
                    }
                }
                if (Helper.isInCall) {
                    if (HandlerHolder.videoCallViewer != null) {
                        HandlerHolder.videoCallViewer.obtainMessage(101).sendToTarget();
                    }
                }
                if (Helper.isAudioAlive) {
                    if (HandlerHolder.audioCallViewer != null) {
                        HandlerHolder.audioCallViewer.obtainMessage(101).sendToTarget();
                    }
                }

                if (mSocket != null) {
                    if (mSocket.connected()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("user_id", AppSocket.loginUserID);
                        jsonObject.put("share_user_id", callObj.optString("user_id"));
                        Helper.isScreen = true;
                        Navigation.getInstance().screenSharing(getActivity(), jsonObject, false, 0);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Sends what 101 to an active screen share or audio preview. During a call it emits
     * video_call_permission with permission 2 to the requesting user; otherwise, if no video
     * preview is showing, it opens the video preview page. Both paths need a connected socket.
     */
    protected void moveToVideoCallActivity(JSONObject callObj) {
        if (callObj != null) {
            try {
                if (Helper.isScreenShare) {
                    if (HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(101).sendToTarget();
                    }
                }

                if (Helper.isInAudioPreview) {
                    if (HandlerHolder.audioCallViewer != null) {
                        HandlerHolder.audioCallViewer.obtainMessage(101).sendToTarget();
                    }
                }
                if (Helper.isInCall) {
                    if (mSocket != null) {
                        if (mSocket.connected()) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("permission", 2);
                            jsonObject.put("user_id", callObj.optString("user_id"));
                            jsonObject.put("logged_user", AppSocket.loginUserID);
                            mSocket.emit("video_call_permission", jsonObject);
                        }
                    }
                } else if (!Helper.isInVideoPreview) {
                    if (mSocket != null) {
                        if (mSocket.connected()) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("user_id", AppSocket.loginUserID);
                            jsonObject.put("share_user_id", callObj.optString("user_id"));
                            Helper.isAlive = true;
                            Navigation.getInstance().videoPreviewPage(getActivity(), jsonObject, false, 0);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same flow as the video case for audio. An active screen share or audio session is sent what
     * 101, then either audio_call_permission with permission 2 is emitted during an audio call, or
     * the audio preview opens.
     */
    protected void moveToAudioCallActivity(JSONObject callObj) {
        if (callObj != null) {
            try {
                if (Helper.isScreenShare) {
                    if (HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(101).sendToTarget();
                    }
                }
                if (Helper.isAudioAlive) {
                    if (HandlerHolder.audioCallViewer != null) {
                        HandlerHolder.audioCallViewer.obtainMessage(101).sendToTarget();
                    }
                }

                if (Helper.isInAudioCall) {
                    if (mSocket != null) {
                        if (mSocket.connected()) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("permission", 2);
                            jsonObject.put("user_id", callObj.optString("user_id"));
                            jsonObject.put("logged_user", AppSocket.loginUserID);
                            mSocket.emit("audio_call_permission", jsonObject);
                        }
                    }
                } else if (!Helper.isInAudioPreview) {
                    if (mSocket != null) {
                        if (mSocket.connected()) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("user_id", AppSocket.loginUserID);
                            jsonObject.put("share_user_id", callObj.optString("user_id"));
                            Helper.isAlive = true;
                            Navigation.getInstance().audioPreviewPage(getActivity(), jsonObject, false, 0);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Replaces the device list in place. A null or empty array leaves the list cleared and the
     * adapter notified, with no visibility change. The progress dialog is dismissed in every
     * case.
     */
    private void updateActiveDevice(JSONArray jsonArray) {
        try {
            // The adapter is told right after clearing, so stale rows disappear even if parsing
            // below fails.
            if (deviceModels != null && deviceModels.size() > 0) {
                deviceModels.clear();
                if (adaPter != null) {
                    adaPter.notifyDataSetChanged();
                }
            }
            if (jsonArray != null && jsonArray.length() > 0) {
                // Only a non-empty array shows the section again after onCreateView hid it while
                // offline.
                showDevice_list.setVisibility(View.VISIBLE);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    DeviceModel deviceModel = new DeviceModel();
                    deviceModel.setPlatFormName(jsonObject.optString("name"));
                    deviceModel.setPlatForm(jsonObject.optInt("platform"));
                    deviceModel.setSocketId(jsonObject.optString("socket_id"));
                    deviceModels.add(deviceModel);
                }
                if (deviceModels != null && deviceModels.size() > 0) {
                    // A null adapter gets a new one over the same list and is attached to the
                    // RecyclerView.
                    if (adaPter == null) {
                        adaPter = new DeviceListAdaPter(((UserprofileActivity) getActivity()).context, deviceModels);
                        device_recyclerView.setAdapter(adaPter);
                    } else {
                        adaPter.notifyDataSetChanged();
                    }

                }
                setthesocketviews = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (progressBarNew != null) {
            progressBarNew.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The emit happens only when connected and at least one device is listed. Collecting
            // socket ids here only checks that the list is not empty; the ids are not sent.
            case R.id.logout_all_device:
                if (Helper.getConnectivityStatus(((UserprofileActivity) getActivity()).context)) {
                    if (deviceModels != null && deviceModels.size() > 0) {
                        List<String> socketList = new ArrayList<>();
                        for (int i = 0; i < deviceModels.size(); i++) {
                            socketList.add(deviceModels.get(i).getSocketId());
                        }
                        if (socketList.size() > 0) {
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
     * Emits logout_from_all_devices with user_id and uuid ("" if absent) on the last stored
     * socket. If that socket is null or disconnected, nothing is sent and no message is shown.
     */
    private void socketEmittingLogout() {
        try {
            if (mSocket != null && mSocket.connected()) {
                if (sharedPreferences == null) {
                    sharedPreferences = getActivity().getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", AppSocket.loginUserID);
                jsonObject.put("uuid", sharedPreferences.getString("uuid_number", ""));
                mSocket.emit("logout_from_all_devices", jsonObject);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
