package com.telravio.agent.samsung;
import android.content.ComponentName;
import android.text.TextUtils;
import com.telravio.agent.samsung.aidl.VpnAdminProfileSAFE;
import com.telravio.agent.samsung.aidl.WifiAdminProfileSAFE;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Knox-backed agent service: every public method is synchronized on this instance, so calls run
 * one at a time, and each checks ensureCallerPermission before touching a policy. Denied calls
 * return false, null or the method's default. Only SecurityException is caught; any other
 * exception reaches the caller. mEDM must be non-null before any permitted call, since every
 * method dereferences it.
 */
public class SAFEAgentServiceNewNamespace extends SAFEAgentServiceBase
{
    private EnterpriseDeviceManager mEDM;

    @Override
	public synchronized VpnAdminProfileSAFE[] getAllVPNAccount() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllVPNAccount-Begin");
        // Stays null when permission is denied, the VPN list is null, or a SecurityException is
        // thrown. An empty list gives an empty array, not null.
        VpnAdminProfileSAFE[] retvalues = null;
        if(ensureCallerPermission()) {
            try {
                VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
                String[] result = vpnPolicy.getVpnList();
                if (null != result) {
                    // One slot per name, in list order. For a list of 3 names, indexes 0 to 2 are
                    // filled.
                    VpnAdminProfileSAFE[] objList = new VpnAdminProfileSAFE[result.length];
                    int i = 0;
                    for(String profileName : result) {
                        LogUtil.debug("VPNPolicy", profileName);
                        VpnAdminProfileSAFE objProfile = ObjectConverterUtility.convertFrom(profileName, vpnPolicy);
                        objList[i] = objProfile;
                        i++;
                    }
                    retvalues = objList;
                }
            } catch (SecurityException ex) {
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllVPNAccount-End");
        return retvalues;
    }

    @Override
	public synchronized boolean setVPNProfileName(String oldProfileName, String newProfileName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNProfileName-Begin oldProfileName: " + oldProfileName + " newProfileName: " + newProfileName);
        // true here means permission held and no SecurityException was thrown while renaming.
        boolean retvalue = ensureCallerPermission();
        if(retvalue) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                vpnPolicy.setProfileName(oldProfileName, newProfileName);
            } catch (SecurityException ex) {
                retvalue = false;
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNProfileName-End");
        return retvalue;
    }

    @Override
	public synchronized boolean setVPNServerName(String profileName, String hostname) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNServerName-Begin profileName: " + profileName + " serverName: " + hostname);
        // true here means permission held and no SecurityException was thrown while setting the
        // server name.
        boolean retvalue = ensureCallerPermission();
        if(retvalue) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                vpnPolicy.setServerName(profileName, hostname);
            } catch (SecurityException ex) {
                retvalue = false;
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNServerName-End");
        return retvalue;
    }

