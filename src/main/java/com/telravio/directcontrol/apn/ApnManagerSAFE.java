/*
 * Implements ApnManager by forwarding each call to the remote agent service's AIDL interface,
 * fetched from the agent manager on every call. Each method returns a fixed fallback instead of
 * throwing when the service is absent or the remote call fails: -1 for create, false for update,
 * delete and set-preferred, null for settings lookups and an empty list for the APN list. Callers
 * see failure only through these values.
 */
package com.telravio.directcontrol.apn;

import android.os.RemoteException;

import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.SamsungAgentManager;

import java.util.ArrayList;
import java.util.List;

public final class ApnManagerSAFE implements ApnManager {

    /**
     * Created lazily on first use; it holds no state of its own, because the service is looked up
     * on each call.
     */
    private static ApnManagerSAFE mInstance;
    private static final String TAG = "ApnManagerSAFE";

    private ApnManagerSAFE() {
    }

    public static ApnManagerSAFE getInstance() {
        if (mInstance == null) {
            mInstance = new ApnManagerSAFE();
        }

        return mInstance;
    }

    /**
     * Looked up on each call rather than cached. A null result is handled by every method below,
     * which logs it and returns that method's fallback value.
     */
    private ISAFEAgentService getAgentService() {
        ISAFEAgentService agentService = SamsungAgentManager.getInstance().getAgentService();
        return agentService;
    }

    @Override
    public long createApnSettings(String apn) {
        // -1 is the failure value in the ApnManager contract, and it is the value ApnController
        // tests for after creation.
        long id = -1;
        ISAFEAgentService agentService = getAgentService();

        if (agentService != null) {
            try {
                id = agentService.createApnSettings(apn);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "Exception: " + e);
            }
        } else {
            LogUtil.error(TAG, "mAgentService is null");
        }

        return id;
    }

    @Override
    public boolean deleteApn(long apnId) {
        boolean result = false;
        ISAFEAgentService agentService = getAgentService();

        if (agentService != null) {
            try {
                result = agentService.deleteApn(apnId);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "Exception: " + e);
            }
        } else {
            LogUtil.error(TAG, "mAgentService is null");
        }

        return result;
    }

    @Override
    public List<String> getApnList() {
        // Starts as an empty list, so a missing service or a remote failure returns an empty list
        // rather than null.
        List<String> list = new ArrayList<>();
        ISAFEAgentService agentService = getAgentService();

        if (agentService != null) {
            try {
                list = agentService.getApnList();
            } catch (RemoteException e) {
                LogUtil.error(TAG, "Exception: " + e);
            }
        } else {
            LogUtil.error(TAG, "mAgentService is null");
        }

        return list;
    }

    @Override
    public String getApnSettings(long apnId) {
        String list = null;
        ISAFEAgentService agentService = getAgentService();

        if (agentService != null) {
            try {
                list = agentService.getApnSettings(apnId);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "Exception: " + e);
            }
        } else {
            LogUtil.error(TAG, "mAgentService is null");
        }

        return list;
    }

    @Override
    public String getPreferredApnSettings() {
        // Returns null when no answer is available; isUserSetDefaultAPN in ApnController treats
        // null or empty as no preferred APN.
        String list = null;
        ISAFEAgentService agentService = getAgentService();

        if (agentService != null) {
            try {
                list = agentService.getPreferredApnSettings();
            } catch (RemoteException e) {
                LogUtil.error(TAG, "Exception: " + e);
            }
        } else {
            LogUtil.error(TAG, "mAgentService is null");
        }

        return list;
    }

    @Override
    public boolean setPreferredApn(long apnId) {
        // False on a missing service or a remote failure, which makes ApnController's default-APN
        // step record the entry as not applied.
        boolean result = false;
        ISAFEAgentService agentService = getAgentService();

        if (agentService != null) {
            try {
                result = agentService.setPreferredApn(apnId);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "Exception: " + e);
            }
        } else {
            LogUtil.error(TAG, "mAgentService is null");
        }

        return result;
    }

    @Override
    public boolean updateApnSettings(String json) {
        boolean result = false;
        ISAFEAgentService agentService = getAgentService();

        if (agentService != null) {
            try {
                result = agentService.updateApnSettings(json);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "Exception: " + e);
            }
        } else {
            LogUtil.error(TAG, "mAgentService is null");
        }

        return result;
    }
}
