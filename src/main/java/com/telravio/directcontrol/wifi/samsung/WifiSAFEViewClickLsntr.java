/*
 * Shows a one-message dialog on a preference click, explaining why a SAFE wifi policy was not
 * applied. The policy id chooses a label, the policy value chooses an enable, disable or set word,
 * and the supported and result flags choose between a not-supported and a failed sentence. Nothing
 * is shown for a policy that was set successfully. The inherited mAlertDialog field keeps a second
 * dialog from opening until Cancel clears it.
 */
package com.telravio.directcontrol.wifi.samsung;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

/**
 * Holds the policy record and the context used for strings and views; both come from the
 * constructor and are not replaced afterwards.
 */
public class WifiSAFEViewClickLsntr extends AbstractDialogPreference {
    private static final String TAG = "WifiSAFEViewClickLsntr";
	private SimplePolicyObject mObject;
	private Context mContext;

	public WifiSAFEViewClickLsntr(SimplePolicyObject object, Context context) {
		LogUtil.debug(TAG, "WifiSAFEViewClickLsntr-Begin" + " type: " + object.mPolicyName);
		mContext = context;
		mObject = object;
		LogUtil.debug(TAG, "WifiSAFEViewClickLsntr-end");
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only a policy whose set result is false gets a dialog, and only while none is open.
		// Touch and back cannot close the dialog, so the Cancel button, which resets mAlertDialog
		// to null, is the only way to allow the next one.
		if (!mObject.mPolicySetResult && null == mAlertDialog) {
			String value = "";
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.policy_wifi_safe_title));
            alertBuilder.setCancelable(false);
            alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					mAlertDialog = null;
				}
			});
			String policyName;
			// Turns the numeric policy id into its display label; an id with no case, such as 228,
			// shows the unknown label.
			switch (mObject.mPolicyName) {
				case 209:
					policyName = mContext.getString(R.string.policy_wifi_allow_user_policy_changes);
					break;
				case 210:
					policyName = mContext.getString(R.string.policy_wifi_set_default_gateway);
					break;
				case 211:
					policyName = mContext.getString(R.string.policy_wifi_enable_disable_dhcp);
					break;
				case 212:
					policyName = mContext.getString(R.string.policy_wifi_enable_disable_credentials_prompt);
					break;
				case 213:
					policyName = mContext.getString(R.string.policy_wifi_set_default_ip);
					break;
				case 214:
					policyName = mContext.getString(R.string.policy_wifi_set_minimum_required_security);
					break;
				case 215:
					policyName = mContext.getString(R.string.policy_wifi_set_tls_certificate_security_level);
					break;
				case 216:
					policyName = mContext.getString(R.string.policy_wifi_set_password_hidden);
					break;
				case 217:
					policyName = mContext.getString(R.string.policy_wifi_set_default_primary_dns);
					break;
				case 218:
					policyName = mContext.getString(R.string.policy_wifi_set_default_secondary_dns);
					break;
				case 219:
					policyName = mContext.getString(R.string.policy_wifi_set_default_subnet_mask);
					break;
				case 208:
					policyName = mContext.getString(R.string.policy_wifi_policy_blocked_network);
					break;
				case 220:
					policyName = mContext.getString(R.string.policy_wifi_set_wifi_ap_setting);
					break;
				case 221:
					policyName = mContext.getString(R.string.policy_wifi_add_wifi_ssids_to_whitelist);
					value = mContext.getString(R.string.add_wifi_to_whitelist_failed);
					break;
				case 222:
					policyName = mContext.getString(R.string.policy_wifi_add_wifi_ssids_to_blacklist);
					value = mContext.getString(R.string.add_wifi_to_blacklist_failed);
					break;
				case 226:
					policyName = mContext.getString(R.string.policy_wifi_set_wifi_ap_setting);
					value = mContext.getString(R.string.add_wifi_to_blacklist_failed);
					break;
				case 223:
					policyName = mContext.getString(R.string.policy_wifi_allow_wifi_state_change);
					break;
				case 224:
					policyName = mContext.getString(R.string.policy_wifi_allow_open_wifi);
					break;
				case 225:
					policyName = mContext.getString(R.string.policy_wifi_allow_automatic_connection_to_wifi);
					break;
				case 227:
					policyName = mContext.getString(R.string.policy_wifi_allow_user_profiles);
					break;
				default:
					policyName = mContext.getString(R.string.unknown);
					break;
			}

			String policyUpdateStatus;
			// Only the exact strings true and false map to enable and disable; any other value,
			// such as a security level of 3, reads as set.
			if (mObject.mPolicyValue.equals("true")) {
				policyUpdateStatus = mContext.getString(R.string.enable);
			} else if(mObject.mPolicyValue.equals("false")){
				policyUpdateStatus = mContext.getString(R.string.disable);
			} else {
				policyUpdateStatus = mContext.getString(R.string.set);
			}
			
			// Not supported takes precedence over failed. For policy 223 with value false and not
			// supported, the text is the disable word, the wifi state change label and the
			// not-supported phrase, joined by single spaces.
			if (!mObject.mPolicySupported) {
				value = policyUpdateStatus + " " + policyName
						+ " " + mContext.getString(R.string.is_not_supported);
			} else if (!mObject.mPolicySetResult) {
				value = policyUpdateStatus + " " + policyName
						+ " " + mContext.getString(R.string.is_failed);
			}
			alertBuilder.setView(createView(value));
			mAlertDialog = alertBuilder.create();
			mAlertDialog.show();
		}
		// Returns false whether or not a dialog was shown.
		return false;
	}

	/**
	 * Builds a vertical layout filling its parent (the -1 sizes are MATCH_PARENT) holding one text
	 * view padded 20 pixels left and top, with text sized 22 sp.
	 */
	private View createView(String msg) {
		LinearLayout LL = new LinearLayout(mContext);
		LL.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(-1, -1);
		LL.setLayoutParams(LLParams);
		TextView LView0 = new TextView(mContext);
		LView0.setText(msg);
		LView0.setPadding(20, 20, 0, 0);
		LView0.setTextSize(22);
		LL.addView(LView0);
		return LL;
	}

}
