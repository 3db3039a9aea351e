/*
 * Adapts the KNOX 1 enterprise container's Exchange, email and smart-card email policies to the
 * IExchangePolicy contract, and is created by KnoxExchangePolicyManager. The constructor fetches
 * the three platform policy objects once, and each method then forwards to one of them. Account
 * creation and per-account settings go to the Exchange account policy, and the duplicate-address
 * check reads the container's plain email accounts. Smart-card credential calls go to the
 * smart-card email policy and are keyed by address rather than account id. Account records read
 * back from the platform become ExchangeAccount through ExchangeAccount.fromOldAccount, and most
 * per-account calls take the long id that addNewAccount or getAccountId yields.
 */
package com.telravio.agent.samsung.knox.exchange;

import android.app.enterprise.Account;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.ExchangeAccountPolicy;

import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.sec.enterprise.knox.smartcard.policy.SmartCardEmailPolicy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Exchange policy implementation backed by the KNOX 1 enterprise container manager.
 */
public class ExchangePolicyOldImpl implements IExchangePolicy {
	/**
	 * Target of nearly every method here; it comes from the container manager, so settings apply
	 * to accounts inside the KNOX 1 container.
	 */
	private  ExchangeAccountPolicy mExchangeAccountPolicy;
	/**
	 * Used only by isExchangeDuplicateWithEmail, to look at the container's non-Exchange email
	 * accounts.
	 */
	private EmailAccountPolicy mEmailAccountPolicy;

	/**
	 * Obtained from the agent's application rather than the container manager; it serves only the
	 * two smart-card credential methods, which identify accounts by address.
	 */
	private SmartCardEmailPolicy mSmartCardEmailPolicy;
	
	/**
	 * All three policies are resolved here, so a failure to obtain any of them surfaces at
	 * construction time rather than on first use.
	 */
	public ExchangePolicyOldImpl(Knox1Manager knoxManger) {
		mEmailAccountPolicy = knoxManger.getEnterpriseContainerManager().getEmailAccountPolicy();
		mExchangeAccountPolicy = knoxManger.getEnterpriseContainerManager().getExchangeAccountPolicy();
		mSmartCardEmailPolicy = SmartCardEmailPolicy.getInstance(SamsungAgent.getInstance().getApplication());
	}
	
	/**
	 * Passes every ExchangeAccount setting positionally to the platform in one call, including the
	 * fixed values "", null and 0 in their slots. Because many neighbouring parameters share a
	 * type (booleans, ints, Strings), swapping two of them still compiles but stores the wrong
	 * setting. The argument order must follow the platform signature exactly. The returned long is
	 * the id used by the per-account setters.
	 */
	@Override
	public long addNewAccount(ExchangeAccount exchangeAccount) {
		return mExchangeAccountPolicy
				.addNewAccount(exchangeAccount.mPayloadDisplayName, exchangeAccount.mEmail, exchangeAccount.mUserID,
						exchangeAccount.mDomain, exchangeAccount.mMailNumberOfPastDaysToSync,
						exchangeAccount.mPeakSyncSchedule, exchangeAccount.mIsDefaultAccount, "",
						exchangeAccount.mProtocolVersion, exchangeAccount.mSignature, exchangeAccount.mEmailNotificationVibrateAlways,
						exchangeAccount.mEmailNotificationVibrateWhenSilent, exchangeAccount.mServer, exchangeAccount.mSSL, exchangeAccount.mTLS,
						exchangeAccount.mAcceptAllCertificates, exchangeAccount.mPassowrd, null,
						exchangeAccount.mPeakStartMinute, exchangeAccount.mPeakEndMinute, exchangeAccount.mPeakDays, exchangeAccount.mOffPeakSyncSchedule,
						exchangeAccount.mRoamingSyncSchedule, 0, exchangeAccount.mRetrivalSize,
						exchangeAccount.mPeriodCalendar, exchangeAccount.mIsNotify, exchangeAccount.mSyncContacts, exchangeAccount.mSyncCalendar,
						exchangeAccount.mClientCert, exchangeAccount.mClientCertPassword);
	}

