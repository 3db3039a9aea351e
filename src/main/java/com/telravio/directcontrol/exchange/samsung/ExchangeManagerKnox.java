/*
 * Keeps a shared, in-memory list of exchange account rows from the "exchangeaccount" table with
 * target 2, and turns queued profile changes into database writes. Install payloads and removal
 * names go into two queues through the two store methods. updateKnoxExchangeAccountConfigInDB then
 * marks the queued removals, inserts or updates the queued installs and reloads the cache.
 * checkPolicyCompliance reads that cache and sets the two fields that doesPolicyExist and
 * getNonCompliantPolicyNumber return, so those getters reflect the last check, not the database.
 * getSubPayLoadReport builds a per-payload result from the same table and from certificate file
 * checks. Remote work goes through the agent service from SamsungAgentManager, which may be null.
 */
package com.telravio.directcontrol.exchange.samsung;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.PolicyCompliantChecker;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.exchange.ExchangeAccount;
import com.telravio.directcontrol.exchange.ExchangeUtils;
import com.telravio.directcontrol.knox.BaseKnoxPolicyController;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.utilities.FileUltility;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages exchange accounts configured for the Knox container.
 *
 */
public final class ExchangeManagerKnox extends BaseKnoxPolicyController<List<ExchangeAccount>> {
    private static final String TAG = "ExchangeManagerKnox";
    /**
     * Single shared instance, created on the first getInstance call and reused after that.
     */
    private static ExchangeManagerKnox instance;
    /**
     * Set only by checkPolicyCompliance; it stays stale until that method runs again.
     */
    private boolean mDoesPolicyExist;
    private int mNonCompliantPolicyNumber;
    //for storing payload names of exchange accounts to remove.
    private ArrayList<String> mAccountRemovalArray = new ArrayList<>();

    //for storing exchange account configuration.
    private ArrayList<NSDictionary> mAccountInstallArray = new ArrayList<>();

    private ExchangeManagerKnox()
    {
        // Starts empty; updateCache later replaces this list with a database query result.
        mPoliciesInCache = new ArrayList<ExchangeAccount>();
    }

    public static ExchangeManagerKnox getInstance() {
        if (instance == null) {
            instance = new ExchangeManagerKnox();
        }

        return instance;
    }
    @Override
    public void initialize(File savedProfile) {
        // The saved profile file is not read: state always comes from the database rows.
        updateCache();
    }

    @Override
    public List<ExchangeAccount> getPoliciesInCache() {
        // Re-queries on every call, so callers see rows written since the last refresh.
        updateCache();
        return super.getPoliciesInCache();
    }

