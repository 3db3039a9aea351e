/*
 * A notification type that adds no fields: each constructor passes its input, whether notification
 * type, text and time strings, a database cursor or a Parcel, unchanged to the NotificationItem
 * constructor, so the class mainly gives such an item a distinct runtime type.
 */
package com.telravio.directcontrol.notification;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;

import org.json.JSONException;

public class AdminLocationOptIn extends NotificationItem {
    public AdminLocationOptIn(String notiType, String notiStr, String notifyTime) throws JSONException, ParseException {
        super(notiType,notiStr,notifyTime);
    }
    
    public AdminLocationOptIn(Cursor cursor) throws JSONException, ParseException {
        super(cursor);
    }
    public AdminLocationOptIn(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds this type from a Parcel through the Parcel constructor, which reads only what the
     * superclass wrote.
     */
    public static final Parcelable.Creator<AdminLocationOptIn> CREATOR = new Parcelable.Creator<AdminLocationOptIn>() {
        @Override
        public AdminLocationOptIn createFromParcel(Parcel source) {
            return new AdminLocationOptIn(source);
        }

        @Override
        public AdminLocationOptIn[] newArray(int size) {
            return new AdminLocationOptIn[size];
        }
    };
}
