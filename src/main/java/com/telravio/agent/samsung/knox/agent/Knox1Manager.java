/*
 * Adapts the Knox 1 container API (EnterpriseContainerManager and the policy objects it hands out)
 * to the AbstractKnoxManager contract. Construction creates one shared container callback, adopts
 * the first container this caller already owns as the current id, and calls
 * markForKnoxVersionOne(true). Container operations (status, create, remove, lock, app
 * install/uninstall/start/stop, password reset, EAS id) fetch a fresh EnterpriseContainerManager
 * for the current id on every call, so they follow whatever id syncContainerId or the callback
 * last left. Policy-manager getters lazily build one cached instance per type under the object's
 * monitor, and several return null. Create and remove report their outcome later through the
 * shared callback.
 */
package com.telravio.agent.samsung.knox.agent;

import android.annotation.SuppressLint;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.ExchangeAccountPolicy;
import android.os.Bundle;
import android.os.RemoteException;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.aidl.KnoxAppCallback;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.application.KnoxApplicationPolicyManager;
import com.telravio.agent.samsung.knox.auditlog.Knox1AuditLogPolicyManager;
import com.telravio.agent.samsung.knox.browser.KnoxBrowserPolicyManager;
import com.telravio.agent.samsung.knox.command.KnoxCommandManager;
import com.telravio.agent.samsung.knox.deviceaccount.KnoxDeviceAccountPolicyManager;
import com.telravio.agent.samsung.knox.devicerestriction.DeviceRestrictionPolicyManager;
import com.telravio.agent.samsung.knox.email.KnoxEmailAccountPolicyManager;
import com.telravio.agent.samsung.knox.email.KnoxEmailPermissionPolicyManager;
import com.telravio.agent.samsung.knox.exchange.KnoxExchangePolicyManager;
import com.telravio.agent.samsung.knox.firewall.KnoxFirewallPolicyManager;
import com.telravio.agent.samsung.knox.passcode.KnoxPasscodePolicyManager;
import com.telravio.agent.samsung.knox.restriction.KnoxRestrictionPolicyManager;
import com.telravio.agent.samsung.knox.sso.KnoxSSOPolicyManager;
import com.telravio.agent.samsung.knox.vpn.KnoxPerAppVpnPolicyManager;
import com.telravio.agent.samsung.knox.vpn.KnoxPerDeviceAppVpnPolicyManager;
import com.telravio.agent.samsung.knox.vpn.KnoxPremiumVpnPolicyManager;
import com.telravio.agent.samsung.knox.vpn.KnoxVpnPolicyManager;
import com.telravio.agent.samsung.knox.vpn19.KnoxGenericPerAppVpnPolicyManager;
import com.telravio.agent.samsung.knox.vpn19.KnoxGenericPerDeviceAppVpnPolicyManager;
import com.telravio.agent.samsung.knox.vpn19.KnoxGenericVpnPolicyManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.ContainerApplicationPolicy;
import com.sec.enterprise.knox.ContainerPasswordPolicy;
import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseContainerObject;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

public final class Knox1Manager extends AbstractKnoxManager {
	/**
	 * Single callback instance passed to both createContainer and removeContainer, so status
	 * reports from either request reach processUpdateStatus.
	 */
	private KnoxContainerCallback containerCallback;

	protected Knox1Manager() {
		containerCallback = new KnoxContainerCallback();
		// Runs before anything else reads getContainerId, so later lookups in this object target
		// an existing owned container when there is one.
		syncContainerId();
		markForKnoxVersionOne(true);
	}

	@SuppressLint("WrongConstant")
	public EnterpriseDeviceManager getEnterpriseDeviceManager() {
		// Looks up the platform service by its string name; the lint suppression is for that
		// non-standard service constant, and a missing service gives null.
		return (EnterpriseDeviceManager) SamsungAgent.getApp()
				.getSystemService("enterprise_policy");
	}

	public EnterpriseKnoxManager getEnterpriseKnoxManager() {
		return EnterpriseKnoxManager.getInstance();
	}

