/*
 * Runs background work chosen by the intent action. AfW account changes and account sync go to
 * AfwManager, device reset goes to UnenrollUtil, and the derived-credential fetch, CSR and
 * public-key/signature steps go to DerivedCredentialManager. Callers set the action on the intent.
 * The CSR and public-key actions also carry their input string in EXTRA_DC_DATA. When the device
 * is unenrolled, the service stops itself.
 */
package com.telravio.directcontrol.utilities;

import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.AbstractStateAwareIntentService;
import com.telravio.directcontrol.UnenrollUtil;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.certauth.DerivedCredentialManager;

import org.apache.commons.lang3.StringUtils;

public class GenericBackgroundService extends AbstractStateAwareIntentService{
	private static final String TAG = GenericBackgroundService.class.getSimpleName();
	
	public static final String ACTION_SEND_DC_CSR = "com.telravio.directcontrol.action.SEND_DC_CSR";
	public static final String ACTION_FETCH_DERIVED_CREDENTIAL = "com.telravio.directcontrol.action.FETCH_DERIVED_CREDENTIAL";
	public static final String ACTION_SEND_DC_PUBLICKEY = "com.telravio.directcontrol.action.SEND_DC_PUBLICKEY";
	public static final String ACTION_RESET_DEVICE = "com.telravio.directcontrol.action.RESET_DEVICE";
	public static final String AFW_APP_ACCOUNT_SYNC = "com.telravio.directcontrol.action.AFW_ACCOUNT_SYNC";
	
	public static final String EXTRA_DC_DATA = "com.telravio.directcontrol.utilities.EXTRA_DC_DATA";

	@Override
	protected void onHandleWork(Intent intent) {
		if  (intent == null) {
			LogUtil.warning(TAG, "intent is null");
			return;
		}

		String action = intent.getAction();
		// A switch on a null String throws NullPointerException, so this check must come before
		// the switch. It also drops empty or whitespace-only actions.
		if (StringUtils.isBlank(action)) {
			LogUtil.warning(TAG, "action is blank.");
			return;
		}

		LogUtil.info(TAG, "Starts generic background service intent handle:" + action);

		switch (action) {
			// This literal is the action GenericAlarmReceiver sets when it forwards an account
			// change.
			case "android.accounts.LOGIN_ACCOUNTS_CHANGED":
				AfwManager.getInstance().handleAccountChanged();
				break;
			case AFW_APP_ACCOUNT_SYNC:
				LogUtil.info(TAG, "Sync with cloud to confirm if enterprise account has afw device id");
				AfwManager.getInstance().syncAfwUserAccountState();
				break;
			case ACTION_RESET_DEVICE:
				// unenroll the device
				UnenrollUtil.resetDevice(this);
				break;
			case ACTION_FETCH_DERIVED_CREDENTIAL:
				// sync the derived credential
				DerivedCredentialManager.getInstance().syncDerivedCredential(this);
				break;
			case ACTION_SEND_DC_CSR:
				// generate csr with given data
				DerivedCredentialManager.getInstance().generateDerivedCredentialCSR(intent.getStringExtra(EXTRA_DC_DATA));
				break;
			case ACTION_SEND_DC_PUBLICKEY:
				// generate public key and send signature with given data
				DerivedCredentialManager.getInstance().generateDerivedCredentialPublicKeyAndSendSignature(intent.getStringExtra(EXTRA_DC_DATA));
				break;
			// Any other action is only logged, and no work is done.
			default:
				LogUtil.warning(TAG, "Unknown action");
		}
	}

	@Override
	public void afterUnenrolled() {
		LogUtil.info(TAG, "enter afterUnenrolled");
		// Ends the service once unenrollment is reported, so no further queued work is handled by
		// this instance.
		stopSelf();

	}
}
