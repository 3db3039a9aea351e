/*
 * Loads the allow and disallow data-sync sub-value lists of profile policy group 29 into a
 * KnoxSyncDataPolicy. It then writes them as sync values onto a KnoxConfigurationType from the
 * com.samsung.android.knox package. loadPolicy must run before applyPolicy(configType), which
 * casts the stored policy, and the no-argument applyPolicy does nothing. Unlike the KNOX2 manager,
 * only the sync value is written, not the permission to change it.
 */
package com.telravio.agent.samsung.knox.syncData;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.KnoxSubValueItem;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.container.KnoxConfigurationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * KNOX sync data manager
 */
public final class KnoxSyncDataManager extends AbstractKnoxPolicyManager<AbstractNewKnoxManager>
{
	
	public KnoxSyncDataManager(@NonNull AbstractNewKnoxManager knoxManager) {
		super(knoxManager);
	}

	
	@Override
	public void loadPolicy() {
		// An empty map stores a fresh policy with neither list set. Otherwise each list is loaded
		// only when its key is present in the group: 7001 for allow and 7002 for disallow.
		Map<Integer, String> policyMap = KnoxProviderUtils.getProfilePolicies(29);
		KnoxSyncDataPolicy newpolicy = new KnoxSyncDataPolicy();
		if (policyMap.isEmpty()) {
			setPolicy(newpolicy);
		}else{
			if (policyMap.containsKey(7001)) {
				newpolicy.setAllowDataSync(KnoxProviderUtils.getSubValueStatusProfile(7001));
			}
			if (policyMap.containsKey(7002)) {
				newpolicy.setDisAllowDataSync(KnoxProviderUtils.getSubValueStatusProfile(7002));
			}
			setPolicy(newpolicy);
		}
		
	}

	@Override
	public void applyPolicy() {
	}

	public void applyPolicy(KnoxConfigurationType configType) {
		KnoxSyncDataPolicy policy = (KnoxSyncDataPolicy)getPolicy();

 		applyAllowDataSync(configType, policy.getAllowDataSync(), true);
 		applyAllowDataSync(configType, policy.getDisAllowDataSync(), false);	
 	}
	
	private void applyAllowDataSync(KnoxConfigurationType configType, List<KnoxSubValueItem> syncList, boolean isAllow) {
		
		if(syncList == null) {
			LogUtil.debug(TAG, "applyAllowDataSync allowSync " + isAllow + " is Null");
			return;
		}
		
		for(KnoxSubValueItem subValue: syncList) {			
			// An entry with fewer than two parts, such as "app" or "app|", is skipped, since
			// trailing empty strings are dropped by split. A null list has already been logged and
			// ignored above.
			String[] valueArray = subValue.subValue.split("\\|");
			if(valueArray == null || valueArray.length < 2) {
				continue;
			}
			String appName = valueArray[0];
			String property = valueArray[1];
			
			LogUtil.debug(TAG, "appName: " + appName + " property: " + property + " isAllow " + isAllow);
			List<String> apps = new ArrayList<String>();
			apps.add(appName);
			// Notifications sync value is inverted
			if(appName.equals("Notifications")) {
				configType.setDataSyncPolicy(apps, property, String.valueOf(!isAllow));
			}
			else {
				configType.setDataSyncPolicy(apps, property, String.valueOf(isAllow));
			}
		}			
	}	
	
}
