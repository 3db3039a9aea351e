/*
 * Reconciles Exchange accounts stored in the provider with the accounts held by the device's
 * Exchange policy, one account at a time. loadPolicy wraps the stored accounts in a
 * KnoxExchangePolicy, and applyPolicy runs doApplyKnoxExchange for each of them.
 * doApplyKnoxExchange asks updateStatusWithContainer for the account's current status. Depending
 * on that status it adds, recreates, syncs or deletes the account, then writes any changed status
 * back to the provider. Subclasses supply the IExchangePolicy used for every device call.
 */
package com.telravio.agent.samsung.knox.exchange;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractKnoxExchangePolicyManager<T extends AbstractKnoxManager>
        extends AbstractKnoxPolicyManager<T> {
    protected AbstractKnoxExchangePolicyManager(T knoxManager) {
        super(knoxManager);
    }

    @Override
    public void applyPolicy() {
        // The list comes from the policy set by loadPolicy, so loadPolicy must run first. Failures
        // inside doApplyKnoxExchange are caught per account, so one bad account does not stop the
        // rest.
        List<ExchangeAccount> exchangeAccounts = ((KnoxExchangePolicy) getPolicy()).getExchangeAccounts();
        for (ExchangeAccount policy : exchangeAccounts) {
            doApplyKnoxExchange(policy);
        }
        // The policy is marked applied after the loop, whatever each account's outcome was.
        getPolicy().setPolicyApplied(true);
    }

    /**
     * Pushes the stored settings onto an existing device account. The client certificate,
     * accept-all-certificates and SSL values are always written. The remaining settings are
     * compared against getAccountDetails, and only differing ones are written. Each call's result
     * is only logged.
     */
    private void syncAccountSettingsWithGP(IExchangePolicy mExchangePolicy, ExchangeAccount accountInDB) {
        // A NORMAL account clears any client certificate by passing nulls. Every other type
        // installs the stored certificate and password.
        if (accountInDB.mExchangeType == ExchangeAccount.ExchangeType.NORMAL.ordinal()){
            mExchangePolicy.setClientAuthCert(null, null, accountInDB.mAccountID);
        }else{
            mExchangePolicy.setClientAuthCert(accountInDB.mClientCert, accountInDB.mClientCertPassword, accountInDB.mAccountID);
        }
        boolean result = mExchangePolicy.setAcceptAllCertificates(accountInDB.mAcceptAllCertificates, accountInDB.mAccountID);
        LogUtil.debug(TAG, "setAcceptAllCertificates:" + accountInDB.mAcceptAllCertificates + ", result:"
                + result);
        result = mExchangePolicy.setSSL(accountInDB.mSSL, accountInDB.mAccountID);
        LogUtil.debug(TAG, "setSSL:" + accountInDB.mSSL + ", result:" + result);

        ExchangeAccount account = mExchangePolicy.getAccountDetails(accountInDB.mAccountID);
        // If the device has no details for this ID, the comparisons are skipped, but the broadcast
        // at the end is still sent.
        if (account != null){
            if (!account.mPayloadDisplayName.equals(accountInDB.mPayloadDisplayName)) {
                result = mExchangePolicy.setAccountName(accountInDB.mPayloadDisplayName, accountInDB.mAccountID);
                LogUtil.debug(TAG, "exchangePolicy.setAccountName, result=" + result);
            }

            if (account.mEmailNotificationVibrateAlways != accountInDB.mEmailNotificationVibrateAlways) {
                result = mExchangePolicy.setAlwaysVibrateOnEmailNotification(accountInDB.mEmailNotificationVibrateAlways,
                        accountInDB.mAccountID);
                LogUtil.debug(TAG,
                        "mEmailNotificationVibrateAlways:" + accountInDB.mEmailNotificationVibrateAlways
                                + ", result:" + result);
            }

            if (account.mSyncCalendar != accountInDB.mSyncCalendar || account.mSyncContacts != accountInDB.mSyncContacts) {
                // Stored calendar and contact flags are ints where 1 means on. Tasks and notes are
                // passed back from the device account, so they keep their current values.
                result = mExchangePolicy.setDataSyncs(accountInDB.mSyncCalendar == 1 ? true : false, accountInDB.mSyncContacts == 1 ? true : false,
                        account.mSyncTasks, account.mSyncNotes, accountInDB.mAccountID);
                LogUtil.debug(TAG,
                        "setDataSyncs:syncCalendar, syncContact:"
                                + accountInDB.mSyncCalendar + "," + account.mSyncContacts + ", result:"
                                + result);
            }

            if (account.mMailNumberOfPastDaysToSync != accountInDB.mMailNumberOfPastDaysToSync) {
                result = mExchangePolicy.setPastDaysToSync(accountInDB.mMailNumberOfPastDaysToSync, accountInDB.mAccountID);
                LogUtil.debug(TAG, "setPastDaysToSync:" + accountInDB.mMailNumberOfPastDaysToSync
                        + ", result:" + result);
            }

            // A null stored signature means "leave as is", so the device signature is never
            // cleared from here.
            if (accountInDB.mSignature != null && !StringUtils.equals(account.mSignature, accountInDB.mSignature)) {
                result = mExchangePolicy.setSignature(accountInDB.mSignature, accountInDB.mAccountID);
                LogUtil.debug(TAG, "checkPolicySingatureNotNull" + accountInDB.mSignature + ", result:"
                        + result);
            }

            if (account.mEmailNotificationVibrateWhenSilent != accountInDB.mEmailNotificationVibrateWhenSilent) {
                result = mExchangePolicy.setSilentVibrateOnEmailNotification(
                        accountInDB.mEmailNotificationVibrateWhenSilent, accountInDB.mAccountID);
                LogUtil.debug(TAG,
                        "mEmailNotificationVibrateWhenSilent:"
                                + accountInDB.mEmailNotificationVibrateWhenSilent + ", result:" + result);
            }

            if (account.mPeakDays != accountInDB.mPeakDays
                    || account.mPeakStartMinute != accountInDB.mPeakStartMinute
                    || account.mPeakEndMinute != accountInDB.mPeakEndMinute) {
                result = mExchangePolicy.setSyncPeakTimings(accountInDB.mPeakDays,
                        accountInDB.mPeakStartMinute, accountInDB.mPeakEndMinute,
                        accountInDB.mAccountID);
                LogUtil.debug(TAG,
                        "setSyncPeakTimings:mPeakDays,mPeakStartMinute,mPeakEndMinute:"
                                + accountInDB.mPeakDays + "," + accountInDB.mPeakStartMinute + ","
                                + accountInDB.mPeakEndMinute + ", result:" + result);
            }

            if (account.mPeakSyncSchedule != accountInDB.mPeakSyncSchedule
                    || account.mOffPeakSyncSchedule != accountInDB.mOffPeakSyncSchedule
                    || account.mRoamingSyncSchedule != accountInDB.mRoamingSyncSchedule) {
                result = mExchangePolicy.setSyncSchedules(accountInDB.mPeakSyncSchedule,
                        accountInDB.mOffPeakSyncSchedule, accountInDB.mRoamingSyncSchedule,
                        accountInDB.mAccountID);
                LogUtil.debug(TAG,
                        "setSyncSchedules:mPeakSyncSchedule,mOffPeakSyncSchedule,mRoamingSyncSchedule:"
                                + accountInDB.mPeakSyncSchedule + "," + accountInDB.mOffPeakSyncSchedule
                                + "," + accountInDB.mRoamingSyncSchedule + ", result:" + result);
            }

            // This only ever promotes the account to default. A stored false never demotes an
            // account that is already default.
            if (!account.mIsDefaultAccount && accountInDB.mIsDefaultAccount) {
                result = mExchangePolicy.setAsDefaultAccount(accountInDB.mAccountID);
                LogUtil.debug(TAG, "setAdDefaultAccount:" + result);
            }

            // Smart card state is keyed by email rather than account ID, and it is checked on
            // every sync, not only when other settings differ.
            if (mExchangePolicy.isSmartCardCredentialRequired(accountInDB.mEmail) != accountInDB.mUseSmartCardAuth) {
                result = mExchangePolicy.requireSmartCardCredentials(accountInDB.mEmail, accountInDB.mUseSmartCardAuth);
                LogUtil.debug(TAG,
                        "smartCardAuthentication set " + result);
            }
        }

        mExchangePolicy.sendAccountsChangedBroadcast();
    }

    /**
     * Any pending account with the same email, user, domain and server is dropped before adding,
     * so repeated adds do not pile up pending entries. A return of -1 or lower means failure. The
     * status then stays STATUS_UNKNOWN, which sends the next apply back into the add path.
     */
    private int addExchangeAccount(IExchangePolicy mExchangePolicy, ExchangeAccount policy) {
        int newStatus = ExchangeAccount.STATUS_UNKNOWN;
        mExchangePolicy.removePendingAccount(policy.mEmail, policy.mUserID, policy.mDomain, policy.mServer);
        LogUtil.info(TAG, "It's a create");
        LogUtil.debug(TAG, "checkCertPath->" + policy.mClientCertPath);
        long ret = mExchangePolicy.addNewAccount(policy);
        // Smart card credentials are aligned only after a successful add, because they are set per
        // email on the device.
        if (ret > -1 && mExchangePolicy.isSmartCardCredentialRequired(policy.mEmail) != policy.mUseSmartCardAuth) {
            boolean success = mExchangePolicy.requireSmartCardCredentials(policy.mEmail, policy.mUseSmartCardAuth);
            LogUtil.info(TAG, "requireCredentials " + success);
        }

        if (ret > -1) {
            newStatus = ExchangeAccount.STATUS_PENDING;
            mExchangePolicy.sendAccountsChangedBroadcast();
        }
        LogUtil.info(TAG, "Add exchange account result:" + ret);
        return newStatus;
    }

    /**
     * An ID above -1 means the account exists on the device, so it is deleted after its smart card
     * requirement is cleared. Otherwise only a pending entry can exist, and that is removed
     * instead.
     */
    private void deleteExchangeAccountInContainer(IExchangePolicy mExchangePolicy, ExchangeAccount accountInDB) {
        if (accountInDB.mAccountID > -1) {
            resetSmartCardAuthentication(mExchangePolicy, accountInDB);
            boolean deleted = mExchangePolicy.deleteAccount(accountInDB.mAccountID);
            LogUtil.debug(TAG, "Account deleted:" + deleted);
            try {
                // The calling thread blocks for one second after a deletion. In the STATUS_NEW
                // path this delay falls before the account is added again.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtil.warning(TAG, "failed to sleep for 1 second with error: " + e);
            }
        } else {
            LogUtil.info(TAG, "Not a valid account or not yet configured by user");
            mExchangePolicy.removePendingAccount(accountInDB.mEmail, accountInDB.mUserID, accountInDB.mDomain, accountInDB.mServer);
        }
    }

    @Override
    public void loadPolicy() {
        List<ExchangeAccount> accountList = KnoxProviderUtils.getKnoxExchangeAccounts();
        setPolicy(new KnoxExchangePolicy(accountList));
    }

    /**
     * Returns true when no smart card requirement was set. Otherwise it returns the result of
     * turning the requirement off.
     */
    private boolean resetSmartCardAuthentication(IExchangePolicy mExchangePolicy, ExchangeAccount policy) {
        LogUtil.info(TAG, "resetSmartCardAuthentication");
        boolean success = true;
        if (mExchangePolicy.isSmartCardCredentialRequired(policy.mEmail)) {
            success = mExchangePolicy.requireSmartCardCredentials(policy.mEmail, false);
        }
        LogUtil.info(TAG, "resetSmartCardAuthentication success" + success);
        return success;
    }

    /**
     * Looks the account up by correlation ID and sets its in-memory status to STATUS_NEW.
     * doApplyKnoxExchange still recomputes the status from the device, and it persists the result
     * whenever that differs from STATUS_NEW. Nothing happens if no account matches.
     */
    public void manuallyUpdateKnoxExchangeAccount(String correlationId) {
        String where = "correlationid=?";
        String[] whereArgs = { correlationId };
        ExchangeAccount account = KnoxProviderUtils.getKnoxExchangeAccount(where, whereArgs);
        if (account != null) {
            account.mStatus = ExchangeAccount.STATUS_NEW;
            doApplyKnoxExchange(account);
        }
    }

    private int updateStatusWithContainer(IExchangePolicy mExchangePolicy, ExchangeAccount accountInDB)
            throws IOException {
        LogUtil.debug(TAG, "updateStatusWithContainer-begin accountInDB.mStatus: " + accountInDB.mStatus);
        int statusNew;
        // A STATUS_DELETE account, or a null policy, keeps its stored status unchanged. Otherwise
        // an email already used by another Exchange account yields STATUS_DUPLICATE. Failing that,
        // ExchangeUtil derives the status from the stored account and the list of all EAS
        // accounts.
        if (ExchangeAccount.STATUS_DELETE != accountInDB.mStatus && mExchangePolicy != null) {
            if (mExchangePolicy.isExchangeDuplicateWithEmail(accountInDB.mEmail)) {
                statusNew = ExchangeAccount.STATUS_DUPLICATE;
            } else {
                statusNew = ExchangeUtil.updateStatusWithContainer(accountInDB, mExchangePolicy.getAllEASAccounts());
            }
            LogUtil.debug(TAG, "updateStatusWithContainer-end statusNew: " + statusNew + " accountInDB.mStatus: " + accountInDB.mStatus);
        } else {
            statusNew = accountInDB.mStatus;
        }
        return statusNew;
    }

    private void doApplyKnoxExchange(ExchangeAccount accountInDB) {
        LogUtil.debug(TAG, "doApplyKnoxExchange: account email is: " + accountInDB.mEmail);
        try {
            // A subclass returning null skips this account silently: no status change and no
            // provider write.
            IExchangePolicy mExchangePolicy = provideExchangeAccountPolicy();
            if (mExchangePolicy == null) {
                return;
            }
            int statusNew = updateStatusWithContainer(mExchangePolicy, accountInDB);
            switch (statusNew) {
                case ExchangeAccount.STATUS_UNKNOWN:
                    statusNew = addExchangeAccount(mExchangePolicy, accountInDB);
                    break;
                // An account being recreated is removed from the device first, and its ID is reset
                // to -1 before the add. The newly added account then gets a fresh ID rather than
                // reusing the old one.
                case ExchangeAccount.STATUS_NEW:
                    if (accountInDB.mAccountID != -1) {
                        deleteExchangeAccountInContainer(mExchangePolicy, accountInDB);
                        accountInDB.mAccountID = -1;
                    }

                    statusNew = addExchangeAccount(mExchangePolicy, accountInDB);
                    break;
                case ExchangeAccount.STATUS_COMPLETE:
                    syncAccountSettingsWithGP(mExchangePolicy, accountInDB);
                    break;
                // For deletes, updateStatusWithContainer returned the stored status unchanged, so
                // the status write below is skipped and the removed provider row is not written
                // again.
                case ExchangeAccount.STATUS_DELETE:
                    deleteExchangeAccountInContainer(mExchangePolicy, accountInDB);
                    KnoxProviderUtils.deleteExchangeAccount(accountInDB.mCorrelationID);
                    break;
                default:
                    break;
            }

            // The provider is written only when the status changed. For example, a successful add
            // moves the status from STATUS_UNKNOWN to STATUS_PENDING and is saved. A failed add
            // stays STATUS_UNKNOWN and nothing is written.
            if (statusNew != accountInDB.mStatus) {
                accountInDB.mStatus = statusNew;
                KnoxProviderUtils.updateExchangeAccount(accountInDB);
            }
        } catch (SecurityException e) {
            LogUtil.warning(TAG, "Failed to apply exchange policy. \n" + e);
        } catch (IOException e) {
            LogUtil.error(TAG, "Failed to apply exchange policy. \n" + e);
        }
        LogUtil.debug(TAG, "doApplyKnoxExchange-end");
    }

    /**
     * Supplies the device Exchange policy used for each account. Returning null makes
     * doApplyKnoxExchange skip that account.
     */
    protected abstract IExchangePolicy provideExchangeAccountPolicy();
}
