/*
 * Abstract base for managing a Knox container: concrete subclasses supply the container operations
 * and one policy manager per policy area through abstract getters. applyPendingPolicies pushes
 * every area through a shared applyPolicy helper, then sends commands and a pending
 * password-change enforcement, and folds all statuses into one result. The helper treats a missing
 * manager as success. syncKnoxPolicy re-applies a single area chosen by a numeric type.
 * removeContainer runs the subclass removal, then clears cached provider data; lock and unlock
 * wrap subclass hooks with logging and a notification, and a persisted preference flag records
 * whether a previous Knox version one was in use.
 */
package com.telravio.agent.samsung.knox.agent;

import android.content.Context;

import com.telravio.agent.samsung.aidl.KnoxAppCallback;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.passcode.AbstractKnoxPasscodePolicyManager;
import com.telravio.agent.samsung.utils.KnoxAttestationUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;

public abstract class AbstractKnoxManager {
    /**
     * Built from getClass() at construction, so log lines carry the concrete subclass name rather
     * than this abstract class; it is per instance and not static.
     */
    protected String TAG = getClass().getSimpleName();

    /**
     * STATUS_SUCCESS is also what applyPolicy returns when a getter yields no manager, so an
     * absent policy area never makes the overall result fail.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = 1;
    public static final int STATUS_FAILURE_CONTAINER_EXISTS = 2;
    public static final int STATUS_FAILURE_CONTAINER_NOT_EXISTS = 3;
    protected static final int ONE_SECOND_IN_MILLISECOND = 1000;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, which fits within int range, so this constant
     * expression does not overflow.
     */
    protected static final int ONE_DAY_IN_MILLISECOND = ONE_SECOND_IN_MILLISECOND * 60 * 60 * 24;

    /**
     * No field in this block is read or assigned in this class; policy application reaches
     * managers only through the abstract getters, so a field matters only if a subclass getter
     * returns it.
     */
    protected AbstractKnoxPolicyManager mKnoxSSOPolicyManager;
    protected AbstractKnoxPolicyManager mKnoxCommandManager;
    protected AbstractKnoxPolicyManager mKnoxCertPolicyManager;
    protected AbstractKnoxPolicyManager mKnoxPasscodePolicyManager;
    protected AbstractKnoxPolicyManager mExchangePolicyManager;
    protected AbstractKnoxPolicyManager mKnoxIPSecVpnPolicyManager;
    protected AbstractKnoxPolicyManager mKnoxIPSecPerAppVpnPolicyManager;
    protected AbstractKnoxPolicyManager mKnoxIPSecPerDeviceAppVpnPolicyManager;
    protected AbstractKnoxPolicyManager mBrowserPolicyManager;
    protected AbstractKnoxPolicyManager mEmailAccountPolicyManager;
    protected AbstractKnoxPolicyManager mEmailPermissionPolicyManager;
    protected AbstractKnoxPolicyManager mDeviceAccontPolicyManager;
    protected AbstractKnoxPolicyManager mKnoxGenericVpnPolicyManager;
    protected AbstractKnoxPolicyManager mEnterprisePremiumVpnPolicyManager;
    protected AbstractKnoxPolicyManager mKnoxRestrictionPolicyManager;
    protected AbstractKnoxPolicyManager mAuditLogPolicyManager;
    protected AbstractKnoxPolicyManager mKnoxDeviceRestrictionPolicyManager;
    protected AbstractKnoxPolicyManager mKnoxApplicationPolicyManager;
    protected AbstractKnoxPolicyManager mKnoxTimaKeyStoreManager;
    protected AbstractKnoxPolicyManager mKnoxGooglePlayPolicyManager;
    protected AbstractKnoxPolicyManager mKnoxAdavancedRestrictionsPolicyManager;
    protected AbstractKnoxPolicyManager mKnoxMultiFactorAuthenticationPolicyManager;
    protected AbstractKnoxPolicyManager mGenericPerAppVpnPolicy;
    protected AbstractKnoxPolicyManager mGenericPerDeviceAppVpnPolicy;
    protected AbstractKnoxPolicyManager mKnoxBillingPolicyManager;
    protected AbstractKnoxPolicyManager mKnoxFirewallPolicy;
    /**
     * Returned by getContainerId except while a migration is reported, and set to -1 by
     * resetContainerId; nothing else here assigns it.
     */
    protected int mContainerId;

