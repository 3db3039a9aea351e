package com.telravio.directcontrol.app.activity;

import android.preference.PreferenceActivity;

/**
 * Root of the app's preference screens.
 */
public class BasePreferenceActivity extends PreferenceActivity {
}
