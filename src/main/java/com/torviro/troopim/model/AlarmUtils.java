package com.torviro.troopim.model;

/**
 * Helpers AlarmReceiver uses to schedule and cancel an Alarm.
 */
public final class AlarmUtils {

    private AlarmUtils() {
    }

    public static boolean isAlarmActive(Alarm alarm) {
        return alarm.isAlarmActive();
    }

    /**
     * One PendingIntent per entity: the request code is the entity id, so a new alarm on the same
     * user or group replaces the old one.
     */
    public static int getNotificationId(Alarm alarm) {
        return (int) alarm.getId();
    }
}
