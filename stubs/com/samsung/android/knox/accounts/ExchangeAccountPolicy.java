// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.accounts;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Exchange accounts of the device. The device keeps one account store for both SDK namespaces,
 * so these calls act on the accounts (and per-account settings) of
 * android.app.enterprise.ExchangeAccountPolicy's device scope. Each setter changes the stored
 * account and returns false when there is no account with that id.
 */
public class ExchangeAccountPolicy {

    private static final String ACTION_ADD_RESULT = "com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT";
    private static final String EXTRA_RESULT = "com.samsung.android.knox.intent.extra.RESULT";
    private static final String EXTRA_ACCOUNT_ID = "com.samsung.android.knox.intent.extra.ACCOUNT_ID";
    private static final String EXTRA_EMAIL_ADDRESS = "com.samsung.android.knox.intent.extra.EMAIL_ADDRESS";
    private static final String EXTRA_SERVER_ADDRESS = "com.samsung.android.knox.intent.extra.SERVER_ADDRESS";
    private static final int RESULT_SUCCESS = 0;
    private static final String PROTOCOL_EAS = "eas";

    private final Context mContext;
    private final android.app.enterprise.ExchangeAccountPolicy mDevice = new android.app.enterprise.ExchangeAccountPolicy(0);

    public ExchangeAccountPolicy(Context context) {
        mContext = context;
    }

    public long addNewAccount(ExchangeAccount exchange) {
        long id;
        synchronized (android.app.enterprise.ExchangeAccountPolicy.class) {
            id = mDevice.addNewAccount(exchange.displayName, exchange.emailAddress, exchange.easUser, exchange.easDomain,
                    exchange.syncLookback, exchange.syncInterval, exchange.isDefault, exchange.senderName,
                    exchange.protocolVersion, exchange.signature, exchange.emailNotificationVibrateAlways, false,
                    exchange.serverAddress, exchange.useSSL, false, exchange.acceptAllCertificates, exchange.serverPassword,
                    exchange.serverPathPrefix, exchange.peakStartTime, exchange.peakEndTime, exchange.peakDays,
                    exchange.offPeak, exchange.roamingSchedule, 0, exchange.retrivalSize, exchange.periodCalendar,
                    exchange.isNotify, exchange.syncContacts, exchange.syncCalendar, exchange.certificateData,
                    exchange.certificatePassword);
            android.app.enterprise.Account account = mDevice.getAccountDetails(id);
            account.mHostAuthRecv.mProtocol = PROTOCOL_EAS;
            account.mPeakSyncSchedule = exchange.syncInterval;
        }
        Intent result = new Intent(ACTION_ADD_RESULT);
        result.setPackage(mContext.getPackageName());
        // This stub always reports success in the result broadcast, whereas on a Knox device the
        // broadcast carries the outcome of the account setup, which can be an error code.
        result.putExtra(EXTRA_RESULT, RESULT_SUCCESS);
        result.putExtra(EXTRA_ACCOUNT_ID, id);
        result.putExtra(EXTRA_EMAIL_ADDRESS, exchange.emailAddress);
        result.putExtra(EXTRA_SERVER_ADDRESS, exchange.serverAddress);
        mContext.sendBroadcast(result);
        return id;
    }

    public boolean deleteAccount(long accountId) {
        return mDevice.deleteAccount(accountId);
    }

    public Account getAccountDetails(long accountId) {
        synchronized (android.app.enterprise.ExchangeAccountPolicy.class) {
            return copy(mDevice.getAccountDetails(accountId));
        }
    }

    public Account[] getAllEASAccounts() {
        synchronized (android.app.enterprise.ExchangeAccountPolicy.class) {
            android.app.enterprise.Account[] stored = mDevice.getAllEASAccounts();
            Account[] accounts = new Account[stored.length];
            for (int i = 0; i < stored.length; i++) {
                accounts[i] = copy(stored[i]);
            }
            return accounts;
        }
    }

    /** Returns the id of the account with this domain, user and server, or -1. */
    public long getAccountId(String easDomain, String easUser, String serverAddress) {
        return mDevice.getAccountId(easDomain, easUser, serverAddress);
    }

    /** The ActiveSync device id is the platform's Android id. */
    public String getDeviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Accounts are added at once, so none is ever pending. */
    public void removePendingAccount(String emailAddress, String easUser, String easDomain, String serverAddress) {
    }

    /** The accounts live only in this store, so there is no other party to tell. */
    public void sendAccountsChangedBroadcast() {
    }

    private static Account copy(android.app.enterprise.Account stored) {
        if (stored == null) {
            return null;
        }
        Account account = new Account();
        account.id = stored.mId;
        account.displayName = stored.mDisplayName;
        account.emailAddress = stored.mEmailAddress;
        account.senderName = stored.mSenderName;
        account.signature = stored.mSignature;
        account.protocolVersion = stored.mProtocolVersion;
        account.isDefault = stored.mIsDefault;
        account.emailNotificationVibrateAlways = stored.mEmailNotificationVibrateAlways;
        account.syncLookback = stored.mSyncLookback;
        account.syncInterval = stored.mSyncInterval;
        account.peakDays = stored.mPeakDays;
        account.peakStartMinute = stored.mPeakStartMinute;
        account.peakEndMinute = stored.mPeakEndMinute;
        account.peakSyncSchedule = stored.mPeakSyncSchedule;
        account.offPeakSyncSchedule = stored.mOffPeakSyncSchedule;
        account.roamingSyncSchedule = stored.mRoamingSyncSchedule;
        account.syncCalendar = stored.mSyncCalendar;
        account.syncContacts = stored.mSyncContacts;
        account.syncTasks = stored.mSyncTasks;
        account.syncNotes = stored.mSyncNotes;
        account.hostAuthRecv = EmailAccountPolicy.copy(stored.mHostAuthRecv);
        account.hostAuthSend = EmailAccountPolicy.copy(stored.mHostAuthSend);
        return account;
    }

