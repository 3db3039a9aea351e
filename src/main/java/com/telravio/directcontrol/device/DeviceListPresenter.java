package com.telravio.directcontrol.device;

import com.telravio.android.rest.data.Device;

import java.util.List;

/**
 * Callbacks used by DeviceListController to update the device list UI
 */
public interface DeviceListPresenter {
	/**
	 * DeviceListController posts these calls through its handler and never makes them from the
	 * worker thread.
	 */
	void showProgress();
	void showDevicesLoadFailed(String message);
    void onDevicesLoaded(List<Device> devices);
}
