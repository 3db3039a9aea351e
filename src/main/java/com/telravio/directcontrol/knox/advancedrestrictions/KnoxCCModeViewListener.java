/*
 * Turns a tap on the CC mode preference into a confirmation dialog, and each Continue moves the
 * device one step toward CC mode readiness. A single Continue does only one of three things:
 * external encryption, internal encryption, or passcode settings followed by a policy sync. So the
 * sync is reached only after both storages are encrypted.
 */
package com.telravio.directcontrol.knox.advancedrestrictions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.provider.Settings;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.deviceinventory.DeviceInventoryController;
import com.telravio.directcontrol.passcode.PasscodeManager;
import com.telravio.directcontrol.passcode.PasscodeManagerFactory;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;
import com.telravio.directcontrol.security.SecurityPolicyManager;
import com.telravio.directcontrol.security.SecurityPolicyManagerFactory;

public class KnoxCCModeViewListener extends AbstractDialogPreference {
	private static final String TAG = "KnoxCCModeViewListener";
	
	private Context mContext = null;
	private AdvancedRestrictionController mAdavancedRestrictionController = null;

	public KnoxCCModeViewListener(Context context) {
		this.mContext = context;
		mAdavancedRestrictionController = AdvancedRestrictionController.getInstance();
	}

	@Override
	public boolean onPreferenceClick(Preference arg0) {
		// The dialog appears only when the stored policy enables CC mode and the recorded status
		// is not 1. The default status of 3 therefore still shows it.
		boolean exist = mAdavancedRestrictionController.isCCModeEnabledGPValue();
		int status = mAdavancedRestrictionController.getCCModeGPStatus();
		LogUtil.debug(TAG, "exist="+exist+", status="+status);
		if (!exist || status==1) {
			//nothing to do: cc mode is not enabled, or its gp status is success
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.policy_knox_advanced_restriction_title);
			builder.setMessage(R.string.cc_mode_enrypt_internal_external_storage);
			
			builder.setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener(){
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Preconditions run before the dismissal. Clearing mAlertDialog makes the next
					// click build a fresh dialog.
					checkCCModePreconditions();
	
					mAlertDialog.dismiss();
					mAlertDialog = null;
				}
				
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mAlertDialog.dismiss();
					mAlertDialog = null;
					
				}
			});
			// A dialog still open from an earlier click is closed, so only one is shown at a time.
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
			}
			
			mAlertDialog = builder.create();
			mAlertDialog.show();
		}
		// Returns false whether or not a dialog was shown.
		return false;
	}
	
	private void checkCCModePreconditions() {
		//Encrypt external and internal storage first, then apply the passcode settings required by cc mode.
		SecurityPolicyManager spm = SecurityPolicyManagerFactory.getSecurityManager();
		// External storage is checked first, and only when a card is present. Without a card the
		// check falls through to internal storage. FLAG_ACTIVITY_NEW_TASK lets the settings screen
		// start even when the context is not an activity.
		if (DeviceInventoryController.isSDCardAvaiable() && !spm.isExternalStorageEncrypted()) {
			LogUtil.debug(TAG, "encrypt external storage.");
			spm.setExternalStorageEncryption(true);
			
			Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} else if (!spm.isInternalStorageEncrypted()) {
			LogUtil.debug(TAG, "encrypt internal storage.");
			spm.requestInternalStorageEncryption(true);
		} else {
			//disable passcode history
			PasscodeManager pwdManager = PasscodeManagerFactory.getPasscodeManager();
			// Each passcode setting is written only when it differs from its target: history
			// length 0, and the wipe threshold from the stored policy, which is 10 by default.
			if (pwdManager.getPasswordHistoryLength() != 0) {
				boolean result = pwdManager.setPasswordHistoryLength(0);
				LogUtil.debug(TAG, "Disable passcode history, result="+result);
			}
			
			int maxAttemptsBeforeWipe = mAdavancedRestrictionController.getMaximumAttemptsBeforeWipe();
			LogUtil.debug(TAG, "maxAttemptsBeforeWipe="+maxAttemptsBeforeWipe);
			if (pwdManager.getMaximumFailedPasswordsForWipe() != maxAttemptsBeforeWipe) {
				boolean result = pwdManager.setMaximumFailedPasswordsForWipe(maxAttemptsBeforeWipe);
				LogUtil.debug(TAG, "setMaximumFailedPasswordsForWipe, result="+result);
			}
			
			// Runs only on the branch where both storages are already encrypted, after the
			// passcode settings above are in place.
			mAdavancedRestrictionController.syncAdavancedRestrictions();
		}
	}

}