    public boolean setAccountName(String name, long accountId) {
        return mDevice.setAccountName(name, accountId);
    }

    public boolean setSignature(String signature, long accountId) {
        return mDevice.setSignature(signature, accountId);
    }

    public boolean setAlwaysVibrateOnEmailNotification(boolean enable, long accountId) {
        return mDevice.setAlwaysVibrateOnEmailNotification(enable, accountId);
    }

    public boolean setAsDefaultAccount(long accountId) {
        return mDevice.setAsDefaultAccount(accountId);
    }

    public boolean setPastDaysToSync(int days, long accountId) {
        return mDevice.setPastDaysToSync(days, accountId);
    }

    public boolean setSyncPeakTimings(int peakDays, int peakStartMinute, int peakEndMinute, long accountId) {
        return mDevice.setSyncPeakTimings(peakDays, peakStartMinute, peakEndMinute, accountId);
    }

    public boolean setSyncSchedules(int peak, int offPeak, int roaming, long accountId) {
        return mDevice.setSyncSchedules(peak, offPeak, roaming, accountId);
    }

    public boolean setDataSyncs(boolean calendar, boolean contacts, boolean tasks, boolean notes, long accountId) {
        return mDevice.setDataSyncs(calendar, contacts, tasks, notes, accountId);
    }

    public boolean setSSL(boolean enable, long accountId) {
        return mDevice.setSSL(enable, accountId);
    }

    public boolean setAcceptAllCertificates(boolean accept, long accountId) {
        return mDevice.setAcceptAllCertificates(accept, accountId);
    }

    public boolean setPassword(String password, long accountId) {
        return mDevice.setPassword(password, accountId);
    }

    public void setClientAuthCert(byte[] certData, String password, long accountId) {
        mDevice.setClientAuthCert(certData, password, accountId);
    }

    public boolean allowInComingAttachments(boolean allow, long accountId) {
        return mDevice.allowInComingAttachments(allow, accountId);
    }

    public boolean isIncomingAttachmentsAllowed(long accountId) {
        return mDevice.isIncomingAttachmentsAllowed(accountId);
    }

    public boolean setIncomingAttachmentsSize(int size, long accountId) {
        return mDevice.setIncomingAttachmentsSize(size, accountId);
    }

    public int getIncomingAttachmentsSize(long accountId) {
        return mDevice.getIncomingAttachmentsSize(accountId);
    }

    public boolean setMaxCalendarAgeFilter(int maxAge, long accountId) {
        return mDevice.setMaxCalendarAgeFilter(maxAge, accountId);
    }

    public int getMaxCalendarAgeFilter(long accountId) {
        return mDevice.getMaxCalendarAgeFilter(accountId);
    }

    public boolean setMaxEmailAgeFilter(int maxAge, long accountId) {
        return mDevice.setMaxEmailAgeFilter(maxAge, accountId);
    }

    public int getMaxEmailAgeFilter(long accountId) {
        return mDevice.getMaxEmailAgeFilter(accountId);
    }

    public boolean setMaxEmailBodyTruncationSize(int size, long accountId) {
        return mDevice.setMaxEmailBodyTruncationSize(size, accountId);
    }

    public int getMaxEmailBodyTruncationSize(long accountId) {
        return mDevice.getMaxEmailBodyTruncationSize(accountId);
    }

    public boolean setMaxEmailHTMLBodyTruncationSize(int size, long accountId) {
        return mDevice.setMaxEmailHTMLBodyTruncationSize(size, accountId);
    }

    public int getMaxEmailHTMLBodyTruncationSize(long accountId) {
        return mDevice.getMaxEmailHTMLBodyTruncationSize(accountId);
    }

    public boolean setRequireSignedSMIMEMessages(long accountId, boolean require) {
        return mDevice.setRequireSignedSMIMEMessages(accountId, require);
    }

    public boolean getRequireSignedSMIMEMessages(long accountId) {
        return mDevice.getRequireSignedSMIMEMessages(accountId);
    }

    public boolean setRequireEncryptedSMIMEMessages(long accountId, boolean require) {
        return mDevice.setRequireEncryptedSMIMEMessages(accountId, require);
    }

    public boolean getRequireEncryptedSMIMEMessages(long accountId) {
        return mDevice.getRequireEncryptedSMIMEMessages(accountId);
    }

    public boolean setForceSMIMECertificateAlias(long accountId, String alias, int type) {
        return mDevice.setForceSMIMECertificateAlias(accountId, alias, type);
    }

    public boolean setForceSMIMECertificateAlias(long accountId, String storageName, String alias, int type) {
        return mDevice.setForceSMIMECertificateAlias(accountId, storageName, alias, type);
    }

    public String getSMIMECertificateAlias(long accountId, int type) {
        return mDevice.getSMIMECertificateAlias(accountId, type);
    }
}
