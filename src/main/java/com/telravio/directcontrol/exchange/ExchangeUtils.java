/*
 * Matches Exchange (EAS) account profiles against removal lists, payload lists and the accounts
 * the Samsung agent service reports on the device. getExchangeName derives an account name from a
 * payload's id by stripping one of four known prefixes, falling back to the payload's display
 * name, and both delete helpers compare by that name. updateStatusWithDevice sets a profile's
 * status by looking for a device account with the same email and/or the same server plus a login
 * that compareUsernameDomain accepts. All members are static and the private constructor blocks
 * instantiation.
 */
package com.telravio.directcontrol.exchange;

import android.os.RemoteException;
import android.text.TextUtils;

import com.telravio.agent.samsung.aidl.ExchangeAccountSAFE;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.SamsungAgentManager;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class ExchangeUtils {
    private static final String TAG = "ExchangeUtils";
    
    public static final String AT = "@";
    
    public final static String BACK_SLASH_ASCII = "\\";
    
    public static final int MAX_DEVICE_ID_LENGTH = 32;
    
    /**
     * Payload ids start with one of these four prefixes, and the text after the prefix is the
     * account name used for matching.
     */
    private static final String EXCHANGE_SAFE_IDENTIFIER_PREFIX = "com.telravio.mobile.exchange.eas.safe.";
    private static final String EXCHANGE_TOUCHDOWN_IDENTIFIER_PREFIX = "com.telravio.mobile.exchange.eas.touchdown.";
    private static final String EXCHANGE_KNOX_IDENTIFIER_PREFIX = "com.telravio.mobile.exchange.eas.knox.";
    private static final String EXCHANGE_AFW_IDENTIFIER_PREFIX = "com.telravio.mobile.exchange.eas.androidforwork.";
    
    private ExchangeUtils() {
    	
    }
    
    /**
     * Example: id "com.telravio.mobile.exchange.eas.knox.Work" yields "Work". A missing id, an id
     * with none of the prefixes, or a blank remainder falls back to the display name of an
     * ExchangeAccount built from the payload.
     */
    private static String getExchangeName(NSDictionary payload) {
    	String exchangeName = null;
    	// The cast assumes that id, when present, is a plist string.
    	NSString name = (NSString) payload.objectForKey("id");
    	if (name != null) {
    		String nameStr = name.toString();
    		if (nameStr.startsWith(EXCHANGE_SAFE_IDENTIFIER_PREFIX)) {
    			exchangeName = nameStr.substring(EXCHANGE_SAFE_IDENTIFIER_PREFIX.length());
    		} else if (nameStr.startsWith(EXCHANGE_TOUCHDOWN_IDENTIFIER_PREFIX)) {
    			exchangeName = nameStr.substring(EXCHANGE_TOUCHDOWN_IDENTIFIER_PREFIX.length());
    		} else if (nameStr.startsWith(EXCHANGE_KNOX_IDENTIFIER_PREFIX)) {
    			exchangeName = nameStr.substring(EXCHANGE_KNOX_IDENTIFIER_PREFIX.length());
    		} else if (nameStr.startsWith(EXCHANGE_AFW_IDENTIFIER_PREFIX)) {
    			exchangeName = nameStr.substring(EXCHANGE_AFW_IDENTIFIER_PREFIX.length());
    		}
    	}
    	
    	if (StringUtils.isBlank(exchangeName)) {
    		ExchangeAccount ea = new ExchangeAccount(payload);
    		exchangeName = ea.mPayloadDisplayName;
    	}
    	
    	return exchangeName;
    }
    
    /**
     * Removes only the first entry equal to the payload's derived name and changes the caller's
     * list in place. StringUtils.equals treats two nulls as equal, so a payload without a name
     * removes a null entry.
     */
    public static void deleteProfileFromRemovalArray(NSDictionary payload, List<String> removalArray) {
        LogUtil.debug(TAG, "deleteProfileFromRemovalArray->Begin");

        String exchangeAccountName = getExchangeName(payload);
        	
        Iterator<String> it = removalArray.iterator();
        while (it.hasNext()) {
            String accountName = it.next();
            if (StringUtils.equals(exchangeAccountName, accountName)) {
                it.remove();
                LogUtil.debug(TAG, "remove account:" + accountName + " from removeList success");
                break;
            }
        }
        
        LogUtil.debug(TAG, "deleteProfileFromRemovalArray->end");
    }
    
    /**
     * Walks the payloads, derives each one's name, and removes only the first whose name equals
     * exchangeAccount, changing the caller's list in place.
     */
    public static void deleteProfileFromPayloadArray(String exchangeAccount, List<NSDictionary> payloadArray) {
        LogUtil.debug(TAG, "deleteProfileFromPayloadArray->Begin");

        Iterator<NSDictionary> it = payloadArray.iterator();
        while (it.hasNext()) {
            NSDictionary payload = it.next();
            
            String exchangeAccountName = getExchangeName(payload);
            if (StringUtils.equals(exchangeAccountName, exchangeAccount)) {
                it.remove();
                LogUtil.debug(TAG, "remove account:" + exchangeAccountName + " from payloadArray success");
                break;
            }
        }
    
        LogUtil.debug(TAG, "deleteProfileFromPayloadArray->Begin");
    }

    // Maps the device's EAS account status code to the local account status code
    public static int getExchangeAccountStatus(int exchangeAccountStatus) {
        // Example: 2 gives 0, 4 gives 1, and any other code gives 3.
        if (exchangeAccountStatus == 2) {
            return 0;

        } else if (exchangeAccountStatus == 4) {
            return 1;
        } else {
            return 3;
        }
    }
    
    /**
     * Returns true as soon as one device account's email equals the given one, comparing
     * case-sensitively, unlike the other checks here. A missing agent service, a null account
     * array or a RemoteException all give false, so false does not prove the address is absent.
     */
    public static boolean isExchangeAccountHaveDuplicate(String email) {
		boolean isAccFound = false;
		ISAFEAgentService mIsafeService = SamsungAgentManager.getInstance().getAgentService();
		ExchangeAccountSAFE[] mEmailAccounts = null;
		try {
			if (null != mIsafeService) {
				 mEmailAccounts = mIsafeService
						.getAllEASAccount();
			if (mEmailAccounts != null) {
			    LogUtil.debug(TAG,
			            "checkAllEASAccountSize->" + mEmailAccounts);
		        for (ExchangeAccountSAFE mEmailAccount : mEmailAccounts) {
		            if (TextUtils.equals(email, mEmailAccount.mEmail)) {
		                isAccFound = true;
		                LogUtil.debug(TAG, "checkEmailAccountDuplicate");
		                break;
		            }
		            LogUtil.debug(TAG,
		                    "checkEmailAccount->" + mEmailAccount.mEmail);
		        }
			}}
		} catch (RemoteException e) {
		    LogUtil.error(TAG, e.getMessage());
		}
		return isAccFound;
	}
    
    /**
     * Case-insensitive comparison; two nulls count as equal, while null against a value does not.
     */
    public static boolean sameEmailAddressExistsInImapPop(String emailAddress, String exchangeEmailAddress) {
        return StringUtils.equalsIgnoreCase(emailAddress, exchangeEmailAddress);
    }
    
    
    /**
     * Accounts in DELETE or NEW status keep their stored status. Otherwise device accounts are
     * checked in order: matching both email and server-plus-login gives 4, and matching exactly
     * one gives 16. Both of those copy the device account ID into accountInDB and stop the loop.
     * With no match or no device list, a non-PENDING account becomes 1 and a PENDING one keeps its
     * status.
     */
    public static int updateStatusWithDevice(ExchangeAccount accountInDB, ExchangeAccountSAFE[] accountsInDevice) {
        
        int status;
        if (ExchangeAccount.STATUS_DELETE == accountInDB.mStatus ||
                ExchangeAccount.STATUS_NEW == accountInDB.mStatus) {
            status = accountInDB.mStatus;
        } else {
            status = accountInDB.mStatus;

            if (accountsInDevice != null) {
                boolean emailAddressUserIdDomainServerIsSame = false;
                boolean onlyOneIsTheSame = false;
                for (ExchangeAccountSAFE accountInDevice : accountsInDevice) {
                    LogUtil.debug(TAG, "email in payload: " + accountInDB.mEmail + " email in the device: " + accountInDevice.mEmail);
                    if (StringUtils.equalsIgnoreCase(accountInDevice.mEmail, accountInDB.mEmail)) {
                        emailAddressUserIdDomainServerIsSame = true;
                    }
                    
                    if (compareUserIdDomainAndServer(accountInDevice, accountInDB)) {
                        onlyOneIsTheSame = true;
                    }
                    
                    // Both flags can only be true for the current device account, because any
                    // earlier true flag would already have ended the loop through one of these
                    // breaks.
                    if (onlyOneIsTheSame && emailAddressUserIdDomainServerIsSame) {
                        status = 4;
                        accountInDB.mAccountID = accountInDevice.mAccountID;
                        break;
                    }
                    // Only one of email or server-plus-login matched, so this partial match is
                    // recorded as 16.
                    if (onlyOneIsTheSame != emailAddressUserIdDomainServerIsSame) {
                        status = 16;
                        accountInDB.mAccountID = accountInDevice.mAccountID;
                        break;
                    }
                    if (ExchangeAccount.STATUS_PENDING != accountInDB.mStatus) {
                        status = 1;
                    }
                }
            } else {
                if (ExchangeAccount.STATUS_PENDING != accountInDB.mStatus) {
                    status = 1;
                }
            }
        }
     
        return status;
    }
    
	/**
	 * Builds six spellings of the stored login and returns true if the device login equals any of
	 * them, ignoring case. The domain comes from mDomain, or else from the text after the first @
	 * of mUserID, or else from the text after the first @ of mEmail. The username is mUserID up to
	 * its first @. Example: mDomain "CORP" and mUserID "jo" give jo@CORP, CORP\jo, CORP\jo@CORP,
	 * jo, CORP\jo and jo, so a device login of "corp\JO" matches. mUserID must be non-null.
	 */
	private static boolean compareUsernameDomain(String accountInDeviceLogin, ExchangeAccount accountInDB){
        LogUtil.debug(TAG, "compareUsernameDomain-begin accountInDeviceLogin: " + accountInDeviceLogin);
        boolean theSame = false;
        String domain = accountInDB.mDomain;
        // The domain is derived only when mDomain is blank; candidate five still joins the raw
        // mDomain and mUserID.
        if (StringUtils.isBlank(domain)) {
            if (accountInDB.mUserID.contains("@")) {
                int index = accountInDB.mUserID.indexOf("@");
                domain = accountInDB.mUserID.substring(index + 1);
            } else if (accountInDB.mEmail.contains("@")) {
                int index = accountInDB.mEmail.indexOf("@");
                domain = accountInDB.mEmail.substring(index + 1);
            }
        }
        String username = accountInDB.mUserID;
        if (accountInDB.mUserID.contains("@")) {
            int index = accountInDB.mUserID.indexOf("@");
            username = accountInDB.mUserID.substring(0, index);
        } 
        LogUtil.debug(TAG, "The username and domain got from the policy are: " + username + " " + domain);
        String possibleDomainUsername1 = username + "@" + domain;
        String possibleDomainUsername2 = domain + BACK_SLASH_ASCII + username;
        String possibleDomainUsername3 = domain + BACK_SLASH_ASCII + username + "@" + domain;
        String possibleDomainUsername4 = username;
        String possibleDomainUsername5  = accountInDB.mDomain + ExchangeUtils.BACK_SLASH_ASCII + accountInDB.mUserID;
        String possibleDomainUsername6 = accountInDB.mUserID;
        
        
        if (StringUtils.equalsIgnoreCase(accountInDeviceLogin, possibleDomainUsername1)) {
            LogUtil.debug(TAG, "login: " + accountInDeviceLogin + " And accountInDB.mUserID: " + accountInDB.mUserID +" are equal");
            theSame = true;
        } else if (StringUtils.equalsIgnoreCase(accountInDeviceLogin, possibleDomainUsername2)) {
            LogUtil.debug(TAG, "login: " + accountInDeviceLogin + " And possibleDomainUsername2: " + possibleDomainUsername2 + " are equal");
            theSame = true;
        } else if (StringUtils.equalsIgnoreCase(accountInDeviceLogin, possibleDomainUsername3)) {
            LogUtil.debug(TAG, "login: " + accountInDeviceLogin + " And possibleDomainUsername3: " + possibleDomainUsername3 + " are equal");
            theSame = true;
        } else if (StringUtils.equalsIgnoreCase(accountInDeviceLogin, possibleDomainUsername4)) {
            LogUtil.debug(TAG, "login: " + accountInDeviceLogin + " And possibleDomainUsername4: " + possibleDomainUsername4 + " are equal");
            theSame = true;
        } else if (StringUtils.equalsIgnoreCase(accountInDeviceLogin, possibleDomainUsername5)) {
        	  LogUtil.debug(TAG, "login: " + accountInDeviceLogin + " And possibleDomainUsername5: " + possibleDomainUsername5 + " are equal");
              theSame = true;
        } else if (StringUtils.equalsIgnoreCase(accountInDeviceLogin, possibleDomainUsername6)) {
      	  LogUtil.debug(TAG, "login: " + accountInDeviceLogin + " And possibleDomainUsername6: " + possibleDomainUsername6 + " are equal");
            theSame = true;
        }
        LogUtil.debug(TAG, "compareUsernameDomain-end: " + theSame);
        return theSame;
    }
  
    /**
     * The server must match, ignoring case, before any login check runs; a server mismatch
     * short-circuits and skips compareUsernameDomain.
     */
    private static boolean compareUserIdDomainAndServer(ExchangeAccountSAFE accountInDevice, ExchangeAccount accountInDB) {
        boolean theSame = false;
        if (StringUtils.equalsIgnoreCase(accountInDevice.mServer, accountInDB.mServer)
                && ExchangeUtils.compareUsernameDomain(accountInDevice.mLogin, accountInDB)) {
            theSame = true;
        }
        
        return theSame;
    }
}
