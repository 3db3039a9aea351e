package com.telravio.agent.samsung;

import android.content.Context;
import com.telravio.agent.samsung.aidl.VpnAdminProfileSAFE;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import android.content.ComponentName;
import android.text.TextUtils;
import com.telravio.agent.samsung.aidl.WifiAdminProfileSAFE;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import org.apache.commons.lang3.StringUtils;
import com.telravio.agent.samsung.aidl.CertificateInfoSAFE;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.telravio.agent.samsung.utils.DAUtils;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SettingsManager;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;
import org.json.JSONArray;
import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.telravio.agent.samsung.aidl.AppInfoLastUsageSAFE;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.telravio.agent.samsung.aidl.BluetoothControlInfoSAFE;
import com.samsung.android.knox.bluetooth.BluetoothControlInfo;
import android.app.admin.DevicePolicyManager;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.accounts.EmailAccount;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import android.app.enterprise.multiuser.MultiUserManager;
import com.telravio.agent.samsung.aidl.DomainFilterRuleSAFE;
import com.telravio.agent.samsung.aidl.FirewallResponseSAFE;
import com.telravio.agent.samsung.aidl.FirewallRuleSAFE;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.util.List;
import java.util.ArrayList;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

/**
 * Account and VPN operations for the device-admin service, backed by the Knox SDK in the
 * com.samsung.android.knox packages. Every public method is synchronized on this instance, so
 * policy calls from different binder threads run one at a time. Every public method first asks
 * ensureCallerPermission() and returns its failure value (-1 or false) without touching any policy
 * when that check fails.
 */
public class SAFEAgentServiceNewNamespace extends SAFEAgentServiceBase {

    private static final String TAG = "SAFEAgentServiceNewNamespace";
    /**
     * Obtained once in the constructor and reused by every call; each method still fetches a fresh
     * policy object from it.
     *
     * All Wi-Fi and certificate calls go through this manager. The policy objects are fetched
     * again on every call, not kept in fields.
     *
     * Every method dereferences this once the permission check passes, so it must be set before
     * any of them can succeed.
     *
     * Must be non-null before any method gets past the permission check, since every method
     * dereferences it without a null check.
     *
     * Every policy method uses this without a null check once ensureCallerPermission passes, so it
     * must be set before any caller can get through that check. The policy objects are fetched
     * from it on each call rather than cached.
     *
     * This must be non-null whenever ensureCallerPermission() returns true. Every method calls
     * getRestrictionPolicy() on it after that check, and a NullPointerException there is not
     * caught.
     *
     * Every policy method except setBluetoothState dereferences this right after the permission
     * check, so it must be non-null before any permitted call arrives.
     *
     * Must be non-null before any caller passes the permission check. Every method except
     * powerOffDevice dereferences it right after that check succeeds.
     *
     * Every method dereferences this once the permission check passes, so it must be set before
     * any such call. If it is null, the resulting NullPointerException is not caught by the
     * SecurityException handlers and reaches the caller.
     *
     * Must be set before any method below passes its permission check, because each method
     * dereferences it without a null test.
     *
     * Read only after ensureCallerPermission returns true, with no null check here, so it has to
     * hold a manager by the time a permitted call arrives. A denied call never touches it.
     *
     * Bluetooth and restriction policies are taken from this field. The kiosk methods go through
     * getEdm() instead.
     *
     * Every email and Exchange method asks this manager for its policy object on each call instead
     * of caching the policy.
     *
     * Every policy object below is fetched from this manager on each call. None are cached in
     * fields.
     */
    private EnterpriseDeviceManager mEDM;

    protected static final int ROOT_CERT = 0 ;
    protected static final int CLIENT_CERT = 1;

    public SAFEAgentServiceNewNamespace(Context context) {
        super(context);
        mEDM = EnterpriseDeviceManager.getInstance(context);
    }

    /**
     * Gives subclasses the same manager instance instead of a second getInstance lookup.
     */
    protected EnterpriseDeviceManager getEdm() {
        return mEDM;
    }
    /**
     * Builds an Exchange ActiveSync account from the arguments and registers it through
     * ExchangeAccountPolicy. Returns the id from addNewAccount, passed through unchanged whether
     * it is non-negative or negative. Returns -1 when the permission check fails or Knox throws
     * SecurityException.
     */
    @Override
    public synchronized long addNewExchangeAccount(String displayName, String emailAddress, String easUser, String easDomain, int syncLookback, int syncInterval, boolean isDefault, String senderName, String protocolVersion, String signature, boolean emailNotificationVibrateAlways, boolean emailNotificationVibrateWhenSilent, String serverAddress, boolean useSSL, boolean useTLS, boolean acceptAllCertificates, String serverPassword, String serverPathPrefix, int peakStartTime, int peakEndTime, int peakDays, int offPeakSyncSchedule, int roamingSyncSchedule, int reserved, int retrivalSize, int periodCalendar, boolean isNotify, int syncContacts, int syncCalendar, byte[] certData, String certPassword) {
        LogUtil.debug(TAG, "addNewExchangeAccount-Begin "+"emailAddress: " + emailAddress + "easUser: " + easUser + "easDomain: " + easDomain + "serverAddress: " + serverAddress);
        // Stays -1 unless the permission check passes and addNewAccount returns a value.
        long result = -1;
        if (ensureCallerPermission()) {
            ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try {
                // The constructor already receives the address, user, domain, server and password.
                // The assignments below write the same values again alongside the remaining
                // settings, so all of them are set on the object before addNewAccount reads it.
                final ExchangeAccount exAccount = new ExchangeAccount(emailAddress, easUser, easDomain, serverAddress, serverPassword);
                exAccount.displayName = displayName;
                exAccount.emailAddress = emailAddress;
                exAccount.easUser = easUser;
                exAccount.easDomain = easDomain;
                exAccount.syncLookback = syncLookback;
                exAccount.syncInterval = syncInterval;
                exAccount.isDefault = isDefault;
                exAccount.senderName = senderName;
                exAccount.protocolVersion = protocolVersion;
                exAccount.signature = signature;
                exAccount.emailNotificationVibrateAlways = emailNotificationVibrateAlways;
                // Knox's ExchangeAccount has no TLS or vibrate-when-silent field. The client sets
                // vibrate-when-silent afterwards through setSilentVibrateOnEmailNotification.
                exAccount.serverAddress = serverAddress;
                exAccount.useSSL = useSSL;
                exAccount.acceptAllCertificates = acceptAllCertificates;
                exAccount.serverPassword = serverPassword;
                exAccount.serverPathPrefix = serverPathPrefix;
                exAccount.peakStartTime = peakStartTime;
                exAccount.peakEndTime = peakEndTime;
                exAccount.peakDays = peakDays;
                exAccount.offPeak = offPeakSyncSchedule;
                exAccount.roamingSchedule = roamingSyncSchedule;
                exAccount.retrivalSize = retrivalSize;
                exAccount.periodCalendar = periodCalendar;
                exAccount.isNotify = isNotify;
                exAccount.syncContacts = syncContacts;
                exAccount.syncCalendar = syncCalendar;
                exAccount.certificateData = certData;
                exAccount.certificatePassword = certPassword;
                // Only this call creates the account; the object built above has no effect on the
                // device until here.
                final long accountId = exchangeAccountPolicy.addNewAccount(exAccount);
                LogUtil.debug(TAG, "exchangeAccountPolicy.addNewAccount :"+ accountId);
                // Zero counts as a valid id here, unlike getAccountId, which logs zero as invalid.
                if (accountId >= 0) {
                    LogUtil.debug(TAG, "add a new exchange account with base parameters is Success !!!");
                    result = accountId;
                    // Sent only after a successful add, so listeners reload the account list only
                    // when it has changed.
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug(TAG, " add a new exchange account with base parameters is Failure !!!");
                    result = accountId;
                }
            } catch (SecurityException e) {
                // SecurityException is turned into the -1 failure value. Any other runtime
                // exception from the policy reaches the caller.
                LogUtil.warning(TAG, "SecurityException: "+ e);
                result = -1;
            }
        }
        LogUtil.debug(TAG, "addNewExchangeAccount-end");
        return result;
    }

