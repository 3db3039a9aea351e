package com.telravio.agent.samsung;
import android.app.enterprise.multiuser.MultiUserManager;
import com.telravio.agent.samsung.aidl.DomainFilterRuleSAFE;
import com.telravio.agent.samsung.aidl.FirewallResponseSAFE;
import com.telravio.agent.samsung.aidl.FirewallRuleSAFE;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Samsung SAFE service methods that wrap the password, APN, multi-user,
 * location and firewall policies, each guarded by a caller permission check.
 */
public class SAFEAgentServiceNewNamespace extends SAFEAgentServiceBase {
    /**
     * Every policy object below is fetched from this manager on each call. None are cached in
     * fields.
     */
    private EnterpriseDeviceManager mEDM;

    /*Set MDM managed biometric authentication methods:
     * @Param bioAuth:  BIOMETRIC_* value of the authentication method
     *        enable:   whether to enable it
     */
    @Override
    public boolean setBiometricAuthenticationEnabled(int bioAuth,boolean enable) {
		// Stays false when the caller check fails, so a denied caller looks the same as a failed
		// set.
		boolean result = false;
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setBiometricAuthenticationEnabled-->Begin="+bioAuth+":"+enable);
		
		if (ensureCallerPermission()) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			if (passwordPolicy == null) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "setBiometricAuthenticationEnabled : Password policy instance is  null");
				return false;
			}
			
			try {
				//First need to check current state.
				boolean currentState = passwordPolicy.isBiometricAuthenticationEnabled(bioAuth); 
				LogUtil.debug("SAFEAgentServiceNewNamespace", " passwordPolicy.setBiometricAuthenticationEnabled current state:"+ currentState);
				// The set call is made only when the state differs. If the method is already in
				// the requested state, the result is true without touching the policy, so repeated
				// calls have no side effect.
				if(currentState != enable){	
					result = passwordPolicy.setBiometricAuthenticationEnabled(bioAuth,enable);
				}else{
					result = true;
				}
				LogUtil.debug("SAFEAgentServiceNewNamespace", " passwordPolicy.setBiometricAuthenticationEnabled:"+ result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
				result = false;
			} catch(NoSuchMethodError e){
				// Only this method catches NoSuchMethodError. On a device whose policy class lacks
				// the biometric calls, it returns false instead of throwing to the caller.
				LogUtil.error("SAFEAgentServiceNewNamespace", "Some methods are not exist.", e);
				result = false;
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "setBiometricAuthenticationEnabled-->End");
       return result;
    }
    
    /*Check whether the biometric authentication has been enabled by MDM: 
     * @Param
     *        bioAuth: BIOMETRIC_* value of the authentication method
     */
    @Override
    public boolean isBiometricAuthenticationEnabled(int bioAuth) {
		boolean result = false;
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isBiometricAuthenticationEnabled-->Begin="+bioAuth);
		
		if (ensureCallerPermission()) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			if (passwordPolicy == null) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "isBiometricAuthenticationEnabled : Password policy instance is  null");
				return false;
			}

			try {
				// Unlike the setter, a missing biometric method is not caught here, so
				// NoSuchMethodError reaches the caller.
				result = passwordPolicy.isBiometricAuthenticationEnabled(bioAuth);
				LogUtil.debug("SAFEAgentServiceNewNamespace", " passwordPolicy.isBiometricAuthenticationEnabled:"+ result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
				result = false;
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "isBiometricAuthenticationEnabled-->End");
        return result;
    }
    
    /*Get a map of the biometric authentication methods which can be enabled: 
     * @Return: Map of BIOMETRIC_* values mapped to Biometric Authentication Method Strings
     */
    @Override
    public Map<Integer, String> getSupportedBiometricAuthentications() {
		
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getSupportedBiometricAuthentications-->Begin");
		// Starts as an empty map, so a denied caller, a null policy or a SecurityException all
		// give an empty map rather than null.
		Map<Integer, String> supportMap = new HashMap<Integer, String>();

		if (ensureCallerPermission()) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			if (passwordPolicy != null) {
				try {
					LogUtil.debug("SAFEAgentServiceNewNamespace", "call getSupportedBiometricAuthentications");
					// The policy's map replaces the empty default as is. Whatever it returns goes
					// back to the caller unchanged.
					supportMap = passwordPolicy.getSupportedBiometricAuthentications();
				} catch (SecurityException e) {
					LogUtil.warning("SAFEAgentServiceNewNamespace", "getSupportedBiometricAuthentications: " + e);
				}
			}
		}

		 LogUtil.debug("SAFEAgentServiceNewNamespace", "getSupportedBiometricAuthentications-->End");
        return supportMap;
    }
    

    /**
     * 
     * Creates a new APN config in the device.
     * 
     * @param apn
     *            APN configuration settings to be added.
     * @return 1. -1 Fail 2. >0 Success (APN ID to be used for later operations)
     */
    @Override
    public long createApnSettings(String apn) {
		boolean ret = ensureCallerPermission();
		// The id stays -1 for every failure path: denied caller, JSON that does not convert, null
		// policy or SecurityException.
		long id = -1;
		if (ret) {
			try {
				ApnSettings apnSetting = ObjectConverterUtility.convertJSONStringToAPN(apn);
				if (apnSetting != null) {
					ApnSettingsPolicy apnPolicy = mEDM.getApnSettingsPolicy();
					if (apnPolicy != null) {
						id = apnPolicy.createApnSettings(apnSetting);
					} else {
						LogUtil.error("SAFEAgentServiceNewNamespace", "ApnPolicy is null");
					}
				} else {
					LogUtil.warning("SAFEAgentServiceNewNamespace", "Failed as apnSetting is null");
				}
			} catch (SecurityException e) {
				ret = false;
				LogUtil.error("SAFEAgentServiceNewNamespace", "createApnSettings SecurityException: " + e);
			}
		}
		// The logged success only reflects the caller check and the absence of a
		// SecurityException. A -1 id can still be logged with success true.
		LogUtil.debug("SAFEAgentServiceNewNamespace", "createApnSettings success: " + ret + " id: " + id);
		return id;
    }

    /**
     * 
     * Deletes an APN from APN list that is associated with apn id.
     * 
     * @brief Delete Apn
     * @param apnId
     *            APN id .> 0
     * @return true Success/false Failed to delete APN
     */
    @Override
    public boolean deleteApn(long apnId) {
		boolean ret = false;
		if (ensureCallerPermission()) {
			try {
				ApnSettingsPolicy apnPolicy = mEDM.getApnSettingsPolicy();
				if (apnPolicy != null) {
					// ret keeps the policy's own answer. A SecurityException leaves it false.
					ret = apnPolicy.deleteApn(apnId);
				} else {
					LogUtil.error("SAFEAgentServiceNewNamespace", "ApnPolicy is null");
				}
			} catch (SecurityException e) {
				LogUtil.error("SAFEAgentServiceNewNamespace", "deleteApn SecurityException: " + e);

			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteApn success: " + ret + " id: " + apnId);
		return ret;
    }

    /**
     * 
     * Return the list of APNs.
     * 
     * @brief Get a list of APNs
     * 
     * @return List of APNs
     * 
     */
    @Override
    public List<String> getApnList() {
		boolean ret = ensureCallerPermission();
		// The result is null when the caller is denied, the policy is null, the policy returns
		// null or a SecurityException is thrown. An empty list means the policy returned no APNs.
		List<String> apnList = null;
		if (ret) {
			try {
				ApnSettingsPolicy apnPolicy = mEDM.getApnSettingsPolicy();
				if (apnPolicy != null) {
					List<ApnSettings> apns = apnPolicy.getApnList();
					if (apns != null) {
						LogUtil.debug("SAFEAgentServiceNewNamespace", "getApnList size: " + apns.size());
						apnList = new ArrayList<String>();
						for (ApnSettings apn : apns) {
							// Each APN is converted to JSON one by one, keeping the policy's
							// order.
							apnList.add(ObjectConverterUtility.convertAPNtoJSONString(apn));
						}
					} else {
						LogUtil.debug("SAFEAgentServiceNewNamespace", "getApnList is null");
					}
				} else {
					LogUtil.error("SAFEAgentServiceNewNamespace", "getApnList ApnPolicy is null");
				}
			} catch (SecurityException e) {
				ret = false;
				LogUtil.error("SAFEAgentServiceNewNamespace", "getApnList SecurityException: " + e);

			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getApnList success: " + ret);
		return apnList;
    }

    /**
     * 
     * Returns APN which is associated with the apn id.
     * 
     * @brief Get apn associated with apn id
     * 
     * @param apnId
     *            APN id
     * 
     * @return APN instance
     */
    @Override
    public String getApnSettings(long apnId) {
		boolean ret = ensureCallerPermission();
		// Null covers both an unknown id and every failure, so callers cannot tell them apart from
		// the return value.
		String apnSetting = null;
		if (ret) {
			try {
				ApnSettingsPolicy apnPolicy = mEDM.getApnSettingsPolicy();
				if (apnPolicy != null) {
					ApnSettings apn = apnPolicy.getApnSettings(apnId);
					if (apn != null) {
						apnSetting = ObjectConverterUtility.convertAPNtoJSONString(apn);
					} else {
						LogUtil.debug("SAFEAgentServiceNewNamespace", "getApnSettings: " + apnId + " don't exist");
					}
				} else {
					LogUtil.error("SAFEAgentServiceNewNamespace", "getApnSettings ApnPolicy is null");
				}
			} catch (SecurityException e) {
				ret = false;
				LogUtil.error("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getApnSettings success: " + ret + " apnId: " + apnId);
		return apnSetting;
    }

    /**
     * 
     * Returns preferred APN which is set.
     * 
     * @brief Get preferred apn configuration.
     * 
     * @return APN Instance that is set to preferred
     * 
     */
    @Override
    public String getPreferredApnSettings() {
		boolean ret = ensureCallerPermission();
		// Null both when no preferred APN is set and when the call fails.
		String apnSetting = null;
		if (ret) {
			try {
				ApnSettingsPolicy apnPolicy = mEDM.getApnSettingsPolicy();
				if (apnPolicy != null) {
					ApnSettings apn = apnPolicy.getPreferredApnSettings();
					if (apn != null) {
						apnSetting = ObjectConverterUtility.convertAPNtoJSONString(apn);
					} else {
						LogUtil.debug("SAFEAgentServiceNewNamespace", "getPreferredApnSettings is null");
					}
				} else {
					LogUtil.error("SAFEAgentServiceNewNamespace", "getPreferredApnSettings ApnPolicy is null");
				}
			} catch (SecurityException e) {
				ret = false;
				LogUtil.error("SAFEAgentServiceNewNamespace", "getPreferredApnSettings SecurityException: " + e);

			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getPreferredApnSettings success: " + ret);
		return apnSetting;
    }

    /**
     * 
     * Sets and applies the APN which is associated with apn id.
     * 
     * @brief Sets the apn associated with the apn id
     * 
     * @param apnId
     *            APN id .> 0
     * @return true Success/false Failed to set preferred APN
     * 
     */
    @Override
    public boolean setPreferredApn(long apnId) {
		boolean ret = false;
		if (ensureCallerPermission()) {
			try {
				ApnSettingsPolicy apnPolicy = mEDM.getApnSettingsPolicy();
				if (apnPolicy != null) {
					ret = apnPolicy.setPreferredApn(apnId);
				} else {
					LogUtil.error("SAFEAgentServiceNewNamespace", "setPreferredApn ApnPolicy is null");
				}
			} catch (SecurityException e) {
				LogUtil.error("SAFEAgentServiceNewNamespace", "setPreferredApn SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setPreferredApn success: " + ret + " id: " + apnId);
		return ret;
    }

    /**
     * 
     * Updates the APN id with the APN instance parameter.
     * 
     * @brief Updates apn with apn id(apnId)
     * 
     * @param apn
     *            - apn instance to be updated.
     * @return true updated successfully false otherwise
     */
    @Override
    public boolean updateApnSettings(String apn) {
		boolean ret = false;
		if (ensureCallerPermission()) {
			try {
				// A JSON string that does not convert to an APN returns false without reaching the
				// policy.
				ApnSettings apnSetting = ObjectConverterUtility.convertJSONStringToAPN(apn);
				if (apnSetting != null) {
					ApnSettingsPolicy apnPolicy = mEDM.getApnSettingsPolicy();
					if (apnPolicy != null) {
						ret = apnPolicy.updateApnSettings(apnSetting);
					} else {
						LogUtil.error("SAFEAgentServiceNewNamespace", "updateApnSettings ApnPolicy is null");
					}
				} else {
					LogUtil.error("SAFEAgentServiceNewNamespace", "updateApnSettings apnSetting is null");
				}
			} catch (SecurityException e) {
				LogUtil.error("SAFEAgentServiceNewNamespace", "updateApnSettings SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "updateApnSettings success: " + ret);
		return ret;
    }


	/*
	 * Removes a pending account. 
	 */
    @Override
    public boolean removePendingExchangeAccount(String emailAddress,
			String easUser, String easDomain, String serverAddress) {
		boolean res = false;
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePendingExchangeAccount--->begin");
		if (ensureCallerPermission()) {
			try {
				ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
				if (exchangeAccountPolicy != null) {
					// The policy call returns nothing here, so true only means the caller passed
					// the check, the policy existed and no SecurityException was thrown. It does
					// not confirm that an account was removed.
					exchangeAccountPolicy.removePendingAccount(emailAddress, easUser, easDomain, serverAddress);
					// A null Exchange policy leaves res false.
					res = true;
				}
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePendingExchangeAccount--->end, success=" + res);
		return res;
    }

    /**
     * This API grants an application to allow multiple (parallel) users on the
     * current user.
     * @param allow to allow multiple users.
     * @return boolean true if set is successful, false otherwise.
     */
    @Override
    public boolean allowMultipleUsers(boolean allow) {
        boolean result = false;
        if (ensureCallerPermission()) {
            try {
                // The manager is fetched per call with the service context. Only SecurityException
                // is caught.
                MultiUserManager manager = MultiUserManager.getInstance(mContext);
                result = manager.allowMultipleUsers(allow);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "allowMultipleUsers ", e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowMultipleUsers " + allow + " result: " + result);
        return result;
    }

    /**
     * @return boolean true if the device supports multiple users, false otherwise.
     */
    @Override
    public boolean multipleUsersSupport(){
        // False covers a denied caller as well as an unsupported device.
        boolean result = false;
        if (ensureCallerPermission()) {
            try {
                MultiUserManager manager = MultiUserManager.getInstance(mContext);
                result = manager.multipleUsersSupported();
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "multipleUsersSupport ", e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "multipleUsersSupport: " + result);
        return result;
    }
    
    /**
     * @return boolean true if the device is set to open multiple users mode, false otherwise.
     */
    @Override
    public boolean multipleUsersAllowed(){
        // False covers a denied caller as well as multiple users not being allowed.
        boolean result = false;
        if (ensureCallerPermission()) {
            try {
                MultiUserManager manager = MultiUserManager.getInstance(mContext);
                result = manager.multipleUsersAllowed();
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "multipleUsersAllowed ", e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "multipleUsersAllowed " + result);
        return result;
    }

    /*
	 * Set GPS state (user cannot change from UI)
	 */
    @Override
    public boolean setGPSStateChangeAllowed(boolean allow) {
		boolean result = false;
		if (ensureCallerPermission()) {
			// The location policy is used directly, without the null check the password and APN
			// methods apply.
			LocationPolicy locationPolicy = mEDM.getLocationPolicy();
			try {
				// False when the caller is denied or a SecurityException is thrown, as well as
				// when the policy refuses.
				result = locationPolicy.setGPSStateChangeAllowed(allow);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setGPSStateChangeAllowed " + result);
		return result;
    }

    /*
	 * Check if GPS State Change is allowed
	 */
    @Override
    public boolean isGPSStateChangeAllowed() {
		boolean result = false;
		if (ensureCallerPermission()) {
			LocationPolicy locationPolicy = mEDM.getLocationPolicy();
			try {
				result = locationPolicy.isGPSStateChangeAllowed();
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isGPSStateChangeAllowed " + result);
		return result;
    }

    /*
	 * Start or stop GPS
	 */
    @Override
    public boolean startGPS(boolean on) {
		boolean result = false;
		if (ensureCallerPermission()) {
			LocationPolicy locationPolicy = mEDM.getLocationPolicy();
			try {
				// on selects start or stop. False on a denied caller or a SecurityException.
				result = locationPolicy.startGPS(on);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setGPSStateChangeAllowed " + result);
		return result;
    }

    /*
	 * Check if GPS is on
	 */
    @Override
    public boolean isGPSOn() {
		boolean result = false;
		if (ensureCallerPermission()) {
			LocationPolicy locationPolicy = mEDM.getLocationPolicy();
			try {
				// False covers a denied caller and a SecurityException, not just GPS being off.
				result = locationPolicy.isGPSOn();
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isGPSStateChangeAllowed " + result);
		return result;
    }
    
    /*
	 *  Configures predefined domain filter rules for managed apps.
	 */
    @Override
    public FirewallResponseSAFE[] addDomainFilterRules(List<DomainFilterRuleSAFE> rules) {
		// ret stays null when the caller check fails or the call throws. That null is still handed
		// to the converter below.
		FirewallResponse[] ret = null;
		if (ensureCallerPermission()) {
			Firewall firewall = mEDM.getFirewall();
			try {
				// The SAFE rules are converted to Knox rules before the call. Only
				// SecurityException is caught, so other exceptions from the conversion or the
				// firewall reach the caller.
				ret = firewall.addDomainFilterRules(ObjectConverterUtility
						.convertToDomainFilterRule(rules));
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "addDomainFilterRules", e);
			}
		}
		return ObjectConverterUtility.convertToFirewallResponseSAFE(ret);
    }
    
    /**
     * Removes the specified predefined domain filter rules.
     */
    @Override
    public FirewallResponseSAFE[] removeDomainFilterRules(List<DomainFilterRuleSAFE> rules) {
    	FirewallResponse[] ret = null;
		if (ensureCallerPermission()) {
			Firewall firewall = mEDM.getFirewall();
			try {
				ret = firewall.removeDomainFilterRules(ObjectConverterUtility
						.convertToDomainFilterRule(rules));
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "removeDomainFilterRules", e);
			}
		}
		return ObjectConverterUtility.convertToFirewallResponseSAFE(ret);
    }

    /**
     * Retrieves the predefined domain filter rules belonging to the specified app package.
     */
    @Override
    public List<DomainFilterRuleSAFE> getDomainFilterRule(List<String> packageNameList) {
    	// ret stays null on a denied caller or a SecurityException, and the conversion below still
    	// runs with it.
    	List<DomainFilterRule> ret = null;
    	List<DomainFilterRuleSAFE> tmp = null;
    	if (ensureCallerPermission() ) {
			Firewall firewall = mEDM.getFirewall();
			try {
				// The package names are passed to the firewall as given.
				ret = firewall.getDomainFilterRules(packageNameList);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "getDomainFilterRule", e);
			}
		}
    	tmp = ObjectConverterUtility.convertToDomainFilterRuleSAFE(ret);
    	return tmp;
    }

    /**
     * Adds predefined firewall rules for the specified apps in addition to the device-wide rules.
     */
    @Override
    public FirewallResponseSAFE[] addRules(List<FirewallRuleSAFE> rules) {
    	FirewallResponse[] ret = null;
    	if (ensureCallerPermission()) {
			Firewall firewall = mEDM.getFirewall();
			try {
				// Besides SecurityException, this catches InvalidParameterException for rules the
				// firewall rejects. Either way ret stays null.
				ret = firewall.addRules(ObjectConverterUtility
						.convertToFirewallRules(rules));
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "addRules", e);
			} catch (InvalidParameterException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "addRules", e);
			}
		}
		return ObjectConverterUtility.convertToFirewallResponseSAFE(ret);
    }
    
    /**
     * Removes the specified predefined firewall rules from the specified apps.
     */
    @Override
    public FirewallResponseSAFE[] removeRules(List<FirewallRuleSAFE> rules) {
    	FirewallResponse[] ret = null;
    	if (ensureCallerPermission()) {
    		Firewall firewall = mEDM.getFirewall();
			try {
				// The same two exceptions as in addRules are caught. ret stays null if either is
				// thrown.
				ret = firewall.removeRules(ObjectConverterUtility
						.convertToFirewallRules(rules));
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "removeRules", e);
			}catch (InvalidParameterException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "removeRules", e);
			}
    	}
    	return ObjectConverterUtility.convertToFirewallResponseSAFE(ret);
    }
    
    /**
      * Removes the firewall rules selected by the bitmask.
      */
    @Override
    public FirewallResponseSAFE[] clearRules(int bitmask) {
    	FirewallResponse[] ret = null;
    	if (ensureCallerPermission()) {
    		Firewall firewall = mEDM.getFirewall();
			try {
				// The bitmask is passed straight to the firewall. No check is made on its value
				// here.
				ret = firewall.clearRules(bitmask);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "clearRules", e);
			}
    	}
    	return ObjectConverterUtility.convertToFirewallResponseSAFE(ret);
    }
    
    /**
     * Retrieves the firewall rules selected by the bitmask and status.
     */
    @Override
    public List<FirewallRuleSAFE> getRules(int bitmask, String status) {
    	FirewallRule[] ret = null;
    	if (ensureCallerPermission()) {
    		Firewall firewall = mEDM.getFirewall();
			try {
				// The status string is converted to a firewall status before the call. Only
				// SecurityException is caught.
				ret = firewall.getRules(bitmask, ObjectConverterUtility
						.convertToFirewallStatus(status));
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "getRules", e);
			}
    	}
    	// ret is null on a denied caller or a SecurityException, and it still goes through the
    	// conversion.
    	return ObjectConverterUtility.convertToFirewallRulesSAFE(ret);
    }

    /**
     * Controls the firewall as a whole on the device. You can enable or disable the firewall.
     */
    @Override
    public FirewallResponseSAFE enableFirewall(boolean enabled) {
    	FirewallResponse ret = null;
    	if (ensureCallerPermission()) {
    		Firewall firewall = mEDM.getFirewall();
			try {
				ret = firewall.enableFirewall(enabled);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "enableFirewall", e);
			}
    	}
		// Null is returned when the caller is denied or a SecurityException is thrown. Otherwise
		// the Knox response is wrapped.
		return ret == null? null: new FirewallResponseSAFE(ret);
    }
    
    /**
     * Checks whether the firewall is enabled for the device.
     */
    @Override
    public boolean isFirewallEnabled() {
    	boolean ret = false;
    	if (ensureCallerPermission()) {
    		Firewall firewall = mEDM.getFirewall();
    		try {
    			ret = firewall.isFirewallEnabled();
    		} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "isFirewallEnabled", e);
			}
    	}
    	// False covers a denied caller and a SecurityException, not only a disabled firewall.
    	return ret;
    }
}
