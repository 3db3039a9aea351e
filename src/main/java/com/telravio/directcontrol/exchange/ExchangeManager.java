/*
 * Keeps mail accounts pushed as configuration payloads in the local "exchangeaccount" table and
 * mirrors them into an external mail agent app reached through a bound AIDL service. savePolicy
 * and resetPolicy only queue work in memory. loadPolicy turns that work into database rows, marks
 * which accounts need the agent, and starts a configuration pass. A pass binds the agent service,
 * checks or requests registration, then sends XML commands that move each queued account through a
 * numeric status (1, 2, 4, 8) stored per row. Binding blocks on a shared monitor until a
 * connection callback wakes it. Compliance is computed from a cache of target-0 rows that
 * syncCache refreshes after every pass.
 */
package com.telravio.directcontrol.exchange;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.PolicyCompliantChecker;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.ReleaseManager;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.mdm.android.aidl.IMDMAgentService;
import com.mdm.android.aidl.RegisterRequest;
import com.mdm.android.aidl.ServiceResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Policy controller whose cached policy list is the set of target-0 account rows, not the raw
 * payloads.
 */
public final class ExchangeManager extends AbstractPolicyController<List<ExchangeAccount>>
{
	/**
	 * createNewConfiguration strips hyphens from the device UDID and keeps only its last 32
	 * characters when it is longer.
	 */
	private static final int MAX_DEVICE_ID_LENGTH = 32;
	// the min version number of Touch Down supported.
	private static final long TOUCHDOWN_MIN_VERSION = minimumTDVersion();
	// the min version number of Telravio brand can be supported.
	private static final int TELRAVIO_SAMSUNG_BRANDING_MIN_VERSION = 800400082;
	/**
	 * Serves both as the component class to bind and as agentServiceClassName in the registration
	 * request.
	 */
	private static final String AGENT_SERVICE = "com.mdm.android.aidl.MDMAgentService";
	/**
	 * Used only as the intent action; the explicit ComponentName set in bindAgentService decides
	 * which service is bound.
	 */
	private static final String AGENT_CLIENT = "Telravio";
	private static final String TAG = "ExchangeManager";
	/**
	 * Milliseconds for the single Object.wait in bindAgentService, so a bind never blocks much
	 * longer than three seconds.
	 */
	private static final long TIMEOUT = 3000;
	
	/**
	 * Compared with the MGMT_QCONFIG_STATUS extra in accountCreated; any other value there is
	 * ignored.
	 */
	private final static int QUICK_CONFIGURATION_DONE = 2;
	private final static int QUICK_CONFIGURATION_FAILED = 3;
	
	/**
	 * Non-null only between onServiceConnected and a disconnect or unbindAgent; callers check it
	 * before every path that sends commands.
	 */
	private IMDMAgentService mAgentService;
	/**
	 * Monitor for the handshake between bindAgentService and the connection callbacks; mStop is
	 * read and written under it.
	 */
	private Object mWaitingObject;
	/**
	 * True while a bind is waiting; cleared by either callback or by the wait loop itself.
	 */
	private boolean mStop;
	private Context mContext;
	private DBAdapter mDBAdapter;
	/**
	 * Payloads queued by savePolicy and storeExchangeAccountForInstallation, turned into rows and
	 * cleared by loadPolicy.
	 */
	private ArrayList<NSDictionary> mPayloadArray;
	/**
	 * Display names queued by resetPolicy for removal, consumed and cleared by loadPolicy.
	 */
	private ArrayList<String> mAccountRemovalArray;
	/**
	 * Work queue for configureAgent; filled by removeAccount, addAccount, ensureAccount and
	 * resetAll, replaced by synchAgent, and cleared after a pass that finishes without an
	 * exception.
	 */
	private ArrayList<ExchangeAccount> mAccountArray;
	/**
	 * Both compliance fields are written only by checkPolicyCompliance; the getters return the
	 * last computed values.
	 */
	private boolean mDoesPolicyExist;
	private int mNonCompliantPolicyNumber;
	
	/**
	 * Both callbacks clear mStop and notify, so a waiting bindAgentService wakes on a connection
	 * and on a loss alike.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.info(TAG, "onServiceConnected-Begin, mStop: " + mStop);
        	// synchronize with the service using an AIDL interface.
        	mAgentService = IMDMAgentService.Stub.asInterface(service);
			// mAgentService is set before the notify, so the woken waiter sees the new binder when
			// it checks for null.
			synchronized(mWaitingObject)
			{
				mStop = false;
				mWaitingObject.notify();
			}

			LogUtil.info(TAG, "onServiceConnected-End");
        }
        public void onServiceDisconnected(ComponentName name){
			LogUtil.info(TAG, "onServiceDisconnected-Begin, name: " + name.toString()
                        + ", mStop: " + mStop);
        	// Nulling the binder makes the next bindAgentService call bind again instead of
        	// returning early.
        	mAgentService = null;
        	synchronized(mWaitingObject)
			{
				mStop = false;
				mWaitingObject.notify();
			}

			LogUtil.info(TAG, "onServiceDisconnected-End");
        }
    };

	/**
	 * mWaitingObject must exist before any bind because both callbacks synchronize on it; the
	 * cache starts empty until initialize calls syncCache.
	 */
	public ExchangeManager()
	{
		super();
		LogUtil.debug(TAG, "ExchangeManager-Begin");
		mWaitingObject = new Object();
		mContext = TelravioApplication.getAppInstance();
		mDBAdapter = DBAdapter.getDBInstance();
		mPayloadArray = new ArrayList<NSDictionary>();
		mAccountRemovalArray = new ArrayList<String>();
		mAccountArray = new ArrayList<ExchangeAccount>();
	    mAgentService = null;
        mPoliciesInCache = new ArrayList<ExchangeAccount>();
		LogUtil.debug(TAG, "ExchangeManager-End");
	}

