/*
 * Adapts IEmailAccountPolicy to the android.app.enterprise email and Exchange account policies,
 * both reached through a Knox1Manager's enterprise container manager. The constructor fetches the
 * two policy objects once, and every later call goes through them. Most methods pass their
 * arguments straight through and return the platform's result unchanged. The Exchange policy is
 * used only for the duplicate-address check. Account details and lists are converted to
 * KnoxEmailAccount on the way out, and addNewAccount flattens a KnoxEmailAccount back into the
 * platform's positional parameters.
 */
package com.telravio.agent.samsung.knox.email;

import android.app.enterprise.Account;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.ExchangeAccountPolicy;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.agent.Knox1Manager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation class for knox1 email app
 */

public class EmailAccountPolicyOldImpl implements IEmailAccountPolicy {

    /**
     * Target of every call except the Exchange duplicate check; assigned once in the constructor
     * and never replaced.
     */
    private EmailAccountPolicy mEmailAccountPolicy;
    /**
     * Read only by isEmailDuplicateWithDeviceEas.
     */
    private ExchangeAccountPolicy mExchangeAccountPolicy;
    /**
     * The manager must be non-null. Its container manager is asked twice, once for each policy,
     * and only the two policy references are kept.
     */
    public EmailAccountPolicyOldImpl(@NonNull Knox1Manager manager){
        mEmailAccountPolicy = manager.getEnterpriseContainerManager().getEmailAccountPolicy();
        mExchangeAccountPolicy = manager.getEnterpriseContainerManager().getExchangeAccountPolicy();
    }

    @Override
    public boolean setAccountName(String accountName, long accId) {
        return mEmailAccountPolicy.setAccountName(accountName, accId);
    }

    @Override
    public long setEmailAddress(String emailAddress, long accId) {
        return mEmailAccountPolicy.setEmailAddress(emailAddress, accId);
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
    public boolean setAlwaysVibrateOnEmailNotification(boolean enable, long accId) {
        return mEmailAccountPolicy.setAlwaysVibrateOnEmailNotification(enable, accId);
    }

    @Override
    public boolean setSilentVibrateOnEmailNotification(boolean enable, long accId) {
        return mEmailAccountPolicy.setSilentVibrateOnEmailNotification(enable, accId);
    }

    @Override
    public boolean isEmailDuplicateWithDeviceEas(String email) {
        boolean result = false;
        final Account[] easAccounts = mExchangeAccountPolicy.getAllEASAccounts();
        if(easAccounts != null) {
            for (Account emailAccount : easAccounts) {
                if (StringUtils.equalsIgnoreCase(email, emailAccount.mEmailAddress)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean setInComingProtocol(String protocol, long accId) {
        return mEmailAccountPolicy.setInComingProtocol(protocol, accId);
    }

    @Override
    public long setInComingServerAddress(String serverAddress, long accId) {
        return mEmailAccountPolicy.setInComingServerAddress(serverAddress, accId);
    }

    @Override
    public boolean setInComingServerPort(int port, long accId) {
        return mEmailAccountPolicy.setInComingServerPort(port, accId);
    }

    @Override
    public boolean setInComingServerSSL(boolean enableSSL, long accId) {
        return mEmailAccountPolicy.setInComingServerSSL(enableSSL, accId);
    }

    @Override
    public boolean setInComingServerAcceptAllCertificates(boolean acceptAllCertificates, long accId) {
        return mEmailAccountPolicy.setInComingServerAcceptAllCertificates(acceptAllCertificates, accId);
    }

    @Override
    public long setOutGoingServerAddress(String serverAddress, long accId) {
        return mEmailAccountPolicy.setOutGoingServerAddress(serverAddress, accId);
    }

    @Override
    public boolean setOutGoingServerPort(int port, long accId) {
        return mEmailAccountPolicy.setOutGoingServerPort(port, accId);
    }

    @Override
    public boolean setOutGoingServerSSL(boolean enableSSL, long accId) {
        return mEmailAccountPolicy.setOutGoingServerSSL(enableSSL, accId);
    }

    @Override
    public boolean setOutGoingServerAcceptAllCertificates(boolean acceptAllCertificates, long accId) {
        return mEmailAccountPolicy.setOutGoingServerAcceptAllCertificates(acceptAllCertificates, accId);
    }

    @Override
    public boolean setAsDefaultAccount(long accId) {
        return mEmailAccountPolicy.setAsDefaultAccount(accId);
    }

    /**
     * Not declared by IEmailAccountPolicy, so only callers holding this concrete type can reach
     * it. The three values go to the platform lookup unchanged.
     */
    public long getAccountId(String login, String serverAddress, String protocol) {
        return mEmailAccountPolicy.getAccountId(login, serverAddress, protocol);
    }

    @Override
    public KnoxEmailAccount getAccountDetails(long accId) {
        Account account = mEmailAccountPolicy.getAccountDetails(accId);
        // When the platform returns null for the id, null is passed on as is instead of being
        // converted.
        return account != null ? KnoxEmailAccount.convertFromOldAccount(account) : null;
    }

    @Override
    public List<KnoxEmailAccount> getAllEmailAccounts() {
        Account[] accounts = mEmailAccountPolicy.getAllEmailAccounts();
        // Stays null when the platform returns no array, which matches the interface's rule that
        // no accounts means null. An empty array instead produces an empty list.
        List<KnoxEmailAccount> knoxEmailAccountList = null;
        if(accounts != null) {
            knoxEmailAccountList = new ArrayList<>();
            for(Account account : accounts) {
                knoxEmailAccountList.add(KnoxEmailAccount.convertFromOldAccount(account));
            }
        }

        return knoxEmailAccountList;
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
    public void removePendingAccount(String emailAddress, String inComingProtocol, String inComingServer) {
        mEmailAccountPolicy.removePendingAccount(emailAddress, inComingProtocol, inComingServer);
    }

    @Override
    public long addNewAccount(KnoxEmailAccount emailAccount) {
        // The platform method takes its arguments by position, and many of them share a type
        // (strings, ints, booleans). Reordering them would still compile but would configure the
        // account wrongly. Note that the outgoing SSL, TLS and certificate flags come before the
        // incoming ones. emailAccount must be non-null because its fields are read directly.
        return mEmailAccountPolicy.addNewAccount(
                emailAccount.emailAddress,
                emailAccount.incomingProtocol,
                emailAccount.incomingServerAddress,
                emailAccount.incomingServerPort,
                emailAccount.incomingServerLogin,
                emailAccount.incomingServerPassword,
                emailAccount.outgoingProtocol,
                emailAccount.outgoingServerAddress,
                emailAccount.outgoingServerPort,
                emailAccount.outgoingServerLogin,
                emailAccount.outgoingServerPassword,
                emailAccount.outgoingServerUseSSL,
                emailAccount.outgoingServerUseTLS,
                emailAccount.outgoingServerAcceptAllCertificates,
                emailAccount.incomingServerUseSSL,
                emailAccount.incomingServerUseTLS,
                emailAccount.incomingServerAcceptAllCertificates,
                emailAccount.signature,
                emailAccount.isNotify
        );
    }


}
