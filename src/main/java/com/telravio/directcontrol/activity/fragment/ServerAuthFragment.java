/*
 * Shows two switches for certificate pinning: one turns pinning on or off and one pins the
 * production server, both stored through TelravioPreferenceUtils with true as the default. Turning
 * either switch off asks for confirmation, and answering No writes true back and redraws both
 * switches. While the fragment is resumed it listens for preference changes. A pinning change
 * enables or greys out the production switch, and a production-switch change while pinning is on
 * refreshes the server certificate on a background thread.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.http.CertPinningManager;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.R;

/**
 * Provide UI to change Cert Pinning related settings
 * 
 */
public class ServerAuthFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "ServerAuthFragment";

    private SwitchPreference mEnableCertPinningPreference;
    private SwitchPreference mPinProdPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.server_auth_options);

        mEnableCertPinningPreference = (SwitchPreference) findPreference("ENABLE_CERT_PINNING");
        if (mEnableCertPinningPreference != null) {
            // This reads the saved value after the click, so false means pinning is now off and
            // the warning is shown. Turning pinning on shows no dialog.
            mEnableCertPinningPreference
                    .setOnPreferenceClickListener(preference -> {

                        boolean isCertPinningEnabled = TelravioPreferenceUtils
                                .getBoolean("ENABLE_CERT_PINNING", true);
                        // If disable cert pinning, will display warning message
                        if (!isCertPinningEnabled) {
                            displayWarningDialog(
                                    "ENABLE_CERT_PINNING",
                                    getActivity().getString(R.string.enable_cert_pinning_warning));
                        }
                        return true;
                    });
        }

        mPinProdPreference = (SwitchPreference) findPreference("PIN_PROD_SERVER");
        if (mPinProdPreference != null) {
            // Same pattern as the pinning switch above, applied to production-server pinning.
            mPinProdPreference.setOnPreferenceClickListener(preference -> {
                boolean isPinPodServer = TelravioPreferenceUtils.getBoolean("PIN_PROD_SERVER", true);
                if (!isPinPodServer) {
                    displayWarningDialog("PIN_PROD_SERVER",
                            getActivity().getString(R.string.prod_server_pinning_warning));
                }
                return true;
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause. updateServerAuthSettings
        // re-reads both values, so changes made while the fragment was paused still appear.
        TelravioPreferenceUtils.registerOnSharedPreferenceChangeListener(this);
        updateServerAuthSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        TelravioPreferenceUtils.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * key can name any preference in the store; only the two keys below are acted on, and all
     * others are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // If Disable Cert Pinning, will disable pin Prod Server settings
        if (key.equals("ENABLE_CERT_PINNING")) {
            boolean isCertPinningEnabled = TelravioPreferenceUtils
                    .getBoolean("ENABLE_CERT_PINNING", true);
            if (isCertPinningEnabled) {
                mPinProdPreference.setEnabled(true);
            } else {
                mPinProdPreference.setEnabled(false);
            }
        } else if (key.equals("PIN_PROD_SERVER")) {
            // The certificate is refreshed only when pinning is enabled; with pinning off, a
            // production-switch change fetches nothing.
            boolean isCerPinningEnabled = TelravioPreferenceUtils.getBoolean(
                    "ENABLE_CERT_PINNING", true);
            if (isCerPinningEnabled) {
                // Taken on the main thread before the task is enqueued, so the background task
                // holds the application context rather than the activity.
                final Context appContext = getActivity().getApplicationContext();
                // Run in background thread
                ThreadModule.getInstance().enqueueTask(new Runnable() {
                    @Override
                    @RunOnBackgroundThread
                    public void run() {
                        CertPinningManager.getInstance().refreshServerCert(
                                appContext);
                    }
                });
            }

        }
    }

    /**
     * Update Cert Pinning UI
     */
    private void updateServerAuthSettings() {
        // Pushes the stored values into the switches. The production switch is checked from its
        // own value even while it is disabled.
        boolean isCertPinningEnabled = TelravioPreferenceUtils
                .getBoolean("ENABLE_CERT_PINNING", true);

        mEnableCertPinningPreference.setChecked(isCertPinningEnabled);
        if (isCertPinningEnabled) {
            mPinProdPreference.setEnabled(true);
        } else {
            mPinProdPreference.setEnabled(false);
        }

        boolean isProductionServerPinned = TelravioPreferenceUtils.getBoolean(
                "PIN_PROD_SERVER", true);

        mPinProdPreference.setChecked(isProductionServerPinned);
    }

    /**
     * Display warning dialog
     * 
     * @param key
     *            preference key name
     * @param message
     *            warning message
     */
    private void displayWarningDialog(final String key, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_warning);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, (DialogInterface dialogInterface, int i) -> {
            dialogInterface.dismiss();
        });

        // No undoes the change by writing true back, then updateServerAuthSettings redraws both
        // switches; while the fragment is resumed, that write also reaches
        // onSharedPreferenceChanged. Yes leaves the new off state in place.
        builder.setNegativeButton(android.R.string.no, (DialogInterface dialogInterface, int i) -> {
            TelravioPreferenceUtils.putBoolean(key, true);
            updateServerAuthSettings();
            dialogInterface.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
