package com.telravio.directcontrol.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Lifecycle callbacks an activity forwards to its behavior handlers, each called after the
 * framework's own handling, with the activity passed in.
 */
public interface ActivityProxy {
    void onCreate(Activity activity, Bundle savedInstanceState);

    void onSaveInstanceState(Activity activity, Bundle outState);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    /**
     * Asked before back navigation.
     *
     * @return false to keep the activity from handling the back key at all.
     */
    boolean preOnBackPressed(Activity activity);

    void onBackPressed(Activity activity);
}
