// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.container;

import android.content.pm.Signature;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Container settings kept in memory: each enable/set call stores, the matching getter reads.
 * Until set, Bluetooth, NFC, USB access and contacts sharing are allowed; external storage, the
 * secure keypad and multifactor authentication are off.
 */
public class ContainerConfigurationPolicy {

    private static final Map<String, Boolean> sFlags = new HashMap<>();
    private static final Set<String> sExternalStorageWhiteList = new LinkedHashSet<>();
    private static final Set<String> sInstallWhiteList = new LinkedHashSet<>();
    private static long sHibernationTimeout;

    private static synchronized boolean set(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    private static synchronized boolean get(String key, boolean unset) {
        Boolean value = sFlags.get(key);
        return value == null ? unset : value;
    }

    /**
     * The Bundle is ignored and only the flag is stored; the container's Bluetooth, NFC and USB
     * access are not changed as they are by the real policy.
     */
    public boolean enableBluetooth(boolean enable, Bundle data) {
        return set("bluetooth", enable);
    }

    public boolean isBluetoothEnabled() {
        return get("bluetooth", true);
    }

    public boolean enableNFC(boolean enable, Bundle data) {
        return set("nfc", enable);
    }

    public boolean isNFCEnabled() {
        return get("nfc", true);
    }

    public boolean enableUsbAccess(boolean enable, Bundle data) {
        return set("usbAccess", enable);
    }

    public boolean isUsbAccessEnabled() {
        return get("usbAccess", true);
    }

    public boolean enableExternalStorage(boolean enable) {
        return set("externalStorage", enable);
    }

    public boolean isExternalStorageEnabled() {
        return get("externalStorage", false);
    }

    public boolean setUseSecureKeypad(boolean enable) {
        return set("secureKeypad", enable);
    }

    public boolean isUseSecureKeypadEnabled() {
        return get("secureKeypad", false);
    }

    public boolean setContactsSharingEnabled(boolean enable) {
        return set("contactsSharing", enable);
    }

    public boolean isContactsSharingEnabled() {
        return get("contactsSharing", true);
    }

    public boolean enforceMultifactorAuthentication(boolean enforce) {
        return set("multifactorAuthentication", enforce);
    }

    public boolean isMultifactorAuthenticationEnforced() {
        return get("multifactorAuthentication", false);
    }

    public boolean setHibernationTimeout(long timeMs) {
        synchronized (ContainerConfigurationPolicy.class) {
            sHibernationTimeout = timeMs;
        }
        return true;
    }

    public long getHibernationTimeout() {
        synchronized (ContainerConfigurationPolicy.class) {
            return sHibernationTimeout;
        }
    }

    /** Resetting drops the container password, so the user has to choose a new one. */
    public boolean resetContainerPassword() {
        // Only a flag is recorded here and nothing reads it: no password is dropped and the user
        // is not asked for a new one, unlike the real call.
        return set("passwordReset", true);
    }

    /**
     * The signatures are ignored in this stub; only the package name is kept.
     */
    public boolean addPackageToExternalStorageWhiteList(String packageName, Signature[] signatures) {
        synchronized (ContainerConfigurationPolicy.class) {
            return sExternalStorageWhiteList.add(packageName);
        }
    }

    public boolean removePackageFromExternalStorageWhiteList(String packageName) {
        synchronized (ContainerConfigurationPolicy.class) {
            return sExternalStorageWhiteList.remove(packageName);
        }
    }

    public boolean clearPackagesFromExternalStorageWhiteList() {
        synchronized (ContainerConfigurationPolicy.class) {
            sExternalStorageWhiteList.clear();
        }
        return true;
    }

    public List<String> getPackagesFromExternalStorageWhiteList() {
        synchronized (ContainerConfigurationPolicy.class) {
            return new ArrayList<>(sExternalStorageWhiteList);
        }
    }

    public boolean addPackageToInstallWhiteList(String packageName) {
        synchronized (ContainerConfigurationPolicy.class) {
            return sInstallWhiteList.add(packageName);
        }
    }

    public boolean removePackageFromInstallWhiteList(String packageName) {
        synchronized (ContainerConfigurationPolicy.class) {
            return sInstallWhiteList.remove(packageName);
        }
    }

    public List<String> getPackagesFromInstallWhiteList() {
        synchronized (ContainerConfigurationPolicy.class) {
            return new ArrayList<>(sInstallWhiteList);
        }
    }
}
