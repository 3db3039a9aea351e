package com.telravio.directcontrol.fingerprint;

import android.app.Activity;

import com.telravio.directcontrol.utilities.AppLockUtil;

/**
 * Interface used for support finger print feature
 */
public interface TelravioFingerPrintManager {
    /**
     * check if finger print is supported
     */
    boolean isFingerPrintSupportedDevice();
    /**
     * check if finger print is registered
     */
    boolean hasFingerPrintRegistered();

    /**
     * launch finger print settings page
     */
    void launchFPRegistration(Activity context);

    /**
     * cancel finger print dialog
     */
    void cancelFPValidation();

    /**
     * prompt finger print dialog
     * @param context which will be used to load resource of dialog
     */
    void promptFPValidation(Activity context, AppLockUtil.FPResultLockUtilObserver fpResultObserver);
}
