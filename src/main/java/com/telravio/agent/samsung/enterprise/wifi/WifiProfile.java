/*
 * Base for version-specific builders. initWifiAdminProfile fills the shared mWifiAdminProfile from
 * a WifiAdminProfileSAFE, and applyConfig hands it to a WifiPolicy.
 */
package com.telravio.agent.samsung.enterprise.wifi;

import android.app.enterprise.WifiAdminProfile;
import android.app.enterprise.WifiPolicy;

import com.telravio.agent.samsung.aidl.WifiAdminProfileSAFE;

public abstract class WifiProfile {
	
	private static final String TAG = WifiProfile.class.getSimpleName();
	protected WifiAdminProfile mWifiAdminProfile;
	
	public abstract void initWifiAdminProfile(WifiAdminProfileSAFE wifi);
	
	public abstract boolean applyConfig(WifiPolicy wifiPolicy, WifiAdminProfileSAFE wifi);
}
