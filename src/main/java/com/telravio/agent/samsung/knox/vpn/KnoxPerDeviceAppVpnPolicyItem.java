package com.telravio.agent.samsung.knox.vpn;

/**
 * One package-to-VPN-profile mapping for the device. status holds one of the GP_STATUS_* values,
 * which match KnoxPerAppVpnPolicyItem.
 */
public class KnoxPerDeviceAppVpnPolicyItem {
	// The package name of the app
	public String packageName;

	// The vpn name of the app
	public String vpnName;

	// The status of the per-app-vpn policy item
	public int status;
	
	public static final int GP_STATUS_INIT = 0;//0: new item or update item
	public static final int GP_STATUS_DELETE = 1;//1: item to delete
	public static final int GP_STATUS_COMPLETE = 2;//2: applied successful
	
	public KnoxPerDeviceAppVpnPolicyItem(){		
	}
	
	public KnoxPerDeviceAppVpnPolicyItem(String pkgName, String vpnProfile, int status){
		this.packageName = pkgName;
		this.vpnName = vpnProfile;
		this.status = status;
	}
}
