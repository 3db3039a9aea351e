/*
 * Adds the proxy and static IP fields to the profile for the middle version branch. The whole
 * profile is applied with a single setWifiProfile call instead of the parent's per-network
 * setters.
 */
package com.telravio.agent.samsung.enterprise.wifi;

import android.app.enterprise.WifiPolicy;
import android.text.TextUtils;

import com.telravio.agent.samsung.aidl.WifiAdminProfileSAFE;

class WifiProfile55OrAbove extends WifiProfileBelow55 {

	@Override
	public boolean applyConfig(WifiPolicy wifiPolicy, WifiAdminProfileSAFE wifi) {
		// This must run first because it replaces mWifiAdminProfile with a new object built from
		// wifi.
		initWifiAdminProfile(wifi);
		return wifiPolicy.setWifiProfile(mWifiAdminProfile);
	}

	@Override
	public void initWifiAdminProfile(WifiAdminProfileSAFE wifi) {
		super.initWifiAdminProfile(wifi);
		mWifiAdminProfile.proxyState = wifi.mProxyState;
		// Null or empty strings are skipped, so those profile fields keep whatever the newly
		// created WifiAdminProfile holds. proxyState, proxyPort and staticIpEnabled are copied
		// even when they are zero or false.
		if (!TextUtils.isEmpty(wifi.mProxyHostname)) {
			mWifiAdminProfile.proxyHostname = wifi.mProxyHostname;
		}
		mWifiAdminProfile.proxyPort = wifi.mProxyPort;
		if (!TextUtils.isEmpty(wifi.mProxyPacUrl)) {
			mWifiAdminProfile.proxyPacUrl = wifi.mProxyPacUrl;
		}
		if (!TextUtils.isEmpty(wifi.mProxyUsername)) {
			mWifiAdminProfile.proxyUsername = wifi.mProxyUsername;
		}
		if (!TextUtils.isEmpty(wifi.mProxyPassword)) {
			mWifiAdminProfile.proxyPassword = wifi.mProxyPassword;
		}
		if (!TextUtils.isEmpty(wifi.mStaticGateway)) {
			mWifiAdminProfile.staticGateway = wifi.mStaticGateway;
		}
		if (!TextUtils.isEmpty(wifi.mStaticIp)) {
			mWifiAdminProfile.staticIp = wifi.mStaticIp;
		}
		if (!TextUtils.isEmpty(wifi.mStaticPrimaryDns)) {
			mWifiAdminProfile.staticPrimaryDns = wifi.mStaticPrimaryDns;
		}
		if (!TextUtils.isEmpty(wifi.mStaticSecondaryDns)) {
			mWifiAdminProfile.staticSecondaryDns = wifi.mStaticSecondaryDns;
		}
		if (!TextUtils.isEmpty(wifi.mStaticSubnetMask)) {
			mWifiAdminProfile.staticSubnetMask = wifi.mStaticSubnetMask;
		}
		mWifiAdminProfile.staticIpEnabled = wifi.mStaticIpEnabled;
	}
}
