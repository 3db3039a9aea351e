/*
 * Builds the BaseComponent: the Builder collects modules, build() checks them, and initialize()
 * chains providers so the DeviceProfile factory pulls its Context from the BaseModule factory. The
 * profile provider is wrapped in DoubleCheck, so one profile is built per component instance and
 * then reused. getAppContext instead calls the module directly on every request.
 */
package com.telravio.directcontrol.base.dagger2;

import android.content.Context;

import com.telravio.android.model.DeviceProfile;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerBaseComponent implements BaseComponent {
    private BaseModule baseModule;
    private Provider<Context> provideAppContextProvider;
    private Provider<DeviceProfile> provideAppProfileProvider;

    private DaggerBaseComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {

        this.baseModule = builder.baseModule;
        this.provideAppContextProvider =
                BaseModule_ProvideAppContextFactory.create(builder.baseModule);
        // DoubleCheck stores the first result, which is how the @Singleton scope on
        // provideAppProfile is kept for this component instance; without it every getDeviceProfile
        // call would rerun all the device probes.
        this.provideAppProfileProvider =
                DoubleCheck.provider(
                        DeviceProfileModule_ProvideAppProfileFactory.create(
                                builder.deviceProfileModule, provideAppContextProvider));
    }

    @Override
    public Context getAppContext() {
        // Goes to the module directly rather than through provideAppContextProvider; a null
        // context fails here with a NullPointerException carrying this message.
        return Preconditions.checkNotNull(
                baseModule.provideAppContext(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public DeviceProfile getDeviceProfile() {
        return provideAppProfileProvider.get();
    }

    public static final class Builder {
        private BaseModule baseModule;
        private DeviceProfileModule deviceProfileModule;

        private Builder() {}

        public BaseComponent build() {
            // BaseModule needs a Context and has no default, so build fails without it;
            // DeviceProfileModule has a no-argument constructor and is created here when none was
            // set.
            if (baseModule == null) {
                throw new IllegalStateException(BaseModule.class.getCanonicalName() + " must be set");
            }
            if (deviceProfileModule == null) {
                this.deviceProfileModule = new DeviceProfileModule();
            }
            return new DaggerBaseComponent(this);
        }

        public Builder baseModule(BaseModule baseModule) {
            this.baseModule = Preconditions.checkNotNull(baseModule);
            return this;
        }

        public Builder deviceProfileModule(DeviceProfileModule deviceProfileModule) {
            this.deviceProfileModule = Preconditions.checkNotNull(deviceProfileModule);
            return this;
        }
    }
}
