// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Which VPN profile the apps of one container use, kept in memory: per app, or one profile for
 * the whole container.
 */
public class ContainerVpnPolicy {
    /** Container id to (package, or "*" for the whole container) to profile name. */
    private static final Map<Integer, Map<String, String>> sProfiles = new HashMap<>();
    private static final String WHOLE_CONTAINER = "*";

    private final int mContainerId;

    public ContainerVpnPolicy(int containerId) {
        mContainerId = containerId;
    }

    private Map<String, String> profiles() {
        Map<String, String> map = sProfiles.get(mContainerId);
        if (map == null) {
            map = new HashMap<>();
            sProfiles.put(mContainerId, map);
        }
        return map;
    }

    public boolean addVpnProfile(String profileName) {
        synchronized (ContainerVpnPolicy.class) {
            if (profileName == null) {
                return false;
            }
            profiles().put(WHOLE_CONTAINER, profileName);
            return true;
        }
    }

    public boolean removeVPNProfile() {
        synchronized (ContainerVpnPolicy.class) {
            return profiles().remove(WHOLE_CONTAINER) != null;
        }
    }

    public boolean addVpnProfileToApp(String packageName, String profileName) {
        synchronized (ContainerVpnPolicy.class) {
            if (packageName == null || profileName == null) {
                return false;
            }
            profiles().put(packageName, profileName);
            return true;
        }
    }

    public boolean removeVpnForApplication(String packageName) {
        synchronized (ContainerVpnPolicy.class) {
            return profiles().remove(packageName) != null;
        }
    }

    /** The apps using the profile ("*" standing for the whole container). */
    public String[] getAllPackagesForProfile(String profileName) {
        synchronized (ContainerVpnPolicy.class) {
            List<String> packages = new ArrayList<>();
            for (Map.Entry<String, String> entry : profiles().entrySet()) {
                if (entry.getValue().equals(profileName)) {
                    packages.add(entry.getKey());
                }
            }
            return packages.toArray(new String[0]);
        }
    }
}
