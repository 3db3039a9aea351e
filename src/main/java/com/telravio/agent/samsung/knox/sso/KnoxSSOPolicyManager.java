/*
 * Applies the SSO policy on Knox 1 devices and picks the API at run time. When
 * EnterpriseSSOPolicy2 can be built, it is used with the container id; otherwise an
 * EnterpriseSSOPolicy is fetched from the EnterpriseContainerManager. Both apply paths set the
 * customer id, then the customer info, delete the marked apps, and finally set the whitelist. Each
 * path stores every package in both its plain and "sec_container_1." form, and skips all work once
 * the policy is marked applied. isAllowed reads a stored preference and calls triggerSSOSetup when
 * setup is not recorded. The static isEnterpriseSSOPolicy2Exsit is also used by the Knox 2
 * manager.
 */
package com.telravio.agent.samsung.knox.sso;

import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.knox.agent.KnoxManagerFactory;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseSSOPolicy;
import com.sec.enterprise.knox.EnterpriseSSOPolicy2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class KnoxSSOPolicyManager extends AbstractKnoxSSOPolicyManager<Knox1Manager>{

	public KnoxSSOPolicyManager(Knox1Manager knoxManager) {
		super(knoxManager);
	}
	


	/**
	 * Trigger the SSO setup
	 */
	public void triggerSSOSetup(){
		try{
			// Same probe as applyPolicy, so a device without the second API falls back to the
			// container manager path.
			if (isEnterpriseSSOPolicy2Exsit()) {
				// Constructing the object is the setup step; it is logged and then dropped.
				EnterpriseSSOPolicy2 ssoPolicy = new EnterpriseSSOPolicy2(
						getKnoxManger().getContainerId());
				LogUtil.info(TAG, "Trigger SSOPolicy2 Setup, ssoPolicy="+ssoPolicy.toString());
			} else{
				EnterpriseContainerManager ecm = getKnoxManger().getEnterpriseContainerManager();
				// container may not be created, just ignore
				if(ecm == null){
					LogUtil.debug(TAG, "EnterpriseContainerManager is null, skip");
				}else{
					// Half-second pause before asking the container manager for the policy; a
					// throwable from the sleep is logged and the fetch still goes ahead.
					try {
                        Thread.sleep(500);
                    } catch (Throwable ex) {
                        LogUtil.warning(TAG, ex);
                    }
					EnterpriseSSOPolicy ssoPolicy = ecm.getEnterpriseSSOPolicy();
					LogUtil.info(TAG, "Trigger SSO Setup, ssoPolicy="+ssoPolicy.toString());
				}
			}
		}catch(Exception e){
			LogUtil.warning(TAG, e);
		}
		catch (NoSuchMethodError e) {
			LogUtil.warning(TAG, "SSO API is not supported", e);
		}
	}
	
	/**
	 * Apply policy to KNOX
	 */
	public void applyPolicy() {
		// try to get EnterpriseSSOPolicy2
		if (isEnterpriseSSOPolicy2Exsit()) {
			// The probe builds a throwaway EnterpriseSSOPolicy2, and the path is chosen again on
			// every applyPolicy call.
			applyPolicyWithEnterpriseSSOPolicy2();
		}
		// get EnterpriseSSOPolicy from EnterpriseContainerManager
		else {
			applyPolicyWithEnterpriseSSOPolicy();
		}
	}

	/**
	 * Gated on isPolicyApplied: once a run sets the flag on this policy object, later calls only
	 * log.
	 */
	private void applyPolicyWithEnterpriseSSOPolicy2() {
		KnoxSSOPolicy knoxSSOPolicy = (KnoxSSOPolicy)getPolicy();
		if(knoxSSOPolicy.isPolicyApplied()){
			LogUtil.info(TAG, "Policy was applied.");
		}
		else{
			try{
				// Built from this manager's container id, while the probe uses the id from
				// KnoxManagerFactory.
				EnterpriseSSOPolicy2 ssoPolicy = new EnterpriseSSOPolicy2(getKnoxManger().getContainerId());
				// find existing one firstly
				LogUtil.info(TAG, "Existing customerID:" + ssoPolicy.getSSOCustomerId(SSO_TYPE));
				// Pause after reading the existing customer id and before any write; an
				// interruption is only logged.
				try {
                    Thread.sleep(500);
                } catch (Throwable ex) {
                    LogUtil.warning(TAG, ex);
                }
				// Counts the three tracked writes. The delete is logged but is neither counted nor
				// put in statusDetails. A step succeeds only when it returns 0.
				int total = 0, successCount = 0; 
				HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();
				String customerId = knoxSSOPolicy.getCustomerId();
				int result = ssoPolicy.setSSOCustomerId(SSO_TYPE, customerId);
				LogUtil.info(TAG, "Set customer id "+customerId+", result=" +result);
				statusDetails.put("knox_sso_customer_id", (result == 0));
				total++;
				if(result == 0)
					successCount++;
				
				String customerIcon = knoxSSOPolicy.getCustomerIcon();
				String company = knoxSSOPolicy.getCompany();

				result = ssoPolicy.setCustomerInfo(SSO_TYPE, company, customerIcon);
				LogUtil.info(TAG, "Set customer info result:" + result );
				statusDetails.put("knox_sso_customer_info", (result == 0));
				total++;
				if(result == 0)
					successCount++;
				// marked app needs to be removed first
				List<String> deletedApps = new ArrayList<String>();
				List<String> markedDeleted = KnoxProviderUtils.getDeletedAppWhitelist();
				// A null marked list throws here and ends in the Exception clause with the failure
				// notice. Only apps whose allowed state is true are deleted, so a mark for an app
				// Knox no longer allows is left out of the call.
				for(String app : markedDeleted){
					if(ssoPolicy.getAppAllowedState(SSO_TYPE, app)== true){
						LogUtil.debug(TAG, "Remove previous app whitelist: "+app);
						deletedApps.add(app);
					}
				}
				int deleteResult = ssoPolicy.deleteSSOWhiteList(SSO_TYPE, customerId, deletedApps);
				LogUtil.info(TAG, "Delete SSO whitelist result=" + deleteResult);
				// then add white list
				List<String> whiteListedApp = knoxSSOPolicy.getAllowedAppList();
				List<String> finalAppLst = new ArrayList<String>();
				if(whiteListedApp != null){
					// Every entry yields two: "com.a" adds "com.a" and "sec_container_1.com.a",
					// while "sec_container_1.com.b" adds itself and "com.b". An input holding both
					// forms of one package therefore gives each form twice.
					for(String appPackageName: whiteListedApp){
						finalAppLst.add(appPackageName);
						// need to add the app name with prefix "sec_container_1." and without it
						if(appPackageName.startsWith("sec_container_1.")){
							finalAppLst.add(appPackageName.substring("sec_container_1.".length()));
						}else{
							finalAppLst.add("sec_container_1."+appPackageName);
						}
					}
				}
				// set white list
				result = ssoPolicy.setSSOWhiteList(SSO_TYPE, customerId, finalAppLst);
				String applist = Arrays.toString(finalAppLst.toArray(new String[0])); 
				LogUtil.info(TAG, "Set SSO whitelist " +applist+", result="+result);
				statusDetails.put("knox_sso_whitelist", (result == 0));
				total++;
				if(result == 0)
					successCount++;
				// This runs only when the whitelist delete succeeded. The flag below then blocks any
				// further apply.
				if (deleteResult == 0) {
					KnoxProviderUtils.deleteWhiteListByStatus(2);
					knoxSSOPolicy.setPolicyApplied(true);
				}
				// notification 
				KnoxNotificationUtils.notify("knox_sso", total, successCount, statusDetails);
				
			} catch (Exception e) {
				// Reached from the null-list case and any other runtime failure. The flag stays
				// false, so the next call retries the whole sequence.
				LogUtil.warning(TAG, "Failed to apply SSO policy.\n" + e);
				e.printStackTrace();
				KnoxNotificationUtils.notify("knox_sso", false);
			} catch (NoSuchMethodError e) {
				LogUtil.warning(TAG, "SSO API is not supported", e);
				KnoxNotificationUtils.notify("knox_sso", false);
			}
		}
	}

	/**
	 * Same steps as the EnterpriseSSOPolicy2 path, except the policy object comes from the
	 * EnterpriseContainerManager. The pause also sits before that fetch instead of after the
	 * customer id read.
	 */
	private void applyPolicyWithEnterpriseSSOPolicy() {
		KnoxSSOPolicy knoxSSOPolicy = (KnoxSSOPolicy)getPolicy();
		if(knoxSSOPolicy.isPolicyApplied()){
			LogUtil.info(TAG, "Policy was applied.");
		}
		else{
			try{
				// No null check here, unlike triggerSSOSetup. A null manager throws on the
				// getEnterpriseSSOPolicy call and ends in the failure notice.
				EnterpriseContainerManager ecm = getKnoxManger().getEnterpriseContainerManager();
				try {
                    Thread.sleep(500);
                } catch (Throwable ex) {
                    LogUtil.warning(TAG, ex);
                }
				EnterpriseSSOPolicy ssoPolicy = ecm.getEnterpriseSSOPolicy();
				// find existing one firstly
				LogUtil.info(TAG, "Existing customerID:" + ssoPolicy.getSSOCustomerId(SSO_TYPE));
				int total = 0, successCount = 0; 
				HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();
				String customerId = knoxSSOPolicy.getCustomerId();
				int result = ssoPolicy.setSSOCustomerId(SSO_TYPE, customerId);
				LogUtil.info(TAG, "Set customer id "+customerId+", result=" +result);
				statusDetails.put("knox_sso_customer_id", (result == 0));
				total++;
				if(result == 0)
					successCount++;
				
				String customerIcon = knoxSSOPolicy.getCustomerIcon();
				String company = knoxSSOPolicy.getCompany();
				
				result = ssoPolicy.setCustomerInfo(SSO_TYPE, company, customerIcon);
				LogUtil.info(TAG, "Set customer info result:" + result );
				statusDetails.put("knox_sso_customer_info", (result == 0));
				total++;
				if(result == 0)
					successCount++;
				// marked app needs to be removed first
				List<String> deletedApps = new ArrayList<String>();
				List<String> markedDeleted = KnoxProviderUtils.getDeletedAppWhitelist();
				for(String app : markedDeleted){
					if(ssoPolicy.getAppAllowedState(SSO_TYPE, app)== true){
						LogUtil.debug(TAG, "Remove previous app whitelist: "+app);
						deletedApps.add(app);
					}
				}
				int deleteResult = ssoPolicy.deleteSSOWhiteList(SSO_TYPE, customerId, deletedApps);
				LogUtil.info(TAG, "Delete SSO whitelist result=" + deleteResult);
				// then add white list
				List<String> whiteListedApp = knoxSSOPolicy.getAllowedAppList();
				// Same doubling as the other path: each package is sent both with and without the
				// "sec_container_1." prefix.
				List<String> finalAppLst = new ArrayList<String>();
				if(whiteListedApp != null){
					for(String appPackageName: whiteListedApp){
						finalAppLst.add(appPackageName);
						// need to add the app name with prefix "sec_container_1." and without it
						if(appPackageName.startsWith("sec_container_1.")){
							finalAppLst.add(appPackageName.substring("sec_container_1.".length()));
						}else{
							finalAppLst.add("sec_container_1."+appPackageName);
						}
					}
				}
				// set white list
				result = ssoPolicy.setSSOWhiteList(SSO_TYPE, customerId, finalAppLst);
				String applist = Arrays.toString(finalAppLst.toArray(new String[0])); 
				LogUtil.info(TAG, "Set SSO whitelist " +applist+", result="+result);
				statusDetails.put("knox_sso_whitelist", (result == 0));
				total++;
				if(result == 0)
					successCount++;
				// Marking applied depends only on the delete result. When it is non-zero, the
				// marks stay and the next call runs every step again.
				if (deleteResult == 0) {
					KnoxProviderUtils.deleteWhiteListByStatus(2);
					knoxSSOPolicy.setPolicyApplied(true);
				}
				// notification 
				KnoxNotificationUtils.notify("knox_sso", total, successCount, statusDetails);
				
			} catch (Exception e) {
				// The flag is left unset, so a later applyPolicy tries again.
				LogUtil.warning(TAG, "Failed to apply SSO policy.\n" + e);
				e.printStackTrace();
				KnoxNotificationUtils.notify("knox_sso", false);
			} catch (NoSuchMethodError e) {
				LogUtil.warning(TAG, "SSO API is not supported", e);
				KnoxNotificationUtils.notify("knox_sso", false);
			}
		}
	}

	/**
	 * Returns true only when the base check passes and "pref_sso_service_setup" was already true
	 * when read.
	 */
	public boolean isAllowed() {
		boolean allowed = false;
		// The preference is read before triggerSSOSetup runs, so a call that triggers setup still
		// returns false for that call.
		boolean ssoSetup =  TelravioPreferenceUtils.getBoolean("pref_sso_service_setup", false);
		if(!ssoSetup){
			triggerSSOSetup();
		}
		// Unlike the Knox 2 manager, setup is triggered before the base check, whatever that check
		// returns.
		allowed = super.isAllowed() && ssoSetup;
		return allowed;
	}
	
	/**
	 * Returns false only when constructing EnterpriseSSOPolicy2 throws NoSuchMethodError. Any
	 * other exception from the constructor or the factory propagates to the caller.
	 */
	public static boolean isEnterpriseSSOPolicy2Exsit() {
		boolean bRet = true;
		try {
			// The instance is discarded, since building it is the whole test. It uses the
			// container id of KnoxManagerFactory.getKnoxInstance(), not one passed in.
			new EnterpriseSSOPolicy2(KnoxManagerFactory.getKnoxInstance().getContainerId());
		} catch (NoSuchMethodError e) {
			LogUtil.warning(KnoxSSOPolicyManager.class.getSimpleName(), "SSO API is not supported", e);
			bRet = false;
		}
		return bRet;
	}
}
