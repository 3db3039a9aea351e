/*
 * Notification item carrying an admin email and a message, built through the NotificationItem
 * constructors from a type, JSON and time, from a BaseOperation, from a Cursor, or from a Parcel.
 * parseContent and getContent use the same two JSON keys, AdminEmail and Message, so the content
 * round-trips.
 */
package com.telravio.directcontrol.notification;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.telravio.directcontrol.command.payload.BaseOperation;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageNotification extends NotificationItem {
    static final String TAG = "MessageNotification";

    static final String TAG_ADMIN_EMAIL = "AdminEmail";
    private String adminEmail;

    public MessageNotification(String notiType, String jsonString, String notifyTime)
            throws JSONException, ParseException {
        super(notiType, jsonString, notifyTime);
    }

    public MessageNotification(BaseOperation operation) throws JSONException, ParseException {
        super(operation);
    }

    public MessageNotification(Cursor cursor) throws JSONException, ParseException {
        super(cursor);
    }

    /**
     * The superclass reads its own fields first, so adminEmail is read last to match
     * writeToParcel.
     */
    public MessageNotification(Parcel in) {
        super(in);
        this.adminEmail = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.adminEmail);
    }

    @Override
    protected void parseContent(@NonNull JSONObject content) throws JSONException {
        adminEmail = content.optString(TAG_ADMIN_EMAIL);
        message = content.optString("Message");
    }

    @NonNull
    @Override
    protected JSONObject getContent() throws JSONException {
        // A null admin email or message leaves its key out, since put with null removes the
        // mapping.
        JSONObject content = new JSONObject();
        content.put(TAG_ADMIN_EMAIL, adminEmail);
        content.put("Message", message);
        return content;
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    public static final Parcelable.Creator<MessageNotification> CREATOR = new Parcelable.Creator<MessageNotification>() {
        @Override
        public MessageNotification createFromParcel(Parcel in) {
            return new MessageNotification(in);
        }

        @Override
        public MessageNotification[] newArray(int size) {
            return new MessageNotification[size];
        }
    };

}
