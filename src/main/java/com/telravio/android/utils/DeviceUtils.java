/*
 * Gathers device identity and platform facts: a display name, serial, IMEI, phone and SIM numbers,
 * a persisted UDID, Samsung Knox and SAFE versions, and hardware and user capabilities. Naming
 * flows through getDeviceName (settings first, then Bluetooth) and appendUniqueIdentifier, which
 * pulls getPhoneNumber, getIMEI, getSerialString and getSimSerialNumber. getSerialString depends
 * on getKnoxApiLevel, which checks the DECLARED_V3_OBJ table before reaching Samsung classes by
 * reflection, so the class still runs where those classes are absent. All members are static;
 * getDeviceUDID is the only method that keeps state, storing its first result in preferences and
 * returning it from then on.
 */
package com.telravio.android.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class DeviceUtils {
    private static final String TAG = "DeviceUtils";

    /**
     * Not shown to users; passed as the minimum version in isKnoxEnterprise20OrPlus.
     */
    private static final String SAMSUNG_KNOX_V2_0 = "KNOX_ENTERPRISE_SDK_VERSION_2_0";
    /**
     * Returned as-is by getDeviceMDMVersion for devices matched by DECLARED_V3_OBJ, in place of a
     * version read from the device.
     */
    @Deprecated
    private static final String SAMSUNG_SAFE_V3 = "ENTERPRISE_SDK_VERSION_3";
    /**
     * Device table checked by isDeclaredV3Device; a match makes getKnoxApiLevel report
     * SAFE_V3_API_LEVEL and getDeviceMDMVersion report SAMSUNG_SAFE_V3 without any reflection.
     * Both entries share their first value and differ only in the second.
     */
    private static final List<SafeV3Obj> DECLARED_V3_OBJ = Arrays.asList(
            new SafeV3Obj("N5110UEFMI1", "konawifiue"),
            new SafeV3Obj("N5110UEFMI1", "konawifi"));

    /**
     * A system feature name in the form PackageManager.hasSystemFeature expects, so it can be
     * passed to isFeatureAvailable.
     */
    public static final String FINGERPRINT_FEATURE = "com.sec.feature.fingerprint_manager_service";
    /**
     * Marker that getSerialString returns when no serial is found; callers detect that case with
     * equals, so it must stay equal to the literal used in getSerialString.
     */
    public static final String NO_SERIAL_NUMBER = "noSerialNumber";

    private DeviceUtils() { }

    /**
     * Returns the user-visible device name, or manufacturer plus model when none is set;
     * MANUFACTURER "google" and MODEL "Pixel 4" give "Google Pixel 4". No identifier is appended.
     */
    public static String getDeviceNameWithoutIdentifier(Context context) {
        String dname = getDeviceName(context);
        if (StringUtils.isBlank(dname)) {
            dname = StringUtils.capitalize(Build.MANUFACTURER) + " " + Build.MODEL;
        }
        return dname;
    }

    /**
     * Same name lookup as getDeviceNameWithoutIdentifier, but the result goes through
     * appendUniqueIdentifier, either the found name or the generated manufacturer and model name.
     */
    public static String getDeviceNameWithIdentifier(Context context) {
        String dname = getDeviceName(context);
        // The device name is not available
        if (StringUtils.isBlank(dname)) {
            return getGeneratedDeviceName(context);
        } else {
            return appendUniqueIdentifier(context, dname);
        }
    }

    /**
     * The settings name takes priority; the Bluetooth adapter name is used only when the settings
     * value is blank. Can return null when both sources fail.
     */
    private static String getDeviceName(Context context) {
        String deviceName = getDeviceNameGlobalSettings(context);
        if (StringUtils.isBlank(deviceName)) {
            deviceName = getDeviceNameFromBluetooth();
        }
        return deviceName;
    }

    /**
     * Returns null when the device has no Bluetooth adapter or reading its name throws; the
     * exception is logged and swallowed.
     */
    private static String getDeviceNameFromBluetooth() {
        String deviceName = null;
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if(btAdapter != null) {
                deviceName = btAdapter.getName();
                LogUtil.debug(TAG, "deviceName:" + deviceName);
            }
        }catch (Exception ex) {
            LogUtil.warning(TAG, "Failed to obtain device name via bluetooth adapter hack.", ex);
        }
        return deviceName;
    }

    /**
     * Reads the DEVICE_NAME key through Settings.System first, then through Settings.Global on API
     * levels above JELLY_BEAN when the first read is blank. An exception from either read is
     * logged and leaves the value as it was.
     */
    private static String getDeviceNameGlobalSettings(Context context){
        String deviceName = null;
        // Global is introduced by Jellybean
        try {
            deviceName = Settings.System.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        } catch (Exception ex) {
            LogUtil.warning(TAG, "Failed to obtain device name via system settings.", ex);
        }
        if (StringUtils.isBlank(deviceName) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            try {
                deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            } catch (Exception ex) {
                LogUtil.warning(TAG, "Failed to obtain device name via global settings.", ex);
            }
        }
        return deviceName;
    }

    private static String getGeneratedDeviceName(Context context) {
        // Concatenating with "" turns a null Build.MODEL into the text "null" instead of throwing.
        String deviceModelName = "" + Build.MODEL;
        String dname = StringUtils.capitalize(Build.MANUFACTURER) + " " + deviceModelName;
        return appendUniqueIdentifier(context, dname);
    }

    /**
     * Only one suffix is added, chosen in the order phone number, serial, IMEI. Because
     * getSerialString returns NO_SERIAL_NUMBER rather than empty, a non-blank SIM serial replaces
     * that marker; otherwise the marker itself is appended. No line number and serial R58M give
     * "Samsung SM-X (SN: R58M)".
     */
    private static String appendUniqueIdentifier(Context context, String dname) {
        String devicePhoneNumber = getPhoneNumber(context);
        String deviceIMEI = getIMEI(context);
        String deviceSerial = getSerialString(context);
        if (deviceSerial.equals(NO_SERIAL_NUMBER)) {
            String simSerialNumber = getSimSerialNumber(context);
            if (StringUtils.isNoneBlank(simSerialNumber)) {
                deviceSerial = simSerialNumber;
            }
        }

        if (!TextUtils.isEmpty(devicePhoneNumber)) {
            dname += (" (PN: " + devicePhoneNumber + ")");
        } else if (! TextUtils.isEmpty(deviceSerial)) {
            dname += (" (SN: " + deviceSerial + ")");
        } else if (! TextUtils.isEmpty(deviceIMEI)) {
            dname += (" (IMEI: " + deviceIMEI + ")");
        }
        return dname;
    }

    public static String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Model and product joined by a slash; model X1 and product x1_eea give "X1/x1_eea".
     */
    public static String getDeviceProduct() {
        return Build.MODEL + "/" + Build.PRODUCT;
    }

    /**
     * Tries sources in order until one is non-empty: the Samsung getprop serial when
     * getKnoxApiLevel is at least 5, then Build.getSerial on Android O and later only with phone
     * permission, or Build.SERIAL below O. Never returns null or empty, because the last fallback
     * is the NO_SERIAL_NUMBER text.
     */
    @SuppressLint("MissingPermission")
    public static String getSerialString(Context context){
        String tmSerial = null;
        // Serial number for Samsung devices
        if (getKnoxApiLevel() >= 5) {
            tmSerial = getSamsungSerialNumber();
        }
        LogUtil.debug(TAG, "Serial number: " + tmSerial);

        // Other generic devices
        if (TextUtils.isEmpty(tmSerial)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android O restricts access to device identifiers (including serial)
                if(PermissionUtils.hasPhonePermission(context)){
                    tmSerial = Build.getSerial();
                    LogUtil.debug(TAG, "Android O or above: " + tmSerial);
                }else{
                    LogUtil.debug(TAG, "getSerialString not permission granted or not device admin yet");
                }
            } else {
                tmSerial = Build.SERIAL;
                LogUtil.debug(TAG, "other generic device: " + tmSerial);
            }
        }

        if (TextUtils.isEmpty(tmSerial)) {
            // Same text as NO_SERIAL_NUMBER; callers detect this fallback by comparing with that
            // constant.
            tmSerial = "noSerialNumber";
        }

        return tmSerial;
    }

    /**
     * Built once and cached in preferences under DEVICE_UDID, so later calls return the stored
     * value even if the identifiers change. The value joins ANDROID_ID, then the serial (or the
     * IMEI when there is no serial and the IMEI is non-empty), then the package name's hash code,
     * with "-"; ANDROID_ID a1, serial S9 and hash 42 give "a1-S9-42".
     */
    public static String getDeviceUDID(Context context) {
        String deviceUDID = TelravioPreferenceUtils.getString("DEVICE_UDID", "");

        if (TextUtils.isEmpty(deviceUDID)) {
            String tmDevice = getIMEI(context);
            String tmSerial = getSerialString(context);
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // getIMEI itself falls back to ANDROID_ID, so this branch can repeat the same id, as
            // in "a1-a1-42".
            if (tmSerial.equals(NO_SERIAL_NUMBER) && ! TextUtils.isEmpty(tmDevice)) {
                deviceUDID = androidId + "-" + tmDevice;
            } else {
                deviceUDID = androidId + "-" + tmSerial;
            }
            String currentPackageName = context.getPackageName();
            // The package hash makes apps with different package names produce different values on
            // the same device; hashCode can be negative, giving a double dash such as "a1-S9--7".
            deviceUDID += ("-" + currentPackageName.hashCode());
            TelravioPreferenceUtils.putString("DEVICE_UDID", deviceUDID);
        }

        return deviceUDID;
    }

    /**
     * Reads TelephonyManager.getDeviceId only with phone permission. A blank result, or one
     * containing eight consecutive zeros, is replaced by ANDROID_ID, so the returned value is not
     * always an IMEI.
     */
    @SuppressLint("MissingPermission")
    public static String getIMEI(Context context) {
        // if READ_PHONE_STATE permission was not granted
        String imei = null;
        if (PermissionUtils.hasPhonePermission(context)) {
            final TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } else {
            LogUtil.debug(TAG, "Can't get IMEI as no phone permission granted");
        }

        if (StringUtils.containsIgnoreCase(imei, "00000000")
                || StringUtils.isBlank(imei)) {
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            LogUtil.debug(TAG, "Used android id as IMEI: " + imei);
        }
        LogUtil.debug(TAG, "IMEI: " + imei);
        return imei;
    }

    /**
     * Returns the line-1 number, or "" when the permission is missing or the SIM reports none;
     * never null.
     */
    @SuppressLint("MissingPermission")
    public static String getPhoneNumber(Context context) {
        // if READ_PHONE_STATE permission was not granted
        String phoneNumber = null;
        if (PermissionUtils.hasPhonePermission(context)) {
            final TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = tm.getLine1Number();
        } else {
            LogUtil.debug(TAG, "Can't get Phone number as no phone permission granted");
        }

        if (phoneNumber == null) {
            phoneNumber = "";
        }
        return phoneNumber;
    }

    /**
     * Same permission gate and null-to-"" rule as getPhoneNumber, applied to the SIM serial.
     */
    @SuppressLint("MissingPermission")
    public static String getSimSerialNumber(Context context) {
        String simSerialNumber = null;
        if (PermissionUtils.hasPhonePermission(context)) {
            final TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simSerialNumber = tm.getSimSerialNumber();
        } else {
            LogUtil.debug(TAG, "Can't get Sim serial Number as no phone permission granted");
        }

        if (simSerialNumber == null) {
            simSerialNumber = "";
        }
        return simSerialNumber;
    }

    /**
     * Runs getprop in a child process and keeps only the first output line. readLine gives null
     * when getprop prints nothing, and that null passes the blank check and triggers the
     * ro.serialno read. An IOException from either exec or read ends the attempt and returns
     * whatever was read so far, initially "".
     */
    private static String getSamsungSerialNumber() {
        String serialNumber = "";
        Process process;
        BufferedReader bufferedReader;

        try {
            // Read ril.serialnumber via getprop, falling back to ro.serialno
            process = Runtime.getRuntime().exec("getprop ril.serialnumber");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            serialNumber = bufferedReader.readLine();
            process.destroy();
            LogUtil.info(TAG, "get serialNumber: " + serialNumber);

            // A value made only of zeros is handled like a missing serial.
            if (StringUtils.isBlank(serialNumber) || StringUtils.equals(serialNumber, "00000000000")) {
                process = Runtime.getRuntime().exec("getprop ro.serialno");
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                serialNumber = bufferedReader.readLine();
                process.destroy();
                LogUtil.info(TAG, "getSamsungSerialNumberByGetProp ro.serialno: " + serialNumber);
            }
        } catch (IOException e) {
            LogUtil.error(TAG, "getSamsungSerialNumber", e);
        }

        LogUtil.info(TAG, "getSamsungSerialNumber: " + serialNumber);
        return serialNumber;
    }

    /**
     * True as soon as any DECLARED_V3_OBJ entry reports isCurrentV3Device; the loop stops at the
     * first match.
     */
    private static boolean isDeclaredV3Device() {
        boolean isSafeV3 = false;
        for (final SafeV3Obj v3Obj : DECLARED_V3_OBJ) {
            if (v3Obj.isCurrentV3Device()) {
                isSafeV3 = true;
                break;
            }
        }

        return isSafeV3;
    }

    /**
     * Reported by getKnoxApiLevel for declared V3 devices; it meets the >= 5 check in
     * getSerialString.
     */
    private static final int SAFE_V3_API_LEVEL = 5;

    /**
     * Thin wrapper on PackageManager.hasSystemFeature that logs the name and the result.
     */
    public static boolean isFeatureAvailable(final Context context, final String featureName) {
        boolean isFeatureAva = context.getPackageManager().hasSystemFeature(featureName);
        LogUtil.debug(TAG, "isFeatureAvailable featureName: " + featureName
                + " isFeatureAvailable" + isFeatureAva);
        return isFeatureAva;
    }


    /**
     *
     * @param firstVersion str like "2.4.23"
     * @param secondVersion str like "3.4.2"
     * @return true if first version is equal to or newer than second version
     */
    public static boolean isFirstVersionEqualOrLaterThanSecond(final String firstVersion, final String secondVersion) {
        LogUtil.info(TAG, "firstVersion: "+ firstVersion + " secondVersion: " + secondVersion);
        boolean compareValue = false;
        // If either side is blank the result is false, even when both are blank.
        if (StringUtils.isNotBlank(firstVersion) && StringUtils.isNotBlank(secondVersion) ) {
            // Digit groups are compared one by one as numbers; a missing group counts as 0.
            // "2.4.23" against "3.4.2" gives false, while "3.4" against "3.4.0" gives true.
            String[] parts1 = firstVersion.replaceAll("^[^0-9]+", "").split("[^0-9]+");
            String[] parts2 = secondVersion.replaceAll("^[^0-9]+", "").split("[^0-9]+");

            try {
                int cmp = 0;
                // The loop stops at the first differing group, so later groups do not matter;
                // "3.10" against "3.9" compares 10 with 9 and returns true.
                for (int i = 0; cmp == 0 && i < Math.max(parts1.length, parts2.length); i++) {
                    // The isEmpty check covers the single empty group left when a string has no
                    // digits at all, which then counts as 0.
                    int num1 = (i < parts1.length && !parts1[i].isEmpty()) ? Integer.parseInt(parts1[i]) : 0;
                    int num2 = (i < parts2.length && !parts2[i].isEmpty()) ? Integer.parseInt(parts2[i]) : 0;
                    cmp = num1 > num2 ? 1 : (num1 < num2 ? -1 : 0);
                }
                compareValue = cmp >= 0;
            } catch (NumberFormatException e) {
                LogUtil.error(TAG, e);
            }
        }
        LogUtil.info(TAG, firstVersion + " is newer than " + secondVersion + ": " + compareValue);

        return compareValue;
    }

    //Compare the two version strings
    public static boolean compareCloudVersions(String first, String second) {
        // True when first orders at or after second under ComparableVersion's ordering, which is
        // applied to both strings unchanged.
        ComparableVersion version1 = new ComparableVersion(first);
        ComparableVersion version2 = new ComparableVersion(second);

        return version1.compareTo(version2) >= 0;
    }

    /**
     * True unless PackageManager lacks FEATURE_MANAGED_USERS; no other check is made.
     */
    public static boolean isAfwCapableDevice(Context context) {
        boolean hasAfwFeature = true;
        // Android for Work requires managed profile support
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS)) {
            LogUtil.info(TAG, "Managed profiles is not supported on this device");
            hasAfwFeature = false;
        }
        return hasAfwFeature;
    }

    /**
     * Defaults to true when the API level is below JELLY_BEAN_MR1 or no UserManager is available.
     * On M and later it asks isSystemUser; before M it treats the user whose serial number is 0 as
     * the primary one.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isPrimaryUser(Context context){
        boolean isPrimaryUser = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                // isSystemUser is available since android 6.0(M)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    isPrimaryUser = userManager.isSystemUser();
                } else {
                    UserHandle uh = android.os.Process.myUserHandle();
                    long userSerialNumber = userManager.getSerialNumberForUser(uh);
                    LogUtil.debug(TAG, "userSerialNumber = " + userSerialNumber);
                    if (0L == userSerialNumber) {
                        isPrimaryUser = true;
                    } else {
                        isPrimaryUser = false;
                    }
                }
            }
        }
        return isPrimaryUser;
    }

    /**
     * Returns Build.PRODUCT; getModelName returns Build.MODEL.
     */
    public static String getModel() {
        return Build.PRODUCT;
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Rewrites North American formats: an optional +1 country code, an optional 3-digit area code
     * with or without parentheses, then 3 and 4 digits separated by -, . or a space.
     * "1-212-555-0123" gives "(212) 555-0123" and "555.0123" gives "555-0123". Anything else goes
     * to PhoneNumberUtils, which uses the default locale's country on Lollipop and later.
     */
    public static String getFormattedPhoneNumber(String phoneNumber) {
        String regexStr = "^(?:\\+?1[-. ]?)?(?:\\(?([0-9]{3})\\)?[-. ]?)?([0-9]{3})[-. ]?([0-9]{4})$";
        Pattern pattern = Pattern.compile(regexStr);
        Matcher matcher = pattern.matcher(phoneNumber);
        if (matcher.matches()) {
            if (StringUtils.isBlank(matcher.group(1))) {
                return String.format("%s-%s", matcher.group(2), matcher.group(3));
            } else {
                return String.format("(%s) %s-%s", matcher.group(1), matcher.group(2), matcher.group(3));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
        }
        // use default method
        return PhoneNumberUtils.formatNumber(phoneNumber);
    }

    /**
     * Declared V3 devices get SAFE_V3_API_LEVEL without reflection. Otherwise the static
     * getAPILevel of the Knox EnterpriseDeviceManager class is invoked by reflection, and any
     * failure, including the class being absent, leaves 0.
     */
    public static int getKnoxApiLevel() {
        int knoxApiLevel = 0;
        if (isDeclaredV3Device()) {
            knoxApiLevel = DeviceUtils.SAFE_V3_API_LEVEL;
        } else {
            try {
                Class<?> knoxClass = Class.forName("com.samsung.android.knox.EnterpriseDeviceManager");
                Method instanceMethod = knoxClass.getMethod("getAPILevel");
                Object apiLevel = instanceMethod.invoke(null);
                // The result is parsed from its text, so any numeric wrapper works; a non-numeric
                // value throws, is caught, and leaves 0.
                knoxApiLevel = Integer.valueOf(apiLevel.toString());
            } catch (Exception e) {
                LogUtil.debug(TAG, "getKnoxApiLevel", e);
            }

            LogUtil.debug(TAG, "Knox api level:" + knoxApiLevel);
        }

        return knoxApiLevel;
    }

    /**
     * Gets the EnterpriseKnoxManager instance through its static getInstance, then calls
     * getVersion on it, both by reflection. Returns "" when the class or a method is missing or
     * the invoked method throws.
     */
    public static String getKnoxSDKVersion() {
        String knoxSdkVersion = "";
        try {
            Class<?> knoxClass = Class.forName("com.sec.enterprise.knox.EnterpriseKnoxManager");
            Method instanceMethod = knoxClass.getDeclaredMethod("getInstance");
            Object knox = instanceMethod.invoke(null);
            Method getSdkVerMethod = knoxClass.getDeclaredMethod("getVersion");
            Object knoxSdkVersionObj = getSdkVerMethod.invoke(knox);
            if (knoxSdkVersionObj != null) {
                knoxSdkVersion = knoxSdkVersionObj.toString();
            }
        } catch (ClassNotFoundException e) {
            LogUtil.error(TAG, "Cannot get KNOX SDK version", e);
        } catch (NoSuchMethodException e) {
            LogUtil.error(TAG, "Cannot get KNOX SDK version", e);
        } catch (IllegalArgumentException e) {
            LogUtil.error(TAG, "Cannot get KNOX SDK version", e);
        } catch (IllegalAccessException e) {
            LogUtil.error(TAG, "Cannot get KNOX SDK version", e);
        } catch (InvocationTargetException e) {
            LogUtil.error(TAG, "Cannot get KNOX SDK version", e);
        }

        LogUtil.debug(TAG, "Knox version:" + knoxSdkVersion);
        return knoxSdkVersion;
    }

    public static boolean isKnoxEnterprise20OrPlus() {
        // Only the digit groups of the constant count, so this compares against 2.0. "2.0"
        // gives true, "1.5.1" gives false, and an empty SDK version gives false.
        return isFirstVersionEqualOrLaterThanSecond(getKnoxSDKVersion(), DeviceUtils.SAMSUNG_KNOX_V2_0);
    }

    /**
     * Declared V3 devices return the SAMSUNG_SAFE_V3 constant text, not a version number. Other
     * devices build EnterpriseDeviceManager(Context) by reflection and return getEnterpriseSdkVer
     * as text. An absent class returns "" at once; other reflection failures are logged and also
     * give "".
     */
    public static String getDeviceMDMVersion(Context context) {
        String safeSdkVersion;
        // for samsung device 3.0
        if (isDeclaredV3Device()) {
            safeSdkVersion = SAMSUNG_SAFE_V3;
        } else {
            safeSdkVersion = "";
            try {
                // for samsung device before SAFE 3.0
                Class<?> edmClass = Class.forName("android.app.enterprise.EnterpriseDeviceManager");
                Method getEnterpriseSdkVerMethod = edmClass.getDeclaredMethod("getEnterpriseSdkVer");
                Constructor<?> constructor = edmClass.getConstructor(new Class[]{Context.class});
                Object edm = constructor.newInstance(context);
                Object safeSdkVersionObj = getEnterpriseSdkVerMethod.invoke(edm);
                if (safeSdkVersionObj != null) {
                    safeSdkVersion = safeSdkVersionObj.toString();
                }
            } catch (ClassNotFoundException e) {
                LogUtil.info(TAG, "Can't find EnterpriseDeviceManager, not a Samsung SAFE device");
                return "";
            } catch (NoSuchMethodException e) {
                LogUtil.error(TAG, "Cannot get SAFE SDK version", e);
            } catch (IllegalArgumentException e) {
                LogUtil.error(TAG, "Cannot get SAFE SDK version", e);
            } catch (InstantiationException e) {
                LogUtil.error(TAG, "Cannot get SAFE SDK version", e);
            } catch (IllegalAccessException e) {
                LogUtil.error(TAG, "Cannot get SAFE SDK version", e);
            } catch (InvocationTargetException e) {
                LogUtil.error(TAG, "Cannot get SAFE SDK version", e);
            }

            LogUtil.info(TAG, "Safe version:" + safeSdkVersion);
        }

        return safeSdkVersion;
    }

    /**
     * Same reflection path as getDeviceMDMVersion, but it calls getEnterpriseKeyVer and has no
     * declared-V3 shortcut; returns "" when the class is absent or a step fails.
     */
    public static String getDeviceKeyVersion(Context context) {
        String safeKeyVersion = "";
        try {
            Class<?> edmClass = Class.forName("android.app.enterprise.EnterpriseDeviceManager");
            Method getEnterpriseSdkVerMethod = edmClass.getDeclaredMethod("getEnterpriseKeyVer");
            Constructor<?> constructor = edmClass.getConstructor(new Class[]{Context.class});
            Object edm = constructor.newInstance(context);
            Object safeKeyVersionObj = getEnterpriseSdkVerMethod.invoke(edm);
            if (safeKeyVersionObj != null) {
                safeKeyVersion = safeKeyVersionObj.toString();
            }
        } catch (ClassNotFoundException e) {
            LogUtil.info(TAG, "Can't find EnterpriseDeviceManager, not a Samsung SAFE device");
            return "";
        } catch (NoSuchMethodException e) {
            LogUtil.error(TAG, "Cannot get SAFE SDK version", e);
        } catch (IllegalArgumentException e) {
            LogUtil.error(TAG, "Cannot get SAFE SDK version", e);
        } catch (InstantiationException e) {
            LogUtil.error(TAG, "Cannot get SAFE SDK version", e);
        } catch (IllegalAccessException e) {
            LogUtil.error(TAG, "Cannot get SAFE SDK version", e);
        } catch (InvocationTargetException e) {
            LogUtil.error(TAG, "Cannot get SAFE SDK version", e);
        }

        LogUtil.info(TAG, "Safe key version:" + safeKeyVersion);

        return safeKeyVersion;
    }

    public static String getCarrier(Context context) {
        final TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = tm.getNetworkOperatorName();
        LogUtil.debug(TAG,"getCarrier: "+ carrier);
        return carrier;
    }

    public static boolean isSupportCalling(Context context) {
        final TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // False only when TelephonyManager reports PHONE_TYPE_NONE.
        return !(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs both the NFC system service and a default adapter; false if either is null.
     */
    public static boolean isNfcAvailable(final Context context) {
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        return ((manager != null) && (manager.getDefaultAdapter() != null));
    }

    /**
     * True only for SIM_STATE_ABSENT; other states, such as locked or unknown, count as present.
     */
    public static boolean isSimCardAbsent(Context context) {
        TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
    }
}
