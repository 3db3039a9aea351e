/*
 * Android binds this DeviceAdminService subclass on API 26 and later. It registers the package and
 * Wi-Fi receivers and the account listener when it is created, and removes them all when it is
 * destroyed.
 */
package com.telravio.directcontrol.deviceadminservices;

import android.support.annotation.RequiresApi;

import com.telravio.agent.samsung.utils.LogUtil;

@RequiresApi(26)
public class DeviceAdminService extends android.app.admin.DeviceAdminService {
    private static final String TAG = DeviceAdminService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.info(TAG, "service created");
        ServiceUtil.registerAllReceivers(getApplicationContext());
        ServiceUtil.registerAccountListener(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info(TAG, "service destroyed");

        ServiceUtil.unregisterAllReceivers(getApplicationContext());
        ServiceUtil.unRegisterAccountListener();
    }
}
