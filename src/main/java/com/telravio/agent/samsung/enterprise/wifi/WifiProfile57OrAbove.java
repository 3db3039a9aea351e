/*
 * Also adds one AuthConfig to proxyAuthConfigList, but only when both the proxy username and
 * password are non-empty. super still sets the plain proxy fields.
 */
package com.telravio.agent.samsung.enterprise.wifi;

import android.text.TextUtils;

import com.telravio.agent.samsung.aidl.WifiAdminProfileSAFE;
import com.sec.enterprise.network.AuthConfig;

class WifiProfile57OrAbove extends WifiProfile55OrAbove {

	@Override
	public void initWifiAdminProfile(WifiAdminProfileSAFE wifi) {
		super.initWifiAdminProfile(wifi);
		if (!TextUtils.isEmpty(wifi.mProxyUsername) && !TextUtils.isEmpty(wifi.mProxyPassword)) {
			mWifiAdminProfile.proxyAuthConfigList.add(
					new AuthConfig(wifi.mProxyUsername, wifi.mProxyPassword));
		}
	}
}
