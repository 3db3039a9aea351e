package com.telravio.agent.samsung;

import android.content.Context;
import com.telravio.agent.samsung.aidl.VpnAdminProfileSAFE;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;
import com.samsung.android.knox.net.vpn.VpnPolicy;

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
                exAccount.serverAddress = serverAddress;
                exAccount.useSSL = useSSL;
                exAccount.acceptAllCertificates = acceptAllCertificates;
                exAccount.serverPassword = serverPassword;
                exAccount.serverPathPrefix = serverPathPrefix;
                exAccount.peakStartTime = peakStartTime;
                exAccount.peakEndTime = peakEndTime;
                exAccount.peakDays = peakDays;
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

}
