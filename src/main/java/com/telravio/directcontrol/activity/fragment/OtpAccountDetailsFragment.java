/*
 * Lets the user enter or edit an OTP account's issuer, name and Base32 secret, and shows a summary
 * of the account's advanced options (algorithm, digits, period), which live in shared preferences
 * rather than in the fields. When the fragment's arguments carry an existing account, the fields
 * are filled from it, the key field is hidden, and its options are written to preferences.
 * Otherwise the preferences are reset to defaults. Tapping the advanced row opens
 * OtpAdvancedActivity, and a successful return re-reads the preferences into the summary. The host
 * calls getAccount, which validates the fields and merges them with the stored options into one
 * OtpAccount.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.OtpAdvancedActivity;
import com.telravio.directcontrol.otp.OtpAccount;

import org.apache.commons.lang3.StringUtils;

public class OtpAccountDetailsFragment extends Fragment {
    private static final String TAG = "OtpAccountDetailsFragment";
    /**
     * Argument key for an existing OtpAccount parcelable; when present the fragment runs in edit
     * mode.
     */
    public static final String EXTRA_ACCOUNT = "extra_account";

    /**
     * Request code used to recognise the advanced-options activity's result in onActivityResult.
     */
    private static final int REQUEST_ADVANCED_OPTIONS = 1;

    /**
     * Null while a new account is being added; set from the arguments in edit mode, or created by
     * getAccount on the first valid call.
     */
    private OtpAccount mAccount;

    private EditText mIssuerText;
    private EditText mNameText;
    private EditText mKeyText;

    private TextView mAdvancedOptionTitleText;
    private TextView mAdvancedOptionSummaryText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.opt_account_details_fragment, container, false);
        setupView(view);
        return view;
    }

    /**
     * Runs after onCreateView, so setupView has already bound the views that readAccountInfo
     * fills; readAccountInfo also needs the host activity's save button and getView().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        readAccountInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADVANCED_OPTIONS && resultCode == Activity.RESULT_OK) {
            // update the advanced option summary
            syncAdvancedOptions();
        } else {
            // A cancelled or unrelated result leaves the summary as it was.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Validate the fields and fill the data into otp account
     * @return the OTP account object if the fields data valid
     */
    public OtpAccount getAccount() {
        if (validateFields()) {
            // These keys are the ones readAccountInfo writes and the advanced preference screen
            // edits; digits is kept as a string and parsed, while period is kept as an int.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            String algorithm = sharedPref.getString("prefs_otp_advanced_algorithm", "Sha1");
            int digits = Integer.parseInt(sharedPref.getString("prefs_otp_advanced_digits", Integer.toString(6)));
            int period = sharedPref.getInt("prefs_otp_advanced_period", 30);

            // Only a new account gets the Totp type; an existing account keeps its own type and is
            // updated in place.
            if (mAccount == null) {
                LogUtil.info(TAG, "We are manually adding a new account");
                mAccount = new OtpAccount();
                mAccount.setOathType("Totp");
            }
            // Returns null instead when validation fails, with the error text already shown on
            // each bad field.
            mAccount.setIssuer(mIssuerText.getText().toString());
            mAccount.setAccountName(mNameText.getText().toString());
            mAccount.setBase32Secret(mKeyText.getText().toString());
            mAccount.setHmacAlgorithm(algorithm);
            mAccount.setDigits(digits);
            mAccount.setPeriod(period);
            return mAccount;
        }
        return null;
    }

    private void setupView(View view) {
        mIssuerText = view.findViewById(R.id.otp_account_issuer);
        mNameText = view.findViewById(R.id.otp_account_name);
        mKeyText = view.findViewById(R.id.otp_account_key);

        View advancedLayout = view.findViewById(R.id.advanced_option_view);
        // mAccount is read when the row is clicked, not here, because in onCreateView it is still
        // null until readAccountInfo runs.
        advancedLayout.setOnClickListener(v -> {
            Intent launchIntent = new Intent(getActivity(), OtpAdvancedActivity.class);
            // Same key that OtpAdvancedFragment reads from its arguments to lock the options of an
            // existing account.
            launchIntent.putExtra("pref_is_editing_on_existing", mAccount != null);
            startActivityForResult(launchIntent, REQUEST_ADVANCED_OPTIONS);
        });

        mAdvancedOptionTitleText = view.findViewById(R.id.advanced_option_title_text);
        mAdvancedOptionSummaryText = view.findViewById(R.id.advanced_option_summary_text);
    }

    /**
     * Checks every field without stopping early, so each empty field shows its error at once; the
     * method returns true only if all checks pass.
     */
    private boolean validateFields() {
        boolean validated = true;
        // check if issuer is empty
        if (StringUtils.isEmpty(mIssuerText.getText().toString())) {
            mIssuerText.setError(getString(R.string.otp_details_error_empty));
            validated = false;
        }
        // check if name is empty
        if (StringUtils.isEmpty(mNameText.getText().toString())) {
            mNameText.setError(getString(R.string.otp_details_error_empty));
            validated = false;
        }

        // check if key is empty
        if (StringUtils.isEmpty(mKeyText.getText().toString())) {
            mKeyText.setError(getString(R.string.otp_details_error_empty));
            validated = false;
        } else if (mKeyText.getText().toString().length() < 2) {
            // A one-character secret such as "A" gets the length error instead of the empty error.
            mKeyText.setError(getString(R.string.otp_details_error_secret_length_limitation));
            validated = false;
        }

        return validated;
    }

    /**
     * Only used in edit mode, where mAccount is set; the key field is hidden there and is not
     * compared.
     */
    private void enableDisableSave (Button saveButton) {
        if (mIssuerText == null || mNameText == null) {
            return;
        }
        // Save stays disabled at half opacity while both texts equal the account's stored values,
        // so editing the issuer and then typing it back disables it again.
        if (StringUtils.equals(mAccount.getIssuer(), mIssuerText.getText().toString()) &&
                StringUtils.equals(mAccount.getAccountName(), mNameText.getText().toString())) {
            saveButton.setEnabled(false);
            saveButton.setAlpha(0.5f);
        } else {
            saveButton.setEnabled(true);
            saveButton.setAlpha(1.0f);
        }
    }

    /**
     * In edit mode the account's option values are committed so the advanced screen shows them and
     * getAccount reads them back. For a new account the defaults are committed so values left over
     * from an earlier account don't carry over.
     */
    private void readAccountInfo() {
        SharedPreferences.Editor editor = TelravioPreferenceUtils.getEditor();
        // check the invoking activity
        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.getParcelable(EXTRA_ACCOUNT) != null) {
            mAccount = bundle.getParcelable(EXTRA_ACCOUNT);
            mIssuerText.setText(mAccount.getIssuer());
            // Puts the cursor at the end of the prefilled issuer.
            int position = mIssuerText.getText().length();
            mIssuerText.setSelection(position, position);
            mNameText.setText(mAccount.getAccountName());
            mKeyText.setText(mAccount.getBase32Secret());

            // disable the save button since the issuer is unchanged
            Button saveButton = getActivity().findViewById(R.id.save_account_button);
            // This button belongs to the host activity's layout, so readAccountInfo needs the
            // fragment attached with that view present.
            saveButton.setEnabled(false);
            saveButton.setAlpha(0.5f);

            // add the event to track when we can enable the save button
            mIssuerText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    enableDisableSave(saveButton);
                }
            });
            // Both watchers re-check after every change to the issuer or name.
            mNameText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    enableDisableSave(saveButton);
                }
            });

            // The secret of an existing account is hidden and cannot be edited, but its text is
            // still set above, so validation and getAccount use the stored value.
            TextView keyTextLabel = getView().findViewById(R.id.otp_account_key_label);
            keyTextLabel.setVisibility(View.GONE);
            mKeyText.setVisibility(View.GONE);

            // update the advanced option title & summary from the existed account
            mAdvancedOptionTitleText.setText(getAdvancedOptionTitle(mAccount.getHmacAlgorithm(),
                    mAccount.getDigits(), mAccount.getPeriod()));
            mAdvancedOptionSummaryText.setText(getAdvancedOptionSummary(mAccount.getHmacAlgorithm(),
                    mAccount.getDigits(), mAccount.getPeriod()));

            // commit writes synchronously, so the values are stored before the user can open the
            // advanced screen.
            editor.putString("prefs_otp_advanced_algorithm", mAccount.getHmacAlgorithm())
                    .putString("prefs_otp_advanced_digits", Integer.toString(mAccount.getDigits()))
                    .putInt("prefs_otp_advanced_period", mAccount.getPeriod())
                    .commit();

        } else {
            // update the advanced option title & summary with default value
            mAdvancedOptionTitleText.setText(getAdvancedOptionTitle("Sha1", 6, 30));
            // Sha1, 6 and 30 are the same defaults that getAccount and syncAdvancedOptions fall
            // back to.
            mAdvancedOptionSummaryText.setText(getAdvancedOptionSummary("Sha1", 6, 30));
            editor
                    .putString("prefs_otp_advanced_algorithm", "Sha1")
                    .putString("prefs_otp_advanced_digits", Integer.toString(6))
                    .putInt("prefs_otp_advanced_period", 30)
                    .commit();
        }
    }

    /**
     * Called after the advanced activity returns OK; it uses the same defaults as getAccount.
     */
    private void syncAdvancedOptions() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String algorithm = sharedPref.getString("prefs_otp_advanced_algorithm", "Sha1");
        int digits = Integer.parseInt(sharedPref.getString("prefs_otp_advanced_digits", Integer.toString(6)));
        int period = sharedPref.getInt("prefs_otp_advanced_period", 30);

        mAdvancedOptionTitleText.setText(getAdvancedOptionTitle(algorithm, digits, period));
        mAdvancedOptionSummaryText.setText(getAdvancedOptionSummary(algorithm, digits, period));
    }

    private String getAdvancedOptionTitle(String algorithm, int digits, int period) {
        // The default title appears only for exactly "Sha1", 6 and 30; the string match is
        // case-sensitive, so ("Sha256", 6, 30) or ("Sha1", 8, 30) gives the custom title.
        return StringUtils.equals(algorithm, "Sha1") && digits == 6 && period == 30
                ? getString(R.string.otp_details_option_title_default)
                : getString(R.string.otp_details_option_title_custom);
    }

    private String getAdvancedOptionSummary(String algorithm, int digits, int period) {
        // The algorithm is upper-cased for display, so "Sha1" with 6 and 30 is formatted as SHA1,
        // 6, 30.
        return getString(R.string.otp_details_option_summary, algorithm.toUpperCase(), digits, period);
    }
}