	/**
	 * savedProfile is not read; state comes only from the database.
	 */
	@Override
	public void initialize(File savedProfile)
	{
		// Load policy from cache
		syncCache();
	}
	
	// right now code to store the payload to a memory and load the parameter to database and Intent
	// Do not catch the exception, try to fail it early.
	public void storeExchangeAccountForInstallation(NSDictionary payload)
	{
		LogUtil.debug(TAG, "storeExchangeAccount-Begin");
		LogUtil.debug(TAG, payload.allKeys().toString());
		LogUtil.debug(TAG, "Add target: touchdown");
		
		SamsungAgentManager man = SamsungAgentManager.getInstance();
		boolean isSAFEDevice = man.isSAFEDevice();
		// On devices where isSAFEDevice is true the payload is dropped here and never reaches
		// loadPolicy.
		if(!isSAFEDevice)
		{
			//check whether the account in removal list.
			ExchangeUtils.deleteProfileFromRemovalArray(payload, mAccountRemovalArray);
			mPayloadArray.add(payload);
		}
		LogUtil.debug(TAG, "storeExchangeAccount-End");
	}
	
	public void synchAgent()
	{
		LogUtil.debug(TAG, "synchAgent-Begin");
		// synch all accounts to TD
		String where =  "active=? OR status=? AND target=?";
		// Arguments fill the placeholders in order: active=1, status=8, target=0. SQLite applies
		// AND before OR, so this selects every active row of any target plus target-0 rows with
		// status 8.
		String[] whereArgs = { "1", Integer.toString(8), Integer.toString(0) };

		List<ExchangeAccount> accountsInDB = mDBAdapter.getAccounts("exchangeaccount", where, whereArgs);
		
		// The cast relies on DBAdapter returning an ArrayList; the queue is replaced, so anything
		// queued earlier and not yet configured is dropped.
		mAccountArray = (ArrayList<ExchangeAccount>) accountsInDB;
		for(ExchangeAccount account: mAccountArray)
		{
			LogUtil.debug(TAG, "account.mTarget: " + account.mTarget);
			// status change to deleted if target is 1
			if(ExchangeAccount.TARGET_SAFE == account.mTarget)
			{
				// Only the in-memory copy changes; the row keeps its stored status until a later
				// update.
				account.mStatus = ExchangeAccount.STATUS_DELETE;
			}
		}
		
		startConfigureAgent();
		LogUtil.debug(TAG, "synchAgent-End");
	}
	
	// called to perform the quick configuration.
	public void startConfigureAgent(ExchangeAccount account)
	{
		// to solve the potential race condition: alert is displayed, but uninstall eas from gp.
		if(checkExchangeProfileExistence(account))
		{
			// The account is queued only if a target-0 row with its display name still exists; the
			// cache is refreshed on both branches.
			account.mStatus = ExchangeAccount.STATUS_NEW;
			mAccountArray.add(account);
			startConfigureAgent();
		}
		else
		{
			showToast(mContext.getString(R.string.exchange_profile_not_found));
		}
		syncCache();
	}

	public void startConfigureAgent()
	{
		LogUtil.debug(TAG, "startConfigureAgent-Begin");

		// Null means no known agent package is installed or the one found is below the minimum
		// version.
		String agentPackName = checkAgentInstallation();
		if(null == agentPackName)
		{
			LogUtil.debug(TAG, "touchdown is not installed or the version is less than min required version");
			// 1. check for ghost accounts and delete them
			String where =  "status=? AND target=?";
			// With no agent there is nothing to wipe, so target-0 rows left in status 8 are
			// removed from the database directly.
			String[] whereArgs = { Integer.toString(8), Integer.toString(0) };
			List<ExchangeAccount> accountsInDB = mDBAdapter.getAccounts("exchangeaccount", where, whereArgs);
			// Each delete removes every target-0 row with that name, so a repeated name deletes
			// once and later iterations return 0.
			for(int i = 0; i < accountsInDB.size(); i++)
			{
				ExchangeAccount accountInDB = accountsInDB.get(i);
				// TD is not available, we delete all the accounts in status 8 (deleted) in DB
				long ret = mDBAdapter.delete("exchangeaccount", "payloaddisplayname=? AND target=?",
						new String[] { accountInDB.mPayloadDisplayName, Integer.toString(0) });
				LogUtil.debug(TAG, "mDBAdapter.delete: " + ret);
			}
		}
		else
		{
			try
			{
				// 1. handle ghost delete case
				String where = "status!=? AND target=?";
				// Counts target-0 rows that are not in status 8; binding is needed only if such a
				// row exists or the queue is not empty.
				String[] whereArgs = { Integer.toString(8), Integer.toString(0) };
				List<ExchangeAccount> accountsInDB = mDBAdapter.getAccounts("exchangeaccount", where, whereArgs);
				
				// The service is bound only when some target-0 account is not deleted or an account
				// is queued. Otherwise registerAgent finds no service and configureAgent is skipped.
				if(accountsInDB.size() > 0 || mAccountArray.size() > 0)
				{
					// bind agent service if there are valid accounts
					bindAgentService(agentPackName);
				}

				// Registration is asynchronous. On a first run the policy query fails, doRegister
				// is sent and false comes back, so the queue is kept. When
				// handleRegistrationResult later reports success it calls this method again, the
				// check now passes and configureAgent runs.
				boolean registered = registerAgent();
				
				if(registered)
				{
					// 2. configure the pending accounts
					configureAgent();
				} // else: waiting for the registration result from the TD.
				else
				{
					LogUtil.debug(TAG, "Registering.., return");
				}
			} 
			catch (ExchangeException e)
			{
				LogUtil.error(TAG, e.getMessage());
				showToast(mContext.getString(R.string.email_configuration_failed_please_try_again));
				unbindAgent();
			} 
			catch (InterruptedException e)
			{
				showToast(mContext.getString(R.string.email_configuration_failed_please_try_again));
				unbindAgent();
				LogUtil.error(TAG, e.getMessage());
			} 
			catch (RemoteException e)
			{
				showToast(mContext.getString(R.string.email_configuration_failed_please_try_again));
				unbindAgent();
				LogUtil.error(TAG, e.getMessage());
			}
		}
		// Runs on every path, so compliance reflects deletions or status changes made in this
		// pass.
		syncCache();
		LogUtil.debug(TAG, "startConfigureAgent-End");
	}
	
