package com.telravio.directcontrol.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Masks sensitive values in a SQLite file and in JSON by replacing them with SUBSTITUTE_STRING. A
 * matched key's value is replaced whatever its type. JSON held inside string values is parsed and
 * masked as well.
 */
public class DataExporter {

    private static final String TAG = "DBExporter";

    private static final String SUBSTITUTE_STRING = "******";

    /**
     * There are some sensitive data stored plain text in db, we need to replace those
     * values to other meaningless values before exporting database.
     *
     * @param path The full path of the database file
     */
    public static void exportDatabase(@NonNull String path) {
        // Opened read-write because the rows in the file at path are overwritten in place. The
        // original values are not kept anywhere.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        LogUtil.info(TAG, "exportDatabase start convert data.");
        // Each table is checked first because querying or updating a missing table throws, and not
        // every database has all of these tables.
        if (isTableExists(db, "wifi")) {
            new SensitiveDataConverter(db, "wifi",
                    "password", "clientcertpassword",
                    "wepkey1", "wepkey2",
                    "wepkey3", "wepkey4",
                    "password")
                    .setJsonKeys("EncryptedText")
                    .convert();
        }

        if (isTableExists(db, "vpn")) {
            new SensitiveDataConverter(db, "vpn",
                    "password", "presharedkey",
                    "clientcertpassword")
                    .setJsonKeys("EncryptedText")
                    .convert();
        }

        if (isTableExists(db, "exchangeaccount")) {
            new SensitiveDataConverter(db, "exchangeaccount",
                    "clientcertpassword")
                    .setJsonKeys("EncryptedText")
                    .convert();
        }

        if (isTableExists(db, "enterprise_vpn")) {
            new SensitiveDataConverter(db, "enterprise_vpn",
                    "password", "psk", "ca_cert_pwd", "user_cert_pwd")
                    .setJsonKeys("EncryptedText")
                    .convert();
        }

        if (isTableExists(db, "genericvpn")) {
            new SensitiveDataConverter(db, "genericvpn",
                    "user_cert_password")
                    .setJsonKeys("EncryptedText")
                    .convert();
        }

        // Only rows whose policykey is 109 are touched. Their JSON uses different key names from
        // the other tables.
        if (isTableExists(db, "policy_subValue_table")) {
            new SensitiveDataConverter(db, "policy_subValue_table",
                    "policy_subvalue")
                    .setWhere("policykey=?")
                    .setWhereArg(String.valueOf(109))
                    .setJsonKeys("default_Pin",
                            "current_Pin",
                            "lastTried_Pin")
                    .convert();
        }

        // profile is processed twice with different policykey values because each group of rows
        // keeps its secret under different JSON keys.
        if (isTableExists(db, "profile")) {
            new SensitiveDataConverter(db, "profile",
                    "policyvalue")
                    .setWhere("policykey=?")
                    .setWhereArg(String.valueOf(109))
                    .setJsonKeys("defaultPin",
                            "newPin")
                    .convert();
        }

        if (isTableExists(db, "profile")) {
            new SensitiveDataConverter(db, "profile",
                    "policyvalue")
                    .setWhere("policykey=?")
                    .setWhereArg(String.valueOf(9001))
                    .setJsonKeys("password")
                    .convert();
        }

        // No JSON keys are set, so the whole password column is overwritten in every row of the
        // table.
        if (isTableExists(db, "afw_certs")) {
            new SensitiveDataConverter(db, "afw_certs",
                    "password")
                    .convert();
        }

        if (isTableExists(db, "otp_accounts")) {
            new SensitiveDataConverter(db, "otp_accounts",
                    "otp_account")
                    .setJsonKeys("EncryptedText")
                    .convert();
        }

        if (isTableExists(db, "knox_certs")) {
            new SensitiveDataConverter(db, "knox_certs",
                    "password")
                    .convert();
        }

        LogUtil.info(TAG, "exportDatabase convert data end.");
        db.close();
    }

