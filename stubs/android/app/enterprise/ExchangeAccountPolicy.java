// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Exchange accounts of one scope (the device, or one container), kept in memory. Ids are handed
 * out in order; -1 means no such account. Per-account settings without an Account field (S/MIME,
 * attachment and filter limits) sit in a side map under the setter's name.
 */
public class ExchangeAccountPolicy {
    /** EAS device id the device reports; the start sets it, null until then. */
    public static String sDeviceId;

    private static final Map<Integer, Map<Long, Account>> sAccounts = new HashMap<>();
    private static final Map<Long, Map<String, Object>> sSettings = new HashMap<>();
    private static long sNextId = 1;

    private final int mScope;

    public ExchangeAccountPolicy(int scope) {
        mScope = scope;
    }

    private Map<Long, Account> accounts() {
        Map<Long, Account> map = sAccounts.get(mScope);
        if (map == null) {
            map = new HashMap<>();
            sAccounts.put(mScope, map);
        }
        return map;
    }

    /** A change to one stored account. */
    private interface Change {
        void apply(Account account);
    }

    /** Applies the change to the account; false when the scope has no such account. */
    private boolean change(long accountId, Change change) {
        synchronized (ExchangeAccountPolicy.class) {
            Account account = accounts().get(accountId);
            if (account != null) {
                change.apply(account);
            }
            return account != null;
        }
    }

    /**
     * This stub ignores serverPathPrefix, reserved, retrivalSize, periodCalendar and isNotify:
     * they reach no stored field, so no getter can return them. Samsung's SDK applies them to the
     * Exchange account it creates.
     */
    public long addNewAccount(String displayName, String emailAddress, String easUser,
            String easDomain, int syncLookback, int syncInterval, boolean isDefault, String senderName,
            String protocolVersion, String signature, boolean vibrateAlways, boolean vibrateWhenSilent,
            String serverAddress, boolean useSSL, boolean useTLS, boolean acceptAllCertificates,
            String serverPassword, String serverPathPrefix, int peakStartTime, int peakEndTime,
            int peakDays, int offPeakSyncSchedule, int roamingSyncSchedule, int reserved,
            int retrivalSize, int periodCalendar, boolean isNotify, int syncContacts, int syncCalendar,
            byte[] certData, String certPassword) {
        synchronized (ExchangeAccountPolicy.class) {
            Account account = new Account();
            account.mId = sNextId++;
            account.mHostAuthRecv = new HostAuth();
            account.mDisplayName = displayName;
            account.mEmailAddress = emailAddress;
            account.mHostAuthRecv.mLogin = easUser;
            account.mHostAuthRecv.mDomain = easDomain;
            account.mHostAuthRecv.mAddress = serverAddress;
            account.mHostAuthRecv.mPassword = serverPassword;
            account.mHostAuthRecv.mUseSSL = useSSL;
            account.mHostAuthRecv.mUseTLS = useTLS;
            account.mHostAuthRecv.mAcceptAllCertificates = acceptAllCertificates;
            account.mSyncLookback = syncLookback;
            account.mSyncInterval = syncInterval;
            account.mSenderName = senderName;
            account.mProtocolVersion = protocolVersion;
            account.mSignature = signature;
            account.mEmailNotificationVibrateAlways = vibrateAlways;
            account.mEmailNotificationVibrateWhenSilent = vibrateWhenSilent;
            account.mPeakStartMinute = peakStartTime;
            account.mPeakEndMinute = peakEndTime;
            account.mPeakDays = peakDays;
            account.mOffPeakSyncSchedule = offPeakSyncSchedule;
            account.mRoamingSyncSchedule = roamingSyncSchedule;
            account.mSyncContacts = syncContacts != 0;
            account.mSyncCalendar = syncCalendar != 0;
            accounts().put(account.mId, account);
            if (isDefault) {
                setAsDefaultAccount(account.mId);
            }
            if (certData != null) {
                setClientAuthCert(certData, certPassword, account.mId);
            }
            return account.mId;
        }
    }

    public long setAccountBaseParameters(String user, String domain, String emailAddress,
            String host, long accountId) {
        synchronized (ExchangeAccountPolicy.class) {
            Account account = accounts().get(accountId);
            if (account == null) {
                return -1;
            }
            account.mHostAuthRecv.mLogin = user;
            account.mHostAuthRecv.mDomain = domain;
            account.mEmailAddress = emailAddress;
            account.mHostAuthRecv.mAddress = host;
            return accountId;
        }
    }

    public boolean setHost(String host, long accountId) {
        return change(accountId, a -> a.mHostAuthRecv.mAddress = host);
    }

    public boolean setUser(String user, long accountId) {
        return change(accountId, a -> a.mHostAuthRecv.mLogin = user);
    }

    public boolean setDomain(String domain, long accountId) {
        return change(accountId, a -> a.mHostAuthRecv.mDomain = domain);
    }

    public boolean setPassword(String password, long accountId) {
        return change(accountId, a -> a.mHostAuthRecv.mPassword = password);
    }

