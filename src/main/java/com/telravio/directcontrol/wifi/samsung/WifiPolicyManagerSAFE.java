/*
 * Applies Wi-Fi policy through a Samsung agent service reached via SamsungAgentManager, exposed as
 * one process-wide instance. Most policy methods fetch the ISAFEAgentService, forward a single
 * call, and turn a missing service or a RemoteException into false or null. The configuration path
 * starts in startConfigAgent, which reads stored networks from DBAdapter and hands each one to
 * doConfigAgent. doConfigAgent compares the profile the agent already holds using
 * isWifiConfigured, re-adds it through addWifiProfile when needed, and writes the outcome back as
 * the erroroccuredinconfig flag. For EAP-TLS, addWifiProfile installs certificates first. The
 * certificate helpers install, probe and remove certificates by the names and file names carried
 * on WifiConfigObj.
 */
package com.telravio.directcontrol.wifi.samsung;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.aidl.WifiAdminProfileSAFE;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SAFEConfigManager;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.utilities.FileUltility;
import com.telravio.directcontrol.wifi.WifiConfigObj;
import com.telravio.directcontrol.wifi.WifiProfileManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class WifiPolicyManagerSAFE implements WifiPolicyManager {
    private static final String TAG = "WifiPolicyManagerSAFE";
    /**
     * Security labels the agent reports in WifiAdminProfileSAFE.mSecurity. isWifiConfigured
     * compares each label with exact, case-sensitive equals, paired with one bit of mSecurityType.
     */
    private static final String OPEN = "Open";
    private static final String WEP = "WEP";
    private static final String PSK = "WPA/WPA2 PSK";
    private static final String EAP_TLS = "802.1x EAP-TLS";
    private static final String EAP_TTLS = "802.1x EAP-TTLS";
    private static final String EAP_PEAP = "802.1x EAP-PEAP";
    private static final long TIMEOUT = 3000L;
    /**
     * Shared instance created lazily by getInstance. The constructor is private, so every caller
     * goes through that method and shares one mAgentManager.
     */
    private static WifiPolicyManagerSAFE mInstance = null;
    private SamsungAgentManager mAgentManager;
    /**
     * Status codes used by getCredentialStorageStatus: 1 means initialized and unlocked, 2
     * initialized and locked, 3 not initialized. doConfigAgent compares a status against
     * KEYSTORE_NO_ERROR only.
     */
    private static final int KEYSTORE_NO_ERROR = 1;
    private static final int KEYSTORE_LOCKED = 2;
    private static final int KEYSTORE_UNINITIALIZED = 3;
    private final static String EAP_LEAP = "802.1x EAP-LEAP";
    private final static String EAP_FAST = "802.1x EAP-FAST";
    private WifiPolicyManagerSAFE() {
        // Only the manager is kept in a field. Every method asks it for the agent service again at
        // call time rather than storing the service here.
        mAgentManager = SamsungAgentManager.getInstance();
    }

    /**
     * Creates the instance on first call and returns that same object on every later call.
     */
    public static WifiPolicyManagerSAFE getInstance() {
        if (mInstance == null) {
            mInstance = new WifiPolicyManagerSAFE();
        }
        return mInstance;
    }

    /**
     * 
     *@description : get the SAFE APK's credential storage status.
     *@return: int: 1:Credential storage has been initialized and unlocked. 2:Credential storage has been initialized and locked. 3:Credential storage has not been initialized.
     */
    public int getCredentialStorageStatus() {
        // Starts at 3, not initialized, so a missing service or a RemoteException reports the
        // storage as uninitialized rather than unlocked.
        int credentialStorageStatus = KEYSTORE_UNINITIALIZED;
        try {
            ISAFEAgentService safeService = mAgentManager.getAgentService();
            if (null != safeService) {
                credentialStorageStatus = safeService.getCredentialStorageStatus();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return credentialStorageStatus;
    }

    /**
     * remove wifi certificate.
     * 
     * @param wifiObject
     *            wifi object
     * @return boolean
     */

    public boolean removeWifiCertificate(WifiConfigObj wifiObject) {
        boolean ret = false;
        // Both names come straight from the object. A null name is passed on to FileUltility
        // unchanged.
        String caCertName = wifiObject.mRootCertName;
        String clientCertName = wifiObject.mUserCertName;
        ISAFEAgentService agent = mAgentManager.getAgentService();
        if (agent != null) {
            // The root name is removed with the 0 argument only, while the client name is removed
            // with both 0 and 1. These are the same values that installCertificate and isCertExist
            // pair with root and user certificates.
            FileUltility.removeTelravioCert(agent, caCertName, 0, 2);
            FileUltility.removeTelravioCert(agent, clientCertName, 0, 2);
            FileUltility.removeTelravioCert(agent, clientCertName, 1, 2);
        }
        return ret;
    }

    @Override
    public boolean removeNetworkConfiguration(String ssid) {
        boolean result = false;
        try {
            ISAFEAgentService safeService = mAgentManager.getAgentService();
            if (null != safeService)  {
                // The SSID is passed unchanged; unlike the lookup in checkWifiCert, no quotes are
                // added. A RemoteException or an IllegalArgumentException from the call leaves the
                // result false.
                result = safeService.removeNetworkConfiguration(ssid);
            }
        } catch (RemoteException e) {
            LogUtil.debug(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            LogUtil.debug(TAG, e.getMessage());
        }
        return result;
    }
    
    /**
     * Deletes the local user and root certificate files named on the object. ret is overwritten by
     * the second delete, so the returned value reports the root-file deletion alone. The user-file
     * outcome reaches only the log.
     */
    public boolean removeWifiCertificateFile(WifiConfigObj wifiObject) {
        boolean ret = false;
        LogUtil.debug(TAG, "removeWifiClientCertificateFile-Begin");
        
        ret = FileUltility.deleteFile(wifiObject.mUserCertFileName);
        LogUtil.debug(TAG, "FileUltility.deleteFile: " + wifiObject.mUserCertFileName + " " + ret);
        
        ret = FileUltility.deleteFile(wifiObject.mRootCertFileName);
        LogUtil.debug(TAG, "FileUltility.deleteFile: " + wifiObject.mRootCertFileName + " " + ret);
        LogUtil.debug(TAG, "removeWifiClientCertificateFile-end");
        return ret;
    }

    /**
     * mark every stored EAP-TLS wifi whose certificates are missing as having a config error.
     * 
     * @param safeService
     *            agent service
     * @param context
     *            context
     */
    public void checkWifiCert(ISAFEAgentService safeService, Context context) {
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        // Only networks returned by getWIFIsExceptDuplicateNonSAFE are checked. A null list skips
        // the pass entirely.
        List<WifiConfigObj> myWifis = dbAdapter.getWIFIsExceptDuplicateNonSAFE();
        if (myWifis != null) {
            for (WifiConfigObj wifiObj : myWifis) {
                // Bit 0x40 is the bit that isWifiConfigured pairs with the EAP-TLS label, so only
                // those entries are probed for certificates.
                if ((wifiObj.mSecurityType & 0x40) > 0) {
                    // The agent is queried with the name wrapped in double quotes. For example, a
                    // stored name Corp is looked up as "Corp" including the quote characters.
                    boolean isExist = hasCert(safeService, "\"" + wifiObj.name + "\"");
                    if (!isExist) {
                        ContentValues values = new ContentValues();
                        // This pass only ever sets the flag to 1. An entry whose certificates are
                        // both present keeps whatever value the database already holds.
                        values.put("erroroccuredinconfig", Integer.valueOf(1));
                        dbAdapter.updateWithName(wifiObj.name, "wifi", values);
                    }
                }
            }
        }
    }

    /**
     * check wifi and its certificate is exist
     * 
     * @param safeService
     * @param ssid
     * @return boolean
     */
    private boolean hasCert(ISAFEAgentService safeService, String ssid) {
        // Both certificate strings must be non-empty for true. A null service returns false. A
        // RemoteException also returns false, even when thrown by the client lookup after the CA
        // lookup succeeded, because the flags are set only after both calls return.
        boolean hasClientCertificate = false;
        boolean hasCaCertificate = false;
        String caCertificate = null;
        String clientCertificate = null;
        if (null != safeService) {
            try {
                caCertificate = safeService.getNetworkCaCertificate(ssid);
                clientCertificate = safeService.getNetworkClientCertificate(ssid);
                if (!TextUtils.isEmpty(clientCertificate)) {
                    hasClientCertificate = true;
                } else {
                    hasClientCertificate = false;
                }
                if (!TextUtils.isEmpty(caCertificate)) {
                    hasCaCertificate = true;
                } else {
                    hasCaCertificate = false;
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return hasClientCertificate && hasCaCertificate;
    }

    @Override
    public boolean activateWifiSsidRestriction(boolean activate) {
        // Same shape as every policy setter below. A null service returns false at once, skipping
        // the end log. A RemoteException is logged and also yields false, so the result alone
        // cannot tell the two apart.
        LogUtil.debug(TAG, "activateWifiSsidRestriction-begin"
            + " activate: " + activate);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                result = safeService.activateWifiSsidRestriction(activate);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "activateWifiSsidRestriction-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean addBlockedNetwork(String ssid) {
        LogUtil.debug(TAG, "addBlockedNetwork-begin"
            + " ssid: " + ssid);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                // The SSID is forwarded exactly as given, with no quoting or trimming added here.
                result = safeService.addBlockedNetwork(ssid);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "addBlockedNetwork-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean addWifiSsidsToBlackList(List<String> ssids) {
        LogUtil.debug(TAG, "addWifiSsidsToBlackList-begin"
            + " ssids: " + ssids);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                // The list is forwarded as given. Its toString is what appears in the begin log,
                // and a null list is both logged as null and passed to the agent.
                result = safeService.addWifiSsidsToBlackList(ssids);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "addWifiSsidsToBlackList-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean addWifiSsidsToWhiteList(List<String> ssids) {
        LogUtil.debug(TAG, "addWifiSsidsToWhiteList-begin"
            + " ssids: " + ssids);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                // Mirrors addWifiSsidsToBlackList but targets the whitelist.
                // removeWifiSsidsFromWhiteList forwards the matching removal call.
                result = safeService.addWifiSsidsToWhiteList(ssids);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "addWifiSsidsToWhiteList-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean allowOpenWifiAp(boolean allow) {
        LogUtil.debug(TAG, "allowOpenWifiAp-begin"
            + " allow: " + allow);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                // The flag is forwarded unchanged. The result is the agent call's own return
                // value, not a readback of the setting.
                result = safeService.allowOpenWifiAp(allow);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "allowOpenWifiAp-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean allowWifiApSettingUserModification(boolean allow) {
        LogUtil.debug(TAG, "allowWifiApSettingUserModification-begin"
                + " allow: " + allow);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                result = safeService.allowWifiApSettingUserModification(allow);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "allowWifiApSettingUserModification-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public WifiAdminProfileSAFE getWifiProfile(String ssid) {
        LogUtil.debug(TAG, "getWifiProfile-begin"
                + " ssid: " + ssid);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            // The one getter among the policy calls. A missing service or a RemoteException yields
            // null rather than false, and isWifiConfigured treats null as not configured.
            return null;
        } else {
            WifiAdminProfileSAFE result = null;
            try {
                result = safeService.getWifiProfile(ssid);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "getWifiProfile-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean removeBlockedNetwork(String ssid) {
        LogUtil.debug(TAG, "removeBlockedNetwork-begin"
            + " ssid: " + ssid);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                // Forwards the SSID unchanged, in the same form addBlockedNetwork passes it.
                result = safeService.removeBlockedNetwork(ssid);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "removeBlockedNetwork-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean removeWifiSsidsFromBlackList(List<String> ssids) {
        LogUtil.debug(TAG, "removeWifiSsidsFromBlackList-begin"
            + " ssids: " + ssids);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                result = safeService.removeWifiSsidsFromBlackList(ssids);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "removeWifiSsidsFromBlackList-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean removeWifiSsidsFromWhiteList(List<String> ssids) {
        LogUtil.debug(TAG, "removeWifiSsidsFromWhiteList-begin"
            + " ssids: " + ssids);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                result = safeService.removeWifiSsidsFromWhiteList(ssids);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "removeWifiSsidsFromWhiteList-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean setAllowUserPolicyChanges(boolean enable) {
        LogUtil.debug(TAG, "setAllowUserPolicyChanges-begin"
            + " enable: " + enable);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                // A boolean setter following the same null-service and RemoteException handling as
                // the others.
                result = safeService.setAllowUserPolicyChanges(enable);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "setAllowUserPolicyChanges-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean setAllowUserProfiles(boolean allow) {
        LogUtil.debug(TAG, "setAllowUserProfiles-begin"
            + " enable: " + allow);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                result = safeService.setAllowUserProfiles(allow);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "setAllowUserProfiles-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean setAutomaticConnectionToWifi(boolean enable) {
        LogUtil.debug(TAG, "setAutomaticConnectionToWifi-begin"
            + " enable: " + enable);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                result = safeService.setAutomaticConnectionToWifi(enable);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "setAutomaticConnectionToWifi-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean setMinimumRequiredSecurity(int secType) {
        LogUtil.debug(TAG, "setMinimumRequiredSecurity-begin"
            + " secType: " + secType);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                // secType is passed as a raw int. No mapping from the mSecurityType bits used
                // elsewhere in this class is applied here.
                result = safeService.setMinimumRequiredSecurity(secType);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "setMinimumRequiredSecurity-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean setPasswordHidden(boolean hidden) {
        LogUtil.debug(TAG, "setPasswordHidden-begin"
            + " passHidden: " + hidden);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                result = safeService.setPasswordHidden(hidden);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "setPasswordHidden-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean setPromptCredentialsEnabled(boolean enable) {
        LogUtil.debug(TAG, "setPromptCredentialsEnabled-begin"
            + " enable: " + enable);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                result = safeService.setPromptCredentialsEnabled(enable);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "setPromptCredentialsEnabled-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean setTlsCertificateSecurityLevel(int level) {
        LogUtil.debug(TAG, "setTlsCertificateSecurityLevel-begin"
            + " level: " + level);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                result = safeService.setTlsCertificateSecurityLevel(level);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "setTlsCertificateSecurityLevel-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean setWifiApSetting(String ssid, String securityType, String password) {
        // The password is sent to the agent but left out of the begin log, which records only the
        // ssid and security type.
        LogUtil.debug(TAG, "setWifiApSetting-begin"
            + " ssid: " + ssid
            + " securityType: " + securityType);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                result = safeService.setWifiApSetting(ssid, securityType, password);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "setWifiApSetting-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean setWifiStateChangeAllowed(boolean allow) {
        LogUtil.debug(TAG, "setWifiStateChangeAllowed-begin"
            + " allow: " + allow);
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            boolean result = false;
            try {
                result = safeService.setWifiStateChangeAllowed(allow);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "setWifiStateChangeAllowed-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean addWifiProfile(WifiConfigObj wifiConfigObj) {
        LogUtil.debug(TAG, "addWifiProfile-begin");
        ISAFEAgentService safeService = mAgentManager.getAgentService();
        if (null == safeService) {
            return false;
        } else {
            // EAP-TLS needs its certificates installed before the profile
            if ((wifiConfigObj.mSecurityType & 0x40) > 0) {
                // Certificates are installed before the isValid check. An object that then fails
                // isValid may already have installed certificates while the method still returns
                // false. If either certificate install fails, the method stops before any profile
                // is sent.
                if (!installCertificate(safeService, wifiConfigObj)) {
                    return false;
                }
            }
            boolean result = false;
            try {
                // An invalid object returns false directly, without the end log.
                if (!wifiConfigObj.isValid()) {
                    return false;
                }
                // Converts to the agent's profile type. An IllegalArgumentException from this
                // conversion or from the agent call is caught and leaves result false.
                WifiAdminProfileSAFE wifi = wifiConfigObj.toWifiAdminProfileSAFE();
                LogUtil.debug(TAG, "wifiAdminProfileSAFE.mSecurity: " + wifi.mSecurity);
                result = safeService.addWifiProfile(wifi);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
            LogUtil.debug(TAG, "addWifiProfile-end"
                + " result: " + result);
            return result;
        }
    }

    @Override
    public boolean checkSecurityType(WifiConfigObj wifi) {
        boolean isSupportedSecurityType = false;
        // Accepts any object with at least one of the bits 0x02, 0x04, 0x08, 0x10, 0x40 or 0x80
        // set; these are the bits isWifiConfigured maps to agent labels. Examples: 0x20 alone
        // gives false, 0x21 gives false, and 0x48 gives true.
        if (((wifi.mSecurityType & 0x10) > 0)
            || ((wifi.mSecurityType & 0x40) > 0)
            || ((wifi.mSecurityType & 0x80) > 0)
            || ((wifi.mSecurityType & 4) > 0)
            || ((wifi.mSecurityType & 8) > 0)
            || ((wifi.mSecurityType & 2) > 0)) {
            isSupportedSecurityType = true;
        }
        LogUtil.debug(TAG, "isSupportedSecurityType:" + isSupportedSecurityType);
        return isSupportedSecurityType;
    }

    private boolean installCertificate(ISAFEAgentService safeService, WifiConfigObj object) {
        boolean isSuccess = false;
        LogUtil.debug(TAG, "installCertificate-begin");
        if (safeService != null) {
            // The root certificate is installed first with the 0 argument and a null password. The
            // client certificate follows with 1 and mClientCertPassword only if the root install
            // succeeded, so a root failure returns false without touching the client.
            isSuccess = FileUltility.installCertificate(safeService, 0, object.mRootCertName,
                object.mRootCertFileName, null, 2);
            LogUtil.debug(TAG, "FileUltility.installCertificate - Root: " + isSuccess);
            if (isSuccess) {
                isSuccess = FileUltility.installCertificate(safeService, 1, object.mUserCertName,
                    object.mUserCertFileName, object.mClientCertPassword, 2);
                LogUtil.debug(TAG, "FileUltility.installCertificate - client: " + isSuccess);
            }
        }
        return isSuccess;
    }

    /**
     * configure the stored wifi profiles through the agent service.
     *
     */
    @Override
    public boolean startConfigAgent() {
        // When isWifiEnabled reports false, no network is configured. The broadcast below is still
        // sent and true is still returned.
        if (WifiPolicyManagerUltility.isWifiEnabled()) {
            DBAdapter dbAdapter = DBAdapter.getDBInstance();
            List<WifiConfigObj> wifis = dbAdapter.getWIFIsExceptDuplicateNonSAFE();
            // Networks are handled one at a time in list order. Each doConfigAgent call makes its
            // own agent calls and its own database write.
            for (WifiConfigObj wifi : wifis) {
                doConfigAgent(wifi);
            }
        }
        // notify that the wifi policy has been updated.
        Intent wifiPolicyIntent =
                new Intent("ACTION_GROUP_POLICY_UPDATE");
        // LocalBroadcastManager delivers only to receivers registered inside this application. The
        // extra keyed "content type" carries the value 13.
        wifiPolicyIntent.putExtra("content type",
            13);
        LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance())
                .sendBroadcast(wifiPolicyIntent);
        // Always true, whatever the individual doConfigAgent calls achieved. Per-network outcomes
        // exist only in the stored error flag.
        return true;
    }

    /**
     * configure one wifi profile and record its error state.
     */
    private void doConfigAgent(WifiConfigObj wifi) {
        LogUtil.debug(TAG, "doConfigAgent-start");
        Context context = TelravioApplication.getAppInstance().getApplicationContext();
        WifiManager wifiMag = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A network that isActivatedWifiAP reports as active is skipped entirely, including the
        // database write, so its stored flag stays as it was.
        if (WifiProfileManager.isActivatedWifiAP(wifiMag, wifi)) {
            // if this wifi ap is activated, don't execute agent again
            LogUtil.debug(TAG, "don't reconfig wifi " + wifi.getName() + " as it's currently activated");
        } else {
            // Outcomes: a network that is not configured gets 1. A configured EAP-TLS network with
            // a storage status other than 1 gets 1. A configured non-EAP-TLS network gets 0. A
            // configured EAP-TLS network with status 1 keeps the value already on the object.
            // Example: a PSK network whose agent label reads WPA/WPA2 PSK gets 0 and is not
            // re-added.
            boolean ret = isWifiConfigured(wifi);
            if (!ret) {
                wifi.errorInConfig = 1;
            } else {
                // EAP_TLS needs an unlocked credential storage
                if ((wifi.mSecurityType & 0x40) > 0) {
                    // Reads the status from SAFEConfigManager, not from this class's
                    // getCredentialStorageStatus. A locked (2) or uninitialized (3) store forces a
                    // re-add attempt even when the profile already matches.
                    int credentialStatus = SAFEConfigManager.getInstance(context).getCredentialStorageStatus();
                    LogUtil.debug(TAG, "getCredentialStorageStatus: " + credentialStatus);
                    if (KEYSTORE_NO_ERROR != credentialStatus) {
                        wifi.errorInConfig = 1;
                    }
                } else {
                    wifi.errorInConfig = 0;
                }
            }
            if (1 == wifi.errorInConfig) {
                // A flag of 1 triggers exactly one re-add through addWifiProfile, which reinstalls
                // certificates first for EAP-TLS. Its result alone decides the final flag: 0 on
                // success, 1 on failure.
                boolean result = addWifiProfile(wifi);
                if (result) {
                    wifi.errorInConfig = 0;
                } else {
                    wifi.errorInConfig = 1;
                }
            }
            // Written for every network that was not skipped as active, whether or not the flag
            // changed. The long returned by updateWifiWithName is only logged.
            long ret1 = updateWifiErrorConfigWithName(wifi);
            LogUtil.debug(TAG, "updateWifiErrorConfigWithName(errorInConfig=" + wifi.errorInConfig + ") ret:" + ret1);
            LogUtil.debug(TAG, "doConfigAgent-end");
        }
    }

    /**
     * if a wifi is configured.
     * 
     * @param wifi
     *            WifiConfigObj
     * @return boolean
     */
    public boolean isWifiConfigured(WifiConfigObj wifi) {
        LogUtil.debug(TAG, "isWifiConfigured-begin");
        boolean result = false;
        // error case
        if (wifi == null) {
            LogUtil.debug(TAG, "wifi == null, isWifiConfigured-end");
            return result;
        }
        // Looked up by the plain name, without the quotes that hasCert adds. A null profile, from
        // a missing service or a failed call, means not configured.
        WifiAdminProfileSAFE wifiSAFE = getWifiProfile(wifi.name);

        if (wifiSAFE == null) {
            result = false;
        } else {
            // Branches are tried in order, and each needs both its bit in mSecurityType and the
            // matching agent label. A value with several bits reaches the branch whose label
            // matches. Example: 0x48 with agent label 802.1x EAP-TLS fails the PSK branch on its
            // label and then enters the EAP-TLS branch.
            if ((wifi.mSecurityType & 2) > 0 
                    && wifiSAFE.mSecurity != null && wifiSAFE.mSecurity.equals(OPEN)) {
                LogUtil.debug(TAG, "type = NONE");
                result = true;
            } else if ((wifi.mSecurityType & 4) > 0 
                    && wifiSAFE.mSecurity != null && wifiSAFE.mSecurity.equals(WEP)) {
                LogUtil.debug(TAG, "type = WEP");
                result = true;
            } else if ((wifi.mSecurityType & 8) > 0
                    && wifiSAFE.mSecurity != null && wifiSAFE.mSecurity.equals(PSK)) {
                LogUtil.debug(TAG, "type = PSK");
                result = true;
            } else if ((wifi.mSecurityType & 0x40) > 0
                    && wifiSAFE.mSecurity != null && wifiSAFE.mSecurity.equals(EAP_TLS)) {
                LogUtil.debug(TAG, "type = EAP-TLS");
                ISAFEAgentService service = mAgentManager.getAgentService();
                // Both certificates must exist in the agent's store, the client checked with 1 and
                // the CA with 0, before any profile field is compared.
                boolean isClientCertExists =
                    FileUltility.isCertExist(service, 1, wifi.mUserCertName, 2);
                boolean isCaCertExists =
                    FileUltility.isCertExist(service, 0, wifi.mRootCertName, 2);

                if (!isClientCertExists || !isCaCertExists) {
                    result = false;
                } else {
                    // All four comparisons must match exactly: the identity against the username,
                    // the CA and client certificate fields against the root and user certificate
                    // names, and the private key field also against the user certificate name.
                    if (safeEquals(wifiSAFE.mUserIdentity, wifi.getUsername())
                            && safeEquals(wifiSAFE.mCACertificate, wifi.mRootCertName)
                            && safeEquals(wifiSAFE.mClientCertification, wifi.mUserCertName)
                            && safeEquals(wifiSAFE.mPrivateKey, wifi.mUserCertName)) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } else if (((wifi.mSecurityType & 0x10) > 0)
                    && (wifiSAFE.mSecurity != null && wifiSAFE.mSecurity.equals(EAP_PEAP))
                    || ((wifi.mSecurityType & 0x80) > 0)
                    && (wifiSAFE.mSecurity != null && wifiSAFE.mSecurity.equals(EAP_TTLS))) {
                LogUtil.debug(TAG, "type = " + wifiSAFE.mSecurity);
                // makesure wifi profile are not null
                wifiSAFE.mAnonymousIdentity = wifiSAFE.mAnonymousIdentity == null ? "" : wifiSAFE.mAnonymousIdentity;
                wifiSAFE.mPhase2 = wifiSAFE.mPhase2 == null ? "" : wifiSAFE.mPhase2;
                // The identity and outer identity are compared case-sensitively with null-safe
                // StringUtils.equals. Phase 2 is compared ignoring case, so an agent value PAP
                // matches pap.
                if (StringUtils.equals(wifiSAFE.mUserIdentity, wifi.getUsername())
                        && StringUtils.equals(wifiSAFE.mAnonymousIdentity, wifi.getOuterIdentity())
                        && StringUtils.equalsIgnoreCase(wifiSAFE.mPhase2, wifi.getInnerAuthenticationIdentity())) {
                    // the CA certificate is not compared here
                    result = true;
                } else {
                    result = false;
                }
            } else {
                // Reached by a null label and by any combination of bits and label not matched
                // above.
                LogUtil.debug(TAG, "we don't support security: " + wifiSAFE.mSecurity);
                result = false;
            }
        }
        LogUtil.debug(TAG, "isWifiConfigured-end. result:" + result);
        return result;
    }
    
    private boolean safeEquals(Object object1, Object object2) {
        // The same reference, including both null, counts as equal. Otherwise the check delegates
        // to object1.equals, and a null object1 with a non-null object2 is unequal.
        if (object1 == object2) {
            return true;
        }
        if (object1 != null) {
            return object1.equals(object2);
        }
        return false;
    }

    /**
     * save the error config to db.
     * 
     * @param wifi
     *            WifiConfigObj
     * @return long
     */
    private long updateWifiErrorConfigWithName(WifiConfigObj wifi) {
        ContentValues values = new ContentValues();
        // Stores the in-memory flag, 0 or 1 as set by doConfigAgent, in the same column
        // checkWifiCert writes, keyed by the network name.
        values.put("erroroccuredinconfig", Integer.valueOf(wifi.errorInConfig));
        return WifiPolicyManagerUltility.updateWifiWithName(values, wifi.name);
    }
}
