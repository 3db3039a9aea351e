/*
 * Implements IExchangePolicy over the newer Samsung Knox account API. It takes the
 * ExchangeAccountPolicy and EmailAccountPolicy from the manager's container manager once, at
 * construction, and forwards each call to them. Most methods pass their arguments straight through
 * and return the platform's result. Methods that handle ExchangeAccount convert it to and from the
 * platform Account with fromAccount and toExchangeAccount. No method here catches exceptions, so
 * platform failures reach the caller. Silent vibrate and both smart-card methods are fixed to
 * return false, and the Knox 2 subclass overrides them.
 */
package com.telravio.agent.samsung.knox.exchange;

import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ExchangePolicyNewImpl implements IExchangePolicy {
	/**
	 * getClass() is resolved at run time, so a subclass such as ExchangePolicyKnox2Impl logs under
	 * its own simple name rather than this one.
	 */
	protected final String TAG = this.getClass().getSimpleName();
	private ExchangeAccountPolicy mExchangeAccountPolicy = null;
	private EmailAccountPolicy mEmailAccountPolicy = null;
	
	/**
	 * Any exception from these lookups propagates out of the constructor; the fields are assigned
	 * only here, so the object stays bound to this container manager.
	 */
	public ExchangePolicyNewImpl(AbstractNewKnoxManager knoxManager){
		mEmailAccountPolicy = knoxManager.getKnoxContainerManager().getEmailAccountPolicy();
		mExchangeAccountPolicy = knoxManager.getKnoxContainerManager().getExchangeAccountPolicy();
	}
	
	
	public boolean setSSL(boolean value, long easAccId){
		return mExchangeAccountPolicy.setSSL(value, easAccId);
	}
	 
	public boolean setAcceptAllCertificates(boolean value, long easAccId){
		return mExchangeAccountPolicy.setAcceptAllCertificates(value, easAccId);
	}
	
	public boolean setAlwaysVibrateOnEmailNotification(boolean value, long easAccId){
		return mExchangeAccountPolicy.setAlwaysVibrateOnEmailNotification(value, easAccId);
	}
	
	/**
	 * Always false here, and the newer policy is never called for this setting; the Knox 2
	 * subclass routes it to the older API instead.
	 */
	@Override
	public boolean setSilentVibrateOnEmailNotification(boolean value, long easAccId){
		return false;
	}
	
	public boolean setPassword(String value, long easAccId){
		return mExchangeAccountPolicy.setPassword(value, easAccId);
	}
	
	public boolean setSignature(String value, long easAccId){
		return mExchangeAccountPolicy.setSignature(value, easAccId);
	}
	
	public boolean setPastDaysToSync(int pastDays, long easAccId){
		return mExchangeAccountPolicy.setPastDaysToSync(pastDays, easAccId);
	}
	
	public boolean setAsDefaultAccount(long easAccId){
		return mExchangeAccountPolicy.setAsDefaultAccount(easAccId);
	}
	
	public boolean setAccountName(String value, long easAccId){
		return mExchangeAccountPolicy.setAccountName(value, easAccId);
	}
	
	/**
	 * Returns whatever id the platform reports for this domain, user and host, unchanged,
	 * including its value for no match.
	 */
	public long getAccountId(String easDomain, String easUser, String activeSyncHost) {
		return mExchangeAccountPolicy.getAccountId(easDomain, easUser, activeSyncHost);
	}
	
	/**
	 * Null when the platform has no account for the id; otherwise the platform Account is
	 * converted with ExchangeAccount.fromAccount.
	 */
	public ExchangeAccount getAccountDetails(long easAccId){
		ExchangeAccount result = null;
		Account newAccount = mExchangeAccountPolicy.getAccountDetails(easAccId);
		if(newAccount != null)
			result = ExchangeAccount.fromAccount(newAccount);
		return result;
	}
	
	public boolean deleteAccount(long easAccId){
		return mExchangeAccountPolicy.deleteAccount(easAccId);
	}
	
	public void sendAccountsChangedBroadcast(){
		mExchangeAccountPolicy.sendAccountsChangedBroadcast();
	}
	
	/**
	 * Unlike the other setters, this wrapper returns nothing, so the caller gets no success flag
	 * for the certificate.
	 */
	public void setClientAuthCert(byte[] bytes, String password, long easAccId){
		mExchangeAccountPolicy.setClientAuthCert(bytes, password, easAccId);
	}
	
	
	/**
	 * The start and end minutes and the peak days are passed through with no range check here.
	 */
	public boolean setSyncPeakTimings(int peakDays, int peakStartMinute, int peakEndMinute, long easAccId){
		return mExchangeAccountPolicy.setSyncPeakTimings(peakDays, peakStartMinute, peakEndMinute, easAccId);
	}
	
	public boolean setSyncSchedules(int peakSchedule, int offPeakSchedule, int roamingSchedule, long easAccId){
		return mExchangeAccountPolicy.setSyncSchedules(peakSchedule, offPeakSchedule, roamingSchedule, easAccId);
	}
	
	/**
	 * The four flags map in order to calendar, contacts, tasks and notes; swapping two booleans
	 * still compiles.
	 */
	public boolean setDataSyncs(boolean calendar, boolean contacts, boolean tasks, boolean notes, long easAccId){
		return mExchangeAccountPolicy.setDataSyncs(calendar, contacts, tasks, notes, easAccId);
	}
	
	@Override
	public List<ExchangeAccount> getAllEASAccounts(){
		// A null platform array gives null, while an empty one gives an empty list, so callers
		// must handle both.
		List<ExchangeAccount> result = null;
		Account[] easAccounts = mExchangeAccountPolicy.getAllEASAccounts();
		if(easAccounts != null){
			result = new ArrayList<ExchangeAccount>();
			for(Account anAccount : easAccounts) {
				result.add(ExchangeAccount.fromAccount(anAccount));
			}
		}
		return result;
	}
	
	@Override
	public String getDeviceId(){
		return mExchangeAccountPolicy.getDeviceId();
	}
	
	@Override
	public void removePendingAccount(String emailAddress, String easUser, String easDomain, String serverAddress){
		mExchangeAccountPolicy.removePendingAccount(emailAddress, easUser, easDomain, serverAddress);
	}
	
	@Override
	public boolean setRequireSignedSMIMEMessages(long easAccId, boolean value) {
		return mExchangeAccountPolicy.setRequireSignedSMIMEMessages(easAccId, value);
	}
	
	@Override
	public boolean getRequireSignedSMIMEMessages(long easAccId) {
		return mExchangeAccountPolicy.getRequireSignedSMIMEMessages(easAccId);
	}
	
	@Override
	public boolean setRequireEncryptedSMIMEMessages(long easAccId, boolean value) {
		return mExchangeAccountPolicy.setRequireEncryptedSMIMEMessages(easAccId, value);
	}
	
	@Override
	public boolean getRequireEncryptedSMIMEMessages(long easAccId) {
		return mExchangeAccountPolicy.getRequireEncryptedSMIMEMessages(easAccId);
	}
	
	@Override
	public boolean allowInComingAttachments(boolean value, long easAccId) {
		return mExchangeAccountPolicy.allowInComingAttachments(value, easAccId);
	}
	
	@Override
	public boolean isIncomingAttachmentsAllowed(long easAccId) {
		return mExchangeAccountPolicy.isIncomingAttachmentsAllowed(easAccId);
	}
	
	@Override
	public boolean setIncomingAttachmentsSize(int size, long easAccId) {
		return mExchangeAccountPolicy.setIncomingAttachmentsSize(size, easAccId);
	}
	
	@Override
	public int getIncomingAttachmentsSize(long easAccId) {
		return mExchangeAccountPolicy.getIncomingAttachmentsSize(easAccId);
	}
	
	@Override
	public boolean setMaxCalendarAgeFilter(int maxage, long easAccId) {
		return mExchangeAccountPolicy.setMaxCalendarAgeFilter(maxage, easAccId);
	}
	
	@Override
	public int getMaxCalendarAgeFilter(long easAccId) {
		return mExchangeAccountPolicy.getMaxCalendarAgeFilter(easAccId);
	}
	
	@Override
	public boolean setMaxEmailAgeFilter(int maxage, long easAccId) {
		return mExchangeAccountPolicy.setMaxEmailAgeFilter(maxage, easAccId);
	}
	
	@Override
	public int getMaxEmailAgeFilter(long easAccId) {
		return mExchangeAccountPolicy.getMaxEmailAgeFilter(easAccId);
	}
	
	@Override
	public boolean setMaxEmailBodyTruncationSize(int size, long easAccId) {
		return mExchangeAccountPolicy.setMaxEmailBodyTruncationSize(size, easAccId);
	}
	
	@Override
	public int getMaxEmailBodyTruncationSize(long easAccId) {
		return mExchangeAccountPolicy.getMaxEmailBodyTruncationSize(easAccId);
	}
	
	@Override
	public boolean setMaxEmailHTMLBodyTruncationSize(int size, long easAccId) {
		return mExchangeAccountPolicy.setMaxEmailHTMLBodyTruncationSize(size, easAccId);
	}
	
	@Override
	public int getMaxEmailHTMLBodyTruncationSize(long easAccId) {
		return mExchangeAccountPolicy.getMaxEmailHTMLBodyTruncationSize(easAccId);
	}
	
	/**
	 * Converts with toExchangeAccount and returns the platform's new account id unchanged.
	 */
	public long addNewAccount(ExchangeAccount account){
		return mExchangeAccountPolicy.addNewAccount(account.toExchangeAccount());
	}
	
	@Override
	public boolean setForceSMIMECertificateAlias(long accId, String alias, int type) {
		return mExchangeAccountPolicy.setForceSMIMECertificateAlias(accId, alias, type);
	}
	
	/**
	 * Overload that also passes a storage name along with the alias and type.
	 */
	@Override
	public boolean setForceSMIMECertificateAlias(long accId, String storageName, String alias, int type) {
		return mExchangeAccountPolicy.setForceSMIMECertificateAlias(accId, storageName, alias, type);
	}
	
	@Override
	public String getSMIMECertificateAlias(long accId, int type) {
		return mExchangeAccountPolicy.getSMIMECertificateAlias(accId, type);
	}
	
	@Override
	public boolean isExchangeDuplicateWithEmail(String emailAddress) {
		boolean result = false;
		// Compares against the plain email accounts only, not the Exchange ones.
		Account[] accounts = mEmailAccountPolicy.getAllEmailAccounts();
		if(accounts != null){
			for(Account anAccount : accounts) {
				// Ignores case, and StringUtils treats two nulls as equal, so a null address
				// matches an account whose emailAddress is null.
				if(StringUtils.equalsIgnoreCase(emailAddress, anAccount.emailAddress))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	@Override
	public boolean isSmartCardCredentialRequired(String emailAddress) {
		// Fixed false; within this document, smart-card credentials are queried only in the Knox 2
		// subclass.
		return false;
	}
	
	@Override
	public boolean requireSmartCardCredentials(String emailAddress, boolean require) {
		// Fixed false, so the requirement is never applied through this class; only the Knox 2
		// subclass calls the smart-card policy.
		return false;
	}
}
