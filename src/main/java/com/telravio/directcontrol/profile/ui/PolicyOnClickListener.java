/*
 * Click handler for a policy preference that pops up a non-cancelable alert with a title, a
 * message and one Cancel button. The message is chosen at construction, either from a
 * SimplePolicyObject's support and set-result flags or passed in directly. handleClick builds a
 * dialog only while the inherited mAlertDialog is null, so repeated clicks don't stack dialogs.
 * Cancel resets it to null so the next click builds a fresh one.
 */
package com.telravio.directcontrol.profile.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.knox.advancedrestrictions.AdvancedRestrictionController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

public class PolicyOnClickListener extends AbstractDialogPreference
{
    private Context mContext;
    private String mShowMessage;
    private String mTitle;
    final static private String TAG = "PolicyOnClickListener";

    public PolicyOnClickListener(SimplePolicyObject object, Context context, String title)
    {
        mContext = context;
        mTitle = title;

        // Support is checked first, so an unsupported policy gets its unsupported text even if
        // setting it also failed. When both flags are true, the message stays null.
        if (object.mPolicySupported == false)
        {
        	mShowMessage = getUnsupportMessage(object);
            LogUtil.debug(TAG, "policy not supported");
        }
        else if (object.mPolicySetResult == false)
        {
            mShowMessage = mContext.getString(R.string.policy_device_fail_prompt);
        }
        
    }

    public PolicyOnClickListener(Context context, String title, String showMessage)
    {
        mContext = context;
        mTitle = title;
        mShowMessage = showMessage;
    }
    
    // Required by Preference.OnPreferenceClickListener
    @Override
    public boolean onPreferenceClick(Preference pref)
    {
        return handleClick();
    }

    /**
     * Names 12 and 17 get a message only when the CC mode value reports enabled, and otherwise an
     * empty string; every other name gets the generic unsupported prompt.
     */
    private String getUnsupportMessage(SimplePolicyObject object)
    {
    	String showMessage = "";
        switch (object.mPolicyName)
        {
        	case 12:
            case 17:
            	AdvancedRestrictionController advController = AdvancedRestrictionController.getInstance();
            	if (advController.isCCModeEnabledGPValue())
            	{
            		showMessage = mContext.getString(R.string.cc_mode_cannot_enable_while_require_ccmode_enable);
            	}
        		break;
            default:
                showMessage = mContext.getString(R.string.policy_not_supported_prompt);
        		LogUtil.debug(TAG, "use default message");
            	break;
        }
        
        return showMessage;
    }
    
    public boolean handleClick()
    {
        if (mAlertDialog == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            
            builder.setTitle(mTitle);
            // Back presses and outside touches can't dismiss it, which leaves Cancel as the path
            // that also clears mAlertDialog.
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    mAlertDialog = null;
                }

            });
            builder.setMessage(mShowMessage);
            mAlertDialog = builder.create();

            mAlertDialog.show();
        }

        // False tells the preference framework that the click wasn't consumed.
        return false;
    }
}
