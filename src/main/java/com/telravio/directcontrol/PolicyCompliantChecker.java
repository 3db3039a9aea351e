/*
 * Counts, per policy category, how many policies pushed to the device were not applied, using
 * stored database rows, policy controller objects and the device policy service. Most checks
 * return NO_POLICY (-1) when nothing of their kind is stored, 0 when everything stored is applied,
 * and otherwise the number of failures. checkAllPolicyCompliance calls the checks in a fixed order
 * and stops at the first positive result. getNumberOfAllPolicyNonCompliance adds the Knox total to
 * the count reported by the profile controller. The Knox sub-checks share two static presence
 * flags: checkKnoxPoliciesNonCompliance clears them, lets each sub-check set them, then compares
 * them with stored preferences, and commits and broadcasts only when they changed.
 * notifyUserNonCompliance and removeUserNotification show and clear the status-bar warning.
 */
package com.telravio.directcontrol;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.knox.application.KnoxApplicationPolicyItem;
import com.telravio.agent.samsung.knox.vpn19.GenericVpnProfile;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.afw.certs.AfwCert;
import com.telravio.directcontrol.apn.ApnController;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.db.DBUtils;
import com.telravio.directcontrol.db.SqliteUtils;
import com.telravio.directcontrol.email.EmailAccount;
import com.telravio.directcontrol.exchange.ExchangeAccount;
import com.telravio.directcontrol.exchange.ExchangeManager;
import com.telravio.directcontrol.firewall.FirewallPolicyManagerUltility;
import com.telravio.directcontrol.kiosk.DeviceKioskManager;
import com.telravio.directcontrol.kiosk.DeviceKioskMode;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.knox.KnoxPolicyController;
import com.telravio.directcontrol.knox.KnoxSSOManager;
import com.telravio.directcontrol.knox.billing.KnoxBillingManager;
import com.telravio.directcontrol.knox.containercertificate.KnoxContainerCertificateManager;
import com.telravio.directcontrol.knox.googleplay.GooglePlayController;
import com.telravio.directcontrol.knox.passcode.PasscodeUtils;
import com.telravio.directcontrol.knox.timakeystore.TIMAKeyStoreController;
import com.telravio.directcontrol.passcode.PasscodePolicyController;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.telravio.directcontrol.vpn.samsung.VPNManagerSAFE;
import com.telravio.directcontrol.wifi.WifiConfigObj;
import com.telravio.directcontrol.wifi.WifiProfileManager;
import com.telravio.directcontrol.wifi.samsung.WifiPolicyManagerUltility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides methods to check payload policy compliance status
 */
public final class PolicyCompliantChecker {
	private static final String TAG = "PolicyCompliantChecker";
	/**
	 * The specific policy was not set on the device
	 */
	public static final int NO_POLICY = -1;
	/**
	 * Set to true by Knox sub-checks that find device-level (non-container) policy stored.
	 * checkKnoxPoliciesNonCompliance clears it first and compares it with the preference
	 * PREF_IS_KNOX_POLICY_PRESENT at the end. Because it is static, every caller shares one value,
	 * and a sub-check called on its own sets it without that reset.
	 */
	private static boolean mIsKnoxPolicyPresent =false;
	/**
	 * Container counterpart of mIsKnoxPolicyPresent, compared with the preference
	 * PREF_IS_KNOX_CONTAINER_POLICY_PRESENT. It is set by sub-checks that read container tables or
	 * container policy status.
	 */
	private static boolean mIsKnoxContainerPolicyPresent =false;
	
	/**
	 * Every member is static, so the private constructor keeps the class from being instantiated.
	 */
	private PolicyCompliantChecker() {
		
	}
	
	/**
	 * Check if there is no Wifi profile has been configured
	 * @return an integer indicating the number of Wifi profile non-compliance
	 */
	public static int checkWifiNonCompliance() {
		// Returns -1 when no Wi-Fi profile is stored. Otherwise the count starts at 0 and counts
		// only while Wi-Fi is on. With Wi-Fi on, a profile is counted when getErrorInConfig() is 1
		// and checkSecurityType accepts its security type. Example: three stored profiles, one
		// errored with a supported type and one errored with an unsupported type, give 1.
		LogUtil.info(TAG, "checkWifiNonCompliance-begin");
		int numberOfWifiNonCompliance = NO_POLICY;
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		List<WifiConfigObj> wifiConfiObjLst = dbAdapter.getWIFIsExceptDuplicateNonSAFE();
		if(wifiConfiObjLst.size() > 0){
			numberOfWifiNonCompliance = 0;
			// With Wi-Fi off the result stays 0 rather than -1, so stored but unverifiable
			// profiles read as compliant.
			if (WifiPolicyManagerUltility.isWifiEnabled()) {
				boolean isSupport =false; 
				for (WifiConfigObj wifiConfigObj : wifiConfiObjLst){
						// isSupport is recomputed for each profile, so one profile's result never
						// carries over to the next.
						isSupport = WifiProfileManager.checkSecurityType(wifiConfigObj);				
						if(wifiConfigObj.getErrorInConfig() == 1 && isSupport) {
								numberOfWifiNonCompliance ++;
					}
				}
			}
		}
		LogUtil.info(TAG, "checkWifiNonCompliance-end numberOfWifiNonCompliance: " + numberOfWifiNonCompliance);
		return numberOfWifiNonCompliance;
	}
	
	/**
	 * check if there is any restriction policy not set on the device
	 * @return the restriction policy not set on the device
	 */
	public static int checkRestrictionNonCompliance() {
		// Combines category 2 on all devices with category 6 on SAFE devices, counting entries
		// that are supported but whose set result is false. Unsupported entries are never counted.
		LogUtil.info(TAG, "checkRestrictionNonCompliance-begin");
		int numberOfRestrictionPolicyNonCompliance = NO_POLICY;
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		List<SimplePolicyObject> basicPolicy = dbAdapter.getProfilePoliciesSAFE(2);
		
		if(basicPolicy.size() > 0) {
			numberOfRestrictionPolicyNonCompliance = 0;
			for(SimplePolicyObject basicObject : basicPolicy) {
				
				if(basicObject.mPolicySupported && !basicObject.mPolicySetResult) {
					numberOfRestrictionPolicyNonCompliance ++;
				}
			}
		}
		

		// -1 is raised to 0 only when the SAFE list has rows. A final -1 therefore means neither
		// list had rows. Example: category 2 empty and category 6 with two rows, one failed and
		// supported, gives -1 → 0 → 1.
		if(SamsungAgentManager.getInstance().isSAFEDevice()) {
			List<SimplePolicyObject> safePolicy = dbAdapter.getProfilePoliciesSAFE(6);
			if(safePolicy.size() > 0) {
				if(NO_POLICY == numberOfRestrictionPolicyNonCompliance) {
					numberOfRestrictionPolicyNonCompliance = 0;
				}
				
				for(SimplePolicyObject safeObject : safePolicy) {
					if(safeObject.mPolicySupported && !safeObject.mPolicySetResult) {
						numberOfRestrictionPolicyNonCompliance ++;
					}
				}
			}
		}
		
		LogUtil.info(TAG, "checkRestrictionNonCompliance-begin numberOfRestrictionPolicyNonCompliance: " + numberOfRestrictionPolicyNonCompliance);
		return numberOfRestrictionPolicyNonCompliance;
	}

	/**
	 * Same pattern for category 12: -1 when it is empty, otherwise the count of supported entries
	 * whose set result is false.
	 */
	public static int checkApplicationPolicynCompliance() {
		LogUtil.info(TAG, "checkApplicationPolicynCompliance-begin");
		int numberOfApplicationPolicyNonCompliance = NO_POLICY;
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		List<SimplePolicyObject> applicationPolicy = dbAdapter.getProfilePoliciesSAFE(12);
		
		if(applicationPolicy.size() > 0) {
			numberOfApplicationPolicyNonCompliance = 0;
			for(SimplePolicyObject applicationObject : applicationPolicy) {
				if(applicationObject.mPolicySupported && !applicationObject.mPolicySetResult) {
					numberOfApplicationPolicyNonCompliance ++;
				}
			}
		}

		LogUtil.info(TAG, "checkApplicationPolicynCompliance-end numberOfApplicationPolicyNonCompliance: " + numberOfApplicationPolicyNonCompliance);
		return numberOfApplicationPolicyNonCompliance;
	}
	
	/**
	 * check if the password is compliant with the policy
	 */
	public static int checkPasswordNonCompliance() {
		// Two sources feed the count. If category 1 holds any password entry, at most 1 is added:
		// it is added when the active password is insufficient or the passcode controller reports
		// expiry, however many entries there are. On SAFE devices, each supported but failed entry
		// in category 8 then adds 1.
		LogUtil.info(TAG, "checkPasswordCompliance-begin");
		int numberOfPasswordPolicyNonCompliance = NO_POLICY;
		try {
			/* Do checking if there is common password policy*/
			HashMap<Integer, String> passwordPolicyMap = DBAdapter.getDBInstance().getProfilePolicies(1);
			if(passwordPolicyMap.size() > 0) {
				Context context = TelravioApplication.getAppInstance();
				// A missing application context returns 0 at once. This skips the SAFE part and
				// reports compliant instead of -1.
				if (context == null) {
					LogUtil.warning(TAG,"Application context was null");
					return 0;
				}else{
					numberOfPasswordPolicyNonCompliance = 0;
					ComponentName compName = new ComponentName(context, DAReceiver.class);
					DevicePolicyManager devicePolicyManager = (DevicePolicyManager) 
					context.getSystemService(Context.DEVICE_POLICY_SERVICE);
					// DevicePolicyManager throws SecurityException here when this app holds no
					// active admin. The catch below turns that into a failure.
					boolean isActivePasswordSufficient = devicePolicyManager.isActivePasswordSufficient();
					
					boolean isExpired= false;
					ProfileController profileControllerCommon = ProfileManager.getProfileController();
					// The passcode controller is looked up by its key. The instanceof test also
					// rejects null, so with no matching controller expiry stays false and only
					// password sufficiency decides.
					AbstractPolicyController policyControllerCommon = profileControllerCommon.getPolicyController("com.telravio.mobile.passcode");
					LogUtil.debug(TAG, "get common passcode profile controller :"+policyControllerCommon);
					if(policyControllerCommon!=null && policyControllerCommon instanceof PasscodePolicyController){
						isExpired = ((PasscodePolicyController)policyControllerCommon).isPasswordExpired();
					}
					// One increment covers both an insufficient and an expired password.
					if (!isActivePasswordSufficient || isExpired) {
						numberOfPasswordPolicyNonCompliance ++;
					}
				}
			}
			
			// Runs after the common check. It lifts -1 to 0 only when category 8 has rows, so SAFE
			// failures add to a common failure already counted.
			if(SamsungAgentManager.getInstance().isSAFEDevice()) {
				List<SimplePolicyObject> safePolicies = DBAdapter.getDBInstance().getProfilePoliciesSAFE(8);
					if(safePolicies.size() > 0) {
						if(NO_POLICY == numberOfPasswordPolicyNonCompliance) {
							numberOfPasswordPolicyNonCompliance = 0;
						}
						for(SimplePolicyObject simplePolicyObject : safePolicies) {
							if(!simplePolicyObject.mPolicySetResult && simplePolicyObject.mPolicySupported) {
								numberOfPasswordPolicyNonCompliance ++;
							}
						}
					}
				}
			} catch (SecurityException e) {
				LogUtil.warning(TAG, e.getMessage());
				// Math.max turns -1 into 0 before adding, so an exception always yields at least
				// 1. Examples: -1 becomes 1, and an earlier 1 becomes 2.
				numberOfPasswordPolicyNonCompliance = Math.max(numberOfPasswordPolicyNonCompliance, 0) + 1;
			}
		
		LogUtil.info(TAG, "checkPasswordCompliance-end numberOfPasswordPolicyNonCompliance: " + numberOfPasswordPolicyNonCompliance);
		return numberOfPasswordPolicyNonCompliance;
	}
	
