package com.torviro.troopim.activity.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.BaseActivity;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group profile screen. Socket events reach it through socketconnectHandler as messages, keyed by
 * msg.what, and it also listens for clicks, touches, tab and page changes, and permission dialog
 * actions.
 */
public class GroupprofileActivity extends BaseActivity implements View.OnClickListener, TabLayout.OnTabSelectedListener,
        PermissionDialog.DialgActionsListener,
        ViewPager.OnPageChangeListener, View.OnTouchListener{

    boolean updating_group = false;

    /**
     * Each flag records the kind of the latest incoming call. A video call (96) clears the audio
     * flag, but an audio call (101) leaves the video flag as it was.
     */
    boolean is_audioCall_Detect = false, is_videoCall_Detect = false;


    boolean is_screenShare_Detect = false;

    /**
     * Call payloads live in fields rather than locals, so they are still there once a permission
     * or overlay request returns. They start as empty objects, not null.
     */
    JSONObject get_videoCall_object = new JSONObject();
    JSONObject get_audioCall_object = new JSONObject();

    /**
     * These statics point to the most recently created instance and are set in onCreate.
     */
    public static Context context;
    public static GroupprofileActivity groupContext;

    /**
     * The Handler is built with no Looper argument, so it binds to the looper of the thread that
     * creates the activity. The anonymous subclass holds a reference to this activity, which is
     * what the lint suppression covers.
     */
    @SuppressLint("HandlerLeak")
    public Handler socketconnectHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // One try wraps the whole dispatch. A msg.obj of the wrong type (ClassCastException)
            // or any failure inside a branch is printed and that message is dropped, and the
            // handler keeps serving later messages.
            try {
                if (msg.what == 1) {
                    // version_is_ok is read right after the emit, so callingEvents depends on the
                    // flag's value at that moment.
                    emitVersionMamangement();
                    if (AppSocket.version_is_ok) {
                        callingEvents();
                    }
                } else if (msg.what == 2) {
                    // Clearing the availability object before the disconnect handling means no
                    // stale online states survive the drop.
                    AppSocket.useravailableObject = new JSONObject();
                    socketOnDisconnect();
                } else if (msg.what == 3) {
                    socketFail();
                } else if (msg.what == 18) {
                    JSONObject get_data = (JSONObject) msg.obj;
                    updateMessageIfAlreadySent(get_data);
                } else if (msg.what == 8) {
                    JSONArray get_data = (JSONArray) msg.obj;
                    onMessageReceive(get_data);
                } else if (msg.what == 9) {
                    JSONArray get_data = (JSONArray) msg.obj;
                    onMessageSent(get_data);
                } else if (msg.what == 10) {
                    JSONObject get_data = (JSONObject) msg.obj;
                    onMessageDelivered(get_data);
                } else if (msg.what == 11) {
                    JSONObject get_data = (JSONObject) msg.obj;
                    onMessageRead(get_data);
                } else if (msg.what == 12) {
                    socketOnMessageSendingError((JSONObject) msg.obj);
                } else if (msg.what == 19) {
                    clearDataFromApp();
                } else if (msg.what == 5) {
                    usertyping((JSONObject) msg.obj);
                } else if (msg.what == 16) {
                    JSONObject get_data = (JSONObject) msg.obj;
                    onAddNewUser(get_data);
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 6) {
                        checkWhichActivityOpenForNewUserAdd(get_data);
                    }
                } else if (msg.what == 13) {
                    JSONObject get_data = (JSONObject) msg.obj;
                    onNewGroupCreated(get_data);
                } else if (msg.what == 14) {
                    // The flag is set before groupupdateData runs, so that call and anything after
                    // it see an update in progress.
                    updating_group = true;
                    JSONObject get_data = (JSONObject) msg.obj;
                    groupupdateData(get_data);
                } else if (msg.what == 27) {
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 6) {
                        checkProfilePageOpen(msg.obj);
                    }
                } else if (msg.what == 25) {
                    JSONArray get_data = (JSONArray) msg.obj;
                    getmissingMessagesFromServer(get_data);
                } else if (msg.what == 26) {
                    JSONObject get_data = (JSONObject) msg.obj;
                    updateUserPic(get_data);
                } else if (msg.what == 28) {
                    updateAccountVerify((JSONObject) msg.obj);
                    // The signup screen is told only when its handler is registered; otherwise
                    // only the local verification update happens.
                    if (HandlerHolder.signupVerify != null) {
                        HandlerHolder.signupVerify.obtainMessage(1).sendToTarget();
                    }
                } else if (msg.what == 22) {
                    JSONArray get_data = (JSONArray) msg.obj;
                    updateRecentPageUnreadCount(get_data);
                } else if (msg.what == 10001) {
                    JSONObject get_data = (JSONObject) msg.obj;
                    updateOnlineUserList(get_data);
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 6) {
                        // The last argument tells the status kinds apart: 1 for online, and 2, 3
                        // and 4 for the three status messages. The DND message passes false and 0.
                        checkWhichActivityOpenDND(get_data, true, 1);
                    }
                } else if (msg.what == 10002) {
                    JSONObject get_data = (JSONObject) msg.obj;
                    updateofflineUserList(get_data);
                } else if (msg.what == 100010) {
                    JSONObject statusOneObject = (JSONObject) msg.obj;
                    updateStatusOneUserList(statusOneObject);
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 6) {
                        checkWhichActivityOpenDND(statusOneObject, true, 2);
                    }

                } else if (msg.what == 100011) {
                    JSONObject statusTwoObject = (JSONObject) msg.obj;
                    updateStatusTwoUserList(statusTwoObject);
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 6) {
                        checkWhichActivityOpenDND(statusTwoObject, true, 3);
                    }

                } else if (msg.what == 100012) {
                    JSONObject statusThreeObject = (JSONObject) msg.obj;
                    updateStatusThreeUserList(statusThreeObject);
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 6) {
                        checkWhichActivityOpenDND(statusThreeObject, true, 4);
                    }
                } else if (msg.what == 10003) {
                    updateDndUserList((JSONObject) msg.obj);
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 6) {
                        checkWhichActivityOpenDND((JSONObject) msg.obj, false, 0);
                    }

                } else if (msg.what == 10004) {
                    // This message ignores msg.obj and uses the shared
                    // AppSocket.useravailableObject.
                    socketUserAvailableStatus(AppSocket.useravailableObject);
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 6) {
                        checkWhichActivityOpen(AppSocket.useravailableObject);
                    }

                } else if (msg.what == 100005) {
                    JSONObject statusObject = (JSONObject) msg.obj;
                    updateTheUserStatus(statusObject);
                    // Unlike the other status branches, this check runs whatever
                    // SOCKET_OPENED_ACTIVITY holds.
                    checkWhichActivityOpenForUserStatusUpdate(statusObject);
                } else if (msg.what == 100006) {
                    JSONObject get_message_ids =(JSONObject) msg.obj;
                    // Message 100006 and message 100009 share deleteMessageIdsFromDB and differ
                    // only in the mode argument: 0 here, 2 below.
                    deleteMessageIdsFromDB(get_message_ids,0);
                } else if (msg.what == 100009) {
                    JSONObject get_message_ids =(JSONObject) msg.obj;
                    deleteMessageIdsFromDB(get_message_ids,2);
                } else if (msg.what == 110) {
                    JSONObject get_object = (JSONObject) msg.obj;
                    allLiveTrackingList(get_object);
                } else if (msg.what == 108) {
                    JSONObject get_object = (JSONObject) msg.obj;
                    checkLocationTracking(get_object);
                } else if (msg.what == 105) {
                    JSONObject object = (JSONObject) msg.obj;
                    initLocationTracking(object);
                } else if (msg.what == 106) {
                    JSONObject object = (JSONObject) msg.obj;
                    locationTrackingPermission(object);
                } else if (msg.what == 107) {
                    JSONObject object = (JSONObject) msg.obj;
                    stopLocationTracking(object);
                } else if (msg.what == 109) {
                    JSONObject object = (JSONObject) msg.obj;
                    updateUserLastKnownLocation(object);
                } else if (msg.what == 200001) {
                    JSONObject object = (JSONObject) msg.obj;
                    initPrivateChat(object);
                } else if (msg.what == 200002) {
                    JSONObject object = (JSONObject) msg.obj;
                    privateChatPermission(object);
                } else if (msg.what == 200003) {
                    JSONObject object = (JSONObject) msg.obj;
                    endPrivateChat(object);
                } else if (msg.what == 200004) {
                    JSONObject object = (JSONObject) msg.obj;
                    checkPrivateChat(object);
                } else if (msg.what == 200005) {
                    JSONObject object = (JSONObject) msg.obj;
                    allBurnoutUserList(object);
                } else if (msg.what == 300001) {
                    JSONObject object = (JSONObject) msg.obj;
                    onSocketIsorangeMemberAdded(object);

                } else if (msg.what == 300002) {
                    JSONObject object = (JSONObject) msg.obj;
                    onSocketIsorangeMemberremoved(object);

                } else if (msg.what == 400001) {
                    JSONObject object = (JSONObject) msg.obj;
                    onSocketPermissionUpdated(object);
                    checkWhichActivityOpenForPermissionUpdate(object);
                }  else if (msg.what == 400002) {
                    JSONObject groupObject = (JSONObject) msg.obj;
                    onSocketGlobalPermissionUpdated(groupObject);
                    // The permission re-check runs on a new thread after a 2000 ms sleep, so this
                    // handler returns at once. It runs off the looper thread, after
                    // onSocketGlobalPermissionUpdated has already finished.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                checkWhichActivityOpenForPermissionUpdate(groupObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                } else if (msg.what == 500001) {
                    JSONObject userObject = (JSONObject) msg.obj;
                    onSocketUserUpdate(userObject);
                }
                else if (msg.what == 600001) {
                    socketOnInitiateCall((JSONObject) msg.obj);
                } else if (msg.what == 600003) {
                    socketOnCallEnd();
                }
                else if (msg.what == 111) {
                    onSocketUpdateFavourite((JSONObject) msg.obj);
                } else if (msg.what == 112) {
                    onSocketUpdateMuteConversation((JSONObject) msg.obj);
                }

                //------------Video_call Calling Module---------------------//

                /*Video-Call*/        else if (msg.what == 96) {
                    is_videoCall_Detect = true;
                    is_audioCall_Detect = false;
                    try {
                        get_videoCall_object = (JSONObject) msg.obj;

                        // Below API 23 there is no overlay permission, so the call screen opens
                        // straight away with no permission or connectivity check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                                if (Helper.getInstance().checkVideoCallPermission(GroupprofileActivity.this)) {
                                    if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                                        moveToVideoCallActivity(get_videoCall_object);
                                    } else {
                                        showToast(getString(R.string.Check_network_connection));
                                    }
                                } else {
                                    // Request code 127 is for video permissions, 125 for audio and
                                    // 130 for the overlay settings screen. The result comes back
                                    // later through the permission and activity-result callbacks,
                                    // not here.
                                    requestAppPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST, 127);
                                }
                            } else {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 130);
                            }
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            moveToVideoCallActivity(get_videoCall_object);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                /*Video-Call*/        else if (msg.what == 97) {

                    try {
                        JSONObject get_attempts_obj = (JSONObject) msg.obj;

                        // optInt returns 0 for a missing or non-numeric "permission", so such a
                        // payload takes the 0 branch. For 1 the payload goes to the viewer as
                        // message 2. For 2 it goes as message 3 with a busy toast. For 3 the
                        // result matches 0, plus a toast. Any other value does nothing.
                        if (get_attempts_obj.optInt("permission") == 1) {

                            if (HandlerHolder.videoCallViewer != null) {
                                HandlerHolder.videoCallViewer.obtainMessage(2, get_attempts_obj).sendToTarget();
                            }


                        } else if (get_attempts_obj.optInt("permission") == 0) {
                            if (HandlerHolder.dummyViewerActivity != null) {
                                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                            }

                            if (HandlerHolder.videoCallViewer != null) {
                                HandlerHolder.videoCallViewer.obtainMessage(1).sendToTarget();
                            }


                        } else if (get_attempts_obj.optInt("permission") == 2) {
                            if (HandlerHolder.videoCallViewer != null) {
                                HandlerHolder.videoCallViewer.obtainMessage(3, get_attempts_obj).sendToTarget();
                            }

                            ToastUtil.getInstance().showToast(GroupprofileActivity.this,
                                    getString(R.string.User_is_busy));

                        } else if (get_attempts_obj.optInt("permission") == 3) {
                            showToast(getString(R.string.videocall_feature_not_available));
                            if (HandlerHolder.dummyViewerActivity != null) {
                                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                            }

                            if (HandlerHolder.videoCallViewer != null) {
                                HandlerHolder.videoCallViewer.obtainMessage(1).sendToTarget();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 98) {
                    videoCallStop((JSONObject) msg.obj);
                } else if (msg.what == 100) {
                    stopIfAlreadyEngage((JSONObject) msg.obj);
                }

                //------------Audio_call Calling Module---------------------//


                /*Audio-Call*/        else if (msg.what == 101) {
                    // No inner try here, unlike the video branch, so a failure falls through to
                    // the outer catch.
                    is_audioCall_Detect = true;

                    get_audioCall_object = (JSONObject) msg.obj;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                            if (Helper.getInstance().chekRecordAudioPermission(GroupprofileActivity.this)) {
                                if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                                    moveToAudioCallActivity(get_audioCall_object);
                                } else {
                                    showToast(getString(R.string.Check_network_connection));
                                }
                            } else {
                                requestAppPermissions(Values.Permissions.AUDIORECORD_PERMISSION_LIST, 125);
                            }
                        } else {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 130);
                        }
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        moveToAudioCallActivity(get_audioCall_object);
                    }


                }


                /*Audio-Call*/        else if (msg.what == 102) {

                    try {
                        JSONObject get_attempts_obj = (JSONObject) msg.obj;
                        // Same rules as the video branch: a missing "permission" counts as 0, and
                        // values outside 0 to 3 are ignored.
                        if (get_attempts_obj.optInt("permission") == 1) {

                            if (HandlerHolder.audioCallViewer != null) {
                                HandlerHolder.audioCallViewer.obtainMessage(2, get_attempts_obj).sendToTarget();
                            }


                        } else if (get_attempts_obj.optInt("permission") == 0) {
                            if (HandlerHolder.dummyViewerActivity != null) {
                                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                            }

                            if (HandlerHolder.audioCallViewer != null) {
                                HandlerHolder.audioCallViewer.obtainMessage(1).sendToTarget();
                            }

                        } else if (get_attempts_obj.optInt("permission") == 2) {
                            if (HandlerHolder.audioCallViewer != null) {
                                HandlerHolder.audioCallViewer.obtainMessage(3, get_attempts_obj).sendToTarget();
                            }

                            ToastUtil.getInstance().showToast(GroupprofileActivity.this,
                                    getString(R.string.User_is_busy));

                        } else if (get_attempts_obj.optInt("permission") == 3) {
                            ToastUtil.getInstance().showToast(GroupprofileActivity.this,
                                    getString(R.string.audiocall_feature_not_available));
                            if (HandlerHolder.dummyViewerActivity != null) {
                                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                            }

                            if (HandlerHolder.audioCallViewer != null) {
                                HandlerHolder.audioCallViewer.obtainMessage(1).sendToTarget();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 103) {
                    audioCallStop((JSONObject) msg.obj);
                } else if (msg.what == 92) {

                    // The flag is set before the screen-share preview is opened.
                    is_screenShare_Detect = true;
                    moveToScreensharePreviewActivity((JSONObject) msg.obj);


                } else if (msg.what == 94) {

                    stopScreenSharing((JSONObject) msg.obj);


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Writes 6 here. Several branches in socketconnectHandler act only while
        // AppSocket.SOCKET_OPENED_ACTIVITY still holds 6, so once another screen overwrites it,
        // those checks stop running for this one.
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
        context = this;
        groupContext = this;
    }
}
