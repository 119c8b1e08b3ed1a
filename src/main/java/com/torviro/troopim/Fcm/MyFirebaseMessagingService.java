/*
 * Handles Firebase data pushes for a logged-in, restored account, turning each into stored
 * messages, notifications, call screens or a workspace purge. onMessageReceived renames msg_type
 * to message_type and records the sender. It then dispatches on message_type -1 plus a payload
 * code: recall and workspace pushes act at once, while chat, location, call and message pushes are
 * acted on only when Helper.socket_conneted is false. Time-critical pushes are dropped unless
 * getDifferenceBet gives under 25, and the call helpers pick a notification or a direct
 * MainActivity launch by API level and foreground state. The preferences, conversation table and
 * users table fields are opened lazily by whichever method needs them first, then shared.
 */
package com.torviro.troopim.Fcm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.login.presenter.LoginPresenter;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.database.WorkspaceTable;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.receiver.AlarmReceiver;
import com.torviro.troopim.service.BackgroundServiceForOreo;
import com.torviro.troopim.service.SocketService;
import com.torviro.troopim.socket.AppSocket;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "MyFirebaseMsgService";
	/**
	 * Set to the application context at the start of every push; checkIfLoginEmployeeisExits reads
	 * this field, so it must already be set when the workspace purge runs.
	 */
	Context context;
	/**
	 * Every method opens the same preferences file, so whichever runs first creates it and the
	 * rest reuse it.
	 */
	SharedPreferences sharedPreferences;
	ConversationTable conversationTable;
	int count = 0;
	private LoginPresenter presenter;
	/**
	 * Created on the first call path that needs a caller's display name and reused for later
	 * pushes.
	 */
	UsersTable usersTable;
	AppSocket appSocket;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		if (remoteMessage != null) {
			context = this.getApplicationContext();
			if (conversationTable == null) {
				conversationTable = ConversationTable.getInstance(getApplicationContext());
			}

			if (sharedPreferences == null) {
				sharedPreferences = this.getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
			}
			// Both flags default to false, so a push received before login or before restore
			// finishes is dropped with nothing stored.
			if (sharedPreferences.getBoolean("loginStatus", false)) {
				if (sharedPreferences.getBoolean("restoreStatus", false)) {
					// Runs before this push is stored, so any empty sync keys are seeded from the
					// database as it stood before the message arrived.
					if (!Helper.socket_conneted) {
						storeTheLastSyncMessages(context);
					}
					// A push with an empty data map does nothing beyond the sync seeding above.
					if (remoteMessage.getData().size() > 0) {
						Map<String, String> params = remoteMessage.getData();
						// FCM data values are all strings. The optInt calls below still read them
						// as numbers because org.json coerces numeric strings, and a missing or
						// non-numeric value reads as 0.
						final JSONObject object = new JSONObject(params);
						// Only a real msg_type is moved to message_type, so all later checks read
						// one key; an empty value or the literal text null leaves the object
						// unchanged.
						if (!(object.optString("msg_type") == null) && !object.optString("msg_type").trim().isEmpty() && !object.optString("msg_type").equals("null")) {
							try {
								// remove returns the old value, so the value keeps its string form
								// under the new key.
								object.put("message_type", object.remove("msg_type"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// A missing sender_id stores an empty string and a missing is_group stores
						// 0, overwriting the previous push's values.
						sharedPreferences.edit().putString("fcm_sender_id", object.optString("sender_id")).apply();

						sharedPreferences.edit().putInt("fcm_is_group", object.optInt("is_group")).apply();

						// message_type -1 marks a control push whose payload code picks the
						// branch. The recall and payload-1 branches run whatever the socket state
						// is, and they skip the handler routing at the end of the method.
						if (object.optInt("message_type") == -1 && object.optInt("payload") == Values.NotificationPayloads.NOTIFICATION_MESSAGE_RECALL_PAYLOAD) {
							conversationTable.updateTheRecallMessage(context, object);
							// a text taken back is no longer read in its notification
							NotificationHelper.getInstance().sendNotifications(context, false, true);
						} else if (object.optInt("message_type") == -1 && object.optInt("payload") == 1) {
							// The purge catches its own errors too; this outer catch only covers
							// anything thrown outside that try.
							try {
								checkAndDeleteTheWorkspaces(object, context);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// With the socket down this push is acted on here; with it up only the
							// trumpet re-post in the else branch runs.
							if (!Helper.socket_conneted) {
								if (object.optInt("message_type") == -1 && object.optInt("payload") == Values.NotificationPayloads.NOTIFICATION_PRIVATE_CHAT) {
									// Private chat and location pushes carry their stamp in
									// request_time, while call pushes use time.
									String dateFromServer = object.optString("request_time");
									dateFromServer = Helper.getInstance().indiaTimeTolocalTime(dateFromServer);
									String currentLocalDateTimeString = Helper.getInstance().getDate((System.currentTimeMillis()));
									long seconds = Helper.getInstance().getDifferenceBet(dateFromServer, currentLocalDateTimeString);
									// The push is acted on only when getDifferenceBet reports
									// under 25. A stale push, for example one giving 40, sets no
									// alarm and posts no notification.
									if (seconds < 25L) {
										String conversationID = "";
										// The conversation partner is whichever of user_id and
										// entity_id is not the logged-in user. With login 7,
										// user_id 7 and entity_id 12 it is 12; if both equal 7 it
										// stays empty.
										if (!object.optString("user_id").equals(AppSocket.loginUserID)) {
											conversationID = object.optString("user_id");
										} else if (!object.optString("entity_id").equals(AppSocket.loginUserID)) {
											conversationID = object.optString("entity_id");
										}

										try {
											Alarm alarm = new Alarm();
											alarm.setId(conversationID);
											alarm.setUserID(conversationID);
											alarm.setEntityType(1);
											long time = System.currentTimeMillis();
											// Formatting to whole seconds and parsing back drops
											// the milliseconds: now at 12:00:07.850 becomes
											// 12:00:07.000, so the alarm fires at 12:00:37.000.
											SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											Date resultDate = new Date(time);
											String timestamp = simpleDateFormat.format(resultDate);

											Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestamp);
											Calendar calendar = Calendar.getInstance();
											calendar.setTime(date);
											calendar.add(Calendar.SECOND, 30);
											long calTime = calendar.getTimeInMillis();

											alarm.setTime(calTime);
											alarm.setAlarmActive(true);
											alarm.setRemainderTime(true);
											alarm.setLocationTracking(false);
											// Alarm errors are caught separately, so the
											// notification below is still posted when scheduling
											// fails.
											AlarmReceiver.setReminderAlarm(context, alarm);
										} catch (Exception e) {
											e.printStackTrace();
										}
										NotificationHelper.getInstance().pushPrivateChatNotification(context, conversationID, 1, 0);
									}
								} else if (object.optInt("message_type") == -1 && object.optInt("payload") == Values.NotificationPayloads.NOTIFICATION_LOCATION_TRACKING) {

									String dateFromServer = object.optString("request_time");

									dateFromServer = Helper.getInstance().indiaTimeTolocalTime(dateFromServer);

									String currentLocalDateTimeString = Helper.getInstance().getDate((System.currentTimeMillis()));

									long seconds = Helper.getInstance().getDifferenceBet(dateFromServer, currentLocalDateTimeString);
									// Same freshness check and partner choice as the private chat
									// branch; the alarm differs only in having location tracking
									// on.
									if (seconds < 25L) {
										String conversationID = "";
										if (!object.optString("user_id").equals(AppSocket.loginUserID)) {
											conversationID = object.optString("user_id");
										} else if (!object.optString("entity_id").equals(AppSocket.loginUserID)) {
											conversationID = object.optString("entity_id");
										}

										// A missing type reads as 0 and is passed through to the
										// notification unchanged.
										int type = object.optInt("type");

										try {
											Alarm alarm = new Alarm();
											alarm.setId(conversationID);
											alarm.setUserID(conversationID);
											alarm.setEntityType(1);
											long time = System.currentTimeMillis();
											SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											Date resultDate = new Date(time);
											String timestamp = simpleDateFormat.format(resultDate);

											Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestamp);
											Calendar calendar = Calendar.getInstance();
											calendar.setTime(date);
											calendar.add(Calendar.SECOND, 30);
											long calTime = calendar.getTimeInMillis();

											alarm.setTime(calTime);
											alarm.setAlarmActive(true);
											alarm.setRemainderTime(true);
											alarm.setLocationTracking(true);
											AlarmReceiver.setReminderAlarm(context, alarm);
										} catch (Exception e) {
											e.printStackTrace();
										}
										NotificationHelper.getInstance().pushLocationTrackingNotification(context, conversationID, 1, 0, type);
									}
								} else if (object.optInt("message_type") == -1 && object.optInt("payload") == Values.NotificationPayloads.NOTIFICATION_AUDIO_CALL) {

									String dateFromServer = object.optString("time");
									dateFromServer = Helper.getInstance().indiaTimeTolocalTime(dateFromServer);

									String currentLocalDateTimeString = Helper.getInstance().getDate((System.currentTimeMillis()));

									long seconds = Helper.getInstance().getDifferenceBet(dateFromServer, currentLocalDateTimeString);
									if (seconds < 25L) {
										// Each call helper acts only while the app is in the
										// background with no main UI handler; otherwise the push
										// is ignored here.
										moveToAudioCallActivity(context, object);
									}
								} else if (object.optInt("message_type") == -1 && object.optInt("payload") == Values.NotificationPayloads.NOTIFICATION_VIDEO_CALL_INIT_PAYLOAD) {
									String dateFromServer = object.optString("time");

									dateFromServer = Helper.getInstance().indiaTimeTolocalTime(dateFromServer);

									String currentLocalDateTimeString = Helper.getInstance().getDate((System.currentTimeMillis()));

									long seconds = Helper.getInstance().getDifferenceBet(dateFromServer, currentLocalDateTimeString);
									if (seconds < 25L) {
										moveToVideoCallActivity(context, object);
									}
								} else if (object.optInt("message_type") == -1 && object.optInt("payload") == Values.NotificationPayloads.NOTIFICATION_SCREEN_SHARING) {
									String dateFromServer = object.optString("time");

									dateFromServer = Helper.getInstance().indiaTimeTolocalTime(dateFromServer);

									String currentLocalDateTimeString = Helper.getInstance().getDate((System.currentTimeMillis()));

									long seconds = Helper.getInstance().getDifferenceBet(dateFromServer, currentLocalDateTimeString);
									if (seconds < 25L) {
										moveToScreenShareActivity(context, object);
									}
								} else if (object.optInt("message_type") == -1 && object.optInt("payload") == Values.NotificationPayloads.NOTIFICATION_VIDEO_CONF) {
									String dateFromServer = object.optString("time");

									dateFromServer = Helper.getInstance().indiaTimeTolocalTime(dateFromServer);

									String currentLocalDateTimeString = Helper.getInstance().getDate((System.currentTimeMillis()));

									long seconds = Helper.getInstance().getDifferenceBet(dateFromServer, currentLocalDateTimeString);
									if (seconds < 25L) {
										moveToVideoConfActivity(context, object);
									}
								} else if (object.optInt("message_type") == -1) {
									// Any other control payload is treated as a possible call,
									// described either by a nested call_data or by flat fields.
									boolean hasCall = false;
									try {
										// call_data is parsed from its text, as an object or as the
										// string FCM sends. Text that is not valid JSON throws. The
										// catch below swallows it, and no call is started.
										if (object.has("call_data")) {
											// flatten the call data into the message object
											JSONObject callData = new JSONObject(object.optString("call_data"));
											object.put("initiator_id", callData.optString("initiator_id"));
											// A missing participants_data makes put remove the
											// participants key. The direct MainActivity launches
											// in moveToCallActivity then pass an empty participants
											// string, which MainActivity cannot parse, and start
											// nothing.
											object.put("participants", callData.optJSONObject("participants_data"));
											object.put("time", callData.optString("time"));
											object.put("call_type", callData.optInt("call_type"));
											object.put("call_id", callData.optString("call_id"));
											// join_call 1 is set only on the call_data path; a
											// flat push keeps whatever join_call it carried, or 0
											// through optInt.
											object.put("join_call", 1);
											object.remove("call_data");

											hasCall = true;
										} else if (object.optInt("call_type") > 0) {
											hasCall = true;
										}

										// Freshness is checked after flattening, so for call_data
										// pushes the stamp comes from inside call_data.
										String time = Helper.getInstance().indiaTimeTolocalTime(object.optString("time"));
										String currentTime = Helper.getInstance().getDate(System.currentTimeMillis());
										long difference = Helper.getInstance().getDifferenceBet(time, currentTime);
										if (hasCall && difference < 25) {
											moveToCallActivity(context, object);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if (object.optInt("message_type") != -1) {
									// Non-control pushes are stored first, so the handler and
									// attachment download below work with a message already in the
									// table.
									conversationTable.addOrUpdateMessage(object, true, false, false, true, true, true, true);

									// downloadAttachments takes an array, so the single message is
									// wrapped in a one-element array.
									final JSONArray messages = new JSONArray();
									messages.put(object);
									// Posting and downloading run on a new thread, keeping the
									// attachment download off the thread that called
									// onMessageReceived.
									new Thread(new Runnable() {
										@Override
										public void run() {
											if (HandlerHolder.applicationHandler != null) {
												HandlerHolder.applicationHandler.obtainMessage(Values.AppActivities.NEW_TRUMPET_MESSAGE, object).sendToTarget();
											}
											Helper.getInstance().downloadAttachments(messages);
										}
									}).start();

								}
							} else {
								if (object.optInt("message_type") != -1) {
									// With the socket connected nothing is stored here; only a
									// non-control push with is_trumpet 1 is posted, after a 500 ms
									// sleep.
									if (object.has("is_trumpet")) {
										if (object.optInt("is_trumpet") == 1) {
											new Thread(new Runnable() {
												@Override
												public void run() {
													try {
														Thread.sleep(500);
														if (HandlerHolder.applicationHandler != null) {
															HandlerHolder.applicationHandler.obtainMessage(Values.AppActivities.NEW_TRUMPET_MESSAGE, object).sendToTarget();
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}).start();
										}
									}
								}
							}

							// Routing order: the main UI handler gets what 17 if it exists, else
							// the background service handler. If neither exists the service is
							// started and this push is not handed to it.
							if (HandlerHolder.mainActivityUiHandler == null) {

								if (HandlerHolder.backgroundservice == null) {

									// From Oreo the socket work is started as a job; older
									// versions start SocketService directly.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
										try {
											BackgroundServiceForOreo.startJob();
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										context.startService(new Intent(context, SocketService.class));
									}
								} else {

									// Control pushes and payload 5 are never forwarded with what
									// 17, whichever handler receives them.
									if (object.optInt("message_type") != -1 && object.optInt("payload") != 5) {

										if (HandlerHolder.backgroundservice != null) {
											HandlerHolder.backgroundservice.obtainMessage(17, object).sendToTarget();
										}
									}
								}
							} else {
								try {
									if (object.optInt("message_type") != -1 && object.optInt("payload") != 5) {
										if (HandlerHolder.mainActivityUiHandler != null) {
											HandlerHolder.mainActivityUiHandler.obtainMessage(17, object).sendToTarget();
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Presents an incoming call with notification type 5. In the foreground with a UI handler it
	 * does nothing while a preview or call is open; otherwise Oreo and later post a call
	 * notification and older versions launch MainActivity. Without that handler, or in the
	 * background, Oreo and later post a call notification, M to N use
	 * sendCallNotificationforBelowOreo, and below M MainActivity is launched.
	 */
	private void moveToCallActivity(Context context, JSONObject object) {
		try {
			if (Helper.getInstance().isAppForground(context)) {
				if (HandlerHolder.mainActivityUiHandler != null) {
					if (!Helper.iscallPreview && !Helper.isInCall) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							if (usersTable == null) {
								usersTable = UsersTable.getInstance(context);
							}
							String initiatorId = object.optString("initiator_id");

							// The initiator's name is looked up and stored under name in the
							// object given to the notification.
							String profileName = usersTable.gettheUserName(initiatorId);

							object.put("name", profileName);

							NotificationHelper.getInstance().sendCallNotification(object, context, 5);
						} else {
							// Only call and notification are true among the flag extras.
							// participants carries the participants object as text, or an empty
							// string when it was absent.
							Intent i2 = new Intent(context, MainActivity.class);
							i2.putExtra("user_id", AppSocket.loginUserID);
							i2.putExtra("initiator_id", object.optString("initiator_id"));
							i2.putExtra("call_type", object.optInt("call_type"));
							i2.putExtra("participants", object.optString("participants"));
							i2.putExtra("call_id", object.optString("call_id"));
							i2.putExtra("join_call", object.optInt("join_call"));
							i2.putExtra("call", true);
							i2.putExtra("notification", true);
							i2.putExtra("screen_share", false);
							i2.putExtra("videoconf", false);
							i2.putExtra("audiocall", false);
							i2.putExtra("videocall", false);
							i2.putExtra("fcmnotification", false);
							i2.putExtra("single_notification", false);
							i2.putExtra("share", false);
							// Starting an activity from a service context needs
							// FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
							i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i2);
						}
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (usersTable == null) {
						usersTable = UsersTable.getInstance(context);
					}
					String initiatorId = object.optString("initiator_id");

					String profileName = usersTable.gettheUserName(initiatorId);

					object.put("name", profileName);
					NotificationHelper.getInstance().sendCallNotification(object, context, 5);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (usersTable == null) {
						usersTable = UsersTable.getInstance(context);
					}
					String initiatorId = object.optString("initiator_id");

					String profileName = usersTable.gettheUserName(initiatorId);

					object.put("name", profileName);

					NotificationHelper.getInstance().sendCallNotificationforBelowOreo(object, context, 5);
				} else {
					Intent i2 = new Intent(context, MainActivity.class);
					i2.putExtra("user_id", AppSocket.loginUserID);
					i2.putExtra("initiator_id", object.optString("initiator_id"));
					i2.putExtra("call_type", object.optInt("call_type"));
					i2.putExtra("participants", object.optString("participants"));
					i2.putExtra("call_id", object.optString("call_id"));
					i2.putExtra("join_call", object.optInt("join_call"));
					i2.putExtra("call", true);
					i2.putExtra("notification", true);
					i2.putExtra("screen_share", false);
					i2.putExtra("videoconf", false);
					i2.putExtra("audiocall", false);
					i2.putExtra("videocall", false);
					i2.putExtra("fcmnotification", false);
					i2.putExtra("single_notification", false);
					i2.putExtra("share", false);
					i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i2);
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (usersTable == null) {
						usersTable = UsersTable.getInstance(context);
					}
					String initiatorId = object.optString("initiator_id");

					String profileName = usersTable.gettheUserName(initiatorId);

					object.put("name", profileName);

					NotificationHelper.getInstance().sendCallNotification(object, context, 5);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (usersTable == null) {
						usersTable = UsersTable.getInstance(context);
					}
					String initiatorId = object.optString("initiator_id");

					String profileName = usersTable.gettheUserName(initiatorId);

					object.put("name", profileName);

					NotificationHelper.getInstance().sendCallNotificationforBelowOreo(object, context, 5);
				} else {
					Intent i2 = new Intent(context, MainActivity.class);
					i2.putExtra("user_id", AppSocket.loginUserID);
					i2.putExtra("initiator_id", object.optString("initiator_id"));
					i2.putExtra("call_type", object.optInt("call_type"));
					i2.putExtra("participants", object.optString("participants"));
					i2.putExtra("call_id", object.optString("call_id"));
					i2.putExtra("join_call", object.optInt("join_call"));
					i2.putExtra("call", true);
					i2.putExtra("notification", true);
					i2.putExtra("screen_share", false);
					i2.putExtra("videoconf", false);
					i2.putExtra("audiocall", false);
					i2.putExtra("videocall", false);
					i2.putExtra("fcmnotification", false);
					i2.putExtra("single_notification", false);
					i2.putExtra("share", false);
					i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans the running services, up to Integer.MAX_VALUE entries, for a matching class name; any
	 * failure returns false. On newer Android versions getRunningServices reports only the
	 * caller's own services.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		try {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			if (manager != null) {
				for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
					if (serviceClass.getName().equals(service.service.getClassName())) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Wipes workspace messages, users, groups and group members. It then logs out if the logged-in
	 * user is no longer active, or otherwise signals the open main screen.
	 */
	private void checkAndDeleteTheWorkspaces(JSONObject jsonObject, Context context) {

		try {
			if (conversationTable == null) {
				conversationTable = ConversationTable.getInstance(context);
			}
			WorkspaceTable.getInstance(context);
			UsersTable users = UsersTable.getInstance(context);
			GroupsTable groupsTable = GroupsTable.getInstance(context);
			if (sharedPreferences == null) {
				sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
			}

			// clear the workspace data; log out if the logged-in user no longer exists
			conversationTable.removeTheMessagesTableData();
			users.removeTheWorkspaceIdUsers();
			groupsTable.removeTheGroupDataWorkspaceId();
			groupsTable.removeTheGroupMembersDataWorkspaceId();

			// This runs after the purge, so the activity check reads the tables as they are once
			// the workspace rows are gone.
			boolean isExits = checkIfLoginEmployeeisExits();
			if (!isExits) {
				clearDataFromApp(context);
				// loginStatus is already false before navigation, so later pushes are ignored
				// until the user logs in again.
				Navigation.getInstance().login(context);
			} else {
				// With no main UI handler, nothing is told about the purge when the user still
				// exists.
				if (HandlerHolder.mainActivityUiHandler != null) {
					HandlerHolder.mainActivityUiHandler.obtainMessage(1137).sendToTarget();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns getUserActive for the logged-in user id. Any exception yields false, which the purge
	 * treats as a removed user and logs out.
	 */
	private boolean checkIfLoginEmployeeisExits() {

		boolean isExistes = false;
		try {
			if (conversationTable == null) {
				// Relies on the context field, which onMessageReceived sets before any purge can
				// run.
				conversationTable = ConversationTable.getInstance(context);
			}
			if (sharedPreferences == null) {
				sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
			}
			isExistes = conversationTable.getUserActive(AppSocket.loginUserID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExistes;
	}

	/**
	 * Clears only loginStatus; the purge has already emptied the tables, and the onMessageReceived
	 * gate then ignores every later push.
	 */
	public void clearDataFromApp(Context context) {

		clearData(context);
	}

	private void clearData(Context context) {
		try {
			if (sharedPreferences == null) {
				sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
			}
			sharedPreferences.edit().putBoolean("loginStatus", false).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Seeds three sync keys from the database, but only where the stored value is empty, blank or
	 * the text null; existing values are kept. All writes go through one editor applied once.
	 */
	private void storeTheLastSyncMessages(Context context) {
		try {
			if (sharedPreferences == null) {
				sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
			}
			if (conversationTable == null) {
				conversationTable = ConversationTable.getInstance(getApplicationContext());
			}

			String sync_messages_by_time = sharedPreferences.getString("sync_messages_by_time", "");
			String sync_contacts_by_time = sharedPreferences.getString("sync_contacts_by_time", "");
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (sync_messages_by_time == null || sync_messages_by_time.trim().isEmpty() || sync_messages_by_time.trim().equals("null") || sync_messages_by_time.trim().length() == 0) {
				// The conversation table's latest update time becomes the messages sync point.
				sync_messages_by_time = conversationTable.getTheLastUpdateTimeFromDB();
				editor.putString("sync_messages_by_time", sync_messages_by_time);
			}

			if (sync_contacts_by_time == null || sync_contacts_by_time.trim().isEmpty() || sync_contacts_by_time.trim().equals("null") || sync_contacts_by_time.trim().length() == 0) {
				// The users table's latest update time becomes the contacts sync point.
				sync_contacts_by_time = UsersTable.getInstance(getApplicationContext()).getTheLastupdatedTime();
				editor.putString("sync_contacts_by_time", sync_contacts_by_time);
			}

			String db_last_message_id = sharedPreferences.getString("db_last_message_id", "");

			if (db_last_message_id == null || db_last_message_id.trim().isEmpty() || db_last_message_id.trim().equals("null")) {

				// The last message id is seeded the same way; a value already stored is left
				// alone.
				db_last_message_id = conversationTable.getTheLastMessageId();
				editor.putString("db_last_message_id", db_last_message_id);
			}
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows an incoming video conference with notification type 3, but only in the background with
	 * no main UI handler; otherwise it does nothing.
	 */
	private void moveToVideoConfActivity(Context context, JSONObject object) {
		try {
			if (!Helper.getInstance().isAppForground(context)) {
				if (HandlerHolder.mainActivityUiHandler == null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						if (usersTable == null) {
							usersTable = UsersTable.getInstance(context);
						}
						String userID = AppSocket.loginUserID;
						String userId = "";
						// The caller is the other party: with login 7, user_id 7 and share_user_id
						// 9 the caller is 9; with user_id 4 it is 4.
						if (userID.trim().equals(object.optString("user_id").trim()))
							userId = object.optString("share_user_id");
						else userId = object.optString("user_id");
						String profileName = usersTable.gettheUserName(userId);
						object.put("name", profileName);
						object.put("share_user_id", userId); // the notification's intents name the caller here
						NotificationHelper.getInstance().sendCallNotification(object, context, 3);
					} else {
						// Before Oreo MainActivity is launched directly. It gets the raw user_id
						// and share_user_id, and this is the only helper that also passes the
						// whole push as callObject.
						Intent i2 = new Intent(context, MainActivity.class);
						i2.putExtra("user_id", object.optString("user_id"));
						i2.putExtra("share_user_id", object.optString("share_user_id"));
						i2.putExtra("notification", true);
						i2.putExtra("screen_share", false);
						i2.putExtra("audiocall", false);
						i2.putExtra("videocall", false);
						i2.putExtra("videoconf", true);
						i2.putExtra("fcmnotification", false);
						i2.putExtra("call", false);
						i2.putExtra("call_type", -1);
						i2.putExtra("single_notification", false);
						i2.putExtra("share", false);
						i2.putExtra("callObject", object.toString());
						i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i2);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows an incoming audio call with notification type 0 under the same background, no-handler
	 * condition and caller choice as the video conference helper.
	 */
	private void moveToAudioCallActivity(Context context, JSONObject object) {

		try {
			if (!Helper.getInstance().isAppForground(context)) {
				if (HandlerHolder.mainActivityUiHandler == null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						if (usersTable == null) {
							usersTable = UsersTable.getInstance(context);
						}
						String userID = AppSocket.loginUserID;
						String userId = "";
						if (userID.trim().equals(object.optString("user_id").trim()))
							userId = object.optString("share_user_id");
						else userId = object.optString("user_id");
						String profileName = usersTable.gettheUserName(userId);
						object.put("name", profileName);
						object.put("share_user_id", userId); // the notification's intents name the caller here
						NotificationHelper.getInstance().sendCallNotification(object, context, 0);
					} else {
						// The direct launch sets audiocall true and every other mode flag false,
						// with call_type -1.
						Intent i2 = new Intent(context, MainActivity.class);
						i2.putExtra("user_id", object.optString("user_id"));
						i2.putExtra("share_user_id", object.optString("share_user_id"));
						i2.putExtra("notification", true);
						i2.putExtra("screen_share", false);
						i2.putExtra("videocall", false);
						i2.putExtra("call", false);
						i2.putExtra("call_type", -1);
						i2.putExtra("audiocall", true);
						i2.putExtra("fcmnotification", false);
						i2.putExtra("single_notification", false);
						i2.putExtra("share", false);
						i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i2);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows an incoming video call with notification type 1 under the same condition and caller
	 * choice as the audio helper.
	 */
	private void moveToVideoCallActivity(Context context, JSONObject object) {
		try {
			if (!Helper.getInstance().isAppForground(context)) {
				if (HandlerHolder.mainActivityUiHandler == null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						if (usersTable == null) {
							usersTable = UsersTable.getInstance(context);
						}
						String userID = AppSocket.loginUserID;
						String userId = "";
						if (userID.trim().equals(object.optString("user_id").trim()))
							userId = object.optString("share_user_id");
						else userId = object.optString("user_id");
						String profileName = usersTable.gettheUserName(userId);
						object.put("name", profileName);
						object.put("share_user_id", userId); // the notification's intents name the caller here
						NotificationHelper.getInstance().sendCallNotification(object, context, 1);
					} else {
						// The direct launch sets videocall true and every other mode flag false,
						// with call_type -1.
						Intent i2 = new Intent(context, MainActivity.class);
						i2.putExtra("user_id", object.optString("user_id"));
						i2.putExtra("share_user_id", object.optString("share_user_id"));
						i2.putExtra("notification", true);
						i2.putExtra("screen_share", false);
						i2.putExtra("audiocall", false);
						i2.putExtra("videocall", true);
						i2.putExtra("call", false);
						i2.putExtra("call_type", -1);
						i2.putExtra("fcmnotification", false);
						i2.putExtra("single_notification", false);
						i2.putExtra("share", false);
						i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i2);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows an incoming screen share with notification type 2 under the same condition and caller
	 * choice as the other call helpers.
	 */
	private void moveToScreenShareActivity(Context context, JSONObject object) {
		try {
			if (!Helper.getInstance().isAppForground(context)) {
				if (HandlerHolder.mainActivityUiHandler == null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						if (usersTable == null) {
							usersTable = UsersTable.getInstance(context);
						}
						String userID = AppSocket.loginUserID;
						String userId = "";
						if (userID.trim().equals(object.optString("user_id").trim()))
							userId = object.optString("share_user_id");
						else userId = object.optString("user_id");
						String profileName = usersTable.gettheUserName(userId);
						object.put("name", profileName);
						object.put("share_user_id", userId); // the notification's intents name the caller here
						NotificationHelper.getInstance().sendCallNotification(object, context, 2);
					} else {
						// The direct launch sets screen_share true and the call mode flags false,
						// with call_type -1.
						Intent i2 = new Intent(context, MainActivity.class);
						i2.putExtra("user_id", object.optString("user_id"));
						i2.putExtra("share_user_id", object.optString("share_user_id"));
						i2.putExtra("notification", true);
						i2.putExtra("screen_share", true);
						i2.putExtra("audiocall", false);
						i2.putExtra("videocall", false);
						i2.putExtra("call", false);
						i2.putExtra("call_type", -1);
						i2.putExtra("fcmnotification", false);
						i2.putExtra("single_notification", false);
						i2.putExtra("share", false);
						i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i2);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
