// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Apps of one container, kept in memory. A stand-in cannot install apps into a container, so it
 * holds none: installing is refused, and so are uninstalling, starting and stopping. Lists,
 * shortcuts, enabled state and data written for an app are stored as set.
 */
public class ContainerApplicationPolicy {
    private static final Map<String, Set<String>> sLists = new HashMap<>();
    private static final Map<String, byte[]> sData = new HashMap<>();

    private final int mContainerId;

    public ContainerApplicationPolicy(int containerId) {
        mContainerId = containerId;
    }

    private Set<String> list(String name) {
        String key = mContainerId + "/" + name;
        Set<String> set = sLists.get(key);
        if (set == null) {
            set = new LinkedHashSet<>();
            sLists.put(key, set);
        }
        return set;
    }

    private boolean add(String name, List<String> packages) {
        synchronized (ContainerApplicationPolicy.class) {
            if (packages == null) {
                return false;
            }
            list(name).addAll(packages);
            return true;
        }
    }

    private boolean remove(String name, List<String> packages) {
        synchronized (ContainerApplicationPolicy.class) {
            return packages != null && list(name).removeAll(packages);
        }
    }

    private List<String> get(String name) {
        synchronized (ContainerApplicationPolicy.class) {
            return new ArrayList<>(list(name));
        }
    }

    private static List<String> one(String packageName) {
        List<String> packages = new ArrayList<>();
        packages.add(packageName);
        return packages;
    }

    public String[] getPackages() {
        synchronized (ContainerApplicationPolicy.class) {
            return list("installed").toArray(new String[0]);
        }
    }

    /**
     * Always false here, so no package ever reaches the list that getPackages reads and the
     * callback is never called; Knox installs the package into the container and reports the
     * outcome through the callback.
     */
    public boolean installPackage(String packagePath, int installType, EnterpriseContainerCallback callback) {
        return false;
    }

    public boolean uninstallPackage(String packageName, EnterpriseContainerCallback callback) {
        return false;
    }

    public boolean startApp(String packageName, String className) {
        return false;
    }

    public boolean stopApp(String packageName) {
        return false;
    }

    public boolean writeData(String packageName, String fileName, byte[] data) {
        synchronized (ContainerApplicationPolicy.class) {
            if (packageName == null || fileName == null || data == null) {
                return false;
            }
            sData.put(mContainerId + "/" + packageName + "/" + fileName, data.clone());
            return true;
        }
    }

    public boolean setDisableApplication(String packageName) {
        return add("disabled", one(packageName));
    }

    public boolean setEnableApplication(String packageName) {
        return remove("disabled", one(packageName));
    }

    public boolean addHomeShortcut(String packageName) {
        return add("shortcuts", one(packageName));
    }

    public boolean deleteHomeShortcut(String packageName) {
        return remove("shortcuts", one(packageName));
    }

    public boolean addPackageToInstallWhiteList(String packageName) {
        return add("installWhiteList", one(packageName));
    }

    public boolean removePackageFromInstallWhiteList(String packageName) {
        return remove("installWhiteList", one(packageName));
    }

    public List<String> getPackagesFromInstallWhiteList() {
        return get("installWhiteList");
    }

    public boolean addPackagesToClearCacheBlackList(List<String> packages) {
        return add("clearCacheBlackList", packages);
    }

    public boolean removePackagesFromClearCacheBlackList(List<String> packages) {
        return remove("clearCacheBlackList", packages);
    }

    public List<String> getPackagesFromClearCacheBlackList() {
        return get("clearCacheBlackList");
    }

    public boolean addPackagesToClearCacheWhiteList(List<String> packages) {
        return add("clearCacheWhiteList", packages);
    }

    public boolean removePackagesFromClearCacheWhiteList(List<String> packages) {
        return remove("clearCacheWhiteList", packages);
    }

    public List<String> getPackagesFromClearCacheWhiteList() {
        return get("clearCacheWhiteList");
    }

    public boolean addPackagesToClearDataBlackList(List<String> packages) {
        return add("clearDataBlackList", packages);
    }

    public boolean removePackagesFromClearDataBlackList(List<String> packages) {
        return remove("clearDataBlackList", packages);
    }

    public List<String> getPackagesFromClearDataBlackList() {
        return get("clearDataBlackList");
    }

    public boolean addPackagesToClearDataWhiteList(List<String> packages) {
        return add("clearDataWhiteList", packages);
    }

    public boolean removePackagesFromClearDataWhiteList(List<String> packages) {
        return remove("clearDataWhiteList", packages);
    }

    public List<String> getPackagesFromClearDataWhiteList() {
        return get("clearDataWhiteList");
    }
}