	public void onExchangeClearData()
	{
		LogUtil.debug(TAG, "onExchangeClearData-Begin");
		// we need to unbind from the service for clean data.
		unbindAgent();
		// reset the status of all accounts in DB
		ContentValues values = new ContentValues();
		// A null where clause updates every row of every target, so each account rechecks the
		// agent from status 1 on the next pass.
		values.put("status", 1);
		long ret = mDBAdapter.updateColumn("exchangeaccount", values, null, null);
		LogUtil.debug(TAG, "mDBAdapter.updateColumn ret:" + ret);
		LogUtil.debug(TAG, "onExchangeClearData-End");
	}
	
	// special handling for agent installation
	public void agentInstalled()
	{
		LogUtil.debug(TAG, "agentInstalled-Begin");
		// A newly installed agent is picked up by running a normal pass, which binds and
		// registers.
		startConfigureAgent();
		LogUtil.debug(TAG, "agentInstalled-End");
	}
	
	public void agentUninstalled()
	{
		LogUtil.debug(TAG, "agentUninstalled-Begin");
		// unbind service
		unbindAgent();
		// remove deleted accounts, reset the others
		List<ExchangeAccount> accountsInDB = mDBAdapter.getAccounts("exchangeaccount", null, null);
		for(int i = 0; i< accountsInDB.size(); i++)
		{
			ExchangeAccount accountInDB = accountsInDB.get(i);
			LogUtil.debug(TAG, "payloaddisplayname: " + accountInDB.mPayloadDisplayName
					+ "status: " + accountInDB.mStatus);
			if(ExchangeAccount.STATUS_DELETE == accountInDB.mStatus)
			{
				// delete the account 
				long ret = mDBAdapter.delete("exchangeaccount", "payloaddisplayname=?",
						new String[] { accountInDB.mPayloadDisplayName });
				LogUtil.debug(TAG, "mDBAdapter.delete ret: " + ret
						+ " account name: " + accountInDB.mPayloadDisplayName);
			}
			else
			{
				// set status to init
				accountInDB.mStatus = ExchangeAccount.STATUS_UNKNOWN;
				updateAccountToDB(accountInDB);
			}
		}
		PolicyCompliantChecker.removeUserNotification();
		LogUtil.debug(TAG, "agentUninstalled-End");
	}

	// check if the registration is failed/succeed.
	public void handleRegistrationResult(RegisterRequest registerRequest)
	{
		LogUtil.debug(TAG, "handleRegistrationResult-Begin");
		LogUtil.debug(TAG, "RegisterRequest: " + registerRequest.toString());
		// Any isResponse other than 1 is treated as failure and only drops the binding; queued
		// accounts stay in mAccountArray.
		if(registerRequest.isResponse == 1)
		{
			// registration is succeed!
			startConfigureAgent();
		}
		else
		{
			unbindAgent();
		}
		LogUtil.debug(TAG, "handleRegistrationResult-End");
	}
	
	//Return number of exchange accounts which has not finished configuration.
	private int checkExchangeAccountNotConfigured()
	{
		LogUtil.debug(TAG, "checkExchangeAccountNotConfigured-Begin");
		// Counts active target-0 rows whose status is neither 8 nor STATUS_COMPLETE.
		String where =  "active=? AND status<>? AND target=?";
		String[] whereArgs = { "1", Integer.toString(8), Integer.toString(0)};

	    List<ExchangeAccount> accountsInDB = mDBAdapter.getAccounts("exchangeaccount", where, whereArgs);
	    int numberOfExchangeAccountNotConfigured = 0;
	    if(accountsInDB.size() > 0)
	    {
	        for(ExchangeAccount account: accountsInDB)
	        {
	            if(ExchangeAccount.STATUS_COMPLETE != account.mStatus)
	            {
	                numberOfExchangeAccountNotConfigured++;
	            }
	        }
	    }
	    LogUtil.debug(TAG, "checkExchangeAccountNotConfigured-end numberOfExchangeAccountNotConfigured: " + numberOfExchangeAccountNotConfigured);
	    return numberOfExchangeAccountNotConfigured;
	}
	
	// mainly used to handle quick config and wipe exchange data.
	public void accountCreated(Intent intent)
	{
		LogUtil.debug(TAG, "accountCreated-Begin");
		Bundle bundle = intent.getExtras();
		// The two extras are exclusive: "result" is checked first and MGMT_QCONFIG_STATUS is read
		// only when it is absent.
		boolean containKey = bundle.containsKey("result");
		
	    if(containKey)
		{
			String correlationId = bundle.getString("result");
			// A present but null "result" means configuration failed; the agent data is wiped,
			// which also unbinds when a service was bound.
			if(null == correlationId)
			{
				wipeTD();
				showToast(mContext.getString(R.string.email_configuration_failed_please_try_again));
			}
			else
			{
				synchAgent();
			}
		}
		else if(bundle.containsKey("MGMT_QCONFIG_STATUS"))
		{
			// getInt returns 0 if the value is not an int, which does not match
			// QUICK_CONFIGURATION_DONE.
			int value = bundle.getInt("MGMT_QCONFIG_STATUS");
			if(QUICK_CONFIGURATION_DONE == value)
			{
			    synchAgent();
			} 
		}
		LogUtil.debug(TAG, "accountCreated-End");
	}
	
