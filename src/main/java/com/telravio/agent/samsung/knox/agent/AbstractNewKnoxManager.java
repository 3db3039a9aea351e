/*
 * Drives one Knox container through the Knox SDK: it picks the container to use, creates and
 * removes it, locks and unlocks it, and installs, starts and stops apps inside it. The constructor
 * calls syncContainerId, which takes the first id from KnoxContainerManager.getContainers and
 * keeps it only for some statuses. getKnoxContainerManager builds a container manager from
 * getContainerId(), and most container methods go through it, returning -1, false or null when
 * there is none. createContainer registers a cloned configuration type built by
 * createCustomContainerConfig from data sync, passcode and container-app policies. The policy
 * manager getters each create one instance on first call, except the premium VPN getter, which
 * returns null.
 */
package com.telravio.agent.samsung.knox.agent;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.aidl.KnoxAppCallback;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.application.Knox2ApplicationPolicyManager;
import com.telravio.agent.samsung.knox.application.KnoxApplicationPolicy;
import com.telravio.agent.samsung.knox.application.KnoxApplicationPolicyItem;
import com.telravio.agent.samsung.knox.auditlog.Knox2AuditLogPolicyManager;
import com.telravio.agent.samsung.knox.browser.Knox2BrowserPolicyManager;
import com.telravio.agent.samsung.knox.deviceaccount.Knox2DeviceAccountPolicyManager;
import com.telravio.agent.samsung.knox.devicerestriction.Device2RestrictionPolicyManager;
import com.telravio.agent.samsung.knox.enterprisebilling.Knox2BillingPolicyManager;
import com.telravio.agent.samsung.knox.googleplay.Knox2GooglePlayPolicyManager;
import com.telravio.agent.samsung.knox.multifactorauthentication.Knox2MultiFactorAuthenticationPolicyManager;
import com.telravio.agent.samsung.knox.passcode.Knox2PasscodePolicyManager;
import com.telravio.agent.samsung.knox.passcode.KnoxPasscodePolicy;
import com.telravio.agent.samsung.knox.restriction.Knox2RestrictionPolicyManager;
import com.telravio.agent.samsung.knox.syncData.KnoxSyncDataManager;
import com.telravio.agent.samsung.knox.timakeystore.Knox2TimaKeyStoreManager;
import com.telravio.agent.samsung.knox.vpn19.Knox2GenericPerAppVpnPolicyManager;
import com.telravio.agent.samsung.knox.vpn19.Knox2GenericPerDeviceAppVpnPolicyManager;
import com.telravio.agent.samsung.knox.vpn19.Knox2GenericVpnPolicyManager;
import com.telravio.agent.samsung.knox.vpn19.Knox2IPSecGenericPerAppVpnPolicyManager;
import com.telravio.agent.samsung.knox.vpn19.Knox2IPSecGenericPerDeviceAppVpnPolicyManager;
import com.telravio.agent.samsung.knox.vpn19.Knox2IPSecGenericVpnPolicyManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxConfigurationType;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.container.LightweightConfigurationType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class AbstractNewKnoxManager extends AbstractKnoxManager {
	
	/**
	 * Bundle key under which installPackage hands the installed package name to the callback.
	 */
	public static final String PACKAGE_NAME = "packageName";
	
    /**
     * Value passed for every data sync entry that createCustomContainerConfig sets before the
     * loaded sync policy is applied.
     */
    public static final boolean DEFAULT_VALUE_OF_ALLOWCHANGEDATASYNCPOLICY = false;

    /**
     * Name of the standard template configuration type that createCustomContainerConfig clones.
     */
    protected static final String CONTAINER_TYPE_KNOX = "knox-b2b";
    /**
     * Prefix of the cloned configuration type name; the current time in milliseconds is appended
     * to it.
     */
    protected static final String CONTAINER_TYPE_TELRAVIO = "telravio-";
    /**
     * Lightweight template name, chosen only when the configured type is LWC_CONTAINER and the
     * Knox version is 2.1 or later.
     */
    protected static final String CONTAINER_TYPE_LIGHT_WEIGHT_CONTAINER = "knox-b2b-lwc"; 

    /**
     * Status code passed to KnoxAppCallback.updateStatus after a successful install inside the
     * container.
     */
    public static final int CONTAINER_PACKAGE_INSTALL_SUCCESS = 1006;
    /**
     * Status code passed to KnoxAppCallback.updateStatus after a successful uninstall inside the
     * container.
     */
    public static final int CONTAINER_PACKAGE_UNINSTALL_SUCCESS = 1008;

    /**
     * Container kind read through KnoxProviderUtils.getContainerConfigurationType; it selects the
     * template in createCustomContainerConfig.
     */
    public static enum CONTAINER_TYPE{
    	STANDARD_CONTAINER(0),
    	LWC_CONTAINER(1);
    	 private int value;
         CONTAINER_TYPE(int i){
             this.value = i;
         }

         /**
          * Maps a stored int back to a constant, sending unknown values to the standard container.
          * For example, 1 gives LWC_CONTAINER, while 7 or -1 give STANDARD_CONTAINER.
          */
         public static CONTAINER_TYPE valueOf(int i){
        	 CONTAINER_TYPE result;
             switch (i){
                 case 0:
                     result = STANDARD_CONTAINER;
                     break;
                 case 1:
                     result = LWC_CONTAINER;
                     break;
                 default:
                     result = STANDARD_CONTAINER;
                     break;
             }
             return result;
         }

         /**
          * The int that valueOf(int) maps back to this constant.
          */
         public int value(){
             return value;
         }
    }

    /**
     * Broadcast action sent to this app's own package after an install inside the container, with
     * data "package:" plus the package name.
     */
    public static final String CONTAINER_APP_INSTALLED = "com.telravio.directcontrol.knox2.PACKAGE_ADDED";
	/**
	 * Broadcast action sent to this app's own package after an uninstall inside the container.
	 */
	public static final String CONTAINER_APP_REMOVED = "com.telravio.directcontrol.knox2.PACKAGE_REMOVED";
	
	/**
	 * syncContainerId runs here while the object is still being constructed, so an override of it
	 * or of getEnterpriseKnoxManager runs before the subclass constructor body.
	 */
	public AbstractNewKnoxManager() {
		super();		
		syncContainerId();
	}
	
	public EnterpriseDeviceManager getEnterpriseDeviceManager() {
		return EnterpriseDeviceManager.getInstance(SamsungAgent.getApp());
	}

	public EnterpriseKnoxManager getEnterpriseKnoxManager() {
		return EnterpriseKnoxManager.getInstance(SamsungAgent.getApp());
	}
	
	/**
	 * Returns null when the Knox manager is missing or getContainerId() is -1, so callers must
	 * check for null before use.
	 */
	public KnoxContainerManager getKnoxContainerManager() {
		KnoxContainerManager knoxMngr = null;
		EnterpriseKnoxManager ekm = getEnterpriseKnoxManager();
		if (ekm != null && getContainerId() != -1) {
			knoxMngr = ekm.getKnoxContainerManager(getContainerId());
		}
		return knoxMngr;
	}

	/**
	 * Returns 1 when creation is skipped or throws, 0 on success, or the SDK's own non-positive
	 * result otherwise. Creation is skipped if migration is in progress, a usable container is
	 * known, or the SDK reports any container at all.
	 */
	@Override
	public int createContainer() {
		int result;
		if (isMigrationInProgress() || doesContainerExist() || hasOwnContainers()) {
			result = 1;
			// The log line evaluates the three checks again, which queries the container status a
			// second time.
			LogUtil.info(TAG, "Skip creating container. migration="+isMigrationInProgress()+", doesContainerExist="+doesContainerExist()+", hasOwnContainers="+hasOwnContainers());
		} else {
	        try {
	            String knox2CustomProfile = createCustomContainerConfig();
	            int newContainerId = KnoxContainerManager.createContainer(knox2CustomProfile);
	            // For example, a new id of 12 gives 0, while a result of -5 is returned as -5. A
	            // result of 0 also gives 0, because only the sign decides.
	            LogUtil.info(TAG, "Create container, result:" + newContainerId);
	            // a positive id means success, anything else is passed on as the error code
	            result = (newContainerId > 0 ? 0 : newContainerId);
	        } catch (Exception e) {
	            LogUtil.warning(TAG, "Failed to create container: ", e);
	            result = 1;
	        }
		}
		return result;
	}


	/**
	 * Returns 3 when there is nothing to remove or creation is still running, 0 when removal is
	 * already under way or succeeds, and 1 when the SDK removal call returns anything other than
	 * 0.
	 */
	@Override
	public int removeContainerInternal() {
		int errorCode = 0;
		LogUtil.info(TAG, "Remove container");
		int status = getContainerStatus();
		if (status == -1) {
			LogUtil.info(TAG, "Container does not exist.");
			errorCode = 3;
		} else if (status == 93) {
			LogUtil.info(TAG, "Container creation in progress.");
			errorCode = 3;
		} else if (status == 94) {
			// errorCode stays 0 here, so an in-progress removal counts as success and
			// removeContainer is not called again.
			LogUtil.info(TAG, "Container is removing in progress.");
		} else {
			int removeResult = KnoxContainerManager.removeContainer(getContainerId());
			errorCode = (removeResult == 0) ? 0 : 1;
		}
		return errorCode;
	}

	/**
	 * Only status 91 counts as ready, so the other statuses accepted by syncContainerId, 93 and
	 * 95, are not ready.
	 */
	@Override
	public boolean isContainerReady() {
		return (getContainerStatus() == 91);
	}
	
	@Override
	protected boolean implementLock() throws Exception {
		boolean success = false;
		KnoxContainerManager containerMgr = getKnoxContainerManager();
		if (containerMgr != null) {
			success = containerMgr.lock();
			LogUtil.info(TAG, "implementLock " + success);
		}
		return success;
	}

	@Override
	protected boolean implementUnLock() throws Exception {
		boolean success = false;
		KnoxContainerManager containerMgr = getKnoxContainerManager();
		if (containerMgr != null) {
			success = containerMgr.unlock();
			LogUtil.info(TAG, "implementUnLock " + success);
		}
		return success;
	}

	@Override
	public int getContainerStatus() {
		int status = -1;
		try {
			KnoxContainerManager containerMgr = getKnoxContainerManager();
			if (containerMgr != null) {
				status = containerMgr.getStatus();
			}
		} catch (Exception ex) {
			LogUtil.warning(TAG, "container doesn't exist for id:" + getContainerId()+"ex:\n"+ex);
		}
		return status;
	}
	
	/**
	 * Looks only at whether the SDK lists any container id, not at its status, so this can be true
	 * while getContainerId() is -1 after syncContainerId rejected the container.
	 */
	@Override
	public boolean hasOwnContainers() {
		boolean hasOwn = false;
		List<Integer> containerIds = KnoxContainerManager.getContainers();
		if (containerIds != null && containerIds.size()>0) {
			hasOwn = true;
		}
		return hasOwn;
	}

	/**
	 * Any status other than -1 counts as existing, including creation or removal still in
	 * progress.
	 */
	@Override
	public boolean doesContainerExist() {
		int status = getContainerStatus();
		LogUtil.debug(TAG, "container status:" + status);
		if (status == -1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sets mContainerId to the first listed container id when that container's status is 91, 93 or
	 * 95, and to -1 otherwise. For example, ids [0, 10] with status 91 for 0 give 0, while status
	 * 94 for 0 gives -1 even though 10 exists.
	 */
	@Override
	public void syncContainerId() {
		int cId = -1;
		try {
			List<Integer> containerIds = KnoxContainerManager.getContainers();
			if (containerIds != null && containerIds.size()>0) {
				LogUtil.info(TAG, "#containers:" + containerIds.size());
				cId = containerIds.get(0);
			} else {
				LogUtil.info(TAG, "no container exist");
			}
			LogUtil.info(TAG, "containerId:" + cId);
			// Container ids start at 0, so only the -1 marker from above skips the status check.
			if (cId >= 0) {
				KnoxContainerManager containerManager = null;
				EnterpriseKnoxManager ekm = getEnterpriseKnoxManager();
				if (ekm != null) {
					containerManager = ekm.getKnoxContainerManager(cId);
				}

				if (containerManager != null) {
			        int containerStatus = containerManager.getStatus();
			        LogUtil.info(TAG, "Container status: " + containerStatus);
			        // keep the id only for created, in-progress or locked containers
			        switch (containerStatus) {
			            case 91:
			            case 93:
			            case 95:
			                break;
			            default:
			            	cId = -1;
			            	break;
			        }	
				} else {
					cId = -1;
					LogUtil.warning(TAG, "Cannot find container manager.");
				}
			}
		} catch (SecurityException se) {
			// A SecurityException from listing or querying containers is logged as a possible
			// license deactivation and leaves no container selected.
			cId = -1;
			LogUtil.error(TAG, "Container may be locked due to license deactivation", se);		
		}
		
		mContainerId = cId;
		LogUtil.info(TAG, "syncContainerId: " + mContainerId);
	}
	
	/**
	 * Installs through the container's application policy with the second argument false and
	 * returns that result. On success with a non-null callback, it broadcasts the install first
	 * when packageName is non-null, then reports success with the name Bundle, or with a null
	 * Bundle when packageName is null.
	 */
	@Override
	public boolean installPackage(String fullPackagePath, int versionCode, KnoxAppCallback callback, String packageName) {
		boolean result = false;
		result = getKnoxContainerManager().getApplicationPolicy().installApplication(fullPackagePath, false);
		if (result) {
			LogUtil.debug(TAG, "Install app success:" + fullPackagePath);
			try{
		        if(callback !=null){
		        	Bundle param = null;
		        	if(packageName != null){
		        		LogUtil.debug(TAG, "Sending install notification for "+packageName);
		        		param = new Bundle();
		        		param.putString(PACKAGE_NAME, packageName);
		        		Intent in = new Intent(CONTAINER_APP_INSTALLED,Uri.parse("package:"+packageName));
		        		// setPackage limits delivery of the broadcast to receivers in this app.
		        		in.setPackage(SamsungAgent.getApp().getPackageName());
		        		SamsungAgent.getApp().sendBroadcast(in);
		        	}
		        	callback.updateStatus(CONTAINER_PACKAGE_INSTALL_SUCCESS, param);
		        }
	        }catch(RemoteException e){
	        	// A failing callback is only logged; the method still returns true because the
	        	// install itself succeeded.
	        	LogUtil.warning(TAG, e);
	        }
		} else {
			LogUtil.warning(TAG, "Failed to install app:" + fullPackagePath);
		}
		return result;
	} 

	/**
	 * Unlike installPackage, the callback is told first and the removal broadcast is sent only
	 * when a callback is given. If updateStatus throws RemoteException, the broadcast is skipped,
	 * yet the method still returns true.
	 */
	@Override
	public boolean uninstallPackage(String packageName, KnoxAppCallback callback) {
		boolean result = false;
		result = getKnoxContainerManager().getApplicationPolicy().uninstallApplication(packageName, false);
		if (result) {
			LogUtil.debug(TAG, "Unnstall app success:" + packageName);
			try{
		        if(callback != null){
		        	callback.updateStatus(CONTAINER_PACKAGE_UNINSTALL_SUCCESS, null);
	        		Intent in = new Intent(CONTAINER_APP_REMOVED,Uri.parse("package:"+packageName));
	        		in.setPackage(SamsungAgent.getApp().getPackageName());
	        		SamsungAgent.getApp().sendBroadcast(in);
		        }
	        }catch(RemoteException e){
	        	LogUtil.warning(TAG, e);
	        }
			
		} else {
			LogUtil.warning(TAG, "Failed to uninstall app:" + packageName);
		}
		return result;
	}
	
	/**
	 * Returns false both when the package is absent and when no container or application policy is
	 * available, so false does not prove the package is missing.
	 */
	@Override
	public boolean isPackageInstalled(String packageName) {
		boolean result = false;
		KnoxContainerManager knoxMngr = getKnoxContainerManager();
		if ( knoxMngr == null) {
			LogUtil.warning(TAG, "isPackageInstalled KnoxContainerManager is null.");		
		} else {
			ApplicationPolicy appPolicy = knoxMngr.getApplicationPolicy();
			if (appPolicy == null) {
				LogUtil.warning(TAG, "isPackageInstalled ApplicationPolicy is null.");	
			} else {
				result = appPolicy.isApplicationInstalled(packageName);
			}
		}
		return result;
	}

	/**
	 * Returns false when there is no container manager or application policy, or when the SDK
	 * throws SecurityException; the exception is logged and not rethrown.
	 */
	@Override
	public boolean startApp(String packageName, String activityName) {
		boolean result = false;
		KnoxContainerManager knoxMngr = getKnoxContainerManager();
		if ( knoxMngr == null) {
			LogUtil.warning(TAG, "startApp KnoxContainerManager is null.");		
		} else {
			ApplicationPolicy appPolicy = knoxMngr.getApplicationPolicy();
			if (appPolicy == null) {
				LogUtil.warning(TAG, "startApp ApplicationPolicy is null.");	
			} else {
				try {
					result = appPolicy.startApp(packageName, activityName);
				}
				catch(SecurityException e) {
					LogUtil.error(TAG, "startApp: ", e);
				}
				LogUtil.info(TAG, "startApp success: " + result);
			}
		}		
		return result;
	}

	/**
	 * Follows startApp: no manager, no policy or a SecurityException all give false.
	 */
	@Override
	public boolean stopApp(String packageName) {
		boolean result = false;
		KnoxContainerManager knoxMngr = getKnoxContainerManager();
		if ( knoxMngr == null) {
			LogUtil.warning(TAG, "stopApp KnoxContainerManager is null.");		
		} else {
			ApplicationPolicy appPolicy = knoxMngr.getApplicationPolicy();
			if (appPolicy == null) {
				LogUtil.warning(TAG, "stopApp ApplicationPolicy is null.");	
			} else {
				try {
					result = appPolicy.stopApp(packageName);
				}
				catch(SecurityException e) {
					LogUtil.error(TAG, "stopApp: ", e);
				}
				LogUtil.info(TAG, "stopApp success: " + result);
			}
		}		
		return result;
	}

	// create container configuration type; falls back to the template name on failure
    protected String createCustomContainerConfig() {
        // The millisecond count makes each cloned type name unique per call. For example, 12345
        // gives "telravio-12345".
        long mCurrentTimeCount = Calendar.getInstance().getTimeInMillis();
        // Builds and registers a new configuration type and returns its name for
        // KnoxContainerManager.createContainer. If the template is missing or registration fails,
        // it returns the template name, so the container is then created from the unmodified
        // template.
        String customProfileId = CONTAINER_TYPE_TELRAVIO + mCurrentTimeCount;
        String templateProfileId = null;
        KnoxConfigurationType customProfile;
        CONTAINER_TYPE containerType = KnoxProviderUtils.getContainerConfigurationType();
        switch (containerType) {
            case LWC_CONTAINER :
                // Below Knox 2.1 there is no break here, so control falls into the standard case
                // and the standard template is used.
                if (KnoxVersionUtil.isKnox21OrPlus()) {
                    templateProfileId = CONTAINER_TYPE_LIGHT_WEIGHT_CONTAINER;
                    break;
                }
                // fall back to the standard container
            case STANDARD_CONTAINER :
            default:
                templateProfileId = CONTAINER_TYPE_KNOX;
                break;
        }

        KnoxConfigurationType knoxb2btype = KnoxContainerManager.getConfigurationTypeByName(templateProfileId);
        if (knoxb2btype == null) {
            LogUtil.error(TAG, "Can't find template b2b container : " + templateProfileId + ", abort.");
            // Returning early skips every policy step below; the caller creates the container
            // straight from the template name.
            return templateProfileId;
        }

        LogUtil.info(TAG, "Cloning " + templateProfileId + " New config name:" + customProfileId);

        customProfile = knoxb2btype.clone(customProfileId);

        // Only a lightweight clone gets a folder header title, taken from
        // KnoxProviderUtils.getContainerName.
        if (LightweightConfigurationType.class.isInstance(customProfile)) {
            /* This is an LWC and we need to update the folder header title */
            String clientTitle = KnoxProviderUtils.getContainerName();
            ((LightweightConfigurationType) customProfile).setFolderHeaderTitle(clientTitle);
            LogUtil.debug(TAG, "This is a LWC and container name is: " + clientTitle);
        }

        KnoxSyncDataManager ctm = new KnoxSyncDataManager(this);
        List<String> applyList = new ArrayList<String>();
        applyList.add("Calendar");
        applyList.add("Contacts");
        // The import and export defaults for Calendar and Contacts are set before the sync manager
        // applies its loaded policy, so that policy can override them on the same profile.
        customProfile.setAllowChangeDataSyncPolicy(applyList, "knox-import-data", AbstractNewKnoxManager.DEFAULT_VALUE_OF_ALLOWCHANGEDATASYNCPOLICY);
        customProfile.setAllowChangeDataSyncPolicy(applyList, "knox-export-data", AbstractNewKnoxManager.DEFAULT_VALUE_OF_ALLOWCHANGEDATASYNCPOLICY);
        ctm.loadPolicy();
        ctm.applyPolicy(customProfile);
        // The list is cleared and reused, so the sanitize setting covers Notifications only.
        applyList.clear();
        applyList.add("Notifications");
        customProfile.setAllowChangeDataSyncPolicy(applyList, "knox-sanitize-data", AbstractNewKnoxManager.DEFAULT_VALUE_OF_ALLOWCHANGEDATASYNCPOLICY);
        // The cast holds as long as getKnoxPasscodePolicyManager returns the
        // Knox2PasscodePolicyManager it creates below.
        Knox2PasscodePolicyManager passwordPolicyManager = (Knox2PasscodePolicyManager) getKnoxPasscodePolicyManager();
        passwordPolicyManager.loadPolicy();
        if (passwordPolicyManager.containsPolicy()) {
            LogUtil.info(TAG, "Apply password policy to the config type");
            KnoxPasscodePolicy passwordPolicy = (KnoxPasscodePolicy) passwordPolicyManager.getPolicy();
            // The policy holds seconds and the profile takes milliseconds. For example, a 300
            // second delay becomes 300000.
            customProfile.setMaximumTimeToLock(passwordPolicy.getPasswordLockDelaySeconds() * 1000);
            int minCharCompl = passwordPolicy.getMinPasswordComplexChars();
            int passQuality = passwordPolicy.getPasswordQuality();
            // Any required complex characters replace the policy's quality with the fixed value
            // PASSWORD_QUALITY_COMPLEX, so the quality check below always passes in that case.
            if (minCharCompl > 0) {
                passQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
            }
            // A quality of -1 means not set, and the profile keeps its template quality.
            if (passQuality > -1) {
                customProfile.setPasswordQuality(passQuality);
            }
            // This first minimum length is set only when a quality is also set; the check further
            // down sets the length again whenever it is not -1.
            if (passQuality > -1 && passwordPolicy.getPasswordMinLength() > -1) {
                customProfile.setPasswordMinimumLength(passwordPolicy.getPasswordMinLength());
            }
            // The symbol minimum comes from the same value that forced complex quality above, so 0
            // is still written, while -1 is skipped.
            if (minCharCompl > -1) {
                customProfile.setPasswordMinimumSymbols(minCharCompl);
            }
            if (passwordPolicy.getForbiddenStrings() != null) {
                customProfile.setForbiddenStrings(passwordPolicy.getForbiddenStrings());
            }

            // Each remaining limit uses -1 for not set, and only set limits overwrite the template
            // values.
            if (passwordPolicy.getMaxCharOccurance() > -1) {
                customProfile.setMaximumCharacterOccurences(passwordPolicy.getMaxCharOccurance());
            }

            if (passwordPolicy.getMaxCharSequenceLength() > -1) {
                customProfile.setMaximumCharacterSequenceLength(passwordPolicy.getMaxCharSequenceLength());
            }

            if (passwordPolicy.getMaxNumericalSequenceLength() > -1) {
                customProfile.setMaximumNumericSequenceLength(passwordPolicy.getMaxNumericalSequenceLength());
            }

            if (passwordPolicy.getPasswordMinLength() > -1) {
                customProfile.setPasswordMinimumLength(passwordPolicy.getPasswordMinLength());
            }

            if (passwordPolicy.getMinLowerCase() > -1) {
                customProfile.setPasswordMinimumLowerCase(passwordPolicy.getMinLowerCase());
            }

            if (passwordPolicy.getMinUpperCase() > -1) {
                customProfile.setPasswordMinimumUpperCase(passwordPolicy.getMinUpperCase());
            }
            // Fingerprint settings are applied only on Knox 2.3 or later, and only when the policy
            // gives an explicit value.
            if(KnoxVersionUtil.isKnox23OrPlus()) {
                Boolean enableFP = passwordPolicy.getEnableFingerprint();
                if (enableFP != null) {
                    // 1 is the fingerprint biometric type
                    if (customProfile.isBiometricAuthenticationEnabled(1) != enableFP) {
                        LogUtil.debug(TAG, "Change FP to: " + enableFP) ;
                        // Writes only when the template's current fingerprint setting differs from
                        // the policy.
                        customProfile.setBiometricAuthenticationEnabled(1, enableFP);
                    }
                }
            }
        }

        // The policy is loaded before reading it; without a policy or without container apps, the
        // template's install list stays untouched.
        getKnoxApplicationPolicyManager().loadPolicy();
        KnoxApplicationPolicy appPolicy = (KnoxApplicationPolicy) getKnoxApplicationPolicyManager().getPolicy();
        List<KnoxApplicationPolicyItem> applications = null;
        if (appPolicy != null) {
            applications = appPolicy.getContainerApplications();
        }

        if (applications != null && applications.size() > 0) {
            // New entries are appended to whatever the template already lists, without removing
            // duplicates.
            List<String> appList = customProfile.getAppInstallationList();
            if (appList == null) {
                LogUtil.info(TAG, "Current container apps is null");
                appList = new ArrayList<String>();
            }

            // Add new apps to existing customProfile
            for (KnoxApplicationPolicyItem app : applications) {
                LogUtil.debug(TAG, "Extra container apps" + app.value);
                appList.add(app.value);
            }

            LogUtil.info(TAG, "Total apps list:" + appList.size());
            // A fresh ArrayList is built because setAppInstallationList takes an ArrayList while
            // the profile returns a List.
            ArrayList<String> newappsLst = new ArrayList<String>(appList);
            customProfile.setAppInstallationList(newappsLst);
        }

        // Registers the finished profile with the SDK; createContainer can only use
        // customProfileId after this succeeds.
        boolean res = KnoxContainerManager.addConfigurationType(SamsungAgent.getApp(), customProfile);
        LogUtil.debug(TAG, "New KnoxConfigurationType profile aded" + res);
        if (!res) {
            LogUtil.error(TAG, "New KnoxConfigurationType profile could not be added using default profile");
            return templateProfileId;
        }

        return customProfileId;
    }

    /**
     * Runs only when some container status is available, and enables the fixed package through the
     * Knox 2 application policy manager.
     */
    @Override
    protected void applyDefaultKnoxBehavior() {
        // make sure Chrome is enabled inside an existing container
        int status = getContainerStatus();
        // With status -1 there is no container manager, so enabling is skipped.
        if (status != -1) {
            Knox2ApplicationPolicyManager knoxAppPolicyManager = (Knox2ApplicationPolicyManager) getKnoxApplicationPolicyManager();
            knoxAppPolicyManager.enableApplications("com.android.chrome");
        }
    }    
	
    /**
     * Migration is treated as in progress exactly when the previous Knox version was one, and
     * createContainer then skips creation.
     */
    @Override
    protected boolean isMigrationInProgress() {
        return isPreviousKnoxVersionOne();
    }

    /**
     * Requires a selected container, because the container manager and its configuration policy
     * are used without a null check.
     */
    @Override
    public boolean resetContainerPassword () {
        LogUtil.debug(TAG, "resetContainerPassword enter");
        KnoxContainerManager knoxMngr = getKnoxContainerManager();
        ContainerConfigurationPolicy containerConfig = knoxMngr.getContainerConfigurationPolicy();
        boolean result = containerConfig.resetContainerPassword();
        LogUtil.debug(TAG, "resetContainerPassword result:" + result);
        return result;
    }

	/**
	 * Creates the passcode policy manager once per instance; synchronized on this, so concurrent
	 * first calls get the same object. The getters below follow the same pattern for their own
	 * policy.
	 */
	@Override
    public synchronized AbstractKnoxPolicyManager  getKnoxPasscodePolicyManager () {
        if(mKnoxPasscodePolicyManager == null){
            mKnoxPasscodePolicyManager = new Knox2PasscodePolicyManager(this);
        }
        return mKnoxPasscodePolicyManager;
	}

    @Override
    public synchronized AbstractKnoxPolicyManager  getKnoxApplicationPolicyManager () {
        if(null == mKnoxApplicationPolicyManager){
            mKnoxApplicationPolicyManager = new Knox2ApplicationPolicyManager(this);
        }
        return mKnoxApplicationPolicyManager;
    }

	@Override
    public synchronized AbstractKnoxPolicyManager  getKnoxGooglePlayPolicyManager() {
        if (mKnoxGooglePlayPolicyManager == null){
            mKnoxGooglePlayPolicyManager = new Knox2GooglePlayPolicyManager(this);
        }
        return mKnoxGooglePlayPolicyManager;
	}

	@Override
    public synchronized AbstractKnoxPolicyManager  getKnoxRestrictionPolicyManager() {
        if(mKnoxRestrictionPolicyManager == null){
            mKnoxRestrictionPolicyManager = new Knox2RestrictionPolicyManager(this);
        }
        return mKnoxRestrictionPolicyManager;
	}

	@Override
    public synchronized AbstractKnoxPolicyManager  getTimaKeyStoreManager() {
        if(mKnoxTimaKeyStoreManager == null){
            mKnoxTimaKeyStoreManager = new Knox2TimaKeyStoreManager(this);
        }
        return mKnoxTimaKeyStoreManager;
	}

	@Override
    public synchronized AbstractKnoxPolicyManager  getKnoxMultiFactorAuthenticationPolicyManager() {
        if(mKnoxMultiFactorAuthenticationPolicyManager == null) {
            mKnoxMultiFactorAuthenticationPolicyManager=new Knox2MultiFactorAuthenticationPolicyManager(this);
        }
        return mKnoxMultiFactorAuthenticationPolicyManager;
	}

	@Override
    public synchronized AbstractKnoxPolicyManager  getKnoxIPSecVpnPolicyManager() {
        if(mKnoxIPSecVpnPolicyManager == null){
            mKnoxIPSecVpnPolicyManager = new Knox2IPSecGenericVpnPolicyManager(this);
        }
        return mKnoxIPSecVpnPolicyManager;
	}

	@Override
    public synchronized AbstractKnoxPolicyManager  getKnoxIPSecPerAppVpnPolicyManager() {
        if(mKnoxIPSecPerAppVpnPolicyManager == null){
            mKnoxIPSecPerAppVpnPolicyManager = new Knox2IPSecGenericPerAppVpnPolicyManager(this);
        }
        return mKnoxIPSecPerAppVpnPolicyManager;
	}

	@Override
    public synchronized AbstractKnoxPolicyManager  getKnoxIPSecPerDeviceAppVpnPolicyManager() {
        if(mKnoxIPSecPerDeviceAppVpnPolicyManager == null){
            mKnoxIPSecPerDeviceAppVpnPolicyManager = new Knox2IPSecGenericPerDeviceAppVpnPolicyManager(this);
        }
        return mKnoxIPSecPerDeviceAppVpnPolicyManager;
	}

	/**
	 * Always returns null without creating anything, so callers must handle a missing manager.
	 */
	@Override
    public synchronized AbstractKnoxPolicyManager getEnterprisePremiumVpnPolicyManager() {
        LogUtil.debug(TAG, "Enterprise Premium Vpn Policy not supported in knox 2 or above.");
        return null;
	}

	@Override
    public synchronized AbstractKnoxPolicyManager getBrowserPolicyManager() {
        if(mBrowserPolicyManager == null){
            mBrowserPolicyManager = new Knox2BrowserPolicyManager(this);
        }
        return mBrowserPolicyManager;
	}

	@Override
    public synchronized AbstractKnoxPolicyManager getDeviceAccountPolicyManager() {
        if(mDeviceAccontPolicyManager == null){
            mDeviceAccontPolicyManager = new Knox2DeviceAccountPolicyManager(this);
        }
        return mDeviceAccontPolicyManager;
	}

	@Override
    public synchronized AbstractKnoxPolicyManager getKnoxGenericVpnPolicyManager() {
        if (mKnoxGenericVpnPolicyManager == null) {
            mKnoxGenericVpnPolicyManager = new Knox2GenericVpnPolicyManager(this);
        }
        return mKnoxGenericVpnPolicyManager;
	}

	@Override
    public synchronized AbstractKnoxPolicyManager getAuditLogPolicyManager() {
        if(mAuditLogPolicyManager == null){
            mAuditLogPolicyManager = new Knox2AuditLogPolicyManager(this);
        }
        return mAuditLogPolicyManager;
	}

	@Override
    public synchronized AbstractKnoxPolicyManager getKnoxDeviceRestrictionPolicyManager() {
        if (mKnoxDeviceRestrictionPolicyManager == null) {
        	mKnoxDeviceRestrictionPolicyManager = new Device2RestrictionPolicyManager(this);
        }
        return mKnoxDeviceRestrictionPolicyManager;
	}

	@Override
    public synchronized AbstractKnoxPolicyManager getGenericPerAppVpnPolicy() {
        if (mGenericPerAppVpnPolicy == null) {
        	mGenericPerAppVpnPolicy = new Knox2GenericPerAppVpnPolicyManager(this);
        }
        return mGenericPerAppVpnPolicy;
	}

	@Override
    public synchronized AbstractKnoxPolicyManager getGenericPerDeviceAppVpnPolicy() {
        if (mGenericPerDeviceAppVpnPolicy == null) {
        	mGenericPerDeviceAppVpnPolicy = new Knox2GenericPerDeviceAppVpnPolicyManager(this);
        }
        return mGenericPerDeviceAppVpnPolicy;
	}

	@Override
    public synchronized AbstractKnoxPolicyManager getKnoxBillingPolicyManager() {
        if(mKnoxBillingPolicyManager == null){
        	mKnoxBillingPolicyManager = new Knox2BillingPolicyManager(this);
        }
        return mKnoxBillingPolicyManager;
	}

    /**
     * Returns null when there is no container manager or the SDK throws SecurityException while
     * reading the device id.
     */
    @Override
    public String getEASID() {
        LogUtil.debug(TAG, "knox2-getEASID-begin");
        String deviceId = null;
        KnoxContainerManager containerMgr = getKnoxContainerManager();
        if (containerMgr != null) {
        	ExchangeAccountPolicy exchangeAccountPolicy = containerMgr.getExchangeAccountPolicy();
            try {
        		deviceId = exchangeAccountPolicy.getDeviceId();
                LogUtil.debug(TAG, "containerMgr is not null deviceId: " + deviceId);
            } catch (SecurityException e) {
                LogUtil.debug(TAG, "can't get deviceId for knox");
            }
        }
        LogUtil.debug(TAG, "knox2-getEASID-end deviceId: " + deviceId);
        return deviceId;
    }
}