    protected AbstractKnoxManager() {
    }

    /**
     * Static setter, instance reader: the value lives in shared preferences, so it survives across
     * manager instances and restarts of the process.
     */
    public static final String IS_PREVIOUS_KNOX_VERSION_ONE = "IS_PREVIOUS_KNOX_VERSION_ONE";
    public static void markForKnoxVersionOne(boolean isPreviousKnoxVersionOne){
    	TelravioPreferenceUtils.putBoolean(IS_PREVIOUS_KNOX_VERSION_ONE , isPreviousKnoxVersionOne);
    }
    
    /**
     * Defaults to false when the key was never written, so an unmarked install reads as not
     * previously version one.
     */
    protected boolean isPreviousKnoxVersionOne(){
    	return TelravioPreferenceUtils.getBoolean(IS_PREVIOUS_KNOX_VERSION_ONE, false);
    }
    
    public int getContainerId() {
    	// The base isMigrationInProgress always returns false, so this -1 path is taken only when
    	// a subclass overrides that check; mContainerId is left untouched and is returned again
    	// once migration ends.
    	if(isMigrationInProgress()){
			LogUtil.info(TAG , "migration is in progress, isPreviousKnoxVersionOne "+isPreviousKnoxVersionOne());
			return -1;
		}
        return mContainerId;
    }

    /**
     * Reset mContainerId to -1.
     */
    public void resetContainerId() {
    	// Same -1 value getContainerId reports during migration, so callers see one value in both
    	// situations.
    	mContainerId = -1;
    }
    
    /**
     *
     * @return The EAS deviceID for the device to use when adding an EAS account.
     */
    public abstract String getEASID();
    
    /**
     * Start Knox attestation with the given nonce.
     * 
     * @param context
     * @param nonce
     */
    public void startAttestation(Context context, String nonce) {
    	// Pure delegation; the Context and nonce go to the attestation utility unchanged, and this
    	// class keeps no attestation state.
    	KnoxAttestationUtil.startAttestation(context, nonce);
    }

    /**
     * Remove container, delete all related cached data.
     * @return STATUS_SUCCESS or STATUS_FAILURE
     */
    public int removeContainer(){
    	LogUtil.info(TAG, "Remove container");
		// The subclass result decides everything that follows; only exactly STATUS_SUCCESS (0)
		// triggers housekeeping, so any other code leaves the cached provider data as it was.
		int status = removeContainerInternal();
		//container removed, do housekeeping
		if(status==STATUS_SUCCESS){
			LogUtil.debug(TAG, "Container removed, doing housekeeping.");
			// Housekeeping runs only after a successful removal and in this fixed sequence, ending
			// with every policy marked as changed in the provider.
			KnoxProviderUtils.deleteAllCommands();
			KnoxProviderUtils.updateExchangeAccountsStatus(2);
			KnoxProviderUtils.updateAllVpnProfiles(false);
			KnoxProviderUtils.updateAllEmailProfiles(false);
			KnoxProviderUtils.resetKnoxCertStatus();
			KnoxProviderUtils.setAllPoliciesChanged(true);
		}
		return status;
    }
    
    /**
     * Must return one of the STATUS_ constants; removeContainer compares the value against
     * STATUS_SUCCESS and returns it to its caller unchanged.
     */
    public abstract int removeContainerInternal();

    public abstract int createContainer();

    /**
     * Check if the agent can manage policies for a container.
     * @return true if the agent can manage the current container, false otherwise.
     */
    public abstract boolean isContainerReady();

    /**
     * Check if the container with the container Id exists.
     * @return true if the container exists, false otherwise.
     */
    public abstract boolean doesContainerExist();

    /**
     * Check if the agent already has a container.
     * @return true if the agent already has a container, false otherwise.
     */
    public abstract boolean hasOwnContainers();

    /**
     * Lock container.
     * @return if container locked succeed.
     */
    public boolean lock(){
    	// Starts false so that an exception from implementLock yields false; the notification
    	// below is sent in every case, including after an exception.
    	boolean lockStatus = false;
		try {
			lockStatus = implementLock();
			// getContainerId is used here rather than the field, so during a migration the log
			// shows -1.
			LogUtil.info(TAG, "lock container " + getContainerId() + ":" + lockStatus);
		} catch (Exception e) {
			LogUtil.warning(TAG, "Failed to lock container: ", e);
		}
		KnoxNotificationUtils.notify("lock_container", lockStatus);
		return lockStatus;
    }
    
