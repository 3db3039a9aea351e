/*
 * Applies the per-app VPN mappings stored by the provider to a KNOX container's
 * ContainerVpnPolicy. loadPolicy wraps the provider's map in a KnoxPerAppVpnPolicy and must run
 * before applyPolicy, which casts it. applyPolicy makes two passes over the same list: first it
 * removes entries marked for deletion, then it adds or confirms the rest. It writes each success
 * back to the provider and sends one summary notification.
 */
package com.telravio.agent.samsung.knox.vpn;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.ContainerVpnPolicy;
import com.sec.enterprise.knox.EnterpriseContainerManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * KNOX Per App VPN manager
 */
public class KnoxPerAppVpnPolicyManager extends AbstractKnoxPolicyManager<Knox1Manager>
{
	public KnoxPerAppVpnPolicyManager(@NonNull Knox1Manager knoxManager)
	{
		super(knoxManager);
	}

	@Override
	public void applyPolicy() {
		KnoxPerAppVpnPolicy policy = (KnoxPerAppVpnPolicy)getPolicy();
		try {
			EnterpriseContainerManager ecm = getKnoxManger().getEnterpriseContainerManager();
			ContainerVpnPolicy vpnPolicy = ecm.getContainerVpnPolicy();
			int successCount = 0, countNeedApply = 0;
			HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();
			List<KnoxPerAppVpnPolicyItem> policies = policy.getVpnProfiles();
			// remove previous removed policies 
			for(KnoxPerAppVpnPolicyItem p : policies) {
				if(p.status == KnoxPerAppVpnPolicyItem.GP_STATUS_DELETE) {
					boolean result;
					// "*" stands for the whole container rather than one app, so the profile-wide
					// call is used instead of the per-app call.
					if ("*".equals(p.packageName)) {
						result = vpnPolicy.removeVPNProfile();
						LogUtil.debug(TAG, "Try to remove previous All-APP-VPN policy for profile: " + p.vpnName + ", result=" + result);
					} else {
						result = vpnPolicy.removeVpnForApplication(p.packageName);
						LogUtil.debug(TAG, "Try to remove previous Per-APP-VPN policy for profile: " + p.packageName + ":" + p.vpnName + ", result=" + result);
					}

					// Delete the remove data from database
					if (result) {
						KnoxProviderUtils.deletePerAppVpnMapPolicies(p);
					}
				}
			}
			
			for(KnoxPerAppVpnPolicyItem p: policies)
			{
				if (p.status != KnoxPerAppVpnPolicyItem.GP_STATUS_DELETE) {
					countNeedApply++;
					String[] pkgList = vpnPolicy.getAllPackagesForProfile(p.vpnName); 
					if (pkgList != null) {
						LogUtil.debug(TAG, "pkgList map to vpn["+p.vpnName+"] is:" + Arrays.asList(pkgList).toString());
					} else {
						LogUtil.debug(TAG, "pkgList map to vpn["+p.vpnName+"] is null");
					}
					
					// A COMPLETE entry is accepted only while the platform still lists packages
					// for its profile; otherwise it is applied again. Example: with items DELETE,
					// COMPLETE with packages, and a failing INIT, the report is 1 success of 2
					// needed, and statusDetails holds only the failed item.
					if((p.status == KnoxPerAppVpnPolicyItem.GP_STATUS_COMPLETE) && pkgList != null){
						successCount++;
						LogUtil.debug(TAG, "pkg["+p.packageName+"]mapping to vpn["+p.vpnName+"]is exist, so no need update");
					} else {
						boolean result;
						if ("*".equals(p.packageName)) {
							result = vpnPolicy.addVpnProfile(p.vpnName);
						} else {
							result = vpnPolicy.addVpnProfileToApp(p.packageName, p.vpnName);						
						}
						
						// The key includes the package name, so two entries for the same package
						// keep only the later result.
						statusDetails.put("knox_vpn_name" + p.packageName, result);
						if(result) {
							successCount++;
							
							// Update Vpn Map Status to complete
							KnoxProviderUtils.updatePerAppVpnMapStatus(p, KnoxPerAppVpnPolicyItem.GP_STATUS_COMPLETE);
							LogUtil.info(TAG, "Apply vpn policy successful: packageName=" + p.packageName + ", profile=" + p.vpnName);
						} else {
							LogUtil.info(TAG, "Apply vpn policy failed: packageName=" + p.packageName + ", profile=" + p.vpnName);
						}
					}							
				}
			}

			// The changed flag is cleared even when some additions failed. An exception skips this
			// line, leaving the policy marked as changed.
			policy.setPolicyApplied(true);
			
			KnoxNotificationUtils.notify("knox_vpn", countNeedApply, successCount, statusDetails);

		} catch (Exception e) {
			LogUtil.warning(TAG, "Failed to apply per-app-vpn policy. \n" + e);
			KnoxNotificationUtils.notify("knox_vpn", false);
		}
	}

	@Override
	public void loadPolicy() {
		KnoxPerAppVpnPolicy polices = new KnoxPerAppVpnPolicy(KnoxProviderUtils.getPerAppVpnMap());		 
		setPolicy(polices);
	}
}
