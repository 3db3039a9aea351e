/*
 * Reads the allow and disallow data-sync sub-value lists from the provider into a
 * KnoxSyncDataPolicy and writes them onto a container KnoxConfigurationType. loadPolicy must run
 * first, because applyPolicy(configType) casts the stored policy. The no-argument applyPolicy does
 * nothing, so callers apply this policy through the overload that receives the configuration.
 */
package com.telravio.agent.samsung.knox.syncData;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.KnoxSubValueItem;
import com.telravio.agent.samsung.knox.agent.Knox2Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.container.KnoxConfigurationType;

import java.util.ArrayList;
import java.util.List;

/**
 * KNOX2 sync data manager
 */
public final class Knox2SyncDataManager extends AbstractKnoxPolicyManager<Knox2Manager>
{
	
	public Knox2SyncDataManager(
			@NonNull Knox2Manager knoxManager) {
		super(knoxManager);
	}

	
	@Override
	public void loadPolicy() {
		KnoxSyncDataPolicy newPolicy = new KnoxSyncDataPolicy();

		newPolicy.setAllowDataSync(KnoxProviderUtils.getSubValueStatusProfile(5207));
		newPolicy.setDisAllowDataSync(KnoxProviderUtils.getSubValueStatusProfile(5208));
		setPolicy(newPolicy);
	}

	@Override
	public void applyPolicy() {
	}

	public void applyPolicy(KnoxConfigurationType configType) {
		KnoxSyncDataPolicy policy = (KnoxSyncDataPolicy)getPolicy();

 		// The allow list is applied first and the disallow list second, so for an app and property
 		// listed in both, the disallow call is issued last.
 		applyAllowDataSync(configType, policy.getAllowDataSync(), true);
 		applyAllowDataSync(configType, policy.getDisAllowDataSync(), false);	
 	}
	
	private void applyAllowDataSync(KnoxConfigurationType configType, List<KnoxSubValueItem> syncList, boolean isAllow) {
		
		if(syncList == null) {
			LogUtil.debug(TAG, "applyAllowDataSync allowSync " + isAllow + " is Null");
			return;
		}
		
		for(KnoxSubValueItem subValue: syncList) {			
			// Each entry has the form "app|property", so "Contacts|Sync" gives app "Contacts" and
			// property "Sync". Fields after the second are ignored. "Contacts|" splits to a single
			// part because trailing empty strings are dropped, so that entry is skipped.
			String[] valueArray = subValue.subValue.split("\\|");
			if(valueArray == null || valueArray.length < 2) {
				continue;
			}
			String appName = valueArray[0];
			String property = valueArray[1];
			
			LogUtil.debug(TAG, "appName: " + appName + " property: " + property + " isAllow " + isAllow);
			List<String> apps = new ArrayList<String>();
			apps.add(appName);		
			// For every entry, the permission call and the sync value call both receive the same
			// isAllow flag.
			configType.setAllowChangeDataSyncPolicy(apps, property, isAllow);		
			// Notifications sync value is inverted
			if(appName.equals("Notifications")) {
				// For Notifications the written value is the opposite of isAllow, so an allow
				// entry writes "false" and a disallow entry writes "true".
				configType.setDataSyncPolicy(apps, property, String.valueOf(!isAllow));
			}
			else {
				configType.setDataSyncPolicy(apps, property, String.valueOf(isAllow));
			}
		}			
	}	
	
}
