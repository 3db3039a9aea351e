/*
 * Dagger singleton component exposing the application Context and one DeviceProfile, with
 * BaseModule supplying the context and DeviceProfileModule building the profile.
 */
package com.telravio.directcontrol.base.dagger2;

import android.content.Context;

import com.telravio.android.model.DeviceProfile;

import dagger.Component;

import javax.inject.Singleton;

@Component(modules =
        {
                BaseModule.class,
                DeviceProfileModule.class
        })
@Singleton
public interface BaseComponent {
    Context getAppContext();
    DeviceProfile getDeviceProfile();
}
