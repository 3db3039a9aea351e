// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Plain (IMAP/POP) email accounts of one scope (the device, or one container), kept in memory.
 * -1 means no such account.
 */
public class EmailAccountPolicy {
    /**
     * Accounts are kept only in this process's memory, by scope and then by id. The device's SDK
     * instead writes them to the email app's own account store, where the email app shows and
     * syncs them.
     */
    private static final Map<Integer, Map<Long, Account>> sAccounts = new HashMap<>();
    private static long sNextId = 1;

    private final int mScope;

    public EmailAccountPolicy(int scope) {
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
        synchronized (EmailAccountPolicy.class) {
            Account account = accounts().get(accountId);
            if (account != null) {
                change.apply(account);
            }
            return account != null;
        }
    }

    public long addNewAccount(String emailAddress, String inComingProtocol,
            String inComingServerAddress, int inComingServerPort, String inComingServerLogin,
            String inComingServerPassword, String outGoingProtocol, String outGoingServerAddress,
            int outGoingServerPort, String outGoingServerLogin, String outGoingServerPassword,
            boolean outGoingServerUseSSL, boolean outGoingServerUseTLS,
            boolean outGoingServerAcceptAllCertificates, boolean inComingServerUseSSL,
            boolean inComingServerUseTLS, boolean inComingServerAcceptAllCertificates, String signature,
            boolean isNotify) {
        // Every call stores a new account; none is refused, and isNotify is ignored. The device's
        // SDK reports a failure as -1 and applies isNotify to the account's new-mail
        // notifications.
        synchronized (EmailAccountPolicy.class) {
            Account account = new Account();
            account.mId = sNextId++;
            account.mEmailAddress = emailAddress;
            account.mSignature = signature;
            account.mHostAuthRecv = hostAuth(inComingProtocol, inComingServerAddress, inComingServerPort,
                    inComingServerLogin, inComingServerPassword, inComingServerUseSSL, inComingServerUseTLS,
                    inComingServerAcceptAllCertificates);
            account.mHostAuthSend = hostAuth(outGoingProtocol, outGoingServerAddress, outGoingServerPort,
                    outGoingServerLogin, outGoingServerPassword, outGoingServerUseSSL, outGoingServerUseTLS,
                    outGoingServerAcceptAllCertificates);
            accounts().put(account.mId, account);
            return account.mId;
        }
    }

    private static HostAuth hostAuth(String protocol, String address, int port, String login, String password,
            boolean useSSL, boolean useTLS, boolean acceptAllCertificates) {
        HostAuth auth = new HostAuth();
        auth.mProtocol = protocol;
        auth.mAddress = address;
        auth.mPort = port;
        auth.mLogin = login;
        auth.mPassword = password;
        auth.mUseSSL = useSSL;
        auth.mUseTLS = useTLS;
        auth.mAcceptAllCertificates = acceptAllCertificates;
        return auth;
    }

    public boolean setAccountName(String name, long accId) {
        return change(accId, a -> a.mDisplayName = name);
    }

    public long setEmailAddress(String emailAddress, long accId) {
        return change(accId, a -> a.mEmailAddress = emailAddress) ? accId : -1;
    }

    public boolean setSenderName(String senderName, long accId) {
        return change(accId, a -> a.mSenderName = senderName);
    }

    public boolean setSignature(String signature, long accId) {
        return change(accId, a -> a.mSignature = signature);
    }

    public boolean setAlwaysVibrateOnEmailNotification(boolean enable, long accId) {
        return change(accId, a -> a.mEmailNotificationVibrateAlways = enable);
    }

    public boolean setSilentVibrateOnEmailNotification(boolean enable, long accId) {
        return change(accId, a -> a.mEmailNotificationVibrateWhenSilent = enable);
    }

    public boolean setInComingProtocol(String protocol, long accId) {
        return change(accId, a -> a.mHostAuthRecv.mProtocol = protocol);
    }

    public long setInComingServerAddress(String address, long accId) {
        return change(accId, a -> a.mHostAuthRecv.mAddress = address) ? accId : -1;
    }

    public boolean setInComingServerPort(int port, long accId) {
        return change(accId, a -> a.mHostAuthRecv.mPort = port);
    }

    public boolean setInComingServerSSL(boolean enable, long accId) {
        return change(accId, a -> a.mHostAuthRecv.mUseSSL = enable);
    }

    public boolean setInComingServerAcceptAllCertificates(boolean accept, long accId) {
        return change(accId, a -> a.mHostAuthRecv.mAcceptAllCertificates = accept);
    }

    public long setOutGoingServerAddress(String address, long accId) {
        return change(accId, a -> a.mHostAuthSend.mAddress = address) ? accId : -1;
    }

    public boolean setOutGoingServerPort(int port, long accId) {
        return change(accId, a -> a.mHostAuthSend.mPort = port);
    }

    public boolean setOutGoingServerSSL(boolean enable, long accId) {
        return change(accId, a -> a.mHostAuthSend.mUseSSL = enable);
    }

    public boolean setOutGoingServerAcceptAllCertificates(boolean accept, long accId) {
        return change(accId, a -> a.mHostAuthSend.mAcceptAllCertificates = accept);
    }

    /** Makes this account the only default one of its scope. */
    public boolean setAsDefaultAccount(long accId) {
        synchronized (EmailAccountPolicy.class) {
            if (!accounts().containsKey(accId)) {
                return false;
            }
            for (Account account : accounts().values()) {
                account.mIsDefault = account.mId == accId;
            }
            return true;
        }
    }

    public long getAccountId(String login, String serverAddress, String protocol) {
        synchronized (EmailAccountPolicy.class) {
            for (Account account : accounts().values()) {
                HostAuth auth = account.mHostAuthRecv;
                if (same(login, auth.mLogin) && same(serverAddress, auth.mAddress) && same(protocol, auth.mProtocol)) {
                    return account.mId;
                }
            }
            return -1;
        }
    }

    public Account getAccountDetails(long accId) {
        synchronized (EmailAccountPolicy.class) {
            return accounts().get(accId);
        }
    }

    public Account[] getAllEmailAccounts() {
        synchronized (EmailAccountPolicy.class) {
            return accounts().values().toArray(new Account[0]);
        }
    }

    public boolean deleteAccount(long accId) {
        synchronized (EmailAccountPolicy.class) {
            return accounts().remove(accId) != null;
        }
    }

    /** Accounts live only in this process, so there is no one else to tell. */
    public void sendAccountsChangedBroadcast() {
    }

    /** Drops the matching account that was added but never synced (here: every stored one). */
    public void removePendingAccount(String emailAddress, String inComingProtocol,
            String inComingServerAddress) {
        synchronized (EmailAccountPolicy.class) {
            Iterator<Account> it = accounts().values().iterator();
            while (it.hasNext()) {
                Account account = it.next();
                if (same(emailAddress, account.mEmailAddress) && same(inComingProtocol, account.mHostAuthRecv.mProtocol)
                        && same(inComingServerAddress, account.mHostAuthRecv.mAddress)) {
                    it.remove();
                }
            }
        }
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
