/*
 * Declares an empty abstract base that implements the Wi-Fi profile manager interface and adds no
 * methods.
 */
package com.telravio.directcontrol.wifi;

public abstract class AbstractWifiProfileManager implements WifiProfileManagerInterface {

}
