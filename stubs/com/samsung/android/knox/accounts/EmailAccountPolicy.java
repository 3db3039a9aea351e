// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.accounts;

import android.content.Context;
import android.content.Intent;

/**
 * POP3/IMAP accounts of the device. The device keeps one account store for both SDK namespaces,
 * so these calls act on the accounts of android.app.enterprise.EmailAccountPolicy's device scope.
 * Each setter changes the stored account and returns false (or -1 for the address setters) when
 * there is no account with that id.
 */
public class EmailAccountPolicy {

    private static final String ACTION_ADD_RESULT = "com.samsung.android.knox.intent.action.EMAIL_ACCOUNT_ADD_RESULT";
    private static final String EXTRA_ACCOUNT_ID = "com.samsung.android.knox.intent.extra.ACCOUNT_ID";
    private static final String EXTRA_EMAIL_ADDRESS = "com.samsung.android.knox.intent.extra.EMAIL_ADDRESS";
    private static final String EXTRA_INCOMING_SERVER_ADDRESS = "com.samsung.android.knox.intent.extra.INCOMING_SERVER_ADDRESS";
    private static final String EXTRA_INCOMING_PROTOCOL = "com.samsung.android.knox.intent.extra.INCOMING_PROTOCOL";

    private final Context mContext;
    private final android.app.enterprise.EmailAccountPolicy mDevice = new android.app.enterprise.EmailAccountPolicy(0);

    public EmailAccountPolicy(Context context) {
        mContext = context;
    }

    public long addNewAccount(EmailAccount email) {
        long id = mDevice.addNewAccount(email.emailAddress, email.incomingProtocol, email.incomingServerAddress,
                email.incomingServerPort, email.incomingServerLogin, email.incomingServerPassword, email.outgoingProtocol,
                email.outgoingServerAddress, email.outgoingServerPort, email.outgoingServerLogin, email.outgoingServerPassword,
                email.outgoingServerUseSSL, email.outgoingServerUseTLS, email.outgoingServerAcceptAllCertificates,
                email.incomingServerUseSSL, email.incomingServerUseTLS, email.incomingServerAcceptAllCertificates,
                email.signature, email.isNotify);
        Intent result = new Intent(ACTION_ADD_RESULT);
        result.setPackage(mContext.getPackageName());
        result.putExtra(EXTRA_ACCOUNT_ID, id);
        result.putExtra(EXTRA_EMAIL_ADDRESS, email.emailAddress);
        result.putExtra(EXTRA_INCOMING_SERVER_ADDRESS, email.incomingServerAddress);
        result.putExtra(EXTRA_INCOMING_PROTOCOL, email.incomingProtocol);
        mContext.sendBroadcast(result);
        return id;
    }

    public boolean deleteAccount(long accountId) {
        return mDevice.deleteAccount(accountId);
    }

    public Account getAccountDetails(long accountId) {
        synchronized (android.app.enterprise.EmailAccountPolicy.class) {
            return copy(mDevice.getAccountDetails(accountId));
        }
    }

    public Account[] getAllEmailAccounts() {
        synchronized (android.app.enterprise.EmailAccountPolicy.class) {
            android.app.enterprise.Account[] stored = mDevice.getAllEmailAccounts();
            Account[] accounts = new Account[stored.length];
            for (int i = 0; i < stored.length; i++) {
                accounts[i] = copy(stored[i]);
            }
            return accounts;
        }
    }

    /** Returns the id of the account with this incoming login, server and protocol, or -1. */
    public long getAccountId(String login, String serverAddress, String protocol) {
        return mDevice.getAccountId(login, serverAddress, protocol);
    }

    /** Accounts are added at once, so none is ever pending. */
    public void removePendingAccount(String emailAddress, String incomingProtocol, String incomingServerAddress) {
    }

    /** The accounts live only in this store, so there is no other party to tell. */
    public void sendAccountsChangedBroadcast() {
    }