	/**
	 * Passing a null editor means no preference is written.
	 */
	public static int checkKnoxSEAndroidCompliance () {
		return checkKnoxSEAndroidCompliance(null);
	}
	/**
	 * Only on Knox devices, using category 18. When rows exist and an editor is given,
	 * PREF_IS_KNOX_POLICY_PRESENT is put into the editor but not committed, so the caller must
	 * commit. Failed entries count only while KLMS mode is active; otherwise the result is 0 even
	 * with failures.
	 */
	public static int checkKnoxSEAndroidCompliance (SharedPreferences.Editor prefsEditor) {
		LogUtil.info(TAG, "checkKnoxSEAndroidCompliance") ;
		int numberOfKnoxSEAndroidNonCompliance = NO_POLICY;
		// Read before the device check and applied to every row. An inactive mode masks all
		// failures.
		boolean isKnoxModeActivated = KLMSUtil.isKLMSModeActivated();
		if(SamsungAgentManager.getInstance().isKnoxDevice()) {
			DBAdapter dbAdapter = DBAdapter.getDBInstance();
			List<SimplePolicyObject> knoxSEAndroidPolicy = dbAdapter.getProfilePoliciesSAFE(18);
			if(knoxSEAndroidPolicy.size() > 0) {
				if(prefsEditor !=null){
					prefsEditor.putBoolean("PREF_IS_KNOX_POLICY_PRESENT", true);
				}
				numberOfKnoxSEAndroidNonCompliance = 0;

				for(SimplePolicyObject knoxSEAndroidObject : knoxSEAndroidPolicy) {
					if(knoxSEAndroidObject.mPolicySupported && !knoxSEAndroidObject.mPolicySetResult && isKnoxModeActivated) {
						numberOfKnoxSEAndroidNonCompliance ++;
					}
				}
			}
		}
		
		LogUtil.info(TAG, "checkKnoxSEAndroidCompliance " + numberOfKnoxSEAndroidNonCompliance) ;

		return numberOfKnoxSEAndroidNonCompliance;
	}
	
	/**
	 * Returns true at once when MDM or the tenant is disabled. Otherwise checks run in this order,
	 * and the first one returning more than 0 makes the result false and skips the rest. Both -1
	 * and 0 pass. Later checks therefore run only when every earlier one passed, including the
	 * flag and broadcast work inside checkKnoxPoliciesNonCompliance.
	 */
	public static boolean checkAllPolicyCompliance(){
		LogUtil.info(TAG, "checkAllPolicyCompliance-begin");
		boolean compliant = true;
		if(!MDMUtils.isMDMEnabled() ||
			!AppUtils.isTenantEnabled()){
			return compliant;
		}
		int nonCompliantNo = 0;
		// The password check runs first and is the only one that always runs once MDM and the
		// tenant are enabled.
		nonCompliantNo = checkPasswordNonCompliance();
		
		if(nonCompliantNo > 0){
			compliant =false;
		}
		else if((nonCompliantNo = checkWifiNonCompliance()) > 0){
			compliant = false;
		}
		else if((nonCompliantNo = checkWifiPolicyNonCompilance()) > 0) {
			compliant = false;
		}
		else if((nonCompliantNo = checkRestrictionNonCompliance()) > 0) {
			compliant = false;
		}
		else if((nonCompliantNo = checkExchangeAccountNonCompliance()) > 0) {
			compliant = false;
		}
		else if((nonCompliantNo = checkSecurityNonCompilance()) > 0) {
			compliant = false;
		}
		else if((nonCompliantNo = checkVPNNonCompliance()) > 0) {
			compliant = false;
		}
		else if((nonCompliantNo = checkVPNPoliciesNonComplicance()) > 0) {
			compliant = false;
		}
		else if((nonCompliantNo = checkRoamingNonCompilance()) > 0) {
			compliant = false;
		}
		else if((nonCompliantNo = checkFirewallNonCompliance()) > 0) {
			compliant = false;
		}
		else if((nonCompliantNo = checkBluetoothNonComplicance()) > 0) {
			compliant = false;
		}
		else if ((nonCompliantNo = checkDeviceInventoryNonCompilance()) > 0) {
			compliant = false;
		}
		else if((nonCompliantNo = checkApplicationPolicynCompliance()) > 0) {
			compliant = false;
		}
		else if((nonCompliantNo = checkKnoxPoliciesNonCompliance()) > 0) {
			compliant = false;
		}
		
		else if((nonCompliantNo = checkKioskPolicyNonCompliance()) > 0) {
			compliant = false;
		}else if((nonCompliantNo = checkEmailAccountPolicySAFENonCompliance()) > 0) {
			compliant = false;
		}
		else if((nonCompliantNo = checkAfwPolicyNonCompliance()) > 0){
			compliant = false;
		}
		else if((nonCompliantNo = checkAfwCertNonCompliance()) > 0) {
			compliant = false;
		}
		else if((nonCompliantNo = checkAfwExchangeProfileNonCompliance()) > 0) {
			compliant = false;
		}
		else if((nonCompliantNo = checkAfwAppRestrictionsNonCompliance()) > 0) {
			compliant = false;
		}
		else {
			// Logged only when every check passed.
			LogUtil.info(TAG, "checkAllPolicyCompliance-end All are compliant");
		}
		return compliant;
	}
	
	/**
	 * Returns 0 when MDM or the tenant is disabled. Otherwise it adds the Knox sub-check total to
	 * the profile controller's own non-compliant count; the separate per-category checks above are
	 * not added.
	 */
	public static int getNumberOfAllPolicyNonCompliance() {
		LogUtil.info(TAG, "getNumberOfAllPolicyNonCompliance-begin");
		int size = 0;
		if(!MDMUtils.isMDMEnabled() ||
			!AppUtils.isTenantEnabled()){
			return size;
		}
		// This is 0 on non-Knox devices, and on Knox devices it also updates the presence
		// preferences.
		size += checkKnoxPoliciesNonCompliance();
		
		ProfileController profileControllerCommon = ProfileManager.getProfileController();

		// check Non-compliant policy number from ProfileController
		int controllerSize = profileControllerCommon.getNonCompliantPolicyNumber();
		size += controllerSize;

		// The log prints only the controller part, not the combined total that is returned.
		LogUtil.info(TAG, "getNumberOfAllPolicyNonCompliance-end size: " + controllerSize);
		return size;
	}
	
	/**
	 * Returns 1 when getKnoxModeStatus() returns 1, otherwise 0.
	 */
	private static int checkEnableKnoxCompliance() {
		LogUtil.info(TAG, "checkEnableKnoxCompliance-begin");
		int numberOfNonCompliance = 0;
		KnoxPolicyController knoxPolicyController = KnoxPolicyController.getInstance();
		if(1 == knoxPolicyController.getKnoxModeStatus()){
			numberOfNonCompliance++;
		}
		LogUtil.info(TAG, "checkEnableKnoxCompliance-end");

		return numberOfNonCompliance;
	}
	/**
	 * Always returns 0. Its only effect is setting mIsKnoxPolicyPresent when the preference
	 * ATTESTATION_VERIFICATION_REQUIRED_GP exists, which feeds the flag comparison in
	 * checkKnoxPoliciesNonCompliance.
	 */
	public static int checkAttestationNonCompliance(){
		int numberOfNonCompliance = 0;
		if( TelravioPreferenceUtils.contains("ATTESTATION_VERIFICATION_REQUIRED_GP")){
			mIsKnoxPolicyPresent = true;
		}

		return numberOfNonCompliance;
	}

	/**
	 * On SAFE devices a new VPNManagerSAFE computes the count. Other devices get -1.
	 */
	public static int checkVPNNonCompliance() {
		LogUtil.info(TAG, "checkVPNNonCompliance-begin");
		
		int numberOfVPNNonCompliance = NO_POLICY;
		if(SamsungAgentManager.getInstance().isSAFEDevice()) {
			VPNManagerSAFE vpnManager = new VPNManagerSAFE();
			numberOfVPNNonCompliance = vpnManager.checkVPNNonCompliance();
		}
		
		LogUtil.info(TAG, "checkVPNNonCompliance-end numberOfVPNNonCompliance: " + numberOfVPNNonCompliance);
		return numberOfVPNNonCompliance;
	}
	
