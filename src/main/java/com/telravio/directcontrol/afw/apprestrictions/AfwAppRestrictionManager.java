/*
 * Applies an Android for Work app-restriction payload to one target package through
 * DevicePolicyManager and keeps the applied JSON, plus any keys that could not be set, in the
 * "afw_apprestrictions" table. savePolicy compares the incoming restrictions with the stored row
 * for the package and then does one of three things: skips them, re-applies them and updates the
 * row, or applies them and inserts a row. applyAppRestriction turns the JSON into a Bundle through
 * populateBundle. The same table feeds the payload report, the compliance scan and resetPolicy.
 * doesPolicyExist and getNonCompliantPolicyNumber only return fields filled by
 * checkPolicyCompliance, so that method must run first.
 */
package com.telravio.directcontrol.afw.apprestrictions;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.db.DBUtils;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AfwAppRestrictionManager extends AbstractPolicyController{
    /**
     * Only a payload id equal to this whole string is recognized. resetPolicy uses the position
     * after its last dot (60) as the offset where the package name starts inside a payload id.
     */
    private static final String AFW_APP_RESTRICTION_PAYLOAD_ID = "com.telravio.mobile."
            + "application.restrictions.androidforwork.payload";
	private static final String TAG = "AfwAppRestrictionManager";
	private LocalBroadcastManager mLocalBroadcastManager;
	private static final String APP_PACKAGE_ID = "appPackageId";
    private DevicePolicyManager mDPM = null;
    private ComponentName mDeviceAdmin = null;
    /**
     * Filled only by checkPolicyCompliance; stays false until that method runs.
     */
    private boolean mDoesPolicyExist;
    /**
     * Count of stored rows with non-empty error_keys, also set only by checkPolicyCompliance.
     */
    private int mNonCompliantPolicyNumber;

	/**
	 * Gets the policy manager, admin component and broadcast manager once from the application
	 * instance; later DPM calls all go through this admin component.
	 */
	public AfwAppRestrictionManager(){
	    mDPM = (DevicePolicyManager) TelravioApplication.getAppInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdmin = DAReceiver.getComponentName(TelravioApplication.getAppInstance());
	    mLocalBroadcastManager = LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance());
	}

	@Override
	public boolean savePolicy(NSDictionary payload) {
	    boolean isTriggerCheckIn = true;
        if(mDevice.isAfwSupportedClient()) {
            // Only the first element of "content" is used; any further entries are ignored.
            NSArray contentArr = (NSArray)payload.objectForKey("content");
            NSObject[] contentObj = contentArr.getArray();
            if(contentObj.length > 0) {
                NSDictionary contentDict = (NSDictionary)contentObj[0];
                // The entry is expected to carry appPackageId, appName and generatedDate; each is
                // read with toString, without a null check.
                String appPackageId = contentDict.objectForKey(APP_PACKAGE_ID).toString();
                String appName = contentDict.objectForKey("appName").toString();
                String generatedDate = contentDict.objectForKey("generatedDate").toString();
                LogUtil.info(TAG, "Afw App restriction policy received for:" + appName + "packagename:" + appPackageId +
                        " generatedDate:" + generatedDate);
                NSDictionary contentPayloadDict = (NSDictionary)contentDict.objectForKey("content");
                // The nested "content" dictionary is serialized to JSON text. This exact text is
                // both what gets applied and what is compared with the stored value, so a change
                // in key order or formatting counts as new restrictions.
                final String restrictionsToApply = PListUtils.toJSONPropertyList(contentPayloadDict);

                // Check if already restrictions have been applied, if yes, skip
                String storedRestrictions = null;
                String storedAppName = null;
                String errorKeys = null;
                DBAdapter dbAdapter = DBAdapter.getDBInstance();
                Cursor cursor;
                final String selection = "packagename=?";
                final String []whereArgs = {appPackageId};
                // The package name is bound as a selection argument; only the first matching row
                // is read below.
                cursor = dbAdapter.query("afw_apprestrictions", null, selection,
                        whereArgs, null, null, null);
                if(cursor != null) {
                    if(cursor.moveToFirst()) {
                        int index = DBUtils.getDBColumnIndex(cursor, "restrictions");
                        storedRestrictions = cursor.getString(index);
                        index = DBUtils.getDBColumnIndex(cursor, "app_name");
                        storedAppName = cursor.getString(index);
                        index = DBUtils.getDBColumnIndex(cursor, "error_keys");
                        errorKeys = cursor.getString(index);
                    }
                    if(!cursor.isClosed()) {
                        cursor.close();
                    }
                }
                LogUtil.debug(TAG, "Stored App restrictions:" + storedRestrictions + " for:" + appPackageId);
                // A stored value means this package was handled before, so the row is updated
                // rather than inserted again.
                if(StringUtils.isNotEmpty(storedRestrictions)) {
                    // check if the restrictions are not applied properly, if so try again
                    if(StringUtils.equals(restrictionsToApply, storedRestrictions) &&
                            StringUtils.isEmpty(errorKeys)) {
                        LogUtil.info(TAG, "Restrictions already applied, do nothing");
                        // With unchanged restrictions, only the display name is refreshed when it
                        // differs, and nothing is sent to the device.
                        if(!StringUtils.equals(appName, storedAppName)) {
                            final String whereClause = "packagename=?";
                            final String []whereParams = {appPackageId};
                            ContentValues contentValue = new ContentValues();
                            contentValue.put("packagename", appPackageId);
                            contentValue.put("app_name", appName);
                            long row = dbAdapter.update("afw_apprestrictions",
                                    contentValue, whereClause, whereParams);
                            LogUtil.info(TAG, "App name Updated row :" + row + " package:" + appPackageId);
                        }
                    } else {
                        // Update the already applied restrictions
                        JSONObject errKeysObj = applyAppRestriction(appPackageId, restrictionsToApply);
                        updateAppRestriction(appPackageId, appName, restrictionsToApply, errKeysObj);
                    }
                } else {
                    // Apply freshly the restrictions
                    JSONObject errKeysObj = applyAppRestriction(appPackageId, restrictionsToApply);
                    storeAppRestriction(appPackageId, appName, restrictionsToApply, errKeysObj);
                }
            }
        } else {
            isTriggerCheckIn = false;
            LogUtil.debug(TAG,
                    "the payload is not saved as the afw profile is not created or entitlement is false");
        }
	    return isTriggerCheckIn;
	}

	@Override
	public void loadPolicy() {
	}

	@Override
	public void resetAll() {
	}

    @Override
    protected boolean checkPrecondition(NSDictionary payload) {
	    // The payload is accepted only when the agent runs in AFW mode.
	    return AfwUtils.isInAfwMode(mAppContext);
    }

	@Override
	public JSONObject getProfileToReport(NSObject profile, String result)
			throws JSONException {
		return doGetProfileReport(profile, result);
	}

	@Override
	protected JSONObject getPayloadsReport(NSObject[] payloads) throws JSONException {
        JSONObject payloadsReport = new JSONObject();
        for (NSObject payload : payloads) {
            String payloadId = getId(payload);
            JSONObject payloadReport = initializePayloadReport(payloadId);
            if(!StringUtils.isBlank(payloadId) && payload instanceof NSDictionary) {
                // check if payload is recognized
                boolean isRecognized = isPayloadRecognized(payloadId);
                if (!isRecognized) {
                    markNotRecognized(payloadReport);
                } else {
                    boolean payloadSupported = isPayloadSupported(payloadId);
                    if (!payloadSupported) {
                        markNotSupported(payloadReport);
                    } else {
                        // Populate Payload status by getting payload application status
                        NSDictionary payloadObj = (NSDictionary)payload;
                        removeNonPolicyKeys(payloadObj.keySet());
                        // A payload without appPackageId leaves an empty, non-null package name,
                        // so the query below still filters by package rather than returning every
                        // row.
                        String appPkgId = "";
                        if (payloadObj.objectForKey(APP_PACKAGE_ID) != null) {
                            appPkgId = ((NSString) payloadObj.objectForKey(APP_PACKAGE_ID)).toString();
                        }
                        List<AppRestriction> appResLst = getAfwAppRestriction(appPkgId);
                        try {
                            // Only the first stored row counts. No error keys puts it under
                            // Success, any error keys put it under Failure, and no row at all puts
                            // it under NotValid. The entry key is the literal name "appPackageId",
                            // not the package itself.
                            if (appResLst.size() > 0) {
                                AppRestriction appRestriction = appResLst.get(0);
                                if (!appRestriction.hasError()) {
                                    payloadReport.getJSONObject("Result").getJSONObject("Success").put(APP_PACKAGE_ID, new JSONObject());
                                } else {
                                    payloadReport.getJSONObject("Result").getJSONObject("Failure").put(APP_PACKAGE_ID, new JSONObject());
                                }
                            } else {
                                payloadReport.getJSONObject("Result").getJSONObject("NotValid").put(APP_PACKAGE_ID, new JSONObject());
                            }
                        } catch (JSONException e) {
                            LogUtil.error(TAG, e);
                        }
                        markPayloadStatusByKeys(payloadReport);
                    }
                }
            } else {
                markInvalid(payloadReport);
            }
            payloadsReport.put(payloadId, payloadReport);
        }
        return payloadsReport;
	}

    @Override
    public void checkPolicyCompliance() {
        mDoesPolicyExist = false;
        mNonCompliantPolicyNumber = 0;
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        Cursor cursor;
        cursor = dbAdapter.query("afw_apprestrictions", null,
                null, null, null,
                null,null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                mDoesPolicyExist = true;
                do {
                    int index = DBUtils.getDBColumnIndex(cursor, "error_keys");
                    String errorKeys = cursor.getString(index);
                    if(StringUtils.isNotEmpty(errorKeys)) {
                       mNonCompliantPolicyNumber++;
                    }
                } while (cursor.moveToNext());
            }
            if(!cursor.isClosed()) {
                cursor.close();
            }
        }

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
    public void resetPolicy(String payloadId) {
        // clear the app restrictions
        String packageName = StringUtils.substring(payloadId, AFW_APP_RESTRICTION_PAYLOAD_ID.lastIndexOf('.') + 1);
        // Passing null clears the app's restrictions on the device before the stored row is
        // deleted. Only an AFW owner may do so.
        if (AfwUtils.isInAfwMode(mAppContext)) {
            mDPM.setApplicationRestrictions(mDeviceAdmin, packageName, null);
        }
        // clear it from persisted data
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        final String selection = "packagename=?";
        final String []whereArgs = {packageName};
        int row = dbAdapter.delete("afw_apprestrictions", selection, whereArgs);
        LogUtil.debug(TAG, "App restriction Deleted row :" + row + " package:" + packageName);
    }

    /**
     * Applies the restriction settings, the individual keys which could not be set well are returned
     * @param restrictions - the JSON that has the app restrictions as key-value list
     * Currently Primitive types: Boolean, integer, string type has been handled
     * Array / multiselect type handled: '||' removed for multi select settings
     * @return errorKeys key value pairs which could not be applied well, in the form of JSONObject
     */
    private JSONObject applyAppRestriction(String packageName, String restrictions) {
        JSONObject errorKeys = new JSONObject();
        Bundle bundle = new Bundle();
        if (StringUtils.isEmpty(restrictions)) {
            LogUtil.warning(TAG, "Cannot apply policy, empty restrictions sent for packageName:" + packageName);
        } else {
            try {
                JSONObject jObj = new JSONObject(restrictions);
                Iterator<String> iteratorKey = jObj.keys();
                while (iteratorKey.hasNext()) {
                    String key = iteratorKey.next();
                    // Each top-level value is expected to be an object with "Type" and "Value". A
                    // missing field becomes null, and populateBundle then rejects a null type.
                    JSONObject jsonObj = (JSONObject) jObj.get(key);
                    if (jsonObj != null) {
                        String value = jsonObj.optString("Value", null);
                        String type = jsonObj.optString("Type", null);
                        // Package it into bundle
                        if (!populateBundle(key, value, type, bundle)) {
                            // The whole rejected entry is kept under its key. This object is what
                            // gets stored in error_keys and read back by the report, the
                            // compliance count and the view's red highlighting.
                            errorKeys.put(key, jsonObj);
                        }
                    }
                }
            } catch (JSONException e) {
                LogUtil.error(TAG, "Json exception :" + restrictions);
                LogUtil.error(TAG, e.getMessage());
            }

            // The old restrictions are cleared first, then the new bundle is set. Keys that failed
            // are simply absent from the bundle rather than left at older values.
            mDPM.setApplicationRestrictions(mDeviceAdmin, packageName, null);
            mDPM.setApplicationRestrictions(mDeviceAdmin, packageName, bundle);
            LogUtil.info(TAG, "Application restriction applied for package:" + packageName + " errorKeys:" + errorKeys.length());
        }
        return errorKeys;
    }

    /**
     * A helper method to populate the bundle
     * @return True if the bundle could populate the restriction well, false otherwise
     */
    private boolean populateBundle(String key, String value, String type, Bundle bundle) {
        boolean isInserted = true;
        int typeCode;
        if (StringUtils.isEmpty(type)) {
            isInserted = false;
            LogUtil.debug(TAG, "No type assigned, cannot insert to bundle:" + key);
        } else {
            try {
                switch (type) {
                    case "hidden": typeCode = 4; break;
                    case "string": typeCode = 0; break;
                    case "bool": typeCode = 1; break;
                    case "integer": typeCode = 2; break;
                    case "multiselect": typeCode = 3; break;
                    default : typeCode = -1;
                }

                switch (typeCode) {
                    case 1 : bundle.putBoolean(key, Boolean.valueOf(value)); break;
                    case 2 : bundle.putInt(key, Integer.parseInt(value)); break;
                    case 3 : { // Multi select
                        String[] multiSelectVal = getMultiSelectValue(value);
                        if (multiSelectVal != null) {
                            bundle.putStringArray(key, multiSelectVal);
                        } else {
                            isInserted = false;
                            LogUtil.warning(TAG, "Multi select value format not recognized");
                        }
                    }break;
                    case 4:
                    case 0 : bundle.putString(key, value); break;
                    default : {
                        isInserted = false;
                        LogUtil.warning(TAG, "Could not identify type:" + type + " for" + key);
                    }
                }
            } catch (Exception e) {
                isInserted = false;
                LogUtil.error(TAG, "Error populating bundle", e);
            }
        }
        return isInserted;
    }

    /**
     * Multi select has value : value1||value2||value3
     * Convert them to individual items
     */
    private String[] getMultiSelectValue(String value) {
        String []multiSelectVal = null;
        if(StringUtils.isNotEmpty(value)) {
            multiSelectVal = StringUtils.split(value, "||");

        }
        return multiSelectVal;
    }

    /**
     * Store the restrictions for reporting
     */
    private void storeAppRestriction(String packageName, String appName, String restrictions, JSONObject errorKeys) {
	    DBAdapter dbAdapter = DBAdapter.getDBInstance();
	    ContentValues contentValue = new ContentValues();
        contentValue.put("packagename", packageName);
        contentValue.put("app_name", appName);
        contentValue.put("restrictions", restrictions);
        contentValue.put("error_keys", "");
        if (errorKeys != null && errorKeys.length() > 0) {
            contentValue.put("error_keys", errorKeys.toString());
        }
        long row = dbAdapter.insert("afw_apprestrictions", contentValue);
        LogUtil.info(TAG, "App restriction Inserted row :" + row + " package:" + packageName);
    }

    /**
     * Writes the same columns as storeAppRestriction, but overwrites the row that matches the
     * package, so a clean re-apply also clears earlier error_keys.
     */
    private void updateAppRestriction(String packageName, String appName, String restrictions,
                                      JSONObject errorKeys) {
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        final String selection = "packagename=?";
        final String []whereArgs = {packageName};
        ContentValues contentValue = new ContentValues();
        contentValue.put("packagename", packageName);
        contentValue.put("app_name", appName);
        contentValue.put("restrictions", restrictions);
        contentValue.put("error_keys", "");
        if (errorKeys != null && errorKeys.length() > 0) {
            contentValue.put("error_keys", errorKeys.toString());
        }
        long row = dbAdapter.update("afw_apprestrictions", contentValue, selection,
                whereArgs);
        LogUtil.info(TAG, "App restriction Updated row :" + row + " package:" + packageName);
    }

    /**
     *  Get the applied app restrictions / or app restriction results for the packageName
     */
	public List<AppRestriction> getAfwAppRestriction(String packageName) {
	    List<AppRestriction> appResList = new ArrayList<>();
        String selection = null;
        String []whereArgs = null;
        if(packageName != null) {
            selection = "packagename=?";
            whereArgs = new String[1];
            whereArgs[0] = packageName;
        }
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        Cursor cursor;
        cursor = dbAdapter.query("afw_apprestrictions", null,
                selection, whereArgs, null,
                null,null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    appResList.add(new AppRestriction(cursor));
                } while (cursor.moveToNext());
            }
            if(!cursor.isClosed()) {
                cursor.close();
            }
        }

        return appResList;
    }

    private boolean isPayloadRecognized(String payloadId) {
        // An exact, case-sensitive match against the constant; a prefix or a longer id is not
        // recognized.
        return StringUtils.equals(payloadId,AFW_APP_RESTRICTION_PAYLOAD_ID);
    }

}
