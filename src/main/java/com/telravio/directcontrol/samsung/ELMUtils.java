package com.telravio.directcontrol.samsung;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.DAReceiver;
import com.samsung.android.knox.license.EnterpriseLicenseManager;

/**
 * Enterprise License Manager Utility to provide ELM actions.
 *
 */
public final class ELMUtils {

    private static final String TAG = "ELMUtils";
    /**
     * Held only in this static field and not persisted, so it is empty again after a process
     * restart until setELMKey is called.
     */
    private static String elmLicenseKey = "";
    public static final String LICENSE_STATUS_SUCCESS = "success";

    /**
     * utility class - suppress default constructor
     */
    private ELMUtils() {

    }

    /**
     * check whether ELM is supported on current device or not
     *
     * @return true - supported
     *         false - not supported
     */
    public static boolean isELMSupported(Context context) {
        // Supported only outside Android for Work mode and on Knox 1.0 or later.
        return  !AfwUtils.isInAfwMode(context) && (KnoxVersionUtil.isKnox10OrPlus());
    }

    /**
     * check whether ELM license is activated or not
     * @return true - activated
     *         false - not activated
     */
    public static boolean isELMLicenseActivated()  {
        // Only the exact, case-sensitive "success" counts. A missing value reads as "" and gives
        // false.
        String elmLicenseStatus = TelravioPreferenceUtils.getString("edm.intent.extra.license.status","");
        LogUtil.debug(TAG,"ELM license status stored in pref :" + elmLicenseStatus);
        if(elmLicenseStatus.equals(LICENSE_STATUS_SUCCESS)){
            return true;
        }
        return false;
    }

    /**
     * Below methods store ELM license status and error code in shared preference.
     **/
    public static boolean setELMLicenseStatus(String licenseStatus) {
        // The receiver writes this key. isELMLicenseActivated reads it back.
        return  TelravioPreferenceUtils.putString("edm.intent.extra.license.status", licenseStatus);
    }

    public static boolean setELMLicenseErrorCode(int errorCode){
        return TelravioPreferenceUtils.putInt("edm.intent.extra.license.errorcode", errorCode);
    }

    /**
     * activate the stored ELM license key
     * @param context - instance of Context
     * @return - true/false.
     *
     */
    public static boolean activateLicense(Context context){
        LogUtil.info(TAG,"ELM is supported.");
        // Uses the key from setELMKey. If that was never called, the key is "" and this returns
        // false.
        return  activateLicense(context, elmLicenseKey);
    }
    /**
     * activate given ELM license key
     * @param context - instance of Context
     * @param elmLicenseKey - ELM license key.
     *
     * @return - true/false.
     *
     */
    public static boolean activateLicense(Context context,String elmLicenseKey) {
        // true only means the activation call returned without throwing. The outcome arrives later
        // through the license status broadcast.
        boolean result = false;
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mAdminName = new ComponentName(context, DAReceiver.class);

        // Activation is skipped unless DAReceiver is an active device admin, and false is
        // returned.
        if(!dpm.isAdminActive(mAdminName)) {
            LogUtil.debug(TAG,"Not a device admin yet, abort activate license.");
        } else if(elmLicenseKey != null && !elmLicenseKey.isEmpty()){
            try {
                EnterpriseLicenseManager mLicenseManager = EnterpriseLicenseManager.getInstance(context);
                mLicenseManager.activateLicense(elmLicenseKey);
                LogUtil.info(TAG,"ELM license activated");
                result = true;
            }catch (Exception ex){
                LogUtil.error(TAG,"activateLicense",ex);
            }
        } else {
            LogUtil.info(TAG,"NO ELM license key.");
        }

        return result;
    }

    /**
     * set ELM license key.
     * @param elmKey - ELM license key.
     * */
    public static void setELMKey(String elmKey) {
       // null is accepted. activateLicense treats it like an empty key.
       elmLicenseKey = elmKey;
    }
}
