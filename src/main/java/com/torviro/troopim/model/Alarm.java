/*
 * Holds an alarm's fields and moves them through a Parcel. writeToParcel and the Parcel
 * constructor must keep the same order: id, userID, entityType, time, days, then the three flags
 * as bytes. The no-argument constructor fills days with seven false entries, and a new alarm
 * starts active. setId parses a string into the long id.
 */
package com.torviro.troopim.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

/**
 * A burnout, reminder or location-tracking alarm set on a user or group. It travels to
 * AlarmReceiver parcelled in the alarm's PendingIntent.
 */
public class Alarm implements Parcelable {

    private long id;
    private String userID;
    private int entityType;
    private long time;
    /**
     * Keyed 0 to 6, one entry per weekday slot.
     */
    private SparseBooleanArray days = new SparseBooleanArray(7);
    private boolean alarmActive = true;
    private boolean remainderTime;
    private boolean locationTracking;

    public Alarm() {
        // Puts all seven keys in, so size() is 7 and each day reads an explicit false.
        for (int i = 0; i < 7; i++) {
            days.put(i, false);
        }
    }

    protected Alarm(Parcel in) {
        id = in.readLong();
        userID = in.readString();
        entityType = in.readInt();
        time = in.readLong();
        // Replaces the default map with the parcelled one, which may hold fewer than seven keys if
        // the sender's did.
        days = in.readSparseBooleanArray();
        // Each boolean is carried as a byte: 1 for true, 0 for false; any nonzero byte reads as
        // true.
        alarmActive = in.readByte() != 0;
        remainderTime = in.readByte() != 0;
        locationTracking = in.readByte() != 0;
    }

    /**
     * Required by Parcelable to rebuild an Alarm on the receiving side.
     */
    public static final Creator<Alarm> CREATOR = new Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel in) {
            return new Alarm(in);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor; a new field needs a matching line in both.
        dest.writeLong(id);
        dest.writeString(userID);
        dest.writeInt(entityType);
        dest.writeLong(time);
        dest.writeSparseBooleanArray(days);
        dest.writeByte((byte) (alarmActive ? 1 : 0));
        dest.writeByte((byte) (remainderTime ? 1 : 0));
        dest.writeByte((byte) (locationTracking ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    /**
     * The id is the entity (user or group) id the alarm is set on.
     */
    public void setId(String id) {
        // " 42 " becomes 42. Non-numeric text throws NumberFormatException, and null throws
        // NullPointerException from trim.
        this.id = Long.parseLong(id.trim());
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public int getEntityType() {
        return entityType;
    }

    public void setEntityType(int entityType) {
        this.entityType = entityType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public SparseBooleanArray getDays() {
        // Returns the live map, so a caller's changes alter this alarm directly.
        return days;
    }

    public boolean isAlarmActive() {
        return alarmActive;
    }

    public void setAlarmActive(boolean alarmActive) {
        this.alarmActive = alarmActive;
    }

    public boolean isRemainderTime() {
        return remainderTime;
    }

    public void setRemainderTime(boolean remainderTime) {
        this.remainderTime = remainderTime;
    }

    public boolean isLocationTracking() {
        return locationTracking;
    }

    public void setLocationTracking(boolean locationTracking) {
        this.locationTracking = locationTracking;
    }
}
