/*
 * Reconciles the email accounts stored in the agent's provider with the accounts in the device
 * email app, through an IEmailAccountPolicy that a subclass supplies. loadPolicy reads the stored
 * rows into a KnoxEmailAccountPolicy. applyPolicy then walks each row and derives a new status by
 * comparing the row with the device's Exchange and email accounts. By that status it adds,
 * recreates, deletes or re-syncs the account. A row is written back to the provider when its
 * status changes or when a setter hands back a new account id, and a SecurityException ends the
 * run and posts a failure notification.
 */
package com.telravio.agent.samsung.knox.email;

import android.text.TextUtils;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses choose the Knox API generation through the IEmailAccountPolicy they return, while the
 * status workflow below is shared.
 */
public abstract class AbstractKnoxEmailAccountPolicyManager<T extends AbstractKnoxManager> extends AbstractKnoxPolicyManager<T> {

    protected AbstractKnoxEmailAccountPolicyManager(T knoxManager) {
        super(knoxManager);
    }

    /**
     * Called once at the start of each applyPolicy run, and the same instance serves every account
     * in that run.
     */
    protected abstract IEmailAccountPolicy provideEmailAccountPolicy();

    @Override
    public void applyPolicy() {
        // The cast relies on the policy having been set by loadPolicy, which stores this type.
        KnoxEmailAccountPolicy policy = (KnoxEmailAccountPolicy) getPolicy();
        try {
            IEmailAccountPolicy emailPolicy = provideEmailAccountPolicy();
            List<KnoxEmailAccount> profiles = policy.getAccounts();
            LogUtil.debug(TAG,"profiles count:" + profiles.size());
            for (KnoxEmailAccount accountInDB : profiles) {
                LogUtil.debug(TAG, "email status:"+accountInDB.status);
                boolean hasUpdated = false;
                // Example: a row in UNKNOWN with no matching device account stays UNKNOWN, so
                // addAccount runs and returns PENDING when the device gives an id of zero or more.
                // PENDING differs from UNKNOWN, so the row is saved. A later run that finds the
                // address with equal logins and outgoing protocol moves the row to COMPLETED, and
                // every run after that re-syncs its settings.
                int statusNew = updateStatusWithDevice(accountInDB, emailPolicy);
                LogUtil.debug(TAG, accountInDB.toString());
                switch (statusNew) {
                    case KnoxEmailAccount.STATUS_NEW:
                        // recreate the account on the device
                        deleteEmailAccountFromDevice(accountInDB, emailPolicy);
                        // Deleting first clears the accountId to -1 or drops the pending entry, so
                        // the add starts fresh. The result becomes PENDING or UNKNOWN.
                        statusNew = addAccount(accountInDB, emailPolicy);
                        break;
                    case KnoxEmailAccount.STATUS_COMPLETED:
                        // account exists on the device: sync its settings
                        hasUpdated = updatePolicy(accountInDB, emailPolicy);
                        break;
                    case KnoxEmailAccount.STATUS_DELETED:
                        // account must be removed from the device and the DB
                        deleteEmailAccountFromDevice(accountInDB, emailPolicy);
                        // statusNew stays DELETED, which equals the stored status, so the save
                        // block below does not write the removed row back.
                        KnoxProviderUtils.deleteEmailAccount(accountInDB.id);
                        break;
                    case KnoxEmailAccount.STATUS_UNKNOWN:
                        // pending add to device
                        statusNew = addAccount(accountInDB, emailPolicy);
                        break;
                    // DUPLICATE, UPDATE and PENDING rows need no device call here; they are only
                    // saved below if their status changed.
                    default:
                        break;
                }

                // hasUpdated is true only when updatePolicy replaced the account id. Setter
                // changes that keep the same id do not trigger a save.
                if (statusNew != accountInDB.status || hasUpdated) {
                    accountInDB.status = statusNew;
                    policy.setPolicyApplied(true);
                    KnoxProviderUtils.updateEmailAccounts(accountInDB);
                }
            }
            policy.setPolicyApplied(true);
        } catch (SecurityException e) {
            LogUtil.warning(TAG, "Failed to apply email account policy. \n" + e);
            KnoxNotificationUtils.notify("knox_email_account", false);
        }
    }