    /**
     * May throw; lock catches any Exception, so subclasses can let failures propagate instead of
     * mapping them to false.
     */
    protected abstract boolean implementLock() throws Exception;
    
    /**
     * Unlock container.
     * @return if container unlocked succeed.
     */
    public boolean unlock(){
    	// Mirrors lock: a thrown exception leaves the status false, is logged as a warning, and
    	// the unlock_container notification still fires.
    	boolean unLockStatus = false;
		try {
			unLockStatus = implementUnLock();
			LogUtil.info(TAG, "unlock container " + getContainerId() + ":" + unLockStatus);
		} catch (Exception e) {
			LogUtil.warning(TAG, "Failed to unlock container: "+e);
		}
		KnoxNotificationUtils.notify("unlock_container", unLockStatus);
		
		return unLockStatus;
    }
    
    protected abstract boolean implementUnLock() throws Exception;

    /**
     * Apply pending policies.
     * @return STATUS_SUCCESS if all policies are applied successfully, STATUS_FAILURE otherwise.
     */
    public int applyPendingPolicies() {
        // The container status is read only for the log line below; policies are applied
        // regardless of its value.
        boolean overallSuccess = false;
        int overallStatus;
        int status = getContainerStatus();
        LogUtil.info(TAG, "Apply pending policies, container state:" + status);

        // Each area is applied in turn with no early exit, so a failure in one area never stops
        // the later ones; every status is collected and combined at the end.
        int ssoStatus = applySSOPolicy();
        LogUtil.info(TAG, "SSO policy applied:" + ssoStatus);

        int passwordPolicyStatus = applyPasscodePolicy();
        LogUtil.info(TAG, "Password policy applied:" + passwordPolicyStatus);

        int ewsStatus = applyExchangePolicy();
        LogUtil.info(TAG, "Exchange policy applied:" + ewsStatus);

        int knoxGenericVpnStatus = applyKnoxGenericVpnPolicy();
        LogUtil.info(TAG, "Knox generic vpn policy applied:" + knoxGenericVpnStatus);
        
        // Batch application passes false for each isChangeEvent parameter; the only true value in
        // this class comes from syncKnoxPolicy for type 121, which targets the advanced
        // restriction policy.
        int genericPerAppVpnStatus = applyGenericPerAppVpnPolicy(false);
        LogUtil.info(TAG, "Generic Per-App-Vpn policy applied:" + genericPerAppVpnStatus);
        
        int genericPerDeviceAppVpnStatus = applyGenericPerDeviceAppVpnPolicy(false);
        LogUtil.info(TAG, "Generic Per-Device-App-Vpn policy applied:" + genericPerDeviceAppVpnStatus);
        
        int vpnStatus = applyKnoxVpnPolicy();
        LogUtil.info(TAG, "Knox vpn policy applied:" + vpnStatus);

        int perAppVpnStatus = applyPerAppVpnPolicy(false);
        LogUtil.info(TAG, "Per-App-Vpn policy applied:" + perAppVpnStatus);
        int perDeviceAppVpnStatus = applyPerDeviceAppVpnPolicy(false);
        LogUtil.info(TAG, "Per-Device-App-Vpn policy applied:" + perDeviceAppVpnStatus);
        
        int browserPolicyStatus = applyBrowserPolicy();
        LogUtil.info(TAG, "Browser policy applied:" + browserPolicyStatus);

        int emailAccontPolicyStatus = applyEmailAccountPolicy();
        LogUtil.info(TAG, "Email account policy applied:" + emailAccontPolicyStatus);

        int emailPermissionPolicyStatus = applyEmailPermissionPolicy();
        LogUtil.info(TAG, "Email permission policy applied:" + emailPermissionPolicyStatus);

        int knoxGoogleplayPolicyStatus = applyGooglePlayPolicy();
        LogUtil.debug(TAG, "Google Play policy applied:" + knoxGoogleplayPolicyStatus);

        int knoxRestrictionPolicy = applyRestrictionPolicy();
        LogUtil.info(TAG, "Restriction policy applied:" + knoxRestrictionPolicy);

        int knoxFirewallPolicy = applyFirewallPolicy();
        LogUtil.info(TAG, "Firewall policy applied:" + knoxFirewallPolicy);

        int state = applyDeviceAccountPolicy();
        LogUtil.info(TAG, "device account policy applied:" + state);
        
        int postViaKnoxVpnPolicyStatus = applyPremiumVpnPolicy();
        LogUtil.debug(TAG, "premium vpn policy applied:" + postViaKnoxVpnPolicyStatus);
        int auditLogStatus = applyAuditLogPolicy();
        LogUtil.debug(TAG, "AuditLog policy applied:" + auditLogStatus);

        int allowDeviceRestrictionPolicyStatus = applyKnoxDeviceRestrictionPolicy();
        LogUtil.debug(TAG, "applyKnoxDeviceRestrictionPolicy applied:" + allowDeviceRestrictionPolicyStatus);
        
        int applicationPolicyStatus = applyApplicationPolicy();
        LogUtil.info(TAG, "Application policy applied:" + applicationPolicyStatus);

        int timaStatus = applyTimaKeyStorePolicy();
        LogUtil.debug(TAG, "Tima KeyStore applied:" + timaStatus);
        
        int advancedRestrictionsStatus = applyAdvancedRestrictionPolicy(false);
        int multiFactorStatus = applyMultiFactorAuthenticationPolicy();
        
        int billingPolicyStatus = applyKnoxBillingPolicy();
        int certPolicyStatus = applyKnoxCertPolicy();
        // Send the commands after all polices are applied.
        int result = applyCommands();
        LogUtil.info(TAG, "Commands applied:" + result);

        // Runs after the passcode and multi-factor policies in this pass have been applied; its
        // outcome is kept only in the preference flag and does not affect the returned status.
        enforceContainerPasswrodChange();
        
        // Called last and its outcome is not checked, so subclass default behavior cannot change
        // the status returned by this pass.
        applyDefaultKnoxBehavior();

        // Each of the 26 collected statuses, including commands, is required to equal
        // STATUS_SUCCESS; for example, if only the firewall manager returns 1, overallSuccess
        // becomes false and the method returns STATUS_FAILURE. Any non-zero code, including 2 or
        // 3, counts as failure.
        overallSuccess = passwordPolicyStatus == STATUS_SUCCESS
                && ssoStatus == STATUS_SUCCESS && ewsStatus == STATUS_SUCCESS && vpnStatus == STATUS_SUCCESS
                && perAppVpnStatus == STATUS_SUCCESS && browserPolicyStatus == STATUS_SUCCESS
                && result == STATUS_SUCCESS && emailAccontPolicyStatus == STATUS_SUCCESS
                && emailPermissionPolicyStatus == STATUS_SUCCESS && applicationPolicyStatus == STATUS_SUCCESS
                && knoxRestrictionPolicy == STATUS_SUCCESS && knoxFirewallPolicy == STATUS_SUCCESS;
        overallSuccess = overallSuccess && state==STATUS_SUCCESS;
        
        overallSuccess = overallSuccess && auditLogStatus==STATUS_SUCCESS;
        overallSuccess = overallSuccess && allowDeviceRestrictionPolicyStatus == STATUS_SUCCESS;
        overallSuccess = overallSuccess && perDeviceAppVpnStatus == STATUS_SUCCESS;
        overallSuccess = overallSuccess && knoxGenericVpnStatus == STATUS_SUCCESS;
        overallSuccess = overallSuccess && genericPerAppVpnStatus == STATUS_SUCCESS;
        overallSuccess = overallSuccess && genericPerDeviceAppVpnStatus == STATUS_SUCCESS;
        overallSuccess = overallSuccess && knoxGoogleplayPolicyStatus == STATUS_SUCCESS;
        overallSuccess = overallSuccess && timaStatus == STATUS_SUCCESS;
        overallSuccess = overallSuccess && advancedRestrictionsStatus == STATUS_SUCCESS;
        overallSuccess = overallSuccess && multiFactorStatus == STATUS_SUCCESS;
        overallSuccess = overallSuccess && billingPolicyStatus == STATUS_SUCCESS;
        overallSuccess = overallSuccess && certPolicyStatus == STATUS_SUCCESS;
        overallSuccess = overallSuccess && postViaKnoxVpnPolicyStatus == STATUS_SUCCESS;
        
        overallStatus = overallSuccess ? STATUS_SUCCESS : STATUS_FAILURE;
        return overallStatus;
    }

