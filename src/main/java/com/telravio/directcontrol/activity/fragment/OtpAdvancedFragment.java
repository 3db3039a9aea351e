/*
 * Shows the OTP advanced options preference screen (algorithm, digits, period). When the launch
 * arguments mark the account as an existing one, all three preferences are disabled, so they can
 * be viewed but not changed.
 */
package com.telravio.directcontrol.activity.fragment;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.preference.NumberTextPreference;

public class OtpAdvancedFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs arguments to be set. A missing flag defaults to false, which leaves all options
        // editable as for a new account.
        boolean isEditingOnExisting = getArguments().getBoolean("pref_is_editing_on_existing", false);
        addPreferencesFromResource(R.xml.otp_advanced_options);
        if (isEditingOnExisting) {
            // These keys match the preferences OtpAccountDetailsFragment writes and reads.
            ListPreference listPreferenceAlgorithm = (ListPreference) findPreference("prefs_otp_advanced_algorithm");
            listPreferenceAlgorithm.setEnabled(false);

            ListPreference listPreferenceDigits = (ListPreference) findPreference("prefs_otp_advanced_digits");
            listPreferenceDigits.setEnabled(false);

            NumberTextPreference textPreferencePeriod = (NumberTextPreference) findPreference("prefs_otp_advanced_period");
            textPreferencePeriod.setEnabled(false);
        }
    }

}
