/*
 * Stores Knox container account blacklist and whitelist policies in the "knox_account_policy"
 * table and supplies them to the inherited policy controller. saveProfile replaces all rows from a
 * property-list payload and sets a changed flag in preferences. resetProfiles marks every row with
 * status 4, and getPoliciesFromDB reads back only rows whose status is not 4. Rows use type 1 for
 * the blacklist and type 2 for the whitelist, matching DeviceAccountUtils.
 */
package com.telravio.directcontrol.deviceaccount;

import android.content.ContentValues;
import android.database.Cursor;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.knox.KnoxPolicyProfile;
import com.telravio.directcontrol.knox.KnoxProfileTablePolicyController;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

import java.util.HashMap;
import java.util.Map;

public final class DeviceAccountManager extends KnoxProfileTablePolicyController<String> {
    
    private static final String TAG = "DeviceAccountManager";
    private static DeviceAccountManager instance;

    //singleton
    private DeviceAccountManager()  {
    }

    /**
     * Creates one shared instance on the first call and returns it afterwards.
     */
    public static DeviceAccountManager getInstance() {
        if (instance == null) {
            instance = new DeviceAccountManager();
        }
        return instance;
    }


    /**
     * Save the device account policy settings to DB
     */
    public void saveProfile(NSDictionary properties) {
        LogUtil.debug(TAG, "saveProfile-start");
        // Both keys are optional, but a value present under either key must be an NSArray or the
        // cast throws ClassCastException.
        NSArray objBlackList = (NSArray) properties.objectForKey(DeviceAccountUtils.KEY_BLACKLIST);
        NSArray objWhiteList = (NSArray) properties.objectForKey(DeviceAccountUtils.KEY_WHITELIST);
        // Existing rows are deleted before inserting, so a payload that lacks a list also removes
        // any earlier list of that kind.
        DBAdapter adapter = DBAdapter.getDBInstance();
        // Clear Table
        adapter.clear("knox_account_policy");
        //Save Black List
        if (objBlackList != null) {
            ContentValues values = new ContentValues();
            // The array is stored as JSON text with status 1 and type 1, the blacklist code.
            values.put("list", PListUtils.toJSONPropertyList(objBlackList));
            values.put("status", 1);
            values.put("type", 1);
            adapter.insert("knox_account_policy", values);
        }

        // Save White List
        if (objWhiteList != null) {
            // Same layout as the blacklist row but with type 2; the changed flag below is set even
            // when neither list was present.
            ContentValues values = new ContentValues();
            values.put("list", PListUtils.toJSONPropertyList(objWhiteList));
            values.put("status", 1);
            values.put("type", 2);
            adapter.insert("knox_account_policy", values);
        }
        // device account changed
        TelravioPreferenceUtils.putBoolean("KNOX_DEVICE_ACCOUNT_CHANGED", true);
        LogUtil.debug(TAG, "saveProfile-end");
    }

    public void resetProfiles() {
        DBAdapter adapter = DBAdapter.getDBInstance();
        ContentValues values = new ContentValues();
        // Status 4 hides rows from getPoliciesFromDB without deleting them; the null where clause
        // updates every row.
        values.put("status", 4);
        adapter.update("knox_account_policy", values, null, null);
    }

    @Override
    protected Map<String, KnoxPolicyProfile> getKnoxPolicyProfile() {
        // A new map is built on each call, holding the single device account payload profile.
        return DeviceAccountUtils.getKnoxProfileMap();
    }

    @Override
    protected Map<Integer, String> getPoliciesFromDB(String profileName){
        Map<Integer, String> newData = new HashMap<>();
        String selectStr = "status <>?";
        String[] selectArgs = new String[]{String.valueOf(4)};
        // Selects rows whose status is not 4, so rows marked by resetProfiles are skipped. The
        // result maps type to stored JSON, such as {1: blacklist, 2: whitelist}; if two rows share
        // a type, the one read last wins.
        Cursor c = mDbAdapter.query("knox_account_policy", null, selectStr, selectArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do{
                    int type = c.getInt(c.getColumnIndex("type"));
                    String policyStr = c.getString(c.getColumnIndex("list"));
                    newData.put(type, policyStr);

                } while (c.moveToNext());
            }
            // The cursor is closed after reading, and an empty result still returns an empty map.
            if (!c.isClosed()) {
                c.close();
            }
        }
        return newData;
    }
}