    /**
     * The detail key of sensitive data stored in the SharedPreference is
     * unknown, so we check the json value for EncryptedText as hard code.
     *
     * @param json The json object
     * @throws JSONException if the json object cannot be modified
     */
    public static void convertSharedPreference(@NonNull JSONObject json) throws JSONException {
        // Only the EncryptedText key is matched, at any depth, including JSON nested inside string
        // values. The object is changed in place.
        Set<String> keys = new HashSet<>();
        keys.add("EncryptedText");
        convertJsonObject(json, SUBSTITUTE_STRING, keys);
    }

    /**
     * Copy the json object and convert the string values according to the key array
     *
     * @param jsonInput The json object for input
     * @param keysName The keys that need to update
     * @return The converted json object
     */
    public static JSONObject copyAndConvertJson(
            @NonNull JSONObject jsonInput, @NonNull String... keysName) {
        JSONObject outputJson = new JSONObject();
        try {
            // Entries are copied, nested objects and arrays deeply, so that the masking below
            // writes into outputJson rather than jsonInput.
            Iterator<?> it = jsonInput.keys();
            while (it.hasNext()) {
                String name = (String) it.next();
                Object value = jsonInput.opt(name);
                if (value instanceof JSONObject) {
                    value = new JSONObject(value.toString());
                } else if (value instanceof JSONArray) {
                    value = new JSONArray(value.toString());
                }
                if (value != null) {
                    outputJson.put(name, value);
                }
            }

            Set<String> nameToConvert = new HashSet<>(Arrays.asList(keysName));
            convertJsonObject(outputJson, SUBSTITUTE_STRING, nameToConvert);
        } catch (JSONException e) {
            LogUtil.error(TAG, "copyAndConvertJson", e);
        }
        return outputJson;
    }

    /**
     * Convert the text string values in the json format according to the specified key.
     *
     * @param json The string in json format
     * @param substituteValue The value used to replace sensitive data
     * @param keysName The keys represent for the value need to convert
     * @return The new string. If not a json string, we'll return the input string
     */
    public static String convertJasonString(String json, @NonNull String substituteValue, @NonNull Set<String> keysName) {
        // A null input comes back as null, so null columns stay null in the database.
        if (json == null) {
            return json;
        }
        String result;
        try {
            // An object is tried first, then an array. Anything that parses as neither, such as
            // plain text, is returned unchanged. Example: {"EncryptedText":"abc"} with key
            // EncryptedText becomes {"EncryptedText":"******"}, while abc stays abc.
            JSONObject object = new JSONObject(json);
            convertJsonObject(object, substituteValue, keysName);
            // The result is re-serialized, so its spacing may differ from the input even when
            // nothing was masked.
            result = object.toString();
        } catch (JSONException e) {
            try {
                JSONArray array = new JSONArray(json);
                convertJasonArray(array, substituteValue, keysName);
                result = array.toString();
            } catch (JSONException e1) {
                result = json;
            }
        }

        return result;
    }

    /**
     * Convert the json object with specified value for specific key, so it could be used when
     * preforming database backup.
     *
     * @param object The source json object, need to be modified in place
     * @param substituteValue The value used to replace sensitive data
     * @param keysName The keys represent for the value need to convert
     * @throws JSONException Json exception
     */
    public static void convertJsonObject(@NonNull JSONObject object, @NonNull String substituteValue,
                                         @NonNull Set<String> keysName)
            throws JSONException {
        // Values are replaced while the keys are walked. put only overwrites keys that are already
        // present, so the key set doesn't change during iteration.
        Iterator<String> iterator = object.keys();
        while(iterator.hasNext()){
            String key = iterator.next();
            if (keysName.contains(key)) {
                // The whole value is replaced, even when it is an object or an array.
                object.put(key, substituteValue);
            } else {
                Object value = object.opt(key);
                if (value instanceof JSONObject) {
                    convertJsonObject((JSONObject)value, substituteValue, keysName);
                } else if (value instanceof JSONArray) {
                    convertJasonArray((JSONArray)value, substituteValue, keysName);
                } else if (value instanceof String) {
                    // String values are parsed as JSON so that secrets inside encoded strings are
                    // masked too. Non-JSON strings are written back unchanged. Example: the string
                    // {"EncryptedText":"x"} becomes {"EncryptedText":"******"}.
                    object.put(key, convertJasonString((String)value, substituteValue, keysName));
                }
            }
        }
    }

