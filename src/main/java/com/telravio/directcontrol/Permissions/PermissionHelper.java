package com.telravio.directcontrol.Permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.PermissionUtils;
import com.telravio.directcontrol.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Runtime permissions request helper.
 * usage:
 *    1. create instance with required permission and requestCode
 *    2. PermissionHelper.setOnPermissionChangeListener(OnPermissionChangeListener);
 *    3. call start api instance.requestPermissions(); to start check and request permissions.
 *       It will return true if all the required permissions are granted. If not all the
 *       permission granted, it will request the permissions.
 *    4. add following code in your activity:
 *        @Override
 *        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
 *                                               @NonNull int[] grantResults) {
 *            if (requestCode == <the defined require code>) {
 *                instance.onRequestPermissionsResult(permissions, grantResults);
 *            }
 *        }
 *   5. Your OnPermissionChangeListener will receive a return values.
 *
 * Sample code:
 *   mPermissionHelper = new PermissionHelper(this, REQUEST_CODE, REQUIRED_PERMISSIONS)
 *       .setRedirectReasons(PERMISSION_EXPLANATION)
 *       .setOnPermissionChangeListener(new OnPermissionChangeListener() {
 *               @Override
 *               public boolean onPermissionGranted(Set<String> permissionsGranted,
 *                                               boolean isRequestAborted) {
 *                   ...
 *                   return true;
 *               }
 *       });
 *
 *   mPermissionHelper.requestPermissions();
 */
public class PermissionHelper {
    static final String TAG = "PermissionHelper";

    /**
     * A weak reference, so the helper does not keep a destroyed activity alive. Every entry point
     * becomes a no-op once the reference is cleared or the activity is finishing.
     */
    WeakReference<Activity> mActivity;
    int mRequestCode;
    String[] mPermissions;
    String mRedirectReasons;
    OnPermissionChangeListener mOnPermissionChangeListener;

    /**
     * Construct instance which performs a permission check and request on the specified activity
     *  with the specified permissions
     * @param activity  Activity which will be used to request permission from
     * @param requestCode callback request code.
     * @param permissions required permissions
     */
    public PermissionHelper(@NonNull Activity activity,
                            int requestCode, @NonNull String... permissions) {
        mActivity = new WeakReference<>(activity);
        mRequestCode = requestCode;
        mPermissions = permissions;
    }

    /**
     * Sets the message shown when the user is asked to go to the system settings
     * @param redirectReasons The reason we should redirect user to the system settings
     * @return complete operation return the instance of the PermissionHelper,
     *      so you can set the redirect on create instance e.g.
     *      new PermissionHelper().setRedirectReasons().setCallback().request();
     */
    public PermissionHelper setRedirectReasons(String redirectReasons) {
        mRedirectReasons = redirectReasons;
        return this;
    }

    /**
     * Sets the callback when any permission is granted or denied
     * @param listener The callback interface when any permission is granted or denied
     * @return complete operation return the instance of the PermissionHelper,
     *      so you can set the callback on create instance e.g.
     *      new PermissionHelper().setRedirectReasons().setCallback().request();
     */
    public PermissionHelper setOnPermissionChangeListener(OnPermissionChangeListener listener) {
        mOnPermissionChangeListener = listener;
        return this;
    }

    /**
     * Returns the requestCode of the PermissionHelper
     * @return The request code
     */
    public int getRequestCode() {
        return mRequestCode;
    }

    /**
     * Try to request the registered permissions that are not granted. If all the permissions
     * are already granted, it will notify the client
     * {@link OnPermissionChangeListener#onPermissionGranted(Set, boolean)}
     * @return Returns true if the permission has been granted, or false if not
     */
    public boolean requestPermissions() {
        // Returns false both when permissions are missing and when the activity is gone. When
        // everything is already granted, the listener is called synchronously with the full set.
        boolean hasPermission = false;

        Activity activity = getActivity();
        if (activity != null) {
            hasPermission = PermissionUtils.hasPermissionGranted(activity, mPermissions);
            LogUtil.debug(TAG, "HasPermission " + hasPermission + " requestCode " + mRequestCode);
            if (!hasPermission) {
                requestMissingPermissions();
            } else {
                // Built from mPermissions, so duplicate names collapse into one entry.
                permissionsChangedCallBack(new HashSet<String>(Arrays.asList(mPermissions)), false);
            }
        }
        return hasPermission;
    }