    /**
     * This function used to delete the account from email application.
     * @param accountInDB The account in DB.
     * @param emailPolicy The device email account policy.
     */
    private void deleteEmailAccountFromDevice(KnoxEmailAccount accountInDB, IEmailAccountPolicy emailPolicy) {
        // -1 marks a row with no known device account. Such an account may still sit pending on
        // the device, so the pending entry keyed by address, incoming protocol and incoming server
        // is removed instead.
        if (accountInDB.accountId != -1L) {
            boolean result = deleteAccountFromEmailApp(accountInDB.accountId, emailPolicy);
            // Cleared whatever the delete returned, so a later save or addAccount does not reuse
            // the old id.
            accountInDB.accountId = -1L;
            LogUtil.debug(TAG, "the email has been deleted with result: "+ result);
        }else{
            emailPolicy.removePendingAccount(accountInDB.emailAddress,accountInDB.incomingProtocol,accountInDB.incomingServerAddress);
        }
    }

    /**
     * This function is used to check the status of the profile in the KnoxDB.
     * @param accountInDB The account in DB.
     * @param emailPolicy The device email account policy.
     * @return the new status.
     */
    private int updateStatusWithDevice(KnoxEmailAccount accountInDB, IEmailAccountPolicy emailPolicy) {
        LogUtil.debug(TAG, "updateStatusWithDevice-begin");
        // Starts from the stored status, so a DELETED row is returned unchanged, and so is a row
        // whose device read throws a SecurityException.
        int statusNew = accountInDB.status;
        if (KnoxEmailAccount.STATUS_DELETED != statusNew) {

            // A matching Exchange account takes precedence over the email-app check, and
            // applyPolicy leaves DUPLICATE rows alone.
            if (emailPolicy.isEmailDuplicateWithDeviceEas(accountInDB.emailAddress)) {
                // conflicts with an Exchange account on the device
                statusNew = KnoxEmailAccount.STATUS_DUPLICATE;
            } else {
                try {
                    List<KnoxEmailAccount> allEmailAccounts = emailPolicy.getAllEmailAccounts();

                    statusNew = this.updateStatusWithDevice(accountInDB, allEmailAccounts);
                } catch (SecurityException exception) {
                    LogUtil.error(TAG, "fail to get all email accounts with exception: " + exception);
                }
            }
            LogUtil.debug(TAG, "updateStatusWithDevice-end statusNew: " + statusNew + " accountInDB.status: " + accountInDB.status);
        }
        return statusNew;
    }

    /**
     * Add the new email account.
     * @param email The account which will be added.
     * @param emailAccountPolicy The device email account policy.
     * @return The new status of the account.
     */
    private int addAccount(KnoxEmailAccount email, IEmailAccountPolicy emailAccountPolicy) {
        int status = KnoxEmailAccount.STATUS_UNKNOWN;
        // Clears any pending entry with the same address, incoming protocol and server before
        // adding, so a stale pending add does not remain beside the new one.
        emailAccountPolicy.removePendingAccount(
                email.emailAddress,
                email.incomingProtocol,
                email.incomingServerAddress
        );
        // The returned id is not stored on the row. A later updateStatusWithDevice copies it from
        // the device list once the address matches.
        long newAccountId = emailAccountPolicy.addNewAccount(email);
        // Zero counts as success. A negative id leaves the status UNKNOWN, so the next run tries
        // the add again.
        if (newAccountId >= 0L) {
            status = KnoxEmailAccount.STATUS_PENDING;
            KnoxNotificationUtils.notify("knox_email_account", false);
            emailAccountPolicy.sendAccountsChangedBroadcast();
            LogUtil.debug(TAG, "Add new email account successful");
        } else {
            LogUtil.debug(TAG, "Add new email account failed");
        }
        return status;
    }

