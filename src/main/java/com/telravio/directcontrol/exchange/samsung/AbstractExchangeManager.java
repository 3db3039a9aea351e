/*
 * Base for the platform-specific Exchange managers. Accounts are stored as rows of the
 * exchangeaccount table, and each row is identified by its payload display name together with its
 * target. Compliance is computed from mPoliciesInCache, which syncCache reloads for one target.
 * checkPolicyCompliance fills mDoesPolicyExist and mNonCompliantPolicyNumber, so doesPolicyExist
 * and getNonCompliantPolicyNumber report stale values until it runs again. addAccount upserts an
 * account from a profile dictionary, and getAccountToConfigure keeps at most one active account
 * per target before returning the candidates.
 */
package com.telravio.directcontrol.exchange.samsung;

import android.content.ContentValues;
import android.os.RemoteException;

import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.exchange.ExchangeAccount;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.dd.plist.NSDictionary;

import java.util.List;

public abstract class AbstractExchangeManager extends AbstractPolicyController<List<ExchangeAccount>> {
	private final static String TAG = "AbstractExchangeManager";
	/**
	 * Reset and recounted on every checkPolicyCompliance call; the getters below only read them.
	 */
	protected int mNonCompliantPolicyNumber;
	protected boolean mDoesPolicyExist;
	
	/**
	 * Each subclass supplies these platform operations; the shown methods of this class call none
	 * of them.
	 */
	abstract public int checkExchangeAccountCompliance();

	abstract public String getEASID();

	abstract public void reconfigeFailureExchangeProfiles();

	abstract public void startConfigureAgent(ExchangeAccount account);

	abstract public boolean removeExchangeClientCertificate();

	abstract public boolean removeExchangeClientCertificateFile();

	abstract public void agentIsAvaiable();
	
	abstract public void agentIsNotAvaiable();
	
	@Override
	public void checkPolicyCompliance() {
		LogUtil.info(TAG, "checkExchangeAccountNonCompliance-begin");
		mDoesPolicyExist = false;
		mNonCompliantPolicyNumber = 0;
		// Example: a cache holding a deleted account, a complete account and a pending account
		// gives mDoesPolicyExist true and a count of 1. An empty cache leaves false and 0.
		if (mPoliciesInCache.size() > 0) {
			for (ExchangeAccount policy : mPoliciesInCache) {
				// status 8: removed, status 4: configured
				if (policy.mStatus != ExchangeAccount.STATUS_DELETE) {
					mDoesPolicyExist = true;
					if (ExchangeAccount.STATUS_COMPLETE != policy.mStatus) {
						mNonCompliantPolicyNumber++;
					}
				}
			}
		}
		LogUtil.info(TAG, "mDoesPolicyExist: " + mDoesPolicyExist + " mNonCompliantPolicyNumber: "
				+ mNonCompliantPolicyNumber);
	}
	
	@Override
	public boolean doesPolicyExist() {
		return mDoesPolicyExist;
	}
	
	@Override
	public int getNonCompliantPolicyNumber(){
		return mNonCompliantPolicyNumber;
	}

	/**
	 * Inner, non-static exception that logs its message at debug level when it is constructed.
	 */
	class ExchangeException extends Exception {

		public ExchangeException(String message) {
			super (message);
			LogUtil.debug(TAG, "ExchangeException " + message);
		}
	}
	
