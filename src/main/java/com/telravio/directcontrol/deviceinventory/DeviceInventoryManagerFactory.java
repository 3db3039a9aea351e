package com.telravio.directcontrol.deviceinventory;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.SamsungAgentManager;

/**
 * This is a factory class to return corresponding DeviceInventoryManager implementation
 * according to the current device.
 *
 */
public final class DeviceInventoryManagerFactory {
	/**
	 * Log tag only. The factory keeps no other state.
	 */
	private static final String TAG = "DeviceInventoryManagerFactory";
    /**
     * Static access only. No instances are made.
     */
    private DeviceInventoryManagerFactory() {
    	
    }
    
    /**
     * According to the device type it returns corresponding implementation of DeviceInventoryManager.
     * @return DeviceInventoryManager instance, or null if it is not SAFE type
     */
    public static DeviceInventoryManager getInventoryManager() {
    	// Stays null unless the device is SAFE. Every caller has to check for null.
    	DeviceInventoryManager dm = null;
    	SamsungAgentManager sam = SamsungAgentManager.getInstance();
    	
		// check samsung agent manager for SAFE device
		if(sam.isSAFEDevice()){
			LogUtil.debug(TAG, "this is a SAFE device");
			// The device type is checked on every call. Nothing is cached by the factory.
			dm = DeviceInventoryManagerSAFE.getInstance();
		}
		return dm;
    }
}
