/*
 * Models one notification record that can be built from a database cursor, a server operation, or
 * a raw JSON string, and written back out as ContentValues or a Parcel. Subclasses fill their own
 * fields through parseContent and write them back through getContent, so the "content" column
 * round-trips only if the two stay symmetric. The cursor, operation and JSON constructors set the
 * shared fields first and call parseContent last; the Parcel path skips it and lets subclasses
 * read their fields after super. Each timestamp is kept both as its original string and as epoch
 * milliseconds, which drive newest-first ordering, while equality and hashing use only the command
 * UUID.
 */
package com.telravio.directcontrol.notification;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.command.payload.BaseOperation;
import com.telravio.directcontrol.db.DBUtils;
import com.telravio.directcontrol.utilities.DateTimeUtil;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A base abstract class to hold information of the notification content
 */
public abstract class NotificationItem implements Parcelable, Comparable<NotificationItem>
{
    /**
     * Log tag used when a timestamp string cannot be normalized.
     */
    private static final String TAG = "Notification";

    public static final String NOTIFICATION = "NOTIFICATION";
    /**
     * A UTC pattern with a literal Z and a three-digit fraction; parsing and formatting share it,
     * so convertDateTimeFormat must bring input to exactly this shape.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static final String TAG_COMMAND_UUID = "CommandUuid";
    private static final String TAG_UDID = "UDID";

    protected static final String TAG_MESSAGE = "Message";

    public enum Result {NEW, READ}
    public enum ShowStatus {EXPANDED, COLLAPSE}

    private String commandUuid;
    private String udid;
    private String notificationType;

    protected String message;
    private String generatedDate;

    /**
     * Defaults for items from the operation and JSON constructors; the cursor and Parcel paths
     * fall back to these same values when the stored name is unknown.
     */
    private Result result = Result.NEW;
    private ShowStatus showStatus = ShowStatus.EXPANDED;

    /**
     * Derived from generatedDate in every constructor except the Parcel one, which reads it
     * directly; toContentValues does not store it, so the cursor path recomputes it.
     */
    private long generatedDateInMill;

    /**
     * Reads the columns written by toContentValues; EnumUtils.getEnum yields null for a null or
     * unmatched name, hence the NEW and EXPANDED fallbacks. An invalid "content" column throws
     * JSONException, and an unparseable date throws ParseException.
     */
    public NotificationItem(Cursor cursor) throws JSONException, ParseException {
        commandUuid = cursor.getString(DBUtils.getDBColumnIndex( cursor, "cmd_uid"));
        udid = cursor.getString(DBUtils.getDBColumnIndex( cursor, "udid"));
        notificationType = cursor.getString(DBUtils.getDBColumnIndex( cursor, "operation"));
        generatedDate = cursor.getString(DBUtils.getDBColumnIndex( cursor, "generated_date"));
        generatedDateInMill = getMillisecondFrom(generatedDate);
        Result ret = EnumUtils.getEnum(Result.class, cursor.getString(DBUtils.getDBColumnIndex( cursor, "result")));
        if(ret == null){
            ret = Result.NEW;
        }
        result = ret;

        ShowStatus status = EnumUtils.getEnum(ShowStatus.class, cursor.getString(DBUtils.getDBColumnIndex( cursor, "show_status")));
        if(status == null){
            status = ShowStatus.EXPANDED;
        }
        showStatus = status;

        JSONObject content = new JSONObject(cursor.getString(DBUtils.getDBColumnIndex( cursor, "content")));
        parseContent(content) ;
    }

    /**
     * The read order must mirror writeToParcel exactly: type, UUID, message, date string, millis,
     * result, udid, show status; any mismatch shifts every later field.
     */
    protected NotificationItem(Parcel in) {
        notificationType = in.readString();
        commandUuid = in.readString();
        message = in.readString();
        generatedDate = in.readString();
        generatedDateInMill = in.readLong();
        Result ret = EnumUtils.getEnum(Result.class, in.readString());
        if(ret == null){
            ret = Result.NEW;
        }
        result = ret;
        udid = in.readString();
        ShowStatus status = EnumUtils.getEnum(ShowStatus.class, in.readString());
        if(status == null){
            status = ShowStatus.EXPANDED;
        }
        showStatus = status;
    }


    /**
     * Result and show status keep their field defaults here, so an item built from a server
     * operation starts unread and expanded.
     */
    public NotificationItem(BaseOperation operation) throws JSONException, ParseException {
        commandUuid = operation.getCmdUid();
        udid = operation.getUDID();
        notificationType = operation.getOperation();
        generatedDate = operation.getGeneratedDate();
        generatedDateInMill = getMillisecondFrom(generatedDate);

        JSONObject json = new JSONObject(operation.getContent());
        parseContent(json);
    }

