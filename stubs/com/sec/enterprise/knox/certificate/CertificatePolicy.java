// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox.certificate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Private key permissions granted to apps in one container, kept in memory. */
public class CertificatePolicy {
    private static final Map<Integer, Set<String>> sPermissions = new HashMap<>();

    private final int mContainerId;

    public CertificatePolicy(int containerId) {
        mContainerId = containerId;
    }

    private Set<String> permissions() {
        Set<String> set = sPermissions.get(mContainerId);
        if (set == null) {
            set = new HashSet<>();
            sPermissions.put(mContainerId, set);
        }
        return set;
    }

    /**
     * Neither this method nor the remove and clear methods below check the caller's permission,
     * unlike the Knox SDK, which throws a SecurityException when the calling admin lacks the
     * required permission.
     */
    public boolean addPermissionApplicationPrivateKey(PermissionApplicationPrivateKey permission) {
        synchronized (CertificatePolicy.class) {
            if (permission == null) {
                return false;
            }
            permissions().add(permission.key());
            return true;
        }
    }

    public boolean removePermissionApplicationPrivateKey(PermissionApplicationPrivateKey permission) {
        synchronized (CertificatePolicy.class) {
            return permission != null && permissions().remove(permission.key());
        }
    }

    public boolean clearPermissionApplicationPrivateKey() {
        synchronized (CertificatePolicy.class) {
            permissions().clear();
            return true;
        }
    }
}