    /**
     * Hook for subclasses; returning true makes getContainerId report -1 until it returns false
     * again.
     */
    protected boolean isMigrationInProgress(){
    	return false;
    }
    
    /**
     * Synchronized on the manager instance, so calls from applyPendingPolicies and from
     * syncKnoxPolicy type 122 cannot interleave the read, enforce and write of the preference
     * flag.
     */
    private synchronized void enforceContainerPasswrodChange(){
    	LogUtil.debug(TAG, "enforceContainerPasswrodChange begin.");
    	/**
    	 * Flag to track if a container password change is still pending.
    	 */
    	boolean enforcePwdChagne = false;
    	enforcePwdChagne = TelravioPreferenceUtils.getBoolean("KNOX_PREFS_ENFORCE_CONTAINER_PASSWORD_CHANGE", false);
    	LogUtil.debug(TAG, "enforcePwdChagne="+enforcePwdChagne);
    	if(enforcePwdChagne){
    		// The getter is declared to return the base policy type, so this cast expects the
    		// subclass to supply a passcode manager; a null result passes the cast and skips
    		// enforcement, leaving the flag set.
    		AbstractKnoxPasscodePolicyManager apm = (AbstractKnoxPasscodePolicyManager)getKnoxPasscodePolicyManager();                
    		if(apm != null){
    			// Keep the flag set until the password change has been enforced.
    			boolean result = apm.enforcePasswordChange();
    			LogUtil.debug(TAG, "enforcePasswordChange---> result="+result);
    			// Stores the negation of the result: a successful enforcement clears the flag,
    			// while a failure keeps it true so the next pending-policy pass or type-122 sync
    			// tries again.
    			TelravioPreferenceUtils.putBoolean("KNOX_PREFS_ENFORCE_CONTAINER_PASSWORD_CHANGE", !result);
    		}
    	}
    	LogUtil.debug(TAG, "enforceContainerPasswrodChange end.");
    }
    
