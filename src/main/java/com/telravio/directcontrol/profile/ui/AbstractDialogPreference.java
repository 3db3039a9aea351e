/*
 * Gives preference click listeners a shared static dialog slot that closeDialog can dismiss from
 * anywhere.
 */
package com.telravio.directcontrol.profile.ui;

import android.app.AlertDialog;
import android.preference.Preference;

import com.telravio.agent.samsung.utils.LogUtil;

/**
 * Abstract dialog preference
 */
public abstract class AbstractDialogPreference implements Preference.OnPreferenceClickListener {
    private static final String TAG = "AbstractDialogPreference";
    protected static AlertDialog mAlertDialog;

    public static void closeDialog() {
        LogUtil.debug(TAG, "closeDialog-begin");
        // Only a showing dialog is dismissed and cleared; a hidden one stays referenced.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        LogUtil.debug(TAG, "closeDialog-end");
    }
}
