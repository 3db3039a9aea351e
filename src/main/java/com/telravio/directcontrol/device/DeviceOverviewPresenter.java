/*
 * Callbacks through which device work reports back to a screen: a progress hint given as a string
 * resource, check-in and check-out results, a fetched password, a failure message and loaded
 * device data.
 */
package com.telravio.directcontrol.device;

import android.support.annotation.StringRes;

import com.telravio.android.rest.data.Device;
import com.telravio.android.rest.data.DeviceLapmAccount;

public interface DeviceOverviewPresenter {
    void showProgress(@StringRes int hintRes);
    void onCheckedIn();
    void onCheckedOut();
    void onPasswordFetched(String password);
    void onLapmActionFailed(String msg);
    void onDeviceLampAccountLoaded(DeviceLapmAccount deviceLapmAccount);
    void onDeviceLoaded(Device device);
}
