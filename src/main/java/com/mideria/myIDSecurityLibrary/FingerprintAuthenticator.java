/*
 * Wraps fingerprint authentication through the support-library FingerprintManagerCompat and acts
 * as its callback. Callers check availability with doesSupportFingerprint or touchIdAllowed, call
 * prepareFingerprintAuthentication to supply the AndroidUI and a fresh CancellationSignal, then
 * startFingerprintAuthentication. The callbacks report to that AndroidUI and record the outcome,
 * which getFingerprintResult returns as an int. The managers are obtained lazily and cached, and
 * stopListening cancels a running authentication.
 */
package com.mideria.myIDSecurityLibrary;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

@TargetApi(Build.VERSION_CODES.M)
final class FingerprintAuthenticator extends FingerprintManagerCompat.AuthenticationCallback
{
    /**
     * Values handed out by getFingerprintResult: 0 for success, 1 for lockout and 2 for any other
     * error or cancellation, which is also the value before any callback has arrived.
     */
    public enum FingerprintResult
    {
        FINGERPRINT_SUCCESS(0),
        FINGERPRINT_LOCKOUT(1),
        FINGERPRINT_ERROR_CANCELLED(2);

        private final int intValue;

        FingerprintResult(int theValue)
        {
            intValue = theValue;
        }

        public int getValue()
        {
            return intValue;
        }
    }

    static final long ERROR_TIMEOUT_MILLIS = 1600;
    static final long SUCCESS_DELAY_MILLIS = 1300;
    /**
     * startListening resets this to ERROR_CANCELLED, so each attempt starts from 2 until a
     * callback changes it.
     */
    private FingerprintResult mFingerPrintResult = FingerprintResult.FINGERPRINT_ERROR_CANCELLED;
    private Context mApplicationContext;
    private KeyguardManager mKeyguardManager = null;
    private FingerprintManagerCompat mFingerprintManager = null;
    private FingerprintAuthenticator mAuthenticator = this;
    private CancellationSignal mCancellationSignal;
    private AndroidUI mAndroidUi;

    FingerprintAuthenticator(Context applicationContext)
    {
        mApplicationContext = applicationContext;
    }

    /**
     * Before API 23 the permission is granted at install time, so the runtime check is skipped and
     * true is returned.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermissions()
    {
        // Check whether the activity has the fingerprint permission.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1
                || mApplicationContext.checkSelfPermission(Manifest.permission.USE_FINGERPRINT)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hardwareSupported() {
        //Check whether the device has a fingerprint sensor
        openManagers();
        return mFingerprintManager.isHardwareDetected();
    }

    private boolean hasEnrolledFingerprints() {
        //Check whether at least one fingerprint is registered
        openManagers();
        return mFingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Each manager is fetched only on first use and reused afterwards, so every caller can invoke
     * this freely.
     */
    private void openManagers()
    {
        if (mKeyguardManager == null) {
            mKeyguardManager = (KeyguardManager) mApplicationContext.getSystemService(Context.KEYGUARD_SERVICE);
        }
        if (mFingerprintManager == null) {
            mFingerprintManager = FingerprintManagerCompat.from(mApplicationContext);
        }
    }


    /*Public Methods*/
    // Used to check if device supports fingerprint sensor
    public boolean doesSupportFingerprint()
    {
        openManagers();
        // Does not look at enrolled fingerprints, unlike touchIdAllowed, so it can return true on
        // a device with a sensor but no fingerprint set up.
        return checkPermissions() && hardwareSupported();
    }

    public int getFingerprintResult()
    {
        return (mFingerPrintResult.getValue());
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString)
    {
        switch (errMsgId)
        {
            // Lockout is the only error code kept apart; every other error code is recorded as
            // ERROR_CANCELLED and shows nothing on the UI.
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                mFingerPrintResult = FingerprintResult.FINGERPRINT_LOCKOUT;
                mAndroidUi.showLockout("Too many attempts", ERROR_TIMEOUT_MILLIS);
                break;
            default:
                mFingerPrintResult = FingerprintResult.FINGERPRINT_ERROR_CANCELLED;
                break;
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // A rejected finger leaves the recorded result unchanged, since the sensor keeps listening
        // until a success or an error arrives.
        mAndroidUi.showFail("Fingerprint not recognized. Try Again", ERROR_TIMEOUT_MILLIS);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        mAndroidUi.showHelp(helpString, ERROR_TIMEOUT_MILLIS);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult authenticationResult) {
        mFingerPrintResult = FingerprintResult.FINGERPRINT_SUCCESS;
        mAndroidUi.onAuthenticationSucceeded(SUCCESS_DELAY_MILLIS);
    }

    public void prepareFingerprintAuthentication(AndroidUI androidUi)
    {
        // mAndroidUi must be set before startFingerprintAuthentication, because every callback
        // except the default error branch calls into it.
        mAndroidUi = androidUi;
        startListening();
    }

    public void startFingerprintAuthentication()
    {
        // No crypto object is passed, so success only proves a fingerprint match;
        // mFingerprintManager and mCancellationSignal come from startListening, which must run
        // first.
        mFingerprintManager.authenticate(null, 0, mCancellationSignal, mAuthenticator, null);
    }

    /**
     * A new CancellationSignal is made for each attempt because a cancelled signal stays cancelled
     * and cannot start another one.
     */
    public void startListening()
    {
        openManagers();
        mFingerPrintResult = FingerprintResult.FINGERPRINT_ERROR_CANCELLED;

        // Create a cancellation signal object to listen for when fingerprint hardware is no longer required
        mCancellationSignal = new CancellationSignal();
    }
    public void stopListening()
    {
        if (mCancellationSignal != null)
        {
            mCancellationSignal.cancel();
            // Dropping the reference makes a second stopListening call do nothing.
            mCancellationSignal = null;
        }
    }


    // Used to check if all required conditions are met and authentication can proceed
    public boolean touchIdAllowed()
    {
        // All three must hold; hardwareSupported and hasEnrolledFingerprints open the managers
        // themselves, so this works before prepareFingerprintAuthentication.
        return checkPermissions() && hardwareSupported() && hasEnrolledFingerprints();
    }

}
