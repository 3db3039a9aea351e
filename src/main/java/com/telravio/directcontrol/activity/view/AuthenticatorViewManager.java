/*
 * Drives the authenticator panel of the main drawer activity. It shows or hides the panel based on
 * kiosk mode, AFW enrolment and two preference flags, and displays the current OTP code with a
 * countdown refreshed once a second. It also submits the code through OtpManager. The owner must
 * call setup with the activity first, then pair onActivityResumed with onActivityPaused, which
 * register and release the local broadcast receiver, the preference listener and the countdown
 * Handler callback. Broadcasts about account loading and code submission feed back into
 * updateAccountView, and a pending-submit flag lets submitOtp wait until an account exists.
 */
package com.telravio.directcontrol.activity.view;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.adapter.DrawerMenuAdapter;
import com.telravio.directcontrol.kiosk.DeviceKioskManager;
import com.telravio.directcontrol.mfanotification.MfaNotificationUtil;
import com.telravio.directcontrol.otp.OTPUtil;
import com.telravio.directcontrol.otp.OtpAccount;
import com.telravio.directcontrol.otp.OtpAccountManager;
import com.telravio.directcontrol.otp.OtpManager;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;

import org.apache.commons.lang3.StringUtils;

/**
 * The class is using to manager the authenticator view.
 *
 */

public class AuthenticatorViewManager {
    private final static String TAG = "AuthenticatorViewManager";
    private View mToggleButtonLayout;
    private ImageView mToggleArrowImage;
    private ImageView mInformationButton;
    private View mTextView;
    private TextView mCodeText,mStatusText;
    private View mStatusTextView;

    private DrawerMenuAdapter mDrawMenuAdapter;
    private OtpManager mOtpManager;
    private Handler mHandler;
    private Runnable mRunnable;
    private MainDrawerActivity mActivity;
    private View mAuthenticatorLayout;

    /**
     * Set by submitOtp when no account is loaded yet; the account-loaded broadcast then submits
     * once and clears it, whether or not loading succeeded.
     */
    private boolean mSubmitOtpAfterLoading;

    private OtpAccountManager mOtpAccountManager;

    private TelravioApplication mTelravioApplication;

    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Only read and cleared in onActivityPaused, where it is unregistered only when non-null.
     */
    private BroadcastReceiver mOtpAccountUpdateReceiver;

