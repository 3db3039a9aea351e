package com.telravio.directcontrol.knox.vpn;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.utilities.GenericUtil;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.HashMap;

/**
 * Checks whether a VPN client package is present and recent enough, on the device and, for a KNOX
 * owned container, inside the container.
 */
public final class KnoxVpnClientReleaseManager {
    
    private static final String TAG = "VpnClientReleaseManager";
    private static KnoxVpnClientReleaseManager sInstance = null;
    /**
     * Minimum version code for the mocana client; lower version codes are reported as old.
     */
    private static final int KNOX2_MOCANA_CLIENT_MINIMUM_VERSION = 2030600;
    /**
     * Maps package name to minimum version code. Only packages listed here can ever be reported as
     * old.
     */
    private HashMap<String, Integer> mKnox2VersionMap = new HashMap<>();
    
    private KnoxVpnClientReleaseManager() {
        mKnox2VersionMap.put("com.mocana.vpn.android",
                KNOX2_MOCANA_CLIENT_MINIMUM_VERSION);
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static KnoxVpnClientReleaseManager getInstance() {
        if (sInstance == null) {
            sInstance = new KnoxVpnClientReleaseManager();
        }
        return sInstance;
    }

    /**
     * This function can be used to check if VPN client app exist or not.
     * 
     * The package must exist on the device. On KNOX 2.0 or later with a KNOX owned container,
     * it must also be listed by KnoxContainerManager.getApplicationPolicy().getInstalledApplicationsIDList().
     * 
     * @param client the package name of VPN client
     * @return true when VPN client exist, false otherwise
     */
    public boolean isVpnClientExist(String client) {
        // With a KNOX owned container the package must be both on the device and in the container;
        // once false, the &= below keeps it false.
        boolean bRet = GenericUtil.checkPackageExistence(client);
        if(KnoxVersionUtil.isKnox20OrPlus()) {
            if(TelravioPreferenceUtils.getBoolean("KnoxContainerOwned", false)) {
                // Check on KNOX owned
                bRet &= checkKnox2ContainerAppExist(client);
            }
        }
        LogUtil.debug(TAG, "isVpnClientExist, result = " + bRet);
        return bRet;
    }
    
    /**
     * Returns false when the manager is not an AbstractNewKnoxManager, the policy or list is null,
     * or a SecurityException is thrown.
     */
    private boolean checkKnox2ContainerAppExist(String client) {
        boolean bRet = false;
        try {
            AbstractKnoxManager knoxAgent = SamsungAgentManager.
                    getInstance().getKnoxManager();
            if(knoxAgent instanceof AbstractNewKnoxManager) {
                KnoxContainerManager kcm = ((AbstractNewKnoxManager) knoxAgent).
                        getKnoxContainerManager();
                ApplicationPolicy appPolicy = kcm.getApplicationPolicy();
                if (appPolicy == null) {
                    LogUtil.debug(TAG, "kcm.getApplicationPolicy() return null");
                    return bRet;
                }
                String[] pkgs = appPolicy.getInstalledApplicationsIDList();
                if (pkgs != null) {
                    for (String pkg : pkgs) {
                        if (pkg.equals(client)) {
                            bRet = true;
                            break;
                        }
                    }
                }
            } else {
                LogUtil.info(TAG, "checkKnox2ContainerAppExist " + knoxAgent);
                return bRet;
            }
        } catch (SecurityException e) {
            LogUtil.warning(TAG, "checkKnox2ContainerAppExist", e);
        }
        LogUtil.debug(TAG, "checkKnox2ContainerAppExist, result = " + bRet);
        return bRet;
    }
    
    /**
     * This function can be used to check the mocana client version is valid for current KNOX 2 release.
     * 
     * The version code from PackageManager.getPackageInfo(vpnClient) is compared with the minimum
     * version. On KNOX 2.0 or later with a KNOX owned container, the version code from
     * KnoxContainerManager.getApplicationPolicy().getApplicationVersionCode(vpnClient) is compared too.
     * 
     * @param client the package name of VPN client
     * @return true when mocana client is old.
     */
    public boolean isVpnClientOld(String client) {
        boolean bRet = false;
        // Checks for null before unboxing. Packages missing from the map, or with a minimum of
        // zero or less, are never old.
        if (mKnox2VersionMap.get(client) != null && mKnox2VersionMap.get(client) > 0) {
            // A package that is not installed reads as 0, so it counts as old.
            int appCodeOnDevice = getDeviceAppVersionCode(client);
            if (appCodeOnDevice < mKnox2VersionMap.get(client)) {
                bRet = true;
            }
            if (KnoxVersionUtil.isKnox20Plus()) {
                if (TelravioPreferenceUtils.getBoolean("KnoxContainerOwned", false)) {
                    // Check on KNOX container
                    int appCodeOnKnox2 = getKnox2ContainerAppVersionCode(client);
                    if (appCodeOnKnox2 < mKnox2VersionMap.get(client)) {
                        bRet = true;
                    }
                }
            }
        }
        LogUtil.debug(TAG, "isVpnClientOld, result = " + bRet);
        return bRet;
    }
    
    /**
     * Returns 0 when the package is not found.
     */
    private int getDeviceAppVersionCode(String client) {
        PackageInfo packageInfo = null;
        int bRet = 0;
        try {
            packageInfo = TelravioApplication.getAppInstance()
                .getPackageManager().getPackageInfo(client, 0);
            if (packageInfo != null) {
                bRet = packageInfo.versionCode;
            }
            
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.debug(TAG, e.getMessage());
        }
        LogUtil.debug(TAG, "getDeviceAppVersionCode, result = " + bRet);
        return bRet;
    }
    
    /**
     * Returns 0 when the manager is not an AbstractNewKnoxManager or a SecurityException is
     * thrown; 0 is below every positive minimum.
     */
    private int getKnox2ContainerAppVersionCode(String client) {
        int bRet = 0;
        try {
            AbstractKnoxManager knoxAgent = SamsungAgentManager.
                    getInstance().getKnoxManager();
            if(knoxAgent instanceof AbstractNewKnoxManager) {
                KnoxContainerManager kcm = ((AbstractNewKnoxManager) knoxAgent).
                        getKnoxContainerManager();
                ApplicationPolicy appPolicy = kcm.getApplicationPolicy();
                bRet = appPolicy.getApplicationVersionCode(client);
            } else {
                return 0;
            }
        } catch (SecurityException e) {
            LogUtil.warning(TAG, "getKnox2ContainerAppVersionCode", e);
        }
        LogUtil.debug(TAG, "getKnox2ContainerAppVersionCode, result = " + bRet);
        return bRet;
    }
    
}
