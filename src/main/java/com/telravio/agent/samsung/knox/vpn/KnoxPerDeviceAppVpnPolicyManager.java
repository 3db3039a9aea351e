/*
 * Applies the stored per-device app-to-VPN mappings through the Knox EnterprisePremiumVpnPolicy.
 * loadPolicy reads the map from KnoxProviderUtils into a KnoxPerDeviceAppVpnPolicy. applyPolicy
 * then makes two passes over that map: removals first, then additions, updating the stored rows
 * after each successful platform call. The result is reported once through KnoxNotificationUtils
 * as a total, a success count and a per-package map. KnoxVpnPolicyManager reloads this manager and
 * applies it again after changing VPN profiles.
 */
package com.telravio.agent.samsung.knox.vpn;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.EnterprisePremiumVpnPolicy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class KnoxPerDeviceAppVpnPolicyManager
		extends AbstractKnoxPolicyManager<Knox1Manager>
{
	protected boolean isContainerPolicy () {
		return false;
	}

	public KnoxPerDeviceAppVpnPolicyManager(@NonNull Knox1Manager knoxManager)
	{
		super(knoxManager);
	}

	@Override
	public void applyPolicy()
	{
		KnoxPerDeviceAppVpnPolicy policy = (KnoxPerDeviceAppVpnPolicy)this.getPolicy();
		int total = 0;
		int successCount = 0;
		
		try {
			HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();
			List<KnoxPerDeviceAppVpnPolicyItem> policies = policy.getVpnProfiles();
			
			EnterprisePremiumVpnPolicy premiumVpnPolicy
				= getKnoxManger().getEnterpriseKnoxManager().getEnterpriseVpnPolicy();
			if(premiumVpnPolicy == null)
			{
				// Without the premium policy object nothing can be applied, so every item is
				// reported as failed, deletions included. The total is policies.size() and the
				// success count stays 0.
				LogUtil.warning(TAG, "EnterprisePremiumVpnPolicy object is null, may because we call the GenericVpnPolicy before. Reboot may solve the issue");
				for (KnoxPerDeviceAppVpnPolicyItem p : policies) {
					statusDetails.put("knox_device_vpn_name" + p.packageName, false);
				}
				KnoxNotificationUtils.notify("knox_vpn", policies.size(), successCount, statusDetails);
				return;
			}
			
			// Remove applist from deleted VPN name
			for (final KnoxPerDeviceAppVpnPolicyItem p : policies) {
				// Removals run before any addition, so a package listed both for deletion and for
				// a new mapping loses its old mapping before the new one is set. The stored row is
				// deleted only when the platform call succeeds; otherwise it stays stored.
				if (p.status == KnoxPerDeviceAppVpnPolicyItem.GP_STATUS_DELETE) {
					boolean result = premiumVpnPolicy.removeVpnForApplication(p.packageName);
					LogUtil.info(TAG, "removeVpnForApplication packageName=" + p.packageName
							 + ", result=" + result);
					if (result) {
						KnoxProviderUtils.deletePerDeviceAppVpnMapPolicies(p);
					}
				}
			}
			
			// Add applist to VPN name
			for (final KnoxPerDeviceAppVpnPolicyItem p : policies) {
				// Only non-deleted items count toward total, and deletions get no statusDetails
				// entry.
				if (p.status != KnoxPerDeviceAppVpnPolicyItem.GP_STATUS_DELETE) {
					total++;
					
					// Read VPN list
					String[] pkgList = premiumVpnPolicy.getAllPackagesForProfile(p.vpnName);
					if (pkgList != null)
						LogUtil.debug(TAG, "pkgList map to vpn[" + p.vpnName + "] is:" + Arrays.asList(pkgList).toString());
					else
						LogUtil.debug(TAG, "pkgList map to vpn[" + p.vpnName + "] is null");
					
					// check whether this pkg mapping to this vpn is exist
					if (p.status == KnoxPerDeviceAppVpnPolicyItem.GP_STATUS_COMPLETE) {
						// A complete item is skipped only if the platform still lists its package
						// under the profile; otherwise it is added again. Example: one deleted
						// item, one complete and present, one new that fails gives total 2 and
						// successCount 1.
						if (pkgList != null && Arrays.asList(pkgList).contains(p.packageName)) {
							successCount++;
							LogUtil.debug(TAG, "pkg[" + p.packageName + "]mapping to vpn[" + p.vpnName + "]is exist, so no need update");
							continue;
						}
					}
					
					boolean result = premiumVpnPolicy.addVpnProfileToApp(p.packageName, p.vpnName);
					statusDetails.put("knox_device_vpn_name" + p.packageName, result);
					if (result) {
						successCount++;
						KnoxProviderUtils.updatePerDeviceAppVpnMapStatus(p, KnoxPerDeviceAppVpnPolicyItem.GP_STATUS_COMPLETE);
						LogUtil.info(TAG, "Apply vpn policy successful: packageName=" + p.packageName + ", vpnName=" + p.vpnName);
					} else {
						LogUtil.info(TAG, "Apply vpn policy failed: packageName=" + p.packageName + ", vpnName=" + p.vpnName);
					}
				}
			}
			
			policy.setPolicyApplied(true);
			
			KnoxNotificationUtils.notify("knox_vpn", total, successCount, statusDetails);
		} catch (Exception e) {
			LogUtil.warning(TAG, "Failed to apply per-device-app-vpn policy. \n" + e);
			KnoxNotificationUtils.notify("knox_vpn", false);
		}
	}

	@Override
	public void loadPolicy()
	{
		KnoxPerDeviceAppVpnPolicy polices = new KnoxPerDeviceAppVpnPolicy(KnoxProviderUtils.getPerDeviceAppVpnMap());		
		setPolicy(polices);
	}
}