	public List<ExchangeAccount> getAccounts(String where, String[] whereArgs)
	{
		// Reads the same table through the singleton directly, with the caller's filter.
		return DBAdapter.getDBInstance().getAccounts("exchangeaccount", where, whereArgs);
	}
	
	public String getEASID()
	{
		LogUtil.debug(TAG, "getEASID-begin");
		String where =  "active=? AND status=? AND target=?";
		String[] whereArgs = { "1", Integer.toString(4), Integer.toString(0) };

		List<ExchangeAccount> accountsInDB = mDBAdapter.getAccounts("exchangeaccount", where, whereArgs);
		String easID = null;
		// Returns the EASID of the first active target-0 row in status 4, or null when no row
		// matches.
		for(ExchangeAccount accountInDB: accountsInDB)
		{
			easID = accountInDB.mEASID;
			break;
		}
		LogUtil.debug(TAG, "getEASID-end");
		return easID;
	}
	
	/**
	 * Removal is deferred: rows are marked deleted and queued, and doConfigureAgent later deletes
	 * them and wipes the agent for an active one.
	 */
	private void removeAccount(String payloadDisplayName)
	{
		LogUtil.debug(TAG, "removeAccount-Begin");
		LogUtil.debug(TAG, "payloadDisplayName: " + payloadDisplayName);
		String where =  "payloaddisplayname=? AND target=?";
		String[] whereArgs = { payloadDisplayName, Integer.toString(0) };

	    List<ExchangeAccount> accountsInDB = mDBAdapter.getAccounts("exchangeaccount", where, whereArgs);
		int size = accountsInDB.size();
		LogUtil.debug(TAG, "Total accounts in DB is:" + size);
		// An unknown name changes nothing and queues nothing.
		if(size == 0)
		{
			LogUtil.debug(TAG, "no local account, return");
		}
		else
		{
			for(int i = 0; i< size; i++)
			{
				ExchangeAccount accountInDB = accountsInDB.get(i);
				// handle changes- use status to save the delete status
				accountInDB.mStatus = ExchangeAccount.STATUS_DELETE;
				updateAccountToDB(accountInDB);
				mAccountArray.add(accountInDB);
			}
			LogUtil.debug(TAG, "removeAccount-End");
		}
	}
	
	private void addAccount(NSDictionary payload)
	{
		ExchangeAccount accountPayload = new ExchangeAccount(payload);
		String where =  "payloaddisplayname=? AND target=?";
		String[] whereArgs = { accountPayload.mPayloadDisplayName, Integer.toString(0) };

		List<ExchangeAccount> accountsInDB = mDBAdapter.getAccounts("exchangeaccount", where, whereArgs);
		int size = accountsInDB.size();
		LogUtil.debug(TAG, "accountsInDB.size(): " + size);
		if(size > 0)
		{
			// When the row is active, the stored active flag and correlation ID win over the
			// payload. When it is inactive, the payload's values are kept. The stored status is
			// always kept, so a completed account is not reconfigured from scratch.
			ExchangeAccount accountInDB = accountsInDB.get(0);
			//update the payload account with status in DB; and then update to DB
			accountPayload.mStatus = accountInDB.mStatus;
			LogUtil.debug(TAG, "accountInDB.mActive: " + accountInDB.mActive);
			if(accountInDB.mActive)
			{
				accountPayload.mActive = accountInDB.mActive;
				accountPayload.mCorrelationID = accountInDB.mCorrelationID;
			}
			// update every field to the latest status
			updateAccountToDB(accountPayload);
			// do not need to configure inactive account
			if(accountPayload.mActive)
			{
			    // Only active accounts are queued; inactive ones are still written so their
			    // settings stay current.
			    mAccountArray.add(accountPayload);
			}
		}
		else
		{
			// do not insert if property list does not contain display name
			if(StringUtils.isNotBlank(accountPayload.mPayloadDisplayName))
			{
				long ret = mDBAdapter.insert("exchangeaccount", accountPayload.toContentValues());
				LogUtil.debug(TAG, "mDBAdapter.insert ret: " + ret
					+ " account name: " + accountPayload.mPayloadDisplayName);
			}
		}
	}

	/**
	 * Keeps at most one active, non-deleted target-0 account. Returns true whenever any target-0
	 * row exists, even if all of them are deleted.
	 */
	private boolean ensureAccount()
	{
		List<ExchangeAccount> activeAccountsInDB;
		boolean hasAccount = false;
		
		String where =  "target=?";
		String[] whereArgs = { Integer.toString(0) };

	    List<ExchangeAccount> accountsInDB = mDBAdapter.getAccounts("exchangeaccount", where, whereArgs);
	    int size = accountsInDB.size();
	    LogUtil.debug(TAG, "We have toally number of accounts in DB: " + size);
	    
	    if(size == 0)
	    {
	        LogUtil.debug(TAG, "no account in DB, return");
	    }
	    else
	    {
	        activeAccountsInDB = new ArrayList<ExchangeAccount>();
	        int i;
	        for(i = 0; i < size; i ++)
	        {
	            ExchangeAccount accountInDB = accountsInDB.get(i);
	            // For example, rows A active, B active and C inactive give [A, B]; B is then
	            // deactivated and A stays active.
	            if(accountInDB.mActive && accountInDB.mStatus != ExchangeAccount.STATUS_DELETE)
	            {
	                activeAccountsInDB.add(accountInDB);
	            }
	        }
	        
	        LogUtil.debug(TAG, "We have toally number of active accounts in DB: " + activeAccountsInDB.size());
	        
	        // For example, A deleted and B inactive give an empty list; A is skipped and B is
	        // activated and queued.
	        if(activeAccountsInDB.size() == 0)
	        {
	            for(i = 0; i < size; i++)
	            {
	                ExchangeAccount accountInDB = accountsInDB.get(i);
	                // skip deleted accounts and activate the first remaining one
	                if(ExchangeAccount.STATUS_DELETE != accountInDB.mStatus)
	                {
	                    accountInDB.mActive = true;
	                    updateAccountToDB(accountInDB);
	                    mAccountArray.add(accountInDB);
	                    break;
	                }
	            }
	        }
	        else if(activeAccountsInDB.size() > 1)
	        {
	            // Starting at 1 keeps the first active row in query order and deactivates the rest
	            // without queueing them.
	            for(i = 1; i < activeAccountsInDB.size();i++)
	            {
	                ExchangeAccount accountInDB = activeAccountsInDB.get(i);
	                // only one active is allowed
	                accountInDB.mActive = false;
	                updateAccountToDB(accountInDB);
	            }
	        }
	        hasAccount = true;
	    }
	    return hasAccount;
	}
	
