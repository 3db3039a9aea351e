/*
 * Runs the work profile lifecycle for the device agent. It stores the enable-work-profile policy
 * from the cloud in the afw_profile_new table. It starts managed profile provisioning, passing a
 * one-time password and a JSON snapshot of preferences into the new profile, and later adds Google
 * accounts or a managed Google Play account inside that profile. One lazily built instance caches
 * the account mode, the Google account list and the managed-account token;
 * saveAfwGooglePlaySetupInfo fills them and the setup methods read them, so setup info has to be
 * fetched before setupGoogleAccountsWithToken can work. Background tasks fetch the password and
 * setup info and share one progress dialog, and after accounts change an alarm-driven retry
 * schedule polls the cloud until it reports the device account as managed.
 */
package com.telravio.directcontrol.afw;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.RestResult;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.DeviceUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.ProfileController;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.UnenrollUtil;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.db.DBUtils;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.security.SecurityPolicyManagerFactory;
import com.telravio.directcontrol.umc.UMCUtils;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.GenericBackgroundService;
import com.telravio.directcontrol.utilities.GenericUtil;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages Android for Work profile creation and Google Play setup.
 */
public final class AfwManager {

    /**
     * Request code given to startActivityForResult for profile provisioning, so the provisioning
     * result reaches the caller's onActivityResult with this value.
     */
    public static final int AFW_PROFILE_PROVISIONING_REQ_CODE = 999;

    /**
     * JSON keys of the payload that syncAfwUserAccountState sends when it asks the cloud for
     * account state. KEY_AFW_ACCOUNTS is filled only in Google account mode.
     */
    private static final String KEY_DEVICE_ID = "DeviceId";
    private static final String KEY_AFW_DEVICE_ID = "AfwDeviceId";
    private static final String KEY_AFW_ACCOUNTS = "AfwAccounts";
    
    
    private static final String TAG = "AfwManager";
    /**
     * Key in the setup info response that holds the managed Google Play account token. It is read
     * only when the response names the managed account mode.
     */
    private final static String KEY_AFW_ACCOUNT_MODE_MANAGE_GOOGLE_PLAY_ACCOUNT_TOKEN = "Token";

    /**
     * Keys read from the enable policy payload by handleEnableAfw. LoginUsers is an array of
     * dictionaries, and each dictionary must carry a UserName entry.
     */
    public final static String CLOUD_KEY_ENABLED_MANAGE_PROFILE = "EnableManagedProfiles";
    public final static String CLOUD_KEY_LOGIN_USERS = "LoginUsers";
    public final static String CLOUD_KEY_USER_NAME = "UserName";

    public enum PolicyState {
        PENDING, APPLIED, ERROR, DELETED
    }

    private enum AccountState {
        MANAGED, PENDING, PERSONAL
    }
    
    private DBAdapter mDbAdapter;                /*db adapter object reference */
    /**
     * Receiver for the profile-added broadcast. It is non-null only while registered, and it is
     * registered only on releases below Android M.
     */
    private AfwCallBackReceiver mAfwProfileAddedReceiver;
    /**
     * One spinner shared by every flow in this class. showProgressDialog reuses it while it is
     * non-null, so a second show call keeps the first dialog and its message.
     * dismissProgressDialog sets it back to null.
     */
    private ProgressDialog mDialog;

    /**
     * Managed Google Play token, held only in memory and set by saveAfwGooglePlaySetupInfo in
     * managed mode. Nothing in this class writes it to the table, so setupGoogleAccountsWithToken
     * finds it blank unless setup info was fetched since the instance was built.
     */
    private String mToken;

    /**
     * Payload keys treated as recognized for the enable policy. The static block below fills the
     * set once, when the class loads.
     */
    static Set<String> mRecongizedKey = new HashSet<String>();
    static {
        mRecongizedKey.add(CLOUD_KEY_ENABLED_MANAGE_PROFILE);
        mRecongizedKey.add(CLOUD_KEY_LOGIN_USERS);
        mRecongizedKey.add(CLOUD_KEY_USER_NAME);
        mRecongizedKey.add("EnabledSystemAppList");
    }

    /**
     * Local broadcast sent by handleAccountChanged after every account change, whether or not a
     * Google Play account ended up configured.
     */
    public final static String ACTION_GOOGLE_PLAY_SETUP_COMPLETED = "ACTION_GOOGLE_PLAY_SETUP_COMPLETED";

    public final static String AFW_ENABLE_PROFILE_IDENTIFIER = "com.telravio.mobile.androidforwork";

    /**
     * Packages whose widgets setupAFWWidgets allows to be shown across the work and personal
     * profile boundary.
     */
    private static final String GMAIL_PACKAGE = "com.google.android.gm";
    private static final String GOOGLE_CALENDER_PACKAGE = "com.google.android.calendar";
    private static final String GOOGLE_DRIVE_PACKAGE = "com.google.android.apps.docs";

    /**
     * Google account emails to add. They are loaded from the table when the instance is built and
     * replaced when setup info or old-cloud accounts arrive in Google account mode. convertToList
     * makes this an empty list, never null, when the stored string is null or not a JSON array.
     */
    private List<String> mGoogleAccounts;

    /**
     * Account mode string, compared with the AFW_ACCOUNT_MODE_ constants. Any other value, null
     * included, matches neither mode, and continueSetupGooglePlay then only logs an error.
     */
    private String mAccountMode;

    /**
     * Runs once, through getInstance. The persisted accounts and mode are read only here, so later
     * writes to the table from outside this instance do not reach these fields.
     */
    private AfwManager() {
        mDbAdapter = DBAdapter.getDBInstance();
        mGoogleAccounts = convertToList(mDbAdapter.getAfwUserEmailAccounts());
        mAccountMode = mDbAdapter.getAfwAccountMode();
    }

    /**
     * Keys of the admin extras bundle that enableAfw attaches to the provisioning intent.
     */
    public static final String LOGIN_PASSWORD = "login_password";
    public static final String USER_OTP_CODE = "user_otp_code";
    public static final String PREFS_VALUES = "prefs_value";    
    /**
     * Created on the first getInstance call. That method does no locking.
     */
    private static AfwManager mInstance;

