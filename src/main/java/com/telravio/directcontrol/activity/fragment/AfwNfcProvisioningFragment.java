/*
 * Builds the NFC payload that lets this device provision another device as a managed device, with
 * this app as its admin. On creation the fragment checks that NFC and Android Beam are on. It then
 * prepares the credentials dialog and starts FetchProvisionDataTask, which fetches the admin APK
 * download location and checksum from the backend into the fragment's fields. It registers itself
 * as the NDEF push callback only after that fetch succeeds, so createNdefMessage runs with those
 * fields filled. The switch preference and its dialog decide whether a user name and password are
 * added to the admin extras of the message.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.ProvisioningData;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.nfc.NfcUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/*
 * This class is responsible to fetch the provisioning information from cloud and generate a nfc message to be sent to device for provisioning.
 */
public class AfwNfcProvisioningFragment extends PreferenceFragment implements NfcAdapter.CreateNdefMessageCallback,
        NfcAdapter.OnNdefPushCompleteCallback {

    private static final String TAG = "AfwNfcProvisioningFragment";

    /**
     * Filled by FetchProvisionDataTask on its background thread and read by createNdefMessage;
     * both stay empty until a fetch returns.
     */
    private String mGlobalApkPath = "";
    private String mGlobalApkChecksum = "";
    /**
     * Set from the dialog's fields when Save is pressed, and the user name is also prefilled from
     * stored preferences; the password lives only in this field and is not written to preferences.
     */
    private String mUserName = "";
    private String mPassword = "";
    private AlertDialog mUserNamePassWrdAlterDialog;
    private SwitchPreference mUsrNamePasswrdSwitchPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.afw_nfc_provisioning);

        mUsrNamePasswrdSwitchPref = (SwitchPreference) findPreference("pref_afw_nfc_usrname_password");
        if (mUsrNamePasswrdSwitchPref != null) {
            // Starts unchecked on every creation, matching the empty password field, so
            // credentials are sent only after the user fills in the dialog during this session.
            mUsrNamePasswrdSwitchPref.setChecked(false);
            // The listener's return value decides whether the switch takes the new state; see
            // handleUserPasswordPreferenceSelection.
            mUsrNamePasswrdSwitchPref.setOnPreferenceChangeListener((preference, currentSelection) -> {
                Boolean isSelected = (Boolean) currentSelection;
                return handleUserPasswordPreferenceSelection(isSelected);
            });
        }

        boolean isNFCEnabled = NfcUtils.isNFCEnabled();
        boolean isAndroidBeamEnabled = NfcUtils.isNFCPushEnabled();

        // Both are needed because the payload goes out by Beam push. Otherwise an error dialog is
        // shown, and neither the credentials dialog nor the fetch is created.
        if (isNFCEnabled && isAndroidBeamEnabled) {
            // Init the common cancellable alert dialog for prompting user to enter user name/password for provisioning
            initAlterDialog();
            // Go to the backend and fetch the provisioning information.
            new FetchProvisionDataTask().execute();
        } else {
            displayErrorDialog(getString(R.string.nfc_disabled_error_message));
        }
    }

    // User name password alert dialog init
    private void initAlterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set Cancelable as False
        builder.setCancelable(false);

        // Dialog title
        builder.setTitle(getActivity().getString(R.string.nfc_user_password_dialog_title));

        // Init view
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View layout = inflater.inflate(R.layout.afw_nfc_usrpasswd_layout, null);
        builder.setView(layout);

        final EditText userNameEditText = (EditText) layout.findViewById(R.id.textedit_username);
        final EditText passwordEditText = (EditText) layout.findViewById(R.id.textedit_password);

        // Prefill the view placeholder with text
        mUserName = TelravioPreferenceUtils.getString("pref_afw_nfc_provisioning_usrname", "");
        // A stored name goes into its field and focus moves to the password, since only the
        // password still has to be typed.
        if (StringUtils.isNotBlank(mUserName)) {
            userNameEditText.setText(mUserName);
            passwordEditText.requestFocus();
        }

        // Save Button
        builder.setPositiveButton(getActivity().getString(R.string.nfc_save_btn), null);

        // Cancel button
        builder.setNegativeButton(getActivity().getString(android.R.string.cancel), (dialog, which) -> dialog.cancel());

        // Save was given a null listener and gets its real one in the show listener below, because
        // the builder's own button handler would close the dialog before the fields could be
        // checked.
        mUserNamePassWrdAlterDialog = builder.create();

        // Runs on every show, so the Save listener is attached again each time the dialog opens.
        mUserNamePassWrdAlterDialog.setOnShowListener(dialogInterface -> {
            Button saveButton = mUserNamePassWrdAlterDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            saveButton.setOnClickListener(v -> {
                // Both fields are checked before deciding, so each empty one gets its own error;
                // isEmpty lets a whitespace-only value pass, e.g. a single space as the user name.
                boolean isValuesSet = true;

                mUserName = userNameEditText.getText().toString();
                mPassword = passwordEditText.getText().toString();

                if (StringUtils.isEmpty(mUserName)) {
                    userNameEditText.setError(getString(R.string.nfc_username_empty_error));
                    isValuesSet = false;
                }

                if (StringUtils.isEmpty(mPassword)) {
                    passwordEditText.setError(getString(R.string.nfc_password_empty_error));
                    isValuesSet = false;
                }

                if (isValuesSet) {

                    // Only the user name is stored. Checking the switch from code does not call
                    // the change listener, so the dialog is not reopened.
                    TelravioPreferenceUtils.putBoolean("pref_afw_nfc_usrname_password", true);
                    TelravioPreferenceUtils.putString("pref_afw_nfc_provisioning_usrname", mUserName);

                    // Toggle the switch preference
                    mUsrNamePasswrdSwitchPref.setChecked(true);

                    // Close the dialog
                    mUserNamePassWrdAlterDialog.dismiss();
                }
            });

            saveButton.setTextSize(18);

            Button cancelButton = mUserNamePassWrdAlterDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelButton.setTextSize(18);
        });
    }

    // Handles the Preference selection/deselection
    private boolean handleUserPasswordPreferenceSelection(Boolean currentSelection) {

        boolean updateSelection = true;

        // Turning the switch on returns false, so it stays off until Save in the dialog checks it;
        // if NFC was off the dialog was never built, and the switch cannot be turned on. Turning
        // it off returns true and takes effect at once.
        if (currentSelection) {
            // If Preference is selected then prompt the user with alert dialog

            if (mUserNamePassWrdAlterDialog != null) {
                mUserNamePassWrdAlterDialog.show();
            }

            //Prevent setting the switch status, mUserNamePassWrdAlterDialog will do
            //it when the save button is clicked in the dialog
            updateSelection = false;
        }

        return updateSelection;
    }


    /**
     * Pressing OK calls the activity's back handling, which leaves this screen.
     */
    private void displayErrorDialog(String errorMessage) {
        AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(getActivity());
        AlertDialog errorDialog = errorDialogBuilder.setTitle(R.string.fetch_provisioning_data_error)
                .setMessage(errorMessage).setPositiveButton(android.R.string.ok, ((dialogInterface, i) -> getActivity()
                        .onBackPressed())).create();
        errorDialog.show();
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent nfcEvent) {
        LogUtil.info(TAG, "Create Ndef Message called");
        // Called by the NFC stack when a Beam push starts. The platform extras are collected in
        // one Properties set, written as key=value text, and sent as a single record with the MIME
        // type that Android's managed provisioning reads.
        NdefMessage msg = null;
        try {
            Properties properties = new Properties();
            properties.setProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME",
                    getActivity().getPackageName());
            // The same flattened component name is used for both the admin component key and the
            // DEVICE_ADMIN key.
            ComponentName deviceAdminComponentName = DAReceiver.getComponentName(getActivity());
            properties.setProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME",
                    deviceAdminComponentName.flattenToShortString());
            properties.setProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION",
                    mGlobalApkPath);
            properties.setProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM",
                    mGlobalApkChecksum);
            properties.setProperty("android.app.extra.DEVICE_ADMIN",
                    deviceAdminComponentName.flattenToShortString());

            // Store and pass on the cloud base url as an extras
            Properties userInfoProps = new Properties();
            // The login URL falls back to the app's built-in URL resource when none is stored;
            // both pinning flags default to true.
            userInfoProps.setProperty("LOGINURL",
                    TelravioPreferenceUtils.getString("LOGINURL",
                            getActivity().getString(R.string.loginpage_url)));
            // Store certificate pinning settings.
            boolean enableCertPinning = TelravioPreferenceUtils.getBoolean("ENABLE_CERT_PINNING", true);

            boolean enablePinProdServer = TelravioPreferenceUtils.getBoolean("PIN_PROD_SERVER", true);
            userInfoProps.setProperty("ENABLE_CERT_PINNING", Boolean.toString(enableCertPinning));
            userInfoProps.setProperty("PIN_PROD_SERVER", Boolean.toString(enablePinProdServer));

            // Credentials are added only when the switch is on and both values are non-empty, so a
            // checked switch with an empty password sends neither.
            if (mUsrNamePasswrdSwitchPref.isChecked() && StringUtils.isNotEmpty(mUserName) && StringUtils
                    .isNotEmpty(mPassword)) {
                // Cloud account information is also provisioned to the device
                userInfoProps.setProperty("AFW_ADMIN_PROVISIONED_USERNAME", mUserName);
                userInfoProps.setProperty("AFW_ADMIN_PROVISIONED_PASSSWORD", mPassword);
            }

            // Store User Info as bundle
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The nested user info set is written as properties text and stored as one string
            // value in the outer set; Properties.store escapes its line breaks, so the outer text
            // keeps one entry per line.
            userInfoProps.store(outputStream, "UserInfo");

            // Get User Info extra as String stored as properties
            String userInfoString = outputStream.toString();
            properties.setProperty("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", userInfoString);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            OutputStream out = bos;
            properties.store(out, "");
            byte[] bytes = bos.toByteArray();

            msg = new NdefMessage(NdefRecord.createMime("application/com.android.managedprovisioning", bytes));

            LogUtil.info(TAG, "Create Ndef Message end");
        } catch (IOException e) {
            LogUtil.error(TAG, e);
        }
        // Null is returned when writing fails.
        return msg;
    }

    @Override
    public void onNdefPushComplete(NfcEvent nfcEvent) {
        LogUtil.info(TAG, "On Ndef Message push complete called");
    }

    /**
     * Runs the backend request off the main thread; the returned string is the outcome, where
     * empty means success and anything else is the message to show.
     */
    class FetchProvisionDataTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected String doInBackground(Void... voids) {
            LogUtil.info(TAG, "Fetch provisioning data from cloud.");

            String errorMessage = "";
            TelravioRestService service = RestServiceFactory.createRestService(getActivity());
            try {
                ProvisioningData resultDataObj = service.getAfwProvisioningInfo();

                // The path and checksum are copied even when the reply reports failure; a failed
                // result leaves no push callback registered, so they are not sent.
                mGlobalApkPath = resultDataObj.globalApkPath;
                mGlobalApkChecksum = resultDataObj.globalApkChecksum;

                // The server's failure flag is checked first, so its message wins; a successful
                // reply still fails if either value is empty.
                if(!resultDataObj.success) {
                    errorMessage = resultDataObj.message;
                }
                else if (StringUtils.isEmpty(mGlobalApkPath) || StringUtils.isEmpty(mGlobalApkChecksum)) {
                    errorMessage = getString(R.string.fetch_provisioning_data_error_msg);
                }
            } catch (TelravioHttpException e) {
                // HTTP, JSON and IO failures are each logged and then mapped to the same generic
                // message.
                LogUtil.error(TAG, e);
                errorMessage = getString(R.string.fetch_provisioning_data_error_msg);
            } catch (JSONException e) {
                LogUtil.error(TAG, e);
                errorMessage = getString(R.string.fetch_provisioning_data_error_msg);
            } catch (IOException e) {
                LogUtil.error(TAG, e);
                errorMessage = getString(R.string.fetch_provisioning_data_error_msg);
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // Verify if Activity is alive or not
            if (null != getActivity()) {
                // The activity check skips all UI work if the fragment was detached while the
                // request ran.
                dismissProgressDialog();

                if (StringUtils.isEmpty(errorMessage)) {
                    NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
                    // Registering here, after the fields are set, ties the Beam push to this
                    // activity so that createNdefMessage runs with the fetched values.
                    nfcAdapter.setNdefPushMessageCallback(AfwNfcProvisioningFragment.this, getActivity());
                    Toast.makeText(getActivity(), getString(R.string.fetch_provisioning_data_success_msg),
                            Toast.LENGTH_LONG).show();
                } else {
                    LogUtil.error(TAG, "Failed to get provisioning data from cloud");
                    displayErrorDialog(errorMessage);
                }
            }
        }

        private void showProgressDialog() {
            // Created lazily and reused if shown again; it is not cancelable, so the user waits
            // for the result.
            if (mDialog == null) {
                mDialog = new ProgressDialog(getActivity());
                mDialog.setMessage(getString(R.string.fetching_provisioning_data));
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(false);
            }
            mDialog.show();
        }

        /**
         * Dismiss the progress dialog.
         */
        private void dismissProgressDialog() {
            // Any exception from dismiss is logged as a warning, and mDialog then stays set.
            try {
                mDialog.dismiss();
                mDialog = null;
            } catch (Exception e) {
                LogUtil.warning(TAG, e.getMessage());
            }
        }
    }
}
