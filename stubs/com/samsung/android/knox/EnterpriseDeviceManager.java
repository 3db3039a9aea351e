// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

/**
 * Hands out the device policy objects. Their state lives in static fields of each policy class,
 * so every instance sees the same device.
 */
public class EnterpriseDeviceManager {

    /** Knox API level of the device; 0 until the start sets it. */
    public static int sApiLevel = 0;

    private static boolean sAdminRemovable;

    private final Context mContext;

    private EnterpriseDeviceManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager(context);
    }

    public static int getAPILevel() {
        // Returns whatever was stored in sApiLevel, 0 until something sets it; on a Samsung device
        // the SDK reports the Knox level that the firmware supports.
        return sApiLevel;
    }

    public boolean isAdminActive(ComponentName admin) {
        DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(admin);
    }

    public boolean setAdminRemovable(boolean removable) {
        // Always stores the flag and returns true, with no check on the caller; the SDK throws
        // SecurityException when the caller is not an active admin holding the required Knox
        // permission.
        sAdminRemovable = removable;
        return true;
    }

    public boolean getAdminRemovable() {
        return sAdminRemovable;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy(mContext);
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy();
    }

    public BluetoothPolicy getBluetoothPolicy() {
        return new BluetoothPolicy(mContext);
    }

    public EmailAccountPolicy getEmailAccountPolicy() {
        return new EmailAccountPolicy(mContext);
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return new ExchangeAccountPolicy(mContext);
    }

    public DeviceAccountPolicy getDeviceAccountPolicy() {
        return new DeviceAccountPolicy(mContext);
    }

    public WifiPolicy getWifiPolicy() {
        return new WifiPolicy();
    }

    public VpnPolicy getVpnPolicy() {
        return new VpnPolicy();
    }

    public Firewall getFirewall() {
        return new Firewall();
    }

    public DeviceInventory getDeviceInventory() {
        return new DeviceInventory(mContext);
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return new DeviceSecurityPolicy();
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return new CertificateProvisioning();
    }

    public RoamingPolicy getRoamingPolicy() {
        return new RoamingPolicy();
    }

    public ApnSettingsPolicy getApnSettingsPolicy() {
        return new ApnSettingsPolicy();
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return new PhoneRestrictionPolicy();
    }

    public LocationPolicy getLocationPolicy() {
        return new LocationPolicy();
    }

    public NfcPolicy getNfcPolicy() {
        return new NfcPolicy();
    }

    public DateTimePolicy getDateTimePolicy() {
        return new DateTimePolicy();
    }

    public BootBanner getBootBanner() {
        return new BootBanner();
    }

    public KioskMode getKioskMode() {
        return new KioskMode(mContext);
    }
}
