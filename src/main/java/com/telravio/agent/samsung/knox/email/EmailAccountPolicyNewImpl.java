/*
 * Adapts the com.samsung.android.knox.accounts email and Exchange policies to IEmailAccountPolicy,
 * converting between the library's Account objects and KnoxEmailAccount. The constructor fetches
 * both policy objects once from the container manager, and every call reuses them. Most methods
 * pass their arguments straight through and return the library's result. None of the methods here
 * catches exceptions, so a SecurityException reaches the caller, where
 * AbstractKnoxEmailAccountPolicyManager catches it.
 */
package com.telravio.agent.samsung.knox.email;

import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EmailAccountPolicyNewImpl implements IEmailAccountPolicy {
    /**
     * Taken from the runtime class, so a subclass such as EmailAccountPolicyKnox2Impl logs under
     * its own name.
     */
    protected final String TAG = this.getClass().getSimpleName();
    private EmailAccountPolicy mEmailAccountPolicy;
    private ExchangeAccountPolicy mExchangeAccountPolicy;

    public EmailAccountPolicyNewImpl(AbstractNewKnoxManager agent) {
        // Any exception while fetching the policies propagates out of the constructor.
        // EmailAccountPolicyKnox2Impl runs this before its own lookups.
        mEmailAccountPolicy = agent.getKnoxContainerManager().getEmailAccountPolicy();
        mExchangeAccountPolicy = agent.getKnoxContainerManager().getExchangeAccountPolicy();
    }

    @Override
    public boolean setAccountName(String accountName, long accId) {
        return mEmailAccountPolicy.setAccountName(accountName, accId);
    }

    @Override
    public long setEmailAddress(String emailAddress, long accId) {
        return 0;
    }

    @Override
    public boolean setSenderName(String senderName, long accId) {
        return mEmailAccountPolicy.setSenderName(senderName, accId);
    }

    @Override
    public boolean setSignature(String signature, long accId) {
        return mEmailAccountPolicy.setSignature(signature, accId);
    }

    @Override
    public boolean setAlwaysVibrateOnEmailNotification(boolean alwaysVibrate, long accId) {
        return mEmailAccountPolicy.setAlwaysVibrateOnEmailNotification(alwaysVibrate, accId);
    }

    @Override
    public boolean setInComingProtocol(String protocol, long accId) {
        return mEmailAccountPolicy.setInComingProtocol(protocol, accId);
    }

    @Override
    public long setInComingServerAddress(String address, long accId) {
        // updatePolicy stores the returned long as the account's new id, and later setters in the
        // same sync use it.
        return mEmailAccountPolicy.setInComingServerAddress(address, accId);
    }

    @Override
    public boolean setInComingServerPort(int port, long accId) {
        return mEmailAccountPolicy.setInComingServerPort(port, accId);
    }

    @Override
    public boolean setInComingServerSSL(boolean ssl, long accId) {
        return mEmailAccountPolicy.setInComingServerSSL(ssl, accId);
    }

    @Override
    public boolean setInComingServerAcceptAllCertificates(boolean acceptAll, long accId) {
        return mEmailAccountPolicy.setInComingServerAcceptAllCertificates(acceptAll, accId);
    }

    @Override
    public long setOutGoingServerAddress(String address, long accId) {
        // Like the incoming address, the returned long replaces the row's account id in
        // updatePolicy.
        return mEmailAccountPolicy.setOutGoingServerAddress(address, accId);
    }

    @Override
    public boolean setOutGoingServerPort(int port, long accId) {
        return mEmailAccountPolicy.setOutGoingServerPort(port, accId);
    }

    @Override
    public boolean setOutGoingServerSSL(boolean ssl, long accId) {
        return mEmailAccountPolicy.setOutGoingServerSSL(ssl, accId);
    }

    @Override
    public boolean setOutGoingServerAcceptAllCertificates(boolean acceptAll, long accId) {
        return mEmailAccountPolicy.setOutGoingServerAcceptAllCertificates(acceptAll, accId);
    }

    @Override
    public boolean setAsDefaultAccount(long accId) {
        return mEmailAccountPolicy.setAsDefaultAccount(accId);
    }

    @Override
    public KnoxEmailAccount getAccountDetails(long accId) {
        // A null from the library becomes null, which makes updatePolicy skip the account.
        Account account = mEmailAccountPolicy.getAccountDetails(accId);
        if (account != null) {
            return KnoxEmailAccount.convertFromAccount(account);
        }
        return null;
    }

    @Override
    public boolean deleteAccount(long accId) {
        return mEmailAccountPolicy.deleteAccount(accId);
    }

    @Override
    public void sendAccountsChangedBroadcast() {
        mEmailAccountPolicy.sendAccountsChangedBroadcast();
    }

    @Override
    public List<KnoxEmailAccount> getAllEmailAccounts() {
        List<KnoxEmailAccount> result = null;
        // A null array gives a null list rather than an empty one, and the caller treats a null
        // list as having no device accounts.
        Account[] accounts = mEmailAccountPolicy.getAllEmailAccounts();
        if (accounts != null) {
            result = new ArrayList<>();
            for(Account account: accounts) {
                result.add(KnoxEmailAccount.convertFromAccount(account));
            }
        }
        return result;
    }

    @Override
    public void removePendingAccount(String emailAddress, String inComingProtocol, String inComingAddress) {
        // Entries are keyed by address, incoming protocol and incoming server address, the same
        // three values that addAccount and deleteEmailAccountFromDevice pass.
        mEmailAccountPolicy.removePendingAccount(emailAddress,inComingProtocol,inComingAddress);
    }

    @Override
    public long addNewAccount(KnoxEmailAccount email) {

        // The row is converted to the library's account type before adding. addAccount reads a
        // returned id of zero or more as success.
        return mEmailAccountPolicy.addNewAccount(email.convertToEmailAccount());
    }

    @Override
    public boolean setSilentVibrateOnEmailNotification(boolean enabled, long accId) {
        return false;
    }

    @Override
    public boolean isEmailDuplicateWithDeviceEas(String emailAddress) {
        boolean result = false;
        // Only Exchange (EAS) accounts are checked, and addresses are compared ignoring case. A
        // null array means no duplicate.
        Account[] allEASAccounts = mExchangeAccountPolicy.getAllEASAccounts();
        if (allEASAccounts != null) {
            for (Account account : allEASAccounts) {
                if (StringUtils.equalsIgnoreCase(emailAddress, account.emailAddress)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

}
