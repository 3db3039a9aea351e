/*
 * Installs and removes Knox enterprise VPN profiles stored by KnoxProviderUtils, then applies the
 * app-to-VPN mapping managers that depend on those profiles again. loadPolicy reads the stored
 * profiles into a KnoxVpnPolicy. applyPolicy walks them: it replaces or creates STATUS_NEW
 * profiles, removes STATUS_DELETED ones and writes each outcome back to the store. Removal
 * finishes later on the platform side, so the applying thread waits on mWaitingRemoveVpnObject
 * until a status callback reports VPN_REMOVED or TIMEOUT passes. Nothing is applied unless both
 * the premium policy object and the package named by MOCANA_CLIENT_PACKAGE_NAME are present.
 */
package com.telravio.agent.samsung.knox.vpn;

import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.telravio.agent.samsung.ObjectConverterUtility;
import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.utils.IOUtils;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.ContainerVpnPolicy;
import com.sec.enterprise.knox.EnterprisePremiumVpnConnection;
import com.sec.enterprise.knox.EnterprisePremiumVpnPolicy;
import com.sec.enterprise.knox.EnterpriseVpnStatusCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class KnoxVpnPolicyManager extends AbstractKnoxPolicyManager<Knox1Manager> {
	private static final String TAG = "KnoxVpnPolicyManager";
	
	/**
	 * Monitor shared by applyPolicy and the removal status callbacks. A callback notifies it on
	 * VPN_REMOVED, and applyPolicy waits on it after a removal request is accepted.
	 */
	private Object mWaitingRemoveVpnObject = new Object();
    private static KnoxVpnPolicyManager instance = null;
    private static final int VPN_DISCONNECTING = 3;
    private static final int VPN_REMOVED = 6;

    /**
     * Timeout for waiting response from Mocana
     */
    private static final long TIMEOUT = 3000L;

    /**
     * Package whose presence, checked in doesMocanaClientExist, gates every install and removal in
     * applyPolicy.
     */
    private static final String MOCANA_CLIENT_PACKAGE_NAME = "com.mocana.vpn.android";

    @Override
    protected boolean isContainerPolicy () {
        return false;
    }
	
    public KnoxVpnPolicyManager(Knox1Manager manager) {
        super(manager);
    }

	@Override
	public void applyPolicy()
	{
	    KnoxVpnPolicy policy = (KnoxVpnPolicy) this.getPolicy();

        int total = 0;
        int successCount = 0;
        
        try {
            HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();
            EnterprisePremiumVpnPolicy vpnPolicy = getKnoxManger().getEnterpriseKnoxManager().getEnterpriseVpnPolicy();
            boolean doesMocanaClientExist = doesMocanaClientExist();
            LogUtil.debug(TAG, "doesMocanaClientExist: " + doesMocanaClientExist);
            // Both conditions must hold. If either fails, the else branch only reports failures
            // and adjusts stored statuses, and no platform profile is touched.
            if (vpnPolicy != null && doesMocanaClientExist) {
                List<EnterpriseVpnKnox> profiles = policy.getVpnProfiles();
                if (profiles.size() > 0) {
                    for(final EnterpriseVpnKnox p: profiles) {
                        // Only STATUS_NEW and STATUS_DELETED profiles are acted on; others are
                        // skipped and count toward neither total nor successCount.
                        if (p.status == EnterpriseVpnKnox.STATUS_NEW) {
                            EnterprisePremiumVpnConnection old =
                                    vpnPolicy.getEnterprisePremiumVpnConnection(p.type, p.name);
                            // A connection with the same type and name already on the device is
                            // removed first, so the new profile can be installed under that name.
                            if (old != null) {
                                EnterpriseVpnStatusCallback statusCb = new EnterpriseVpnStatusCallback() {
                                    @Override
                                    public void updateStatus(String name, int status, String errorMsg) {
                                        LogUtil.debug(TAG, "VPN status updated: Profilename:" + name + ",status:" + status + ",data:" + errorMsg);

                                        // wait until VPN is removed in order to install new VPN with same name.
                                        if (status == VPN_REMOVED) {
                                            synchronized (mWaitingRemoveVpnObject) {
                                                mWaitingRemoveVpnObject.notify();
                                            }
                                        }
                                    }
                                };
                                // The wait starts only when the removal request is accepted and
                                // lasts at most TIMEOUT, 3000 ms. After a timeout, or an interrupt
                                // that is only logged, installation proceeds anyway.
                                boolean removeReturnValue = vpnPolicy.removeEnterpriseVpnConnection(p.type, p.name, statusCb);
								if (removeReturnValue) {
									synchronized(mWaitingRemoveVpnObject)
									{
										try
										{
											LogUtil.debug(TAG, "before wait ,time = " + SystemClock.elapsedRealtime());
											mWaitingRemoveVpnObject.wait(TIMEOUT);
											LogUtil.debug(TAG, "after wait ,time = " + SystemClock.elapsedRealtime());
										}
										catch (InterruptedException e)
										{
											LogUtil.error(TAG, "InterruptedException = " + e);
										}
									}
								}
                                LogUtil.debug(TAG, "end: removeEnterpriseVpnConnection ,time = " + SystemClock.elapsedRealtime());
                            }

                            EnterprisePremiumVpnConnection profile = ObjectConverterUtility.convertFrom(p);
                            // Only this call's result decides success. The certificate calls below
                            // are logged but never change result or successCount.
                            boolean result = vpnPolicy.setEnterpriseVpnConnection (profile, null);
                            if (result) {
                                LogUtil.debug(TAG, "Set EnterpriseVpnConnection succeeded! Name=" + profile.name);
                            } else {
                                LogUtil.debug(TAG, "Set EnterpriseVpnConnection failed. Name=" + profile.name);
                            }

                            total ++;
                            if (result) {
                                successCount ++;
                            }

                            // The CA certificate is read and installed for every authMethod except
                            // 2, and the user certificate only for authMethod 1. deleteVPNFromDB
                            // uses the same split when removing the files. A file that cannot be
                            // read is logged and skipped.
                            if(p.authMethod != 2){
                                byte[] caData = IOUtils.readBytes(p.caCertPath);
                                if(caData!= null) {
                                    boolean r = vpnPolicy.setCACertificate("key_vpn", p.name,caData,p.caCertPwd);
                                    LogUtil.debug(TAG, "Set CA Certificate:" + r);
                                } else {
                                    LogUtil.warning(TAG, "CA Certificate data is null");
                                }
                            }

                            if(p.authMethod == 1){
                                byte[] userData = IOUtils.readBytes(p.userCertPath);
                                if(userData!= null) {
                                    boolean r = vpnPolicy.setUserCertificate("key_vpn", p.name,userData,p.userCertPwd);
                                    LogUtil.debug(TAG, "Set User Certificate:" + r);
                                } else {
                                    LogUtil.warning(TAG,"User Certificate data is null");
                                }
                            }

                            statusDetails.put("knox_vpn_account_name" + p.name, result);
                            // A failed profile stays STATUS_NEW in the store, so a later apply
                            // picks it up again.
                            if (result) {
                                KnoxProviderUtils.updateVpnProfile(p.name, EnterpriseVpnKnox.STATUS_COMPLETED);
                            } else {
                                KnoxProviderUtils.updateVpnProfile(p.name, EnterpriseVpnKnox.STATUS_NEW);
                            }
                        } else if (p.status == EnterpriseVpnKnox.STATUS_DELETED) {
                            EnterprisePremiumVpnConnection old =
                                    vpnPolicy.getEnterprisePremiumVpnConnection(p.type, p.name);
                            if (old != null) {
                                EnterpriseVpnStatusCallback statusCb = new EnterpriseVpnStatusCallback() {
                                    @Override
                                    public void updateStatus(String name, int status, String errorMsg) {
                                        LogUtil.debug(TAG, "VPN status updated: Profilename:" + name + ",status:" + status + ",data:" + errorMsg);

                                        // wake the waiting thread once the VPN is removed.
                                        if (status == VPN_REMOVED) {
                                            synchronized (mWaitingRemoveVpnObject) {
                                                mWaitingRemoveVpnObject.notify();
                                            }
                                        }
                                    }
                                };
                                // This is the same remove-and-wait step used for new profiles;
                                // here the wait only delays the database cleanup.
                                boolean removeReturnValue = vpnPolicy.removeEnterpriseVpnConnection(p.type, p.name, statusCb);
								if (removeReturnValue) {
									synchronized(mWaitingRemoveVpnObject)
									{
										try
										{
											LogUtil.debug(TAG, "before wait ,time = " + SystemClock.elapsedRealtime());
											mWaitingRemoveVpnObject.wait(TIMEOUT);
											LogUtil.debug(TAG, "after wait ,time = " + SystemClock.elapsedRealtime());
										}
										catch (InterruptedException e)
										{
											LogUtil.error(TAG, "InterruptedException = " + e);
										}
									}
								}
                                LogUtil.debug(TAG, "end: removeEnterpriseVpnConnection ,time = " + SystemClock.elapsedRealtime());
                            }

                            // A deletion always counts as a success. Its stored row and
                            // certificate files are removed whether or not a platform connection
                            // existed or its removal was accepted.
                            total ++;
                            successCount ++;
                            deleteVPNFromDB(p);
                        }
                    } 
                }

                // When the container is ready, the container per-app manager runs after the
                // profile changes. The package lists are only logged.
                if(getKnoxManger().isContainerReady()) {
                    LogUtil.debug(TAG, "VPN Policy applied, try to re-get Per-App-VPN settings");
                    ContainerVpnPolicy cvp = getKnoxManger().getEnterpriseContainerManager().getContainerVpnPolicy();
                    for(final EnterpriseVpnKnox p: profiles) {
                        String [] pkgs = cvp.getAllPackagesForProfile(p.name);

                        LogUtil.debug(TAG, "VPN name=" + p.name + ", packages=" + Arrays.toString(pkgs));
                    }

                    AbstractKnoxPolicyManager perappManager = getKnoxManger().getKnoxIPSecPerAppVpnPolicyManager();
                    perappManager.loadPolicy();
                    // Each dependent manager is reloaded, marked not applied and then applied, in
                    // that order, so it works from the store as just updated.
                    perappManager.setApplied(false);
                    perappManager.applyPolicy();
                }

                for(final EnterpriseVpnKnox p: profiles) {
                    String [] pkgs = vpnPolicy.getAllPackagesForProfile(p.name);
                    LogUtil.debug(TAG, "VPN name=" + p.name + ", packages=" + Arrays.toString(pkgs));
                }

                // The device-level mapping manager runs on every pass through this branch, after
                // all profile changes, so its mappings refer to profiles already set.
                AbstractKnoxPolicyManager knoxPerDeviceAppVpnPolicyManager = getKnoxManger().getKnoxIPSecPerDeviceAppVpnPolicyManager();
                knoxPerDeviceAppVpnPolicyManager.loadPolicy();
                knoxPerDeviceAppVpnPolicyManager.setApplied(false);
                knoxPerDeviceAppVpnPolicyManager.applyPolicy();

                // This clears the stored changed flag even if some profiles failed; those failed
                // profiles remain STATUS_NEW.
                policy.setPolicyApplied(true);
                KnoxNotificationUtils.notify("knox_vpn_account", total, successCount, statusDetails);
            } else {
                LogUtil.debug(TAG, "EnterprisePremiumVpnPolicy object is null, may because we call the GenericVpnPolicy before. Reboot may solve the issue");
                // New profiles are reported as failed, and their stored status is left as it is.
                List<EnterpriseVpnKnox> profiles = policy.getVpnProfiles();
                for(final EnterpriseVpnKnox p: profiles){
                    if (p.status == EnterpriseVpnKnox.STATUS_NEW) {
                        statusDetails.put("knox_vpn_account_name" + p.name, false);
                    } else if(p.status == EnterpriseVpnKnox.STATUS_COMPLETED && !doesMocanaClientExist) {
                        //we should modify apply status of any previously configured mocana vpn if the mocana client has been uninstalled
                        LogUtil.debug(TAG, "we should modify apply status of any previously configured mocana vpn if the mocana client has been uninstalled");

                        // Resetting to STATUS_NEW lets a later apply install the profile again
                        // once the client is present. When only the policy object is missing,
                        // completed profiles keep their status.
                        statusDetails.put("knox_vpn_account_name" + p.name, false);

                        KnoxProviderUtils.updateVpnProfile(p.name, EnterpriseVpnKnox.STATUS_NEW);
                    }
                }
                // This branch never calls setPolicyApplied, so the stored changed flag is left as
                // it was.
                KnoxNotificationUtils.notify("knox_vpn_account", false, statusDetails);
            }

        } catch (SecurityException s) {
            // For the three caught exception types, the applied flag stays unchanged and only a
            // plain failure is reported. Any other runtime exception propagates to the caller.
            LogUtil.warning(TAG, "Failed to apply knox vpn policy. \n" + s);
            KnoxNotificationUtils.notify("knox_vpn_account", false);
        } catch (UnsupportedOperationException e) {
            LogUtil.error(TAG, "UnsupportedOperationException: " + e);
            KnoxNotificationUtils.notify("knox_vpn_account", false);
        } catch (IllegalStateException e) {
            LogUtil.error(TAG, "IllegalStateException: " + e);
            KnoxNotificationUtils.notify("knox_vpn_account", false);
        }
	}

	@Override
	public void loadPolicy()
	{
	    List<EnterpriseVpnKnox> vpnList = KnoxProviderUtils.getVpnList();
	    setPolicy(new KnoxVpnPolicy(vpnList));
	}

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed; the exception
     * is logged and the method returns false.
     */
    private boolean doesMocanaClientExist() {
        boolean result = false;
        try {
            SamsungAgent.getApp().getPackageManager().getPackageInfo(MOCANA_CLIENT_PACKAGE_NAME, 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.debug(TAG, e.getMessage());
        }
        return  result;
    }

    /**
     * Removes the stored profile row and the certificate files installed for it: the CA file
     * unless authMethod is 2, and the user file only when authMethod is 1.
     */
    private void deleteVPNFromDB(EnterpriseVpnKnox vpn) {
        KnoxProviderUtils.deleteVpnProfile(vpn.name);
        if (vpn.authMethod != 2) {
            IOUtils.removeFile(vpn.caCertPath);
            if (vpn.authMethod == 1) {
                IOUtils.removeFile(vpn.userCertPath);
            }
        }
    }
}