    /**
     * Handles the two local broadcasts registered in registerOtpAccountChange. For both, the
     * "opt_code_submit_result_show_toast" extra (default true) decides whether a toast appears,
     * and a blank failure message falls back to a string resource.
     */
    private BroadcastReceiver mOtpCodeSubmissionAccountLoadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                LogUtil.info(TAG, "Receive action: " + action);
                boolean isShowOtpCodeSubmissionResult = intent.getBooleanExtra("opt_code_submit_result_show_toast",true);
                if (StringUtils.equals(action, "com.telravio.directcontrol.action.ACTION_APP_OTP_CODE_IS_SUBMITTED")) {
                    // A submission counts as failed unless the extra says otherwise, while the
                    // load branch below defaults to success.
                    boolean success = intent.getBooleanExtra("otp_code_submit_result_success",false);
                    if (success) {
                        handleToastMessage(R.string.otp_submit_success,isShowOtpCodeSubmissionResult);
                    } else {
                        String errorMessage =  intent.getStringExtra("otp_code_submit_result_message");
                        if (StringUtils.isBlank(errorMessage)) {
                            errorMessage = mTelravioApplication.getString(R.string.otp_code_submit_failed);
                        }
                        LogUtil.debug(TAG, "submitted errormessage: " + errorMessage);
                        handleToastMessage(errorMessage,isShowOtpCodeSubmissionResult);
                    }
                } else if (StringUtils.equals(action, "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADED")) {
                    // A missing extra means success, so a plain load broadcast just refreshes the
                    // view.
                    boolean success = intent.getBooleanExtra("otp_code_submit_result_success",true);
                    if (success) {
                        updateAccountView();
                        if (mSubmitOtpAfterLoading) {
                            LogUtil.info(TAG, "submit otp after account loaded");
                            submitOtp();
                        }
                    } else {
                        String errorMessage =  intent.getStringExtra("otp_code_submit_result_message");
                        if (StringUtils.isBlank(errorMessage)) {
                            errorMessage = mTelravioApplication.getString(R.string.otp_init_error);
                        }
                        LogUtil.debug(TAG, "laoded errormessage: " + errorMessage);
                        handleToastMessage(errorMessage,isShowOtpCodeSubmissionResult);
                    }
                    // Cleared on failure too, so a failed load does not leave a submit waiting for
                    // some later load.
                    mSubmitOtpAfterLoading = false;
                } else {
                    LogUtil.warning(TAG, "unknown action: " + action);
                }
            }
        }
    };

    /**
     * Toasts use mActivity as context, so setup must have run before any broadcast arrives.
     */
    private void handleToastMessage(String message,boolean show) {
        if (show) {
            Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
        }
    }

    private void handleToastMessage(@StringRes int messageResId,boolean show) {
        handleToastMessage(mActivity.getString(messageResId),show);
    }

    /**
     * Only PREF_MOBILE_AUTHENTICATOR_ENABLED is watched; a change to
     * PREF_MOBILE_AUTHENTICATOR_ENABLED_BY_USER is picked up only at the next resume or other
     * refresh.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener = (prefs, key) -> {
        if (key.equals("PREF_MOBILE_AUTHENTICATOR_ENABLED")) {
            refreshAuthenticatorTabs();
            updateAccountView();
        }
    };

    /**
     * Runs before setup, so no view is touched here; the Handler binds to the looper of the
     * constructing thread, and every countdown tick runs there.
     */
    public AuthenticatorViewManager() {
        mHandler = new Handler();
        mOtpManager = OtpManager.getInstance();
        mTelravioApplication = TelravioApplication.getAppInstance();
        mOtpAccountManager = mTelravioApplication.getOtpAccountManager();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mTelravioApplication);
    }

    /**
     * Must precede every other call, since mActivity and all view fields are assigned only here.
     */
    public void setup(MainDrawerActivity activity) {
        mActivity = activity;
        // Init view
        mAuthenticatorLayout = activity.findViewById(R.id.authenticator_layout);
        mToggleButtonLayout = activity.findViewById(R.id.authenticator_toggle_layout);
        mToggleArrowImage = (ImageView) activity.findViewById(R.id.toggle_arrow_image);
        mTextView = activity.findViewById(R.id.authenticator_text_view);
        mCodeText = (TextView) activity.findViewById(R.id.authenticator_text);
        mStatusTextView = activity.findViewById(R.id.authenticatior_status_layout);
        mStatusText = (TextView) activity.findViewById(R.id.authenticator_time_text);
        mInformationButton = (ImageView) activity.findViewById(R.id.more_info_button);
        //Init view listener
        mToggleButtonLayout.setOnClickListener(v -> {
            handleToggle();
        });
        // Tapping the code submits the current account straight away, without the code recompute
        // that submitOtp does first.
        mCodeText.setOnClickListener(v -> {
            Toast.makeText(mActivity, R.string.otp_sending, Toast.LENGTH_LONG).show();
            mOtpManager.submitOtpCode(mOtpAccountManager.getTelravioAccount(),true,null);
        });
        mInformationButton.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.authenticator_dialog_title);
            builder.setMessage(R.string.authenticator_dialog_message);
            builder.setNegativeButton(R.string.dismiss, (dialog, which) -> dialog.dismiss());
            builder.show();
        });
        refreshAuthenticatorTabs();
    }

    /**
     * Hiding is immediate, but revealing the code is passed to MfaNotificationUtil.handleMFAAuth
     * as a callback, so the code shows only if that call runs it.
     */
    private void handleToggle() {
        boolean isVisible = mTextView.getVisibility() == View.VISIBLE;
        if (isVisible) {
            updateUI(true);
        } else {
            MfaNotificationUtil.handleMFAAuth(mActivity, () -> { updateUI(false); });
        }
    }

    /**
     * The argument is the current visibility, not the target: true hides the code and turns the
     * arrow back to 0 degrees, false shows it and turns the arrow to 180.
     */
    private void updateUI(boolean isVisible) {
        if (isVisible) {
            mTextView.setVisibility(View.GONE);
        } else {
            mTextView.setVisibility(View.VISIBLE);
        }
        ObjectAnimator rotation = new ObjectAnimator();
        rotation = ObjectAnimator.ofFloat(mToggleArrowImage, "rotation",isVisible? 0f : 180f);
        rotation.start();
    }

    /**
     * With a loaded account the code is recomputed before it is submitted; otherwise the request
     * is deferred until the account-loaded broadcast arrives.
     */
    public void submitOtp() {
        Toast.makeText(mActivity, R.string.otp_sending, Toast.LENGTH_LONG).show();
        OtpAccount otpAccount = mOtpAccountManager.getTelravioAccount();
        if (otpAccount != null) {
            OTPUtil.setOtpCodeAndRound( otpAccount);
            mOtpManager.submitOtpCode(otpAccount, true, null);
        } else {
            mSubmitOtpAfterLoading = true;
            LogUtil.info(TAG, "account not yet loaded. Will submit it after load finish.");
        }
    }

    public void setupWithDrawerMenu(DrawerMenuAdapter adapter) {
        mDrawMenuAdapter = adapter;
    }

    /**
     * Tabs are refreshed before the receiver is registered, and updateAccountView runs last so the
     * panel reflects any state that changed while paused.
     */
    public void onActivityResumed(){
        refreshAuthenticatorTabs();
        registerOtpAccountChange();
        TelravioPreferenceUtils.registerOnSharedPreferenceChangeListener(mPrefChangeListener);
        updateAccountView();
    }

    /**
     * Undoes every registration made in onActivityResumed and stops the countdown, so no Handler
     * tick touches the views while paused.
     */
    public void onActivityPaused(){
        mLocalBroadcastManager.unregisterReceiver(mOtpCodeSubmissionAccountLoadReceiver);
        if(mOtpAccountUpdateReceiver != null){
            mLocalBroadcastManager.unregisterReceiver(mOtpAccountUpdateReceiver);
            mOtpAccountUpdateReceiver = null;
        }
        stopCountdown();
        TelravioPreferenceUtils.unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
    }

    /**
     * Visible only when the device is neither in MDM kiosk mode nor AFW enrolling, and at least
     * one of the two enable flags is true; both flags default to false.
     */
    private boolean areAuthenticatorTabsVisible() {
        //Don't show the view while AFW is enrolling or in MDM kiosk mode.
        boolean isAfwEnrolling =  AfwUtils.isAfwEnrolling(mActivity);
        AbstractPolicyController deviceKioskPolicyController = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.kiosk");
        boolean isMDMInKiosk = false;
        // The kiosk check applies only when the registered controller is a DeviceKioskManager; any
        // other or absent controller counts as not in kiosk.
        if (deviceKioskPolicyController != null && deviceKioskPolicyController instanceof DeviceKioskManager) {
            isMDMInKiosk = ((DeviceKioskManager)deviceKioskPolicyController).isMDMInKioskMode();
        }
        if (!isMDMInKiosk && !isAfwEnrolling &&
                (TelravioPreferenceUtils.getBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED_BY_USER", false)
                 || TelravioPreferenceUtils.getBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED", false))) {
            return  true;
        }
        return  false;
    }

    private void refreshAuthenticatorTabs() {
        if (areAuthenticatorTabsVisible() == false) {
            // Hiding the panel also stops the once-a-second updates.
            stopCountdown();
            mAuthenticatorLayout.setVisibility(View.GONE);
        } else {
            mAuthenticatorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Guarded so repeated updateAccountView calls start at most one runnable. The first tick runs
     * at once, then each tick reposts itself after 1000 ms.
     */
    private void startCoutdown() {
        if (mRunnable == null) {
            // Create runnable
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    updateCodeAndCountDown();
                    // stopCountdown nulls mRunnable, so a tick already running sees it is no
                    // longer current and does not repost; a fresh runnable from a later start is
                    // unaffected.
                    if (mRunnable == this) {
                        mHandler.postDelayed(this, 1000);
                    }
                }
            };
            mHandler.post(mRunnable);
        }
    }

    /**
     * Does nothing while the panel is hidden. An account with a blank code gets one recompute
     * first; if there is still no code, a status line shows either a loading state (OTP request in
     * progress) or a prompt whose tap calls OtpManager.getProfileListForDevice.
     */
    private void updateAccountView() {
        if (areAuthenticatorTabsVisible()) {
            ProgressBar loadingView = (ProgressBar) mAuthenticatorLayout.findViewById(R.id.authenticator_loading);
            TextView statusText = (TextView) mAuthenticatorLayout.findViewById(R.id.authenticator_status);

            OtpAccount account = mOtpAccountManager.getTelravioAccount();
            if (account != null && StringUtils.isBlank(account.getOtpCode())) {
                OTPUtil.setOtpCodeAndRound(account);
            }
            if (account == null || StringUtils.isBlank(account.getOtpCode())) {
                boolean isOtpInProgress = mOtpManager.isOtpInProgress();
                if (isOtpInProgress) {
                    statusText.setText(R.string.otp_init);
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    statusText.setText(R.string.otp_refresh_to_get_code);
                    loadingView.setVisibility(View.GONE);
                }
                statusText.setVisibility(View.VISIBLE);
                statusText.setOnClickListener(v -> {
                    mOtpManager.getProfileListForDevice();
                });
                mCodeText.setVisibility(View.GONE);
                mStatusText.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.GONE);
            } else {
                mStatusTextView.setVisibility(View.VISIBLE);
                mCodeText.setVisibility(View.VISIBLE);
                mStatusText.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                startCoutdown();
            }
            // If the code is shown but the MFA display window has expired, handleToggle takes its
            // visible branch and hides the code again.
            if (mTextView != null && mTextView.getVisibility() == View.VISIBLE && MfaNotificationUtil.isMfaAuthDisplayExpired()) {
                handleToggle();
            }

        }
    }

    /**
     * Runs on every countdown tick, recomputing the code each second so it changes as soon as a
     * new round begins. If the account disappears, the countdown stops itself.
     */
    private void updateCodeAndCountDown() {
        OtpAccount account = mOtpAccountManager.getTelravioAccount();
        if (account != null) {
            OTPUtil.setOtpCodeAndRound(account);
            int countTime = OTPUtil.getCountDown(account);
            mStatusText.setText(mActivity.getString(R.string.authenticator_status_text, countTime));
            mCodeText.setText(account.getOtpCode());
        } else {
            stopCountdown();
        }
    }

    private void stopCountdown() {
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
        }
    }


    /**
     * Registered on resume and removed on pause; both actions go to the same receiver.
     */
    private void registerOtpAccountChange() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADED");
        intentFilter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_CODE_IS_SUBMITTED");
        mLocalBroadcastManager.registerReceiver(mOtpCodeSubmissionAccountLoadReceiver, intentFilter);
    }
}
