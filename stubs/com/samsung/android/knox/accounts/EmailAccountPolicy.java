// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.accounts;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POP3/IMAP accounts kept in memory. Each setter changes the stored account and returns false
 * (or -1 for the address setters) when there is no account with that id.
 */
public class EmailAccountPolicy {

    private static final String ACTION_ADD_RESULT = "com.samsung.android.knox.intent.action.EMAIL_ACCOUNT_ADD_RESULT";
    private static final String EXTRA_ACCOUNT_ID = "com.samsung.android.knox.intent.extra.ACCOUNT_ID";
    private static final String EXTRA_EMAIL_ADDRESS = "com.samsung.android.knox.intent.extra.EMAIL_ADDRESS";
    private static final String EXTRA_INCOMING_SERVER_ADDRESS = "com.samsung.android.knox.intent.extra.INCOMING_SERVER_ADDRESS";
    private static final String EXTRA_INCOMING_PROTOCOL = "com.samsung.android.knox.intent.extra.INCOMING_PROTOCOL";

    private static final Map<Long, Account> sAccounts = new LinkedHashMap<>();

    private final Context mContext;

    public EmailAccountPolicy(Context context) {
        mContext = context;
    }

    public long addNewAccount(EmailAccount email) {
        Account account = new Account();
        account.id = Account.nextId();
        account.emailAddress = email.emailAddress;
        account.signature = email.signature;
        HostAuth recv = new HostAuth();
        recv.protocol = email.incomingProtocol;
        recv.address = email.incomingServerAddress;
        recv.port = email.incomingServerPort;
        recv.login = email.incomingServerLogin;
        recv.password = email.incomingServerPassword;
        recv.useSSL = email.incomingServerUseSSL;
        recv.useTLS = email.incomingServerUseTLS;
        recv.acceptAllCertificates = email.incomingServerAcceptAllCertificates;
        account.hostAuthRecv = recv;
        HostAuth send = new HostAuth();
        send.protocol = email.outgoingProtocol;
        send.address = email.outgoingServerAddress;
        send.port = email.outgoingServerPort;
        send.login = email.outgoingServerLogin;
        send.password = email.outgoingServerPassword;
        send.useSSL = email.outgoingServerUseSSL;
        send.useTLS = email.outgoingServerUseTLS;
        send.acceptAllCertificates = email.outgoingServerAcceptAllCertificates;
        account.hostAuthSend = send;
        synchronized (EmailAccountPolicy.class) {
            sAccounts.put(account.id, account);
        }
        Intent result = new Intent(ACTION_ADD_RESULT);
        result.setPackage(mContext.getPackageName());
        result.putExtra(EXTRA_ACCOUNT_ID, account.id);
        result.putExtra(EXTRA_EMAIL_ADDRESS, account.emailAddress);
        result.putExtra(EXTRA_INCOMING_SERVER_ADDRESS, recv.address);
        result.putExtra(EXTRA_INCOMING_PROTOCOL, recv.protocol);
        mContext.sendBroadcast(result);
        return account.id;
    }

    public boolean deleteAccount(long accountId) {
        synchronized (EmailAccountPolicy.class) {
            return sAccounts.remove(accountId) != null;
        }
    }

    public Account getAccountDetails(long accountId) {
        synchronized (EmailAccountPolicy.class) {
            return sAccounts.get(accountId);
        }
    }

    public Account[] getAllEmailAccounts() {
        synchronized (EmailAccountPolicy.class) {
            return sAccounts.values().toArray(new Account[0]);
        }
    }

    /** Returns the id of the account with this incoming login, server and protocol, or -1. */
    public long getAccountId(String login, String serverAddress, String protocol) {
        synchronized (EmailAccountPolicy.class) {
            for (Account account : sAccounts.values()) {
                HostAuth recv = account.hostAuthRecv;
                if (recv != null && equal(recv.login, login) && equal(recv.address, serverAddress) && equal(recv.protocol, protocol)) {
                    return account.id;
                }
            }
            return -1;
        }
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Accounts are added at once, so none is ever pending. */
    public void removePendingAccount(String emailAddress, String incomingProtocol, String incomingServerAddress) {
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

    private static HostAuth send(Account account) {
        if (account.hostAuthSend == null) {
            account.hostAuthSend = new HostAuth();
        }
        return account.hostAuthSend;
    }

    public boolean setAccountName(final String name, long accountId) {
        return change(accountId, account -> account.displayName = name);
    }

    public boolean setSenderName(final String senderName, long accountId) {
        return change(accountId, account -> account.senderName = senderName);
    }

    public boolean setSignature(final String signature, long accountId) {
        return change(accountId, account -> account.signature = signature);
    }

    public boolean setAlwaysVibrateOnEmailNotification(final boolean enable, long accountId) {
        return change(accountId, account -> account.emailNotificationVibrateAlways = enable);
    }

    public boolean setAsDefaultAccount(long accountId) {
        synchronized (EmailAccountPolicy.class) {
            if (!sAccounts.containsKey(accountId)) {
                return false;
            }
            for (Account other : sAccounts.values()) {
                other.isDefault = other.id == accountId;
            }
            return true;
        }
    }

    public boolean setInComingProtocol(final String protocol, long accountId) {
        return change(accountId, account -> recv(account).protocol = protocol);
    }

    /** Returns the account id, which does not change, or -1 when there is no such account. */
    public long setInComingServerAddress(final String address, long accountId) {
        return change(accountId, account -> recv(account).address = address) ? accountId : -1;
    }

    public boolean setInComingServerPort(final int port, long accountId) {
        return change(accountId, account -> recv(account).port = port);
    }

    public boolean setInComingServerPassword(final String password, long accountId) {
        return change(accountId, account -> recv(account).password = password);
    }

    public boolean setInComingServerSSL(final boolean enable, long accountId) {
        return change(accountId, account -> recv(account).useSSL = enable);
    }

    public boolean setInComingServerAcceptAllCertificates(final boolean accept, long accountId) {
        return change(accountId, account -> recv(account).acceptAllCertificates = accept);
    }

    public long setOutGoingServerAddress(final String address, long accountId) {
        return change(accountId, account -> send(account).address = address) ? accountId : -1;
    }

    public boolean setOutGoingServerPort(final int port, long accountId) {
        return change(accountId, account -> send(account).port = port);
    }

    public boolean setOutGoingServerPassword(final String password, long accountId) {
        return change(accountId, account -> send(account).password = password);
    }

    public boolean setOutGoingServerSSL(final boolean enable, long accountId) {
        return change(accountId, account -> send(account).useSSL = enable);
    }

    public boolean setOutGoingServerAcceptAllCertificates(final boolean accept, long accountId) {
        return change(accountId, account -> send(account).acceptAllCertificates = accept);
    }
}
