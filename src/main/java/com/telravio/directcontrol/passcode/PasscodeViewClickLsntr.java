/*
 * Shows an explanation dialog when a passcode policy row in a list is tapped, but only if the
 * SimplePolicyObject given at construction reports that setting the policy failed. The dialog body
 * is one sentence built from three localized parts: an action word chosen from the policy value, a
 * description chosen from the integer policy code, and an outcome chosen from the supported flag.
 * createView wraps that sentence in a padded TextView inside a vertical LinearLayout, which
 * becomes the dialog's content view.
 */
package com.telravio.directcontrol.passcode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

public class PasscodeViewClickLsntr implements AdapterView.OnItemClickListener{
	private static final String TAG = "SecurityViewClickLsntr";
	private SimplePolicyObject mObject;
	private Context mContext;

	/**
	 * object must not be null, because its policy code is read for the debug log before the object
	 * is stored.
	 */
	public PasscodeViewClickLsntr(SimplePolicyObject object,Context context){
		LogUtil.debug(TAG,"SecurityViewClickLsntr-Begin type: " + object.mPolicyName);
		mObject = object;
		mContext = context;
		LogUtil.debug(TAG,"SecurityViewClickLsntr-end");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Only explain policies that failed to apply
		if(!mObject.mPolicySetResult){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(R.string.policy_password_title);
			// With cancelable off, pressing back or tapping outside does not dismiss the dialog,
			// so the Cancel button is the only way to close it.
			builder.setCancelable(false);
			builder.setNegativeButton(mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
			// Policy codes other than the ten handled below keep this fallback text.
			String bodyText = mContext.getString(R.string.unknown);
			if(mObject.mPolicyName == 300){
				bodyText = mContext.getString(R.string.policy_screen_lock_pattern_visibility);
			} else if (mObject.mPolicyName == 301){
				bodyText = mContext.getString(R.string.policy_exclude_external_storage_for_failed_password_wipe);
			} else if (mObject.mPolicyName == 302){
				bodyText = mContext.getString(R.string.policy_maximum_character_sequence_length);
			} else if (mObject.mPolicyName == 303){
				bodyText = mContext.getString(R.string.policy_maximum_failed_passwords_for_device_disable);
			} else if (mObject.mPolicyName == 304){
				bodyText = mContext.getString(R.string.policy_maximum_numeric_sequence_length);
			} else if (mObject.mPolicyName == 305){
				bodyText = mContext.getString(R.string.policy_maximum_character_occurrences);
			} else if (mObject.mPolicyName == 306){
				bodyText = mContext.getString(R.string.policy_minimum_character_change_length);
			} else if (mObject.mPolicyName == 307){
				bodyText = mContext.getString(R.string.policy_password_change_timeout);
			} else if (mObject.mPolicyName == 308){
				bodyText = mContext.getString(R.string.policy_password_pattern);
			} else if (mObject.mPolicyName == 309){
				bodyText = mContext.getString(R.string.policy_password_visibility);
			}
			String action;
			// The comparison is exact and case-sensitive: "true" gives the enable word, "false"
			// gives the disable word, and any other value, such as "5" or "TRUE", gives the set
			// word.
			if(mObject.mPolicyValue.equals("true")){
				action = mContext.getString(R.string.enable);
			} else if(mObject.mPolicyValue.equals("false")){
				action = mContext.getString(R.string.disable);
			} else {
				action = mContext.getString(R.string.set);
			}

			String result;
			// An unsupported policy is reported as not supported, and a supported policy that
			// still failed is reported as failed.
			if(!mObject.mPolicySupported){
				result = mContext.getString(R.string.is_not_supported);
			} else {
				result = mContext.getString(R.string.is_failed);
			}

			// For example, the value "false" on an unsupported policy yields the disable word, the
			// description and the not-supported word, joined by single spaces.
			builder.setView(createView(action + " " + bodyText + " " + result ));
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	private View createView(String text) {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		TextView textView = new TextView(mContext);
		textView.setText(text);
		// setPadding takes pixels, so the left and top inset is 20 px at any screen density, while
		// setTextSize with a plain float uses scaled sp units.
		textView.setPadding(20, 20, 0, 0);
		textView.setTextSize(22);
		layout.addView(textView);

		return layout;
	}

}
