/*
 * Shows a dialog for one restriction policy when its preference is clicked. The dialog cannot be
 * cancelled by back or outside taps, and it states the policy's enable or disable value and its
 * display name, followed by "not supported" or "failed".
 */
package com.telravio.directcontrol.restriction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

public class RestrictionViewOnclickLsntr extends AbstractDialogPreference {
	private SimplePolicyObject mRestrictionPolicy = null;
	private Context mContext = null;
	public RestrictionViewOnclickLsntr(SimplePolicyObject object, Context context){
		this.mRestrictionPolicy = object;
		this.mContext = context;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		//set content of the AlertDialog
		if (mAlertDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.restrction_popup_title);
            builder.setCancelable(false);
			builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						mAlertDialog = null;
					}
					
				});
			String showMessage = null;
			int strid = RestrictionPolicyMap.getDisplayStringId(mRestrictionPolicy.mPolicyName);
			String displayName= mContext.getString(strid);
			String value = null; 
			
			if (Boolean.valueOf(mRestrictionPolicy.mPolicyValue)) {
				value = mContext.getString(R.string.enable);
			} else {
				value = mContext.getString(R.string.disable);
			}
			// Unsupported takes priority over failed. A supported policy that was set leaves
			// showMessage null, so the dialog shows only its title and button.
			if (!mRestrictionPolicy.mPolicySupported) {
				showMessage = value +" "+displayName+" "
						+mContext.getString(R.string.is_not_supported);	
			} else if (!mRestrictionPolicy.mPolicySetResult && mRestrictionPolicy.mPolicySupported) {
				showMessage = value +" "+displayName+" "
						+mContext.getString(R.string.is_failed);	
			} 
			builder.setMessage(showMessage);
			mAlertDialog = builder.create();
			mAlertDialog.show();
		} 
		// Returning false reports the click as not handled.
		return false;	
	}
}
