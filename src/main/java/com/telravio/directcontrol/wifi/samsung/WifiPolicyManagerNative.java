/*
 * Configures stored wifi profiles through the platform WifiManager. Every restriction and
 * admin-profile call of WifiPolicyManager answers false or null here. startConfigAgent reads the
 * saved networks from the database when wifi is on and passes each one to doConfigAgent.
 * doConfigAgent skips a network WifiProfileManager reports as active, uses isWifiConfigured to
 * look for a same-SSID network with fitting key management, and otherwise adds the profile,
 * writing the errorInConfig flag back to the wifi table by name. A single instance is kept, and
 * the WifiManager it holds is fetched in the constructor, so getInstance must run before the
 * configuring methods.
 */
package com.telravio.directcontrol.wifi.samsung;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.aidl.WifiAdminProfileSAFE;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.wifi.WifiConfigObj;
import com.telravio.directcontrol.wifi.WifiProfileManager;
import com.dd.plist.NSDictionary;

import java.util.List;

/**
 * android native implementation of WifiPolicyManager.
 * Restriction policies are not supported here and return false; only wifi profiles are configured.
 */

public final class WifiPolicyManagerNative implements WifiPolicyManager {
	private static final String TAG = "WifiManagerNative";
	private NSDictionary mWifiPayload;
	/**
	 * Static, yet assigned in the private constructor, so it stays null until getInstance has
	 * created the instance.
	 */
	private static WifiManager mWifiManager = null;
	private static WifiPolicyManagerNative mInstance = null;
	private static final long TIMEOUT = 3000;

    private WifiPolicyManagerNative() {
    	Context context = TelravioApplication.getAppInstance();
    	mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; the
     * constructor needs the application instance to exist already.
     */
    public static WifiPolicyManagerNative getInstance() {
        if (mInstance == null) {
        	mInstance = new WifiPolicyManagerNative();
        }
        return mInstance;
    }

    /**
     * Restrictions have no native counterpart here; this and the other restriction setters below
     * return false without touching the device.
     */
    @Override
	public boolean removeNetworkConfiguration(String networkType) {
		return false;
	}

	

	/**
	 * Admin profiles are kept only by the SAFE agent. Null means none, as when the agent is
	 * absent.
	 */
	@Override
	public WifiAdminProfileSAFE getWifiProfile(String ssid) {
		return null;
	}

	@Override
	public boolean setAllowUserProfiles(boolean allowUserProfiles) {
		return false;
	}

	@Override
	public boolean setAllowUserPolicyChanges(boolean allowUserChanges) {
		return false;
	}

	@Override
	public boolean setPromptCredentialsEnabled(boolean promptCredentialsEnableChanges) {
		return false;
	}

	

	@Override
	public boolean setMinimumRequiredSecurity(int minimumSecurity) {
		return false;
	}

	@Override
	public boolean setTlsCertificateSecurityLevel(int tlsSecurityLevel) {
		return false;
	}

	@Override
	public boolean setPasswordHidden(boolean passHidden) {
		return false;
	}

	

	

	@Override
	public boolean addBlockedNetwork(String networkId) {
		return false;
	}

	@Override
	public boolean removeBlockedNetwork(String networkId) {
		return false;
	}

	@Override
	public boolean activateWifiSsidRestriction(boolean enable) {
		return false;
	}

	@Override
	public boolean addWifiSsidsToWhiteList(List<String> ssids) {
		return false;
	}

	@Override
	public boolean addWifiSsidsToBlackList(List<String> ssids) {
		return false;
	}

	@Override
	public boolean removeWifiSsidsFromBlackList(List<String> ssids) {
		return false;
	}

	@Override
	public boolean removeWifiSsidsFromWhiteList(List<String> ssids) {
		return false;
	}

	@Override
	public boolean setWifiApSetting(String ssid, String securityType, String password) {
		return false;
	}

	@Override
	public boolean allowOpenWifiAp(boolean allow) {
		return false;
	}

	@Override
	public boolean allowWifiApSettingUserModification(boolean allow) {
		return false;
	}

	@Override
	public boolean setWifiStateChangeAllowed(boolean wifiStateChangeAllowed) {
		return false;
	}

	@Override
	public boolean setAutomaticConnectionToWifi(boolean allowAutoConnectWifi) {
		return false;
	}

	/**
	 * Hands the profile to WifiProfileManager and reads the outcome from errorInConfig afterwards:
	 * 0 gives true, any other value gives false.
	 */
	@Override
	public boolean addWifiProfile(WifiConfigObj wifi) {
		WifiProfileManager.addNonSafeWifiProfile(wifi);
		return (wifi.errorInConfig==0)?true:false;
	}

    /**
     * Returns true whether or not any network was configured; with wifi off the database is not
     * read, but the broadcast still goes out.
     */
    @Override
    public boolean startConfigAgent() {
    	boolean success = true;
    	if(WifiPolicyManagerUltility.isWifiEnabled()){
	        DBAdapter dba = DBAdapter.getDBInstance();
	        List<WifiConfigObj> wifis = dba.getWIFIs();
	        for (WifiConfigObj wo : wifis) {
	            doConfigAgent(wo);
			}
    	}
    	Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
    	// 13 is the wifi content type
    	intent.putExtra("content type", 13);
    	LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance()).sendBroadcast(intent);
    	return success;
		
	}