	private void wipeTD()
	{
		LogUtil.debug(TAG, "wipeTD-Begin");
		String xml = XMLUtils.setWipeXML();
		LogUtil.debug(TAG, "XMLUtils.getWipeXML(): " + xml);
		// Without a binding the wipe is skipped silently.
		if(mAgentService != null)
		{
			try
			{
				ServiceResponse sr = mAgentService.doCommand(xml);
				if(sr.getResponseCode() != 0)
				{
					LogUtil.warning(TAG, "mAgentService.doCommand failed: " + sr.getResponseCode());
				}
				// The binding is dropped after any response code, but a RemoteException leaves it
				// in place.
				unbindAgent();
			} catch (RemoteException e) {
				LogUtil.error(TAG, e);
			}
		}
		LogUtil.debug(TAG, "wipeTD-End");
	}
	
	/**
	 * Asks the agent for its current policies, parses them into an account and compares it with
	 * the stored one. A nonzero response code throws instead of returning false.
	 */
	private boolean isSameTDAccount(ExchangeAccount accountInDB) throws ExchangeException, RemoteException
	{
		LogUtil.debug(TAG, "isSameTDAccount-Begin");
		String xml = XMLUtils.getPoliciesXML();
		ServiceResponse sr = mAgentService.doCommand(xml);
		
		if(sr.getResponseCode() != 0) 
		{
			LogUtil.warning(TAG, "mAgentService.doCommand failed: " + sr.getResponseCode());
			ExchangeException exception = new ExchangeException(sr.getResponseMessage());
			throw exception;
		}
		
		String response = sr.getResponseMessage();
		LogUtil.debug(TAG, response);
		ExchangeAccount account = XMLUtils.getAccountFromXml(response);
		LogUtil.debug(TAG, "isSameTDAccount-end");
		boolean isSame = accountInDB.isSame(account);
		if(isSame)
		{
			// we get easid from policies if access are same
			accountInDB.mEASID = account.mEASID;
		}
		return isSame;
	}
	
	private void doConfigureAgent(ExchangeAccount accountInDB) throws ExchangeException, RemoteException
	{
		LogUtil.debug(TAG, "doConfigureAgent-Begin");
		LogUtil.debug(TAG, "accountInDB payloaddisplayname: " + accountInDB.mPayloadDisplayName);
		int status = accountInDB.mStatus;
		LogUtil.debug(TAG, "accountInDB status is " + status);
		
		// A status-8 row is deleted first, even when the service is unbound or the account is
		// inactive. Only an active one then reaches the wipe below.
		if (8 == status)
		{
			LogUtil.debug(TAG, "delete the account");
			long ret = mDBAdapter.delete("exchangeaccount", "payloaddisplayname=?",
					new String[] { accountInDB.mPayloadDisplayName });
			LogUtil.debug(TAG, "mDBAdapter.delete ret: " + ret
					+ " account name: " + accountInDB.mPayloadDisplayName);
		}
		
		if(mAgentService == null)
		{
			LogUtil.debug(TAG, "mAgentService is null");
		}
		else if(accountInDB.mActive)
		{
			boolean same;
			// Status 1 rechecks the agent and marks the account complete on a match, then reports
			// the EASID. Status 2 starts quick configuration on a mismatch or completes on a
			// match. Status 4 refreshes policies on a match or falls back to 1 on a mismatch. Any
			// other value is only logged.
			switch(status)
			{
				case 1:
					same = isSameTDAccount(accountInDB);
					if(same)
					{
						// status change from 1 to 4
						updateTDClientProfileSetting(accountInDB);
						accountInDB.mStatus = ExchangeAccount.STATUS_COMPLETE;
						updateAccountToDB(accountInDB);
						updateEasIdToCloud();
					}
					break;
				case 2:
					same = isSameTDAccount(accountInDB);
					if(!same)
					{
						// The row stays in status 2 here, so a later pass that finds a matching
						// agent account completes it.
						createNewConfiguration(accountInDB);
					}
					else
					{
						// status change from 2 to 4
						updateTDClientProfileSetting(accountInDB);
						accountInDB.mStatus = ExchangeAccount.STATUS_COMPLETE;
						updateAccountToDB(accountInDB);
					}
					break;
				case 4:
					same = isSameTDAccount(accountInDB);
					if(same)
					{
						updateTDClientProfileSetting(accountInDB);
					}
					else
					{
						// status change from 4 to 1
						accountInDB.mStatus = ExchangeAccount.STATUS_UNKNOWN;
						updateAccountToDB(accountInDB);
					}
					break;
				case 8:
					wipeTD();
					break;
				default:
					LogUtil.error(TAG, "We should not be here");
					break;
			}
		}
	}
	
