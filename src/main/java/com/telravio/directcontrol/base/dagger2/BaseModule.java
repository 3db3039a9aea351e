/*
 * Dagger module that hands out the Context given to its constructor, returning that same reference
 * on every request.
 */
package com.telravio.directcontrol.base.dagger2;

import android.content.Context;

import dagger.Provides;

@dagger.Module
public class BaseModule {
    Context appContext;
    public BaseModule(Context context){
        appContext = context;
    }

    @Provides
    public Context provideAppContext(){
        return appContext;
    }
}