    public NotificationItem(String notiType, String notiStr, String notifyTime) throws JSONException, ParseException {
        notificationType = notiType;
        generatedDate = notifyTime;
        generatedDateInMill = getMillisecondFrom(generatedDate);

        JSONObject json = new JSONObject(notiStr);
        commandUuid = json.optString(TAG_COMMAND_UUID, notiType + "-" +  generatedDate); // For these client generated notification, use time plus notification type as the id.
        udid = json.optString(TAG_UDID);

        parseContent(json);
    }

    /**
     * Enums are written by name so the Parcel constructor can map them back through EnumUtils, and
     * subclasses append their own fields after this call.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(notificationType);
        dest.writeString(commandUuid);
        dest.writeString(message);
        dest.writeString(generatedDate);
        dest.writeLong(generatedDateInMill);
        dest.writeString(result.name());
        dest.writeString(udid);
        dest.writeString(showStatus.name());
    }

    /**
     * Column names match those read by the cursor constructor; message is not a column, so it
     * survives a database round trip only if the subclass puts it into getContent.
     */
    public ContentValues toContentValues() throws JSONException {
        ContentValues v = new ContentValues();
        v.put("cmd_uid", commandUuid);
        v.put("udid", udid);
        v.put("operation", notificationType);
        v.put("generated_date", generatedDate);
        v.put("content", getContent().toString());
        v.put("result", result.name());
        v.put("show_status", showStatus.name());

        return v;
    }

    /**
     * Runs inside this class's constructor, before subclass field initializers, so subclass fields
     * set here must be declared without initializers or they would be reset afterwards.
     */
    protected void parseContent(@NonNull JSONObject content) throws JSONException{}

    @NonNull
    protected JSONObject getContent() throws JSONException{
        return new JSONObject();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Normalizes the fraction to three digits, then parses as UTC; a string that still does not
     * match TIME_FORMAT throws ParseException.
     */
    public static long getMillisecondFrom(String utcTime) throws ParseException {
        return DateTimeUtil.getSimpleDateFormatUTC(TIME_FORMAT).parse(convertDateTimeFormat(utcTime)).getTime();
    }
    /**
     * Inverse of getMillisecondFrom, always producing a three-digit fraction and a literal Z.
     */
    public static String format(long timeMillis){
        return DateTimeUtil.getSimpleDateFormatUTC(TIME_FORMAT).format(new Date(timeMillis));
    }

    /**
     * Splits on '.', 'z' or 'Z', and split drops trailing empty pieces. For "…:30Z" one piece
     * remains, giving "…:30.000Z"; for "…:30.123456Z" two remain, giving "…:30.123Z"; a fraction
     * of three or fewer digits is left unchanged.
     */
    private static String convertDateTimeFormat(String formatTimeString){
        String [] sa=formatTimeString.split("[\\.zZ]");
        if(sa != null && sa.length > 0 && sa.length <= 2){
            if(sa.length == 1){
                formatTimeString = sa[0] + ".000Z";
            } else {
                if (sa[1] != null && sa[1].length() > 3) {
                    formatTimeString = sa[0] + "." + sa[1].substring(0, 3) + "Z";
                }
            }
        } else{
            // Three or more pieces are only logged, and the string is returned as-is for the
            // parser to judge.
            LogUtil.warning(TAG, "The date Time format is wrong: " + formatTimeString);
        }
        return formatTimeString;
    }

    public boolean isRead() {
        return result == Result.READ;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public boolean isExpanded() {
        return showStatus == ShowStatus.EXPANDED;
    }

    public void setShowStatus(ShowStatus showStatus) {
        this.showStatus = showStatus;
    }

    public String getMessage() {
        return message;
    }

    public long getGeneratedDateInMill() {
        return generatedDateInMill;
    }

    public String getCommandUuid() {
        return commandUuid;
    }

    public String getUdid() {
        return udid;
    }

    public String getGeneratedDate() {
        return generatedDate;
    }

    public String getNotificationType() {
        return notificationType;
    }

    /**
     * The arguments are swapped to sort newest first: with this at 2000 ms and another at 1000 ms,
     * Long.compare(1000, 2000) is -1, so this comes first.
     */
    @Override
    public int compareTo(NotificationItem another) {
        return Long.compare(another.generatedDateInMill, generatedDateInMill);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so two subclasses sharing a UUID are not equal.
        if (o == null || getClass() != o.getClass()) return false;

        NotificationItem that = (NotificationItem) o;

        // Equal when both UUIDs are null or both are equal strings; all other fields are ignored.
        return !(commandUuid != null ? !commandUuid.equals(that.commandUuid) : that.commandUuid != null);

    }

    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing only the UUID, with 0 for null.
        return commandUuid != null ? commandUuid.hashCode() : 0;
    }
}
