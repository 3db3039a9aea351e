/*
 * Builds the derived credentials options screen from R.xml.dc_options and trims its provisioning
 * category. The "TELRAVIO_OPTION" entry is removed when DerivedCredentialManager reports its flow
 * disabled, and "MIDERIA_OPTION" when MideriaManager reports its flow disabled. The two checks are
 * independent, so both, either or neither entry may remain.
 */
package com.telravio.directcontrol.activity.fragment;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.certauth.DerivedCredentialManager;
import com.telravio.directcontrol.certauth.MideriaManager;

/**
 * Fragment to handle Derived Credentials options settings screen 
 */
public class DerivedCredentialsOptionsFragment extends PreferenceFragment{

	private static final String TAG = DerivedCredentialsOptionsFragment.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.dc_options);
		// If the category is not found, both removal steps are skipped and every option from the
		// XML stays.
		PreferenceCategory mCategory =  (PreferenceCategory) findPreference("PROVISIONING_CATEGORY_KEY");
		
		//If the automated flow is disabled, remove the Mobile DC setup option.
		DerivedCredentialManager manager = DerivedCredentialManager.getInstance();
		boolean isDCSettingAllowed = manager.isDCFlowEnabled();
		LogUtil.debug(TAG, "DC Setting display:"+isDCSettingAllowed);
		if(!isDCSettingAllowed && mCategory!=null){
			Preference pref =mCategory.findPreference("TELRAVIO_OPTION");
			// An entry already missing from the category is skipped without error.
			if(pref!=null){
				mCategory.removePreference(pref);
			}
		}
		
		//If the Mideria flow is disabled, remove the Mideria setup option.
		MideriaManager mideriaManager = MideriaManager.getInstance();
		boolean isMideriaAllowed = mideriaManager.isMideriaFlowEnabled();
		LogUtil.debug(TAG, "MideriaManager option:"+isMideriaAllowed);
		if(!isMideriaAllowed && mCategory!=null){
			Preference pref =mCategory.findPreference("MIDERIA_OPTION");
			if(pref!=null){
				mCategory.removePreference(pref);
			}
		}
		
	}
}
