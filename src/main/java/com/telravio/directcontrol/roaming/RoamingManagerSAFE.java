/*
 * Forwards each roaming query and change to the Samsung agent's remote service and turns every
 * failure into a false result. One instance is created on first request and reused. Its
 * constructor reads the agent manager singleton once, but each method fetches the service stub on
 * every call instead of keeping it. Every method returns false when the stub is absent or the
 * remote call throws RemoteException, so callers cannot tell a refused change from an unreachable
 * service.
 */
package com.telravio.directcontrol.roaming;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;

import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.SamsungAgentManager;

public final class RoamingManagerSAFE implements RoamingManager {
    private static final String TAG = "PasscodeManagerSAFE";

    private static RoamingManagerSAFE mInstance = null;
    private ComponentName mDeviceAdmin = null;
    private static final long ONE_DAY_IN_MILLISECOND = 1000 * 60 * 60 * 24;
    private static final long ONE_SECOND_IN_MILLISECOND = 1000;
    private DevicePolicyManager mDPM = null;
    private SamsungAgentManager mAgentManager = null;

    private RoamingManagerSAFE() {
        LogUtil.debug(TAG, "PasscodeManagerSAFE-Begin");

        mDPM = (DevicePolicyManager) TelravioApplication.getAppInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdmin = new ComponentName(TelravioApplication.getAppInstance(), DAReceiver.class);
        // Kept for the life of the instance; every method below gets its service stub through it.
        mAgentManager = SamsungAgentManager.getInstance();
        LogUtil.debug(TAG, "PasscodeManagerSAFE-end");
    }

    /**
     * Creates the instance on the first call only; later calls return that same object, so the
     * fields are set up once.
     */
    public static RoamingManagerSAFE getInstance() {
        if(mInstance == null) {
            mInstance = new RoamingManagerSAFE();
        }

        return mInstance;
    }

    @Override
    public boolean isRoamingDataEnabled() {
        LogUtil.debug(TAG, "isRoamingDataEnabled-begin");
        boolean result = false;

        ISAFEAgentService stub = mAgentManager.getAgentService();
        // With no agent service bound, this returns false at once and skips the end log line.
        if (stub == null) {
            return result;
        }

        try {
            result = stub.isRoamingDataEnabled();
        } catch (RemoteException e) {
            LogUtil.error(TAG, e.getMessage());
        }
        LogUtil.debug(TAG, "isRoamingDataEnabled-end result: " + result);

        return result;
    }

    @Override
    public boolean isRoamingPushEnabled() {
        LogUtil.debug(TAG, "isRoamingPushEnabled-begin");
        boolean result = false;

        ISAFEAgentService stub = mAgentManager.getAgentService();
        if (stub == null)  {
            return result;
        }

        try {
            result = stub.isRoamingPushEnabled();
        } catch (RemoteException e) {
            LogUtil.error(TAG, e.getMessage());
        }
        LogUtil.debug(TAG, "isRoamingPushEnabled-end result: " + result);

        return result;
    }

    @Override
    public boolean isRoamingSyncEnabled() {
        LogUtil.debug(TAG, "isRoamingSyncEnabled-begin");
        boolean result = false;

        ISAFEAgentService stub = mAgentManager.getAgentService();
        if (stub == null)  {
            return result;
        }
        try {
            result = stub.isRoamingSyncEnabled();
        } catch (RemoteException e) {
            LogUtil.error(TAG, e.getMessage());
        }
        LogUtil.debug(TAG, "isRoamingSyncEnabled-end result: " + result);

        return result;
    }

    @Override
    public boolean isRoamingVoiceCallsEnabled() {
        LogUtil.debug(TAG, "isRoamingVoiceCallsEnabled-begin");
        boolean result = false;
        
        ISAFEAgentService stub = mAgentManager.getAgentService();
        if (stub == null)  {
            return result;
        }
        try {
            result = stub.isRoamingVoiceCallsEnabled();
        } catch (RemoteException e) {
            LogUtil.error(TAG, e.getMessage());
        }
        LogUtil.debug(TAG, "isRoamingVoiceCallsEnabled-end result: " + result);

        return result;
    }

    @Override
    public boolean setRoamingData(boolean enable) {
        LogUtil.debug(TAG, "setRoamingData-begin enable: " + enable);
        boolean result = false;

        ISAFEAgentService stub = mAgentManager.getAgentService();
        if (stub == null)  {
            return result;
        }
        try {
            // If the call throws, result keeps its initial false, so the change is reported as not
            // applied.
            result = stub.setRoamingData(enable);
        } catch (RemoteException e) {
            LogUtil.error(TAG, e.getMessage());
        }
        LogUtil.debug(TAG, "setRoamingData-end result: " + result);

        return result;
    }

    @Override
    public boolean setRoamingPush(boolean enable) {
        LogUtil.debug(TAG, "setRoamingPush-begin enable: " + enable);
        boolean result = false;

        ISAFEAgentService stub = mAgentManager.getAgentService();
        if (stub == null)  {
            return result;
        }
        try {
            result = stub.setRoamingPush(enable);
        } catch (RemoteException e) {
            LogUtil.error(TAG, e.getMessage());
        }
        LogUtil.debug(TAG, "setRoamingPush-end result: " + result);

        return result;
    }

    @Override
    public boolean setRoamingSync(boolean enable) {
        LogUtil.debug(TAG, "setRoamingSync-begin enable: " + enable);
        boolean result = false;

        ISAFEAgentService stub = mAgentManager.getAgentService();
        if (stub == null)  {
            return result;
        }
        try {
            result = stub.setRoamingSync(enable);
        } catch (RemoteException e) {
            LogUtil.error(TAG, e.getMessage());
        }
        LogUtil.debug(TAG, "setRoamingSync-end result: " + result);

        return result;
    }

    @Override
    public boolean setRoamingVoiceCalls(boolean enable) {
        LogUtil.debug(TAG, "setRoamingVoiceCalls-begin enable: " + enable);
        boolean result = false;

        ISAFEAgentService stub = mAgentManager.getAgentService();
        if (stub == null)  {
            return result;
        }
        try {
            result = stub.setRoamingVoiceCalls(enable);
        } catch (RemoteException e) {
            LogUtil.error(TAG, e.getMessage());
        }
        LogUtil.debug(TAG, "setRoamingVoiceCalls-end result: " + result);

        return result;
    }
}
