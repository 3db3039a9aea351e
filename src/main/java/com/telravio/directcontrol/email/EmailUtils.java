/*
 * Static helpers that compare email accounts on the device with the app's stored records.
 * getEmailAccountsStatus folds every Knox email account status into 1 or 3. The other two helpers
 * match addresses against the device's Exchange accounts, ignoring case. updateStatusWithDevice
 * also copies the device account id into the stored record it is given.
 */
package com.telravio.directcontrol.email;

import com.telravio.agent.samsung.aidl.ExchangeAccountSAFE;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.email.KnoxEmailAccount;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.SamsungAgentManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class EmailUtils {
	private static final String TAG = "EmailUtils";
	
	private EmailUtils() {
		
	}
	
	/**
	 * Return the entire status of all the email accounts.
	 */
	public static int getEmailAccountsStatus() {
		int accountsStatus = 1;
		int status = 1;
		List<KnoxEmailAccount> emailAccounts = KnoxProviderUtils.getEmailAccounts();
		// The last account whose status is neither completed nor deleted decides. Statuses
		// [COMPLETED, 0, DELETED] leave status 0, which maps to 3. An empty list, or one with only
		// completed or deleted accounts, keeps 1.
		for(KnoxEmailAccount ea:emailAccounts){
			LogUtil.debug(TAG, "checkEmailStatus->" + ea.status);
			if (ea.status!=KnoxEmailAccount.STATUS_COMPLETED
					&& ea.status!=KnoxEmailAccount.STATUS_DELETED) {
				status = ea.status;
			}
		}
			
		// Only 1 maps to 1; 0 and every other value map to 3.
		switch(status) {		
			case 0:
				accountsStatus = 3;
				break;
				
			case 1:
				accountsStatus = 1;
				break;
				
			default:
				accountsStatus = 3;
				break;
		}
				
		return accountsStatus;
	}

	/**
	 * Return true if email address duplicate with device EAS.
	 */
	public static boolean isEmailDuplicateWithDeviceEas(String emailAddress, ExchangeAccountSAFE[] accounts) {
		SamsungAgentManager.getInstance().getAgentService();
		// A null array gives false. StringUtils treats two nulls as equal, so a null address
		// matches a device account with a null email.
		if (accounts != null) {
			for(ExchangeAccountSAFE account : accounts) {
				String emailInDevice = account.mEmail;
				if(StringUtils.equalsIgnoreCase(emailAddress, emailInDevice)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * update status accroding to whether it exists in device or not.
	 * @param accountInDB
	 * @param accounts, all the email accounts in device
	 * @return new status.
	 */
	public static int updateStatusWithDevice(EmailAccount accountInDB, ExchangeAccountSAFE[] accounts) {
		
		int statusNew = accountInDB.status;
		// Records in STATUS_DELETED or STATUS_NEW come back with their status unchanged and no
		// device lookup.
		if (EmailAccount.STATUS_DELETED != accountInDB.status
				&& EmailAccount.STATUS_NEW != accountInDB.status) {
			statusNew = accountInDB.status;
			boolean bl_AConf = false;
			if (accounts != null) {
				for(ExchangeAccountSAFE account : accounts) {
					String emailInDevice = account.mEmail;
					
					LogUtil.debug(TAG, "email in DB: " + accountInDB.emailAddress + " email in the device: " + emailInDevice);
					
					// The first case-insensitive address match wins, and its device id overwrites
					// the record's accountId.
					if(StringUtils.equalsIgnoreCase(account.mEmail, accountInDB.emailAddress)) {
						bl_AConf = true;
						accountInDB.accountId = account.mAccountID;
						
						// The status is 1 only when the stored incoming login equals both the
						// receive and send logins and the stored outgoing protocol equals the send
						// protocol, ignoring case; otherwise it is 3.
						if (StringUtils.equalsIgnoreCase(accountInDB.incomingServerLogin, account.mHostAuthRecv.mLogin) 
								&& StringUtils.equalsIgnoreCase(accountInDB.incomingServerLogin, account.mHostAuthSend.mLogin) 
								&& StringUtils.equalsIgnoreCase(accountInDB.outgoingProtocol, account.mHostAuthSend.mProtocol)) {
							statusNew = 1;
						} else {
							statusNew = 3;
						}
						break;
					}
					
				}
			}
			// With no address match the status becomes 4, except that 5 is kept. For example,
			// status 5 with null accounts returns 5, and status 3 with no match returns 4.
			if (!bl_AConf && 5 != statusNew){
				statusNew = 4;
			}
		}
		return statusNew;
	}
}
