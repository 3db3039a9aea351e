/*
 * Runs native fingerprint authentication through the support library's FingerprintManagerCompat
 * and shows its own bottom-anchored dialog, whose icon and status text are updated by the
 * authentication callback. Every public method except launchFPRegistration first checks that the
 * compat manager exists, the fingerprint permission is granted and the NotYetFeatures flag allows
 * native fingerprint. promptFPValidation stores the observer, creates a new CancellationSignal,
 * builds the dialog and starts authentication. On success the dialog is dismissed and the observer
 * is told once. cancelFPValidation, reached from the Back key or the close icon, cancels the
 * signal and dismisses the dialog.
 */
package com.telravio.directcontrol.fingerprint;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.agent.samsung.utils.NotYetFeatures;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.utilities.AppLockUtil;

import java.lang.ref.WeakReference;

/**
 * The class to support native finger print authentication
 */
public class FingerPrintManagerNative implements TelravioFingerPrintManager {
    private static final String TAG = "FingerPrintManagerNative";
    private CancellationSignal mCancellationSignal;
    /**
     * True only while a cancel we asked for is in progress, so onAuthenticationError can tell our
     * own cancel from a real error; each new prompt resets it to false.
     */
    private boolean mSelfCancelled;
    private final FingerprintManagerCompat mFingerPrintManager;
    private AppLockUtil.FPResultLockUtilObserver mFPResultObserver;
    private Context mAppContext;
    private Dialog mDialog;
    private ImageView mTouchSensorImage;
    private ImageView mCloseIcon;
    private TextView mFpStatusText;
    /**
     * Help and failed events keep the prompt open with new text, so the user can try again;
     * success closes the prompt and notifies the observer.
     */
    private FingerprintManagerCompat.AuthenticationCallback mAuthCallBack = new FingerprintManagerCompat.AuthenticationCallback() {
        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            LogUtil.debug(TAG, "Authentication succeeded called!!!");
            updateFPDialog(R.drawable.fingerprint_auth_success, mAppContext.getString(R.string.fp_auth_succeeded));
            authenticated();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            LogUtil.debug(TAG, "Authentication Help called:"+helpString);
            // The framework's help text replaces the status line as it is, with the neutral sensor
            // icon rather than an error icon.
            updateFPDialog(R.drawable.touch_sensor, helpString.toString());
        }

