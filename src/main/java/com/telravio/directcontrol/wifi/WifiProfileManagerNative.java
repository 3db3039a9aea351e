/*
 * Writes Wi-Fi profiles described by WifiConfigObj into the platform WifiManager and records the
 * outcome in the object's errorInConfig, where 0 means success. addWifiProfile sends a supported
 * security type to either the plain save path or the EAP save path, and sets 2 for an unsupported
 * type. Each save path builds a WifiConfiguration, adds it, enables it and saves it.
 * updateWifiConfigWithPassword switches Wi-Fi on if needed, then either rewrites the password of a
 * matching configured network or delegates to the WifiPolicyManager when one exists. It writes the
 * result to the wifi table and restores the off state. Subclasses supply the EAP detail and
 * password-update steps.
 */
package com.telravio.directcontrol.wifi;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.wifi.samsung.WifiPolicyManager;
import com.telravio.directcontrol.wifi.samsung.WifiPolicyManagerFactory;
import com.telravio.directcontrol.wifi.samsung.WifiPolicyManagerUltility;

import java.util.List;

public abstract class WifiProfileManagerNative extends AbstractWifiProfileManager {

    private static final String TAG = "WifiProfileManagerNative";

    /**
     * Obtained once per instance from the application context when the object is constructed;
     * every platform Wi-Fi call in this class goes through it.
     */
    protected WifiManager mWifiManager = (WifiManager) TelravioApplication.getAppInstance().getSystemService(Context.WIFI_SERVICE);

    /**
     * This method will add input WifiConfigObj object to settings
     */
    @Override
    public boolean addWifiProfile(WifiConfigObj input) {

        // An unsupported type skips both save paths and gets error code 2, which differs from the
        // 1 that failed saves set.
        boolean isSupportedSecurityType = WifiProfileManager.checkSecurityType(input);
        if (isSupportedSecurityType) {
            boolean isEnterpriseSecurity = WifiProfileManager.isEnterpriseType(input);
            if (isEnterpriseSecurity) {
                wifiSaveEAPConfig(input);
            } else {
                wifiSaveConfig(input);
            }
        } else {
            input.errorInConfig = 2;
        }
        return input.errorInConfig == 0;
    }

    /**
     * Returns early when enterprise Wi-Fi support is missing, without changing errorInConfig or
     * the database, so callers see whatever error code the object already carried.
     */
    public synchronized void updateWifiConfigWithPassword(WifiConfigObj p_wifi_obj) {
        if(!WifiPolicyManagerUltility.checkEnterpriseWifiSupport()){
            LogUtil.warning(TAG,"Don't support enterprise wifi, can not configured wifi ap.");
            return;
        }
        // Remembered so Wi-Fi can be turned back off at the end; configured networks are read only
        // after Wi-Fi has been enabled.
        boolean isWifiEnabledStateOriginally = mWifiManager.isWifiEnabled();
        WifiConfiguration config = null;
        boolean isInWifiList = false;
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        LogUtil.debug(TAG, "Wifi state : " + isWifiEnabledStateOriginally);
        if (!isWifiEnabledStateOriginally) {
            WifiProfileManager.enableWifiState(mWifiManager);
        }
        // A null policy manager selects the native path through getConfiguredNetworks; otherwise
        // the whole update goes to the policy manager's addWifiProfile.
        WifiPolicyManager wifiMan = WifiPolicyManagerFactory.getWifiManager();
        // WifiConfiguration.SSID holds the name wrapped in double quotes, e.g. name Office becomes
        // "Office" with the quote characters included.
        final String selectedSsid = "\"" + p_wifi_obj.name + "\"";
        if (wifiMan == null) {
            List<WifiConfiguration> configList = mWifiManager.getConfiguredNetworks();
            // Because of the break, only the first configured network with a matching SSID is
            // updated.
            for (int i = 0; i < configList.size(); i++) {
                if (WifiProfileManager.isSameSSID(configList.get(i).SSID, selectedSsid)) {
                    isInWifiList = true;
                    config = configList.get(i);
                    // errorInConfig comes from the password update. A failed re-add after the
                    // remove sets it to 1.
                    boolean success = updateWifiPassword(config, p_wifi_obj);
                    if (success) {
                        p_wifi_obj.errorInConfig = 0;
                    } else {
                        p_wifi_obj.errorInConfig = 1;
                    }
                    // The active SSID, unquoted, is handed to removeOneWifi; it stays empty when
                    // there is no connection info or no SSID.
                    WifiInfo activeWifiInfo = mWifiManager.getConnectionInfo();
                    String activeWifiName = "";
                    if (activeWifiInfo != null && activeWifiInfo.getSSID() != null) {
                        activeWifiName = WifiProfileManager.getNoQuotationsSSID(activeWifiInfo.getSSID());
                    }
                    List<WifiConfiguration> allWifis = mWifiManager.getConfiguredNetworks();
                    // The existing entry is removed first, and then the same config object, now
                    // carrying the new password, is added back as a new network.
                    WifiProfileManager.removeOneWifi(p_wifi_obj, allWifis, mWifiManager, true, activeWifiName);
                    if (addWifiNetwork(config, true) == -1) {
                        p_wifi_obj.errorInConfig = 1;
                    }
                    break;
                }
            }
            // No configured network has this SSID, so a fresh EAP profile is built instead; that
            // path sets errorInConfig itself.
            if (!isInWifiList) {
                wifiSaveEAPConfig(p_wifi_obj);
            }
        } else {
            LogUtil.debug(TAG, "update WifiProfile Safe ");
            boolean result = wifiMan.addWifiProfile(p_wifi_obj);
            if (result) {
                p_wifi_obj.errorInConfig = 0;
            } else {

                p_wifi_obj.errorInConfig = 1;
            }
        }
        // Runs on both paths and marks the password as configured even when errorInConfig is 1.
        updateDBWithPassword(p_wifi_obj, dbAdapter);
        // Wi-Fi is switched off only if it was off when the method started; otherwise it is left
        // on.
        if (!isWifiEnabledStateOriginally) {
            LogUtil.debug(TAG, " wifi state: " + isWifiEnabledStateOriginally);
            mWifiManager.setWifiEnabled(false);
            LogUtil.debug(TAG, "Disable wifi");
        }
    }

