package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.knox.vpn.KnoxPerDeviceAppVpnPolicyItem;
import com.telravio.agent.samsung.utils.LogUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Applies per-device app-to-VPN mappings in two passes: every removal (status 1) runs before any
 * install or update, so a removal and an add for the same package and profile in one batch end
 * with the add in place.
 */
public abstract class AbstractKnoxGenericPerDeviceAppVpnPolicyManager<M extends AbstractKnoxManager> extends AbstractGenericVpnPolicyManager<M, KnoxPerDeviceAppVpnPolicyItem> {

    protected AbstractKnoxGenericPerDeviceAppVpnPolicyManager(M knoxManager, boolean isMocanaVpn) {
        super(knoxManager, isMocanaVpn);
    }
    
    @Override
    protected boolean doApplyPolicy(List<KnoxPerDeviceAppVpnPolicyItem> policies, boolean isMocanaVpn) {
        // Starts true and turns false when a vendor cannot be bound in the apply pass or an exception stops the loops.
        // Failures in the removal pass, or failed add calls, leave it true.
        boolean applied = true;
        int successCount = 0;
        int countNeedApply = 0;
        HashMap<String, Boolean> statusDetails = new HashMap<>();
        
        try {
            reloadVpnProfiles();
            // first try remove vpn policy
            for (KnoxPerDeviceAppVpnPolicyItem p : policies) {
                //Policy to remove: try remove previous application settings from VPN client
                if (p.status == KnoxPerDeviceAppVpnPolicyItem.GP_STATUS_DELETE) {
                    //Step1: try bind vendor package which owns VPN profile
                    String vendorPkg = getVendorPackage(p.vpnName);
                    // If the vendor cannot be bound, the provider record is kept, so the removal
                    // is tried again on the next run.
                    IGenericVpnPolicy vpnPolicy = bindVpnVendor(vendorPkg);
                    int result;
                    if (vpnPolicy != null) {
                        //Step2: remove previous application settings from VPN client
                        if (p.packageName.equals("*")) {
                            // Removing all packages needs an AbstractNewKnoxManager. Otherwise
                            // nothing is removed from the client, but the provider record below is
                            // still deleted.
                            if (getKnoxManger() instanceof AbstractNewKnoxManager) {
                                result = vpnPolicy.removeAllPackagesFromVpn(p.vpnName);
                                LogUtil.debug(TAG,"Try to remove previous All-Device-APP-VPN policy for profile: " 
                                        + p.vpnName + ", result=" + result);
                            }
                        } else {
                            result = vpnPolicy.removePackagesFromVpn(new String[]{p.packageName}, p.vpnName);
                            LogUtil.debug(TAG,"Try to remove previous Per-Device-APP-VPN policy for profile: " 
                                    + p.packageName + ":" + p.vpnName + ", result=" + result);
                        }                        
                        //Step3: Delete record from provider and application settings is removed
                        if (isMocanaVpn) {
                            // The record is deleted whatever the remove call returned.
                            KnoxProviderUtils.deletePerDeviceAppVpnMapPolicies(p);
                        } else {
                            KnoxProviderUtils.deletePerDeviceAppVpnMap2Policies(p);
                        }
                    }
                }
            }

            // doing generic knox per-device vpn policy
            for (KnoxPerDeviceAppVpnPolicyItem p : policies) {
                //Install and update policy, apply application settings to VPN client
                if (p.status != KnoxPerDeviceAppVpnPolicyItem.GP_STATUS_DELETE) {
                    // Counts every non-removal item, including ones whose vendor cannot be bound.
                    // This is the total passed to the notification.
                    countNeedApply++;
                    //Step1: try bind vendor package which owns VPN profile
                    String vendorPkg = getVendorPackage(p.vpnName);
                    IGenericVpnPolicy vpnPolicy = bindVpnVendor(vendorPkg);
                    int result;
                    if (vpnPolicy != null) {
                        //Step2: get package list which are  mapping to p.vpnName
                        String[] pkgList = vpnPolicy.getAllPackagesInVpnProfile(p.vpnName);
                        if (pkgList != null) {
                            LogUtil.debug(TAG, "pkgList map to vpn[" + p.vpnName + "] is:" + Arrays.asList(pkgList).toString());
                        } else {
                            LogUtil.debug(TAG, "pkgList map to vpn[" + p.vpnName + "] is null");
                        }
                        //the mapping package and vpn is exist and special package is included in list so no need to reapply
                        if ((p.status == KnoxPerDeviceAppVpnPolicyItem.GP_STATUS_COMPLETE) &&
                            ((p.packageName.equals("*")&&pkgList!= null
                                 && getKnoxManger() instanceof AbstractNewKnoxManager) ||
                            (!p.packageName.equals("*")
                                 && pkgList!=null && Arrays.asList(pkgList).contains(p.packageName)))
                            ) {                               
                            //the package and vpn mapping record is still be same as provider.
                            successCount ++;
                            // Counted as a success without re-adding or re-activating. For "*",
                            // any non-null list, even an empty one, counts as already mapped.
                            LogUtil.debug(TAG, "pkg[" + p.packageName + "]mapping to vpn[" + p.vpnName +"]is exist, so no need update");
                            continue;
                        }
                        //If not returned above, the mapping records have to reapplied.
                        //Only insert/update policy can reach here.
                        if (p.packageName.equals("*")) {
                            if (getKnoxManger() instanceof AbstractNewKnoxManager) {
                                //Step3: Add All packages to VPN
                                result = vpnPolicy.addAllPackagesToVpn(p.vpnName);
                            } else {
                                // all-packages mapping needs Knox 2.0+, nothing to apply
                                successCount ++;
                                // No provider status update, no statusDetails entry and no
                                // activation happen for this item.
                                continue;
                            }
                        } else {
                            result = vpnPolicy.addPackagesToVpn(new String[]{p.packageName}, p.vpnName);
                        }
                        // The key holds only the package name, so the same package mapped to two
                        // profiles keeps only the last result. For example, "*" gives
                        // "knox_device_vpn_name*".
                        statusDetails.put("knox_device_vpn_name" + p.packageName, result == 0);
                        if (result == 0) {
                            successCount ++;
                            if (isMocanaVpn) {
                                // Status 2 lets the next run take the skip path above while the
                                // mapping is still present.
                                KnoxProviderUtils.updatePerDeviceAppVpnMapStatus(p,  KnoxPerDeviceAppVpnPolicyItem.GP_STATUS_COMPLETE);
                            } else {
                                KnoxProviderUtils.updatePerDeviceAppVpnMap2Status(p,  KnoxPerDeviceAppVpnPolicyItem.GP_STATUS_COMPLETE);
                            }
                            LogUtil.info(TAG, "Apply vpn policy successful: packageName=" + p.packageName + 
                                    ", vpnName=" + p.vpnName +", result=" + result);
                        } else {
                            LogUtil.info(TAG, "Apply vpn policy failed: packageName=" + p.packageName + 
                                    ", vpnName=" + p.vpnName +", result=" + result);
                        }
                        
                        // Runs whether or not the add succeeded. Its result does not affect the
                        // counts.
                        result = vpnPolicy.activateVpnProfile(p.vpnName, true);
                        LogUtil.debug(TAG, "Activate vpn profile: " + result);
                    } else {
                        LogUtil.warning(TAG, "Cannot bind vpn vendor, vendorPkg=" + vendorPkg);
                        statusDetails.put("knox_device_vpn_name" + p.packageName, false);
                        applied = false;
                    }
                }
            }
        } catch (SecurityException e) {
            // An exception stops the loop. Later items are not processed, and applied is set to
            // false.
            applied = false;
            LogUtil.warning(TAG, "Failed to apply generic per-device-app-vpn policy. \n" + e);
        } catch (IllegalArgumentException e) {
            applied = false;
            LogUtil.warning(TAG, "Failed to apply generic per-device-app-vpn policy. \n" + e);
        }
        // Always sent, with the counts reached so far.
        KnoxNotificationUtils.notify("knox_vpn", 
                countNeedApply, successCount, statusDetails);
        return applied;
     
    }
    
    @Override
    protected boolean isContainerPolicy() {
        return false;
    }
    
    
}