	public EnterpriseContainerManager getEnterpriseContainerManager() {
		EnterpriseKnoxManager ekm = getEnterpriseKnoxManager();
		// Null when the Knox manager is unavailable; most callers check for null, while
		// installPackage and uninstallPackage rely on their catch-all to turn the resulting
		// NullPointerException into false.
		return ekm != null ? ekm.getEnterpriseContainerManager(getContainerId())
				: null;
	}

	@Override
	public int getContainerStatus() {
		// -1 is the sentinel for "no manager or the lookup threw"; removeContainerInternal maps it
		// to result 3 and isContainerReady treats it as not ready.
		int status = -1;
		try {
			LogUtil.debug(TAG, "About to get container status");
			EnterpriseContainerManager ecm = getEnterpriseContainerManager();
			if (ecm != null) {
				status = ecm.getStatus();
				LogUtil.debug(TAG, "status:" + status);
			} else {
				LogUtil.warning(TAG, "container doesn't exist for id:" + getContainerId());
			}
		} catch (Exception e) {
			LogUtil.warning(TAG, "container doesn't exist for id:" + getContainerId() + "ex:\n" +e);			
		}
		LogUtil.debug(TAG, "status:" + status);
		return status;
	}

	@Override
	public boolean hasOwnContainers() {
		// Static query over every container owned by this caller, independent of the current
		// container id.
		EnterpriseContainerObject[] ecos = EnterpriseContainerManager.getOwnContainers();
		return ecos != null && ecos.length > 0;
	}

	@Override
	public boolean doesContainerExist() {
		return EnterpriseContainerManager.doesContainerExists(getContainerId());
	}

	@Override
	public void syncContainerId() {
		EnterpriseContainerObject[] ecos = EnterpriseContainerManager.getOwnContainers();
		// Only the first owned container is adopted; with none, mContainerId keeps its previous
		// value rather than being cleared.
		if (ecos != null && ecos.length > 0) {
			mContainerId = ecos[0].getContainerId();
		}
		LogUtil.info(TAG, "getContainerId: "+mContainerId);
	}

	public KnoxContainerCallback getContainerCallback() {
		return containerCallback;
	}

	@Override
	public int createContainer() {
		// 0 = success, 1 = failure
		int returnValue = 0;
		// Creation runs only when the current id has no container and the caller owns none, so
		// this path never makes a second container. Example: if an owned container exists under
		// another id, the method returns 1 without calling the platform.
		if (!doesContainerExist() && !hasOwnContainers()) {
			String email = KnoxProviderUtils.getUserName();
			boolean success = false;
			try {
				// The boolean only says whether the request was accepted; the final result arrives
				// later through containerCallback.updateStatus.
				success = EnterpriseContainerManager.createContainer(getContainerCallback());
				LogUtil.info(TAG, "Create container result:" + success
						+ ", emailId:" + email);
				if (!success) {
					returnValue = 1;
				}
			} catch (Exception e) {
				LogUtil.warning(TAG, "Failed to create container: " + e);
				// Needed because the exception may come after createContainer returned true (from
				// the log call), in which case the result stays 0; an exception from
				// createContainer itself leaves success false and yields 1.
				if (!success) {
					returnValue = 1;
				}
			}
		} else {
			// Both checks are evaluated again just for this message, so the platform is queried a
			// second time.
			LogUtil.info(TAG, "Skip creating container. doesContainerExist="
					+ doesContainerExist() + ", hasOwnContainers=" + hasOwnContainers());
			returnValue = 1;
		}
		return returnValue;
	}

	@Override
	protected boolean implementLock() throws Exception {
		// Returns false without trying when no container manager is available; exceptions from
		// lock are left to the caller, as the throws clause allows.
		boolean success = false;
		EnterpriseContainerManager ecm = getEnterpriseContainerManager();
		if (ecm != null) {
			success = ecm.lock();
			LogUtil.info(TAG, "implementLock " + success);
		}
		return success;
	}