	public long setAccountBaseParameters(String user, String domain, String emailAddress, String host,
			long accountId) {
		return mExchangeAccountPolicy.setAccountBaseParameters(user, domain, emailAddress, host, accountId);
	}

	public void setHost(String serverAddress, long accountId) {
		mExchangeAccountPolicy.setHost(serverAddress, accountId);
	}

	public void setUser(String userIdentity, long accountId) {
		mExchangeAccountPolicy.setUser(userIdentity, accountId);
	}

	public boolean setEmailAddress(String emailAddress, long accountId) {
		return mExchangeAccountPolicy.setEmailAddress(emailAddress, accountId);
	}

	@Override
	public boolean setSSL(boolean ssl, long accountId) {
		return mExchangeAccountPolicy.setSSL(ssl, accountId);
	}

	@Override
	public boolean setAcceptAllCertificates(boolean acceptAllCertificates,
			long accountId) {
		return mExchangeAccountPolicy.setAcceptAllCertificates(
				acceptAllCertificates, accountId);
	}

	@Override
	public boolean setAlwaysVibrateOnEmailNotification(boolean enabled,
			long accountId) {
		return mExchangeAccountPolicy.setAlwaysVibrateOnEmailNotification(
				enabled, accountId);
	}

	@Override
	public boolean setSilentVibrateOnEmailNotification(boolean enabled,
			long accountId) {
		return mExchangeAccountPolicy.setSilentVibrateOnEmailNotification(
				enabled, accountId);
	}

	public void setDomain(String domain, long accountId) {
		mExchangeAccountPolicy.setDomain(domain, accountId);
	}

	/**
	 * The password is handed to the platform unchanged; nothing here stores or checks it.
	 */
	@Override
	public boolean setPassword(String password, long accountId) {
		return mExchangeAccountPolicy.setPassword(password, accountId);
	}

	public boolean setProtocolVersion(String protocolVersion, long accountId) {
		return mExchangeAccountPolicy.setProtocolVersion(protocolVersion,
				accountId);
	}

	@Override
	public boolean setSignature(String signature, long accountId) {
		return mExchangeAccountPolicy.setSignature(signature, accountId);
	}

	@Override
	public boolean setPastDaysToSync(int pastDaysToSync, long accountId) {
		return mExchangeAccountPolicy.setPastDaysToSync(pastDaysToSync,
				accountId);
	}

	public boolean setSyncInterval(int syncInterval, long accountId) {
		return mExchangeAccountPolicy.setSyncInterval(syncInterval, accountId);
	}

	public boolean setSenderName(String displayName, long accountId) {
		return mExchangeAccountPolicy.setSenderName(displayName, accountId);
	}

	@Override
	public boolean setAsDefaultAccount(long accountId) {
		return mExchangeAccountPolicy.setAsDefaultAccount(accountId);
	}

	@Override
	public boolean setAccountName(String displayName, long accountId) {
		return mExchangeAccountPolicy.setAccountName(displayName, accountId);
	}

	/**
	 * The id is found by the triple of domain, user identity and server address; any one of them
	 * differing yields a different or no match.
	 */
	@Override
	public long getAccountId(String domain, String userIdentity,
			String serverAddress) {
		return mExchangeAccountPolicy.getAccountId(domain, userIdentity,
				serverAddress);
	}

	/**
	 * Yields null when the platform has no record for the id, so callers must check before use;
	 * otherwise the platform Account is converted into an ExchangeAccount.
	 */
	@Override
	public ExchangeAccount getAccountDetails(long accountId) {
		android.app.enterprise.Account account = mExchangeAccountPolicy.getAccountDetails(accountId);
		return account != null ? ExchangeAccount.fromOldAccount(account) : null;
	}

	@Override
	public boolean deleteAccount(long accountId) {
		return mExchangeAccountPolicy.deleteAccount(accountId);
	}

	@Override
	public void sendAccountsChangedBroadcast() {
		mExchangeAccountPolicy.sendAccountsChangedBroadcast();
	}

	@Override
	public void setClientAuthCert(byte[] certificate, String password,
			long accountId) {
		mExchangeAccountPolicy.setClientAuthCert(certificate, password,
				accountId);
	}

