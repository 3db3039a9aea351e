/*
 * Manages Exchange email accounts on the device through a remote agent service, with a local
 * account database in between. savePolicy and resetPolicy only queue work in two in-memory lists.
 * loadPolicy drains those lists: it marks removed accounts, adds new ones, then reconfigures every
 * account whose target is not 2. Reconfiguring goes through doConfigureAgent for each account,
 * which compares the stored account with what the device reports, then adds, deletes or syncs it
 * and saves a changed status. getPayloadsReport builds a per-payload JSON result from the database
 * and from certificate files, and each configure pass ends with syncCache(1).
 */
package com.telravio.directcontrol.exchange.samsung;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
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
import com.telravio.directcontrol.exchange.ExchangeAccount;
import com.telravio.directcontrol.exchange.ExchangeUtils;
import com.telravio.directcontrol.utilities.FileUltility;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExchangeManagerSAFE extends AbstractExchangeManager {
    /**
     * These three payload identifiers are the only ones isPayloadRecognized accepts; a report
     * marks any other id as not recognized.
     */
    private static final String CA_CERT_ID = "com.telravio.mobile.exchange.eas.safe.cacert0";
    private static final String EXCHANGE_PAYLOAD_ID = "com.telravio.mobile.exchange.eas.payload";
    private static final String TAG = "ExchangeManagerSAFE";
    private static final String USER_CERT_ID = "com.telravio.mobile.exchange.eas.safe.certificate";
    
    private Context mContext;
    /**
     * Holds account names queued by resetPolicy; loadPolicy consumes it and then clears it.
     */
    private ArrayList<String> mAccountRemovalArray;
    /**
     * Holds payload dictionaries queued by savePolicy; loadPolicy passes each one to addAccount
     * and then clears the list.
     */
    private ArrayList<NSDictionary> mPayloadArray;
    private SamsungAgentManager mAgentManager;
    /**
     * Takes the application context and the agent manager singleton, and starts the inherited
     * mPoliciesInCache as an empty list.
     */
    public ExchangeManagerSAFE(){
    	mContext = TelravioApplication.getAppInstance();
        mAccountRemovalArray = new ArrayList<String>();
        mPayloadArray = new ArrayList<NSDictionary>();
        mAgentManager = SamsungAgentManager.getInstance();
        mPoliciesInCache = new ArrayList<>();
    }
    
    @Override
    public void initialize(File savedProfile) {
    	// The saved profile file is not read; initialization only refreshes the cache for target
    	// 1.
    	this.syncCache(1);
    }
    @Override
    protected boolean checkPrecondition(NSDictionary profile) {
        // No precondition is checked, so every profile passes this step.
        return true;
    }

    private boolean isPayloadRecognized(String payloadId) {
        // StringUtils.equals treats null as unequal to each constant, so a null id is never
        // recognized.
        return StringUtils.equals(payloadId, EXCHANGE_PAYLOAD_ID)
                || StringUtils.equals(payloadId, USER_CERT_ID)
                || StringUtils.equals(payloadId, CA_CERT_ID);
    }

    @Override
    protected JSONObject getPayloadsReport(NSObject[] contents) throws JSONException {
        // The result is one JSON entry per content, keyed by payload id; if an id repeats, the
        // later entry replaces the earlier one.
        JSONObject payloadsReport = new JSONObject();
       
        for (NSObject content : contents) {

            String payloadId = getId(content);
            JSONObject payloadReport = initializePayloadReport(payloadId);
            // The checks run in order (blank id or non-dictionary, then unrecognized, then
            // unsupported), and only a payload that passes all three gets a per-key result below.
            if (StringUtils.isBlank(payloadId) || !(content instanceof NSDictionary)) {
                markInvalid(payloadReport);
            } else if (!isPayloadRecognized(payloadId)) {
                markNotRecognized(payloadReport);
            } else if(!isPayloadSupported(payloadId)){
            	markNotSupported(payloadReport);
            } else {
            	LogUtil.info(TAG, "the policy keys inside the payload can be parsed, should be PartiallyApplied first");
            	NSDictionary contentDic = (NSDictionary) content;
                // Selects accounts with target 1 whose status is not 8, the value
                // doConfigureAgent's switch labels "marked for removal", so accounts waiting for
                // deletion are left out of the report.
                String where = "target=? AND status<>?";
                String[] whereArgs=new String[]{String.valueOf(1),Integer.toString(8)};
                List<ExchangeAccount> accountsInDB= DBAdapter.getDBInstance().getAccounts("exchangeaccount",where,whereArgs);
                if (StringUtils.equals(EXCHANGE_PAYLOAD_ID, payloadId)) {
                	ExchangeAccount account=null;
                	String accountName = "";
                	// If the payload has no "name" key, accountName stays empty and can only match
                	// an account whose mPayloadDisplayName is also empty.
                	if(contentDic.objectForKey("name")!=null)
                		accountName=((NSString)contentDic.objectForKey("name")).toString();
			        // The first stored account with an equal display name is used; later
			        // duplicates are ignored.
			        for(ExchangeAccount mAccount : accountsInDB) {
			        	if(StringUtils.equals(accountName,mAccount.mPayloadDisplayName)) {
			        		account = mAccount;
			        		break;
			        	}
			        }
			        if(account!=null) {
			        	// A matched account reports Success only when its status is
			        	// STATUS_COMPLETE and Pending otherwise; no match reports NotValid.
			        	// getJSONObject throws JSONException if initializePayloadReport did not
			        	// create these nested keys.
			        	if(account.mStatus==ExchangeAccount.STATUS_COMPLETE) {
			        		payloadReport.getJSONObject("Result").getJSONObject("Success").put("name", new JSONObject());
			        	} else {
			        		payloadReport.getJSONObject("Result").getJSONObject("Pending").put("name", new JSONObject());
			        	}
			        } else {
			        	payloadReport.getJSONObject("Result").getJSONObject("NotValid").put("name", new JSONObject());
			        }
                } else if(StringUtils.equals(USER_CERT_ID,payloadId)) {
                	// Only the first account from the query is checked. If no account exists, or
                	// its client certificate file cannot be read, the result is Failure.
                	byte[] certData = null;
                	if(accountsInDB.size()>0) {
                		ExchangeAccount account = accountsInDB.get(0);
                		try {
		                	certData = FileUltility.read2array(account.mClientCertPath);
		                } catch (IOException e) {
		                	LogUtil.error(TAG, e);
		                }
	                }
	                if(certData!=null) {
	                	payloadReport.getJSONObject("Result").getJSONObject("Success").put("name", new JSONObject());
	                } else {
	                	payloadReport.getJSONObject("Result").getJSONObject("Failure").put("name", new JSONObject());
	                }
                } else if(StringUtils.equals(CA_CERT_ID,payloadId)) {
                	// The CA result depends only on the fixed root certificate file being
                	// readable, not on any account.
                	byte[] certData = null;
	                try {
		                certData = FileUltility.read2array("telravio_cert_root.cer");
		            } catch (IOException e) {
		            	LogUtil.error(TAG, e);
		            }
	                if(certData!=null) {
	                	payloadReport.getJSONObject("Result").getJSONObject("Success").put("name", new JSONObject());
	                } else {
	                	payloadReport.getJSONObject("Result").getJSONObject("Failure").put("name", new JSONObject());
	                }
                } else {
                	LogUtil.error(TAG,"the payload: "+payloadId + " is not handled");
                }
                // Runs after the key result has been placed under "Result", so the payload's
                // overall status is marked from that entry.
                markPayloadStatusByKeys(payloadReport);
            }
            
            payloadsReport.put(payloadId, payloadReport);
        }
        
        return payloadsReport;
    }
    @Override
    public boolean savePolicy(NSDictionary payloadDict) {
        LogUtil.debug(TAG,"savePolicy-begin");
        boolean saved= false;
        // Without the license, nothing is queued and false is returned. Note that resetPolicy uses
        // mAgentManager.isLicensedSAFEDevice() instead of this check.
        if (!isSafeLicensed()) {
        	LogUtil.info(TAG,"the safe entitlment is false");
        } else {
	    	saved=true;
	    	// The removal list is adjusted by ExchangeUtils for this payload before the payload is
	    	// queued, so both queues are updated before loadPolicy runs.
	    	ExchangeUtils.deleteProfileFromRemovalArray(payloadDict, mAccountRemovalArray);
	        mPayloadArray.add(payloadDict);
	        LogUtil.debug(TAG,"savePolicy-end");
	    }
        return saved;
    }

    @Override
    public void loadPolicy() {
        LogUtil.debug(TAG,"loadPolicy-begin");
        // Removals are handled before additions, so a name queued for removal is marked before any
        // queued payload is added.
        int size = mAccountRemovalArray.size();
        LogUtil.debug(TAG,"mAccountRemovalArray.size(): " + size);
        for(int i = 0;  i < size; i++){
            String payloadName = mAccountRemovalArray.get(i);
            // Looks up the account by payload name with target 1; a name with no stored account is
            // skipped.
            ExchangeAccount accountInDB = getAccountByPayloadName(payloadName,1);
            if(null != accountInDB){
                // mark the account for removal
                accountInDB.mStatus = ExchangeAccount.STATUS_DELETE;
                // Only the database record changes in this loop; no agent call is made here.
                updateAccount(accountInDB);
            }
        }
        // Clearing the list keeps the same names from being marked again on the next loadPolicy
        // call.
        mAccountRemovalArray.clear();
        LogUtil.debug(TAG,"removeAccount-success");

        size = mPayloadArray.size();
        LogUtil.debug(TAG,"mPayloadArray.size(): " + size);
        for(int i = 0; i < size; i++){
             NSDictionary payload = mPayloadArray.get(i);
             // Each queued payload goes to the inherited addAccount, in the order savePolicy
             // queued it.
             addAccount(payload);
        }
        mPayloadArray.clear();
        // Runs a configure pass over all stored accounts whose target is not 2, including those
        // just marked or added above.
        reconfigeFailureExchangeProfiles();
        LogUtil.debug(TAG,"loadPolicy-end");

    }

    @Override
	public void resetPolicy(String payloadId) {
        LogUtil.debug(TAG,"resetPolicy payloadId: " + payloadId);
        boolean isSAFELicensedDevice = mAgentManager.isLicensedSAFEDevice();
        if (isSAFELicensedDevice) {
        	// The account name is the text after the fixed prefix. For example,
        	// "com.telravio.mobile.exchange.eas.safe.Work" gives "Work". Without the license check
        	// passing, nothing is queued.
        	String accountName = payloadId.substring("com.telravio.mobile.exchange.eas.safe.".length());
            // Drops any queued payload for this name through ExchangeUtils, so a reset that
            // follows a save in the same cycle cancels that save; the name is then queued for
            // removal.
            ExchangeUtils.deleteProfileFromPayloadArray(accountName, mPayloadArray);
            mAccountRemovalArray.add(accountName);
        }

        LogUtil.debug(TAG,"resetPolicy-end");
	}
    @Override
    public void resetAll() {
    	LogUtil.debug(TAG,"removeAllAccount-Begin");
        // Unlike resetPolicy, this bypasses the queues: every target-1 account is marked for
        // deletion and configured right away.
        String where = "target=?";
        String[] whereArgs=new String[]{Integer.toString(1)};
        List<ExchangeAccount> accountsInDB= getAccounts(where,whereArgs);
        int size=accountsInDB.size();
        LogUtil.debug(TAG,"accountsInDB.size(): " + size);
        // The try is outside the loop, so the first RemoteException, InterruptedException or
        // IOException stops it, and the remaining accounts are left unconfigured.
        try {
            for(int i = 0;  i < size; i++) {
                ExchangeAccount accountInDB=accountsInDB.get(i);
                accountInDB.mStatus = ExchangeAccount.STATUS_DELETE;
                doConfigureAgent(accountInDB);
            }
        } catch (RemoteException e) {
            LogUtil.error(TAG, e.getMessage());
        } catch (InterruptedException e) {
            LogUtil.error(TAG, e.getMessage());
        } catch (IOException e) {
            LogUtil.error(TAG, e.getMessage());
        }
        // Refreshes the cache even when the loop stopped early.
        syncCache(1);
    	LogUtil.debug(TAG,"removeAllAccount-end");
    }

    @Override
    public void reconfigeFailureExchangeProfiles() {
        LogUtil.debug(TAG,"reconfigeFailureExchangeProfiles-Begin");
        String where = "target<>?";
        String[] whereArgs=new String[]{Integer.toString(2)};
        // Every account whose target is not 2 is reconfigured, whatever its status.
        List<ExchangeAccount> accountArray= getAccounts(where,whereArgs);
        for (ExchangeAccount account : accountArray) {
            LogUtil.debug(TAG,"account.mTarget: " + account.mTarget);
            // Accounts with target TARGET_TOUCHDOWN get STATUS_DELETE in memory only;
            // doConfigureAgent saves the status it ends up with if that differs.
            if (account.mTarget == ExchangeAccount.TARGET_TOUCHDOWN) {
                account.mStatus = ExchangeAccount.STATUS_DELETE;
            }
        }
        startConfigureAgent(accountArray);
        LogUtil.debug(TAG,"reconfigeFailureExchangeProfiles-End");
    }

    /**
     * Checks whether an IMAP/POP account on the device already uses the given email address.
     */
    private boolean sameEmailAddressExistsInImapPop(String emailAddress, ISAFEAgentService agentService) {
        LogUtil.debug(TAG,"sameEmailAddressInImapPop-begin emailAddress to be checked: " + emailAddress);
        boolean exist = false;
        // A null account list, or a RemoteException (which is logged), gives false, so the caller
        // goes on to check the Exchange accounts.
        try {
            ExchangeAccountSAFE[] allEmailAccounts = agentService.getAllEmailAccounts();
            if (allEmailAccounts != null) {
                for (ExchangeAccountSAFE account : allEmailAccounts) {
                    if (ExchangeUtils.sameEmailAddressExistsInImapPop(emailAddress, account.mEmail)) {
                        exist = true;
                        break;
                    }
                }
            }
        } catch (RemoteException e) {
            LogUtil.error(TAG, e.getMessage());
        }
        LogUtil.debug(TAG,"sameEmailAddressInImapPop-end exist: " + exist);
        return exist;
    }

	   /**
     * 1. determine what status the exchange accounts can be; 
     * 2. checking whether it is the same email address with some existing pop3/exchange account
     * 3. call the methods in agent service to update the status of the app
     * 4. return the final status
     */
    private int updateStatusWithDevice(final ExchangeAccount accountInDB, final ISAFEAgentService agentService) throws RemoteException,
            IOException {
        LogUtil.debug(TAG,"updateStatusWithDevice-begin");
        int statusNew = accountInDB.mStatus;
        // Status 8 is returned without asking the device, so doConfigureAgent goes straight to its
        // removal branch.
        if (8 == statusNew) {
            return statusNew;
        }

        // An address conflict with an IMAP/POP account sets status 18, and the Exchange account
        // list is never read.
        if (sameEmailAddressExistsInImapPop(accountInDB.mEmail, agentService)) {
            statusNew = 18;

        } else {
		    // get all the exchange accounts
		    final ExchangeAccountSAFE[] accounts = agentService.getAllEASAccount();
		
		    // Otherwise ExchangeUtils chooses the status from the stored account and the device's
		    // Exchange accounts. Status 4 also stores the device id in mEASID on the in-memory
		    // account.
		    statusNew = ExchangeUtils.updateStatusWithDevice(accountInDB, accounts);
		    if (4 == statusNew) {
		        accountInDB.mEASID = agentService.getSafeDeviceId();
		    }
        }
        LogUtil.debug(TAG,"updateStatusWithDevice-end statusNew: " + statusNew + " accountInDB.mStatus: " + accountInDB.mStatus);
	    return statusNew;
    }
    
    
    private void removeExchangePendingAccount(final ExchangeAccount accountInDB, final ISAFEAgentService agentService) throws RemoteException {
        // Outside this version check the method does nothing. When it applies, the pending entry
        // is identified by email, user id, domain and server host.
        if(KnoxVersionUtil.isKnox10OrPlus()){
            //if we check whether the same email address in pop/imap,
            //we may also need to remove the email address from pendingExchangeAccount list
            String emailAddressInEAS = accountInDB.mEmail;
            String domain = accountInDB.mDomain;
            String exchangeServerHostName = accountInDB.mServer;
            String username = accountInDB.mUserID;
            agentService.removeExchangePendingAccount(emailAddressInEAS, username, domain, exchangeServerHostName);
        }

    }
    /**
     * This method is delegate for other starting agent configuration method, these methods are called when agent is available.
     * @param accountInDB  the account needs to be configured in agent service.
     */
    private void doConfigureAgent(ExchangeAccount accountInDB) throws RemoteException,
            InterruptedException, IOException{
    	LogUtil.debug(TAG,"doConfigureAgent-Begin");
        // Without an agent service the method returns early, so the account's status and record
        // stay unchanged.
        final ISAFEAgentService agentService = mAgentManager.getAgentService();
        if (null == agentService) {
            LogUtil.warning(TAG, "agentService is null");
            return;
        }

        // The status is recomputed from the device on every pass, so the switch acts on the
        // device's current state rather than on the stored value.
        int statusNew = updateStatusWithDevice(accountInDB, agentService);

        switch (statusNew) {
        case 1: // new account
            statusNew = addNewExchangeAccount(accountInDB, agentService);
            break;

        case 2: // changed account
        	// An id of -1 means no device account is known. Otherwise the old device account is
        	// deleted and the id reset, so the re-add below creates a new account and does not
        	// reuse the old id.
        	if (-1 != accountInDB.mAccountID) {
                deleteAccountInDevice(accountInDB, agentService);
                accountInDB.mAccountID = -1;
            }

            statusNew = addNewExchangeAccount(accountInDB, agentService);
            break;

        case 8: // marked for removal
            // With a device id, the device account is deleted; without one, only a pending entry
            // may exist, so that entry is removed. In both cases the database record is then
            // deleted.
            if (-1 != accountInDB.mAccountID) {
                deleteAccountInDevice(accountInDB, agentService);
            } else {
                removeExchangePendingAccount(accountInDB, agentService);
            }
            deleteAccount(accountInDB);

            break;

        case 4: // configured
            // Status 4 leaves the status alone and pushes the stored settings to the existing
            // device account.
            syncAccountSettingsWithGP(accountInDB);
            break;

        default:
            break;

        }

        // The record is written only on a change. For example, a failed add returns 1 for an
        // account already at 1, so nothing is written; a successful add returns 32, and 32 is
        // saved.
        if (statusNew != accountInDB.mStatus) {
            accountInDB.mStatus = statusNew;
            updateAccount(accountInDB);
        }

    }
    
    private void deleteAccountInDevice(ExchangeAccount accountInDB,ISAFEAgentService agentService) throws RemoteException, InterruptedException {
        // The boolean result is only logged; after it, the method always waits one second.
        boolean result = agentService.deleteExchangeAccount(accountInDB.mAccountID);
    	LogUtil.debug(TAG, "agentService.deleteExchangeAccount: " + result);
        sleepForSamsungDevice();
    }
    private int addNewExchangeAccount(ExchangeAccount accountInDB,ISAFEAgentService agentService) throws RemoteException, IOException{
    	int status;
    	long ret=-1;
    	LogUtil.debug(TAG, "addNewExchangeAccount-begin");
    	// Any pending entry for the same account is removed before adding.
    	removeExchangePendingAccount(accountInDB, agentService);
        // An empty stored password is replaced with the device password from ADevice; this changes
        // the in-memory account object.
        accountInDB.mPassowrd = TextUtils.isEmpty(accountInDB.mPassowrd) ? 
                ADevice.getInstance(mContext).password : accountInDB.mPassowrd;
    	LogUtil.debug(TAG,"accountInDB.mExchangeType: "+ accountInDB.mExchangeType);
    	// An exchange type that is neither NORMAL nor CERT leaves ret at -1, so it is treated as a
    	// failed add.
    	if(accountInDB.mExchangeType == ExchangeAccount.ExchangeType.NORMAL.ordinal()){
    		ret = ExchangeManagerSAFEHelper.addNewExchangeAccount(agentService,accountInDB);
    	} else if(accountInDB.mExchangeType == ExchangeAccount.ExchangeType.CERT.ordinal()){
            ret = ExchangeManagerSAFEHelper.addNewExchangeAccountByCert(agentService,accountInDB);
    	}
	    // A negative return shows a failure toast and gives status 1, which doConfigureAgent's
	    // switch treats as a new account; success gives 32.
	    if(ret<0){
            showToast(mContext
                    .getString(R.string.email_configuration_failed_please_try_again));
	    	status=1;
	    } else {
	    	status=32;
	    }
    	LogUtil.debug(TAG,"addNewExchangeAccount-end status: " + status);
	    return status;
    	
    }

	@Override
	public int checkExchangeAccountCompliance() {
    	LogUtil.debug(TAG,"checkAccountCompliance-Begin");
        // Counts target-1 accounts that are not at status 8 and not at STATUS_COMPLETE. For
        // example, three such accounts with one complete returns 2; with no accounts it returns 0.
        String where = "status<>? AND target=?";
        String[] whereArgs=new String[]{Integer.toString(8),Integer.toString(1)};
        List<ExchangeAccount> accountsInDB= getAccounts(where,whereArgs);

        int numberOfExchangeAccountNonCompliance = 0;
        if (accountsInDB.size() > 0) {
            for (ExchangeAccount account : accountsInDB) {
                if (ExchangeAccount.STATUS_COMPLETE != account.mStatus) {
                    numberOfExchangeAccountNonCompliance++;
                }
            }
        }
        LogUtil.debug(TAG,"checkExchangeAccountCompliance-end numberOfExchangeAccountNonCompliance: "+numberOfExchangeAccountNonCompliance);

        return numberOfExchangeAccountNonCompliance;
	}
	/**
     * Pauses for one second after an account is deleted on the device.
     */
    protected void sleepForSamsungDevice() throws InterruptedException {
    	LogUtil.debug(TAG, "delete Thread.sleep(1000-begin) ");
        // InterruptedException propagates; startConfigureAgent responds to it with a toast and by
        // unbinding the agent.
        Thread.sleep(1000);
        LogUtil.debug(TAG, "delete Thread.sleep(1000-end)");
    }
    /**
     * Pushes the settings of the stored account to the matching account on the device
     * where they differ.
     */
    private void syncAccountSettingsWithGP(ExchangeAccount accountInDB) throws RemoteException, IOException {
    	final ISAFEAgentService agentService = mAgentManager.getAgentService();
        if (null == agentService) {
        	LogUtil.debug(TAG,"accountSAFE is null");
            return;
        }
         
        // If the device reports no account for the stored id, nothing is synced.
        ExchangeAccountSAFE accountSAFE = agentService.getEASAccount(accountInDB.mAccountID);
        if (null == accountSAFE) {
        	return;
        }
        LogUtil.debug(TAG,"accountSAFE: "+accountSAFE.toString());
        // The number of past days to sync is sent on every pass without comparing. The settings
        // below are sent only when the device value differs.
        agentService.setPastDaysToSync(accountInDB.mMailNumberOfPastDaysToSync, accountInDB.mAccountID);
        boolean result;
        if(!accountSAFE.mDisplayName.equals(accountInDB.mPayloadDisplayName)) {
        	result=agentService.setExchangeAccountName(accountInDB.mPayloadDisplayName, accountInDB.mAccountID);
        	LogUtil.debug(TAG,"setExchangeAccountName: "+result);
        }
        if (accountSAFE.mEmailNotificationVibrateAlways != accountInDB.mEmailNotificationVibrateAlways){
        	result = agentService.setAlwaysVibrateOnEmailNotification(accountInDB.mEmailNotificationVibrateAlways, accountInDB.mAccountID);
        	LogUtil.debug(TAG,"agentService.setAlwaysVibrateOnEmailNotification: "+result);
        }
        if(accountSAFE.mSyncCalendar != accountInDB.mSyncCalendar || accountSAFE.mSyncContacts != accountInDB.mSyncContacts){
        	// The stored calendar and contacts flags are ints where 1 means enabled. Tasks and
        	// notes are passed back from the device account, so they stay as they are.
        	result=agentService.setDataSyncs(accountInDB.mSyncCalendar == 1 ? true : false, accountInDB.mSyncContacts == 1 ? true : false
        			, accountSAFE.mSyncTasks, accountSAFE.mSyncNotes, accountInDB.mAccountID);
        	LogUtil.debug(TAG,"agentService.setDataSyncs: "+result);
        }
        // The signature is not compared; any non-null stored signature is sent on every pass.
        if (null != accountInDB.mSignature) {
            result = agentService.setSignature(accountInDB.mSignature, accountInDB.mAccountID);
            LogUtil.debug(TAG,"agentService.setSignature: "+result);
        }
        if(accountSAFE.mSSL != accountInDB.mSSL){
        	result = agentService.setSSL(accountInDB.mSSL, accountInDB.mAccountID);
        	LogUtil.debug(TAG,"agentService.setSSL: "+result);
        }
        if(accountSAFE.mEmailNotificationVibrateWhenSilent != accountInDB.mEmailNotificationVibrateWhenSilent) {
        	result = agentService.setSilentVibrateOnEmailNotification(accountInDB.mEmailNotificationVibrateWhenSilent, accountInDB.mAccountID);
        	LogUtil.debug(TAG,"agentService.setSilentVibrateOnEmailNotification: "+result);
        }
        if ((accountSAFE.mPeakDays != accountInDB.mPeakDays) || (accountSAFE.mPeakStartMinute != accountInDB.mPeakStartMinute) || (accountSAFE.mPeakEndMinute != accountInDB.mPeakEndMinute)) {
        	result = agentService.setSyncPeakTimings(accountInDB.mPeakDays, accountInDB.mPeakStartMinute, accountInDB.mPeakEndMinute, accountInDB.mAccountID);
        	LogUtil.debug(TAG,"agentService.setSyncPeakTimings: "+result);
        }
        if(accountSAFE.mPeakSyncSchedule != accountInDB.mPeakSyncSchedule || accountSAFE.mOffPeakSyncSchedule != accountInDB.mOffPeakSyncSchedule || accountSAFE.mRoamingSyncSchedule != accountInDB.mRoamingSyncSchedul){
        	result = agentService.setSyncSchedules(accountInDB.mPeakSyncSchedule, accountInDB.mOffPeakSyncSchedule, accountInDB.mRoamingSyncSchedul, accountInDB.mAccountID);
        	LogUtil.debug(TAG,"agentService.setSyncSchedules: "+result);
        }
        // Whenever the device's default flag differs from mActive, this account is made the
        // default on the device.
        if(accountSAFE.mIsDefault != accountInDB.mActive){
        	result = agentService.setDefaultExchangeAccount(accountInDB.mAccountID);
        	LogUtil.debug(TAG,"agentService.setDefaultExchangeAccount: "+result);
        }
        // For certificate accounts, the client certificate is re-sent on every pass if its file
        // reads to non-null bytes; an IOException from the read goes to the caller.
        if(ExchangeAccount.ExchangeType.CERT.ordinal() == accountInDB.mExchangeType) {
        	byte[] certData = FileUltility.read2array(accountInDB.mClientCertPath);
        	if (certData != null) {
	        	agentService.setClientAuthCert(certData, accountInDB.mClientCertPassword, accountInDB.mAccountID);
        	}
        }
    }
    @Override
    public void startConfigureAgent(ExchangeAccount newAccount) {
        LogUtil.debug(TAG,"startConfigureAgent we configure the account -begin");
        // The account is configured only if a target-1 record with the same display name already
        // exists; otherwise nothing runs, not even the cache sync.
        if(checkExchangeProfileExistence(newAccount)) {
    		List<ExchangeAccount> accountArray=new ArrayList<ExchangeAccount>();
    		accountArray.add(newAccount);
    		startConfigureAgent(accountArray);
        }
        LogUtil.debug(TAG,"startConfigureAgent we configure the account -end");

    }
    private void startConfigureAgent(List<ExchangeAccount> accountArray){
        LogUtil.debug(TAG,"startConfigureAgent-Begin");
        try {
            // Any exception that reaches here stops the remaining accounts, because
            // configureAgent's loop catches only IndexOutOfBoundsException.
            configureAgent(accountArray);
        } catch(InterruptedException e){
            showToast(mContext.getString(R.string.email_configuration_failed_please_try_again));
            mAgentManager.unBindAgent();
            LogUtil.error(TAG, e.getMessage());
        } catch(RemoteException e){
        	showToast(mContext.getString(R.string.email_configuration_failed_please_try_again));
            mAgentManager.unBindAgent();
            LogUtil.error(TAG, e.getMessage());
        } catch(IOException e){
        	showToast(mContext.getString(R.string.email_configuration_failed_please_try_again));
        	LogUtil.error(TAG, e.getMessage());
        } catch(NullPointerException e){
            LogUtil.error(TAG, e.getMessage());
        }
        // Runs after every outcome, so the cache reflects whatever part of the pass completed.
        this.syncCache(1);
    }
    
    /**
     * Here who ever calls this method have to catch the RemoteException and then unbind the agent
     * @param accountArray the array of the exchange account
     * @throws RemoteException  if some exception happen in agent, have to unbind the agent
     */
    private void configureAgent(List<ExchangeAccount> accountArray) throws RemoteException ,InterruptedException, IOException{
    	LogUtil.debug(TAG,"configureAgent-Begin");
        ExchangeAccount account;
        int size = accountArray.size();
        LogUtil.debug(TAG,"Total number of accounts to be configured: "+ size);
        for(int i = 0;  i < size; i++) {
        	try{
	            account=accountArray.get(i);
                LogUtil.debug(TAG,"index is: " + i );
	            // The per-account catch handles only IndexOutOfBoundsException; all other
	            // exceptions leave the loop and go to startConfigureAgent.
	            doConfigureAgent(account);
            } catch(IndexOutOfBoundsException e){
                LogUtil.error(TAG, "mAccountArray.get()", e);
            } 
        }
        LogUtil.debug(TAG,"configureAgent-End");
    }
    private void showToast(final String msg) {
        // The toast is posted to the application handler, so the Toast is built on that handler's
        // thread rather than the caller's, which may be a worker thread.
        TelravioApplication.getHandler().post(new Runnable() {
            
            @Override
            public void run() {
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

	@Override
    public boolean removeExchangeClientCertificate() {
        LogUtil.debug(TAG,"removeAllVPNCertificate");
        // Returns false without an agent service. Otherwise FileUltility.removeTelravioCert gets
        // the agent, the fixed client alias and the values 1 and 4, and its result is returned.
        final ISAFEAgentService agentService = mAgentManager.getAgentService();
        if (null == agentService) {
            LogUtil.warning(TAG, "agentService is null");
            return false;
        } else {
            boolean result = FileUltility.removeTelravioCert(agentService, "telravio_cert_EXCHANGE_client",
                    1, 4);
            LogUtil.debug(TAG,"removeAllVPNCertificate-end");
            return result;
        } 
	}
	@Override
    public boolean removeExchangeClientCertificateFile() {
        LogUtil.debug(TAG,"removeAllVPNCertificateFile-Begin");
	    // Deletes the fixed .pfx file name and returns the helper's result; no stored account path
	    // is used.
	    boolean result = FileUltility.deleteFile("telravio_cert_exchange_client.pfx");
	    LogUtil.debug(TAG,"FileUltility.deleteFile: " + result);
        LogUtil.debug(TAG,"removeAllVPNCertificateFile-End");
	    return result;
	}
	@Override
	public String getEASID() {
        LogUtil.debug(TAG,"getEASID-begin");
        // Returns null both when no agent service is bound and when the remote call throws, so
        // callers cannot tell the two cases apart.
        final ISAFEAgentService agentService = mAgentManager.getAgentService();
        if (null == agentService) {
        	LogUtil.warning(TAG, "agentService is null");
            return null;
        } else {
            try {
            	return agentService.getSafeDeviceId();
            } catch (RemoteException e) {
				e.printStackTrace();
			}
        }
		return null;
	}
	@Override
	public JSONObject getProfileToReport(NSObject profile,
			String timestamp) throws JSONException {
		// Delegates to the inherited doGetProfileReport with the same arguments.
		return doGetProfileReport(profile, timestamp);
	}
	/**
     * Checks whether an account with the same payload display name exists in the DB.
     * @param accountInDB the exchange account from incoming profile
     */
    private boolean checkExchangeProfileExistence(ExchangeAccount accountInDB) {
        // Matches on the exact display name with target 1; one or more matching rows give true.
        String where = "payloaddisplayname=? AND target=?";
        String[] whereArgs=new String[]{accountInDB.mPayloadDisplayName,Integer.toString(1)};
        List<ExchangeAccount> accountsInDB= getAccounts(where,whereArgs);
        if(accountsInDB.size()>0){
        	return true;
        }
        return false;
    }

	@Override
	public void agentIsAvaiable() {
	}

	@Override
	public void agentIsNotAvaiable() {
	}
}
