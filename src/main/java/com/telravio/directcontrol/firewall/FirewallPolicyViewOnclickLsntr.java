/*
 * Click handler for a firewall policy entry whose setting did not succeed. It shows a
 * non-cancelable alert naming the policy, optionally prefixed by enable or disable, followed by
 * whether the policy is unsupported or failed. The dialog is stored in the inherited mAlertDialog
 * field, and a further click does nothing until Cancel clears that field.
 */
package com.telravio.directcontrol.firewall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

public class FirewallPolicyViewOnclickLsntr extends AbstractDialogPreference {
    private static final String TAG = "FirewallPolicyViewOnclickLsntr";
    
    /**
     * Supplies the policy's numeric ID, its value, and the supported and set-result flags read on
     * click.
     */
    private SimplePolicyObject mObject;
    /**
     * Used both to build the dialog and to load its strings.
     */
    private Context mContext = null;

    public FirewallPolicyViewOnclickLsntr(SimplePolicyObject object, Context cxt) {
        super();
        mObject = object;
        mContext = cxt;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handle = false;
        // A dialog appears only when the policy's set result is false and no dialog is already
        // showing.
        if (!mObject.mPolicySetResult && mAlertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.policy_firewall_safe_title);
            // Because the dialog is not cancelable, only the Cancel button closes it, and that
            // button is what resets mAlertDialog.
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Clearing the field lets the next click open a fresh dialog.
                    mAlertDialog = null;
                }
            });
            String reason;
            if (!mObject.mPolicySupported) {
                reason = " " + mContext.getString(R.string.is_not_supported);
            } else {
                reason = " " + mContext.getString(R.string.is_failed);
            }
            // Stays empty unless the value is exactly "true" or "false", case-sensitive. Only
            // cases 905, 906 and 907 put it in front of the message.
            String action = "";
            if (mObject.mPolicyValue.equals("true")) {
            	action = mContext.getString(R.string.enable) + " ";
            } else if (mObject.mPolicyValue.equals("false")) {
            	action = mContext.getString(R.string.disable) + " ";
            }
            String showMessage = "";
            // For example, 901 with mPolicySupported false yields the deny-rules text followed by
            // a space and the not-supported text.
            switch (mObject.mPolicyName) {
                case 900: 
                    showMessage = mContext.getString(R.string.policy_firewall_set_allow_rules);                
                    showMessage = showMessage + reason;
                    break;
                case 901:
                    showMessage = mContext.getString(R.string.policy_firewall_set_deny_rules);
                    showMessage = showMessage + reason;
                    break;
                case 908:
                    showMessage = mContext.getString(R.string.policy_firewall_set_redirect_exception_rules);
                    showMessage = showMessage + reason;
                    break;
                case 902:
                    showMessage = mContext.getString(R.string.policy_firewall_set_reroute_rules);
                    showMessage = showMessage + reason;
                    break;
                case 903:
                    showMessage = mContext.getString(R.string.policy_firewall_set_proxy_rules);
                    showMessage = showMessage + reason;
                    break;
                case 905:
                    showMessage = mContext.getString(R.string.policy_firewall_urls_filtering);
                    showMessage = action + showMessage + reason;
                    break;
                case 906:
                    showMessage = mContext.getString(R.string.policy_firewall_url_filtering_report);
                    showMessage = action + showMessage + reason;
                    break;
                case 907:
                    showMessage = mContext.getString(R.string.policy_firewall_type_of_network_for_accessing_google_play);
                    showMessage = action + showMessage + reason;
                    break;
                default:
                    // An unknown ID still shows the dialog, but with an empty message.
                    LogUtil.debug(TAG, "unknown firewall policy.");
                    break;
            }
            builder.setMessage(showMessage);
            mAlertDialog = builder.create();
            mAlertDialog.show();
        }      
        // Always false, whether or not a dialog was shown.
        return handle;
    }
}
