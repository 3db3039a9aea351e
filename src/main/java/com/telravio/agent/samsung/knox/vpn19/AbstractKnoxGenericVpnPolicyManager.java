/*
 * Applies a list of generic VPN profiles to a Knox device. It adds, re-checks or deletes each
 * profile in the device VPN client and, on Knox 2 managers with a ready container, in a container
 * copy. Each outcome is written to one of two provider tables, chosen by fromOldIPSecProfile. The
 * per-app and per-device VPN mappings are then re-applied, and a notification reports how many
 * profiles succeeded. addNewVpnProfile creates a profile and then pushes its settings and
 * certificates, while removeVpnProfileFromVPNClient unmaps packages before deleting. The container
 * steps rename the shared profile object in place, so the original name is kept aside for provider
 * updates.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.IOUtils;
import com.telravio.agent.samsung.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

public abstract class AbstractKnoxGenericVpnPolicyManager<M extends AbstractKnoxManager> extends AbstractGenericVpnPolicyManager<M, GenericVpnProfile>{
    
    
    //Container profile name is the device profile name, cut to at most 14 characters, followed by "_".
    //STC -> STC_
    private static final String  CONTAINER_VPN_NAME_POSTFIX = "_";
    /**
     * A 14-character name is kept whole and becomes 15 characters with the suffix; a 20-character
     * name is cut to its first 14 characters plus "_".
     */
    private static final int MAX_LENGHT_OF_VPN_NAME = 15;
    
    protected AbstractKnoxGenericVpnPolicyManager(M knoxManager, boolean fromOldIPSecProfile) {
        super(knoxManager, fromOldIPSecProfile);
    }
    
    /**
     * Each profile is handled by its status. NEW removes any existing client copy and recreates
     * it. PARTIALLY_APPLIED or COMPLETED only adds copies the client no longer has. DELETED
     * removes the copies, the certificate files and the provider row. Any other status is counted
     * in total and otherwise skipped.
     */
    @Override
    protected boolean doApplyPolicy(List<GenericVpnProfile> profiles, boolean fromOldIPSecProfile) {
        // Overwritten by each add or update profile, so the return value reflects only the last
        // such profile. Removals leave it unchanged, and an empty list returns false. A
        // SecurityException or IllegalArgumentException that stops the loop sets it to false.
        boolean applied = false;
        // total counts every profile reached, including ones with unhandled statuses. successCount
        // counts completed profiles and every deleted one, so the notification can show fewer
        // successes than total.
        int total = 0;
        int successCount = 0;
        HashMap<String, Boolean> statusDetails = new HashMap<>();
        
        try {
            for (GenericVpnProfile profile : profiles) {
                total ++;
                // May be null when the vendor cannot be bound. Add branches treat that as a device
                // failure, and the delete branch skips the device step.
                IGenericVpnPolicy vpnPolicy = bindVpnVendor(profile.vendorPackage);
                String orgProfileName = profile.profileName;
                boolean isKnox2Device = (getKnoxManger() instanceof AbstractNewKnoxManager);
                IGenericVpnPolicy vpnPolicyForContainer = null;
                String containerProfileName = null;
                // The container binding and name are computed only here. Every container step
                // below checks the same Knox 2 and container-ready conditions, so
                // containerProfileName is set whenever it is used.
                if (isKnox2Device && isContainerPolicyAllowed()) {
                    vpnPolicyForContainer = bindContainerVpnVendor(profile.vendorPackage);
                    //make sure notation container profile not exceed previous prifile name.
                    containerProfileName = orgProfileName;
                    // A null name skips the cut, and Java string concatenation then turns it into
                    // "null_".
                    if (orgProfileName != null && orgProfileName.length() >= MAX_LENGHT_OF_VPN_NAME) {
                        containerProfileName = orgProfileName.substring(0, MAX_LENGHT_OF_VPN_NAME-1);
                    }
                    containerProfileName += CONTAINER_VPN_NAME_POSTFIX;
                }
                // NEW always removes before adding, so a profile left in the client by an earlier
                // run is recreated with the current settings.
                if (profile.status == GenericVpnProfile.STATUS_NEW) {
                    boolean applyInDevice = true;
                    boolean applyInContainer = true;
                    if (vpnPolicy != null) {
                        // firstly try to remove profile from VPN client
                        removeVpnProfileFromVPNClient(vpnPolicy, profile, false);
                        
                        // add vpn to device
                        applyInDevice = addNewVpnProfile(vpnPolicy, profile, false);
                    } else {
                        // Without a device binding, a NEW profile can at best become
                        // PARTIALLY_APPLIED, through the container copy.
                        applyInDevice = false;
                    }
                    // A container copy is made only when vpnRouteType is 0. For other route types
                    // applyInContainer stays true, so the device result alone decides the status.
                    if (isKnox2Device && profile.profileAttribute.vpnRouteType == 0
                            && isContainerPolicyAllowed()) {
                        //for per-container vpn, need have container vpn profile if support knox2+container
                        if (vpnPolicyForContainer != null) {
                            //remove first
                            //profile attribute and profilenam should same for container vpn
                            profile.profileName = containerProfileName;
                            // Both names must change. The removal helper looks the profile up by
                            // profileName, and addNewVpnProfile configures it by
                            // profileAttribute.profileName. The object stays renamed for the rest
                            // of this iteration, so orgProfileName is used for the provider and
                            // status keys.
                            profile.profileAttribute.profileName = containerProfileName;
                            removeVpnProfileFromVPNClient(vpnPolicyForContainer, profile, true);
                            //add into container
                            applyInContainer = addNewVpnProfile(vpnPolicyForContainer, profile, true);
                        } else {
                            applyInContainer = false;
                        }
                    }
                    // With both flags true the profile is COMPLETED. With exactly one true it is
                    // PARTIALLY_APPLIED, for example when the device add succeeds but the
                    // container vendor cannot be bound. With neither it stays NEW, so the next run
                    // repeats the full remove and add.
                    applied = applyInDevice & applyInContainer;
                    if (applied) {
                        successCount ++;
                    }
                    int applyStatus;
                    if (applied) {
                        applyStatus = GenericVpnProfile.STATUS_COMPLETED;
                    } else if (applyInDevice && !applyInContainer) {
                        applyStatus = GenericVpnProfile.STATUS_PARTIALLY_APPLIED;
                    } else if (!applyInDevice && applyInContainer) {
                        applyStatus = GenericVpnProfile.STATUS_PARTIALLY_APPLIED;
                    } else {
                        applyStatus = GenericVpnProfile.STATUS_NEW;
                    }
                    // Keys are built from the original name, so two profiles with the same name
                    // keep only the later result.
                    statusDetails.put("knox_vpn_account_name" + orgProfileName, applied);
                       
                    if (fromOldIPSecProfile) {
                        KnoxProviderUtils.updateVpnProfile(orgProfileName, applyStatus);
                    } else {
                        KnoxProviderUtils.updateGenericVpnProfile(orgProfileName, applyStatus);
                    }
                } else if (profile.status == GenericVpnProfile.STATUS_PARTIALLY_APPLIED
                        || profile.status == GenericVpnProfile.STATUS_COMPLETED){
                    // An already applied profile is only re-added where the client lacks it. An
                    // existing client profile is left as it is, without pushing changed settings.
                    boolean applyInDevice = true;
                    boolean applyInContainer = true;
                    if (vpnPolicy != null) {
                        // check the status then apply vpn to device
                        if (vpnPolicy.getVpnProfile(profile.profileName) == null) {
                            applyInDevice = addNewVpnProfile(vpnPolicy, profile, false);
                        }
                    } else {
                        applyInDevice = false;
                    }
                    // Uses the same conditions as the NEW branch, so a profile whose container
                    // copy was missing, or not yet added, gets one here once a container binding
                    // succeeds.
                    if (isKnox2Device && profile.profileAttribute.vpnRouteType == 0
                            && isContainerPolicyAllowed()) {
                        //for per-container vpn, need have container vpn profile if support knox2+container
                        if (vpnPolicyForContainer != null) {
                            profile.profileName = containerProfileName;
                            profile.profileAttribute.profileName = containerProfileName;
                            //check from container, add it if not exist.
                            if (vpnPolicyForContainer.getVpnProfile(profile.profileName) == null) {
                                applyInContainer = addNewVpnProfile(vpnPolicyForContainer, profile, true);
                            }
                        } else {
                            applyInContainer = false;
                        }
                    }
                    applied = applyInDevice & applyInContainer;
                    if (applied) {
                        successCount ++;
                    }
                    int applyStatus;
                    if (applied) {
                        applyStatus = GenericVpnProfile.STATUS_COMPLETED;
                    } else if (applyInDevice && !applyInContainer) {
                        applyStatus = GenericVpnProfile.STATUS_PARTIALLY_APPLIED;
                    } else if (!applyInDevice && applyInContainer) {
                        applyStatus = GenericVpnProfile.STATUS_PARTIALLY_APPLIED;
                    } else {
                        applyStatus = GenericVpnProfile.STATUS_NEW;
                    }
                    statusDetails.put("knox_vpn_account_name" + orgProfileName, applied);
                       
                    if (fromOldIPSecProfile) {
                        KnoxProviderUtils.updateVpnProfile(orgProfileName, applyStatus);
                    } else {
                        KnoxProviderUtils.updateGenericVpnProfile(orgProfileName, applyStatus);
                    }
                } else if (profile.status == GenericVpnProfile.STATUS_DELETED){
                    // remove vpn from device anyhow
                    if (vpnPolicy != null) {
                        removeVpnProfileFromVPNClient(vpnPolicy, profile, false);
                    }
                    // Unlike the add branches, a missing container binding simply skips the
                    // container removal instead of counting as a failure.
                    if (isKnox2Device && vpnPolicyForContainer != null
                            && profile.profileAttribute.vpnRouteType == 0 
                            && isContainerPolicyAllowed()) {
                        profile.profileName = containerProfileName;
                        profile.profileAttribute.profileName = containerProfileName;
                        removeVpnProfileFromVPNClient(vpnPolicyForContainer, profile, true);
                    }
                    // Deletion counts as a success even when no binding was available and nothing
                    // was removed from a client.
                    successCount ++;
                    //remove local records
                    removeCertFile(profile);
                    if (fromOldIPSecProfile) {
                        KnoxProviderUtils.deleteVpnProfile(orgProfileName);
                    } else {
                        KnoxProviderUtils.deleteGenericVpnProfile(orgProfileName);
                    }
                }
            }
            // Re-apply per-app-vpn policy after the VPN profiles changed.
            reapplyPerAppVpnPolicy(fromOldIPSecProfile);

        } catch (SecurityException e) {
            applied = false;
            LogUtil.warning(TAG, "Failed to apply generic knox vpn policy. \n" + e);
        } catch (UnsupportedOperationException e) {
            // This exception and IllegalStateException are only logged, and applied keeps its last
            // value. In every caught case the rest of the list and the mapping re-apply are
            // skipped, but the notification below still runs.
            LogUtil.error(TAG, "UnsupportedOperationException: " + e);
        } catch (IllegalStateException e) {
            LogUtil.error(TAG, "IllegalStateException: " + e);
        } catch (IllegalArgumentException e) {
            applied = false;
            LogUtil.warning(TAG, "Failed to apply generic knox vpn policy. \n" + e);
        }
        // After an exception, total covers only the profiles reached before it stopped the loop.
        KnoxNotificationUtils.notify("knox_vpn_account", 
                total, successCount, statusDetails);
        return applied;
    }
    
    @Override
    protected boolean isContainerPolicy() {
        return false;
    }

    
    /**
     * The flag chooses between the older per-device/per-app calls and their generic counterparts.
     * The per-device mapping is always re-applied, and the per-app (container) mapping only when
     * the container is ready.
     */
    protected void reapplyPerAppVpnPolicy(boolean fromOldIPSecProfile) {
        if (fromOldIPSecProfile) {
            LogUtil.debug(TAG, "Knox ipsec generic vpn policy applied, try to re-apply Per-App-VPN/Per-Device-App-VPN settings");
            M manager = getKnoxManger();
            manager.applyPerDeviceAppVpnPolicy(true);
            if (isContainerPolicyAllowed()) {
                manager.applyPerAppVpnPolicy(true);
            }
        } else {
            LogUtil.debug(TAG, "Knox generic vpn policy applied, try to re-apply Per-App-VPN/Per-Device-App-VPN settings");
            M manager = getKnoxManger();
            manager.applyGenericPerDeviceAppVpnPolicy(true);
            if (isContainerPolicyAllowed()) {
                manager.applyGenericPerAppVpnPolicy(true);
            }
        }
    }
    
    /**
     * Asks the manager on every call, so each container step checks readiness again instead of
     * reusing the value seen at binding time.
     */
    protected boolean isContainerPolicyAllowed() {
        return getKnoxManger().isContainerReady();
    }
    
    /**
     * Only the createVpnProfile result (0 means success) decides the return value. The settings
     * and certificate calls still run after a failed create, and their results are only logged.
     */
    private boolean addNewVpnProfile(IGenericVpnPolicy vpnPolicy, GenericVpnProfile profile, boolean isInContainer) {
        boolean finalResult;
        //create profile
        String profileName = profile.profileAttribute.profileName;
        int intResult = vpnPolicy.createVpnProfile(profile.toJsonProfileText());
        if (intResult == 0) {
            finalResult = true;
        } else {
            finalResult = false;
        }
        LogUtil.debug(TAG, "Create vpn profile [" + profileName + "]: " + intResult);
        boolean boolResult;
        //call auto retry
        boolResult = vpnPolicy.setAutoRetryOnConnectionError(profileName,profile.autoRetry);
        LogUtil.debug(TAG, "call setAutoRetryOnConnectionError: " + boolResult);
        //call vpn mode of operation
        intResult = vpnPolicy.setVpnModeOfOperation(profileName, profile.vpnModeOfOperation);
        LogUtil.debug(TAG, "call setVpnModeOfOperation: " + intResult);
        //call certificate validation
        boolResult = vpnPolicy.setServerCertValidationUserAcceptanceCriteria(profileName,profile.serverCertValidation, 
                profile.serverCertValidationCondition, profile.serverCertValidationFrequency);
        LogUtil.debug(TAG, "call setServerCertValidationUserAcceptanceCriteria: " + boolResult);
        //handle CA certificate
        if (profile.needCACertificate()) {
            // These bytes come from the same local files that removeCertFile deletes when the
            // profile is deleted.
            byte[] caCert = IOUtils.readBytes(profile.caCertPath);
            boolResult = vpnPolicy.setCACertificate(profileName, caCert);
            LogUtil.debug(TAG, "call setCACertificate: " + boolResult);
        }
        //handle user certificate
        if (profile.needUserCertificate()) {
            byte[] userCert = IOUtils.readBytes(profile.userCertPath);
   
            //Install and set user certificate
            //installCertificate is only used for Juniper
            if (profile.vendorPackage.equals("net.juniper.junos.pulse.android")) {
                // Unlike setUserCertificate, this call is keyed by the vendor profile's alias and
                // the isInContainer flag, not by the profile name, and its result is not checked.
                vpnPolicy.installCertificate(isInContainer, userCert, profile.vendorProfile.getJuniperCertAlias(), profile.userCertPassword);
            } else {
                boolResult = vpnPolicy.setUserCertificate(profileName, userCert, profile.userCertPassword);
                LogUtil.debug(TAG, "call setUserCertificate: " + boolResult);       
            }
        }

        return finalResult;
    }
    
    /**
     * Does nothing when the client has no profile under profile.profileName. Container callers
     * therefore rename the profile before calling.
     */
    private void removeVpnProfileFromVPNClient(IGenericVpnPolicy vpnPolicy, GenericVpnProfile profile, boolean isInContainer ) {
        //try remove vpn from VPN client if exist on VPN
        if (vpnPolicy.getVpnProfile(profile.profileName) != null ) {
            int result;
            // Fetched on every call, but used only in the container-mapping step below.
            int containerId = getKnoxManger().getContainerId();

            String profileName = profile.profileName;
            // per-app vpn: remove the package mappings and deactivate before removing the profile
            if (profile.profileAttribute.vpnRouteType ==  1)
            {
                // For per-app profiles, the package list reported by the client is unmapped first.
                // The all-packages mapping is cleared too on Knox 2 managers, but only when that
                // list is non-null.
                String[] packageList = vpnPolicy.getAllPackagesInVpnProfile(profileName);
                if (packageList != null) {
                    result = vpnPolicy.removePackagesFromVpn(packageList, profileName);
                    LogUtil.debug(TAG,"Try to remove previous Per-Device-APP-VPN policy for profile: " 
                               + profileName + ", result=" + result);
                    //try remove all vpn mapping to app
                    if (getKnoxManger() instanceof AbstractNewKnoxManager) {
                        result = vpnPolicy.removeAllPackagesFromVpn(profileName);
                        LogUtil.debug(TAG,"Try to remove previous All-Device-APP-VPN policy for profile: " 
                                + profileName + ", result=" + result);
                      }
                }
                // try remove app list to vpn
                if (isContainerPolicyAllowed()) {
                    // The container mappings are checked whenever the container is ready, even
                    // when this call targets the device copy of the profile.
                    packageList = vpnPolicy.getAllContainerPackagesInVpnProfile(containerId, profileName);
                    if (packageList != null) {
                      result = vpnPolicy.removeContainerPackagesFromVpn(containerId, packageList, profileName);
                      LogUtil.debug(TAG,"Try to remove previous Per-Container-APP-VPN policy for profile: " 
                                            + profileName + ", result=" + result);
                                    //try remove all vpn mapping to app
                      result = vpnPolicy.removeAllContainerPackagesFromVpn(containerId, profileName);
                      LogUtil.debug(TAG,"Try to remove previous All-Container-APP-VPN policy for profile: " 
                                            + profileName + ", result=" + result);
                     }
                }
                // Deactivation runs even when both package lists were null and nothing was
                // unmapped.
                vpnPolicy.activateVpnProfile(profileName, false);
            }        
            //remove vpn profile
            result = vpnPolicy.removeVpnProfile(profileName);
            LogUtil.debug(TAG,"Try to remove previous vpn profile: " 
                    + profileName + ", result=" + result);            
            
            // Passes isInContainer and the same alias that installCertificate used when the
            // profile was added.
            if (profile.needUserCertificate() &&  profile.vendorPackage.equals("net.juniper.junos.pulse.android")) {
                vpnPolicy.removeCertificate(isInContainer, 
                        profile.userCertPath, profile.userCertPassword, profile.vendorProfile.getJuniperCertAlias());
            }
        } 
    }
    
    /**
     * Deletes the local certificate files read by addNewVpnProfile. A file is removed only when
     * the profile still reports needing that certificate.
     */
    private void removeCertFile(GenericVpnProfile profile) {
        if (profile.needCACertificate()) {
            IOUtils.removeFile(profile.caCertPath);
        }
        if (profile.needUserCertificate()) {
            IOUtils.removeFile(profile.userCertPath);
        }
    }
}
