package com.telravio.agent.samsung;

import android.content.ComponentName;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Exposes Knox policy calls from the com.samsung.android.knox packages. Every public method starts
 * with ensureCallerPermission. If that check fails, the method returns false, or an empty list,
 * without touching Knox. Otherwise it calls the matching Knox policy and turns a SecurityException
 * into a false result. Only SecurityException is caught, so any other runtime exception from Knox
 * reaches the caller. All methods are synchronized on this instance, so one service object never
 * runs two policy calls at once.
 */
public class SAFEAgentServiceNewNamespace extends SAFEAgentServiceBase {
    /**
     * Must be non-null before any caller passes the permission check. Every method except
     * powerOffDevice dereferences it right after that check succeeds.
     */
    private EnterpriseDeviceManager mEDM;

    @Override
    public synchronized boolean setRoamingSync(boolean enable) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "setRoamingSync-begin enable: " + enable);
        boolean ret = ensureCallerPermission();
        if (ret) {
            try {
                RoamingPolicy roaming = mEDM.getRoamingPolicy();
                roaming.setRoamingSync(enable);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.debug(tag, e.getMessage());
            }
        }
        LogUtil.debug(tag, "setRoamingSync-end");
        return ret;
    }

    @Override
    public synchronized boolean setRoamingVoiceCalls(boolean enable) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "setRoamingVoiceCalls-begin enable: " + enable);
        boolean ret = ensureCallerPermission();
        if (ret) {
            try {
                RoamingPolicy roaming = mEDM.getRoamingPolicy();
                roaming.setRoamingVoiceCalls(enable);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.debug(tag, e.getMessage());
            }
        }
        LogUtil.debug(tag, "setRoamingVoiceCalls-end");
        return ret;
    }

    @Override
    public synchronized boolean enableRebootBanner(boolean isEnrolled) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "enableRebootBanner-->Begin, isEnrolled=" + isEnrolled);
        boolean ret = ensureCallerPermission();
        if (ret) {
            BootBanner banner = mEDM.getBootBanner();
            try {
                ret = banner.enableRebootBanner(isEnrolled);
            } catch (SecurityException e) {
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }

        LogUtil.debug(tag, "enableRebootBanner-->End");
        return ret;
    }

    @Override
    public synchronized boolean isRebootBannerEnabled() {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "isRebootBannerEnabled-->Begin");
        // The result of the permission check is stored here first, and the banner state then
        // overwrites it.
        boolean isBanned = ensureCallerPermission();
        if (isBanned) {
            BootBanner banner = mEDM.getBootBanner();
            try {
                isBanned = banner.isRebootBannerEnabled();
                LogUtil.debug(tag, "banner.isRebootBannerEnabled");
            } catch (SecurityException e) {
                isBanned = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }

        LogUtil.debug(tag, "isRebootBannerEnabled-->End");
        return isBanned;
    }

    @Override
    public synchronized boolean powerOffDevice() {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "powerOffDevice-->Begin");
        boolean ret = ensureCallerPermission();
        if (ret) {
            // This goes through the CustomDeviceManager singleton, not mEDM, so it does not depend
            // on mEDM being set.
            CustomDeviceManager cdm = CustomDeviceManager.getInstance();
            SystemManager kcsm = cdm.getSystemManager();
            try {
                kcsm.powerOff();
                LogUtil.debug(tag, "SystemManager.powerOffDevice");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "powerOffDevice-->End");
        return ret;
    }

    @Override
    public synchronized boolean removeAccountsByType(String type) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "removeAccountsByType-->Begin, type=" + type);
        boolean ret = ensureCallerPermission();
        if (ret) {
            DeviceAccountPolicy deviceAccPolicy = mEDM.getDeviceAccountPolicy();
            try {
                ret = deviceAccPolicy.removeAccountsByType(type);
                LogUtil.debug(tag, "deviceAccPolicy .removeAccountsByType");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "removeAccountsByType-->End");
        return ret;
    }

    @Override
    public synchronized boolean resetCredentialStorage() {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "resetCredentialStorage-->Begin");
        boolean ret = ensureCallerPermission();
        if (ret) {
            CertificateProvisioning certProvisioning = mEDM.getCertificateProvisioning();
            try {
                certProvisioning.resetCredentialStorage();
                LogUtil.debug(tag, "certProvisioning.resetCredentialStorage");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "resetCredentialStorage-->End");
        return ret;
    }

    @Override
    public synchronized boolean unlockCredentialStorage(String password) {
        String tag = "SAFEAgentServiceNewNamespace";
        // The password is passed to Knox but never written to the log. Keep it out of these log
        // lines.
        LogUtil.debug(tag, "unlockCredentialStorage-->Begin");
        boolean ret = ensureCallerPermission();
        if (ret) {
            CertificateProvisioning certProvisioning = mEDM.getCertificateProvisioning();
            try {
                certProvisioning.unlockCredentialStorage(password);
                LogUtil.debug(tag, "certProvisioning.unlockCredentialStorage");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "unlockCredentialStorage-->End");
        return ret;
    }

    /**
     * L2TP VPN Settings
     *
     * @param profileName VPN profile name.
     * @param enabled     Use secret flag.
     * @param secret      L2TP secret key
     * @return true on success; false otherwise.
     */
    @Override
    public synchronized boolean setL2TPSecret(String profileName, boolean enabled, String secret) {
        String tag = "SAFEAgentServiceNewNamespace";
        // The secret is not logged here or further down. Only the begin and end markers are
        // written.
        LogUtil.debug(tag, "setL2TPSecret-->Begin");
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                // Knox's own boolean is returned, so false can mean Knox refused the setting as
                // well as a permission failure.
                ret = vpnPolicy.setL2TPSecret(profileName, enabled, secret);
                LogUtil.debug(tag, "vpnPolicy.setL2TPSecret");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "setL2TPSecret-->End");
        return ret;
    }

    @Override
    public synchronized boolean setIPSecPreSharedKey(String profileName, String psk) {
        String tag = "SAFEAgentServiceNewNamespace";
        // The pre-shared key is not logged. Unlike the other VPN setters, this Begin line also
        // leaves out the profile name.
        LogUtil.debug(tag, "setIPSecPreSharedKey-->Begin");
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                ret = vpnPolicy.setIPSecPreSharedKey(profileName, psk);
                LogUtil.debug(tag, "vpnPolicy.setIPSecPreSharedKey");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "setIPSecPreSharedKey-->End");
        return ret;
    }

    @Override
    public synchronized boolean isAdminProfile(String profileName) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "isAdminProfile-->Begin" + " profileName=" + profileName);
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                ret = vpnPolicy.isAdminProfile(profileName);
                LogUtil.debug(tag, "vpnPolicy.isAdminProfile");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "isAdminProfile-->End");
        return ret;
    }

    @Override
    public synchronized boolean setDnsServers(String profileName, List<String> dnsServers) {
        String tag = "SAFEAgentServiceNewNamespace";
        // The lists are logged through their toString, so a null list shows as "null". They are
        // then passed to Knox unchanged.
        LogUtil.debug(tag, "setDnsServers-->Begin" + " profileName=" + profileName + " dnsServers=" +dnsServers);
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                // No check is made here for an empty or null list. How Knox treats such a list
                // decides the outcome.
                ret = vpnPolicy.setDnsServers(profileName, dnsServers);
                LogUtil.debug(tag, "vpnPolicy.setDnsServers");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "setDnsServers-->End");
        return ret;
    }

    @Override
    public synchronized boolean setDnsDomains(String profileName, List<String> searchDomains) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "setDnsServers-->Begin" + " profileName=" + profileName + " searchDomains=" + searchDomains);
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                ret = vpnPolicy.setDnsDomains(profileName, searchDomains);
                LogUtil.debug(tag, "vpnPolicy.setDnsDomains");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "setDnsDomains-->End");
        return ret;
    }

    @Override
    public synchronized boolean setForwardRoutes(String profileName, List<String> routes) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "setForwardRoutes-->Begin" + " profileName=" + profileName + " routes=" +routes);
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                ret = vpnPolicy.setForwardRoutes(profileName, routes);
                LogUtil.debug(tag, "vpnPolicy.setForwardRoutes");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "setForwardRoutes-->End");
        return ret;
    }

    @Override
    public synchronized boolean setIpSecIdentifier(String profileName, String ipSecIdentifier) {
        String tag = "SAFEAgentServiceNewNamespace";
        // The identifier is written to the debug log in plain form, unlike the L2TP secret and the
        // pre-shared key.
        LogUtil.debug(tag, "setIpSecIdentifier-->Begin" + " profileName=" + profileName + " ipSecIdentifier=" +ipSecIdentifier);
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                ret = vpnPolicy.setIpSecIdentifier(profileName, ipSecIdentifier);
                LogUtil.debug(tag, "vpnPolicy.setIpSecIdentifier");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "setIpSecIdentifier-->End");
        return ret;
    }

    @Override
    public synchronized boolean allowOnlySecureConnections(boolean enable) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "allowOnlySecureConnections-->Begin" + " enable=" + enable);
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                ret = vpnPolicy.allowOnlySecureConnections(enable);
                LogUtil.debug(tag, "vpnPolicy.allowOnlySecureConnections");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "allowOnlySecureConnections-->End");
        return ret;
    }

    @Override
    public synchronized boolean isOnlySecureConnectionsAllowed() {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "isOnlySecureConnectionsAllowed-->Begin");
        boolean ret = ensureCallerPermission();
        if (ret) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                ret = vpnPolicy.isOnlySecureConnectionsAllowed();
                LogUtil.debug(tag, "vpnPolicy.isOnlySecureConnectionsAllowed");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "isOnlySecureConnectionsAllowed-->End");
        return ret;
    }

    // Application Management
    @Override
    public synchronized boolean addAppPackageNameToBlackList(String packageName) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "addAppPackageNameToBlackList-->Begin " + " packageName=" + packageName);
        boolean ret = ensureCallerPermission();
        if (ret) {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                // The package name is passed through without checks, so null or empty input is
                // left to Knox.
                ret = appPolicy.addAppPackageNameToBlackList(packageName);
                LogUtil.debug(tag, "appPolicy.addAppPackageNameToBlackList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "addAppPackageNameToBlackList-->End");
        return ret;
    }

    @Override
    public synchronized boolean addAppPackageNameToWhiteList(String packageName) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "addAppPackageNameToWhiteList-->Begin " + " packageName=" + packageName);
        boolean ret = ensureCallerPermission();
        if (ret) {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addAppPackageNameToWhiteList(packageName);
                LogUtil.debug(tag, "appPolicy.addAppPackageNameToWhiteList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "addAppPackageNameToWhiteList-->End");
        return ret;
    }

    @Override
    public synchronized boolean addAppPermissionToBlackList(String appPermission) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "addAppPermissionToBlackList-->Begin " + " appPermission=" + appPermission);
        boolean ret = ensureCallerPermission();
        if (ret) {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addAppPermissionToBlackList(appPermission);
                LogUtil.debug(tag, "appPolicy.addAppPermissionToBlackList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "addAppPermissionToBlackList-->End");
        return ret;
    }

    @Override
    public synchronized boolean addAppSignatureToBlackList(String appSignature) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "addAppSignatureToBlackList-->Begin " + " appSignature=" + appSignature);
        boolean ret = ensureCallerPermission();
        if (ret) {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addAppSignatureToBlackList(appSignature);
                LogUtil.debug(tag, "appPolicy.addAppSignatureToBlackList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "addAppSignatureToBlackList-->End");
        return ret;
    }

    @Override
    public synchronized boolean addAppSignatureToWhiteList(String appSignature) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "addAppSignatureToWhiteList-->Begin " + " appSignature=" + appSignature);
        boolean ret = ensureCallerPermission();
        if (ret) {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addAppSignatureToWhiteList(appSignature);
                LogUtil.debug(tag, "appPolicy.addAppSignatureToWhiteList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "addAppSignatureToWhiteList-->End");
        return ret;
    }

    @Override
    public synchronized boolean addHomeShortcut(String pkgName, String homePkgName) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "addHomeShortcut-->Begin " + " pkgName=" + pkgName +
                " homePkgName=" + homePkgName);
        boolean ret = ensureCallerPermission();
        if (ret) {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addHomeShortcut(pkgName, homePkgName);
                LogUtil.info(tag, "AddHomeShortcut for app " + pkgName + " result: " + ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "addHomeShortcut-->End");
        return ret;
    }

    @Override
    public synchronized List<String> getHomeShortcuts(String launcherPkgName, boolean includeHotSeat) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "getHomeShortcuts-->Begin " + " launcherPkgName=" + launcherPkgName +
                ", includeHotSeat: " + includeHotSeat);
        boolean ret = ensureCallerPermission();
        // Created before the permission check so every exit path returns a list rather than null.
        List<String> homeScreenShortcutList = new ArrayList<>();
        if (ret) {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                List<ComponentName> shortcutList = appPolicy.getHomeShortcuts(launcherPkgName, includeHotSeat);
                // A null list or a null entry from Knox is skipped instead of failing the whole
                // lookup.
                if (shortcutList != null) {
                    for (ComponentName cn : shortcutList) {
                        if (cn != null) {
                            // Only the package name of each shortcut is kept, so class names are
                            // lost. Two shortcuts from one package give two equal entries, and
                            // nothing removes duplicates.
                            homeScreenShortcutList.add(cn.getPackageName());
                        }
                    }
                }
                LogUtil.info(tag, "getHomeShortcuts for launcherPkgName " + launcherPkgName);
            } catch (SecurityException e) {
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "getHomeShortcuts-->End");
        return homeScreenShortcutList;
    }

    @Override
    public synchronized boolean deleteHomeShortcut(String pkgName, String homePkgName) {
        String tag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(tag, "deleteHomeShortcut-->Begin " + " pkgName=" + pkgName
                + "  homePkgName=" + homePkgName);
        boolean ret = ensureCallerPermission();
        if (ret) {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.deleteHomeShortcut(pkgName, homePkgName);
                LogUtil.debug(tag, "appPolicy.deleteHomeShortcut");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning(tag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(tag, "deleteHomeShortcut-->End");
        return ret;
    }

}
