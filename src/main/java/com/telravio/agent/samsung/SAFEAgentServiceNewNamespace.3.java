package com.telravio.agent.samsung;
import com.telravio.agent.samsung.aidl.CertificateInfoSAFE;
import com.telravio.agent.samsung.aidl.WifiAdminProfileSAFE;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Adapter that forwards agent requests to the Knox policy objects under com.samsung.android.knox
 * and converts the results into the SAFE AIDL types. Each method first calls
 * ensureCallerPermission(). When permission is refused, or Knox throws SecurityException, the
 * method returns its default (null, false or an empty list) instead of throwing.
 */
public class SAFEAgentServiceNewNamespace extends SAFEAgentServiceBase {
    /**
     * All Wi-Fi and certificate calls go through this manager. The policy objects are fetched
     * again on every call, not kept in fields.
     */
    private EnterpriseDeviceManager mEDM;


    // WifiPolicy
    @Override
    public synchronized WifiAdminProfileSAFE getWifiProfile(String ssid){
        // Returns null in three cases: the caller is refused, Knox has no profile for this SSID,
        // or Knox throws SecurityException before the copy starts.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getWifiProfile-begin ssid: " + ssid);
        WifiAdminProfileSAFE profile = null;
        if(ensureCallerPermission()){
            try{
                LogUtil.debug("SAFEAgentServiceNewNamespace", "convertFrom from WifiAdminProfile to WifiAdminProfileSAFE-begin");
                WifiAdminProfile wifiAdminProfile = mEDM.getWifiPolicy().getWifiProfile(ssid);
                if(wifiAdminProfile == null) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "WifiAdminProfile is null, return..");
                    return null;
                }
                // Field-by-field copy into the AIDL type. A field added to WifiAdminProfile is not
                // carried across unless a line is added here.
                profile = new WifiAdminProfileSAFE();
                profile.mSSID = wifiAdminProfile.ssid;
                profile.mSecurity = wifiAdminProfile.security;
                profile.mAnonymousIdentity = wifiAdminProfile.anonymousIdentity;
                profile.mCACertificate = wifiAdminProfile.caCertificate;
                profile.mClientCertification = wifiAdminProfile.clientCertification;
                profile.mPassword = wifiAdminProfile.password;
                profile.mPhase2 = wifiAdminProfile.phase2;
                profile.mPSK = wifiAdminProfile.psk;
                profile.mUserIdentity = wifiAdminProfile.userIdentity;
                profile.mWepKey1 = wifiAdminProfile.wepKey1;
                profile.mWepKey2 = wifiAdminProfile.wepKey2;
                profile.mWepKey3 = wifiAdminProfile.wepKey3;
                profile.mWepKey4 = wifiAdminProfile.wepKey4;
                profile.mWepKeyId = wifiAdminProfile.wepKeyId;
                profile.mProxyState = wifiAdminProfile.proxyState;
                profile.mProxyHostname = wifiAdminProfile.proxyHostname;
                profile.mProxyPort = wifiAdminProfile.proxyPort;
                profile.mProxyPacUrl = wifiAdminProfile.proxyPacUrl;
                profile.mStaticGateway = wifiAdminProfile.staticGateway;
                profile.mStaticIp = wifiAdminProfile.staticIp;
                profile.mStaticIpEnabled = wifiAdminProfile.staticIpEnabled;
                profile.mStaticPrimaryDns = wifiAdminProfile.staticPrimaryDns;
                profile.mStaticSecondaryDns = wifiAdminProfile.staticSecondaryDns;
                profile.mStaticSubnetMask = wifiAdminProfile.staticSubnetMask;
                // The size check keeps get(0) from throwing on an empty list. When the check
                // fails, or the first entry is null, mProxyUsername and mProxyPassword keep the
                // values of a freshly constructed WifiAdminProfileSAFE.
                if(wifiAdminProfile.proxyAuthConfigList != null && wifiAdminProfile.proxyAuthConfigList.size() > 0){
                    // Only the first proxy auth entry is used
                    AuthConfig authConfig = wifiAdminProfile.proxyAuthConfigList.get(0);
                    if(authConfig != null) {
                        profile.mProxyUsername = authConfig.getUsername();
                        profile.mProxyPassword = authConfig.getPassword();
                    }
                }
            }catch(SecurityException e){
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "  + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getWifiProfile-end");
        return  profile;
    }


    /**
     * A false result covers three cases: the caller is refused, Knox reports failure, or Knox
     * throws SecurityException. The setters below follow the same pattern, so callers cannot tell
     * refusal from failure.
     */
    @Override
    public synchronized boolean removeBlockedNetwork(String ssid){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBlockedNetwork-begin");
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().removeBlockedNetwork(ssid);
                if (result)
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removing blocked network was successful");
                else
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removing blocked network was failed");
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBlockedNetwork-end");
        return result;
    }

    @Override
    public synchronized boolean removeNetworkConfiguration(String ssid){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeNetworkConfiguration-begin ssid: " + ssid);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().removeNetworkConfiguration(ssid);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was successful.");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeNetworkConfiguration-end");
        return result;
    }

    /**
     * The whole list goes to Knox in one call, and the single boolean Knox returns stands for the
     * batch, not for each SSID.
     */
    @Override
    public synchronized boolean removeWifiSsidsFromBlackList(List<String> ssid){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeWifiSsidsFromBlackList-begin ssid: " + ssid);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().removeWifiSsidsFromBlackList(ssid);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was successful.");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeWifiSsidsFromBlackList-end");
        return result;

    }

    /**
     * Same batching as the black-list removal: one Knox call for the whole list and one boolean
     * back.
     */
    @Override
    public synchronized boolean removeWifiSsidsFromWhiteList(List<String> ssid){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeWifiSsidsFromWhiteList-begin ssid: " + ssid);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().removeWifiSsidsFromWhiteList(ssid);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was successful.");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeWifiSsidsFromWhiteList-end");
        return result;
    }


    @Override
    public synchronized boolean setAllowUserPolicyChanges(boolean enable){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowUserPolicyChanges-begin enable: " + enable);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().setAllowUserPolicyChanges(enable);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowUserPolicyChanges is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", " setAllowUserPolicyChanges was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowUserPolicyChanges-end");
        return result;

    }


    @Override
    public synchronized boolean setAllowUserProfiles(boolean enable){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowUserProfiles-begin enable: " + enable);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().setAllowUserProfiles(enable);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowUserProfiles is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", " setAllowUserProfiles was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowUserProfiles-end");
        return result;
    }


    @Override
    public synchronized boolean setAutomaticConnectionToWifi(boolean enable){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAutomaticConnectionToWifi-begin enable: " + enable);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().setAutomaticConnectionToWifi(enable);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setAutomaticConnectionToWifi is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", " setAutomaticConnectionToWifi was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAutomaticConnectionToWifi-end");
        return result;
    }


    /**
     * secType is passed to Knox unchanged. The keystore ids in the certificate methods, by
     * contrast, are translated through ObjectConverterUtility first.
     */
    @Override
    public synchronized boolean setMinimumRequiredSecurity(int secType){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setMinimumRequiredSecurity-begin secType: " + secType);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().setMinimumRequiredSecurity(secType);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setMinimumRequiredSecurity is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", " setMinimumRequiredSecurity was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setMinimumRequiredSecurity-end");
        return result;
    }



    @Override
    public synchronized boolean setPasswordHidden(boolean passHidden){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordHidden-begin passHidden: " + passHidden);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().setPasswordHidden(passHidden);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordHidden is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordHidden was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordHidden-end");
        return result;
    }


    @Override
    public synchronized boolean setPromptCredentialsEnabled(boolean enable){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPromptCredentialsEnabled-begin enable: " + enable);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().setPromptCredentialsEnabled(enable);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setPromptCredentialsEnabled is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setPromptCredentialsEnabled was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPromptCredentialsEnabled-end");
        return result;
    }

    /**
     * The password is masked in the log line. Any further logging here should keep it out as well.
     */
    @Override
    public synchronized boolean setWifiApSetting(String ssid, String securityType, String password){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiApSetting-begin ssid: " + ssid + " securityType: " + securityType + " password: *****");
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().setWifiApSetting(ssid, securityType, password);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiApSetting is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiApSetting was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiApSetting-end");
        return result;
    }


    @Override
    public synchronized boolean setWifiStateChangeAllowed(boolean allow){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiStateChangeAllowed-begin allow: " + allow);
        boolean result = false;
        if(ensureCallerPermission()) {
            try {
                result = mEDM.getWifiPolicy().setWifiStateChangeAllowed(allow);
                if (result) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiStateChangeAllowed is successful");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiStateChangeAllowed was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setWifiStateChangeAllowed-end");
        return result;
    }


    /**
     * Any certType other than 0 or 1 skips Knox entirely and returns false. keystore is an
     * agent-side id, translated through ObjectConverterUtility.mKeystoreTypeMapping before it
     * reaches Knox.
     */
    @Override
    public synchronized boolean installCertificate(int certType, byte[] certData, String certName, String password,
                                                                           int keystore){
        // Concatenating the byte array logs only its type and identity hash, not the certificate
        // bytes. The password is not logged.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "installCertificate certData: " + certData + "certName: " + certName);
        boolean result = false;
        if(ensureCallerPermission()) {
            CertificateProvisioning certProvisioning = mEDM.getCertificateProvisioning();

            // certType 0: plain certificate, 1: PKCS12 bundle
            if (certType == 0) {
                try {
                    // "CERT" and "PKCS12" are the type strings handed to Knox for the two accepted
                    // certType values.
                    result = certProvisioning.installCertificateToKeystore("CERT", certData, certName, password, ObjectConverterUtility.mKeystoreTypeMapping.get(keystore));
                } catch (SecurityException e) {
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            }
            else if(certType == 1){
                try {
                    result = certProvisioning.installCertificateToKeystore("PKCS12", certData, certName, password, ObjectConverterUtility.mKeystoreTypeMapping.get(keystore));

                } catch (SecurityException e) {
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "installCertificate-end");
        return result;
    }

    /**
     * Returns the first certificate whose alias equals certificateName, converted by
     * ObjectConverterUtility. Returns null when nothing matches, the caller is refused, or Knox
     * throws SecurityException.
     */
    @Override
    public synchronized CertificateInfoSAFE getInstalledCertificate(String certificateName, int keystore){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getCertificatesFromKeystore-begin keystore: " + keystore);
        CertificateInfoSAFE certInfoSAFE = null;
        if (ensureCallerPermission()) {
            CertificateProvisioning certProvisioning = mEDM.getCertificateProvisioning();
            try {
                List<CertificateInfo> certInfoList = certProvisioning.getCertificatesFromKeystore(ObjectConverterUtility.mKeystoreTypeMapping.get(keystore));

                for(CertificateInfo info: certInfoList){
                    // StringUtils.equals treats two nulls as equal, so a null certificateName
                    // matches the first certificate whose alias is also null.
                    if(StringUtils.equals(info.getAlias(), certificateName)){
                        certInfoSAFE = ObjectConverterUtility.convertFrom(info);
                        break;
                    }
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
            LogUtil.debug("SAFEAgentServiceNewNamespace", "getCertificatesFromKeystore-end");
        }
        return certInfoSAFE;
    }

    /**
     * Always returns a list, never null; it is empty when the caller is refused or Knox throws
     * SecurityException. Aliases appear in the order Knox lists them, including duplicates and
     * null aliases.
     */
    @Override
    public synchronized List<String> getInstalledCertificateNames(int type, int keystore){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getCertificatesFromKeystore-begin keystore: " + keystore);
        List<String> certNameList = new ArrayList<String>();
        if (ensureCallerPermission()) {
            CertificateProvisioning certProvisioning = mEDM.getCertificateProvisioning();
            try {
                List<CertificateInfo> certInfoList = certProvisioning.getCertificatesFromKeystore(ObjectConverterUtility.mKeystoreTypeMapping.get(keystore));
                for(CertificateInfo info: certInfoList){
                    certNameList.add(info.getAlias());
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
            LogUtil.debug("SAFEAgentServiceNewNamespace", "getCertificatesFromKeystore-end");
        }
        return certNameList;
    }

    /**
     * Unlike the other methods this one is not synchronized. It can run alongside an install or
     * removal and see the keystore either before or after that change.
     */
    @Override
    public boolean doesCertificateExist(String certAlias, int certType, int keystore){
        boolean result = false;
        if(ensureCallerPermission()) {
            CertificateProvisioning certProvisioning = mEDM.getCertificateProvisioning();
            try{
                List<CertificateInfo> certInfoList = certProvisioning.getCertificatesFromKeystore(ObjectConverterUtility.mKeystoreTypeMapping.get(keystore));

                for(CertificateInfo info: certInfoList){
                    // The null-safe comparison means a null certAlias counts as present if any
                    // certificate has a null alias.
                    if(StringUtils.equals(info.getAlias(),certAlias)){
                        result = true;
                        break;
                    }
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
            LogUtil.debug("SAFEAgentServiceNewNamespace", "getCertificatesFromKeystore-end");
        }
        return result;
    }


    /**
     * Only the first certificate whose alias matches is deleted; later entries with the same alias
     * stay. When a match is found, the result comes from deleteCertificateFromKeystore.
     */
    @Override
    public synchronized boolean removeCertificate(String alias, int type, int keystore){
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeCertificate-begin keystore: " + keystore);
        // Stays true when permitted but no certificate with this alias is found
        boolean result = ensureCallerPermission();
        if(result) {
            CertificateProvisioning certProvisioning = mEDM.getCertificateProvisioning();
            try{
                List<CertificateInfo> certInfoList = certProvisioning.getCertificatesFromKeystore(ObjectConverterUtility.mKeystoreTypeMapping.get(keystore));

                for(CertificateInfo info: certInfoList){
                    if(StringUtils.equals(info.getAlias(), alias)){
                        // The same keystore mapping is used for the lookup and the delete, so the
                        // certificate is removed from the keystore it was found in.
                        result = certProvisioning.deleteCertificateFromKeystore(info, ObjectConverterUtility.mKeystoreTypeMapping.get(keystore));
                        break;
                    }
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
            LogUtil.debug("SAFEAgentServiceNewNamespace", "removeCertificate-end");
        }
        return result;
    }

}
