/*
 * Moves managed app settings from the server into the configuration content provider, and forwards
 * app commands to it. handleAppMgmtSettings only queues settings payloads. They are written when
 * applyAppMgmtSettings runs, which compares each package's payload with the rows already stored,
 * inserts new keys, updates changed ones and deletes keys that disappeared. It then fires a change
 * notification on that package's changes URI. The queue is a static list shared by both methods
 * and is cleared after each apply.
 */
package com.telravio.directcontrol.appmgmt;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.core.Operation;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the utility class helps to handle managed configurations from the server.
 *
 */
public final class AppMgmtProfileManager {

    private static final String TAG = "AppManagementUtil";
    /**
     * Pending settings payloads, one dictionary per package, kept until the next
     * applyAppMgmtSettings call.
     */
    private static List<NSDictionary> mAppSettingPayload = new ArrayList<NSDictionary>();

    private AppMgmtProfileManager() {
    }

    /**
     * Each command becomes one row with the action name and package, inserted at once under that
     * package's commands URI; nothing is queued.
     */
    public static void handleAppMgmtCommand(String commandId, Operation operation) {
        String packageName = operation.getPackageName();
        ContentValues cvs = new ContentValues();
        cvs.put("command", operation.getActionName());
        cvs.put("packagename", packageName);
        TelravioApplication.getAppInstance().getContentResolver().insert(AppContentUris.getInstance().getCommandsUri(packageName), cvs);
    }

    /**
     * Only queues the payload; nothing reaches the provider until applyAppMgmtSettings runs, and
     * the appPackageId and content entries are read only then.
     */
    public static void handleAppMgmtSettings(NSDictionary appSettings) {
        mAppSettingPayload.add(appSettings);
    }

    /**
     * The stored map works as a to-do list: each key found in the payload is removed from it, so
     * keys still left after the loop are deleted. Example: stored {a=1, b=2}, payload {a=1, c=3}.
     * The value of a is equal, so a is untouched and removed from the map; c is inserted; b
     * remains and is deleted. One notification is sent.
     */
    public synchronized static void applyAppMgmtSettings() {

        int count = mAppSettingPayload.size();
        NSDictionary settingDict;
        if (count > 0) {
            for (NSDictionary appPayloadDict : mAppSettingPayload) {
                // If a payload lacks appPackageId or content, an exception leaves this method
                // before the clear call below, so the queue keeps every payload.
                String packageId = appPayloadDict.objectForKey("appPackageId").toString();
                HashMap<String, String> storedSetting = getCurrentSetting(packageId);
                settingDict = (NSDictionary) appPayloadDict.objectForKey("content");
                String settingArray[] = settingDict.allKeys();
                boolean notificationReq = false;
                for (String key : settingArray) {
                    // Each setting is itself a dictionary, and its Value entry is stored as a
                    // string.
                    NSDictionary settingValDict = (NSDictionary) settingDict.objectForKey(key);
                    String value = settingValDict.objectForKey("Value").toString();
                    LogUtil.debug(TAG, new StringBuilder().append(packageId).append(":").append(key).append(":").append(value).toString());
                    ContentValues cvs = new ContentValues();
                    cvs.put("setting_key", key);
                    cvs.put("setting_value", value);
                    cvs.put("packagename", packageId);
                    if (storedSetting.containsKey(key)) {
                        String storedVal = storedSetting.get(key);
                        // The comparison ignores case, so "TRUE" replacing "true" counts as
                        // unchanged and is neither written nor notified.
                        if (!storedVal.equalsIgnoreCase(value)) {
                            updateToSettingsDB(cvs, packageId);
                            notificationReq = true;
                        }
                        // Removing matched keys leaves only keys absent from the payload for the
                        // delete loop below.
                        storedSetting.remove(key);
                    } else {
                        insertToSettingsDB(cvs, packageId);
                        notificationReq = true;
                    }
                }
                // Settings still left here are no longer in the payload
                Iterator<Map.Entry<String, String>> setingIterator = storedSetting.entrySet().iterator();
                while (setingIterator.hasNext()) {
                    Map.Entry<String, String> entry = setingIterator.next();
                    deleteFromSettingsDB(entry.getKey(), packageId);
                    notificationReq = true;
                }
                // At most one notification per package, and none when nothing changed.
                if (notificationReq) {
                    notifySettingChange(packageId);
                }
            }
            // If the same payload is queued twice, it is processed twice; the second pass finds
            // its values already stored and changes nothing.
            mAppSettingPayload.clear();
        }
    }

    /**
     * Deletes every row of the package from its config URI, matched by packagename.
     */
    public static void removeSettingsForApp(String packageName) {
        Uri uri = AppContentUris.getInstance().getConfigUri(packageName);
        String where = "packagename=?";
        TelravioApplication.getAppInstance().getContentResolver().delete(uri, where, new String[]{packageName});
    }

    private static void insertToSettingsDB(ContentValues contentValues, String packagename) {
        TelravioApplication.getAppInstance().getContentResolver().insert(AppContentUris.getInstance().getConfigUri(packagename), contentValues);
    }

    /**
     * The update goes to the keys URI with no selection, so the provider has only the values in
     * cvs (setting_key, setting_value, packagename) to find the row.
     */
    private static void updateToSettingsDB(ContentValues contentValues, String packagename) {
        TelravioApplication.getAppInstance().getContentResolver().update(AppContentUris.getInstance().getKeyUri(packagename), contentValues, null, null);
    }

    /**
     * Observers of the changes URI learn that this package's settings changed; no data travels
     * with the notification.
     */
    private static void notifySettingChange(String packageName) {
        Uri settingUri = AppContentUris.getInstance().getChangesUri(packageName);
        TelravioApplication.getAppInstance().getContentResolver().notifyChange(settingUri, null);
    }

    /**
     * Deletes the single row that matches both the package and the key.
     */
    private static void deleteFromSettingsDB(String key, String packagename) {
        Uri uri = AppContentUris.getInstance().getKeyUri(packagename);
        String where = "packagename=? and setting_key=?";
        TelravioApplication.getAppInstance().getContentResolver().delete(uri, where, new String[]{packagename, key});
    }

    /**
     * Reads every row under the package's config URI into a key-to-value map. A null cursor or no
     * rows gives an empty map, so every payload key is then inserted; if a key appears twice, the
     * last value read wins.
     */
    private static HashMap<String,String> getCurrentSetting(String packageName) {
        HashMap<String, String> settingConfigMap = new HashMap<String, String>();
        ContentResolver cr = TelravioApplication.getAppInstance().getContentResolver();
        Cursor dbCursor = cr.query(AppContentUris.getInstance().getConfigUri(packageName), null, null,
                null, null);
        if ( dbCursor != null) {
            if(dbCursor.moveToFirst()) {
                do {
                    String key = dbCursor.getString(dbCursor.getColumnIndex("setting_key"));
                    String value = dbCursor.getString(dbCursor.getColumnIndex("setting_value"));
                    settingConfigMap.put(key, value);
                } while (dbCursor.moveToNext());
            }
            if(!dbCursor.isClosed()) {
                dbCursor.close();
            }
        }
        return settingConfigMap;
    }
}
