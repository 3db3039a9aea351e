/*
 * Contract for adding a Wi-Fi profile and for updating an existing one with its password.
 */
package com.telravio.directcontrol.wifi;

public interface WifiProfileManagerInterface {

	public boolean addWifiProfile(WifiConfigObj input);

    public void updateWifiConfigWithPassword(WifiConfigObj p_wifi_object);

}