	// security type bits: 0x2 none, 0x4 WEP, 0x8 WPA/PSK, 0x10 EAP-PEAP, 0x40 EAP-TLS, 0x80 EAP-TTLS
	@Override
	public boolean checkSecurityType(WifiConfigObj wifi) {
		boolean isSupportedSecurityType = false;
		// Order matters: any of the open, WEP or PSK bits wins outright, so 0x18 (PSK plus PEAP)
		// is supported even where PEAP is not. PEAP is consulted only when none of those bits is
		// set, and TLS/TTLS only when PEAP is also absent. A value with none of the six bits, such
		// as 0x1, stays false.
		if ((wifi.mSecurityType & 0x2) > 0
				|| (wifi.mSecurityType & 0x4) > 0
				|| (wifi.mSecurityType & 0x8) > 0 ) {
			isSupportedSecurityType = true;

		}
		else if ((wifi.mSecurityType & 0x10) > 0){
			isSupportedSecurityType = WifiPolicyManagerUltility.checkPeapWifiSupport();
		}
		else if ((wifi.mSecurityType & 0x40) > 0
				|| (wifi.mSecurityType & 0x80) > 0){
			isSupportedSecurityType = WifiPolicyManagerUltility.checkTLSOrTTLSWifiSupport();
			
		}
		LogUtil.debug(TAG, "isSupportedSecurityType:" + isSupportedSecurityType);
		return isSupportedSecurityType;
	}

	/**
	 * A network already configured with a matching key setup is left as it is, and only an
	 * errorInConfig of 1 is reset to 0 and stored. Otherwise the profile is added and whatever
	 * flag addWifiProfile left is stored.
	 */
	private void doConfigAgent(WifiConfigObj wo) {
		LogUtil.debug(TAG, "doConfigAgent-begin");
		if (WifiProfileManager.isActivatedWifiAP(mWifiManager, wo)){
			LogUtil.debug(TAG, "don't reconfig wifi " + wo.getName() + " as it's currently activated");
		}else{
    		if (isWifiConfigured(wo)) {
    			if(wo.errorInConfig == 1){
    				wo.errorInConfig = 0;
    				long ret = updateWifiErrorConfigWithName(wo);
    				LogUtil.debug(TAG, "updateWifiErrorConfigWithName(errorInConfig="
					+ wo.errorInConfig + ") ret:"+ret);
   
    			}
    		}else{
    			LogUtil.debug(TAG, "trying to configure the wifi");
    			boolean ret = addWifiProfile(wo);
    			LogUtil.debug(TAG, "addWifiProfile success: " + ret);
    			long dbRet = updateWifiErrorConfigWithName(wo);
    			LogUtil.debug(TAG, "updateWifiErrorConfigWithName(errorInConfig="
    					+ wo.errorInConfig + ") ret:"+dbRet);
	
    		}
		LogUtil.debug(TAG, "doConfigAgent-end");
		}
    }

