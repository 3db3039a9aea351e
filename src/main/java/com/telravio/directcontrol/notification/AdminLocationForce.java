/*
 * A notification type with no fields of its own: each constructor hands its input, whether
 * notification type, text and time strings, a database cursor or a Parcel, straight to the
 * NotificationItem constructor, so the class mainly gives such an item its own runtime type.
 */
package com.telravio.directcontrol.notification;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;

import org.json.JSONException;

public class AdminLocationForce extends NotificationItem {
    public AdminLocationForce(String notiType, String notiStr, String notifyTime) throws JSONException, ParseException {
        super(notiType,notiStr,notifyTime);
    }
    
    public AdminLocationForce(Cursor cursor) throws JSONException, ParseException {
        super(cursor);
    }
    public AdminLocationForce(Parcel in) {
        super(in);
    }

    /**
     * Lets Android rebuild this type from a Parcel through the Parcel constructor, which reads
     * only the superclass data.
     */
    public static final Parcelable.Creator<AdminLocationForce> CREATOR = new Parcelable.Creator<AdminLocationForce>() {
        @Override
        public AdminLocationForce createFromParcel(Parcel source) {
            return new AdminLocationForce(source);
        }

        @Override
        public AdminLocationForce[] newArray(int size) {
            return new AdminLocationForce[size];
        }
    };
}