    /**
     * Empty hook invoked at the end of applyPendingPolicies; subclasses override it to add
     * behavior after policies and commands are sent.
     */
    protected void applyDefaultKnoxBehavior() {
    	
    }
    
    /**
     * Re-applies exactly one policy area selected by type and returns true only when that area
     * reports STATUS_SUCCESS; a type with no case applies nothing and returns false. A missing
     * manager still counts as success, because applyPolicy returns STATUS_SUCCESS for null.
     */
    public boolean syncKnoxPolicy(final int type) {
    	LogUtil.debug(TAG, "syncKnoxPolicy-->begin,  type="+type);
    	boolean result = false;
    	switch(type){
    	case 102:
    		if(applyExchangePolicy() == STATUS_SUCCESS)
    			result = true;
    		break;
    	case 103:
    		if(applyRestrictionPolicy() == STATUS_SUCCESS)
    			result = true;
    		break;    	
    	case 105:
    		if(applyEmailAccountPolicy() == STATUS_SUCCESS)
    			result = true;
    		break;
    	case 109:
    		if(applyApplicationPolicy() == STATUS_SUCCESS)
    			result = true;
    		break;
    	case 121:
    		if(applyAdvancedRestrictionPolicy(true) == STATUS_SUCCESS)
    			result = true;
    		break;
    	// Password-change enforcement runs after the multi-factor policy whatever that policy
    	// returned, and its outcome does not change the returned result.
    	case 122:
    		if(applyMultiFactorAuthenticationPolicy() == STATUS_SUCCESS)
    			result = true;
    		enforceContainerPasswrodChange();
    		break;
    		
    	case 125:
    		if(applyKnoxCertPolicy() == STATUS_SUCCESS)
    			result = true;
    		break;
    	case 126:
    		if(applyKnoxDeviceRestrictionPolicy() == STATUS_SUCCESS)
    			result = true;
    		break;
    	case 124:
    		if(applyKnoxBillingPolicy() == STATUS_SUCCESS)
    			result = true;
    		break;
    	case 825:
    		if(applyPremiumVpnPolicy() == STATUS_SUCCESS)
    			result = true;
    		break;
    	}
    	
    	LogUtil.debug(TAG, "syncKnoxPolicy-->end, result="+result);
    	return result;
    }
    
    public boolean isSSOSupported() {
    	// Support is decided only by whether the subclass returns an SSO manager; applySSOPolicy
    	// still reports success when it does not.
    	return getKnoxSSOPolicyManager() != null;
    }
    