	/**
	 * check if there is no Exchange Active-Sync account setup on device
	 * @return Exchange Active-Sync account number that needs be set up on device
	 */
	public static int checkExchangeAccountNonCompliance() {
		// SAFE devices look at accounts that are not deleted and target SAFE. Other devices look
		// at active accounts that target TOUCHDOWN. In both cases each account whose status is not
		// STATUS_COMPLETE counts 1, and -1 means no matching row.
		LogUtil.info(TAG, "checkExchangeAccountNonCompliance-begin");
		
		int numberOfExchangeAccountNonCompliance = NO_POLICY;
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		
		if(SamsungAgentManager.getInstance().isSAFEDevice()) {
			final String WHERE_CLAUSE = "status<>? AND target=?";
			final String[] WHERE_ARGS = {Integer.toString(ExchangeAccount.STATUS_DELETE),Integer.toString(ExchangeAccount.TARGET_SAFE)};
			
			List<ExchangeAccount> accountsInDB = dbAdapter.getAccounts("exchangeaccount", WHERE_CLAUSE, WHERE_ARGS);
			if(accountsInDB.size() > 0) {
				numberOfExchangeAccountNonCompliance = 0;
				for(ExchangeAccount account : accountsInDB) {
					if(ExchangeAccount.STATUS_COMPLETE != account.mStatus) {
						numberOfExchangeAccountNonCompliance ++;
					}
				}
			}
		}//samsung
		else{
			ExchangeManager exManager = new ExchangeManager();
			// Only whether this string is null matters below.
			String hasTrustDatInstalled = exManager.checkAgentInstallation();
			
			final String WHERE_CLAUSE = "active=? AND status<>? AND target=?";
			final String[] WHERE_ARGS = {"1",Integer.toString(ExchangeAccount.STATUS_DELETE),Integer.toString(ExchangeAccount.TARGET_TOUCHDOWN)};
			
			List<ExchangeAccount> accountsInDB = dbAdapter.getAccounts("exchangeaccount", WHERE_CLAUSE, WHERE_ARGS);
			if(accountsInDB.size() > 0) {
				numberOfExchangeAccountNonCompliance = 0;
				// When checkAgentInstallation returns null, matching accounts exist but the result
				// stays 0.
				if(null != hasTrustDatInstalled){
					for(ExchangeAccount account : accountsInDB) {
						if(ExchangeAccount.STATUS_COMPLETE != account.mStatus) {
							numberOfExchangeAccountNonCompliance ++;
						}
					}
				}//trustdat installed
			}
		}//non-samsung
		
		LogUtil.info(TAG, "checkExchangeAccountNonCompliance-end numberOfExchangeAccountNonCompliance: " + numberOfExchangeAccountNonCompliance);
		return numberOfExchangeAccountNonCompliance;
	}
	
	/**
	 * check if there is device inventory policy not set on the device
	 * @return device inventory policy not set on the device
	 */
	public static int checkDeviceInventoryNonCompilance() {
		// SAFE only, category 7. The count is supported entries whose set result is false, and -1
		// on other devices or when the category is empty.
		LogUtil.info(TAG, "checkDeviceInventoryNonCompilance-begin");
		int numberOfDeviceInventoryNonCompliance = NO_POLICY;
		if(SamsungAgentManager.getInstance().isSAFEDevice()) {
			DBAdapter dbAdapter = DBAdapter.getDBInstance();
			List<SimplePolicyObject> inventoryPolicyMap = dbAdapter.getProfilePoliciesSAFE(7);
			if(inventoryPolicyMap.size() > 0) {
				numberOfDeviceInventoryNonCompliance = 0;
				for(SimplePolicyObject simplePolicyObject : inventoryPolicyMap) {
					if(!simplePolicyObject.mPolicySetResult && simplePolicyObject.mPolicySupported) {
						numberOfDeviceInventoryNonCompliance ++;
					}
				}
			}
		}
		LogUtil.info(TAG, "checkDeviceInventoryNonCompilance-end numberOfDeviceInventoryNonCompliance: " + numberOfDeviceInventoryNonCompliance);
		return numberOfDeviceInventoryNonCompliance;
	}

	/**
	 * SAFE only, category 9, following the same -1 / 0 / count rule.
	 */
	public static int checkRoamingNonCompilance() {
		LogUtil.info(TAG, "checkRoamingNonCompilance-begin");
		int numberOfRoamingNonCompliance = NO_POLICY;
		if(SamsungAgentManager.getInstance().isSAFEDevice()) {
			DBAdapter dbAdapter = DBAdapter.getDBInstance();
			List<SimplePolicyObject> roamingPolicyMap = dbAdapter.getProfilePoliciesSAFE(9);
			
			if(roamingPolicyMap.size() > 0) {
				numberOfRoamingNonCompliance = 0;
				
				for(SimplePolicyObject roamingObject : roamingPolicyMap) {
					if(!roamingObject.mPolicySetResult && roamingObject.mPolicySupported) {
						numberOfRoamingNonCompliance ++;
					}
				}
			}
		}
		LogUtil.info(TAG, "checkRoamingNonCompilance-end numberOfRoamingNonCompliance: " + numberOfRoamingNonCompliance);
		return numberOfRoamingNonCompliance;
	}

	/**
	 * SAFE only, category 11, following the same -1 / 0 / count rule.
	 */
	public static int checkWifiPolicyNonCompilance() {
		LogUtil.info(TAG, "checkWifiPolicyNonCompilance-begin");
		int numberOfWifiPolicyNonCompliance = NO_POLICY;
		if(SamsungAgentManager.getInstance().isSAFEDevice()) {
			DBAdapter dbAdapter = DBAdapter.getDBInstance();
			List<SimplePolicyObject> wifiPolicyMap = dbAdapter.getProfilePoliciesSAFE(11);
			if(wifiPolicyMap.size() > 0) {
				numberOfWifiPolicyNonCompliance = 0;
				for(SimplePolicyObject simplePolicyObject : wifiPolicyMap) {
					if(!simplePolicyObject.mPolicySetResult && simplePolicyObject.mPolicySupported) {
						numberOfWifiPolicyNonCompliance ++;
					}
				}
			}
		}
		LogUtil.info(TAG, "checkWifiPolicyNonCompilance-end numberOfWifiPolicyNonCompliance: " + numberOfWifiPolicyNonCompliance);
		return numberOfWifiPolicyNonCompliance;
	}
	
	/**
	 * SAFE only, category 14, following the same -1 / 0 / count rule.
	 */
	public static int checkFirewallNonCompliance() {
		LogUtil.info(TAG, "checkFirewallNonCompliance-begin");
		int numberOfFirewallPolicyNonCompliance = NO_POLICY;
		if(SamsungAgentManager.getInstance().isSAFEDevice()) {
			DBAdapter dbAdapter = DBAdapter.getDBInstance();
			List<SimplePolicyObject> firewallPolicyMap = dbAdapter.getProfilePoliciesSAFE(14);
			if(firewallPolicyMap.size() > 0) {
				numberOfFirewallPolicyNonCompliance = 0;
				for(SimplePolicyObject simplePolicyObject : firewallPolicyMap) {
					if(!simplePolicyObject.mPolicySetResult && simplePolicyObject.mPolicySupported) {
						numberOfFirewallPolicyNonCompliance ++;
					}
				}
			}
		}
		LogUtil.info(TAG, "checkFirewallNonCompliance-end numberOfFirewallPolicyNonCompliance: " + numberOfFirewallPolicyNonCompliance);

		return numberOfFirewallPolicyNonCompliance;
	}
	
	/**
	 * SAFE only, category 15, following the same -1 / 0 / count rule.
	 */
	public static int checkBluetoothNonComplicance() {
		LogUtil.info(TAG, "checkBluetoothNonComplicance-begin");
		int numberOfBluetoothPolicyNonCompliance = NO_POLICY;
		if(SamsungAgentManager.getInstance().isSAFEDevice()) {
			DBAdapter dbAdapter = DBAdapter.getDBInstance();
			List<SimplePolicyObject> bluetoothPolicyMap = dbAdapter.getProfilePoliciesSAFE(15);
			if(bluetoothPolicyMap.size() > 0) {
				numberOfBluetoothPolicyNonCompliance = 0;
				for(SimplePolicyObject simplePolicyObject : bluetoothPolicyMap) {
					if(!simplePolicyObject.mPolicySetResult && simplePolicyObject.mPolicySupported) {
						numberOfBluetoothPolicyNonCompliance ++;
					}
				}
			}
		}
		LogUtil.info(TAG, "checkBluetoothNonComplicance-end numberOfBluetoothPolicyNonCompliance: " + numberOfBluetoothPolicyNonCompliance);

		return numberOfBluetoothPolicyNonCompliance;
	}
	
	/**
	 * Category 17 is read on every device and category 10 is added on SAFE devices. Example: one
	 * failure in 17 and two in 10 give 3. With both empty, -1 is returned.
	 */
	public static int checkSecurityNonCompilance() {
		LogUtil.info(TAG, "checkSecurityNonCompilance-begin");
		int numberOfSecurityPolicyNonCompliance = NO_POLICY;

		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		List<SimplePolicyObject> securityPolicyMap = dbAdapter.getProfilePoliciesSAFE(17);
		if(securityPolicyMap.size() > 0) {
			numberOfSecurityPolicyNonCompliance = 0;
			for(SimplePolicyObject simplePolicyObject : securityPolicyMap) {
				if(!simplePolicyObject.mPolicySetResult && simplePolicyObject.mPolicySupported) {
					numberOfSecurityPolicyNonCompliance ++;
				}
			}
		}
		
		if(SamsungAgentManager.getInstance().isSAFEDevice()) {
			securityPolicyMap = dbAdapter.getProfilePoliciesSAFE(10);
			if(securityPolicyMap.size() > 0) {
				if(NO_POLICY == numberOfSecurityPolicyNonCompliance) {
					numberOfSecurityPolicyNonCompliance = 0;
				}
				for(SimplePolicyObject simplePolicyObject : securityPolicyMap) {
					if(!simplePolicyObject.mPolicySetResult && simplePolicyObject.mPolicySupported) {
						numberOfSecurityPolicyNonCompliance ++;
					}
				}
			}
		}

		LogUtil.info(TAG, "checkSecurityNonCompilance-end numberOfSecurityPolicyNonCompliance: " + numberOfSecurityPolicyNonCompliance);
		return numberOfSecurityPolicyNonCompliance;
	}
	