	@Override
	public boolean setSyncPeakTimings(int peakDays, int peakStartMinute,
			int peakEndMinute, long accountId) {
		return mExchangeAccountPolicy.setSyncPeakTimings(peakDays,
				peakStartMinute, peakEndMinute, accountId);
	}

	@Override
	public boolean setSyncSchedules(int peakSchedule, int offPeakSchedule,
			int roamingSchedule, long accountId) {
		return mExchangeAccountPolicy.setSyncSchedules(peakSchedule,
				offPeakSchedule, roamingSchedule, accountId);
	}

	@Override
	public boolean setDataSyncs(boolean calendar, boolean contacts,
			boolean tasks, boolean notes, long accountId) {
		return mExchangeAccountPolicy.setDataSyncs(calendar, contacts, tasks,
				notes, accountId);
	}

	/**
	 * Yields null, not an empty list, when the platform returns no array. An empty array gives an
	 * empty list, and the list keeps the platform's order, one converted entry per platform
	 * account.
	 */
	@Override
	public List<ExchangeAccount> getAllEASAccounts() {
		android.app.enterprise.Account[] accounts = mExchangeAccountPolicy.getAllEASAccounts();
		List<ExchangeAccount> exchangeAccounts = null;
		if (null != accounts) {
			exchangeAccounts = new ArrayList<ExchangeAccount>();
			for (android.app.enterprise.Account account : accounts) {
				exchangeAccounts.add(ExchangeAccount.fromOldAccount(account));
			}
		}
		return exchangeAccounts;
	}

	@Override
	public String getDeviceId() {
		return mExchangeAccountPolicy.getDeviceId();
	}

	@Override
	public void removePendingAccount(String emailAddress, String easUser,
			String easDomain, String serverAddress) {
		mExchangeAccountPolicy.removePendingAccount(emailAddress, easUser, easDomain, serverAddress);
	}

	/**
	 * Unlike most setters here, the S/MIME requirement methods take the account id first and the
	 * value second.
	 */
	@Override
	public boolean setRequireSignedSMIMEMessages(long accountId, boolean value) {
		return mExchangeAccountPolicy.setRequireSignedSMIMEMessages(accountId, value);
	}

	@Override
	public boolean getRequireSignedSMIMEMessages(long accountId) {
		return mExchangeAccountPolicy.getRequireSignedSMIMEMessages(accountId);
	}

	@Override
	public boolean setRequireEncryptedSMIMEMessages(long accountId, boolean value) {
		return mExchangeAccountPolicy.setRequireEncryptedSMIMEMessages(accountId, value);
	}

	@Override
	public boolean getRequireEncryptedSMIMEMessages(long accountId) {
		return mExchangeAccountPolicy.getRequireEncryptedSMIMEMessages(accountId);
	}

	/**
	 * Returns an int result from the platform, whereas the alias-based S/MIME setters below return
	 * boolean.
	 */
	public int setForceSMIMECertificate(long accountId, String certPath, String certPassword) {
		return mExchangeAccountPolicy.setForceSMIMECertificate(accountId, certPath, certPassword);
	}

	public boolean getForceSMIMECertificate(long accountId) {
		return mExchangeAccountPolicy.getForceSMIMECertificate(accountId);
	}

	public boolean setReleaseSMIMECertificate(long accountId){
		return mExchangeAccountPolicy.setReleaseSMIMECertificate(accountId);
	}

	@Override
	public boolean allowInComingAttachments(boolean flag, long accountId) {
		return mExchangeAccountPolicy.allowInComingAttachments(flag, accountId);
	}

	@Override
	public boolean isIncomingAttachmentsAllowed(long accountId) {
		return mExchangeAccountPolicy.isIncomingAttachmentsAllowed(accountId);
	}

	@Override
	public boolean setIncomingAttachmentsSize(int size, long accountId) {
		return mExchangeAccountPolicy.setIncomingAttachmentsSize(size, accountId);
	}

	@Override
	public int getIncomingAttachmentsSize(long accountId) {
		return mExchangeAccountPolicy.getIncomingAttachmentsSize(accountId);
	}

