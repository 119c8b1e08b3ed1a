/*
 * Keeps a local copy of phone contacts in troop_mobile_contacts, using the mobile number as the
 * lookup key for both writing and reading. addOrUpdateContact walks a list and either updates or
 * inserts each contact, and getContact maps one matching row back to a MobileContact. Both methods
 * share the where clause field and catch their own exceptions.
 */
package com.torviro.troopim.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torviro.troopim.activity.contacts.model.MobileContact;

import java.util.List;

public class MobileContactsTable extends BaseTable {

    SQLiteDatabase db = database;
    /**
     * Shared by the existence check, the update and getContact, so every match is on the mobile
     * column alone.
     */
    String where = "mobile=?";

    public MobileContactsTable(Context mContext) {
        super(mContext);
    }

    /**
     * An empty list returns true, and a null list fails in the loop and returns false. The results
     * of update and insert are ignored, so true means only that no exception occurred. If one
     * contact throws, the contacts before it stay written.
     */
    public boolean addOrUpdateContact(List<MobileContact> mobileContactList) {
        try {
            for (MobileContact contact : mobileContactList) {
                String[] whereArgs = new String[]{contact.getPhone()};

                ContentValues values = new ContentValues();
                values.put("user_photo", contact.getPhoto());
                values.put("name", contact.getName());
                values.put("email", contact.getEmail());

                if (isExist("troop_mobile_contacts", where, whereArgs)) {
                    update("troop_mobile_contacts", values, where, whereArgs);
                    continue;
                } else {
                    // The phone number is set only on insert, because an update finds the row by
                    // that same number and does not need to change it.
                    values.put("mobile", contact.getPhone());
                    insert("troop_mobile_contacts", values);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Returns the first row whose mobile equals phone, or null when no row matches or an exception
     * is thrown.
     */
    public MobileContact getContact(String phone) {
        Cursor cursor = null;
        try {
            String[] whereArgs = new String[]{phone};
            cursor = selectWithWhere("troop_mobile_contacts", null, where, whereArgs);

            if (cursor != null && cursor.moveToFirst()) {
                MobileContact mobileContact = new MobileContact();
                mobileContact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                mobileContact.setName(cursor.getString(cursor.getColumnIndex("name")));
                mobileContact.setPhoto(cursor.getString(cursor.getColumnIndex("user_photo")));
                mobileContact.setPhone(cursor.getString(cursor.getColumnIndex("mobile")));
                cursor.close();
                return mobileContact;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
