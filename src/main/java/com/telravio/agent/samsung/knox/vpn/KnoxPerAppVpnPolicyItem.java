package com.telravio.agent.samsung.knox.vpn;

/**
 * One package-to-VPN-profile mapping. A packageName of "*" applies the profile to all apps. status
 * holds one of the GP_STATUS_* values.
 */
public class KnoxPerAppVpnPolicyItem {
	// The package name of the app
	public String packageName;

	// The vpn name of the app
	public String vpnName;

	// The status of the per-app-vpn policy item
	public int status;
	
	public static final int GP_STATUS_INIT = 0;//0: new item or update item
	public static final int GP_STATUS_DELETE = 1;//1: item to delete
	public static final int GP_STATUS_COMPLETE = 2;//2: applied successful
	
	public KnoxPerAppVpnPolicyItem(){		
	}
	
	public KnoxPerAppVpnPolicyItem(String pkgName, String vpnProfile, int status){
		this.packageName = pkgName;
		this.vpnName = vpnProfile;
		this.status = status;
	}
}