    /**
     * Upsert keyed on payload display name and target. If matching rows exist, only the first is
     * used. Its status and account id are merged into the new account, and the result is written
     * with updateAccount. Otherwise the new account is inserted as a fresh row.
     */
    protected void addAccount(NSDictionary dictionary) {
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		ExchangeAccount accountFromDictionary = new ExchangeAccount(dictionary);
		String whereClause = "payloaddisplayname=? AND target=?";
		String[] args = new String[] { accountFromDictionary.mPayloadDisplayName,
				String.valueOf(accountFromDictionary.mTarget) };
		List<ExchangeAccount> accountsByPayloadName = dbAdapter.getAccounts(
				"exchangeaccount", whereClause, args);
		int accountByPayloadNameNumber = accountsByPayloadName.size();
		LogUtil.debug(TAG, "accountsInDB.size(): " + accountByPayloadNameNumber);
		if (accountByPayloadNameNumber > 0) { // account existed in db, we
			// need to update an account
			ExchangeAccount accountInDB = accountsByPayloadName.get(0);
			LogUtil.debug(TAG, "accountInDB.mActive: " + accountInDB.mActive);
			if (ExchangeAccount.TARGET_SAFE == accountInDB.mTarget) {
				// A SAFE-target row with account id -1 gets its id and device id from the agent
				// service and is marked complete. This happens only if the service is available; a
				// RemoteException is logged and the row is left as it was.
				if (-1 == accountInDB.mAccountID) {
					try {
						ISAFEAgentService agentService = SamsungAgentManager
								.getInstance().getAgentService();
						if (agentService != null) {
							accountInDB.mAccountID = agentService.getAccountId(
									accountInDB.mDomain, accountInDB.mUserID,
									accountInDB.mServer);
							accountInDB.mEASID = agentService.getSafeDeviceId();
							accountInDB.mStatus = ExchangeAccount.STATUS_COMPLETE;
						}
						LogUtil.debug(TAG,
								"accountInDB.mAccountID=" + accountInDB.mAccountID);
					} catch (RemoteException e) {
						LogUtil.debug(TAG, e);
					}
				}
			}
			// Pending rows restart as unknown, and every other status is carried over from the
			// stored row.
			if (accountInDB.mStatus == ExchangeAccount.STATUS_PENDING) {
				accountFromDictionary.mStatus = ExchangeAccount.STATUS_UNKNOWN;
			} else {
				accountFromDictionary.mStatus = accountInDB.mStatus;
			}
			// The correlation id travels with the account id, so both are kept only when an id is
			// known. With -1 the values read from the dictionary stay.
			if (accountInDB.mAccountID != -1) {
				accountFromDictionary.mCorrelationID = accountInDB.mCorrelationID;
				accountFromDictionary.mAccountID = accountInDB.mAccountID;
			}
			// A changed exchange type overrides the carried status and forces STATUS_UPDATE.
			if (accountFromDictionary.mExchangeType != accountInDB.mExchangeType) {
				accountFromDictionary.mStatus = ExchangeAccount.STATUS_UPDATE;
				LogUtil.debug(TAG, "statusChangeToUpdateWhenExchangeTypeChanged");
			}
			updateAccount(accountFromDictionary);
		} else {
			// The insert result is only logged; the method returns nothing to its caller.
			long ret = dbAdapter.insert("exchangeaccount",
					accountFromDictionary.toContentValues());
			LogUtil.debug(TAG, "dbAdapter.insert ret: " + ret + " account name: "
					+ accountFromDictionary.mPayloadDisplayName);
		}
	}
    
	/**
	 * Overwrites the row matching the account's payload display name and target, and returns the
	 * adapter's result.
	 */
	protected long updateAccount(ExchangeAccount account) {
		LogUtil.debug(TAG, "updateAccount-Begin");
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		String whereClause = "payloaddisplayname=? AND target=?";
		String[] args = new String[] { account.mPayloadDisplayName,
				String.valueOf(account.mTarget) };
		return dbAdapter.updateExchangeAccount(account.toContentValues(),
					whereClause, args);
	}

    /**
     * Deletes by the same payload display name and target key, and returns the adapter's result.
     */
    protected long deleteAccount(ExchangeAccount account) {
		LogUtil.debug(TAG, "deleteAccount-Begin");
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		String whereClause = "payloaddisplayname=? AND target=?";
		String[] args = new String[] { account.mPayloadDisplayName,
				String.valueOf(account.mTarget) };
		long ret = dbAdapter.delete("exchangeaccount", whereClause, args);
		LogUtil.debug(TAG, "dbAdapter.delete ret: " + ret + " account name: "
				+ account.mPayloadDisplayName);
		return ret;
	}
    
