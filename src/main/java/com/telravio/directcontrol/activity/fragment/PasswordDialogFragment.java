/*
 * Runs a change-password dialog. The Save handler checks the current, new and confirm fields. It
 * then sends the old and new password to the REST service on a background thread. If the server
 * answers with a failed result that carries a challenge id, MfaWebViewActivity is opened, and a
 * successful return with an id resends the same passwords with that id. Every path ends in
 * handleChangePasswordResult, which reports success and a message to the host if the host
 * implements PasswordChangeListener, then dismisses the dialog. The passwords, the last result and
 * the last error message are kept in fields so they survive the trip through the challenge
 * activity.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.ChallengeResult;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.MfaWebViewActivity;
import com.telravio.directcontrol.passwordnotification.PasswordNotificationManager;
import com.telravio.directcontrol.reporting.ReportingManager;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/*
 * A fragment allowing user to change password.
 */
public class PasswordDialogFragment extends DialogFragment {

    /**
     * Stays null until changePasswordDialog inflates the layout; updateChangePasswordDialog does
     * nothing before that.
     */
    private TextView mExpiryDateText;

    private static final String TAG = "PasswordDialogFragment";
    /**
     * Request code that routes the challenge activity's result back to onActivityResult.
     */
    private static final int REQUEST_CHALLENGE = 7;
    /**
     * Spinner shown while a request runs; nulled on dismissal so the next attempt builds a new
     * one.
     */
    private ProgressDialog mDialog;
    /**
     * Kept between attempts so a retry after the challenge sends the same passwords.
     */
    private String mOldPassword;
    private String mNewPassword;
    /**
     * Result of the latest request; null if it failed with an exception.
     */
    private ChallengeResult mChallengeResult;
    /**
     * Message of the error that left the last attempt without a result, passed to the listener.
     */
    private String mErrorMessage;

