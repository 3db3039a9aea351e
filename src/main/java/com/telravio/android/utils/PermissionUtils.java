package com.telravio.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.telravio.agent.samsung.utils.LogUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Permission check and enforcement utils for Telravio Android Agent.
 *
 *
 * */

public class PermissionUtils {
    
    private static final String TAG = "PermissionUtils";

    public static boolean hasContactPermission(Context context) {
        return hasPermissionGranted(context, Manifest.permission.GET_ACCOUNTS);
    }

    public static boolean hasCameraPermission(Context context) {
        return hasPermissionGranted(context, Manifest.permission.CAMERA);
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasLocationPermission(Context context) {
        return hasPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasPhonePermission(Context context) {
        return hasPermissionGranted(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasPermissionGranted(Context context, String... permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param permission The permission to check
     * @return whether the requested permission is granted
     * */
    public static boolean checkGrantedResult(@NonNull String[] permissions, @NonNull int[] grantResults, String permission) {
        int permissionNumber =  permissions.length;
        int resultNumber = grantResults.length;
        //permissions and grantResults are expected to have the same length
        if (permissionNumber == resultNumber) {
            for (int i = 0; i < permissionNumber; i++) {
                if (StringUtils.equals(permissions[i], permission)) {
                    return grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
            return false;
        } else {
            LogUtil.warning(TAG, "permissionNumber " + permissionNumber + " resultNumber " + resultNumber + " not the same");
            return false;
        }
    }

    /**
     * Request a set of permissions defined in AndroidManifest.xml
     * @param activity The Activity to support this request
     * @param requestCode The request code of the permission request
     * @param permissions The permissions to request
     * */
    public static void requestPermission(@NonNull Activity activity, int requestCode, String... permissions) {
        if (permissions != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * Should show additional request informations to users
     * */
    public static boolean shouldShowRationale(Activity context, String permission) {
        boolean showRationale = false;

        if (permission != null && !hasPermissionGranted(context, permission)) {
            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(context, permission);
        }
        return showRationale;
    }

}
