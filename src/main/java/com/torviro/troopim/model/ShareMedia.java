/*
 * Carries one item shared in from another app and moves it through a Parcel. The constructor that
 * reads a Parcel and writeToParcel must keep the same field order: six strings, then messageType,
 * then two bitmaps. Setters store references as given, so nothing here copies a bitmap or checks
 * that the filled fields agree with messageType.
 */
package com.torviro.troopim.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.graphics.Bitmap;

/**
 * An item shared into the app from another one: a file, a text or a contact.
 */
public class ShareMedia implements Parcelable {

    private String uri;
    private String filePath;
    private String message;
    private String contactName;
    private String contactPhone;
    private String contactPhoto;
    /**
     * An int tag set by the caller; this class never reads it to choose which fields are filled.
     */
    private int messageType;
    /**
     * Two bitmaps held by reference; the setters do not copy them, so a later change to a passed
     * bitmap shows here.
     */
    private Bitmap bitmap;
    private Bitmap origialBitmap;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getContactPhoto() {
        return contactPhoto;
    }

    public void setContactPhoto(String contactPhoto) {
        this.contactPhoto = contactPhoto;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getOrigialBitmap() {
        return origialBitmap;
    }

    public void setOrigialBitmap(Bitmap origialBitmap) {
        this.origialBitmap = origialBitmap;
    }

    /**
     * Needed explicitly because declaring the Parcel constructor removes Java's default one.
     */
    public ShareMedia() {
    }

    protected ShareMedia(Parcel in) {
        // Reads in exactly the order writeToParcel writes; a mismatch would shift every later
        // field.
        uri = in.readString();
        filePath = in.readString();
        message = in.readString();
        contactName = in.readString();
        contactPhone = in.readString();
        contactPhoto = in.readString();
        messageType = in.readInt();
        // Bitmap's class loader is used to unparcel it; a bitmap written as null comes back as
        // null.
        bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        origialBitmap = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public static final Creator<ShareMedia> CREATOR = new Creator<ShareMedia>() {
        @Override
        public ShareMedia createFromParcel(Parcel in) {
            return new ShareMedia(in);
        }

        @Override
        public ShareMedia[] newArray(int size) {
            return new ShareMedia[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(filePath);
        dest.writeString(message);
        dest.writeString(contactName);
        dest.writeString(contactPhone);
        dest.writeString(contactPhoto);
        dest.writeInt(messageType);
        // A non-null bitmap writes its pixels into the parcel, so the parcel's size grows with the
        // image.
        dest.writeParcelable(bitmap, flags);
        dest.writeParcelable(origialBitmap, flags);
    }

    @Override
    public int describeContents() {
        // Returns 0, so the parcel reports no file descriptors among its contents.
        return 0;
    }

}
