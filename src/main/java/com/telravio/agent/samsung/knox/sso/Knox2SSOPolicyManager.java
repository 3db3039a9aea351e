/*
 * Pushes the loaded SSO policy to Knox through an EnterpriseSSOPolicy taken from the old-style
 * container manager. applyPolicy first sets the customer id, then the customer info. It then
 * deletes locally marked apps that Knox still allows, and finally sets the whitelist. Each tracked
 * step counts as a success only when it returns 0, and the totals are reported through
 * KnoxNotificationUtils. triggerSSOSetup only builds or fetches an SSO policy object and logs it,
 * using EnterpriseSSOPolicy2 when KnoxSSOPolicyManager reports it can be built. isAllowed adds the
 * Knox2SSOUtils check to the base check.
 */
package com.telravio.agent.samsung.knox.sso;

import com.telravio.agent.samsung.knox.Knox2SSOUtils;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox2Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.EnterpriseSSOPolicy;
import com.sec.enterprise.knox.EnterpriseSSOPolicy2;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class Knox2SSOPolicyManager extends AbstractKnoxSSOPolicyManager<Knox2Manager>{
	
	public Knox2SSOPolicyManager(Knox2Manager knoxManager) {
		super(knoxManager);
	}

	/**
	 * Trigger the SSO setup
	 */
	public void triggerSSOSetup(){
		try{
			// Uses the static probe from the Knox 1 manager, which builds a throwaway
			// EnterpriseSSOPolicy2 for the container id of KnoxManagerFactory.getKnoxInstance().
			if (KnoxSSOPolicyManager.isEnterpriseSSOPolicy2Exsit()) {
				// Building the object is the whole setup step here; it is logged and then dropped.
				EnterpriseSSOPolicy2 ssoPolicy = new EnterpriseSSOPolicy2(
						getKnoxManger().getContainerId());
				LogUtil.info(TAG, "Trigger SSOPolicy2 Setup, ssoPolicy="+ssoPolicy.toString());
			} else{
				KnoxContainerManager ecm = getKnoxManger().getOldKnoxContainerManager();
				// container may not be created, just ignore
				if(ecm == null){
					LogUtil.debug(TAG, "EnterpriseContainerManager is null, skip");
				}else{
					// Waits 500 ms before fetching the policy; any throwable from the sleep is
					// logged and the fetch still runs.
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
		// The cast expects a KnoxSSOPolicy to have been stored. No isPolicyApplied check is made,
		// so each call reapplies every step.
		KnoxSSOPolicy knoxSSOPolicy = (KnoxSSOPolicy)getPolicy();
		try{
			// A null container manager makes the helper throw, which lands in the Exception clause
			// and sends the failure notice.
			EnterpriseSSOPolicy ssoPolicy = getEnterpriseSSOPolicy();
			if (ssoPolicy == null) {
				LogUtil.warning(TAG, "Failed to get  SSO policy.");
				return;
			}
			// find existing one firstly
			LogUtil.info(TAG, "Existing customerID:" + ssoPolicy.getSSOCustomerId(SSO_TYPE));
			// total counts three tracked steps: customer id, customer info and whitelist. The
			// delete is not counted. For example, results 0, -1, 0 give total 3 and successCount
			// 2.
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
			LogUtil.debug(TAG, "company:"+company+",customerIcon:"+customerIcon);
			result = ssoPolicy.setCustomerInfo(SSO_TYPE, company, customerIcon);
			LogUtil.info(TAG, "Set customer info result:" + result );
			statusDetails.put("knox_sso_customer_info", (result == 0));
			total++;
			if(result == 0)
				successCount++;
			// marked app needs to be removed first
			List<String> deletedApps = new ArrayList<String>();
			List<String> markedDeleted = KnoxProviderUtils.getDeletedAppWhitelist();
			// Only marked apps that Knox still reports as allowed are sent for deletion; marks {a,
			// b} with only a allowed send [a]. The delete call still runs with an empty list when
			// none match.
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
			// Copies the allowed list as is, without the prefixed and unprefixed variants the Knox
			// 1 manager adds. A null list gives an empty whitelist.
			List<String> finalAppLst = new ArrayList<String>();
			if(whiteListedApp != null){
				for(String appPackageName: whiteListedApp){
					finalAppLst.add(appPackageName);			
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
			// Deleted marks are purged only when the delete returned 0, and the policy is marked
			// applied even if every step returned non-zero.
			if (deleteResult == 0)
				KnoxProviderUtils.deleteWhiteListByStatus(2);
			knoxSSOPolicy.setPolicyApplied(true);
			// notification 
			KnoxNotificationUtils.notify("knox_sso", total, successCount, statusDetails);
			
		} catch (Exception e) {
			LogUtil.warning(TAG, "Failed to apply SSO policy.\n" + e);
			e.printStackTrace();
			// The failure notice uses the boolean form instead of per-step counts.
			KnoxNotificationUtils.notify("knox_sso", false);
		} catch (NoSuchMethodError e) {
			LogUtil.warning(TAG, "SSO API is not supported", e);
			KnoxNotificationUtils.notify("knox_sso", false);
		}
	}
	

	/**
	 * Fetches the policy from the old container manager on every call, with no null check on that
	 * manager.
	 */
	private EnterpriseSSOPolicy getEnterpriseSSOPolicy() {
		KnoxContainerManager kcm = getKnoxManger().getOldKnoxContainerManager();
		return kcm.getEnterpriseSSOPolicy();
	}

	public boolean isAllowed() {
		// Short-circuits, so prepareSSOService runs only when the base check passes.
		return super.isAllowed() && Knox2SSOUtils.prepareSSOService();
	}
	
	
	/**
	 * Builds a fixed policy that keeps the stored customer data but uses two hardcoded package
	 * names in place of the whitelist from KnoxProviderUtils.
	 */
	private KnoxSSOPolicy createSamplePolicy() {
        KnoxSSOPolicy samplePolicy = new KnoxSSOPolicy();
        samplePolicy.setCustomerId(KnoxProviderUtils.getCustomerId());
        String []info = KnoxProviderUtils.getCustomerInfo();
        samplePolicy.setCompany(info[0]);
        samplePolicy.setCustomerIcon(info[1]);

        List<String> appList = new ArrayList<String>();
        appList.add("sec_container_1.com.telravio.sso.demo1");
        appList.add("sec_container_1.com.telravio.sso.demo2");
        
        samplePolicy.setAllowedAppList(appList);
        return samplePolicy;  
    }
	
}
