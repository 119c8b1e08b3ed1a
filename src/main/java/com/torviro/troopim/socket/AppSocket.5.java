package com.torviro.troopim.socket;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import io.socket.emitter.Emitter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.json.JSONObject;

/**
 * Application-wide socket state is held in static fields. Each listener forwards the server
 * payload in args[0] to a Handler under a fixed message code. The handler then processes it on its
 * own looper's thread.
 */
public class AppSocket extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Listeners compare this value with 3, to limit presence forwarding to the UI handler, and
     * with 4, to skip the conversation disconnect notice.
     */
    public static int SOCKET_OPENED_ACTIVITY = 0;
    public static Context context;
    /**
     * Maps a user id string to a status number from 0 to 4. It is rebuilt by
     * newuseravailablestatus.
     */
    public static JSONObject useravailableObject = new JSONObject();
    static int i = 0;
    public static SharedPreferences sharedPreferences;
    public static Handler eventHandler;
    Emitter.Listener newOnline = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    // The UI handler gets the event unless SOCKET_OPENED_ACTIVITY is 3 and the app
                    // is in the foreground. In this listener both sends depend on eventHandler
                    // being set.
                    if (SOCKET_OPENED_ACTIVITY != 3 || !Helper.getInstance().isAppForground(context)) {
                        if (HandlerHolder.newmessageUiHandler != null) {
                            HandlerHolder.newmessageUiHandler.obtainMessage(17, args[0]).sendToTarget();
                        }
                    }
                    eventHandler.obtainMessage(10001, args[0]).sendToTarget();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    Emitter.Listener newdnd = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // Here the UI-handler forwarding does not depend on eventHandler, so it happens
                // even when eventHandler is null.
                if (SOCKET_OPENED_ACTIVITY != 3 || !Helper.getInstance().isAppForground(context)) {
                    if (HandlerHolder.newmessageUiHandler != null) {
                        HandlerHolder.newmessageUiHandler.obtainMessage(16, args[0]).sendToTarget();
                    }
                }
                if (eventHandler != null) {
                    eventHandler.obtainMessage(10003, args[0]).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Emitter.Listener statusOptionOne = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {

                // There is no null check. When eventHandler is null, the NullPointerException is
                // caught and the event is lost.
                eventHandler.obtainMessage(100010, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Emitter.Listener statusOptionTwo = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {

                eventHandler.obtainMessage(100011, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Emitter.Listener statusOptionThree = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    eventHandler.obtainMessage(100012, args[0]).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Rebuilds the availability map from one payload that holds "online", "dnd", "status_option1",
     * "status_option2" and "status_option3" arrays. Each id maps to online 1, dnd 0, option1 2,
     * option2 3 and option3 4. If any array is absent, optJSONArray returns null and length()
     * throws. The catch below then leaves the map empty and sends no 10004.
     */
    Emitter.Listener newuseravailablestatus = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (useravailableObject != null) {
                    // The map is cleared before parsing. From here until the assignment at the
                    // end, readers on other threads see an empty object, not the previous
                    // statuses.
                    useravailableObject = new JSONObject();
                }
                // A payload that is not a JSONObject throws ClassCastException, which is caught
                // below.
                JSONObject jsonObject = (JSONObject) args[0];
                JSONObject result = new JSONObject();
                // The loops run in a fixed order and put() overwrites, so a later array wins for
                // an id listed twice. For example, id "7" in both "online" and "status_option2"
                // ends as 3. Reordering these loops changes that precedence.
                for (int i = 0; i < jsonObject.optJSONArray("online").length(); i++) {
                    result.put(jsonObject.optJSONArray("online").get(i).toString(), 1);
                }
                for (int i = 0; i < jsonObject.optJSONArray("dnd").length(); i++) {
                    result.put(jsonObject.optJSONArray("dnd").get(i).toString(), 0);
                }
                for (int i = 0; i < jsonObject.optJSONArray("status_option1").length(); i++) {
                    result.put(jsonObject.optJSONArray("status_option1").get(i).toString(), 2);
                }
                for (int i = 0; i < jsonObject.optJSONArray("status_option2").length(); i++) {
                    result.put(jsonObject.optJSONArray("status_option2").get(i).toString(), 3);
                }
                for (int i = 0; i < jsonObject.optJSONArray("status_option3").length(); i++) {
                    result.put(jsonObject.optJSONArray("status_option3").get(i).toString(), 4);
                }
                // The map is replaced only after every array has been read, so it never holds a
                // half-filled result.
                useravailableObject = result;
                eventHandler.obtainMessage(10004, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Emitter.Listener newOffline = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {

                // Uses the same foreground rule as newdnd, with code 18 for the UI handler and
                // 10002 for eventHandler.
                if (SOCKET_OPENED_ACTIVITY != 3 || !Helper.getInstance().isAppForground(context)) {
                    if (HandlerHolder.newmessageUiHandler != null) {
                        HandlerHolder.newmessageUiHandler.obtainMessage(18, args[0]).sendToTarget();
                    }
                }
                if (eventHandler != null) {
                    eventHandler.obtainMessage(10002, args[0]).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Calendar calendar = null;
    private Emitter.Listener verifyengage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(100, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener signupEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            try {
                eventHandler.obtainMessage(29, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener registerEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(30, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getScreenShare = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(92, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    private Emitter.Listener getScreenShareSignals = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(95, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getScreenSharePermission = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // On API 29 and above, an open call notification is dismissed before the event is
                // forwarded. It runs in its own try so a failure here still lets the event reach
                // eventHandler below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (Helper.isCallNotification) {
                        Helper.getInstance().removeCallNotification(getApplicationContext(), "troopmessengercall", String.valueOf(311212));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            try {
                eventHandler.obtainMessage(93, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Unlike the other stop listeners, this one only dismisses the call notification and forwards
     * nothing.
     */
    private Emitter.Listener stopScreenShare = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (Helper.isCallNotification) {
                        Helper.getInstance().removeCallNotification(getApplicationContext(), "troopmessengercall", String.valueOf(311212));
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }


        }
    };
    private Emitter.Listener joinVideoCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // The payload is delivered only while Helper.isInCall is set and the viewer
                // handler exists; otherwise it is dropped. The audio and screen-share variants
                // follow the same rule with their own flags.
                if (Helper.isInCall) {
                    if (HandlerHolder.videoCallViewer != null) {
                        HandlerHolder.videoCallViewer.obtainMessage(11, args[0]).sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener joinScreenshareCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (Helper.isScreenShare) {
                    if (HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(11, args[0]).sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener joinAudioCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (Helper.isInAudioCall) {
                    if (HandlerHolder.audioCallViewer != null) {
                        HandlerHolder.audioCallViewer.obtainMessage(11, args[0]).sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener getactivedevice = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(27, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getaccountverified = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(28, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    };
    private Emitter.Listener getmissingmessages = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(25, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    };
    Emitter.Listener userStatusUpdated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    eventHandler.obtainMessage(100005, args[0]).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    private Emitter.Listener stopVideoCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (Helper.isCallNotification) {
                        Helper.getInstance().removeCallNotification(getApplicationContext(), "troopmessengercall", String.valueOf(311212));
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            try {
                eventHandler.obtainMessage(98, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getvideoCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(96, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getVideocallPermission = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (Helper.isCallNotification) {
                        Helper.getInstance().removeCallNotification(getApplicationContext(), "troopmessengercall", String.valueOf(311212));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            try {
                eventHandler.obtainMessage(97, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    private Emitter.Listener getvideocallsignals = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(99, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener stopaudioCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (Helper.isCallNotification) {
                        Helper.getInstance().removeCallNotification(getApplicationContext(), "troopmessengercall", String.valueOf(311212));
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            try {

                eventHandler.obtainMessage(103, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getaudioCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(101, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getaudiocallPermission = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (Helper.isCallNotification) {
                        Helper.getInstance().removeCallNotification(getApplicationContext(), "troopmessengercall", String.valueOf(311212));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            try {
                eventHandler.obtainMessage(102, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getaudiocallsignals = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(104, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener userpicupdate = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(26, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener all_users_unread_msgcount = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(22, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public long mLastTimSync = 0;
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // Nothing runs unless the stored login flag is true. A connect while logged out
                // leaves Helper.socket_conneted unchanged and starts no sync.
                if (sharedPreferences.getBoolean("loginStatus", false)) {
                    Calendar calendar1 = Calendar.getInstance();
                    final String date_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(calendar1.getTime());
                    if (date_time != null && !date_time.trim().isEmpty() && !date_time.equals("null")) {
                        // The formatted local time is converted by the helper before being stored
                        // under "socket_connect_time". apply() writes it asynchronously.
                        String socket_connect_time = Helper.getInstance().localTimeToIndiaTime(date_time);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("socket_connect_time", socket_connect_time);
                        editor.apply();
                    }

                    // The flag is set before the worker threads start, so the code they run sees
                    // the socket as connected.
                    Helper.socket_conneted = true;
                    // The steps inside each thread run one after another in the listed order:
                    // pending unread ids, read receipts and deletes, then availability and last
                    // sync, then unsent messages. The two threads have no ordering between them.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            checkAndSentToUnreadMessageIds();
                            checkAndSentReadReceiptMessageIds();
                            checkAndSentTheDeleteMessages();
                            emituserAvailableStatus();
                            emitToSocketForLastSync();
                            sendUnSentMessagesToServer();
                        }
                    });
                    thread.start();
                    // eventHandler is not null-checked here. If it is null, the exception skips
                    // the viewer notices, the second thread and the call check, though the first
                    // thread has already started.
                    eventHandler.sendEmptyMessage(1);
                    if (HandlerHolder.videoCallViewer != null) {
                        HandlerHolder.videoCallViewer.obtainMessage(114).sendToTarget();
                    }
                    if (HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(114).sendToTarget();
                    }
                    if (HandlerHolder.newmessageUiHandler != null) {
                        HandlerHolder.newmessageUiHandler.obtainMessage(27).sendToTarget();
                    }
                    if (HandlerHolder.activtyHandler != null) {
                        HandlerHolder.activtyHandler.obtainMessage(15).sendToTarget();
                    }
                    emitUnitCountEvent();
                    // The second thread handles burnout users, stopping stale calls, permissions
                    // and video-call joins, apart from the first thread's message sync.
                    Thread thread2 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getTheallBurnoutUserList();
                            emitTheVideoScreenshareAudioStopcall();
                            getThePermissions(0);
                            checkAndAddTheJoinVideoCall();
                        }
                    });
                    thread2.start();
                    // An existing call object is checked only after reconnecting. Without one, no
                    // call state is re-examined.
                    if (Helper.callObject != null) {
                        checkCallActiveOrNot(Helper.callObject);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    boolean bulk = false;
    public long mLastClickTimeMillis = 0;
    public long mLastClickTimeLastSync = 0;
    boolean is_matched = false;
    private Emitter.Listener offlineMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(18, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener logout = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(19).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Object error = args[0];


        }
    };
    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // This listener has no try block. The flag is cleared first so handlers that react to
            // 113 and 20 already see the socket as disconnected.
            Helper.socket_conneted = false;
            if (HandlerHolder.screenShareViewer != null) {
                HandlerHolder.screenShareViewer.obtainMessage(113).sendToTarget();
            }

            if (HandlerHolder.videoCallViewer != null) {
                HandlerHolder.videoCallViewer.obtainMessage(113).sendToTarget();
            }
            if (HandlerHolder.mainActivityUiHandler != null) {
                HandlerHolder.mainActivityUiHandler.obtainMessage(20).sendToTarget();
            }
            // The conversation handler gets the disconnect notice unless SOCKET_OPENED_ACTIVITY is
            // 4.
            if (SOCKET_OPENED_ACTIVITY != 4) {
                if (HandlerHolder.conversationHandler != null) {
                    HandlerHolder.conversationHandler.obtainMessage(20).sendToTarget();
                }
            }
            // The last message id is stored after all handlers have been notified.
            storeTheLastMessageId();
        }
    };

    private Emitter.Listener getusersLastSeen = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(17, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    };
    private Emitter.Listener onTyping = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    eventHandler.obtainMessage(5, args[0]).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener onGrpupCreated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    eventHandler.obtainMessage(13, args[0]).sendToTarget();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    private Emitter.Listener onGrpupUpdated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (args[0] != null) {
                    JSONObject data = (JSONObject) args[0];
                    // A payload value of 9 updates group messages directly. This happens whether
                    // or not any handler is registered.
                    if (data.optInt("payload") == 9) {
                        updateTheGroupMessages(data.optString("group_id"), data.optInt("type"), data.optString("workspace_id"));
                    }
                }
                // When eventHandler is missing, the update is applied by groupUpdated only if
                // mainActivityUiHandler is also null. If only the main handler exists, the event
                // is dropped.
                if (eventHandler != null) {
                    eventHandler.obtainMessage(14, args[0]).sendToTarget();
                } else {
                    if (HandlerHolder.mainActivityUiHandler == null) {
                        JSONObject group_object = (JSONObject) args[0];
                        groupUpdated(group_object);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


}
