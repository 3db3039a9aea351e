/*
 * Finishes managed provisioning for this app by reading the admin extras bundle from the
 * provisioning intent and setting the device up either as device owner or as a work-profile owner.
 * setup picks the branch: the device-owner path stores server and login settings, grants runtime
 * permissions, allows lock task mode and opens the login screen. The profile-owner path saves
 * admin preferences and the device identity, enables and names the profile, grants permissions and
 * passes on the one-time code. Every DevicePolicyManager call uses the admin component resolved
 * once in the constructor.
 */
package com.telravio.directcontrol.afw;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.model.DeviceProfile;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.DeviceUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.utilities.AppUtils;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.assertj.core.util.Arrays;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * helper to handle both Android for work and device owner/profile complete provision flow
 * NOTE: Device Owner and Profile Owner provision are handled with different logic, do not try the refactor them into a
 * common method for now!!!
 */
@RequiresApi(value = Build.VERSION_CODES.LOLLIPOP)
public class AfwSetupHelper {
    private static final String TAG = AfwSetupHelper.class.getSimpleName();

    /**
     * Set as the action of the login intent that the profile-owner path starts below Android Q.
     */
    public static final String ACTION_AFW_SETUP = "com.telravio.directcontrol.afw.ACTION_AFW_SETUP";
    public static final String ACTION_AFW_SETUP_COMPLETE = "com.telravio.directcontrol.afw.ACTION_AFW_SETUP_COMPLETE";
    private Context mContext;
    private DevicePolicyManager mManager;
    private ComponentName mDAReceiver;

