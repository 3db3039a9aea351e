// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.accounts;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Exchange accounts kept in memory. Each setter changes the stored account and returns false
 * when there is no account with that id.
 */
public class ExchangeAccountPolicy {

    private static final String ACTION_ADD_RESULT = "com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT";
    private static final String EXTRA_RESULT = "com.samsung.android.knox.intent.extra.RESULT";
    private static final String EXTRA_ACCOUNT_ID = "com.samsung.android.knox.intent.extra.ACCOUNT_ID";
    private static final String EXTRA_EMAIL_ADDRESS = "com.samsung.android.knox.intent.extra.EMAIL_ADDRESS";
    private static final String EXTRA_SERVER_ADDRESS = "com.samsung.android.knox.intent.extra.SERVER_ADDRESS";
    private static final int RESULT_SUCCESS = 0;
    private static final String PROTOCOL_EAS = "eas";

    private static final Map<Long, Account> sAccounts = new LinkedHashMap<>();
    /** Settings that Account has no field for, per account id. */
    private static final Map<Long, Map<String, Object>> sSettings = new HashMap<>();

    private final Context mContext;

    public ExchangeAccountPolicy(Context context) {
        mContext = context;
    }

    public long addNewAccount(ExchangeAccount exchange) {
        Account account = new Account();
        account.id = Account.nextId();
        account.displayName = exchange.displayName;
        account.emailAddress = exchange.emailAddress;
        account.senderName = exchange.senderName;
        account.signature = exchange.signature;
        account.protocolVersion = exchange.protocolVersion;
        account.isDefault = exchange.isDefault;
        account.emailNotificationVibrateAlways = exchange.emailNotificationVibrateAlways;
        account.syncLookback = exchange.syncLookback;
        account.syncInterval = exchange.syncInterval;
        account.peakDays = exchange.peakDays;
        account.peakStartMinute = exchange.peakStartTime;
        account.peakEndMinute = exchange.peakEndTime;
        account.peakSyncSchedule = exchange.syncInterval;
        account.offPeakSyncSchedule = exchange.offPeak;
        account.roamingSyncSchedule = exchange.roamingSchedule;
        account.syncCalendar = exchange.syncCalendar != 0;
        account.syncContacts = exchange.syncContacts != 0;
        HostAuth recv = new HostAuth();
        recv.protocol = PROTOCOL_EAS;
        recv.address = exchange.serverAddress;
        recv.login = exchange.easUser;
        recv.domain = exchange.easDomain;
        recv.password = exchange.serverPassword;
        recv.useSSL = exchange.useSSL;
        recv.acceptAllCertificates = exchange.acceptAllCertificates;
        account.hostAuthRecv = recv;
        synchronized (ExchangeAccountPolicy.class) {
            if (account.isDefault) {
                clearDefault();
            }
            sAccounts.put(account.id, account);
            if (exchange.certificateData != null) {
                settings(account.id).put("clientCertData", exchange.certificateData);
                settings(account.id).put("clientCertPassword", exchange.certificatePassword);
            }
        }
        Intent result = new Intent(ACTION_ADD_RESULT);
        result.setPackage(mContext.getPackageName());
        result.putExtra(EXTRA_RESULT, RESULT_SUCCESS);
        result.putExtra(EXTRA_ACCOUNT_ID, account.id);
        result.putExtra(EXTRA_EMAIL_ADDRESS, account.emailAddress);
        result.putExtra(EXTRA_SERVER_ADDRESS, recv.address);
        mContext.sendBroadcast(result);
        return account.id;
    }

    private static void clearDefault() {
        for (Account other : sAccounts.values()) {
            other.isDefault = false;
        }
    }

    private static Map<String, Object> settings(long accountId) {
        Map<String, Object> map = sSettings.get(accountId);
        if (map == null) {
            map = new HashMap<>();
            sSettings.put(accountId, map);
        }
        return map;
    }

    private static synchronized boolean putSetting(long accountId, String key, Object value) {
        if (!sAccounts.containsKey(accountId)) {
            return false;
        }
        settings(accountId).put(key, value);
        return true;
    }

    private static synchronized Object getSetting(long accountId, String key) {
        Map<String, Object> map = sSettings.get(accountId);
        return map == null ? null : map.get(key);
    }

