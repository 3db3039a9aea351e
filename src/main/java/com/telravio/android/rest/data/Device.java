/*
 * Models one device entry from a device list response and lets it travel between Android
 * components as a Parcelable. valueOf reads a JSON object field by field into a Builder, which
 * passes its values to the private constructor; the built Device has no setters. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, and CREATOR uses
 * that constructor to rebuild instances. COMPARATOR orders devices by name, ignoring case, and
 * places null devices and null names last.
 */
package com.telravio.android.rest.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Device implements Parcelable{
    private static final String TAG = Device.class.getSimpleName();
    private String deviceId;
    private String name;
    private String simpleName;
    private String type;
    private String displayState;
    private long lastSeen;
    private String modelName;
    private String capacity;
    private String availableCapacity;
    private String osVersion;
    private String serial;
    private String imagePath;
    private String phoneNumber;

    public static final Comparator<Device> COMPARATOR = new Comparator<Device>() {
        @Override
        public int compare(Device lhs, Device rhs) {
            // Nulls sort last: a non-null lhs against a null rhs returns -1, and two nulls tie.
            if(null == lhs && null == rhs) return 0;
            if(null != lhs && null == rhs) return -1;
            // Reached only when rhs is non-null, because the both-null and lhs-only cases have
            // already returned, so a null lhs goes after rhs.
            if(null == lhs) return 1;
            // Names follow the same rule as devices: a missing name sorts after a present one, and
            // two missing names tie.
            if(null != lhs.getName() && null == rhs.getName()) return -1;
            if(null == lhs.getName() && null != rhs.getName()) return 1;
            if(null == lhs.getName() && null == rhs.getName()) return 0;
            // Ignores case, so "alpha" sorts before "Beta", although plain compareTo would put
            // "Beta" first because 'B' (66) is less than 'a' (97).
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };

    /**
     * The displayState field is kept as a raw String; isEnrolled and isUnEnrolled match it against
     * these words without regard to case.
     */
    public enum DisplayState{
        Unknown, Enrolling, Enrolled, Unreachable, Unenrolled;
    }

    /**
     * Mutable staging object: each setter returns this for chaining, and build copies the values
     * into a new Device. Any string left unset stays null, and lastSeen stays 0.
     */
    public static final class Builder {
        private String deviceId;
        private String name;
        private String simpleName;
        private String type;
        private String displayState;
        private long lastSeen;
        private String modelName;
        private String capacity;
        private String availableCapacity;
        private String osVersion;
        private String serial;
        private String imagePath;
        private String phoneNumber;

        public Builder name(String val) {
            name = val;
            return this;
        }

        public Builder simpleName(String val) {
            simpleName = val;
            return this;
        }

        public Builder type(String val) {
            type = val;
            return this;
        }

        public Builder deviceId(String val) {
            deviceId = val;
            return this;
        }

        public Builder displayState(String val) {
            displayState = val;
            return this;
        }

        public Builder lastSeen(long val) {
            lastSeen = val;
            return this;
        }

        public Builder modelName(String val) {
            modelName = val;
            return this;
        }

        public Builder capacity(String val) {
            capacity = val;
            return this;
        }

        public Builder availableCapacity(String val) {
            availableCapacity = val;
            return this;
        }

        public Builder osVersion(String val) {
            osVersion = val;
            return this;
        }

        public Builder serial(String val) {
            serial = val;
            return this;
        }

        public Builder ImagePath(String val) {
            imagePath = val;
            return this;
        }

        public Builder phoneNumber(String val) {
            phoneNumber = val;
            return this;
        }

        public Device build() {
            return new Device(this);
        }
    }

    /**
     * Copies every builder value once, so later calls on the same builder do not change a Device
     * that was already built.
     */
    private Device(Builder builder) {
        deviceId = builder.deviceId;
        name = builder.name;
        simpleName = builder.simpleName;
        type = builder.type;
        displayState = builder.displayState;
        lastSeen = builder.lastSeen;
        modelName = builder.modelName;
        capacity = builder.capacity;
        availableCapacity = builder.availableCapacity;
        osVersion = builder.osVersion;
        serial = builder.serial;
        imagePath = builder.imagePath;
        phoneNumber = builder.phoneNumber;
    }

    /**
     * InternalDeviceType, DeviceID, Name and DisplayState use getString, so if any of them is
     * missing the method throws JSONException. The other fields use optString, which gives an
     * empty string when the key is absent. An absent LastSeen therefore reaches parseLastSeen as
     * an empty string and ends up as 0.
     */
    public static Device valueOf(JSONObject jsonObject) throws JSONException {
        return new Builder().
                type(jsonObject.getString("InternalDeviceType")).
                deviceId(jsonObject.getString("DeviceID")).
                name(jsonObject.getString("Name")).
                simpleName(JsonUtils.optString(jsonObject, "DeviceSimpleName")).
                displayState(jsonObject.getString("DisplayState")).
                modelName(jsonObject.optString("ModelName")).
                osVersion(jsonObject.optString("OSVersion")).
                lastSeen(parseLastSeen(jsonObject.optString("LastSeen"))).
                capacity(jsonObject.optString("DeviceCapacityDisplay")).
                availableCapacity(jsonObject.optString("AvailableDeviceCapacityDisplay")).
                serial(jsonObject.optString("Serial")).
                ImagePath(jsonObject.optString("DeviceImagePath")).
                phoneNumber(jsonObject.optString("PhoneNumber")).
                build();
    }

    /**
     * Accepts either a bare number of milliseconds or a wrapped form and keeps the text between
     * the first "(" and the next ")". Example: "/Date(1500000000000)/" yields 1500000000000, and
     * "1500000000000" parses as it is.
     */
    private static long parseLastSeen(String rawLastSeen) {
        long lastSeen = 0;
        String lastSeenStr = rawLastSeen;
        if(StringUtils.contains(rawLastSeen, "(") && StringUtils.contains(rawLastSeen, ")")){
            lastSeenStr = StringUtils.substringBetween(rawLastSeen, "(", ")");
        }
        try {
            // An empty, null or non-numeric string makes parseLong throw NumberFormatException;
            // the catch logs it and the method returns the initial 0.
            lastSeen = Long.parseLong(lastSeenStr);
        } catch (NumberFormatException e) {
            LogUtil.error(TAG, "error when parsing long " + e);
        }
        return lastSeen;
    }

    public String getName() {
        return name;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public String getType() {
        return type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDisplayState() {
        return displayState;
    }

    /**
     * Treats lastSeen as epoch milliseconds and formats it as month/day/four-digit year with
     * 12-hour time and an AM/PM marker, in the default locale and time zone. A new formatter is
     * built on each call because SimpleDateFormat instances are not safe to share across threads.
     * A lastSeen of 0 shows the epoch start in local time.
     */
    public String getDisplayLastSeen() {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.getDefault());
        Date d = new Date(lastSeen);
        return formatter.format(d);
    }

    public String getCapacity() {
        return capacity;
    }

    public String getAvailableCapacity() {
        return availableCapacity;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getModelName() {
        return modelName;
    }

    public String getSerial() {
        return serial;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * StringUtils.equalsIgnoreCase handles null, so a missing displayState returns false instead
     * of throwing.
     */
    public boolean isEnrolled(){
        return StringUtils.equalsIgnoreCase(displayState, "Enrolled");
    }

    /**
     * Since case is ignored, "UnEnrolled" also matches the Unenrolled spelling used in the
     * DisplayState enum.
     */
    public boolean isUnEnrolled(){
        return StringUtils.equalsIgnoreCase(displayState, "UnEnrolled");
    }

    /**
     * Type codes are single letters compared without regard to case; a null type makes this check
     * and isMobileDevice return false.
     */
    public boolean isMac(){
        return StringUtils.equalsIgnoreCase(type, "M");
    }

    /**
     * Returns true for either of two letter codes, "A" or "I".
     */
    public boolean isMobileDevice(){
        return StringUtils.equalsIgnoreCase(type, "A") || StringUtils.equalsIgnoreCase(type, "I");
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * Returns 0 because the parcel holds only strings and a long, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is a contract with the Parcel constructor: lastSeen goes in the fifth slot
        // as a long. Adding or moving a field without the same change there makes every later
        // field read the wrong value.
        dest.writeString(this.deviceId);
        dest.writeString(this.name);
        dest.writeString(this.simpleName);
        dest.writeString(this.type);
        dest.writeString(this.displayState);
        dest.writeLong(this.lastSeen);
        dest.writeString(this.modelName);
        dest.writeString(this.capacity);
        dest.writeString(this.availableCapacity);
        dest.writeString(this.osVersion);
        dest.writeString(this.serial);
        dest.writeString(this.imagePath);
        dest.writeString(this.phoneNumber);
    }

    /**
     * Reads fields back in the same order writeToParcel wrote them; any mismatch shifts all the
     * values after it.
     */
    protected Device(Parcel in) {
        this.deviceId = in.readString();
        this.name = in.readString();
        this.simpleName = in.readString();
        this.type = in.readString();
        this.displayState = in.readString();
        this.lastSeen = in.readLong();
        this.modelName = in.readString();
        this.capacity = in.readString();
        this.availableCapacity = in.readString();
        this.osVersion = in.readString();
        this.serial = in.readString();
        this.imagePath = in.readString();
        this.phoneNumber = in.readString();
    }

    /**
     * Android finds this static field by the name CREATOR when it unparcels a Device, so it must
     * stay public and keep that name.
     */
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
