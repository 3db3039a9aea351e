/*
 * Handles the client restrictions profile: applyPolicy dispatches on the policy key to side
 * effects in preferences, location updates, the profile policy table and user notifications.
 * deletePolicy undoes those effects for the same keys. The class also hands its policy set to an
 * UnreachableClientManager and answers whether the passcode interface should be shown.
 */
package com.telravio.directcontrol.command.controller;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.command.Policy.ClientPolicy;
import com.telravio.directcontrol.command.notification.NotificationController;
import com.telravio.directcontrol.command.payload.ClientRestriction;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.notification.NotificationItem;
import com.telravio.directcontrol.reporting.LocationController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

import org.json.JSONObject;

public class ClientRestrictionPolicyController extends ClientPolicyController {
    static final String TAG = "ClientRestrictionPolicyController";
    private UnreachableClientManager mUnreachableClientManager;

    public ClientRestrictionPolicyController() {
        // The manager receives the same mPolicySet instance, so it sees the policies as this
        // controller loads and syncs them.
        mUnreachableClientManager = new UnreachableClientManager(mPolicySet);
    }

    @Override
    String getProfileID() {
        // A constant, which keeps it valid when the base class field initializer calls it.
        return "com.telravio.client.restrictions";
    }

    @Override
    public boolean applyPolicy(ClientPolicy policy) {
        String key = policy.getKey();
        LogUtil.debug(TAG, "applyPolicy " + key);
        // A switch on a String throws NullPointerException if the key is null.
        switch (key) {
            case "LocationTracking":
                handleLocationTracking(policy);
                break;

            case "AllowDeviceUnenrollmentByUser":
                handleAllowDeviceUnEnrollment(policy);
                break;

            case "AdminLocationTracking":
                handleAdminLocationTracking(policy);
                break;

            // These two keys need no work on apply; ShowPasscodesInterface is read on demand by
            // shouldShowPasscodeInterface.
            case "DisableUnreachableClient":
                break;

            case "ShowPasscodesInterface":
                break;

            default:
                LogUtil.warning(TAG, "applyPolicy unknown key: " + key);
                break;
        }
        // Reached for every key, unknown ones included, so loadPolicy does not try them again.
        policy.setResult(ClientPolicy.Result.Applied);
        return true;
    }

    private void handleLocationTracking(@NonNull ClientPolicy policy) {
        // A non-Boolean value, such as the string "true", is ignored, but the policy is still
        // marked Applied.
        if (policy.getValue() instanceof Boolean) {
            boolean locationTracking = (Boolean) policy.getValue();
            LogUtil.debug(TAG, "locationTracking " + locationTracking);
            // The preference stores the inverse: tracking true writes DisableLocation false.
            TelravioPreferenceUtils.putBoolean("DisableLocation", !locationTracking);
            LocationController.getInstance().requestContinuousLocationUpdates();
        }
    }

    private void handleAllowDeviceUnEnrollment(@NonNull ClientPolicy policy) {
        // Runs only when MDMUtils.isMDMEnabled() returns false; deleteAllowDeviceUnEnrollment uses
        // the same numeric pair with the same check, so the two must change together.
        if (!MDMUtils.isMDMEnabled() && (policy.getValue() instanceof Boolean)) {
            boolean allowUnEnroll = (Boolean) policy.getValue();
            LogUtil.debug(TAG, "allowUnEnroll " + allowUnEnroll);
            SimplePolicyObject value = new SimplePolicyObject(86,
                    2,
                    Boolean.toString(allowUnEnroll),
                    true, true);
            mDbAdapter.insertPolicyData2("profile", value);
        }
    }

