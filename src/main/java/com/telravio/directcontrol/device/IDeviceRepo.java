/*
 * Contract for the device cache: lookups by device id, checkout id and password updates for a
 * device's lapm account, and bulk replacement of the device list. In DeviceRepository the maps
 * stay empty until initCache loads them from the database.
 */
package com.telravio.directcontrol.device;

import com.telravio.android.rest.data.Device;
import com.telravio.android.rest.data.DeviceLapmAccount;

import java.util.List;

/**
 * device repository interface
 *
 */

public interface IDeviceRepo {
    void updateDeviceCheckoutId(String deviceID, String id);
    void updateDevicePasswordCache(String deviceID, String password);
    void removeLocalCheckout(String deviceID);
    String getDeviceCheckoutPassword(String deviceID);
    Device getDeviceFromCache(String deviceID);
    DeviceLapmAccount getDeviceLapmAccountFromCache(String deviceID);
    List<Device> getDevices();
    void initCache();
    void updateDevices(List<Device> devices);
    void updateLapmAccount(String id, DeviceLapmAccount deviceLapmAccount);
}
