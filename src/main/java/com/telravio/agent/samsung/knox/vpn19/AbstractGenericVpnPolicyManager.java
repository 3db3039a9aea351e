/*
 * Binds the agent to third-party VPN vendor services and keeps one policy handle per vendor
 * package, for use by the Knox VPN policy subclasses. applyPolicy reads the profiles from the
 * current policy and passes them, with the IPSec flag, to the subclass's doApplyPolicy. The
 * subclass maps each profile name to a vendor package through getVendorPackage, which builds that
 * map from the provider's generic and enterprise VPN lists. It then calls bindVpnVendor or
 * bindContainerVpnVendor. Each bind registers a receiver for the bind-result broadcast, gets the
 * policy object from the subclass, waits up to 3000 ms on a shared lock for the result, and caches
 * the handle on success. A helper also converts enterprise IPSec entries into GenericVpnProfile
 * objects.
 */
package com.telravio.agent.samsung.knox.vpn19;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.knox.vpn.AbstractVpnPolicy;
import com.telravio.agent.samsung.knox.vpn.EnterpriseVpnKnox;
import com.telravio.agent.samsung.knox.vpn.KnoxPremiumVPNPolicy;
import com.telravio.agent.samsung.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The base class of GenericVpn and GenericPerAppVpn
// T is KnoxPerAppVpnPolicyItem or GenericVpnProfile
public abstract class AbstractGenericVpnPolicyManager<M extends AbstractKnoxManager, T> extends
        AbstractKnoxPolicyManager<M> {

    /**
     * Vendor handles kept after a confirmed bind, keyed by vendor package. An entry is dropped
     * when its package is found uninstalled, so a reinstalled vendor is bound again from scratch.
     */
    private Map<String, IGenericVpnPolicy> mVendorCache = new HashMap<String, IGenericVpnPolicy>();
    /**
     * Same role as mVendorCache for bindContainerVpnVendor, whose handles are obtained with
     * isContainer true.
     */
    private Map<String, IGenericVpnPolicy> mContainerVendorCache = new HashMap<String, IGenericVpnPolicy>();
    /**
     * Last bind status broadcast for each vendor, written only by mVPNBindReciever. Entries are
     * never cleared here, so an earlier true lets a later bind of that vendor skip the wait.
     */
    private Map<String, Boolean> mBindResult = new HashMap<String, Boolean>();
    private Map<String, Boolean> mContainerBindResult = new HashMap<String, Boolean>();
    /**
     * Lock shared by both receivers and both bind methods. The bind methods hold it from
     * registering the receiver until wait() releases it, so a result can only be recorded and
     * notified while the binder is waiting.
     */
    private Object mWaitObj = new Object();
    /**
     * Milliseconds passed to Object.wait, so a bind waits at most about three seconds for its
     * broadcast.
     */
    private static final int VENDOR_BIND_TIMEOUT = 3000;

    private boolean mIsIPSec;

    /**
     * Profile name to vendor package, built lazily by getVendorPackage and replaced whole by
     * reloadVpnProfiles.
     */
    private Map<String, String> mVpnVendorMap;

    /**
     * Registered only for the length of a bindVpnVendor call. It stores the broadcast's vendor and
     * status under mWaitObj, with the status false when the extra is absent, and wakes the waiting
     * bind.
     */
    private BroadcastReceiver mVPNBindReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(
                    ACTION_VPN_BIND_RESULT)) {
                String vendorName = intent.getStringExtra(BIND_VENDOR);
                boolean status = intent.getBooleanExtra(
                        BIND_STATUS, false);
                LogUtil.debug(TAG, "Vendor bind result: "
                        + vendorName + "=" + status);
                synchronized(mWaitObj) {
                    mBindResult.put(vendorName, status);
                    mWaitObj.notifyAll();
                }
            }
        }
    };

    /**
     * Counterpart of mVPNBindReciever for container binds. Both receivers notify mWaitObj, so a
     * waiter may be woken by either and then reads only its own result map.
     */
    private BroadcastReceiver mContainerVPNBindReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(
                    ACTION_VPN_BIND_RESULT)) {
                String vendorName = intent.getStringExtra(BIND_VENDOR);
                boolean status = intent.getBooleanExtra(
                        BIND_STATUS, false);
                LogUtil.debug(TAG, "Container vendor bind result: "
                        + vendorName + "=" + status);
                synchronized (mWaitObj) {
                    mContainerBindResult.put(vendorName, status);
                    mWaitObj.notifyAll();
                }
            }
        }
    };

    private static final String BIND_STATUS = "vpn_bind_status";
    private static final String BIND_VENDOR = "vpn_bind_vendor";
    private static final String ACTION_VPN_BIND_RESULT = "com.samsung.android.mdm.VPN_BIND_RESULT";

    protected AbstractGenericVpnPolicyManager(M knoxManager, boolean isIPSec) {
        super(knoxManager);
        mIsIPSec = isIPSec;
    }

    /**
     * Get all vpn profiles (GenericVpnProfile or KnoxPerAppVpnPolicyItem)
     */
    protected List<T> getProfiles() {
        // Stays null when the current policy is not an AbstractVpnPolicy; applyPolicy passes that
        // null to doApplyPolicy unchanged.
        List<T> result = null;
        AbstractKnoxPolicy policy = getPolicy();
        if (policy instanceof AbstractVpnPolicy) {
            AbstractVpnPolicy vpPolicy = (AbstractVpnPolicy) policy;
            result = vpPolicy.getVpnProfiles();
        }
        return result;
    }

    @Override
    public void applyPolicy() {
        // setApplied gets the subclass's overall result, so any failure that doApplyPolicy reports
        // marks the whole policy as not applied.
        boolean applied = doApplyPolicy(getProfiles(), mIsIPSec);
        setApplied(applied);
    }

    protected abstract boolean doApplyPolicy(List<T> profiles, boolean mIsIPSec);

    protected abstract IGenericVpnPolicy getGenericVpnPolicy(String vendorPkg,
            boolean isContainer);

    /**
     * Return null if IGenericVpnPolicy object is not normal
     */
    protected synchronized IGenericVpnPolicy bindVpnVendor(String vendorPkg) {
        LogUtil.info(TAG, "Bind vpn vendor, vendor=" + vendorPkg);
        IGenericVpnPolicy genericVpnPolicy = null;
        // Checks run in this order: null package, package not installed (which also evicts a
        // cached handle), cached handle, and only then a real bind.
        if (vendorPkg == null) {
            return null;
        } else if (!checkVenderExist(vendorPkg)) {
            LogUtil.warning(TAG, "vender:" + vendorPkg + " doesn't exist");
            if (mVendorCache.containsKey(vendorPkg))
                mVendorCache.remove(vendorPkg);
            return null;
        } else if (mVendorCache.containsKey(vendorPkg)) {
            return mVendorCache.get(vendorPkg);
        } else {
            synchronized (mWaitObj) {
                // 2. Bind vpn vendor
                SamsungAgent.getApp().registerReceiver(mVPNBindReciever,
                        new IntentFilter(ACTION_VPN_BIND_RESULT));

                // The receiver is registered before this call, so any result broadcast from here
                // on is caught. It stays blocked on mWaitObj until wait() below releases the lock.
                genericVpnPolicy = getGenericVpnPolicy(vendorPkg, false);
                // An unsupported policy object ends the bind with null. The receiver is
                // unregistered on this path too, because the shared unregister further down is not
                // reached.
                if (!genericVpnPolicy.isGenericVpnPolicySupport()) {
                    LogUtil.warning(
                            TAG,
                            "GenericVpnPolicy object is null, may because we call the EnterprisePremiumVpnPolicy before. Reboot may solve the issue");
                    SamsungAgent.getApp().unregisterReceiver(mVPNBindReciever);
                    return null;
                }

                // Wait for the bind result unless the vendor is already bound
                if (mBindResult.get(vendorPkg) != null
                        && mBindResult.get(vendorPkg).booleanValue()) {
                    LogUtil.debug(TAG, "Already binded the vendor.");
                } else {
                    try {
                        LogUtil.debug(TAG, "Bind vpn vendor, wait... "
                                + vendorPkg);
                        // Waits once rather than in a loop: the first notify from either receiver,
                        // or 3000 ms, ends the wait, and the map check below decides the outcome.
                        // An interrupt is only logged.
                        mWaitObj.wait(VENDOR_BIND_TIMEOUT);
                    } catch (InterruptedException e) {
                        LogUtil.warning(TAG, e);
                    }
                }

                // Unregistered on every path that reached the wait, so the receiver is active only
                // during a bind.
                SamsungAgent.getApp().unregisterReceiver(mVPNBindReciever);

                // 3. Check whether vendor bind success
                if (!mBindResult.containsKey(vendorPkg)
                        || !mBindResult.get(vendorPkg).booleanValue()) {
                    LogUtil.warning(TAG, "Didn't get bind result or bind failed.");
                    return null;
                } else {
                    mVendorCache.put(vendorPkg, genericVpnPolicy);
                }
            }
            LogUtil.info(TAG, "Policy object = " + genericVpnPolicy); // For
                                                                        // debug
            return genericVpnPolicy;
        }
    }

    /**
     * Return null if IGenericVpnPolicy object is not normal
     */
    protected synchronized IGenericVpnPolicy bindContainerVpnVendor(String vendorPkg) {
        LogUtil.info(TAG, "Bind vpn vendor for container, vendor=" + vendorPkg);
        IGenericVpnPolicy genericVpnPolicy = null;
        // Container binds also require an owned container and a Knox2 manager, and they check
        // installation through the Knox manager rather than the package manager.
        if (!getKnoxManger().hasOwnContainers()) {
            LogUtil.debug(TAG, "There isn't owned container");
            return null;
        } else if(!(getKnoxManger() instanceof AbstractNewKnoxManager)){
            LogUtil.debug(TAG, "It isn't knox2 device");
            return null;
        } else if (vendorPkg == null) {
            return null;
        } else if (!getKnoxManger().isPackageInstalled(vendorPkg)) {
            LogUtil.warning(TAG, " container vender :" + vendorPkg + " doesn't exist");
            if (mContainerVendorCache.containsKey(vendorPkg))
                mContainerVendorCache.remove(vendorPkg);
            return null;
        } else if (mContainerVendorCache.containsKey(vendorPkg)) {
            return mContainerVendorCache.get(vendorPkg);
        } else {
            // Same register, obtain, wait, unregister and check sequence as bindVpnVendor, but
            // with isContainer true and the container result map and cache.
            synchronized (mWaitObj) {
                // 2. Bind vpn vendor
                SamsungAgent.getApp().registerReceiver(mContainerVPNBindReciever,
                        new IntentFilter(ACTION_VPN_BIND_RESULT));

                genericVpnPolicy = getGenericVpnPolicy(vendorPkg, true);
                if (!genericVpnPolicy.isGenericVpnPolicySupport()) {
                    LogUtil.warning(
                            TAG,
                            "GenericVpnPolicy object is null, may because we call the EnterprisePremiumVpnPolicy before. Reboot may solve the issue");
                    SamsungAgent.getApp().unregisterReceiver(mContainerVPNBindReciever);
                    return null;
                }

                // Wait for the bind result unless the vendor is already bound
               if (mContainerBindResult.get(vendorPkg) != null
                        && mContainerBindResult.get(vendorPkg).booleanValue()) {
                    LogUtil.debug(TAG, "Already binded the container vendor.");
                } else {
                    try {
                        LogUtil.debug(TAG, "Bind vpn container vendor, wait... "
                                + vendorPkg);
                        mWaitObj.wait(VENDOR_BIND_TIMEOUT);
                    } catch (InterruptedException e) {
                        LogUtil.warning(TAG, e);
                    }
                }

                SamsungAgent.getApp().unregisterReceiver(mContainerVPNBindReciever);

                // 3. Check whether vendor bind success
                if (!mContainerBindResult.containsKey(vendorPkg)
                        || !mContainerBindResult.get(vendorPkg).booleanValue()) {
                    LogUtil.warning(TAG, "Didn't get bind result or bind failed for container vender.");
                    return null;
                } else {
                    mContainerVendorCache.put(vendorPkg, genericVpnPolicy);
                }
            }

            LogUtil.info(TAG, "Policy object for container vender = " + genericVpnPolicy);
            return genericVpnPolicy;
        }
    }

    /**
     * Builds the map on first use. Returns null for an unknown profile name, which bindVpnVendor
     * turns into a null handle.
     */
    protected String getVendorPackage(String profileName) {
        if (mVpnVendorMap == null) {
            reloadVpnProfiles();
        }
        return mVpnVendorMap.get(profileName);
    }

    protected void reloadVpnProfiles() {
        // A fresh map drops profiles that no longer exist. Enterprise entries are added after
        // generic ones, so a name present in both maps to the fixed enterprise vendor package.
        mVpnVendorMap =  new HashMap<String, String>();
        List<GenericVpnProfile> profiles = KnoxProviderUtils
                .getGenericVpnList();
        for (GenericVpnProfile p : profiles) {
            mVpnVendorMap.put(p.profileName, p.vendorPackage);
        }

        List<EnterpriseVpnKnox>  vpnList = KnoxProviderUtils.getVpnList();
        for (EnterpriseVpnKnox p: vpnList) {
            mVpnVendorMap.put(p.name, "com.mocana.vpn.android");
        }
    }

    /**
     * Asks the package manager for the package info; NameNotFoundException means the package is
     * not installed and yields false.
     */
    private boolean checkVenderExist(String vendorPkg) {
        try {
            SamsungAgent.getApp().getPackageManager().getPackageInfo(vendorPkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.debug(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Null or empty input yields an empty, non-null list. Otherwise each item is converted one to
     * one, in order.
     */
    protected List<GenericVpnProfile> convertEnterpriseVpnListToGenericVpnlist(
            List<EnterpriseVpnKnox> enterpriseVpnList) {
        List<GenericVpnProfile> genericVpnlist = new ArrayList<GenericVpnProfile>();
        if (enterpriseVpnList != null && enterpriseVpnList.size() > 0) {
            for (EnterpriseVpnKnox item : enterpriseVpnList) {
                genericVpnlist.add(convertEnterpriseVpnItemToGenericVpnItem(item));
            }
        }

        return genericVpnlist;
    }

    /**
     * Copies an enterprise IPSec entry into a GenericVpnProfile field by field, with a fixed ipsec
     * type and a fixed vendor package.
     */
    private GenericVpnProfile convertEnterpriseVpnItemToGenericVpnItem(EnterpriseVpnKnox enterpriseVpnItem) {
        GenericVpnProfile profile = new GenericVpnProfile();
        profile.profileName = enterpriseVpnItem.name;
        profile.profileAttribute.profileName = enterpriseVpnItem.name;
        profile.profileAttribute.vpnType = "ipsec";
        // Enterprise vpn profiles are always mapped to the mocana vendor
        profile.vendorPackage = "com.mocana.vpn.android";
        // Take the vpn mode from the premium vpn policy
        KnoxPremiumVPNPolicy vpnModePolicy = new KnoxPremiumVPNPolicy();
        // A new KnoxPremiumVPNPolicy is created for every converted item, and its boolean mode
        // becomes 1 when true and 0 when false.
        profile.vpnModeOfOperation = vpnModePolicy.mVpnModeOfOperation ? 1 : 0;
        profile.profileAttribute.host = enterpriseVpnItem.host;
        profile.profileAttribute.isUserAuthEnabled = enterpriseVpnItem.isUserAuthEnabled;
        // there isn't a exact value to map the splittunnel type
        profile.profileAttribute.vpnRouteType = enterpriseVpnItem.isDefaultrouteEnabled ? 0 : 1;

        // The IPSec settings go into a new IPSecProfile. Some fields are renamed on the way:
        // groupname becomes identity, iPSecIDType becomes identityType and p1DHGroup becomes
        // dhGroup.
        profile.ipsecProfile = new GenericVpnProfile.IPSecProfile();
        profile.ipsecProfile.authenticationType = enterpriseVpnItem.authMethod;
        profile.ipsecProfile.deadPeerDetect = enterpriseVpnItem.deadPeerDetect;
        profile.ipsecProfile.forwardRoutes = enterpriseVpnItem.forwardRoutes;
        profile.ipsecProfile.identity = enterpriseVpnItem.groupname;
        profile.ipsecProfile.identityType = enterpriseVpnItem.iPSecIDType;
        profile.ipsecProfile.ikeVersion = enterpriseVpnItem.ikeVersion;
        profile.ipsecProfile.mobikeEnabled = enterpriseVpnItem.mobikeEnabled;
        profile.ipsecProfile.dhGroup = enterpriseVpnItem.p1DHGroup;
        profile.ipsecProfile.p1Mode = enterpriseVpnItem.p1Mode;
        profile.ipsecProfile.password = enterpriseVpnItem.password;
        profile.ipsecProfile.pfs = enterpriseVpnItem.pfs;
        profile.ipsecProfile.psk = enterpriseVpnItem.psk;
        profile.ipsecProfile.splitTunnelType = enterpriseVpnItem.splitTunnelType;
        profile.ipsecProfile.username = enterpriseVpnItem.username;

        // Certificate paths, the certificate password and status are copied unchanged.
        profile.userCertPath = enterpriseVpnItem.userCertPath;
        profile.userCertPassword = enterpriseVpnItem.userCertPwd;
        profile.caCertPath = enterpriseVpnItem.caCertPath;

        profile.status = enterpriseVpnItem.status;
        return profile;
    }

}
