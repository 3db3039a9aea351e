package com.telravio.directcontrol.fingerprint;

import android.os.Build;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;

/**
 * Create instance of FingerPrintManager according to vendor
 */
public final class FingerPrintManagerFactory {
    private static final String TAG = "FingerPrintManagerFactory";
    private static TelravioFingerPrintManager mTelravioFingerPrintManager;
    private FingerPrintManagerFactory(){

    }
    /**
     * The first manager built is cached for the rest of the process. A later change in support or
     * enrollment never switches the implementation.
     */
    public static TelravioFingerPrintManager getFingerPrintManager() {
        if (mTelravioFingerPrintManager != null)
            return mTelravioFingerPrintManager;

        mTelravioFingerPrintManager = new FingerPrintManagerNative();
        if (isSupportedCheck(mTelravioFingerPrintManager)) {
            FingerPrintManagerSamsung fpSamsung = new FingerPrintManagerSamsung();
            // The Samsung manager replaces the native one only if it reports both a supported
            // device and a registered finger. Otherwise the native manager stays in use.
            if (fpSamsung.isFingerPrintSupportedDevice() && fpSamsung.hasFingerPrintRegistered()) {
                LogUtil.info(TAG, "FingerPrintManagerSamsung instantiated");
                mTelravioFingerPrintManager = fpSamsung;
            }
        }
        return mTelravioFingerPrintManager;
    }

    /**
     * Decides whether the Samsung finger print manager should be tried: either the device runs
     * Android O or later with Knox Safe (or higher), or the native finger print is not supported.
     */
    private static boolean isSupportedCheck(TelravioFingerPrintManager manager){
        return  ((Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) && KnoxVersionUtil.isSafeOrPlus())
                || (!manager.isFingerPrintSupportedDevice());
    }
}
