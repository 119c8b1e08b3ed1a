/*
 * Handles push broadcasts that carry chat and call events, but only while the user is logged in
 * and restored. The extras are copied into a JSONObject and routed by message_type and payload.
 * Recall (payload 6) and workspace removal (payload 1) are handled first and end the call at once.
 * When Helper.socket_conneted is false, sync markers are saved first and the other payloads are
 * acted on here: reminder alarms with notifications, recent call invites through the moveTo
 * helpers, and ordinary messages that are stored and have their attachments fetched. A final
 * dispatch step may then pass the push to the main UI handler or the background service handler,
 * or start background work. The table and preference fields are filled lazily and shared by all
 * methods, and checkIfLoginEmployeeisExits relies on the context field that onReceive sets first.
 */
package com.torviro.troopim.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.database.WorkspaceTable;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.service.BackgroundServiceForOreo;
import com.torviro.troopim.service.SocketService;
import com.torviro.troopim.socket.AppSocket;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only broadcasts with the push RECEIVE action are processed. All work runs synchronously inside
 * onReceive except the attachment download.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Filled on first use by onReceive or by any helper, then reused by the later steps on the
     * same instance.
     */
    ConversationTable conversationTable;
    /**
     * Filled lazily by the moveTo helpers to look up the display name that goes into call
     * notifications.
     */
    UsersTable usersTable;
    /**
     * Set at the start of each onReceive. Helpers reload it only while it is still null, so the
     * public clearDataFromApp also works on an instance where onReceive has not set it.
     */
    SharedPreferences sharedPreferences;
    JobInfo job = null;
    /**
     * Set in onReceive before any helper runs. checkIfLoginEmployeeisExits takes no context
     * parameter and relies on this field.
     */
    Context context;
    JobScheduler jobScheduler;

    @Override
    public void onReceive(Context context, Intent msg) {
        // The whole handler sits in one try, so an exception at any step aborts the rest of the
        // routing and leaves only a printed trace.
        try {

            // Preferences are read first because both gates below depend on them. Nothing is done
            // unless loginStatus is true, and clearData sets that flag to false, which makes later
            // pushes do nothing.
            sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("loginStatus", false)) {
                // Also requires restoreStatus and the push RECEIVE action. Any other broadcast
                // falls through without effect.
                if (sharedPreferences != null && sharedPreferences.getBoolean("restoreStatus", false) && msg != null && msg.getAction() != null && msg.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {

                    // The sync markers are seeded before the message is stored further down, so
                    // they describe the database as it was before this push.
                    if (!Helper.socket_conneted) {
                        storeTheLastSyncMessages(context);
                    }

                    // A broadcast without extras makes keySet throw. The outer catch prints the
                    // trace and nothing further happens.
                    Bundle bundle = msg.getExtras();
                    // Built fresh for each push. Every later branch reads and edits this object,
                    // and the same instance is passed as obj to the handlers, so the msg_type
                    // rename and the call_data flattening are what they see.
                    JSONObject jsonObject = new JSONObject();
                    for (String key : bundle.keySet()) {
                        try {
                            // JSONObject.wrap exists only from API 19, so on older releases no key
                            // is copied. The object stays empty and is then routed as an ordinary
                            // message of type 0.
                            if (android.os.Build.VERSION.SDK_INT >= 19) {
                                // wrap keeps bundle strings as strings. Numeric fields below are
                                // therefore read through optInt's string coercion, so payload "6"
                                // gives 6.
                                jsonObject.put(key, JSONObject.wrap(bundle.get(key)));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Stored for checkIfLoginEmployeeisExits, which is reached through the payload
                    // 1 branch below.
                    this.context = context;

                    if (conversationTable == null) {
                        conversationTable = ConversationTable.getInstance(context);
                    }
                    // optString never returns null and yields "" for a missing key, so the rename
                    // happens only for a non-blank value that is not the literal "null". For
                    // example, msg_type "-1" becomes message_type "-1". When neither key exists,
                    // optInt("message_type") is 0 and the push is treated as an ordinary message.
                    if (jsonObject.optString("msg_type") != null && !jsonObject.optString("msg_type").trim().isEmpty() && !jsonObject.optString("msg_type").equals("null")) {
                        jsonObject.put("message_type", jsonObject.remove("msg_type"));
                    }

                    // Recorded for every push that gets this far, even one discarded later. A
                    // missing sender_id stores "" and a missing is_group stores 0.
                    sharedPreferences.edit().putString("fcm_sender_id", jsonObject.optString("sender_id")).apply();
                    sharedPreferences.edit().putInt("fcm_is_group", jsonObject.optInt("is_group")).apply();
                    // Control events carry message_type -1 and are told apart by payload. A recall
                    // is handled whatever the socket state, and it returns before the dispatch
                    // step.
                    if (jsonObject.optInt("message_type") == -1 && jsonObject.optInt("payload") == 6) {
                        if (conversationTable == null) {
                            conversationTable = ConversationTable.getInstance(context);
                        }
                        conversationTable.updateTheRecallMessage(context, jsonObject);
                        // a text taken back is no longer read in its notification
                        NotificationHelper.getInstance().sendNotifications(context, false, true);
                        return;
                    } else if (jsonObject.optInt("message_type") == -1 && jsonObject.optInt("payload") == 1) {
                        try {
                            checkAndDeleteTheWorkspaces(jsonObject, context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    } else {
                        // With the socket connected, none of the payloads below is acted on here
                        // and only the dispatch step after this block runs.
                        if (!Helper.socket_conneted) {
                            // Payload 7 is acted on only when getDifferenceBet reports a gap below
                            // 25 between request_time (converted by indiaTimeTolocalTime) and now.
                            if (jsonObject.optInt("message_type") == -1 && jsonObject.optInt("payload") == 7) {
                                String requestTime = Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("request_time"));
                                String currentTimeTime = Helper.getInstance().getDate(System.currentTimeMillis());
                                long difference = Helper.getInstance().getDifferenceBet(requestTime, currentTimeTime);
                                // A gap of 25 or more ends the work for this payload here.
                                // Dispatch still runs afterwards, but message 17 is never sent for
                                // control pushes.
                                if (difference < 25) {
                                    // The other party is whichever of user_id and entity_id
                                    // differs from the logged-in user, with user_id checked first.
                                    // For example, user_id "A", entity_id "B" and login "B" give
                                    // "A". If both equal the login user, the id stays empty.
                                    String locationId = "";
                                    if (!jsonObject.optString("user_id").equals(AppSocket.loginUserID)) {
                                        locationId = jsonObject.optString("user_id");
                                    } else if (!jsonObject.optString("entity_id").equals(AppSocket.loginUserID)) {
                                        locationId = jsonObject.optString("entity_id");
                                    }
                                    try {
                                        Alarm alarm = new Alarm();
                                        alarm.setId(locationId);
                                        alarm.setUserID(locationId);
                                        alarm.setEntityType(1);

                                        // Formatting to whole seconds and parsing back, both in
                                        // the default time zone, drops the milliseconds. For
                                        // example, 10:00:00.750 becomes 10:00:00, and adding 30
                                        // seconds sets the alarm for 10:00:30.
                                        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());

                                        Date currentLocalTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(currentTime);

                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTime(currentLocalTime);
                                        calendar.add(Calendar.SECOND, 30);

                                        alarm.setTime(calendar.getTimeInMillis());
                                        alarm.setAlarmActive(true);
                                        alarm.setRemainderTime(true);
                                        alarm.setLocationTracking(false);

                                        // A failure while building or setting the alarm is
                                        // printed, and the notification below is still shown.
                                        AlarmReceiver.setReminderAlarm(context, alarm);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Shown after the alarm whether or not the alarm succeeded. An
                                    // empty locationId is passed on as it is.
                                    NotificationHelper.getInstance().pushPrivateChatNotification(context, locationId, 1, 0);
                                }
                            } else if (jsonObject.optInt("message_type") == -1 && jsonObject.optInt("payload") == 8) {
                                String requestTime = Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("request_time"));
                                String currentTimeTime = Helper.getInstance().getDate(System.currentTimeMillis());
                                long difference = Helper.getInstance().getDifferenceBet(requestTime, currentTimeTime);
                                if (difference < 25) {
                                    String locationId = "";
                                    if (!jsonObject.optString("user_id").equals(AppSocket.loginUserID)) {
                                        locationId = jsonObject.optString("user_id");
                                    } else if (!jsonObject.optString("entity_id").equals(AppSocket.loginUserID)) {
                                        locationId = jsonObject.optString("entity_id");
                                    }
                                    int type = jsonObject.optInt("type");
                                    try {
                                        Alarm alarm = new Alarm();
                                        alarm.setId(locationId);
                                        alarm.setUserID(locationId);
                                        alarm.setEntityType(1);

                                        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());

                                        Date currentLocalTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(currentTime);

                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTime(currentLocalTime);
                                        calendar.add(Calendar.SECOND, 30);

                                        alarm.setTime(calendar.getTimeInMillis());
                                        alarm.setAlarmActive(true);
                                        alarm.setRemainderTime(true);
                                        alarm.setLocationTracking(true);

                                        AlarmReceiver.setReminderAlarm(context, alarm);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    NotificationHelper.getInstance().pushLocationTrackingNotification(context, locationId, 1, 0, type);
                                }
                            } else if (jsonObject.optInt("message_type") == -1 && jsonObject.optInt("payload") == 10) {
                                String messageTime = Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("time"));
                                String currentTimeTime = Helper.getInstance().getDate(System.currentTimeMillis());
                                long difference = Helper.getInstance().getDifferenceBet(messageTime, currentTimeTime);
                                if (difference < 25) {
                                    moveToAudioCallActivity(context, jsonObject);
                                }
                            } else if (jsonObject.optInt("message_type") == -1 && jsonObject.optInt("payload") == 2) {
                                String messageTime = Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("time"));
                                String currentTimeTime = Helper.getInstance().getDate(System.currentTimeMillis());
                                long difference = Helper.getInstance().getDifferenceBet(messageTime, currentTimeTime);
                                if (difference < 25) {
                                    moveToVideoCallActivity(context, jsonObject);
                                }
                            } else if (jsonObject.optInt("message_type") == -1 && jsonObject.optInt("payload") == 4) {
                                String messageTime = Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("time"));
                                String currentTimeTime = Helper.getInstance().getDate(System.currentTimeMillis());
                                long difference = Helper.getInstance().getDifferenceBet(messageTime, currentTimeTime);
                                if (difference < 25) {
                                    moveToScreenShareActivity(context, jsonObject);
                                }
                            } else if (jsonObject.optInt("message_type") == -1 && jsonObject.optInt("payload") == 12) {
                                String messageTime = Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("time"));
                                String currentTimeTime = Helper.getInstance().getDate(System.currentTimeMillis());
                                long difference = Helper.getInstance().getDifferenceBet(messageTime, currentTimeTime);
                                if (difference < 25) {
                                    moveToVideoConfActivity(context, jsonObject);
                                }
                            } else if (jsonObject.optInt("message_type") == -1) {
                                boolean videocallStatus = false;
                                try {
                                    // Flatten the nested call data into the top-level payload
                                    if (jsonObject.has("call_data")) {
                                        // call_data is parsed from its text, as an object or as a
                                        // string; text that is not valid JSON throws, and
                                        // videocallStatus stays false.
                                        JSONObject callJsonObject = new JSONObject(jsonObject.optString("call_data"));
                                        jsonObject.put("initiator_id", callJsonObject.optString("initiator_id"));
                                        // optJSONObject returns null when participants_data is
                                        // missing or is not an object, and putting null removes
                                        // the participants key.
                                        jsonObject.put("participants", callJsonObject.optJSONObject("participants_data"));
                                        jsonObject.put("time", callJsonObject.optString("time"));
                                        jsonObject.put("call_type", callJsonObject.optInt("call_type"));
                                        jsonObject.put("call_id", callJsonObject.optString("call_id"));
                                        // join_call is set to 1 only on this path. Pushes without
                                        // call_data leave it absent, so the pre-O intent receives
                                        // 0.
                                        jsonObject.put("join_call", 1);
                                        jsonObject.remove("call_data");
                                        videocallStatus = true;
                                    } else if (jsonObject.optInt("call_type") > 0) {
                                        videocallStatus = true;
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Read after flattening, so the time inside call_data replaces the
                                // outer one. If call_data failed to parse, videocallStatus is
                                // still false and the push is dropped.
                                String time = Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("time"));
                                String currentTime = Helper.getInstance().getDate(System.currentTimeMillis());
                                long difference = Helper.getInstance().getDifferenceBet(time, currentTime);
                                // Both the call test and the freshness test must hold; otherwise
                                // the invite is dropped with no notification.
                                if (videocallStatus && difference < 25) {
                                    moveToCallActivity(context, jsonObject);
                                }

                            } else if (jsonObject.optInt("message_type") != -1) {
                                // The message is written to the conversation table before the
                                // dispatch step below runs.
                                conversationTable.addOrUpdateMessage(jsonObject, true, false, false, true, true, true, true);
                                final JSONArray array = new JSONArray();
                                array.put(jsonObject);
                                // onReceive runs on the main thread by default, so the download is
                                // moved to a new thread, which may still be running after
                                // onReceive returns. The single message is wrapped in an array
                                // because downloadAttachments takes a JSONArray.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Helper.getInstance().downloadAttachments(array);
                                    }
                                }).start();
                            }
                        }


                        try {

                            // When the app is in the background, the push goes to the first live
                            // target: the main UI handler, then the background service handler,
                            // otherwise background work is started. Message 17 is sent only for
                            // non-control pushes whose payload is not 5. When neither handler
                            // exists, the service is started for any push type.
                            if (!Helper.getInstance().isAppForground(context)) {
                                if (HandlerHolder.mainActivityUiHandler != null) {
                                    try {
                                        if (jsonObject.optInt("message_type") != -1 && jsonObject.optInt("payload") != 5)
                                            if (HandlerHolder.mainActivityUiHandler != null) {
                                                Message message1 = HandlerHolder.mainActivityUiHandler.obtainMessage(17);
                                                message1.obj = jsonObject;
                                                message1.sendToTarget();
                                            }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (HandlerHolder.backgroundservice != null) {
                                    if (jsonObject.optInt("message_type") != -1 && jsonObject.optInt("payload") != 5)
                                        if (HandlerHolder.backgroundservice != null) {
                                            Message message1 = HandlerHolder.backgroundservice.obtainMessage(17);
                                            message1.obj = jsonObject;
                                            message1.sendToTarget();
                                        }
                                } else {
                                    // From Android O, starting a service while the app is in the
                                    // background throws IllegalStateException, so a job is
                                    // scheduled instead. Older releases start SocketService
                                    // directly.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                        try {
                                            BackgroundServiceForOreo.startJob();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Intent bkService = new Intent(context, SocketService.class);
                                        context.startService(bkService);
                                    }
                                }
                            } else {
                                try {
                                    // In the foreground with a live socket, non-control pushes
                                    // whose payload is not 5 go to the main UI handler as message
                                    // 17. Without a socket, a bare 1131 goes to the UI handler, or
                                    // 1022 to the service handler, whatever the push type.
                                    if (Helper.socket_conneted) {
                                        if (jsonObject.optInt("message_type") != -1 && jsonObject.optInt("payload") != 5)
                                            if (HandlerHolder.mainActivityUiHandler != null) {
                                                Message message1 = HandlerHolder.mainActivityUiHandler.obtainMessage(17);
                                                message1.obj = jsonObject;
                                                message1.sendToTarget();
                                            }
                                    } else {
                                        if (HandlerHolder.mainActivityUiHandler != null) {
                                            HandlerHolder.mainActivityUiHandler.obtainMessage(1131).sendToTarget();
                                        } else if (HandlerHolder.backgroundservice != null) {
                                            // 1022 is sent only when no main UI handler exists.
                                            HandlerHolder.backgroundservice.obtainMessage(1022).sendToTarget();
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

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the app is in the background and no main UI handler exists; otherwise the
     * invite is ignored here. From O, a call notification of kind 5 is posted. Earlier releases
     * open MainActivity directly, with the call fields as extras.
     */
    private void moveToCallActivity(Context context, JSONObject jsonObject) {
        try {
            if (!Helper.getInstance().isAppForground(context)) {
                if (HandlerHolder.mainActivityUiHandler == null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        if (usersTable == null) {
                            usersTable = UsersTable.getInstance(context);
                        }

                        // Unlike the other helpers, the name comes from initiator_id. It is put
                        // into the push before the push becomes the notification.
                        String initiator_id = jsonObject.optString("initiator_id");
                        jsonObject.put("name", usersTable.gettheUserName(initiator_id));


                        NotificationHelper.getInstance().sendCallNotification(jsonObject, context, 5);
                    } else {


                        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not
                        // an Activity. The flag extras mark this as a general call rather than any
                        // of the other modes.
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("user_id", AppSocket.loginUserID);
                        intent.putExtra("initiator_id", jsonObject.optString("initiator_id"));
                        intent.putExtra("call_type", jsonObject.optInt("call_type"));
                        // Participants that arrive as a string are passed on as they are. A
                        // missing one passes an empty string, which MainActivity cannot parse.
                        intent.putExtra("participants", jsonObject.optString("participants"));
                        intent.putExtra("call_id", jsonObject.optString("call_id"));
                        intent.putExtra("join_call", jsonObject.optInt("join_call"));
                        intent.putExtra("call", true);
                        intent.putExtra("notification", true);
                        intent.putExtra("screen_share", false);
                        intent.putExtra("videoconf", false);
                        intent.putExtra("audiocall", false);
                        intent.putExtra("videocall", false);
                        intent.putExtra("fcmnotification", false);
                        intent.putExtra("single_notification", false);
                        intent.putExtra("share", false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Reached only before O. From O, this helper never starts the activity
                        // itself.
                        context.startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same gating as moveToCallActivity, with notification kind 3. Its pre-O intent is the only
     * one among these helpers that also passes the whole push as callObject.
     */
    private void moveToVideoConfActivity(Context context, JSONObject jsonObject) {
        try {
            if (!Helper.getInstance().isAppForground(context)) {
                if (HandlerHolder.mainActivityUiHandler == null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        if (usersTable == null) {
                            usersTable = UsersTable.getInstance(context);
                        }
                        String current_user_id = AppSocket.loginUserID;
                        // The peer is share_user_id when the logged-in user is the push's user_id,
                        // and user_id otherwise. For example, login "B", user_id "B" and
                        // share_user_id "A" give "A". Both ids are trimmed only for the
                        // comparison.
                        String peer_user_id = AppSocket.loginUserID.trim().equals(jsonObject.optString("user_id").trim()) ? jsonObject.optString("share_user_id") : jsonObject.optString("user_id");

                        jsonObject.put("name", usersTable.gettheUserName(peer_user_id));

                        jsonObject.put("share_user_id", peer_user_id); // the notification's intents name the caller here
                        NotificationHelper.getInstance().sendCallNotification(jsonObject, context, 3);
                    } else {

                        Intent intent = new Intent(context, MainActivity.class);
                        // The pre-O path passes user_id and share_user_id unchanged, without the
                        // peer swap done on the O path.
                        intent.putExtra("user_id", jsonObject.optString("user_id"));
                        intent.putExtra("share_user_id", jsonObject.optString("share_user_id"));
                        intent.putExtra("notification", true);
                        intent.putExtra("screen_share", false);
                        intent.putExtra("call", false);
                        intent.putExtra("call_type", -1);
                        intent.putExtra("audiocall", false);
                        intent.putExtra("videocall", false);
                        intent.putExtra("videoconf", true);
                        intent.putExtra("fcmnotification", false);
                        intent.putExtra("single_notification", false);
                        intent.putExtra("share", false);
                        intent.putExtra("callObject", jsonObject.toString());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears message, workspace user, group and group member data, then checks whether the
     * logged-in user is still active. If not, loginStatus is set false and the login screen is
     * opened. Otherwise the main UI handler, when present, gets message 1137.
     */
    private void checkAndDeleteTheWorkspaces(JSONObject jsonObject, Context context) {
        try {
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(context);
            }
            WorkspaceTable.getInstance(context);
            UsersTable usersTable = UsersTable.getInstance(context);
            GroupsTable groupsTable = GroupsTable.getInstance(context);
            if (sharedPreferences == null)
                sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            // These removals run unconditionally and before the check, so the local data is gone
            // whether or not the user stays logged in.
            conversationTable.removeTheMessagesTableData();
            usersTable.removeTheWorkspaceIdUsers();
            groupsTable.removeTheGroupDataWorkspaceId();
            groupsTable.removeTheGroupMembersDataWorkspaceId();
            // Any exception inside the check yields false, which leads to the logout path below.
            boolean isExists = checkIfLoginEmployeeisExits();

            if (!isExists) {
                clearDataFromApp(context);
                Navigation.getInstance().login(context);
            } else {
                if (HandlerHolder.mainActivityUiHandler != null)
                    HandlerHolder.mainActivityUiHandler.obtainMessage(1137).sendToTarget();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the context field set by onReceive whenever conversationTable is not yet loaded.
     * Returns getUserActive for the logged-in id, or false on any exception.
     */
    private boolean checkIfLoginEmployeeisExits() {
        boolean status = false;
        try {
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(context);
            }

            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            }
            status = conversationTable.getUserActive(AppSocket.loginUserID);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Public entry to the logout step. It only sets loginStatus to false, which makes onReceive
     * ignore every later push until the flag is true again.
     */
    public void clearDataFromApp(Context context) {
        clearData(context);
    }

    private void clearData(Context context) {
        try {
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            }
            sharedPreferences.edit().putBoolean("loginStatus", false).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds three preference keys from the database, each only when its stored value is missing,
     * blank or the text "null"; values already present are kept. All three writes share one editor
     * and one apply.
     */
    private void storeTheLastSyncMessages(Context context) {
        try {

            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            }
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(context);
            }
            // An absent key reads as "", which counts as missing below and triggers seeding.
            String syncMessagesByTime = sharedPreferences.getString("sync_messages_by_time", "");
            String contactSyncByTime = sharedPreferences.getString("sync_contacts_by_time", "");

            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (syncMessagesByTime == null || syncMessagesByTime.trim().isEmpty() || syncMessagesByTime.trim().equals("null") || syncMessagesByTime.trim().length() == 0) {
                String lastSyncTime = conversationTable.getTheLastUpdateTimeFromDB();
                editor.putString("sync_messages_by_time", lastSyncTime);
            }
            if (contactSyncByTime == null || contactSyncByTime.trim().isEmpty() || contactSyncByTime.trim().equals("null") || contactSyncByTime.trim().length() == 0) {
                editor.putString("sync_contacts_by_time", UsersTable.getInstance(context).getTheLastupdatedTime());
            }

            String lastMessageId = sharedPreferences.getString("db_last_message_id", "");
            if (lastMessageId == null || lastMessageId.trim().isEmpty() || lastMessageId.trim().equals("null")) {
                editor.putString("db_last_message_id", conversationTable.getTheLastMessageId());
            }
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached for payload 10. Gating and peer choice are as in moveToVideoConfActivity, the
     * notification kind is 0, and the pre-O intent sets audiocall.
     */
    private void moveToAudioCallActivity(Context context, JSONObject jsonObject) {
        try {
            if (!Helper.getInstance().isAppForground(context)) {
                if (HandlerHolder.mainActivityUiHandler == null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        if (usersTable == null) {
                            usersTable = UsersTable.getInstance(context);
                        }
                        String current_user_id = AppSocket.loginUserID;
                        String peer_user_id = AppSocket.loginUserID.trim().equals(jsonObject.optString("user_id").trim()) ? jsonObject.optString("share_user_id") : jsonObject.optString("user_id");

                        jsonObject.put("name", usersTable.gettheUserName(peer_user_id));


                        jsonObject.put("share_user_id", peer_user_id); // the notification's intents name the caller here
                        NotificationHelper.getInstance().sendCallNotification(jsonObject, context, 0);
                    } else {

                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("user_id", jsonObject.optString("user_id"));
                        intent.putExtra("share_user_id", jsonObject.optString("share_user_id"));
                        intent.putExtra("notification", true);
                        intent.putExtra("screen_share", false);
                        intent.putExtra("videocall", false);
                        intent.putExtra("call", false);
                        intent.putExtra("call_type", -1);
                        intent.putExtra("audiocall", true);
                        intent.putExtra("fcmnotification", false);
                        intent.putExtra("single_notification", false);
                        intent.putExtra("share", false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached for payload 2. Gating and peer choice are the same, the notification kind is 1, and
     * the pre-O intent sets videocall.
     */
    private void moveToVideoCallActivity(Context context, JSONObject jsonObject) {
        try {
            if (!Helper.getInstance().isAppForground(context)) {
                if (HandlerHolder.mainActivityUiHandler == null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        if (usersTable == null) {
                            usersTable = UsersTable.getInstance(context);
                        }
                        String current_user_id = AppSocket.loginUserID;
                        String peer_user_id = AppSocket.loginUserID.trim().equals(jsonObject.optString("user_id").trim()) ? jsonObject.optString("share_user_id") : jsonObject.optString("user_id");

                        jsonObject.put("name", usersTable.gettheUserName(peer_user_id));


                        jsonObject.put("share_user_id", peer_user_id); // the notification's intents name the caller here
                        NotificationHelper.getInstance().sendCallNotification(jsonObject, context, 1);
                    } else {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("user_id", jsonObject.optString("user_id"));
                        intent.putExtra("share_user_id", jsonObject.optString("share_user_id"));
                        intent.putExtra("notification", true);
                        intent.putExtra("screen_share", false);
                        intent.putExtra("audiocall", false);
                        intent.putExtra("call", false);
                        intent.putExtra("call_type", -1);
                        intent.putExtra("videocall", true);
                        intent.putExtra("fcmnotification", false);
                        intent.putExtra("single_notification", false);
                        intent.putExtra("share", false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached for payload 4. Gating and peer choice are the same, the notification kind is 2, and
     * the pre-O intent sets screen_share.
     */
    private void moveToScreenShareActivity(Context context, JSONObject jsonObject) {
        try {
            if (!Helper.getInstance().isAppForground(context)) {
                if (HandlerHolder.mainActivityUiHandler == null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        if (usersTable == null) {
                            usersTable = UsersTable.getInstance(context);
                        }
                        String current_user_id = AppSocket.loginUserID;
                        String peer_user_id = AppSocket.loginUserID.trim().equals(jsonObject.optString("user_id").trim()) ? jsonObject.optString("share_user_id") : jsonObject.optString("user_id");
                        jsonObject.put("name", usersTable.gettheUserName(peer_user_id));

                        jsonObject.put("share_user_id", peer_user_id); // the notification's intents name the caller here
                        NotificationHelper.getInstance().sendCallNotification(jsonObject, context, 2);
                    } else {


                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("user_id", jsonObject.optString("user_id"));
                        intent.putExtra("share_user_id", jsonObject.optString("share_user_id"));
                        intent.putExtra("notification", true);
                        intent.putExtra("call", false);
                        intent.putExtra("call_type", -1);
                        intent.putExtra("screen_share", true);
                        intent.putExtra("audiocall", false);
                        intent.putExtra("videocall", false);
                        intent.putExtra("fcmnotification", false);
                        intent.putExtra("single_notification", false);
                        intent.putExtra("share", false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);


                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
