/*
 * Knox 2 variant of the email account policy. It keeps EmailAccountPolicyNewImpl's newer-API calls
 * for most operations. It routes account creation, email address and silent-vibrate changes,
 * detail and list reads, and the Exchange duplicate check through the older android.app.enterprise
 * policies. Each override catches any Throwable, logs it and returns -1, false or null, so callers
 * get a failure value instead of an exception.
 */
package com.telravio.agent.samsung.knox.email;

import android.app.enterprise.Account;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.ExchangeAccountPolicy;

import com.telravio.agent.samsung.knox.agent.Knox2Manager;
import com.telravio.agent.samsung.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EmailAccountPolicyKnox2Impl extends EmailAccountPolicyNewImpl {
    private EmailAccountPolicy mOldEmailAccountPolicy;
    private ExchangeAccountPolicy mOldExchangeAccountPolicy;

    public EmailAccountPolicyKnox2Impl(Knox2Manager agent) {
        super(agent);
        // The super constructor has already fetched the newer policies. If fetching the older ones
        // fails, the fields stay null, and the overrides below fall into their catch blocks and
        // return failure values.
        try {
            mOldEmailAccountPolicy = agent.getOldKnoxContainerManager().getEmailAccountPolicy();
            mOldExchangeAccountPolicy = agent.getOldKnoxContainerManager().getExchangeAccountPolicy();
        } catch (Throwable ex) {
            LogUtil.error(TAG, "EmailAccountPolicyKnox2Impl", ex);
        }
    }

    @Override
    public long addNewAccount(KnoxEmailAccount email) {
        long accId = -1;
        try {
            // Arguments are passed by position, so their order must follow the older API's
            // signature. -1 on failure is what addAccount reads as a failed add.
            accId = mOldEmailAccountPolicy.addNewAccount(email.emailAddress, email.incomingProtocol,
                    email.incomingServerAddress,email.incomingServerPort, email.incomingServerLogin,
                    email.incomingServerPassword,email.outgoingProtocol,email.outgoingServerAddress,
                    email.outgoingServerPort, email.outgoingServerLogin, email.outgoingServerPassword,
                    email.outgoingServerUseSSL,email.outgoingServerUseTLS,email.outgoingServerAcceptAllCertificates,
                    email.incomingServerUseSSL, email.incomingServerUseTLS, email.incomingServerAcceptAllCertificates,
                    email.signature, email.isNotify);
        } catch (Throwable ex) {
            LogUtil.error(TAG, "addNewAccount", ex);
            accId = -1;
        }
        return accId;
    }

    @Override
    public long setEmailAddress(String emailAddress, long accId) {
        long result = -1;
        try {
            // updatePolicy stores the returned value as the row's account id and then saves the
            // row.
            result = mOldEmailAccountPolicy.setEmailAddress(emailAddress, accId);
        } catch (Throwable ex) {
            LogUtil.error(TAG, "setEmailAddress", ex);
            result = -1;
        }
        return result;
    }

    @Override
    public boolean setSilentVibrateOnEmailNotification(boolean enabled, long accId) {
        boolean result = false;
        try {
            result = mOldEmailAccountPolicy.setSilentVibrateOnEmailNotification(enabled, accId);
        } catch (Throwable ex) {
            LogUtil.error(TAG, "setSilentVibrateOnEmailNotification", ex);
            result = false;
        }
        return result;
    }

    @Override
    public KnoxEmailAccount getAccountDetails(long accId) {

        try {
            // A null from the device or any failure yields null, which makes updatePolicy skip the
            // account.
            Account account = mOldEmailAccountPolicy.getAccountDetails(accId);
            if (account != null){
                return KnoxEmailAccount.convertFromOldAccount(account);
            }
        } catch (Throwable ex) {
            LogUtil.error(TAG, "getAccountDetails", ex);
        }
        return null;
    }

    @Override
    public List<KnoxEmailAccount> getAllEmailAccounts() {
        List<KnoxEmailAccount> result = null;

        try {
            // A null array or a failure yields null, and updateStatusWithDevice then treats every
            // row that is not PENDING as absent and marks it UNKNOWN.
            Account[] accounts = mOldEmailAccountPolicy.getAllEmailAccounts();
            if (accounts != null) {
                result = new ArrayList<>();
                for (Account account : accounts) {
                    result.add(KnoxEmailAccount.convertFromOldAccount(account));
                }
            }
        } catch (Throwable ex) {
            LogUtil.error(TAG, "getAccountDetails", ex);
        }

        return result;
    }

    @Override
    public boolean isEmailDuplicateWithDeviceEas(String emailAddress) {
        boolean result = false;
        try {
            // Addresses are compared ignoring case, and a failed read reports no duplicate.
            Account[] allEASAccounts = mOldExchangeAccountPolicy.getAllEASAccounts();
            if (allEASAccounts != null) {
                for (Account account : allEASAccounts) {
                    if (StringUtils.equalsIgnoreCase(emailAddress, account.mEmailAddress)) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Throwable ex) {
            LogUtil.error(TAG, "isEmailDuplicateWithDeviceEas", ex);
        }
        return result;
    }

}