    public AfwSetupHelper(final @NonNull Context context) {
        this.mContext =context;
        mManager =  (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Admin component that every DevicePolicyManager call in this class acts as; the calls
        // need it to be the active owner admin.
        mDAReceiver  = DAReceiver.getComponentName(mContext);
    }

    /***
     * setup the device owner or profile owner context based on the provision flow
     */
    public void setup(final @NonNull Intent provisionIntent) {
        // Admin extras from provisioning; this may be null, which the device-owner path tolerates
        // but the profile-owner path does not.
        PersistableBundle persistableBundle = provisionIntent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        // The branch depends only on whether this app is device owner; any other case is handled
        // as profile owner.
        if (AfwUtils.isClientDeviceOwner(mContext)){
            handleDeviceOwner(mContext, persistableBundle);
        }else{
            // Without the extras there is no OTP or password to sign in with, so the profile-owner
            // flow cannot finish.
            if (persistableBundle == null){
                LogUtil.error(TAG, "No data sent for profile creation, abort flow");

                // Delete the profile
                mManager.wipeData(0);
                // Stops here so that handleProfileOwner is never reached with a null bundle.
                return;
            }

            handleProfileOwner(mContext, persistableBundle);
        }
    }

    private void handleDeviceOwner(final @NonNull Context context, final @Nullable PersistableBundle persistableBundle) {
        try {
            // A missing bundle only skips saving settings; permissions, lock task and login still
            // go ahead.
            if ( persistableBundle != null)
                savePreferenceForDeviceOwner(persistableBundle);

            // The device-owner grant list also includes both location permissions, which the
            // profile-owner list leaves out.
            AfwUtils.grantPermission(context,  mDAReceiver, context.getPackageName(),
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);

            //set lock task mode for DO
            mManager.setLockTaskPackages(mDAReceiver, Arrays.array(context.getPackageName()));

            // then display login screen
            context.startActivity(new Intent(context, LoginMfaActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } catch (SecurityException ex) {
            // A SecurityException from any step skips the remaining ones, so for example a failed
            // grant means the login screen is not opened.
            LogUtil.error(TAG, "handleDeviceOwner Failed!!!", ex);
        }
    }

    private void handleProfileOwner(Context context, @NonNull PersistableBundle persistableBundle) {
        try {
            // Runs first so that the admin preferences, UDID and password are in place before the
            // profile is enabled and login begins.
            savePreferenceForProfileOwner(context, persistableBundle);

            AfwUtils.enableCrossProfileCommunication(context, mDAReceiver);

            // Set profile name
            mManager.setProfileName(mDAReceiver, context.getString(R.string.app_name));

            // Enable the profile
            mManager.setProfileEnabled(mDAReceiver);

            // null allows all input methods
            boolean success = mManager.setPermittedInputMethods(mDAReceiver, null);
            LogUtil.info(TAG, "setPermittedInputMethods: " + success);

            AfwUtils.grantPermission(context,  mDAReceiver, context.getPackageName(),
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.CAMERA);

            // Below Q the login screen opens at once with the OTP as an extra; the OTP may be null
            // if the bundle lacks it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Intent intent = new Intent(context, LoginMfaActivity.class).setAction(ACTION_AFW_SETUP).putExtra("user_otp_code", persistableBundle.getString("user_otp_code")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } else {
                //From Q on, the OTP is stored in prefs_otp instead of starting the login activity here.
                TelravioPreferenceUtils.putString("prefs_otp", persistableBundle.getString("user_otp_code"));
            }
        } catch (SecurityException ex) {
            // As with the device owner, a SecurityException skips every later step, including
            // passing on the OTP.
            LogUtil.error(TAG, "handleProfileOwner Failed!!!", ex);
        }
    }

    private void savePreferenceForDeviceOwner(@NonNull PersistableBundle persistableBundle){
        // Save the LOGINURL to the preference
        String loginUrl = persistableBundle.getString("LOGINURL");
        // Empty or missing values leave any stored setting unchanged instead of clearing it.
        if ( StringUtils.isNotEmpty(loginUrl) ){
            TelravioPreferenceUtils.putString("LOGINURL",loginUrl);
        }

        // Save the "ENABLE_CERT_PINNING"
        String enableCertPinning = persistableBundle.getString("ENABLE_CERT_PINNING");
        if ( StringUtils.isNotEmpty(enableCertPinning) ) {
            // Boolean.valueOf returns true only for "true" in any case, so "TRUE" gives true and
            // "yes" or "1" give false.
            TelravioPreferenceUtils.putBoolean("ENABLE_CERT_PINNING",Boolean.valueOf(enableCertPinning));
        }

        // Save the "PIN_PROD_SERVER"
        String pinProdPinning = persistableBundle.getString("PIN_PROD_SERVER");
        if ( StringUtils.isNotEmpty(pinProdPinning) ){
            TelravioPreferenceUtils.putBoolean("PIN_PROD_SERVER", Boolean.valueOf(pinProdPinning));
        }

        final String username = persistableBundle.getString("AFW_ADMIN_PROVISIONED_USERNAME");
        // The key is read exactly as spelled here, so the admin extras must use the same spelling.
        final String password = persistableBundle.getString("AFW_ADMIN_PROVISIONED_PASSSWORD");
        // Credentials are saved only as a pair; a username without a password stores nothing.
        if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
            LogUtil.info(TAG, "Username password set by admin");

            // Stored as a JSON string, for example {"username":"u","password":"p"}.
            JSONObject object = new JSONObject();
            try {
                object.put("username", username);
                object.put("password", password);
                AppUtils.setLoginCredentials(object.toString());
            } catch (JSONException ex) {
                LogUtil.error(TAG, "Failed to parse ", ex);
            }
        }
    }

    private void savePreferenceForProfileOwner(Context context, @NonNull PersistableBundle persistableBundle) {
        //save preference values set by admin to Preference
        savePreferenceValues(persistableBundle.getString("prefs_value"));

        // The UDID is saved into the shared device profile before any login state is set up.
        DeviceProfile deviceProfile = BaseComponentHolder.getBaseComponent().getDeviceProfile();
        String udid = DeviceUtils.getDeviceUDID(context);
        //save UDID first
        deviceProfile.setDeviceUDID(udid);

        //enable debug mode
        boolean isDebugMode = TelravioPreferenceUtils.getBoolean("ENABLE_LOGGING", false);
        LogUtil.info(TAG, "isDebugMode " + isDebugMode);
        LogUtil.setLogLevel(isDebugMode);

        //we reset singleton here to make sure no leftover info from previous login
        ADevice.resetInstance();
        String pw = persistableBundle.getString("login_password");
        ADevice.getInstance(context).password = pw;
    }

    /**
     * Copies a flat JSON object of admin settings into preferences, keeping each value's type.
     */
    private void savePreferenceValues(String prefsValue) {
        if (prefsValue == null) {
            LogUtil.info(TAG, "savePreferenceValues: no prefs_value sent");
            return;
        }
        try {
            // All keys go through one editor so they are written together by the single commit at
            // the end.
            SharedPreferences.Editor editor = TelravioPreferenceUtils.getEditor();
            // If the string is not valid JSON this throws, the outer catch logs it, and nothing is
            // committed.
            JSONObject prefsObj = new JSONObject(prefsValue);
            Iterator<String> keys = prefsObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A failure on one key is logged and the loop moves on to the next key.
                try {
                    Object obj = prefsObj.get(key);
                    if (obj instanceof String) {
                        editor.putString(key, (String) obj);
                        continue;
                    }
                    // Only String, Integer and Boolean values are stored; others are skipped
                    // silently, for example 1.5 parses as Double, 3000000000 as Long, and nested
                    // objects or arrays also fail every check.
                    if (obj instanceof Integer) {
                        editor.putInt(key, (Integer) obj);
                        continue;
                    }
                    if (obj instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) obj);
                    }
                } catch (JSONException e) {
                    LogUtil.error(TAG, "savePreferenceValues", e);
                }
            }

            // commit writes synchronously, so the values are readable as soon as this returns.
            editor.commit();

        } catch (JSONException e) {
            LogUtil.error(TAG, "savePreferenceValues", e);
        }
    }
}
