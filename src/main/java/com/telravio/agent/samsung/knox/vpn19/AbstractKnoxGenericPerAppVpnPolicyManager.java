/*
 * Applies per-app VPN mappings, each of which ties one package or "*" (all packages) in the Knox
 * container to a named VPN profile, using vendor handles from AbstractGenericVpnPolicyManager.
 * doApplyPolicy first refreshes the profile-to-vendor map. It then removes every item marked for
 * delete, from the vendor and from the provider table chosen by isIPSec. Next it adds the
 * remaining items unless the device already lists them, marks successful adds complete and
 * activates each profile. The counts and per-package results are sent in a knox_vpn notification.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.knox.vpn.KnoxPerAppVpnPolicyItem;
import com.telravio.agent.samsung.utils.LogUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractKnoxGenericPerAppVpnPolicyManager<M extends AbstractKnoxManager>
                            extends AbstractGenericVpnPolicyManager<M, KnoxPerAppVpnPolicyItem> {
    /**
     * Prefix that Knox1 puts before package names in a VPN profile's package list. For example,
     * com.example.app is listed as sec_container_1.com.example.app.
     */
    private static final String KNOX1_CONTAINERIZED_PKG_PREFIX = "sec_container_1.";

    protected AbstractKnoxGenericPerAppVpnPolicyManager(M knoxManager, boolean isIPSec) {
        super(knoxManager, isIPSec);
    }

    @Override
    protected boolean doApplyPolicy(List<KnoxPerAppVpnPolicyItem> profiles, boolean isIPSec) {
        // Turns false when a vendor can't be bound or an exception stops the loops. A failed add
        // shows up only in the notification counts.
        boolean result = true;
        // successCount counts items already mapped or added with result 0. countNeedApply counts
        // every non-delete item. Both go to the notification.
        int successCount = 0;
        int countNeedApply = 0;
        // Per-package add result, keyed by "knox_vpn_name" plus the package name. A repeated
        // package name keeps only its last result.
        HashMap<String, Boolean> statusDetails = new HashMap<>();
        // A SecurityException or IllegalArgumentException skips the remaining items, sets result
        // to false and still reaches the notification. Other exceptions propagate.
        try {
            int containerId = getKnoxManger().getContainerId();
            // Refreshes the profile-to-vendor map so that vendor lookups see the current provider
            // lists.
            reloadVpnProfiles();
            // Remove the mappings of deleted items first (status 1 = delete)
            for (KnoxPerAppVpnPolicyItem policy : profiles) {
                if (policy.status == KnoxPerAppVpnPolicyItem.GP_STATUS_DELETE) {
                    // 1. Get vpn policy object
                    String vendorPackage = getVendorPackage(policy.vpnName);
                    IGenericVpnPolicy genenricVpnPolicy = bindVpnVendor(vendorPackage);
                    // The stored mapping is deleted even when the vendor cannot be bound. Delete
                    // items never change result or either count.
                    if (genenricVpnPolicy == null) {
                        // vendor could not be bound, only the stored mapping is removed
                    } else if ("*".equals(policy.packageName)) {
                        int rs = genenricVpnPolicy.removeAllContainerPackagesFromVpn(containerId, policy.vpnName);
                        LogUtil.debug(TAG,"Try to remove previous All-APP-VPN policy for profile: " + policy.vpnName + ", result=" + rs);
                    } else {
                        int rs = genenricVpnPolicy.removeContainerPackagesFromVpn(containerId,  new String[]{policy.packageName}, policy.vpnName);
                        LogUtil.debug(TAG,"Try to remove previous Per-APP-VPN policy for profile: " + policy.packageName + ":" + policy.vpnName + ", result=" + rs);
                    }
                    // 4. Update status
                    if (isIPSec) {
                        // isIPSec selects which provider table holds the mapping, here and when
                        // the status is updated below.
                        KnoxProviderUtils.deletePerAppVpnMapPolicies(policy);
                    } else {
                        KnoxProviderUtils.deletePerAppVpnMap2Policies(policy);
                    }
                }
            }

            for (KnoxPerAppVpnPolicyItem policy : profiles) {
                if (policy.status != KnoxPerAppVpnPolicyItem.GP_STATUS_DELETE) {
                    // For example, items delete A, complete-and-listed B, and new C added with
                    // result 0 give countNeedApply 2 and successCount 2.
                    countNeedApply++;
                    // 1. Get vpn policy object
                    String vendorPackage = getVendorPackage(policy.vpnName);
                    IGenericVpnPolicy genenricVpnPolicy = bindVpnVendor(vendorPackage);
                    // An unbound vendor fails this item and the overall result, records false for
                    // the package, and the loop moves on to the next item.
                    if (genenricVpnPolicy == null) {
                        LogUtil.warning(TAG, "Cannot bind vpn vendor, vendorPkg=" + vendorPackage);
                        result = false;
                        statusDetails.put("knox_vpn_name" + policy.packageName, false);
                        continue;
                    }

                    // 2. Check whether the mapping already exists on the device
                    String[] pkgList = genenricVpnPolicy.getAllContainerPackagesInVpnProfile(containerId, policy.vpnName);
                    // A null list is only logged and never counts as already mapped, so the item
                    // is added again.
                    if (pkgList != null) {
                        LogUtil.debug(TAG, "pkgList map to vpn[" + policy.vpnName + "] is:"+ Arrays.asList(pkgList).toString());
                    } else {
                        LogUtil.debug(TAG, "pkgList map to vpn[" + policy.vpnName+ "] is null");
                    }
                    // Knox2 lists plain package names, Knox1 lists them with the "sec_container_1." prefix
                    if (policy.status == KnoxPerAppVpnPolicyItem.GP_STATUS_COMPLETE &&
                        pkgList != null &&
                        //for all app
                        ("*".equals(policy.packageName) ||
                        //for a few apps on knox2
                            (!"*".equals(policy.packageName) && Arrays.asList(pkgList).contains(policy.packageName) &&
                            mKnoxManager instanceof AbstractNewKnoxManager) ||
                        //for a few apps on knox1
                        (!"*".equals(policy.packageName) &&
                            Arrays.asList(pkgList).contains(KNOX1_CONTAINERIZED_PKG_PREFIX + policy.packageName) &&
                            mKnoxManager instanceof Knox1Manager))) {
                        // For "*", any non-null list, even an empty one, counts as already mapped
                        // when the item is complete. Such items skip both the add and the
                        // activation.
                        successCount++;
                        LogUtil.debug(TAG, "pkg[" + policy.packageName + "]mapping to vpn[" + policy.vpnName + "]is exist, so no need update");
                        continue;
                    }
                    // 3. Add to VPN
                    int ri;
                    if ("*".equals(policy.packageName)) {
                        ri = genenricVpnPolicy.addAllContainerPackagesToVpn(containerId, policy.vpnName);
                    } else {
                        ri = genenricVpnPolicy.addContainerPackagesToVpn(containerId,
                                new String[]{policy.packageName},
                                policy.vpnName);
                    }

                    // Get VPN status info
                    statusDetails.put("knox_vpn_name" + policy.packageName, ri == 0 ? true : false);

                    // Only result 0 is success. A failure leaves the stored status unchanged, so a
                    // later run tries the item again.
                    if (ri == 0) {
                        successCount++;
                        // 4. Update status (2 = active)
                        if (isIPSec) {
                            KnoxProviderUtils.updatePerAppVpnMapStatus(policy, KnoxPerAppVpnPolicyItem.GP_STATUS_COMPLETE);
                        } else {
                            KnoxProviderUtils.updatePerAppVpnMap2Status(policy, KnoxPerAppVpnPolicyItem.GP_STATUS_COMPLETE);
                        }
                        LogUtil.info(TAG, "Apply vpn policy successful: packageName="+ policy.packageName
                                + ", profile=" + policy.vpnName + ", result=" + ri);
                    } else {
                        LogUtil.info(TAG, "Apply vpn policy failed: packageName="+ policy.packageName
                                + ", profile=" + policy.vpnName + ", result=" + ri);
                    }

                    // Activation follows every add attempt, whether or not the add succeeded, and
                    // its result is only logged.
                    int rs = genenricVpnPolicy.activateVpnProfile(policy.vpnName, true);
                    LogUtil.debug(TAG, "Activate vpn profile: " + rs);
                }
            }
        } catch (SecurityException e) {
            // The remaining items are skipped, but the notification below still reports the counts
            // gathered so far.
            result = false;
            LogUtil.warning(TAG, "Failed to apply generic per-app-vpn policy. \n" + e);
        } catch (IllegalArgumentException e) {
            result = false;
            LogUtil.warning(TAG, "Failed to apply generic per-app-vpn policy. \n" + e);
        }

        // Reached on normal completion and after either caught exception. Delete items are
        // excluded from both counts.
        KnoxNotificationUtils.notify("knox_vpn", countNeedApply,  successCount, statusDetails);
        return result;
    }
}