	@Override
	protected boolean implementUnLock() throws Exception {
		// Mirrors implementLock: false when no manager exists, and platform exceptions propagate.
		boolean success = false;
		EnterpriseContainerManager ecm = getEnterpriseContainerManager();
		if (ecm != null) {
			success = ecm.unlock();
			LogUtil.info(TAG, "implementUnLock " + success);
		}
		return success;
	}

	@Override
	public int removeContainerInternal() {
		LogUtil.info(TAG, "Remove container");
		// 0 = success, 1 = failure, 3 = container not available for removal
		int i = 0;
		// Status drives the result: -1 and 93 give 3 without calling the platform, 94 gives 0
		// because a removal is already under way, and any other status requests removal, giving 1
		// only when the request is refused. Example: status 91 with an accepted request returns 0.
		int status = getContainerStatus();
		if (status == -1) {
			LogUtil.info(TAG, "Container does not exist.");
			i = 3;
		} else if (status == 93) {
			LogUtil.info(TAG, "Container creation in progress.");
			i = 3;
		} else if (status == 94) {
			LogUtil.info(TAG, "Container is removing in progress.");
		} else if (!EnterpriseContainerManager.removeContainer(
				getContainerId(), getContainerCallback())) {
			i = 1;
		}
		return i;
	}

	@Override
	public boolean isContainerReady() {
		// Only status 91 counts as ready; every other value, including the -1 sentinel, gives
		// false.
		return getContainerStatus() == 91;
	}

	@Override
	public boolean installPackage(String packagePath, int installType,
			final KnoxAppCallback callback, String pacageName) {
		boolean result = false;
		try {
			ContainerApplicationPolicy sysPolicy = getEnterpriseContainerManager()
					.getContainerApplicationPolicy();
			// Wraps the caller's AIDL callback in a platform callback that forwards each status
			// report; a failed remote call is logged and dropped so the platform callback thread
			// is unaffected.
			result = sysPolicy.installPackage(packagePath, installType, new EnterpriseContainerCallback() {
						@Override
						public void updateStatus(int errorcode, Bundle data) {
							// The caller may pass a null callback, in which case install progress
							// is simply not reported.
							if (callback != null) {
								try {
									callback.updateStatus(errorcode, data);
								} catch (RemoteException e) {
									LogUtil.warning(TAG, e);
								}
							}
						}
					});
		} catch (IllegalStateException e) {
			// Every failure, including a missing container manager, is logged and leaves the
			// result false.
			LogUtil.warning(TAG, e);	
		} catch (Exception e) {
			LogUtil.warning(TAG, e);			
		}
		return result;
	}

	@Override
	public boolean uninstallPackage(String packageName, final KnoxAppCallback callback) {
		boolean result = false;
		try {
			ContainerApplicationPolicy sysPolicy = getEnterpriseContainerManager()
					.getContainerApplicationPolicy();
			result = sysPolicy.uninstallPackage(packageName,
					new EnterpriseContainerCallback() {
						@Override
						public void updateStatus(int errorcode, Bundle data) {
							if (callback != null) {
								try {
									callback.updateStatus(errorcode,
											data);
								} catch (RemoteException e) {
									LogUtil.warning(TAG, e);
								}
							}
						}
					});
		} catch (IllegalStateException e) {
			LogUtil.warning(TAG, e);	
		} catch (Exception e) {
			LogUtil.warning(TAG, e);			
		}
		LogUtil.debug(TAG, "Uninstall Knox app:" + result);
		return result;
	}

	@Override
	public boolean isPackageInstalled(String packageName) {
		boolean isInstalled = false;
		EnterpriseContainerManager ecm = getEnterpriseContainerManager();
		if(ecm == null){
			LogUtil.warning(TAG, "isPackageInstalled: EnterpriseContainerManager is null.");
		} else {
			ContainerApplicationPolicy appPolicy = ecm.getContainerApplicationPolicy();
			if(appPolicy == null){
				LogUtil.warning(TAG, "isPackageInstalled:ContainerApplicationPolicy is null.");
			} else {
				String[] packages = appPolicy.getPackages();
				// Exact, case-sensitive comparison against the container's installed package list;
				// the loop stops at the first match.
				for (String pkg : packages) {
					if (pkg.equals(packageName)) {
						LogUtil.debug(TAG, "packageName " + packageName + " exist.");
						isInstalled = true;
						break;
					}
				}
				if(!isInstalled) {
					LogUtil.debug(TAG, "packageName " + packageName + " doesn't exist.");					
				}
			}
		}
		return isInstalled;
	}

