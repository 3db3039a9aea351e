/*
 * Installs, updates and removes email accounts on the device from plist payloads, through an agent
 * service, and keeps a local "knox_email" table as the record between steps. savePolicy and
 * resetPolicy only queue work in two in-memory collections, keyed by the text after the payload
 * prefix. loadPolicy applies the removals, writes queued installs to the table, then calls
 * handleEmailAccountConfig, which runs configureEmailAccount over every stored row.
 * configureEmailAccount checks each row's status against the device and creates, resynchronizes or
 * deletes the device account, writing any new status or account id back to the row.
 * checkPolicyCompliance must run before doesPolicyExist and getNonCompliantPolicyNumber, which
 * only return the fields it sets.
 */
package com.telravio.directcontrol.email;

import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.ExchangeAccountSAFE;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class EmailAccountManager extends AbstractPolicyController {
    private static final String TAG = "EmailAccountManager";
    /**
     * Prefix of payload identifiers. savePolicy and resetPolicy drop its length plus one more
     * character to get the account name, so "com.telravio.mobile.email.imap.safe.work" yields
     * "work". An id no longer than that gives an empty name, because StringUtils.substring returns
     * "" when the start is past the end.
     */
    private static final String EMAIL_PAYLOAD_ID = "com.telravio.mobile.email.imap.safe";

    /**
     * Payloads waiting for the next loadPolicy, keyed by account name. A second payload with the
     * same name replaces the first before anything is written.
     */
    private HashMap<String, NSDictionary> mInstallProfileList = new HashMap<String, NSDictionary>();
    /**
     * Names waiting for removal in the next loadPolicy. Being a list, it keeps duplicates, and
     * each one is processed in turn.
     */
    private List<String> mRemoveProfileList = new ArrayList<String>();
    /**
     * Set only by checkPolicyCompliance and returned as-is by doesPolicyExist, so it is stale
     * until that method has run.
     */
    private boolean mDoesPolicyExist;
    /**
     * Count of stored active rows not in the completed state, recomputed from zero on each
     * checkPolicyCompliance call.
     */
    private int mNonCompliantPolicyNumber;

    private LocalBroadcastManager mLocalBroadcastManager;
    private DBAdapter mAdapter;

    public EmailAccountManager() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance().getApplicationContext());
        mAdapter = DBAdapter.getDBInstance();
    }

    @Override
    public boolean savePolicy(NSDictionary payload) {
        // Without the entitlement the payload is rejected and nothing is queued.
        if (!isSafeLicensed()) {
            LogUtil.info(TAG, "the safe entitlment is false");
            return false;
        }
        LogUtil.debug(TAG, "saveEmailProfile-->begin");
        // The cast assumes the "id" entry is an NSString. A missing entry makes toString throw a
        // NullPointerException before anything is queued.
        String id = ((NSString) payload.objectForKey("id")).toString();
        String emailName = StringUtils.substring(id, EMAIL_PAYLOAD_ID.length() + 1);
        // Only queued here. Neither the table nor the device changes until loadPolicy runs.
        mInstallProfileList.put(emailName, payload);
        LogUtil.debug(TAG, "saveEmailProfile-->end");
        return true;
    }

    @Override
    public void resetPolicy(String identifier) {
        LogUtil.debug(TAG, "storeEmailAccountForRemove-->begin");
        // Same prefix stripping as savePolicy. The name is only queued, and
        // handleRemoveProfileList acts on it during the next loadPolicy.
        String name = StringUtils.substring(identifier, EMAIL_PAYLOAD_ID.length() + 1);
        mRemoveProfileList.add(name);
        LogUtil.debug(TAG, "storeEmailAccountForRemove-->end");
    }

    @Override
    public void loadPolicy() {
        LogUtil.debug(TAG, "handleEmailAccountProfilesConfig-->begin");

        //first handle remove list
        handleRemoveProfileList();
        // Removals run before installs. A name with no stored row is therefore dropped from the
        // install queue in the same round. Clearing the list keeps the same names from being
        // handled again on the next call.
        mRemoveProfileList.clear();

        //then handle install profile list
        Iterator<String> iter = mInstallProfileList.keySet().iterator();
        while (iter != null && iter.hasNext()) {
            String emailName = iter.next();
            NSDictionary profile = mInstallProfileList.get(emailName);
            // Assumes each queued payload has a "content" NSArray. Only its first element becomes
            // an account, and a payload with an empty array is skipped without a database write.
            NSArray content = (NSArray) profile.objectForKey("content");
            NSObject[] items = content.getArray();
            if (items.length > 0) {
                NSDictionary nsDic = (NSDictionary) items[0];
                EmailAccount account = new EmailAccount(nsDic);
                // Marked for the target that getAllEmailAccountFromDB and the other queries select
                // with "target=1".
                account.target = EmailAccount.TARGET_SAFE;
                addAccountToDB(account);
            }
        }
        // Cleared only after every payload is written. An exception partway through leaves the
        // whole queue in place for the next call.
        mInstallProfileList.clear();

        // Device configuration then covers every stored row for the target, not only those touched
        // in this round.
        handleEmailAccountConfig();
        LogUtil.debug(TAG, "handleEmailAccountProfilesConfig-->end");
    }

    @Override
    public JSONObject getProfileToReport(NSObject payloads, String policiesRecord) throws JSONException {
        JSONObject behaviorResult = doGetProfileReport(payloads, policiesRecord);
        //don't need do anything
        return behaviorResult;
    }

    @Override
    protected boolean checkPrecondition(NSDictionary saveContent) {
        // No precondition is applied here; savePolicy does its own entitlement check.
        return true;
    }

    private boolean isPayloadRecognized(String identifier) {
        // Exact match only: an id carrying any suffix after the prefix is reported as not
        // recognized.
        return StringUtils.equals(identifier, EMAIL_PAYLOAD_ID);
    }

    @Override
    protected JSONObject getPayloadsReport(NSObject[] payloads)
            throws JSONException {
        // parse the E-mail payload
        JSONObject mailDics = new JSONObject();
        // Each payload adds one entry to the result, keyed by its id. Later payloads with the same
        // id overwrite earlier entries.
        for (NSObject payload : payloads) {
            String id = getId(payload);
            JSONObject mailDic = initializePayloadReport(id);
            // The do-while(false) lets each failed check break straight to the put below. The
            // checks run in order, so only the first failure marks the entry.
            do {
                if (StringUtils.isBlank(id) || (!(payload instanceof NSDictionary))) {
                    markInvalid(mailDic);
                    break;
                }
                if (!isPayloadRecognized(id)) {
                    markNotRecognized(mailDic);
                    break;
                }
                if (!isPayloadSupported(id)) {
                    markNotSupported(mailDic);
                    break;
                }
                LogUtil.info(TAG, "the policy keys inside the payload can be parsed, should be PartiallyApplied first");
                //2.set the good mail status
                NSDictionary mail = (NSDictionary) payload;
                // name
                String name = "";
                // A missing name leaves it empty, so the lookup below finds a row only if one was
                // stored with an empty name.
                if (mail.objectForKey("name") != null)
                    name = ((NSString) mail.objectForKey("name")).toString();
                // account status
                try {
                    // Same selection as getAccountFromDB: rows for target 1 whose status is not 2.
                    // Only the first match decides the result.
                    String selections = "name=? AND target=? AND status!=?";
                    String[] selectionArgs = new String[]{name, String.valueOf(1), String.valueOf(2)};
                    DBAdapter dbAdapter = DBAdapter.getDBInstance();
                    List<EmailAccount> EmailAccounts = dbAdapter.getEmailAccount(selections, selectionArgs);
                    // Completed maps to Success, pending to Pending, any other stored status to
                    // Failure, and no row to NotValid. Each case puts an empty object under "name"
                    // in that bucket of "Result".
                    if (EmailAccounts.size() > 0) {
                        EmailAccount eaInDb = EmailAccounts.get(0);
                        if (eaInDb.status == EmailAccount.STATUS_COMPLETED) {
                            mailDic.getJSONObject("Result").getJSONObject("Success").put("name", new JSONObject());
                        } else if (eaInDb.status == EmailAccount.STATUS_PENDING) {
                            mailDic.getJSONObject("Result").getJSONObject("Pending").put("name", new JSONObject());
                        } else {
                            mailDic.getJSONObject("Result").getJSONObject("Failure").put("name", new JSONObject());
                        }
                    } else {
                        mailDic.getJSONObject("Result").getJSONObject("NotValid").put("name", new JSONObject());
                    }
                } catch (JSONException e) {
                    LogUtil.error(TAG, e);
                }
                markPayloadStatusByKeys(mailDic);
            } while (false);
            mailDics.put(id, mailDic);
        }
        return mailDics;
    }

    @Override
    public void checkPolicyCompliance() {
        LogUtil.debug(TAG, "checkPolicyCompliance-->begin");
        // Both values are reset first. On a device that isSAFEDevice rejects, they stay false and
        // zero.
        mDoesPolicyExist = false;
        mNonCompliantPolicyNumber = 0;
        if (SamsungAgentManager.getInstance().isSAFEDevice()) {
            DBAdapter dbAdapter = DBAdapter.getDBInstance();
            // Counts active rows for target 1. Example: three rows, one completed, one pending and
            // one at status 6, give exists true and a count of 2.
            String selections = "target=? AND status!=?";
            String[] selectionArgs = new String[]{String.valueOf(1), String.valueOf(2)};
            List<EmailAccount> EmailAccounts = dbAdapter.getEmailAccount(selections, selectionArgs);
            if (EmailAccounts.size() > 0) {
                mDoesPolicyExist = true;
                for (EmailAccount eaInDb : EmailAccounts) {
                    if (eaInDb.status != EmailAccount.STATUS_COMPLETED)
                        mNonCompliantPolicyNumber++;
                }
            }
        }
        LogUtil.debug(TAG, "mDoesPolicyExist: " + mDoesPolicyExist + " mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
    }

    @Override
    public boolean doesPolicyExist() {
        return mDoesPolicyExist;
    }


    @Override
    public int getNonCompliantPolicyNumber() {
        return mNonCompliantPolicyNumber;
    }

    @Override
    public void resetAll() {
        LogUtil.debug(TAG, "resetAll-->begin");

        // Marks every row for the target deleted, including rows already in that state.
        // handleEmailAccountConfig then lets configureEmailAccount act on each new status.
        List<EmailAccount> lists = getAllEmailAccountFromDB();
        for (EmailAccount account : lists) {
            account.status = EmailAccount.STATUS_DELETED;
            updateEmailAccountToDB(account);
        }

        handleEmailAccountConfig();
        LogUtil.debug(TAG, "resetAll-->end");
    }

    private void handleRemoveProfileList() {
        LogUtil.debug(TAG, "handleRemoveProfileList-->begin");
        // For each queued name with an active row, that row is marked deleted, and
        // configureEmailAccount carries out the removal later. A name with no active row is
        // instead taken out of the pending install queue.
        Iterator<String> iter = mRemoveProfileList.iterator();
        while (iter != null && iter.hasNext()) {
            String profileName = iter.next();
            // Rows with status 2 are excluded, so a name whose row is already at 2 falls through
            // to the install-queue branch.
            EmailAccount accountInDB = getAccountFromDB(profileName);
            if (accountInDB != null) {
                accountInDB.status = EmailAccount.STATUS_DELETED;
                updateEmailAccountToDB(accountInDB);
                LogUtil.debug(TAG, "delete :  " + accountInDB.name);
            } else {
                boolean existInInstallList = removeAccountFromInstallationList(profileName);
                LogUtil.debug(TAG, "existInInstallList=" + existInInstallList);
            }
        }
        LogUtil.debug(TAG, "handleRemoveProfileList-->end");
    }

    private boolean removeAccountFromInstallationList(String profileName) {
        // HashMap.remove returns null when nothing was queued under that name. The boolean is only
        // logged.
        NSDictionary profile = mInstallProfileList.remove(profileName);
        if (profile == null)
            return false;
        return true;
    }

    /**
     * Synchronized on this instance, so concurrent calls of this method run one after another. The
     * list includes status-2 rows, so their pending deletions are carried out here.
     */
    public synchronized void handleEmailAccountConfig() {
        LogUtil.debug(TAG, "handleEmailAccountConfig-->begin");
        List<EmailAccount> emailAccountsInDB = getAllEmailAccountFromDB();
        for (EmailAccount account : emailAccountsInDB) {
            configureEmailAccount(account);
        }
        LogUtil.debug(TAG, "handleEmailAccountConfig-->end");
    }

    private boolean isEmailDuplicateWithDeviceEas(String emailAddress, ISAFEAgentService service) {
        boolean ret = false;
        try {
            // A remote failure is logged and treated as no duplicate. The caller then goes on to
            // the regular comparison with device accounts.
            ExchangeAccountSAFE[] deviceAccountsFromSAFE = service.getAllEASAccount();
            ret = EmailUtils.isEmailDuplicateWithDeviceEas(emailAddress, deviceAccountsFromSAFE);
        } catch (RemoteException r) {
            LogUtil.error(TAG, "isEmailDuplicateWithDeviceExchange has thrown an example: " + r);
        }
        return ret;
    }

    private int updateStatusWithDevice(EmailAccount accountInDB, ISAFEAgentService service) {
        LogUtil.debug(TAG, "updateStatusWithDevice-begin");
        // Starts from the stored status. That value is returned when no service is available, for
        // status 2, or when the device query fails.
        int statusNew = accountInDB.status;

        // Status 2 is returned without asking the device, so such a row always reaches the delete
        // case in configureEmailAccount.
        if (service == null || 2 == statusNew) {
            return statusNew;
        }

        // An address that matches an Exchange account on the device becomes status 6.
        // configureEmailAccount leaves that status alone, so no device account is made for it.
        if (isEmailDuplicateWithDeviceEas(accountInDB.emailAddress, service)) {
            statusNew = 6;
        } else {
            try {
                ExchangeAccountSAFE[] deviceEmailAccounts = service.getAllEmailAccounts();
                statusNew = EmailUtils.updateStatusWithDevice(accountInDB, deviceEmailAccounts);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "fail to get all email accounts with exception: " + e);
            }
        }
        LogUtil.debug(TAG, "updateStatusWithDevice-end statusNew: " + statusNew + " accountInDB.status: " + accountInDB.status);
        return statusNew;
    }

    public void configureEmailAccount(EmailAccount accountInDB) {
        LogUtil.debug(TAG, "configureEmailAccount-->begin");
        boolean needSaveToDB = false;

        ISAFEAgentService service = mSamsungAgentManager.getAgentService();
        // The switch acts on the status derived from the device, not the stored one. Any status
        // without a case, 3 for example, is left unchanged.
        int statusNew = updateStatusWithDevice(accountInDB, service);

        LogUtil.debug(TAG, accountInDB.toString());
        switch (statusNew) {
            case 0:
                //create account
                if (accountInDB.accountId != -1) {
                    deleteEmailAccount(accountInDB.accountId);
                    accountInDB.accountId = -1;
                } else
                    removeEmailNotification(accountInDB);

                // Returns 5 when the device accepted the account and 4 otherwise. Status 4 makes
                // the next run retry creation.
                statusNew = createEmailAccount(accountInDB);
                break;
            case 1:
                //sync the email account setting with GP.
                needSaveToDB = syncAccountSettingsWithGP(accountInDB);
                break;
            case 2:
                //delete
                if (accountInDB.accountId != -1) {
                    boolean result = deleteEmailAccount(accountInDB.accountId);
                    LogUtil.debug(TAG, "the email has been deleted with result: " + result);
                } else
                    removeEmailNotification(accountInDB);

                deleteEmailAccountFromDB(accountInDB);
                break;
            case 6:
                break;
            // Retries creation for a row whose earlier attempt failed.
            case 4:
                statusNew = createEmailAccount(accountInDB);
                break;
            case 5:
                break;
        }
        // Saved only on a status change or a replaced account id. Example: a row at 0 whose
        // creation succeeds becomes 5 and is written; a row at 1 whose sync changed nothing is not
        // written.
        if (statusNew != accountInDB.status || needSaveToDB == true) {
            accountInDB.status = statusNew;
            updateEmailAccountToDB(accountInDB);
        }
    }

    private int createEmailAccount(EmailAccount account) {
        LogUtil.debug(TAG, "createEmailAccount-->begin");
        long accId = -1;
        // Stays 4 when no service is available or creation fails. It becomes 5 only when the
        // returned id is not negative.
        int status = 4;
        ISAFEAgentService service = mSamsungAgentManager.getAgentService();
        if (service != null) {
            try {
                ADevice device = ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext());
                // Clears any pending notification for this address before the new account is
                // added.
                removeEmailNotification(account);
                // use the device password for both servers when one is available
                if (!StringUtils.isEmpty(device.password)) {
                    account.incomingServerPassword = device.password;
                    account.outgoingServerPassword = device.password;
                }

                // Argument order matters: incoming server fields come first, then outgoing ones,
                // then the outgoing SSL, TLS and certificate flags before the incoming flags, then
                // signature and notify.
                accId = service.addNewEmailAccount(
                        account.emailAddress,
                        account.incomingProtocol,
                        account.incomingServerAddress,
                        account.incomingServerPort,
                        account.incomingServerLogin,
                        account.incomingServerPassword,
                        account.outgoingProtocol,
                        account.outgoingServerAddress,
                        account.outgoingServerPort,
                        account.outgoingServerLogin,
                        account.outgoingServerPassword,
                        account.outgoingServerUseSSL,
                        account.outgoingServerUseTLS,
                        account.outgoingServerAcceptAllCertificates,
                        account.incomingServerUseSSL,
                        account.incomingServerUseTLS,
                        account.incomingServerAcceptAllCertificates,
                        account.signature,
                        account.isNotify);
            } catch (RemoteException remoteExcep) {
                // accId stays -1 after a remote failure, so the failure toast is shown and status
                // 4 is returned.
                LogUtil.warning(TAG, remoteExcep.getMessage());
            }
            if (accId < 0) {
                showToast(R.string.email_configuration_failed_please_try_again);
            } else {
                status = 5;
            }
        }
        LogUtil.debug(TAG, "createEmailAccount-->end, status=" + status);
        return status;
    }

    private boolean deleteEmailAccount(long accId) {
        boolean result = false;
        LogUtil.debug(TAG, "deleteEmailAccount--->begin");
        ISAFEAgentService service = mSamsungAgentManager.getAgentService();
        if (service != null) {
            try {
                result = service.deleteEmailAccount(accId);
                // Waits one second after the call, whatever the result. An interrupt skips the
                // rest of the wait and keeps the result already returned.
                Thread.sleep(1 * 1000);
            } catch (RemoteException remoteExcep) {
                LogUtil.warning(TAG, remoteExcep);
                // A remote failure counts as not deleted.
                result = false;
            } catch (InterruptedException e) {
                LogUtil.debug(TAG, e);
            }
        }
        LogUtil.debug(TAG, "deleteEmailAccount--->end,  result=" + result);
        return result;
    }

    private boolean syncAccountSettingsWithGP(EmailAccount account) {
        LogUtil.debug(TAG, "syncAccountSettingsWithGP-->begin");
        boolean needSaveToDB = false;
        boolean ret;
        // Reads the device's current settings and calls only the setters whose values differ. The
        // exception is a side with no server details on the device, where every setting for that
        // side is pushed.
        ISAFEAgentService service = mSamsungAgentManager.getAgentService();
        if (service != null) {
            try {
                LogUtil.debug(TAG, "accId=" + account.accountId);
                ExchangeAccountSAFE emailAccount = service.getEmailAccountDetails(account.accountId);

                // No device account for this id: nothing is changed and nothing needs saving.
                if (emailAccount == null) {
                    LogUtil.debug(TAG, "emailAccount is not exist...");
                    return needSaveToDB;
                }

                if (emailAccount.mEmailNotificationVibrateAlways != account.alwaysVibrate) {
                    ret = service.setEmailAlwaysVibrateOnEmailNotification(account.alwaysVibrate, account.accountId);
                    LogUtil.debug(TAG, "setEmailAlwaysVibrateOnEmailNotification, result: " + ret);
                }

                // This only ever makes the account the default; it never clears default on the
                // device.
                if (!emailAccount.mIsDefault) {
                    if (account.isDefault) {
                        ret = service.setAsDefaultAccount(account.accountId);
                        LogUtil.debug(TAG, "setAsDefaultAccount, result: " + ret);
                    }
                }

                // A null name leaves the device name as it is.
                if (account.name != null && !account.name.equals(emailAccount.mDisplayName)) {
                    ret = service.setEmailAccountName(account.name, account.accountId);
                    LogUtil.debug(TAG, "setAsDefaultAccount, result: " + ret);
                }

                // in coming server
                if (emailAccount.mHostAuthRecv != null) {
                    if (emailAccount.mHostAuthRecv.mAcceptAllCertificates != account.incomingServerAcceptAllCertificates) {
                        ret = service.setInComingServerAcceptAllCertificates(account.incomingServerAcceptAllCertificates, account.accountId);
                        LogUtil.debug(TAG, "setInComingServerAcceptAllCertificates, result: " + ret);
                    }

                    if (emailAccount.mHostAuthRecv.mPort != account.incomingServerPort) {
                        ret = service.setInComingServerPort(account.incomingServerPort, account.accountId);
                        LogUtil.debug(TAG, "setInComingServerAcceptAllCertificates, result: " + ret);

                    }

                    if (emailAccount.mHostAuthRecv.mUseSSL != account.incomingServerUseSSL) {
                        ret = service.setInComingServerSSL(account.incomingServerUseSSL, account.accountId);
                        LogUtil.debug(TAG, "setInComingServerAcceptAllCertificates, result: " + ret);
                    }

                    // A return other than -1 from an address setter is a new device account id.
                    // Calls after it in this method use that id, because they read
                    // account.accountId.
                    long accountId = -1;
                    // save accountId whenever SAFE API returned new accountId.
                    if (account.incomingProtocol != null && !account.incomingProtocol.equals(emailAccount.mHostAuthRecv.mProtocol)) {
                        ret = service.setInComingProtocol(account.incomingProtocol, account.accountId);
                        LogUtil.debug(TAG, "setInComingProtocol : " + account.incomingProtocol + ", result=" + ret);
                    }
                    if (account.incomingServerAddress != null && !account.incomingServerAddress.equals(emailAccount.mHostAuthRecv.mAddress)) {
                        accountId = service.setInComingServerAddress(account.incomingServerAddress, account.accountId);
                        LogUtil.debug(TAG, "setInComingServerAddress : " + account.incomingServerAddress + ", newAccountId=" + accountId);
                        if (accountId != -1) {
                            account.accountId = accountId;
                            needSaveToDB = true;
                        }
                    }
                } else {
                    // The device has no receive details, so each incoming setting is pushed
                    // without comparison.
                    ret = service.setInComingServerAcceptAllCertificates(account.incomingServerAcceptAllCertificates, account.accountId);
                    LogUtil.debug(TAG, "setInComingServerAcceptAllCertificates, result: " + ret);

                    ret = service.setInComingServerPort(account.incomingServerPort, account.accountId);
                    LogUtil.debug(TAG, "setInComingServerPort, result: " + ret);

                    ret = service.setInComingServerSSL(account.incomingServerUseSSL, account.accountId);
                    LogUtil.debug(TAG, "setInComingServerSSL, result: " + ret);

                    // Unlike the branch above, the address is pushed without a null or equality
                    // check.
                    long accountId = service.setInComingServerAddress(account.incomingServerAddress, account.accountId);
                    LogUtil.debug(TAG, "setInComingServerAddress : " + account.incomingServerAddress + ", newAccountId=" + accountId);
                    if (accountId != -1) {
                        account.accountId = accountId;
                        needSaveToDB = true;
                    }

                }

                // out going server
                if (emailAccount.mHostAuthSend != null) {
                    // Same comparison scheme for the outgoing server, after the incoming side so
                    // that any new id from there is already in use.
                    if (emailAccount.mHostAuthSend.mAcceptAllCertificates != account.outgoingServerAcceptAllCertificates) {
                        ret = service.setOutGoingServerAcceptAllCertificates(account.outgoingServerAcceptAllCertificates, account.accountId);
                        LogUtil.debug(TAG, "setOutGoingServerAcceptAllCertificates, result: " + ret);
                    }

                    if (emailAccount.mHostAuthSend.mPort != account.outgoingServerPort) {
                        ret = service.setOutGoingServerPort(account.outgoingServerPort, account.accountId);
                        LogUtil.debug(TAG, "setOutGoingServerPort, result: " + ret);
                    }

                    if (emailAccount.mHostAuthSend.mUseSSL != account.outgoingServerUseSSL) {
                        ret = service.setOutGoingServerSSL(account.outgoingServerUseSSL, account.accountId);
                        LogUtil.debug(TAG, "setOutGoingServerSSL, result: " + ret);
                    }

                    long accountId = -1;
                    // save accountId whenever SAFE API returned new accountId.
                    if (account.outgoingServerAddress != null && !account.outgoingServerAddress.equals(emailAccount.mHostAuthSend.mAddress)) {
                        accountId = service.setOutGoingServerAddress(account.outgoingServerAddress, account.accountId);
                        LogUtil.debug(TAG, "setOutGoingServerAddress : " + account.outgoingServerAddress + ", newAccountId=" + accountId);
                        if (accountId != -1) {
                            account.accountId = accountId;
                            needSaveToDB = true;
                        }
                    }
                } else {
                    // The device has no send details, so each outgoing setting is pushed without
                    // comparison.
                    ret = service.setOutGoingServerAcceptAllCertificates(account.outgoingServerAcceptAllCertificates, account.accountId);
                    LogUtil.debug(TAG, "setOutGoingServerAcceptAllCertificates, result: " + ret);

                    ret = service.setOutGoingServerPort(account.outgoingServerPort, account.accountId);
                    LogUtil.debug(TAG, "setOutGoingServerPort, result: " + ret);

                    ret = service.setOutGoingServerSSL(account.outgoingServerUseSSL, account.accountId);
                    LogUtil.debug(TAG, "setOutGoingServerSSL, result: " + ret);

                    long accountId = service.setOutGoingServerAddress(account.outgoingServerAddress, account.accountId);
                    LogUtil.debug(TAG, "setOutGoingServerAddress : " + account.outgoingServerAddress + ", newAccountId=" + accountId);
                    if (accountId != -1) {
                        account.accountId = accountId;
                        needSaveToDB = true;
                    }

                }
                // Signature and sender are only pushed when set on the stored account and
                // different on the device.
                if (account.signature != null && !account.signature.equals(emailAccount.mSignature)) {
                    boolean result = service.setEmailSignature(account.signature, account.accountId);
                    LogUtil.debug(TAG, "actually setEmailSignature " + account.signature + ", result=" + result);
                }

                if (account.sender != null && !account.sender.equals(emailAccount.mSenderName)) {
                    boolean result = service.setEmailSenderName(account.sender, account.accountId);
                    LogUtil.debug(TAG, "actually setEmailSenderName " + account.sender + ", result=" + result);
                }

                if (emailAccount.mEmailNotificationVibrateWhenSilent != account.silentVibrate) {
                    boolean result = service.setEmailSilentVibrateOnEmailNotification(
                            account.silentVibrate,
                            account.accountId);
                    LogUtil.debug(TAG, "actually setEmailSilentVibrateOnEmailNotification "
                            + account.silentVibrate
                            + ", result=" + result);
                }

                // Changing the address can also give a new device account id, which is kept and
                // marks the row for saving.
                if (account.emailAddress != null && !account.emailAddress.equals(emailAccount.mEmail)) {
                    long accountId = service.setEmailAccountAddress(account.emailAddress, account.accountId);
                    LogUtil.debug(TAG, "setEmailAccountAddress--> " + account.emailAddress + ",  newAccountId=" + accountId);
                    if (accountId != -1) {
                        account.accountId = accountId;
                        needSaveToDB = true;
                    }
                }
                // Sent once after all the setters. A remote exception skips it.
                service.sendAccountsChangedBroadcast();

            } catch (RemoteException remoteExcep) {
                // A remote exception stops the remaining calls. needSaveToDB keeps any value set
                // earlier, so an id already replaced is still saved.
                LogUtil.warning(TAG, remoteExcep);
            }
        }
        LogUtil.debug(TAG, "syncAccountSettingsWithGP-->end. needSaveToDB: " + needSaveToDB);
        return needSaveToDB;
    }

    private List<EmailAccount> getAllEmailAccountFromDB() {
        // Every row for target 1, whatever its status, including status 2.
        String selection = "target=?";
        String[] selectionArgs = new String[]{String.valueOf(1)};
        return mAdapter.getEmailAccount(selection, selectionArgs);
    }

    public void updateEmailAccountToDB(EmailAccount account) {
        LogUtil.debug(TAG, "updateEmailAccountToDB-->begin");
        String selections = "_id=?";
        // Matches on the table row id, not the device account id.
        String[] selectionArgs = new String[]{String.valueOf(account.id)};
        // Every column of the account is written, so fields changed in memory, such as a new
        // status or account id, go to the row together.
        long ret = mAdapter.update("knox_email", account.toContentValues(), selections, selectionArgs);
        LogUtil.debug(TAG, "updateEmailAccountToDB-->end,  ret=" + ret);
    }

    private void deleteEmailAccountFromDB(EmailAccount account) {
        LogUtil.debug(TAG, "deleteEmailAccountFromDB-->begin");
        String selections = "_id=?";
        String[] selectionArgs = new String[]{String.valueOf(account.id)};
        // Removes the row itself, not just its status, so later queries no longer see it.
        long ret = mAdapter.delete("knox_email", selections, selectionArgs);
        LogUtil.debug(TAG, "deleteEmailAccountFromDB-->end,  ret=" + ret);
    }

    private void addAccountToDB(EmailAccount account) {
        long ret;
        LogUtil.debug(TAG, "addAccountToDB--->begin");
        // Looks up an active row with the same name to decide between updating and inserting.
        EmailAccount accountInDB = getAccountFromDB(account.name);
        if (accountInDB != null) {
            if (needReconfig(accountInDB, account)) {
                accountInDB.status = EmailAccount.STATUS_DELETED;
                updateEmailAccountToDB(accountInDB);
                LogUtil.debug(TAG, "mark account to delete.");
                ret = mAdapter.insert("knox_email", account.toContentValues());
                LogUtil.debug(TAG, "ret=" + ret);
            } else {
                // Keeps the row id and device account id, so the update hits the same row and
                // later sync calls target the same device account. A pending status is reset to
                // STATUS_UNKNOWN, and any other status carries over.
                account.id = accountInDB.id;
                account.accountId = accountInDB.accountId;
                if (accountInDB.status == EmailAccount.STATUS_PENDING)
                    account.status = EmailAccount.STATUS_UNKNOWN;
                else
                    account.status = accountInDB.status;
                updateEmailAccountToDB(account);
            }
        } else {
            // A new name gets a new row, with whatever status the EmailAccount constructor set.
            ret = mAdapter.insert("knox_email", account.toContentValues());
            LogUtil.debug(TAG, "ret=" + ret);
        }
        LogUtil.debug(TAG, "addAccountToDB--->end");
    }


    // the login and protocol values are compared, but an existing account is always updated in place
    private boolean needReconfig(EmailAccount accountInDB, EmailAccount account) {
        if (!accountInDB.incomingServerLogin.equalsIgnoreCase(account.incomingServerLogin))
            return false;
        if (!accountInDB.outgoingServerLogin.equalsIgnoreCase(account.outgoingServerLogin))
            return false;
        if (!accountInDB.outgoingProtocol.equalsIgnoreCase(account.outgoingProtocol))
            return false;
        return false;
    }

    private EmailAccount getAccountFromDB(String name) {
        String selections = "name=? AND target=? AND status!=?";
        String[] selectionArgs = new String[]{name, String.valueOf(1), String.valueOf(2)};
        // Same selection as in getPayloadsReport. When several active rows share a name, only the
        // first returned is used.
        List<EmailAccount> accounts = mAdapter.getEmailAccount(selections, selectionArgs);
        if (accounts.size() > 0)
            return accounts.get(0);
        else
            return null;
    }


    private void removeEmailNotification(EmailAccount account) {
        ISAFEAgentService service = mSamsungAgentManager.getAgentService();
        if (service != null) {
            try {
                // Acts only when KnoxVersionUtil.isKnox10OrPlus() is true; otherwise nothing is
                // removed. A remote failure is only logged.
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    boolean result = service.removePendingAccount(account.emailAddress, account.incomingProtocol, account.incomingServerAddress);
                    LogUtil.debug(TAG, "removePendingAccount--->result:" + result);
                }
            } catch (RemoteException e) {
                LogUtil.error(TAG, e.getMessage());
            }
        }
    }

    private void showToast(final int msgId) {
        // The toast is built in a Runnable posted to the application handler rather than on the
        // calling thread. The message id is final so the Runnable can capture it.
        TelravioApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TelravioApplication.getAppInstance().getApplicationContext(),
                        msgId,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

}
