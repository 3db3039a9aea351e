/*
 * Remembers whether Wi-Fi was on when the administrator forbids system setting changes, and later
 * switches Wi-Fi back on if it had been on. saveWifiState writes or clears one boolean preference,
 * and enabledWifiIfNeeded reads it. saveWifiState(false) must therefore run first for Wi-Fi to be
 * turned back on. After saveWifiState(true) the key is gone, the read falls back to false, and
 * nothing is done.
 */
package com.telravio.directcontrol.wifi.samsung;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.support.annotation.WorkerThread;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.restriction.RestrictionSafePolicyController;

public class WifiBugHandler {
    private static final String TAG = WifiBugHandler.class.getSimpleName();
    private static final String PREVIOUS_WIFI_STATUS = "previous_wifi_status";
    /**
     * With allowSystemChanged false the current Wi-Fi state is stored; with true any stored state
     * is removed.
     */
    public static void saveWifiState(boolean allowSystemChanged){
        if(!allowSystemChanged) {
            boolean isWifiEnabled = WifiPolicyManagerUltility.isWifiEnabled();
            boolean ret = TelravioPreferenceUtils.putBoolean(PREVIOUS_WIFI_STATUS, isWifiEnabled);
            LogUtil.info(TAG,"admin not allow to change setting save wifi status, isWifiEnabled: " + isWifiEnabled + " ret: " + ret);
        }else{
            TelravioPreferenceUtils.remove(PREVIOUS_WIFI_STATUS);
        }
    }

    /**
     * Acts only when four things hold: the stored state was on, the restriction controller is a
     * RestrictionSafePolicyController, system changes are forbidden, and Wi-Fi use is permitted.
     * Any other combination only logs. A null controller also fails the instanceof check and takes
     * the not-supported branch.
     */
    @WorkerThread
    public static void enabledWifiIfNeeded(){
        boolean previousWifiStatus = TelravioPreferenceUtils.getBoolean(PREVIOUS_WIFI_STATUS,false);
        if(!previousWifiStatus){
            LogUtil.info(TAG,"Wifi previous status is disabled.");
            return;
        }
        AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.restrictions.safe");
        if(controller instanceof RestrictionSafePolicyController) {
            boolean permitSystemChanged = ((RestrictionSafePolicyController) controller).doesPermitSystemChanged();
            boolean permitWifi = ((RestrictionSafePolicyController) controller).doesPermitWifiUse();
            LogUtil.info(TAG,"permitSystemChanged: " + permitSystemChanged + " permitWifi: " + permitWifi);
            if(!permitSystemChanged && permitWifi){
                Context ctx = TelravioApplication.getAppInstance().getApplicationContext();
                WifiManager wifiManag = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                // setWifiEnabled is called only when Wi-Fi is off, so repeated calls never toggle
                // it.
                if (!wifiManag.isWifiEnabled()) {
                    boolean ret = wifiManag.setWifiEnabled(true);
                    LogUtil.info(TAG,"force to enable wifi: " + ret);
                }else{
                    LogUtil.info(TAG,"Wifi already enabled.");
                }
            }
        }else{
            LogUtil.info(TAG,"restriction policy not supported. Not a safe Device.");
        }
    }
}
