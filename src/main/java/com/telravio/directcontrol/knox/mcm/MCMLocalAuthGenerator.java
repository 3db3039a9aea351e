/*
 * Binds to MCMAuthService, blocks the calling thread until the connection callback or a timeout,
 * then reads values through the AIDL interface. It writes two JSON files into a package through
 * the Knox 1 container application policy: meta.json holds the URL, the trust flag and the debug
 * flag, and mcm.json holds the session ID, user name, Base64 certificate and device ID. The
 * connection callback and pushMCMData share mStop, mWaitingObject and mService. ServiceConnection
 * callbacks arrive on the main thread, so pushMCMData must run on another thread, or the wait will
 * always time out. On any device that is not Knox 1, writeData returns false and nothing is
 * written.
 */
package com.telravio.directcontrol.knox.mcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;

import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.mcm.aidl.IMCMAuthService;
import com.sec.enterprise.knox.ContainerApplicationPolicy;

import org.json.JSONObject;

public final class MCMLocalAuthGenerator {

    public static final String CONTAINER_SSO_SERVICE_PACKAGE = "sec_container_1.com.telravio.sso.samsung";
    public static final String SSO_SERVICE_PACKAGE = "com.telravio.sso.samsung";
    private static final String MCM_ENROLLMENT_FILE = "mcm.json";
    private static final String MCM_META_FILE = "meta.json";


    private static final String TAG = "MCMLocalAuthGenerator";
    private static final String ACTION_MCM_SERVICE = "sec_container_1.com.telravio.directcontrol.knox.mcmservice";
    /**
     * Caps each wait, in milliseconds.
     */
    private static final long TIMEOUT = 3000;

    private static final String TAG_SESSION_ID = "sessionId";
    private static final String TAG_USER_NAME = "userName";
    private static final String TAG_USER_CERT = "userCert";
    private static final String TAG_DEVICE_ID = "deviceId";
    private static final String TAG_DEBUG_MODE = "debugMode";

    private static final String TAG_TRUST_CERTS = "trustCerts";
    private static final String TAG_URL = "url";

    private static MCMLocalAuthGenerator sInstance;
    private Object mWaitingObject = new Object();
    /**
     * Set true before each bind so every push waits for onServiceConnected.
     */
    private boolean mStop = true;
    private IMCMAuthService mService;

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LogUtil.debug(TAG, "MCM Service connected, start to write data");
            // mService is set before the waiter is woken, so the reads below see the new
            // interface.
            mService = IMCMAuthService.Stub.asInterface(binder);
            synchronized (mWaitingObject) {
                mStop = false;
                mWaitingObject.notify();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            // Clearing the connection makes pushMCMData skip unbindService.
            mServiceConnection = null;
            LogUtil.debug(TAG, "MCM Service disconnected");
        }

    };

    private MCMLocalAuthGenerator() {

    }

    public static MCMLocalAuthGenerator getInstance() {
        if (sInstance == null) {
            sInstance = new MCMLocalAuthGenerator();
        }
        return sInstance;
    }

    public void pushMCMData(Context context) {
        Intent intent = new Intent(ACTION_MCM_SERVICE);
        intent.setClass(context, MCMAuthService.class);
        // Resetting the flag makes the loop below wait for this bind's callback; if the callback
        // has already run before the lock is taken, mStop is false and the loop is skipped.
        mStop = true;
        boolean ret = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LogUtil.debug(TAG, "Bind mcm auth service: " + ret);
        if (ret) {
            synchronized (mWaitingObject) {
                // The loop ends after the first wakeup or after 3000 ms, because mStop is cleared
                // either way; only an interrupt leaves it true and waits again. After a timeout,
                // the calls below use whatever mService holds.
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
                boolean debugMode = TelravioPreferenceUtils.getBoolean("ENABLE_LOGGING", false);
                JSONObject metaJson = new JSONObject();
                metaJson.put(TAG_URL, mService.getDomainUrl());;
                metaJson.put(TAG_TRUST_CERTS, mService.isTrustAllCerts());
                metaJson.put(TAG_DEBUG_MODE, debugMode);
                // meta.json is written before mcm.json, so it can be written even when a later
                // read fails.
                boolean result = writeData(SSO_SERVICE_PACKAGE, MCM_META_FILE, metaJson.toString().getBytes());
                LogUtil.info(TAG, "Write " + MCM_META_FILE + " to SSO Service, result=" + result);

                JSONObject mcmJson = new JSONObject();
                mcmJson.put(TAG_SESSION_ID, mService.getSessionId());
                mcmJson.put(TAG_USER_NAME, mService.getUserName());
                // Any exception from a remote call or from encoding lands in the catch below, and
                // mcm.json is then not written.
                mcmJson.put(TAG_USER_CERT, Base64.encodeToString(mService.getUserCert(), Base64.DEFAULT));
                mcmJson.put(TAG_DEVICE_ID, mService.getDeviceId());
                result = writeData(SSO_SERVICE_PACKAGE, MCM_ENROLLMENT_FILE, mcmJson.toString().getBytes());
                LogUtil.info(TAG, "Write " + MCM_ENROLLMENT_FILE + " to SSO Service, result=" + result);
            } catch(Exception e) {
                LogUtil.warning(TAG, "Failed to write MCM authentication file to SSO Service.");
                LogUtil.warning(TAG, e);
            }
            // Unbinds only if no disconnect has cleared the connection in the meantime.
            if (mServiceConnection != null) {
                context.unbindService(mServiceConnection);
            }
        }
    }
    
    private boolean writeData(String packageName, String fileName, byte[] data) {
        AbstractKnoxManager manager = SamsungAgentManager.getInstance().getKnoxManager();
        boolean writeData;
        // Only a Knox 1 manager exposes the container policy that can write into a package's
        // files.
        if (manager instanceof Knox1Manager) {
            ContainerApplicationPolicy policy = ((Knox1Manager) manager).getEnterpriseContainerManager().getContainerApplicationPolicy();
            LogUtil.info(TAG, "Knox 1 device.");
            writeData = policy.writeData(packageName, fileName, data);
        } else {
            LogUtil.warning(TAG, "write Data to a non knox 1 device. ");
            writeData = false;
        }
        return writeData;
    }

}