	@Override
	public boolean startApp(String packageName, String className) {
		boolean result = false;
		EnterpriseContainerManager ecm = getEnterpriseContainerManager();
		if(ecm == null){
			LogUtil.warning(TAG, "startApp: EnterpriseContainerManager is null.");
		} else {
			ContainerApplicationPolicy appPolicy = ecm.getContainerApplicationPolicy();
			if(appPolicy == null){
				LogUtil.warning(TAG, "startApp:ContainerApplicationPolicy is null.");
			} else {
				try {
					// Only IllegalStateException is caught here and leaves the result false; other
					// exceptions reach the caller.
					result = appPolicy.startApp(packageName, className);
				} catch (IllegalStateException e) {
					LogUtil.warning(TAG, "startApp:", e);
				}
				LogUtil.info(TAG, "startApp success: " + result);
			}
		}
		return result;
	}

	@Override
	public boolean stopApp(String packageName) {
		boolean result = false;
		EnterpriseContainerManager ecm = getEnterpriseContainerManager();
		if(ecm == null){
			LogUtil.warning(TAG, "stopApp: EnterpriseContainerManager is null.");
		} else {
			ContainerApplicationPolicy appPolicy = ecm.getContainerApplicationPolicy();
			if(appPolicy == null){
				LogUtil.warning(TAG, "stopApp:ContainerApplicationPolicy is null.");
			} else {
				try {
					// Same handling as startApp: an IllegalStateException leaves false, other
					// exceptions propagate.
					result = appPolicy.stopApp(packageName);
				} catch (IllegalStateException e) {
					LogUtil.warning(TAG, "stopApp:", e);
				}
				LogUtil.info(TAG, "stopApp success: " + result);
			}
		}
		
		return result;
	}

