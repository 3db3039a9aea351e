/*
 * Handles the broadcast reporting the result of adding an email account and re-applies the
 * settings of matching stored accounts. The intent must carry the expected action, an account id
 * and an incoming protocol of "imap" or "pop3". Stored accounts matching its address, server and
 * protocol, and whose status is not 2, are then looked up. Each match is sent on by its target:
 * target 1 reloads the policy under the "com.telravio.mobile.email.imap.safe." key, and target 2
 * queues profile task 105 to run serially.
 */
package com.telravio.directcontrol.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.profile.ui.AsyncTaskController;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The receiver is to receive email result.
 */
public class EmailAccountReceiver extends BroadcastReceiver {
	
	private static final String TAG = "EmailAccountReceiver";
	
	/**
	 * Extra keys read from the incoming intent; only the account id is read as a long, the rest as
	 * strings.
	 */
	private static final String EXTRA_ACCOUNT_ID = "com.samsung.android.knox.intent.extra.ACCOUNT_ID";
	private static final String EXTRA_EMAIL_ADDRESS = "com.samsung.android.knox.intent.extra.EMAIL_ADDRESS";
	private static final String EXTRA_INCOMING_SERVER_ADDRESS = "com.samsung.android.knox.intent.extra.INCOMING_SERVER_ADDRESS";
	private static final String EXTRA_INCOMING_PROTOCOL = "com.samsung.android.knox.intent.extra.INCOMING_PROTOCOL";
	private static final String ACTION_EMAIL_ACCOUNT_ADD_RESULT = "com.samsung.android.knox.intent.action.EMAIL_ACCOUNT_ADD_RESULT";
	private static final String ACCOUNT_TYPE_IMAP = "imap";
	private static final String ACCOUNT_TYPE_POP3  = "pop3";
		

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent gives a null action, which never equals the expected action, so the method
		// returns before the intent is dereferenced.
		final String action = (intent == null ? null : intent.getAction());
		LogUtil.info(TAG, "onReceive: " + action);

		if (!StringUtils.equals(action, ACTION_EMAIL_ACCOUNT_ADD_RESULT)) {
			LogUtil.warning(TAG, "Unknown action received");
			return;
		}

		LogUtil.info(TAG, "Receive device email add result,  intent.getAction=" + intent.getAction());

        // A missing id extra yields the -1 default, which ends handling here.
        long accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1);
        LogUtil.debug(TAG, "account id=" + accountId);
        if (accountId == -1) {
        	return;
        }
                
    	String emailAddress = intent.getStringExtra(EXTRA_EMAIL_ADDRESS);
    	String incomingAddr = intent.getStringExtra(EXTRA_INCOMING_SERVER_ADDRESS);
    	String incomProtocol = intent.getStringExtra(EXTRA_INCOMING_PROTOCOL);
    	LogUtil.debug(TAG, "email address=" + emailAddress + ", incoming address=" + incomingAddr + 
    			", incoming protocol=" + incomProtocol);

        // The match is case-sensitive, so "IMAP" or "POP3" would be dropped here.
        if (!incomProtocol.equals(ACCOUNT_TYPE_IMAP) && !incomProtocol.equals(ACCOUNT_TYPE_POP3)) {
        	return;
        }
        
    	// The four placeholders are bound in order from the array below; the last one excludes
    	// records whose status is 2, passed as the string "2".
    	final String where = "email_address=? AND incoming_server_address=? AND incoming_protocol=? AND status!=?";
    	final String[] status = {emailAddress, incomingAddr, incomProtocol, String.valueOf(2)};
        List<EmailAccount> accountList = DBAdapter.getDBInstance().getEmailAccount(where, status);
        
        LogUtil.debug(TAG, "accountList.size()=" + accountList.size());
        // An empty result does nothing; several matches each trigger their own action, so one
        // target could be run more than once.
        for (EmailAccount account : accountList) {
        	LogUtil.debug(TAG, account.toString());
        	switch(account.target) {
        	case 1:
        		ProfileManager.getProfileController().loadPolicy("com.telravio.mobile.email.imap.safe.");
        		break;
        		
        	case 2:
        		AsyncTaskController.getInstance().runProfileAsyncTaskSerially(105);
        		break;
        		
        	default:
        		LogUtil.debug(TAG, "unknow email target");
        		break;
        	}
        }
	}
}
