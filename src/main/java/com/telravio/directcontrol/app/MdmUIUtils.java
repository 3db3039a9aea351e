package com.telravio.directcontrol.app;

import android.app.Activity;
import android.app.AlertDialog;

import java.lang.ref.WeakReference;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.UnenrollUtil;

/*******************************************************************************
 * 
 * Telravio Mobile Direct Control application MDM UI utility class.
 ******************************************************************************/
public final class MdmUIUtils
{
    // True if the dialog has shown.
    private static boolean sDialogShowed = false;

    // Activity that the shown dialog belongs to.
    private static WeakReference<Activity> sDialogActivity = null;

    /**
     * Not instantiable; only static helpers.
     */
    private MdmUIUtils() {

    }

    /*******************************************************************************
     * Show unenroll dialog for unmanaged MDM provider changed.
     ******************************************************************************/
    public static void showUnenrollForMDMChanged(final Activity activity) {
        // The static flag keeps repeated calls, from this or any other activity, from stacking
        // several copies of the dialog.
        final Activity shownOn = sDialogActivity == null ? null : sDialogActivity.get();
        if (!sDialogShowed || shownOn == null || shownOn.isDestroyed()) {
            new AlertDialog.Builder(activity).setTitle(R.string.title_warning).setMessage(R.string.dialog_unenroll_for_mdm_changed)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        UnenrollUtil.unenroll(activity);
                        activity.finish();
                        // The flag is cleared only here. With the dialog not cancelable, OK is its
                        // only exit; a dialog whose activity was destroyed no longer counts as shown.
                        sDialogShowed = false;
                    }).setCancelable(false).create().show();
            sDialogShowed = true;
            sDialogActivity = new WeakReference<>(activity);
        }
    }
}