    @Override
    public void checkPolicyCompliance() {
        LogUtil.info(TAG, "checkExchangeAccountNonCompliance-begin");
        mDoesPolicyExist = false;
        mNonCompliantPolicyNumber = 0;
        mDoesPolicyExist = false;
        mNonCompliantPolicyNumber = 0;
        // Example: a cache with statuses COMPLETE, PENDING and DELETE gives mDoesPolicyExist true
        // and a count of 1, because deleted rows are skipped and only the pending one is not
        // complete.
        if (mPoliciesInCache.size() > 0) {
            for (ExchangeAccount account : mPoliciesInCache) {
                // 8: deleted, 4: installed
                if( account.mStatus != ExchangeAccount.STATUS_DELETE) {
                    mDoesPolicyExist = true;
                    if( ExchangeAccount.STATUS_COMPLETE != account.mStatus) {
                        mNonCompliantPolicyNumber++;
                    }
                }
            }
        }

        LogUtil.info(TAG, "mDoesPolicyExist: " + mDoesPolicyExist + " mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
    }

    @Override
    public boolean doesPolicyExist() {
        return mDoesPolicyExist;
    }

    @Override
    public int getNonCompliantPolicyNumber() {
        return mNonCompliantPolicyNumber;
    }

    /**
     * Add KNOX exchange account to database.
     */
    private void addKnoxExchangeAccount(NSDictionary payload)
    {
        ExchangeAccount account = new ExchangeAccount(payload);
        addAccount(account);
    }

    /**
     * Upserts by display name plus target 2. With no match the account is inserted. For each
     * matching row, an UNKNOWN or PENDING status deletes every matching row and inserts the new
     * values. A COMPLETE or UPDATE status rewrites the row in place, keyed by correlation ID. Any
     * other status, such as a row already marked removed, leaves the database unchanged.
     */
    private void addAccount(ExchangeAccount account) {
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        String where = "payloaddisplayname=? AND target=?";
        String[] whereArgs = {account.mPayloadDisplayName, String.valueOf(2)};
        List<ExchangeAccount> accountInDBLst = dbAdapter.getAccounts("exchangeaccount", where, whereArgs);
        // A null result and an empty result are both treated as a brand-new account.
        if (accountInDBLst == null || accountInDBLst.size() <= 0) {
            long ret = dbAdapter.insert("exchangeaccount", (account.toContentValues()));
            LogUtil.debug(TAG, "New entry added, result:" + ret+ " account name: " + account.mPayloadDisplayName);
            return;
        }

        for (ExchangeAccount exchangeAccountInDB : accountInDBLst) {
            LogUtil.debug(TAG, "status : " + exchangeAccountInDB.mStatus);
            if (exchangeAccountInDB.mStatus == ExchangeAccount.STATUS_UNKNOWN || exchangeAccountInDB.mStatus == ExchangeAccount.STATUS_PENDING) {
                int deleted = dbAdapter.delete("exchangeaccount", where, whereArgs);
                LogUtil.debug(TAG, "Delete entry , delete"+ deleted + " account name: " + account.mPayloadDisplayName);
                long ret = dbAdapter.insert("exchangeaccount", (account.toContentValues()));
                LogUtil.debug(TAG, "New entry added, result:" + ret+ " account name: " + account.mPayloadDisplayName);
            } else if (exchangeAccountInDB.mStatus == ExchangeAccount.STATUS_COMPLETE || exchangeAccountInDB.mStatus == ExchangeAccount.STATUS_UPDATE) {
                // Copying the stored IDs and status keeps the updated row linked to the account
                // that already exists and keeps its completion state.
                account.mAccountID = exchangeAccountInDB.mAccountID;
                account.mCorrelationID = exchangeAccountInDB.mCorrelationID;
                account.mStatus = exchangeAccountInDB.mStatus;
                String whereParam = "correlationid=?";
                String[] whereArgsParam = { account.mCorrelationID };
                long updateRet = dbAdapter.update("exchangeaccount", account.toContentValues(), whereParam, whereArgsParam);
                LogUtil.debug(TAG, "Update exist knox exchange account:" + updateRet + " account name: " + account.mPayloadDisplayName);
            }
        }
    }
    /**
     * Removal is a soft delete: every row with this display name and target 2 gets status 8.
     * getKnoxExchangeList later filters these rows out, while updateCache still loads them.
     */
    private void markAccountsForRemoval(String name) {
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        String where = "payloaddisplayname=? AND target=?";
        String[] whereArgs = {name, String.valueOf(2)};
        ContentValues cv = new ContentValues();
        cv.put("status", 8);
        long result = dbAdapter.update("exchangeaccount", cv, where, whereArgs);
        LogUtil.debug(TAG, "Mark all exchange accounts as deleted: " + result);
    }
    /**
     * Applies the queued exchange account removals and installs to the database.
     */
    public void updateKnoxExchangeAccountConfigInDB() {
        LogUtil.debug(TAG, "handleKnoxExchangeAccountProfileConfig begin");
        // With both queues empty, it returns before reloading the cache.
        if(mAccountRemovalArray.size() <= 0 && mAccountInstallArray.size() <= 0) {
            LogUtil.debug(TAG,"no exchange account in the array, return...");
            return;
        }

        //Delete Exchange account here.
        int size = mAccountRemovalArray.size();
        LogUtil.debug(TAG, "mAccountRemovalArray.size(): " + size);
        String payloadName;
        // All removals run before any install. The store methods cancel the opposite queue's entry
        // for the same profile, so the latest request for it is what gets applied.
        for (int i=0; i<size; i++) {
            payloadName = mAccountRemovalArray.get(i);
            markAccountsForRemoval(payloadName);
        }

        // Clearing each queue after it is applied keeps a later call from applying the same
        // entries again.
        mAccountRemovalArray.clear();

        LogUtil.debug(TAG, "removeAccount-mark delete completed");

        //Add/Update Exchange account here.
        size = mAccountInstallArray.size();
        LogUtil.debug(TAG, "mAccountInstallArray.size(): " + size);
        for (int i = 0; i<size; i++) {
            NSDictionary payload = mAccountInstallArray.get(i);
            addKnoxExchangeAccount(payload);
        }

        mAccountInstallArray.clear();

        // Reloading here lets compliance checks and getPoliciesInCache see the rows just written.
        updateCache();

        LogUtil.debug(TAG, "handleKnoxExchangeAccountProfileConfig end");
    }

    public void storeKnoxExchangeProfileForInstall(NSDictionary payload) {
        LogUtil.debug(TAG, "storeExchangeKnoxProfileForInstall");
        //Remove the profile from the removal queue first.
        ExchangeUtils.deleteProfileFromRemovalArray(payload, mAccountRemovalArray);
        //Add the profile to install queue.
        mAccountInstallArray.add(payload);

        LogUtil.debug(TAG, "storeExchangeKnoxProfileForInstall");
    }

    public void storeKnoxExchangeNameForRemoval(String payloadName) {
        LogUtil.debug(TAG, "storeKnoxExchangeNameForRemoval payloadName: " + payloadName);
        ExchangeUtils.deleteProfileFromPayloadArray(payloadName, mAccountInstallArray);
        //Add the profile to remove queue.
        mAccountRemovalArray.add(payloadName);
        LogUtil.debug(TAG, "storeKnoxExchangeNameForRemoval-end");
    }

    /**
     * Returns null when no agent service is bound or the remote call throws.
     */
    public String getEASID() {
        LogUtil.debug(TAG, "getEASID-begin");
        String easId = null;
        IKnoxAgentService agentService = SamsungAgentManager.getInstance().getKnoxAgentService();
        if (agentService == null) {
            LogUtil.warning(TAG, "agentService is null");
        } else {
            try {
                easId = agentService.getEASID();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return easId;

    }

    public void syncKnoxExchangeAccount() {
        LogUtil.debug(TAG, "sycKnoxExchangeAccount--->begin");
        // The preference flag is set before the service lookup, so it is set even when the service
        // is null or the call fails.
        TelravioPreferenceUtils.putBoolean("KNOX_EXCHANGE_POLICY_CHANGED", true);
        try {
            IKnoxAgentService service = SamsungAgentManager.getInstance().getKnoxAgentService();
            if (service != null) {
                service.syncKnoxPolicy(102);
            }
        } catch (RemoteException e) {
            LogUtil.debug(TAG, e);
        }

        LogUtil.debug(TAG, "sycKnoxExchangeAccount--->end");
    }

    public void manuallyUpdateKnoxExchangeAccount(String correlationId) {
        LogUtil.debug(TAG, "reconfigureKnoxExchangeAccount--->begin");

        //Only reconfigure accounts that still exist in the exchange database.
        if(checkExchangeProfileExistence(correlationId)) {
            try {
                IKnoxAgentService service = SamsungAgentManager.getInstance().getKnoxAgentService();
                if(service != null) {
                    boolean result = service.manuallyUpdateKnoxExchangeAccount(correlationId);
                    LogUtil.debug(TAG, "reconfigureKnoxExchangeAccount-->result="+ result);
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e);
            }
        }

        LogUtil.debug(TAG, "reconfigureKnoxExchangeAccount--->end");
    }

    private boolean checkExchangeProfileExistence(String correlationId) {
        String where = "correlationid=?";
        String []whereArgs = {correlationId};
        DBAdapter dbAdapter = DBAdapter.getDBInstance();

        List<ExchangeAccount> accountsInDB = dbAdapter.getAccounts("exchangeaccount", where, whereArgs);
        if(accountsInDB.size() > 0)
            return true;
        return false;
    }

    /**
     * Clears or posts the non-compliance notification depending on both checks, then always sends
     * a local ACTION_GROUP_POLICY_UPDATE broadcast with content type 102.
     */
    private void sendBrocastToUpdateUI() {
        int noncompliance = PolicyCompliantChecker.checkKnoxExchangePolicyNonCompliance();
        if(PolicyCompliantChecker.checkAllPolicyCompliance() && noncompliance <= 0) {
            PolicyCompliantChecker.removeUserNotification();
        }else {
            PolicyCompliantChecker.notifyUserNonCompliance();
        }

        Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
        intent.putExtra("content type", 102);
        Context context = TelravioApplication.getAppInstance().getApplicationContext();
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private List<ExchangeAccount> getKnoxExchangeList(String accountName) {
        // Placeholders and arguments are added in the same order: target 2, status not 8, then the
        // optional display name. With a null name, it returns every row that is not soft-deleted.
        String where = "target=? AND status<>?";
        List<String> whereArgs = new ArrayList<>();
        whereArgs.add(String.valueOf(2));
        whereArgs.add(String.valueOf(8));
        if ( accountName != null ) {
            where += " AND payloaddisplayname=?";
            whereArgs.add(accountName);
        }
        return mDbAdapter.getAccounts("exchangeaccount", where, whereArgs.toArray(
                new String[whereArgs.size()]
        ));
    }

    private ExchangeAccount getKnoxExchange(String accountName) {
        ExchangeAccount account = null;
        List<ExchangeAccount>accountList = getKnoxExchangeList(accountName);
        // Takes the first row in query order, or returns null when there is no match.
        if (!accountList.isEmpty() )
            account = accountList.get(0);
        return account;
    }

    @NonNull
    @Override
    public JSONObject getSubPayLoadReport(@NonNull String id, @NonNull NSDictionary content) throws JSONException {
        AbstractPolicyController.FailureCode failureCode;

        // Three payload ids are recognized. The account payload checks its own named row. The two
        // certificate ids first check that their file exists, then use the first non-deleted
        // account. Any other id is NotRecognized.
        if ( StringUtils.equals(id, "com.telravio.mobile.exchange.eas.payload") ) {
            failureCode = constructAccountFailureCode(content);
        }else if ( StringUtils.equals(id, "com.telravio.mobile.exchange.eas.knox.certificate") ) {
            failureCode = constructCertFailureCode("telravio_cert_exchange_client.pfx");
        }else if ( StringUtils.equals(id, "com.telravio.mobile.exchange.eas.knox.cacert0") ) {
            failureCode = constructCertFailureCode("telravio_cert_root.cer");
        }else {
            failureCode = FailureCode.NotRecognized;
        }

        JSONObject payloadReport = initializePayloadReport(id);
        // get result object
        JSONObject result = payloadReport.getJSONObject("Result");
        // A null code means success. Each case puts an empty "name" object under the matching key
        // of the "Result" object.
        if (failureCode == null) {
            JSONObject success = result.getJSONObject("Success");
            success.put("name", new JSONObject());
        }else if (failureCode == FailureCode.Failed) {
            JSONObject failure = result.getJSONObject("Failure");
            failure.put("name", new JSONObject());
        }else if (failureCode == FailureCode.Pending) {
            JSONObject pending = result.getJSONObject("Pending");
            pending.put("name", new JSONObject());
        }else if (failureCode == FailureCode.NotRecognized) {
            JSONObject notrecognize = result.getJSONObject("NotRecognized");
            notrecognize.put("name", new JSONObject());
        }else if (failureCode == FailureCode.NotSupported) {
            JSONObject notsupport = result.getJSONObject("NotSupported");
            notsupport.put("name", new JSONObject());
        }else if (failureCode == FailureCode.NotValid) {
            JSONObject notvalid = result.getJSONObject("NotValid");
            notvalid.put("name", new JSONObject());
        }else {
            // Any other code is only logged, and the report is returned without a result entry.
            LogUtil.error(TAG, "unknown failurecode: " + failureCode.name());
        }

        return payloadReport;
    }

    @Nullable
    AbstractPolicyController.FailureCode constructAccountFailureCode(@NonNull NSDictionary restrictions) {
        String accountName =  PListUtils.getString(restrictions, "name");
        AbstractPolicyController.FailureCode failureCode;
        // A blank or missing name gives NotValid without a database lookup.
        if (StringUtils.isBlank(accountName) ) {
            failureCode = AbstractPolicyController.FailureCode.NotValid;
        }else {
            failureCode = constructAccountFailureCode(getKnoxExchange(accountName));
        }

        return failureCode;
    }

    @Nullable
    AbstractPolicyController.FailureCode constructCertFailureCode(String fileName) {
        AbstractPolicyController.FailureCode failureCode;
        if ( ! FileUltility.isFileExisting(fileName) ) {
            failureCode = AbstractPolicyController.FailureCode.NotValid;
        }else {
            // A null name means the status of the first non-deleted account with target 2 decides
            // the certificate result.
            failureCode = constructAccountFailureCode(getKnoxExchange(null));
        }

        return failureCode;
    }

    /**
     * Returns null when the account is installed in an owned container.
     */
    @Nullable
    AbstractPolicyController.FailureCode constructAccountFailureCode(ExchangeAccount account) {
        AbstractPolicyController.FailureCode failureCode = null;
        // Worked cases: no account gives NotSupported; PENDING, or a container that is not owned,
        // gives Pending; owned and COMPLETE gives null; owned with any other status gives Failed.
        if (account == null) {
            failureCode = FailureCode.NotSupported;
        }else if( account.mStatus != ExchangeAccount.STATUS_PENDING && isContainerOwned() ) {
            if( account.mStatus != ExchangeAccount.STATUS_COMPLETE) {
                failureCode = FailureCode.Failed;
            }
        }else {
            failureCode = FailureCode.Pending;
        }

        return failureCode;
    }

    public void updateCache() {
        String where = "target=?";
        String[] whereArgs = {Integer.toString(2)};
        // Replaces the whole list, soft-deleted rows included; checkPolicyCompliance skips those
        // by status.
        mPoliciesInCache = mDbAdapter.getAccounts("exchangeaccount", where, whereArgs);
    }
}
