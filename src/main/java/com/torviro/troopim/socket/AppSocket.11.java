package com.torviro.troopim.socket;

import android.app.Application;
import android.os.SystemClock;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.BaseTable;
import com.torviro.troopim.database.ConversationTable;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application subclass that owns the single static socket shared by the whole process. Each
 * listener field turns a server event into a message for whichever UI handler is registered in
 * HandlerHolder at that moment.
 */
public class AppSocket extends Application implements Application.ActivityLifecycleCallbacks {
    public static  Socket mSocket;
    static int i = 0;

    /**
     * Uses elapsedRealtime, which is monotonic and counts deep sleep, so wall-clock changes never
     * shorten or extend the 3 s window. Starting at 0 lets the first call through whenever the
     * device has been up for at least 3 s.
     */
    long mLastCalledTimeSocket = 0L;

    /**
     * Starts the shared socket if it is not connected, then binds every server event name to its
     * listener field. Any exception, including a NullPointerException when mSocket was never
     * created, is only printed, and the remaining registrations are skipped.
     */
    public void socketConnection() {
        try {
            // Ignore repeated calls within 3 seconds
            if (SystemClock.elapsedRealtime() - mLastCalledTimeSocket < 3 * 1000) {
                return;
            }

            // The timestamp is taken before anything that can throw. A failed attempt, such as a
            // null mSocket caught below, still blocks further attempts for the next 3 s.
            mLastCalledTimeSocket = SystemClock.elapsedRealtime();
            // connect() is only issued when not already connected, but listener registration below
            // runs on every call that passes the throttle.
            if (!AppSocket.mSocket.connected()) {
                AppSocket.mSocket.connect();
            }
            AppSocket.mSocket.on(Socket.EVENT_CONNECT, onConnect);
            AppSocket.mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
            AppSocket.mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
            AppSocket.mSocket.on("receive_message", onReceiveMessage);
            AppSocket.mSocket.on("message_sending_error", errorWhileSendingMessage);
            AppSocket.mSocket.on("message_sent", onMessageSent);
            AppSocket.mSocket.on("message_read", onMessageRead);
            AppSocket.mSocket.on("message_delivered", onMessageDelivered);
            AppSocket.mSocket.on("group_created", onGrpupCreated);
            AppSocket.mSocket.on("group_updated", onGrpupUpdated);
            AppSocket.mSocket.on("typing", onTyping);
            AppSocket.mSocket.on("user_created", newuseradded);
            AppSocket.mSocket.on("get_user_last_seen", getusersLastSeen);
            AppSocket.mSocket.on("sync_offline_messages", offlineMessage);
            AppSocket.mSocket.on("logout", logout);
            AppSocket.mSocket.on("get_missing_messages", getmissingmessages);
            AppSocket.mSocket.on("user_unread_messages_count", all_users_unread_msgcount);
            AppSocket.mSocket.on("user_pic_updated", userpicupdate);
            AppSocket.mSocket.on("get_active_devices", getactivedevice);
            AppSocket.mSocket.on("account_verified", getaccountverified);
            AppSocket.mSocket.on("user_status_updated", userStatusUpdated);
            AppSocket.mSocket.on("signup_event", signupEvent);
            AppSocket.mSocket.on("register_event", registerEvent);
            AppSocket.mSocket.on("video_call_user", getvideoCall);
            AppSocket.mSocket.on("video_signal", getvideocallsignals);
            AppSocket.mSocket.on("video_call_permission", getVideocallPermission);
            AppSocket.mSocket.on("stop_video_call", stopVideoCall);
            AppSocket.mSocket.on("audio_call_user", getaudioCall);
            AppSocket.mSocket.on("audio_signal", getaudiocallsignals);
            AppSocket.mSocket.on("audio_call_permission", getaudiocallPermission);
            AppSocket.mSocket.on("stop_audio_call", stopaudioCall);
            AppSocket.mSocket.on("share_screen", getScreenShare);
            AppSocket.mSocket.on("sharing_signal", getScreenShareSignals);
            AppSocket.mSocket.on("screen_share_permission", getScreenSharePermission);
            AppSocket.mSocket.on("stop_screen_sharing", stopScreenShare);
            AppSocket.mSocket.on("join_video_call", joinVideoCall);
            AppSocket.mSocket.on("join_audio_call", joinAudioCall);
            AppSocket.mSocket.on("join_screen_sharing", joinScreenshareCall);
            AppSocket.mSocket.on("is_calling_screen_active", verifyengage);
            AppSocket.mSocket.on("new_online", newOnline);
            AppSocket.mSocket.on("new_offline", newOffline);
            AppSocket.mSocket.on("new_dnd", newdnd);
            AppSocket.mSocket.on("get_new_users_available_status", newuseravailablestatus);
            AppSocket.mSocket.on("status_option1", statusOptionOne);
            AppSocket.mSocket.on("status_option2", statusOptionTwo);
            AppSocket.mSocket.on("status_option3", statusOptionThree);
            AppSocket.mSocket.on("delete_message", deleteMessage);
            AppSocket.mSocket.on("delete_message_offline", deleteMessageOffline);
            AppSocket.mSocket.on("recall_message", recallMessage);
            AppSocket.mSocket.on("troopim_version_management", appversion_management);
            AppSocket.mSocket.on("init_private_chat", initprivateChat);
            AppSocket.mSocket.on("private_chat_permission", privateChatpermission);
            AppSocket.mSocket.on("end_private_chat", endprivateChat);
            AppSocket.mSocket.on("check_private_chat", checkprivateChat);
            AppSocket.mSocket.on("get_all_burnouts", getAllBunrnoutList);
            AppSocket.mSocket.on("init_location_tracking", initLocationTracking);
            AppSocket.mSocket.on("location_tracking_permission", locationTrackingPermission);
            AppSocket.mSocket.on("stop_location_tracking", stopLocationTracking);
            AppSocket.mSocket.on("location_tracking_signal", locationTrackingSignal);
            AppSocket.mSocket.on("check_location_tracking", checkLocationTracking);
            AppSocket.mSocket.on("orange_member_added", orangememberAdded);
            AppSocket.mSocket.on("orange_member_removed", orangememberRemoved);
            AppSocket.mSocket.on("permission_updated", permissionUpdated);
            AppSocket.mSocket.on("global_permission_updated", globalPermissionUpdated);
            AppSocket.mSocket.on("plan_updated", planupdate);
            AppSocket.mSocket.on("plan_error", planError);
            AppSocket.mSocket.on("plan_expired", plnaExpired);
            AppSocket.mSocket.on("user_updated", userdataupdate);
            AppSocket.mSocket.on("mark_favourite", isfavourite);
            AppSocket.mSocket.on("mute_conversation", ismuted);
            AppSocket.mSocket.on("server_check", servercheck);
            AppSocket.mSocket.on("read_receipt", readReceipt);
            AppSocket.mSocket.on("global_constants_updated", globalconstantsUpdate);
            AppSocket.mSocket.on("licence_expired", licenseExpired);
            AppSocket.mSocket.on("flag_message", flagmessage);
            AppSocket.mSocket.on("respond_later", respondLater);
            AppSocket.mSocket.on("edit_message", message_edit);
            AppSocket.mSocket.on("video_conference_permission", videoconferencepermission);
            AppSocket.mSocket.on("stop_video_conference", stopvideoconference);
            AppSocket.mSocket.on("leave_video_call", leavevideoconference);
            AppSocket.mSocket.on("participant_video_access_updated", videoconferenceparticipantaccessupdated);
            AppSocket.mSocket.on("video_conference_video_muted", videoconferencevideomuted);
            AppSocket.mSocket.on("video_conference_audio_muted", videoconferenceaudiomuted);
            AppSocket.mSocket.on("video_conference_update_lead", videoconferenceupdatelead);
            AppSocket.mSocket.on("add_video_conference_users", addvideoconferenceusers);
            AppSocket.mSocket.on("video_conference_remove_user", removevideoconferenceusers);
            AppSocket.mSocket.on("call_request", callRequest);
            AppSocket.mSocket.on("call_permission", callPermission);
            AppSocket.mSocket.on("initiate_call", initiateCall);
            AppSocket.mSocket.on("end_call", endCall);
            AppSocket.mSocket.on("request_stream", reqestStream);
            AppSocket.mSocket.on("stream_permission", streamPermission);
            AppSocket.mSocket.on("end_call_stream", endCallStream);
            AppSocket.mSocket.on("join_call", joincall);
            AppSocket.mSocket.on("mute_call_audio", muteAudioCall);
            AppSocket.mSocket.on("mute_call_video", muteVideoCall);
            AppSocket.mSocket.on("end_screen_share", endScreenShare);
            AppSocket.mSocket.on("call_stream_request", callStreamRequest);
            AppSocket.mSocket.on("call_mute_request", callMuteRequest);
            AppSocket.mSocket.on("call_remove_user", callRemoveUser);
            AppSocket.mSocket.on("call_new_participants", callNewParicipants);
            AppSocket.mSocket.on("call_update_host", callUpdatedHostUpdated);
            AppSocket.mSocket.on("call_user_video_status_updated", callUserVideoStatusUpdated);
            AppSocket.mSocket.on("leave_call", leaveCall);
            AppSocket.mSocket.on("request_join_call", requestJoinCall);
            AppSocket.mSocket.on("join_call_permission", joinCallPermission);
            AppSocket.mSocket.on("call_participant_status_updated", callParticipantStatusUpdate);
            AppSocket.mSocket.on("host_mute_audio", hostMuteAudio);
            AppSocket.mSocket.on("host_mute_video", hostMuteVideo);
            AppSocket.mSocket.on("end_jointly_code", stopJointlyCode);
            AppSocket.mSocket.on("call_signal", call_signal);
            AppSocket.mSocket.on("filedeck_tag_added", fileDeckTagUpdated);
            AppSocket.mSocket.on("filedeck_new_comment", fileDeckNewComment);
            AppSocket.mSocket.on("filedeck_filename_edited", fileDeckFileNameEdited);
            AppSocket.mSocket.on("filedeck_tag_removed", fileDeckTagRemoved);
            AppSocket.mSocket.on("mydeck_new_folder_created", myDecekNewFolderCreated);
            AppSocket.mSocket.on("mydeck_sub_folder_created", myDecekSubFolderCreated);
            AppSocket.mSocket.on("mydeck_folders_deleted", myDecekFoldersDeleted);
            AppSocket.mSocket.on("mydeck_folder_name_edited", myDecekFolderNameEdited);
            AppSocket.mSocket.on("mydeck_new_folder_comment", myDecekNewFolderComment);
            AppSocket.mSocket.on("mydeck_folder_tag_added", myDecekFolderTagAdded);
            AppSocket.mSocket.on("mydeck_folder_tag_removed", myDecekFolderTagRemoved);
            AppSocket.mSocket.on("mydeck_files_deleted", myDecekFilesDeleted);
            AppSocket.mSocket.on("mydeck_file_name_edited", myDecekFileNameEdited);
            AppSocket.mSocket.on("mydeck_new_file_comment", myDecekNewFileComment);
            AppSocket.mSocket.on("mydeck_file_tag_added", myDecekFileTagAdded);
            AppSocket.mSocket.on("mydeck_file_tag_removed", myDecekFileTagRemoved);
            AppSocket.mSocket.on("mydeck_file_uploaded", myDecekFileUpload);
            AppSocket.mSocket.on("attachment_placeholder_deleted", attachmentPlaceHolderDeleted);
            AppSocket.mSocket.on("unauthorized", unauthorized);
            AppSocket.mSocket.on("server_time", serverTime);
            AppSocket.mSocket.on("group_key", groupkey);
            AppSocket.mSocket.on("user_key", userkey);
            AppSocket.mSocket.on("mfa_pin_set", mfaKeySet);
            AppSocket.mSocket.on("update_unit_user_authorization", updateUnitUserAuthorization);
            AppSocket.mSocket.on("new_user_request_authorization", newUserRequestAuthorization);
            AppSocket.mSocket.on("user_removed_from_unit", userRemovedFromUnit);
            AppSocket.mSocket.on("user_added_to_unit", userAddToUnit);
            AppSocket.mSocket.on("unit_request_count", unitReqCount);
            AppSocket.mSocket.on("archived_messages", archivedMessages);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * conversationTable is created lazily on first use, so this works even if nothing earlier set
     * it.
     */
    private void updateTheSameUnitGloagId(String unitglobalid) {
       if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(getApplicationContext());

        }
        conversationTable.updateTheGloabalStatus(unitglobalid);

    }

    /**
     * The sync work runs on a new thread rather than the caller's. A failure to start that thread
     * is only printed.
     */
    private  void syncContacts(){
        try{
            Thread thread = new Thread(new SyncrThredContact());
            thread.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Splits contacts with entity_type 1 into two comma-joined id lists by is_global_user, then
     * marks them active or inactive. For example, ids 7 (global), 9 (not) and 12 (global) give
     * "7,12" as active and "9" as inactive. A missing is_global_user reads as 0 and counts as not
     * global. Other entity types are skipped.
     */
    private void getContactsFroServer(JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.optBoolean("success")) {
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            StringBuilder globalusercontacts = new StringBuilder();
            StringBuilder normalUserContact = new StringBuilder();
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int index = 0; index < jsonArray.length(); index++) {
                    if (jsonArray.optJSONObject(index).optInt("entity_type") == 1) {
                        if (jsonArray.optJSONObject(index).optInt("is_global_user") == 1) {
                            globalusercontacts.append(jsonArray.optJSONObject(index).optString("entity_id"));
                            globalusercontacts.append(",");
                        }else{
                            normalUserContact.append(jsonArray.optJSONObject(index).optString("entity_id"));
                            normalUserContact.append(",");
                        }}}
                  if(globalusercontacts.length()>0){
                      // drop the trailing comma
                      String globalcontacts = globalusercontacts.substring(0, globalusercontacts.toString().length() - 1);
                      // The substring above always drops exactly the last comma. For "7,12," this
                      // gives "7,12", so the list is never empty here.
                      if (globalcontacts != null && globalcontacts.length() > 0) {
                          conversationTable.updateTheGloablStatusAsActive(globalcontacts);
                      }
                  }
                // Same trailing-comma trim as for the global list. The list is non-empty here only
                // if some id was appended.
                if(normalUserContact.length()>0){
                    String localuser = normalUserContact.substring(0, normalUserContact.toString().length() - 1);
                    if (localuser != null && localuser.length() > 0) {
                        conversationTable.updateTheGloablStatusAsINActive(localuser);
                    }
                }

                // The refresh notice goes to the main activity handler (message 8) when it exists,
                // otherwise to the application handler (message 1). If both are null, no one is
                // told. It is only sent when data held at least one entry.
                if(HandlerHolder.mainActivityUiHandler!=null){
                    HandlerHolder.mainActivityUiHandler.obtainMessage(8).sendToTarget();
                }else{
                    if(HandlerHolder.applicationHandler!=null){
                        HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * Looks up the global status of userDetails.user_id and stores it. If userDetails is absent,
     * optJSONObject returns null and the chained call throws; that exception is only printed.
     */
    private void callApiForIsGlobalUser(JSONObject data) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("user_id", data.optJSONObject("userDetails").optString("user_id"));
            getTheGlobalUserResponce(ApiHelper.getInstance().requestServer(getApplicationContext(), parameters, Api.ApiIsGlobalUser()), data.optJSONObject("userDetails").optString("user_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored flag is only changed on a successful response. If is_global_user is absent from a
     * successful response, optInt writes 0.
     */
    private void getTheGlobalUserResponce(JSONObject responce, String userid) {
        try {
            if (responce != null && responce.optBoolean("success")) {
                usersTable.updateTheUserGlobalStatus(responce.optInt("is_global_user"), userid);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Each call listener below follows the same rule: it forwards the first event argument to
     * HandlerHolder.callerView under its own message code, but only while Helper.isInCall is true
     * and callerView is set. Otherwise the event is dropped and nothing is queued for later.
     */
    Emitter.Listener stopJointlyCode = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall) {
                if (HandlerHolder.callerView != null) {
                    HandlerHolder.callerView.obtainMessage(150, args[0]).sendToTarget();
                }
            }
        }
    };

    Emitter.Listener hostMuteAudio = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall) {
                if (HandlerHolder.callerView != null) {
                    HandlerHolder.callerView.obtainMessage(147, args[0]).sendToTarget();
                }
            }


        }
    };


    Emitter.Listener hostMuteVideo = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall) {
                if (HandlerHolder.callerView != null) {
                    HandlerHolder.callerView.obtainMessage(146, args[0]).sendToTarget();
                }
            }

        }
    };

    Emitter.Listener callParticipantStatusUpdate = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall) {
                if (HandlerHolder.callerView != null) {
                    HandlerHolder.callerView.obtainMessage(143, args[0]).sendToTarget();
                }
            }
        }
    };

    Emitter.Listener requestJoinCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall) {
                if (HandlerHolder.callerView != null) {
                    HandlerHolder.callerView.obtainMessage(140, args[0]).sendToTarget();
                }
            }

        }
    };


    /**
     * Forwards to callerView even when Helper.isInCall is false, unlike most call listeners. The
     * repeated null checks on args and args[0] add nothing beyond the first pair.
     */
    Emitter.Listener leaveCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null) {
                if (args[0] != null) {
                    if (args != null) {
                        if (args[0] != null) {
                            if (HandlerHolder.callerView != null) {
                                HandlerHolder.callerView.obtainMessage(148, args[0]).sendToTarget();
                            }
                        }
                    }
                }
            }

        }
    };


    Emitter.Listener callUpdatedHostUpdated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null) {
                if (args[0] != null) {
                    if (Helper.isInCall) {
                        if (HandlerHolder.callerView != null) {
                            HandlerHolder.callerView.obtainMessage(145, args[0]).sendToTarget();
                        }
                    }
                }
            }
        }
    };


    Emitter.Listener callMuteRequest = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null) {
                if (args[0] != null) {
                    if (Helper.isInCall) {
                        if (HandlerHolder.callerView != null) {
                            HandlerHolder.callerView.obtainMessage(144, args[0]).sendToTarget();
                        }
                    }
                }
            }
        }
    };


    /**
     * Also not gated on Helper.isInCall, so a stream request reaches callerView whenever that
     * handler is set.
     */
    Emitter.Listener callStreamRequest = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null) {
                if (args[0] != null) {
                    if (HandlerHolder.callerView != null) {
                        HandlerHolder.callerView.obtainMessage(136, args[0]).sendToTarget();
                    }
                }
            }
        }
    };


    /**
     * Not gated on Helper.isInCall, and it goes to AppSocket.eventHandler rather than callerView.
     * The payload is cast to JSONObject, so any other payload type throws ClassCastException on
     * the socket's event thread.
     */
    Emitter.Listener initiateCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args[0] != null) {
                if (AppSocket.eventHandler != null) {
                    JSONObject jsonObject = (JSONObject) args[0];
                    AppSocket.eventHandler.obtainMessage(600001, jsonObject).sendToTarget();
                }
            }
        }
    };



    /**
     * Unlike the other call listeners, this one passes the whole args array rather than args[0],
     * so the receiver of message 600006 gets an Object[].
     */
    Emitter.Listener endCallStream = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall) {
                if (HandlerHolder.callerView != null) {
                    HandlerHolder.callerView.obtainMessage(600006, args).sendToTarget();
                }
            }
        }
    };

    /**
     * The payload is cast to JSONObject, so a non-object payload throws here instead of reaching
     * callerView.
     */
    Emitter.Listener reqestStream = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall) {
                if(args[0]!=null) {
                    if (HandlerHolder.callerView != null) {
                        JSONObject data = (JSONObject) args[0];
                        HandlerHolder.callerView.obtainMessage(600004, data).sendToTarget();
                    }
                }
            }
        }
    };


    Emitter.Listener joincall = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if (Helper.isInCall) {
                if (HandlerHolder.callerView != null) {
                    HandlerHolder.callerView.obtainMessage(11, args[0]).sendToTarget();
                }
            }
        }

    };

    // Call participant muted the audio
    Emitter.Listener muteAudioCall = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if (Helper.isInCall) {
                if (HandlerHolder.callerView != null) {
                    HandlerHolder.callerView.obtainMessage(122, args[0]).sendToTarget();
                }

            }
        }

    };

    // Call participant muted the video
    Emitter.Listener muteVideoCall = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if (Helper.isInCall) {
                if (HandlerHolder.callerView != null) {
                    HandlerHolder.callerView.obtainMessage(125, args[0]).sendToTarget();
                }
            }
        }

    };

    // Video conference events, not handled
    Emitter.Listener videoconferencepermission = new Emitter.Listener() {
        @Override
        public void call(Object... args) {


        }
    };

    Emitter.Listener stopvideoconference = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };



    /**
     * Order matters. Preferences and database are emptied before the login screen opens, so login
     * starts with no stored session. Mode 0 is MODE_PRIVATE.
     */
    private void clearSharedDataAndDbData() {
        //clear sharedPreferences
        if (sharedPreferences == null)
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", 0);
        // apply() clears the in-memory preferences at once and writes to disk in the background,
        // so reads made right after this already see them empty.
        sharedPreferences.edit().clear().apply();
        // remove data from db as well
        BaseTable.getInstance(getApplicationContext()).truncateDataBase();
        //pass to login screen
        Navigation.getInstance().login(getApplicationContext());
    }


}
