/*
 * Turns a SAFE passcode payload into stored policy rows, keeps those rows in step with later
 * payloads, undoes device settings for policies that are dropped, and reports compliance from the
 * stored rows. savePolicy checks the license and then calls doSaveSafePasscodeProfile. That method
 * parses the first content dictionary, flags changes to the enforced values, merges the result
 * with the stored rows through syncObject, and rewrites every profile row of type 8.
 * checkPolicyCompliance must run before doesPolicyExist or getNonCompliantPolicyNumber, because
 * those two only return the fields it caches. Resetting clears device restrictions, reverts each
 * stored row and then deletes the rows.
 */
package com.telravio.directcontrol.passcode;

import android.annotation.SuppressLint;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PasscodePolicySafeController extends PasscodePolicyController {
	private final static String TAG = "PasscodePolicyController";
	/**
	 * Written only by checkPolicyCompliance, so it stays false until that method has run at least
	 * once.
	 */
	private boolean mDoesPolicyExist;
	/**
	 * Count of stored rows that are supported but not yet set, rebuilt from zero on each
	 * compliance check.
	 */
	private int mNonCompliantPolicyNumber;
	/**
	 * Maps payload key strings to numeric policy codes: 20 and 11 to 17 for the inherited common
	 * keys, 300 to 311 for the SAFE keys.
	 */
	private HashMap<String, Integer> mRecognizedKeys;
	/**
	 * Only one entry is ever added, keyed by PASSCODE_SAFE_POLICY_ID, and it points at the same
	 * map instance as mRecognizedKeys.
	 */
	private Map<String, Map<String, Integer>> mRecognizedPolicyKeys = new HashMap<>();
	public PasscodePolicySafeController() {
		super();
		// Runs here so the key tables are filled before any lookup through getRecognizedPolicyKeys
		// or getRecognizedKeys.
		initializeSupportedKeys();
	}

    @Override
    public void checkPolicyCompliance() {
		// For checking compliance for SAFE password policies
		LogUtil.info(TAG, "checkPasswordCompliance-begin");
		// Reset first, so a non-SAFE device, an empty table or an early SecurityException reports
		// false and 0 rather than the last run's values.
		mDoesPolicyExist = false;
		mNonCompliantPolicyNumber = 0;
		try {
			// check for Samsung device policies
			if (SamsungAgentManager.getInstance().isSAFEDevice()) {
				// Profile type 8 is the same value that getDbProfileTable returns and that the
				// save and reset paths delete by.
				List<SimplePolicyObject> safePolicies = DBAdapter
						.getDBInstance().getProfilePoliciesSAFE(8);
				if (safePolicies.size() > 0) {
					mDoesPolicyExist = true;
					Collection<SimplePolicyObject> sortedObjs = safePolicies;
					for (SimplePolicyObject spo : sortedObjs) {
						// Unsupported rows never count. Example: rows (supported, not set),
						// (supported, set) and (unsupported, not set) give a count of 1.
						if (!spo.mPolicySetResult && spo.mPolicySupported) {
							mNonCompliantPolicyNumber++;
						}
					}
				}
			}
		} catch (SecurityException e) {
			// The exception is logged and not rethrown, so the fields keep whatever they held when
			// it was thrown.
			LogUtil.warning(TAG, e.getMessage());
		}

		LogUtil.info(TAG, "mDoesPolicyExist: " + mDoesPolicyExist
				+ " mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
	}

    @Override
    public boolean doesPolicyExist() {
		return mDoesPolicyExist;
	}

    @Override
    public int getNonCompliantPolicyNumber() {
		return mNonCompliantPolicyNumber;
	}

    @Override
	public JSONObject getProfileToReport(NSObject profile, String timestamp) throws JSONException {
		return doGetProfileReport(profile, timestamp);
	}

    @Override
	protected int getDbProfileTable() {
		return 8;
	}

    @Override
    protected Map<String, Integer> getRecognizedPolicyKeys(String policyId) {
		// Returns null for any id other than PASSCODE_SAFE_POLICY_ID.
		return mRecognizedPolicyKeys.get(policyId);
	}

    @Override
    public boolean isPasswordSufficient() {
		// Asks the passcode manager directly and does not read the stored policy rows.
		return PasscodeManagerFactory.getPasscodeManager().checkPasswordCompliance();
	}

    private void initializeSupportedKeys() {
		mRecognizedKeys = new HashMap<>();
		// These first eight keys are inherited from PasscodeCommonPolicyKeys, and
		// resetPasswordSettingsSAFE has no case for their codes.
		mRecognizedKeys.put(PasscodeSafePolicyKeys.FORCE_PIN, 20);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.MIN_LENGTH, 11);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.MAX_FAILED_ATTEMPTS, 12);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.MAX_INACTIVITY, 13);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.REQUIRE_ALPHANUMERIC, 14);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.MIN_COMPLEX_CHARS, 15);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.MAX_PIN_AGE_IN_DAYS, 16);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.PIN_HISTORY, 17);

		// The codes 300 to 311 must match the mPolicyName values set by the two parsers and the
		// switch cases in resetPasswordSettingsSAFE and checkNeedEnforcePwdPoliciesChange.
		mRecognizedKeys.put(PasscodeSafePolicyKeys.SCREEN_LOCK_PATTERN_VISIBILITY_ENABLED, 300);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.EXCLUDE_EXTERNAL_STORAGE_FOR_FAILED_PASSWORDS_WIPE, 301);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.MAXIMUM_CHARACTER_SEQUENCE_LENGTH, 302);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.MAXIMUM_FAILED_PASSWORDS_FOR_DEVICE_DISABLE, 303);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.MAXIMUM_NUMERIC_SEQUENCE_LENGTH, 304);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.MAXIMUM_CHARACTER_OCCURRENCES, 305);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.MINIMUM_CHARACTER_CHANGE_LENGTH, 306);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.PASSWORD_CHANGE_TIMEOUT, 307);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.PASSWORD_PATTERN, 308);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.PASSWORD_VISIBILITY_ENABLED, 309);
        mRecognizedKeys.put(PasscodeSafePolicyKeys.FORBIDDEN_STRINGS, 310);
		mRecognizedKeys.put(PasscodeSafePolicyKeys.FINGERPRINT_AUTH_ENABLED, 311);

        // add first layer
		mRecognizedPolicyKeys.put(PasscodeSafePolicyKeys.PASSCODE_SAFE_POLICY_ID, mRecognizedKeys);
	}

    @Override
    public HashMap<String, Integer> getRecognizedKeys() {
		// Returns the controller's own map, so a caller that changes it also changes the table
		// this controller uses.
		return mRecognizedKeys;
	}

	// Saves the SAFE passcode profile for Samsung KNOX
	private void doSaveSafePasscodeProfile(NSDictionary payload) {
		LogUtil.debug(TAG, "doSaveSafePasscodeProfile-begin");
		List<SimplePolicyObject> newSAFEPasscodePolicies;
		List<SimplePolicyObject> passcodePoliciesInDB;
		// get password profile and apply it
        NSArray payloadContents = (NSArray) payload.objectForKey("content");
		NSObject[] payloadContentObjects = payloadContents.getArray();
		LogUtil.info(TAG, "the safe restriction payload has number of contents: " + payloadContentObjects.length);
		
		SamsungAgentManager man = SamsungAgentManager.getInstance();
		boolean bKnoxProfileInstalled = man.isSAFEDevice();
		LogUtil.debug(TAG, "isSAFEDevice: " + bKnoxProfileInstalled);
		// With empty content or on a non-SAFE device, nothing is stored, reset or flagged.
		if (payloadContentObjects.length > 0 && bKnoxProfileInstalled) {
			// reset the password GP enforced status.
			TelravioPreferenceUtils.putBoolean("PREF_PWD_ENFORCED", false);
		
			// Only the first content element is read; any further elements are ignored.
			NSDictionary passcodePayload = (NSDictionary) payloadContentObjects[0];
			DBAdapter dbadapter = DBAdapter.getDBInstance();

			passcodePoliciesInDB = dbadapter.getProfilePoliciesSAFE(8);
			newSAFEPasscodePolicies = getSAFEPasscodePolicies(passcodePayload);
			// This must run before the merge loop, because syncObject overwrites stored values and
			// removes matched entries from the new list, which would hide the changes this check
			// looks for.
			checkNeedEnforcePwdPoliciesChange(passcodePoliciesInDB, newSAFEPasscodePolicies);
			// Each stored row either matches a new entry by code or is dropped and its device
			// setting reverted. Example: stored {302="4", 309="true"} and new {302="6", 310=[…]}
			// gives 302 updated to "6" and marked unset, 309 removed and reset, and 310 left in
			// the new list to be appended.
			for (Iterator<SimplePolicyObject> iter = passcodePoliciesInDB.iterator(); iter.hasNext();) {
				SimplePolicyObject obj = iter.next();
				if (!syncObject(obj, newSAFEPasscodePolicies)) {
					iter.remove();
					passcodePoliciesInDB.remove(obj);
					resetPasswordSettingsSAFE(obj);
				}
			}
			// What is left in the new list are codes that had no stored row.
			passcodePoliciesInDB.addAll(newSAFEPasscodePolicies);
			// All type-8 rows are deleted and the merged list is inserted, so the table holds
			// exactly the merged result.
			dbadapter.delete("profile", "profiletype=?", 
					new String[] { String.valueOf(8) });
			dbadapter.insertPolicyData2("profile", passcodePoliciesInDB);
		}
		LogUtil.debug(TAG, "doSaveSafePasscodeProfile-end");
	}

    @Override
	public boolean savePolicy(NSDictionary payloadDict) {
		// True whenever the license check passes, even if the save step did nothing because the
		// content was empty or the device is not SAFE.
		boolean profileMatched = false;
		if (!isSafeLicensed()) {
			LogUtil.info(TAG, "the safe entitlment is false");
		} else {
			doSaveSafePasscodeProfile(payloadDict);
			profileMatched = true;
		}
		return profileMatched;
	}

	/**
	 * Handles the last four SAFE keys (codes 308 to 311) and appends their entries to the caller's
	 * list, after the entries for codes 300 to 307.
	 */
	private void getSAFEPasscodePolicies2(NSDictionary passcodePayload, List<SimplePolicyObject> safePwdPolicyList) {
		LogUtil.debug(TAG, "getSAFEPasscodePolicies2-begin");
		if (passcodePayload.objectForKey(PasscodeSafePolicyKeys.PASSWORD_PATTERN) != null) {
			String passwordPattern = ((NSString) passcodePayload.objectForKey(PasscodeSafePolicyKeys.PASSWORD_PATTERN)).toString();
			SimplePolicyObject policyPasswordPattern = new SimplePolicyObject();
			policyPasswordPattern.mPolicyName = 308;
            policyPasswordPattern.mPolicyValue = passwordPattern;
			policyPasswordPattern.mPolicySupported = true;
			policyPasswordPattern.mPolicySetResult = false;
			policyPasswordPattern.mPolicyCategory = 8;
			safePwdPolicyList.add(policyPasswordPattern);
		}
		if (passcodePayload.objectForKey(PasscodeSafePolicyKeys.PASSWORD_VISIBILITY_ENABLED) != null) {
            // Booleans are stored as the strings "true" or "false", and syncObject and the
            // enforcement check compare these strings.
            boolean value = ((NSNumber) passcodePayload.objectForKey(PasscodeSafePolicyKeys.PASSWORD_VISIBILITY_ENABLED)).boolValue();
			SimplePolicyObject policyPasswordPattern = new SimplePolicyObject();
			policyPasswordPattern.mPolicyName = 309;
            policyPasswordPattern.mPolicyValue = String.valueOf(value);
			policyPasswordPattern.mPolicySetResult = false;
			policyPasswordPattern.mPolicySupported = true;
			policyPasswordPattern.mPolicyCategory = 8;
			safePwdPolicyList.add(policyPasswordPattern);
		}

        if (passcodePayload.objectForKey(PasscodeSafePolicyKeys.FORBIDDEN_STRINGS) != null) {
            NSObject forbiddenStringsObjectNSObject = passcodePayload.objectForKey(PasscodeSafePolicyKeys.FORBIDDEN_STRINGS);
            if (forbiddenStringsObjectNSObject != null) {
                JSONArray forbiddenStringsJSONArray = new JSONArray();
                // Each element must be a plist string. The list is kept in order as JSON text, so
                // the elements abc and 123 are stored as ["abc","123"].
                NSObject[] forbiddenStringsObjects = ((NSArray) forbiddenStringsObjectNSObject).getArray();

                for (NSObject forbiddenString : forbiddenStringsObjects) {
                    forbiddenStringsJSONArray.put(((NSString) forbiddenString).toString());
                }

                SimplePolicyObject policyPasswordPattern = new SimplePolicyObject();
                policyPasswordPattern.mPolicyName = 310;
                policyPasswordPattern.mPolicyValue = forbiddenStringsJSONArray.toString();
                policyPasswordPattern.mPolicySetResult = false;
                policyPasswordPattern.mPolicySupported = true;
                policyPasswordPattern.mPolicyCategory = 8;
                safePwdPolicyList.add(policyPasswordPattern);
            }
        }

        if (passcodePayload.objectForKey(PasscodeSafePolicyKeys.FINGERPRINT_AUTH_ENABLED) != null) {
            boolean value = ((NSNumber) passcodePayload.objectForKey(PasscodeSafePolicyKeys.FINGERPRINT_AUTH_ENABLED)).boolValue();
            SimplePolicyObject policyPasswordPattern = new SimplePolicyObject();
            policyPasswordPattern.mPolicyName = 311;
            policyPasswordPattern.mPolicyValue = String.valueOf(value);
            policyPasswordPattern.mPolicySetResult = false;
            policyPasswordPattern.mPolicySupported = true;
            policyPasswordPattern.mPolicyCategory = 8;
            safePwdPolicyList.add(policyPasswordPattern);
        }

        LogUtil.debug(TAG, "getSAFEPasscodePolicies2-end");
	}

    @Override
	public void loadPolicy() {
		LogUtil.debug(TAG,"loadPasswordPolicies-BEGIN");
		// Super class does it all for password
		super.loadPolicy();	
		LogUtil.debug(TAG, "loadPasswordPolicies-End");		
	}

	/**
	 * Reverts the device setting for one removed row and only acts on supported rows: visibility
	 * flags go back to true, the storage exclusion to false, and numeric limits to 0.
	 */
	private void resetPasswordSettingsSAFE(SimplePolicyObject obj) {
		LogUtil.debug(TAG, "setPasswordSettingsSAFE-begin Object: " + obj.toString());
		PasscodeManager passcodeManager = PasscodeManagerFactory.getPasscodeManager();
		if (obj.mPolicySupported) {
			switch (obj.mPolicyName) {
				case 300: {
					passcodeManager.setScreenLockPatternVisibilityEnabled(true);
				}
				break;
				case 301: {
					passcodeManager.excludeExternalStorageForFailedPasswordsWipe(false);
				}
				break;
				case 302: {
					passcodeManager.setMaximumCharacterSequenceLength(0);
				}
				break;
				case 303: {
					passcodeManager.setMaximumFailedPasswordsForDeviceDisable(0);
				}
				break;
				case 304: {
					passcodeManager.setMaximumNumericSequenceLength(0);
				}
				break;
				case 305: {
					passcodeManager.setMaximumCharacterOccurrences(0);
				}
				break;
				case 306: {
					passcodeManager.setMinimumCharacterChangeLength(0);
				}
				break;
				case 307: {
					passcodeManager.setPasswordChangeTimeout(0);
				}
				break;
				case 308: {
					// Code 308 is undone by clearing all restrictions rather than through a single
					// setter.
					passcodeManager.deleteAllRestrictions();
				}
				break;
				case 309: {
					passcodeManager.setPasswordVisibilityEnabled(true);
				}
				break;
                case 310: {
                    ArrayList<String> forbiddenStrings = new ArrayList<>();
                    forbiddenStrings.add("");
					passcodeManager.setForbiddenStrings(forbiddenStrings);
                }
                break;
				case 311: {
					// 1 selects the fingerprint biometric
					passcodeManager.setBiometricAuthenticationEnabled(1,true);
				}
				break;
				default: {
					// Codes without a case here, such as the common codes 11 to 17 and 20, are
					// only logged.
					LogUtil.debug(TAG, "Passcode policy is not found: " + obj.mPolicyName);
				}
			}
		}
		LogUtil.debug(TAG, "setPasswordSettingsSAFE-end");
	}

	/**
	 * Clears device restrictions, reverts each stored row, then deletes them. The rows are read
	 * before the delete so the resets know which settings to undo.
	 */
	private void doResetSafeProfile() {
		LogUtil.debug(TAG, "doResetSafeProfile-begin");
		// On a non-SAFE device nothing is cleared and the stored rows are kept.
		if (SamsungAgentManager.getInstance().isSAFEDevice()) {
			boolean result = PasscodeManagerFactory.getPasscodeManager().deleteAllRestrictions();
			LogUtil.debug(TAG, "deleteAllRestrictions: " + result);

			DBAdapter dbadapter = DBAdapter.getDBInstance();
			List<SimplePolicyObject> pwdPolicies = dbadapter
					.getProfilePoliciesSAFE(8);
			LogUtil.debug(TAG,"pwdPolicies.size() = "+pwdPolicies.size());
			for (SimplePolicyObject obj : pwdPolicies) {
				resetPasswordSettingsSAFE(obj);
			}
			dbadapter.delete("profile",
					"profiletype=?",
					new String[] { String.valueOf(8) });
		}
		LogUtil.debug(TAG, "doResetSafeProfile-end");
	}

    @Override
	@SuppressLint({ "NewApi", "NewApi" })
	public void resetPolicy(String id) {
		// The id is ignored; all SAFE passcode policies are reset
		doResetSafeProfile();
	}

    @Override
    public void resetAll() {
        // The id is not used by resetPolicy; every stored SAFE passcode row is reset.
        resetPolicy("com.telravio.mobile.password.safe");
    }

	/**
	 * Builds a new list with one entry per key present in the payload; absent keys add nothing.
	 * Each entry starts as supported and not set, so it counts as noncompliant until it is
	 * applied.
	 */
	private List<SimplePolicyObject> getSAFEPasscodePolicies(
			NSDictionary passcodePayload) {
		LogUtil.debug(TAG, "getSAFEPasscodePolicies-begin");
		List<SimplePolicyObject> safePwdPolicyList = new ArrayList<SimplePolicyObject>();
		if (passcodePayload.objectForKey(
				PasscodeSafePolicyKeys.SCREEN_LOCK_PATTERN_VISIBILITY_ENABLED) != null) {
            // Numeric and boolean keys must hold plist numbers. Any other type throws
            // ClassCastException.
            boolean booleanValue = ((NSNumber) passcodePayload
					.objectForKey(PasscodeSafePolicyKeys.SCREEN_LOCK_PATTERN_VISIBILITY_ENABLED))
					.boolValue();
			SimplePolicyObject policyLockPatternVisibilityEnabled = new SimplePolicyObject();
			policyLockPatternVisibilityEnabled.mPolicyName = 300;
			policyLockPatternVisibilityEnabled.mPolicyValue = String.valueOf(booleanValue);
			policyLockPatternVisibilityEnabled.mPolicyCategory = 8;
			policyLockPatternVisibilityEnabled.mPolicySupported = true;
			policyLockPatternVisibilityEnabled.mPolicySetResult = false;
			safePwdPolicyList.add(policyLockPatternVisibilityEnabled);
		}

		if (passcodePayload
				.objectForKey(PasscodeSafePolicyKeys.EXCLUDE_EXTERNAL_STORAGE_FOR_FAILED_PASSWORDS_WIPE) != null) {
            boolean booleanValue = ((NSNumber) passcodePayload
					.objectForKey(PasscodeSafePolicyKeys.EXCLUDE_EXTERNAL_STORAGE_FOR_FAILED_PASSWORDS_WIPE))
					.boolValue();
			SimplePolicyObject policyLockPatternVisibilityEnabled = new SimplePolicyObject();
			policyLockPatternVisibilityEnabled.mPolicyName = 301;
			policyLockPatternVisibilityEnabled.mPolicyValue = String.valueOf(booleanValue);
			policyLockPatternVisibilityEnabled.mPolicyCategory = 8;
			policyLockPatternVisibilityEnabled.mPolicySupported = true;
			policyLockPatternVisibilityEnabled.mPolicySetResult = false;
			safePwdPolicyList.add(policyLockPatternVisibilityEnabled);
		}

		if (passcodePayload
				.objectForKey(PasscodeSafePolicyKeys.MAXIMUM_CHARACTER_SEQUENCE_LENGTH) != null) {
			// Integers are stored as decimal text, so 6 becomes "6", and later comparisons use
			// that text.
			int intValue = ((NSNumber) passcodePayload
					.objectForKey(PasscodeSafePolicyKeys.MAXIMUM_CHARACTER_SEQUENCE_LENGTH))
					.intValue();
			SimplePolicyObject policyMaximumCharacterSequenceLength = new SimplePolicyObject();
			policyMaximumCharacterSequenceLength.mPolicyName = 302;
			policyMaximumCharacterSequenceLength.mPolicyValue = String.valueOf(intValue);
			policyMaximumCharacterSequenceLength.mPolicySupported = true;
			policyMaximumCharacterSequenceLength.mPolicySetResult = false;
			policyMaximumCharacterSequenceLength.mPolicyCategory = 8;
			safePwdPolicyList.add(policyMaximumCharacterSequenceLength);
		}

		if (passcodePayload
				.objectForKey(PasscodeSafePolicyKeys.MAXIMUM_FAILED_PASSWORDS_FOR_DEVICE_DISABLE) != null) {
			int intValue = ((NSNumber) passcodePayload
					.objectForKey(PasscodeSafePolicyKeys.MAXIMUM_FAILED_PASSWORDS_FOR_DEVICE_DISABLE))
					.intValue();
			SimplePolicyObject policyMaximumCharacterSequenceLength = new SimplePolicyObject();
			policyMaximumCharacterSequenceLength.mPolicyName = 303;
			policyMaximumCharacterSequenceLength.mPolicyValue = String.valueOf(intValue);
			policyMaximumCharacterSequenceLength.mPolicySupported = true;
			policyMaximumCharacterSequenceLength.mPolicySetResult = false;
			policyMaximumCharacterSequenceLength.mPolicyCategory = 8;
			safePwdPolicyList.add(policyMaximumCharacterSequenceLength);
		}

		if (passcodePayload
				.objectForKey(PasscodeSafePolicyKeys.MAXIMUM_NUMERIC_SEQUENCE_LENGTH) != null) {
			int intValue = ((NSNumber) passcodePayload
					.objectForKey(PasscodeSafePolicyKeys.MAXIMUM_NUMERIC_SEQUENCE_LENGTH))
					.intValue();
			SimplePolicyObject policyMaximumCharacterSequenceLength = new SimplePolicyObject();
			policyMaximumCharacterSequenceLength.mPolicyName = 304;
			policyMaximumCharacterSequenceLength.mPolicyValue = String.valueOf(intValue);
			policyMaximumCharacterSequenceLength.mPolicySupported = true;
			policyMaximumCharacterSequenceLength.mPolicySetResult = false;
			policyMaximumCharacterSequenceLength.mPolicyCategory = 8;
			safePwdPolicyList.add(policyMaximumCharacterSequenceLength);
		}

		if (passcodePayload
				.objectForKey(PasscodeSafePolicyKeys.MAXIMUM_CHARACTER_OCCURRENCES) != null) {
			int intValue = ((NSNumber) passcodePayload
					.objectForKey(PasscodeSafePolicyKeys.MAXIMUM_CHARACTER_OCCURRENCES))
					.intValue();
			SimplePolicyObject policyMaximumCharacterSequenceLength = new SimplePolicyObject();
			policyMaximumCharacterSequenceLength.mPolicyName = 305;
			policyMaximumCharacterSequenceLength.mPolicyValue = String.valueOf(intValue);
			policyMaximumCharacterSequenceLength.mPolicySupported = true;
			policyMaximumCharacterSequenceLength.mPolicySetResult = false;
			policyMaximumCharacterSequenceLength.mPolicyCategory = 8;
			safePwdPolicyList.add(policyMaximumCharacterSequenceLength);
		}

		if (passcodePayload
				.objectForKey(PasscodeSafePolicyKeys.MINIMUM_CHARACTER_CHANGE_LENGTH) != null) {
			int intValue = ((NSNumber) passcodePayload
					.objectForKey(PasscodeSafePolicyKeys.MINIMUM_CHARACTER_CHANGE_LENGTH))
					.intValue();
			SimplePolicyObject policyMaximumCharacterSequenceLength = new SimplePolicyObject();
			policyMaximumCharacterSequenceLength.mPolicyName = 306;
			policyMaximumCharacterSequenceLength.mPolicyValue = String.valueOf(intValue);
			policyMaximumCharacterSequenceLength.mPolicySupported = true;
			policyMaximumCharacterSequenceLength.mPolicySetResult = false;
			policyMaximumCharacterSequenceLength.mPolicyCategory = 8;
			safePwdPolicyList.add(policyMaximumCharacterSequenceLength);
		}

		if (passcodePayload.objectForKey(PasscodeSafePolicyKeys.PASSWORD_CHANGE_TIMEOUT) != null) {
			int intValue = ((NSNumber) passcodePayload
					.objectForKey(PasscodeSafePolicyKeys.PASSWORD_CHANGE_TIMEOUT))
					.intValue();
			SimplePolicyObject policyMaximumCharacterSequenceLength = new SimplePolicyObject();
			policyMaximumCharacterSequenceLength.mPolicyName = 307;
			policyMaximumCharacterSequenceLength.mPolicyValue = String.valueOf(intValue);
			policyMaximumCharacterSequenceLength.mPolicySupported = true;
			policyMaximumCharacterSequenceLength.mPolicySetResult = false;
			policyMaximumCharacterSequenceLength.mPolicyCategory = 8;
			safePwdPolicyList.add(policyMaximumCharacterSequenceLength);
		}

		// Adds the entries for codes 308 to 311 after those for codes 300 to 307.
		getSAFEPasscodePolicies2(passcodePayload, safePwdPolicyList);
		
		LogUtil.debug(TAG, "getSAFEPasscodePolicies-end");
		return safePwdPolicyList;
	}

	/**
	 * Finds the first new entry with the same code. On a match it copies the value if the text
	 * differs, consumes the entry and returns true. It returns false when no entry has that code.
	 */
	private boolean syncObject(SimplePolicyObject obj, List<SimplePolicyObject> objectArrayNew) {
		boolean retrieved = false;
		for (SimplePolicyObject spo: objectArrayNew) {
			if (spo.mPolicyName == obj.mPolicyName) {
				// An unchanged value keeps the row's earlier set result, so a setting already
				// applied is not counted as noncompliant again.
				if (!spo.mPolicyValue.equals(obj.mPolicyValue)) {
					obj.mPolicyValue = spo.mPolicyValue;
					obj.mPolicySetResult = false;
				}
				// Removing from the list being iterated is followed at once by break, so the loop
				// never advances after the removal.
				objectArrayNew.remove(spo);
				retrieved = true;
				break;
			}
		}
		return retrieved;
	}

	/**
	 * Sets PREF_NEED_ENFORCE_PWD_GP_CHANGED to true as soon as one new entry for codes 302, 304,
	 * 305, 308 or 310 has no stored row or a different stored value. This method never sets the
	 * flag back to false.
	 */
	private void checkNeedEnforcePwdPoliciesChange(List<SimplePolicyObject> pwdPoliciesInDB, List<SimplePolicyObject> newPwdPolicies){
		LogUtil.debug(TAG, "checkNeedEnforcePwdPoliciesChange->begin");
		ADevice.getInstance((TelravioApplication.getAppInstance().getApplicationContext()));
		for (SimplePolicyObject mObj : newPwdPolicies) {
			switch (mObj.mPolicyName) {
			// check enforced password policies' value
			case 302:
			case 304:
			case 305:
			case 308:
			case 310: {
				// On those Knox versions, continue skips to the next new entry, so code 302 can
				// never raise the flag there.
				if(mObj.mPolicyName == 302)
				{
                    if (KnoxVersionUtil.isKnox10Less()) {
                        // Knox 1.0 does not support the maximum character sequence length
                        LogUtil.debug(TAG, "checkMaximumCharcterOnlySupportGreaterThanV4");
                        continue;
                    }
				}
				
				boolean exist = false;
				// Only the first stored row with the same code is compared. Example: stored
				// 305="3" and new 305="3" leaves exist true, while new 305="2" raises the flag.
				for (SimplePolicyObject dbObj : pwdPoliciesInDB) {
					if (mObj.mPolicyName == dbObj.mPolicyName) {
						if (mObj.mPolicyValue.equals(dbObj.mPolicyValue)) {
							//equal, it is repeated setting.
							exist = true;
						}
						break;
					}
				}
				LogUtil.debug(TAG, "exist=" + exist);
				if (!exist) {
					//This GP is the need enforce GP and gets the different value for the same field.
					TelravioPreferenceUtils.putBoolean(
							"PREF_NEED_ENFORCE_PWD_GP_CHANGED",
							true);
					LogUtil.debug(TAG,
							"The need enforce password GP's value has been added.");
					// Returns at the first change found, so later entries are not checked and the
					// end log line is skipped.
					return;
				}
			}
				break;

			default:
				break;
			}
		}
			
		LogUtil.debug(TAG, "checkNeedEnforcePwdPoliciesChange->end");
	}

}
