/*
 * Shows the app lock settings, an auto lock timeout list and a lock on exit switch, and reconciles
 * the user's choices with policy values stored as JSON under APP_LOCK_SETTINGS. While resumed, it
 * listens for preference changes and copies each user edit into a separate user selection key, so
 * the choice is kept when a policy value later takes over the control. Each resume reapplies the
 * policy: a matching policy value forces and disables the control, and without one the saved user
 * choice is restored and the control is enabled.
 */
package com.telravio.directcontrol.activity.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.utilities.AppUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLockFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "AppLockFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.applock_settings);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the settings are applied and removed in onPause, so changes are
        // tracked only while the screen is in front.
        TelravioPreferenceUtils.registerOnSharedPreferenceChangeListener(this);
        updateAppLockSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        TelravioPreferenceUtils.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("AUTOLOCK_TIME_OUT")) {
            ListPreference appAutoLockPreference = (ListPreference)findPreference("AUTOLOCK_TIME_OUT");
            if(appAutoLockPreference != null) {
                // The raw list value is saved as the user's choice, and the summary shows the
                // matching entry label.
                TelravioPreferenceUtils.putString("PREF_USER_APP_INACTIVITY_SELECTION", appAutoLockPreference.getValue());
                String value = String.valueOf(appAutoLockPreference.getEntry());
                appAutoLockPreference.setSummary(value);
 
                // If a timeout is set, then display info toast
                if (!StringUtils.equals(value, getString(R.string.app_inactivity_never))) {
                    displayInfoToast();
                }
            }
        } 
        else if (StringUtils.equals(key, "LOCK_ON_EXIT")) {
            boolean isAppLockExit = TelravioPreferenceUtils.getBoolean("LOCK_ON_EXIT", false);
            TelravioPreferenceUtils.putBoolean("PREF_USER_APP_LOCK_EXIT_SELECTION", isAppLockExit);

            // If Enabled, then display info toast
            if (isAppLockExit) {
                displayInfoToast();
            }
        }
    }

    private void displayInfoToast() {
        // The hint appears only when no app PIN is set yet.
        if (!AppUtils.isAppPinSet()) {
            Toast.makeText(getActivity(), getString(R.string.app_lock_settings_info_message), Toast.LENGTH_LONG).show();
        }
    }

    private void updateAppLockSettings() {
        String appLockSettings = TelravioPreferenceUtils.getString("APP_LOCK_SETTINGS", "");
        int autoLock = 0;
        boolean isAppLockOnExit = false;

        if(StringUtils.isNotEmpty(appLockSettings)) {
            try {
                JSONObject obj = new JSONObject(appLockSettings);
                // optBoolean and optInt give false and 0 for missing keys, so a policy without a
                // key behaves like no policy; bad JSON leaves both defaults in place.
                isAppLockOnExit = obj.optBoolean("AppLockOnExit");
                autoLock = obj.optInt("AppAutoLockTimeOut");
            } catch (JSONException e) {
                LogUtil.error(TAG, "Failed to parse stored AppLockSettings: ", e);
            }
        }

        // Auto Lock
        ListPreference appAutoLockPreference = (ListPreference)findPreference("AUTOLOCK_TIME_OUT");
        if(appAutoLockPreference != null) {
            // Example: a policy of 5 selects the entry with value "5" and disables the list; if no
            // entry has that value, the list keeps its current selection and enabled state.
            if(autoLock > 0) {
                int i = appAutoLockPreference.findIndexOfValue(String.valueOf(autoLock));
                LogUtil.debug(TAG, "findIndexOfValue : autoLock" + autoLock + ":" + i);
                if(i != -1) {
                    appAutoLockPreference.setValueIndex(i);
                    appAutoLockPreference.setEnabled(false);
                }
            }
            else {
                // Without a policy the saved user choice is restored, defaulting to "0", and the
                // list is re-enabled even when that value is not found.
                int i = appAutoLockPreference.findIndexOfValue(TelravioPreferenceUtils.getString("PREF_USER_APP_INACTIVITY_SELECTION", "0"));
                LogUtil.debug(TAG, "findIndexOfValue : user selection autoLock" + autoLock + ":" + i);
                if(i != -1)
                    appAutoLockPreference.setValueIndex(i);

                appAutoLockPreference.setEnabled(true);
            }

            String value = String.valueOf(appAutoLockPreference.getEntry());
            appAutoLockPreference.setSummary(value);
        }

        // Lock on exit
        SwitchPreference appLockOnExitPref = (SwitchPreference)findPreference("LOCK_ON_EXIT");
        if(appLockOnExitPref != null) {
            // A policy can only force lock on exit on; when it is false the user's saved choice
            // applies.
            if (isAppLockOnExit) {
                appLockOnExitPref.setChecked(true);
                appLockOnExitPref.setEnabled(false);
            }
            else{
                appLockOnExitPref.setEnabled(true);
                appLockOnExitPref.setChecked(TelravioPreferenceUtils.getBoolean("PREF_USER_APP_LOCK_EXIT_SELECTION", false));
            }
        }
    }
}