    private PasswordChangeListener mPasswordChangeListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A negative value means no expiry to show; zero or more triggers a cloud-settings report
        // before the dialog is built.
        int daysLeft = PasswordNotificationManager.getInstance().getDaysToExpire();
        if( daysLeft >= 0) {
            LogUtil.debug(TAG, "sync with cloud when the password is going to expire");
            ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.GET_CLOUD_SETTING_ONLY);
        }

        return changePasswordDialog();
    }

    private Dialog changePasswordDialog(){
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.change_password, null);

        mExpiryDateText = view.findViewById(R.id.password_expiry_text);

        // The positive button gets a null listener here and its real handler in onShow, because a
        // handler set on the button itself replaces the builder's click path, which would dismiss
        // the dialog even when validation fails.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (dialogInterface instanceof AlertDialog) {
                    final AlertDialog pinDialog = (AlertDialog) dialogInterface;
                    final EditText currentPassword = (EditText)pinDialog.findViewById(R.id.current_password);
                    final EditText newPassword = (EditText)pinDialog.findViewById(R.id.new_password);
                    final EditText confirmNewPassword = (EditText)pinDialog.findViewById(R.id.confirm_new_password);

                    // The button only exists once the dialog is shown, which is why it is wired in
                    // onShow.
                    Button positiveButton = pinDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {
                            boolean success = true;
                            String currentPass = currentPassword.getText().toString();
                            String newPass = newPassword.getText().toString();
                            String confirmNewPass = confirmNewPassword.getText().toString();
                            // isBlank also rejects whitespace-only input; all three checks run, so
                            // several errors can show at once.
                            if( StringUtils.isBlank(currentPass)) {
                                currentPassword.setError(getString(R.string.app_pin_empty_error));
                                success = false;
                            }

                            if( StringUtils.isBlank(newPass)) {
                                newPassword.setError(getString(R.string.app_pin_empty_error));
                                success = false;
                            }

                            // The mismatch check runs only when the confirm field is not blank:
                            // "abc" and "abd" show the mismatch error on the confirm field.
                            if( StringUtils.isBlank(confirmNewPass)) {
                                confirmNewPassword.setError(getString(R.string.app_pin_empty_error));
                                success = false;
                            }else if( !StringUtils.equals(newPass,confirmNewPass)){
                                confirmNewPassword.setError(getString(R.string.passwords_do_not_match));
                                success = false;
                            }

                            if( success ){
                                // change the password
                                mOldPassword = currentPass;
                                mNewPassword = newPass;
                                // A null id starts a first attempt with no challenge;
                                // doInBackground sends it as an empty string.
                                changePassword(null);
                            }
                        }
                    });
                }
            }
        });
        // Called after the view is inflated, so the expiry text can be set before the dialog
        // appears.
        updateChangePasswordDialog();
        return dialog;
    }

    /**
     * Public so the host can refresh the expiry text. Zero days shows the expired message, five
     * days shows the "expire in" text plus the plural for 5 days and a period, and negative days
     * hide the text.
     */
    public void updateChangePasswordDialog() {

        if( mExpiryDateText != null ){
            int days = PasswordNotificationManager.getInstance().getDaysToExpire();
            if( days >= 0 ){
                Resources res = getResources();
                String expiryText;
                if(days == 0)
                {
                    expiryText = res.getString(R.string.password_expiry_password_expired);
                }
                else
                {
                    expiryText = res.getString(R.string.password_expiry_password_expire_in) +
                            res.getQuantityString(R.plurals._days, days, days) + ".";
                }

                mExpiryDateText.setText(expiryText);
                // Red for 0 or 1 day left, the normal expiry colour from 2 days on.
                mExpiryDateText.setTextColor(ContextCompat.getColor(getActivity(), (days<=1)?R.color.red:R.color.password_expiry_color));
                mExpiryDateText.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE rather than GONE, so the text still takes up its space in the layout.
                mExpiryDateText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Passing null starts a fresh attempt; passing the id returned by the challenge activity
     * resends the stored passwords with that id.
     */
    private void changePassword(final String challengeId){
        AsyncTask<String, Void, ChallengeResult> task = new AsyncTask<String, Void, ChallengeResult>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog(getActivity(), R.string.change_password_wait_dialog);
            }

            @Override
            protected ChallengeResult doInBackground(String... params) {
                String challenge = null;
                // The single parameter is the challenge id handed to executeOnExecutor.
                if (params != null && params.length > 0) challenge = params[0];
                ChallengeResult result = null;
                // Network or parse errors are logged and leave result null. onPostExecute then
                // closes the dialog and tells the listener the change failed.
                try {
                    TelravioRestService restService = RestServiceFactory.createRestService(getActivity().getApplicationContext());
                    // Any of the three exceptions leaves result null and stores its message for
                    // the listener.
                    result = restService.ChangeUserPassword(challenge==null?"" : challenge, mOldPassword, mNewPassword);
                } catch (TelravioHttpException e) {
                    LogUtil.error(TAG, "changePassword ", e);
                    mErrorMessage = e.getMessage();
                } catch (JSONException e) {
                    LogUtil.error(TAG, "changePassword ", e);
                    mErrorMessage = e.getMessage();
                } catch (IOException e) {
                    LogUtil.error(TAG, "changePassword ", e);
                    mErrorMessage = e.getMessage();
                }
                return result;
            }

            @Override
            protected void onPostExecute(ChallengeResult challengeResult) {
                // With no activity the fragment is detached, so the result is dropped and
                // onDestroyView is left to close the spinner.
                if(getActivity() == null)
                    return;

                dismissProgressDialog();

                mChallengeResult = challengeResult;
                // The web view opens only for a non-null failed result with a non-blank challenge
                // id; success, a null result or a failure without an id goes straight to the
                // result handler.
                if (challengeResult != null && !challengeResult.success && StringUtils.isNoneBlank(challengeResult.mChallengeId)) {
                    startChallengeWebView(challengeResult.mChallengeId);
                } else {
                    handleChangePasswordResult();
                }
            }

        };
        // Uses the thread pool executor instead of the default serial one.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, challengeId);
    }

    /**
     * The activity returns the challenge id as an extra under the same key, which onActivityResult
     * reads.
     */
    private void startChallengeWebView(String challengeId){
        Intent intent = new Intent(getActivity(), MfaWebViewActivity.class);
        intent.putExtra("com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID",challengeId);
        this.startActivityForResult(intent, REQUEST_CHALLENGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.debug(TAG, "onActivityResult "+requestCode + " resultCode "+resultCode);
        switch (requestCode) {
            case REQUEST_CHALLENGE: {
                String challengeId = null;
                if (data != null) {
                    challengeId = data.getStringExtra("com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID");
                }
                LogUtil.debug(TAG, "challengeId: " + challengeId);
                // A cancel or a missing id ends the flow with the last (failed) challenge result.
                if (resultCode == Activity.RESULT_OK && StringUtils.isNoneBlank(challengeId)) {
                    // Retries with the stored passwords; the spinner shows again for this attempt.
                    changePassword(challengeId);
                } else {
                    handleChangePasswordResult();
                }
                break;
            }
            // Any other code is logged and handed to the superclass.
            default: {
                LogUtil.error(TAG, "unexpected request code: " + requestCode);
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * The listener hears the result, or a failure when no result exists. The dialog is always
     * dismissed.
     */
    private void handleChangePasswordResult(){
        if( mPasswordChangeListener != null && mChallengeResult != null){
            mPasswordChangeListener.onPasswordChangeListener(mChallengeResult.success,mChallengeResult.message);
        } else if( mPasswordChangeListener != null ){
            // With no result, the message is that of the last caught exception, or the default
            // error string if that is blank.
            mPasswordChangeListener.onPasswordChangeListener(false,
                    StringUtils.defaultIfBlank(mErrorMessage, getString(R.string.defaulterrormessage)));
        }
        // Dismisses even when no listener is attached, so the dialog closes in every outcome.
        dismiss();
    }

    /**
     * Both onAttach overloads do the same check, so whichever one the platform calls sets the
     * listener; if the host doesn't implement the interface it stays null and no result is
     * reported.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof PasswordChangeListener){
            mPasswordChangeListener = (PasswordChangeListener)activity;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a spinner that is still showing when the view goes away, including when
        // onPostExecute returned early.
        dismissProgressDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof PasswordChangeListener){
            mPasswordChangeListener = (PasswordChangeListener)context;
        }
    }

    /**
     * Creates the spinner only when none exists, so a repeat call shows the current one again
     * instead of stacking a second.
     */
    private void showProgressDialog(Activity activity, @StringRes int stringId) {
        if (mDialog == null) {
            mDialog = new ProgressDialog(activity);
            mDialog.setMessage(activity.getString(stringId));
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
        }

        mDialog.show();
    }
    /**
     * Safe to call repeatedly; after the first call mDialog is null and later calls do nothing.
     */
    private void dismissProgressDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * An interface for the listener to know the result of password change action
     */
    public interface PasswordChangeListener{
        /**
         * Receives the server's success flag and message, or false with an error message when the
         * request threw.
         */
        void onPasswordChangeListener(boolean success, String message);
    }
}
