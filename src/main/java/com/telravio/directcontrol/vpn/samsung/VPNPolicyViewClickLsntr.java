/*
 * Preference click handler that explains why one stored VPN policy is not in effect. It builds a
 * message from the policy's name, value and outcome and shows it in a cancel-only dialog; applied
 * policies produce no dialog.
 */
package com.telravio.directcontrol.vpn.samsung;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

public class VPNPolicyViewClickLsntr extends AbstractDialogPreference {
	private static final String TAG = "VPNPolicyViewClickLsntr";
	private Context mContext;
	private SimplePolicyObject mObject;
	
	public VPNPolicyViewClickLsntr(Context context, SimplePolicyObject object) {
		mContext = context;
		mObject = object;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Clicks do nothing for an applied policy or while an earlier dialog is still open; cancel
		// clears mAlertDialog so a later click can open it again.
		if (mObject.mPolicySetResult || mAlertDialog != null) {
			return false;
		}
		
		String name = mContext.getString(R.string.unknown);
		switch(mObject.mPolicyName) {
		case 1100:
			name = mContext.getString(R.string.policy_vpn_allow_only_secure_connections);
			break;
	    default:
	        LogUtil.debug(TAG, "unknown policyname:" + mObject.mPolicyName);
	        break;
		}
		
		String operation;
		// The verb follows the stored value: "true" gives the enable string, "false" the disable
		// string, anything else the generic set string.
		if(mObject.mPolicyValue.equals("true")) {
			operation = mContext.getString(R.string.enable);
		} else if(mObject.mPolicyValue.equals("false")) {
			operation = mContext.getString(R.string.disable);
		} else {
			operation = mContext.getString(R.string.set);
		}
		
		String result = null;
		// Because applied policies returned early, one of these branches always runs, so result is
		// never null here; unsupported takes precedence over failed.
		if (!mObject.mPolicySupported) {
			result = mContext.getString(R.string.is_not_supported);
		} else if (!mObject.mPolicySetResult) {
			result = mContext.getString(R.string.is_failed);
		}
		
		String showMessage = operation + " " + name + " " + result;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.policy_vpn_safe_title);
		builder.setCancelable(false);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.cancel();
				mAlertDialog = null;
			}
			});
		builder.setMessage(showMessage);
		mAlertDialog = builder.create();
		mAlertDialog.show();
		
		return false;
	}

}
