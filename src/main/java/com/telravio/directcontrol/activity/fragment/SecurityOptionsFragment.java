/*
 * Builds the app-authentication settings screen, where the app PIN, fingerprint and NFC entries
 * each put their setup screen behind the app PIN. onCreate loads the preference XML, looks up the
 * entries and wires click listeners, and onResume refreshes each entry's summary from stored
 * state. A fingerprint or NFC click with no PIN yet asks the user to create a backup PIN first,
 * handing a PINObserver to PinOptionActivity so registration continues once a PIN is saved.
 * Otherwise a PIN confirmation dialog opens, and its OK handler sends a string-resource key
 * through handlePostPinValidation to the matching screen. Failed confirmations count toward an
 * attempt limit kept in AppUtils.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.NfcInfoActivity;
import com.telravio.directcontrol.activity.PinOptionActivity;
import com.telravio.directcontrol.activity.PinOptionActivity.PINObserver;
import com.telravio.directcontrol.fingerprint.TelravioFingerPrintManager;
import com.telravio.directcontrol.fingerprint.FingerPrintManagerFactory;
import com.telravio.directcontrol.nfc.NfcUtils;
import com.telravio.directcontrol.utilities.AppUtils;

import org.apache.commons.lang3.StringUtils;

public class SecurityOptionsFragment extends PreferenceFragment {
    private static final String TAG = "SecurityOptionsFragment";

    /**
     * Supplied by FingerPrintManagerFactory in onCreate; used to decide whether the fingerprint
     * entry stays on screen, to launch registration and to read whether a fingerprint is
     * registered.
     */
    private TelravioFingerPrintManager mFingerPrintManager;
    /**
     * Parent category of the fingerprint and NFC entries, from which unsupported entries are
     * removed; it is found by a literal key rather than a string resource.
     */
    private PreferenceCategory mAppAuthCategory;
    private PreferenceScreen mFPPreference;
    private PreferenceScreen mNFCPreference;
    /**
     * Cleared at the start of each validatePIN call and set to true only by the dialog's OK
     * handler after a correct PIN.
     */
    private boolean mIsPinValidated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call, because the lookups below search the hierarchy
        // that this line inflates.
        addPreferencesFromResource(R.xml.security_options);

        mFingerPrintManager = FingerPrintManagerFactory.getFingerPrintManager();
        mFPPreference = (PreferenceScreen) findPreference(getString(R.string.security_option_fp_key));
        mNFCPreference = (PreferenceScreen) findPreference(getString(R.string.security_option_nfc_key));
        mAppAuthCategory = (PreferenceCategory) findPreference("APP_AUTHENTICATION");

        // Needs the fields above already set; mFingerPrintManager is used there without a null
        // check.
        initSecurityOptions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the summaries reflect a PIN, fingerprint or NFC
        // tag set up in the activities this fragment launched.
        updateSecurityOptionSettings();
    }

    /**
     * Attaches the click handlers first, then removes entries the device hardware cannot use.
     */
    private void initSecurityOptions() {
        //Set on click listener for App pin preference
        PreferenceScreen appPinPreference = (PreferenceScreen) findPreference(
                getString(R.string.security_option_pin_key));
        if (appPinPreference != null) {
            appPinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    handlePinPref();
                    // Returning true marks the click handled, so the framework does not go on to
                    // its own tree-click handling or to any intent attached to the entry.
                    return true;
                }
            });
        }
    
        //Set on click listener for Fingerprint preference
        if (mFPPreference != null) {
            mFPPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    handleFPPref(preference);
                    return true;
                }
            });
        }

        //Set on click listener for NFC preference
        if (mNFCPreference != null) {
            mNFCPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    handleNFCPref(preference);
                    return true;
                }
            });
        }

        //Remove FP from setting page if device does not support FP feature.
        if (!mFingerPrintManager.isFingerPrintSupportedDevice() && mFPPreference != null) {
            mAppAuthCategory.removePreference(mFPPreference);
        }

        //Remove NFC from setting page if device does not support NFC feature.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC) && mNFCPreference != null) {
            mAppAuthCategory.removePreference(mNFCPreference);
        }
    }

    /**
     * With no app PIN set, the user must first create one, and the observer opens the NFC screen
     * once the PIN is saved. With a PIN set, the confirmation dialog's OK handler opens the same
     * screen through handlePostPinValidation.
     */
    private void handleNFCPref(Preference pref) {
        if (!AppUtils.isAppPinSet()) {
            setUpBackUpPin(new PINObserver() {
                @Override
                public void pinIsSet() {
                    // Launch NFC Registration screen
                    loadNfcView();
                }
            }, pref.getTitle().toString());
        }
        else if (validatePIN(R.string.security_option_nfc_key)) {
            loadNfcView();
        }
    }

    /**
     * Same flow as handleNFCPref but ending in fingerprint registration; the entry's title is
     * passed in to fill the backup-PIN prompt.
     */
    private void handleFPPref(Preference pref) {
        if (!AppUtils.isAppPinSet()) {
            setUpBackUpPin(new PINObserver() {
                @Override
                public void pinIsSet() {
                    // Launch Fingerprint Registration screen
                    mFingerPrintManager.launchFPRegistration(getActivity());
                }
            }, pref.getTitle().toString());
        }
        else if (validatePIN(R.string.security_option_fp_key)) {
            mFingerPrintManager.launchFPRegistration(getActivity());
        }
    }

    /**
     * Asks the user to choose a backup PIN before the named operation, where operation is the
     * entry title inserted at %s. The dialog cannot be cancelled by back or outside touch, so only
     * OK or Cancel closes it, and Cancel closes it without calling the observer.
     */
    private void setUpBackUpPin(PINObserver pinCallBack, String operation) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(String.format("Choose a backup app PIN to use with %s ", operation));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        // Jump to PIN setting page
                        PinOptionActivity.setObserver(pinCallBack);
                        // The observer is handed over first so that PinOptionActivity, once
                        // started, already holds the follow-up. Because no PIN exists at this
                        // point, handlePinPref opens PinOptionActivity directly, without a
                        // confirmation dialog.
                        handlePinPref();
                    }
                });
        builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * dialog.show() does not wait for input, so the work that follows a correct PIN is done by the
     * OK handler. That handler passes preferenceKey, a string-resource id, to
     * handlePostPinValidation.
     */
    private boolean validatePIN(final int preferenceKey) {
        mIsPinValidated = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.app_lock_confirm_password_tile));
        builder.setCancelable(false);
        View view = getActivity().getLayoutInflater().inflate(R.layout.app_lockpin_confirm, null);
        final EditText input = (EditText) view.findViewById(R.id.applock_confirm_pwd);
        final TextView warningText = (TextView) view.findViewById(R.id.warning_text);

        builder.setView(view);
        // A null listener creates the OK button. Its real handler is set after show(), so an empty
        // or wrong PIN leaves the dialog open.
        builder.setPositiveButton(getResources().getString(android.R.string.ok), null);
        builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Forces the soft keyboard to stay visible while the PIN field has focus.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // getButton returns the button only once show() has built the dialog, which is why this
        // comes after show(). Setting the button's own click listener replaces AlertDialog's
        // automatic dismiss on click.
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pin = input.getText().toString();
                Resources res = getResources();
                // Empty input only shows an error and does not count as a failed attempt.
                if (StringUtils.isEmpty(pin)) {
                    input.setError(res.getString(R.string.app_pin_empty_error));
                }
                else {
                    if (AppUtils.isAppPinCorrect(pin)) {
                        // A correct PIN clears the failure count before the dialog closes and the
                        // follow-up runs.
                        AppUtils.resetFailureAttempts();
                        dialog.cancel();
                        mIsPinValidated = true;
                        // Handle operation after confirmed pin.
                        handlePostPinValidation(preferenceKey);
                    }
                    else {
                        // reset the pin input field
                        input.setText(StringUtils.EMPTY);
                        AppUtils.incrementFailureAttempts();
                        // After the last allowed failure the dialog is dismissed and
                        // AppUtils.handleAdminAppLock takes over.
                        if (AppUtils.reachMaxAttempts()) {
                            dialog.dismiss();
                            AppUtils.handleAdminAppLock(2);
                        }
                        else {
                            // warning is too many failed attempts
                            if (AppUtils.getAttemptsRemaining() <= 2) {
                                warningText.setText(res.getString(R.string.app_unlock_attempts, AppUtils.getAttemptsRemaining()));
                                warningText.setVisibility(View.VISIBLE);
                            }
                            else {
                                warningText.setVisibility(View.GONE);
                            }
                            input.setError(res.getString(R.string.app_wrong_pin_error));
                        }
                    }
                }
            }
        });
        // The same check runs when the dialog opens, so a user with earlier failures sees the
        // remaining count before typing.
        if (AppUtils.getAttemptsRemaining() <= 2) {
            warningText.setText(getActivity().getString(R.string.app_unlock_attempts, AppUtils.getAttemptsRemaining()));
            warningText.setVisibility(View.VISIBLE);
        }
        else {
            warningText.setVisibility(View.GONE);
        }
        return mIsPinValidated;
    }

    private void handlePinPref(){
        // Short-circuit: with no PIN set, PinOptionActivity opens directly so the user can create
        // one. Otherwise the confirmation dialog is shown, and its OK handler opens
        // PinOptionActivity through handlePostPinValidation.
        if (!AppUtils.isAppPinSet() || validatePIN(R.string.security_option_pin_key)) {
            loadPinSettingPref();
        }
    }

    /**
     * Maps the string-resource id passed through validatePIN back to its action. The app's
     * R.string ids are compile-time constants, so they work as case labels. Unknown ids are only
     * logged.
     */
    private void handlePostPinValidation(int prefKey) {
        switch(prefKey) {
            case R.string.security_option_nfc_key:
                loadNfcView();
                break;
            case R.string.security_option_fp_key:
                mFingerPrintManager.launchFPRegistration(getActivity());
                break;
            case R.string.security_option_pin_key:
                loadPinSettingPref();
                break;
            default:
                LogUtil.info(TAG, prefKey + " is not handled");
                break;
        }
    }

    private void loadNfcView() {
        Intent appSettingIntent = new Intent(getActivity(), NfcInfoActivity.class);
        startActivity(appSettingIntent);
    }

    private void loadPinSettingPref() {
        Intent appSettingIntent = new Intent(getActivity(), PinOptionActivity.class);
        startActivity(appSettingIntent);
    }

    /**
     * Sets each entry's summary from current state: whether a PIN is set, a fingerprint is
     * registered or NFC tags are registered. Entries are looked up again here, so an entry removed
     * in initSecurityOptions comes back null and is skipped.
     */
    private void updateSecurityOptionSettings() {
        // Update pin setting
        PreferenceScreen pinPreference = (PreferenceScreen) findPreference(getString(R.string.security_option_pin_key));
        if (pinPreference != null) {
            if (!AppUtils.isAppPinSet()) {
                pinPreference.setSummary(getResources().getString(R.string.security_option_pin_summary_before));
            }
            else {
                pinPreference.setSummary(getResources()
                        .getString(R.string.security_option_pin_summary_after));
            }
        }

        // Update fingerprint setting
        PreferenceScreen fpPreference = (PreferenceScreen) findPreference(getString(R.string.security_option_fp_key));
        if (fpPreference != null) {
            boolean isFPRegistered = mFingerPrintManager.hasFingerPrintRegistered();
            if (isFPRegistered) {
                fpPreference.setSummary(getResources().getString(R.string.security_option_fp_summary_after));
            }
            else {
                fpPreference.setSummary(getResources().getString(R.string.security_option_fp_summary_before));
            }
        }

        //Update NFC setting
        PreferenceScreen nfcPreference = (PreferenceScreen) findPreference(getString(R.string.security_option_nfc_key));
        if (nfcPreference != null) {
            boolean isNfcTagRegistered = NfcUtils.isNfcTagsRegistered();
            if (isNfcTagRegistered) {
                nfcPreference.setSummary(getResources().getString(R.string.security_option_nfc_summary_after));
            }else{
                nfcPreference.setSummary(getResources().getString(R.string.security_option_nfc_summary_before));
            }
        }



    }
}
