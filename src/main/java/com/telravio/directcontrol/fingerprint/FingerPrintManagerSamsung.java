/*
 * Meets the same fingerprint contract through the Samsung Pass SDK, whose own dialog handles
 * identification and registration. The constructor initializes Spass. If that throws
 * SsdkUnsupportedException, mSDKSupported becomes false, mSpassFingerprint stays null and
 * mIsFingerPrintSupported stays false, and the null and flag checks in each method turn later
 * calls into no-ops. promptFPValidation stores the observer and starts identification. Only a
 * success status delivered to mFPValidatorlistener notifies that observer, once, before clearing
 * it.
 */
package com.telravio.directcontrol.fingerprint;

import android.app.Activity;
import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.utilities.AppLockUtil;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

public class FingerPrintManagerSamsung implements TelravioFingerPrintManager {
    private static final String TAG = "FingerPrintManagerSamsung";
    private AppLockUtil.FPResultLockUtilObserver mFPResultObserver;
    private boolean mIsFingerPrintSupported ;
    /**
     * Cleared only when Spass initialization throws; hasFingerPrintRegistered and
     * cancelFPValidation check it.
     */
    private boolean mSDKSupported = true;
    private Context mAppContext;
    private Spass mSpass;
    private SpassFingerprint mSpassFingerprint;

    public FingerPrintManagerSamsung(){
        mAppContext = TelravioApplication.getAppInstance().getApplicationContext();
        mSpass = new Spass();
        // If initialize throws, the next two assignments are skipped, so mSpassFingerprint remains
        // null.
        try{
            mSpass.initialize(mAppContext);
            mSpassFingerprint = new SpassFingerprint(mAppContext);
            mIsFingerPrintSupported = mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
        } catch (SsdkUnsupportedException e) {
            LogUtil.warning(TAG, "finger print sdk unsupported exception");
            mSDKSupported = false;
        }
    }
    /**
     * When registration finishes, the event is only logged; no observer is told.
     */
    private SpassFingerprint.RegisterListener mRegisterListener = new SpassFingerprint.RegisterListener() {
        @Override
        public void onFinished() {
            LogUtil.debug(TAG, "RegisterListener.onFinished()");
        }
    };

    @Override
    public boolean isFingerPrintSupportedDevice() {
        LogUtil.debug(TAG, "isDeviceSupportFingerPrint :" + mIsFingerPrintSupported);
        return mIsFingerPrintSupported;
    }

    @Override
    public boolean hasFingerPrintRegistered() {
        // Stays false when the SDK is unsupported or the SDK throws because the fingerprint
        // service is missing.
        boolean hasFingerPrintRegistered = false;
        if (mSDKSupported) {
            try {
                hasFingerPrintRegistered = mSpassFingerprint.hasRegisteredFinger();
            } catch (UnsupportedOperationException e) {
                LogUtil.warning(TAG, "Finger Print service not found to check if FP registered", e);
            }
        }
        LogUtil.debug(TAG, "hasFingerPrintRegistered :"+hasFingerPrintRegistered);
        return hasFingerPrintRegistered;

    }

    @Override
    public void launchFPRegistration(Activity context) {
        if (mSpassFingerprint != null) {
            try {
                // Registration uses the SDK's own enrollment flow, not the system settings screen
                // that the native manager opens.
                mSpassFingerprint.registerFinger(context, mRegisterListener);
            } catch (UnsupportedOperationException e) {
                LogUtil.warning(TAG, "Finger Print service not found for FP registration", e);
            }
        }
    }

    @Override
    public void cancelFPValidation(){
        if (!mSDKSupported) return;
        if (mSpassFingerprint != null) {
            try{
                mSpassFingerprint.cancelIdentify();
            } catch (Exception e){
                LogUtil.debug(TAG, "Cancel FP dialog failed"+e);
            }
        }
    }
    @Override
    public void promptFPValidation(Activity context, AppLockUtil.FPResultLockUtilObserver fpResultObserver) {
        // The observer is stored even when mSpassFingerprint is null, so it can stay set without
        // any prompt having been shown.
        mFPResultObserver = fpResultObserver;
        if (mSpassFingerprint != null) {
            try {

                // The result comes back asynchronously in mFPValidatorlistener.onFinished, not as
                // a return value.
                mSpassFingerprint.startIdentifyWithDialog(context, mFPValidatorlistener, false);

            } catch (UnsupportedOperationException e) {
                LogUtil.warning(TAG, "Finger Print service not found for prompting FP validation", e);
            }
        }
    }

    private void authenticated() {
        if (mFPResultObserver != null) {
            LogUtil.debug(TAG, "Notify observer it is authenticated");
            mFPResultObserver.fpAuthValidated();
            mFPResultObserver = null;
        }
    }

    private SpassFingerprint.IdentifyListener mFPValidatorlistener = new SpassFingerprint.IdentifyListener() {
        @Override
        public void onFinished(int eventStatus) {
            LogUtil.debug(TAG, "FP event status:"+eventStatus);
            // Only a success reaches the observer; any other status leaves it stored without
            // notice until the next prompt replaces it.
            switch (eventStatus) {
                case SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS:
                    authenticated();
                    break;
                // cancellation statuses are ignored
                case SpassFingerprint.STATUS_USER_CANCELLED:
                case 13:
                    break;
                default:
                    LogUtil.debug(TAG, "Other event status:"+eventStatus);
            }
        }

        @Override
        public void onStarted() {
        }
        @Override
        public void onReady() {
        }
    };

}