	/**
	 * Returns null when the target has no rows at all. Otherwise it first makes sure at most one
	 * row that is active and does not have status 8 remains active. It then returns every row for
	 * the target that is active or has status 8.
	 */
	protected List<ExchangeAccount> getAccountToConfigure(int target) {
		LogUtil.debug(TAG, "getAccountToConfigure-begin target: " + target);
		List<ExchangeAccount> availableAccounts = null;
		DBAdapter dbAdapter = DBAdapter.getDBInstance();

		String whereClause = "target=?";
		String[] whereArgs1 = new String[] { String.valueOf(target) };
		List<ExchangeAccount> totalExchangeAccounts = dbAdapter.getAccounts(
				"exchangeaccount", whereClause, whereArgs1);
		int totalNumber = totalExchangeAccounts.size();
		LogUtil.debug(TAG, "We have total number of accounts in DB: " + totalNumber);
		if (0 == totalNumber) {// no account in DB, then return
			LogUtil.debug(TAG, "no account in DB, return");
			return null;
		}
		// Firstly find a candidate
		whereClause = "active=? AND status<>? AND target=?";
		String[] whereArgs = new String[] {
				"1",
				Integer.toString(8),
				Integer.toString(target) };
		List<ExchangeAccount> activeAccounts = dbAdapter.getAccounts(
				"exchangeaccount", whereClause, whereArgs);
		int activeNumber = activeAccounts.size();
		int i = 0;
		// All but the first active row, as returned by the adapter, are deactivated one by one
		// with updateAccount.
		if (activeNumber > 1) {// multiple active account, ensure there will be
								// only one active
			for (i = 1; i < activeNumber; i++) {
				ExchangeAccount deactiveAccount = activeAccounts.get(i);
				deactiveAccount.mActive = false;
				updateAccount(deactiveAccount);
			}
		} else if (activeNumber < 1) {// no active account, then activate
										// the first available account
			whereClause = "status<>? AND target=?";
			String[] whereArgs3 = new String[] {
					Integer.toString(8),
					Integer.toString(target) };
			List<ExchangeAccount> availableAccountsIfNoActive = dbAdapter
					.getAccounts("exchangeaccount", whereClause,
							whereArgs3);
			if (availableAccountsIfNoActive.size() > 0) {
				ExchangeAccount account_avaiable = availableAccountsIfNoActive
						.get(0);
				account_avaiable.mActive = true;
				updateAccount(account_avaiable);
			}
		}

		// Example: rows A active, B active and C with status 8. B is deactivated above, and this
		// query returns A and C.
		String whereClause2 = "(active=? OR status=?) AND target=?";
		String[] whereArgs2 = new String[] {
				"1",
				Integer.toString(8),
				Integer.toString(target) };

		availableAccounts = dbAdapter.getAccounts("exchangeaccount",
				whereClause2, whereArgs2);
		return availableAccounts;
	}

	/**
	 * Passes the where clause and arguments straight to the adapter against the exchangeaccount
	 * table.
	 */
	public List<ExchangeAccount> getAccounts(String whereClause,
			String[] whereArgs) {
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		return dbAdapter.getAccounts("exchangeaccount", whereClause,
				whereArgs);
	}

	/**
	 * Returns the first row matching the display name and target, or null when none matches.
	 */
	protected ExchangeAccount getAccountByPayloadName(String payloadDisplayName, int target) {
		LogUtil.debug(TAG, "getAccountByPayloadName-Begin");
		LogUtil.debug(TAG, "payloadDisplayName: " + payloadDisplayName);
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		String whereClause = "payloaddisplayname=? AND target=?";
		String[] args = new String[] { payloadDisplayName, String.valueOf(target) };
		List<ExchangeAccount> accountsInDB = dbAdapter.getAccounts(
				"exchangeaccount", whereClause, args);
		int actualSize = accountsInDB.size();
		LogUtil.debug(TAG, "size: " + actualSize);
		if (actualSize > 0) {
			return accountsInDB.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Replaces the cached list with every row for the target, which checkPolicyCompliance then
	 * counts.
	 */
	protected void syncCache(int target) {
		String whereClause = "target=?";
		String[] whereArgs = new String[] { Integer.toString(target) };
		mPoliciesInCache = getAccounts(whereClause, whereArgs); // sync the db and cache
	}
	
	/**
	 * Resets every exchange account row, with no target filter. Each row gets status 1 and account
	 * id -1, the value addAccount and getAccountToConfigure's callers treat as having no agent
	 * account.
	 */
	public void onExchangeClearData() {
		LogUtil.debug(TAG, "onExchangeClearData-Begin");
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		ContentValues values = new ContentValues();
		values.put("status", 1);
		values.put("accountid", -1L); // reset account id
		long ret = dbAdapter.updateColumn("exchangeaccount", values, null,
				null);
		LogUtil.debug(TAG, "mDBAdapter.updateColumn ret:" + ret);
		LogUtil.debug(TAG, "onExchangeClearData-End");
	}
}
