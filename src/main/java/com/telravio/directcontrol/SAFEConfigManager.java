package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.security.KeyChain;

import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.profile.ProfileManager;

/**
 * Tracks the state of the SAFE device's credential storage, which EAP-TLS Wi-Fi and certificate
 * VPN profiles need unlocked. While storage is not ready those profiles wait; once it turns ready
 * they are applied again.
 */
public final class SAFEConfigManager {

    private static final String TAG = "SAFEConfigManager";

    /**
     * Credential storage status as the agent reports it: unlocked and usable.
     */
    private static final int CREDENTIAL_STORAGE_NO_ERROR = 1;

    /**
     * The status the agent reports when it cannot query the storage.
     */
    private static final int CREDENTIAL_STORAGE_UNINITIALIZED = 3;

    private static final String ACTION_UNLOCK_CREDENTIAL_STORAGE = "com.android.credentials.UNLOCK";

    private static SAFEConfigManager sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver mStorageReceiver;

    public interface Callback {
        void callback();
    }

    private SAFEConfigManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized SAFEConfigManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SAFEConfigManager(context);
        }
        return sInstance;
    }

    /**
     * Asks the agent for the credential storage status. Binds the agent service, so it must not be
     * called on the UI thread.
     */
    public int getCredentialStorageStatus() {
        int status = CREDENTIAL_STORAGE_UNINITIALIZED;
        ISAFEAgentService agentService = SamsungAgentManager.getInstance().getAgentService();
        if (agentService != null) {
            try {
                status = agentService.getCredentialStorageStatus();
            } catch (RemoteException e) {
                LogUtil.warning(TAG, "getCredentialStorageStatus failed", e);
            }
        }
        return status;
    }

    public boolean isCredentialStroageStatusReady() {
        return CREDENTIAL_STORAGE_NO_ERROR == getCredentialStorageStatus();
    }

    /**
     * Checks the credential storage in the background. When it is not ready the system screen to
     * unlock it is opened. The callback then runs on the main thread in either case.
     */
    public void checkCredentialStorageStatus(final Callback callback) {
        ThreadModule.getInstance().enqueueTask(new Runnable() {
            @Override
            @RunOnBackgroundThread
            public void run() {
                final boolean ready = isCredentialStroageStatusReady();
                LogUtil.debug(TAG, "credential storage ready: " + ready);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!ready) {
                            Intent intent = new Intent(ACTION_UNLOCK_CREDENTIAL_STORAGE);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                mContext.startActivity(intent);
                            } catch (android.content.ActivityNotFoundException e) {
                                LogUtil.warning(TAG, "no screen to unlock credential storage", e);
                            }
                        }
                        if (callback != null) {
                            callback.callback();
                        }
                    }
                });
            }
        });
    }

    /**
     * On a SAFE device, watches the credential storage; each time it changes and is ready, the
     * SAFE Wi-Fi and VPN profiles waiting for it are applied again. Calling it again does nothing.
     */
    public synchronized void startCheckingSAFEConfiguration() {
        if (mStorageReceiver != null || !SamsungAgentManager.getInstance().isSAFEDevice()) {
            return;
        }
        mStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.debug(TAG, "credential storage changed: " + intent.getAction());
                ThreadModule.getInstance().enqueueTask(new Runnable() {
                    @Override
                    @RunOnBackgroundThread
                    public void run() {
                        if (isCredentialStroageStatusReady()) {
                            ProfileManager.getProfileController().loadPolicy("com.telravio.mobile.wifi.safe",
                                    "com.telravio.profile.vpn.");
                        }
                    }
                });
            }
        };
        IntentFilter filter = new IntentFilter(KeyChain.ACTION_STORAGE_CHANGED);
        filter.addAction(KeyChain.ACTION_KEYCHAIN_CHANGED);
        mContext.registerReceiver(mStorageReceiver, filter);
        LogUtil.info(TAG, "started checking SAFE credential storage");
    }
}