	@Override
	public boolean setMaxCalendarAgeFilter(int filter, long accountId) {
		return mExchangeAccountPolicy.setMaxCalendarAgeFilter(filter, accountId);
	}

	@Override
	public int getMaxCalendarAgeFilter(long accountId) {
		return mExchangeAccountPolicy.getMaxCalendarAgeFilter(accountId);
	}

	@Override
	public boolean setMaxEmailAgeFilter(int filter, long accountId) {
		return mExchangeAccountPolicy.setMaxEmailAgeFilter(filter, accountId);
	}

	@Override
	public int getMaxEmailAgeFilter(long accountId) {
		return mExchangeAccountPolicy.getMaxEmailAgeFilter(accountId);
	}

	@Override
	public boolean setMaxEmailBodyTruncationSize(int size, long accountId) {
		return mExchangeAccountPolicy.setMaxEmailBodyTruncationSize(size, accountId);
	}

	@Override
	public int getMaxEmailBodyTruncationSize(long accountId) {
		return mExchangeAccountPolicy.getMaxEmailBodyTruncationSize(accountId);
	}

	@Override
	public boolean setMaxEmailHTMLBodyTruncationSize(int size, long accountId) {
		return mExchangeAccountPolicy.setMaxEmailHTMLBodyTruncationSize(size, accountId);
	}

	@Override
	public int getMaxEmailHTMLBodyTruncationSize(long accountId) {
		return mExchangeAccountPolicy.getMaxEmailHTMLBodyTruncationSize(accountId);
	}

	public int setForceSMIMECertificateForSigning(long accountId, String certPath, String certPassword){
		return mExchangeAccountPolicy.setForceSMIMECertificateForSigning(accountId, certPath, certPassword);
	}

	public boolean getForceSMIMECertificateForSigning(long accountId) {
		return mExchangeAccountPolicy.getForceSMIMECertificateForSigning(accountId);
	}

	public boolean setReleaseSMIMECertificateForSigning(long accountId) {
		return mExchangeAccountPolicy.setReleaseSMIMECertificateForSigning(accountId);
	}

	public int setForceSMIMECertificateForEncryption(long accountId, String certPath, String certPassword){
		return mExchangeAccountPolicy.setForceSMIMECertificateForEncryption(accountId, certPath, certPassword);
	}

	public boolean getForceSMIMECertificateForEncryption(long accountId) {
		return mExchangeAccountPolicy.getForceSMIMECertificateForEncryption(accountId);
	}

	public boolean setReleaseSMIMECertificateForEncryption(long accountId) {
		return mExchangeAccountPolicy.setReleaseSMIMECertificateForEncryption(accountId);
	}

	/**
	 * Two overloads exist; this one leaves out the provider argument that the next one forwards.
	 */
	@Override
	public boolean setForceSMIMECertificateAlias(long accountId,
			String certificateAlias, int type) {
		return mExchangeAccountPolicy.setForceSMIMECertificateAlias(accountId,
				certificateAlias, type);
	}

	@Override
	public boolean setForceSMIMECertificateAlias(long accountId,
			String provider, String certificateAlias, int type) {
		return mExchangeAccountPolicy.setForceSMIMECertificateAlias(accountId,
				provider, certificateAlias, type);
	}

	@Override
	public String getSMIMECertificateAlias(long accountId, int type) {
		return mExchangeAccountPolicy.getSMIMECertificateAlias(accountId, type);
	}

	@Override
	public boolean isExchangeDuplicateWithEmail(String userEmail) {
		Account[] accounts = mEmailAccountPolicy.getAllEmailAccounts();
		if (null != accounts) {
			for (Account account : accounts) {
				if (StringUtils.equalsIgnoreCase(userEmail, account.mEmailAddress)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Smart-card state is looked up by account address, so it does not depend on any Exchange
	 * account id.
	 */
	@Override
	public boolean isSmartCardCredentialRequired(String accountAddress) {
		return mSmartCardEmailPolicy.isCredentialRequired(accountAddress);
	}

	@Override
	public boolean requireSmartCardCredentials(String accountAddress, boolean isRequired) {
		return mSmartCardEmailPolicy.requireCredentials(accountAddress, isRequired);
	}
}