    private static int intSetting(long accountId, String key) {
        Object value = getSetting(accountId, key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    private static boolean booleanSetting(long accountId, String key) {
        return Boolean.TRUE.equals(getSetting(accountId, key));
    }

    public boolean deleteAccount(long accountId) {
        synchronized (ExchangeAccountPolicy.class) {
            sSettings.remove(accountId);
            return sAccounts.remove(accountId) != null;
        }
    }

    public Account getAccountDetails(long accountId) {
        synchronized (ExchangeAccountPolicy.class) {
            return sAccounts.get(accountId);
        }
    }

    public Account[] getAllEASAccounts() {
        synchronized (ExchangeAccountPolicy.class) {
            return sAccounts.values().toArray(new Account[0]);
        }
    }

    /** Returns the id of the account with this domain, user and server, or -1. */
    public long getAccountId(String easDomain, String easUser, String serverAddress) {
        synchronized (ExchangeAccountPolicy.class) {
            for (Account account : sAccounts.values()) {
                HostAuth recv = account.hostAuthRecv;
                if (recv != null && equal(recv.domain, easDomain) && equal(recv.login, easUser) && equal(recv.address, serverAddress)) {
                    return account.id;
                }
            }
            return -1;
        }
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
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

    private interface Change {
        void apply(Account account);
    }

    private static synchronized boolean change(long accountId, Change change) {
        Account account = sAccounts.get(accountId);
        if (account == null) {
            return false;
        }
        change.apply(account);
        return true;
    }

    private static HostAuth recv(Account account) {
        if (account.hostAuthRecv == null) {
            account.hostAuthRecv = new HostAuth();
        }
        return account.hostAuthRecv;
    }

    public boolean setAccountName(final String name, long accountId) {
        return change(accountId, account -> account.displayName = name);
    }

    public boolean setSignature(final String signature, long accountId) {
        return change(accountId, account -> account.signature = signature);
    }

    public boolean setAlwaysVibrateOnEmailNotification(final boolean enable, long accountId) {
        return change(accountId, account -> account.emailNotificationVibrateAlways = enable);
    }

    public boolean setAsDefaultAccount(long accountId) {
        synchronized (ExchangeAccountPolicy.class) {
            if (!sAccounts.containsKey(accountId)) {
                return false;
            }
            clearDefault();
            sAccounts.get(accountId).isDefault = true;
            return true;
        }
    }

    public boolean setPastDaysToSync(final int days, long accountId) {
        return change(accountId, account -> account.syncLookback = days);
    }

    public boolean setSyncPeakTimings(final int peakDays, final int peakStartMinute, final int peakEndMinute, long accountId) {
        return change(accountId, account -> {
            account.peakDays = peakDays;
            account.peakStartMinute = peakStartMinute;
            account.peakEndMinute = peakEndMinute;
        });
    }

    public boolean setSyncSchedules(final int peak, final int offPeak, final int roaming, long accountId) {
        return change(accountId, account -> {
            account.peakSyncSchedule = peak;
            account.offPeakSyncSchedule = offPeak;
            account.roamingSyncSchedule = roaming;
        });
    }

    public boolean setDataSyncs(final boolean calendar, final boolean contacts, final boolean tasks, final boolean notes, long accountId) {
        return change(accountId, account -> {
            account.syncCalendar = calendar;
            account.syncContacts = contacts;
            account.syncTasks = tasks;
            account.syncNotes = notes;
        });
    }

    public boolean setSSL(final boolean enable, long accountId) {
        return change(accountId, account -> recv(account).useSSL = enable);
    }

    public boolean setAcceptAllCertificates(final boolean accept, long accountId) {
        return change(accountId, account -> recv(account).acceptAllCertificates = accept);
    }

    public boolean setPassword(final String password, long accountId) {
        return change(accountId, account -> recv(account).password = password);
    }

    public void setClientAuthCert(byte[] certData, String password, long accountId) {
        putSetting(accountId, "clientCertData", certData);
        putSetting(accountId, "clientCertPassword", password);
    }

    public boolean allowInComingAttachments(boolean allow, long accountId) {
        return putSetting(accountId, "incomingAttachments", allow);
    }

    public boolean isIncomingAttachmentsAllowed(long accountId) {
        return booleanSetting(accountId, "incomingAttachments");
    }

    public boolean setIncomingAttachmentsSize(int size, long accountId) {
        return putSetting(accountId, "incomingAttachmentsSize", size);
    }

    public int getIncomingAttachmentsSize(long accountId) {
        return intSetting(accountId, "incomingAttachmentsSize");
    }

    public boolean setMaxCalendarAgeFilter(int maxAge, long accountId) {
        return putSetting(accountId, "maxCalendarAgeFilter", maxAge);
    }

    public int getMaxCalendarAgeFilter(long accountId) {
        return intSetting(accountId, "maxCalendarAgeFilter");
    }

    public boolean setMaxEmailAgeFilter(int maxAge, long accountId) {
        return putSetting(accountId, "maxEmailAgeFilter", maxAge);
    }

    public int getMaxEmailAgeFilter(long accountId) {
        return intSetting(accountId, "maxEmailAgeFilter");
    }

    public boolean setMaxEmailBodyTruncationSize(int size, long accountId) {
        return putSetting(accountId, "maxEmailBodyTruncationSize", size);
    }

    public int getMaxEmailBodyTruncationSize(long accountId) {
        return intSetting(accountId, "maxEmailBodyTruncationSize");
    }

    public boolean setMaxEmailHTMLBodyTruncationSize(int size, long accountId) {
        return putSetting(accountId, "maxEmailHTMLBodyTruncationSize", size);
    }

    public int getMaxEmailHTMLBodyTruncationSize(long accountId) {
        return intSetting(accountId, "maxEmailHTMLBodyTruncationSize");
    }

    public boolean setRequireSignedSMIMEMessages(long accountId, boolean require) {
        return putSetting(accountId, "requireSignedSMIME", require);
    }

    public boolean getRequireSignedSMIMEMessages(long accountId) {
        return booleanSetting(accountId, "requireSignedSMIME");
    }

    public boolean setRequireEncryptedSMIMEMessages(long accountId, boolean require) {
        return putSetting(accountId, "requireEncryptedSMIME", require);
    }

    public boolean getRequireEncryptedSMIMEMessages(long accountId) {
        return booleanSetting(accountId, "requireEncryptedSMIME");
    }

    public boolean setForceSMIMECertificateAlias(long accountId, String alias, int type) {
        return putSetting(accountId, "smimeAlias." + type, alias);
    }

    public boolean setForceSMIMECertificateAlias(long accountId, String storageName, String alias, int type) {
        return putSetting(accountId, "smimeAlias." + type, alias) && putSetting(accountId, "smimeStorage." + type, storageName);
    }

    public String getSMIMECertificateAlias(long accountId, int type) {
        return (String) getSetting(accountId, "smimeAlias." + type);
    }
}