    /**
     * Applies the enable-AFW policy payload and stores the sent Google accounts.
     * 
     * @param payloadDict policy payload
     * @return always true
     */
    public boolean handleEnableAfw(NSDictionary payloadDict) {
        LogUtil.info(TAG, "handleEnableAfw-begin");
        
        // A missing EnableManagedProfiles key counts as false and takes the removal path. A
        // present value is cast to NSNumber, so a value of another plist type throws
        // ClassCastException.
        boolean enableAfw = false;
        NSObject enableProfile = payloadDict.objectForKey(CLOUD_KEY_ENABLED_MANAGE_PROFILE);
        if(enableProfile != null){
            enableAfw = ((NSNumber)enableProfile).boolValue();
        }
        if (!enableAfw) {
            removeAndroidForWorkProfile();
            mDbAdapter.clear("afw_profile_new");
        } else {
            NSObject loginUserObj = payloadDict.objectForKey(CLOUD_KEY_LOGIN_USERS);
            JSONArray accounts = new JSONArray();
            if (loginUserObj != null) {
                // Each array entry is cast to NSDictionary and its UserName read with toString. An
                // entry without UserName therefore throws NullPointerException. Example: entries
                // with UserName a@x and b@x produce the JSON text ["a@x","b@x"].
                NSObject[] userObj = ((NSArray)payloadDict.objectForKey(CLOUD_KEY_LOGIN_USERS)).getArray();
                for (NSObject user : userObj) {
                    String userAccount = ((NSDictionary)user).objectForKey(CLOUD_KEY_USER_NAME).toString();
                    LogUtil.info(TAG, "User acccounts:" + userAccount);
                    accounts.put(userAccount);
                }
            } else {
                LogUtil.warning(TAG, "no google user accounts sent");
            }

            // Starts from the values that queryAfwTable returns and overwrites only enableAfw and
            // accounts before the replace write. No account list still stores "[]", not nothing.
            final ContentValues values = mDbAdapter.queryAfwTable();
            // SQLite stores the boolean true as 1, which is what isAfwPolicyEnabled later matches
            // with enableAfw=1.
            values.put("enableAfw", enableAfw);
            values.put("accounts", accounts.toString());
            long result = mDbAdapter.insertWithOnConflict("afw_profile_new", values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            LogUtil.info(TAG, "updated the afw profile table: " + result);
        }
        return true;
    }

    // Continues the Google Play setup according to the account mode.
    private void continueSetupGooglePlay(Activity activity) {
        // Managed mode keeps the spinner up, because setupGoogleAccountsWithToken shows the same
        // shared dialog and dismisses it from its own callbacks. The other branches finish
        // synchronously and dismiss it here.
        if(isManagedAccountMode()) {
            setupGoogleAccountsWithToken(activity);
        } else if(isGoogleAccountMode()) {
            setupGooglePlayWithGoogleAccounts(activity, false, null);
            dismissProgressDialog();
        } else {
            LogUtil.error(TAG, "should not hit here with unknown account mode: " + mAccountMode);
            dismissProgressDialog();
        }
    }

    /*
     * Clears the AFW policy and kicks off un-enrollment when running as AFW client.
     */
    public void removeAndroidForWorkProfile() {
        Context appContext = TelravioApplication.getAppInstance();
        mDbAdapter.clear("afw_profile_new");
        // Unenrollment starts only when this client owns the work profile or the enrollment was a
        // work profile enrollment. Otherwise clearing the stored policy is the only effect.
        if (AfwUtils.isClientProfileOwner(appContext) || AfwUtils.isAFWEnrollment(appContext)) {
            LogUtil.info(TAG,"Kick off un-enrollment due to AFW profile removal");
            UnenrollUtil.unenroll(true);
        }
    }

    /**
     * True when any row of afw_profile_new has enableAfw stored as 1. A null cursor or no matching
     * row gives false. The column value read inside is only logged and does not change the result,
     * and the cursor is closed before returning.
     */
    public boolean isAfwPolicyEnabled() {
        String[] columns = {
            "enableAfw"
        };
        String where = "enableAfw" + "=?";
        String[] whereArgs = {Integer.toString(1)};
        Cursor cursor = mDbAdapter.query("afw_profile_new", columns, where,
                whereArgs, null, null, null);
        boolean isAfwEnabled = false;
        if(cursor != null){
            if (cursor.moveToFirst()) {
                int val = cursor.getInt(DBUtils.getDBColumnIndex(cursor, "enableAfw"));
                LogUtil.info(TAG, "AFW Enable policy:" + val);
                isAfwEnabled = true;
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return isAfwEnabled;
    }

    public boolean isUnenrollRequired(Context context) {
        /* device is afw capable, the client is neither profile nor device owner,
         * but a work profile is configured.
         */
        if (BaseComponentHolder.getBaseComponent().getDeviceProfile().isAfwCapable()
                && !AfwUtils.isClientProfileOwner(context)
                && !AfwUtils.isClientDeviceOwner(context)
                && AfwUtils.isWorkProfileConfigured(context)) {
            return true;
        }
        return false;
    }

    /*
     * First creation of Android for work profile is an async process. Status of
     * the same can be notified to registered receiver.
     */
    public void registerAfwProfileCreationCallBack(Context context) {
        // Registers only when the device can host a work profile, the stored policy or the
        // enrollment type asks for one, and this client is not already the profile owner. On
        // Android M and above registerForCallback does nothing, so this call has no effect there.
        if (BaseComponentHolder.getBaseComponent().getDeviceProfile().isAfwCapable() && (isAfwPolicyEnabled() ||
                AfwUtils.isAFWEnrollment(context)) && !AfwUtils.isClientProfileOwner(context)) {
            LogUtil.info(TAG, "Afw device enrollment, profile creation pending, register to profile creation callback");
            registerForCallback();
        }
    }

    /**
     * On Android M and above this is always false, because registerForCallback never assigns the
     * receiver there.
     */
    public boolean hasRegisteredCallback() {
        return mAfwProfileAddedReceiver != null;
    }

    /**
     * Kept in preferences so it survives restarts. handleAccountChanged writes it from the count
     * of configured accounts.
     */
    public boolean isGooglePlaySetupComplete() {
        return TelravioPreferenceUtils.getBoolean("google_play_setup_complete",
                false);
    }

    public void setGooglePlaySetupComplete(boolean complete) {
        TelravioPreferenceUtils.putBoolean("google_play_setup_complete", complete);
    }

    /**
     * Reacts only to the managed-profile-added action. It unregisters itself before starting the
     * personal-side unenrollment, so a later broadcast of the same action does not reach it again.
     */
    private class AfwCallBackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;
            // A null intent leaves the action null, and StringUtils.equals treats null as no
            // match, so nothing runs.
            if (intent != null) {
                action = intent.getAction();
            }
            LogUtil.info(TAG, "Managed profile call back" + action);
            if (StringUtils.equals(action, "android.intent.action.MANAGED_PROFILE_ADDED")) {
                unregisterForCallback();
                UnenrollUtil.afwPersonalappUnenrollment(TelravioApplication.getAppInstance());
            }
        }
    };

    /**
     * Mirrors registerForCallback and does nothing on Android M and above. The field is cleared
     * only after a successful unregister. The IllegalArgumentException the platform throws for an
     * unknown receiver is logged, and the field keeps its value.
     */
    public void unregisterForCallback() {
        LogUtil.debug(TAG, "unregisterForCallback");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && mAfwProfileAddedReceiver != null) {
            try {
                Context context = TelravioApplication.getAppInstance();
                context.unregisterReceiver(mAfwProfileAddedReceiver);
                mAfwProfileAddedReceiver = null;
            } catch (IllegalArgumentException e) {
                LogUtil.warning(TAG, "No receiver registered", e);
            }
        }
    }