    /**
     * Every public apply method follows this pattern: fetch the manager from its abstract getter
     * on each call, with no caching here, and pass it to applyPolicy.
     */
    public int applyCommands() {
    	return applyPolicy(getCommandManager());
    }
    
    public int applyFirewallPolicy() {
        return applyPolicy(getFirewallPolicyManager());
    }
    
    public int applySSOPolicy() {
    	return applyPolicy(getKnoxSSOPolicyManager());
    }
    
    public int applyPasscodePolicy() {
        return applyPolicy(getKnoxPasscodePolicyManager());
    }

    public int applyApplicationPolicy() {
        return applyPolicy(getKnoxApplicationPolicyManager());
    }

    public int applyGooglePlayPolicy() {
        return applyPolicy(getKnoxGooglePlayPolicyManager());
    }

    public int applyRestrictionPolicy() {
        return applyPolicy(getKnoxRestrictionPolicyManager());
    }

    /**
     * @return status of operation to apply tima key store at container level.
     */
    public int applyTimaKeyStorePolicy(){
        return applyPolicy(getTimaKeyStoreManager());
    }


    /**
     * One of the wrappers that forwards the caller's isChangeEvent flag; wrappers without the
     * parameter always send false.
     */
    public int applyAdvancedRestrictionPolicy(boolean isChangeEvent){
        return applyPolicy(getAdvancedRestrictionManager() , isChangeEvent);
    }

    public  int applyMultiFactorAuthenticationPolicy(){
        return applyPolicy(getKnoxMultiFactorAuthenticationPolicyManager());
    }

    public int applyKnoxVpnPolicy() {
        return applyPolicy(getKnoxIPSecVpnPolicyManager());
    }

    public int applyExchangePolicy() {
        return applyPolicy(getExchangePolicyManager());
    }

    /**
     * 
     * @param isChangeEvent true to reapply the policy.
     */
    public int applyPerAppVpnPolicy(boolean isChangeEvent) {
        return applyPolicy(getKnoxIPSecPerAppVpnPolicyManager(),isChangeEvent);
    }

    public int applyPerDeviceAppVpnPolicy(boolean isChangeEvent) {
    	return applyPolicy(getKnoxIPSecPerDeviceAppVpnPolicyManager(), isChangeEvent);
    }
    
    public int applyPremiumVpnPolicy(){
    	return applyPolicy(getEnterprisePremiumVpnPolicyManager());
    }
    
    public int applyBrowserPolicy() {
        return applyPolicy(getBrowserPolicyManager());
    }

    public int applyEmailAccountPolicy() {
        return applyPolicy(getEmailAccountPolicyManager());
    }

    public int applyEmailPermissionPolicy() {
        return applyPolicy(getEmailPermissionPolicyManager());
    }
    
    public int applyDeviceAccountPolicy(){
    	return applyPolicy(getDeviceAccountPolicyManager());
    }

    /**
     * @return status of operation to apply knox generic vpn at container level.
     */
    public int applyKnoxGenericVpnPolicy(){
        return applyPolicy(getKnoxGenericVpnPolicyManager());
    }
    /**
     * @return status of operation to apply audit log at container level.
     */
    public int applyAuditLogPolicy(){
        return applyPolicy(getAuditLogPolicyManager());
    }

    /**
     * @return status of operation to apply knox device restriction policy.
     */
    public int applyKnoxDeviceRestrictionPolicy(){
        return applyPolicy(getKnoxDeviceRestrictionPolicyManager());
    }
    
    public int applyGenericPerAppVpnPolicy(boolean isChangeEvent) {
        return applyPolicy(getGenericPerAppVpnPolicy(), isChangeEvent);
    }

    public int applyGenericPerDeviceAppVpnPolicy(boolean isChangeEvent) {
    	return applyPolicy(getGenericPerDeviceAppVpnPolicy(), isChangeEvent);
    }
    
    public int applyKnoxBillingPolicy(){
    	return applyPolicy(getKnoxBillingPolicyManager());
    }
    public int applyKnoxCertPolicy(){
    	return applyPolicy(getKnoxCertPolicyManager());
    }
    
    
    /**
     * Convenience overload for the wrappers that take no change flag; it always passes false.
     */
    private int applyPolicy(AbstractKnoxPolicyManager knoxPolicyManager) {
    	return applyPolicy(knoxPolicyManager, false);
    }
    
