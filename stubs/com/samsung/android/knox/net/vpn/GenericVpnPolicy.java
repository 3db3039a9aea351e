// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.net.vpn;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Third-party VPN profiles (JSON) of one vendor, kept in memory by profile name with their
 * settings and per-app package lists. Calls on an unknown profile fail.
 */
public class GenericVpnPolicy {

    private static final int SUCCESS = 0;
    private static final int ERROR = -1;
    private static final String KEY_ROOT = "KNOX_VPN_PARAMETERS";
    private static final String KEY_PROFILE_ATTRIBUTE = "profile_attribute";
    private static final String KEY_PROFILE_NAME = "profileName";
    /** Owner container id of the device-wide package list. */
    private static final int DEVICE = 0;

    private static final Map<String, String> sProfiles = new HashMap<>();
    private static final Map<String, Map<String, Object>> sSettings = new HashMap<>();
    private static final Map<String, Set<String>> sPackages = new HashMap<>();

    private final String mVendor;
    private final int mContainerId;

    public GenericVpnPolicy(String vendorPackageName, int containerId) {
        mVendor = vendorPackageName;
        mContainerId = containerId;
    }

    private String key(String profileName) {
        return mVendor + "|" + mContainerId + "|" + profileName;
    }

    private boolean exists(String profileName) {
        synchronized (GenericVpnPolicy.class) {
            return sProfiles.containsKey(key(profileName));
        }
    }

    private boolean put(String profileName, String setting, Object value) {
        synchronized (GenericVpnPolicy.class) {
            if (!exists(profileName)) {
                return false;
            }
            Map<String, Object> settings = sSettings.get(key(profileName));
            if (settings == null) {
                settings = new HashMap<>();
                sSettings.put(key(profileName), settings);
            }
            settings.put(setting, value);
            return true;
        }
    }

    private Set<String> packages(int containerId, String profileName) {
        String key = key(profileName) + "|packages|" + containerId;
        Set<String> set = sPackages.get(key);
        if (set == null) {
            set = new LinkedHashSet<>();
            sPackages.put(key, set);
        }
        return set;
    }

    public String getVpnProfile(String profileName) {
        synchronized (GenericVpnPolicy.class) {
            return sProfiles.get(key(profileName));
        }
    }

    /** The profile name is read from the profile attribute of the JSON. */
    public int createVpnProfile(String profileJson) {
        String name;
        try {
            JSONObject root = new JSONObject(profileJson);
            JSONObject params = root.has(KEY_ROOT) ? root.getJSONObject(KEY_ROOT) : root;
            name = params.getJSONObject(KEY_PROFILE_ATTRIBUTE).optString(KEY_PROFILE_NAME, null);
        } catch (JSONException e) {
            return ERROR;
        }
        synchronized (GenericVpnPolicy.class) {
            if (name == null || name.isEmpty() || exists(name)) {
                return ERROR;
            }
            sProfiles.put(key(name), profileJson);
        }
        return SUCCESS;
    }

    public int removeVpnProfile(String profileName) {
        synchronized (GenericVpnPolicy.class) {
            String key = key(profileName);
            if (sProfiles.remove(key) == null) {
                return ERROR;
            }
            sSettings.remove(key);
            sPackages.keySet().removeIf(k -> k.startsWith(key + "|packages|"));
            return SUCCESS;
        }
    }

    /**
     * The flag is only recorded under "active", and no VPN connection is started or stopped in
     * this stub, unlike the device, where activation brings the vendor profile up or down.
     */
    public int activateVpnProfile(String profileName, boolean enable) {
        return put(profileName, "active", enable) ? SUCCESS : ERROR;
    }

    public int setVpnModeOfOperation(String profileName, int mode) {
        return put(profileName, "modeOfOperation", mode) ? SUCCESS : ERROR;
    }

    public boolean setAutoRetryOnConnectionError(String profileName, boolean enable) {
        return put(profileName, "autoRetry", enable);
    }

    public boolean setServerCertValidationUserAcceptanceCriteria(String profileName, boolean enable, List<Integer> conditions, int frequency) {
        return put(profileName, "serverCertValidation", enable)
                && put(profileName, "serverCertValidationConditions", conditions)
                && put(profileName, "serverCertValidationFrequency", frequency);
    }

    /** False when the blob is not a PKCS#12 bundle that opens with the password. */
    public boolean setUserCertificate(String profileName, byte[] pkcs12, String password) {
        try {
            KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(pkcs12), password == null ? new char[0] : password.toCharArray());
        } catch (Exception e) {
            return false;
        }
        return put(profileName, "userCertificate", pkcs12.clone());
    }

    /** False when the blob is not an X.509 certificate. */
    public boolean setCACertificate(String profileName, byte[] certificate) {
        try {
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
        } catch (Exception e) {
            return false;
        }
        return put(profileName, "caCertificate", certificate.clone());
    }

    public int addPackagesToVpn(String[] packageNames, String profileName) {
        return addContainerPackagesToVpn(DEVICE, packageNames, profileName);
    }

    public int removePackagesFromVpn(String[] packageNames, String profileName) {
        return removeContainerPackagesFromVpn(DEVICE, packageNames, profileName);
    }

    public String[] getAllPackagesInVpnProfile(String profileName) {
        return getAllContainerPackagesInVpnProfile(DEVICE, profileName);
    }

    public int addAllPackagesToVpn(String profileName) {
        return addAllContainerPackagesToVpn(DEVICE, profileName);
    }

    public int removeAllPackagesFromVpn(String profileName) {
        return removeAllContainerPackagesFromVpn(DEVICE, profileName);
    }

    public int addContainerPackagesToVpn(int containerId, String[] packageNames, String profileName) {
        synchronized (GenericVpnPolicy.class) {
            if (!exists(profileName) || packageNames == null) {
                return ERROR;
            }
            packages(containerId, profileName).addAll(Arrays.asList(packageNames));
            return SUCCESS;
        }
    }

    public int removeContainerPackagesFromVpn(int containerId, String[] packageNames, String profileName) {
        synchronized (GenericVpnPolicy.class) {
            if (!exists(profileName) || packageNames == null) {
                return ERROR;
            }
            packages(containerId, profileName).removeAll(Arrays.asList(packageNames));
            return SUCCESS;
        }
    }

    public String[] getAllContainerPackagesInVpnProfile(int containerId, String profileName) {
        synchronized (GenericVpnPolicy.class) {
            if (!exists(profileName)) {
                return null;
            }
            return packages(containerId, profileName).toArray(new String[0]);
        }
    }

    /** Routes every application of the container (0: the device) through the profile. */
    public int addAllContainerPackagesToVpn(int containerId, String profileName) {
        return put(profileName, "allPackages|" + containerId, true) ? SUCCESS : ERROR;
    }

    public int removeAllContainerPackagesFromVpn(int containerId, String profileName) {
        synchronized (GenericVpnPolicy.class) {
            if (!put(profileName, "allPackages|" + containerId, false)) {
                return ERROR;
            }
            packages(containerId, profileName).clear();
            return SUCCESS;
        }
    }
}
