/*
 * Handles a preference click by showing a cancel-only dialog that says whether an application
 * policy was enabled or disabled, and whether that action was unsupported or failed. The open
 * dialog is held in a static field shared by every instance. While that field is set, a click on
 * any such preference returns without opening another dialog.
 */
package com.telravio.directcontrol.applicationpolicy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.View;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

import java.util.HashMap;

public class ApplicationViewOnclickLsntr extends AbstractDialogPreference{

	private Context mContext;
	private SimplePolicyObject mObject;
	private String mDisplayName;
	/**
	 * Shared across instances; a non-null value means a dialog from this class is open.
	 */
	private static AlertDialog mAlertDialog;
	
	public ApplicationViewOnclickLsntr(SimplePolicyObject object,Context context,String displayName){
		mObject = object;
		mContext = context;
		mDisplayName = displayName;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
        if (mAlertDialog == null){
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        	alertDialogBuilder.setTitle(R.string.profile_detail_application_safe_title);
        	// Back cannot dismiss the dialog. Cancel is the only way out. mAlertDialog is also
        	// cleared when the dialog window goes away, so a later dialog can open.
        	alertDialogBuilder.setCancelable(false);
        	alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	                mAlertDialog = null;
	            }
	        });
    	        
        	HashMap<Integer, String> supportPolicies = ApplicationPolicyManagerUltility.getSupportedApplicationPolicies();
        	supportPolicies.get(mObject.mPolicyName);
        	
        	String result = null;
        	String message = null;
        	// Boolean.valueOf is true only for "true" in any letter case; null or any other text
        	// reads as disable.
        	if (Boolean.valueOf(mObject.mPolicyValue)){
        		result = mContext.getString(R.string.enable);
        	}else
        		result = mContext.getString(R.string.disable);
			
        	// When the policy is supported and its set result is true, message stays null and the
        	// dialog shows only its title and button.
        	if (!mObject.mPolicySupported){
        		message =  result + " " + mDisplayName + " " +mContext.getString(R.string.is_not_supported);
        	}else if (!mObject.mPolicySetResult && mObject.mPolicySupported){
        		message =  result + " " + mDisplayName + " " +mContext.getString(R.string.is_failed);

        	}

        	alertDialogBuilder.setMessage(message);
           
        	mAlertDialog = alertDialogBuilder.create();
        	mAlertDialog.show();
        	// Captured so that the detach listener clears the field only while it still refers to
        	// this dialog, not to one opened later.
        	final AlertDialog shownDialog = mAlertDialog;
        	mAlertDialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        		@Override
        		public void onViewAttachedToWindow(View v) {
        		}

        		@Override
        		public void onViewDetachedFromWindow(View v) {
        			if (mAlertDialog == shownDialog) {
        				mAlertDialog = null;
        			}
        		}
        	});
        }
        // Returning false reports the click as not handled.
        return false;
    }
}