    /**
     * A null manager is logged and reported as STATUS_SUCCESS; otherwise the manager's own status
     * is returned unchanged, so the STATUS_ constants must match what the managers return.
     */
    private int applyPolicy(AbstractKnoxPolicyManager knoxPolicyManager, boolean isChangeEvent) {
        int status = STATUS_SUCCESS;
        if (null != knoxPolicyManager) {
            status = knoxPolicyManager.applyPolicyManager(isChangeEvent);
        } else {
            LogUtil.info(TAG, "knoxPolicyManager is null.");
        }
        return status;
    }

    /**
     * Get current container status.
     * @return container status.
     */
    public abstract int getContainerStatus();

    /**
     * Get command policy manager.
     * @return AbstractKnoxPolicyManager object.
     */
    public abstract AbstractKnoxPolicyManager getCommandManager();

    /**
     * Get SSO policy manager.
     * @return AbstractKnoxPolicyManager object.
     */
    public abstract AbstractKnoxPolicyManager getKnoxSSOPolicyManager();
    public abstract AbstractKnoxPolicyManager getFirewallPolicyManager();
    
    /**
     * Get Password policy manager.
     * @return AbstractKnoxPolicyManager object.
     */
    public abstract AbstractKnoxPolicyManager getKnoxPasscodePolicyManager();

    public abstract AbstractKnoxPolicyManager getExchangePolicyManager();

    public abstract AbstractKnoxPolicyManager getKnoxIPSecVpnPolicyManager();

    public abstract AbstractKnoxPolicyManager getKnoxIPSecPerAppVpnPolicyManager();
    public abstract AbstractKnoxPolicyManager getKnoxIPSecPerDeviceAppVpnPolicyManager();

    public abstract AbstractKnoxPolicyManager getBrowserPolicyManager();

    public abstract AbstractKnoxPolicyManager getEmailAccountPolicyManager();

    public abstract AbstractKnoxPolicyManager getEmailPermissionPolicyManager();
    
    public abstract AbstractKnoxPolicyManager getDeviceAccountPolicyManager();
    /**
     * Get Knox Generic VPN policy manager.
     */
    public abstract AbstractKnoxPolicyManager getKnoxGenericVpnPolicyManager();

    public abstract AbstractKnoxPolicyManager getEnterprisePremiumVpnPolicyManager();
    /**
     * @return AuditLog manager.
     */
    public abstract AbstractKnoxPolicyManager getAuditLogPolicyManager();
    
    public abstract AbstractKnoxPolicyManager getKnoxDeviceRestrictionPolicyManager();

    public abstract AbstractKnoxPolicyManager getKnoxRestrictionPolicyManager();

    public abstract AbstractKnoxPolicyManager getKnoxApplicationPolicyManager();

    public abstract AbstractKnoxPolicyManager getKnoxGooglePlayPolicyManager();

    /**
     * @return AdvancedRestrictions manager.
     */
    public abstract AbstractKnoxPolicyManager getAdvancedRestrictionManager();

    /**
     * Get Tima Key store manager.
     */
    public abstract AbstractKnoxPolicyManager getTimaKeyStoreManager();
    
    public abstract AbstractKnoxPolicyManager getKnoxMultiFactorAuthenticationPolicyManager();
    
    public abstract AbstractKnoxPolicyManager getGenericPerAppVpnPolicy();
    public abstract AbstractKnoxPolicyManager getGenericPerDeviceAppVpnPolicy();
    
    public abstract AbstractKnoxPolicyManager getKnoxBillingPolicyManager();
    public abstract AbstractKnoxPolicyManager getKnoxCertPolicyManager();
    
    public abstract boolean resetContainerPassword();
    
    /**
     * None of the package, app or container-id operations below is called from this class; their
     * behavior, including how the callback is used, comes entirely from the subclass.
     */
    public abstract boolean installPackage(String apkPath , int containerId , KnoxAppCallback callback, String packageName);

    public abstract boolean uninstallPackage(String packageName , KnoxAppCallback callback);

    public abstract boolean startApp(String packageName , String className);
    
    public abstract boolean stopApp(String packageName);
    
    public abstract boolean isPackageInstalled(String packageName);
    
    public abstract void syncContainerId();
    
	
}
