// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * VPN profiles of one VPN vendor app and the apps routed through them, kept in memory. A profile
 * is the JSON text the admin gives, named by KNOX_VPN_PARAMETERS.profile_attribute.profileName.
 * Int results are 0 for done and -1 for failed (unknown profile, unreadable JSON).
 */
public class GenericVpnPolicy {
    private static final Map<String, String> sProfiles = new HashMap<>();
    private static final Map<String, Object> sSettings = new HashMap<>();
    private static final Map<String, Set<String>> sPackages = new HashMap<>();

    private final String mVendor;

    public GenericVpnPolicy(String vendorPackageName) {
        mVendor = vendorPackageName;
    }

    private String key(String profileName) {
        return mVendor + "/" + profileName;
    }

    private boolean exists(String profileName) {
        return sProfiles.containsKey(key(profileName));
    }

    public int createVpnProfile(String profileInfo) {
        synchronized (GenericVpnPolicy.class) {
            try {
                String name = new JSONObject(profileInfo).getJSONObject("KNOX_VPN_PARAMETERS")
                        .getJSONObject("profile_attribute").getString("profileName");
                sProfiles.put(key(name), profileInfo);
                return 0;
            } catch (JSONException | NullPointerException e) {
                return -1;
            }
        }
    }

    public String getVpnProfile(String profileName) {
        synchronized (GenericVpnPolicy.class) {
            return sProfiles.get(key(profileName));
        }
    }

    public int removeVpnProfile(String profileName) {
        synchronized (GenericVpnPolicy.class) {
            if (sProfiles.remove(key(profileName)) == null) {
                return -1;
            }
            for (String settingKey : sSettings.keySet().toArray(new String[0])) {
                if (settingKey.startsWith(key(profileName) + "/")) {
                    sSettings.remove(settingKey);
                }
            }
            for (String packagesKey : sPackages.keySet().toArray(new String[0])) {
                if (packagesKey.startsWith(key(profileName) + "/")) {
                    sPackages.remove(packagesKey);
                }
            }
            return 0;
        }
    }

    private boolean set(String profileName, String setting, Object value) {
        if (!exists(profileName)) {
            return false;
        }
        sSettings.put(key(profileName) + "/" + setting, value);
        return true;
    }

    /**
     * Only a flag is stored, so no connection is brought up or torn down in this stub. On the
     * device, the vendor's VPN client starts or stops the profile.
     */
    public int activateVpnProfile(String profileName, boolean enable) {
        synchronized (GenericVpnPolicy.class) {
            return set(profileName, "active", enable) ? 0 : -1;
        }
    }

    public int setVpnModeOfOperation(String profileName, int mode) {
        synchronized (GenericVpnPolicy.class) {
            return set(profileName, "mode", mode) ? 0 : -1;
        }
    }

    public boolean setAutoRetryOnConnectionError(String profileName, boolean enable) {
        synchronized (GenericVpnPolicy.class) {
            return set(profileName, "autoRetry", enable);
        }
    }

    public boolean setServerCertValidationUserAcceptanceCriteria(String profileName,
            boolean enableValidation, List<Integer> condition, int frequency) {
        synchronized (GenericVpnPolicy.class) {
            return set(profileName, "certValidation", new Object[]{enableValidation, condition, frequency});
        }
    }

    /**
     * The password is ignored, and the PKCS#12 bytes are copied without being opened, so a wrong
     * password or damaged file still gives true here. A real PKCS#12 cannot be read without its
     * password.
     */
    public boolean setUserCertificate(String profileName, byte[] pkcs12, String password) {
        synchronized (GenericVpnPolicy.class) {
            return pkcs12 != null && set(profileName, "userCertificate", pkcs12.clone());
        }
    }

    public boolean setCACertificate(String profileName, byte[] certificate) {
        synchronized (GenericVpnPolicy.class) {
            return certificate != null && set(profileName, "caCertificate", certificate.clone());
        }
    }

    /** Apps of the device (container 0) or of a container routed through the profile. */
    private Set<String> packages(int containerId, String profileName) {
        String packagesKey = key(profileName) + "/" + containerId;
        Set<String> set = sPackages.get(packagesKey);
        if (set == null) {
            set = new LinkedHashSet<>();
            sPackages.put(packagesKey, set);
        }
        return set;
    }

    private int add(int containerId, String[] packages, String profileName) {
        if (!exists(profileName) || packages == null) {
            return -1;
        }
        for (String packageName : packages) {
            packages(containerId, profileName).add(packageName);
        }
        return 0;
    }

    private int remove(int containerId, String[] packages, String profileName) {
        if (!exists(profileName) || packages == null) {
            return -1;
        }
        for (String packageName : packages) {
            packages(containerId, profileName).remove(packageName);
        }
        return 0;
    }

    public int addPackagesToVpn(String[] packages, String profileName) {
        synchronized (GenericVpnPolicy.class) {
            return add(0, packages, profileName);
        }
    }

    public int removePackagesFromVpn(String[] packages, String profileName) {
        synchronized (GenericVpnPolicy.class) {
            return remove(0, packages, profileName);
        }
    }

    public String[] getAllPackagesInVpnProfile(String profileName) {
        synchronized (GenericVpnPolicy.class) {
            return exists(profileName) ? packages(0, profileName).toArray(new String[0]) : null;
        }
    }

    public int addContainerPackagesToVpn(int containerId, String[] packages, String profileName) {
        synchronized (GenericVpnPolicy.class) {
            return add(containerId, packages, profileName);
        }
    }

    public int removeContainerPackagesFromVpn(int containerId, String[] packages,
            String profileName) {
        synchronized (GenericVpnPolicy.class) {
            return remove(containerId, packages, profileName);
        }
    }

    public String[] getAllContainerPackagesInVpnProfile(int containerId, String profileName) {
        synchronized (GenericVpnPolicy.class) {
            return exists(profileName) ? packages(containerId, profileName).toArray(new String[0]) : null;
        }
    }

    /** Routes every app (of the device, or of a container) through the profile. */
    public int addAllPackagesToVpn(String profileName) {
        synchronized (GenericVpnPolicy.class) {
            return set(profileName, "allPackages/0", true) ? 0 : -1;
        }
    }

    public int removeAllPackagesFromVpn(String profileName) {
        synchronized (GenericVpnPolicy.class) {
            if (!set(profileName, "allPackages/0", false)) {
                return -1;
            }
            packages(0, profileName).clear();
            return 0;
        }
    }

    public int addAllContainerPackagesToVpn(int containerId, String profileName) {
        synchronized (GenericVpnPolicy.class) {
            return set(profileName, "allPackages/" + containerId, true) ? 0 : -1;
        }
    }

    public int removeAllContainerPackagesFromVpn(int containerId, String profileName) {
        synchronized (GenericVpnPolicy.class) {
            if (!set(profileName, "allPackages/" + containerId, false)) {
                return -1;
            }
            packages(containerId, profileName).clear();
            return 0;
        }
    }
}
