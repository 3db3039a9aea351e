/*
 * Builds a WifiAdminProfile from the base, EAP and WEP fields only. It then applies static IP
 * settings one at a time through WifiPolicy setters keyed by SSID. Subclasses reuse
 * initWifiAdminProfile and add fields to it.
 */
package com.telravio.agent.samsung.enterprise.wifi;

import android.app.enterprise.WifiAdminProfile;
import android.app.enterprise.WifiPolicy;
import android.text.TextUtils;

import com.telravio.agent.samsung.aidl.WifiAdminProfileSAFE;
import com.telravio.agent.samsung.utils.LogUtil;

class WifiProfileBelow55 extends WifiProfile {

	private static final String TAG = WifiProfileBelow55.class.getSimpleName();
	
	@Override
	public boolean applyConfig(WifiPolicy wifiPolicy, WifiAdminProfileSAFE wifi) {	
		initWifiAdminProfile(wifi);
		boolean result = wifiPolicy.setWifiProfile(mWifiAdminProfile);
		// When setWifiProfile fails, false is returned at once and none of the per-network setters
		// run.
		if(!result) {
			LogUtil.debug(TAG, "applyConfig-setWifiProfile: "+result);
			return result;
		}
		LogUtil.debug(TAG, "applyConfig-setWifiProfile: "+result);
		
		if (wifi.mStaticIpEnabled) {
			// Plain assignment works here because result is true at this point. From here on, &=
			// keeps any failure while later setters still run. Example: the DHCP call returns
			// false and setNetworkIp returns true, so result becomes false and stays false.
			result = wifiPolicy.setNetworkDHCPEnabled(mWifiAdminProfile.ssid, false);
			LogUtil.debug(TAG, "applyConfig-setNetworkDHCPEnabled: "+result);
			result &= wifiPolicy.setNetworkIp(mWifiAdminProfile.ssid, wifi.mStaticIp);
			LogUtil.debug(TAG, "applyConfig-setNetworkIp: "+result);
		}		
		// The gateway, DNS and subnet mask are sent whenever they are non-empty, even when
		// mStaticIpEnabled is false.
		if (!TextUtils.isEmpty(wifi.mStaticGateway)) {
			result &= wifiPolicy.setNetworkGateway(mWifiAdminProfile.ssid, wifi.mStaticGateway);
			LogUtil.debug(TAG, "applyConfig-setNetworkGateway: "+result);
		}		
		if (!TextUtils.isEmpty(wifi.mStaticPrimaryDns)) {
			result &= wifiPolicy.setNetworkPrimaryDNS(mWifiAdminProfile.ssid, wifi.mStaticPrimaryDns);
			LogUtil.debug(TAG, "applyConfig-setNetworkPrimaryDNS: "+result);
		}		
		if (!TextUtils.isEmpty(wifi.mStaticSecondaryDns)) {
			result &= wifiPolicy.setNetworkSecondaryDNS(mWifiAdminProfile.ssid, wifi.mStaticSecondaryDns);
			LogUtil.debug(TAG, "applyConfig-setNetworkSecondaryDNS: "+result);
		}
		if (!TextUtils.isEmpty(wifi.mStaticSubnetMask)) {
			result &= wifiPolicy.setNetworkSubnetMask(mWifiAdminProfile.ssid, wifi.mStaticSubnetMask);
			LogUtil.debug(TAG, "applyConfig-setNetworkSubnetMask: "+result);
		}
		return result;
	}

	@Override
	public void initWifiAdminProfile(WifiAdminProfileSAFE wifi) {
		// A new object on every call means nothing from an earlier call carries over.
		mWifiAdminProfile = new WifiAdminProfile();
		mWifiAdminProfile.ssid = wifi.mSSID;
		mWifiAdminProfile.anonymousIdentity = wifi.mAnonymousIdentity;	
		mWifiAdminProfile.caCertificate = wifi.mCACertificate;		
		mWifiAdminProfile.clientCertification = wifi.mClientCertification;	
		mWifiAdminProfile.password = wifi.mPassword;	
		mWifiAdminProfile.phase2 = wifi.mPhase2;	
		mWifiAdminProfile.privateKey = wifi.mPrivateKey;	
		mWifiAdminProfile.psk = wifi.mPSK;	
		mWifiAdminProfile.security = wifi.mSecurity;	
		mWifiAdminProfile.userIdentity = wifi.mUserIdentity;	
		mWifiAdminProfile.wepKey1 = wifi.mWepKey1;
		mWifiAdminProfile.wepKey2 = wifi.mWepKey2;
		mWifiAdminProfile.wepKey3 = wifi.mWepKey3;
		mWifiAdminProfile.wepKey4 = wifi.mWepKey4;
		mWifiAdminProfile.wepKeyId = wifi.mWepKeyId;
	}
}