	@Override
	public boolean resetContainerPassword() {
		LogUtil.debug(TAG, "resetContainerPassword enter");
		EnterpriseContainerManager ecm = getEnterpriseContainerManager();
		// Returns false early when no container manager is available for the current id.
		if (ecm == null) {
			LogUtil.warning(TAG, "resetContainerPassword: EnterpriseContainerManager is null.");
			return false;
		}
		ContainerPasswordPolicy passcodePolicy = ecm.getPasswordPolicy();
		boolean result = passcodePolicy.resetPassword();
		LogUtil.debug(TAG, "resetContainerPassword result:" + result);
		return result;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getFirewallPolicyManager() {
		// Created on first request and reused afterwards; synchronized so concurrent callers
		// cannot build two instances. Each manager receives this object as its owner.
		if (mKnoxFirewallPolicy == null) {
			mKnoxFirewallPolicy = new KnoxFirewallPolicyManager(this);
		}
		return mKnoxFirewallPolicy;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getKnoxSSOPolicyManager() {
		if (mKnoxSSOPolicyManager == null) {
			mKnoxSSOPolicyManager = new KnoxSSOPolicyManager(this);
		}
		return mKnoxSSOPolicyManager;
	}
	
	@Override
	public synchronized AbstractKnoxPolicyManager getKnoxPasscodePolicyManager() {
		if (mKnoxPasscodePolicyManager == null) {
			mKnoxPasscodePolicyManager = new KnoxPasscodePolicyManager(this);
		}
		return mKnoxPasscodePolicyManager;
	}
	
	@Override
	public synchronized AbstractKnoxPolicyManager getKnoxApplicationPolicyManager() {
		if (mKnoxApplicationPolicyManager == null) {
			mKnoxApplicationPolicyManager = new KnoxApplicationPolicyManager(this);
		}
		return mKnoxApplicationPolicyManager;
	}
	
	@Override
	public synchronized AbstractKnoxPolicyManager getKnoxGooglePlayPolicyManager() {
		// Returns null because this Knox 1 manager offers no such policy; callers must handle
		// null.
		return null;
	}
	
	@Override
	public synchronized AbstractKnoxPolicyManager getKnoxRestrictionPolicyManager() {
		if (mKnoxRestrictionPolicyManager == null) {
			mKnoxRestrictionPolicyManager = new KnoxRestrictionPolicyManager(this);
		}
		return mKnoxRestrictionPolicyManager;
	}
	
	@Override
	public synchronized AbstractKnoxPolicyManager getTimaKeyStoreManager() {
		return null;
	}
	
	@Override
	public synchronized AbstractKnoxPolicyManager getAdvancedRestrictionManager() {
		return null;
	}
	
	@Override
	public synchronized AbstractKnoxPolicyManager getKnoxMultiFactorAuthenticationPolicyManager() {
		return null;
	}
	
	@Override
	public synchronized AbstractKnoxPolicyManager getKnoxIPSecVpnPolicyManager() {
		if (mKnoxIPSecVpnPolicyManager == null) {
			// The IPSec getter is backed by KnoxVpnPolicyManager, cached like the other lazily
			// built managers.
			mKnoxIPSecVpnPolicyManager = new KnoxVpnPolicyManager(this);
		}
		return mKnoxIPSecVpnPolicyManager;
	}
	
	@Override
	public synchronized AbstractKnoxPolicyManager getExchangePolicyManager(){
		if(mExchangePolicyManager == null){
			mExchangePolicyManager = new KnoxExchangePolicyManager(this);
		}
		return mExchangePolicyManager;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getKnoxIPSecPerAppVpnPolicyManager(){
		if(mKnoxIPSecPerAppVpnPolicyManager == null){
			mKnoxIPSecPerAppVpnPolicyManager = new KnoxPerAppVpnPolicyManager(this);
		}
		return mKnoxIPSecPerAppVpnPolicyManager;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getKnoxIPSecPerDeviceAppVpnPolicyManager(){
		if(mKnoxIPSecPerDeviceAppVpnPolicyManager == null){
			mKnoxIPSecPerDeviceAppVpnPolicyManager = new KnoxPerDeviceAppVpnPolicyManager(this);
		}

		return mKnoxIPSecPerDeviceAppVpnPolicyManager;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getEnterprisePremiumVpnPolicyManager() {
		if(mEnterprisePremiumVpnPolicyManager == null) {
			mEnterprisePremiumVpnPolicyManager = new KnoxPremiumVpnPolicyManager(this);
		}
		return mEnterprisePremiumVpnPolicyManager;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getBrowserPolicyManager(){
		if(mBrowserPolicyManager == null){
			mBrowserPolicyManager = new KnoxBrowserPolicyManager(this);
		}
		return mBrowserPolicyManager;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getEmailAccountPolicyManager(){
		if(mEmailAccountPolicyManager == null){
			mEmailAccountPolicyManager = new KnoxEmailAccountPolicyManager(this);
		}
		return mEmailAccountPolicyManager;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getEmailPermissionPolicyManager() {
		if(mEmailPermissionPolicyManager == null){
			mEmailPermissionPolicyManager = new KnoxEmailPermissionPolicyManager(this);
		}
		return mEmailPermissionPolicyManager;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getDeviceAccountPolicyManager() {
		if (mDeviceAccontPolicyManager == null) {
			mDeviceAccontPolicyManager = new KnoxDeviceAccountPolicyManager(this);
		}
		return mDeviceAccontPolicyManager;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getKnoxGenericVpnPolicyManager() {
		if (mKnoxGenericVpnPolicyManager == null) {
			mKnoxGenericVpnPolicyManager = new KnoxGenericVpnPolicyManager(this);
		}
		return mKnoxGenericVpnPolicyManager;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getAuditLogPolicyManager() {
		if (mAuditLogPolicyManager == null) {
			// Uses the Knox 1 specific audit log manager class, created once and cached.
			mAuditLogPolicyManager = new Knox1AuditLogPolicyManager(this);
		}
		return mAuditLogPolicyManager;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getKnoxDeviceRestrictionPolicyManager() {
		 if (mKnoxDeviceRestrictionPolicyManager == null) {
			 mKnoxDeviceRestrictionPolicyManager = new DeviceRestrictionPolicyManager(this);
		 }
		 return mKnoxDeviceRestrictionPolicyManager;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getGenericPerAppVpnPolicy() {
		// Built only when KnoxVersionUtil reports Knox 1.1 or later; otherwise the cached field is
		// returned as is, which is null unless it was set earlier.
		if (KnoxVersionUtil.isKnox11OrPlus()) {
			if (mGenericPerAppVpnPolicy == null) {
				mGenericPerAppVpnPolicy = new KnoxGenericPerAppVpnPolicyManager(this);
			}
		}else {
			LogUtil.info(TAG, "getGenericPerAppVpnPolicy Not a knox 1.1 or later version.");
		}
		return mGenericPerAppVpnPolicy;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getGenericPerDeviceAppVpnPolicy() {
		// Same version gate as getGenericPerAppVpnPolicy: below Knox 1.1 no instance is created
		// and the cached field is returned unchanged.
		if (KnoxVersionUtil.isKnox11OrPlus()) {
			if (mGenericPerDeviceAppVpnPolicy == null) {
				mGenericPerDeviceAppVpnPolicy = new KnoxGenericPerDeviceAppVpnPolicyManager(this);
			}
		}else {
			LogUtil.info(TAG, "getGenericPerDeviceAppVpnPolicy Not a knox 1.1 or later version.");
		}
		return mGenericPerDeviceAppVpnPolicy;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getKnoxBillingPolicyManager() {
		return null;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getKnoxCertPolicyManager() {
		return null;
	}

	@Override
	public synchronized AbstractKnoxPolicyManager getCommandManager() {
		if (mKnoxCommandManager == null) {
			mKnoxCommandManager = new KnoxCommandManager(this);
		}
		return mKnoxCommandManager;
	}

	@Override
	public String getEASID() {
		LogUtil.debug(TAG, "knox1-getEASID-begin");
		String deviceId = null;
		EnterpriseContainerManager containerMgr;
		// Result stays null when there is no container manager for the current id.
		containerMgr = getEnterpriseContainerManager();
		if (containerMgr != null) {
			ExchangeAccountPolicy exchangeAccountPolicy = containerMgr.getExchangeAccountPolicy();

			try {
				deviceId = exchangeAccountPolicy.getDeviceId();
				LogUtil.debug(TAG, "containerMgr is not null deviceId: " + deviceId);
			} catch (SecurityException e) {
				LogUtil.debug(TAG, "can't get deviceId for knox");
			}
		}
		LogUtil.debug(TAG, "knox1-getEASID-end deviceId: " + deviceId);
		return deviceId;
	}
	
    /**
     * Handles one container status report, as the Knox 2 KnoxContainerCallback does: a created
     * container (1001) marks the SSO policy as changed so it is applied again, and a removed one
     * (1003) clears the container id. Other codes are only logged.
     */
    private void processUpdateStatus(int resultCode, long containerId) throws RemoteException {
        LogUtil.info(TAG, "processUpdateStatus, resultCode=" + resultCode + ", containerId=" + containerId);
        switch (resultCode) {
            case 1001:
                KnoxProviderUtils.setSSOPolicyChanged(true);
                break;
            case 1003:
                resetContainerId();
                break;
            default:
                break;
        }
    }

    /**
     * Non-static inner class, so each report is handled by the owning manager's
     * processUpdateStatus and can change that manager's container id.
     */
    private class KnoxContainerCallback extends EnterpriseContainerCallback {

        public void updateStatus(int resultCode, Bundle data)
        { 
        	try {
				// Bundle.getLong yields 0 when the key is absent; the id is used only for logging,
				// and RemoteException from handling is logged rather than thrown back to the
				// platform.
				processUpdateStatus(resultCode, data.getLong("containerId"));
			} catch (RemoteException e) {
				LogUtil.warning(TAG, e);				
			}
        }
    }


}