    /**
     * Masks matching keys in the objects inside array and recurses into nested arrays. String
     * elements of the array are not parsed as JSON.
     */
    public static void convertJasonArray(@NonNull JSONArray array, @NonNull String substituteValue,
                                         @NonNull Set<String> keysName)
            throws JSONException {
        int len = array.length();
        for (int i = 0; i < len; i++) {
            Object o = array.get(i);
            if (o instanceof JSONObject) {
                convertJsonObject((JSONObject)o, substituteValue, keysName);
            } else if (o instanceof JSONArray) {
                convertJasonArray((JSONArray)o, substituteValue, keysName);
            } else {
                continue;
            }
        }
    }

    public static boolean isTableExists(@NonNull SQLiteDatabase db, @NonNull String tableName) {
        boolean result;
        // type = 'table' keeps a view or index with the same name from counting. The name is bound
        // as an argument, not spliced into the SQL.
        final String condition = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";
        Cursor c = db.rawQuery(condition, new String[]{"table", tableName});
        // COUNT(*) always yields one row, so this branch only guards an empty cursor by reporting
        // false.
        if (!c.moveToFirst()) {
            c.close();
            result = false;
        } else {
            int count = c.getInt(0);
            c.close();
            result = count > 0;
        }
        return result;
    }

    /**
     * Masks the given columns of one table, optionally only in rows matching a where clause. With
     * JSON keys, each column is parsed and only those keys are masked. Without them, the columns
     * are overwritten outright.
     */
    static class SensitiveDataConverter {
        private SQLiteDatabase mDb;
        private String mTableName;
        private String [] mColumns;
        private String [] mJsonKeys;
        private String mWhere;
        private String [] mWhereArg;

        public SensitiveDataConverter(@NonNull SQLiteDatabase db, @NonNull String tableName, @NonNull String ... columns) {
            mDb = db;
            mTableName = tableName;
            mColumns = columns;
        }

        public SensitiveDataConverter setWhere(@NonNull String where) {
            mWhere = where;
            return this;
        }

        public SensitiveDataConverter setWhereArg(@NonNull String... whereArg) {
            mWhereArg = whereArg;
            return this;
        }

        public SensitiveDataConverter setJsonKeys(@NonNull String... keys) {
            mJsonKeys = keys;
            return this;
        }

        public void convert() {
            if (mJsonKeys != null && mJsonKeys.length > 0) {
                Set<String> names = new HashSet<>(Arrays.asList(mJsonKeys));
                List<ContentValues> list = getExistingValue();
                for (ContentValues value : list) {
                    for (String column : mColumns) {
                        // Columns that are null or not JSON keep their value.
                        value.put(column, convertJasonString(value.getAsString(column), SUBSTITUTE_STRING, names));
                    }
                    // CONFLICT_IGNORE makes an update that would break a constraint do nothing
                    // instead of throwing.
                    mDb.updateWithOnConflict(mTableName, value, mWhere, mWhereArg, SQLiteDatabase.CONFLICT_IGNORE);
                }
            } else {
                // Without JSON keys, one update overwrites the columns in all matching rows. A
                // null where means every row.
                ContentValues cv = new ContentValues();
                for (String column : mColumns) {
                    cv.put(column, SUBSTITUTE_STRING);
                }
                mDb.update(mTableName, cv, mWhere, mWhereArg);
            }
        }

        @NonNull
        private List<ContentValues> getExistingValue() {
            List<ContentValues> list = new ArrayList<>();
            // All columns are read, so the update writes back the full row with only the masked
            // columns changed.
            Cursor cursor = mDb.query(mTableName, null, mWhere, mWhereArg, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues cv = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor, cv);
                        list.add(cv);
                    } while (cursor.moveToNext());
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return list;
        }
    }
}