    /**
     * A second call while a receiver is held only logs. The receiver is registered on the
     * application context, so it does not depend on any activity staying alive.
     */
    private void registerForCallback() {
        LogUtil.debug(TAG, "registerForCallback");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (mAfwProfileAddedReceiver == null) {
                mAfwProfileAddedReceiver = new AfwCallBackReceiver();
                Context context = TelravioApplication.getAppInstance();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.MANAGED_PROFILE_ADDED");
                context.registerReceiver(mAfwProfileAddedReceiver, filter);
            } else {
                LogUtil.debug(TAG, "Receiver already registered");
            }
        }
    }

    /*
     * Collects the preferences handed over to the app within the work profile.
     */
    private static String getPreferecePayload() {
        TelravioApplication.getAppInstance().getApplicationContext();
        // Stays "" if building the JSON throws, and enableAfw then leaves PREFS_VALUES out of the
        // bundle.
        String jsonPrefs = "";
        JSONObject prefObj = new JSONObject();
        try {
            // String preferences are copied only when non-empty, so an unset key is left out of
            // the JSON rather than sent as an empty string.
            String strVal = TelravioPreferenceUtils.getString("DEVICE_UDID", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("DEVICE_UDID", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("POD_URL", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("POD_URL", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("MDMSERVER", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("MDMSERVER", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("LI_USERNAME", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("LI_USERNAME", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("LI_CUSTOMER", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("LI_CUSTOMER", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("LI_DISPLAY_NAME", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("LI_DISPLAY_NAME", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("MDMCHECKIN", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("MDMCHECKIN", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("telravio_customer_id", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("telravio_customer_id", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("telravio_user", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("telravio_user", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("LI_USERID", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("LI_USERID", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("LOGINURL", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("LOGINURL", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("EMAIL_ADDRESS", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("EMAIL_ADDRESS", strVal);
            }
            // Integer and boolean preferences are always copied, with the default used when unset.
            // LOG_LEVEL defaults to 3 and most booleans default to false.
            Integer intVal = TelravioPreferenceUtils.getInt("LOG_LEVEL", 3);
            prefObj.put("LOG_LEVEL", intVal);
            Boolean bVal = TelravioPreferenceUtils.getBoolean("TRUSTALLCERTS", false);
            prefObj.put("TRUSTALLCERTS", bVal);
            bVal = TelravioPreferenceUtils.getBoolean("ENABLE_LOGGING", false);
            prefObj.put("ENABLE_LOGGING", bVal);
            bVal = TelravioPreferenceUtils.getBoolean("ENROLLMENTPOSTPROCESSINGDONE", false);
            prefObj.put("ENROLLMENTPOSTPROCESSINGDONE", bVal);
            // Stored under pref_app_lock_pin, a key name that differs from the AppUtils method
            // that supplies the value.
            strVal = AppUtils.getAppPinSha1();
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("pref_app_lock_pin", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("APP_LOCK_SETTINGS", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("APP_LOCK_SETTINGS", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("PREF_USER_APP_INACTIVITY_SELECTION", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("PREF_USER_APP_INACTIVITY_SELECTION", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("pref_registered_tags", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("pref_registered_tags", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("AUTOLOCK_TIME_OUT", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("AUTOLOCK_TIME_OUT", strVal);
            }
            bVal = TelravioPreferenceUtils.getBoolean("PREF_USER_APP_LOCK_EXIT_SELECTION", false);
            prefObj.put("PREF_USER_APP_LOCK_EXIT_SELECTION", bVal);
            bVal = TelravioPreferenceUtils.getBoolean("LOCK_ON_EXIT", false);
            prefObj.put("LOCK_ON_EXIT", bVal);
            bVal = TelravioPreferenceUtils.getBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED", false);
            prefObj.put("PREF_MOBILE_AUTHENTICATOR_ENABLED", bVal);
            bVal = TelravioPreferenceUtils.getBoolean("PREF_SHOW_ALL_WEBAPP", false);
            prefObj.put("PREF_SHOW_ALL_WEBAPP", bVal);
            bVal = TelravioPreferenceUtils.getBoolean("DisableLocation", false);
            prefObj.put("DisableLocation", bVal);
            bVal = TelravioPreferenceUtils.getBoolean("prefs_authentication_always_show", false);
            prefObj.put("prefs_authentication_always_show", bVal);
            // These two keys were already read above. JSONObject.put replaces the earlier entry
            // with the same value, so each key still appears once in the output.
            strVal = TelravioPreferenceUtils.getString("LI_DISPLAY_NAME", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("LI_DISPLAY_NAME", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("LI_CUSTOMER", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("LI_CUSTOMER", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("LI_CUSTOMER_PICTURE", "");
            if (StringUtils.isNotEmpty(strVal)) {
                prefObj.put("LI_CUSTOMER_PICTURE", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("PREF_CLIENT_INSTALL_TYPE", "");
            // isNoneBlank also skips whitespace-only values, unlike the isNotEmpty checks used for
            // the other strings.
            if (StringUtils.isNoneBlank(strVal)) {
                prefObj.put("PREF_CLIENT_INSTALL_TYPE", strVal);
            }
            strVal = TelravioPreferenceUtils.getString("pref_umc_secret", "");
            if (StringUtils.isNoneBlank(strVal)) {
                prefObj.put("pref_umc_secret", strVal);
            }
            // Both pinning flags default to true when unset, unlike the other booleans copied
            // here.
            bVal = TelravioPreferenceUtils.getBoolean("ENABLE_CERT_PINNING", true);
            prefObj.put("ENABLE_CERT_PINNING", bVal);
            bVal = TelravioPreferenceUtils.getBoolean("PIN_PROD_SERVER", true);
            prefObj.put("PIN_PROD_SERVER", bVal);
            jsonPrefs = prefObj.toString();
        } catch (JSONException e) {
            LogUtil.error(TAG, "Error building json string:" + e.toString());
        }
        return jsonPrefs;
    }

    /**
     * Fetches setup info in the background and saves it, then continues setup on the UI thread or
     * shows the retry dialog. It binds to the enclosing instance, so the saved mode and token land
     * in the same fields that continueSetupGooglePlay reads.
     */
    class FetchAfwGooglePlaySetupInfo extends AsyncTask<Void, Void, Boolean> {
        private AfwManager mAfwManager;
        private Activity mActivity;

        FetchAfwGooglePlaySetupInfo(Activity activity) {
            mAfwManager = AfwManager.this;
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            mAfwManager.showProgressDialog(mActivity, R.string.afw_googleplay_setup);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                TelravioRestService restService = RestServiceFactory
                        .createRestService(TelravioApplication.getAppInstance());
                RestResult info = restService.getAfwGooglePlaySetupInfo();
                // Success needs a non-null result whose success flag is set and a save that wrote
                // a row. Any HTTP, JSON or IO exception leaves success false, and the user sees
                // the general error dialog.
                success = info != null && info.success ? true : false;
                if (success) {
                    success = mAfwManager.saveAfwGooglePlaySetupInfo(info.plainResult);
                }
            } catch (TelravioHttpException e) {
                LogUtil.error(TAG, e.getMessage());
            } catch (JSONException e) {
                LogUtil.error(TAG, e.getMessage());
            } catch (IOException e) {
                LogUtil.error(TAG, e.getMessage());
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (mActivity != null) {
                if (success) {
                    // continueSetupGooglePlay reads mAccountMode and mToken, which
                    // saveAfwGooglePlaySetupInfo has just set in the background step.
                    mAfwManager.continueSetupGooglePlay(mActivity);
                } else {
                    mAfwManager.showPlaystoreSetupErrorDialog(mActivity,
                            R.string.afw_googleplay_setup_error_googleplay_general);
                }
            } else {
                LogUtil.info(TAG, "the activity instance is null, do nothing.");
            }
        }
    }

    /**
     * Set by syncAfwUserAccountState once the cloud reports the account as managed. While it is
     * set, startFirstTimerForSync no longer arms the retry alarm.
     */
    public boolean setBindingGoogleComplete() {
        return TelravioPreferenceUtils.putBoolean("binding_google_complete", true);
    }

    public boolean isBindingGoogleComplete() {
        return TelravioPreferenceUtils.getBoolean("binding_google_complete", false);
    }

    /**
     * False for a null list and for an empty one.
     */
    public boolean hasGoogleAccount() {
        return (mGoogleAccounts != null && mGoogleAccounts.size() > 0);
    }

    /**
     * Parses the setup info JSON. AfwAccountMode is required; Google account mode also needs
     * AfwLoginUsers as a JSON array string, and managed mode needs Token. A missing key throws
     * JSONException, which is logged and gives false. The mode field is assigned before the later
     * keys are read, so it may already hold the new value on that failure. Blank input returns
     * false without touching any state.
     */
    public boolean saveAfwGooglePlaySetupInfo(String afwGooglePlaySetupInfoStr) {
        LogUtil.debug(TAG, "saveAfwGooglePlaySetupInfo-begin");
        long rowId = 0;
        ContentValues values = null;
        if (StringUtils.isNotBlank(afwGooglePlaySetupInfoStr)) {
            try {
                JSONObject afwGooglePlaySetupInfo = new JSONObject(afwGooglePlaySetupInfoStr);
                mAccountMode = afwGooglePlaySetupInfo.getString("AfwAccountMode");
                LogUtil.info(TAG, "mAccountMode: " + mAccountMode);
                values = mDbAdapter.queryAfwTable();
                values.put("afw_account_mode", mAccountMode);
                if (isGoogleAccountMode()) {
                    // Example: AfwLoginUsers holding ["a@x"] is stored as that text and becomes
                    // the one-entry list [a@x].
                    String accounts = afwGooglePlaySetupInfo.getString("AfwLoginUsers");
                    values.put("accounts", accounts);
                    mGoogleAccounts = convertToList(accounts);
                } else if(isManagedAccountMode()) {
                    // The token is kept only in this field. The row written below holds the mode
                    // but not the token.
                    mToken = afwGooglePlaySetupInfo.getString(KEY_AFW_ACCOUNT_MODE_MANAGE_GOOGLE_PLAY_ACCOUNT_TOKEN);
                } else {
                    LogUtil.error(TAG, "unknown account mode: " + mAccountMode);
                }
                // An unknown mode still writes the row with that mode. insertWithOnConflict
                // returns -1 on failure, so only a positive row id counts as success.
                rowId = mDbAdapter.insertWithOnConflict("afw_profile_new", values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            } catch (JSONException e) {
                LogUtil.error(TAG, "failed to save afw google play setup info", e);
            }
        }
        LogUtil.debug(TAG, "saveAfwGooglePlaySetupInfo-end success: " + rowId);
        return rowId > 0;
    }

    /**
     * Saves the google accounts sent by older clouds, in google account mode.
     * @param googleAccounts The google account string
     * @return true if DB write successfully
     */
    public boolean saveAfwGooglePlayGoogleAccountsForOldCloud(String googleAccounts) {
        LogUtil.debug(TAG, "saveAfwGooglePlayGoogleAccountsForOldCloud-begin googleAccounts: " + googleAccounts);
        // Forces Google account mode whatever mode was cached or stored before, then persists the
        // mode together with the accounts.
        mAccountMode = AFW_ACCOUNT_MODE_GOOGLE_ACCOUNT;
        mGoogleAccounts = convertToList(googleAccounts);
        ContentValues values = mDbAdapter.queryAfwTable();
        values.put("accounts", googleAccounts);
        values.put("afw_account_mode", mAccountMode);
        long rowId = mDbAdapter.insertWithOnConflict("afw_profile_new", values,
                SQLiteDatabase.CONFLICT_REPLACE);
        LogUtil.debug(TAG, "saveAfwGooglePlayGoogleAccountsForOldCloud: " + rowId);
        return rowId > 0;
    }

    public String getAfwAccountMode() {
        return mAccountMode;
    }

    public boolean isGoogleAccountMode() {
        // StringUtils.equals is null-safe, so a null mode returns false here and in
        // isManagedAccountMode.
        return StringUtils.equals(AFW_ACCOUNT_MODE_GOOGLE_ACCOUNT, mAccountMode);
    }

    public boolean isManagedAccountMode() {
        return StringUtils.equals(AFW_ACCOUNT_MODE_MANAGE_GOOGLE_PLAY_ACCOUNT, mAccountMode);
    }

    /**
     * Builds the instance on first use, which loads accounts and mode from the database on the
     * calling thread.
     */
    public static AfwManager getInstance() {
        if (mInstance == null) {
            mInstance = new AfwManager();
        }
        return mInstance;
    }

    public void enableAfw(final Activity activity, String otpCode) {
        LogUtil.debug(TAG, "enableAfw start");
        // Does nothing when the activity is null or the device cannot host a work profile. The OTP
        // fetched by the caller is then unused.
        if (activity != null && BaseComponentHolder.getBaseComponent().getDeviceProfile().isAfwCapable()) {
            /* the receiver is only registered below Android M */
            registerForCallback();
            Intent currIntent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
            // Android M and above take the admin component name. Older releases take the admin
            // package name extra instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                currIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                        DAReceiver.getComponentName(activity));
            } else {
                currIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
                        activity.getApplicationContext().getPackageName());
            }

            PersistableBundle infoBundle = new PersistableBundle();
            String prefValues = getPreferecePayload();
            // The preferences JSON is added only when building it succeeded and produced text.
            if (StringUtils.isNotEmpty(prefValues)) {
                infoBundle.putString(PREFS_VALUES, getPreferecePayload());
            }
            // The password and stored login password travel in the admin extras bundle. The
            // platform hands that bundle to the admin component in the new profile once
            // provisioning completes.
            infoBundle.putString(USER_OTP_CODE, otpCode);
            infoBundle.putString(LOGIN_PASSWORD, ADevice.getInstance(activity).password);
            currIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, infoBundle);
            LogUtil.info(TAG, "Initiate afw creation, start activity called ");
            // The provisioning result comes back to this activity under
            // AFW_PROFILE_PROVISIONING_REQ_CODE.
            activity.startActivityForResult(currIntent, AFW_PROFILE_PROVISIONING_REQ_CODE);
        }
    }

    /**
     * Entry point without a password: FetchOtpCode requests one in the background and calls the
     * two-argument overload only when it gets a non-empty result.
     */
    public void enableAfw(final Activity activity){
        FetchOtpCode fetchOtpCode = new FetchOtpCode(activity);
        fetchOtpCode.execute(new Void[0]);
    }

    class FetchOtpCode extends AsyncTask<Void, Void, String> {

        private Activity mActivity;
        private TelravioRestService mRestService;

        FetchOtpCode(Activity activity) {
            mActivity = activity;
            // The REST service is built when the task is constructed, on the caller's thread,
            // before execute starts the background step.
            mRestService = RestServiceFactory.createRestService(TelravioApplication.getAppInstance());
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(mActivity, R.string.afw_profile_creation_spinner_message);
        }

        @Override
        protected String doInBackground(Void... params) {
            String otpCode = null;
            try {
                // Requests a password for the AfwEnroll purpose. HTTP, JSON and IO failures are
                // logged and leave null, which onPostExecute treats as failure.
                otpCode = mRestService.getOneTimePassword(GenericUtil.OTP_USE.AfwEnroll.name());
            } catch (TelravioHttpException e) {
                LogUtil.error(TAG, e.getMessage());
            } catch (JSONException e) {
                LogUtil.error(TAG, e.getMessage());
            } catch (IOException e) {
                LogUtil.error(TAG, e.getMessage());
            }
            return otpCode;
        }

        @Override
        protected void onPostExecute(String result) {
            dismissProgressDialog();
            if (StringUtils.isNotEmpty(result)) {
                // On Android Q and above the password is also kept in the prefs_otp preference
                // before provisioning starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    TelravioPreferenceUtils.putString("prefs_otp", result);
                }
                enableAfw(mActivity, result);
            } else {
                LogUtil.error(TAG, "Failed to get auth token, required by app within afw profile");
                // Failure shows only an error alert. Provisioning is not started, so the user has
                // to trigger enableAfw again.
                new AlertDialog.Builder(mActivity).setTitle(R.string.webapps_sso_alert_error_title)
                        .setMessage(mActivity.getString(R.string.afw_profile_creation_error))
                        .setPositiveButton(android.R.string.ok, null).create().show();
            }
        }
    }

    /**
     * Takes one of two paths by role. As profile owner it launches the parent-side activity and
     * then wipes from a background task. Otherwise it re-enables the alias when the stored
     * unenrollment reason says a profile was created, or when a work profile is configured, and
     * then drops that stored reason.
     */
    public void handleUnEnrollment() {
        final Context appContext = TelravioApplication.getAppInstance();
        if(AfwUtils.isClientProfileOwner(appContext)){
            LogUtil.info(TAG,"Clear AFW profile.");
            redirectToParentApp(appContext);
            // Queued on a background thread so the polling sleeps below never block the caller's
            // thread.
            ThreadModule.getInstance().enqueueTask(
                    new Runnable() {
                        @Override
                        @RunOnBackgroundThread
                        public void run() {
                            int count = 0;
                            Context appContext = TelravioApplication.getAppInstance();
                            // Polls while the removal intent is still present. Each completed
                            // sleep lasts 500 ms and counts toward a limit of 5, so the wait is
                            // about 2.5 s at most before the wipe runs.
                            while(AfwUtils.hasWorkProfileRemovalIntent(appContext) && count < 5){
                                try {
                                    LogUtil.info(TAG, "Wait For parent activity to be started.");
                                    Thread.sleep(500);
                                    count++;
                                } catch (InterruptedException e) {
                                    LogUtil.warning(TAG, "Can't Sleep", e);
                                }
                            }
                            LogUtil.info(TAG,"AFW handleUnEnrollment called, wipe profile/device executed.");
                            SecurityPolicyManagerFactory.getSecurityManager().wipeDevice(1);
                        }
                    }
            );
        } else {
            if(UnenrollUtil.getUnEnrollmentReason() == UnenrollUtil.UNENROLLED_AFW_CREATED ||
                    AfwUtils.isWorkProfileConfigured(appContext)) {
                AfwUtils.enableAFWAlias(TelravioApplication.getAppInstance(), true);
                TelravioPreferenceUtils.remove("pref_unenrollment_reason");
            }
        }
    }

    /**
     * Launches the activity for the removal action from the application context, which is not an
     * activity and therefore needs FLAG_ACTIVITY_NEW_TASK.
     */
    private void redirectToParentApp(Context appContext) {
        String deviceID = DeviceUtils.getDeviceUDID(appContext);
        String umcSecret = UMCUtils.getUMCSecret();
        Intent intent;
        try {
            intent = new Intent("com.telravio.directcontrol.afw.removed").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The device ID and secret extras are added only when both are non-blank. Otherwise
            // the intent carries no extras.
            if (!StringUtils.isBlank(deviceID) && StringUtils.isNoneBlank(umcSecret)) {
                LogUtil.debug(TAG, "redirectToParentApp UMC Enrollment : " + deviceID);
                intent.putExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID", deviceID)
                        .putExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET", umcSecret);
            } else {
                LogUtil.debug(TAG, "redirectToParentApp Not UMC");
            }
            appContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.error(TAG, "activity Not found", e);
        }
    }

    /**
     * Mode strings compared with the mode value received from the cloud.
     */
    public static final String AFW_ACCOUNT_MODE_GOOGLE_ACCOUNT = "GoogleAccount";
    private static final String AFW_ACCOUNT_MODE_MANAGE_GOOGLE_PLAY_ACCOUNT = "ManagedGooglePlayAccount";
    /**
     * Retry schedule for the account sync: the first delay is 2 minutes, and each armed alarm adds
     * 15 minutes to the next delay. No alarm is armed once the delay reaches 60, so alarms go off
     * 2, 17, 32 and 47 minutes after successive arms and then stop.
     */
    private static final int ACCOUNT_SYNC_INTERVAL_MINUTES = 15;
    private static final int ACCOUNT_SYNC_DELAY_MAX_MINUTES = 60;
    private static final int DEFAULT_ACCOUNT_SYNC_DELAY_MINUTES = 2;

    /**
     * Resets the delay to its 2-minute start and arms the alarm, unless the cloud has already
     * confirmed the binding.
     */
    private void startFirstTimerForSync() {
        if (!isBindingGoogleComplete()) {
            TelravioPreferenceUtils.putInt("pref_afw_account_sync_timer",
                    DEFAULT_ACCOUNT_SYNC_DELAY_MINUTES);
            setAccountSyncAlarm();
        }
    }

    /**
     * Recomputes which Google Play accounts are configured and saves the setup-complete flag. It
     * then reloads the policy under the given identifier and starts or cancels the sync retries.
     * Finally it broadcasts the setup-completed action to local listeners.
     */
    public void handleAccountChanged() {
        List<String> accountsConfigured = AfwUtils.getConfiguredCloudGooglePlayAccounts(
                TelravioApplication.getAppInstance(), isManagedAccountMode(), mGoogleAccounts);
        boolean result = accountsConfigured.size() > 0;
        LogUtil.info(TAG, "AFW Google Play has been configured: " + result);
        setGooglePlaySetupComplete(result);
        ProfileController profileController = ProfileManager.getProfileController();
        profileController.loadPolicy("com.telravio.mobile.exchange.eas.androidforwork.");
        if (result) {
            startFirstTimerForSync();
        } else {
            cancelAccountSyncAlarm();
        }
        LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance())
                .sendBroadcast(new Intent(ACTION_GOOGLE_PLAY_SETUP_COMPLETED));
    }

    /**
     * Builds a PendingIntent with the same service, action and request code 0 as
     * setAccountSyncAlarm, so cancel matches the pending sync alarm.
     */
    private void cancelAccountSyncAlarm() {
        Context appConext = TelravioApplication.getAppInstance();
        Intent alarmIntent = new Intent(appConext, GenericBackgroundService.class);
        alarmIntent.setAction("com.telravio.directcontrol.action.AFW_ACCOUNT_SYNC");
        PendingIntent pendingIntent = PendingIntent.getService(appConext, 0, alarmIntent, 0);
        AlarmManager alarm = (AlarmManager) appConext.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pendingIntent);
    }

    private void setAccountSyncAlarm() {
        int val = TelravioPreferenceUtils.getInt("pref_afw_account_sync_timer",
                DEFAULT_ACCOUNT_SYNC_DELAY_MINUTES);
        LogUtil.info(TAG, "setAccountSyncAlarm: " + val);
        Context appConext = TelravioApplication.getAppInstance();
        Intent syncAlarmIntent = new Intent(appConext, GenericBackgroundService.class);
        syncAlarmIntent.setAction("com.telravio.directcontrol.action.AFW_ACCOUNT_SYNC");
        PendingIntent pendingIntent = PendingIntent.getService(appConext, 0, syncAlarmIntent, 0);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, val);
        AlarmManager alarm = (AlarmManager) appConext.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first leaves at most one pending sync alarm for this intent.
        alarm.cancel(pendingIntent);
        // The check-required flag is set on every call, even when the delay has passed the limit
        // and no alarm is armed.
        TelravioPreferenceUtils.putBoolean("pref_afw_check_req", true);
        // Example: a stored delay of 32 arms an alarm 32 minutes from now and saves 47. A stored
        // delay of 62 arms nothing.
        if (val < ACCOUNT_SYNC_DELAY_MAX_MINUTES) {
            LogUtil.info(TAG, "Account sync Alarm set :" + val);
            alarm.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
            val = val + ACCOUNT_SYNC_INTERVAL_MINUTES;
            TelravioPreferenceUtils.putInt("pref_afw_account_sync_timer", val);
        }
    }

    /**
     * Managed account mode: binding is done when any entry of UserAccountStatus has DeviceStatus
     * "Managed". A failed result, a blank body or a missing array gives false, while malformed
     * JSON throws to the caller.
     */
    private boolean doSyncAfwUserManagedPlayGoogleAccount(final RestResult syncResult) throws JSONException {
        String resultVal = syncResult.success ? syncResult.plainResult : null;
        boolean isBindingDone = false;
        if (StringUtils.isNotBlank(resultVal)) {
            JSONObject reqResult = new JSONObject(resultVal);
            JSONArray array = reqResult.optJSONArray("UserAccountStatus");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject accState = array.getJSONObject(i);
                String managedStatus = accState.optString("DeviceStatus");
                if (StringUtils.equals(managedStatus, "Managed")) {
                    isBindingDone = true;
                }
            }
        }
        return isBindingDone;    
    }
    
 
    /**
     * Google account mode is stricter than the managed check. A single entry must have both
     * UserStatus "Active" and DeviceStatus "Managed". The per-entry AfwAccount value plays no part
     * in the decision.
     */
    private boolean doSyncAfwUserGoogleAccount(RestResult syncResult) throws JSONException{
        String resultVal = syncResult.success ? syncResult.plainResult : null;
        boolean isBindingDone = false;
        if (StringUtils.isNotBlank(resultVal)) {
            JSONObject reqResult = new JSONObject(resultVal);
            JSONArray array = reqResult.optJSONArray("UserAccountStatus");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject accState = array.getJSONObject(i);
                    accState.optString("AfwAccount");
                    String userStatus = accState.optString("UserStatus");
                    String deviceStatus = accState.optString("DeviceStatus");
                    if (StringUtils.equals(userStatus, "Active") && StringUtils.equals(deviceStatus, "Managed")) {
                        isBindingDone = true;
                    }
                }
            }
        }
        return isBindingDone;
    }
    
    /*
     * Function to sync user account with cloud.
     */
    public void syncAfwUserAccountState() {
        Context appContext = TelravioApplication.getAppInstance();
        RestResult result = null;
        // Runs only in work profile mode. Outside it the method returns without contacting the
        // cloud.
        if (AfwUtils.isInAfwMode(appContext)) {
            try {
                String deviceId = BaseComponentHolder.getBaseComponent().getDeviceProfile().getDeviceUDID();
                String afwDevId = AfwIdObserver.getAfwProfileId(appContext);
                // Without both the device UDID and the work profile ID there is nothing to send,
                // so the method returns and no retry is armed.
                if (StringUtils.isBlank(deviceId) || StringUtils.isBlank(afwDevId)) {
                    LogUtil.info(TAG, "Nothing to sync, all required data are not available:" + deviceId + ":" + afwDevId);
                    return;
                }
                
                //Check any account is configured
                List<String> accountsConfigured = AfwUtils.getConfiguredCloudGooglePlayAccounts(
                        TelravioApplication.getAppInstance(), isManagedAccountMode(), mGoogleAccounts);
                // With no configured account the method returns before arming the alarm, which
                // ends the retry chain.
                if (accountsConfigured.size() <= 0) {
                    LogUtil.info(TAG, "There is no google account configured, will NOT sync with google anymore");
                    return;
                }
                
                JSONObject payload = new JSONObject();
                payload.put(KEY_DEVICE_ID, deviceId);
                payload.put(KEY_AFW_DEVICE_ID, afwDevId);
                payload.put("AfwAccountMode", mAccountMode);
                // The configured accounts are sent only in Google account mode. Managed mode sends
                // just the IDs and the mode.
                if (isGoogleAccountMode()) {
                    payload.put(KEY_AFW_ACCOUNTS, new JSONArray(accountsConfigured).toString());    
                }
                TelravioRestService restService = RestServiceFactory.createRestService(appContext);
                result = restService.getAfwUserAccountState(payload);
                boolean result2 = false;
                if (isGoogleAccountMode()) {
                    result2 = doSyncAfwUserGoogleAccount(result);
                } else {
                    result2 = doSyncAfwUserManagedPlayGoogleAccount(result);
                }
                
                LogUtil.info(TAG, "mBindingGoogleComplete : " + result2);
                // On success it marks the binding complete, clears the check-required flag and
                // sends an info report. Otherwise it arms the next retry with the longer delay. An
                // exception arms no retry.
                if (result2) {
                    setBindingGoogleComplete();                    
                    TelravioPreferenceUtils.putBoolean("pref_afw_check_req", false);
                    //report the AFW info
                    ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.AFW_INFO_ONLY);
                } else {
                    setAccountSyncAlarm();
                }
            } catch (TelravioHttpException ce) {
                LogUtil.error(TAG, "Unable sync afw user account state", ce);
            } catch (JSONException je) {
                LogUtil.error(TAG, "Unable sync afw user account state", je);
            } catch (IOException ie) {
                LogUtil.error(TAG, "Unable sync afw user account state", ie);
            }
        }
    }
    
    /**
     * For each listed account not already configured, starts the platform add-account flow for the
     * com.google type with that email prefilled. With no listed accounts it opens one blank
     * add-account flow, unless onlyEnterpriseAccount is true.
     */
    public void setupGooglePlayWithGoogleAccounts(Activity activity, boolean onlyEnterpriseAccount,
            AccountManagerCallback<Bundle> callback) {
        LogUtil.info(TAG, "setupGoogleAccounts-begin: " + " onlyEnterpriseAccount: " + onlyEnterpriseAccount);
        AccountManager acm = AccountManager.get(activity);
        if (hasGoogleAccount()) {
            Bundle data = new Bundle();
            List<String> configuredCloudAccount = AfwUtils.getConfiguredCloudGooglePlayAccounts(activity,
                    isManagedAccountMode(), mGoogleAccounts);
            for (int i = 0; i < mGoogleAccounts.size(); i++) {
                String emailId = mGoogleAccounts.get(i);
                if (!configuredCloudAccount.contains(emailId)) {
                    LogUtil.info(TAG, "Adding google account:" + emailId);
                    // One bundle is reused across iterations, and the account name is overwritten
                    // before each addAccount call.
                    data.putString(AccountManager.KEY_ACCOUNT_NAME, emailId);
                    acm.addAccount("com.google", null, null, data, activity, callback,
                            null);
                }
            }
        } else {
            if (!onlyEnterpriseAccount) {
                acm.addAccount("com.google", null, null, null, activity, callback,
                        null);
            }
        }
        LogUtil.info(TAG, "setupGoogleAccounts-end");
    }

    /**
     * Dismisses any spinner first. The positive button only closes the dialog, and the negative
     * button retries the whole setupGooglePlay flow with the same activity.
     */
    private void showPlaystoreSetupErrorDialog(final Activity activity, int resId) {
        dismissProgressDialog();
        new AlertDialog.Builder(activity).setMessage(activity.getString(resId))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.afw_googleplay_setup_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setupGooglePlay(activity);
                    }
                }).create().show();
    }
    
    /**
     * Picks the path from the cloud version check. The newer path fetches setup info in the
     * background. The older path sets Google account mode in memory only and uses the cached
     * account list straight away.
     */
    public void setupGooglePlay(final Activity activity) {
        if (com.telravio.android.utils.AppUtils.isCloud177Above()) {
            LogUtil.info(TAG, "We are connecting 17.7+(include 17.7) Cloud, so fetch setup info from cloud");
            new FetchAfwGooglePlaySetupInfo(activity).execute(new Void[0]);
        } else {
            LogUtil.info(TAG, "We are connecting 17.7-(exclude 17.7) Cloud, so use the google account");
            mAccountMode = AFW_ACCOUNT_MODE_GOOGLE_ACCOUNT;
            setupGooglePlayWithGoogleAccounts(activity, false, null);
        }
    }
    
    /**
     * Works in two steps through the work account support library. ensureWorkingEnvironment has to
     * succeed before addAndroidForWorkAccount is called with the token. A blank token skips both
     * steps and shows the general error.
     */
    public void setupGoogleAccountsWithToken(final Activity activity) {
        if (!StringUtils.isBlank(mToken) && activity != null) {
            showProgressDialog(activity, R.string.afw_googleplay_setup);
            ComponentName deviceAdmin = new ComponentName(activity, DAReceiver.class);
            final AndroidForWorkAccountSupport androidForWorkAccountSupport = new AndroidForWorkAccountSupport(
                    activity, deviceAdmin);
            androidForWorkAccountSupport.ensureWorkingEnvironment(new WorkingEnvironmentCallback() {

                @Override
                public void onSuccess() {
                    androidForWorkAccountSupport.addAndroidForWorkAccount(mToken, new WorkAccountAddedCallback() {

                        @Override
                        public void onAccountReady(Account account, String deviceHint) {
                            LogUtil.info(TAG, "successfully configured the afw playstore");
                            // Success dismisses the shared spinner before showing the confirmation
                            // alert.
                            dismissProgressDialog();
                            new AlertDialog.Builder(activity)
                                    .setMessage(activity.getString(R.string.afw_googleplay_setup_success_msg))
                                    .setPositiveButton(android.R.string.ok, null).create().show();
                        }

                        @Override
                        public void onFailure(WorkAccountAddedCallback.Error error) {
                            LogUtil.error(TAG, "failed to configure afw playstore: " + error.name());
                            showPlaystoreSetupErrorDialog(activity, R.string.afw_googleplay_setup_error_googleplay_general);
                        }
                    });
                }

                @Override
                public void onFailure(WorkingEnvironmentCallback.Error error) {
                    LogUtil.error(TAG, "failed to check environment for configuring AFW playstore: " + error.name());
                    int resId;
                    // Maps environment errors to messages. Both download failure and download
                    // timeout share one message, and any other error uses the general text.
                    if (error == WorkingEnvironmentCallback.Error.PLAY_STORE_NOT_FOUND) {
                        resId = R.string.afw_googleplay_setup_error_googleplay_not_found;
                    } else if (error == WorkingEnvironmentCallback.Error.PLAY_STORE_OUTDATED) {
                        resId = R.string.afw_googleplay_setup_error_googleplay_out_of_date;
                    } else if (error == WorkingEnvironmentCallback.Error.PLAY_STORE_DOWNLOAD_FAILED
                            || error == WorkingEnvironmentCallback.Error.PLAY_STORE_DOWNLOAD_TIMEOUT) {
                        resId = R.string.afw_googleplay_setup_error_googleplay_update_failed;
                    } else {
                        resId = R.string.afw_googleplay_setup_error_googleplay_general;
                    }
                    showPlaystoreSetupErrorDialog(activity, resId);
                }
            });
        } else {
            showPlaystoreSetupErrorDialog(activity, R.string.afw_googleplay_setup_error_googleplay_general);
        }
    }

    private void showProgressDialog(Activity activity, int resId) {
        // Message, style and cancelability are set only when a new dialog is built. A reused
        // dialog keeps its first message.
        if (mDialog == null) {
            mDialog = new ProgressDialog(activity);
            mDialog.setMessage(activity.getString(resId));
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
        }
        mDialog.show();
    }

    private void dismissProgressDialog() {
        // Dismissing can throw, for example when the dialog's window is gone after its activity
        // ended. That exception is logged, and the field then keeps its old dialog.
        try {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Exception e) {
            LogUtil.warning(TAG, e.getMessage());
        }
    }

    /**
     * Parses a JSON array of strings. Example: ["a@x","b@x"] gives [a@x, b@x]. A null argument
     * gives an empty list, and text that is not a JSON array is logged and also gives an empty
     * list.
     */
    private List<String> convertToList(@NonNull String emailArrayStr) {
        List<String> array = new ArrayList<String>();
        if (emailArrayStr != null) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(emailArrayStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    array.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                LogUtil.error(TAG, e);
            }
        }
        return array;
    }

    /**
     * Runs only on Lollipop and above. Each addCrossProfileWidgetProvider call returns false when
     * the package was already allowed. The platform throws SecurityException when the admin is not
     * a profile owner, and that is logged.
     */
    public void setupAFWWidgets(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName mDeviceAdmin = DAReceiver.getComponentName(context);
                boolean success = mDPM.addCrossProfileWidgetProvider(mDeviceAdmin, GOOGLE_CALENDER_PACKAGE);
                LogUtil.info(TAG, "calender widget added: " + success);
                success = mDPM.addCrossProfileWidgetProvider(mDeviceAdmin, GMAIL_PACKAGE);
                LogUtil.info(TAG, "gmail widget added: " + success);
                success = mDPM.addCrossProfileWidgetProvider(mDeviceAdmin, GOOGLE_DRIVE_PACKAGE);
                LogUtil.info(TAG, "google drive widget added: " + success);
            } catch (SecurityException e) {
                LogUtil.error(TAG, "setupAFWWidgets", e);
            }
        }
    }
} /* End of class */