	/**
	 * SAFE only, category 16, following the same -1 / 0 / count rule.
	 */
	public static int checkVPNPoliciesNonComplicance() {
		LogUtil.info(TAG, "checkVPNPoliciesNonComplicance-begin");
		
		int numberOfVPNNonCompliance = NO_POLICY;
		if(SamsungAgentManager.getInstance().isSAFEDevice()) {
			DBAdapter dbAdapter = DBAdapter.getDBInstance();
			List<SimplePolicyObject> vpnPolicyMap = dbAdapter.getProfilePoliciesSAFE(16);
			if(vpnPolicyMap.size() > 0) {
				numberOfVPNNonCompliance = 0;
				for(SimplePolicyObject simplePolicyObject : vpnPolicyMap) {
					if(!simplePolicyObject.mPolicySetResult && simplePolicyObject.mPolicySupported) {
						numberOfVPNNonCompliance ++;
					}
				}
			}
		}
		
		LogUtil.info(TAG, "checkVPNPoliciesNonComplicance-end numberOfVPNNonCompliance: " + numberOfVPNNonCompliance);
		return numberOfVPNNonCompliance;
	}
	
	/**
	 * SAFE only. Category 25 is counted first. If the kiosk controller then returns a non-null
	 * mode, that count is replaced by 0 or 1 depending only on whether the mode's state is
	 * APPLIED. Example: three failed category 25 rows and an APPLIED mode give 0.
	 */
	public static int checkKioskPolicyNonCompliance() {
		LogUtil.info(TAG, "checkVPNPoliciesNonComplicance-begin");
		
		int numberOfKioskNonCompliance = NO_POLICY;
		if(SamsungAgentManager.getInstance().isSAFEDevice()) {
			DBAdapter dbAdapter = DBAdapter.getDBInstance();
			List<SimplePolicyObject> storedKioskRestrictions = dbAdapter.getProfilePoliciesSAFE(25);
			if(storedKioskRestrictions.size() > 0) {
				numberOfKioskNonCompliance = 0;
				for(SimplePolicyObject simplePolicyObject : storedKioskRestrictions) {
					if(!simplePolicyObject.mPolicySetResult && simplePolicyObject.mPolicySupported) {
						numberOfKioskNonCompliance ++;
					}
				}
			}
			ProfileController profileControllerCommon = ProfileManager.getProfileController();
			AbstractPolicyController policyControllerCommon = profileControllerCommon.getPolicyController("com.telravio.mobile.kiosk");
			if(policyControllerCommon!=null && policyControllerCommon instanceof DeviceKioskManager){
				DeviceKioskManager kioskMgr = (DeviceKioskManager) policyControllerCommon;
				DeviceKioskMode kioskmode =  kioskMgr.getKioskPolicy();
				if (kioskmode != null) {
					numberOfKioskNonCompliance = 0;
					// Comparing ordinals gives the same result as comparing the enum constants
					// directly.
					if (kioskmode.policyState.ordinal() != DeviceKioskMode.PolicyState.APPLIED.ordinal()) {
						numberOfKioskNonCompliance ++;
					}
				}
			}
		}
		
		LogUtil.info(TAG, "checkKioskPolicyNonCompliance-end numberOfVPNNonCompliance: " + numberOfKioskNonCompliance);
		return numberOfKioskNonCompliance;
	}
	
	/**
	 * check if there is no Email account setup on device
	 * @return Email account number that needs be set up on device
	 */
	private static int checkEmailAccountPolicySAFENonCompliance() {
		// SAFE only. Email accounts that target SAFE and are not deleted each count 1 unless their
		// status is STATUS_COMPLETED. The result is -1 when there are none.
		LogUtil.debug(TAG, "checkEmailAccountPolicySAFENonCompliance-->begin");
	  int numberOfEmailAccountNonCompliance = NO_POLICY;
	  if(SamsungAgentManager.getInstance().isSAFEDevice()) {
		  DBAdapter dbAdapter = DBAdapter.getDBInstance();
		
		  final String WHERE_CLAUSE = "target=? AND status!=?";
		  final String[] WHERE_ARGS = {String.valueOf(EmailAccount.TARGET_SAFE), String.valueOf(EmailAccount.STATUS_DELETED)};
		  List<EmailAccount> emailAccounts = dbAdapter.getEmailAccount(WHERE_CLAUSE, WHERE_ARGS);
		  if(emailAccounts.size() > 0) {
			  numberOfEmailAccountNonCompliance = 0;
			  for(EmailAccount account : emailAccounts) {
				  if(account.status != EmailAccount.STATUS_COMPLETED) {
					  numberOfEmailAccountNonCompliance ++;
				  }
			  }
		  }
		  
	  }

	  LogUtil.debug(TAG, "checkEmailAccountPolicySAFENonCompliance-->end");
	  return numberOfEmailAccountNonCompliance;
	}
	
	/**
	 * Returns 1 only when the container policy status is 2, otherwise 0.
	 */
	private static int checkContainerCreationPolicyNonCompliance() {
		int numberOfNonCompliance = 0;
		KnoxPolicyController knoxPolicyController = KnoxPolicyController.getInstance();
		int containerCreationPolicyStatus = knoxPolicyController.getKnoxPolicyStatus(true);

		if(2 == containerCreationPolicyStatus) {
			numberOfNonCompliance++;
		}
		return numberOfNonCompliance;
	}
	
	/**
	 * Does nothing and returns 0 on non-Knox devices. Otherwise it clears both presence flags and
	 * sums every sub-check, which set the flags as they run. It then persists and broadcasts the
	 * flags if they changed. The flag comparison must come after every flag-setting sub-check; the
	 * two checks after it do not touch the flags.
	 */
	public static int checkKnoxPoliciesNonCompliance() {
		int numberOfNonCompliance = 0;
		if(SamsungAgentManager.getInstance().isKnoxDevice()) {
			mIsKnoxPolicyPresent = false;
			mIsKnoxContainerPolicyPresent = false;
			
			numberOfNonCompliance += checkKnoxPasscodePolicyNonCompliance();
			numberOfNonCompliance += checkKnoxExchangePolicyNonCompliance();
			numberOfNonCompliance += checkKnoxRestrictionPolicyNonCompliance();
			numberOfNonCompliance += checkKnoxBrowserPolicyNonCompliance();
			numberOfNonCompliance += checkKnoxEmailAccountPolicyNonCompliance();
			numberOfNonCompliance += checkKnoxEmailPermissionPolicyNonCompliance();
			numberOfNonCompliance += checkKnoxSystemVpnPolicyNonCompliance();
			numberOfNonCompliance += checkKnoxVpnPolicyNonCompliance();
			numberOfNonCompliance += checkKnoxApplicationPolicyNonCompliance();
			numberOfNonCompliance += checkKnoxFirewallPolicyNonCompliance();
			
			numberOfNonCompliance += checkKnoxAuditPolicyNonCompliance();
			numberOfNonCompliance += checkKnoxDeviceRestrictionPolicyNonCompliance();
			numberOfNonCompliance += checkKnoxGooglePlayPolicyNonCompliance();
			numberOfNonCompliance += checkKnoxTimaKeyStorePolicyNonCompliance();
			numberOfNonCompliance += checkKnoxAdvancedRestrictionPolicyNonCompliance();
			numberOfNonCompliance += checkKnoxMultiFactorAuthenticationPolicyNonCompliance();
			numberOfNonCompliance += checkKnoxSplitBillingPolicyNonCompliance();
			numberOfNonCompliance += checkKnoxDeviceAccountPolicyNonCompliance();
			
			numberOfNonCompliance += checkKnoxContainerCertPolicyNonCompliance();
			int certificateStatus = checkKnoxCertificatePolicyCompliance();
			
			// The certificate check is the only sub-check here that can return -1. Clamping it
			// keeps an empty category from lowering the total.
			if (-1 == certificateStatus) {
				certificateStatus = 0;
			}
			numberOfNonCompliance += certificateStatus;
			numberOfNonCompliance += checkAttestationNonCompliance();
			// Both preferences default to false, so the first run with any Knox policy present
			// triggers a write and broadcast.
			boolean isKnoxPolicyPresent = TelravioPreferenceUtils.getBoolean("PREF_IS_KNOX_POLICY_PRESENT", false);
			boolean isKnoxContainerPolicyPresent = TelravioPreferenceUtils.getBoolean("PREF_IS_KNOX_CONTAINER_POLICY_PRESENT", false);
			// Nothing is written or sent when both flags match their stored values, so repeated
			// calls in the same state stay silent.
			if(mIsKnoxPolicyPresent != isKnoxPolicyPresent 
					|| mIsKnoxContainerPolicyPresent != isKnoxContainerPolicyPresent){
				SharedPreferences.Editor prefsEditor = TelravioPreferenceUtils.getEditor();
				prefsEditor.putBoolean("PREF_IS_KNOX_POLICY_PRESENT", mIsKnoxPolicyPresent);
				prefsEditor.putBoolean("PREF_IS_KNOX_CONTAINER_POLICY_PRESENT", mIsKnoxContainerPolicyPresent);
				// commit() writes synchronously, so listeners receiving the broadcast read the new
				// values.
				prefsEditor.commit();
				// Broadcast through LocalBroadcastManager, so only receivers inside this app
				// process get it. The extra "content type" carries 3.
				Intent i= new Intent("ACTION_GROUP_POLICY_UPDATE") ;
				i.putExtra("content type", 3);
				LocalBroadcastManager broadMgr = LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance());
		        broadMgr.sendBroadcast(i);
			}

			numberOfNonCompliance += checkContainerCreationPolicyNonCompliance();
			numberOfNonCompliance += checkEnableKnoxCompliance();
		}
		
