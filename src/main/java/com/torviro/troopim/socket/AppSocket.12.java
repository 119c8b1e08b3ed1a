package com.torviro.troopim.socket;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.activity.chat.AudioCalling.AudioCallingPreviewService;
import com.torviro.troopim.activity.chat.ScreenSharing.ScreenSharePreviewService;
import com.torviro.troopim.activity.chat.VideoCalling.VideoCallPreviewService;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.service.AttachmentForgroundService;
import com.torviro.troopim.service.AttachmentForgroundServiceOreo;
import com.torviro.troopim.service.AudioCallingService;
import com.torviro.troopim.service.ScreenSharingService;
import com.torviro.troopim.service.VideoCallingService;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSocket extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so one connection is shared by the whole process. It is null after socketDestroy, so
     * every reader must check it before use.
     */
    public static Socket mSocket;

    /**
     * Tears down the shared socket: disconnects if connected, detaches every listener this class
     * registered, then clears the static field. Any exception is printed and swallowed, so callers
     * never see a failure. A throw partway through leaves mSocket non-null with some listeners
     * still attached.
     */
    public void socketDestroy() {
        try {
            if (mSocket != null) {
                if (mSocket.connected()) {
                    mSocket.disconnect();
                }
                // Each off call is given the same listener instance that was registered, so it
                // removes only that handler and leaves any other listener on the same event in
                // place.
                mSocket.off(Socket.EVENT_CONNECT, onConnect);
                mSocket.off(Socket.EVENT_DISCONNECT, onDisconnect);
                mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
                mSocket.off("receive_message", onReceiveMessage);
                mSocket.off("message_sending_error", errorWhileSendingMessage);
                mSocket.off("message_sent", onMessageSent);
                mSocket.off("message_read", onMessageRead);
                mSocket.off("message_delivered", onMessageDelivered);
                mSocket.off("group_created", onGrpupCreated);
                mSocket.off("group_updated", onGrpupUpdated);
                mSocket.off("typing", onTyping);
                mSocket.off("user_created", newuseradded);
                mSocket.off("get_user_last_seen", getusersLastSeen);
                mSocket.off("sync_offline_messages", offlineMessage);
                mSocket.off("logout", logout);
                mSocket.off("get_missing_messages", getmissingmessages);
                mSocket.off("user_unread_messages_count", all_users_unread_msgcount);
                mSocket.off("user_pic_updated", userpicupdate);
                mSocket.off("get_active_devices", getactivedevice);
                mSocket.off("account_verified", getaccountverified);
                mSocket.off("user_status_updated", userStatusUpdated);
                mSocket.off("signup_event", signupEvent);
                mSocket.off("register_event", registerEvent);
                mSocket.off("video_call_user", getvideoCall);
                mSocket.off("video_signal", getvideocallsignals);
                mSocket.off("video_call_permission", getVideocallPermission);
                mSocket.off("stop_video_call", stopVideoCall);
                mSocket.off("audio_call_user", getaudioCall);
                mSocket.off("audio_signal", getaudiocallsignals);
                mSocket.off("audio_call_permission", getaudiocallPermission);
                mSocket.off("stop_audio_call", stopaudioCall);
                mSocket.off("share_screen", getScreenShare);
                mSocket.off("sharing_signal", getScreenShareSignals);
                mSocket.off("screen_share_permission", getScreenSharePermission);
                mSocket.off("stop_screen_sharing", stopScreenShare);
                mSocket.off("join_video_call", joinVideoCall);
                mSocket.off("join_audio_call", joinAudioCall);
                mSocket.off("join_screen_sharing", joinScreenshareCall);
                mSocket.off("is_calling_screen_active", verifyengage);
                mSocket.off("new_online", newOnline);
                mSocket.off("new_offline", newOffline);
                mSocket.off("new_dnd", newdnd);
                mSocket.off("get_new_users_available_status", newuseravailablestatus);
                mSocket.off("status_option1", statusOptionOne);
                mSocket.off("status_option2", statusOptionTwo);
                mSocket.off("status_option3", statusOptionThree);
                mSocket.off("delete_message", deleteMessage);
                mSocket.off("delete_message_offline", deleteMessageOffline);
                mSocket.off("recall_message", recallMessage);
                mSocket.off("troopim_version_management", appversion_management);
                mSocket.off("init_private_chat", initprivateChat);
                mSocket.off("private_chat_permission", privateChatpermission);
                mSocket.off("end_private_chat", endprivateChat);
                mSocket.off("check_private_chat", checkprivateChat);
                mSocket.off("get_all_burnouts", getAllBunrnoutList);
                mSocket.off("init_location_tracking", initLocationTracking);
                mSocket.off("location_tracking_permission", locationTrackingPermission);
                mSocket.off("stop_location_tracking", stopLocationTracking);
                mSocket.off("location_tracking_signal", locationTrackingSignal);
                mSocket.off("check_location_tracking", checkLocationTracking);
                mSocket.off("orange_member_added", orangememberAdded);
                mSocket.off("orange_member_removed", orangememberRemoved);
                mSocket.off("permission_updated", permissionUpdated);
                mSocket.off("global_permission_updated", globalPermissionUpdated);
                mSocket.off("plan_updated", planupdate);
                mSocket.off("plan_error", planError);
                mSocket.off("plan_expired", plnaExpired);
                mSocket.off("user_updated", userdataupdate);
                mSocket.off("mark_favourite", isfavourite);
                mSocket.off("mute_conversation", ismuted);
                mSocket.off("server_check", servercheck);
                mSocket.off("read_receipt", readReceipt);
                mSocket.off("global_constants_updated", globalconstantsUpdate);
                mSocket.off("licence_expired", licenseExpired);
                mSocket.off("flag_message", flagmessage);
                mSocket.off("respond_later", respondLater);
                mSocket.off("edit_message", message_edit);
                mSocket.off("video_conference_permission", videoconferencepermission);
                mSocket.off("stop_video_conference", stopvideoconference);
                mSocket.off("leave_video_call", leavevideoconference);
                mSocket.off("participant_video_access_updated", videoconferenceparticipantaccessupdated);
                mSocket.off("video_conference_video_muted", videoconferencevideomuted);
                mSocket.off("video_conference_audio_muted", videoconferenceaudiomuted);
                mSocket.off("video_conference_update_lead", videoconferenceupdatelead);
                mSocket.off("add_video_conference_users", addvideoconferenceusers);
                mSocket.off("video_conference_remove_user", removevideoconferenceusers);
                mSocket.off("call_request", callRequest);
                mSocket.off("initiate_call", initiateCall);
                mSocket.off("call_permission", callPermission);
                mSocket.off("end_call", endCall);
                mSocket.off("request_stream", reqestStream);
                mSocket.off("stream_permission", streamPermission);
                mSocket.off("end_call_stream", endCallStream);
                mSocket.off("join_call", joincall);
                mSocket.off("mute_call_audio", muteAudioCall);
                mSocket.off("mute_call_video", muteVideoCall);
                mSocket.off("end_screen_share", endScreenShare);
                mSocket.off("call_stream_request", callStreamRequest);
                mSocket.off("call_mute_request", callMuteRequest);
                mSocket.off("call_remove_user", callRemoveUser);
                mSocket.off("call_new_participants", callNewParicipants);
                mSocket.off("call_update_host", callUpdatedHostUpdated);
                mSocket.off("call_user_video_status_updated", callUserVideoStatusUpdated);
                mSocket.off("leave_call", leaveCall);
                mSocket.off("request_join_call", requestJoinCall);
                mSocket.off("join_call_permission", joinCallPermission);
                mSocket.off("call_participant_status_updated", callParticipantStatusUpdate);
                mSocket.off("host_mute_audio", hostMuteAudio);
                mSocket.off("host_mute_video", hostMuteVideo);
                mSocket.off("end_jointly_code", stopJointlyCode);
                mSocket.off("call_signal", call_signal);
                mSocket.off("filedeck_tag_added", fileDeckTagUpdated);
                mSocket.off("filedeck_new_comment", fileDeckNewComment);
                mSocket.off("filedeck_filename_edited", fileDeckFileNameEdited);
                mSocket.off("filedeck_tag_removed", fileDeckTagRemoved);
                mSocket.off("mydeck_new_folder_created", myDecekNewFolderCreated);
                mSocket.off("mydeck_sub_folder_created", myDecekSubFolderCreated);
                mSocket.off("mydeck_folders_deleted", myDecekFoldersDeleted);
                mSocket.off("mydeck_folder_name_edited", myDecekFolderNameEdited);
                mSocket.off("mydeck_new_folder_comment", myDecekNewFolderComment);
                mSocket.off("mydeck_folder_tag_added", myDecekFolderTagAdded);
                mSocket.off("mydeck_folder_tag_removed", myDecekFolderTagRemoved);
                mSocket.off("mydeck_file_name_edited", myDecekFileNameEdited);
                mSocket.off("mydeck_files_deleted", myDecekFilesDeleted);
                mSocket.off("mydeck_new_file_comment", myDecekNewFileComment);
                mSocket.off("mydeck_file_tag_added", myDecekFileTagAdded);
                mSocket.off("mydeck_file_tag_removed", myDecekFileTagRemoved);
                mSocket.off("mydeck_file_uploaded", myDecekFileUpload);
                mSocket.off("attachment_placeholder_deleted", attachmentPlaceHolderDeleted);
                mSocket.off("unauthorized",unauthorized);
                mSocket.off("server_time",serverTime);
                mSocket.off("group_key",groupkey);
                mSocket.off("user_key",userkey);
                mSocket.off("mfa_pin_set",mfaKeySet);
                mSocket.off("update_unit_user_authorization", updateUnitUserAuthorization);
                mSocket.off("new_user_request_authorization", newUserRequestAuthorization);
                mSocket.off("user_removed_from_unit", userRemovedFromUnit);
                mSocket.off("user_added_to_unit", userAddToUnit);
                mSocket.off("unit_request_count", unitReqCount);
                mSocket.off("archived_messages", archivedMessages);
                // Cleared only after every listener is off. Because the field is static, every
                // reader of AppSocket.mSocket sees null from here on, and a new socket must be
                // created before the next emit.
                mSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Emitter.Listener stopJointlyCode = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Every call listener below follows this pattern. sendToTarget queues the payload onto
            // the handler's own thread, so the call screen handles it there rather than on the
            // socket's event thread. When no call is active or the call screen has no handler, the
            // event is dropped, not kept for later. args[0] is read without a length check, so
            // each event must carry at least one argument.
            if (Helper.isInCall && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(150, args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener hostMuteAudio = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(147, args[0]).sendToTarget();
            }
        }
    };
    Emitter.Listener hostMuteVideo = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(146, args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener callParticipantStatusUpdate = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(143, args[0]).sendToTarget();
            }
        }
    };
    Emitter.Listener requestJoinCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(140, args[0]).sendToTarget();
            }
        }
    };
    Emitter.Listener leaveCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Unlike most call listeners, this one does not check Helper.isInCall. A leave notice
            // reaches the call screen whenever its handler exists.
            if (args != null && args[0] != null) {
                if (args != null && args[0] != null && HandlerHolder.callerView != null) {
                    HandlerHolder.callerView.obtainMessage(148, args[0]).sendToTarget();
                }
            }
        }
    };

    Emitter.Listener callUpdatedHostUpdated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null && args[0] != null) {
                if (Helper.isInCall && HandlerHolder.callerView != null) {
                    HandlerHolder.callerView.obtainMessage(145, args[0]).sendToTarget();
                }
            }
        }
    };
    Emitter.Listener callMuteRequest = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null && args[0] != null) {
                if (Helper.isInCall && HandlerHolder.callerView != null) {
                    HandlerHolder.callerView.obtainMessage(144, args[0]).sendToTarget();
                }
            }
        }
    };
    Emitter.Listener callStreamRequest = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null && args[0] != null) {
                // No Helper.isInCall check here either. A stream request is passed on whenever the
                // call screen handler exists.
                if (HandlerHolder.callerView != null) {
                    HandlerHolder.callerView.obtainMessage(136, args[0]).sendToTarget();
                }
            }
        }
    };

    Emitter.Listener initiateCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Routed to eventHandler instead of the call screen, so an incoming call is handled
            // even when no call is active. The payload must be a JSONObject; any other type throws
            // ClassCastException at the cast.
            if (args[0] != null) {
                if (eventHandler != null) {
                    JSONObject jsonObject = (JSONObject) args[0];
                    eventHandler.obtainMessage(600001, jsonObject).sendToTarget();
                }
            }
        }
    };
    Emitter.Listener endCallStream = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall) {
                if (HandlerHolder.callerView != null) {
                    // Passes the whole argument array rather than args[0], so the receiver gets an
                    // Object[] for this message.
                    HandlerHolder.callerView.obtainMessage(600006, args).sendToTarget();
                }
            }
        }
    };
    Emitter.Listener reqestStream = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall) {
                if (args[0] != null) {
                    if (HandlerHolder.callerView != null) {
                        // The payload must be a JSONObject, or the cast throws before anything is
                        // sent.
                        JSONObject jsonObject = (JSONObject) args[0];
                        HandlerHolder.callerView.obtainMessage(600004, jsonObject).sendToTarget();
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
    Emitter.Listener archivedMessages = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The payload must be a JSONObject. The stored per-user or per-group counts are
            // updated straight from it.
            if (args[0] != null) {
                JSONObject jsonObject = (JSONObject) args[0];

                if (jsonObject != null) {
                    conversationTable.updateUserOrGroupAllCounts(jsonObject);
                }
            }
        }
    };

    /**
     * Emits the rows that getWithOutAttachmentListParticularUser returns for loginUserID and
     * userId as one sync_offline_messages array. It then makes sure the attachment service is
     * running.
     */
    private void checkAndSentTheUserUnsentMessages(final String userId) {
        // Fetched on first use and kept in the field, so later calls reuse the same instance.
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(getApplicationContext());
        }
        try {
            List<JSONObject> jsonObjectList = conversationTable.getWithOutAttachmentListParticularUser(loginUserID, userId);
            // A null or empty list sends nothing, so the server never receives an empty batch.
            if (jsonObjectList != null && jsonObjectList.size() > 0) {
                JSONArray jsonArray = new JSONArray(jsonObjectList);
                // All rows go out in a single emit rather than one emit per message.
                mSocket.emit("sync_offline_messages", jsonArray);
            }
            boolean isAttachmentForegroundServiceIsRunning;
            // Android O and later get the Oreo variant, started through enqueueWork. Newer
            // versions restrict starting background services directly with startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                isAttachmentForegroundServiceIsRunning = Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundServiceOreo.class);
            } else {
                isAttachmentForegroundServiceIsRunning = Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundService.class);
            }
            // Start the attachment upload service if it is not already running
            if (!isAttachmentForegroundServiceIsRunning) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AttachmentForgroundServiceOreo.enqueueWork(getApplicationContext(), new Intent());
                } else {
                    startService(new Intent(getApplicationContext(), AttachmentForgroundService.class));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only loginStatus is set to false; every other key in the preference file is kept. apply
     * writes to disk asynchronously, but readers in this process see the new value at once.
     */
    private void clearData() {
        try {
            if (sharedPreferences == null) {
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            }
            sharedPreferences.edit().putBoolean("loginStatus", false).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Closes all running call screens and services, then returns to login if the app is in the foreground
    public void checkTheVideoOrScreenCall() {
        // Each open screen is told through its own handler to close. A screen with no handler is
        // skipped.
        if (HandlerHolder.videoCallViewer != null) {
            HandlerHolder.videoCallViewer.obtainMessage(5).sendToTarget();
        }
        if (HandlerHolder.screenShareViewer != null) {
            HandlerHolder.screenShareViewer.obtainMessage(15).sendToTarget();
        }
        if (HandlerHolder.audioCallViewer != null) {
            HandlerHolder.audioCallViewer.obtainMessage(5).sendToTarget();
        }
        if (HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(5).sendToTarget();
        }
        if (HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(5).sendToTarget();
        }
        // The stop is emitted here, before socketDestroy below sets mSocket to null.
        if (activeLocationTrackingUsersList != null && activeLocationTrackingUsersList.size() > 0) {
            emitToStopLocationTracking(activeLocationTrackingUsersList);
        }
        // Each service is stopped only if it is reported as running.
        if (Helper.getInstance().isMyServiceRunning(VideoCallingService.class, getApplicationContext())) {
            stopService(new Intent(getApplicationContext(), VideoCallingService.class));
        }
        if (Helper.getInstance().isMyServiceRunning(ScreenSharingService.class, getApplicationContext())) {
            stopService(new Intent(getApplicationContext(), ScreenSharingService.class));
        }
        if (Helper.getInstance().isMyServiceRunning(AudioCallingService.class, getApplicationContext())) {
            stopService(new Intent(getApplicationContext(), AudioCallingService.class));
        }
        if (Helper.getInstance().isMyServiceRunning(AudioCallingPreviewService.class, getApplicationContext())) {
            stopService(new Intent(getApplicationContext(), AudioCallingPreviewService.class));
        }
        if (Helper.getInstance().isMyServiceRunning(VideoCallPreviewService.class, getApplicationContext())) {
            stopService(new Intent(getApplicationContext(), VideoCallPreviewService.class));
        }
        if (Helper.getInstance().isMyServiceRunning(ScreenSharePreviewService.class, getApplicationContext())) {
            stopService(new Intent(getApplicationContext(), ScreenSharePreviewService.class));
        }
        // In the background the socket stays connected and no login screen opens. Only the call
        // screens and services are closed.
        if (Helper.getInstance().isAppForground(getApplicationContext())) {
            socketDestroy();
            Navigation.getInstance().login(getApplicationContext());
        }
    }
}