    protected abstract boolean updateWifiPassword(WifiConfiguration config, WifiConfigObj p_wifi_obj);

    protected abstract boolean handleEAPConfigDetails(WifiConfiguration wc, WifiConfigObj mObj);

    /**
     * Flag bits are tested in a fixed order and the first set bit wins. For example, mSecurityType
     * 0x50 has both the TLS bit 0x40 and the PEAP bit 0x10 set, so the result is TLS. When no bit
     * is set the result is an empty string, which wifiSaveEAPConfig treats as error 1.
     */
    String getEapProtocol(WifiConfigObj mObj) {
        return (mObj.mSecurityType & 0x40) > 0 ? "TLS"
                : (mObj.mSecurityType & 0x10) > 0 ? "PEAP"
                : (mObj.mSecurityType & 0x100) > 0 ? "FAST"
                : (mObj.mSecurityType & 0x20) > 0 ? "LEAP"
                : (mObj.mSecurityType & 0x80) > 0 ? "TTLS"
                : "";
    }

    /**
     * Builds a non-EAP profile that allows the WPA and RSN protocols and all the listed ciphers.
     * Key management is then chosen from the security bits, tested in order: 2 for open, 4 for
     * WEP, 8 for WPA-PSK. If none of these bits is set, no key management is chosen and the
     * profile is still added.
     */
    private void wifiSaveConfig(WifiConfigObj p_wifi_obj) {
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = "\"" + p_wifi_obj.getName() + "\"";
        wc.hiddenSSID = (p_wifi_obj.getHidden() != 0);
        wc.status = WifiConfiguration.Status.ENABLED;
        wc.priority = 40;
        wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        if ((p_wifi_obj.mSecurityType & 2) > 0) {
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if ((p_wifi_obj.mSecurityType & 4) > 0) {
            LogUtil.debug(TAG, "WEP configuration ");
            String password = p_wifi_obj.password;
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            // A key that passes the hex check is stored as is; any other key is wrapped in quotes,
            // the WifiConfiguration form for an ASCII key.
            if (isHexWepKey(password)) {
                wc.wepKeys[0] = password;
            } else {
                wc.wepKeys[0] = "\"" + password + "\"";
            }
            wc.wepTxKeyIndex = 0;
        } else if ((p_wifi_obj.mSecurityType & 8) > 0) {

            LogUtil.debug(TAG, "WPA configuration ");
            String password = p_wifi_obj.password;
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // Exactly 64 hex digits is stored unquoted; any other key, e.g. a 12-character
            // passphrase, is stored wrapped in double quotes.
            if (isHexWPAKey(password)) {
                wc.preSharedKey = password;
            } else {
                wc.preSharedKey = "\"" + password + "\"";
            }
        }

        // Any non-negative network id from addNetwork counts as success.
        int wcID = addWifiNetwork(wc, true);

        if (-1 < wcID) {
            p_wifi_obj.errorInConfig = 0;
        } else {
                p_wifi_obj.errorInConfig = 1;
        }

    }

    private void wifiSaveEAPConfig(WifiConfigObj p_wifi_obj) {

        boolean success = false;
        WifiConfiguration wc;

        int wcID = -1;

        String enterpriseEap = getEapProtocol(p_wifi_obj);
        LogUtil.debug(TAG, "enterpriseEap = " + enterpriseEap);
        // When no EAP method bit is set, the method fails with error 1 before any configuration is
        // built.
        if(TextUtils.isEmpty(enterpriseEap)){
            p_wifi_obj.errorInConfig = 1;
            return;
        }
        wc = new WifiConfiguration();
        wc.status = WifiConfiguration.Status.ENABLED;
        wc.SSID = "\"" + p_wifi_obj.getName() + "\"";
        wc.priority = 40;
        wc.hiddenSSID = (p_wifi_obj.getHidden() != 0);
        wc.allowedKeyManagement.clear();
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        // The subclass fills in the EAP method, identities and password. A false return skips
        // addNetwork, so wcID stays -1 and the error becomes 1.
        success = handleEAPConfigDetails(wc, p_wifi_obj);

        // PEAP and TTLS require a non-empty password and otherwise fail with error 1; other EAP
        // methods proceed even with an empty password.
        if (!p_wifi_obj.password.equals("")
                || !(enterpriseEap.equals("PEAP") || enterpriseEap.equals("TTLS"))) {
            if (success) {
                wcID = addWifiNetwork(wc, true);
            }
        } else {
            p_wifi_obj.errorInConfig = 1;
            return;
        }

        if (-1 < wcID) {
            p_wifi_obj.errorInConfig = 0;
        } else {
            p_wifi_obj.errorInConfig = 1;
        }

    }

    /**
     * Returns the id from addNetwork. On success it optionally enables the network with the second
     * argument false, so other networks are not disabled, and then persists the change with
     * saveConfiguration. The results of both calls are only logged.
     */
    private int addWifiNetwork(WifiConfiguration wc, boolean isEnableRequired) {
        int wcID;
        wcID = mWifiManager.addNetwork(wc);
        if (wcID == -1) {
            LogUtil.warning(TAG, "Failed adding wifi network ");
        } else {
            LogUtil.debug(TAG, "add Network returned " + wcID);
            if (isEnableRequired) {
                boolean enableResult = mWifiManager.enableNetwork(wcID, false);
                LogUtil.debug(TAG, "enableNetwork returned " + enableResult);
            }
            boolean saveResult = mWifiManager.saveConfiguration();
            LogUtil.debug(TAG, "Save configuration returned " + saveResult);
        }
        return wcID;
    }

    /**
     * Accepts only lengths 10, 26 and 58, and every character must be a hex digit in either case;
     * a null key returns false.
     */
    private static boolean isHexWepKey(String wepKey) {
        LogUtil.debug(TAG, "isHexWepKey");
        if (null == wepKey) {
            LogUtil.debug(TAG, "is not hex");
            return false;
        }
        final int len = wepKey.length();
        if (len != 10 && len != 26 && len != 58) {
            LogUtil.debug(TAG, "is not hex");
            return false;
        }
        for (int i = 0; i < len; i++) {
            char c = wepKey.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
                //do nothing
            } else {
                LogUtil.debug(TAG, "is not hex");
                return false;
            }
        }
        LogUtil.debug(TAG, "is hex");
        return true;
    }

    /**
     * Same hex-digit check as for WEP keys, but the only length accepted is 64; a null key returns
     * false.
     */
    private boolean isHexWPAKey(String wpaKey) {
        LogUtil.debug(TAG, "isHexWPAKey");
        if (null == wpaKey) {
            LogUtil.debug(TAG, "is not hex");
            return false;
        }
        final int len = wpaKey.length();
        if (len != 64) {
            LogUtil.debug(TAG, "is not hex");
            return false;
        }
        for (int i = 0; i < len; i++) {
            char c = wpaKey.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
                //do nothing
            } else {
                LogUtil.debug(TAG, "is not hex");
                return false;
            }
        }
        LogUtil.debug(TAG, "is hex");
        return true;
    }

    /**
     * Updates the row named after the profile in the wifi table, setting passwordconfigured to 1
     * and copying the current error code.
     */
    private void updateDBWithPassword(WifiConfigObj p_wifi_obj, DBAdapter dbAdapter) {
        ContentValues values = new ContentValues();
        values.put("passwordconfigured", 1);
        values.put("erroroccuredinconfig", p_wifi_obj.errorInConfig);
        dbAdapter.updateWithName(p_wifi_obj.getName(), "wifi", values);
    }
}
