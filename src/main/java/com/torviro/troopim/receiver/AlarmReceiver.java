/*
 * Handles the broadcasts that AlarmManager fires for burnout and location-tracking alarms, and
 * schedules or cancels them. setReminderAlarm packs an Alarm into a bundle inside a broadcast
 * aimed back at this receiver, keyed by AlarmUtils.getNotificationId, so a later onReceive can
 * read it out again; cancelReminderAlarm rebuilds the same PendingIntent to cancel it. When a
 * non-reminder alarm fires or is cancelled, the user with the alarm's id is dropped from one of
 * two JSON user lists in shared preferences, chosen by the alarm's location-tracking flag. Each
 * fire is announced to the main activity's handler, or to the background service's handler when
 * the activity's is null.
 */
package com.torviro.troopim.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.model.AlarmUtils;
import com.torviro.troopim.socket.AppSocket;

import java.util.Calendar;

import org.json.JSONArray;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Keys that setReminderAlarm writes and onReceive reads; the alarm sits in a bundle stored
	 * under BUNDLE_EXTRA rather than directly in the intent.
	 */
	private static final String ALARM_EXTRA = "alarm_extra";
	private static final String BUNDLE_EXTRA = "bundle_extra";
	SharedPreferences sharedPreferences;
	/**
	 * Instance copies of the stored user lists; each starts empty, so when the preference is blank
	 * or "null" the list written back is an empty array.
	 */
	JSONArray privateChatArray = new JSONArray();
	JSONArray locationTrackingArray = new JSONArray();
	private static ConversationTable conversationTable;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {

			try {
				// A missing bundle throws on the next line and lands in the catch, so an intent
				// without the alarm does nothing.
				Bundle bundle = intent.getBundleExtra(BUNDLE_EXTRA);
				Alarm alarm = bundle.getParcelable(ALARM_EXTRA);
				// An id of 0 is treated as no alarm: nothing is sent or rescheduled.
				if (alarm != null && alarm.getId() != 0) {
					if (!alarm.isRemainderTime() && alarm.getId() != 0) {
						sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
						if (!alarm.isLocationTracking()) {
							String pArray = sharedPreferences.getString("burnout_users_array", "");
							// The text "null" is skipped as well as blank text, since parsing it
							// as a JSON array would throw.
							if (pArray != null && !pArray.trim().isEmpty() && !pArray.trim().equals("null")) {
								privateChatArray = new JSONArray(pArray);
							}
							if (privateChatArray != null && privateChatArray.length() > 0) {
								// Only the first entry whose user_id matches is removed; ids are
								// compared as strings, so alarm id 42 matches "42".
								for (int i = 0; i < privateChatArray.length(); i++) {
									if (privateChatArray.optJSONObject(i).optString("user_id").equals(String.valueOf(alarm.getId()))) {
										privateChatArray.remove(i);
										break;
									}
								}
							}

							if (conversationTable == null) {
								conversationTable = ConversationTable.getInstance(context);
							}

							// Written back whether or not an entry matched; a blank preference
							// becomes "[]".
							sharedPreferences.edit().putString("burnout_users_array", privateChatArray.toString()).apply();

							// The alarm travels as the message's obj; the UI handler is preferred,
							// so at most one of the two handlers gets it.
							if (HandlerHolder.mainActivityUiHandler != null) {
								HandlerHolder.mainActivityUiHandler.obtainMessage(1114, alarm).sendToTarget();
							} else if (HandlerHolder.backgroundservice != null) {
								HandlerHolder.backgroundservice.obtainMessage(1114, alarm).sendToTarget();
							}
						}else{
							String pArray = sharedPreferences.getString("location_tracking_users_array", "");
							if (pArray != null && !pArray.trim().isEmpty() && !pArray.trim().equals("null")) {
								locationTrackingArray = new JSONArray(pArray);
							}
							if (locationTrackingArray != null && locationTrackingArray.length() > 0) {
								for (int i = 0; i < locationTrackingArray.length(); i++) {
									if (locationTrackingArray.optJSONObject(i).optString("user_id").equals(String.valueOf(alarm.getId()))) {
										locationTrackingArray.remove(i);
										break;
									}
								}
							}

							sharedPreferences.edit().putString("location_tracking_users_array", locationTrackingArray.toString()).apply();

							if (HandlerHolder.mainActivityUiHandler != null) {
								HandlerHolder.mainActivityUiHandler.obtainMessage(1134, alarm).sendToTarget();
							} else if (HandlerHolder.backgroundservice != null) {
								HandlerHolder.backgroundservice.obtainMessage(1134, alarm).sendToTarget();
							}
						}
					} else if (alarm.isRemainderTime()) {
						if (!alarm.isLocationTracking()) {
							if (HandlerHolder.mainActivityUiHandler != null) {
								HandlerHolder.mainActivityUiHandler.obtainMessage(1115, alarm).sendToTarget();
							} else if (HandlerHolder.backgroundservice != null) {
								HandlerHolder.backgroundservice.obtainMessage(1115, alarm).sendToTarget();
							}
							Helper.getInstance().clearTheBurnoutNotification(String.valueOf(alarm.getId()), context, false);
						}else{
							if (HandlerHolder.mainActivityUiHandler != null) {
								HandlerHolder.mainActivityUiHandler.obtainMessage(1135, alarm).sendToTarget();
							} else if (HandlerHolder.backgroundservice != null) {
								HandlerHolder.backgroundservice.obtainMessage(1135, alarm).sendToTarget();
							}
							Helper.getInstance().clearTheBurnoutNotification(String.valueOf(alarm.getId()), context, true);
						}
					}

					// Marked inactive first; setReminderAlarm then cancels rather than reschedules
					// if AlarmUtils.isAlarmActive returns false, and for a reminder alarm that
					// cancel only unregisters the PendingIntent.
					alarm.setAlarmActive(false);

					setReminderAlarm(context, alarm);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Registers an exact RTC_WAKEUP alarm at alarm.getTime(), in epoch milliseconds, so it can
	 * wake the device; an inactive alarm is cancelled instead and a null one is ignored.
	 */
	public static void setReminderAlarm(Context context, Alarm alarm) {
		if (alarm != null) {
			if (!AlarmUtils.isAlarmActive(alarm)) {
				cancelReminderAlarm(context, alarm);
				return;
			}

			Intent intent = new Intent(context, AlarmReceiver.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable(ALARM_EXTRA, alarm);
			intent.putExtra(BUNDLE_EXTRA, bundle);

			// The request code ties the PendingIntent to this alarm; FLAG_UPDATE_CURRENT makes a
			// later call with the same code replace the stored alarm extra.
			int notificationId = AlarmUtils.getNotificationId(alarm);
			PendingIntent pendingIntent = PendingIntent
					.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarm.getTime(), pendingIntent);
		}
	}

	/**
	 * Cancels by rebuilding the PendingIntent with the same request code and target class; extras
	 * are not part of PendingIntent matching, so the bare intent finds the one set earlier.
	 */
	public static void cancelReminderAlarm(Context context, Alarm alarm) {
		try {
			if (alarm != null && alarm.getId() != 0) {
				Intent intent = new Intent(context, AlarmReceiver.class);

				int notificationId = AlarmUtils.getNotificationId(alarm);
				PendingIntent pendingIntent = PendingIntent
						.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);

				// remove cancelled alarms from the stored user arrays
				if (!alarm.isRemainderTime()) {
					SharedPreferences sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
					if (sharedPreferences != null) {
						if(!alarm.isLocationTracking()) {
							String pArray = sharedPreferences.getString("burnout_users_array", "");
							if (pArray != null && !pArray.trim().isEmpty() && !pArray.trim().equals("null")) {
								// Parse or edit failures are printed and leave the stored list as
								// it was; blank or "null" text is not rewritten at all here,
								// unlike in onReceive.
								try {
									JSONArray tempArray = new JSONArray(pArray);

									if (tempArray.length() > 0) {
										for (int i = 0; i < tempArray.length(); i++) {
											if (tempArray.optJSONObject(i).optString("user_id").equals(String.valueOf(alarm.getId()))) {
												tempArray.remove(i);
												break;
											}
										}
									}

									sharedPreferences.edit().putString("burnout_users_array", tempArray.toString()).apply();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}else{
							String pArray = sharedPreferences.getString("location_tracking_users_array", "");
							if (pArray != null && !pArray.trim().isEmpty() && !pArray.trim().equals("null")) {
								try {
									JSONArray tempArray = new JSONArray(pArray);

									if (tempArray.length() > 0) {
										for (int i = 0; i < tempArray.length(); i++) {
											if (tempArray.optJSONObject(i).optString("user_id").equals(String.valueOf(alarm.getId()))) {
												tempArray.remove(i);
												break;
											}
										}
									}

									sharedPreferences.edit().putString("location_tracking_users_array", tempArray.toString()).apply();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}

					// Burnout alarms also update the conversation table for this id, entity type
					// and logged-in user, after the list has been pruned.
					if(!alarm.isLocationTracking()) {
						if (conversationTable == null) {
							conversationTable = ConversationTable.getInstance(context);
						}

						conversationTable.updateTheBurnoutMessages(String.valueOf(alarm.getId()), alarm.getEntityType(), AppSocket.loginUserID);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Steps a day at a time from the alarm's time until it is in the future and the days entry at
	 * position (index + i) % 7 is true. Example: a past Saturday time (index 5) checks position 5,
	 * then 6 for Sunday, then wraps to 0 for Monday. After seven misses it returns the time moved
	 * seven days on.
	 */
	private static Calendar getTimeForNextAlarm(Alarm alarm) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(alarm.getTime());

		long currentTime = System.currentTimeMillis();

		boolean matchFound;
		int i = 0;

		int index = getStartIndexFromTime(calendar);
		SparseBooleanArray days = alarm.getDays();

		do {
			matchFound = days.valueAt((index + i) % 7) && calendar.getTimeInMillis() > currentTime;
			if (!matchFound) {
				calendar.add(Calendar.DATE, 1);
				i++;
			}
		} while (!matchFound && i < 7);

		return calendar;
	}

	// Maps the calendar's day of week to a Monday-based index (Monday = 0 ... Sunday = 6).
	private static int getStartIndexFromTime(Calendar calendar) {
		int index = 0;

		int day = calendar.get(Calendar.DAY_OF_WEEK);

		switch (day) {
			case Calendar.SUNDAY: {
				index = 6;
				break;
			}
			case Calendar.MONDAY: {
				index = 0;
				break;
			}
			case Calendar.TUESDAY: {
				index = 1;
				break;
			}
			case Calendar.WEDNESDAY: {
				index = 2;
				break;
			}
			case Calendar.THURSDAY: {
				index = 3;
				break;
			}
			case Calendar.FRIDAY: {
				index = 4;
				break;
			}
			case Calendar.SATURDAY: {
				index = 5;
				break;
			}
		}

		return index;
	}
}
