/*
 * Holds the advanced-restriction settings parsed from a map of policy key to string. Key 5901
 * gives the ODE trusted boot flag, and key 5902 gives a JSON object with the CC mode flag and its
 * wipe threshold. The applied state is not kept in the object: it lives in a changed flag in
 * KnoxProviderUtils and is inverted on both read and write.
 */
package com.telravio.agent.samsung.knox.advancedrestrictions;

import android.content.ContentValues;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.utils.LogUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * KnoxAdavance Restriction Policy.
 */
public class KnoxAdavanceRestrictionPolicy extends AbstractKnoxPolicy {

	private static final String TAG = "KnoxAdavanceRestrictionPolicy";
	
	public static final String CCMODE_ENABLED = "CCModeEnable";
	public static final String CCMODE_MAX_ATTEMPTS_BEFORE_WIPE = "CCModeMaximumAttemptsBeforeWipe";
	private static final int DEFAULT_MAX_ATTEMPTS_BEFORE_WIPE = 10;


	private boolean mODETrustedBootVerification;
	private boolean mCCMode;
	private int mMaxAttemptsBeforeWipe;
	/**
	 * Constructor.
	 */
	public KnoxAdavanceRestrictionPolicy(Map<Integer, String> policies) {
		LogUtil.debug(TAG, "KnoxAdavanceRestrictionPolicy");
		// Boolean.valueOf treats any text other than "true", ignoring case, as false.
		if(policies.containsKey(5901)) {
			String strValue = policies.get(5901);
			mODETrustedBootVerification = Boolean.valueOf(strValue);
			LogUtil.debug(TAG, "mODETrustedBootVerification=" + mODETrustedBootVerification);
		}

		if(policies.containsKey(5902)) {
			String strValue = policies.get(5902);
			try {
				JSONObject jsonObject = new JSONObject(strValue);
				if(jsonObject.has(CCMODE_ENABLED)) {
					mCCMode = jsonObject.getBoolean(CCMODE_ENABLED);
				} 
				// The default of 10 applies only when key 5902 is present and its JSON parses.
				// Without that key, or if parsing throws before this line, the field stays 0,
				// because a JSONException is only logged.
				mMaxAttemptsBeforeWipe = DEFAULT_MAX_ATTEMPTS_BEFORE_WIPE;
				if(jsonObject.has(CCMODE_MAX_ATTEMPTS_BEFORE_WIPE)) {
					mMaxAttemptsBeforeWipe = jsonObject.getInt(CCMODE_MAX_ATTEMPTS_BEFORE_WIPE);
				}
			} catch(JSONException e) {
				LogUtil.debug(TAG, e);
			}
			
			LogUtil.debug(TAG, "mCCMode=" + mCCMode);
		}
	}
	
	public void setODETrustedBootVerification(boolean policyValue) {
		mODETrustedBootVerification = policyValue;
	}
	
	public boolean getODETrustedBootVerification() {
		return mODETrustedBootVerification;
	}
	
	public void setCCMode(boolean policyValue) {
		mCCMode = policyValue;
	}
	
	public  boolean getCCMode() {
		return mCCMode;
	}
	
	/**
	 * Writes the policysupport column on the provider rows whose policykey is 5902 and logs how
	 * many rows changed.
	 */
	public void updateCCModeSupport(boolean isSupported) {
		ContentValues value = new ContentValues();
		value.put("policysupport", isSupported);
		int row = KnoxProviderUtils.updateProfilePolicies(value, 
				"policykey=?", new String[] {String.valueOf(5902)});
		LogUtil.debug(TAG, "updateCCModeSupport: " + isSupported + " row " + row);
	}
	
	@Override
	public boolean isPolicyApplied() {
		return !KnoxProviderUtils.isAdavancedRestrictionsPolicyChanged();
	}
	
	
	public void setMaxAttemptsBeforeWipe(int max) {
		mMaxAttemptsBeforeWipe = max;
	}
	
	public int getMaxAttemptsBeforeWipe() {
		return mMaxAttemptsBeforeWipe;
	}
	
	@Override
	public void setPolicyApplied(boolean policyApplied) {
		KnoxProviderUtils.setAdavancedRestrictionsPolicyChanged(!policyApplied);
	}

}