		return numberOfNonCompliance;
	}
	
	/**
	 * Returns 1 when AfwManager reports the AfW policy enabled but the device is not in AfW mode,
	 * otherwise 0. It never returns -1.
	 */
	private static int checkAfwPolicyNonCompliance(){
		int size = 0;
		boolean isEnableAfw = AfwManager.getInstance().isAfwPolicyEnabled();
		Context appContext = TelravioApplication.getAppInstance();
		boolean isAfwMode = AfwUtils.isInAfwMode(appContext);
		if(isEnableAfw && !isAfwMode){
			size ++;
		}
		return size;
	}

	/**
	 * Only a non-null status of 2 or 3 counts as failed. A missing status (null) is treated as not
	 * failed.
	 */
	private static boolean isFailedKnoxPolicy(Integer policyStatus) {
		return ((null != policyStatus) && ((3 == policyStatus) || (2 == policyStatus)));
	}
	/**
	 * Container-scoped form of the four-argument overload.
	 */
	private static int getFailedKnoxPolicySize(Map<Integer, String> policyMap, Map<String, Integer> statusMap,
			Map<Integer, String> mapPolicyKeyStatus) {
		return getFailedKnoxPolicySize(policyMap, statusMap, mapPolicyKeyStatus, true);
	}
	
	/**
	 * Device-scoped form, which checks the non-container policy status.
	 */
	private static int getFailedNonContainerKnoxPolicySize(Map<Integer, String> policyMap, Map<String, Integer> statusMap,
			Map<Integer, String> mapPolicyKeyStatus) {
		return getFailedKnoxPolicySize(policyMap, statusMap, mapPolicyKeyStatus, false);
	}
		
	/**
	 * Counts nothing unless the Knox policy status for the chosen scope is 3. Each policy value
	 * may be a SimplePolicyObject, which supplies both support and value, or a String, which is
	 * assumed supported. Any other type logs a warning and keeps an empty value, so it is skipped.
	 * Unsupported or empty values are skipped. For each remaining key, the policy key is mapped to
	 * a status name and the stored status is tested.
	 */
	private static int getFailedKnoxPolicySize(Map<Integer, ?> policyMap, Map<String, Integer> statusMap,
			Map<Integer, String> mapPolicyKeyStatus, boolean isContainerPolicy) {
		int size = 0;
        int containerCreationPolicyStatus = KnoxPolicyController.getInstance().getKnoxPolicyStatus(isContainerPolicy);
        if (3 == containerCreationPolicyStatus) {
            Set<Integer> policySet = policyMap.keySet();
            for (Integer keyValue : policySet) {
            	boolean isSupport = true;
            	String value = "";
            	Object item = policyMap.get(keyValue);
            	if( item instanceof SimplePolicyObject){
            		isSupport = ((SimplePolicyObject)item).mPolicySupported;
            		value = ((SimplePolicyObject)item).mPolicyValue;
            	}else if( item instanceof String){
            		value = (String)item;
            	}else{
            		LogUtil.warning(TAG, "Object should be either a string or SimplePolicyObject");
            	}
                // Example: policies {5202:"1", 5203:""}, status 3, and a stored
                // knox_restriction_allow_camera of 2 give 1. Key 5203 is skipped because its value
                // is empty.
                if (isSupport && !TextUtils.isEmpty(value)) {
                    // A policy key missing from mapPolicyKeyStatus is looked up in statusMap under
                    // a null name.
                    String policyKey = mapPolicyKeyStatus.get(keyValue);
                    Integer policyStatus = statusMap.get(policyKey);
                    if (isFailedKnoxPolicy(policyStatus)) {
                        size++;
                    }
                }
            }
        }
        return size;
	}
	
	
	/**
	 * Category 4 is loaded as SimplePolicyObject values, so unsupported passcode entries are
	 * skipped. Any stored entry sets the container flag even when the container status is not 3.
	 */
	public static int checkKnoxPasscodePolicyNonCompliance(){
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
		HashMap<Integer, SimplePolicyObject> policyMap = dbAdapter.getPolicies(4);
        HashMap<String, Integer> statusMap = dbAdapter.getKnoxStatuses("knox_passcode");
        
		if(!policyMap.isEmpty()){
			mIsKnoxContainerPolicyPresent = true;
		}
        Map<Integer, String> mapPolicyKeyStatus = PasscodeUtils.getPolicyKeyStatusMap();
		return getFailedKnoxPolicySize(policyMap, statusMap, mapPolicyKeyStatus, true);
	}
	/**
	 * Counts only when the container status is 3. Only the first non-deleted Knox Exchange account
	 * is examined, so the result is 0 or 1. The container flag is set only inside this status-3
	 * branch.
	 */
	public static int checkKnoxExchangePolicyNonCompliance() {
		int size = 0;
		int knoxExProfilePoliciesStatus = KnoxPolicyController.getInstance().getKnoxPolicyStatus( true );
		if (3 == knoxExProfilePoliciesStatus) {
			 DBAdapter dbAdapter = DBAdapter.getDBInstance();
			 String WHERE_CLAUSE = "target=? AND status!=?";
			 String[] whereArguments = { Integer.toString(ExchangeAccount.TARGET_KNOX), Integer.toString(ExchangeAccount.STATUS_DELETE) };
			 List<ExchangeAccount> accountsInDB = dbAdapter.getAccounts("exchangeaccount",WHERE_CLAUSE,whereArguments);
			 if (accountsInDB.size() > 0) {
				mIsKnoxContainerPolicyPresent = true;
				 ExchangeAccount account = accountsInDB.get(0);
				 int accountStatus = account.mStatus;
				 LogUtil.debug(TAG, "checkAccountStatus->" + accountStatus);
				 if ( ExchangeAccount.STATUS_COMPLETE != accountStatus) {
					 size++;
				 }
			 }
		}
		return size;
	}
	
	/**
	 * Category 13 is checked against eleven fixed status names with container scope. The container
	 * flag is set whenever entries exist, whatever the status.
	 */
	public static int checkKnoxRestrictionPolicyNonCompliance() {
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		HashMap<String, Integer> statusMap = dbAdapter.getKnoxStatuses("knox_restriction");
        HashMap<Integer, String> policyMap = dbAdapter.getProfilePolicies(13);
        if(!policyMap.isEmpty()){
    		mIsKnoxContainerPolicyPresent = true;
    	}
        HashMap<Integer, String> mapPolicyKeyStatus = new HashMap<Integer, String>();
        mapPolicyKeyStatus.put(5202, "knox_restriction_allow_camera");
        mapPolicyKeyStatus.put(5201, "knox_restriction_allow_sharelist");
        mapPolicyKeyStatus.put(5203, "knox_restriction_use_securekeypad");
        mapPolicyKeyStatus.put(5204, "knox_restriction_set_screen_capture");
        mapPolicyKeyStatus.put(5207, "knox_restriction_set_allow_change_data_sync");
        mapPolicyKeyStatus.put(5208, "knox_restriction_set_disallow_change_data_sync");
        mapPolicyKeyStatus.put(5209, "knox_restriction_enable_bluetooth");
        mapPolicyKeyStatus.put(5210, "knox_restriction_enable_nfc");
        mapPolicyKeyStatus.put(5212, "knox_restriction_enable_usb_access");
        mapPolicyKeyStatus.put(5213, "knox_restriction_allow_contacts_sharing");
        mapPolicyKeyStatus.put(5214, "knox_restriction_allow_other_admin_app_installation");
        return getFailedKnoxPolicySize(policyMap, statusMap, mapPolicyKeyStatus);
	}

	/**
	 * Category 5 is checked against six browser status names with container scope. The container
	 * flag is set whenever entries exist.
	 */
	public static int checkKnoxBrowserPolicyNonCompliance() {
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		HashMap<String, Integer> statusMap = dbAdapter.getKnoxStatuses("knox_browser");
		
		HashMap<Integer, String> policyMap = dbAdapter.getProfilePolicies(5);
		if(!policyMap.isEmpty()){
    		mIsKnoxContainerPolicyPresent = true;
    	}
		HashMap<Integer, String> mapPolicyKeyStatus = new HashMap<Integer, String>();
		mapPolicyKeyStatus.put(5102, "knox_browser_autofill");
		mapPolicyKeyStatus.put(5105, "knox_browser_cookie");
		mapPolicyKeyStatus.put(5103, "knox_browser_force_warning");
		mapPolicyKeyStatus.put(5101, "knox_browser_javascript");
		mapPolicyKeyStatus.put(5104, "knox_browser_popup");
		mapPolicyKeyStatus.put(5106, "knox_browser_smartcard");
		return getFailedKnoxPolicySize(policyMap, statusMap, mapPolicyKeyStatus);
	}
	
	/**
	 * Counts only when the container status is 3. Any knox_email row matching the status and
	 * target filter adds exactly 1, however many rows match.
	 */
	public static int checkKnoxEmailAccountPolicyNonCompliance() {
		int size = 0;
 	    int containerCreationPolicyStatus = KnoxPolicyController.getInstance().getKnoxPolicyStatus(true);
 	    if (3 == containerCreationPolicyStatus) {
		    DBAdapter dbAdapter = DBAdapter.getDBInstance();
		    dbAdapter.getKnoxStatuses("knox_email_account"); 
		    
		    String selection = "status!=? AND status!=? AND target=?";
		    String[] selectionArgs = new String[]{Integer.toString(2),
		    		Integer.toString(1),Integer.toString(2)};
		    Cursor cur = dbAdapter.query("knox_email", null, selection, selectionArgs, null);
			if (null != cur) {
				int recordNum = cur.getCount();
				if(recordNum > 0) {
					mIsKnoxContainerPolicyPresent = true;
					size++;
				}
				
				// The cursor is closed whether or not rows matched.
				if(!cur.isClosed()){
					cur.close();
				}
			}
		    
		}
		return size;
	}
	
	/**
	 * Reads every knox_email_permission row and sets the container flag if any exist. Type 3 gives
	 * the addition setting, type 1 gives forwarding accounts and type 2 gives HTML accounts. Each
	 * item is then tested against its own status name. No container status gate is applied.
	 */
	public static int checkKnoxEmailPermissionPolicyNonCompliance() {
		int size = 0;
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		HashMap<String, Integer> statusMap = dbAdapter.getKnoxStatuses("knox_email_permission"); 
		Cursor cur = dbAdapter.query("knox_email_permission", null, null, null, null);
		String allowAddition = null;
		List<String> allowForwardingAccounts = new ArrayList<String>();
		List<String> allowHTMLAccounts = new ArrayList<String>();
		if (null != cur) {
			if (cur.moveToFirst()){
				mIsKnoxContainerPolicyPresent = true;
				do{
					int permissionType = cur.getInt(cur.getColumnIndex("permisson_type"));
					String value = cur.getString(cur.getColumnIndex("permission_value"));
					if (permissionType == 3) {
						// The same column is re-read as an int and turned into "true" or "false".
						// Such text is never empty, so any type 3 row enables the addition check;
						// the last such row wins.
						int allowAdditionValue = cur.getInt(cur.getColumnIndex("permission_value"));
						allowAddition = Boolean.toString(SqliteUtils.intToBool(allowAdditionValue));
					} else if (permissionType == 1) {
						allowForwardingAccounts.add(value);
					} else if (permissionType == 2) {
						allowHTMLAccounts.add(value);
					}
				}while(cur.moveToNext());
			}
			if(!cur.isClosed()){
				cur.close();
			}
		}
		
		if(!TextUtils.isEmpty(allowAddition)) {
			String keyName = "knox_email_permission_addition";
			Integer value = statusMap.get(keyName);
			if(isFailedKnoxPolicy(value)) {
				size++;
			}
		}
		for(String account : allowForwardingAccounts) {
			// The account value is appended with no separator. For example, account acct1 gives
			// knox_email_permission_allow_forwardingacct1.
			String keyName = "knox_email_permission_allow_forwarding"+account;
			Integer value = statusMap.get(keyName);
			if(isFailedKnoxPolicy(value)) {
				size++;
			}
		}
		for(String account : allowHTMLAccounts) {
			String keyName = "knox_email_permission_allow_html"+account;
			Integer value = statusMap.get(keyName);
			if(isFailedKnoxPolicy(value)) {
				size++;
			}
		}
		
		return size;
	}
	
	/**
	 * Sums several VPN sources, each gated by its own policy status being 3. First come
	 * enterprise_vpn rows without default routing, then generic profiles on Knox 1.1 and later,
	 * both using device scope. Next come per-app VPN maps (container scope) and per-device maps
	 * (device scope), with v2 variants on 1.1 and later. Last is the platform VPN profile row on
	 * versions from 1.0 up to before 2.0.
	 */
	public static int checkKnoxVpnPolicyNonCompliance() {
		int size = 0;
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		HashMap<String, Integer> statusMap = dbAdapter.getKnoxStatuses("knox_vpn_account");
		/* deal with per-app vpn */
		String selection = "status!=? And is_default_troute_enabled!=?";
		String[] selectionArgs = {Integer.toString(2),Integer.toString(1)};
		Cursor cur = dbAdapter.query("enterprise_vpn", null, selection, selectionArgs, null);
		if(cur != null) {
			if(cur.moveToFirst()) {
				// Any matching row sets the device flag before the status check, so presence is
				// recorded even when failures are not counted.
				mIsKnoxPolicyPresent = true;
				 int status = KnoxPolicyController.getInstance().getKnoxPolicyStatus(false);
				 if (3 == status) {
					do {
						String name = cur.getString(cur.getColumnIndex("name"));
						String keyName = "knox_vpn_account_name"+name;
						Integer value = statusMap.get(keyName);
						if(value != null) {
							if(isFailedKnoxPolicy(value)) {
								size++;
							}
						}
					}while(cur.moveToNext());
				 }
			}
			if(!cur.isClosed()) {
				cur.close();
			}
		}
		
		if (KnoxVersionUtil.isKnox11OrPlus()) {
			List<GenericVpnProfile> vpnList = dbAdapter.getAvailableKnoxGenericVpn(false);
			if(vpnList.size() > 0) {
				mIsKnoxPolicyPresent = true;
				 int status = KnoxPolicyController.getInstance().getKnoxPolicyStatus(false);
				 if (3 == status) {
					 for (GenericVpnProfile vpnProfile : vpnList){
						String keyName = "knox_vpn_account_name"+vpnProfile.profileName;
						Integer value = statusMap.get(keyName);
						if(value != null) {
							if(isFailedKnoxPolicy(value)) {
								size++;
							}
						}
					 }
				 }
			}
		}
		
		// From here on, lookups use the knox_vpn statuses rather than knox_vpn_account. The
		// per-app and per-device blocks depend on this reassignment coming before them.
		statusMap = dbAdapter.getKnoxStatuses("knox_vpn");
		HashMap<String, String> map = dbAdapter.getKnoxPerAppVpn();
		Set<String> set = map.keySet();
		if(map.size() > 0) {
			mIsKnoxContainerPolicyPresent = true;
			int status = KnoxPolicyController.getInstance().getKnoxPolicyStatus(true);
			if (3 == status) {
				for (String name : set) {
					String keyName = "knox_vpn_name"+name;
					Integer value = statusMap.get(keyName);
					if(value != null) {
						if(isFailedKnoxPolicy(value)) {
							size++;
						}
					}
				}
			}
		}
		if (KnoxVersionUtil.isKnox11OrPlus()) {
			map = dbAdapter.getKnoxPerAppVpn2();
			set = map.keySet();
			if(map.size() > 0) {
				mIsKnoxContainerPolicyPresent = true;
				int status = KnoxPolicyController.getInstance().getKnoxPolicyStatus(true);
				if (3 == status) {
					for (String name : set) {
						String keyName = "knox_vpn_name"+name;
						Integer value = statusMap.get(keyName);
						if(value != null) {
							if(isFailedKnoxPolicy(value)) {
								size++;
							}
						}
					}
				}
			}
		}
		
		map = dbAdapter.getKnoxPerDeviceAppVpn();
		set = map.keySet();
		if(map.size() > 0) {
			mIsKnoxPolicyPresent = true;
			int status = KnoxPolicyController.getInstance().getKnoxPolicyStatus(false);
			if (3 == status) {
				for (String name : set) {
					String keyName = "knox_device_vpn_name"+name;
					Integer value = statusMap.get(keyName);
					if(value != null) {
						if(isFailedKnoxPolicy(value)) {
							size++;
						}
					}
				}
			}
		}
		
		if (KnoxVersionUtil.isKnox11OrPlus()) {
			map = dbAdapter.getKnoxPerDeviceAppVpn2();
			set = map.keySet();
			if(map.size() > 0) {
				mIsKnoxPolicyPresent = true;
				int status = KnoxPolicyController.getInstance().getKnoxPolicyStatus(false);
				if (3 == status) {
					for (String name : set) {
						String keyName = "knox_device_vpn_name"+name;
						Integer value = statusMap.get(keyName);
						if(value != null) {
							if(isFailedKnoxPolicy(value)) {
								size++;
							}
						}
					}
				}
			}
		}
		
		/* deal with Samsung Platform VPN */
		if (KnoxVersionUtil.isKnox10OrPlus() && KnoxVersionUtil.isKnox20Less()) {
				selection = "policykey = ? and profiletype != ?";
				String[] args = {Integer.toString(825),Integer.toString(-1)};
				// The cursor variable is reused; the earlier cursor was already closed above.
				cur = dbAdapter.query("profile", null, selection, args, null);
				if(cur != null) {
					if(cur.moveToFirst()) {
						mIsKnoxPolicyPresent = true;
						int status = KnoxPolicyController.getInstance().getKnoxPolicyStatus(false);
						if (3 == status) {
							// Only the first matching profile row is read. Any policyresult other
							// than 1 adds exactly 1.
							int value = cur.getInt(cur.getColumnIndex("policyresult"));
							if(value != 1) {
								size++;
							}
						}
					}
					if(!cur.isClosed()) {
						cur.close();
					}
				}
		}
		
		return size;
	}
	
	/**
	 * Covers enterprise_vpn rows whose default routing is enabled, the complement of the per-app
	 * query in checkKnoxVpnPolicyNonCompliance. Those rows are counted without testing the Knox
	 * policy status. The generic profiles, read on Knox 1.1 and later, are counted only when the
	 * device status is 3.
	 */
	public static int checkKnoxSystemVpnPolicyNonCompliance(){
		int size = 0;
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		dbAdapter.getKnoxStatuses("knox_vpn");
		HashMap<String, Integer> statusMap = dbAdapter.getKnoxStatuses("knox_vpn_account");
		String selection = "status!=? And is_default_troute_enabled=?";
		String[] selectionArgs = {Integer.toString(2),Integer.toString(1)};
		Cursor cur = dbAdapter.query("enterprise_vpn", null, selection, selectionArgs, null);
		if(cur != null) {
			if(cur.moveToFirst()) {
				mIsKnoxPolicyPresent = true;
					 do {
						String name = cur.getString(cur.getColumnIndex("name"));
						String keyName = "knox_vpn_account_name"+name;
						Integer value = statusMap.get(keyName);
						if(value != null) {
							if(isFailedKnoxPolicy(value)) {
								size++;
						    }
						}
						
					 }while(cur.moveToNext());
				 
			}
			if(!cur.isClosed()) {
				cur.close();
			}
		}
		
		if (KnoxVersionUtil.isKnox11OrPlus()) {
			List<GenericVpnProfile> vpnList = dbAdapter.getAvailableKnoxGenericVpn(true);
			if(vpnList.size() > 0) {
				mIsKnoxPolicyPresent = true;
				int status = KnoxPolicyController.getInstance().getKnoxPolicyStatus(false);
				if (3 == status) {
					for (GenericVpnProfile profile : vpnList) {
						String keyName = "knox_vpn_account_name"+profile.profileName;
						Integer value = statusMap.get(keyName);
						if (null!= value) {
							if (isFailedKnoxPolicy(value)) {
								size++;
						    }
						}
					}
				}
			}
		}
		
		return size;
	}
	
	/**
	 * Reads knox_account_policy rows whose status is not 4 and parses each row's list column as a
	 * JSON array. Type 1 entries go to blackList and type 2 entries to whiteList. A row whose list
	 * fails to parse is logged and contributes nothing. Each non-empty list is tested once, so the
	 * result is at most 2.
	 */
	public static int checkKnoxDeviceAccountPolicyNonCompliance() {
		int size = 0;
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		HashMap<String, Integer> statusMap = dbAdapter.getKnoxStatuses("knox_device_account");
	    List<String> blackList = new ArrayList<String>();
	    List<String> whiteList = new ArrayList<String>();
		String selection = "status <> 4";
		Cursor cur = dbAdapter.query("knox_account_policy", null, selection, null, null);
		if (null != cur) {
			if(cur.moveToFirst()) {
				mIsKnoxContainerPolicyPresent = true;
				do{
					int type = cur.getInt(cur.getColumnIndex("type"));
					String list = cur.getString(cur.getColumnIndex("list"));
					try {
						JSONArray jsonArray = new JSONArray(list);
						LogUtil.debug(TAG, jsonArray.toString());
						for(int i = 0; i < jsonArray.length(); i++) {
							if(type == 1) {
								blackList.add(jsonArray.getString(i));
							}
							else if(type == 2) {
								whiteList.add(jsonArray.getString(i));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}while(cur.moveToNext());
			}
			if(!cur.isClosed()) {
				cur.close();
			}
		}
		
		// Only non-emptiness matters; the collected account names are never matched individually.
		if(null != whiteList && whiteList.size() > 0) {
			String keyName = "knox_device_account_whitelist";
			Integer value = statusMap.get(keyName);
			if(isFailedKnoxPolicy(value)) {
				size++;
			}
		}
		
		if(null != blackList && blackList.size() > 0) {
			String keyName = "knox_device_account_blacklist";
			Integer value = statusMap.get(keyName);
			if(isFailedKnoxPolicy(value)) {
				size++;
			}
		}
		
		return size;
	}
	
	/**
	 * Adds 1 if any SSO whitelist entry exists and its status failed. Each application policy item
	 * of types 1 to 10 then gets its own status name, in most cases with the item's value
	 * appended. No container status gate is applied here.
	 */
	public static int checkKnoxApplicationPolicyNonCompliance() {
		int size = 0;
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		HashMap<String, Integer> statusMap = dbAdapter.getKnoxStatuses("knox_application");
		
		List<KnoxSSOManager.WhitelistHolder> applist = dbAdapter.getKnoxAppWhitelist(null);
		if (applist.size() > 0 ) {
			mIsKnoxContainerPolicyPresent = true;
			String keyName = "knox_sso_whitelist";			
			Integer value = statusMap.get(keyName);
			
			if(isFailedKnoxPolicy(value)) {
				size++;
			}	
		}
		List<KnoxApplicationPolicyItem> policies = dbAdapter.getAllKnoxApplicationPolicy();
		for (KnoxApplicationPolicyItem policy : policies) {
			String keyName = null;
			switch (policy.type)
			{
			case 1:
				// Example: type 1 with value com.example.app gives
				// knox_application_disabledcom.example.app.
				keyName = "knox_application_disabled"+policy.value;
				break;
			case 2:
				keyName = "knox_application_install_app_whitelist"+policy.value;
				break;
			case 3:
				keyName = "knox_application_add_home_shortcut"+policy.value;
				break;
			case 4:
				keyName = "knox_application_data_clearable_whitelist"+policy.value;
				break;
			case 5:
				keyName = "knox_application_data_clearable_blacklist"+policy.value;
				break;
			case 6:
				keyName = "knox_application_cache_clearable_whitelist"+policy.value;
				break;
			case 7:
				keyName = "knox_application_cache_clearable_blacklist"+policy.value;
				break;
			case 8:
				// Type 8 uses one fixed name, so several type 8 items all test the same status.
				keyName = "knox_application_allow_move_app_to_container";
				break;
			case 9:
				keyName = "knox_application_app_install_whitelist"+policy.value;
				break;			
			case 10:
				keyName = "knox_application_app_install_blacklist"+policy.value;
				break;			
			default:
				// Unknown types leave keyName null, so they neither set the container flag nor
				// count.
				LogUtil.info(TAG,"Not supported type: "+policy.type);
			}
			
			if (keyName != null) {
				mIsKnoxContainerPolicyPresent = true;
				Integer value = statusMap.get(keyName);
				
				if(isFailedKnoxPolicy(value)) {
					size++;
				}	
			}
		}
		
		
		return size;
	}
	
	/**
	 * Reads every knox_firewall row, sorts values by policy type 1 to 6, and tests each non-empty
	 * kind once against its status name. The result is at most 6, and no container status gate is
	 * applied.
	 */
	public static int checkKnoxFirewallPolicyNonCompliance() {
		int size = 0;
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		HashMap<String, Integer> statusMap = dbAdapter.getKnoxStatuses("knox_firewall");
		Cursor cur = dbAdapter.query("knox_firewall", null, null, null, null);
		List<String> allowRules = new ArrayList<String>();
		List<String> denyRules = new ArrayList<String>();
		List<String> redirectExRules = new ArrayList<String>();
		List<String> rerouteRules = new ArrayList<String>();
		List<String> urlFiltering = new ArrayList<String>();
		String urlFilteringReport = null;
		if (null != cur) {
			if (cur.moveToFirst()){
				mIsKnoxContainerPolicyPresent = true;
				do{
					int policyType = cur.getInt(cur.getColumnIndex("policy_type"));
					String value = cur.getString(cur.getColumnIndex("policy_value"));
					// The display summary is stored, but the lists are used only to test whether
					// each is non-empty.
					value = FirewallPolicyManagerUltility.getDisplaySummary(value);
					if (policyType == 1) {
						allowRules.add(value);
					} else if (policyType == 2) {
						denyRules.add(value);
					} else if (policyType == 3) {
						redirectExRules.add(value);
					} else if (policyType == 4) {
						rerouteRules.add(value);
					} else if (policyType == 5) {
						urlFiltering.add(value);
					} else if (policyType == 6){
						// As with the email permission check, type 6 re-reads the value as an int.
						// Its "true"/"false" text is never empty, so any type 6 row triggers the
						// report check.
						int urlFilteringReportValue = cur.getInt(cur.getColumnIndex("policy_value"));
						urlFilteringReport = Boolean.toString(SqliteUtils.intToBool(urlFilteringReportValue));
					}
				}while(cur.moveToNext());
			}
			if(!cur.isClosed()){
				cur.close();
			}
		}
		
		if(allowRules.size() > 0) {
			String keyName = "knox_firewall_allow_rules";
			Integer value = statusMap.get(keyName);
			if(isFailedKnoxPolicy(value)) {
				size++;
			}
		}
		if(denyRules.size() > 0) {
			String keyName = "knox_firewall_deny_rules";
			Integer value = statusMap.get(keyName);
			if(isFailedKnoxPolicy(value)) {
				size++;
			}
		}
		if(redirectExRules.size() > 0) {
			String keyName = "knox_firewall_redirect_ex_rules";
			Integer value = statusMap.get(keyName);
			if(isFailedKnoxPolicy(value)) {
				size++;
			}
		}
		if(rerouteRules.size() > 0) {
			String keyName = "knox_firewall_reroute_rules";
			Integer value = statusMap.get(keyName);
			if(isFailedKnoxPolicy(value)) {
				size++;
			}
		}
		if(urlFiltering.size() > 0) {
			String keyName = "knox_firewall_url_filtering";
			Integer value = statusMap.get(keyName);
			if(isFailedKnoxPolicy(value)) {
				size++;
			}
		}
		if(!TextUtils.isEmpty(urlFilteringReport)) {
			String keyName = "knox_firewall_url_filtering_report";
			Integer value = statusMap.get(keyName);
			if(isFailedKnoxPolicy(value)) {
				size++;
			}
		}
		
		return size;
	}
	
	/**
	 * Appends category 20 to category 21 and sets the device flag if any entry exists. The result
	 * is -1 when both are empty. When the device status is not 3 the result is 0 even if entries
	 * failed; otherwise it counts supported entries whose set result is false.
	 */
	public static int checkKnoxCertificatePolicyCompliance () {
		LogUtil.info(TAG, "checkKnoxCertificatePolicyCompliance-begin");
		int numberOfCertificatePolicyNonCompliance = NO_POLICY;
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		List<SimplePolicyObject> certificatePolicy = dbAdapter.getProfilePoliciesSAFE(21);
		List<SimplePolicyObject> trustedCACertsPolicy = dbAdapter.getProfilePoliciesSAFE(20);
		certificatePolicy.addAll(trustedCACertsPolicy);
		if(certificatePolicy.size() > 0) {
			mIsKnoxPolicyPresent = true;
			numberOfCertificatePolicyNonCompliance = 0;
			 int status = KnoxPolicyController.getInstance().getKnoxPolicyStatus(false);
			 if (3 == status) {
				for(SimplePolicyObject simplePolicyObject : certificatePolicy) {
					if(simplePolicyObject.mPolicySupported && !simplePolicyObject.mPolicySetResult) {
						numberOfCertificatePolicyNonCompliance ++;
					}
				}
			}
		}
		LogUtil.info(TAG, "checkKnoxCertificatePolicyCompliance-end numberOfCertificatePolicyNonCompliance: " + numberOfCertificatePolicyNonCompliance);
		return numberOfCertificatePolicyNonCompliance;
	}
	
	

	/**
	 * Category 22 is checked against a single audit status name with device scope. The device flag
	 * is set whenever entries exist.
	 */
	public static int checkKnoxAuditPolicyNonCompliance() {
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		HashMap<String, Integer> statusMap = dbAdapter.getKnoxStatuses("knox_auditlog");
        HashMap<Integer, String> policyMap = dbAdapter.getProfilePolicies(22);
        if(!policyMap.isEmpty()){
    		mIsKnoxPolicyPresent = true;
    	}
        int size = 0;
        HashMap<Integer, String> mapPolicyKeyStatus = new HashMap<Integer, String>();
        mapPolicyKeyStatus.put(5501, "knox_auditlog_enable");
        size += getFailedNonContainerKnoxPolicySize(policyMap, statusMap, mapPolicyKeyStatus);
        return size;
	}
	
	/**
	 * Category 37 is checked against a single status name with device scope, so the result is 0 or
	 * 1.
	 */
	public static int checkKnoxDeviceRestrictionPolicyNonCompliance() {
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		HashMap<String, Integer> statusMap = dbAdapter.getKnoxStatuses("knox_device_restriction");
        HashMap<Integer, String> policyMap = dbAdapter.getProfilePolicies(37);
        if(!policyMap.isEmpty()){
    		mIsKnoxPolicyPresent = true;
    	}
        
        HashMap<Integer, String> mapPolicyKeyStatus = new HashMap<Integer, String>();
        mapPolicyKeyStatus.put(10001, "knox_device_restriction_allowadminappinstallation");
        int size = getFailedNonContainerKnoxPolicySize(policyMap, statusMap, mapPolicyKeyStatus);
		
		return size;
	}
		
	/**
	 * Sets the device flag when the controller's profile is not blank. The count comes straight
	 * from the controller with no status gate here.
	 */
	public static int checkKnoxGooglePlayPolicyNonCompliance() {
		int size = 0;
		GooglePlayController googPlayController = GooglePlayController.getInstance();
		String profile = googPlayController.getProfile();
		if(StringUtils.isNotBlank(profile)){
			mIsKnoxPolicyPresent = true;
		}
		size = googPlayController.getNonComplianceNumber();

		return size;
	}

	/**
	 * Sets the device flag when a profile exists. The controller's count is used only when the
	 * device status is 3; otherwise the result is 0.
	 */
	public static int checkKnoxTimaKeyStorePolicyNonCompliance() 
	{
		int size = 0;
        TIMAKeyStoreController timaKeyStoreController = TIMAKeyStoreController.getInstance();

        if(null != timaKeyStoreController.getProfile()){
            mIsKnoxPolicyPresent = true;
            int status = KnoxPolicyController.getInstance().getKnoxPolicyStatus(false);
            if(3 == status) {
            	size = timaKeyStoreController.getNonComplianceNumber();
            }
        }

		return size;
	}
		
	/**
	 * Category 27 is loaded as SimplePolicyObject values, so unsupported entries are skipped. It
	 * is checked against two status names with device scope.
	 */
	public static int checkKnoxAdvancedRestrictionPolicyNonCompliance (){
		int size = 0;
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		HashMap<String, Integer> statusMap = dbAdapter.getKnoxStatuses("knox_advancedrestrictions");
		
		HashMap<Integer, SimplePolicyObject> policyMap = dbAdapter.getPolicies(27);
        if(!policyMap.isEmpty()){
    		mIsKnoxPolicyPresent = true;
    	}
        
        HashMap<Integer, String> mapPolicyKeyStatus = new HashMap<Integer, String>();
        mapPolicyKeyStatus.put(5901, "knox_advancedrestrictions_ode_trusted_boot_verification");
        mapPolicyKeyStatus.put(5902, "knox_advancedrestrictions_cc_mode");
        
		size = getFailedKnoxPolicySize(policyMap, statusMap, mapPolicyKeyStatus, false);

		return size;
	}
	
	
	/**
	 * Category 28 sets the device flag, but the three-argument overload evaluates it against the
	 * container status.
	 */
	public static int checkKnoxMultiFactorAuthenticationPolicyNonCompliance() {
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		HashMap<String, Integer> statusMap = dbAdapter.getKnoxStatuses("knox_multi_factor_authentication");
        HashMap<Integer, String> policyMap = dbAdapter.getProfilePolicies(28);
        if(!policyMap.isEmpty()){
    		mIsKnoxPolicyPresent = true;
    	}
        
        HashMap<Integer, String> mapPolicyKeyStatus = new HashMap<Integer, String>();
        mapPolicyKeyStatus.put(6001, "knox_multi_factor_authentication_enable");
        int size = 0;
		
        size = getFailedKnoxPolicySize(policyMap, statusMap, mapPolicyKeyStatus);
 
		return size;
	}
	
	/**
	 * Sets the container flag when the billing profile is not blank. The count comes straight from
	 * the manager.
	 */
	public static int checkKnoxSplitBillingPolicyNonCompliance() {
		int size = 0;
		KnoxBillingManager billingManager = KnoxBillingManager.getInstance();
		String profile = billingManager.getProfile();
		if(StringUtils.isNotBlank(profile)){
			mIsKnoxContainerPolicyPresent = true;
		}
		size = billingManager.getNonComplianceNumber();

		return size;
	}
		
	/**
	 * Sets the container flag when the certificate profile is non-empty. The count is the
	 * manager's own non-compliance number.
	 */
	public static int checkKnoxContainerCertPolicyNonCompliance() {
		KnoxContainerCertificateManager certificatesManager = KnoxContainerCertificateManager.getInstance();
		
		if(!certificatesManager.getProfile().isEmpty()){
			mIsKnoxContainerPolicyPresent = true;			
		}
		
		int size = certificatesManager.getNonComplianceNumber();
		LogUtil.debug(TAG, "checkKnoxContainerCertPolicyNonCompliance: " +size);
		return size;
	}
		
	/**
	 * Returns -1 when the APN controller is missing or holds no entries. Otherwise each stored APN
	 * JSON without an id counts as not deployed, because optLong defaults to -1. Example:
	 * {"id":12} and {} give 1.
	 */
	public static int checkAPNSettingsNonCompliance() {
		int numberOfApnNotDeployed = NO_POLICY;
		ProfileController profileControllerHttpProxy = ProfileManager.getProfileController();
		AbstractPolicyController policyControllerHttpProxy = profileControllerHttpProxy.getPolicyController("com.telravio.mobile.enterpriseapnsetting.safe");
		if(null != policyControllerHttpProxy && policyControllerHttpProxy instanceof ApnController){
			ApnController apnController = (ApnController) policyControllerHttpProxy;
			LinkedHashMap<String, JSONObject> dbRetrieveList = apnController.getApnFromDB();
			if(dbRetrieveList.size() > 0){
				numberOfApnNotDeployed = 0;
				Set<String> keySet = dbRetrieveList.keySet();
				for(String key : keySet) {
					long apnId = dbRetrieveList.get(key).optLong("id", -1L);
					if(-1L == apnId) {
						numberOfApnNotDeployed ++;
					}
				}
			}
		}
		
		return numberOfApnNotDeployed;
	}
	
	/**
	 * Returns -1 when no AfW certificates are stored. Otherwise it counts certificates whose state
	 * is not APPLIED.
	 */
	public static int checkAfwCertNonCompliance() {
		int numberOfAfwCertNonCompliance = -1;
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		List<AfwCert> storedCertLst = dbAdapter.getAfwCert(null, null);
		if(null != storedCertLst && storedCertLst.size() > 0){
			numberOfAfwCertNonCompliance = 0;
			for (AfwCert cert : storedCertLst){
				if( cert.policyStatus != AfwManager.PolicyState.APPLIED )
					numberOfAfwCertNonCompliance++;
			}
		}
		return numberOfAfwCertNonCompliance;
	}
	
	/**
	 * Each afw_apprestrictions row with non-empty error_keys counts 1. The result is -1 when the
	 * table has no rows.
	 */
	public static int checkAfwAppRestrictionsNonCompliance() {
		int numberOfAfwRestrictionsNonCompliance = -1;
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		Cursor cursor = dbAdapter.query("afw_apprestrictions", null, null,
				null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				numberOfAfwRestrictionsNonCompliance = 0;
				do {
					int columnIndex = DBUtils.getDBColumnIndex(cursor,
							"error_keys");
					String restrictionErrors = cursor.getString(columnIndex);
					if (StringUtils.isNotEmpty(restrictionErrors)) {
						numberOfAfwRestrictionsNonCompliance++;
					}
				} while (cursor.moveToNext());
			}
			if (cursor.isClosed() == false) {
				cursor.close();
			}
		}
		return numberOfAfwRestrictionsNonCompliance;
	}
	
	/**
	 * Only in AfW mode. Non-deleted accounts that target AFW each count 1 unless complete, and -1
	 * means none or not in AfW mode.
	 */
	public static int checkAfwExchangeProfileNonCompliance() {
		int numberOfExchangeAccountNonCompliance = NO_POLICY;
		Context context = TelravioApplication.getAppInstance();
		boolean isAFWOwned = AfwUtils.isInAfwMode( context );
		if( isAFWOwned) {
			DBAdapter dbAdapter = DBAdapter.getDBInstance();
			final String WHERE_CLAUSE = "status<>? AND target=?";
			final String[] WHERE_ARGS = {Integer.toString(ExchangeAccount.STATUS_DELETE),Integer.toString(ExchangeAccount.TARGET_AFW)};
			
			List<ExchangeAccount> accountsInDB = dbAdapter.getAccounts("exchangeaccount", WHERE_CLAUSE, WHERE_ARGS);
			if(accountsInDB.size() > 0) {
				numberOfExchangeAccountNonCompliance = 0;
				for(ExchangeAccount account : accountsInDB) {
					if(ExchangeAccount.STATUS_COMPLETE != account.mStatus) {
						numberOfExchangeAccountNonCompliance ++;
					}
				}
			}
		} 
		return numberOfExchangeAccountNonCompliance;
	}
	
	/**
	 * Never returns a positive count. It returns 0 in AfW mode when any sub-value of policy 2004
	 * has the APPLIED ordinal, and -1 otherwise.
	 */
	public static int checkAfwEnableSystemAppCompliance() {
		int numberOfNonCompliance = NO_POLICY;
		Context context = TelravioApplication.getAppInstance();
		boolean isAFWOwned = AfwUtils.isInAfwMode( context );
		if( isAFWOwned) {
			DBAdapter dbAdapter = DBAdapter.getDBInstance();
			HashMap<String, Integer> appList = dbAdapter.getPolicySubValueStatus(2004);
			if( appList.containsValue(AfwManager.PolicyState.APPLIED.ordinal())) {
				numberOfNonCompliance = 0;
			}
		}                
		return numberOfNonCompliance;
	}
	
	/**
	 * Only in AfW mode. Category 32 counts supported entries whose set result is false, and -1
	 * means no entries or not in AfW mode.
	 */
	public static int checkAfwRestrictionPolicyCompliance() {
		int numberOfNonCompliance = NO_POLICY;
		Context context = TelravioApplication.getAppInstance();
		boolean isAFWOwned = AfwUtils.isInAfwMode( context );
		if (isAFWOwned) {
			DBAdapter dbAdapter = DBAdapter.getDBInstance();
			List<SimplePolicyObject> policyList = dbAdapter.getProfilePoliciesSAFE(32);
			if (policyList.size() > 0) {
				numberOfNonCompliance = 0;
				for (SimplePolicyObject object : policyList) {
					if (object.mPolicySupported && !object.mPolicySetResult) {
						numberOfNonCompliance++;
					}
				}
			}
		}
		return numberOfNonCompliance;
	}

	/**
	 * notify user with the total number of non-compliance
	 */
	public static void notifyUserNonCompliance() {
		// No count is passed; the notification manager shows its own non-compliance notice.
		LogUtil.debug(TAG, "notifyUserNonCompliance-begin");
		TelravioNotificationManager telravioNMgr = TelravioNotificationManager.getInstance();
		telravioNMgr.showPolicyNoncompliant();
		
		LogUtil.debug(TAG, "notifyUserNonCompliance-end");
	}
	
	/**
	 * Remove the non-compliance notification in status bar
	 */
	public static void removeUserNotification() {
		// Clears the notice shown by notifyUserNonCompliance through the same notification
		// manager.
		LogUtil.debug(TAG, "removeUserNotification-begin");
		
		TelravioNotificationManager telravioNMgr = TelravioNotificationManager.getInstance();
		telravioNMgr.clearPolicyNoncompliant();
		
		LogUtil.debug(TAG, "removeUserNotification-end");
	}
	
}
