/*
 * Carries one phone-book entry as four strings and a selection flag, and implements Parcelable so
 * it can be put in an Intent or Bundle: writeToParcel writes the fields in one fixed order and the
 * Parcel constructor reads them back in that same order.
 */
package com.torviro.troopim.activity.contacts.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact read from the phone book.
 */
public class MobileContact implements Parcelable {

    private String name;
    private String phone;
    private String email;
    private String photo;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public MobileContact() {
    }

    /**
     * Reads must follow writeToParcel exactly, four strings, then one byte; a field added in one
     * method and not at the same place in the other makes every later field read from the wrong
     * slot.
     */
    protected MobileContact(Parcel in) {
        name = in.readString();
        phone = in.readString();
        email = in.readString();
        photo = in.readString();
        // Any nonzero byte reads as true; writeToParcel only writes 1 or 0.
        selected = in.readByte() != 0;
    }

    public static final Creator<MobileContact> CREATOR = new Creator<MobileContact>() {
        @Override
        public MobileContact createFromParcel(Parcel in) {
            return new MobileContact(in);
        }

        @Override
        public MobileContact[] newArray(int size) {
            return new MobileContact[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(photo);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
