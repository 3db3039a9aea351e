/*
 * Declares the Exchange account operations shared by the KNOX container implementations, which the
 * manager classes create through provideExchangeAccountPolicy. It covers account creation, lookup
 * and deletion, and per-account settings keyed by a long account id. It also covers S/MIME,
 * attachment and sync-filter limits, and smart-card credential requirements keyed by the account's
 * address.
 */
package com.telravio.agent.samsung.knox.exchange;

import java.util.List;

public interface IExchangePolicy {
	/**
	 * Returns the new account's id, which the other per-account methods take as accountId.
	 */
	long addNewAccount(
			ExchangeAccount exchangeAccount);

	boolean setSSL(boolean ssl, long accountId);

	boolean setAcceptAllCertificates(boolean acceptAllCertificates, long accountId);

	boolean setAlwaysVibrateOnEmailNotification(boolean enabled, long accountId);

	boolean setSilentVibrateOnEmailNotification(boolean enabled, long accountId);

	boolean setPassword(String password, long accountId);

	boolean setSignature(String signature, long accountId);

	boolean setPastDaysToSync(int pastDaysToSync, long accountId);

	boolean setAsDefaultAccount(long accountId);

	boolean setAccountName(String displayName, long accountId);

	/**
	 * Looks an account up by domain, user identity and server address, giving the id the setters
	 * need.
	 */
	long getAccountId(String domain, String userIdentity, String serverAddress);

	/**
	 * In the KNOX 1 implementation this returns null when no account has the given id.
	 */
	ExchangeAccount getAccountDetails(long accountId);

	boolean deleteAccount(long accountId);

	void sendAccountsChangedBroadcast();

	void setClientAuthCert(byte[] certificate, String password, long accountId);

	boolean setSyncPeakTimings(int peakDays, int peakStartMinute, int peakEndMinute, long accountId);

	boolean setSyncSchedules(int peakSchedule, int offPeakSchedule, int roamingSchedule, long accountId);

	boolean setDataSyncs(boolean calendar, boolean contacts, boolean tasks, boolean notes, long accountId);

	/**
	 * In the KNOX 1 implementation this returns null when the platform yields no account array.
	 */
	List<ExchangeAccount> getAllEASAccounts();

	String getDeviceId();

	void removePendingAccount(String emailAddress, String easUser, String easDomain, String serverAddress);

	/**
	 * The S/MIME requirement pair takes accountId first, the reverse of most setters here.
	 */
	boolean setRequireSignedSMIMEMessages(long accountId, boolean value);

	boolean getRequireSignedSMIMEMessages(long accountId);

	boolean setRequireEncryptedSMIMEMessages(long accountId, boolean value);

	boolean getRequireEncryptedSMIMEMessages(long accountId);

	boolean allowInComingAttachments(boolean flag, long accountId);

	boolean isIncomingAttachmentsAllowed(long accountId);

	boolean setIncomingAttachmentsSize(int size, long accountId);

	int getIncomingAttachmentsSize(long accountId);

	boolean setMaxCalendarAgeFilter(int filter, long accountId);

	int getMaxCalendarAgeFilter(long accountId);

	boolean setMaxEmailAgeFilter(int filter, long accountId);

	int getMaxEmailAgeFilter(long accountId);

	boolean setMaxEmailBodyTruncationSize(int size, long accountId);

	int getMaxEmailBodyTruncationSize(long accountId);

	boolean setMaxEmailHTMLBodyTruncationSize(int size, long accountId);

	int getMaxEmailHTMLBodyTruncationSize(long accountId);

	boolean setForceSMIMECertificateAlias(long accountId, String certificateAlias, int type);

	/**
	 * Same as the previous overload but also passes a provider.
	 */
	boolean setForceSMIMECertificateAlias(long accountId, String provider,
			String certificateAlias, int type);

	String getSMIMECertificateAlias(long accountId, int type);

	/**
	 * Reports whether an existing email account already uses this address.
	 */
	boolean isExchangeDuplicateWithEmail(String email);

	/**
	 * Smart-card credential methods identify the account by address rather than by id.
	 */
	boolean isSmartCardCredentialRequired(String accountAddress);
	
	boolean requireSmartCardCredentials(String accountAddress, boolean isRequired);
}