    private static Account copy(android.app.enterprise.Account stored) {
        if (stored == null) {
            return null;
        }
        // Only the id, names, address, signature, default flag, vibrate setting and both host
        // settings are copied; protocolVersion, the sync keys, flags, message count, sync
        // interval, lookback, peak and roaming schedules and the four sync switches keep their
        // Java defaults (null, 0 or false), whereas the SDK's account details carry the device
        // account's values for them.
        Account account = new Account();
        account.id = stored.mId;
        account.displayName = stored.mDisplayName;
        account.emailAddress = stored.mEmailAddress;
        account.senderName = stored.mSenderName;
        account.signature = stored.mSignature;
        account.isDefault = stored.mIsDefault;
        account.emailNotificationVibrateAlways = stored.mEmailNotificationVibrateAlways;
        account.hostAuthRecv = copy(stored.mHostAuthRecv);
        account.hostAuthSend = copy(stored.mHostAuthSend);
        return account;
    }

    /** The device store's host settings as this namespace's HostAuth (also for Exchange accounts). */
    static HostAuth copy(android.app.enterprise.HostAuth stored) {
        if (stored == null) {
            return null;
        }
        HostAuth auth = new HostAuth();
        auth.id = stored.mId;
        auth.protocol = stored.mProtocol;
        auth.address = stored.mAddress;
        auth.port = stored.mPort;
        auth.login = stored.mLogin;
        auth.password = stored.mPassword;
        auth.domain = stored.mDomain;
        auth.useSSL = stored.mUseSSL;
        auth.useTLS = stored.mUseTLS;
        auth.acceptAllCertificates = stored.mAcceptAllCertificates;
        return auth;
    }

    private interface Change {
        void apply(android.app.enterprise.Account account);
    }

    private boolean change(long accountId, Change change) {
        synchronized (android.app.enterprise.EmailAccountPolicy.class) {
            android.app.enterprise.Account account = mDevice.getAccountDetails(accountId);
            if (account == null) {
                return false;
            }
            change.apply(account);
            return true;
        }
    }

    public boolean setAccountName(final String name, long accountId) {
        return change(accountId, account -> account.mDisplayName = name);
    }

    public boolean setSenderName(final String senderName, long accountId) {
        return change(accountId, account -> account.mSenderName = senderName);
    }

    public boolean setSignature(final String signature, long accountId) {
        return change(accountId, account -> account.mSignature = signature);
    }

    public boolean setAlwaysVibrateOnEmailNotification(final boolean enable, long accountId) {
        return change(accountId, account -> account.mEmailNotificationVibrateAlways = enable);
    }

    public boolean setAsDefaultAccount(long accountId) {
        return mDevice.setAsDefaultAccount(accountId);
    }

    public boolean setInComingProtocol(final String protocol, long accountId) {
        return change(accountId, account -> account.mHostAuthRecv.mProtocol = protocol);
    }

    /** Returns the account id, which does not change, or -1 when there is no such account. */
    public long setInComingServerAddress(final String address, long accountId) {
        return change(accountId, account -> account.mHostAuthRecv.mAddress = address) ? accountId : -1;
    }

    public boolean setInComingServerPort(final int port, long accountId) {
        return change(accountId, account -> account.mHostAuthRecv.mPort = port);
    }

    public boolean setInComingServerPassword(final String password, long accountId) {
        return change(accountId, account -> account.mHostAuthRecv.mPassword = password);
    }

    public boolean setInComingServerSSL(final boolean enable, long accountId) {
        return change(accountId, account -> account.mHostAuthRecv.mUseSSL = enable);
    }

    public boolean setInComingServerAcceptAllCertificates(final boolean accept, long accountId) {
        return change(accountId, account -> account.mHostAuthRecv.mAcceptAllCertificates = accept);
    }

    public long setOutGoingServerAddress(final String address, long accountId) {
        return change(accountId, account -> account.mHostAuthSend.mAddress = address) ? accountId : -1;
    }

    public boolean setOutGoingServerPort(final int port, long accountId) {
        return change(accountId, account -> account.mHostAuthSend.mPort = port);
    }

    public boolean setOutGoingServerPassword(final String password, long accountId) {
        return change(accountId, account -> account.mHostAuthSend.mPassword = password);
    }

    public boolean setOutGoingServerSSL(final boolean enable, long accountId) {
        return change(accountId, account -> account.mHostAuthSend.mUseSSL = enable);
    }

    public boolean setOutGoingServerAcceptAllCertificates(final boolean accept, long accountId) {
        return change(accountId, account -> account.mHostAuthSend.mAcceptAllCertificates = accept);
    }
}
