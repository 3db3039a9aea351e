/*
 * Holds one device's attributes in two kinds. Flags and identifiers are fixed when a
 * DeviceProfileBuilder is passed to the constructor. Other getters read Android Build constants,
 * or query DeviceUtils with the stored Context, at call time. Of the builder-supplied values, only
 * the UDID and the two AFW flags have setters for later changes.
 */
package com.telravio.android.model;

import android.content.Context;
import android.os.Build;

import com.telravio.android.utils.DeviceUtils;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("WeakerAccess")
public class DeviceProfile {

    private static final String DEVICE_TYPE = "A";
    private static final String DEVICE_OS = "Android";

    /**
     * Kept so the DeviceUtils-backed getters can query the device on each call; the builder does
     * not supply it.
     */
    private Context appContext;

    private String deviceUDID;

    private boolean isRoot;

    private boolean isPrimaryUser;

    private String imei;

    private String carrier;

    private String phoneNumber;

    private String deviceName;

    private String deviceSimpleName;

    private boolean isSupportCalling;

    private boolean isNfcSupport;

    private boolean isAfwCapable;

    private int knoxApiLevel;

    private String safeSdkVersion;

    private String knoxSdkVersion;

    private boolean isInAfwMode;

    /**
     * Copies every builder field; carrier, phone number and both device names are not in the
     * builder and stay null until their getters run.
     */
    public DeviceProfile(Context context, DeviceProfileBuilder builder) {
        this.appContext = context;
        this.deviceUDID = builder.deviceUDID;
        this.isRoot = builder.isRoot;
        this.isPrimaryUser = builder.isPrimaryUser;
        this.imei = builder.imei;
        this.isSupportCalling = builder.isSupportCalling;
        this.isNfcSupport = builder.isNfcSupport;
        this.knoxApiLevel = builder.knoxApiLevel;
        this.isAfwCapable = builder.isAfwCapable;
        this.safeSdkVersion = builder.safeSdkVersion;
        this.knoxSdkVersion = builder.knoxSdkVersion;
        this.isInAfwMode = builder.isInAfwMode;
    }

    public String getDeviceType() {
        return DEVICE_TYPE;
    }

    public String getDeviceOs() {
        return DEVICE_OS;
    }

    public String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Joins the two Build values with a slash, so a MODEL of M1 and a PRODUCT of p1 give M1/p1;
     * getDeviceModel and getDeviceModelName return each half on its own.
     */
    public String getDeviceProduct() {
        return Build.MODEL + "/" + Build.PRODUCT;
    }

    public String getDeviceModel() {
        return Build.PRODUCT;
    }

    public String getDeviceModelName() {
        return Build.MODEL;
    }

    /**
     * StringUtils.capitalize upper-cases only the first character, so xyz becomes Xyz and xyZ
     * becomes XyZ; a null or empty manufacturer comes back unchanged.
     */
    public String getDeviceManufacturer() {
        return StringUtils.capitalize(Build.MANUFACTURER);
    }

    public String getDeviceOsBuild() {
        return Build.DISPLAY;
    }

    /**
     * Replaces the UDID taken from the builder; every later getDeviceUDID call returns this value.
     */
    public void setDeviceUDID(String deviceUDID) {
        this.deviceUDID = deviceUDID;
    }

    public String getDeviceUDID() {
        return this.deviceUDID;
    }

    public boolean isDeviceRooted() {
        return this.isRoot;
    }

    public boolean isPrimaryUser(){
        return this.isPrimaryUser;
    }

    /**
     * Asks DeviceUtils afresh on every call and overwrites the field with the answer, so whatever
     * IMEI the builder supplied is replaced on the first call.
     */
    public String getImei() {
        this.imei = DeviceUtils.getIMEI(appContext);
        return this.imei;
    }

    public String getBaseband() {
        return Build.getRadioVersion();
    }

    public void setAfwCapable(boolean afwCapable) {
        this.isAfwCapable = afwCapable;
    }

    public boolean isAfwCapable() {
        return this.isAfwCapable;
    }

    public boolean isSupportCalling() {
        return this.isSupportCalling;
    }

    public boolean isNfcAvailable(){
        return this.isNfcSupport;
    }

    public int getKnoxApiLevel(){
        return this.knoxApiLevel;
    }

    public String getSafeSdkVersion() {
        return safeSdkVersion;
    }

    public String getKnoxSdkVersion() {
        return knoxSdkVersion;
    }

    public boolean isInAfwMode() {
        return isInAfwMode;
    }

    public void setInAfwMode(boolean inAfwMode) {
        isInAfwMode = inAfwMode;
    }

    /**
     * Like getImei, this getter and the three below re-query DeviceUtils with the stored Context
     * each time and store the result in their own field before returning it.
     */
    public String getPhoneNumber() {
        this.phoneNumber = DeviceUtils.getPhoneNumber(appContext);
        return this.phoneNumber;
    }

    public String getDeviceCarrier() {
        this.carrier = DeviceUtils.getCarrier(appContext);
        return this.carrier;
    }

    public String getDeviceName() {
        this.deviceName = DeviceUtils.getDeviceNameWithIdentifier(appContext);
        return this.deviceName;
    }

    public String getDeviceSimpleName() {
        this.deviceSimpleName = DeviceUtils.getDeviceNameWithoutIdentifier(appContext);
        return this.deviceSimpleName;
    }

    /**
     * Each setter stores one value and returns the builder for chaining. Anything never set
     * reaches the profile as false, 0 or null, so a profile built with no setter calls reports not
     * rooted, no NFC and a Knox API level of 0.
     */
    public static class DeviceProfileBuilder {
        private String deviceUDID;

        private boolean isRoot;

        private boolean isPrimaryUser;

        private String imei;

        private boolean isSupportCalling;

        private boolean isNfcSupport;

        private boolean isAfwCapable;

        private int knoxApiLevel;

        private String safeSdkVersion;

        private String knoxSdkVersion;

        private boolean isInAfwMode;

        public DeviceProfileBuilder setDeviceUDID(String deviceUDID) {
            this.deviceUDID = deviceUDID;
            return this;
        }

        public DeviceProfileBuilder setRoot(boolean isRoot) {
            this.isRoot = isRoot;
            return this;
        }

        public DeviceProfileBuilder setPrimaryUser(boolean isPrimaryUser) {
            this.isPrimaryUser = isPrimaryUser;
            return this;
        }

        public DeviceProfileBuilder setImei(String imei) {
            this.imei = imei;
            return this;
        }

        public DeviceProfileBuilder setSupportingCalling(boolean isSupportingCalling) {
            this.isSupportCalling = isSupportingCalling;
            return this;
        }

        public DeviceProfileBuilder setNfcSupport(boolean isNfcSupport) {
            this.isNfcSupport = isNfcSupport;
            return this;
        }

        public DeviceProfileBuilder setKnoxApiLevel(int knoxApiLevel){
            this.knoxApiLevel = knoxApiLevel;
            return this;
        }

        public DeviceProfileBuilder setAfwCapable(boolean isAfwCapable) {
            this.isAfwCapable = isAfwCapable;
            return this;
        }

        public DeviceProfileBuilder setSafeSdkVersion(String safeSdkVersion) {
            this.safeSdkVersion = safeSdkVersion;
            return this;
        }

        public DeviceProfileBuilder setKnoxSdkVersion(String knoxSdkVersion) {
            this.knoxSdkVersion = knoxSdkVersion;
            return this;
        }

        public DeviceProfileBuilder setInAfwMode(boolean inAfwMode) {
            isInAfwMode = inAfwMode;
            return this;
        }
    }
}