    @Override
	public synchronized boolean setVPNUserName(String profileName, String userNm) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNUserName-Begin profileName: " + profileName + " userName: " + userNm);
        // Unlike the rename and server-name setters, this result comes from VpnPolicy.setUserName
        // once permission holds.
        boolean retvalue = ensureCallerPermission();
        if(retvalue) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                retvalue = vpnPolicy.setUserName(profileName, userNm);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "vpnPolicy.setUserName: " + retvalue);
            } catch (SecurityException ex) {
                retvalue = false;
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNUserName-End");
        return retvalue;
    }

    @Override
	public synchronized boolean setVPNUserPassword(String profileName, String userPwd) {
        // The password is masked in the log; only the profile name is written.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNUserPassword-Begin profileName: " + profileName + " userPassword:****");
        boolean retvalue = ensureCallerPermission();
        VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
        if(retvalue) {
            try {
                retvalue = vpnPolicy.setUserPassword(profileName, userPwd);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "vpnPolicy.setUserPassword: " + retvalue);
            } catch (SecurityException ex) {
                retvalue = false;
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNUserPassword-End");
        return retvalue;
    }

    @Override
	public synchronized boolean setVPNPPTPEncryptionEnabled(String profileName, boolean enabled) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNPPTPEncryptionEnabled-Begin profileName: " + profileName + " enabled: " + enabled);
        boolean retvalue = ensureCallerPermission();
        if(retvalue) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                retvalue = vpnPolicy.setPPTPEncryptionEnabled(profileName, enabled);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "vpnPolicy.setPPTPEncryptionEnabled: " + retvalue);
            } catch (SecurityException ex) {
                retvalue = false;
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNPPTPEncryptionEnabled-End");
        return retvalue;
    }

    @Override
	public synchronized boolean setVPNIPSecCaCertificate(String profileName, String certificate) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNIPSecCaCertificate-Begin profileName: " + profileName + " certificate: " + certificate);
        boolean retvalue = ensureCallerPermission();
        if(retvalue) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                retvalue = vpnPolicy.setIPSecCaCertificate(profileName, certificate);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "vpnPolicy.setIPSecCaCertificate: " + retvalue);
            } catch (SecurityException ex) {
                retvalue = false;
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNIPSecCaCertificate-End");
        return retvalue;
    }

    @Override
	public synchronized boolean setVPNIPSecUserCertificate(String profileName, String certificate) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNIPSecUserCertificate-Begin profileName: " + profileName + " certificate: " + certificate);
        boolean retvalue = ensureCallerPermission();
        if(retvalue) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                retvalue = vpnPolicy.setIPSecUserCertificate(profileName, certificate);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "vpnPolicy.setIPSecUserCertificate: " + retvalue);
            } catch (SecurityException ex) {
                retvalue = false;
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setVPNIPSecUserCertificate-End");
        return retvalue;
    }

    @Override
	public synchronized boolean deleteVPNProfile(String profileName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteVPNProfile-Begin profileName: " + profileName);
        // Stays true when no existing profile matches, so true does not mean something was
        // deleted.
        boolean retvalue = ensureCallerPermission();
        if(retvalue) {
            try {
                VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
                String[] result = vpnPolicy.getVpnList();
                if (null != result) {
                    for(String existingProfileName : result) {
                        LogUtil.debug("VPNPolicy", existingProfileName);

                        // profileName must not be null once the list has entries, because equals
                        // is called on it. Every matching entry triggers deleteProfile.
                        if(profileName.equals(existingProfileName)) {
                            LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteProfile-begin");
                            vpnPolicy.deleteProfile(profileName);
                            LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteProfile-end");
                        }
                    }
                }
            } catch (SecurityException ex) {
                retvalue = false;
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteVPNProfile-End");
        return retvalue;
    }

    @Override
	public synchronized String getState(String profileName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getState-Begin profileName: " + profileName);
        boolean retvalue = ensureCallerPermission();
        // null covers both a denied caller and a SecurityException, so callers cannot tell these
        // apart from the result.
        String result = null;
        if(retvalue) {
            VpnPolicy vpnPolicy = mEDM.getVpnPolicy();
            try {
                result = vpnPolicy.getState(profileName);
            } catch (SecurityException ex) {
                LogUtil.warning("VPNPolicy", "Exception: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getState-End");
        return result;
    }

	@Override
	public synchronized int getCredentialStorageStatus() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getCredentialStorageStatus-Begin");

        // 3 is returned as is when permission is denied or getCredentialStorageStatus throws
        // SecurityException.
        int status = 3;

        boolean isSuccessful = ensureCallerPermission();
        if(isSuccessful){
            CertificateProvisioning cp = mEDM.getCertificateProvisioning();
            try{
                status = cp.getCredentialStorageStatus();
            } catch (SecurityException ex){
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace","getCredentialStorageStatus-end result: " + status);

        return status;
	}

    @Override
	public synchronized boolean isAdminActive(){
        LogUtil.debug("SAFEAgentServiceNewNamespace","isAdminActive-begin");
        boolean isSuccessful = ensureCallerPermission();
        boolean active = false;
        if(isSuccessful)
        {
            // The admin checked is this app's DAReceiver component, built from mContext.
            ComponentName mAdmin = new ComponentName(mContext, DAReceiver.class);
            // No catch here, so a SecurityException from isAdminActive reaches the caller.
            active = mEDM.isAdminActive(mAdmin);
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isAdminActive-End active: " + active);
        return active;
    }

    @Override
	public synchronized boolean addWifiProfile(WifiAdminProfileSAFE profile) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiProfile-begin");
		// profile must not be null once permission holds; only SecurityException is caught below.
		boolean isSuccessful = ensureCallerPermission();
		try {
			if (isSuccessful) {
				// A fresh profile; fields skipped by the blank checks below keep
				// WifiAdminProfile's own defaults.
				WifiAdminProfile wifiProfile = new WifiAdminProfile();
				wifiProfile.ssid = profile.mSSID;
				wifiProfile.anonymousIdentity = profile.mAnonymousIdentity;
				wifiProfile.caCertificate = profile.mCACertificate;
				wifiProfile.clientCertification = profile.mClientCertification;
				wifiProfile.password = profile.mPassword;
				wifiProfile.phase2 = profile.mPhase2;
				wifiProfile.psk = profile.mPSK;
				wifiProfile.security = profile.mSecurity;
				wifiProfile.userIdentity = profile.mUserIdentity;
				wifiProfile.wepKey1 = profile.mWepKey1;
				wifiProfile.wepKey2 = profile.mWepKey2;
				wifiProfile.wepKey3 = profile.mWepKey3;
				wifiProfile.wepKey4 = profile.mWepKey4;
				wifiProfile.wepKeyId = profile.mWepKeyId;
				// Proxy related settings
				wifiProfile.proxyState = profile.mProxyState;
                // This uses TextUtils.isEmpty, so a whitespace-only hostname is still copied. The
                // PAC URL and the other proxy and static fields below use isNotBlank, which skips
                // whitespace-only values.
                if(!TextUtils.isEmpty(profile.mProxyHostname))
				    wifiProfile.proxyHostname = profile.mProxyHostname;
				// Port and proxy state are copied even when no hostname is set.
				wifiProfile.proxyPort = profile.mProxyPort;
				if (StringUtils.isNotBlank(profile.mProxyPacUrl)){
					wifiProfile.proxyPacUrl = profile.mProxyPacUrl;
				}
				// Proxy credentials are added only as a pair; a username without a password, or
				// the reverse, adds nothing.
				if (StringUtils.isNotBlank(profile.mProxyUsername) && StringUtils.isNotBlank(profile.mProxyPassword)){
					AuthConfig authConfig = new AuthConfig(profile.mProxyUsername, profile.mProxyPassword);
					wifiProfile.proxyAuthConfigList.add(authConfig);
				}
				// static network setting
				if (StringUtils.isNotBlank(profile.mStaticGateway)){
					wifiProfile.staticGateway = profile.mStaticGateway;
				}
				if (StringUtils.isNotBlank(profile.mStaticIp)){
					wifiProfile.staticIp = profile.mStaticIp;
				}
				if (StringUtils.isNotBlank(profile.mStaticPrimaryDns)){
					wifiProfile.staticPrimaryDns = profile.mStaticPrimaryDns;
				}
				if (StringUtils.isNotBlank(profile.mStaticSecondaryDns)){
					wifiProfile.staticSecondaryDns = profile.mStaticSecondaryDns;
				}
				if (StringUtils.isNotBlank(profile.mStaticSubnetMask)){
					wifiProfile.staticSubnetMask = profile.mStaticSubnetMask;
				}
				// Copied unconditionally, so static IP can be enabled while some static fields
				// stay at their defaults.
				wifiProfile.staticIpEnabled = profile.mStaticIpEnabled;

				WifiPolicy mWifiPolicy = mEDM.getWifiPolicy();
				// The result now reflects the Knox call, so a false from setWifiProfile is
				// returned as a failure.
				isSuccessful = mWifiPolicy.setWifiProfile(wifiProfile);
				if (isSuccessful) {
					LogUtil.debug("SAFEAgentServiceNewNamespace", "Set Wi-Fi Profile is Success");
				} else {
					LogUtil.debug("SAFEAgentServiceNewNamespace", "Set Wi-Fi Profile is Failure");
				}
			}
		} catch (SecurityException ex) {
			isSuccessful = false;
			LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
		}

        LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiProfile-end");
        return isSuccessful;
    }

    @Override
	public synchronized boolean activateWifiSsidRestriction(boolean status) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "activateWifiSsidRestriction-begin activate: " + status);
        boolean isSuccessful = ensureCallerPermission();

        if (isSuccessful) {
            WifiPolicy mWifiPolicy = mEDM.getWifiPolicy();
            try{
                // status true activates the SSID restriction and false deactivates it. The return
                // value is Knox's result.
                isSuccessful = mWifiPolicy.activateWifiSsidRestriction(status);
                if (isSuccessful) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "activateWifiSsidRestriction is Success");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "activateWifiSsidRestriction is Failure");
                }
            }catch (SecurityException ex) {
                isSuccessful = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }

			// This end log is written only when permission holds; a denied caller logs only the
			// begin line.
			LogUtil.debug("SAFEAgentServiceNewNamespace", "activateWifiSsidRestriction-end");
        }
		return isSuccessful;
    }

    @Override
	public synchronized boolean addBlockedNetwork(String ssid) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addBlockedNetwork-begin ssid: " + ssid);
        boolean isSuccessful = ensureCallerPermission();

        if (isSuccessful) {
            WifiPolicy mWifiPolicy = mEDM.getWifiPolicy();
            try{
                // Returns Knox's result. A SecurityException is logged and reported as false.
                isSuccessful = mWifiPolicy.addBlockedNetwork(ssid);
                if (isSuccessful) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "addBlockedNetwork is Success");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "addBlockedNetwork is Failure");
                }
            }catch (SecurityException ex) {
                isSuccessful = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "addBlockedNetwork-end");
        return isSuccessful;
    }

	@Override
    public synchronized boolean addWifiSsidsToBlackList(List<String> list) {
        // The begin log reuses the addBlockedNetwork label and prints the whole list through its
        // toString.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addBlockedNetwork-begin ssid: " + list);
        boolean isSuccessful = ensureCallerPermission();

        if (isSuccessful) {
            WifiPolicy mWifiPolicy = mEDM.getWifiPolicy();
            try{
                // The list goes to Knox unchanged, so null or empty handling is left to
                // addWifiSsidsToBlackList.
                isSuccessful = mWifiPolicy.addWifiSsidsToBlackList(list);
                if (isSuccessful) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToBlackList is Success");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToBlackList is Failure");
                }
            }catch (SecurityException ex) {
                isSuccessful = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToBlackList-end");
        return isSuccessful;
    }

	@Override
    public synchronized boolean addWifiSsidsToWhiteList(List<String> ssid) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToWhiteList-begin ssid: " + ssid);
        boolean isSuccessful = ensureCallerPermission();

        if (isSuccessful) {
            WifiPolicy mWifiPolicy = mEDM.getWifiPolicy();
            try{
                // Same pattern as the blacklist: the list is passed unchanged and Knox's boolean
                // is returned.
                isSuccessful = mWifiPolicy.addWifiSsidsToWhiteList(ssid);
                if (isSuccessful) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToWhiteList is Success");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToWhiteList is Failure");
                }
            }catch (SecurityException ex) {
                isSuccessful = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiSsidsToWhiteList-end");
        return isSuccessful;
    }

	@Override
    public synchronized boolean allowOpenWifiAp(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowOpenWifiAp-begin allow: " + allow);
        boolean isSuccessful = ensureCallerPermission();
        if (isSuccessful) {
            WifiPolicy mWifiPolicy = mEDM.getWifiPolicy();
            try{
                // allow is passed straight to Knox; the result is Knox's unless a
                // SecurityException forces false.
                isSuccessful = mWifiPolicy.allowOpenWifiAp(allow);
                if (isSuccessful) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowOpenWifiAp is Success");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowOpenWifiAp is Failure");
                }
            }catch (SecurityException ex) {
                isSuccessful = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowOpenWifiAp-end");
        return isSuccessful;
    }

	@Override
    public synchronized boolean allowWifiApSettingUserModification(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWifiApSettingUserModification-begin allow: " + allow);
        boolean isSuccessful = ensureCallerPermission();
        if (isSuccessful) {
            WifiPolicy mWifiPolicy = mEDM.getWifiPolicy();
            try{
                // Same pattern: Knox's boolean is returned, or false on a SecurityException.
                isSuccessful = mWifiPolicy.allowWifiApSettingUserModification(allow);
                if (isSuccessful) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWifiApSettingUserModification is Success");
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWifiApSettingUserModification is Failure");
                }
            }catch (SecurityException ex) {
                isSuccessful = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }

        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWifiApSettingUserModification-end");
        return isSuccessful;
    }

    @Override
	public synchronized String getNetworkCaCertificate(String ssid) {
		// Permission and lookup are handled by getWifiProfile; null from it yields null here.
		WifiAdminProfileSAFE objProfile = getWifiProfile(ssid);

		return (objProfile == null)?null:objProfile.mCACertificate;
	}

    @Override
    @Deprecated
	public synchronized String getNetworkClientCertificate(String ssid) {
		// Reads mClientCertification from the profile getWifiProfile returns, or yields null when
		// none is returned.
		WifiAdminProfileSAFE objProfile = getWifiProfile(ssid);

		return (objProfile == null)?null:objProfile.mClientCertification;
	}
}