    /**
     * This function is used to delete account from the email application.
     *
     * @param accountId The accountId which will be deleted from email application.
     * @return The result of delete account
     */
    private boolean deleteAccountFromEmailApp(long accountId, IEmailAccountPolicy emailAccountPolicy) {
        LogUtil.debug(TAG, "remove account Id=" + accountId);
        boolean result = emailAccountPolicy.deleteAccount(accountId);
        LogUtil.debug(TAG, "Remove email account: " + result);
        // Blocks the caller for one second after the delete. An interrupt is only logged, and the
        // method carries on.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LogUtil.debug(TAG, e.getMessage());
        }
        // The change broadcast goes out only for a successful delete.
        if (result) {
            emailAccountPolicy.sendAccountsChangedBroadcast();
        }
        return result;
    }

    /**
     * Find account from the Knox container and then update it with the new account config from server.
     * Properties updated include:
     * Incoming Server and its port
     * Outgoing Server and its port
     * Whether use SSL
     * Whether accept all certificates
     * Signature and Sender
     *
     * @param emailAccountPolicy The device email account policy.
     * @return true if the account id changed and the account needs to be saved to DB, otherwise false.
     */
    private boolean updatePolicy(KnoxEmailAccount email, IEmailAccountPolicy emailAccountPolicy) {
        LogUtil.debug(TAG, "updatePolicy--start");
        boolean needSaveToDB = false;
        // Device state is read once, and each block below calls a setter only when the device
        // value differs from the stored one. A null here skips every setter and the broadcast, and
        // the method returns false.
        KnoxEmailAccount account = emailAccountPolicy.getAccountDetails(email.accountId);
        if (account == null) {
            LogUtil.debug(TAG, "account is null with the account id: "+email.accountId);
        } else {

            if (account.alwaysVibrate != email.alwaysVibrate) {
                emailAccountPolicy.setAlwaysVibrateOnEmailNotification(email.alwaysVibrate, email.accountId);
            }

            // Can only make this account the default; a stored false never clears a device
            // default.
            if (!account.isDefault && email.isDefault) {
                emailAccountPolicy.setAsDefaultAccount(email.accountId);
            }

            // A null stored name leaves the device name untouched; the signature block below
            // follows the same rule.
            if ((email.name != null) && !email.name.equals(account.name)) {
                emailAccountPolicy.setAccountName(email.name, email.accountId);
            }

            if (account.incomingServerAcceptAllCertificates != email.incomingServerAcceptAllCertificates) {
                emailAccountPolicy.setInComingServerAcceptAllCertificates(email.incomingServerAcceptAllCertificates, email.accountId);
            }

            if (account.incomingServerPort != email.incomingServerPort) {
                emailAccountPolicy.setInComingServerPort(email.incomingServerPort, email.accountId);
            }

            if (account.incomingServerUseSSL != email.incomingServerUseSSL) {
                emailAccountPolicy.setInComingServerSSL(email.incomingServerUseSSL, email.accountId);
            }

            // The address setters return an account id that replaces email.accountId, and each
            // later setter uses the replaced id, so these calls must keep this order. Example: if
            // the incoming address changes and the device returns id 12 for old id 7, then the
            // protocol, outgoing, signature and sender setters all target 12, and the row is saved
            // with 12.
            if (!TextUtils.equals(email.incomingServerAddress, account.incomingServerAddress)) {
                email.accountId = emailAccountPolicy.setInComingServerAddress(email.incomingServerAddress, email.accountId);
                needSaveToDB = true;
                LogUtil.debug(TAG, "Update incoming server address : " + email.incomingServerAddress + ", new account id=" + email.accountId);
            }

            if (!TextUtils.equals(email.incomingProtocol, account.incomingProtocol)) {
                boolean result = emailAccountPolicy.setInComingProtocol(email.incomingProtocol, email.accountId);
                LogUtil.debug(TAG, "Update incoming protocol : " + email.incomingProtocol + ", result=" + result);
            }

            if (account.outgoingServerAcceptAllCertificates != email.outgoingServerAcceptAllCertificates) {
                emailAccountPolicy.setOutGoingServerAcceptAllCertificates(email.outgoingServerAcceptAllCertificates, email.accountId);
            }

            if (account.outgoingServerPort != email.outgoingServerPort) {
                emailAccountPolicy.setOutGoingServerPort(email.outgoingServerPort, email.accountId);
            }

            if (account.outgoingServerUseSSL != email.outgoingServerUseSSL) {
                emailAccountPolicy.setOutGoingServerSSL(email.outgoingServerUseSSL, email.accountId);
            }

            if (!TextUtils.equals(email.outgoingServerAddress, account.outgoingServerAddress)) {
                email.accountId = emailAccountPolicy.setOutGoingServerAddress(email.outgoingServerAddress, email.accountId);
                needSaveToDB = true;
                LogUtil.debug(TAG, "Update outgoing server address : " + email.outgoingServerAddress + ", new account id=" + email.accountId);
            }

            if (!TextUtils.equals(email.emailAddress, account.emailAddress)) {
                email.accountId = emailAccountPolicy.setEmailAddress(email.emailAddress, email.accountId);
                needSaveToDB = true;
                LogUtil.debug(TAG, "Update email address..., new Account Id : " + email.accountId);
            }

            if (email.signature != null && !StringUtils.equals(account.signature, email.signature)) {
                emailAccountPolicy.setSignature(email.signature, email.accountId);
                LogUtil.debug(TAG, "actually setSignature" + email.signature);
            }

            // Written whenever the device has no sender, even when the stored sender is null too.
            if (account.sender == null || !account.sender.equals(email.sender)) {
                emailAccountPolicy.setSenderName(email.sender, email.accountId);
                LogUtil.debug(TAG, "actually setSenderName" + email.sender);
            }

            if (account.silentVibrate != email.silentVibrate) {
                emailAccountPolicy.setSilentVibrateOnEmailNotification(email.silentVibrate, email.accountId);
                LogUtil.debug(TAG, "actually setSilentVibrateOnEmailNotification" + email.silentVibrate);
            }
            // Sent once for each synced account, whether or not any setter ran.
            emailAccountPolicy.sendAccountsChangedBroadcast();
            LogUtil.debug(TAG, "updatePolicy--end needSaveToDB: " + needSaveToDB);
        }
        return needSaveToDB;
    }

    @Override
    public void loadPolicy() {
        // Rows are read from the provider on each call, so applyPolicy works on the snapshot from
        // the last loadPolicy.
        List<KnoxEmailAccount> emailAccounts = KnoxProviderUtils.getEmailAccounts();

        KnoxEmailAccountPolicy policy = new KnoxEmailAccountPolicy(emailAccounts);

        this.setPolicy(policy);
    }

    /**
     * This function is used to check the status of the profile in the KnoxDB.
     *
     * @param accountInDB The account in DB.
     * @param allDeviceAccounts all existing accounts in the email application.
     * @return the new status.
     */
    private int updateStatusWithDevice(KnoxEmailAccount accountInDB, List<KnoxEmailAccount> allDeviceAccounts) {
        // Matches by email address ignoring case, stops at the first match and copies that device
        // account's id onto the row.
        int statusNew = accountInDB.status;
        boolean accountExistInDevice = false;
        if(allDeviceAccounts != null){
            for (KnoxEmailAccount account : allDeviceAccounts) {
                LogUtil.debug(TAG, "email in DB: "+accountInDB.emailAddress+" email in the device: "+account.emailAddress);
                if (StringUtils.equalsIgnoreCase(account.emailAddress, accountInDB.emailAddress)) {
                    accountExistInDevice = true;
                    accountInDB.accountId = account.accountId;
                    // A NEW or DELETED row keeps its status once found. The copied id lets
                    // applyPolicy delete that device account before re-adding it.
                    if (KnoxEmailAccount.STATUS_DELETED == accountInDB.status ||
                            KnoxEmailAccount.STATUS_NEW == accountInDB.status) {
                        break;
                    }
                    //if the logins and the outgoing protocol are equal, the accounts match
                    if (StringUtils.equalsIgnoreCase(accountInDB.incomingServerLogin, account.incomingServerLogin) &&
                            StringUtils.equalsIgnoreCase(accountInDB.outgoingServerLogin, account.outgoingServerLogin) &&
                            StringUtils.equalsIgnoreCase(accountInDB.outgoingProtocol, account.outgoingProtocol)) {
                        statusNew = KnoxEmailAccount.STATUS_COMPLETED;
                    } else {
                        // applyPolicy's switch has no UPDATE case, so such a row is only saved
                        // with its new status.
                        statusNew = KnoxEmailAccount.STATUS_UPDATE;
                    }
                    break;
                }
            }
        }
        // A PENDING row missing from the device stays PENDING and is not added again. Any other
        // missing row becomes UNKNOWN and is added by applyPolicy, and with a null list every row
        // counts as missing.
        if (!accountExistInDevice && KnoxEmailAccount.STATUS_PENDING != statusNew) {
            statusNew = KnoxEmailAccount.STATUS_UNKNOWN;
        }
        return statusNew;
    }
}
