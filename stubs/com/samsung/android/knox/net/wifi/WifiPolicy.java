// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.net.wifi;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wi-Fi profiles, SSID lists and switches kept in memory.
 */
public class WifiPolicy {

    private static final Map<String, Boolean> sFlags = new HashMap<>();
    private static final Map<String, WifiAdminProfile> sProfiles = new LinkedHashMap<>();
    private static final Map<String, Set<String>> sLists = new HashMap<>();
    private static final Map<String, Object> sValues = new HashMap<>();

    /**
     * Each setter here returns true once the value is stored and changes nothing about Wi-Fi,
     * whereas on a Knox device the result reports whether the policy was actually applied.
     */
    private static synchronized boolean set(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    public boolean activateWifiSsidRestriction(boolean activate) {
        return set("ssidRestriction", activate);
    }

    public boolean allowOpenWifiAp(boolean allow) {
        return set("openWifiAp", allow);
    }

    public boolean allowWifiApSettingUserModification(boolean allow) {
        return set("apSettingUserModification", allow);
    }

    public boolean setAllowUserPolicyChanges(boolean allow) {
        return set("userPolicyChanges", allow);
    }

    public boolean setAllowUserProfiles(boolean allow) {
        return set("userProfiles", allow);
    }

    public boolean setAutomaticConnectionToWifi(boolean enable) {
        return set("automaticConnection", enable);
    }

    public boolean setPasswordHidden(boolean hidden) {
        return set("passwordHidden", hidden);
    }

    public boolean setPromptCredentialsEnabled(boolean enable) {
        return set("promptCredentials", enable);
    }

    public boolean setWifiStateChangeAllowed(boolean allow) {
        return set("stateChange", allow);
    }

    private static synchronized Set<String> list(String name) {
        Set<String> set = sLists.get(name);
        if (set == null) {
            set = new LinkedHashSet<>();
            sLists.put(name, set);
        }
        return set;
    }

    public boolean setWifiProfile(WifiAdminProfile profile) {
        if (profile == null || profile.ssid == null) {
            return false;
        }
        synchronized (WifiPolicy.class) {
            sProfiles.put(profile.ssid, profile);
        }
        return true;
    }

    public WifiAdminProfile getWifiProfile(String ssid) {
        synchronized (WifiPolicy.class) {
            return sProfiles.get(ssid);
        }
    }

    public boolean removeNetworkConfiguration(String ssid) {
        synchronized (WifiPolicy.class) {
            return sProfiles.remove(ssid) != null;
        }
    }

    public boolean addBlockedNetwork(String ssid) {
        synchronized (WifiPolicy.class) {
            list("blocked").add(ssid);
        }
        return true;
    }

    public boolean removeBlockedNetwork(String ssid) {
        synchronized (WifiPolicy.class) {
            return list("blocked").remove(ssid);
        }
    }

    public boolean addWifiSsidsToBlackList(List<String> ssids) {
        synchronized (WifiPolicy.class) {
            list("blackList").addAll(ssids);
        }
        return true;
    }

    public boolean removeWifiSsidsFromBlackList(List<String> ssids) {
        synchronized (WifiPolicy.class) {
            return list("blackList").removeAll(ssids);
        }
    }

    public boolean addWifiSsidsToWhiteList(List<String> ssids) {
        synchronized (WifiPolicy.class) {
            list("whiteList").addAll(ssids);
        }
        return true;
    }

    public boolean removeWifiSsidsFromWhiteList(List<String> ssids) {
        synchronized (WifiPolicy.class) {
            return list("whiteList").removeAll(ssids);
        }
    }

    public boolean setMinimumRequiredSecurity(int securityType) {
        synchronized (WifiPolicy.class) {
            sValues.put("minimumRequiredSecurity", securityType);
        }
        return true;
    }

    public boolean setWifiApSetting(String ssid, String securityType, String password) {
        synchronized (WifiPolicy.class) {
            sValues.put("apSsid", ssid);
            sValues.put("apSecurityType", securityType);
            sValues.put("apPassword", password);
        }
        return true;
    }
}