    /**
     * Callback when receive the permission granted result from the activity, please call this
     *   api when your activity onRequestPermissionsResult() function is triggered
     * @param permissions Required permissions array from activity callback
     * @param grantResults Result integer array from activity callback
     */
    public void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code is not checked here; the caller must filter by it. Names in the result
        // that are not among mPermissions are ignored.
        if (mPermissions != null) {
            Set<String> permissionGranted = new HashSet<>();
            for (String permission : mPermissions) {
                if (PermissionUtils.checkGrantedResult(permissions, grantResults, permission)) {
                    permissionGranted.add(permission);
                }
            }
            // The set may be empty when nothing was granted. The listener is still called with
            // isUserDeny false.
            permissionsChangedCallBack(permissionGranted, false);
        }
    }

    private void requestMissingPermissions() {
        Activity activity = getActivity();
        if (activity != null) {
            PermissionUtils.requestPermission(activity, mRequestCode, mPermissions);
        }
    }

    /**
     * The only path that reports isUserDeny true, and it always passes an empty set, as the
     * listener contract states.
     */
    private void userDenyPermission() {
        permissionsChangedCallBack(new HashSet<String>(), true);
    }

    /**
     * Nothing is reported when the activity is gone or finishing; the listener is not called.
     */
    private void permissionsChangedCallBack(@NonNull Set<String> permissionsGranted, boolean isUserDeny) {
        Activity activity;
        if ((activity = getActivity()) != null) {
            boolean intercepted = false;
            if (mOnPermissionChangeListener != null) {
                intercepted = mOnPermissionChangeListener.onPermissionGranted(permissionsGranted, isUserDeny);
            }

            // The listener decides on the redirect. Any non-deny call it does not intercept shows
            // the settings dialog, whatever the granted set holds, even when all permissions are
            // granted.
            if (!isUserDeny && !intercepted) {
                showRedirectToSettingDialog();
            }
        }
    }

    private void showRedirectToSettingDialog() {
        Activity activity = getActivity();
        // Without redirect reasons no dialog is shown, and the listener never receives a deny
        // callback.
        if (mRedirectReasons != null && activity != null) {
            // The dialog is not cancelable, so the user must pick a button. The settings button
            // reports nothing back; after returning, the caller has to call requestPermissions()
            // again to learn the new state.
            new AlertDialog.Builder(activity)
                    .setMessage(mRedirectReasons)
                    .setPositiveButton(R.string.permission_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            redirectToAppSetting();
                        }
                    })
                    .setNegativeButton(R.string.permission_dialog_deny, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            userDenyPermission();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * Redirect user to application setting page
     *   do nothing if context is have been released
     */
    private void redirectToAppSetting() {
        Activity activity = getActivity();
        if (activity != null) {
            // NEW_TASK opens settings in its own task. NO_HISTORY and EXCLUDE_FROM_RECENTS keep
            // the settings screen out of the back stack and the recents list.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + activity.getApplicationContext().getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(intent);
        }
    }

    /**
     * Get the Activity if it still valid
     * @return Activity if it's neither null nor finishing
     */
    private Activity getActivity() {
        // A finishing activity is treated as gone, so no dialog or request is started on a closing
        // screen.
        Activity activity = mActivity.get();
        if (activity != null && activity.isFinishing()){
            activity = null;
        }
        return activity;
    }

    /**
     * Listener notified with the result of a permission check or request
     */
    public interface OnPermissionChangeListener{
        /**
         * Callback when any permission is granted or denied
         *
         * @param permissionsGranted    Returns if the request permissions granted or not,
         *                              the empty set means no permission is granted
         * @param isRequestAborted      Returns if the permission is aborted by the user,
         *                      abort means when the redirect dialog is denied.
         *                      if the value is true, the permissionsGranted is empty.
         * @return  Return true if you do some other processing and do not want to redirect to
         *               system permission settings.
         *          Return false to go to system setting be process by PermissionHelper
         *  @see PermissionHelper#setRedirectReasons(String)
         */
        boolean onPermissionGranted(Set<String> permissionsGranted, boolean isRequestAborted);
    }
}