    /**
     * Scans the saved networks for one whose SSID matches via isSameSSID and whose key management
     * fits the requested bits, and stops at the first such network; a null object gives false.
     */
    public boolean isWifiConfigured(WifiConfigObj wo) {
		LogUtil.debug(TAG, "isWifiConfigured-begin");
		boolean result = false;
		if(wo!=null){
			List<WifiConfiguration> wifis = mWifiManager.getConfiguredNetworks();
			final int size = wifis.size();
			for (int i = 0; i < size; i++) {
				WifiConfiguration conf = wifis.get(i);

				LogUtil.debug(TAG,"ssid=" + conf.SSID);
				if (WifiProfileManager.isSameSSID(wo.getName(), conf.SSID)) {
					boolean none = conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE);
					boolean wpaPsk = conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK);
					boolean ieee8021x = conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X);

					LogUtil.debug(TAG,"WifiConfiguration.KeyMgmt none:" + none + ", wpaPsk:"
							+ wpaPsk + ", ieee8021x:" + ieee8021x);

					if ((wo.mSecurityType & 0x2) > 0 && none) {
						LogUtil.debug(TAG,"type = NONE");
						result = true;
						break;
					}
					// WEP networks also carry KeyMgmt.NONE on Android, so a WEP request matches a
					// same-SSID network allowing NONE.
					if ((wo.mSecurityType & 0x4) > 0 && none) {
						LogUtil.debug(TAG,"type = WEP");
						result = true;
						break;
					}
					// With the PSK bit set and WPA_PSK allowed but no stored key, nothing matches
					// and the scan moves on; the EAP test runs only when the PSK bit or WPA_PSK is
					// missing.
					if ((wo.mSecurityType & 0x8) > 0 && wpaPsk) {
						LogUtil.debug(TAG,"type = PSK");
						if (conf.preSharedKey != null) {
							LogUtil.debug(TAG,"preSharedKey is not null");
							result = true;
							break;
						}
					} else {
						if(isSameEapMethod(wo.mSecurityType, conf)){
							LogUtil.debug(TAG,"type is EAP-PEAP, EAP-TLS or EAP-TTLS");
							result = true;
							break;
						} else{
							LogUtil.debug(TAG,"we don't support security: "+wo.mSecurityType);
						}
					}
				}
			}
			LogUtil.debug(TAG, "isWifiConfigured-end. result=" + result);
		}
		return result;

	}

	/**
	 * Requires WPA_EAP. From API 18 the enterprise EAP method must match its own bit: 0x40 with
	 * method TLS gives true, and 0x40 with PEAP gives false. Below API 18 any of the three EAP
	 * bits is enough.
	 */
	private boolean isSameEapMethod(int security, @NonNull WifiConfiguration conf) {
		boolean result = false;;
		boolean wpaEap = conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP);
		LogUtil.debug(TAG,"wpaEap: " + wpaEap);
		if(wpaEap){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if(conf.enterpriseConfig != null){
					int eapMethod = conf.enterpriseConfig.getEapMethod();
					LogUtil.debug(TAG,"eapMethod: " + eapMethod);
					switch(eapMethod){
							case WifiEnterpriseConfig.Eap.PEAP:
								if((security & 0x10) > 0){
									result = true;
								}
								break;
							case WifiEnterpriseConfig.Eap.TLS:
								if((security & 0x40) > 0){
									result = true;
								}
								break;
							case WifiEnterpriseConfig.Eap.TTLS:
								if((security & 0x80) > 0){
									result = true;
								}
								break;
							default:
								break;
					}
				}
			} else{
				if((security & 0x10) > 0 
						|| (security & 0x40) > 0
						|| (security & 0x80) > 0){
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Writes the flag into the erroroccuredinconfig column of the row whose name equals the
	 * network name, and returns the database adapter's result.
	 */
	private long updateWifiErrorConfigWithName(WifiConfigObj wifi) {
		ContentValues values = new ContentValues();
		values.put("erroroccuredinconfig", wifi.errorInConfig);
		return WifiPolicyManagerUltility.updateWifiWithName(values, wifi.name);
	}

}
