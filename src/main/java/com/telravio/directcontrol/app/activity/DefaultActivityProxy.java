/*
 * Supplies the neutral answers for ActivityProxy: every lifecycle callback is empty and the back
 * pre-check returns true, which is the value under which TelravioActivity goes on with back
 * navigation.
 */
package com.telravio.directcontrol.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Proxy that does nothing and allows back navigation; handlers override only the callbacks they
 * need.
 */
public class DefaultActivityProxy implements ActivityProxy {

    /**
     * Called after the activity's own super.onCreate; savedInstanceState is null on a first launch
     * and set only when the activity is recreated.
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    @Override
    public boolean preOnBackPressed(Activity activity) {
        // A subclass that returns false swallows the key: TelravioActivity then skips both
        // super.onBackPressed and the handlers' onBackPressed.
        return true;
    }

    @Override
    public void onBackPressed(Activity activity) {
    }
}
