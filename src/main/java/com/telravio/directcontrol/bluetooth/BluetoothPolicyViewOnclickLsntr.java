/*
 * Opens a dialog describing a Bluetooth policy that was not applied successfully when its
 * preference row is clicked. The message joins three parts: an action word taken from the policy
 * value, a label chosen by the numeric policy code, and a status saying whether the policy was
 * unsupported or failed. The inherited mAlertDialog field guards against opening a second dialog,
 * and only the Cancel button clears it.
 */
package com.telravio.directcontrol.bluetooth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

public class BluetoothPolicyViewOnclickLsntr extends AbstractDialogPreference{
    private static final String TAG = "BluetoothPolicyViewOnclickLsntr";
    /**
     * The policy shown by this handler. Its name code, value and two result flags drive the whole
     * dialog message.
     */
    private SimplePolicyObject  mObject;
    private Context             mContext;
    public BluetoothPolicyViewOnclickLsntr(SimplePolicyObject policyObject, Context context) {
        mObject = policyObject;
        mContext = context;
    }
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A dialog opens only for a policy whose set result is false and only while no dialog is
        // showing, so a repeated click does nothing while the dialog is open.
        if (!mObject.mPolicySetResult && mAlertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.policy_bluetooth_safe_title);
            // Because the dialog is not cancelable, back and outside touches cannot close it,
            // which leaves Cancel as the only path that resets mAlertDialog.
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Clearing the reference lets the next click open a new dialog.
                    mAlertDialog = null;
                }
            });
            String policyKey = "";
            String result = "";
            String value = "";
            // Uses the same numeric codes as BluetoothPolicyManagerUtility's table. Any other code
            // gets the "unknown" label and is logged.
            switch (mObject.mPolicyName) {
            case 1000:
                policyKey = mContext.getString(R.string.policy_bluetooth_allow_outgoing_calls);
                break;
            case 1012:
                policyKey = mContext.getString(R.string.policy_bluetooth_profile_enabled);
                break;
            case 1013:
                policyKey = mContext.getString(R.string.policy_bluetooth_profile_disabled);
                break;
            case 1001:
                policyKey = mContext.getString(R.string.policy_bluetooth_desktop_connectivity_state);
                break;
            case 1006:
                policyKey = mContext.getString(R.string.policy_bluetooth_limited_discoverable_state);
                break;
            case 1004:
                policyKey = mContext.getString(R.string.policy_bluetooth_allow_bluetooth_data_transfer);
                break;
            case 1005:
                policyKey = mContext.getString(R.string.policy_bluetooth_pairing_state);
                break;
            case 1003:
                policyKey = mContext.getString(R.string.policy_bluetooth_limited_discoverable_state);
                break;
            case 1009:
                policyKey = mContext.getString(R.string.policy_bluetooth_bluetooth_devices_whitelist);
                break;
            case 1010:
                policyKey = mContext.getString(R.string.policy_bluetooth_bluetooth_devices_blacklist);
                break;
            case 1007:
                policyKey = mContext.getString(R.string.policy_bluetooth_bluetooth_uuid_whitelist);
                break;
            case 1008:
                policyKey = mContext.getString(R.string.policy_bluetooth_bluetooth_uuid_blacklist);
                break;
            case 1011:
                policyKey = mContext.getString(R.string.policy_bluetooth_allow_bluetooth_log_enabled);
                break;
            default:
                policyKey = mContext.getString(R.string.unknown);
                LogUtil.debug(TAG, "unrecognized policy key: " + mObject.mPolicyName);
                break;
            }
            // Unsupported takes precedence over failed. The guard above ensures the set result is
            // false, so result is never left empty here.
            if (!mObject.mPolicySupported) {
                result = mContext.getString(R.string.is_not_supported);
            } else if (!mObject.mPolicySetResult) {
                result = mContext.getString(R.string.is_failed);
            }
            // The comparison is exact and case-sensitive against "true" and "false". Any other
            // value, such as a list of UUIDs, is shown with the "set" word.
            if (mObject.mPolicyValue.equals("true")) {
                value = mContext.getString(R.string.enable);
            } else if (mObject.mPolicyValue.equals("false")) {
                value = mContext.getString(R.string.disable);
            } else {
                value = mContext.getString(R.string.set);
            }
            // For example, a value of "false" on an unsupported policy gives the disable word, the
            // policy label, then the not-supported text, separated by spaces.
            String showMessage = value + " " + policyKey + " " + result;
            builder.setMessage(showMessage);
            mAlertDialog = builder.create();
            mAlertDialog.show();
        }
        // Always returns false, whether or not a dialog was opened.
        return false;
    }
}
