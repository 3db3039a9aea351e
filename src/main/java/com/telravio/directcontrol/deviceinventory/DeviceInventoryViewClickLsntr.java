/*
 * Shows an alert dialog explaining that a device inventory policy was not applied, using the
 * policy id, value and support flag from a SimplePolicyObject. On a click, onPreferenceClick
 * builds a message from an action verb, a policy label and a result phrase, and createView wraps
 * it in a simple layout. The open dialog is kept in mAlertDialog, so further clicks do nothing
 * until Cancel clears that field. A policy whose set result is true gets no dialog.
 */
package com.telravio.directcontrol.deviceinventory;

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

public class DeviceInventoryViewClickLsntr extends AbstractDialogPreference {
    private Context mContext;
    private SimplePolicyObject mPolicyObject;
    private static final String TAG = "SecurityViewClickLsntr";
    /** the constructor
    @param simplePolicyObject SimplePolicyObject
    @param context Context
    */
    public DeviceInventoryViewClickLsntr(SimplePolicyObject simplePolicyObject, Context context) {
        // mPolicyName is compared with numbers in onPreferenceClick, so this log shows the numeric
        // policy id, not a text name.
        LogUtil.debug(TAG, "SecurityViewClickLsntr-Begin type: " + simplePolicyObject.mPolicyName);
        mContext = context;
        mPolicyObject = simplePolicyObject;
        LogUtil.debug(TAG, "SecurityViewClickLsntr-end");
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only a failed set result gets a dialog; on success the click falls straight through to
        // the return.
        if (!mPolicyObject.mPolicySetResult) {
            // Prevents a second dialog from stacking on an open one; the field goes back to null
            // only in the Cancel handler.
            if (mAlertDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(R.string.profile_device_inventory_title);
                // Back presses and outside taps can't dismiss the dialog, so Cancel is the only
                // way out and the only path that resets mAlertDialog.
                builder.setCancelable(false);
                // add cancel button information
                builder.setNegativeButton(mContext.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        mAlertDialog = null;
                    }
                });
                // Ids 700 to 706 match the table in DeviceInventoryPolicyUltility; any other id
                // keeps the "unknown" label.
                String strPolicyName = mContext.getString(R.string.unknown);
                if (mPolicyObject.mPolicyName == 700)
                    strPolicyName = mContext.getString(R.string.policy_reset_data_call_logging);
                else if (mPolicyObject.mPolicyName == 701)
                    strPolicyName = mContext.getString(R.string.policy_Set_data_usage_timer);
                else if (mPolicyObject.mPolicyName == 702)
                    strPolicyName = mContext.getString(R.string.policy_enable_disable_calling_capture);
                else if (mPolicyObject.mPolicyName == 703)
                    strPolicyName = mContext.getString(R.string.policy_enable_disable_data_call_statistics);
                else if (mPolicyObject.mPolicyName == 704)
                    strPolicyName = mContext.getString(R.string.policy_enable_disable_data_call_logging);
                else if (mPolicyObject.mPolicyName == 705)
                    strPolicyName = mContext.getString(R.string.policy_enable_disable_sms_capture);
                else if (mPolicyObject.mPolicyName == 706)
                    strPolicyName = mContext.getString(R.string.policy_enable_disable_wifi_statistics);

                // The value picks the verb: "true" gives enable, "false" gives disable, and any
                // other string, such as a timer value for id 701, gives set.
                String action;
                if (mPolicyObject.mPolicyValue.equals("true"))
                    action = mContext.getString(R.string.enable);
                else if (mPolicyObject.mPolicyValue.equals("false"))
                    action = mContext.getString(R.string.disable);
                else
                    action = mContext.getString(R.string.set);
                String result;

                // A supported policy that reaches this point failed to apply, so it gets the
                // failure phrase. For example, id 705 with value "true" and supported builds
                // enable + SMS capture label + failed phrase, joined by single spaces.
                if (!mPolicyObject.mPolicySupported)
                    result = mContext.getString(R.string.is_not_supported);
                else
                    result = mContext.getString(R.string.is_failed);

                builder.setView(createView(action + " " + strPolicyName + " " + result));
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        }
        // Returning false reports the click as not consumed here, even when a dialog was shown.
        return false;
    }

    /**
     * Wraps the message in a vertical LinearLayout that fills its parent, with one TextView padded
     * 20 pixels on the left and top; setTextSize(22) is in scaled pixels.
     */
    private View createView(String message) {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView tv = new TextView(mContext);
        tv.setText(message);
        tv.setPadding(20, 20, 0, 0);
        tv.setTextSize(22);
        layout.addView(tv);

        return layout;
    }
}