	private void createNewConfiguration(ExchangeAccount accountInDB) throws ExchangeException, RemoteException
	{
		 // quick configuration
        String deviceId = BaseComponentHolder.getBaseComponent().getDeviceProfile().getDeviceUDID();
        // For example, "AB-CD-EF" becomes "ABCDEF", and a 40-character ID keeps its last 32
        // characters.
        if (deviceId.indexOf("-") > -1)
            deviceId = deviceId.replace("-", "");
        
        if (deviceId.length() > MAX_DEVICE_ID_LENGTH)
            deviceId = StringUtils.right(deviceId,MAX_DEVICE_ID_LENGTH);
        String xml = XMLUtils.setConfigXML(accountInDB,deviceId);
        LogUtil.debug(TAG, "XMLUtils.getConfigXML: " + xml);
        ServiceResponse sr = mAgentService.doCommand(xml);
        // A nonzero response throws, which ends configureAgent before it clears the queue.
        if (sr.getResponseCode() != 0)
        {
            LogUtil.error(TAG, "mAgentService.doCommand. " + sr.getResponseCode());
            ExchangeException exception = new ExchangeException(sr.getResponseMessage());
            throw exception;
        }
	}
	
	private void configureAgent() throws ExchangeException, RemoteException
	{
		LogUtil.debug(TAG, "configureAgent-Begin");
		// The size is read once; doConfigureAgent does not add to the queue, so the bound holds
		// for the loop.
		int size = mAccountArray.size();
		LogUtil.debug(TAG, "Total number of accounts to be configured: " + size);
		for(int i = 0; i < size; i++)
		{
			try
			{
				ExchangeAccount accountInDB = mAccountArray.get(i);
				doConfigureAgent(accountInDB);
			}
			catch (IndexOutOfBoundsException e)
			{
				LogUtil.error(TAG, "mAccountArray.get()", e);
			}
		}
		// clean the contents inside.
		mAccountArray.clear();
		LogUtil.debug(TAG, "configureAgent-End");
	}

	/**
	 * A successful policy query is taken as proof that registration is done; a RemoteException
	 * counts as not registered.
	 */
	private boolean checkMDMRegistered()
	{
	    boolean register = false;
	    try
        {
            String xml = XMLUtils.getPoliciesXML();
            ServiceResponse sr = mAgentService.doCommand(xml);
            if(sr.getResponseCode() == 0) 
            {
                register = true;
            }
        }
        catch (RemoteException e)
        {
            LogUtil.debug(TAG, e);
        }
	    
	    return register;
	}

	/**
	 * @return true if the agent is already registered and ready for configuration, or false if
	 * 	the registration has been requested or the service is not bound.
	 * @throws ExchangeException exception
	 * @throws RemoteException  remote exception
	 */
	private boolean registerAgent() throws ExchangeException, RemoteException
	{
		boolean isRegistered = false;
		LogUtil.debug(TAG, "registerAgent-Begin");
		if(mAgentService == null)
		{
			LogUtil.debug(TAG, "mAgentService is null, return");
		}
		else
		{
			boolean registered = checkMDMRegistered();
			LogUtil.debug(TAG, "registered=" + registered);
			if(!registered)
			{
				// The request names this app's ExchangeService as the callback target, and
				// isResponse 0 marks it as a request rather than a result.
				RegisterRequest registerRequest = new RegisterRequest();
				// The package is resolved again, so registration uses whichever agent package is
				// currently found.
				registerRequest.agentPackageName = checkAgentInstallation();
				registerRequest.agentServiceClassName = AGENT_SERVICE;
				registerRequest.clientPackageName = mContext.getPackageName();
				registerRequest.clientServiceClassName = "com.telravio.directcontrol.exchange.ExchangeService";
				registerRequest.isResponse = 0;
				registerRequest.clientName = "TELRAVIO";
				
				ServiceResponse sr = mAgentService.doRegister(registerRequest);
				
				if(sr.getResponseCode() != 0) 
				{
					ExchangeException exception = new ExchangeException(sr.getResponseMessage());
					throw exception;
				}
				
				LogUtil.debug(TAG, "registering... return");
			}
			else
			{
				LogUtil.debug(TAG, "registered!!!");
				isRegistered = true;
			}
		}
		return isRegistered;
	}
	
	private void bindAgentService(String agentPackName) throws InterruptedException, ExchangeException
	{
		LogUtil.debug(TAG, "bindAgentService-Begin");
		LogUtil.debug(TAG, "agentPackName: " + agentPackName);
		// An existing binder is reused, so repeated passes bind only once until unbindAgent or a
		// disconnect.
		if(mAgentService != null)
		{
			LogUtil.debug(TAG, "mAgentService is not null, return");
		}
		else
		{
			Intent intent = new Intent(AGENT_CLIENT);
		    LogUtil.debug(TAG, "AGENT_CLIENT: " + AGENT_CLIENT);
		    intent.setComponent(new ComponentName(agentPackName, AGENT_SERVICE));
		    LogUtil.debug(TAG, "AGENT_SERVICE: " + AGENT_SERVICE);
		    // reset by the service connection callbacks or after the wait times out
			mStop = true;
		    boolean ret = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		    LogUtil.debug(TAG, "mContext.bindService: " + ret);
		    
		    // If bindService returns false there is no wait, and the null check below throws at
		    // once.
		    if (ret)
		    {
		    	synchronized(mWaitingObject)
		    	{
				    // wait a little bit, until the TD service is bonded.
		    		while(mStop)
		    		{
		    			// mStop is forced false after the first wait, so the loop body runs at
		    			// most once. If the callback fires before this block, mStop is already
		    			// false and no wait happens. For example, a connection after 1 s wakes the
		    			// wait early; none within 3 s leaves mAgentService null and the bind
		    			// fails.
		    			mWaitingObject.wait(TIMEOUT);
		    			mStop = false;
		    		}
		    	}
		    }
		    if(mAgentService == null)
			{
				ExchangeException exception = new ExchangeException("Biding TD service failed");
				throw exception;
			}
		    LogUtil.debug(TAG, "bindAgentService-End");
		}
	}

