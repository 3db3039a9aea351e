/*
 * Turns passcode payloads into stored policy rows, applies those rows to the device through a
 * PasscodeManager, and reports and checks compliance. The common save writes rows under profile
 * type 1 and the SAFE save writes rows under type 8. loadPolicy reads both sets back, derives one
 * password quality, pushes each setting, and last of all decides whether to force or prompt a
 * password change. The preference flags PP_FORCEPIN, PREF_PWD_ENFORCED, PREF_WAIT4RESET_PWD and
 * PREF_PROMPT_RESET_PWD carry state between saves, loads, resets and the reset-password screen. A
 * token reset is a two-step sequence whose token and new password are kept in fields between the
 * two calls.
 */
package com.telravio.directcontrol.passcode;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.model.DeviceProfile;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.ProfileInfo;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.ResetPasswordActivity;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.knox.advancedrestrictions.AdvancedRestrictionController;
import com.telravio.directcontrol.policy.AbstractProfileTableController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the profile-table controller hooks for the passcode payload. getDbProfileTable and
 * getRecognizedPolicyKeys say where rows live and how payload keys map to stored keys. savePolicy,
 * loadPolicy, resetPolicy and checkPolicyCompliance are the overridden entry points.
 */
public class PasscodePolicyController extends AbstractProfileTableController
{
    /**
     * Extra name and value that resetPassword(String) puts on the ResetPasswordActivity intent
     * when the reset token still has to be activated by the user.
     */
    public final static String REQUEST_CONFIRM_CREDENTIAL = "request";
    public final static boolean REQUEST_CONFIRM_CREDENTIAL_VALUE = true;
    private static final String TAG = "PasscodePolicyController";
    /**
     * Set only by checkPolicyCompliance and read back by doesPolicyExist and
     * getNonCompliantPolicyNumber. They stay false and 0 until the first check runs, and each
     * check resets them before counting.
     */
    private boolean mDoesPolicyExist;
    private int mNonCompliantPolicyNumber;
    /**
     * Maps each payload key to its stored policy key for the common passcode payload, filled once
     * in initializeSupportedKeys. The numbers must agree with the policykey values used by
     * doSaveCommonPasscodeProfile and loadCommonPasswordPolicies.
     */
    private HashMap<String, Integer> mRecognizedKeys;
    /**
     * Maps a payload identifier to its key map. Only PASSCODE_POLICY_ID is put here, so
     * getRecognizedPolicyKeys returns null for any other identifier.
     */
    private Map<String, Map<String, Integer>> mRecognizedPolicyKeys = new HashMap<>();
    /**
     * isResetPasswordOnGoing compares these names as substrings against the top running activity.
     * While any of them is in front, promptResetPasswordUI does not launch another reset screen.
     */
    private static final String[] RESET_PWD_ACTIVITIES = new String[] {
            "com.telravio.directcontrol.activity.ResetPasswordActivity",  // Profile reset password
            "com.android.settings.ChooseLockGeneric",          // when set password from profile, android will popup password setting page
            "com.android.settings.ChooseLockPatternTutorial",  // when set password from PIN to Pattern, android will popup password setting page
            "com.android.settings.ChooseLockPattern",          // when set password from Passcode to Pattern, android will popup password setting page
            "com.android.settings.ChooseLockPassword",         // when set password from Pattern to Passcode, android will popup password setting page
    };
    /**
     * Used when no minimum length row (key 11) exists. The value then parses to 0, and quality
     * stays at PASSWORD_QUALITY_SOMETHING instead of being raised to NUMERIC.
     */
    private static final String PASSWORDPOLICYSET_MINIMUM_LENGTH_DEFAULT_VALUE = "0";
    /**
     * Holds the reset token and new password between resetPassword(String) and
     * completeResetPassword. completeResetPassword uses whatever the last resetPassword(String)
     * call stored.
     */
    private byte[] token = null;
    private String password = "";
    private PasscodeManager mPasscodeManager;
    /**
     * Read by syncObject to decide whether a changed value from a new payload replaces the stored
     * value.
     */
    private boolean mIsSAFELicensed;

    public PasscodePolicyController()
    {
        super();
        // The key maps are built here so getRecognizedPolicyKeys can answer as soon as the
        // controller exists.
        mPasscodeManager = PasscodeManagerFactory.getPasscodeManager();
        initializeSupportedKeys();
    }

    @Override
    public JSONObject getProfileToReport(NSObject profile, String timestamp) throws JSONException {
        // The base report is built first. The passcode corrections are added only while DAReceiver
        // is an active device admin; otherwise the base report is returned as it is.
        JSONObject profileReport = doGetProfileReport(profile, timestamp);
        DevicePolicyManager thisDPM = (DevicePolicyManager) TelravioApplication.getAppInstance().getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        ComponentName thisMDA = new ComponentName(TelravioApplication.getAppInstance(), DAReceiver.class);
        // A NullPointerException from isAdminActive is logged and swallowed, so the report without
        // the passcode corrections is still returned.
        try {
            if (thisDPM.isAdminActive(thisMDA)) {
                updatePasscodeReport(profileReport);
            }
        } catch (NullPointerException ex) {
            LogUtil.info(TAG, "isAdminActive threw " + ex.getMessage());
        }
        return profileReport;
    }

    private void updatePasscodeReport(JSONObject profileReport) throws JSONException {
        // Expects the report shape Payloads, then the passcode payload id, then Result holding
        // NotValid, Pending and Success objects. getJSONObject throws JSONException if any level
        // is missing, and that exception propagates to the caller.
        JSONObject payloadReport = profileReport.getJSONObject("Payloads").getJSONObject(PasscodeCommonPolicyKeys.PASSCODE_POLICY_ID);
        JSONObject result = payloadReport.getJSONObject("Result");
        // A missing PP_FORCEPIN counts as false here. FORCE_PIN is therefore rewritten only after
        // a common payload has been saved, because saving sets the flag to true.
        boolean forcePin = TelravioPreferenceUtils.getBoolean("PP_FORCEPIN", Boolean.FALSE);
        if (forcePin) {
            // FORCE_PIN is taken out of NotValid and put into Pending while the current password
            // fails compliance, or into Success once it passes. Example: flag true and
            // checkPasswordCompliance false puts an empty object under Pending for FORCE_PIN.
            result.getJSONObject("NotValid").remove(PasscodeCommonPolicyKeys.FORCE_PIN);
            if (!isPasswordSufficient()) {
                result.getJSONObject("Pending").put(PasscodeCommonPolicyKeys.FORCE_PIN, new JSONObject());
            } else {
                result.getJSONObject("Success").put(PasscodeCommonPolicyKeys.FORCE_PIN, new JSONObject());
            }
        }

        // work around to correct payload report. We do not support password alphanumeric/special character requirement for
        // non-complaint passcode situation
        if (!isPasswordSufficient()) {
            // Each key is moved only if Success already lists it. Keys that the base report placed
            // in NotValid or Pending stay where they are.
            if (result.getJSONObject("Success").has(PasscodeCommonPolicyKeys.REQUIRE_ALPHANUMERIC)) {
                result.getJSONObject("Pending").put(PasscodeCommonPolicyKeys.REQUIRE_ALPHANUMERIC, new JSONObject());
                result.getJSONObject("Success").remove(PasscodeCommonPolicyKeys.REQUIRE_ALPHANUMERIC);
            }

            if (result.getJSONObject("Success").has(PasscodeCommonPolicyKeys.MIN_COMPLEX_CHARS)) {
                result.getJSONObject("Pending").put(PasscodeCommonPolicyKeys.MIN_COMPLEX_CHARS, new JSONObject());
                result.getJSONObject("Success").remove(PasscodeCommonPolicyKeys.MIN_COMPLEX_CHARS);
            }
        }

        // Payload status is recalculated from the edited key buckets first, and profile status
        // from the payload statuses second. Reversing the two calls would roll up stale payload
        // results.
        markPayloadStatusByKeys(payloadReport);
        markProfileStatusByPayloads(profileReport);
    }


