/*
 * Brings the device's TIMA keystore state in line with the loaded TimaKeyStorePolicy and reports
 * the outcome as a single notification item. The base class's loadPolicy must run first, because
 * applyPolicy casts the stored policy and gets the enterprise Knox manager through getKnoxManger.
 */
package com.telravio.agent.samsung.knox.timakeystore;

import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.keystore.TimaKeystore;

import java.util.HashMap;

/**
 * KNOX2 tima key store manager
 */
public final class Knox2TimaKeyStoreManager extends AbstractKnoxTimaPlayStoreManager<AbstractNewKnoxManager>
{
	
	public Knox2TimaKeyStoreManager(AbstractNewKnoxManager knoxManager) {
		super(knoxManager);
	}

	@Override
	public void applyPolicy() {
		// success starts true so that a keystore already in the wanted state counts as applied. In
		// that case no enable call is made and the report is 1 success out of 1.
		boolean success = true;
		int successCount = 0;
		int total = 1;
		
		HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();
		try {
			TimaKeyStorePolicy policy = (TimaKeyStorePolicy)getPolicy();
			EnterpriseKnoxManager ekm = getKnoxManger().getEnterpriseKnoxManager();
			TimaKeystore tks = ekm.getTimaKeystorePolicy();
			LogUtil.debug(TAG, "Before is Tima Key Store enable " + tks.isTimaKeystoreEnabled() + " timaKeyStore " + policy.isTimaKeyStoreEnabled());
			if (tks.isTimaKeystoreEnabled() != policy.isTimaKeyStoreEnabled()) {
				success = tks.enableTimaKeystore(policy.isTimaKeyStoreEnabled());
				LogUtil.debug(TAG, "set TimaKeyStore to " + policy.isTimaKeyStoreEnabled() + " success: " + success);
			}
			if (success) {
				successCount++;
			}
			LogUtil.debug(TAG, "After is Tima Key Store enable " + tks.isTimaKeystoreEnabled() + " timaKeyStore " + policy.isTimaKeyStoreEnabled());
			// This line is reached only when no SecurityException was thrown, so a rejected call
			// leaves the policy unmarked. A false return from enableTimaKeystore still reaches
			// this line.
			policy.setPolicyApplied(true);
		} catch (SecurityException e) {
			LogUtil.warning(TAG, "Failed to apply Tima KeyStore policy. \n" + e);
			success = false;
		}
		
		statusDetails.put("knox_timakeystore_enable", success);
		KnoxNotificationUtils.notify("knox_timakeystore", total, successCount, statusDetails);
	}

}
