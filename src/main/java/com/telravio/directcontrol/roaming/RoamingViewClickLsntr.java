/*
 * When a roaming policy's preference row is clicked, shows a modal dialog explaining why that
 * policy is not in force. The click handler builds the message from the row's code, value and
 * flags and passes it to createView for display. The inherited dialog field limits this to one
 * open dialog at a time, and the cancel button clears it so a later click can open another.
 */
package com.telravio.directcontrol.roaming;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

public class RoamingViewClickLsntr extends AbstractDialogPreference {
    private static final String TAG = "RoamingViewClickLsntr";
    private Context mContext;
    private SimplePolicyObject mObject;

    public RoamingViewClickLsntr(SimplePolicyObject object, Context context) {
        LogUtil.debug(TAG, "RoamingViewClickLsntr-Begin");
        mContext = context;
        mObject = object;
        LogUtil.debug(TAG, "RoamingViewClickLsntr-end");
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Applied policies show nothing; only unapplied rows get the dialog.
        if (!mObject.mPolicySetResult) {
            if (mAlertDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.policy_roaming_safe_title);
                // The dialog is not cancelable, so it closes only through the cancel button, which
                // is the one path that clears mAlertDialog.
                builder.setCancelable(false);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        mAlertDialog = null;
                    }
                });
                    
                String displayPolicy = mContext.getString(R.string.unknown);
                if (mObject.mPolicyName == 601) {
                    displayPolicy = mContext.getString(R.string.policy_enable_disable_roaming_data);
                } else if (mObject.mPolicyName == 602) {
                    displayPolicy = mContext.getString(R.string.policy_enable_disable_roaming_push);
                } else if (mObject.mPolicyName == 603) {
                    displayPolicy = mContext.getString(R.string.policy_enable_disable_roaming_sync);
                } else if (mObject.mPolicyName == 604) {
                    displayPolicy = mContext.getString(R.string.policy_enable_disable_roaming_voice_calls);
                }

                String policyValue = "";
                String action = "";
                // The value is compared case-sensitively, so anything other than exactly "true" or
                // "false" leaves action empty and the message starts with a space.
                if (mObject.mPolicyValue.equals("true")) {
                    action = mContext.getString(R.string.enable);
                } else if (mObject.mPolicyValue.equals("false")) {
                    action = mContext.getString(R.string.disable);
                }

                // Example: code 602 with value "false", supported but not applied, gives the
                // disable string, the roaming push string and the failure string joined by spaces.
                if (!mObject.mPolicySupported) {
                    policyValue = action + " " + displayPolicy + " " + mContext.getString(R.string.is_not_supported);
                } else if (!mObject.mPolicySetResult) {
                    policyValue = action + " " + displayPolicy + " " + mContext.getString(R.string.is_failed);
                }

                View view = createView(policyValue);
                builder.setView(view);
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        }
        // Returning false leaves the click unhandled, so the preference's normal click handling
        // still runs.
        return false;
    }
    
    /**
     * Builds one vertical layout that fills its parent, holding a single text view padded 20 px
     * left and top with 22 sp text.
     */
    private View createView(String policyValue) {
        LinearLayout container = new LinearLayout(mContext);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        container.setLayoutParams(params);

        TextView msg = new TextView(mContext);
        msg.setText(policyValue);
        msg.setPadding(20, 20, 0, 0);
        msg.setTextSize(22);

        container.addView(msg);
        return container;
    }
}