    public boolean setSSL(boolean ssl, long accountId) {
        return change(accountId, a -> a.mHostAuthRecv.mUseSSL = ssl);
    }

    public boolean setAcceptAllCertificates(boolean accept, long accountId) {
        return change(accountId, a -> a.mHostAuthRecv.mAcceptAllCertificates = accept);
    }

    public boolean setEmailAddress(String emailAddress, long accountId) {
        return change(accountId, a -> a.mEmailAddress = emailAddress);
    }

    public boolean setAccountName(String displayName, long accountId) {
        return change(accountId, a -> a.mDisplayName = displayName);
    }

    public boolean setSenderName(String senderName, long accountId) {
        return change(accountId, a -> a.mSenderName = senderName);
    }

    public boolean setSignature(String signature, long accountId) {
        return change(accountId, a -> a.mSignature = signature);
    }

    public boolean setProtocolVersion(String protocolVersion, long accountId) {
        return change(accountId, a -> a.mProtocolVersion = protocolVersion);
    }

    public boolean setAlwaysVibrateOnEmailNotification(boolean enabled, long accountId) {
        return change(accountId, a -> a.mEmailNotificationVibrateAlways = enabled);
    }

    public boolean setSilentVibrateOnEmailNotification(boolean enabled, long accountId) {
        return change(accountId, a -> a.mEmailNotificationVibrateWhenSilent = enabled);
    }

    public boolean setPastDaysToSync(int days, long accountId) {
        return change(accountId, a -> a.mSyncLookback = days);
    }

    public boolean setSyncInterval(int interval, long accountId) {
        return change(accountId, a -> a.mSyncInterval = interval);
    }

    public boolean setSyncPeakTimings(int peakDays, int peakStartMinute, int peakEndMinute,
            long accountId) {
        return change(accountId, a -> {
            a.mPeakDays = peakDays;
            a.mPeakStartMinute = peakStartMinute;
            a.mPeakEndMinute = peakEndMinute;
        });
    }

    public boolean setSyncSchedules(int peakSchedule, int offPeakSchedule, int roamingSchedule,
            long accountId) {
        return change(accountId, a -> {
            a.mPeakSyncSchedule = peakSchedule;
            a.mOffPeakSyncSchedule = offPeakSchedule;
            a.mRoamingSyncSchedule = roamingSchedule;
        });
    }

    public boolean setDataSyncs(boolean calendar, boolean contacts, boolean tasks, boolean notes,
            long accountId) {
        return change(accountId, a -> {
            a.mSyncCalendar = calendar;
            a.mSyncContacts = contacts;
            a.mSyncTasks = tasks;
            a.mSyncNotes = notes;
        });
    }

    /** Makes this account the only default one of its scope. */
    public boolean setAsDefaultAccount(long accountId) {
        synchronized (ExchangeAccountPolicy.class) {
            if (!accounts().containsKey(accountId)) {
                return false;
            }
            for (Account account : accounts().values()) {
                account.mIsDefault = account.mId == accountId;
            }
            return true;
        }
    }

    public long getAccountId(String domain, String user, String serverAddress) {
        synchronized (ExchangeAccountPolicy.class) {
            for (Account account : accounts().values()) {
                HostAuth auth = account.mHostAuthRecv;
                if (same(domain, auth.mDomain) && same(user, auth.mLogin) && same(serverAddress, auth.mAddress)) {
                    return account.mId;
                }
            }
            return -1;
        }
    }

    public Account getAccountDetails(long accountId) {
        return accounts().get(accountId);
    }

    public Account[] getAllEASAccounts() {
        synchronized (ExchangeAccountPolicy.class) {
            return accounts().values().toArray(new Account[0]);
        }
    }

    public boolean deleteAccount(long accountId) {
        synchronized (ExchangeAccountPolicy.class) {
            sSettings.remove(accountId);
            return accounts().remove(accountId) != null;
        }
    }

    /** Drops the matching account that was added but never synced (here: every stored one). */
    public void removePendingAccount(String emailAddress, String user, String domain,
            String serverAddress) {
        synchronized (ExchangeAccountPolicy.class) {
            Iterator<Account> it = accounts().values().iterator();
            while (it.hasNext()) {
                Account account = it.next();
                HostAuth auth = account.mHostAuthRecv;
                if (same(emailAddress, account.mEmailAddress) && same(user, auth.mLogin)
                        && same(domain, auth.mDomain) && same(serverAddress, auth.mAddress)) {
                    sSettings.remove(account.mId);
                    it.remove();
                }
            }
        }
    }

    /** Accounts live only in this process, so there is no one else to tell. */
    public void sendAccountsChangedBroadcast() {
    }

    public String getDeviceId() {
        return sDeviceId;
    }

    public boolean setClientAuthCert(byte[] certificate, String password, long accountId) {
        return put(accountId, "clientAuthCert", new Object[]{certificate, password});
    }