    /**
     * Removes the account with the given id. The changed-accounts broadcast follows only when
     * deleteAccount reports true.
     */
    @Override
    public synchronized boolean deleteExchangeAccount(long accId) {
        boolean result = false;
        LogUtil.debug(TAG, "deleteExchangeAccount-Begin "+ "accId: " + accId);
        if (ensureCallerPermission()) {
            ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try {
                result = exchangeAccountPolicy.deleteAccount(accId);
                LogUtil.debug(TAG, "exchangeAccountPolicy.deleteAccount: " + result);
                if(result) {
                    LogUtil.debug(TAG, "deleting Account is Success !!!");
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug(TAG, "deleting Account is Failure !!!");
                }
            } catch (SecurityException e) {
                LogUtil.warning(TAG, "SecurityException: "+ e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "deleteExchangeAccount-End");
        return result;
    }

    /**
     * Replaces the stored password of the account. The password itself is kept out of the log;
     * only the id is written.
     */
    @Override
    public synchronized boolean setExchangeAccountPassword(String password, long accId) {
        boolean result = false;
        LogUtil.debug(TAG, "setExchangeAccountPassword-Begin "+ "accId: " + accId);
        if (ensureCallerPermission()) {
            ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try {
                result = exchangeAccountPolicy.setPassword(password, accId);
                LogUtil.debug(TAG, "exchangeAccountPolicy.setPassword: " + result);
                if(result) {
                    LogUtil.debug(TAG, "setPassword is Success !!!");
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug(TAG, "setPassword is Failure !!!");
                }
            } catch (SecurityException e) {
                LogUtil.warning(TAG, "SecurityException: "+ e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "setExchangeAccountPassword-End");
        return result;
    }

    /**
     * Makes the given account the default. The result of setAsDefaultAccount is returned as is,
     * and false is returned on SecurityException.
     */
    @Override
    public synchronized boolean setDefaultExchangeAccount(long accId) {
        boolean result = false;
        LogUtil.debug(TAG, "setDefaultExchangeAccount-Begin "+ "accId: " + accId);
        if (ensureCallerPermission()) {
            ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try {
                result = exchangeAccountPolicy.setAsDefaultAccount(accId);
                if(result) {
                    LogUtil.debug(TAG, "setAsDefaultAccount is Success !!!");
                } else {
                    LogUtil.debug(TAG, "setAsDefaultAccount is Failure !!!");
                }
            } catch (SecurityException e) {
                LogUtil.warning(TAG, "SecurityException: "+ e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "setDefaultExchangeAccount-End");
        return result;
    }

    @Override
    public synchronized boolean setExchangeAccountName(String accountName, long accId) {
        boolean result = false;
        LogUtil.debug(TAG, "setExchangeAccountName-Begin "+ "accountName: " + accountName + "accId: " + accId);
        if (ensureCallerPermission()) {
            ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try {
                result = exchangeAccountPolicy.setAccountName(accountName,accId);
                if (result) {
                    LogUtil.debug(TAG, "setAccountName is Success !!!");
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug(TAG, "setAccountName is Failure !!!");
                }
            } catch (SecurityException e) {
                LogUtil.warning(TAG, "SecurityException: "+ e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "setExchangeAccountName-End");
        return result;
    }

    /**
     * Sets how many past days the account syncs. The value is passed to Knox unchecked, so any
     * range rule is Knox's.
     */
    @Override
    public synchronized boolean setPastDaysToSync(int pastDaysToSync, long accId) {
        boolean result = false;
        LogUtil.debug(TAG, "setPastDaysToSync-Begin "+ "pastDaysToSync: " + pastDaysToSync + " accId: " + accId);
        if (ensureCallerPermission()) {
            ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try
            {
                result = exchangeAccountPolicy.setPastDaysToSync(pastDaysToSync,accId);
                if (result) {
                    LogUtil.debug(TAG, "setPastDaysToSync is Success !!!");
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug(TAG, "setPastDaysToSync is Failure !!!");
                }
            } catch (SecurityException e) {
                LogUtil.warning(TAG, "SecurityException: "+ e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "setPastDaysToSync-Begin");
        return result;
    }

    /**
     * Installs a client authentication certificate with its password on the account. Here result
     * becomes true once the permission check passes. From then on only a SecurityException turns
     * it back to false.
     */
    @Override
    public synchronized boolean setClientAuthCert(byte[] certData, String certPassword, long accId) {
        boolean result = false;
        LogUtil.debug(TAG, "setClientAuthCert-Begin "+ "accId: " + accId);
        if (ensureCallerPermission()) {
            result = true;
            ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try {
                exchangeAccountPolicy.setClientAuthCert(certData,certPassword,accId);
            } catch (SecurityException e) {
                LogUtil.warning(TAG, "SecurityException: "+ e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "setClientAuthCert-end");
        return result;
    }

    /**
     * The pattern for each setter below: call one ExchangeAccountPolicy setter for accId.
     * Broadcast the account change only when it returns true. Return false on denied permission or
     * SecurityException.
     */
    @Override
    public synchronized boolean setSSL(boolean enableSSL, long accId) {
        boolean result = false;
        LogUtil.debug(TAG, "setSSL-Begin "+ "enableSSL: " + enableSSL + " accId: " + accId);
        if (ensureCallerPermission()) {
            ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try
            {
                result = exchangeAccountPolicy.setSSL(enableSSL, accId);
                if (result) {
                    LogUtil.debug(TAG, "setSSL has succeeded!");
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug(TAG, "setSSL has failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning(TAG, "SecurityException: "+ e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "setSSL-end");
        return result;
    }

    @Override
    public synchronized boolean setSignature(String signature, long accId) {
        boolean result = false;
        LogUtil.debug(TAG, "setSignature-Begin signature: "+ signature + " accId: " + accId);
        if (ensureCallerPermission()) {
            ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try
            {
                result = exchangeAccountPolicy.setSignature(signature, accId);
                if (result) {
                    LogUtil.debug(TAG, "setSignature has succeeded!");
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug(TAG, "setSignature has failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning(TAG, "SecurityException: "+ e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "setSignature-end");
        return result;
    }

    @Override
    public synchronized boolean setAlwaysVibrateOnEmailNotification(boolean enable, long accId) {
        boolean result = false;
        LogUtil.debug(TAG, "setAlwaysVibrateOnEmailNotification-Begin "+ "enable: " + enable + " accId: " + accId);
        if (ensureCallerPermission()) {
            ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try
            {
                result = exchangeAccountPolicy.setAlwaysVibrateOnEmailNotification(enable, accId);
                if (result) {
                    LogUtil.debug(TAG, "setAlwaysVibrateOnEmailNotification has succeeded!");
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug(TAG, "setAlwaysVibrateOnEmailNotification has failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning(TAG, "SecurityException: "+ e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "setAlwaysVibrateOnEmailNotification-end");
        return result;
    }

    @Override
    public synchronized boolean setAcceptAllCertificates(boolean acceptAllCertificates, long accId) {
        boolean result = false;
        LogUtil.debug(TAG, "setAcceptAllCertificates-Begin "+ "acceptAllCertificates: " + acceptAllCertificates + " accId: " + accId);
        if (ensureCallerPermission()) {
            ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try
            {
                result = exchangeAccountPolicy.setAcceptAllCertificates(acceptAllCertificates, accId);
                if (result) {
                    LogUtil.debug(TAG, "setAcceptAllCertificates has succeeded!");
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug(TAG, "setAcceptAllCertificates has failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning(TAG, "SecurityException: "+ e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "setAcceptAllCertificates-end");
        return result;
    }

    /**
     * Peak, off-peak and roaming schedules are forwarded together in one call, so one rejected
     * value fails all three.
     */
    @Override
    public synchronized boolean setSyncSchedules(int peakSyncSchedule, int offPeakSyncSchedule, int roamingSyncSchedule, long accId) {
        boolean result = false;
        LogUtil.debug(TAG, "setSyncSchedules-Begin");
        LogUtil.debug(TAG, " peakSyncSchedule: "+ peakSyncSchedule + " offPeakSyncSchedule: " + offPeakSyncSchedule + " roamingSyncSchedule: " + roamingSyncSchedule + " accId: " + accId);
        if (ensureCallerPermission()) {
            ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try
            {
                result = exchangeAccountPolicy.setSyncSchedules(peakSyncSchedule, offPeakSyncSchedule, roamingSyncSchedule, accId);
                if (result) {
                    LogUtil.debug(TAG, "setSyncSchedules has succeeded!");
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                }
            } catch (SecurityException e) {
                LogUtil.warning(TAG, "SecurityException: "+ e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "setSyncSchedules-end");
        return result;
    }

    /**
     * Peak days and the start and end minutes go to Knox unchanged; no range or ordering check
     * happens here.
     */
    @Override
    public synchronized boolean setSyncPeakTimings(int peakDays, int peakStartMinute, int peakEndMinute, long accId) {
        boolean result = false;
        LogUtil.debug(TAG, "setSyncPeakTimings-Begin");
        LogUtil.debug(TAG, " peakDays: "+ peakDays + " peakStartMinute: " + peakStartMinute + " peakEndMinute: " + peakEndMinute + " accId: " + accId);
        if (ensureCallerPermission()) {
            ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try
            {
                result = exchangeAccountPolicy.setSyncPeakTimings(peakDays, peakStartMinute, peakEndMinute, accId);
                if (result) {
                    LogUtil.debug(TAG, "setSyncPeakTimings has succeeded!");
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug(TAG, "setSyncPeakTimings has failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning(TAG, "SecurityException: "+ e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "setSyncPeakTimings-end");
        return result;
    }

    /**
     * Calendar, contacts, tasks and notes sync flags are applied in one call for the account.
     */
    @Override
    public synchronized boolean setDataSyncs(boolean syncCalendar, boolean syncContacts, boolean syncTasks, boolean syncNotes, long accId) {
        boolean result = false;
        LogUtil.debug(TAG, "setDataSyncs-Begin");
        LogUtil.debug(TAG, " syncCalendar: "+ syncCalendar + " syncContacts: " + syncContacts + " syncTasks: " + syncTasks + " syncNotes: " + syncNotes + " accId: " + accId);
        if (ensureCallerPermission()) {
            ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try
            {
                result = exchangeAccountPolicy.setDataSyncs(syncCalendar, syncContacts, syncTasks, syncNotes, accId);
                if (result) {
                    LogUtil.debug(TAG, "setDataSyncs has succeeded!");
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug(TAG, "setDataSyncs has failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning(TAG, "SecurityException: "+ e);
                result = false;
            }
        }
        LogUtil.debug(TAG, "setDataSyncs-end");
        return result;
    }

    /**
     * Looks up the id of the account matching domain, user and ActiveSync host. Returns -1 when
     * permission is denied or Knox throws SecurityException.
     */
    @Override
    public synchronized long getAccountId(String easDomain, String easUser, String activeSyncHost) {
        long result = -1;
        LogUtil.debug(TAG, "getAccountId-Begin");
        if (ensureCallerPermission()) {
            ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try {
                result = exchangeAccountPolicy.getAccountId(easDomain, easUser, activeSyncHost);
                // The sign check only chooses the log line. The value from Knox is returned
                // whatever it is.
                if (result > 0) {
                    LogUtil.debug(TAG, " get Account Id is valid/successful!");
                } else{
                    LogUtil.debug(TAG, " get Account Id is invalid/failure.");
                }
            } catch (SecurityException e) {
                LogUtil.warning(TAG, "SecurityException: "+ e);
                result = -1;
            }
        }
        LogUtil.debug(TAG, "getAccountId-end");
        return result;
    }

    /**
     * Creates a VPN profile from the AIDL parcelable form.
     */
    @Override
    public synchronized boolean addVPNProfile(VpnAdminProfileSAFE src) {
        boolean result = false;
        LogUtil.debug(TAG, "addVPNProfile-Begin");
        if (ensureCallerPermission()) {
            try {
                VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
                // Conversion runs inside the try, but only SecurityException is caught. Any other
                // exception from the conversion or from createProfile reaches the caller.
                VpnAdminProfile vpnAdminProfile = ObjectConverterUtility.convertFrom(src);
                result = vpnPolicy.createProfile(vpnAdminProfile);
                if (result) {
                    // These lines are logged under the tag "VPNPolicy", not TAG, so a log filter
                    // on TAG misses them.
                    LogUtil.debug("VPNPolicy", "vpn pki Profile created !");
                } else {
                    LogUtil.debug("VPNPolicy", "FAILED ! vpn pki Profile not created !");
                }
            }catch (SecurityException e) {
                LogUtil.warning("VPNPolicy", "Exception: "+ e);
                result = false;
            }
        }

        LogUtil.debug(TAG, "addVPNProfile-end");
        return result;
    }

    /*
     * Knox-backed agent service: every public method is synchronized on this instance, so calls run
     * one at a time, and each checks ensureCallerPermission before touching a policy. Denied calls
     * return false, null or the method's default. Only SecurityException is caught; any other
     * exception reaches the caller. mEDM must be non-null before any permitted call, since every
     * method dereferences it.
     */
    @Override
	public synchronized VpnAdminProfileSAFE[] getAllVPNAccount() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllVPNAccount-Begin");
        // Stays null when permission is denied, the VPN list is null, or a SecurityException is
        // thrown. An empty list gives an empty array, not null.
        VpnAdminProfileSAFE[] retvalues = null;
        if(ensureCallerPermission()) {
            try {
                VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
                String[] result = vpnPolicy.getVpnList();
                if (null != result) {
                    // One slot per name, in list order. For a list of 3 names, indexes 0 to 2 are
                    // filled.
                    VpnAdminProfileSAFE[] objList = new VpnAdminProfileSAFE[result.length];
                    int i = 0;
                    for(String profileName : result) {
                        LogUtil.debug("VPNPolicy", profileName);
                        VpnAdminProfileSAFE objProfile = ObjectConverterUtility.convertFrom(profileName, vpnPolicy);
                        objList[i] = objProfile;
                        i++;
                    }
                    retvalues = objList;
                }
            } catch (SecurityException ex) {
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllVPNAccount-End");
        return retvalues;
    }

    @Override
	public synchronized boolean setVPNProfileName(String oldProfileName, String newProfileName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNProfileName-Begin oldProfileName: " + oldProfileName + " newProfileName: " + newProfileName);
        // true here means permission held and no SecurityException was thrown while renaming.
        boolean retvalue = ensureCallerPermission();
        if(retvalue) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                vpnPolicy.setProfileName(oldProfileName, newProfileName);
            } catch (SecurityException ex) {
                retvalue = false;
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNProfileName-End");
        return retvalue;
    }

    @Override
	public synchronized boolean setVPNServerName(String profileName, String hostname) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNServerName-Begin profileName: " + profileName + " serverName: " + hostname);
        // true here means permission held and no SecurityException was thrown while setting the
        // server name.
        boolean retvalue = ensureCallerPermission();
        if(retvalue) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                vpnPolicy.setServerName(profileName, hostname);
            } catch (SecurityException ex) {
                retvalue = false;
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNServerName-End");
        return retvalue;
    }

    @Override
	public synchronized boolean setVPNUserName(String profileName, String userNm) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNUserName-Begin profileName: " + profileName + " userName: " + userNm);
        // Unlike the rename and server-name setters, this result comes from VpnPolicy.setUserName
        // once permission holds.
        boolean retvalue = ensureCallerPermission();
        if(retvalue) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                retvalue = vpnPolicy.setUserName(profileName, userNm);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "vpnPolicy.setUserName: " + retvalue);
            } catch (SecurityException ex) {
                retvalue = false;
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNUserName-End");
        return retvalue;
    }

    @Override
	public synchronized boolean setVPNUserPassword(String profileName, String userPwd) {
        // The password is masked in the log; only the profile name is written.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNUserPassword-Begin profileName: " + profileName + " userPassword:****");
        boolean retvalue = ensureCallerPermission();
        VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
        if(retvalue) {
            try {
                retvalue = vpnPolicy.setUserPassword(profileName, userPwd);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "vpnPolicy.setUserPassword: " + retvalue);
            } catch (SecurityException ex) {
                retvalue = false;
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNUserPassword-End");
        return retvalue;
    }

    @Override
	public synchronized boolean setVPNPPTPEncryptionEnabled(String profileName, boolean enabled) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNPPTPEncryptionEnabled-Begin profileName: " + profileName + " enabled: " + enabled);
        boolean retvalue = ensureCallerPermission();
        if(retvalue) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                retvalue = vpnPolicy.setPPTPEncryptionEnabled(profileName, enabled);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "vpnPolicy.setPPTPEncryptionEnabled: " + retvalue);
            } catch (SecurityException ex) {
                retvalue = false;
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNPPTPEncryptionEnabled-End");
        return retvalue;
    }

    @Override
	public synchronized boolean setVPNIPSecCaCertificate(String profileName, String certificate) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNIPSecCaCertificate-Begin profileName: " + profileName + " certificate: " + certificate);
        boolean retvalue = ensureCallerPermission();
        if(retvalue) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                retvalue = vpnPolicy.setIPSecCaCertificate(profileName, certificate);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "vpnPolicy.setIPSecCaCertificate: " + retvalue);
            } catch (SecurityException ex) {
                retvalue = false;
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNIPSecCaCertificate-End");
        return retvalue;
    }

    @Override
	public synchronized boolean setVPNIPSecUserCertificate(String profileName, String certificate) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNIPSecUserCertificate-Begin profileName: " + profileName + " certificate: " + certificate);
        boolean retvalue = ensureCallerPermission();
        if(retvalue) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                retvalue = vpnPolicy.setIPSecUserCertificate(profileName, certificate);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "vpnPolicy.setIPSecUserCertificate: " + retvalue);
            } catch (SecurityException ex) {
                retvalue = false;
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNIPSecUserCertificate-End");
        return retvalue;
    }

    @Override
	public synchronized boolean deleteVPNProfile(String profileName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteVPNProfile-Begin profileName: " + profileName);
        // Stays true when no existing profile matches, so true does not mean something was
        // deleted.
        boolean retvalue = ensureCallerPermission();
        if(retvalue) {
            try {
                VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
                String[] result = vpnPolicy.getVpnList();
                if (null != result) {
                    for(String existingProfileName : result) {
                        LogUtil.debug("VPNPolicy", existingProfileName);

                        // profileName must not be null once the list has entries, because equals
                        // is called on it. Every matching entry triggers deleteProfile.
                        if(profileName.equals(existingProfileName)) {
                            LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteProfile-begin");
                            vpnPolicy.deleteProfile(profileName);
                            LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteProfile-end");
                        }
                    }
                }
            } catch (SecurityException ex) {
                retvalue = false;
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteVPNProfile-End");
        return retvalue;
    }

    @Override
	public synchronized String getState(String profileName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getState-Begin profileName: " + profileName);
        boolean retvalue = ensureCallerPermission();
        // null covers both a denied caller and a SecurityException, so callers cannot tell these
        // apart from the result.
        String result = null;
        if(retvalue) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                result = vpnPolicy.getState(profileName);
            } catch (SecurityException ex) {
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getState-End");
        return result;
    }

	@Override
	public synchronized int getCredentialStorageStatus() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getCredentialStorageStatus-Begin");

        // 3 is returned as is when permission is denied or getCredentialStorageStatus throws
        // SecurityException.
        int status = 3;

        boolean isSuccessful = ensureCallerPermission();
        if(isSuccessful){
            CertificateProvisioning cp = mEDM.getCertificateProvisioning();
            try{
                status = cp.getCredentialStorageStatus();
            } catch (SecurityException ex){
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace","getCredentialStorageStatus-end result: " + status);

        return status;
	}

    @Override
	public synchronized boolean isAdminActive(){
        LogUtil.debug("SAFEAgentServiceNewNamespace","isAdminActive-begin");
        boolean isSuccessful = ensureCallerPermission();
        boolean active = false;
        if(isSuccessful)
        {
            // The admin checked is this app's DAReceiver component, built from mContext.
            ComponentName mAdmin = new ComponentName(mContext, DAReceiver.class);
            // No catch here, so a SecurityException from isAdminActive reaches the caller.
            active = mEDM.isAdminActive(mAdmin);
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isAdminActive-End active: " + active);
        return active;
    }

    @Override
	public synchronized boolean addWifiProfile(WifiAdminProfileSAFE profile) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiProfile-begin");
		// profile must not be null once permission holds; only SecurityException is caught below.
		boolean isSuccessful = ensureCallerPermission();
		try {
			if (isSuccessful) {
				// A fresh profile; fields skipped by the blank checks below keep
				// WifiAdminProfile's own defaults.
				WifiAdminProfile wifiProfile = new WifiAdminProfile();
				wifiProfile.ssid = profile.mSSID;
				wifiProfile.anonymousIdentity = profile.mAnonymousIdentity;
				wifiProfile.caCertificate = profile.mCACertificate;
				wifiProfile.clientCertification = profile.mClientCertification;
				wifiProfile.password = profile.mPassword;
				wifiProfile.phase2 = profile.mPhase2;
				wifiProfile.psk = profile.mPSK;
				wifiProfile.security = profile.mSecurity;
				wifiProfile.userIdentity = profile.mUserIdentity;
				wifiProfile.wepKey1 = profile.mWepKey1;
				wifiProfile.wepKey2 = profile.mWepKey2;
				wifiProfile.wepKey3 = profile.mWepKey3;
				wifiProfile.wepKey4 = profile.mWepKey4;
				wifiProfile.wepKeyId = profile.mWepKeyId;
				// Proxy related settings
				wifiProfile.proxyState = profile.mProxyState;
                // This uses TextUtils.isEmpty, so a whitespace-only hostname is still copied. The
                // PAC URL and the other proxy and static fields below use isNotBlank, which skips
                // whitespace-only values.
                if(!TextUtils.isEmpty(profile.mProxyHostname))
				    wifiProfile.proxyHostname = profile.mProxyHostname;
				// Port and proxy state are copied even when no hostname is set.
				wifiProfile.proxyPort = profile.mProxyPort;
				if (StringUtils.isNotBlank(profile.mProxyPacUrl)){
					wifiProfile.proxyPacUrl = profile.mProxyPacUrl;
				}
				// Proxy credentials are added only as a pair; a username without a password, or
				// the reverse, adds nothing.
				if (StringUtils.isNotBlank(profile.mProxyUsername) && StringUtils.isNotBlank(profile.mProxyPassword)){
					AuthConfig authConfig = new AuthConfig(profile.mProxyUsername, profile.mProxyPassword);
					wifiProfile.proxyAuthConfigList.add(authConfig);
				}
				// static network setting
				if (StringUtils.isNotBlank(profile.mStaticGateway)){
					wifiProfile.staticGateway = profile.mStaticGateway;
				}
				if (StringUtils.isNotBlank(profile.mStaticIp)){
					wifiProfile.staticIp = profile.mStaticIp;
				}
				if (StringUtils.isNotBlank(profile.mStaticPrimaryDns)){
					wifiProfile.staticPrimaryDns = profile.mStaticPrimaryDns;
				}
				if (StringUtils.isNotBlank(profile.mStaticSecondaryDns)){
					wifiProfile.staticSecondaryDns = profile.mStaticSecondaryDns;
				}
				if (StringUtils.isNotBlank(profile.mStaticSubnetMask)){
					wifiProfile.staticSubnetMask = profile.mStaticSubnetMask;
				}
				// Copied unconditionally, so static IP can be enabled while some static fields
				// stay at their defaults.
				wifiProfile.staticIpEnabled = profile.mStaticIpEnabled;

				WifiPolicy mWifiPolicy = mEDM.getWifiPolicy();
				// The result now reflects the Knox call, so a false from setWifiProfile is
				// returned as a failure.
				isSuccessful = mWifiPolicy.setWifiProfile(wifiProfile);
				if (isSuccessful) {
					LogUtil.debug("SAFEAgentServiceNewNamespace", "Set Wi-Fi Profile is Success");
				} else {
					LogUtil.debug("SAFEAgentServiceNewNamespace", "Set Wi-Fi Profile is Failure");
				}
			}
		} catch (SecurityException ex) {
			isSuccessful = false;
			LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
		}

        LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiProfile-end");
        return isSuccessful;
    }

    @Override
	public synchronized boolean activateWifiSsidRestriction(boolean status) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "activateWifiSsidRestriction-begin activate: " + status);
        boolean isSuccessful = ensureCallerPermission();

        if (isSuccessful) {
            WifiPolicy mWifiPolicy = mEDM.getWifiPolicy();
            try{
                // status true activates the SSID restriction and false deactivates it. The return
                // value is Knox's result.
                isSuccessful = mWifiPolicy.activateWifiSsidRestriction(status);
                if (isSuccessful) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "activateWifiSsidRestriction is Success");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "activateWifiSsidRestriction is Failure");
                }
            }catch (SecurityException ex) {
                isSuccessful = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }

			// This end log is written only when permission holds; a denied caller logs only the
			// begin line.
			LogUtil.debug("SAFEAgentServiceNewNamespace", "activateWifiSsidRestriction-end");
        }
		return isSuccessful;
    }

    @Override
	public synchronized boolean addBlockedNetwork(String ssid) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addBlockedNetwork-begin ssid: " + ssid);
        boolean isSuccessful = ensureCallerPermission();

        if (isSuccessful) {
            WifiPolicy mWifiPolicy = mEDM.getWifiPolicy();
            try{
                // Returns Knox's result. A SecurityException is logged and reported as false.
                isSuccessful = mWifiPolicy.addBlockedNetwork(ssid);
                if (isSuccessful) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "addBlockedNetwork is Success");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "addBlockedNetwork is Failure");
                }
            }catch (SecurityException ex) {
                isSuccessful = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "addBlockedNetwork-end");
        return isSuccessful;
    }

	@Override
    public synchronized boolean addWifiSsidsToBlackList(List<String> list) {
        // The begin log reuses the addBlockedNetwork label and prints the whole list through its
        // toString.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addBlockedNetwork-begin ssid: " + list);
        boolean isSuccessful = ensureCallerPermission();

        if (isSuccessful) {
            WifiPolicy mWifiPolicy = mEDM.getWifiPolicy();
            try{
                // The list goes to Knox unchanged, so null or empty handling is left to
                // addWifiSsidsToBlackList.
                isSuccessful = mWifiPolicy.addWifiSsidsToBlackList(list);
                if (isSuccessful) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToBlackList is Success");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToBlackList is Failure");
                }
            }catch (SecurityException ex) {
                isSuccessful = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToBlackList-end");
        return isSuccessful;
    }

	@Override
    public synchronized boolean addWifiSsidsToWhiteList(List<String> ssid) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToWhiteList-begin ssid: " + ssid);
        boolean isSuccessful = ensureCallerPermission();

        if (isSuccessful) {
            WifiPolicy mWifiPolicy = mEDM.getWifiPolicy();
            try{
                // Same pattern as the blacklist: the list is passed unchanged and Knox's boolean
                // is returned.
                isSuccessful = mWifiPolicy.addWifiSsidsToWhiteList(ssid);
                if (isSuccessful) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToWhiteList is Success");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToWhiteList is Failure");
                }
            }catch (SecurityException ex) {
                isSuccessful = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToWhiteList-end");
        return isSuccessful;
    }

	@Override
    public synchronized boolean allowOpenWifiAp(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowOpenWifiAp-begin allow: " + allow);
        boolean isSuccessful = ensureCallerPermission();
        if (isSuccessful) {
            WifiPolicy mWifiPolicy = mEDM.getWifiPolicy();
            try{
                // allow is passed straight to Knox; the result is Knox's unless a
                // SecurityException forces false.
                isSuccessful = mWifiPolicy.allowOpenWifiAp(allow);
                if (isSuccessful) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowOpenWifiAp is Success");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowOpenWifiAp is Failure");
                }
            }catch (SecurityException ex) {
                isSuccessful = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowOpenWifiAp-end");
        return isSuccessful;
    }

	@Override
    public synchronized boolean allowWifiApSettingUserModification(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWifiApSettingUserModification-begin allow: " + allow);
        boolean isSuccessful = ensureCallerPermission();
        if (isSuccessful) {
            WifiPolicy mWifiPolicy = mEDM.getWifiPolicy();
            try{
                // Same pattern: Knox's boolean is returned, or false on a SecurityException.
                isSuccessful = mWifiPolicy.allowWifiApSettingUserModification(allow);
                if (isSuccessful) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWifiApSettingUserModification is Success");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWifiApSettingUserModification is Failure");
                }
            }catch (SecurityException ex) {
                isSuccessful = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWifiApSettingUserModification-end");
        return isSuccessful;
    }

    @Override
	public synchronized String getNetworkCaCertificate(String ssid) {
		// Permission and lookup are handled by getWifiProfile; null from it yields null here.
		WifiAdminProfileSAFE objProfile = getWifiProfile(ssid);

		return (objProfile == null)?null:objProfile.mCACertificate;
	}

    @Override
    @Deprecated
	public synchronized String getNetworkClientCertificate(String ssid) {
		// Reads mClientCertification from the profile getWifiProfile returns, or yields null when
		// none is returned.
		WifiAdminProfileSAFE objProfile = getWifiProfile(ssid);

		return (objProfile == null)?null:objProfile.mClientCertification;
	}

    /*
     * Adapter that forwards agent requests to the Knox policy objects under com.samsung.android.knox
     * and converts the results into the SAFE AIDL types. Each method first calls
     * ensureCallerPermission(). When permission is refused, or Knox throws SecurityException, the
     * method returns its default (null, false or an empty list) instead of throwing.
     */
    // WifiPolicy
    @Override
    public synchronized WifiAdminProfileSAFE getWifiProfile(String ssid){
        // Returns null in three cases: the caller is refused, Knox has no profile for this SSID,
        // or Knox throws SecurityException before the copy starts.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getWifiProfile-begin ssid: " + ssid);
        WifiAdminProfileSAFE profile = null;
        if(ensureCallerPermission()){
            try{
                LogUtil.debug("SAFEAgentServiceNewNamespace", "convertFrom from WifiAdminProfile to WifiAdminProfileSAFE-begin");
                WifiAdminProfile wifiAdminProfile = mEDM.getWifiPolicy().getWifiProfile(ssid);
                if(wifiAdminProfile == null) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "WifiAdminProfile is null, return..");
                    return null;
                }
                // Field-by-field copy into the AIDL type. A field added to WifiAdminProfile is not
                // carried across unless a line is added here.
                profile = new WifiAdminProfileSAFE();
                profile.mSSID = wifiAdminProfile.ssid;
                profile.mSecurity = wifiAdminProfile.security;
                profile.mAnonymousIdentity = wifiAdminProfile.anonymousIdentity;
                profile.mCACertificate = wifiAdminProfile.caCertificate;
                profile.mClientCertification = wifiAdminProfile.clientCertification;
                profile.mPassword = wifiAdminProfile.password;
                profile.mPhase2 = wifiAdminProfile.phase2;
                profile.mPSK = wifiAdminProfile.psk;
                profile.mUserIdentity = wifiAdminProfile.userIdentity;
                profile.mWepKey1 = wifiAdminProfile.wepKey1;
                profile.mWepKey2 = wifiAdminProfile.wepKey2;
                profile.mWepKey3 = wifiAdminProfile.wepKey3;
                profile.mWepKey4 = wifiAdminProfile.wepKey4;
                profile.mWepKeyId = wifiAdminProfile.wepKeyId;
                profile.mProxyState = wifiAdminProfile.proxyState;
                profile.mProxyHostname = wifiAdminProfile.proxyHostname;
                profile.mProxyPort = wifiAdminProfile.proxyPort;
                profile.mProxyPacUrl = wifiAdminProfile.proxyPacUrl;
                profile.mStaticGateway = wifiAdminProfile.staticGateway;
                profile.mStaticIp = wifiAdminProfile.staticIp;
                profile.mStaticIpEnabled = wifiAdminProfile.staticIpEnabled;
                profile.mStaticPrimaryDns = wifiAdminProfile.staticPrimaryDns;
                profile.mStaticSecondaryDns = wifiAdminProfile.staticSecondaryDns;
                profile.mStaticSubnetMask = wifiAdminProfile.staticSubnetMask;
                // The size check keeps get(0) from throwing on an empty list. When the check
                // fails, or the first entry is null, mProxyUsername and mProxyPassword keep the
                // values of a freshly constructed WifiAdminProfileSAFE.
                if(wifiAdminProfile.proxyAuthConfigList != null && wifiAdminProfile.proxyAuthConfigList.size() > 0){
                    // Only the first proxy auth entry is used
                    AuthConfig authConfig = wifiAdminProfile.proxyAuthConfigList.get(0);
                    if(authConfig != null) {
                        profile.mProxyUsername = authConfig.getUsername();
                        profile.mProxyPassword = authConfig.getPassword();
                    }
                }
            }catch(SecurityException e){
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "  + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getWifiProfile-end");
        return  profile;
    }


    /**
     * A false result covers three cases: the caller is refused, Knox reports failure, or Knox
     * throws SecurityException. The setters below follow the same pattern, so callers cannot tell
     * refusal from failure.
     */
    @Override
    public synchronized boolean removeBlockedNetwork(String ssid){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBlockedNetwork-begin");
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().removeBlockedNetwork(ssid);
                if (result)
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removing blocked network was successful");
                else
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removing blocked network was failed");
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBlockedNetwork-end");
        return result;
    }

    @Override
    public synchronized boolean removeNetworkConfiguration(String ssid){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeNetworkConfiguration-begin ssid: " + ssid);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().removeNetworkConfiguration(ssid);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was successful.");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeNetworkConfiguration-end");
        return result;
    }

    /**
     * The whole list goes to Knox in one call, and the single boolean Knox returns stands for the
     * batch, not for each SSID.
     */
    @Override
    public synchronized boolean removeWifiSsidsFromBlackList(List<String> ssid){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeWifiSsidsFromBlackList-begin ssid: " + ssid);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().removeWifiSsidsFromBlackList(ssid);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was successful.");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeWifiSsidsFromBlackList-end");
        return result;

    }

    /**
     * Same batching as the black-list removal: one Knox call for the whole list and one boolean
     * back.
     */
    @Override
    public synchronized boolean removeWifiSsidsFromWhiteList(List<String> ssid){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeWifiSsidsFromWhiteList-begin ssid: " + ssid);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().removeWifiSsidsFromWhiteList(ssid);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was successful.");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeWifiSsidsFromWhiteList-end");
        return result;
    }


    @Override
    public synchronized boolean setAllowUserPolicyChanges(boolean enable){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowUserPolicyChanges-begin enable: " + enable);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().setAllowUserPolicyChanges(enable);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowUserPolicyChanges is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", " setAllowUserPolicyChanges was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowUserPolicyChanges-end");
        return result;

    }


    @Override
    public synchronized boolean setAllowUserProfiles(boolean enable){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowUserProfiles-begin enable: " + enable);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().setAllowUserProfiles(enable);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowUserProfiles is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", " setAllowUserProfiles was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowUserProfiles-end");
        return result;
    }


    @Override
    public synchronized boolean setAutomaticConnectionToWifi(boolean enable){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAutomaticConnectionToWifi-begin enable: " + enable);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().setAutomaticConnectionToWifi(enable);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setAutomaticConnectionToWifi is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", " setAutomaticConnectionToWifi was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAutomaticConnectionToWifi-end");
        return result;
    }


    /**
     * secType is passed to Knox unchanged. The keystore ids in the certificate methods, by
     * contrast, are translated through ObjectConverterUtility first.
     */
    @Override
    public synchronized boolean setMinimumRequiredSecurity(int secType){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setMinimumRequiredSecurity-begin secType: " + secType);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().setMinimumRequiredSecurity(secType);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setMinimumRequiredSecurity is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", " setMinimumRequiredSecurity was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setMinimumRequiredSecurity-end");
        return result;
    }



    @Override
    public synchronized boolean setPasswordHidden(boolean passHidden){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordHidden-begin passHidden: " + passHidden);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().setPasswordHidden(passHidden);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordHidden is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordHidden was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordHidden-end");
        return result;
    }


    @Override
    public synchronized boolean setPromptCredentialsEnabled(boolean enable){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPromptCredentialsEnabled-begin enable: " + enable);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().setPromptCredentialsEnabled(enable);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setPromptCredentialsEnabled is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setPromptCredentialsEnabled was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPromptCredentialsEnabled-end");
        return result;
    }

    /**
     * The password is masked in the log line. Any further logging here should keep it out as well.
     */
    @Override
    public synchronized boolean setWifiApSetting(String ssid, String securityType, String password){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiApSetting-begin ssid: " + ssid + " securityType: " + securityType + " password: *****");
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().setWifiApSetting(ssid, securityType, password);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiApSetting is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiApSetting was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiApSetting-end");
        return result;
    }


    @Override
    public synchronized boolean setWifiStateChangeAllowed(boolean allow){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiStateChangeAllowed-begin allow: " + allow);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().setWifiStateChangeAllowed(allow);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiStateChangeAllowed is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiStateChangeAllowed was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiStateChangeAllowed-end");
        return result;
    }


    /**
     * Any certType other than 0 or 1 skips Knox entirely and returns false. keystore is an
     * agent-side id, translated through ObjectConverterUtility.mKeystoreTypeMapping before it
     * reaches Knox.
     */
    @Override
    public synchronized boolean installCertificate(int certType, byte[] certData, String certName, String password,
                                                                           int keystore){
        // Concatenating the byte array logs only its type and identity hash, not the certificate
        // bytes. The password is not logged.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "installCertificate certData: " + certData + "certName: " + certName);
        boolean result = false;
        if(ensureCallerPermission()) {
            CertificateProvisioning certProvisioning = mEDM.getCertificateProvisioning();

            // certType 0: plain certificate, 1: PKCS12 bundle
            if (certType == 0) {
                try {
                    // "CERT" and "PKCS12" are the type strings handed to Knox for the two accepted
                    // certType values.
                    result = certProvisioning.installCertificateToKeystore("CERT", certData, certName, password, ObjectConverterUtility.mKeystoreTypeMapping.get(keystore));
                } catch (SecurityException e) {
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            }
            else if(certType == 1){
                try {
                    result = certProvisioning.installCertificateToKeystore("PKCS12", certData, certName, password, ObjectConverterUtility.mKeystoreTypeMapping.get(keystore));

                } catch (SecurityException e) {
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "installCertificate-end");
        return result;
    }

    /**
     * Returns the first certificate whose alias equals certificateName, converted by
     * ObjectConverterUtility. Returns null when nothing matches, the caller is refused, or Knox
     * throws SecurityException.
     */
    @Override
    public synchronized CertificateInfoSAFE getInstalledCertificate(String certificateName, int keystore){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getCertificatesFromKeystore-begin keystore: " + keystore);
        CertificateInfoSAFE certInfoSAFE = null;
        if (ensureCallerPermission()) {
            CertificateProvisioning certProvisioning = mEDM.getCertificateProvisioning();
            try {
                List<CertificateInfo> certInfoList = certProvisioning.getCertificatesFromKeystore(ObjectConverterUtility.mKeystoreTypeMapping.get(keystore));

                for(CertificateInfo info: certInfoList){
                    // StringUtils.equals treats two nulls as equal, so a null certificateName
                    // matches the first certificate whose alias is also null.
                    if(StringUtils.equals(info.getAlias(), certificateName)){
                        certInfoSAFE = ObjectConverterUtility.convertFrom(info);
                        break;
                    }
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
            LogUtil.debug("SAFEAgentServiceNewNamespace", "getCertificatesFromKeystore-end");
        }
        return certInfoSAFE;
    }

    /**
     * Always returns a list, never null; it is empty when the caller is refused or Knox throws
     * SecurityException. Aliases appear in the order Knox lists them, including duplicates and
     * null aliases.
     */
    @Override
    public synchronized List<String> getInstalledCertificateNames(int type, int keystore){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getCertificatesFromKeystore-begin keystore: " + keystore);
        List<String> certNameList = new ArrayList<String>();
        if (ensureCallerPermission()) {
            CertificateProvisioning certProvisioning = mEDM.getCertificateProvisioning();
            try {
                List<CertificateInfo> certInfoList = certProvisioning.getCertificatesFromKeystore(ObjectConverterUtility.mKeystoreTypeMapping.get(keystore));
                for(CertificateInfo info: certInfoList){
                    certNameList.add(info.getAlias());
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
            LogUtil.debug("SAFEAgentServiceNewNamespace", "getCertificatesFromKeystore-end");
        }
        return certNameList;
    }

    /**
     * Unlike the other methods this one is not synchronized. It can run alongside an install or
     * removal and see the keystore either before or after that change.
     */
    @Override
    public boolean doesCertificateExist(String certAlias, int certType, int keystore){
        boolean result = false;
        if(ensureCallerPermission()) {
            CertificateProvisioning certProvisioning = mEDM.getCertificateProvisioning();
            try{
                List<CertificateInfo> certInfoList = certProvisioning.getCertificatesFromKeystore(ObjectConverterUtility.mKeystoreTypeMapping.get(keystore));

                for(CertificateInfo info: certInfoList){
                    // The null-safe comparison means a null certAlias counts as present if any
                    // certificate has a null alias.
                    if(StringUtils.equals(info.getAlias(),certAlias)){
                        result = true;
                        break;
                    }
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
            LogUtil.debug("SAFEAgentServiceNewNamespace", "getCertificatesFromKeystore-end");
        }
        return result;
    }


    /**
     * Only the first certificate whose alias matches is deleted; later entries with the same alias
     * stay. When a match is found, the result comes from deleteCertificateFromKeystore.
     */
    @Override
    public synchronized boolean removeCertificate(String alias, int type, int keystore){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeCertificate-begin keystore: " + keystore);
        // Stays true when permitted but no certificate with this alias is found
        boolean result = ensureCallerPermission();
        if(result) {
            CertificateProvisioning certProvisioning = mEDM.getCertificateProvisioning();
            try{
                List<CertificateInfo> certInfoList = certProvisioning.getCertificatesFromKeystore(ObjectConverterUtility.mKeystoreTypeMapping.get(keystore));

                for(CertificateInfo info: certInfoList){
                    if(StringUtils.equals(info.getAlias(), alias)){
                        // The same keystore mapping is used for the lookup and the delete, so the
                        // certificate is removed from the keystore it was found in.
                        result = certProvisioning.deleteCertificateFromKeystore(info, ObjectConverterUtility.mKeystoreTypeMapping.get(keystore));
                        break;
                    }
                }
            } catch (SecurityException e) {
                result = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
            LogUtil.debug("SAFEAgentServiceNewNamespace", "removeCertificate-end");
        }
        return result;
    }

    /*
     * Knox policy calls made through the EnterpriseDeviceManager held in mEDM. Every method first
     * calls ensureCallerPermission and touches mEDM only when that returns true. A SecurityException
     * from the policy layer is logged and turned into the method's failure value instead of being
     * thrown to the caller.
     */
    @Override
    public void removeAllTelravioCertificate(final String aliasPrefix) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAllTelravioCertificate-begin aliasPrefix: " + aliasPrefix);
        if (ensureCallerPermission()) {
            final CertificateProvisioning certificateProvisioning = mEDM.getCertificateProvisioning();
            try {
                // The argument 7 is passed to the keystore query unchanged. Each entry it returns
                // carries its own keystore, which is used again for the delete.
                List<CertificateInfo> infoList = certificateProvisioning.getCertificatesFromKeystore(7);
                for (final CertificateInfo info : infoList) {
                    // StringUtils.startsWith is null-safe: a null alias never matches a non-null
                    // prefix. A null prefix matches only a null alias.
                    if (StringUtils.startsWith(info.getAlias(), aliasPrefix)) {
                        // Passing the entry's own keystore removes the certificate from the store
                        // it was listed in, not from a fixed one. A false result is logged and the
                        // loop moves on to the next entry.
                        final boolean result = certificateProvisioning.deleteCertificateFromKeystore(
                                info, info.getKeystore());
                        LogUtil.info("SAFEAgentServiceNewNamespace",
                                String.format("deleteCertificateFromKeystore alias %s from keystore %d and result is %b",
                                        info.getAlias(), info.getKeystore(), result));
                    }
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
            LogUtil.debug("SAFEAgentServiceNewNamespace", "getCertificatesFromKeystore-end");
        }
    }

    @Override
    public synchronized String getSafeDeviceId() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getEnterpriseSdkVer-begin");
        String deviceId = null;
        if (ensureCallerPermission()) {
            final ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try {
                deviceId = exchangeAccountPolicy.getDeviceId();
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
            if (deviceId != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", " Device Id:" + deviceId);
            } else {
                LogUtil.debug("SAFEAgentServiceNewNamespace", " Device Id is NULL");
            }
        }
        return deviceId;
    }

    @Override
    public synchronized boolean setPasswordLockDelay(final int time) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordLockDelay-Begin time: " + time);
        boolean retVal = ensureCallerPermission();
        if (retVal) {
            PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                retVal = passwordPolicy.setPasswordLockDelay(time);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.setPasswordLockDelay: " + retVal);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                retVal = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordLockDelay-end");
        return retVal;
    }

    @Override
    public synchronized int getPasswordLockDelay() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordLockDelay-begin");
        int retVal = 0;
        if (ensureCallerPermission()) {
            PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                retVal = passwordPolicy.getPasswordLockDelay();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.setPasswordLockDelay: " + retVal);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordLockDelay-end");
        return retVal;
    }

    @Override
    public synchronized boolean setPasswordExpires(final int value) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordExpires-Begin value: " + value);
        boolean result = ensureCallerPermission();
        if (result) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                // The expiry is set for the admin component returned by DAUtils.getActiveDA, so
                // the value is tied to whichever admin is active at call time.
                passwordPolicy.setPasswordExpires(DAUtils.getActiveDA(mContext), value);
            } catch (SecurityException e) {
                result = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordExpires-end");
        return result;
    }

    @Override
    public synchronized int getPasswordExpires() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordExpires-Begin");
        int days = 0;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                days = passwordPolicy.getPasswordExpires(DAUtils.getActiveDA(mContext));
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.getPasswordExpires: in days: " + days);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordExpires-end");
        return days;
    }

    @Override
    public synchronized boolean setPasswordVisibilityEnabled(final boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordVisibilityEnabled-Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                success = passwordPolicy.setPasswordVisibilityEnabled(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.setPasswordVisibilityEnabled, success : " + success);
            } catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordVisibilityEnabled-end");
        return success;
    }

    @Override
    public synchronized boolean setPasswordHistory(final int value) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordHistory-Begin value: " + value);
        boolean success = ensureCallerPermission();
        if (success) {
            PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                passwordPolicy.setPasswordHistory(DAUtils.getActiveDA(mContext), value);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.setPasswordHistory");
            } catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordHistory-end");
        return success;
    }

    @Override
    public synchronized int getPasswordHistory() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordHistory-Begin");
        int historyValue = 0;
        if (ensureCallerPermission()) {
            PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                historyValue = passwordPolicy.getPasswordHistory(DAUtils.getActiveDA(mContext));
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.getPasswordHistory: " + historyValue);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordHistory-end");
        return historyValue;
    }

    @Override
    public synchronized boolean setMinPasswordComplexChars(final int size) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setMinPasswordComplexChars-begin size: " + size);
        boolean result = ensureCallerPermission();
        if (result) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                passwordPolicy.setMinPasswordComplexChars(DAUtils.getActiveDA(mContext), size);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.setMinPasswordComplexChars");
            } catch (SecurityException e) {
                result = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setMinPasswordComplexChars-end");
        return result;
    }

    @Override
    public synchronized int getMinPasswordComplexChars() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMinPasswordComplexChars-begin");
        int size = 0;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                size = passwordPolicy.getMinPasswordComplexChars(DAUtils.getActiveDA(mContext));
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.getMinPasswordComplexChars: " + size);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMinPasswordComplexChars-end");
        return size;
    }

    @Override
    public synchronized boolean enforcePwdChange() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "enforcePwdChange-begin");
        boolean success = ensureCallerPermission();
        if (success) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                success = passwordPolicy.enforcePwdChange();
                if (success) {
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.enforcePwdChange() succeeded");
                }
            } catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "enforcePwdChange-end");
        return success;
    }

    @Override
    public synchronized boolean addRequiredPasswordPattern(final String value) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addRequiredPasswordPattern-begin");
        boolean success = ensureCallerPermission();
        if (success) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                success = passwordPolicy.setRequiredPasswordPattern(value);
                if (success) {
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.addRequiredPasswordPattern() succeeded");
                }
            } catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addRequiredPasswordPattern-end");
        return success;
    }

    @Override
    public synchronized boolean deleteAllRestrictions() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteAllRestrictions-begin");
        boolean success = ensureCallerPermission();
        if (success) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                success = passwordPolicy.deleteAllRestrictions();
                if (success) {
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.deleteAllRestrictions() succeeded");
                }
            } catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteAllRestrictions-end");
        return success;
    }

    @Override
    public synchronized boolean excludeExternalStorageForFailedPasswordsWipe(final boolean exclude) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "excludeExternalStorageForFailedPasswordsWipe-begin");
        boolean success = ensureCallerPermission();
        if (success) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                success = passwordPolicy.excludeExternalStorageForFailedPasswordsWipe(exclude);
                if (success) {
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.excludeExternalStorageForFailedPasswordsWipe() succeeded");
                }
            } catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "excludeExternalStorageForFailedPasswordsWipe-end");
        return success;
    }

    @Override
    public synchronized List<String> getForbiddenStrings(final boolean isAll) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getForbiddenStrings-begin");
        List<String> list = null;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                list = passwordPolicy.getForbiddenStrings(isAll);
                if (list != null) {
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.getForbiddenStrings() succeeded");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getForbiddenStrings-end");
        return list;
    }