	public String checkAgentInstallation()
	{
	    String packageName = null;
	    LogUtil.debug(TAG, "checkAgentInstallation-Begin");
	    // maybe we should check all the accounts and the version of the accounts.
		PackageInfo pi = null;
		// Four package names are probed in fixed order and the first one found is used.
		try 
		{
			pi = mContext.getPackageManager().getPackageInfo(
			        "com.nitrodesk.droid20.nitroid", 0);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			LogUtil.error(TAG, e.getMessage());
		}
		
		if(pi == null)
		{
		    try 
		    {
                pi = mContext.getPackageManager().getPackageInfo(
                        "com.nitrodesk.nd3lm.nitroid", 0);
            } 
		    catch (PackageManager.NameNotFoundException e) 
		    {
                LogUtil.error(TAG, e.getMessage());
            }
		    
		    if(pi == null) 
		    {
	            try 
	            {
	                pi = mContext.getPackageManager().getPackageInfo(
	                        "com.nitrodesk.mi.nitroid", 0);
	            } 
	            catch (PackageManager.NameNotFoundException e) 
	            {
	                LogUtil.error(TAG, e.getMessage());
	            }
	            
	            if(pi == null) 
	            {
	                try 
	                {
	                    pi = mContext.getPackageManager().getPackageInfo(
	                            "com.nitrodesk.honey.nitroid", 0);
	                } 
	                catch (PackageManager.NameNotFoundException e) 
	                {
	                    LogUtil.error(TAG, e.getMessage());
	                }
	            }
		    }
		}
		
		if(pi != null)
		{
			LogUtil.debug(TAG, "installed touchdown version code is: " + pi.versionCode);
			LogUtil.debug(TAG, "checkAgentInstallation-End");
			// Only the first package found is version-checked; if it is too old, the later names
			// are not tried and null is returned.
			if (pi.versionCode >= TOUCHDOWN_MIN_VERSION)
				packageName = pi.packageName;
			else
				LogUtil.warning(TAG, "installed touchdown version code is less than required min version "
					+ TOUCHDOWN_MIN_VERSION);
		}
		return packageName;
	}
	
	private void unbindAgent()
	{
		LogUtil.debug(TAG, "unbindAgent-Begin");
		try
		{
			// Unbinding a connection that is not bound throws on Android, so the exception is only
			// logged.
			mContext.unbindService(mServiceConnection);
		} catch (Exception e) 
		{
			LogUtil.error(TAG, "mContext.unbindService " + e);
		}
		
		// reset service connection object
		mAgentService = null;
		LogUtil.debug(TAG, "unbindAgent-End");
	}
	
	private boolean checkExchangeProfileExistence(ExchangeAccount accountInDB)
	{
		String where =  "payloaddisplayname=? AND target=?";
		String[] whereArgs = { accountInDB.mPayloadDisplayName, Integer.toString(0) };

	    List<ExchangeAccount> accountsInDB = mDBAdapter.getAccounts("exchangeaccount", where, whereArgs);
	    
	    // Matches on display name within target 0 only.
	    return accountsInDB.size() > 0;
	}
	