    private void handleAdminLocationTracking(@NonNull ClientPolicy policy) {
        if (policy.getValue() instanceof String) {
            String locationTracking = (String) policy.getValue();
            LogUtil.debug(TAG, "admin location tracking " + locationTracking);
            // The raw string is saved before parsing, so even a value that fails to parse stays in
            // the preference.
            TelravioPreferenceUtils.putString("AdminLocationTrackingEnabled", locationTracking);
            try {
                // valueOf is case-sensitive; a value that does not match throws
                // IllegalArgumentException, which is caught and logged below.
                ClientRestriction.AdminLocationTracking adminLocationTracking = ClientRestriction.AdminLocationTracking.valueOf(locationTracking);
                switch (adminLocationTracking) {
                    case disable:
                        // disable and opt_in both clear the opt-in flag; only force sets it, and
                        // opt_in also posts a notification asking the user.
                        TelravioPreferenceUtils.remove("pref_admin_location_user_opt_in");
                        break;
                    case force:
                        TelravioPreferenceUtils.putBoolean("pref_admin_location_user_opt_in", true);
                        addAdminLocationNotification(NotificationController.Type.AdminLocationForce.name());
                        break;

                    case opt_in:
                        TelravioPreferenceUtils.remove("pref_admin_location_user_opt_in");
                        LogUtil.info(TAG, "Request User Permission for admin location tracking");
                        addAdminLocationNotification(NotificationController.Type.AdminLocationOptIn.name());
                        break;
                    default:
                        break;
                }
            } catch (IllegalArgumentException e) {
                LogUtil.error(TAG, "The value saved is not in the correct format");
            }
        }
    }

    private boolean addAdminLocationNotification(String type) {
        LogUtil.info(TAG, "addAdminLocationNotification " + type);
        // The notification carries an empty JSON object and the current time formatted by
        // NotificationItem; true means addNotification returned non-null, and the callers ignore
        // it.
        return NotificationController.getInstance().addNotification(type, new JSONObject().toString(),
                NotificationItem.format(System.currentTimeMillis())) != null;
    }

    @Override
    public boolean deletePolicy(ClientPolicy policy) {
        String key = policy.getKey();
        LogUtil.debug(TAG, "deletePolicy " + key);
        // Always returns true, whatever the key; unknown keys are only logged.
        switch (key) {
            case "AdminLocationTracking":
                deleteAdminLocationTracking();
                break;

            case "DisableUnreachableClient":
                mUnreachableClientManager.cancelUnreachableAlarm();
                break;

            case "AllowDeviceUnenrollmentByUser":
                deleteAllowDeviceUnEnrollment();
                break;

            case "LocationTracking":
                deleteLocationTracking();
                break;

            case "ShowPasscodesInterface":
                break;

            default:
                LogUtil.info(TAG, "unknown policy: " + key);
                break;
        }
        return true;
    }

    private void deleteLocationTracking() {
        TelravioPreferenceUtils.remove("DisableLocation");
        // Location updates are requested again after the preference is removed, just as after
        // applying.
        LocationController.getInstance().requestContinuousLocationUpdates();
    }

    private void deleteAllowDeviceUnEnrollment() {
        if (!MDMUtils.isMDMEnabled()) {
            long deletedCount = DBAdapter.getDBInstance().deleteProfilePoliciesInDB(2, 86);
            LogUtil.debug(TAG, "deleted unenroll in sso only mode: " + deletedCount);
        }
    }

    private void deleteAdminLocationTracking() {
        TelravioPreferenceUtils.remove("AdminLocationTrackingEnabled");
        TelravioPreferenceUtils.remove("pref_admin_location_user_opt_in");
    }

    public UnreachableClientManager getUnreachableClientManager() {
        return mUnreachableClientManager;
    }

    /**
     * Defaults to true when the policy is absent or its value is not a Boolean; a stored false
     * hides the interface.
     */
    public boolean shouldShowPasscodeInterface() {
        boolean ret = true;
        ClientPolicy policy = getPolicy("com.telravio.client.restrictions.payload",
                "ShowPasscodesInterface");
        if (policy != null) {
            if (policy.getValue() instanceof Boolean) {
                ret = (Boolean) policy.getValue();
            }
        }
        return ret;
    }
}
