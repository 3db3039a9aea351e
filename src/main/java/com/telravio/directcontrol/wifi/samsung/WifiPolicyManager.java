/*
 * Declares the device-side Wi-Fi policy operations that WifiPolicyController drives: adding,
 * looking up and removing network profiles, allow and deny flags, security levels, SSID block,
 * white and black lists, and the AP setting. loadPolicy stores the boolean each setter returns as
 * the row's applied result.
 */
package com.telravio.directcontrol.wifi.samsung;

import com.telravio.agent.samsung.aidl.WifiAdminProfileSAFE;
import com.telravio.directcontrol.wifi.WifiConfigObj;

import java.util.List;

public interface WifiPolicyManager {
    /**
     * Add the admin package name to the control list and only this admin app
     * can connect this one service. The call is for admin app, not Telravio
     * agent.
     * */
    public boolean startConfigAgent();


    public boolean checkSecurityType(final WifiConfigObj config);

    public boolean addWifiProfile(final WifiConfigObj config);
    public WifiAdminProfileSAFE getWifiProfile(final String SSID);
    public boolean removeNetworkConfiguration(final String SSID);

    public boolean allowWifiApSettingUserModification(final boolean flag);

    public boolean setWifiStateChangeAllowed(final boolean flag);

    public boolean allowOpenWifiAp(final boolean flag);

    public boolean setAutomaticConnectionToWifi(final boolean flag);

    public boolean setAllowUserPolicyChanges(final boolean flag);

    public boolean setAllowUserProfiles(final boolean flag);

    /**
     * WifiPolicyController passes the negation of the payload's PasswordHidden value here.
     */
    public boolean setPasswordHidden(final boolean flag);

    /**
     * The controller calls this with true after each white or black list update and only logs the
     * result.
     */
    public boolean activateWifiSsidRestriction(final boolean flag);

    public boolean addWifiSsidsToWhiteList(List<String> networkList);

    public boolean removeWifiSsidsFromWhiteList(final List<String> networkList);

    public boolean addWifiSsidsToBlackList(List<String> networkList);

    public boolean removeWifiSsidsFromBlackList(final List<String> networkList);

    public boolean setPromptCredentialsEnabled(final boolean flag);

    public boolean setMinimumRequiredSecurity(final int level);

    public boolean setTlsCertificateSecurityLevel(final int level);

    public boolean addBlockedNetwork(final String WifiNetworkConfigObj);

    public boolean removeBlockedNetwork(final String WifiNetworkConfigObj);

    /**
     * The controller passes a null pwd when the stored AP JSON has no Password field.
     */
    public boolean setWifiApSetting(String ssid, String type, String pwd);
}