    private void updateEasIdToCloud()
    {
	    // Sends a report limited to the EAS ID after an account is confirmed as complete.
	    ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.EASID_ONLY);
    }
	
	private boolean updateTDClientProfileSetting(ExchangeAccount accountInDB)
	{
		boolean result=false;
		String xml = XMLUtils.setPoliciesXML(accountInDB);
		LogUtil.debug(TAG, "XMLUtils.setPoliciesXML: " + xml);
		ServiceResponse sr;
		try
		{
			sr = mAgentService.doCommand(xml);
			LogUtil.debug(TAG, "updateTDClientProfileSetting: " + sr.getResponseCode());
			// True means the remote call returned, whatever its response code.
			result=true;
		} catch (RemoteException e)
		{
			LogUtil.error(TAG, "updateTDClientProfileSetting: " + e);
		}
		return result;
	}
	
	private long updateAccountToDB(ExchangeAccount accountInDB)
	{
		String where =  "payloaddisplayname=? AND target=?";
		String[] whereArgs = { accountInDB.mPayloadDisplayName, Integer.toString(0) };

		// Matches rows by display name and target 0 and overwrites them with all fields of the
		// account; the return value is the row count from the adapter.
		long ret = mDBAdapter.updateColumn("exchangeaccount", accountInDB.toContentValues(), where, whereArgs);
		LogUtil.debug(TAG, "mDBAdapter.updateColumnByDisplayName ret: " + ret
				+ " account name: " + accountInDB.mPayloadDisplayName);
		return ret;
	}

	@Override
	public boolean savePolicy(NSDictionary payloadDict)
	{
		LogUtil.debug(TAG, "savePolicy-Begin target: touchdown");
		LogUtil.debug(TAG, payloadDict.allKeys().toString());
		//check whether the account in removal list.
		ExchangeUtils.deleteProfileFromRemovalArray(payloadDict, mAccountRemovalArray);
		mPayloadArray.add(payloadDict);

		LogUtil.debug(TAG, "storeExchangeAccount-End");
		return true;
	}

	@Override
	public void loadPolicy()
	{
		LogUtil.debug(TAG, "loadPolicy-Begin");
		//delete old accounts which are removed from new config
		int i;
		// Removals are applied before additions, so their deleted rows enter the queue first.
		for(i = 0; i < mAccountRemovalArray.size(); i++)
		{
			String payloadName = mAccountRemovalArray.get(i);
			removeAccount(payloadName);
		}
		// clean up removal array list which is not necessary to keep
		mAccountRemovalArray.clear();
		LogUtil.debug(TAG, "removeAccount-success");
		for(i = 0; i < mPayloadArray.size(); i++)
		{
			NSDictionary payload = mPayloadArray.get(i);
			addAccount(payload);
		}
		//we should always clean up mPayloadArray for new account addition
		mPayloadArray.clear();
		// ensure account has the default active account
		ensureAccount();
		startConfigureAgent();
		LogUtil.debug(TAG, "loadPolicy-End");
	}

	@Override
	public void resetPolicy(String id)
	{
		SamsungAgentManager man = SamsungAgentManager.getInstance();
		boolean isSAFEDevice = man.isSAFEDevice();
		if(!isSAFEDevice)
		{
			// id must start with "com.telravio.mobile.exchange.eas.touchdown.". Only the prefix
			// length is used, so the rest of id becomes the account name.
			String accountName = id.substring("com.telravio.mobile.exchange.eas.touchdown.".length());
			// Drops any pending payload with the same name, so a save followed by a reset in one
			// cycle does nothing.
			ExchangeUtils.deleteProfileFromPayloadArray(accountName, mPayloadArray);
			mAccountRemovalArray.add(accountName);
		}
	}

	@Override
	public void resetAll()
	{
	// marks every account as deleted and lets the agent configuration remove them
		LogUtil.debug(TAG, "resetAll-Begin");
		String where =  "target=?";
		String[] whereArgs = { Integer.toString(0) };

		List<ExchangeAccount> accountsInDB = mDBAdapter.getAccounts("exchangeaccount", where, whereArgs);
		int size = accountsInDB.size();
		LogUtil.debug(TAG, "accountsInDB.size(): " + size);
		if(size > 0)
		{
			for(int i = 0; i < size; i++)
			{
				ExchangeAccount accountInDB = accountsInDB.get(i);
				//mark to be deleted
				accountInDB.mStatus = ExchangeAccount.STATUS_DELETE;
				// The deleted status is persisted so a later pass can still remove the row.
				// doConfigureAgent deletes each row by display name.
				updateAccountToDB(accountInDB);
				mAccountArray.add(accountInDB);
			}
			// Configuration runs only when at least one target-0 row exists.
			startConfigureAgent();
		}
		// The queue is emptied even when the pass did not configure anything, for example when no
		// agent is installed or registration is still pending.
		mAccountArray.clear();
		LogUtil.debug(TAG, "resetAll-End");
	}

	@Override
	public JSONObject getProfileToReport(NSObject profile, String timestamp)
	{
		// No report is produced for this policy type, and the precondition check below accepts
		// every profile.
		return null;
	}

	@Override
	protected boolean checkPrecondition(NSDictionary profile)
	{
		return true;
	}

	@Override
	protected JSONObject getPayloadsReport(NSObject[] contents) throws JSONException
	{
		return null;
	}

	@Override
	/*
	 * NOTE: accounts marked as deleted are not counted
	 */
	public void checkPolicyCompliance()
	{
		LogUtil.info(TAG, "checkExchangeAccountNonCompliance-begin");
		mDoesPolicyExist = false;
		mNonCompliantPolicyNumber = 0;
		mDoesPolicyExist = false;
		mNonCompliantPolicyNumber = 0;
		// Reads the cache from the last syncCache, not the database. For example, cached rows that
		// are complete, new and deleted give a policy that exists with one non-compliant account.
		if(mPoliciesInCache.size() > 0)
		{
			// every account not yet configured counts as non-compliant
			for(ExchangeAccount account: mPoliciesInCache)
			{
				if(account.mStatus != ExchangeAccount.STATUS_DELETE)
				{
				    mDoesPolicyExist = true;
				    if(ExchangeAccount.STATUS_COMPLETE != account.mStatus)
                    {
                        mNonCompliantPolicyNumber++;
                    }
				}
			}
		}
		LogUtil.info(TAG, "mDoesPolicyExist: " + mDoesPolicyExist + " mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
	}

	@Override
	public boolean doesPolicyExist()
	{
		return mDoesPolicyExist;
	}

	@Override
	public int getNonCompliantPolicyNumber()
	{
		return mNonCompliantPolicyNumber;
	}
	
	/**
	 * A Toast must be shown on a looper thread, so it is posted to the application handler
	 * whatever thread calls this method.
	 */
	private void showToast(final String msg)
	{
	    // make sure this toast is run in UI thread.
	    TelravioApplication.getHandler().post(new Runnable() {
            public void run() {
                // run in ui thread.
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            }
        });
	}
	
	/**
	 * An inner class, so each instance is tied to the manager; every construction logs its
	 * message.
	 */
	class ExchangeException extends Exception
	{
		public ExchangeException (String message)
		{
			super(message);
			LogUtil.debug(TAG, "ExchangeException " + message);
		}
	}

   	/**
   	 * Called once when the class loads to set the minimum version constant; the release check only
   	 * adds a log line.
   	 */
   	private static int minimumTDVersion()
   	{
   		int minVersion = 800400082;
   		
   		if(ReleaseManager.isAVGRelease())
   		{
   			LogUtil.debug(TAG, "AVG brand is not supported by TD.");
   		}

   		return minVersion;
   	}

    /**
     * Replaces the cache with every target-0 row, including those in status 8, which
     * checkPolicyCompliance then skips.
     */
    private void syncCache() {
        String where =  "target=?";
		String[] whereArgs = { Integer.toString(0) };

		mPoliciesInCache = getAccounts(where, whereArgs);	        
    }
}
