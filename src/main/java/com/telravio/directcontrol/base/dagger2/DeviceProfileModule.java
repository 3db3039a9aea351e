/*
 * Gathers device facts from the utility classes into a DeviceProfile builder and wraps it together
 * with the context. The @Singleton scope lets the component build the profile once and reuse it.
 */
package com.telravio.directcontrol.base.dagger2;

import android.content.Context;

import com.telravio.android.model.DeviceProfile;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.DeviceUtils;
import com.telravio.android.utils.RootUtils;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class DeviceProfileModule {
    @Provides
    @Singleton
    public DeviceProfile provideAppProfile(Context context){
        // Every probe runs eagerly, in this order, on each direct call of this method; only the
        // component's cached provider limits it to one run. The Knox API level and Knox SDK
        // version are read without the context.
        DeviceProfile.DeviceProfileBuilder builder = new DeviceProfile.DeviceProfileBuilder().setDeviceUDID(DeviceUtils.getDeviceUDID(context))
                .setRoot(RootUtils.isDeviceRooted(context))
                .setPrimaryUser(DeviceUtils.isPrimaryUser(context))
                .setImei(DeviceUtils.getIMEI(context))
                .setSupportingCalling(DeviceUtils.isSupportCalling(context))
                .setNfcSupport(DeviceUtils.isNfcAvailable(context))
                .setKnoxApiLevel(DeviceUtils.getKnoxApiLevel())
                .setAfwCapable(DeviceUtils.isAfwCapableDevice(context))
                .setInAfwMode(AfwUtils.isInAfwMode(context))
                .setSafeSdkVersion(DeviceUtils.getDeviceMDMVersion(context))
                .setKnoxSdkVersion(DeviceUtils.getKnoxSDKVersion());
        return new DeviceProfile(context, builder);
    }
}
