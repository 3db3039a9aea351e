/*
 * Holds an announcement about a device in a notification item: its identity, network address,
 * location, work-profile mode and whether the user may unenroll. parseContent fills the fields
 * from a JSON content object, and getContent writes them back under the same keys. writeToParcel
 * and the Parcel constructor carry the same fields across processes in one fixed order after the
 * superclass data. The getters only read the fields, and nothing in the class changes them after
 * construction.
 */
package com.telravio.directcontrol.notification;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.telravio.directcontrol.command.payload.BaseOperation;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementMessage extends NotificationItem {
    private static final String TAG = "AnnouncementMessage";
    private static final String TAG_TITLE = "Title";
    private static final String TAG_DEVICE_ID = "DeviceId";
    private static final String TAG_DEVICE_MODEL = "DeviceModel";
    private static final String TAG_DEVICE_TYPE = "DeviceType";
    private static final String TAG_DEVICE_MANUFACTURER = "DeviceManufacturer";
    private static final String TAG_DEVICE_NAME = "DeviceName";
    private static final String TAG_IP_ADDRESS = "IpAddress";
    private static final String TAG_CITY = "City";
    private static final String TAG_REGION = "Region";
    private static final String TAG_COUNTRY = "Country";
    private static final String TAG_AFW_MODE = "AfwMode";
    private static final String TAG_ALLOW_USER_TO_UNENROLL = "AllowUserToUnenroll";
    /**
     * Values compared against the AfwMode field; Unknown is also the default when the content has
     * no AfwMode key.
     */
    private static final String AFW_MODE_DEVICE_OWNER = "DeviceOwner";
    private static final String AFW_MODE_PROFILE_OWNER = "ProfileOwner";
    private static final String AFW_MODE_UNKNOWN = "Unknown";
    private String title;
    private String deviceId;
    private String deviceModel;
    private String deviceType;
    private String deviceManufacturer;
    private String deviceName;
    private String ipAddress;
    private String city;
    private String region;
    private String country;
    private String afwMode;
    private boolean allowUserToUnenroll;

    public AnnouncementMessage(String notiType, String notiStr, String notifyTime) throws JSONException, ParseException {
        super(notiType, notiStr, notifyTime);
    }

    public AnnouncementMessage(BaseOperation baseOperation) throws JSONException, ParseException {
        super(baseOperation);
    }

    public AnnouncementMessage(Cursor cursor) throws JSONException, ParseException {
        super(cursor);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, after the superclass data;
     * adding or moving a field in one method without the other shifts every later read. The
     * boolean comes back from one byte, where any nonzero value is true.
     */
    protected AnnouncementMessage(Parcel in) {
        super(in);
        this.title = in.readString();
        this.deviceId = in.readString();
        this.deviceModel = in.readString();
        this.deviceType = in.readString();
        this.deviceManufacturer = in.readString();
        this.deviceName = in.readString();
        this.ipAddress = in.readString();
        this.city = in.readString();
        this.region = in.readString();
        this.country = in.readString();
        this.afwMode = in.readString();
        this.allowUserToUnenroll = in.readByte() != 0;
    }

    /**
     * Writes the superclass data first, then each string field, then the unenroll flag as byte 1
     * or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.title);
        dest.writeString(this.deviceId);
        dest.writeString(this.deviceModel);
        dest.writeString(this.deviceType);
        dest.writeString(this.deviceManufacturer);
        dest.writeString(this.deviceName);
        dest.writeString(this.ipAddress);
        dest.writeString(this.city);
        dest.writeString(this.region);
        dest.writeString(this.country);
        dest.writeString(this.afwMode);
        dest.writeByte(this.allowUserToUnenroll ? (byte) 1 : (byte) 0);
    }

    /**
     * DeviceId is read with getString, so content without it throws JSONException; every other
     * string uses optString and becomes an empty string when its key is missing. AfwMode falls
     * back to Unknown and AllowUserToUnenroll to true, so content holding only a DeviceId of d1
     * yields afwMode Unknown and unenrolling allowed. The inherited message field is also set here
     * from the Message key.
     */
    @Override
    protected void parseContent(JSONObject content) throws JSONException {
        this.title = content.optString(TAG_TITLE);
        this.deviceId = content.getString(TAG_DEVICE_ID);
        this.deviceModel = content.optString(TAG_DEVICE_MODEL);
        this.deviceType = content.optString(TAG_DEVICE_TYPE);
        this.deviceManufacturer = content.optString(TAG_DEVICE_MANUFACTURER);
        this.deviceName = content.optString(TAG_DEVICE_NAME);
        this.ipAddress = content.optString(TAG_IP_ADDRESS);
        this.city = content.optString(TAG_CITY);
        this.region = content.optString(TAG_REGION);
        this.country = content.optString(TAG_COUNTRY);
        this.afwMode = content.optString(TAG_AFW_MODE, AFW_MODE_UNKNOWN);
        this.message = content.optString("Message");
        this.allowUserToUnenroll = content.optBoolean(TAG_ALLOW_USER_TO_UNENROLL, true);
    }

    /**
     * Builds a new object with the same keys parseContent reads, including Message from the
     * inherited field, so the result can be fed back to parseContent. org.json's put removes a key
     * when given a null value, so any null field leaves its key out.
     */
    @Override
    public JSONObject getContent() throws JSONException {
        JSONObject content = new JSONObject();
        content.put(TAG_TITLE, this.title);
        content.put(TAG_DEVICE_ID, this.deviceId);
        content.put(TAG_DEVICE_MODEL, this.deviceModel);
        content.put(TAG_DEVICE_TYPE, this.deviceType);
        content.put(TAG_DEVICE_MANUFACTURER, this.deviceManufacturer);
        content.put(TAG_DEVICE_NAME, this.deviceName);
        content.put(TAG_IP_ADDRESS, this.ipAddress);
        content.put(TAG_CITY, this.city);
        content.put(TAG_REGION, this.region);
        content.put(TAG_COUNTRY, this.country);
        content.put(TAG_AFW_MODE, this.afwMode);
        content.put("Message", this.message);
        content.put(TAG_ALLOW_USER_TO_UNENROLL, this.allowUserToUnenroll);
        return content;
    }

    /**
     * True only for the exact, case-sensitive value DeviceOwner; ProfileOwner, Unknown, an empty
     * string or null all give false.
     */
    public boolean isAFWDeviceOwnerMode() {
        return this.afwMode != null && this.afwMode.equals(AFW_MODE_DEVICE_OWNER);
    }

    public String getTitle() {
        return this.title;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public String getDeviceManufacturer() {
        return this.deviceManufacturer;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public String getCity() {
        return this.city;
    }

    public String getRegion() {
        return this.region;
    }

    public String getCountry() {
        return this.country;
    }

    public boolean isAllowUserToUnenroll() {
        return this.allowUserToUnenroll;
    }

    /**
     * Recreates instances through the Parcel constructor, which reads the fields in
     * writeToParcel's order.
     */
    public static final Parcelable.Creator<AnnouncementMessage> CREATOR = new Parcelable.Creator<AnnouncementMessage>() {
        @Override
        public AnnouncementMessage createFromParcel(Parcel source) {
            return new AnnouncementMessage(source);
        }

        @Override
        public AnnouncementMessage[] newArray(int size) {
            return new AnnouncementMessage[size];
        }
    };
}
