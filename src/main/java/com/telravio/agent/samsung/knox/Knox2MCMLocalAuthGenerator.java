/*
 * Copies session data from the MCM auth service into the Knox SSO policy under the name
 * "telravio". pushMCMData binds the service and blocks the calling thread on mWaitingObject until
 * onServiceConnected stores the binder in mService and calls notify, or until TIMEOUT passes. It
 * then puts the domain URL and trust flag in an outer Bundle, and the session ID, user name,
 * Base64 user certificate and device ID in a nested Bundle under MCM_BUNDLE_KEY. The push happens
 * only when Knox2SSOUtils.prepareSSOService reports the SSO service ready, and after a successful
 * bind the finally block unbinds the service. One shared instance holds the connection, mService
 * and mStop across calls.
 */
package com.telravio.agent.samsung.knox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.telravio.agent.samsung.knox.agent.Knox2Manager;
import com.telravio.agent.samsung.knox.agent.KnoxManagerFactory;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.mcm.aidl.IMCMAuthService;
import com.sec.enterprise.knox.container.KnoxContainerManager;

/**
 * Binds the MCM auth service, reads the user's session data from it and pushes that data to the
 * Knox SSO policy under the "telravio" name.
 */
public final class Knox2MCMLocalAuthGenerator {
    private static final String TAG = "Knox2MCMLocalAuthGenerator";

    //Intent action & class name for MCM Auth service
    private static final String ACTION_MCM_SERVICE = "com.telravio.directcontrol.knox.mcmservice";
    /**
     * This is passed to setClassName together with the calling context's package, so it names a
     * service class, not a package.
     */
    private static final String MCM_SERVICE_PKG = "com.telravio.directcontrol.knox.mcm.MCMAuthService";

    //The timeout used to obtain MCM data in millisecond
    private static final long TIMEOUT = 3000;
    /**
     * Key under which the nested per-user Bundle sits inside the outer data Bundle.
     */
    private static final String MCM_BUNDLE_KEY = "_mcm_";

    /**
     * Top-level keys of the Bundle pushed to SSO, beside the nested MCM bundle.
     */
    private static final String TAG_URL = "url";
    private static final String TAG_TRUST_CERTS = "trustCerts";
    // keys in mcm bundle data
    private static final String TAG_SESSION_ID = "sessionId";
    private static final String TAG_USER_NAME = "userName";
    private static final String TAG_USER_CERT = "userCert";
    private static final String TAG_DEVICE_ID = "deviceId";

    private static Knox2MCMLocalAuthGenerator sInstance;

    private ServiceConnection mServiceConnection;
    /**
     * Monitor shared by the binder callback and pushMCMData, guarding the hand-off of mStop.
     */
    private Object mWaitingObject = new Object();
    /**
     * True while pushMCMData is waiting for a connection; it is cleared by onServiceConnected or
     * after the first wait returns.
     */
    private boolean mStop;
    /**
     * Binder proxy that is set on connect and cleared on disconnect, and read by pushMCMData after
     * the wait.
     */
    private IMCMAuthService mService;

    private Knox2MCMLocalAuthGenerator() {
        mStop = true;
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogUtil.debug(TAG, "MCM Service connected, start to write data");
                mService = IMCMAuthService.Stub.asInterface(service);
                //notify the waiting thread
                synchronized (mWaitingObject) {
                    // Clearing mStop inside the lock lets the waiting loop exit; if the connection
                    // arrives before the wait starts, the loop sees false and never waits.
                    mStop = false;
                    mWaitingObject.notify();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                LogUtil.debug(TAG, "MCM Service disconnected");
            }
        };
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static Knox2MCMLocalAuthGenerator getInstance() {
        if (sInstance == null) {
            sInstance = new Knox2MCMLocalAuthGenerator();
        }
        return sInstance;
    }

    /**
     * Query the MCM data and push them into SSO Service.
     *
     * @param context The application context
     */
    public void pushMCMData(Context context) {
        Intent serviceIntent = new Intent(ACTION_MCM_SERVICE);
        serviceIntent.setClassName(context, MCM_SERVICE_PKG);
        // Reset before binding so a flag left false by an earlier call does not skip the wait.
        mStop = true;
        boolean ret = context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        LogUtil.debug(TAG, "Bind mcm auth service: " + ret);
        if (ret) {
            //wait for the mService
            synchronized (mWaitingObject) {
                // The loop body clears mStop after one wait, so it runs once whether notify
                // arrived or the 3000 ms passed; an interrupt skips the clear and waits again.
                while (mStop) {
                    try {
                        mWaitingObject.wait(TIMEOUT);
                        mStop = false;
                    } catch (InterruptedException e) {
                        LogUtil.warning(TAG, e);
                    }
                }
            }
            try {
                // A failed cast, or any error from the remote calls below, lands in the catch
                // block.
                final Knox2Manager knoxManager = (Knox2Manager)KnoxManagerFactory.getKnoxInstance();
                final KnoxContainerManager kcm = knoxManager.getOldKnoxContainerManager();
                final Bundle dataBundle = new Bundle();
                dataBundle.putString(TAG_URL, mService.getDomainUrl());
                dataBundle.putBoolean(TAG_TRUST_CERTS, mService.isTrustAllCerts());
                final Bundle mcmBundle = new Bundle();
                mcmBundle.putLong(TAG_SESSION_ID, mService.getSessionId());
                mcmBundle.putString(TAG_USER_NAME, mService.getUserName());
                // The certificate bytes are Base64-encoded with DEFAULT flags, which insert line
                // breaks, so the Bundle carries the certificate as a string.
                mcmBundle.putString(TAG_USER_CERT, Base64.encodeToString(mService.getUserCert(), Base64.DEFAULT));
                mcmBundle.putString(TAG_DEVICE_ID, mService.getDeviceId());
                dataBundle.putBundle(MCM_BUNDLE_KEY, mcmBundle);
                // Stays -1 in the log when SSO was not ready and nothing was pushed.
                int result = -1;
                boolean ssoServiceReady = Knox2SSOUtils.prepareSSOService();
                if (ssoServiceReady) {
                    result = kcm.getEnterpriseSSOPolicy()
                                    .pushSSOData("telravio", dataBundle);
                }
                LogUtil.info(TAG, "Push data to SSO Service, result=" + result);
            } catch (Exception e) {
                LogUtil.warning(TAG, "Failed to write MCM authentication file to SSO Service.");
                LogUtil.warning(TAG, e);
                e.printStackTrace();
            } finally {
                // Unbinds only while the connection is still held.
                if (mServiceConnection != null) {
                    context.unbindService(mServiceConnection);
                }
            }
        }
    }
}
