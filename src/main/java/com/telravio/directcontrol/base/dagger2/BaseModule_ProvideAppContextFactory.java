package com.telravio.directcontrol.base.dagger2;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Unscoped: each get() asks the module again, which hands back the context it was built with.
 */
public final class BaseModule_ProvideAppContextFactory implements Factory<Context> {
    private final BaseModule module;

    public BaseModule_ProvideAppContextFactory(BaseModule module) {
        this.module = module;
    }

    @Override
    public Context get() {
        return Preconditions.checkNotNull(
                module.provideAppContext(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<Context> create(BaseModule module) {
        return new BaseModule_ProvideAppContextFactory(module);
    }
}
