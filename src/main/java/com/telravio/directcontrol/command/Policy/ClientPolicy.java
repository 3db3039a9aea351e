/*
 * Each instance is one client policy, identified by a profile id, a payload id and a key, with a
 * JSON status object that holds its "Value" and its "Result". A policy is either rebuilt from a
 * stored database row or created in memory. The value and result setters raise a changed flag,
 * which decides whether the policy is written back. sync merges in the cloud copy of the same
 * policy, and toContentValues turns it back into the same row columns, plus a hyphen-joined uuid.
 */
package com.telravio.directcontrol.command.Policy;

import android.content.ContentValues;
import android.database.Cursor;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.db.DBUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientPolicy {
    /**
     * Results are stored by name() and read back with the case-sensitive valueOf, so renaming a
     * constant makes stored rows unreadable.
     */
    public enum Result {
        Applied, PartiallyApplied, NotApplied, Pending, Failed, Deleted, NotSupport
    }

    static final String RESULT = "Result";
    static final String VALUE = "Value";
    static final String TAG = "Policy";
    String mProfileID;
    String mPayLoadID;
    String mKey;
    JSONObject mStatus;
    /**
     * Only setValue and setResult raise this flag, and only after their put succeeds; nothing
     * shown clears it, so policies loaded from the database stay unchanged until one of them is
     * called.
     */
    boolean mIsPolicyChanged = false;

    /**
     * policy_status must contain JSON object text, otherwise the constructor throws JSONException;
     * a row read this way starts with the changed flag false.
     */
    public ClientPolicy(Cursor cursor) throws JSONException {
        mProfileID = cursor.getString(DBUtils.getDBColumnIndex(cursor, "profile_id"));
        mPayLoadID = cursor.getString(DBUtils.getDBColumnIndex(cursor, "payLoad_id"));
        mKey = cursor.getString(DBUtils.getDBColumnIndex(cursor, "policy_key"));
        String status = cursor.getString(DBUtils.getDBColumnIndex(cursor, "policy_status"));
        mStatus = new JSONObject(status);
    }

    public ClientPolicy(String profileID, String payLoadID, String key, JSONObject status) {
        mProfileID = profileID;
        mPayLoadID = payLoadID;
        mKey = key;
        mStatus = status;
    }

    /**
     * Sets the value and then NotApplied, which marks the policy changed, so it gets stored and
     * later picked up by loadPolicy for applying.
     */
    public ClientPolicy(String profileID, String payLoadID, String key, Object value) {
        this(profileID, payLoadID, key);
        setValue(value);
        setResult(Result.NotApplied);
    }

    /**
     * With an empty status, getValue returns null and getResult returns null, because the missing
     * Result is read as "" and fails valueOf.
     */
    public ClientPolicy(String profileID, String payLoadID, String key) {
        this(profileID, payLoadID, key, new JSONObject());
    }

    /**
     * For example, profile "p", payload "x" and key "k" give "p-x-k"; ClientPolicySet uses this
     * string as the map key and the database uses it as policy_uuid.
     */
    public String getUUID() {
        return generateUUID(mProfileID, mPayLoadID, mKey);
    }

    public String getProfileID() {
        return mProfileID;
    }

    public String getPayLoadID() {
        return mPayLoadID;
    }

    public String getKey() {
        return mKey;
    }

    public JSONObject getStatus() {
        return mStatus;
    }

    public void setValue(Object value) {
        try {
            mStatus.put(VALUE, value);
            mIsPolicyChanged = true;
        } catch (JSONException e) {
            LogUtil.error(TAG, "Failed to set value " + e);
        }
    }

    public void setResult(Result result) {
        try {
            mStatus.put(RESULT, result.name());
            mIsPolicyChanged = true;
        } catch (JSONException e) {
            LogUtil.error(TAG, "Failed to set result " + e);
        }
    }

    public Object getValue() {
        return mStatus.opt(VALUE);
    }

    public Result getResult() {
        Result result = null;
        try {
            // optString returns "" when Result is absent, and valueOf("") throws; the exception is
            // caught, so null comes back, and callers treat null as invalid.
            result = Result.valueOf(mStatus.optString(RESULT));
        } catch (IllegalArgumentException e) {
            LogUtil.error(TAG, "Failed to getResult: " + e);
        }
        return result;
    }

    public boolean isPolicyChanged() {
        return mIsPolicyChanged;
    }

    /**
     * @param newPolicy The same key policy loaded from cloud
     */
    public void sync(ClientPolicy newPolicy) {
        // A null cloud copy means the policy is no longer sent, so it is marked Deleted.
        if (newPolicy == null) {
            setResult(Result.Deleted);
        } else {
            Object value = getValue();
            Object newValue = newPolicy.getValue();
            // The value is replaced only if both values are present and their strings differ
            // ignoring case: true against "TRUE" leaves it alone, while "opt_in" against "force"
            // takes the new value and goes back to NotApplied.
            if (value != null && newValue != null && !StringUtils.equalsIgnoreCase(value.toString(), newValue.toString())) {
                // value changed
                setValue(newValue);
                setResult(Result.NotApplied);
            }
        }
    }

    /**
     * Column names match those read by the cursor constructor.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("policy_uuid", getUUID());
        values.put("profile_id", getProfileID());
        values.put("payLoad_id", getPayLoadID());
        values.put("policy_key", getKey());
        values.put("policy_status", getStatus().toString());

        return values;
    }

    /**
     * Static, so callers can build a lookup key without having a policy instance.
     */
    public static String generateUUID(String profileName, String payloadName, String policyKey) {
        return profileName + "-" + payloadName + "-" + policyKey;
    }
}
