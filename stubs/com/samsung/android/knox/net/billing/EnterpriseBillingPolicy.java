// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.net.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Enterprise billing profiles kept in memory, with their active state and the packages bound to
 * them ("*" stands for all applications).
 */
public class EnterpriseBillingPolicy {

    private static final Map<String, EnterpriseBillingProfile> sProfiles = new LinkedHashMap<>();
    private static final Map<String, Boolean> sActive = new HashMap<>();
    /** Profile name by bound package name. */
    private static final Map<String, String> sBindings = new HashMap<>();

    public boolean createProfile(EnterpriseBillingProfile profile) {
        synchronized (EnterpriseBillingPolicy.class) {
            if (sProfiles.containsKey(profile.getProfileName())) {
                return false;
            }
            sProfiles.put(profile.getProfileName(), profile);
            return true;
        }
    }

    public boolean updateProfile(EnterpriseBillingProfile profile) {
        synchronized (EnterpriseBillingPolicy.class) {
            if (!sProfiles.containsKey(profile.getProfileName())) {
                return false;
            }
            sProfiles.put(profile.getProfileName(), profile);
            return true;
        }
    }

    public boolean removeProfile(String profileName) {
        synchronized (EnterpriseBillingPolicy.class) {
            sActive.remove(profileName);
            sBindings.values().removeIf(profileName::equals);
            return sProfiles.remove(profileName) != null;
        }
    }

    public List<String> getAvailableProfiles() {
        synchronized (EnterpriseBillingPolicy.class) {
            return new ArrayList<>(sProfiles.keySet());
        }
    }

    public boolean activateProfile(String profileName, boolean activate) {
        synchronized (EnterpriseBillingPolicy.class) {
            if (!sProfiles.containsKey(profileName)) {
                return false;
            }
            sActive.put(profileName, activate);
            return true;
        }
    }

    public boolean isProfileActive(String profileName) {
        synchronized (EnterpriseBillingPolicy.class) {
            return Boolean.TRUE.equals(sActive.get(profileName));
        }
    }

    public boolean bindAppsToProfile(String profileName, List<String> packageNames) {
        synchronized (EnterpriseBillingPolicy.class) {
            if (!sProfiles.containsKey(profileName)) {
                return false;
            }
            for (String packageName : packageNames) {
                // Bindings are only recorded; no traffic of these packages is routed over the
                // profile's APN as the Knox SDK would do.
                sBindings.put(packageName, profileName);
            }
            return true;
        }
    }

    public boolean unbindAppsFromProfile(String profileName, List<String> packageNames) {
        boolean removed = false;
        synchronized (EnterpriseBillingPolicy.class) {
            for (String packageName : packageNames) {
                if (profileName.equals(sBindings.get(packageName))) {
                    sBindings.remove(packageName);
                    removed = true;
                }
            }
        }
        return removed;
    }

    /** The profile this package is bound to, or null. */
    public EnterpriseBillingProfile getBoundedProfile(String packageName) {
        synchronized (EnterpriseBillingPolicy.class) {
            String profileName = sBindings.get(packageName);
            return profileName == null ? null : sProfiles.get(profileName);
        }
    }
}