    public boolean setRequireSignedSMIMEMessages(long accountId, boolean value) {
        return put(accountId, "requireSigned", value);
    }

    public boolean getRequireSignedSMIMEMessages(long accountId) {
        return Boolean.TRUE.equals(get(accountId, "requireSigned"));
    }

    public boolean setRequireEncryptedSMIMEMessages(long accountId, boolean value) {
        return put(accountId, "requireEncrypted", value);
    }

    public boolean getRequireEncryptedSMIMEMessages(long accountId) {
        return Boolean.TRUE.equals(get(accountId, "requireEncrypted"));
    }

    /** 0 when stored, -1 for an unknown account. */
    public int setForceSMIMECertificate(long accountId, String certPath, String certPassword) {
        return put(accountId, "forceCert", certPath) ? 0 : -1;
    }

    public boolean getForceSMIMECertificate(long accountId) {
        return get(accountId, "forceCert") != null;
    }

    public boolean setReleaseSMIMECertificate(long accountId) {
        return put(accountId, "forceCert", null);
    }

    public int setForceSMIMECertificateForSigning(long accountId, String certPath,
            String certPassword) {
        return put(accountId, "forceSigningCert", certPath) ? 0 : -1;
    }

    public boolean getForceSMIMECertificateForSigning(long accountId) {
        return get(accountId, "forceSigningCert") != null;
    }

    public boolean setReleaseSMIMECertificateForSigning(long accountId) {
        return put(accountId, "forceSigningCert", null);
    }

    public int setForceSMIMECertificateForEncryption(long accountId, String certPath,
            String certPassword) {
        return put(accountId, "forceEncryptionCert", certPath) ? 0 : -1;
    }

    public boolean getForceSMIMECertificateForEncryption(long accountId) {
        return get(accountId, "forceEncryptionCert") != null;
    }

    public boolean setReleaseSMIMECertificateForEncryption(long accountId) {
        return put(accountId, "forceEncryptionCert", null);
    }

    public boolean setForceSMIMECertificateAlias(long accountId, String alias, int type) {
        return put(accountId, "smimeAlias" + type, alias);
    }

    /**
     * The provider argument is dropped here, so this overload stores the same entry as the one
     * without it. In Samsung's SDK the provider is part of how the alias is set.
     */
    public boolean setForceSMIMECertificateAlias(long accountId, String provider, String alias,
            int type) {
        return put(accountId, "smimeAlias" + type, alias);
    }

    public String getSMIMECertificateAlias(long accountId, int type) {
        return (String) get(accountId, "smimeAlias" + type);
    }

    public boolean allowInComingAttachments(boolean allow, long accountId) {
        return put(accountId, "attachmentsAllowed", allow);
    }

    /** Attachments are allowed until a policy says otherwise. */
    public boolean isIncomingAttachmentsAllowed(long accountId) {
        return !Boolean.FALSE.equals(get(accountId, "attachmentsAllowed"));
    }

    public boolean setIncomingAttachmentsSize(int size, long accountId) {
        return put(accountId, "attachmentsSize", size);
    }

    public int getIncomingAttachmentsSize(long accountId) {
        return getInt(accountId, "attachmentsSize");
    }

    public boolean setMaxCalendarAgeFilter(int filter, long accountId) {
        return put(accountId, "calendarAge", filter);
    }

    public int getMaxCalendarAgeFilter(long accountId) {
        return getInt(accountId, "calendarAge");
    }

    public boolean setMaxEmailAgeFilter(int filter, long accountId) {
        return put(accountId, "emailAge", filter);
    }

    public int getMaxEmailAgeFilter(long accountId) {
        return getInt(accountId, "emailAge");
    }

    public boolean setMaxEmailBodyTruncationSize(int size, long accountId) {
        return put(accountId, "bodyTruncation", size);
    }

    public int getMaxEmailBodyTruncationSize(long accountId) {
        return getInt(accountId, "bodyTruncation");
    }

    public boolean setMaxEmailHTMLBodyTruncationSize(int size, long accountId) {
        return put(accountId, "htmlBodyTruncation", size);
    }

    public int getMaxEmailHTMLBodyTruncationSize(long accountId) {
        return getInt(accountId, "htmlBodyTruncation");
    }

    private boolean put(long accountId, String key, Object value) {
        synchronized (ExchangeAccountPolicy.class) {
            if (!accounts().containsKey(accountId)) {
                return false;
            }
            Map<String, Object> settings = sSettings.get(accountId);
            if (settings == null) {
                settings = new HashMap<>();
                sSettings.put(accountId, settings);
            }
            settings.put(key, value);
            return true;
        }
    }

    private Object get(long accountId, String key) {
        synchronized (ExchangeAccountPolicy.class) {
            Map<String, Object> settings = sSettings.get(accountId);
            return settings == null ? null : settings.get(key);
        }
    }

    private int getInt(long accountId, String key) {
        Object value = get(accountId, key);
        return value == null ? 0 : (Integer) value;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