    @Override
    public void checkPolicyCompliance()
    {
        LogUtil.info(TAG, "checkPasswordCompliance-begin");
        // Both counters are cleared before every check, so each call reports only the current
        // state and never adds to earlier results.
        mDoesPolicyExist = false;
        mNonCompliantPolicyNumber = 0;
        
        try
        {
            // Any row returned for profile type 1 marks the common policy as present.
            HashMap<Integer, String> passwordPolicyMap = DBAdapter.getDBInstance().
                    getProfilePolicies(1);
            if (passwordPolicyMap.size() > 0) {
                mDoesPolicyExist = true;
                DevicePolicyManager dpm = (DevicePolicyManager) TelravioApplication.getAppInstance()
                        .getSystemService(Context.DEVICE_POLICY_SERVICE);
                
                // The common policy adds at most one to the count. An insufficient password and an
                // expired password together still give 1, not 2.
                boolean isActivePasswordSufficient = dpm.isActivePasswordSufficient();
                boolean isExpired = isPasswordExpired();
                if (!isActivePasswordSufficient || isExpired) {
                    mNonCompliantPolicyNumber++;
                }
            }

            // On SAFE devices, each stored type 8 row that is supported but not yet applied adds
            // one more. Example: an expired common password plus two such SAFE rows gives
            // mNonCompliantPolicyNumber 3.
            SamsungAgentManager man = SamsungAgentManager.getInstance();
            boolean isSAFEDevice = man.isSAFEDevice();
            if (isSAFEDevice)
            {
                List<SimplePolicyObject> safePolicies = DBAdapter.getDBInstance().
                        getProfilePoliciesSAFE(8);
                if (safePolicies.size() > 0) {
                    mDoesPolicyExist = true;
                    for (SimplePolicyObject object : safePolicies) {
                        if (!object.mPolicySetResult && object.mPolicySupported) {
                            mNonCompliantPolicyNumber++;
                        }
                    }
                }
            }
        } catch (SecurityException ex) {
            // A SecurityException, such as isActivePasswordSufficient throws when the app is not
            // an active admin, stops counting where it occurred. The values gathered up to that
            // point are kept and logged.
            LogUtil.warning("PasscodePolicyController", ex.getMessage());
        }

        LogUtil.info(TAG, "mDoesPolicyExist: " + mDoesPolicyExist + " mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
        return;
    }

    @Override
    public boolean doesPolicyExist()
    {
        return mDoesPolicyExist;
    }

    @Override
    public int getNonCompliantPolicyNumber()
    {
        return mNonCompliantPolicyNumber;
    }

    @Override
    protected int getDbProfileTable() {
        // Profile type 1 holds every common passcode row. doSaveCommonPasscodeProfile deletes and
        // inserts this type, loadCommonPasswordPolicies and checkPolicyCompliance read it, and
        // doResetCommonProfile clears it.
        return 1;
    }

    @Override
    protected Map<String, Integer> getRecognizedPolicyKeys(String policyId) {
        // Returns null for any policy id other than the passcode payload id.
        return mRecognizedPolicyKeys.get(policyId);
    }

    public boolean isPasswordSufficient() {
        // Delegates to the PasscodeManager compliance check. updatePasscodeReport and
        // tryToEnforceUserInputPwd both branch on this answer.
        return mPasscodeManager.checkPasswordCompliance();
    }


    private void initializeSupportedKeys()
    {
        mRecognizedKeys = new HashMap<String, Integer>();
        mRecognizedKeys = new HashMap<String, Integer>();
        // These numbers must match the policykey values written in doSaveCommonPasscodeProfile and
        // read in loadCommonPasswordPolicies. The save step writes no row for FORCE_PIN's 20; that
        // setting is driven by the PP_FORCEPIN preference instead.
        mRecognizedKeys.put(PasscodeCommonPolicyKeys.FORCE_PIN, 20);
        mRecognizedKeys.put(PasscodeCommonPolicyKeys.MIN_LENGTH, 11);
        mRecognizedKeys.put(PasscodeCommonPolicyKeys.MAX_FAILED_ATTEMPTS, 12);

        mRecognizedKeys.put(PasscodeCommonPolicyKeys.MAX_INACTIVITY, 13);
        mRecognizedKeys.put(PasscodeCommonPolicyKeys.REQUIRE_ALPHANUMERIC, 14);
        mRecognizedKeys.put(PasscodeCommonPolicyKeys.MIN_COMPLEX_CHARS, 15);
        mRecognizedKeys.put(PasscodeCommonPolicyKeys.MAX_PIN_AGE_IN_DAYS, 16);
        mRecognizedKeys.put(PasscodeCommonPolicyKeys.PIN_HISTORY, 17);
        // The same map instance is stored here and returned by getRecognizedKeys, so a change made
        // through either path is seen by both.
        mRecognizedPolicyKeys.put(PasscodeCommonPolicyKeys.PASSCODE_POLICY_ID, mRecognizedKeys);

         return;
    }

    public HashMap<String, Integer> getRecognizedKeys()
    {
        return mRecognizedKeys;
    }

    private void doSaveCommonPasscodeProfile(NSDictionary payloadDict)
    {
        LogUtil.debug(TAG, "doSaveCommonPasscodeProfile---->begin");
        
        // A payload without a content array throws here. Only the first entry of the array is
        // stored; any further entries are counted in the log but ignored.
        NSObject[] payloadContents = ((NSArray) payloadDict.objectForKey("content")).getArray();
        LogUtil.info(TAG, "the common restriction payload has number of contents: " + payloadContents.length);
        // An empty content array returns before any preference or table change, so the previously
        // stored common rows and flags stay in effect.
        if (payloadContents.length <= 0) {
            LogUtil.debug(TAG, "doSaveCommonPasscodeProfile---->end");
            return;
        }
        
        // Clearing PREF_PWD_ENFORCED lets the next tryToEnforceUserInputPwd check compliance again
        // against the new settings.
        TelravioPreferenceUtils.putBoolean("PREF_PWD_ENFORCED", false);

        NSDictionary payloadContent = (NSDictionary) payloadContents[0];
        ProfileInfo profileInfo = new ProfileInfo(payloadDict);

        // Setting PP_FORCEPIN makes loadPolicy apply the common rows instead of only handling a
        // pending reset.
        TelravioPreferenceUtils.putBoolean("PP_FORCEPIN", true);
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<ContentValues> valuesArray = new ArrayList<ContentValues>();
        ContentValues values = null;
        
        // All earlier common rows are deleted, so keys absent from this payload fall back to the
        // defaults in loadCommonPasswordPolicies. Example: a payload with pinHistory 5 followed by
        // one without it leaves no key 17 row, and the history length is later set to 0.
        dbAdapter.delete("profile", "profiletype=?", new String[]{String.valueOf(1)});

        // Each setting present in the payload becomes one row marked supported and applied, with
        // its value stored as a string; absent keys produce no row. A value that is not an
        // NSNumber throws ClassCastException.
        if (payloadContent.objectForKey("minLength") != null) {
            values = new ContentValues();
            values.put("policysupport", true);
            values.put("policyresult", true);
            values.put("policykey", 11);
            values.put("policyvalue", String.valueOf(((NSNumber) payloadContent
                .objectForKey("minLength"))
                .intValue()));
           values.put("profiletype", 1);
           valuesArray.add(values);
        }
        if (payloadContent.objectForKey("maxFailedAttempts") != null) {
            values = new ContentValues();
            values.put("policysupport", true);
            values.put("policyresult", true);
            values.put("policykey", 12);
            values.put("policyvalue", String.valueOf(((NSNumber) payloadContent
                .objectForKey("maxFailedAttempts"))
                .intValue()));
            values.put("profiletype", 1);
            valuesArray.add(values);
        }
        // Minutes are stored as milliseconds for setMaximumTimeToLock, computed in long
        // arithmetic. Example: 5 becomes 5 × 1000 × 60 = 300000.
        if (payloadContent.objectForKey("maxInactivity") != null) {
            values = new ContentValues();
            values.put("policysupport", true);
            values.put("policyresult", true);
            values.put("policykey", 13);
            values.put("policyvalue", String.valueOf(((NSNumber) payloadContent
                .objectForKey("maxInactivity"))
                .longValue() * 1000 * 60));
            values.put("profiletype", 1);
            valuesArray.add(values);
        }
        // Stored as the text true or false, which loadCommonPasswordPolicies reads back with
        // Boolean.valueOf.
        if (payloadContent.objectForKey("requireAlphanumeric") != null) {
            values = new ContentValues();
            values.put("policysupport", true);
            values.put("policyresult", true);
            values.put("policykey", 14);
            values.put("policyvalue", String.valueOf(((NSNumber) payloadContent
                .objectForKey("requireAlphanumeric"))
                .boolValue()));
            values.put("profiletype", 1);
            valuesArray.add(values);
        }
        // Any stored key 15 row, including a value of 0, later raises quality to COMPLEX.
        // loadCommonPasswordPolicies tests only whether the row exists.
        if (payloadContent.objectForKey("minComplexChars") != null) {
            values = new ContentValues();
            values.put("policysupport", true);
            values.put("policyresult", true);
            values.put("policykey", 15);
            values.put("policyvalue", String.valueOf(((NSNumber) payloadContent
                .objectForKey("minComplexChars"))
                .intValue()));
            values.put("profiletype", 1);
            valuesArray.add(values);
        }
        // Days are stored as milliseconds in long arithmetic. Example: 30 becomes 30 × 86400000 =
        // 2592000000, which is above Integer.MAX_VALUE, so the longValue() call is needed.
        if (payloadContent.objectForKey("maxPINAgeInDays") != null) {
            values = new ContentValues();
            values.put("policysupport", true);
            values.put("policyresult", true);
            values.put("policykey", 16);
            values.put("policyvalue", String.valueOf(((NSNumber) payloadContent
                .objectForKey("maxPINAgeInDays"))
                .longValue() * 1000 * 60 * 60 * 24));
            values.put("profiletype", 1);
            valuesArray.add(values);
        }
        if (payloadContent.objectForKey("pinHistory") != null) {
            values = new ContentValues();
            values.put("policysupport", true);
            values.put("policyresult", true);
            values.put("policykey", 17);
            values.put("policyvalue", String.valueOf(((NSNumber) payloadContent.objectForKey("pinHistory"))
                                                                                  .intValue()));
            values.put("profiletype", 1);
            valuesArray.add(values);
        }
        
        // The four descriptive rows (keys 19, 110, 111 and 112) are written on every save without
        // support or result columns. loadCommonPasswordPolicies does not read these keys.
        values = new ContentValues();
        values.put("policykey", 19);
        values.put("policyvalue", profileInfo.getDisplayName());
        values.put("profiletype", 1);
        valuesArray.add(values);

        values = new ContentValues();
        values.put("policykey", 110);
        values.put("policyvalue", profileInfo.getIdentifier());
        values.put("profiletype", 1);
        valuesArray.add(values);

        values = new ContentValues();
        values.put("policykey", 111);
        values.put("policyvalue", String.valueOf( profileInfo.getVersion()));
        values.put("profiletype", 1);
        valuesArray.add(values);

        values = new ContentValues();
        values.put("policykey", 112);
        values.put("policyvalue", String.valueOf(profileInfo.isRemovalDisallowed()));
        values.put("profiletype", 1);
        valuesArray.add(values);

        // All rows are inserted through one insertPolicyData call after the delete above.
        dbAdapter.insertPolicyData("profile", valuesArray);
        LogUtil.debug(TAG, "doSaveCommonPasscodeProfile---->end");
        return;
    }

    
    /**
     * Merges a SAFE payload with the stored type 8 rows. Unchanged policies keep their applied
     * state, dropped ones are undone on the device, and new ones are added for the next load to
     * apply.
     */
    private void doSaveSafePasscodeProfile(NSDictionary payloadDict)
    {
        LogUtil.debug(TAG, "doSaveSafePasscodeProfile-begin");
        
        NSObject[] payloadContents = ((NSArray) payloadDict.objectForKey("content")).getArray();
        LogUtil.info(TAG, "the safe restriction payload has number of contents: " + payloadContents.length);
        // if we can get the SAFE API object, then we know it is SAFE device
        SamsungAgentManager man = SamsungAgentManager.getInstance();
        boolean isSAFEDevice = man.isSAFEDevice();
        LogUtil.debug(TAG, "isSAFEDevice: " + isSAFEDevice);

        // Nothing is stored unless the payload has content and the device is a SAFE device. In
        // every other case the existing type 8 rows remain.
        if (payloadContents.length > 0 && isSAFEDevice)
        {
            TelravioPreferenceUtils.putBoolean("PREF_PWD_ENFORCED", false);
            
            NSDictionary payloadContent = (NSDictionary) payloadContents[0];
            DBAdapter dbAdapter = DBAdapter.getDBInstance();
            List<SimplePolicyObject> safeListInDB = dbAdapter.getProfilePoliciesSAFE(8);
            List<SimplePolicyObject> safeListNew = getSAFEPasscodePolicies(payloadContent);

            // Must run before the merge below. syncObject removes matched entries from safeListNew
            // and overwrites stored values, which would hide additions and changes from this
            // check.
            checkNeedEnforcePwdPoliciesChange(safeListInDB, safeListNew);

            // For each stored row, syncObject consumes the matching payload entry from safeListNew
            // if one exists. Otherwise the row is dropped and its device setting is restored to a
            // default.
            Iterator<SimplePolicyObject> iterator = safeListInDB.iterator();
            while (iterator.hasNext()) {
                SimplePolicyObject objectInDB = iterator.next();
                boolean exist = syncObject(objectInDB, safeListNew);

                if (!exist) {
                    iterator.remove();
                    safeListInDB.remove(objectInDB);
                    resetPasswordSettingsSAFE(objectInDB);
                }
            }

            // After the loop, safeListNew holds only policies that were not stored before. They
            // are appended only when isSafeLicensed() is true, still unapplied, so the next load
            // pushes them.
            if (isSafeLicensed()) {
                safeListInDB.addAll(safeListNew);
            }
            // All type 8 rows are deleted and the merged list is written in their place.
            dbAdapter.delete("profile", "profiletype=?", new String[] { String.valueOf(8) });
            dbAdapter.insertPolicyData2("profile", safeListInDB);
        }
        LogUtil.debug(TAG, "doSaveSafePasscodeProfile-end");
        return;
    }

    @Override
    public boolean savePolicy(NSDictionary payloadDict)
    {
        // Only the common passcode content is saved through this entry point, and the result is
        // always true.
        doSaveCommonPasscodeProfile(payloadDict);
        return true;
    }
    
    /**
     * Appends SAFE policies 308 to 311 to the caller's list. Each is marked supported and not
     * applied, so loadSAFEPasscodePolicies picks it up.
     */
    private void getSAFEPasscodePolicies2(NSDictionary payloadDict, List<SimplePolicyObject> safePwdPolicyList)
    {
        LogUtil.debug(TAG, "getSAFEPasscodePolicies2-begin");

        boolean result = false;
        boolean isSupport = true;

        // The pattern is stored as the plist object's toString() text.
        if (payloadDict.objectForKey("PasswordPattern") != null) {
            String value = payloadDict.objectForKey("PasswordPattern").toString();
            SimplePolicyObject object = new SimplePolicyObject();
            object.mPolicyName = 308;
            object.mPolicyValue = value;
            object.mPolicySupported = isSupport;
            object.mPolicySetResult = result;
            object.mPolicyCategory = 8;
            safePwdPolicyList.add(object);
        }

        if (payloadDict.objectForKey("PasswordVisibilityEnabled") != null) {
            boolean value = ((NSNumber) payloadDict.objectForKey("PasswordVisibilityEnabled")).boolValue();
            SimplePolicyObject object = new SimplePolicyObject();
            object.mPolicyName = 309;
            object.mPolicyValue = String.valueOf(value);
            object.mPolicySetResult = result;
            object.mPolicySupported = isSupport;
            object.mPolicyCategory = 8;
            safePwdPolicyList.add(object);
        }

        // The forbidden strings are serialized as a JSON array string so one text column can hold
        // the list; loadSAFEPasscodePolicies parses it back. Example: entries abc and 123 are
        // stored as ["abc","123"].
        if (payloadDict.objectForKey("ForbiddenStrings") != null) {
            NSObject nsObject = payloadDict.objectForKey("ForbiddenStrings");
            if (nsObject != null) {
                JSONArray json = new JSONArray();
                NSObject[] payloadContent = ((NSArray) nsObject).getArray();
                for (NSObject content: payloadContent) {
                    json.put(content.toString());
                }
                SimplePolicyObject object = new SimplePolicyObject();
                object.mPolicyName = 310;
                object.mPolicyValue = json.toString();
                object.mPolicySetResult = result;
                object.mPolicySupported = isSupport;
                object.mPolicyCategory = 8;
                safePwdPolicyList.add(object);
            }
        }

        if (payloadDict.objectForKey("FingerprintAuthEnabled") != null) {
            boolean value = ((NSNumber) payloadDict.objectForKey("FingerprintAuthEnabled")).boolValue();
            SimplePolicyObject object = new SimplePolicyObject();
            object.mPolicyName = 311;
            object.mPolicyValue = String.valueOf(value);
            object.mPolicySetResult = result;
            object.mPolicySupported = isSupport;
            object.mPolicyCategory = 8;
            safePwdPolicyList.add(object);
        }

        LogUtil.debug(TAG, "getSAFEPasscodePolicies2-end");
    }

    /**
     * Runs at the end of a load to decide between prompting for a reset and forcing a password
     * change. PREF_PWD_ENFORCED limits the forced change to once per save, because both save paths
     * clear the flag.
     */
    public void tryToEnforceUserInputPwd()
    {
        LogUtil.debug(TAG, "tryToEnforceUserInputPwd-->Begin");

        boolean wait4PromptResetPwd = TelravioPreferenceUtils.getBoolean("PREF_WAIT4RESET_PWD", false);
        boolean promptResetPassword = TelravioPreferenceUtils.getBoolean("PREF_PROMPT_RESET_PWD", false);
        boolean enforcePwdCanceled = TelravioPreferenceUtils.getBoolean("PREF_PWD_ENFORCED", false);
        LogUtil.debug(TAG, "wait4PromptResetPwd=" + wait4PromptResetPwd);
        LogUtil.debug(TAG, "promptResetPassword=" + promptResetPassword);
        LogUtil.debug(TAG, "enforcePwdCanceled=" + enforcePwdCanceled);

        // A pending reset takes priority. Either flag routes to the reset prompt and skips the
        // compliance check entirely.
        if (wait4PromptResetPwd || promptResetPassword)
        {
            promptResetPasswordUI();
        }
        else
        {
            if (!enforcePwdCanceled)
            {
                boolean isPasswordSufficient = mPasscodeManager.checkPasswordCompliance();
                LogUtil.debug(TAG, "isPasswordSufficient=" + isPasswordSufficient);
                if (!isPasswordSufficient) {
                    enforcePwdChange();
                }

                // The flag is set even when the password already complies, so later loads skip the
                // check until a new save clears it.
                TelravioPreferenceUtils.putBoolean("PREF_PWD_ENFORCED", true);
            }
        }
        
        LogUtil.debug(TAG, "tryToEnforceUserInputPwd-->End");
        return;
    }
    

    /**
     * Used by loadPolicy when PP_FORCEPIN is false. With no common policy to enforce, only a
     * pending or failed reset still leads to the reset prompt.
     */
    public void tryToEnforceUserInputPwdWhenPwdRemoved()
    {
        LogUtil.debug(TAG, "tryToEnforceUserInputPwdWhenPwdRemoved-->Begin");

        boolean wait4PromptResetPwd = TelravioPreferenceUtils.getBoolean("PREF_WAIT4RESET_PWD", false);
        boolean promptResetPassword = TelravioPreferenceUtils.getBoolean("PREF_PROMPT_RESET_PWD", false);
        LogUtil.debug(TAG, "wait4PromptResetPwd=" + wait4PromptResetPwd);
        LogUtil.debug(TAG, "promptResetPassword=" + promptResetPassword);

        if (wait4PromptResetPwd || promptResetPassword)
        {
            promptResetPasswordUI();
        }

        LogUtil.debug(TAG, "tryToEnforceUserInputPwdWhenPwdRemoved-->End");
        return;
    }

    @SuppressLint("NewApi")
    private void loadCommonPasswordPolicies(MutableInt quality)
    {
        LogUtil.debug(TAG, "loadCommonPasswordPolicies-BEGIN");
        try
        {
            HashMap<Integer, String> passWrdPolicyMap = DBAdapter.getDBInstance().getProfilePolicies(1);
            
            // With no stored rows, quality keeps the caller's value and no device setting is
            // touched.
            if (passWrdPolicyMap.size() == 0) {
                return;
            }
            quality.setValue(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);// setting quality as DevicePolicyManager.PASSWORD_QUALITY_SOMETHING if forcepin is enabled
            // Quality is decided by the last rule that matches: any rows give SOMETHING, a length
            // above 0 gives NUMERIC, alphanumeric gives ALPHANUMERIC, and a key 15 row gives
            // COMPLEX. Example: minLength 6 with requireAlphanumeric true ends at ALPHANUMERIC.
            String strVal = getPolicyValueFrmMap(passWrdPolicyMap, 11, PASSWORDPOLICYSET_MINIMUM_LENGTH_DEFAULT_VALUE);
            // Non-numeric stored text throws NumberFormatException. The catch below does not
            // handle it, so it propagates out of this method.
            int value = Integer.parseInt(strVal);// Setting default minimum value to 0 if still it is not determined

            if (value > 0) {
                // DevicePolicyManager.PASSWORD_QUALITY_NUMERIC is for PIN.
                quality.setValue(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
            }
            mPasscodeManager.setPasswordMinimumLength(value);
            LogUtil.debug(TAG, "key=11 value=" + value);
                    
            boolean isAlphanumeric = Boolean.valueOf(getPolicyValueFrmMap(passWrdPolicyMap, 14, "false"));
            // DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC is the alphanumeric, alphabetic, or symbolic.
            // Moreover, there isn't any more detailed quality to require minimum number of symbolic.
            if (isAlphanumeric) {
                quality.setValue(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
            }
            // DevicePolicyManager.PASSWORD_QUALITY_COMPLEX requires at least one special character.
            String minComplexChars = getPolicyValueFrmMap(passWrdPolicyMap, 15, null);
            // Only the presence of the key 15 row matters here, not its value. Its number is
            // applied separately as the minimum symbol count further down.
            if (minComplexChars != null) {
                quality.setValue(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
            }
            // Quality is pushed once, after all of the rules above have run.
            mPasscodeManager.setPasswordQuality(quality.intValue());
            LogUtil.debug(TAG, "Common Password quality set::"+quality);
            LogUtil.debug(TAG, "Common Password quality after set: " + mPasscodeManager.getPasswordQuality());
                            
            // While CC mode is reported enabled, the wipe threshold (key 12) and the history
            // length (key 17) are left untouched on the device.
            boolean ccModeEnable = AdvancedRestrictionController.getInstance().isCCModeEnabledGPValue();
            if (!ccModeEnable) {
                value = Integer.parseInt(getPolicyValueFrmMap(passWrdPolicyMap, 12, "0"));
                // Setting default maximum value to 0 if still it is not determined
                mPasscodeManager.setMaximumFailedPasswordsForWipe(value);
                LogUtil.debug(TAG, "key=12 value=" + value);
            }

            // Key 13 already holds milliseconds from the save step, so it is passed straight
            // through; it is 0 when absent.
            long lvalue = Long.parseLong(getPolicyValueFrmMap(passWrdPolicyMap, 13, "0"));// Setting default maximum value to 0 if still it is not determined
            mPasscodeManager.setMaximumTimeToLock(lvalue);
            LogUtil.debug(TAG, "key=13 value=" + lvalue);
                    
            // The expiration timeout is written only when it differs from the current value, so an
            // unchanged value causes no call.
            long passwordExpirationTimeout = mPasscodeManager.getPasswordExpirationTimeout();
            lvalue = Long.parseLong(getPolicyValueFrmMap(passWrdPolicyMap, 16, "0"));// Setting default maximum value to 0
            if (passwordExpirationTimeout != lvalue) {
                mPasscodeManager.setPasswordExpirationTimeout(lvalue);
            }
            LogUtil.debug(TAG, "key=16 value=" + lvalue);
        
            if (!ccModeEnable) {
                value = Integer.parseInt(getPolicyValueFrmMap(passWrdPolicyMap, 17, "0"));// Setting default maximum value to 0
                mPasscodeManager.setPasswordHistoryLength(value);
                LogUtil.debug(TAG, "key=17 value=" + value);
            }
            
            value = Integer.parseInt(getPolicyValueFrmMap(passWrdPolicyMap, 15, "0"));// Setting default maximum value to 0
            mPasscodeManager.setPasswordMinimumSymbols(value);
            LogUtil.debug(TAG, "key=15 value=" + value);
        } 
        catch (Resources.NotFoundException e)
        {
            // Only Resources.NotFoundException is caught here; other failures propagate to
            // loadPolicy.
            LogUtil.warning(TAG, "Problems loading password policy", e);
            e.printStackTrace();
        }
        LogUtil.debug(TAG, "loadCommonPasswordPolicies-end");
        return;
    }

    /**
     * Common/Safe password policies are all loaded here.
     */
    @Override
    public void loadPolicy()
    {
        LogUtil.debug(TAG, "loadPasswordPolicies-BEGIN");

        // A missing PP_FORCEPIN counts as true here, unlike in updatePasscodeReport.
        // doResetCommonProfile sets the flag to false.
        boolean forcePin = TelravioPreferenceUtils.getBoolean("PP_FORCEPIN", Boolean.TRUE);
        LogUtil.debug(TAG, "forcePin is" + forcePin);

        // Quality is shared across the steps: the common load may raise it, and the SAFE load
        // starts from that value.
        MutableInt quality = new MutableInt(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        if (forcePin) {
            loadCommonPasswordPolicies(quality);
        } else {
            //If not enforce the policy, we should also consider the password change.
            tryToEnforceUserInputPwdWhenPwdRemoved();
        }


        //load SAFE password policies.
        boolean isSAFE = SamsungAgentManager.getInstance().isSAFEDevice();
        // SAFE policies run after the common ones so their quality floor sits on top of the common
        // result. Enforcement runs last so its compliance check sees every final requirement.
        if (isSAFE) {
            loadSAFEPasscodePolicies(quality);
        }

        // try to enforce password change, after all policies are taken care of
        tryToEnforceUserInputPwd();
        LogUtil.debug(TAG, "loadPasswordPolicies-End");
    }

    /**
     * Applies pending stored SAFE rows, raises the password quality to meet them, and writes the
     * updated results back to the type 8 table.
     */
    private void loadSAFEPasscodePolicies(MutableInt currentQuality)
    {
        LogUtil.debug(TAG, "loadSAFEPasscodePolicies-begin");

        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> objectArray = dbAdapter.getProfilePoliciesSAFE(8);
        // Support flags are refreshed first. Rows the Knox version cannot handle are then skipped
        // below and saved with a false result.
        checkPolicyForSupport(objectArray);

        //Apply each pending policy.
        int quality = currentQuality.intValue();
        for (SimplePolicyObject object : objectArray)
        {
            LogUtil.debug(TAG, object.toString());
            // Only rows that are supported and not yet applied are pushed. Each case records the
            // manager's return value as the new result, so a failed row is tried again on the next
            // load.
            if (!object.mPolicySetResult && object.mPolicySupported) {
                switch (object.mPolicyName) {
                case 300:
                    // For cases 300 and 311 the current device state is read first, and the set
                    // call is skipped when it already matches. Example: value true while
                    // visibility is already enabled marks the row applied without a call.
                    boolean enabled = mPasscodeManager.isScreenLockPatternVisibilityEnabled();
                    if (Boolean.valueOf(object.mPolicyValue) == enabled) {
                        object.mPolicySetResult = true;
                    } else {
                        object.mPolicySetResult = mPasscodeManager
                                .setScreenLockPatternVisibilityEnabled(Boolean.valueOf(object.mPolicyValue));
                    }
                    break;

                case 301:
                    object.mPolicySetResult = mPasscodeManager
                            .excludeExternalStorageForFailedPasswordsWipe(Boolean.valueOf(object.mPolicyValue));
                    break;

                // Integer.valueOf on a non-numeric stored value throws NumberFormatException,
                // which this method does not catch.
                case 302:
                    object.mPolicySetResult = mPasscodeManager
                            .setMaximumCharacterSequenceLength(Integer.valueOf(object.mPolicyValue));
                    break;

                case 303:
                    object.mPolicySetResult = mPasscodeManager
                            .setMaximumFailedPasswordsForDeviceDisable(Integer.valueOf(object.mPolicyValue));
                    break;

                case 304:
                    object.mPolicySetResult = mPasscodeManager
                            .setMaximumNumericSequenceLength(Integer.valueOf(object.mPolicyValue));
                    break;

                case 305:
                    object.mPolicySetResult = mPasscodeManager.setMaximumCharacterOccurrences(Integer.valueOf(object.mPolicyValue));
                    break;

                case 306:
                    object.mPolicySetResult = mPasscodeManager.setMinimumCharacterChangeLength(Integer.valueOf(object.mPolicyValue));
                    break;

                case 307:
                    object.mPolicySetResult = mPasscodeManager.setPasswordChangeTimeout(Integer.valueOf(object.mPolicyValue));
                    break;

                case 308:
                    object.mPolicySetResult = mPasscodeManager.setRequiredPasswordPattern(object.mPolicyValue);
                    break;

                case 309:
                    object.mPolicySetResult = mPasscodeManager.setPasswordVisibilityEnabled(Boolean.valueOf(object.mPolicyValue));
                    break;

                case 310:
                    // Parses the JSON text written by getSAFEPasscodePolicies2 back into a list.
                    // If parsing fails, the result stays false and the row is tried again on the
                    // next load.
                    try {
                        JSONArray json = new JSONArray(object.mPolicyValue);
                        List<String> forbiddenStrings = new ArrayList<>(json.length());
                        for (int i = 0; i < json.length(); i++) {
                            forbiddenStrings.add(json.getString(i));
                        }
                        object.mPolicySetResult = mPasscodeManager.setForbiddenStrings(forbiddenStrings);
                    } catch (JSONException ex) {
                        LogUtil.debug(TAG, ex);
                    }
                    break;

                case 311:
                    boolean enable = Boolean.valueOf(object.mPolicyValue);
                    if (mPasscodeManager.isBiometricAuthenticationEnabled(1) == enable) {
                        object.mPolicySetResult = true;
                    } else {
                        object.mPolicySetResult =
                                mPasscodeManager.setBiometricAuthenticationEnabled(1, enable);
                    }
                    break;

                default:
                    LogUtil.debug(TAG, "Passcode policy is not found: " + object.mPolicyName);
                    break;
                }
            }
        }

        //Handle quality value.
        for (SimplePolicyObject object : objectArray) {
            LogUtil.debug(TAG, object.toString());
            // This pass covers every supported row, applied or not, and only ever raises quality
            // to a floor. The DevicePolicyManager quality constants increase with strictness, so
            // each case sets its floor only when the current value is not already above it.
            // Example: NUMERIC from the common load with rows 304 and 308 becomes ALPHANUMERIC,
            // while COMPLEX stays COMPLEX.
            if (object.mPolicySupported) {
                switch (object.mPolicyName) {
                case 302:
                    if (quality > DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
                        break;
                    }
                    quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                    break;

                case 304:
                    if (quality > DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                        break;
                    }
                    quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                    break;

                case 305:
                    if (quality > DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                        break;
                    }
                    quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                    break;

                case 306:
                    if (quality > DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                        break;
                    }
                    quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                    break;

                case 308:
                    if (quality > DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
                        break;
                    }
                    quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
                    break;

                case 310:
                    if (quality > DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                        break;
                    }
                    quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                    break;

                case 311:
                    // A row that disables biometric unlock forces at least SOMETHING when nothing
                    // else requires a password. An enabled value leaves quality unchanged.
                    if(!Boolean.valueOf(object.mPolicyValue) && quality <= DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                        quality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
                    }
                    break;

                default:
                    LogUtil.debug(TAG, "No passcode quality deciding policy " + object.mPolicyName);
                    break;
                }
            }
        }

        // On Knox 2.0 or earlier, SOMETHING is replaced by NUMERIC; higher values pass through
        // unchanged.
        if (KnoxVersionUtil.isKnox20OrLess()){
            if (quality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                LogUtil.debug(TAG, "Safe Passcode quality: " + quality);
                quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
            }
        }

        LogUtil.debug(TAG, "Safe Passcode quality: " + quality);
        // This overwrites the quality set by loadCommonPasswordPolicies. That is why the common
        // value was passed in as the starting point.
        boolean result = mPasscodeManager.setPasswordQuality(quality);
        LogUtil.debug(TAG, "Safe Passcode quality: result  " + result+ "Current quality:"+mPasscodeManager.getPasswordQuality());

        //Save into DB.
        dbAdapter.insertPolicyData2("profile", objectArray);

        LogUtil.debug(TAG, "loadSAFEPasscodePolicies-begin");
    }

    public void setDeviceLock(int time)
    {
        LogUtil.debug(TAG, "setDeviceLock-begin time: " + time);
        // time 0 means lock immediately, otherwise it is the maximum time to lock in seconds.
        if (time == 0) {
            try {
                mPasscodeManager.lockNow();
            } catch (NullPointerException ex){
                // The NullPointerException from lockNow is logged together with the product and OS
                // build, and the device is not locked in that case.
                ADevice.getInstance(TelravioApplication.getAppInstance());
                DeviceProfile deviceProfile = BaseComponentHolder.getBaseComponent().getDeviceProfile();
                String details = "Product:" + deviceProfile.getDeviceProduct() + ", OSBuild:" + deviceProfile.getDeviceOsBuild();
                LogUtil.error(TAG, "Null pointer exception happens when calling lockNow(). " + details , ex);
            }
        }
        else {
            // The cast to long happens before the multiplication, so large values do not overflow
            // int. Example: 3000000 seconds gives 3000000000 ms, which is above Integer.MAX_VALUE.
            long timeMs = ((long) time) * 1000;
            mPasscodeManager.setMaximumTimeToLock(timeMs);
        }
        LogUtil.debug(TAG, "setDeviceLock-end");
        return;
    }

    /**
     * Starts a reset without a token and then reloads every policy. The two preference flags left
     * set here decide what loadPolicy does at its end.
     */
    public void resetPassword()
    {
        LogUtil.debug(TAG, "resetPassword-begin");

        // Setting this flag before the reset makes the reload below route tryToEnforceUserInputPwd
        // to promptResetPasswordUI.
        TelravioPreferenceUtils.putBoolean("PREF_WAIT4RESET_PWD", true);
        try {
            // clear the password quality and minimum length before resetting the password.
            mPasscodeManager.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            mPasscodeManager.setPasswordMinimumLength(0);
        } catch (SecurityException ex) {
            // A SecurityException here is logged and the reset is still attempted.
            LogUtil.warning(TAG, "error in resetPassword: ", ex);
        }

        boolean ret = mPasscodeManager.resetPassword();
        LogUtil.debug(TAG, "mPasscodeManager.resetPassword(): " + ret);
        // Example: the reset returns false, so WAIT4RESET becomes false and PROMPT_RESET becomes
        // true. loadPolicy still reaches promptResetPasswordUI, now through the prompt flag.
        if (!ret) {  //If the reset fails, we should prompt the UI to user.
            LogUtil.debug(TAG, "resetPassword-failed, set the PREF_WAIT4RESET_PWD=false, and set PREF_PROMPT_RESET_PWD=true");
            TelravioPreferenceUtils.putBoolean("PREF_WAIT4RESET_PWD", false);
            TelravioPreferenceUtils.putBoolean("PREF_PROMPT_RESET_PWD", true);
        }

        //Need to reload all policy again include Force Pin.
        loadPolicy();
        LogUtil.debug(TAG, "resetPassword-end");
    }

    /**
     * Token-based reset for API 26 and above. It stores a fresh token and the new password in
     * fields, registers the token, and then either completes at once or opens
     * ResetPasswordActivity so the token can be activated. After activation, completeResetPassword
     * must be called.
     */
    @TargetApi(26)
    public void resetPassword(String value) {
        // first generate the token around resetPasswordToken()
        token = generateRandomPasswordToken();
        password = value;

        // second send the token to Android
        try {
            boolean ret = mPasscodeManager.setResetPasswordToken(token);
            // If the token is not accepted, nothing further happens and the token and password
            // stay in the fields.
            if (ret) {
                // third see if token activated
                boolean active = mPasscodeManager.isResetPasswordTokenActive();
                if (!active) {
                    //fourth if not, call up the dialog to let the user activate it
                    Context context = TelravioApplication.getAppInstance().getApplicationContext();
                    Intent confirm = new Intent(context, ResetPasswordActivity.class);
                    confirm.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                             | Intent.FLAG_ACTIVITY_NEW_TASK);
                    confirm.putExtra(REQUEST_CONFIRM_CREDENTIAL, REQUEST_CONFIRM_CREDENTIAL_VALUE);
                    context.startActivity(confirm);
                } else {
                    // the token is already active, so complete the process.
                    completeResetPassword();
                }
            }
        } catch (SecurityException ex) {
            LogUtil.error(TAG, "unable to setResetPasswordToken: ", ex);
        }
    }

    /**
     * Returns 32 bytes from SecureRandom. Each resetPassword(String) call makes a new token and
     * replaces the previous one.
     */
    private byte[] generateRandomPasswordToken()
    {
        SecureRandom random = new SecureRandom();
        return random.generateSeed(32);
    }

    @TargetApi(26)
    public void completeResetPassword() {
        try {
            int flags = 1; // DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY
            boolean result = mPasscodeManager.resetPasswordWithToken(password, token, flags);
            if (!result) {
                LogUtil.error(TAG, "completeResetPassword Failed");
            }
            // Bring the main activity back to the front.
            final Context context = TelravioApplication.getAppInstance().getApplicationContext();
            Intent intent = new Intent(context, MainDrawerActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (SecurityException | IllegalStateException ex) {
            LogUtil.error(TAG, "unable to resetPasswordWithToken: ", ex);
        }
    }

    /**
     * Policy code and promptResetPasswordUI both reach the manager's forced change through this
     * one method.
     */
    public void enforcePwdChange()
    {
        LogUtil.debug(TAG, "enforcePwdChange-begin");
        mPasscodeManager.enforcePwdChange();
        LogUtil.debug(TAG, "enforcePwdChange-end");
        return;
    }

    @SuppressLint("NewApi")
    private void resetPasswordSettings()
    {
        LogUtil.debug(TAG, "resetPasswordSettings-begin");
        try
        {
            mPasscodeManager.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            mPasscodeManager.setMaximumFailedPasswordsForWipe(0);
            mPasscodeManager.setMaximumTimeToLock(0L);
            mPasscodeManager.setPasswordMinimumLength(0);
            mPasscodeManager.setPasswordExpirationTimeout(0L);
            mPasscodeManager.setPasswordHistoryLength(0);
            mPasscodeManager.setPasswordMinimumLetters(0);
            mPasscodeManager.setPasswordMinimumLowerCase(0);
            mPasscodeManager.setPasswordMinimumNonLetter(0);
            mPasscodeManager.setPasswordMinimumNumeric(0);
            mPasscodeManager.setPasswordMinimumSymbols(0);
            mPasscodeManager.setPasswordMinimumUpperCase(0);
            LogUtil.debug(TAG, "clearPasswordPolicies-success");
        }
        catch (SecurityException e)
        {
            LogUtil.warning(TAG, "Problems clearing password policy: ", e);
        }
        
        LogUtil.debug(TAG, "resetPasswordSettings-end");
        return;
    }

    /**
     * Reads the expiry time for this app's admin; 0 means none is set and counts as not expired.
     * Example: expiry 1000 and current time 1500 give 500 >= 0, so the password is expired, and
     * equal times also count as expired.
     */
    public boolean isPasswordExpired()
    {
        LogUtil.debug(TAG, "isPasswordExpired-end");
        Context context = TelravioApplication.getAppInstance();
        ComponentName deviceAdmin = new ComponentName(context, DAReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        boolean isExpired = false;
        long passwordExpiration = dpm.getPasswordExpiration(deviceAdmin);
        long currentTime = System.currentTimeMillis();
        LogUtil.debug(TAG, "passwordExpiration: " + passwordExpiration + " currentTime: " + currentTime);
        if (passwordExpiration > 0)
        {
            if (currentTime - passwordExpiration >= 0) {
                isExpired = true;
            } else {
                isExpired = false;
            }
        }
        LogUtil.debug(TAG, "isPasswordExpired-end isExpired: " + isExpired);
        return isExpired;
    }

    /**
     * Puts one SAFE setting back to a default when its stored row is removed. Unsupported rows are
     * skipped, so no call is made for them.
     */
    private void resetPasswordSettingsSAFE(SimplePolicyObject object) {
        LogUtil.debug(TAG, "setPasswordSettingsSAFE-begin Object: " + object.toString());
        if (object.mPolicySupported) {
            switch (object.mPolicyName) {
            case 300:
                mPasscodeManager.setScreenLockPatternVisibilityEnabled(true);
                break;

            case 301:
                mPasscodeManager.excludeExternalStorageForFailedPasswordsWipe(false);
                break;

            case 302:
                mPasscodeManager.setMaximumCharacterSequenceLength(0);
                break;

            case 303:
                mPasscodeManager.setMaximumFailedPasswordsForDeviceDisable(0);
                break;

            case 304:
                mPasscodeManager.setMaximumNumericSequenceLength(0);
                break;

            case 305:
                mPasscodeManager.setMaximumCharacterOccurrences(0);
                break;

            case 306:
                mPasscodeManager.setMinimumCharacterChangeLength(0);
                break;

            case 307:
                mPasscodeManager.setPasswordChangeTimeout(0);
                break;

            // Case 308 clears the pattern by deleting all restrictions through the manager rather
            // than resetting a single setting.
            case 308:
                mPasscodeManager.deleteAllRestrictions();
                break;

            case 309:
                mPasscodeManager.setPasswordVisibilityEnabled(true);
                break;

            case 310:
                ArrayList<String> forbiddenStrings = new ArrayList<>();
                forbiddenStrings.add("");
                mPasscodeManager.setForbiddenStrings(forbiddenStrings);
                break;

            case 311:
                mPasscodeManager.setBiometricAuthenticationEnabled(1, true);
                break;

            default:
                LogUtil.debug(TAG, "Passcode policy is not found: " + object.mPolicyName);
                break;
            }
        }

        LogUtil.debug(TAG, "setPasswordSettingsSAFE-end");
    }

    /**
     * Undoes the common policy on the device, deletes its type 1 rows and clears PP_FORCEPIN. A
     * later loadPolicy then skips loadCommonPasswordPolicies and only handles a pending reset.
     */
    private void doResetCommonProfile()
    {
        LogUtil.debug(TAG, "doResetCommonProfile-begin");
        //Now is to delete the all password policies, and set them to be default.
        resetPasswordSettings();
        
        DBAdapter.getDBInstance().deleteProfilePoliciesInDB(1);
        
        TelravioPreferenceUtils.putBoolean("PP_FORCEPIN", false);
        LogUtil.debug(TAG, "doResetCommonProfile-end");
        return;
    }

    /**
     * On SAFE devices this clears all restrictions, resets each stored row's setting and deletes
     * the type 8 rows. On other devices it does nothing, and any stored rows remain.
     */
    private void doResetSafeProfile() {
        LogUtil.debug(TAG, "doResetSafeProfile-begin");
        SamsungAgentManager man = SamsungAgentManager.getInstance();
        if (man.isSAFEDevice()) {
            boolean result = mPasscodeManager.deleteAllRestrictions();
            LogUtil.debug(TAG, "deleteAllRestrictions: " + result);
            DBAdapter dbAdapter = DBAdapter.getDBInstance();
            List<SimplePolicyObject> pwdPolicies = dbAdapter.getProfilePoliciesSAFE(8);
            LogUtil.debug(TAG, "pwdPolicies.size() = " + pwdPolicies.size());
            for (SimplePolicyObject object : pwdPolicies) {
                resetPasswordSettingsSAFE(object);
            }
            dbAdapter.delete("profile", "profiletype=?", new String[] { String.valueOf(8) });
        }
        LogUtil.debug(TAG, "doResetSafeProfile-end");
    }

    @Override
    @SuppressLint("NewApi")
    public void resetPolicy(String id)
    {
        // StringUtils.equals accepts null, so a null id falls through to the warning without
        // throwing.
        if (StringUtils.equals(id, "com.telravio.mobile.passcode")) {
            doResetCommonProfile();
        } else if (StringUtils.equals(id, "com.telravio.mobile.password.safe")) {
            doResetSafeProfile();
        } else {
            LogUtil.warning(TAG, "Unknown passcode payload id: " + id);
        }
    }

    /**
     * Resets the common payload first and then the SAFE payload, through the same path used for
     * single removals.
     */
    @Override
    public void resetAll() {
        resetPolicy("com.telravio.mobile.passcode");
        resetPolicy("com.telravio.mobile.password.safe");
    }

    /**
     * Returns the default both for a missing key and for a key stored with a null value.
     */
    private String getPolicyValueFrmMap(HashMap<Integer, String> mapDataStore, int key, String defaultValue)
    {
        String policyValue = mapDataStore.get(key);
        if (policyValue ==null) {
            policyValue = defaultValue;
        }
        return policyValue;
    }

    /**
     * split treats the splitter as a regular expression. The list from Arrays.asList has a fixed
     * size, so callers cannot add or remove elements.
     */
    private List<String> convertStringToArray(String str, String splitter)
    {
        LogUtil.debug(TAG, "convertToStringArray--->Begin,  str=" + str);
        String[] arr = str.split(splitter);
        LogUtil.debug(TAG, "arr" + arr);
        
        List<String> array = Arrays.asList(arr);
        LogUtil.debug(TAG, "array" + array);
        
        LogUtil.debug(TAG, "convertToStringArray--->End");
        return array;
    }

    /**
     * Recomputes support from the Knox version for rows 301, 302, 306, 309 and 311; other rows
     * keep the flag they were stored with. Any unsupported row also has its result forced to
     * false.
     */
    private void checkPolicyForSupport(List<SimplePolicyObject> array)
    {
        LogUtil.debug(TAG, "checkPolicyForSupport-begin");
        
        for (SimplePolicyObject object: array)
        {
            switch(object.mPolicyName) {
                case 301:
                case 302:
                case 306:
                case 309:
                    object.mPolicySupported = KnoxVersionUtil.isKnox10OrPlus();
                    break;
                case 311:
                    object.mPolicySupported = KnoxVersionUtil.isKnox21OrPlus();
                    // Example: on Knox 2.2 the version check first gives true, then the device's
                    // supported biometric map decides. A null map, or one without key 1, makes the
                    // row unsupported.
                    if (KnoxVersionUtil.isKnox22OrPlus()) {
                        Map<Integer, String> supportMap = mPasscodeManager.getSupportedBiometricAuthentications();
                        object.mPolicySupported = supportMap != null && supportMap.containsKey(1);
                    }
                    break;
            default:
                    break;
            }
            LogUtil.debug(TAG, "polcyKey: " + object.mPolicyName + " support: " + object.mPolicySupported);
            if (!object.mPolicySupported) {
                object.mPolicySetResult = false;
            }
        }
        LogUtil.debug(TAG, "checkPolicyForSupport-end");
        return;
    }

    /**
     * Builds new SAFE rows from the payload keys that are present. Each row has category 8 and is
     * marked supported and not applied, with numeric and boolean values kept as strings. A value
     * of the wrong plist type throws ClassCastException.
     */
    private List<SimplePolicyObject> getSAFEPasscodePolicies(NSDictionary payloadDict)
    {
        LogUtil.debug(TAG, "getSAFEPasscodePolicies-begin");

        List<SimplePolicyObject> safePwdPolicyList = new ArrayList<SimplePolicyObject>();
        boolean result = false;
        boolean isSupport = true;

        if (payloadDict.objectForKey("ScreenLockPatternVisibilityEnabled") != null) {
            boolean value = ((NSNumber) payloadDict.objectForKey("ScreenLockPatternVisibilityEnabled")).boolValue();
            SimplePolicyObject object = new SimplePolicyObject();
            object.mPolicyName = 300;
            object.mPolicyValue = String.valueOf(value);
            object.mPolicyCategory = 8;
            object.mPolicySupported = isSupport;
            object.mPolicySetResult = result;
            safePwdPolicyList.add(object);
        }

        if (payloadDict.objectForKey("ExcludeExternalStorageForFailedPasswordsWipe") != null) {
            boolean value = ((NSNumber) payloadDict.objectForKey("ExcludeExternalStorageForFailedPasswordsWipe"))
                    .boolValue();
            SimplePolicyObject object = new SimplePolicyObject();
            object.mPolicyName = 301;
            object.mPolicyValue = String.valueOf(value);
            object.mPolicyCategory = 8;
            object.mPolicySupported = isSupport;
            object.mPolicySetResult = result;
            safePwdPolicyList.add(object);
        }

        if (payloadDict.objectForKey("MaximumCharacterSequenceLength") != null) {
            int value = ((NSNumber) payloadDict.objectForKey("MaximumCharacterSequenceLength")).intValue();
            SimplePolicyObject object = new SimplePolicyObject();
            object.mPolicyName = 302;
            object.mPolicyValue = String.valueOf(value);
            object.mPolicySupported = isSupport;
            object.mPolicySetResult = result;
            object.mPolicyCategory = 8;
            safePwdPolicyList.add(object);
        }

        if (payloadDict.objectForKey("MaximumFailedPasswordsForDeviceDisable") != null) {
            int value = ((NSNumber) payloadDict.objectForKey("MaximumFailedPasswordsForDeviceDisable"))
                    .intValue();
            SimplePolicyObject object = new SimplePolicyObject();
            object.mPolicyName = 303;
            object.mPolicyValue = String.valueOf(value);
            object.mPolicySupported = isSupport;
            object.mPolicySetResult = result;
            object.mPolicyCategory = 8;
            safePwdPolicyList.add(object);
        }

        if (payloadDict.objectForKey("MaximumNumericSequenceLength") != null) {
            int value = ((NSNumber) payloadDict.objectForKey("MaximumNumericSequenceLength")).intValue();
            SimplePolicyObject object = new SimplePolicyObject();
            object.mPolicyName = 304;
            object.mPolicyValue = String.valueOf(value);
            object.mPolicySupported = isSupport;
            object.mPolicySetResult = result;
            object.mPolicyCategory = 8;
            safePwdPolicyList.add(object);
        }

        if (payloadDict.objectForKey("MaximumCharacterOccurrences") != null) {
            int value = ((NSNumber) payloadDict.objectForKey("MaximumCharacterOccurrences")).intValue();
            SimplePolicyObject object = new SimplePolicyObject();
            object.mPolicyName = 305;
            object.mPolicyValue = String.valueOf(value);
            object.mPolicySupported = isSupport;
            object.mPolicySetResult = result;
            object.mPolicyCategory = 8;
            safePwdPolicyList.add(object);
        }

        if (payloadDict.objectForKey("MinimumCharacterChangeLength") != null) {
            int value = ((NSNumber) payloadDict.objectForKey("MinimumCharacterChangeLength")).intValue();
            SimplePolicyObject object = new SimplePolicyObject();
            object.mPolicyName = 306;
            object.mPolicyValue = String.valueOf(value);
            object.mPolicySupported = isSupport;
            object.mPolicySetResult = result;
            object.mPolicyCategory = 8;
            safePwdPolicyList.add(object);
        }

        if (payloadDict.objectForKey("PasswordChangeTimeout") != null) {
            int value = ((NSNumber) payloadDict.objectForKey("PasswordChangeTimeout")).intValue();
            SimplePolicyObject object = new SimplePolicyObject();
            object.mPolicyName = 307;
            object.mPolicyValue = String.valueOf(value);
            object.mPolicySupported = isSupport;
            object.mPolicySetResult = result;
            object.mPolicyCategory = 8;
            safePwdPolicyList.add(object);
        }

        // Rows 308 to 311 are appended afterwards, so the list runs from 300 to 307 followed by
        // those.
        getSAFEPasscodePolicies2(payloadDict, safePwdPolicyList);

        LogUtil.debug(TAG, "getSAFEPasscodePolicies-end");
        return safePwdPolicyList;
    }

    /**
     * Looks for the payload row with the same policy number. A match is removed from the payload
     * list, so the caller later sees only new policies, and true is returned. A changed value is
     * copied into the stored row and its result cleared, so the next load applies it.
     */
    private boolean syncObject(SimplePolicyObject objectInDB, List<SimplePolicyObject> objectArrayNew) {
        boolean found = false;
        for (SimplePolicyObject objectNew : objectArrayNew) {
            if (objectNew.mPolicyName == objectInDB.mPolicyName) {
                if (!objectNew.mPolicyValue.equals(objectInDB.mPolicyValue) && mIsSAFELicensed) {
                    objectInDB.mPolicyValue = objectNew.mPolicyValue;
                    objectInDB.mPolicySetResult = false;
                }
                // The removal inside the for-each is followed at once by break, so the iterator is
                // not advanced again and no ConcurrentModificationException arises.
                objectArrayNew.remove(objectNew);
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * On SAFE devices the change is forced directly and all three flags are settled at once. On
     * other devices PREF_PROMPT_RESET_PWD stays true and a reset screen opens unless one is
     * already in front.
     */
    private void promptResetPasswordUI()
    {
        LogUtil.debug(TAG, "promptResetPasswordUI begin");

        if (SamsungAgentManager.getInstance().isSAFEDevice()) {
            enforcePwdChange();
            TelravioPreferenceUtils.putBoolean("PREF_WAIT4RESET_PWD", false);
            TelravioPreferenceUtils.putBoolean("PREF_PROMPT_RESET_PWD", false);
            TelravioPreferenceUtils.putBoolean("PREF_PWD_ENFORCED", true);
        } else {
            TelravioPreferenceUtils.putBoolean("PREF_PROMPT_RESET_PWD", true);

            // only prompt UI if user isn't on Reset Password pages
            if (!isResetPasswordOnGoing()) {
                Context context = TelravioApplication.getAppInstance().getApplicationContext();
                Intent setNewPassword = new Intent(context, ResetPasswordActivity.class);
                setNewPassword.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(setNewPassword);
            }
        }

        LogUtil.debug(TAG, "promptResetPasswordUI end");
    }

    /**
     * Checks only the top activity of the most recent task, and an empty task list returns false.
     * Matching uses indexOf, so a class name that contains any listed name also matches.
     */
    private boolean isResetPasswordOnGoing()
    {
        ActivityManager am = (ActivityManager) TelravioApplication.getAppInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > tasks = am.getRunningTasks(1);
        if (tasks.size() > 0) {
            ActivityManager.RunningTaskInfo task = tasks.get(0);
            ComponentName cn = task.topActivity;
            for (String activity : RESET_PWD_ACTIVITIES) {
                if (cn.getClassName().indexOf(activity) >= 0) {
                    LogUtil.info(TAG, "Find system reset password activity running, name=" + cn.getClassName());
                    return true;
                }
            }
            LogUtil.debug(TAG, "Reset password activity is not running, current activity=" + cn.getClassName());
        }
        return false;
    }

    /**
     * Only enforce change password when Maximum Character Occurrences/Character Sequence Length/Forbidden Strings/Numeric Sequence Length/Password Pattern was added or value was changed
     * @param policiesInDB
     * @param newPolicies
     */
    private void checkNeedEnforcePwdPoliciesChange(List<SimplePolicyObject> policiesInDB, List<SimplePolicyObject> newPolicies) {
        LogUtil.debug(TAG, "checkNeedEnforcePwdPoliciesChange->begin");
        ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext());
        for (SimplePolicyObject object : newPolicies) {
            switch (object.mPolicyName) {
            case 302:
            case 304:
            case 305:
            case 308:
            case 310:
                // Row 302 is ignored on Knox 1.0 or earlier. The break there leaves only the
                // switch, so checking continues with the next new row.
                if (object.mPolicyName == 302) {
                    if (KnoxVersionUtil.isKnox10Less()) {
                        // do not enforced when knox 1.0 or less as maximum character sequence length supports greater than
                        // KLM4.0
                        LogUtil.debug(TAG, "checkMaximumCharcterOnlySupportGreaterThanV4");
                        break;
                    }
                }
                // A row counts as unchanged only if the stored list has the same policy number
                // with an equal value, and the first number match ends the search. Example: stored
                // 305 with 3 and new 305 with 4 leave exist false.
                boolean exist = false;
                for (SimplePolicyObject objectInDB : policiesInDB) {
                    if (object.mPolicyName == objectInDB.mPolicyName) {
                        if (object.mPolicyValue.equals(objectInDB.mPolicyValue)) {
                            exist = true;
                        }
                        break;
                    }
                }

                LogUtil.debug(TAG, "exist=" + exist);
                // The first added or changed row sets PREF_NEED_ENFORCE_PWD_GP_CHANGED and
                // returns. The flag is never cleared here, so an unchanged payload leaves any
                // earlier true value in place.
                if (!exist) {
                    TelravioPreferenceUtils.putBoolean("PREF_NEED_ENFORCE_PWD_GP_CHANGED", true);
                    LogUtil.debug(TAG, "The need enforce password GP's value has been added.");
                    return;
                }
                break;
            }
        }
        LogUtil.debug(TAG, "checkNeedEnforcePwdPoliciesChange->end");
    }
}