    @Override
    public synchronized int getMaximumCharacterOccurences() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumCharacterOccurences-begin");
        int number = 0;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                number = passwordPolicy.getMaximumCharacterOccurences();
                LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.getMaximumCharacterOccurences() number : " + number);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumCharacterOccurences-end");
        return number;
    }

    @Override
    public synchronized int getMaximumCharacterSequenceLength() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumCharacterSequenceLength-begin");
        int number = 0;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                number = passwordPolicy.getMaximumCharacterSequenceLength();
                LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.getMaximumCharacterSequenceLength() number : " + number);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumCharacterSequenceLength-end");
        return number;
    }

    @Override
    public synchronized int getMaximumFailedPasswordsForDeviceDisable() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumFailedPasswordsForDeviceDisable-begin");
        int number = 0;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                number = passwordPolicy.getMaximumFailedPasswordsForDeviceDisable();
                LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.getMaximumFailedPasswordsForDeviceDisable() number : " + number);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumFailedPasswordsForDeviceDisable-end");
        return number;
    }

    @Override
    public synchronized int getMaximumNumericSequenceLength() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumNumericSequenceLength-begin");
        int number = 0;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                number = passwordPolicy.getMaximumNumericSequenceLength();
                LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.getMaximumNumericSequenceLength() number : " + number);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumNumericSequenceLength-end");
        return number;
    }

    @Override
    public synchronized int getMinimumCharacterChangeLength() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMinimumCharacterChangeLength-begin");
        int number = 0;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                number = passwordPolicy.getMinimumCharacterChangeLength();
                LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.getMinimumCharacterChangeLength() number : " + number);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMinimumCharacterChangeLength-end");
        return number;
    }

    @Override
    public synchronized int getPasswordChangeTimeout() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordChangeTimeout-begin");
        int timeout = 0;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                timeout = passwordPolicy.getPasswordChangeTimeout();
                LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.getPasswordChangeTimeout() timeout : " + timeout);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordChangeTimeout-end");
        return timeout;
    }

    @Override
    public synchronized String getRequiredPwdPatternRestrictions(final boolean isAll) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getRequiredPwdPatternRestrictions-begin");
        String pattern = null;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                pattern = passwordPolicy.getRequiredPwdPatternRestrictions(isAll);
                LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.getRequiredPwdPatternRestrictions() pattern : " + pattern);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getRequiredPwdPatternRestrictions-end");
        return pattern;
    }

    @Override
    public synchronized boolean isExternalStorageForFailedPasswordsWipeExcluded() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isExternalStorageForFailedPasswordsWipeExcluded-begin");
        boolean success = ensureCallerPermission();
        if (success) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                success = passwordPolicy.isExternalStorageForFailedPasswordsWipeExcluded();
                LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.isExternalStorageForFailedPasswordsWipeExcluded() success : " + success);
            } catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isExternalStorageForFailedPasswordsWipeExcluded-end");
        return success;
    }

    /*
     * Thin wrapper over the Knox policy objects. Each method checks ensureCallerPermission, makes one
     * Knox call, and turns a SecurityException into a false result. All public methods are
     * synchronized on this instance, so calls from different threads run one at a time. A false result
     * can mean the permission check failed, Knox threw SecurityException, or Knox itself returned
     * false. Other runtime exceptions are not caught and reach the caller.
     */
    @Override
	public synchronized boolean isPasswordVisibilityEnabled() {
        LogUtil.debug(TAG, "isPasswordVisibilityEnabled-begin");
        // When the check fails, the Knox call is skipped and false is returned unchanged.
        boolean result = ensureCallerPermission();
        if (result) {
            PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
            	result = passwordPolicy.isPasswordVisibilityEnabled();
            	LogUtil.warning(TAG, "passwordPolicy.isPasswordVisibilityEnabled() success : " + result);
            } catch (SecurityException se) {
            	// Only SecurityException is mapped to false; anything else thrown by Knox
            	// propagates out of this synchronized method.
            	result = false;
            	LogUtil.warning(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "isPasswordVisibilityEnabled-end");
        return result;
    }

    @Override
	public synchronized boolean isScreenLockPatternVisibilityEnabled() {
        LogUtil.debug(TAG, "isScreenLockPatternVisibilityEnabled-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.isScreenLockPatternVisibilityEnabled();
				LogUtil.warning(TAG, "passwordPolicy.isScreenLockPatternVisibilityEnabled() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "isScreenLockPatternVisibilityEnabled-end");
        return result;
	}

	/**
	 * The Knox reboot call gives no result here, so true only means the permission check passed
	 * and the call did not throw. The success log therefore always prints true.
	 */
	@Override
	public synchronized boolean reboot(String reason) {
        LogUtil.debug(TAG, "reboot-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				passwordPolicy.reboot(reason);
				LogUtil.warning(TAG, "passwordPolicy.reboot() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "reboot-end");
        return result;
	}

	/**
	 * The list is forwarded as given, with no null or empty check here; how Knox treats those is
	 * up to Knox.
	 */
	@Override
	public synchronized boolean setForbiddenStrings(List<String> patterns) {
        LogUtil.debug(TAG, "setForbiddenStrings-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setForbiddenStrings(patterns);
				LogUtil.warning(TAG, "passwordPolicy.setForbiddenStrings() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setForbiddenStrings-end");
        return result;

	}

	/**
	 * The limit is forwarded unchecked; any range enforcement (zero, negative) happens inside
	 * Knox, which reports rejection through its return value.
	 */
	@Override
	public synchronized boolean setMaximumCharacterOccurrences(int maxOccurrences) {
        LogUtil.debug(TAG, "setMaximumCharacterOccurrences-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setMaximumCharacterOccurrences(maxOccurrences);
				LogUtil.warning(TAG, "passwordPolicy.setMaximumCharacterOccurrences() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setMaximumCharacterOccurrences-end");
        return result;
	}

	@Override
	public synchronized boolean setMaximumCharacterSequenceLength(int maxSequenceLength) {
        LogUtil.debug(TAG, "setMaximumCharacterSequenceLength-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setMaximumCharacterSequenceLength(maxSequenceLength);
				LogUtil.warning(TAG, "passwordPolicy.setMaximumCharacterSequenceLength() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setMaximumCharacterSequenceLength-end");
        return result;
	}

	/**
	 * The count is forwarded unchecked; the result is Knox's own return value.
	 */
	@Override
	public synchronized boolean setMaximumFailedPasswordsForDeviceDisable(int num) {
        LogUtil.debug(TAG, "setMaximumFailedPasswordsForDeviceDisable-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setMaximumFailedPasswordsForDeviceDisable(num);
				LogUtil.warning(TAG, "passwordPolicy.setMaximumFailedPasswordsForDeviceDisable() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setMaximumFailedPasswordsForDeviceDisable-end");
        return result;
	}

	@Override
	public synchronized boolean setMaximumNumericSequenceLength(int maxSequenceLength) {
        LogUtil.debug(TAG, "setMaximumNumericSequenceLength-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setMaximumNumericSequenceLength(maxSequenceLength);
				LogUtil.warning(TAG, "passwordPolicy.setMaximumNumericSequenceLength() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setMaximumNumericSequenceLength-end");
        return result;
	}

	@Override
	public synchronized boolean setMinimumCharacterChangeLength(int minimumLength) {
        LogUtil.debug(TAG, "setMinimumCharacterChangeLength-begin, length =" + minimumLength);
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setMinimumCharacterChangeLength(minimumLength);
				LogUtil.warning(TAG, "passwordPolicy.setMinimumCharacterChangeLength() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setMinimumCharacterChangeLength-end");
        return result;
	}

	/**
	 * The value is passed to Knox as seconds, matching the parameter name; it is not converted or
	 * range-checked here.
	 */
	@Override
	public synchronized boolean setPasswordChangeTimeout(int timeoutSeconds) {
        LogUtil.debug(TAG, "setPasswordChangeTimeout-begin, timeout=" + timeoutSeconds);
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setPasswordChangeTimeout(timeoutSeconds);
				LogUtil.warning(TAG, "passwordPolicy.setPasswordChangeTimeout() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setPasswordChangeTimeout-end");
        return result;
	}

	@Override
	public synchronized boolean setRequiredPasswordPattern(String passwordPattern) {
        // The full pattern string is written to the debug log.
        LogUtil.debug(TAG, "setRequiredPasswordPattern-begin, regex=" + passwordPattern);
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setRequiredPasswordPattern(passwordPattern);
				LogUtil.warning(TAG, "passwordPolicy.setRequiredPasswordPattern() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setRequiredPasswordPattern-end");
        return result;
	}

	@Override
	public synchronized boolean setScreenLockPatternVisibilityEnabled(boolean enabled) {
        LogUtil.debug(TAG, "setScreenLockPatternVisibilityEnabled-begin, enable=" + enabled);
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setScreenLockPatternVisibilityEnabled(enabled);
				LogUtil.warning(TAG, "passwordPolicy.setScreenLockPatternVisibilityEnabled() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setScreenLockPatternVisibilityEnabled-end");
        return result;
	}

	/**
	 * The encryption get/set calls that take DAUtils.getActiveDA(mContext) are scoped to that
	 * admin component. The value is fetched fresh on every call, so a change of active admin is
	 * picked up without restarting.
	 */
	@Override
	public synchronized boolean getRequireDeviceEncryption() {
        LogUtil.debug(TAG, "getRequireDeviceEncryption-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
			try {
				result = securityPolicy.getRequireDeviceEncryption(DAUtils.getActiveDA(mContext));
				LogUtil.debug(TAG, "getRequireDeviceEncryption: " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "getRequireDeviceEncryption-end");
        return result;
	}

	/**
	 * Any return value of the Knox setter is ignored. True means only that the permission check
	 * passed and no SecurityException was thrown, not that the policy took effect.
	 */
	@Override
	public synchronized boolean setRequireStorageCardEncryption(boolean encrypt) {
        LogUtil.debug(TAG, "setRequireStorageCardEncryption-begin " + "encrypt: " + encrypt);
		boolean result = ensureCallerPermission();
		if (result) {
			DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
			try {
				securityPolicy.setRequireStorageCardEncryption(DAUtils.getActiveDA(mContext), encrypt);
				LogUtil.debug(TAG, "securityPolicy.setRequireStorageCardEncryption");
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setRequireStorageCardEncryption-begin");
        return result;
	}

	@Override
	public synchronized boolean getRequireStorageCardEncryption() {
        LogUtil.debug(TAG, "getRequireStorageCardEncryption-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
			try {
				result = securityPolicy.getRequireStorageCardEncryption(DAUtils.getActiveDA(mContext));
				LogUtil.debug(TAG, "getRequireStorageCardEncryption: " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "getRequireStorageCardEncryption-end");
        return result;
	}

	/**
	 * As with the storage-card setter, the Knox return value is ignored, and true means only that
	 * the call completed without SecurityException.
	 */
	@Override
	public synchronized boolean setRequireDeviceEncryption(boolean encrypt) {
        LogUtil.debug(TAG, "setRequireDeviceEncryption-begin " + "encrypt: " + encrypt);
		boolean result = ensureCallerPermission();
		if (result) {
			DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
			try {
				securityPolicy.setRequireDeviceEncryption(DAUtils.getActiveDA(mContext), encrypt);
				LogUtil.debug(TAG, "setRequireDeviceEncryption");
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setRequireDeviceEncryption-end");
        return result;
	}

	/**
	 * Unlike the device and storage-card variants, this call takes no admin component. True means
	 * only that the call did not throw.
	 */
	@Override
	public synchronized boolean setInternalStorageEncryption(boolean encrypt) {
        LogUtil.debug(TAG, "setInternalStorageEncryption-begin " + "encrypt: " + encrypt);
		boolean result = ensureCallerPermission();
		if (result) {
			DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
			try {
				securityPolicy.setInternalStorageEncryption(encrypt);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setInternalStorageEncryption-end");
        return result;
	}

	/**
	 * Returns the separate encrypted flag, not result. A permission failure and a
	 * SecurityException both yield false, which cannot be told apart from "not encrypted". The
	 * SecurityException branch does not reset anything, because encrypted is still false at that
	 * point.
	 */
	@Override
	public synchronized boolean isInternalStorageEncrypted() {
        LogUtil.debug(TAG, "isInternalStorageEncrypted-begin");
		boolean result = ensureCallerPermission();
		boolean encrypted = false;
		if (result) {
			DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
			try {
				encrypted = securityPolicy.isInternalStorageEncrypted();
			} catch (SecurityException se) {
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
			LogUtil.debug(TAG, "securityPolicy.isInternalStorageEncrypted: " + encrypted);
            LogUtil.debug(TAG, "isInternalStorageEncrypted-End");
		}
		return encrypted;
	}

	/**
	 * True means only that the Knox call completed without SecurityException; it does not confirm
	 * that encryption has started or finished.
	 */
	@Override
	public synchronized boolean setExternalStorageEncryption(boolean encrypt) {
        LogUtil.debug(TAG, "setExternalStorageEncryption-begin " + "encrypt: " + encrypt);
		boolean result = ensureCallerPermission();
		if (result) {
			DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
			try {
				securityPolicy.setExternalStorageEncryption(encrypt);
                LogUtil.debug(TAG, "securityPolicy.setExternalStorageEncryption");
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setExternalStorageEncryption-end");
        return result;
	}

	/**
	 * Same reporting rule as isInternalStorageEncrypted. False covers "not encrypted", "permission
	 * check failed" and "SecurityException", with no way for the caller to tell them apart.
	 */
	@Override
	public synchronized boolean isExternalStorageEncrypted() {
        LogUtil.debug(TAG, "isExternalStorageEncrypted-begin");
		boolean result = ensureCallerPermission();
		boolean encrypted = false;
		if (result) {
			DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
			try {
				encrypted = securityPolicy.isExternalStorageEncrypted();
			} catch (SecurityException se) {
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
			LogUtil.debug(TAG, "securityPolicy.isExternalStorageEncrypted: " + encrypted);
		}
		LogUtil.debug(TAG, "isExternalStorageEncrypted-End");
		return encrypted;
	}

	/**
	 * For the restriction calls, the result is Knox's own return value, so false can also come
	 * from Knox declining the change.
	 */
	@Override
	public synchronized boolean allowBluetooth(boolean allow) {
		LogUtil.debug(TAG, "allowBluetooth--->Begin " + "enable: " + allow);
		boolean result = ensureCallerPermission();
		if (result) {
			RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
			try {
				result = restrictionPolicy.allowBluetooth(allow);
				LogUtil.debug(TAG, "allowBluetooth : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
		LogUtil.debug(TAG, "allowBluetooth--->end");
		return result;
	}

	/**
	 * Follows the same pattern as allowBluetooth: gate first, then one RestrictionPolicy call with
	 * SecurityException mapped to false.
	 */
	@Override
	public synchronized boolean allowGoogleCrashReport(boolean allow) {
		LogUtil.debug(TAG, "allowGoogleCrashReport--->Begin " + "enable: " + allow);
		boolean result = ensureCallerPermission();
		if (result) {
			RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
			try {
				result = restrictionPolicy.allowGoogleCrashReport(allow);
				LogUtil.debug(TAG, "allowGoogleCrashReport: " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
		LogUtil.debug(TAG, "allowGoogleCrashReport--->end");
		return result;
	}

	@Override
	public synchronized boolean allowOTAUpgrade(boolean allow) {
		LogUtil.debug(TAG, "allowOTAUpgrade--->Begin " + "enable: " + allow);
		boolean result = ensureCallerPermission();
		if (result) {
			RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
			try {
				result = restrictionPolicy.allowOTAUpgrade(allow);
				LogUtil.debug(TAG, "allowOTAUpgrade : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
		LogUtil.debug(TAG, "allowOTAUpgrade--->end");
		return result;
	}

	/**
	 * The flag is forwarded unchanged; whether a false value blocks writes immediately or only
	 * later is decided by Knox.
	 */
	@Override
	public synchronized boolean allowSDCardWrite(boolean allow) {
		LogUtil.debug(TAG, "allowSDCardWrite--->Begin " + "enable: " + allow);
		boolean result = ensureCallerPermission();
		if (result) {
			RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
			try {
				result = restrictionPolicy.allowSDCardWrite(allow);
				LogUtil.debug(TAG, "allowSDCardWrite: " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
		LogUtil.debug(TAG, "allowSDCardWrite--->end");
		return result;
	}

	@Override
	public synchronized boolean allowSettingsChanges(boolean allow) {
		LogUtil.debug(TAG, "allowSettingsChanges--->Begin " + "enable: " + allow);
		boolean result = ensureCallerPermission();
		if (result) {
			RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
			try {
				result = restrictionPolicy.allowSettingsChanges(allow);
				LogUtil.debug(TAG, "allowSettingsChanges : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
		LogUtil.debug(TAG, "allowSettingsChanges--->end");
		return result;
	}

    // Knox-backed policy overrides that allow, set, or query device restrictions such as
    // VPN, Wi-Fi, NFC, camera, clipboard, backup, and USB debugging.
    /**
     * Every method here follows the same shape. The caller permission check runs first, and a
     * refusal returns false before Knox is touched. A SecurityException from the policy call also
     * becomes false, while any other exception reaches the caller. The methods are synchronized,
     * so only one Knox call runs at a time on this instance.
     */
    @Override
    public synchronized boolean allowVpn(boolean allow) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowVpn--->Begin enable: " + allow);
        // A false from the permission check is returned unchanged, so a caller cannot tell a
        // refused caller from a refused policy change.
        boolean bret = ensureCallerPermission();
        if(bret) {
            // This is fetched outside the try, so a SecurityException raised while getting the
            // policy object escapes instead of being turned into false. The same holds in every
            // RestrictionPolicy method below.
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.allowVpn(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowVpn : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowVpn--->end");
        return bret;
    }

    /**
     * Passes allow straight to Knox and returns its result, or false on a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean allowWiFi(boolean allow) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWiFi--->Begin enable: " + allow);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.allowWiFi(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWiFi : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWiFi--->end");
        return bret;
    }

    /**
     * Same gate as allowVpn. isNonMarketAppAllowed reads the same setting back.
     */
    @Override
    public synchronized boolean setAllowNonMarketApps(boolean allow) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowNonMarketApps--->Begin enable: " + allow);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setAllowNonMarketApps(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowNonMarketApps : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowNonMarketApps--->end");
        return bret;
    }

	/**
	 * Same gate as allowVpn. isBackupAllowed reads the setting back.
	 */
	@Override
    public synchronized boolean setBackup(boolean enable){
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setBackup--->Begin enable: "+enable);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setBackup(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setBackup : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setBackup--->end");
        return bret; 
	}

    /**
     * Same gate as allowVpn. isCameraEnabled reads the setting back.
     */
    @Override
    public synchronized boolean setCameraState(boolean enable) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setCameraState--->Begin enable: "+enable);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setCameraState(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setCameraState : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setCameraState--->end");
        return bret; 
    }

    /**
     * Same gate as allowVpn. isClipboardAllowed reads the setting back.
     */
    @Override
    public synchronized boolean setClipboardEnabled(boolean enable) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setClipboardEnabled--->Begin enable: "+enable);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setClipboardEnabled(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setClipboardEnabled: " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setClipboardEnabled--->end");
        return bret;
    }

    /**
     * The flag controls whether NFC state changes are allowed, and disabling also switches NFC
     * off. Unlike the other setters, this method writes no begin/end debug lines apart from the
     * opening one.
     */
    @Override
    public synchronized boolean setEnableNFC(boolean enable) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setEnableNFC--->Begin enable: "+enable);
        boolean bret = ensureCallerPermission();
        if(bret) {
            try {
                // Unlike the RestrictionPolicy getters, this fetch is inside the try, so a
                // SecurityException here also yields false.
                NfcPolicy nfcPolicy = mEDM.getNfcPolicy();
                if (enable) {
                    // Enabling only lifts the lock on NFC state changes and leaves NFC off if it
                    // was off.
                    bret = nfcPolicy.allowNFCStateChange(true);
                } else {
                    // switch NFC off before locking its state
                    bret = nfcPolicy.startNFC(false);
                    // &= makes the result true only if both calls succeeded. For example, startNFC
                    // returning false and allowNFCStateChange returning true gives false. Both
                    // calls always run, because the first result is not checked.
                    bret &= nfcPolicy.allowNFCStateChange(false);
                }
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        return bret;
    }
	
    /**
     * Same gate as allowVpn. isScreenCaptureEnabled reads the setting back.
     */
    @Override
    public synchronized boolean setScreenCapture(boolean enable){
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setScreenCapture--->Begin enable: "+enable);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setScreenCapture(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setScreenCapture : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setScreenCapture--->end");
        return bret; 
	}

    /**
     * Same gate as allowVpn. isSdCardEnabled reads the setting back.
     */
    @Override
    public synchronized boolean setSdCardState(boolean enable){
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setSdCardState--->Begin enable: "+enable);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setSdCardState(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setSdCardState : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setSdCardState--->end");
        return bret; 
	}

    /**
     * Same gate as allowVpn. isTetheringEnabled reads the setting back.
     */
    @Override
    public synchronized boolean setTethering(boolean enable){
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setTethering--->Begin enable: "+enable);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setTethering(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setTethering : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setTethering--->end");
        return bret; 
	}

    /**
     * Same gate as allowVpn. No query for this setting appears in this class.
     */
    @Override
    public synchronized boolean setUsbMediaPlayerAvailability(boolean enable){
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setUsbMediaPlayerAvailability--->Begin enable: "+enable);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setUsbMediaPlayerAvailability(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setUsbMediaPlayerAvailability : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setUsbMediaPlayerAvailability--->end");
        return bret; 
	}

    /**
     * In this and every query method, false is also returned for a refused caller or a
     * SecurityException, so false alone does not show that the feature is off. showMessage is
     * passed to Knox unchanged.
     */
    @Override
    public synchronized boolean isBluetoothEnabled(boolean showMessage) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothEnabled--->Begin showMsg: "+showMessage);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                // This method does not log the result, unlike most queries here.
                bret = restrictionPolicy.isBluetoothEnabled(showMessage);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothEnabled--->end");
        return bret;
    }

    /**
     * Same gate and error mapping as the other queries.
     */
    @Override
    public synchronized boolean isGoogleCrashReportAllowed() {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isGoogleCrashReportAllowed--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
			RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
			try {
				bret = restrictionPolicy.isGoogleCrashReportAllowed();
			} catch (SecurityException e) {
				logContent = "SecurityException: "+e;
				LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
				bret = false;
			}
			// The end line is logged only when the permission check passes, so a refused caller
			// leaves only the begin line.
			LogUtil.debug("SAFEAgentServiceNewNamespace", "isGoogleCrashReportAllowed--->end");
		}
        return bret;
    }
    
    /**
     * Same gate and error mapping as the other queries. The result is not logged.
     */
    @Override
    public synchronized boolean isOTAUpgradeAllowed() {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isOTAUpgradeAllowed--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isOTAUpgradeAllowed();
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isOTAUpgradeAllowed--->end");
        return bret;
    }

    @Override
    public synchronized boolean isSDCardWriteAllowed() {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSDCardWriteAllowed--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isSDCardWriteAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isSDCardWriteAllowed : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSDCardWriteAllowed--->end");
        return bret;
    }

    @Override
    public synchronized boolean isSettingsChangesAllowed(boolean showMessage) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSettingsChangesAllowed--->Begin showMsg: "+showMessage);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isSettingsChangesAllowed(showMessage);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isSettingsChangesAllowed : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSettingsChangesAllowed--->end");
        return bret;
    }

    @Override
    public synchronized boolean isVpnAllowed() {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isVpnAllowed--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isVpnAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isVpnAllowed : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isVpnAllowed--->end");
        return bret;
    }

    @Override
    public synchronized boolean isWiFiEnabled(boolean showMessage) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isWiFiEnabled--->Begin showMsg: "+showMessage);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isWiFiEnabled(showMessage);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isWiFiEnabled : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isWiFiEnabled--->end");
        return bret;
    }

    @Override
    public synchronized boolean isNonMarketAppAllowed() {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace","isNonMarketAppAllowed--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isNonMarketAppAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isNonMarketAppAllowed : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isNonMarketAppAllowed--->end");
        return bret;
    }

    @Override
    public synchronized boolean isBackupAllowed(boolean showMessage) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBackupAllowed--->Begin showMsg: "+showMessage);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isBackupAllowed(showMessage);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isBackupAllowed : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBackupAllowed--->end");
        return bret;
    }

    @Override
    public synchronized boolean isCameraEnabled(boolean showMessage) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isCameraEnabled--->Begin showMsg: "+showMessage);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isCameraEnabled(showMessage);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isCameraEnabled : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isCameraEnabled--->end");
        return bret;
    }

    /**
     * The begin line omits showMessage, unlike the other queries that take it.
     */
    @Override
    public synchronized boolean isClipboardAllowed(boolean showMessage) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isClipboardAllowed--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isClipboardAllowed(showMessage);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isClipboardAllowed : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isClipboardAllowed--->end");
        return bret;
    }

    /**
     * This returns whether NFC state changes are allowed, not whether NFC is on. It mirrors the
     * lock that setEnableNFC toggles, so after setEnableNFC(true) it can return true while NFC is
     * off.
     */
    @Override
    public synchronized boolean isNFCEnabled() {
        String logContent;
        boolean bret = ensureCallerPermission();
        if(bret) {
            try {
                NfcPolicy nfcPolicy = mEDM.getNfcPolicy();
                bret = nfcPolicy.isNFCStateChangeAllowed();
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        return bret;
    }

    @Override
    public synchronized boolean isScreenCaptureEnabled(boolean showMessage){
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isScreenCaptureEnabled--->Begin showMsg: "+showMessage);
		boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isScreenCaptureEnabled(showMessage);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isScreenCaptureEnabled : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isScreenCaptureEnabled--->end");
		return bret;
    }
    
    @Override
    public synchronized boolean isSdCardEnabled(){
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSdCardEnabled--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isSdCardEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isSdCardEnabled : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSdCardEnabled--->end");
        return bret;
    }

    @Override
    public synchronized boolean isTetheringEnabled() {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isTetheringEnabled--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isTetheringEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isTetheringEnabled : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isTetheringEnabled--->end");
        return bret;
    }

	/**
	 * The override is named setUsbDebuggingEnable but calls the Knox method
	 * setUsbDebuggingEnabled. The begin line does not log the requested value.
	 */
	@Override
    public synchronized boolean setUsbDebuggingEnable(boolean allow) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace","setUsbDebuggingEnable--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setUsbDebuggingEnabled(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setUsbDebuggingEnable : "+bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace",logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setUsbDebuggingEnable--->end");
        return bret;
    }

    /*
     * Wraps the Knox RestrictionPolicy behind the caller check of the base class. Every method has the
     * same shape: check the caller, fetch the policy, make one policy call, and turn a
     * SecurityException into false. The methods are synchronized, so calls on one instance run one at
     * a time.
     */
    /**
     * Reads the Knox USB debugging state. Because of the caller check and the exception handling,
     * false means either debugging is off or the answer could not be obtained.
     */
    @Override
    public synchronized boolean isUsbDebuggingEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbDebuggingEnabled--->Begin");
        // If the caller check fails, the method returns false without calling Knox. For query
        // methods this makes false ambiguous. It can mean the feature is off, the caller was
        // refused, or Knox raised a SecurityException.
        boolean success = ensureCallerPermission();
        if(success) {
            // The policy is looked up again on every call rather than kept in a field.
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isUsbDebuggingEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbDebuggingEnabled : " + success);
            } catch (SecurityException ex) {
                // A SecurityException from Knox is reported as false instead of being thrown, so
                // callers see the same result as a refused caller. Any other runtime exception
                // still reaches the caller.
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        // The end line is logged on every path, including a refused caller and a caught exception.
        LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbDebuggingEnabled--->end");
        return success;
    }

    /**
     * Reads whether the USB media player is available, passing showMsg through to Knox unchanged.
     * The result is false if the caller is refused or Knox throws.
     */
    @Override
    public synchronized boolean isUsbMediaPlayerAvailable(boolean showMsg) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbMediaPlayerAvailable--->Begin"+" showMsg: "+showMsg);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isUsbMediaPlayerAvailable(showMsg);
                LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbMediaPlayerAvailable : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbMediaPlayerAvailable--->end");
        return success;
    }

    /**
     * Asks Knox to set the microphone state. The result is Knox's own success flag, or false if
     * the caller is refused (Knox is not called) or Knox throws.
     */
    @Override
    public synchronized boolean setMicrophoneState(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setMicrophoneState--->Begin"+" enable: "+ enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.setMicrophoneState(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setMicrophoneState : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setMicrophoneState--->end");
        return success;
    }

    /**
     * Reads the Knox microphone state, passing showMsg through unchanged. The success log line
     * reads "result :" rather than the method name.
     */
    @Override
    public synchronized boolean isMicrophoneEnabled(boolean showMsg) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isMicrophoneEnabled--->Begin"+" showMsg: "+showMsg);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isMicrophoneEnabled(showMsg);
                // This logs Knox's answer only; a refused caller never reaches this line.
                LogUtil.debug("SAFEAgentServiceNewNamespace", "result : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isMicrophoneEnabled--->end");
        return success;
    }

    /**
     * Asks Knox to set USB tethering to enable. The result is false if the caller is refused or
     * Knox throws; otherwise it is Knox's result.
     */
    @Override
    public synchronized boolean setUsbTethering(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setUsbTethering--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.setUsbTethering(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setUsbTethering : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setUsbTethering--->end");
        return success;
    }

    /**
     * Reads the Knox USB tethering state. The log lines use the name isUsbTetheringEnabled rather
     * than this method's name, so search the logs for that.
     */
    @Override
    public synchronized boolean getUsbTetheringEnable() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbTetheringEnabled--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isUsbTetheringEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbTetheringEnabled : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbTetheringEnabled--->end");
        return success;
    }

    /**
     * Asks Knox to set Wi-Fi tethering to enable. The result is false if the caller is refused or
     * Knox throws.
     */
    @Override
    public synchronized boolean setWifiTethering(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setWifiTethering--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.setWifiTethering(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setWifiTethering : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setWifiTethering--->end");
        return success;
    }

    /**
     * Reads the Knox Wi-Fi tethering state; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isWifiTetheringEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isWifiTetheringEnabled--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isWifiTetheringEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isWifiTetheringEnabled : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isWifiTetheringEnabled--->end");
        return success;
    }

    /**
     * Asks Knox to set cellular data to enable. The result is false if the caller is refused or
     * Knox throws.
     */
    @Override
    public synchronized boolean setCellularData(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setCellularData--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.setCellularData(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setCellularData : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setCellularData--->end");
        return success;
    }

    /**
     * Reads whether Knox allows cellular data; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isCellularDataAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isCellularDataAllowed--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isCellularDataAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isCellularDataAllowed : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isCellularDataAllowed--->end");
        return success;
    }

    /**
     * Asks Knox to set the home key state. The result is false if the caller is refused or Knox
     * throws.
     */
    @Override
    public synchronized boolean setHomeKeyState(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setHomeKeyState--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.setHomeKeyState(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setHomeKeyState : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setHomeKeyState--->end");
        return success;
    }

    /**
     * Reads the Knox home key state; false also covers a refused caller or a SecurityException.
     */
    @Override
    public synchronized boolean isHomeKeyEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isHomeKeyEnabled--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isHomeKeyEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isHomeKeyEnabled : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isHomeKeyEnabled--->end");
        return success;
    }

    /**
     * Asks Knox to allow or block factory reset. The result is false if the caller is refused or
     * Knox throws.
     */
    @Override
    public synchronized boolean allowFactoryReset(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowFactoryReset--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        // Here the policy is fetched before the permission check, so mEDM must be non-null even
        // for callers that are refused.
        RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
        if(success) {
            try {
                success = restrictionPolicy.allowFactoryReset(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","allowFactoryReset : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowFactoryReset--->end");
        return success;
    }

    /**
     * Reads whether Knox allows factory reset; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isFactoryResetAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isFactoryResetAllowed--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isFactoryResetAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isFactoryResetAllowed : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isFactoryResetAllowed--->end");
        return success;
    }

    /**
     * Asks Knox to set Bluetooth tethering to enable. The result is false if the caller is refused
     * or Knox throws.
     */
    @Override
    public synchronized boolean setBluetoothTethering(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setBluetoothTethering--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.setBluetoothTethering(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setBluetoothTethering : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setBluetoothTethering--->end");
        return success;
    }

    /**
     * Reads the Knox Bluetooth tethering state; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isBluetoothTetheringEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isBluetoothTetheringEnabled--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isBluetoothTetheringEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isBluetoothTetheringEnabled : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isBluetoothTetheringEnabled--->end");
        return success;
    }

    /**
     * Asks Knox to set mock location to enable. The result is false if the caller is refused or
     * Knox throws.
     */
    @Override
    public synchronized boolean setMockLocation(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setMockLocation--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.setMockLocation(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setMockLocation : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setMockLocation--->end");
        return success;
    }

    /**
     * Reads the Knox mock location state; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isMockLocationEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isMockLocationEnabled--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isMockLocationEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isMockLocationEnabled : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isMockLocationEnabled--->end");
        return success;
    }

    /**
     * Asks Knox to allow or block power off. The result is false if the caller is refused or Knox
     * throws.
     */
    @Override
    public synchronized boolean allowPowerOff(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowPowerOff--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.allowPowerOff(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","allowPowerOff : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowPowerOff--->end");
        return success;
    }

    /**
     * Reads whether Knox allows power off; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isPowerOffAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isPowerOffAllowed--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isPowerOffAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isPowerOffAllowed : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isPowerOffAllowed--->end");
        return success;
    }

    /**
     * Asks Knox to allow or block wallpaper changes. The result is false if the caller is refused
     * or Knox throws.
     */
    @Override
    public synchronized boolean allowWallpaperChange(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowWallpaperChange--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.allowWallpaperChange(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","allowWallpaperChange : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowWallpaperChange--->end");
        return success;
    }

    /**
     * Reads whether Knox allows wallpaper changes; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isWallpaperChangeAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isWallpaperChangeAllowed--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isWallpaperChangeAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isWallpaperChangeAllowed : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isWallpaperChangeAllowed--->end");
        return success;
    }

    /**
     * Asks Knox to allow or block status bar expansion. The result is false if the caller is
     * refused or Knox throws.
     */
    @Override
    public synchronized boolean allowStatusBarExpansion(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowStatusBarExpansion--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.allowStatusBarExpansion(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","allowStatusBarExpansion : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowStatusBarExpansion--->end");
        return success;
    }

    /**
     * Reads whether Knox allows status bar expansion; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isStatusBarExpansionAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isStatusBarExpansionAllowed--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isStatusBarExpansionAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isStatusBarExpansionAllowed : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isStatusBarExpansionAllowed--->end");
        return success;
    }

    /**
     * Asks Knox to set background data to enable. The result is false if the caller is refused or
     * Knox throws.
     */
    @Override
    public synchronized boolean setBackgroundData(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setBackgroundData--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.setBackgroundData(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setBackgroundData : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setBackgroundData--->end");
        return success;
    }

    /**
     * Reads the Knox background data state; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isBackgroundDataEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isBackgroundDataEnabled--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isBackgroundDataEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isBackgroundDataEnabled : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isBackgroundDataEnabled--->end");
        return success;
    }

    /**
     * Passes enable to Knox for audio recording. Unlike the other setters, the begin log line does
     * not include the argument.
     */
    @Override
    public synchronized boolean allowAudioRecord(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowAudioRecord--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.allowAudioRecord(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowAudioRecord: "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowAudioRecord--->end");
        return success;
    }

    /*
     * Exposes Knox device policies through the com.samsung.android.knox package. Every public method
     * has the same shape: the result starts as false, the policy is called only when
     * ensureCallerPermission() passes, and a SecurityException from the policy call is turned back
     * into false. A denied caller, a refused policy call and a disallowed feature therefore all return
     * the same false.
     */
    /**
     * Reports whether audio recording is allowed. A false result can also mean the caller failed
     * the permission check or the query threw a SecurityException, so it does not prove a
     * restriction is in place.
     */
    @Override
    public synchronized boolean isAudioRecordAllowed() {
        final String methodName = "isAudioRecordAllowed--->";
        // Stays false unless the policy call returns normally, which makes false the answer for
        // every failure path.
        boolean result = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        // When this check fails the policy is never touched and the initial false is returned.
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            // Only SecurityException is mapped to false. Any other runtime exception from the
            // policy reaches the caller.
            try {
                result = policy.isAudioRecordAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isAudioRecordAllowed: "+result);
            } catch (SecurityException e) {
                result = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return result;
    }


    /**
     * Applies the video recording restriction. Returns true only when the caller passes the
     * permission check and the policy itself reports success.
     */
    @Override
    public synchronized boolean allowVideoRecord(boolean allow) {
        final String methodName = "allowVideoRecord--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try {
                bResult = policy.allowVideoRecord(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowVideoRecord: "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult;
    }
    
    /**
     * Reads the video recording setting. As with the other getters, false covers denial and
     * SecurityException as well as a disallowed feature.
     */
    @Override
    public synchronized boolean isVideoRecordAllowed() {
        final String methodName = "isVideoRecordAllowed--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try {
                bResult = policy.isVideoRecordAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isVideoRecordAllowed : "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult;
    }

    /**
     * Passes allow unchanged to the mobile data limit policy and returns that policy's own result,
     * or false on denial.
     */
    @Override
    public synchronized boolean allowUserMobileDataLimit(boolean allow) {        
        final String methodName = "allowUserMobileDataLimit--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try {
                bResult = policy.allowUserMobileDataLimit(allow); 
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowUserMobileDataLimit : "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult;
    }
    
    @Override
    public synchronized boolean isUserMobileDataLimitAllowed() {
        final String methodName = "isUserMobileDataLimitAllowed--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try {
                bResult = policy.isUserMobileDataLimitAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isUserMobileDataLimitAllowed: "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult;        
    }

    /**
     * The allow flag is forwarded as given. The return value is the policy's answer, not a
     * readback of the new state.
     */
    @Override
    public synchronized boolean allowKillingActivitiesOnLeave(boolean allow) {
        final String methodName = "allowKillingActivitiesOnLeave--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try { 
                bResult = policy.allowKillingActivitiesOnLeave(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowKillingActivitiesOnLeave: "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult;        
    }

    /**
     * A false result here does not distinguish a disallowed setting from a failed permission
     * check.
     */
    @Override
    public synchronized boolean isKillingActivitiesOnLeaveAllowed() {
        final String methodName = "isKillingActivitiesOnLeaveAllowed--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try { 
                bResult = policy.isKillingActivitiesOnLeaveAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isKillingActivitiesOnLeaveAllowed: "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult;       
    }
   
    @Override
    public synchronized boolean allowBackgroundProcessLimit(boolean allow) {
        final String methodName = "allowBackgroundProcessLimit--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try { 
                bResult = policy.allowBackgroundProcessLimit(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowBackgroundProcessLimit: "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult;     
    }
    
    @Override
    public synchronized boolean isBackgroundProcessLimitAllowed() {
        final String methodName = "isBackgroundProcessLimitAllowed--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try { 
                bResult = policy.isBackgroundProcessLimitAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isBackgroundProcessLimitAllowed: "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult;   
    }
   
    /**
     * S Beam and Android Beam are separate policy entries, and each has its own setter and getter
     * below.
     */
    @Override
    public synchronized boolean allowSBeam(boolean allow) {
        final String methodName = "allowSBeam--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try { 
                bResult = policy.allowSBeam(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSBeam: "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult; 
    }
   
  
  @Override
  public synchronized boolean isSBeamAllowed() {
      String methodName = "isSBeamAllowed--->";
      boolean bResult = false;
      LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
      if (ensureCallerPermission()) {
          RestrictionPolicy policy = mEDM.getRestrictionPolicy();
          try {
              bResult = policy.isSBeamAllowed();
              LogUtil.debug("SAFEAgentServiceNewNamespace", "isSBeamAllowed : "+bResult);
          } catch (SecurityException e) {          
              bResult = false;
              LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
          } 
      }
      LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
      return bResult;
  }    
   
   @Override
   public synchronized boolean allowAndroidBeam(boolean allow) {
       String methodName = "allowAndroidBeam--->";
       boolean bResult = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try {
               bResult = policy.allowAndroidBeam(allow);
               LogUtil.debug("SAFEAgentServiceNewNamespace", "allowAndroidBeam : "+bResult);
           } catch (SecurityException e) {
               bResult = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return bResult;
   }
   
   @Override
   public synchronized boolean isAndroidBeamAllowed() {
       String methodName = "isAndroidBeamAllowed--->";
       boolean bResult = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try {
               bResult = policy.isAndroidBeamAllowed();
               LogUtil.debug("SAFEAgentServiceNewNamespace", "isAndroidBeamAllowed : "+bResult);
           } catch (SecurityException e) {
               bResult = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return bResult;
   }
   
   /**
    * The debug line logs only the result, so the method name in the Begin and end lines is what
    * ties it to this call.
    */
   @Override
   public synchronized boolean allowSVoice(boolean allow) {
       String methodName = "allowSVoice--->";
       boolean bResult = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try { 
               bResult = policy.allowSVoice(allow);
               LogUtil.debug("SAFEAgentServiceNewNamespace", "result : "+bResult);
           } catch (SecurityException e) {
               bResult = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return bResult;     
   }
   
   @Override
   public synchronized boolean isSVoiceAllowed() {
       String methodName = "isSVoiceAllowed--->";
       boolean result = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try { 
               result = policy.isSVoiceAllowed();
               LogUtil.debug("SAFEAgentServiceNewNamespace", "result : "+result);
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return result;   
   }
   
   /**
    * Changes USB host storage access through the restriction policy. A false result means either
    * the policy refused the change or the call never reached it.
    */
   @Override
   public synchronized boolean allowUsbHostStorage(boolean allow) {
       String methodName = "allowUsbHostStorage--->";
       boolean result = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try { 
               result = policy.allowUsbHostStorage(allow);
               LogUtil.debug("SAFEAgentServiceNewNamespace", "result : "+result);
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return result;
   }
   
   @Override
   public synchronized boolean isUsbHostStorageAllowed() {
       String methodName = "isUsbHostStorageAllowed--->";
       boolean result = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try { 
               result = policy.isUsbHostStorageAllowed();
               LogUtil.debug("SAFEAgentServiceNewNamespace", "result : "+result);
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return result;
   }
   
   @Override
   public synchronized boolean allowClipboardShare(boolean allow) {
       String methodName = "allowClipboardShare--->";
       boolean result = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try { 
               result = policy.allowClipboardShare(allow);
               LogUtil.debug("SAFEAgentServiceNewNamespace", "result : "+result);
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return result;
   }
   
   @Override
   public synchronized boolean isClipboardShareAllowed() {
       String methodName = "isClipboardShareAllowed--->";
       boolean result = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try { 
               result = policy.isClipboardShareAllowed();
               LogUtil.debug("SAFEAgentServiceNewNamespace", "result : "+result);
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return result;
   }
   
   /**
    * Controls whether system apps may be stopped. The getter below reads the same policy entry and
    * follows the same false-on-failure rule.
    */
   @Override
   public synchronized boolean allowStopSystemApp(boolean allow) {
       String methodName = "allowStopSystemApp--->";
       boolean result = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try { 
               result = policy.allowStopSystemApp(allow);
               LogUtil.debug("SAFEAgentServiceNewNamespace", "allowStopSystemApp : "+result);
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return result;
   }
   
   @Override
   public synchronized boolean isStopSystemAppAllowed() {
       String methodName = "isStopSystemAppAllowed--->";
       boolean result = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try { 
               result = policy.isStopSystemAppAllowed();
               LogUtil.debug("SAFEAgentServiceNewNamespace", "isStopSystemAppAllowed : "+result);
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return result;
   }
   
   /**
    * Forwards option unchanged as the wipe flags, and no range check is applied here. The value is
    * logged before the permission check, so denied calls also leave their flags in the log. The
    * instance lock is held for the whole call, so no other synchronized method of this object runs
    * until the wipe call returns.
    */
   @Override
   public synchronized boolean wipeDevice (int option) {
       boolean result = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", "wipeDevice-"+"Begin flags: "+option);
       if(ensureCallerPermission()){
           // Wiping goes through the device security policy rather than the restriction policy
           // used by the other methods.
           DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
           try {                             
               // Whatever the policy returns is passed straight back. Only a failed permission
               // check or a SecurityException forces false.
               result = securityPolicy.wipeDevice(option);
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", "wipeDevice-"+"end");
       return result; 
   }
   
   /**
    * The debug line inside the try records only that the call was made, not its result.
    */
   @Override
   public synchronized boolean allowWifiDirect(boolean allow) {
       boolean result = false;
       String methodName = "allowWifiDirect-->";
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try {
               result = policy.allowWifiDirect(allow);
               LogUtil.debug("SAFEAgentServiceNewNamespace", "restrictionPolicy.allowWifiDirect");
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           }
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"End");
       return result;
   }  
   
   @Override
   public synchronized boolean isWifiDirectAllowed() {
       boolean result = false;
       String methodName = "isWifiDirectAllowed-->";
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try {
               result = policy.isWifiDirectAllowed();
               LogUtil.debug("SAFEAgentServiceNewNamespace", "restrictionPolicy.isWifiDirectAllowed");
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           }
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"End");
       return result;
   }   
   
   /**
    * Sets Bluetooth on or off through the customization SDK singleton, so this method does not use
    * mEDM.
    */
   @Override
   public synchronized boolean setBluetoothState(boolean state) {
       boolean result = false;
       String methodName = "setBluetoothState-->";
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");

	   if (ensureCallerPermission()) {
           // The manager lookups are inside the try, unlike the policy lookups in the other
           // methods. A SecurityException from getInstance() or getSettingsManager() therefore
           // also yields false.
           try {
        	   // Use the Knox customization SDK to set the Bluetooth state; 0 means success
        	   CustomDeviceManager cdm = CustomDeviceManager.getInstance();
        	   SettingsManager kcsm = cdm.getSettingsManager();

        	   // Every nonzero return code becomes false, so the specific error code is not
        	   // visible to the caller. For example, 0 gives true and any other value gives false.
        	   if (kcsm.setBluetoothState(state) == 0) {
	        	   result = true;
	           } else {
	        	   result = false;
	           }
        	   
        	   LogUtil.debug("SAFEAgentServiceNewNamespace", "restrictionPolicy.setBluetoothState");
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           }
       }

       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"End");
       return result;
   } 
   
   /**
    * This is the only method here that is not synchronized, so it can run at the same time as the
    * others on another thread. It still depends on mEDM after the permission check.
    */
   @Override
   public boolean setDateTimeChangeEnabled(boolean enabled) {
       boolean bRet = false;
       String methodName = "setDateTimeChangeEnabled-->";
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           DateTimePolicy dateTimePolicy = mEDM.getDateTimePolicy();
           try {
               // The policy's own result is returned. As elsewhere, denial and SecurityException
               // both give false.
               bRet = dateTimePolicy.setDateTimeChangeEnabled(enabled);
               LogUtil.debug("SAFEAgentServiceNewNamespace", "dateTimePolicy.setDateTimeChangeEnabled");
           } catch (SecurityException e) {
               bRet = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           }
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"End");
       return bRet;
   }

    /*
     * Wraps the Knox policies under com.samsung.android.knox. Each public method calls
     * ensureCallerPermission first and only touches mEDM when it returns true. Otherwise it returns
     * the same value it uses for a caught SecurityException, so callers cannot tell a refused check
     * from a failed policy call.
     */
	/**
	 * Unlike the other methods here this one is not synchronized, so it can run at the same time
	 * as them. False covers three cases: a refused check, a SecurityException, or the policy
	 * reporting that date and time changes are disabled.
	 */
	@Override
	public boolean isDateTimeChangeEnabled() {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isDateTimeChangeEnabled-->Begin");
		boolean success = ensureCallerPermission();
		if (success) {
			DateTimePolicy dateTimePolicy = mEDM.getDateTimePolicy();
			try {
				success = dateTimePolicy.isDateTimeChangeEnabled();
				LogUtil.debug("SAFEAgentServiceNewNamespace", "dateTimePolicy.setDateTimeChangeEnabled");
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isDateTimeChangeEnabled-->End isEnabled: " + success);
		return success;
	}
	/**
	 * There is no SecurityException handler here. A SecurityException thrown by setAdminRemovable
	 * reaches the caller instead of becoming false.
	 */
	@Override
	public synchronized boolean setAdminRemovable(boolean removable) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setAdminRemovable-->Begin removable: " + removable);
		boolean success = ensureCallerPermission();
		if (success) {
			success = mEDM.setAdminRemovable(removable);
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setAdminRemovable-->End");
		return success;
	}

	/**
	 * False covers both a refused check and an admin that is reported as not removable.
	 */
	@Override
	public synchronized boolean getAdminRemovable() {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getAdminRemovable-->Begin");
		boolean success = ensureCallerPermission();
		if (success) {
			try {
				success = mEDM.getAdminRemovable();
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getAdminRemovable-->End success: " + success);
		return success;
	}

	@Override
	public synchronized boolean setIncomingCallRestriction(String pattern) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setIncomingCallRestriction-->Begin");
		boolean success = ensureCallerPermission();
		if (success) {
			PhoneRestrictionPolicy phoneRestrictionPolicy = mEDM.getPhoneRestrictionPolicy();
			try {
				success = phoneRestrictionPolicy.setIncomingCallRestriction(pattern);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setIncomingCallRestriction-->End success: " + success);
		return success;
	}

	@Override
	public synchronized boolean removeIncomingCallRestriction() {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removeIncomingCallRestriction -->Begin");
		boolean success = ensureCallerPermission();
		if (success) {
			PhoneRestrictionPolicy phoneRestrictionPolicy = mEDM.getPhoneRestrictionPolicy();
			try {
				success = phoneRestrictionPolicy.removeIncomingCallRestriction();
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removeIncomingCallRestriction -->End success: " + success);
		return success;
	}

	/**
	 * Returns -1 if the permission check fails or the policy throws SecurityException. Any other
	 * value comes from PhoneRestrictionPolicy unchanged. The logged success flag records only the
	 * permission check, so the log can show true next to a result of -1.
	 */
	@Override
	public synchronized int enableSimPinLock(String pinCode) {
		int result = -1;
		boolean success = ensureCallerPermission();
		if (success) {
			PhoneRestrictionPolicy phoneRestrictionPolicy = mEDM.getPhoneRestrictionPolicy();
			try {
				result = phoneRestrictionPolicy.enableSimPinLock(pinCode);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "enableSimPinLock-->End success: " + success + " result: " + result);
		return result;
	}

	/**
	 * The result follows the same rules as enableSimPinLock: -1 for a refused check or a
	 * SecurityException, otherwise the policy's own value.
	 */
	@Override
	public synchronized int disableSimPinLock(String pinCode) {
		int result = -1;
		boolean success = ensureCallerPermission();
		if (success) {
			PhoneRestrictionPolicy phoneRestrictionPolicy = mEDM.getPhoneRestrictionPolicy();
			try {
				result = phoneRestrictionPolicy.disableSimPinLock(pinCode);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "disableSimPinLock-->End success: " + success + " result: " + result);
		return result;
	}

	/**
	 * The result follows the same rules as enableSimPinLock. The current PIN is passed first and
	 * the new PIN second.
	 */
	@Override
	public synchronized int changeSimPinCode(String currentPinCode, String pinCode) {
		int result = -1;
		boolean success = ensureCallerPermission();
		if (success) {
			PhoneRestrictionPolicy phoneRestrictionPolicy = mEDM.getPhoneRestrictionPolicy();
			try {
				result = phoneRestrictionPolicy.changeSimPinCode(currentPinCode, pinCode);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "changeSimPinCode-->End success: " + success + " result: " + result);
		return result;
	}

	/**
	 * A result of -1 means failure. A caller deriving free space or a percentage must reject
	 * negatives first. For example, -1 available over 64000 total gives a tiny negative ratio
	 * instead of an error.
	 */
	@Override
	public synchronized long getAvailableCapacityExternal() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getAvailableCapacityExternal--->Begin");
		final long exIDCErrorCode = -1L;

		long result = exIDCErrorCode;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getAvailableCapacityExternal();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getAvailableCapacityExternal : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getAvailableCapacityExternal--->end");

		return result;
	}

	/**
	 * The same -1 failure value as getAvailableCapacityExternal.
	 */
	@Override
	public synchronized long getAvailableCapacityInternal() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getAvailableCapacityInternal--->Begin");
		final long exIDCErrorCode = -1L;

		long result = exIDCErrorCode;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getAvailableCapacityInternal();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getAvailableCapacityInternal : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getAvailableCapacityInternal--->end");

		return result;
	}

	/**
	 * Returns null when the check is refused or the policy throws, so callers must null-check
	 * before using the string.
	 */
	@Override
	public synchronized String getDeviceOS() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getDeviceOS--->Begin");
		String result = null;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getDeviceOS();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getDeviceOS : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getDeviceOS--->end");

		return result;
	}

	/**
	 * Returns null on a refused check or a SecurityException, as getDeviceOS does.
	 */
	@Override
	public synchronized String getDeviceOSVersion() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getDeviceOSVersion--->Begin");
		String result = null;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getDeviceOSVersion();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getDeviceOSVersion : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getDeviceOSVersion--->end");

		return result;
	}

	/**
	 * A result of -1 marks failure and stays distinct from a real count of 0.
	 */
	@Override
	public synchronized int getDroppedCallsCount() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getDroppedCallsCount--->Begin");
		int result = -1;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getDroppedCallsCount();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getDroppedCallsCount : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getDroppedCallsCount--->end");

		return result;
	}

	/**
	 * A result of -1 marks failure and stays distinct from a real count of 0.
	 */
	@Override
	public synchronized int getMissedCallsCount() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getMissedCallsCount--->Begin");
		int result = -1;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getMissedCallsCount();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getMissedCallsCount : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getMissedCallsCount--->end");

		return result;
	}

	/**
	 * Returns null on a refused check or a SecurityException.
	 */
	@Override
	public synchronized String getSerialNumber() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getSerialNumber--->Begin");
		String result = null;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getSerialNumber();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getSerialNumber : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getSerialNumber--->end");

		return result;
	}

	/**
	 * A result of -1 marks failure and stays distinct from a real count of 0.
	 */
	@Override
	public synchronized int getSuccessCallsCount() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getSuccessCallsCount--->Begin");
		int result = -1;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getSuccessCallsCount();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getSuccessCallsCount : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getSuccessCallsCount--->end");

		return result;
	}

	/**
	 * This uses the same -1 failure value as the available-capacity getters. Dividing a real
	 * available size by a total of -1 flips the sign rather than failing.
	 */
	@Override
	public synchronized long getTotalCapacityExternal() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getTotalCapacityExternal--->Begin");
		long result = -1;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getTotalCapacityExternal();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getTotalCapacityExternal : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getTotalCapacityExternal--->end");

		return result;
	}

	/**
	 * The same -1 failure value as getTotalCapacityExternal.
	 */
	@Override
	public synchronized long getTotalCapacityInternal() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getTotalCapacityInternal--->Begin");
		long result = -1;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getTotalCapacityInternal();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getTotalCapacityInternal : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getTotalCapacityInternal--->end");

		return result;
	}

	/**
	 * False is also the failure value, so a refused check reads the same as "not locked".
	 */
	@Override
	public synchronized boolean isDeviceLocked() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","isDeviceLocked--->Begin");
		boolean result = false;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.isDeviceLocked();
				LogUtil.debug("SAFEAgentServiceNewNamespace","isDeviceLocked : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","isDeviceLocked--->end");

		return result;
	}

	/**
	 * False is also the failure value, so a refused check reads the same as "not secure".
	 */
	@Override
	public synchronized boolean isDeviceSecure() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","isDeviceSecure--->Begin");
		boolean result = false;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.isDeviceSecure();
				LogUtil.debug("SAFEAgentServiceNewNamespace","isDeviceSecure : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","isDeviceSecure--->end");

		return result;
	}

	/**
	 * False covers a refused check, a SecurityException, or a reset that the policy reports as
	 * failed.
	 */
	@Override
	public synchronized boolean resetCallsCount() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","resetCallsCount--->Begin");
		boolean result = false;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.resetCallsCount();
				LogUtil.debug("SAFEAgentServiceNewNamespace","resetCallsCount : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","resetCallsCount--->end");

		return result;
	}

	/**
	 * True means only that the permission check passed and activateLicense was called. This method
	 * never sees the activation outcome, and no exception handler wraps the call.
	 */
	@Override
	public synchronized boolean activeLiscense(String licenseKey) {
		LogUtil.debug("SAFEAgentServiceNewNamespace","activeLiscense--->Begin");

		boolean success = ensureCallerPermission();;
		if (success) {
			EnterpriseLicenseManager elm = EnterpriseLicenseManager.getInstance(mContext);
			LogUtil.debug("SAFEAgentServiceNewNamespace","ELM.activateLicense-begin");
			elm.activateLicense(licenseKey);
			LogUtil.debug("SAFEAgentServiceNewNamespace","ELM.activateLicense-end");
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","activeLiscense--->End");

		return success;
	}

	/**
	 * Returns the JSON array as text. Returns null when the check is refused or the license
	 * manager gives back no array. Exceptions from the license manager are not caught.
	 */
	@Override
	public synchronized String getApiCallDataByAdmin(String packageName) {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getApiCallDataByAdmin--->Begin packageName: " + packageName);
		String result = null;

		boolean success = ensureCallerPermission();;
		if (success) {
			EnterpriseLicenseManager elm = EnterpriseLicenseManager.getInstance(mContext);
			JSONArray array = elm.getApiCallDataByAdmin(packageName);
			if (array != null) {
				result = array.toString();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getApiCallDataByAdmin returns: " + result);
			} else {
				LogUtil.debug("SAFEAgentServiceNewNamespace","getApiCallDataByAdmin returns null");
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getApiCallDataByAdmin--->End");

		return result;
	}

	/**
	 * Checks whether roaming data connection is enabled.
	 * 
	 * @result true if roaming data is enabled.
	 */
	@Override
	public synchronized boolean isRoamingDataEnabled(){
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingDataEnabled-begin");

		// getRoamingPolicy sits inside the try here, so a SecurityException while fetching the
		// policy is caught as well. In the inventory and phone methods only the policy call itself
		// is inside the try. Any failure returns false, which reads the same as "disabled".
		boolean success = ensureCallerPermission();;
		if (success) {

			try {
				RoamingPolicy roamingPolicy = mEDM.getRoamingPolicy();
				success = roamingPolicy.isRoamingDataEnabled();
			} catch (SecurityException e) {
				LogUtil.debug("SAFEAgentServiceNewNamespace", e.getMessage());
				success = false;
			}				
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingDataEnabled-end");

		return success;
	}


	/**
	 * Checks whether Roaming PUSH is enabled.
	 * 
	 * @result true if roaming push is enabled.
	 */
	@Override
	public synchronized boolean isRoamingPushEnabled(){
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingPushEnabled-begin");

		// Handled as in isRoamingDataEnabled: false covers a refused check, a caught
		// SecurityException, or push being disabled.
		boolean success = ensureCallerPermission();;
		if (success) {
			try {
				RoamingPolicy roamingPolicy = mEDM.getRoamingPolicy();
				success = roamingPolicy.isRoamingPushEnabled();
			} catch (SecurityException e) {
				success = false;
				LogUtil.debug("SAFEAgentServiceNewNamespace", e.getMessage());
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingPushEnabled-end");

		return success;
	}

	/**
	 * Checks whether roaming sync is enabled.
	 * 
	 * @result true if roaming sync is enabled.
	 */
	@Override
	public synchronized boolean isRoamingSyncEnabled(){
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingSyncEnabled-begin");

		// Handled as in isRoamingDataEnabled: false covers a refused check, a caught
		// SecurityException, or sync being disabled.
		boolean success = ensureCallerPermission();;
		if (success) {
			try {
				RoamingPolicy roamingPolicy = mEDM.getRoamingPolicy();
				success = roamingPolicy.isRoamingSyncEnabled();
			} catch (SecurityException e) {
				success = false;
				LogUtil.debug("SAFEAgentServiceNewNamespace", e.getMessage());
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingSyncEnabled-end");

		return success;
	}

	/**
	 * Checks whether voice calls while roaming are enabled.
	 * 
	 * @result true if roaming voice calls are enabled.
	 */
	@Override
	public synchronized boolean isRoamingVoiceCallsEnabled(){
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingVoiceCallsEnabled-begin");

		// Handled as in isRoamingDataEnabled: false covers a refused check, a caught
		// SecurityException, or voice calls being disabled.
		boolean success = ensureCallerPermission();;
		if (success) {
			try {
				RoamingPolicy roamingPolicy = mEDM.getRoamingPolicy();
				success = roamingPolicy.isRoamingVoiceCallsEnabled();
			} catch (SecurityException e) {
				success = false;
				LogUtil.debug("SAFEAgentServiceNewNamespace", e.getMessage());
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingVoiceCallsEnabled-end");

		return success;
	}


	/**
	 * Toggle enable or disable roaming data connection.
	 * 
	 * @result true if this operation succeeds.
	 */
	@Override
	public synchronized boolean setRoamingData(boolean enable){
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setRoamingData-begin enable: "+enable);

		// Nothing is read back from setRoamingData. True means only that the check passed and no
		// SecurityException was thrown. Other exception types are not caught.
		boolean success = ensureCallerPermission();;
		if (success) {

			try {
				RoamingPolicy roamingPolicy = mEDM.getRoamingPolicy();
				roamingPolicy.setRoamingData(enable); 
			} catch (SecurityException e) {
				success = false;
				LogUtil.debug("SAFEAgentServiceNewNamespace", e.getMessage());
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "setRoamingData-end");

		return success;
	}


	/**
	 * Toggle enable or disable Roaming PUSH.
	 * 
	 * @result true if this operation succeeds.
	 */
	@Override
	public synchronized boolean setRoamingPush(boolean enable){
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setRoamingPush-begin enable: "+enable);

		// Same as setRoamingData: true means only that the check passed and no SecurityException
		// was thrown.
		boolean success = ensureCallerPermission();;
		if (success) {

			try {
				RoamingPolicy roamingPolicy = mEDM.getRoamingPolicy();
				roamingPolicy.setRoamingPush(enable);
			} catch (SecurityException e) {
				success = false;
				LogUtil.debug("SAFEAgentServiceNewNamespace", e.getMessage());
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "setRoamingPush-end");

		return success;
	}

    /*
     * Exposes Knox policy calls from the com.samsung.android.knox packages. Every public method starts
     * with ensureCallerPermission. If that check fails, the method returns false, or an empty list,
     * without touching Knox. Otherwise it calls the matching Knox policy and turns a SecurityException
     * into a false result. Only SecurityException is caught, so any other runtime exception from Knox
     * reaches the caller. All methods are synchronized on this instance, so one service object never
     * runs two policy calls at once.
     */
    @Override
    public synchronized boolean setRoamingSync(boolean enable) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "setRoamingSync-begin enable: " + enable);
        boolean ret = ensureCallerPermission();
        if (ret) {
            try {
                RoamingPolicy roaming = mEDM.getRoamingPolicy();
                roaming.setRoamingSync(enable);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.debug(tag, e.getMessage());
            }
        }
        LogUtil.debug(tag, "setRoamingSync-end");
        return ret;
    }

    @Override
    public synchronized boolean setRoamingVoiceCalls(boolean enable) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "setRoamingVoiceCalls-begin enable: " + enable);
        boolean ret = ensureCallerPermission();
        if (ret) {
            try {
                RoamingPolicy roaming = mEDM.getRoamingPolicy();
                roaming.setRoamingVoiceCalls(enable);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.debug(tag, e.getMessage());
            }
        }
        LogUtil.debug(tag, "setRoamingVoiceCalls-end");
        return ret;
    }

    @Override
    public synchronized boolean enableRebootBanner(boolean isEnrolled) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "enableRebootBanner-->Begin, isEnrolled=" + isEnrolled);
        boolean ret = ensureCallerPermission();
        if (ret) {
            BootBanner banner = mEDM.getBootBanner();
            try {
                ret = banner.enableRebootBanner(isEnrolled);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }

        LogUtil.debug(tag, "enableRebootBanner-->End");
        return ret;
    }

    @Override
    public synchronized boolean isRebootBannerEnabled() {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "isRebootBannerEnabled-->Begin");
        // The result of the permission check is stored here first, and the banner state then
        // overwrites it.
        boolean bannerEnabled = ensureCallerPermission();
        if (bannerEnabled) {
            BootBanner banner = mEDM.getBootBanner();
            try {
                bannerEnabled = banner.isRebootBannerEnabled();
                LogUtil.debug(tag, "banner.isRebootBannerEnabled");
            } catch (SecurityException e) {
                bannerEnabled = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }

        LogUtil.debug(tag, "isRebootBannerEnabled-->End");
        return bannerEnabled;
    }

    @Override
    public synchronized boolean powerOffDevice() {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "powerOffDevice-->Begin");
        boolean ret = ensureCallerPermission();
        if (ret) {
            // This goes through the CustomDeviceManager singleton, not mEDM, so it does not depend
            // on mEDM being set.
            CustomDeviceManager cdm = CustomDeviceManager.getInstance();
            SystemManager kcsm = cdm.getSystemManager();
            try {
                kcsm.powerOff();
                LogUtil.debug(tag, "SystemManager.powerOffDevice");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "powerOffDevice-->End");
        return ret;
    }

    @Override
    public synchronized boolean removeAccountsByType(String type) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "removeAccountsByType-->Begin, type=" + type);
        boolean ret = ensureCallerPermission();
        if (ret) {
            DeviceAccountPolicy deviceAccPolicy = mEDM.getDeviceAccountPolicy();
            try {
                ret = deviceAccPolicy.removeAccountsByType(type);
                LogUtil.debug(tag, "deviceAccPolicy .removeAccountsByType");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "removeAccountsByType-->End");
        return ret;
    }

    @Override
    public synchronized boolean resetCredentialStorage() {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "resetCredentialStorage-->Begin");
        boolean ret = ensureCallerPermission();
        if (ret) {
            CertificateProvisioning certProvisioning = mEDM.getCertificateProvisioning();
            try {
                certProvisioning.resetCredentialStorage();
                LogUtil.debug(tag, "certProvisioning.resetCredentialStorage");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "resetCredentialStorage-->End");
        return ret;
    }

    @Override
    public synchronized boolean unlockCredentialStorage(String password) {
        String tag = "SAFEAgentServiceNewNamespace";
        // The password is passed to Knox but never written to the log. Keep it out of these log
        // lines.
        LogUtil.debug(tag, "unlockCredentialStorage-->Begin");
        boolean ret = ensureCallerPermission();
        if (ret) {
            CertificateProvisioning certProvisioning = mEDM.getCertificateProvisioning();
            try {
                certProvisioning.unlockCredentialStorage(password);
                LogUtil.debug(tag, "certProvisioning.unlockCredentialStorage");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "unlockCredentialStorage-->End");
        return ret;
    }

    /**
     * L2TP VPN Settings
     *
     * @param profileName VPN profile name.
     * @param enabled     Use secret flag.
     * @param secret      L2TP secret key
     * @return true on success; false otherwise.
     */
    @Override
    public synchronized boolean setL2TPSecret(String profileName, boolean enabled, String secret) {
        String tag = "SAFEAgentServiceNewNamespace";
        // The secret is not logged here or further down. Only the begin and end markers are
        // written.
        LogUtil.debug(tag, "setL2TPSecret-->Begin");
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                // Knox's own boolean is returned, so false can mean Knox refused the setting as
                // well as a permission failure.
                ret = vpnPolicy.setL2TPSecret(profileName, enabled, secret);
                LogUtil.debug(tag, "vpnPolicy.setL2TPSecret");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "setL2TPSecret-->End");
        return ret;
    }

    @Override
    public synchronized boolean setIPSecPreSharedKey(String profileName, String psk) {
        String tag = "SAFEAgentServiceNewNamespace";
        // The pre-shared key is not logged. Unlike the other VPN setters, this Begin line also
        // leaves out the profile name.
        LogUtil.debug(tag, "setIPSecPreSharedKey-->Begin");
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                ret = vpnPolicy.setIPSecPreSharedKey(profileName, psk);
                LogUtil.debug(tag, "vpnPolicy.setIPSecPreSharedKey");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "setIPSecPreSharedKey-->End");
        return ret;
    }

    @Override
    public synchronized boolean isAdminProfile(String profileName) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "isAdminProfile-->Begin" + " profileName=" + profileName);
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                ret = vpnPolicy.isAdminProfile(profileName);
                LogUtil.debug(tag, "vpnPolicy.isAdminProfile");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "isAdminProfile-->End");
        return ret;
    }

    @Override
    public synchronized boolean setDnsServers(String profileName, List<String> dnsServers) {
        String tag = "SAFEAgentServiceNewNamespace";
        // The lists are logged through their toString, so a null list shows as "null". They are
        // then passed to Knox unchanged.
        LogUtil.debug(tag, "setDnsServers-->Begin" + " profileName=" + profileName + " dnsServers=" +dnsServers);
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                // No check is made here for an empty or null list. How Knox treats such a list
                // decides the outcome.
                ret = vpnPolicy.setDnsServers(profileName, dnsServers);
                LogUtil.debug(tag, "vpnPolicy.setDnsServers");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "setDnsServers-->End");
        return ret;
    }

    @Override
    public synchronized boolean setDnsDomains(String profileName, List<String> searchDomains) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "setDnsServers-->Begin" + " profileName=" + profileName + " searchDomains=" + searchDomains);
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                ret = vpnPolicy.setDnsDomains(profileName, searchDomains);
                LogUtil.debug(tag, "vpnPolicy.setDnsDomains");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "setDnsDomains-->End");
        return ret;
    }

    @Override
    public synchronized boolean setForwardRoutes(String profileName, List<String> routes) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "setForwardRoutes-->Begin" + " profileName=" + profileName + " routes=" +routes);
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                ret = vpnPolicy.setForwardRoutes(profileName, routes);
                LogUtil.debug(tag, "vpnPolicy.setForwardRoutes");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "setForwardRoutes-->End");
        return ret;
    }

    @Override
    public synchronized boolean setIpSecIdentifier(String profileName, String ipSecIdentifier) {
        String tag = "SAFEAgentServiceNewNamespace";
        // The identifier is written to the debug log in plain form, unlike the L2TP secret and the
        // pre-shared key.
        LogUtil.debug(tag, "setIpSecIdentifier-->Begin" + " profileName=" + profileName + " ipSecIdentifier=" +ipSecIdentifier);
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                ret = vpnPolicy.setIpSecIdentifier(profileName, ipSecIdentifier);
                LogUtil.debug(tag, "vpnPolicy.setIpSecIdentifier");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "setIpSecIdentifier-->End");
        return ret;
    }

    @Override
    public synchronized boolean allowOnlySecureConnections(boolean enable) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "allowOnlySecureConnections-->Begin" + " enable=" + enable);
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                ret = vpnPolicy.allowOnlySecureConnections(enable);
                LogUtil.debug(tag, "vpnPolicy.allowOnlySecureConnections");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "allowOnlySecureConnections-->End");
        return ret;
    }

    @Override
    public synchronized boolean isOnlySecureConnectionsAllowed() {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "isOnlySecureConnectionsAllowed-->Begin");
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                ret = vpnPolicy.isOnlySecureConnectionsAllowed();
                LogUtil.debug(tag, "vpnPolicy.isOnlySecureConnectionsAllowed");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "isOnlySecureConnectionsAllowed-->End");
        return ret;
    }

    // Application Management
    @Override
    public synchronized boolean addAppPackageNameToBlackList(String packageName) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "addAppPackageNameToBlackList-->Begin " + " packageName=" + packageName);
        boolean ret = ensureCallerPermission();
        if (ret) {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                // The package name is passed through without checks, so null or empty input is
                // left to Knox.
                ret = appPolicy.addAppPackageNameToBlackList(packageName);
                LogUtil.debug(tag, "appPolicy.addAppPackageNameToBlackList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "addAppPackageNameToBlackList-->End");
        return ret;
    }

    @Override
    public synchronized boolean addAppPackageNameToWhiteList(String packageName) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "addAppPackageNameToWhiteList-->Begin " + " packageName=" + packageName);
        boolean ret = ensureCallerPermission();
        if (ret) {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addAppPackageNameToWhiteList(packageName);
                LogUtil.debug(tag, "appPolicy.addAppPackageNameToWhiteList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "addAppPackageNameToWhiteList-->End");
        return ret;
    }

    @Override
    public synchronized boolean addAppPermissionToBlackList(String appPermission) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "addAppPermissionToBlackList-->Begin " + " appPermission=" + appPermission);
        boolean ret = ensureCallerPermission();
        if (ret) {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addAppPermissionToBlackList(appPermission);
                LogUtil.debug(tag, "appPolicy.addAppPermissionToBlackList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "addAppPermissionToBlackList-->End");
        return ret;
    }

    @Override
    public synchronized boolean addAppSignatureToBlackList(String appSignature) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "addAppSignatureToBlackList-->Begin " + " appSignature=" + appSignature);
        boolean ret = ensureCallerPermission();
        if (ret) {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addAppSignatureToBlackList(appSignature);
                LogUtil.debug(tag, "appPolicy.addAppSignatureToBlackList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "addAppSignatureToBlackList-->End");
        return ret;
    }

    @Override
    public synchronized boolean addAppSignatureToWhiteList(String appSignature) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "addAppSignatureToWhiteList-->Begin " + " appSignature=" + appSignature);
        boolean ret = ensureCallerPermission();
        if (ret) {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addAppSignatureToWhiteList(appSignature);
                LogUtil.debug(tag, "appPolicy.addAppSignatureToWhiteList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "addAppSignatureToWhiteList-->End");
        return ret;
    }

    @Override
    public synchronized boolean addHomeShortcut(String pkgName, String homePkgName) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "addHomeShortcut-->Begin " + " pkgName=" + pkgName +
                " homePkgName=" + homePkgName);
        boolean ret = ensureCallerPermission();
        if (ret) {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addHomeShortcut(pkgName, homePkgName);
                LogUtil.info(tag, "AddHomeShortcut for app " + pkgName + " result: " + ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "addHomeShortcut-->End");
        return ret;
    }

    @Override
    public synchronized List<String> getHomeShortcuts(String launcherPkgName, boolean includeHotSeat) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "getHomeShortcuts-->Begin " + " launcherPkgName=" + launcherPkgName +
                ", includeHotSeat: " + includeHotSeat);
        boolean ret = ensureCallerPermission();
        // Created before the permission check so every exit path returns a list rather than null.
        List<String> homeScreenShortcutList = new ArrayList<>();
        if (ret) {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                List<ComponentName> shortcutList = appPolicy.getHomeShortcuts(launcherPkgName, includeHotSeat);
                // A null list or a null entry from Knox is skipped instead of failing the whole
                // lookup.
                if (shortcutList != null) {
                    for (ComponentName cn : shortcutList) {
                        if (cn != null) {
                            // Only the package name of each shortcut is kept, so class names are
                            // lost. Two shortcuts from one package give two equal entries, and
                            // nothing removes duplicates.
                            homeScreenShortcutList.add(cn.getPackageName());
                        }
                    }
                }
                LogUtil.info(tag, "getHomeShortcuts for launcherPkgName " + launcherPkgName);
            } catch (SecurityException e) {
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "getHomeShortcuts-->End");
        return homeScreenShortcutList;
    }

    @Override
    public synchronized boolean deleteHomeShortcut(String pkgName, String homePkgName) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "deleteHomeShortcut-->Begin " + " pkgName=" + pkgName
                + "  homePkgName=" + homePkgName);
        boolean ret = ensureCallerPermission();
        if (ret) {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.deleteHomeShortcut(pkgName, homePkgName);
                LogUtil.debug(tag, "appPolicy.deleteHomeShortcut");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "deleteHomeShortcut-->End");
        return ret;
    }

    // Wraps Knox application policy calls (force-stop, notification, widget and battery optimization
    // lists, app usage and size queries) with permission checks, logging and error handling.
    @Override
    public synchronized boolean addPackagesToForceStopBlackList(List<String> packageList) {
        // String concatenation calls toString on the list, so a null list logs as "null". The list
        // is then passed to the policy unchanged.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToForceStopBlackList-->Begin"+"  packageList="+packageList);
        // If the caller check fails, the policy is never touched and false is returned directly.
        // Only SecurityException is caught below, so any other runtime exception from the Knox
        // call propagates to the caller.
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addPackagesToForceStopBlackList(packageList);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addPackagesToForceStopBlackList");
            } catch (SecurityException e) {
                // At this point ret still holds true from the permission check, so it must be
                // reset here. Otherwise a call that threw would be reported as success. Every
                // boolean method below repeats this reset for the same reason.
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToForceStopBlackList-->End");
        return ret;
    }
    @Override
    public synchronized boolean addPackagesToForceStopWhiteList(List<String> packageList) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToForceStopWhiteList-->Begin"+"  packageList="+packageList);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addPackagesToForceStopWhiteList(packageList);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addPackagesToForceStopWhiteList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToForceStopWhiteList-->End");
        return ret;
    }
    @Override
    public synchronized boolean addPackagesToNotificationBlackList(List<String> packageList) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToNotificationBlackList-->Begin"+"  packageList="+packageList);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addPackagesToNotificationBlackList(packageList);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addPackagesToNotificationBlackList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToNotificationBlackList-->End");
        return ret;
    }
    @Override
    public synchronized boolean addPackagesToNotificationWhiteList(List<String> packageList) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToNotificationWhiteList-->Begin"+"  packageList="+packageList);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addPackagesToNotificationWhiteList(packageList);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addPackagesToNotificationWhiteList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToNotificationWhiteList-->End");
        return ret;
    }
    @Override
    public synchronized boolean addPackagesToWidgetBlackList(List<String> packageList) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToWidgetBlackList-->Begin"+"  packageList="+packageList);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addPackagesToWidgetBlackList(packageList);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addPackagesToWidgetBlackList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToWidgetBlackList-->End");
        return ret;
    }
    @Override
    public synchronized boolean addPackagesToWidgetWhiteList(List<String> packageList) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToWidgetWhiteList-->Begin"+"  packageList="+packageList);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addPackagesToWidgetWhiteList(packageList);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addPackagesToWidgetWhiteList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToWidgetWhiteList-->End");
        return ret;
    }
    /**
     * Unlike the list methods around it, this method is not synchronized, so it can run while
     * another thread holds the instance lock in one of the synchronized methods. The Knox call
     * here returns an int result code rather than a boolean, and isApplicationPolicySuccess maps
     * that code to the returned value.
     */
    @Override
    public boolean addAppPackageToBatteryOptimizationWhiteList(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addAppPackageToBatteryOptimizationWhiteList-->Begin"+"  packageName="+packageName);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                // The identity is built from the package name alone, with null as its second
                // argument.
                AppIdentity appIdentity = new AppIdentity(packageName,null);
                ret = isApplicationPolicySuccess(appPolicy.addPackageToBatteryOptimizationWhiteList(appIdentity));
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addAppPackageToBatteryOptimizationWhiteList: "+ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addAppPackageToBatteryOptimizationWhiteList-->End");
        return ret;
    }
    /**
     * Also not synchronized, like the add counterpart above. The int result code is mapped the
     * same way, so any nonzero code comes back as false and the caller never sees the code itself.
     */
    @Override
    public boolean removeAppPackageFromBatteryOptimizationWhiteList(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPackageNameFromBatteryOptimizationWhiteList-->Begin"+"  packageName="+packageName);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                AppIdentity appIdentity = new AppIdentity(packageName,null);
                ret = isApplicationPolicySuccess(appPolicy.removePackageFromBatteryOptimizationWhiteList(appIdentity));
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removeAppPackageNameFromBatteryOptimizationWhiteList-result: "+ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPackageNameFromBatteryOptimizationWhiteList-->End");
        return ret;
    }
    /**
     * Maps an ApplicationPolicy result code to a boolean. Only 0 counts as success. Every other
     * value, negative or positive, is logged as a warning and yields false, so the detail of which
     * failure happened is dropped here.
     */
    private boolean isApplicationPolicySuccess(int error)
    {
        boolean isSuccess = false;
        switch (error)
        {
            case 0: // SUCCESS
                isSuccess = true;
                break;
            default:
                LogUtil.warning("SAFEAgentServiceNewNamespace", "isApplicationPolicySuccess: "+error);
                isSuccess = false;
                break;
        }
        return isSuccess;
    }
    /**
     * Returns null in three cases: the caller check fails, the policy returns null, or
     * SecurityException is thrown. An empty array from the policy is still converted and returned,
     * so null and empty mean different things to the caller.
     */
    @Override
    public synchronized AppInfoLastUsageSAFE[] getAllAppLastUsage() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllAppLastUsage-->Begin");
        boolean ret = ensureCallerPermission();
        AppInfoLastUsageSAFE[] appInfoSAFE = null;
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                AppInfoLastUsage[] appInfo = appPolicy.getAllAppLastUsage();
                // Conversion to the AIDL-side type happens only for a non-null result. A null from
                // the policy is passed on as null rather than turned into an empty array.
                if (appInfo != null) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAllAppLastUsage success, appInfo.length()="+appInfo.length);
                    appInfoSAFE = ObjectConverterUtility.convertFrom(appInfo);
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAllAppLastUsage failed");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllAppLastUsage-->End");
        return appInfoSAFE;
    }
    /**
     * Returns the policy's array as is, without conversion. The result is null when the caller
     * check fails, when the policy gives null, or when SecurityException is thrown. Because
     * blackList is assigned inside the try, a throw leaves it null.
     */
    @Override
    public synchronized String[] getAppPermissionsBlackList() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAppPermissionsBlackList-->Begin");
        boolean ret = ensureCallerPermission();
        String[] blackList = null;
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                blackList = appPolicy.getAppPermissionsBlackList();
                if(blackList!=null)
                {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAppPermissionsBlackList success, blackList.length="+blackList.length);
                }
                else
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAppPermissionsBlackList failed");
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAppPermissionsAllBlackLists-->End");
        return blackList;
    }
    /**
     * Returns -1 when the caller check fails or the call throws SecurityException. Because ret is
     * assigned only after the call returns, a throw leaves -1 in place. Callers cannot tell these
     * failures apart from a -1 returned by the policy call itself.
     */
    @Override
    public synchronized long getApplicationCacheSize(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationCacheSize-->Begin");
        long ret = -1;
        boolean hasPermission = ensureCallerPermission();
        if (hasPermission)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                // packageName goes straight to the policy with no null or empty check in this
                // method.
                ret = appPolicy.getApplicationCacheSize(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getApplicationCacheSize size="+ret);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationCacheSize-->End");
        return ret;
    }
    /**
     * Uses the same -1 convention as getApplicationCacheSize: -1 for a failed caller check or a
     * SecurityException, indistinguishable from a -1 result.
     */
    @Override
    public synchronized long getApplicationCodeSize(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationCodeSize-->Begin, packageName="+packageName);
        long ret = -1;
        boolean hasPermission = ensureCallerPermission();
        if (hasPermission)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.getApplicationCodeSize(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getApplicationCodeSize size="+ret);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationCodeSize-->End");
        return ret;
    }
    /**
     * Uses the same -1 convention. A failed caller check, a SecurityException and a genuine -1
     * from the policy all look alike to the caller.
     */
    @Override
    public synchronized long getApplicationCpuUsage(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationCpuUsage-->Begin, packageName="+packageName);
        long cpuUseage = -1;
        boolean hasPermission = ensureCallerPermission();
        if (hasPermission)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                cpuUseage = appPolicy.getApplicationCpuUsage(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getApplicationCpuUsage cpuUseage="+cpuUseage);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationCpuUsage-->End");
        return cpuUseage;
    }
    /**
     * Uses the same -1 convention as the other size getters.
     */
    @Override
    public synchronized long getApplicationDataSize(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationDataSize-->Begin, packageName="+packageName);
        long dataSize = -1;
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                dataSize = appPolicy.getApplicationDataSize(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getApplicationDataSize dataSize="+dataSize);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationDataSize-->End");
        return dataSize;
    }
    /**
     * Uses the same -1 convention as the other size getters. size keeps -1 unless the policy call
     * returns normally.
     */
    @Override
    public synchronized long getApplicationTotalSize(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationTotalSize-->Begin, packageName="+packageName);
        long size = -1;
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                size = appPolicy.getApplicationTotalSize(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getApplicationTotalSize success="+ret);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationTotalSize-->End");
        return size;
    }
    /**
     * Follows the same null contract as getAllAppLastUsage. Any non-null policy result, including
     * an empty one, is converted.
     */
    @Override
    public synchronized AppInfoLastUsageSAFE[] getAvgNoAppUsagePerMonth() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAvgNoAppUsagePerMonth-->Begin");
        boolean ret = ensureCallerPermission();
        AppInfoLastUsageSAFE[] appInfoSAFE = null;
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                AppInfoLastUsage[] appInfo = appPolicy.getAvgNoAppUsagePerMonth();
                if (appInfo != null)
                {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAvgNoAppUsagePerMonth success");
                    appInfoSAFE = ObjectConverterUtility.convertFrom(appInfo);
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAvgNoAppUsagePerMonth failed");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAvgNoAppUsagePerMonth-->End");
        return appInfoSAFE;
    }
    /**
     * Removes a single name rather than a list. The result comes directly from the boolean Knox
     * call, or is false after a failed check or a SecurityException.
     */
    @Override
    public synchronized boolean removeAppPackageNameFromBlackList(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPackageNameFromBlackList-->Begin");
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.removeAppPackageNameFromBlackList(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removeAppPackageNameFromBlackList success="+ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPackageNameFromBlackList-->End");
        return ret;
    }
    /**
     * Follows the same contract as removeAppPackageNameFromBlackList. false covers a denied
     * caller, a policy refusal and a SecurityException alike.
     */
    @Override
    public synchronized boolean removeAppPackageNameFromWhiteList(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPackageNameFromWhiteList-->Begin, packageName="+packageName);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.removeAppPackageNameFromWhiteList(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removeAppPackageNameFromWhiteList success="+ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPackageNameFromWhiteList-->End");
        return ret;
    }
    /**
     * The permission string is passed through unchanged. false is returned for a failed caller
     * check, a refusal from the policy, or a SecurityException.
     */
    @Override
    public synchronized boolean removeAppPermissionFromBlackList(String appPermission) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPermissionFromBlackList-->Begin, appPermission="+appPermission);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.removeAppPermissionFromBlackList(appPermission);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removeAppPermissionFromBlackList success="+ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPermissionFromBlackList-->End");
        return ret;
    }
    /**
     * The signature string is passed through unchanged, with the same false-on-any-failure
     * contract as the other removal methods.
     */
    @Override
    public synchronized boolean removeAppSignatureFromBlackList(String appSignature) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppSignatureFromBlackList-->Begin, appSignature="+appSignature);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.removeAppSignatureFromBlackList(appSignature);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removeAppSignatureFromBlackList success="+ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppSignatureFromBlackList-->End");
        return ret;
    }
    @Override
    public synchronized boolean removeAppSignatureFromWhiteList(String appSignature) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppSignatureFromWhiteList-->Begin, appSignature="+appSignature);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.removeAppSignatureFromWhiteList(appSignature);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removeAppSignatureFromWhiteList success="+ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppSignatureFromWhiteList-->End");
        return ret;
    }
    /**
     * Removal counterpart of addPackagesToForceStopBlackList. It follows the same sequence: caller
     * check, then the policy call, with false on a SecurityException.
     */
    @Override
    public synchronized boolean removePackagesFromForceStopBlackList(List<String> packageList) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromForceStopBlackList-->Begin, packageList="+packageList);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.removePackagesFromForceStopBlackList(packageList);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removePackagesFromForceStopBlackList success="+ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromForceStopBlackList-->End");
        return ret;
    }

    /*
     * Implements the agent service operations by delegating to the Knox application and Bluetooth
     * policies from com.samsung.android.knox. Every public method follows one pattern: check the
     * caller, fetch the policy, make one call, and turn a SecurityException into a false or null
     * result. All methods are synchronized on this instance, so a slow policy call holds up every
     * other operation here.
     */
	/**
	 * Returns true only when the caller check passes and the policy reports success. A refused
	 * caller and a policy failure both give false.
	 */
	@Override
	public synchronized boolean removePackagesFromForceStopWhiteList(List<String> packageList) {
		// The list is joined into the message by string concatenation, so a null list logs as
		// "null" instead of failing here.
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromForceStopWhiteList-->Begin, packageList=" + packageList);
		// When the caller check fails, no policy is fetched and the method goes straight to the
		// end log with false.
		boolean success = ensureCallerPermission();
		if (success) {
			// The policy object is fetched again on every call instead of being kept in a field.
			ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
			try {
				// Only SecurityException is caught. Any other runtime exception from the policy
				// leaves this method and reaches the caller, and the end log is skipped.
				success = appPolicy.removePackagesFromForceStopWhiteList(packageList);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removePackagesFromForceStopWhiteList success=" + success);
			} catch (SecurityException e) {
	    		// Reset so that a throw after a passed caller check still reports failure.
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromForceStopWhiteList-->End");
		return success;
	}

	@Override
	public synchronized boolean removePackagesFromNotificationBlackList(List<String> packageList) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromNotificationBlackList-->Begin, packageList=" + packageList);
		boolean success = ensureCallerPermission();
		if (success) {
			ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
			try {
				success = appPolicy.removePackagesFromNotificationBlackList(packageList);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removePackagesFromNotificationBlackList success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromNotificationBlackList-->End");
		return success;
	}

	@Override
	public synchronized boolean removePackagesFromNotificationWhiteList(List<String> packageList) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromNotificationWhiteList-->Begin, packageList=" + packageList);
		boolean success = ensureCallerPermission();
		if (success) {
			ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
			try {
				success = appPolicy.removePackagesFromNotificationWhiteList(packageList);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removePackagesFromNotificationWhiteList success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromNotificationWhiteList-->End");
		return success;
	}

	@Override
	public synchronized boolean removePackagesFromWidgetBlackList(List<String> packageList) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromWidgetBlackList-->Begin, packageList=" + packageList);
		boolean success = ensureCallerPermission();
		if (success) {
			ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
			try {
				success = appPolicy.removePackagesFromWidgetBlackList(packageList);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removePackagesFromWidgetBlackList success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromWidgetBlackList-->End");
		return success;
	}


	@Override
	public synchronized boolean removePackagesFromWidgetWhiteList(List<String> packageList) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromWidgetWhiteList-->Begin, packageList=" + packageList);
		boolean success = ensureCallerPermission();
		if (success) {
			ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
			try {
				success = appPolicy.removePackagesFromWidgetWhiteList(packageList);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removePackagesFromWidgetWhiteList success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromWidgetWhiteList-->End");
		return success;
	}

	/**
	 * The result reflects only the caller check and whether a SecurityException was thrown. The
	 * value from the policy call is not read, so this returns true whenever the caller check
	 * passes and nothing is thrown.
	 */
	@Override
	public synchronized boolean setApplicationInstallationMode(
			int installationMode) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationInstallationMode-->Begin, installationMode="+installationMode);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				appPolicy.setApplicationInstallationMode(installationMode);
				// success still holds the true from the caller check here, so this line always
				// logs true.
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setApplicationInstallationMode success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationInstallationMode-->End");
		return success;
	}
	
	@Override
	public synchronized boolean setApplicationNotificationMode(int mode) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationNotificationMode-->Begin, mode=" + mode);
		boolean success = ensureCallerPermission();
		if (success) {
			ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
			try {
				success = appPolicy.setApplicationNotificationMode(mode);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setApplicationNotificationMode success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationNotificationMode-->End");
		return success;
	}

	/**
	 * Returns null when the caller check fails or the policy throws a SecurityException. Otherwise
	 * it returns whatever array the policy returns. A null result does not say which of the two
	 * failures happened.
	 */
	@Override
	public synchronized String[] setApplicationStateList(String[] pkgList,
			boolean state) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationStateList-->Begin");
		boolean success = ensureCallerPermission();
    	String[] stateList = null;
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				stateList = appPolicy.setApplicationStateList(pkgList, state);
				// success is the caller check result, which is always true on this path. The
				// returned array is not inspected.
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setApplicationStateList success=" + success);
			} catch (SecurityException e) {
				// Unlike the boolean methods, nothing is reset here. stateList stays null to
				// signal the failure.
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	} 
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationStateList-->End");
		return stateList;
	}

	/**
	 * As with setApplicationInstallationMode, the policy call's own result is ignored. Only the
	 * caller check and a SecurityException decide the return value.
	 */
	@Override
	public synchronized boolean setApplicationUninstallationDisabled(
			String packageName) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationUninstallationDisabled-->Begin packageName="+packageName);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				appPolicy.setApplicationUninstallationDisabled(packageName);
				// Always logs true, for the same reason as in setApplicationInstallationMode.
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setApplicationUninstallationDisabled success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationUninstallationDisabled-->End");
		return success;
	}

	/**
	 * Same rule as setApplicationUninstallationDisabled: success comes from the caller check and
	 * the absence of a SecurityException, not from the policy.
	 */
	@Override
	public synchronized boolean setApplicationUninstallationEnabled(String packageName) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationUninstallationEnabled-->Begin packageName="+packageName);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				appPolicy.setApplicationUninstallationEnabled(packageName);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setApplicationUninstallationEnabled success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationUninstallationEnabled-->End");
		return success;
	}

	@Override
	public synchronized boolean setApplicationUninstallationMode(
			int uninstallationMode) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationUninstallationMode-->Begin uninstallationMode="+uninstallationMode);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				success = appPolicy.setApplicationUninstallationMode(uninstallationMode);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setApplicationUninstallationMode success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationUninstallationMode-->End");
		return success;
	}

	@Override
	public synchronized boolean setDisableApplication(String packageName) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setDisableApplication-->Begin packageName="+packageName);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				success = appPolicy.setDisableApplication(packageName);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setDisableApplication success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "setDisableApplication-->End");
		return success;
	}

	@Override
	public synchronized boolean setEnableApplication(String packageName) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setEnableApplication-->Begin packageName="+packageName);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				success = appPolicy.setEnableApplication(packageName);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setEnableApplication success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "setEnableApplication-->End");
		return success;
	}

	/**
	 * packageName and className are passed through unchanged. Whether the pair names a launchable
	 * component is left to the policy.
	 */
	@Override
	public synchronized boolean startApp(String packageName, String className) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "startApp-->Begin packageName="+packageName + " className=" + className);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				success = appPolicy.startApp(packageName, className);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.startApp success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "startApp-->End");
		return success;
	}

	@Override
	public synchronized boolean stopApp(String packageName) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "stopApp-->Begin packageName="+packageName);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				success = appPolicy.stopApp(packageName);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.stopApp success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "stopApp-->End");
		return success;
	}

	/**
	 * keepDataAndCache is forwarded as given. This method does not delete anything itself.
	 */
	@Override
	public synchronized boolean uninstallApplication(String packageName,
			boolean keepDataAndCache) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "uninstallApplication-->Begin packageName="+packageName + "  keepDataAndCache="+keepDataAndCache);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				success = appPolicy.uninstallApplication(packageName, keepDataAndCache);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.uninstallApplication success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "uninstallApplication-->End");
		return success;
	}


	/**
	 * The path is handed to the policy as-is, with no check here that the file exists or is
	 * readable.
	 */
	@Override
	public synchronized boolean updateApplication(String apkFilePath) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "updateApplication-->Begin apkFilePath="+apkFilePath);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				success = appPolicy.updateApplication(apkFilePath);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.updateApplication success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "uninstallApplications-->End");
		return success;
	}

	/**
	 * Returns the policy's own result. A refused caller gives false without the policy being
	 * reached.
	 */
	@Override
	public synchronized boolean wipeApplicationData(String packageName) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "wipeApplicationData-->Begin packageName="+packageName);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				success = appPolicy.wipeApplicationData(packageName);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.wipeApplicationData success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "wipeApplicationData-->End");
		return success;
	}

	/**
	 * The Bluetooth methods log the outcome only in the end message and not after the policy call.
	 * False there covers a refused caller, a policy refusal and a SecurityException alike.
	 */
	@Override
	public synchronized boolean activateBluetoothDeviceRestriction(boolean enable) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "activateBluetoothDeviceRestriction-->Begin"+" enable: "+enable);
		boolean success = ensureCallerPermission();
		if (success) {
			// Same per-call fetch as the application methods, here of the Bluetooth policy.
			BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
    		try {
				success = bluetoothPolicy.activateBluetoothDeviceRestriction(enable);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "activateBluetoothDeviceRestriction-->end"+" success: "+success);
		return success;
	}
	@Override
	public synchronized boolean activateBluetoothUUIDRestriction(boolean enable) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "activateBluetoothUUIDRestriction-->Begin"+" enable: "+enable);
		boolean success = ensureCallerPermission();
		if (success) {
			BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
    		try {
				success = bluetoothPolicy.activateBluetoothUUIDRestriction(enable);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "activateBluetoothUUIDRestriction-->end"+" success: "+success);
		return success;
	}
	
	/**
	 * Only the outcome is logged, never the device list. A null or empty list goes to the policy
	 * unchanged.
	 */
	@Override
	public synchronized boolean addBluetoothDevicesToBlackList(List<String> devices) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothDevicesToBlackList-->Begin");
		boolean success = ensureCallerPermission();
		if (success) {
			BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
    		try {
				success = bluetoothPolicy.addBluetoothDevicesToBlackList(devices);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothDevicesToBlackList-->end"+" success: "+success);
		return success;
	}

	@Override
	public synchronized boolean addBluetoothDevicesToWhiteList(List<String> devices) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothDevicesToWhiteList-->Begin");
		boolean success = ensureCallerPermission();
		if (success) {
			BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
    		try {
				success = bluetoothPolicy.addBluetoothDevicesToWhiteList(devices);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothDevicesToWhiteList-->end"+" success: "+success);
		return success;	
	}

	/**
	 * The UUID strings are forwarded unvalidated. Their format is checked, if at all, by the
	 * policy.
	 */
	@Override
	public synchronized boolean addBluetoothUUIDsToBlackList(List<String> uuids) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothUUIDsToBlackList-->Begin");
		boolean success = ensureCallerPermission();
		if (success) {
			BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
    		try {
				success = bluetoothPolicy.addBluetoothUUIDsToBlackList(uuids);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothUUIDsToBlackList-->end"+" success: "+success);
		return success;		
	}

	@Override
	public synchronized boolean addBluetoothUUIDsToWhiteList(List<String> uuids) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothUUIDsToWhiteList-->Begin");
		boolean success = ensureCallerPermission();
		if (success) {
			BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
    		try {
				success = bluetoothPolicy.addBluetoothUUIDsToWhiteList(uuids);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothUUIDsToWhiteList-->end"+" success: "+success);
		return success;	
	}

	/**
	 * allow is forwarded directly. A true return means the policy accepted the setting, not that
	 * display is now on.
	 */
	@Override
	public synchronized boolean allowCallerIDDisplay(boolean allow) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "allowCallerIDDisplay-->Begin"+" allow: "+allow);
		boolean success = ensureCallerPermission();
		if (success) {
			BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
    		try {
				success = bluetoothPolicy.allowCallerIDDisplay(allow);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "allowCallerIDDisplay-->end"+" success: "+success);
		return success;
	}
	/**
	 * Returns false when the caller check fails, so callers cannot tell a refused caller from a
	 * refused policy change.
	 */
	@Override
	public synchronized boolean allowOutgoingCalls(boolean enable) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "allowOutgoingCalls-->Begin"+" enable: "+enable);
		boolean success = ensureCallerPermission();
		if (success) {
			BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
    		try {
				success = bluetoothPolicy.allowOutgoingCalls(enable);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "allowOutgoingCalls-->end"+" success: "+success);
		return success;
	}

    /*
     * Wraps the Knox BluetoothPolicy for the SAFE agent. Every method follows one pattern: check the
     * caller with ensureCallerPermission, fetch the policy from mEDM, make one Knox call, and turn a
     * SecurityException into false or null. All methods are synchronized on this instance, so only one
     * policy call runs at a time.
     */
    /**
     * Clears the whole device blacklist in one call. false covers three cases: the caller failed
     * ensureCallerPermission, Knox threw SecurityException, or the policy itself reported failure.
     */
    @Override
    public synchronized boolean clearBluetoothDevicesFromBlackList() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothDevicesFromBlackList-->Begin");
        // Checked first so a caller without permission never reaches Knox. The same value seeds
        // success, so a denied call returns false.
        boolean success = ensureCallerPermission();
        if (success) {
            // The policy object is fetched from mEDM on every call rather than kept in a field.
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.clearBluetoothDevicesFromBlackList();
            }catch (SecurityException e) {
                // Reset because success still holds true from the permission check. Without this
                // line a call that Knox refused would be reported as success.
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothDevicesFromBlackList-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean clearBluetoothDevicesFromWhiteList() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothDevicesFromWhiteList-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.clearBluetoothDevicesFromWhiteList();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothDevicesFromWhiteList-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean clearBluetoothUUIDsFromBlackList() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothUUIDsFromBlackList-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.clearBluetoothUUIDsFromBlackList();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothUUIDsFromBlackList-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean clearBluetoothUUIDsFromWhiteList() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothUUIDsFromWhiteList-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.clearBluetoothUUIDsFromWhiteList();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothUUIDsFromWhiteList-->end success: " + success);
        return success;
    }

    /**
     * The setting and the outcome share one boolean. false comes back when the caller is denied,
     * when Knox throws SecurityException, and when data transfer is simply disallowed. Callers
     * cannot tell these apart, and the end log labels the value "success" even though it is the
     * setting.
     */
    @Override
    public synchronized boolean getAllowBluetoothDataTransfer() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllowBluetoothDataTransfer-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.getAllowBluetoothDataTransfer();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllowBluetoothDataTransfer-->end success: " + success);
        return success;
    }

    /**
     * Returns null, not an empty list, when the caller is denied or Knox throws SecurityException.
     * Callers must check for null before iterating.
     */
    @Override
    public synchronized List<BluetoothControlInfoSAFE> getBluetoothDevicesFromBlackLists() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothDevicesFromBlackLists-->Begin");
        boolean success = ensureCallerPermission();
        // Stays null when the permission check fails, and that null is what gets returned.
        List<BluetoothControlInfoSAFE> result = null;
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                // Only SecurityException is caught. Any other runtime exception from the policy or
                // from the conversion skips the end log and reaches the caller.
                List<BluetoothControlInfo> src = bluetoothPolicy.getBluetoothDevicesFromBlackLists();
                // Knox returns its own BluetoothControlInfo type. It is converted to the agent's
                // BluetoothControlInfoSAFE from the aidl package, so callers never receive the
                // Knox class.
                result = ObjectConverterUtility.convertFrom(src);
            }catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothDevicesFromBlackLists-->end");
        return result;
    }

    /**
     * Same contract as the blacklist getter: null on denial or SecurityException, otherwise the
     * converted list.
     */
    @Override
    public synchronized List<BluetoothControlInfoSAFE> getBluetoothDevicesFromWhiteLists() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothDevicesFromWhiteLists-->Begin");
        boolean success = ensureCallerPermission();
        List<BluetoothControlInfoSAFE> result = null;
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                List<BluetoothControlInfo> src = bluetoothPolicy.getBluetoothDevicesFromWhiteLists();
                result = ObjectConverterUtility.convertFrom(src);
            }catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothDevicesFromWhiteLists-->end");
        return result;
    }

    @Override
    public synchronized List<String> getBluetoothLog() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothLog-->Begin");
        boolean success = ensureCallerPermission();
        List<String> result = null;
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                result = bluetoothPolicy.getBluetoothLog();
            }catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothLog-->end");
        return result;
    }

    /**
     * UUID entries go through the same conversion as device entries and return null under the same
     * conditions.
     */
    @Override
    public synchronized List<BluetoothControlInfoSAFE> getBluetoothUUIDsFromBlackLists() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothUUIDsFromBlackLists-->Begin");
        boolean success = ensureCallerPermission();
        List<BluetoothControlInfoSAFE> result = null;
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                List<BluetoothControlInfo> src = bluetoothPolicy.getBluetoothUUIDsFromBlackLists();
                result = ObjectConverterUtility.convertFrom(src);
            }catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothUUIDsFromBlackLists-->end");
        return result;
    }

    @Override
    public synchronized List<BluetoothControlInfoSAFE> getBluetoothUUIDsFromWhiteLists() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothUUIDsFromWhiteLists-->Begin");
        boolean success = ensureCallerPermission();
        List<BluetoothControlInfoSAFE> result = null;
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                List<BluetoothControlInfo> src = bluetoothPolicy.getBluetoothUUIDsFromWhiteLists();
                result = ObjectConverterUtility.convertFrom(src);
            }catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothUUIDsFromWhiteLists-->end");
        return result;
    }

    /**
     * As with the other boolean getters, false means either "not active" or "caller denied or Knox
     * refused".
     */
    @Override
    public synchronized boolean isBluetoothDeviceRestrictionActive() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothDeviceRestrictionActive-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isBluetoothDeviceRestrictionActive();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothDeviceRestrictionActive-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean isBluetoothLogEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothLogEnabled-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isBluetoothLogEnabled();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothLogEnabled-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean isBluetoothUUIDRestrictionActive() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothUUIDRestrictionActive-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isBluetoothUUIDRestrictionActive();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothUUIDRestrictionActive-->end success: " + success);
        return success;
    }

    /**
     * false here does not prove that caller ID display is blocked. A denied or refused call gives
     * the same value.
     */
    @Override
    public synchronized boolean isCallerIDDisplayAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isCallerIDDisplayAllowed-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isCallerIDDisplayAllowed();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isCallerIDDisplayAllowed-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean isDesktopConnectivityEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isDesktopConnectivityEnabled-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isDesktopConnectivityEnabled();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isDesktopConnectivityEnabled-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean isDiscoverableEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isDiscoverableEnabled-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isDiscoverableEnabled();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isDiscoverableEnabled-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean isLimitedDiscoverableEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isLimitedDiscoverableEnabled-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isLimitedDiscoverableEnabled();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isLimitedDiscoverableEnabled-->end success: " + success);
        return success;
    }

    /**
     * A false result may come from a failed permission check rather than from the policy, so it is
     * not a reliable sign that outgoing calls are barred.
     */
    @Override
    public synchronized boolean isOutgoingCallsAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isOutgoingCallsAllowed-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isOutgoingCallsAllowed();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isOutgoingCallsAllowed-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean isPairingEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isPairingEnabled-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isPairingEnabled();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isPairingEnabled-->end success: " + success);
        return success;
    }

    /**
     * profile is passed to Knox unchanged. Its valid values are whatever BluetoothPolicy defines,
     * and no range check happens here. It is logged at Begin so a false result can be matched to
     * the profile asked about.
     */
    @Override
    public synchronized boolean isProfileEnabled(int profile) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isProfileEnabled-->Begin profile: " + profile);
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isProfileEnabled(profile);
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isProfileEnabled-->end success: " + success);
        return success;
    }

    /**
     * The device list goes to Knox unchanged, and null or empty input is left to BluetoothPolicy.
     * false means denied, refused with SecurityException, or not removed by the policy.
     */
    @Override
    public synchronized boolean removeBluetoothDevicesFromBlackList(List<String> devices) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothDevicesFromBlackList-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.removeBluetoothDevicesFromBlackList(devices);
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothDevicesFromBlackList-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean removeBluetoothDevicesFromWhiteList(List<String> devices) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothDevicesFromWhiteList-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.removeBluetoothDevicesFromWhiteList(devices);
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothDevicesFromWhiteList-->end success: " + success);
        return success;
    }

    /**
     * uuids is forwarded as given, with the same three-way meaning of false as the device
     * removals.
     */
    @Override
    public synchronized boolean removeBluetoothUUIDsFromBlackList(List<String> uuids) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothUUIDsFromBlackList-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.removeBluetoothUUIDsFromBlackList(uuids);
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothUUIDsFromBlackList-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean removeBluetoothUUIDsFromWhiteList(List<String> uuids) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothUUIDsFromWhiteList-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.removeBluetoothUUIDsFromWhiteList(uuids);
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothUUIDsFromWhiteList-->end success: " + success);
        return success;
    }

    /**
     * Changes device policy. On denial nothing reaches Knox and false is returned, the same value
     * as a set that Knox rejected.
     */
    @Override
    public synchronized boolean setAllowBluetoothDataTransfer(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowBluetoothDataTransfer-->Begin enable: " + enable);
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.setAllowBluetoothDataTransfer(enable);
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowBluetoothDataTransfer-->end success: " + success);
        return success;
    }

    /**
     * A false result leaves the caller unsure whether logging was switched. Reading
     * isBluetoothLogEnabled afterwards only helps if that call is permitted too.
     */
    @Override
    public synchronized boolean setBluetoothLogEnabled(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setBluetoothLogEnabled-->Begin enable: " + enable);
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.setBluetoothLogEnabled(enable);
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setBluetoothLogEnabled-->end success: " + success);
        return success;
    }

    /**
     * Same pattern as the other setters: the Knox result is returned as is, and false on denial or
     * SecurityException.
     */
    @Override
    public synchronized boolean setDesktopConnectivityState(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setDesktopConnectivityState-->Begin enable: " + enable);
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.setDesktopConnectivityState(enable);
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setDesktopConnectivityState-->end success: " + success);
        return success;
    }

    /*
     * Samsung Knox policy operations exposed through the agent service, using the
     * com.samsung.android.knox package names. Every public method follows the same rule:
     * ensureCallerPermission() runs first, and if it fails no Knox call is made and the method returns
     * false (or null). A SecurityException from Knox is logged as a warning and also becomes false.
     * Any other runtime exception is not caught and reaches the caller. Because of this, a false
     * result cannot tell a refused caller apart from a policy that answered false.
     */
    
    @Override
    public synchronized boolean setDiscoverableState(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setDiscoverableState-->Begin enable: " + enable);
        boolean success = ensureCallerPermission();
        if (success)
        {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try
            {
                success = bluetoothPolicy.setDiscoverableState(enable);
            }
            catch(SecurityException e)
            {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setDiscoverableState-->end success: " + success);
        return success;
    }
    
    @Override
    public synchronized boolean setLimitedDiscoverableState(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setLimitedDiscoverableState-->Begin enable: " + enable);
        boolean success = ensureCallerPermission();
        if (success)
        {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try
            {
                success = bluetoothPolicy.setLimitedDiscoverableState(enable);
            }
            catch(SecurityException e)
            {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setLimitedDiscoverableState-->end success: " + success);
        return success;
    }
    
    @Override
    public synchronized boolean setPairingState(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPairingState-->Begin enable: " + enable);
        boolean success = ensureCallerPermission();
        if (success)
        {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try
            {
                success = bluetoothPolicy.setPairingState(enable);
            }
            catch(SecurityException e)
            {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPairingState-->end success: " + success);
        return success;
    }
    
    @Override
    public synchronized boolean setProfileState(boolean enable, int profile) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setProfileState-->Begin enable: " + enable + " profile: " + profile);
        boolean success = ensureCallerPermission();
        if (success)
        {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try
            {
                success = bluetoothPolicy.setProfileState(enable, profile);
            }
            catch(SecurityException e)
            {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setProfileState-->end success: " + success);
        return success;
    }
    
    /**
     * Removes this agent from the active device administrators.
     */
    @Override
    public synchronized boolean removeAgentDeviceAdminRight() {
        // If this agent is not an active admin, nothing is removed and the method still returns
        // true. Only a refused caller or a SecurityException from removeActiveAdmin gives false.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAgentDeviceAdminRight-->Begin");
        boolean success = ensureCallerPermission();
        if (success)
        {
            // The component must name DAReceiver, the receiver this agent was registered as admin
            // with. Otherwise isAdminActive and removeActiveAdmin would act on a different admin.
            ComponentName cn = new ComponentName(mContext, DAReceiver.class);
            DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            boolean isAdminActive = dpm.isAdminActive(cn);
            LogUtil.debug("SAFEAgentServiceNewNamespace", "isAdminActive: " + isAdminActive);
            if (isAdminActive){
                try {
                    LogUtil.info("SAFEAgentServiceNewNamespace", "removeActiveAdmin from agent - Begin");
                    dpm.removeActiveAdmin(cn);
                    LogUtil.info("SAFEAgentServiceNewNamespace", "removeActiveAdmin from agent - End");
                } catch (SecurityException e) {
                    LogUtil.error("SAFEAgentServiceNewNamespace", e.getMessage());
                    success = false;
                }
            }
        }
        return success;
    }
    
    /**
     * Enables or disables the agent's debug logging.
     */
    @Override
    public boolean enableAgentDebugMode(boolean enable) {
        // This method is not synchronized, unlike the Bluetooth and admin methods. The first debug
        // line is written before the log level can change.
        boolean success = ensureCallerPermission();
        LogUtil.debug("SAFEAgentServiceNewNamespace", "enableAgentDebugMode-> enable:" + enable);
        // The log level changes only for a permitted caller. A refused caller gets false and
        // logging stays as it was.
        if (success)
            LogUtil.setLogLevel(enable);       
        LogUtil.debug("SAFEAgentServiceNewNamespace", "enableAgentDebugMode-> end");
        return success;
    }
    
    @Override
    public boolean allowSafeMode(boolean allow) {
        // Enables or blocks booting into safe mode through the restriction policy.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSafeMode--->Begin");
        
        boolean success = ensureCallerPermission();
        if (success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try
            {
                success = restrictionPolicy.allowSafeMode(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSafeMode: " + success);
            }
            catch(SecurityException e)
            {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSafeMode--->end");
        return success;
    }
    
    @Override
    public boolean isSafeModeAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSafeModeAllowed--->Begin");
        
        // A false here can also mean the caller was refused or a SecurityException occurred. It
        // does not prove that safe mode is blocked.
        boolean success = ensureCallerPermission();
        if (success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try
            {
                success = restrictionPolicy.isSafeModeAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isSafeModeAllowed : " + success);
            }
            catch(SecurityException e)
            {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSafeModeAllowed--->end");
        return success;
    }    
    
    @Override
    public boolean enableKioskMode(String kioskPackage) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode--->Begin");

        boolean success = ensureCallerPermission();
        // success is reset to false so that a null KioskMode from getEdm() makes the method return
        // false instead of true.
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    // A null or empty package selects Knox's default kiosk launcher. Any other
                    // value is used as the kiosk home package.
                    if (kioskPackage == null || (kioskPackage != null && kioskPackage.isEmpty())) {
                        kioskMode.enableKioskMode();
                    } else {
                        kioskMode.enableKioskMode(kioskPackage);
                    }
                    // The return value reflects wipeRecentTasks, not the enable call. If recent
                    // tasks cannot be wiped, the method reports failure even when kiosk mode was
                    // switched on.
                    success = kioskMode.wipeRecentTasks();
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : wipeRecentTasks" + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode--->end");
        return success;  
    }   
    
    @Override
    public boolean isKioskModeEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isKioskModeEnabled--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.isKioskModeEnabled();
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "isKioskModeEnabled : " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isKioskModeEnabled--->end");
        return success;  
    }
    
    @Override
    public boolean disableKioskMode() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "disableKioskMode--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false; 
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    // disableKioskMode returns no status, so success only means the call came back
                    // without a SecurityException.
                    kioskMode.disableKioskMode();
                    success = true;
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "disableKioskMode : " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "disableKioskMode--->end");
        return success;  
    }
    
    @Override
    public String getKioskHomePackage() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getKioskHomePackage--->Begin");     
        String packageName = null;
        boolean success = ensureCallerPermission();
        if (success) {
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    packageName = kioskMode.getKioskHomePackage();
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "getKioskHomePackage : " + packageName);
                } catch(SecurityException e) {
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getKioskHomePackage--->end");
        return packageName;  
    }
    
    @Override
    public boolean allowTaskManager(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowTaskManagerAccess--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.allowTaskManager(allow);
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowTaskManagerAccess: " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowTaskManagerAccess--->end");
        return success;  
    }
    
    @Override
    public boolean isTaskManagerAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isTaskManagerAccessAllowed--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.isTaskManagerAllowed();
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "isTaskManagerAccessAllowed : " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isTaskManagerAccessAllowed--->end");
        return success;  
    }
    
    @Override
    public boolean allowMultiWindowMode(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowMultiWindowMode--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.allowMultiWindowMode(allow);
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowMultiWindowMode: " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowMultiWindowMode--->end");
        return success;  
    }
    
    @Override
    public boolean isMultiWindowModeAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isMultiWindowModeAllowed--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode  kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.isMultiWindowModeAllowed();
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "isMultiWindowModeAllowed : " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isMultiWindowModeAllowed--->end");
        return success;  
    }    
   
    @Override
    public boolean hideNavigationBar(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowNavigationBarVisibility--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.hideNavigationBar(allow);
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowNavigationBarVisibility: " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowNavigationBarVisibility--->end");
        return success;  
    }
    
    @Override
    public boolean isNavigationBarHidden() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isNavigationBarVisibile--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    // For example, Knox reporting hidden = true gives false here, and hidden =
                    // false gives true.
                    success = kioskMode.isNavigationBarHidden() ? false : true;
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "isNavigationBarVisibile : " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isNavigationBarVisibile--->end");
        return success;  
    }
    
    @Override
    public boolean hideStatusBar(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowStatusBarVisibility--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.hideStatusBar(allow);
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowStatusBarVisibility: " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowStatusBarVisibility--->end");
        return success;  
    }
    
    @Override
    public boolean isStatusBarHidden() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isStatusBarVisibile--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.isStatusBarHidden() ? false : true;
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "isStatusBarVisibile : " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isStatusBarVisibile--->end");
        return success;  
    }    
    
    @Override
    public boolean hideSystemBar(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSystemBarVisibility--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.hideSystemBar(allow);
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSystemBarVisibility: " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSystemBarVisibility--->end");
        return success;  
    }
    
    @Override
    public boolean isSystemBarHidden() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSystemBarVisibile--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.isSystemBarHidden() ? false : true;
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "isSystemBarVisibile : " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSystemBarVisibile--->end");
        return success;  
    }    
    
    @Override
    public boolean allowFirmwareRecovery(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowFirmwareRecovery--->Begin allow: " + allow);
        
        boolean success = ensureCallerPermission();
        if (success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try
            {
                success = restrictionPolicy.allowFirmwareRecovery(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowFirmwareRecovery: " + success);
            }
            catch(SecurityException e)
            {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowFirmwareRecovery--->end");
        return success;
    }
    
    @Override
    public boolean isFirmwareRecoveryAllowed(boolean showMsg) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isFirmwareRecoveryAllowed--->Begin showMsg: " + showMsg);
        
        boolean success = ensureCallerPermission();
        if (success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try
            {
                success = restrictionPolicy.isFirmwareRecoveryAllowed(showMsg);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isFirmwareRecoveryAllowed : " + success);
            }
            catch(SecurityException e)
            {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isFirmwareRecoveryAllowed--->end");
        return success;
    }

    /*
     * Email account and Knox license operations. Each method checks caller
     * permission and then calls into the Knox policy objects.
     */
	@Override
	public long addNewEmailAccount(String emailAddress, String inComingProtocol, String inComingServerAddress, int inComingServerPort, String inComingServerLogin, 
			String inComingServerPassword, String outGoingProtocol, String outGoingServerAddress, int outGoingServerPort, String outGoingServerLogin, 
			String outGoingServerPassword, boolean outGoingServerUseSSL, boolean outGoingServerUseTLS, boolean outGoingServerAcceptAllCertificates, 
			boolean inComingServerUseSSL, boolean inComingServerUseTLS, boolean inComingServerAcceptAllCertificates, String signature, boolean isNotify)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "addNewEmailAccount-->begin");
		// Each public method checks the caller first and makes no Knox call when the check fails.
		// Boolean methods then return that false result directly, and long methods return -1.
		boolean success = ensureCallerPermission();
		LogUtil.debug("SAFEAgentServiceNewNamespace", "success="+success);
		long accId = -1;
		if(success)
		{
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// Both passwords and all SSL, TLS and certificate flags are kept out of this
					// log line. Logins and addresses are logged in full.
					LogUtil.debug("SAFEAgentServiceNewNamespace", "emailAddress="+emailAddress+",  inComingProtocol="+inComingProtocol +", inComingServerAddress="+inComingServerAddress+
									", inComingServerPort="+inComingServerPort+", inComingServerLogin="+inComingServerLogin+", outGoingProtocol="+outGoingProtocol+
									", outGoingServerAddress="+outGoingServerAddress+", outGoingServerPort="+outGoingServerPort+", outGoingServerLogin="+
									outGoingServerLogin);
					EmailAccount account = new EmailAccount(emailAddress, inComingProtocol, inComingServerAddress, inComingServerPort, inComingServerLogin,
			                inComingServerPassword, outGoingProtocol, outGoingServerAddress,
			                outGoingServerPort, outGoingServerLogin, outGoingServerPassword);
					// The constructor takes only addresses, ports, logins and passwords. The
					// security flags, signature and notify setting must be set on the object
					// before addNewAccount reads it.
					account.incomingServerUseSSL = inComingServerUseSSL;
					account.incomingServerUseTLS = inComingServerUseTLS;
					account.incomingServerAcceptAllCertificates = inComingServerAcceptAllCertificates;
					account.outgoingServerUseSSL = outGoingServerUseSSL;
					account.outgoingServerUseTLS = outGoingServerUseTLS;
					account.outgoingServerAcceptAllCertificates = outGoingServerAcceptAllCertificates;
					account.signature = signature;
					account.isNotify = isNotify;
					// The id from addNewAccount is returned as-is. The -1 set above remains when
					// permission fails, the policy is null or a SecurityException is thrown.
					accId = emailAccountPolicy.addNewAccount(account);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "addNewEmailAccount-->end,  accId="+accId);
		return accId;
	}

	@Override
	public boolean deleteEmailAccount(long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteEmailAccount--->begin, accid="+accId);
		boolean success = ensureCallerPermission();
		if(success)
		{
			// success is reset after the permission check so that true can only come from the
			// policy call itself. A null policy or a SecurityException leaves it false.
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// The boolean from deleteAccount is passed through, so false may come from the
					// policy as well as from the checks above.
					success = emailAccountPolicy.deleteAccount(accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}	
		LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteEmailAccount--->end, success="+success);
		return success;
	}

	@Override
	public long getEmailAccountId(String login, String serverAddress, String protocol)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getEmailAccountId--->begin");
		boolean success = ensureCallerPermission();
		// The -1 default is returned for permission denial, a null policy and SecurityException. A
		// successful lookup returns whatever getAccountId reports, unchanged.
		long accId = -1;
		if(success)
		{
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					accId = emailAccountPolicy.getAccountId(login, serverAddress, protocol);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getEmailAccountId--->end, success="+success+", accId="+accId);
		return accId;
	}

	@Override
	public boolean removePendingAccount(String emailAddress, String incomingProtocol, String incomingServerAddress)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePendingAccount--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// removePendingAccount returns nothing, so success only means the call
					// returned without SecurityException. It does not mean a pending account was
					// found and removed.
					emailAccountPolicy.removePendingAccount(emailAddress, incomingProtocol, incomingServerAddress);	
					success = true;
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePendingAccount--->end, success="+success);
		return success;
	}

	@Override
	public boolean sendAccountsChangedBroadcast()
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "sendAccountsChangedBroadcast--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// The broadcast call returns nothing, so true only means it was sent without a
					// SecurityException.
					emailAccountPolicy.sendAccountsChangedBroadcast();	
					success = true;
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "sendAccountsChangedBroadcast--->end, success="+success);
		return success;
	}

	@Override
	public boolean setEmailAccountName(String accountName, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setAccountName--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// The policy's own boolean is the result. The name is sent as given, with no
					// null or empty check here.
					success = emailAccountPolicy.setAccountName(accountName, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setAccountName--->end, success="+success);
		return success;
	}

	@Override
	public boolean setEmailAlwaysVibrateOnEmailNotification(boolean enable, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setEmailAlwaysVibrateOnEmailNotification--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					success = emailAccountPolicy.setAlwaysVibrateOnEmailNotification(enable, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setEmailAlwaysVibrateOnEmailNotification--->end, success="+success);
		return success;
	}

	@Override
	public boolean setAsDefaultAccount(long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setAsDefaultAccount--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// The result of setAsDefaultAccount is returned unchanged. Callers cannot tell
					// a refused call apart from a missing policy object, since both give false.
					success = emailAccountPolicy.setAsDefaultAccount(accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setAsDefaultAccount--->end, success="+success);
		return success;
	}

	@Override
	public boolean setInComingProtocol(String protocol, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingProtocol--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					success = emailAccountPolicy.setInComingProtocol(protocol, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingProtocol--->end, success="+success);
		return success;
	}

	@Override
	public boolean setInComingServerAcceptAllCertificates(boolean acceptAllCertificates, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerAcceptAllCertificates--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// Setters of this shape return the policy's boolean directly. The flag and
					// accId are forwarded without validation.
					success = emailAccountPolicy.setInComingServerAcceptAllCertificates(acceptAllCertificates, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerAcceptAllCertificates--->end, success="+success);
		return success;
	}

	@Override
	public long setInComingServerAddress(String serverAddress, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerAddress--->begin");
		boolean success = ensureCallerPermission();
		long newAccountId = -1;
		if(success)
		{
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					newAccountId = emailAccountPolicy.setInComingServerAddress(serverAddress, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerAddress--->end, success="+success + ",  newAccountId="+newAccountId);
		return newAccountId;
	}

	@Override
	public boolean setInComingServerPassword(String password, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerPassword--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// The password is forwarded without being logged. Only the success flag
					// appears in the end log line.
					success = emailAccountPolicy.setInComingServerPassword(password, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerPassword--->end, success="+success);
		return success;
	}

	@Override
	public boolean setInComingServerPort(int port, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerPort--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// The port is forwarded without a range check. Any limit on its value is left
					// to the policy.
					success = emailAccountPolicy.setInComingServerPort(port, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerPort--->end, success="+success);
		return success;
	}

	@Override
	public boolean setInComingServerSSL(boolean enableSSL, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerSSL--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					success = emailAccountPolicy.setInComingServerSSL(enableSSL, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerSSL--->end, success="+success);
		return success;
	}

	@Override
	public boolean setOutGoingServerAcceptAllCertificates(boolean acceptAllCertificates, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerAcceptAllCertificates--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					success = emailAccountPolicy.setOutGoingServerAcceptAllCertificates(acceptAllCertificates, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerAcceptAllCertificates--->end, success="+success);
		return success;
	}

	@Override
	public long setOutGoingServerAddress(String serverAddress, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerAddress--->begin");
		boolean success = ensureCallerPermission();
		long newAccountId = -1;
		if(success)
		{
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					newAccountId = emailAccountPolicy.setOutGoingServerAddress(serverAddress, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerAddress--->end, success="+success + ",  newAccountId="+newAccountId);
		return newAccountId;
	}

	@Override
	public boolean setOutGoingServerPassword(String password, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerPassword--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// The password is forwarded as given and kept out of every log line in this
					// method.
					success = emailAccountPolicy.setOutGoingServerPassword(password, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerPassword--->end, success="+success);
		return success;
	}

	@Override
	public boolean setOutGoingServerPort(int port, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerPort--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// The port is not range-checked here. The policy's boolean is returned as the
					// result.
					success = emailAccountPolicy.setOutGoingServerPort(port, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerPort--->end, success="+success);
		return success;
	}

	@Override
	public boolean setOutGoingServerSSL(boolean enableSSL, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerSSL--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					success = emailAccountPolicy.setOutGoingServerSSL(enableSSL, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerSSL--->end, success="+success);
		return success;
	}

	@Override
	public boolean setEmailSenderName(String senderName, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setEmailSenderName--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					success = emailAccountPolicy.setSenderName(senderName, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setEmailSenderName--->end, success="+success);
		return success;
	}

	@Override
	public boolean setEmailSignature(String signature, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setEmailSignature--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					success = emailAccountPolicy.setSignature(signature, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setEmailSignature--->end, success="+success);
		return success;
	}

	@Override
	public boolean activateKnoxLicense(String licenseKey)
	{
		boolean result = ensureCallerPermission();
		if (result) {
			result = false;
			try {
				KnoxEnterpriseLicenseManager licenseManager = KnoxEnterpriseLicenseManager.getInstance(mContext);
				// The outcome of activateLicense is not read here. True only means the call
				// returned without SecurityException, not that the license is now active.
				licenseManager.activateLicense(licenseKey);
				result = true;
			} catch (SecurityException e) {
				// Here the license methods log a SecurityException at debug level, while the email
				// methods use warning. Only SecurityException is caught, so any other runtime
				// exception reaches the caller.
				LogUtil.debug("SAFEAgentServiceNewNamespace",e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace","activateKnoxLicense: "+result);
		return result;
	}

	@Override
	public boolean deActivateKnoxLicense(String licenseKey)
	{
		boolean result = ensureCallerPermission();
		if (result) {
			result = false;
			try {
				KnoxEnterpriseLicenseManager licenseManager = KnoxEnterpriseLicenseManager.getInstance(mContext);
				// As in activation, true only means the call returned without SecurityException.
				// The license state itself is not checked.
				licenseManager.deActivateLicense(licenseKey);
				result = true;
			} catch (SecurityException e) {
				LogUtil.debug("SAFEAgentServiceNewNamespace",e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace","deActivateKnoxLicense: "+result);
		return result;
	}

	@Override
	public boolean removeExchangePendingAccount(String emailAddress, String easUser, String easDomain, String serverAddress) {
		boolean result = ensureCallerPermission();
		if (result) {
			result = false;
			try {
				ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
				// Unlike the email methods, the policy object is used without a null check. The
				// true result only reflects that removePendingAccount returned normally.
				exchangeAccountPolicy.removePendingAccount(emailAddress, easUser, easDomain, serverAddress);
				result = true;
			} catch (SecurityException e) {
				LogUtil.debug("SAFEAgentServiceNewNamespace",e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace","removeExchangePendingAccount: "+result);
		return result;
	}

    /*
     * Samsung SAFE service methods that wrap the password, APN, multi-user,
     * location and firewall policies, each guarded by a caller permission check.
     */
    /*Set MDM managed biometric authentication methods:
     * @Param bioAuth:  BIOMETRIC_* value of the authentication method
     *        enable:   whether to enable it
     */
    @Override
    public boolean setBiometricAuthenticationEnabled(int bioAuth,boolean enable) {
		// Stays false when the caller check fails, so a denied caller looks the same as a failed
		// set.
		boolean result = false;
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setBiometricAuthenticationEnabled-->Begin="+bioAuth+":"+enable);
		
		if (ensureCallerPermission()) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			if (passwordPolicy == null) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "setBiometricAuthenticationEnabled : Password policy instance is  null");
				return false;
			}
			
			try {
				//First need to check current state.
				boolean currentState = passwordPolicy.isBiometricAuthenticationEnabled(bioAuth); 
				LogUtil.debug("SAFEAgentServiceNewNamespace", " passwordPolicy.setBiometricAuthenticationEnabled current state:"+ currentState);
				// The set call is made only when the state differs. If the method is already in
				// the requested state, the result is true without touching the policy, so repeated
				// calls have no side effect.
				if(currentState != enable){	
					result = passwordPolicy.setBiometricAuthenticationEnabled(bioAuth,enable);
				}else{
					result = true;
				}
				LogUtil.debug("SAFEAgentServiceNewNamespace", " passwordPolicy.setBiometricAuthenticationEnabled:"+ result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
				result = false;
			} catch(NoSuchMethodError e){
				// Only this method catches NoSuchMethodError. On a device whose policy class lacks
				// the biometric calls, it returns false instead of throwing to the caller.
				LogUtil.error("SAFEAgentServiceNewNamespace", "Some methods are not exist.", e);
				result = false;
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "setBiometricAuthenticationEnabled-->End");
       return result;
    }
    
    /*Check whether the biometric authentication has been enabled by MDM: 
     * @Param
     *        bioAuth: BIOMETRIC_* value of the authentication method
     */
    @Override
    public boolean isBiometricAuthenticationEnabled(int bioAuth) {
		boolean result = false;
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isBiometricAuthenticationEnabled-->Begin="+bioAuth);
		
		if (ensureCallerPermission()) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			if (passwordPolicy == null) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "isBiometricAuthenticationEnabled : Password policy instance is  null");
				return false;
			}

			try {
				// Unlike the setter, a missing biometric method is not caught here, so
				// NoSuchMethodError reaches the caller.
				result = passwordPolicy.isBiometricAuthenticationEnabled(bioAuth);
				LogUtil.debug("SAFEAgentServiceNewNamespace", " passwordPolicy.isBiometricAuthenticationEnabled:"+ result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
				result = false;
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "isBiometricAuthenticationEnabled-->End");
        return result;
    }
    
    /*Get a map of the biometric authentication methods which can be enabled: 
     * @Return: Map of BIOMETRIC_* values mapped to Biometric Authentication Method Strings
     */
    @Override
    public Map<Integer, String> getSupportedBiometricAuthentications() {
		
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getSupportedBiometricAuthentications-->Begin");
		// Starts as an empty map, so a denied caller, a null policy or a SecurityException all
		// give an empty map rather than null.
		Map<Integer, String> supportMap = new HashMap<Integer, String>();

		if (ensureCallerPermission()) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			if (passwordPolicy != null) {
				try {
					LogUtil.debug("SAFEAgentServiceNewNamespace", "call getSupportedBiometricAuthentications");
					// The policy's map replaces the empty default as is. Whatever it returns goes
					// back to the caller unchanged.
					supportMap = passwordPolicy.getSupportedBiometricAuthentications();
				} catch (SecurityException e) {
					LogUtil.warning("SAFEAgentServiceNewNamespace", "getSupportedBiometricAuthentications: " + e);
				}
			}
		}

		 LogUtil.debug("SAFEAgentServiceNewNamespace", "getSupportedBiometricAuthentications-->End");
        return supportMap;
    }
    

    /**
     * 
     * Creates a new APN config in the device.
     * 
     * @param apn
     *            APN configuration settings to be added.
     * @return 1. -1 Fail 2. >0 Success (APN ID to be used for later operations)
     */
    @Override
    public long createApnSettings(String apn) {
		boolean ret = ensureCallerPermission();
		// The id stays -1 for every failure path: denied caller, JSON that does not convert, null
		// policy or SecurityException.
		long id = -1;
		if (ret) {
			try {
				ApnSettings apnSetting = ObjectConverterUtility.convertJSONStringToAPN(apn);
				if (apnSetting != null) {
					ApnSettingsPolicy apnPolicy = mEDM.getApnSettingsPolicy();
					if (apnPolicy != null) {
						id = apnPolicy.createApnSettings(apnSetting);
					} else {
						LogUtil.error("SAFEAgentServiceNewNamespace", "ApnPolicy is null");
					}
				} else {
					LogUtil.warning("SAFEAgentServiceNewNamespace", "Failed as apnSetting is null");
				}
			} catch (SecurityException e) {
				ret = false;
				LogUtil.error("SAFEAgentServiceNewNamespace", "createApnSettings SecurityException: " + e);
			}
		}
		// The logged success only reflects the caller check and the absence of a
		// SecurityException. A -1 id can still be logged with success true.
		LogUtil.debug("SAFEAgentServiceNewNamespace", "createApnSettings success: " + ret + " id: " + id);
		return id;
    }

    /**
     * 
     * Deletes an APN from APN list that is associated with apn id.
     * 
     * @brief Delete Apn
     * @param apnId
     *            APN id .> 0
     * @return true Success/false Failed to delete APN
     */
    @Override
    public boolean deleteApn(long apnId) {
		boolean ret = false;
		if (ensureCallerPermission()) {
			try {
				ApnSettingsPolicy apnPolicy = mEDM.getApnSettingsPolicy();
				if (apnPolicy != null) {
					// ret keeps the policy's own answer. A SecurityException leaves it false.
					ret = apnPolicy.deleteApn(apnId);
				} else {
					LogUtil.error("SAFEAgentServiceNewNamespace", "ApnPolicy is null");
				}
			} catch (SecurityException e) {
				LogUtil.error("SAFEAgentServiceNewNamespace", "deleteApn SecurityException: " + e);

			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteApn success: " + ret + " id: " + apnId);
		return ret;
    }

    /**
     * 
     * Return the list of APNs.
     * 
     * @brief Get a list of APNs
     * 
     * @return List of APNs
     * 
     */
    @Override
    public List<String> getApnList() {
		boolean ret = ensureCallerPermission();
		// The result is null when the caller is denied, the policy is null, the policy returns
		// null or a SecurityException is thrown. An empty list means the policy returned no APNs.
		List<String> apnList = null;
		if (ret) {
			try {
				ApnSettingsPolicy apnPolicy = mEDM.getApnSettingsPolicy();
				if (apnPolicy != null) {
					List<ApnSettings> apns = apnPolicy.getApnList();
					if (apns != null) {
						LogUtil.debug("SAFEAgentServiceNewNamespace", "getApnList size: " + apns.size());
						apnList = new ArrayList<String>();
						for (ApnSettings apn : apns) {
							// Each APN is converted to JSON one by one, keeping the policy's
							// order.
							apnList.add(ObjectConverterUtility.convertAPNtoJSONString(apn));
						}
					} else {
						LogUtil.debug("SAFEAgentServiceNewNamespace", "getApnList is null");
					}
				} else {
					LogUtil.error("SAFEAgentServiceNewNamespace", "getApnList ApnPolicy is null");
				}
			} catch (SecurityException e) {
				ret = false;
				LogUtil.error("SAFEAgentServiceNewNamespace", "getApnList SecurityException: " + e);

			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getApnList success: " + ret);
		return apnList;
    }

    /**
     * 
     * Returns APN which is associated with the apn id.
     * 
     * @brief Get apn associated with apn id
     * 
     * @param apnId
     *            APN id
     * 
     * @return APN instance
     */
    @Override
    public String getApnSettings(long apnId) {
		boolean ret = ensureCallerPermission();
		// Null covers both an unknown id and every failure, so callers cannot tell them apart from
		// the return value.
		String apnSetting = null;
		if (ret) {
			try {
				ApnSettingsPolicy apnPolicy = mEDM.getApnSettingsPolicy();
				if (apnPolicy != null) {
					ApnSettings apn = apnPolicy.getApnSettings(apnId);
					if (apn != null) {
						apnSetting = ObjectConverterUtility.convertAPNtoJSONString(apn);
					} else {
						LogUtil.debug("SAFEAgentServiceNewNamespace", "getApnSettings: " + apnId + " don't exist");
					}
				} else {
					LogUtil.error("SAFEAgentServiceNewNamespace", "getApnSettings ApnPolicy is null");
				}
			} catch (SecurityException e) {
				ret = false;
				LogUtil.error("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getApnSettings success: " + ret + " apnId: " + apnId);
		return apnSetting;
    }

    /**
     * 
     * Returns preferred APN which is set.
     * 
     * @brief Get preferred apn configuration.
     * 
     * @return APN Instance that is set to preferred
     * 
     */
    @Override
    public String getPreferredApnSettings() {
		boolean ret = ensureCallerPermission();
		// Null both when no preferred APN is set and when the call fails.
		String apnSetting = null;
		if (ret) {
			try {
				ApnSettingsPolicy apnPolicy = mEDM.getApnSettingsPolicy();
				if (apnPolicy != null) {
					ApnSettings apn = apnPolicy.getPreferredApnSettings();
					if (apn != null) {
						apnSetting = ObjectConverterUtility.convertAPNtoJSONString(apn);
					} else {
						LogUtil.debug("SAFEAgentServiceNewNamespace", "getPreferredApnSettings is null");
					}
				} else {
					LogUtil.error("SAFEAgentServiceNewNamespace", "getPreferredApnSettings ApnPolicy is null");
				}
			} catch (SecurityException e) {
				ret = false;
				LogUtil.error("SAFEAgentServiceNewNamespace", "getPreferredApnSettings SecurityException: " + e);

			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getPreferredApnSettings success: " + ret);
		return apnSetting;
    }

    /**
     * 
     * Sets and applies the APN which is associated with apn id.
     * 
     * @brief Sets the apn associated with the apn id
     * 
     * @param apnId
     *            APN id .> 0
     * @return true Success/false Failed to set preferred APN
     * 
     */
    @Override
    public boolean setPreferredApn(long apnId) {
		boolean ret = false;
		if (ensureCallerPermission()) {
			try {
				ApnSettingsPolicy apnPolicy = mEDM.getApnSettingsPolicy();
				if (apnPolicy != null) {
					ret = apnPolicy.setPreferredApn(apnId);
				} else {
					LogUtil.error("SAFEAgentServiceNewNamespace", "setPreferredApn ApnPolicy is null");
				}
			} catch (SecurityException e) {
				LogUtil.error("SAFEAgentServiceNewNamespace", "setPreferredApn SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setPreferredApn success: " + ret + " id: " + apnId);
		return ret;
    }

    /**
     * 
     * Updates the APN id with the APN instance parameter.
     * 
     * @brief Updates apn with apn id(apnId)
     * 
     * @param apn
     *            - apn instance to be updated.
     * @return true updated successfully false otherwise
     */
    @Override
    public boolean updateApnSettings(String apn) {
		boolean ret = false;
		if (ensureCallerPermission()) {
			try {
				// A JSON string that does not convert to an APN returns false without reaching the
				// policy.
				ApnSettings apnSetting = ObjectConverterUtility.convertJSONStringToAPN(apn);
				if (apnSetting != null) {
					ApnSettingsPolicy apnPolicy = mEDM.getApnSettingsPolicy();
					if (apnPolicy != null) {
						ret = apnPolicy.updateApnSettings(apnSetting);
					} else {
						LogUtil.error("SAFEAgentServiceNewNamespace", "updateApnSettings ApnPolicy is null");
					}
				} else {
					LogUtil.error("SAFEAgentServiceNewNamespace", "updateApnSettings apnSetting is null");
				}
			} catch (SecurityException e) {
				LogUtil.error("SAFEAgentServiceNewNamespace", "updateApnSettings SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "updateApnSettings success: " + ret);
		return ret;
    }


	/*
	 * Removes a pending account. 
	 */
    @Override
    public boolean removePendingExchangeAccount(String emailAddress,
			String easUser, String easDomain, String serverAddress) {
		boolean res = false;
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePendingExchangeAccount--->begin");
		if (ensureCallerPermission()) {
			try {
				ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
				if (exchangeAccountPolicy != null) {
					// The policy call returns nothing here, so true only means the caller passed
					// the check, the policy existed and no SecurityException was thrown. It does
					// not confirm that an account was removed.
					exchangeAccountPolicy.removePendingAccount(emailAddress, easUser, easDomain, serverAddress);
					// A null Exchange policy leaves res false.
					res = true;
				}
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePendingExchangeAccount--->end, success=" + res);
		return res;
    }

    /**
     * This API grants an application to allow multiple (parallel) users on the
     * current user.
     * @param allow to allow multiple users.
     * @return boolean true if set is successful, false otherwise.
     */
    @Override
    public boolean allowMultipleUsers(boolean allow) {
        boolean result = false;
        if (ensureCallerPermission()) {
            try {
                // The manager is fetched per call with the service context. Only SecurityException
                // is caught.
                MultiUserManager manager = MultiUserManager.getInstance(mContext);
                result = manager.allowMultipleUsers(allow);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "allowMultipleUsers ", e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowMultipleUsers " + allow + " result: " + result);
        return result;
    }

    /**
     * @return boolean true if the device supports multiple users, false otherwise.
     */
    @Override
    public boolean multipleUsersSupport(){
        // False covers a denied caller as well as an unsupported device.
        boolean result = false;
        if (ensureCallerPermission()) {
            try {
                MultiUserManager manager = MultiUserManager.getInstance(mContext);
                result = manager.multipleUsersSupported();
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "multipleUsersSupport ", e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "multipleUsersSupport: " + result);
        return result;
    }
    
    /**
     * @return boolean true if the device is set to open multiple users mode, false otherwise.
     */
    @Override
    public boolean multipleUsersAllowed(){
        // False covers a denied caller as well as multiple users not being allowed.
        boolean result = false;
        if (ensureCallerPermission()) {
            try {
                MultiUserManager manager = MultiUserManager.getInstance(mContext);
                result = manager.multipleUsersAllowed();
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "multipleUsersAllowed ", e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "multipleUsersAllowed " + result);
        return result;
    }

    /*
	 * Set GPS state (user cannot change from UI)
	 */
    @Override
    public boolean setGPSStateChangeAllowed(boolean allow) {
		boolean result = false;
		if (ensureCallerPermission()) {
			// The location policy is used directly, without the null check the password and APN
			// methods apply.
			LocationPolicy locationPolicy = mEDM.getLocationPolicy();
			try {
				// False when the caller is denied or a SecurityException is thrown, as well as
				// when the policy refuses.
				result = locationPolicy.setGPSStateChangeAllowed(allow);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setGPSStateChangeAllowed " + result);
		return result;
    }

    /*
	 * Check if GPS State Change is allowed
	 */
    @Override
    public boolean isGPSStateChangeAllowed() {
		boolean result = false;
		if (ensureCallerPermission()) {
			LocationPolicy locationPolicy = mEDM.getLocationPolicy();
			try {
				result = locationPolicy.isGPSStateChangeAllowed();
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isGPSStateChangeAllowed " + result);
		return result;
    }

    /*
	 * Start or stop GPS
	 */
    @Override
    public boolean startGPS(boolean on) {
		boolean result = false;
		if (ensureCallerPermission()) {
			LocationPolicy locationPolicy = mEDM.getLocationPolicy();
			try {
				// on selects start or stop. False on a denied caller or a SecurityException.
				result = locationPolicy.startGPS(on);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setGPSStateChangeAllowed " + result);
		return result;
    }

    /*
	 * Check if GPS is on
	 */
    @Override
    public boolean isGPSOn() {
		boolean result = false;
		if (ensureCallerPermission()) {
			LocationPolicy locationPolicy = mEDM.getLocationPolicy();
			try {
				// False covers a denied caller and a SecurityException, not just GPS being off.
				result = locationPolicy.isGPSOn();
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isGPSStateChangeAllowed " + result);
		return result;
    }
    
    /*
	 *  Configures predefined domain filter rules for managed apps.
	 */
    @Override
    public FirewallResponseSAFE[] addDomainFilterRules(List<DomainFilterRuleSAFE> rules) {
		// ret stays null when the caller check fails or the call throws. That null is still handed
		// to the converter below.
		FirewallResponse[] ret = null;
		if (ensureCallerPermission()) {
			Firewall firewall = mEDM.getFirewall();
			try {
				// The SAFE rules are converted to Knox rules before the call. Only
				// SecurityException is caught, so other exceptions from the conversion or the
				// firewall reach the caller.
				ret = firewall.addDomainFilterRules(ObjectConverterUtility
						.convertToDomainFilterRule(rules));
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "addDomainFilterRules", e);
			}
		}
		return ObjectConverterUtility.convertToFirewallResponseSAFE(ret);
    }
    
    /**
     * Removes the specified predefined domain filter rules.
     */
    @Override
    public FirewallResponseSAFE[] removeDomainFilterRules(List<DomainFilterRuleSAFE> rules) {
    	FirewallResponse[] ret = null;
		if (ensureCallerPermission()) {
			Firewall firewall = mEDM.getFirewall();
			try {
				ret = firewall.removeDomainFilterRules(ObjectConverterUtility
						.convertToDomainFilterRule(rules));
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "removeDomainFilterRules", e);
			}
		}
		return ObjectConverterUtility.convertToFirewallResponseSAFE(ret);
    }

    /**
     * Retrieves the predefined domain filter rules belonging to the specified app package.
     */
    @Override
    public List<DomainFilterRuleSAFE> getDomainFilterRule(List<String> packageNameList) {
    	// ret stays null on a denied caller or a SecurityException, and the conversion below still
    	// runs with it.
    	List<DomainFilterRule> ret = null;
    	if (ensureCallerPermission() ) {
			Firewall firewall = mEDM.getFirewall();
			try {
				// The package names are passed to the firewall as given.
				ret = firewall.getDomainFilterRules(packageNameList);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "getDomainFilterRule", e);
			}
		}
    	return ObjectConverterUtility.convertToDomainFilterRuleSAFE(ret);
    }

    /**
     * Adds predefined firewall rules for the specified apps in addition to the device-wide rules.
     */
    @Override
    public FirewallResponseSAFE[] addRules(List<FirewallRuleSAFE> rules) {
    	FirewallResponse[] ret = null;
    	if (ensureCallerPermission()) {
			Firewall firewall = mEDM.getFirewall();
			try {
				// Besides SecurityException, this catches InvalidParameterException for rules the
				// firewall rejects. Either way ret stays null.
				ret = firewall.addRules(ObjectConverterUtility
						.convertToFirewallRules(rules));
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "addRules", e);
			} catch (InvalidParameterException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "addRules", e);
			}
		}
		return ObjectConverterUtility.convertToFirewallResponseSAFE(ret);
    }
    
    /**
     * Removes the specified predefined firewall rules from the specified apps.
     */
    @Override
    public FirewallResponseSAFE[] removeRules(List<FirewallRuleSAFE> rules) {
    	FirewallResponse[] ret = null;
    	if (ensureCallerPermission()) {
    		Firewall firewall = mEDM.getFirewall();
			try {
				// The same two exceptions as in addRules are caught. ret stays null if either is
				// thrown.
				ret = firewall.removeRules(ObjectConverterUtility
						.convertToFirewallRules(rules));
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "removeRules", e);
			}catch (InvalidParameterException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "removeRules", e);
			}
    	}
    	return ObjectConverterUtility.convertToFirewallResponseSAFE(ret);
    }
    
    /**
      * Removes the firewall rules selected by the bitmask.
      */
    @Override
    public FirewallResponseSAFE[] clearRules(int bitmask) {
    	FirewallResponse[] ret = null;
    	if (ensureCallerPermission()) {
    		Firewall firewall = mEDM.getFirewall();
			try {
				// The bitmask is passed straight to the firewall. No check is made on its value
				// here.
				ret = firewall.clearRules(bitmask);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "clearRules", e);
			}
    	}
    	return ObjectConverterUtility.convertToFirewallResponseSAFE(ret);
    }
    
    /**
     * Retrieves the firewall rules selected by the bitmask and status.
     */
    @Override
    public List<FirewallRuleSAFE> getRules(int bitmask, String status) {
    	FirewallRule[] ret = null;
    	if (ensureCallerPermission()) {
    		Firewall firewall = mEDM.getFirewall();
			try {
				// The status string is converted to a firewall status before the call. Only
				// SecurityException is caught.
				ret = firewall.getRules(bitmask, ObjectConverterUtility
						.convertToFirewallStatus(status));
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "getRules", e);
			}
    	}
    	// ret is null on a denied caller or a SecurityException, and it still goes through the
    	// conversion.
    	return ObjectConverterUtility.convertToFirewallRulesSAFE(ret);
    }

    /**
     * Controls the firewall as a whole on the device. You can enable or disable the firewall.
     */
    @Override
    public FirewallResponseSAFE enableFirewall(boolean enabled) {
    	FirewallResponse ret = null;
    	if (ensureCallerPermission()) {
    		Firewall firewall = mEDM.getFirewall();
			try {
				ret = firewall.enableFirewall(enabled);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "enableFirewall", e);
			}
    	}
		// Null is returned when the caller is denied or a SecurityException is thrown. Otherwise
		// the Knox response is wrapped.
		return ret == null? null: new FirewallResponseSAFE(ret);
    }
    
    /**
     * Checks whether the firewall is enabled for the device.
     */
    @Override
    public boolean isFirewallEnabled() {
    	boolean ret = false;
    	if (ensureCallerPermission()) {
    		Firewall firewall = mEDM.getFirewall();
    		try {
    			ret = firewall.isFirewallEnabled();
    		} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "isFirewallEnabled", e);
			}
    	}
    	// False covers a denied caller and a SecurityException, not only a disabled firewall.
    	return ret;
    }
}
