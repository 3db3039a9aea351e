/*
 * Builds a custom Knox container configuration and hands out the Knox 2 policy managers for this
 * agent. createCustomContainerConfig picks a template by container type and Knox version, clones
 * it under a timestamped name, and writes sync-data, passcode and app-install policy onto the
 * clone. It then registers the clone with KnoxContainerManager and returns the name to use, or the
 * template name if the template is missing or registration fails. Each manager getter is
 * synchronized, creates its manager on first call and caches it in an inherited field, so later
 * calls return the same object.
 */
package com.telravio.agent.samsung.knox.agent;

import android.app.admin.DevicePolicyManager;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.advancedrestrictions.Knox2AdvancedRestrictionsPolicyManager;
import com.telravio.agent.samsung.knox.application.KnoxApplicationPolicy;
import com.telravio.agent.samsung.knox.application.KnoxApplicationPolicyItem;
import com.telravio.agent.samsung.knox.certificate.Knox2CertificatePolicyManager;
import com.telravio.agent.samsung.knox.command.Knox2CommandManager;
import com.telravio.agent.samsung.knox.email.Knox2EmailAccountPolicyManager;
import com.telravio.agent.samsung.knox.email.Knox2EmailPermissionPolicyManager;
import com.telravio.agent.samsung.knox.exchange.Knox2ExchangePolicyManager;
import com.telravio.agent.samsung.knox.firewall.Knox2FirewallPolicyManager;
import com.telravio.agent.samsung.knox.passcode.Knox2PasscodePolicyManager;
import com.telravio.agent.samsung.knox.passcode.KnoxPasscodePolicy;
import com.telravio.agent.samsung.knox.sso.Knox2SSOPolicyManager;
import com.telravio.agent.samsung.knox.syncData.Knox2SyncDataManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.container.LightweightConfigurationType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Knox2Manager extends AbstractNewKnoxManager {

    public static final String SSO_SERVICE_APP_INSTALLED = "com.telravio.directcontrol.knox2.SSO_SERVICE_INSTALLED";

    /**
     * Calls EnterpriseKnoxManager.getInstance() on every call and keeps no reference to the
     * result.
     */
    public EnterpriseKnoxManager getOldKnoxManager(){
        return EnterpriseKnoxManager.getInstance();
    }

    public KnoxContainerManager getOldKnoxContainerManager(){
        EnterpriseKnoxManager oldEkm = getOldKnoxManager();
        // Returns null when the enterprise manager is null or getContainerId() is -1, the value
        // this check treats as no container. Only otherwise is a container manager requested for
        // the app context and that id.
        return (oldEkm != null && getContainerId() != -1) ? oldEkm.getKnoxContainerManager( SamsungAgent.getApp(), getContainerId()): (null);
    }

    /**
     * Returns the configuration name that container creation should use. That is the timestamped
     * name when addConfigurationType accepts the clone, and otherwise the template name. The clone
     * is changed in a fixed order (sync policies, then passcode, then app list) and is registered
     * only at the end.
     */
    @Override
    protected String createCustomContainerConfig(){
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // The millisecond timestamp keeps each config name distinct. With a time of 1234 the name
        // is "telravio-1234".
        String newName = "telravio-" + currentTime;
        AbstractNewKnoxManager.CONTAINER_TYPE knoxContainerType = KnoxProviderUtils.getContainerConfigurationType();
        String knoxB2bType;

        // Lightweight containers use "knox-b2b-lwc" only on Knox 2.1 or later. An LWC on an older
        // Knox, a standard container and any other type all get "knox-b2b".
        switch (knoxContainerType) {
            case LWC_CONTAINER:
                knoxB2bType = (KnoxVersionUtil.isKnox21OrPlus()) ? "knox-b2b-lwc" : "knox-b2b";
                break;
            case STANDARD_CONTAINER:
            default:
                knoxB2bType = "knox-b2b";
        }
        KnoxConfigurationType knoxb2btype = KnoxContainerManager.getConfigurationTypeByName(knoxB2bType);
        // When the SDK has no template by that name, nothing is cloned or registered and the
        // template name itself is returned, the same result as a failed registration below.
        if  (knoxb2btype == null){
            LogUtil.error(TAG, "Can't find template b2b container : " + knoxB2bType + ", abort.");
            return  knoxB2bType;
        }
        LogUtil.info(TAG, "Cloning " + knoxB2bType + " New config name:" + newName);

        KnoxConfigurationType customType = knoxb2btype.clone(newName);
        // Only a lightweight clone gets a folder header title, taken from
        // KnoxProviderUtils.getContainerName().
        if(LightweightConfigurationType.class.isInstance(customType)){
            String containerName = KnoxProviderUtils.getContainerName();
            LightweightConfigurationType lightContainer = (LightweightConfigurationType) customType;
            lightContainer.setFolderHeaderTitle(containerName);
            LogUtil.debug(TAG,"This is a LWC and container name is: " + containerName);
        }

        // The sync-data manager gets this Knox2Manager as its owner and writes its loaded policy
        // into the clone through applyPolicy.
        Knox2SyncDataManager ctm = new Knox2SyncDataManager(this);
        List<String> currentPolicyList = new ArrayList<>();
        currentPolicyList.add("Calendar");
        currentPolicyList.add("Contacts");

        // Calendar and Contacts get false for both import and export before the sync-data policy
        // is applied, so that policy is written after these two calls.
        customType.setAllowChangeDataSyncPolicy(currentPolicyList, "knox-import-data", false);
        customType.setAllowChangeDataSyncPolicy(currentPolicyList, "knox-export-data", false);
        //Load syncData Specific policy and apply when ready
        ctm.loadPolicy();
        ctm.applyPolicy(customType);
        // The list is reused, so clearing it keeps Calendar and Contacts out of the sanitize call,
        // which then carries only Notifications.
        currentPolicyList.clear();
        currentPolicyList.add("Notifications");
        customType.setAllowChangeDataSyncPolicy(currentPolicyList, "knox-sanitize-data", false);

        // The cast throws ClassCastException if getKnoxPasscodePolicyManager() returns another
        // type. Nothing in the block below runs unless the loaded policy reports containsPolicy().
        Knox2PasscodePolicyManager passwordPolicyManager = (Knox2PasscodePolicyManager) getKnoxPasscodePolicyManager();
    	passwordPolicyManager.loadPolicy();
    	if(passwordPolicyManager.containsPolicy()){
    		LogUtil.info(TAG, "Apply password policy to the config type");
    		KnoxPasscodePolicy passwordPolicy = (KnoxPasscodePolicy) passwordPolicyManager.getPolicy();
    		// The policy holds seconds and the config takes milliseconds, so a lock delay of 30
    		// becomes 30000.
    		customType.setMaximumTimeToLock(passwordPolicy.getPasswordLockDelaySeconds() * 1000);
    		int numberOfComplexChars = passwordPolicy.getMinPasswordComplexChars();
    		int passwordQuality = passwordPolicy.getPasswordQuality();

            // Any positive count of complex characters replaces the stored quality with
            // PASSWORD_QUALITY_COMPLEX, and -1 marks a value as not set. For example, quality 0
            // with 2 complex chars sets COMPLEX and minimum symbols 2. Quality -1 with 0 complex
            // chars leaves quality unset but still sets minimum symbols 0.
            if (numberOfComplexChars > 0) 
                passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
            if (passwordQuality > -1) 
                customType.setPasswordQuality(passwordQuality);

            // This call depends on quality being set. The later minimum-length call has no quality
            // check, so a length of 6 is still applied when quality stays -1.
            if (passwordQuality > -1 && passwordPolicy.getPasswordMinLength() > -1) 
                customType.setPasswordMinimumLength(passwordPolicy.getPasswordMinLength());

            if (numberOfComplexChars > -1) 
                customType.setPasswordMinimumSymbols(numberOfComplexChars);


            // Applying rest of the password policy, even if password quality is blank.
            if (passwordPolicy.getForbiddenStrings() != null)
                customType.setForbiddenStrings(passwordPolicy.getForbiddenStrings());
            if (passwordPolicy.getMaxCharOccurance() > -1)
                customType.setMaximumCharacterOccurences(passwordPolicy.getMaxCharOccurance());
            if (passwordPolicy.getMaxCharSequenceLength() > -1)
                customType.setMaximumCharacterSequenceLength(passwordPolicy.getMaxCharSequenceLength());
            if (passwordPolicy.getMaxNumericalSequenceLength() > -1)
                customType.setMaximumNumericSequenceLength(passwordPolicy.getMaxNumericalSequenceLength());
            if (passwordPolicy.getPasswordMinLength() > -1)
                customType.setPasswordMinimumLength(passwordPolicy.getPasswordMinLength());

            if (passwordPolicy.getMinLowerCase() > -1)
                customType.setPasswordMinimumLowerCase(passwordPolicy.getMinLowerCase());
            if (passwordPolicy.getMinUpperCase() > -1)
                customType.setPasswordMinimumUpperCase(passwordPolicy.getMinUpperCase());

            // Fingerprint is only touched on Knox 2.3 or later. A null setting leaves the clone's
            // value as it is, and the setter runs only when the wanted value differs from the
            // clone's current one.
            if(KnoxVersionUtil.isKnox23OrPlus()){
                Boolean enableFP = passwordPolicy.getEnableFingerprint();
                // 1 selects fingerprint authentication
                if(enableFP != null && (customType.isBiometricAuthenticationEnabled(1) != enableFP.booleanValue())){
                    LogUtil.debug(TAG, "Change FP to: " + enableFP);
                    customType.setBiometricAuthenticationEnabled(1, enableFP.booleanValue());
                }                
            }    		

    	}

    	// The application policy is loaded before it is read. A null policy, a null list or an
    	// empty list skips the app step.
    	getKnoxApplicationPolicyManager().loadPolicy();
    	KnoxApplicationPolicy kap = (KnoxApplicationPolicy)getKnoxApplicationPolicyManager().getPolicy();
    	List<KnoxApplicationPolicyItem> apps = null;
    	if(kap != null){
    	    apps = kap.getContainerApplications();
        }
    	if(apps != null && apps.size() > 0){
    		// Policy app values are appended to the clone's install list without a duplicate
    		// check, starting from an empty list when the clone has none. The combined list is
    		// copied into a new ArrayList before it is set back.
    		List<String> currentApps = customType.getAppInstallationList();
    		if(currentApps == null){
    			LogUtil.info(TAG, "Current container apps is null");
    			currentApps = new ArrayList<String>();
    		}
    		for(KnoxApplicationPolicyItem knoxApplicationPolicyItem: apps){
    			LogUtil.debug(TAG, "Extra container apps" + knoxApplicationPolicyItem.value);
                currentApps.add(knoxApplicationPolicyItem.value);
    		}
    		LogUtil.info(TAG, "Total apps list:" + currentApps.size());
    		ArrayList<String> newappsLst = new ArrayList<>(currentApps);
    		customType.setAppInstallationList(newappsLst);
    	}

        // Registration uses the application context. On false the method returns the template name
        // instead, so every path ends with a configuration name.
        boolean result = KnoxContainerManager.addConfigurationType(SamsungAgent.getApp(), customType);
        LogUtil.debug(TAG,"New KnoxConfigurationType profile aded"+result);
        if(result == false){
            LogUtil.error(TAG, "New KnoxConfigurationType profile could not be added using default profile");
            // fall back to the template configuration
            newName = knoxB2bType;
        }
        return newName;
    }

    /**
     * Synchronized on this manager, so two threads asking at once cannot each create a command
     * manager. The getters that follow use the same pattern, each with its own field.
     */
    @Override
    public synchronized AbstractKnoxPolicyManager getCommandManager() {
        if(mKnoxCommandManager == null){
            mKnoxCommandManager = new Knox2CommandManager(this);
        }
        return mKnoxCommandManager;
    }

    @Override
    public synchronized AbstractKnoxPolicyManager getFirewallPolicyManager() {
        if (mKnoxFirewallPolicy == null){
            mKnoxFirewallPolicy = new Knox2FirewallPolicyManager(this);
        }
        return mKnoxFirewallPolicy;
    }

    @Override
    public synchronized AbstractKnoxPolicyManager getKnoxSSOPolicyManager() {
        if (mKnoxSSOPolicyManager == null){
            mKnoxSSOPolicyManager = new Knox2SSOPolicyManager(this);
        }
        return mKnoxSSOPolicyManager;
    }

    @Override
    public synchronized AbstractKnoxPolicyManager getAdvancedRestrictionManager() {
        if (mKnoxAdavancedRestrictionsPolicyManager == null){
            mKnoxAdavancedRestrictionsPolicyManager = new Knox2AdvancedRestrictionsPolicyManager(this);
        }
        return  mKnoxAdavancedRestrictionsPolicyManager;
    }

    @Override
    public synchronized AbstractKnoxPolicyManager getExchangePolicyManager() {
        if (mExchangePolicyManager == null){
            mExchangePolicyManager = new Knox2ExchangePolicyManager(this);
        }
        return mExchangePolicyManager;
    }

    @Override
    public synchronized AbstractKnoxPolicyManager getEmailAccountPolicyManager() {
        if (mEmailAccountPolicyManager == null){
            mEmailAccountPolicyManager = new Knox2EmailAccountPolicyManager(this);
        }
        return mEmailAccountPolicyManager;
    }

    @Override
    public synchronized AbstractKnoxPolicyManager getEmailPermissionPolicyManager() {
        if (mEmailPermissionPolicyManager == null){
            mEmailPermissionPolicyManager = new Knox2EmailPermissionPolicyManager(this);
        }
        return mEmailPermissionPolicyManager;
    }

    @Override
    public synchronized AbstractKnoxPolicyManager getKnoxCertPolicyManager() {
        if (mKnoxCertPolicyManager == null){
            mKnoxCertPolicyManager = new Knox2CertificatePolicyManager(this);
        }
        return mKnoxCertPolicyManager;
    }
}