        @Override
        public void onAuthenticationFailed() {
            LogUtil.debug(TAG, "Authentication failed called!!!");
            updateFPDialog(R.drawable.fingerprint_auth_error, mAppContext.getString(R.string.fp_auth_failed));
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            LogUtil.debug(TAG, "Authentication error called:"+errString);
            // Cancelling the signal in cancelFPValidation makes the framework report an error;
            // this flag keeps that expected error from showing the error icon and text.
            if (!mSelfCancelled)
                updateFPDialog(R.drawable.fingerprint_auth_error, mAppContext.getString(R.string.fp_auth_error));
        }
    };

    FingerPrintManagerNative(){
        mAppContext = TelravioApplication.getAppInstance().getApplicationContext();
        mFingerPrintManager = FingerprintManagerCompat.from(mAppContext);
    }

    private void initFPDialog(Activity activity){
        final WeakReference<Activity> weakActivityContext = new WeakReference<Activity>(activity);
        // A new dialog is built on every prompt, so the view fields always refer to the latest
        // dialog's views.
        mDialog = new Dialog(weakActivityContext.get(), R.style.FPDialogSlideAnim);
        mDialog.setContentView(R.layout.fingerprint_auth_dialog);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
        mTouchSensorImage = (ImageView)mDialog.findViewById(R.id.fingerprint_icon);
        mCloseIcon = (ImageView)mDialog.findViewById(R.id.fingerprint_close_icon);
        mFpStatusText = (TextView)mDialog.findViewById(R.id.fingerprint_status);
        // Returning true consumes every key event, so keys other than Back do nothing while the
        // dialog is shown.
        mDialog.setOnKeyListener((dialog,keyCode,event) ->{
                    if(keyCode == KeyEvent.KEYCODE_BACK){
                        cancelFPValidation();
                    }
                    return true;
                }
        );
        if (mCloseIcon != null){
            mCloseIcon.setOnClickListener(view-> cancelFPValidation());
        }
        // With outside touches and normal cancel turned off, the dialog closes only through Back,
        // the close icon or a successful match.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * The null checks let a callback arrive safely before any dialog has been built, or when the
     * layout lacks one of the views.
     */
    private void updateFPDialog(int imageRes, String statTextContent){
        if (mTouchSensorImage != null){
            mTouchSensorImage.setImageResource(imageRes);
        }
        if (mFpStatusText != null){
            mFpStatusText.setText(statTextContent);
        }
    }

    @Override
    public boolean isFingerPrintSupportedDevice() {
        // A device counts as supported only if it passes the permission and feature gate and also
        // reports fingerprint hardware.
        if (!ifNativeFPSupportedAndPermissionGranted())
            return false;
        return isHardwareDetected();
    }

    @Override
    public boolean hasFingerPrintRegistered() {
        if (!ifNativeFPSupportedAndPermissionGranted())
            return false;
        return mFingerPrintManager.hasEnrolledFingerprints();
    }

    @Override
    public void launchFPRegistration(Activity context) {
        if (context!=null){
            LogUtil.debug(TAG, "launchFPRegistration: display system security settings");
            // Opens the general security settings screen, where the user must find fingerprint
            // enrollment on their own.
            context.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        }
    }

    @Override
    public void cancelFPValidation() {
        if (!ifNativeFPSupportedAndPermissionGranted())
            return;
        // Only a live signal is cancelled, and it is then set to null, so a second call skips this
        // step and only dismisses the dialog.
        if (mCancellationSignal != null && !mCancellationSignal.isCanceled()){
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
        if (mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
        }
    }

    @Override
    public void promptFPValidation(Activity context, AppLockUtil.FPResultLockUtilObserver fpResultObserver) {
        if (!ifNativeFPSupportedAndPermissionGranted())
            return;
        mFPResultObserver = fpResultObserver;
        // A fresh signal is made for each prompt, because a CancellationSignal stays cancelled
        // once cancel has been called.
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        initFPDialog(context);
        // No crypto object is passed, so a success only shows that an enrolled finger matched; it
        // unlocks no key.
        mFingerPrintManager.authenticate(null, 0, mCancellationSignal, mAuthCallBack, null);
        if (!mDialog.isShowing()){
            // The dialog was just created, so it is normally not showing; the touch hint is set
            // before it appears.
            updateFPDialog(R.drawable.touch_sensor, mAppContext.getString(R.string.fp_touch_sensor_hint));
            mDialog.show();
        }
    }

    private void authenticated() {
        if (mFPResultObserver != null) {
            LogUtil.debug(TAG, "Notify observer it is authenticated");
            // Dismissed here because success ends authentication without going through
            // cancelFPValidation.
            if (mDialog.isShowing()){
                mDialog.dismiss();
            }
            mFPResultObserver.fpAuthValidated();
            // The observer is cleared after it is notified, so a later success callback cannot
            // notify it twice.
            mFPResultObserver = null;
        }
    }

    private boolean ifNativeFPSupportedAndPermissionGranted(){
        boolean isFPSupported = mFingerPrintManager != null
                && ifFpPermissionGranted() && NotYetFeatures.isNativeFPSupported();
        LogUtil.info(TAG, "Is NativeFPSupported And PermissionGranted:"+isFPSupported);
        return isFPSupported;
    }

    private boolean ifFpPermissionGranted(){
        int result = TelravioApplication.getAppInstance().checkCallingOrSelfPermission(Manifest.permission.USE_FINGERPRINT);
        LogUtil.debug(TAG, "FP permission result:"+result);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    private boolean isHardwareDetected(){
        // The framework FingerprintManager class exists only from Android M, so older releases
        // report no hardware without calling it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        FingerprintManager fingerprintManager = mAppContext.getSystemService(FingerprintManager.class);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }
}
