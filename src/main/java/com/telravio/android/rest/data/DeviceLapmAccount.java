/*
 * Models one password-checkout account for a device. It is built from JSON through valueOf and a
 * Builder, or restored from a Parcel. Only the checkout id, password and device id have setters:
 * valueOf never sets deviceId, and nothing sets the password except setPassword. The Parcel form
 * leaves out the password, so an instance rebuilt from a Parcel has a null password until
 * setPassword is called again. isExpired compares the parsed due date with the current clock.
 */
package com.telravio.android.rest.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.telravio.agent.samsung.utils.LogUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLapmAccount implements Parcelable{
    private static final String TAG = DeviceLapmAccount.class.getSimpleName();
    private String deviceId;
    private String pvid;
    private String checkoutId;
    private long loanDate;
    private long dueDate;
    private String adminUsername;
    private boolean isCheckedOut;
    private boolean isAllowedToCheckout;
    private String password;

    public String getPvid() {
        return pvid;
    }

    public String getAdminUsername() {
        return adminUsername;
    }

    public boolean isCheckedOut() {
        return isCheckedOut;
    }

    /**
     * Also used by the builder constructor, so assigning the id through this setter and assigning
     * it directly give the same result.
     */
    public void setCheckoutId(String checkoutId) {
        this.checkoutId = checkoutId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Has no password field, so a built account always starts with a null password.
     */
    public static final class Builder {
        private String deviceId;
        private String pvid;
        private String checkoutId;
        private long loanDate;
        private long dueDate;
        private String adminUsername;
        private boolean isCheckedOut;
        private boolean isAllowedToCheckout;

        public Builder deviceId(String val) {
            deviceId = val;
            return this;
        }

        public Builder pvid(String val) {
            pvid = val;
            return this;
        }

        public Builder checkoutId(String val) {
            checkoutId = val;
            return this;
        }

        public Builder loanDate(long val) {
            loanDate = val;
            return this;
        }

        public Builder dueDate(long val) {
            dueDate = val;
            return this;
        }

        public Builder adminUsername(String val) {
            adminUsername = val;
            return this;
        }

        public Builder isCheckedOut(boolean val) {
            isCheckedOut = val;
            return this;
        }

        public Builder isAllowedToCheckout(boolean val) {
            isAllowedToCheckout = val;
            return this;
        }

        public DeviceLapmAccount build() {
            return new DeviceLapmAccount(this);
        }
    }

    private DeviceLapmAccount(Builder builder) {
        deviceId = builder.deviceId;
        pvid = builder.pvid;
        setCheckoutId(builder.checkoutId);
        loanDate = builder.loanDate;
        dueDate = builder.dueDate;
        adminUsername = builder.adminUsername;
        isCheckedOut = builder.isCheckedOut;
        isAllowedToCheckout = builder.isAllowedToCheckout;
    }

    /**
     * Leaves every field at its Java default: strings null, dates 0 and flags false. With a
     * dueDate of 0, such an instance counts as expired.
     */
    public DeviceLapmAccount() {
    }

    /**
     * isNull is true both when CheckoutId is absent and when it is JSON null, so either case gives
     * a null id instead of an empty string. IsAllowedToCheckout uses getBoolean, so if it is
     * missing the method throws JSONException, while IsCheckedOut falls back to false. PVID and
     * User fall back to empty strings.
     */
    public static DeviceLapmAccount valueOf(JSONObject jsonObject) throws JSONException {
        return new DeviceLapmAccount.Builder().
                checkoutId(jsonObject.isNull("CheckoutId") ? null : jsonObject.optString("CheckoutId")).
                loanDate(getLongDateFromJson(jsonObject.optString("LoanDate"))).
                dueDate(getLongDateFromJson(jsonObject.optString("DueDate"))).
                isAllowedToCheckout(jsonObject.getBoolean("IsAllowedToCheckout")).
                isCheckedOut(jsonObject.optBoolean("IsCheckedOut")).
                pvid(jsonObject.optString("PVID")).
                adminUsername(jsonObject.optString("User")).
                build();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getLoanDate() {
        return loanDate;
    }

    public long getDueDate() {
        return dueDate;
    }

    public boolean isAllowedToCheckout() {
        return isAllowedToCheckout;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Parses the same way as Device.parseLastSeen: "/Date(1500000000000)/" yields 1500000000000,
     * and an empty, null or non-numeric value logs the error and returns 0.
     */
    private static long getLongDateFromJson(String jsonDate) {
        long date = 0;
        String dateStr = jsonDate;
        if(StringUtils.contains(jsonDate, "(") && StringUtils.contains(jsonDate, ")")){
            dateStr = StringUtils.substringBetween(jsonDate, "(", ")");
        }
        try {
            date = Long.parseLong(dateStr);
        } catch (NumberFormatException e) {
            LogUtil.error(TAG, "error when parsing long " + e);
        }
        return date;
    }

    public String getCheckoutId() {
        return checkoutId;
    }

    /**
     * True once the current time is past dueDate. Example: with dueDate 1000 ms in the future the
     * difference is 1000, so the account is not expired; at exactly dueDate the difference is 0,
     * still not expired. A DueDate that was missing or could not be parsed becomes 0 and always
     * reads as expired.
     */
    public boolean isExpired() {
        return (dueDate - System.currentTimeMillis()) < 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The password is not written here; the field order must match the Parcel constructor
        // exactly.
        dest.writeString(this.deviceId);
        dest.writeString(this.pvid);
        dest.writeString(this.checkoutId);
        dest.writeLong(this.loanDate);
        dest.writeLong(this.dueDate);
        dest.writeString(this.adminUsername);
        // Booleans go out as single bytes 1 or 0, and the Parcel constructor reads any nonzero
        // byte as true.
        dest.writeByte(this.isCheckedOut ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isAllowedToCheckout ? (byte) 1 : (byte) 0);
    }

    protected DeviceLapmAccount(Parcel in) {
        this.deviceId = in.readString();
        this.pvid = in.readString();
        this.checkoutId = in.readString();
        this.loanDate = in.readLong();
        this.dueDate = in.readLong();
        this.adminUsername = in.readString();
        this.isCheckedOut = in.readByte() != 0;
        this.isAllowedToCheckout = in.readByte() != 0;
    }

    /**
     * Android finds this static field by the name CREATOR when it unparcels an account, so the
     * name and public visibility must stay.
     */
    public static final Parcelable.Creator<DeviceLapmAccount> CREATOR = new Parcelable.Creator<DeviceLapmAccount>() {
        @Override
        public DeviceLapmAccount createFromParcel(Parcel source) {
            return new DeviceLapmAccount(source);
        }

        @Override
        public DeviceLapmAccount[] newArray(int size) {
            return new DeviceLapmAccount[size];
        }
    };
}
