/*
 * Holds a command id and a command type on top of the shared notification fields. It reads them
 * from the JSON content in parseContent, writes them back in getContent for the database, and adds
 * them after the base fields when parceled. Each constructor except the Parcel one just delegates
 * to the base class, which calls parseContent.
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

/**
 * 'RemoveClient' notification content and logic of parsing notification
 */
public class RemoveClientNotification extends NotificationItem
{
    @SuppressWarnings("unused")
    public static final String TAG = RemoveClientNotification.class.getSimpleName();
    @SuppressWarnings("unused")
    public static final String TAG_COMMAND_ID = "CommandId";
    @SuppressWarnings("unused")
    public static final String TAG_COMMAND_TYPE = "CommandType";
    /**
     * These fields have no initializers because parseContent assigns them during the superclass
     * constructor, and an initializer would run afterwards and overwrite them.
     */
    private String commandId;
    private String commandType;

    /**
     * Android uses this creator to rebuild instances through the protected Parcel constructor.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<RemoveClientNotification> CREATOR = new Parcelable.Creator<RemoveClientNotification>() {
        public RemoveClientNotification createFromParcel(Parcel data) {
            return new RemoveClientNotification(data);
        }

        public RemoveClientNotification[] newArray(int size) {
            return new RemoveClientNotification[size];
        }
    };

    public RemoveClientNotification(String notiType, String notiStr, String notifyTime) throws JSONException, ParseException {
        super(notiType, notiStr, notifyTime);
    }

    public RemoveClientNotification(BaseOperation operation) throws JSONException, ParseException {
        super(operation);
    }

    public RemoveClientNotification(Cursor cursor) throws JSONException, ParseException {
        super(cursor);
    }

    /**
     * The subclass fields come after all base fields, in the same order writeToParcel appends
     * them.
     */
    protected RemoveClientNotification(Parcel in) {
        super(in);
        commandId = in.readString();
        commandType = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(commandId);
        dest.writeString(commandType);
    }

    /**
     * optString returns an empty string for a missing key instead of throwing, so content without
     * these keys still loads.
     */
    @Override
    protected void parseContent(@NonNull JSONObject content) throws JSONException{
        commandId = content.optString(TAG_COMMAND_ID);
        commandType = content.optString(TAG_COMMAND_TYPE);
    }

    @NonNull
    @Override
    protected JSONObject getContent() throws JSONException{
        JSONObject content = new JSONObject();
        content.put(TAG_COMMAND_ID, commandId);
        content.put(TAG_COMMAND_TYPE, commandType);
        return content;
    }

    public String getCommandId() {
        return commandId;
    }

    public String getCommandType() {
        return commandType;
    }
}
