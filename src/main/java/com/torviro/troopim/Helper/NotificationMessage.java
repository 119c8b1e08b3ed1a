/*
 * Plain record whose private fields Gson reads and writes by name, so renaming a field changes the
 * stored JSON keys. The booking id is the only field with a getter; the others are set and only
 * serialized.
 */
package com.torviro.troopim.Helper;

/**
 * One stored notification entry of ChatPreferences (kept as JSON through Gson).
 */
public class NotificationMessage {
    private int notificationID;
    private String bookingID;
    private String title;
    private long senderID;
    private long time;

    public String getBookingID() {
        return bookingID;
    }

    public void setNotificationID(int notificationID) {
        this.notificationID = notificationID;
    }

    public void setBookingID(String bookingID) {
        this.bookingID = bookingID;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSenderID(long senderID) {
        this.senderID = senderID;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
