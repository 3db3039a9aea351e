/*
 * Adapts the Exchange policy for a Knox 2 manager by sending a few operations to the older
 * android.app.enterprise account policies and to the smart-card email policy. Every other
 * operation is inherited from ExchangePolicyNewImpl and goes to the newer Knox API. The parent
 * constructor fetches the newer policies first. This constructor then fetches the three older ones
 * inside one try block. Each override here catches Throwable, logs under the inherited TAG and
 * returns a fallback of -1, null or false.
 */
package com.telravio.agent.samsung.knox.exchange;

import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.agent.Knox2Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.smartcard.policy.SmartCardEmailPolicy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ExchangePolicyKnox2Impl extends ExchangePolicyNewImpl {
	private android.app.enterprise.ExchangeAccountPolicy mOldExchangeAccountPolicy = null;
	private android.app.enterprise.EmailAccountPolicy mOldEmailAccountPolicy = null;
	private SmartCardEmailPolicy mSmartCardEmailPolicy = null ;
	
	public ExchangePolicyKnox2Impl(Knox2Manager manager) {
		super(manager);
		// One try covers all three lookups, so if an early one throws, the later fields stay null
		// too. Calls on a null field then throw, which the overrides catch, so they return their
		// fallback.
		try {
			mOldExchangeAccountPolicy = manager.getOldKnoxContainerManager().getExchangeAccountPolicy();
			mOldEmailAccountPolicy = manager.getOldKnoxContainerManager().getEmailAccountPolicy();
			mSmartCardEmailPolicy = SmartCardEmailPolicy.getInstance(SamsungAgent.getInstance().getApplication());
		} catch (Throwable e) {
			LogUtil.error(TAG, "ExchangePolicyKnox2Impl", e);
		}
	}
	
	@Override
	public long addNewAccount(ExchangeAccount account)
	{
		// -1 is what the caller gets whenever the platform call throws.
		long id = -1;
		try{
			// The older signature is positional; the literal "", null and 0 fill slots that
			// ExchangeAccount does not supply, so inserting or reordering one argument shifts
			// every value after it.
			id = mOldExchangeAccountPolicy.addNewAccount(account.mPayloadDisplayName, account.mEmail, account.mUserID, account.mDomain,
					account.mMailNumberOfPastDaysToSync, account.mPeakSyncSchedule, account.mIsDefaultAccount, "", account.mProtocolVersion,
					account.mSignature, account.mEmailNotificationVibrateAlways, account.mEmailNotificationVibrateWhenSilent, account.mServer,
					account.mSSL, account.mTLS, account.mAcceptAllCertificates, account.mPassowrd, null, account.mPeakStartMinute,
					account.mPeakEndMinute, account.mPeakDays, account.mOffPeakSyncSchedule, account.mRoamingSyncSchedule, 0,
					account.mRetrivalSize, account.mPeriodCalendar, account.mIsNotify, account.mSyncContacts, account.mSyncCalendar,
					account.mClientCert, account.mClientCertPassword);
						
		}catch(Throwable e){
			LogUtil.error(TAG, "addNewAccount", e);
		}
		return id;
	}
	
	@Override
	public ExchangeAccount getAccountDetails(long easAccId){
		ExchangeAccount account = null;
		try {
			android.app.enterprise.Account oldAccount = mOldExchangeAccountPolicy.getAccountDetails(easAccId);
			// A null platform result, or an exception, leaves the result null.
			if(oldAccount != null)
				account = ExchangeAccount.fromOldAccount(oldAccount);
		} catch (Throwable e) {
			LogUtil.error(TAG, "getAccountDetails", e);
		}
		return account;
	}
	
	@Override
	public List<ExchangeAccount> getAllEASAccounts(){
		List<ExchangeAccount> accounts = null;
		try{
			android.app.enterprise.Account[] oldAccounts = mOldExchangeAccountPolicy.getAllEASAccounts();
			// A null array yields null, while an empty array yields an empty list.
			if(oldAccounts != null){
				accounts = new ArrayList<ExchangeAccount>();
				for(android.app.enterprise.Account anAccount : oldAccounts) {
					accounts.add(ExchangeAccount.fromOldAccount(anAccount));
				}
			}
		}catch(Throwable e){
			LogUtil.info(TAG, "getAllEASAccounts", e);
		}
		return accounts;
	}
	
	@Override
	public boolean isExchangeDuplicateWithEmail(String emailAddress) {
		boolean result = false;
		try {
			// Checks the plain email accounts, not the Exchange ones, for an address clash.
			android.app.enterprise.Account[] accounts = mOldEmailAccountPolicy.getAllEmailAccounts();
			if(accounts != null){
				for(android.app.enterprise.Account anAccount : accounts) {
					if(StringUtils.equalsIgnoreCase(emailAddress, anAccount.mEmailAddress))
					{
						result = true;
						break;
					}
				}
			}
		} catch (Throwable e) {
			LogUtil.error(TAG, "isExchangeDuplicateWithEmail", e);
		}
		return result;
	}
	
	@Override
	public boolean setSilentVibrateOnEmailNotification(boolean value, long easAccId) {
		boolean result = false;
		try {
			result = mOldExchangeAccountPolicy.setSilentVibrateOnEmailNotification(value, easAccId);
		} catch (Throwable e) {
			LogUtil.error(TAG, "setSilentVibrateOnEmailNotification", e);
		}
		return result;
	}
	
	@Override
	public boolean isSmartCardCredentialRequired(String emailAddress) {
		boolean result = false;
		try {
			// False comes back both when the platform says no and when the call throws, so the two
			// cases look the same to the caller.
			result = mSmartCardEmailPolicy.isCredentialRequired(emailAddress);
		} catch (Throwable e) {
			LogUtil.error(TAG, "isSmartCardCredentialRequired", e);
		}
		return result;
	}
	
	@Override
	public boolean requireSmartCardCredentials(String emailAddress, boolean require) {
		boolean result = false;
		try {
			result = mSmartCardEmailPolicy.requireCredentials(emailAddress, require);
		} catch (Throwable e) {
			LogUtil.error(TAG, "requireSmartCardCredentials", e);
		}
		return result;
	}
}
