/*
 * Adapts DeviceProfileModule.provideAppProfile to a Provider. Each get() fetches a Context from
 * the supplied provider, calls the module and rejects a null result.
 */
package com.telravio.directcontrol.base.dagger2;

import android.content.Context;

import com.telravio.android.model.DeviceProfile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DeviceProfileModule_ProvideAppProfileFactory
        implements Factory<DeviceProfile> {
    private final DeviceProfileModule module;
    private final Provider<Context> appContextProvider;

    public DeviceProfileModule_ProvideAppProfileFactory(
            DeviceProfileModule module, Provider<Context> appContextProvider) {
        this.module = module;
        this.appContextProvider = appContextProvider;
    }

    /**
     * Unscoped: every call builds a new profile, which is why DaggerBaseComponent wraps this
     * factory in DoubleCheck.
     */
    @Override
    public DeviceProfile get() {
        return Preconditions.checkNotNull(
                module.provideAppProfile(appContextProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static entry point used by DaggerBaseComponent.initialize; it does the same as the
     * constructor.
     */
    public static Factory<DeviceProfile> create(
            DeviceProfileModule module, Provider<Context> appContextProvider) {
        return new DeviceProfileModule_ProvideAppProfileFactory(module, appContextProvider);
    }
}
