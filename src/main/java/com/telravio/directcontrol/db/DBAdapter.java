/*
 * Keeps one process-wide SQLite connection behind a lazily created singleton and offers typed
 * reads and writes over many tables: policies, Wi-Fi, VPN, accounts, certificates, commands, web
 * and mobile apps and notifications. getDBInstance builds the adapter, whose constructor opens a
 * writable database through DBHelper into static fields, and every later method works on that
 * shared db; resetInstance closes it and clears all three statics so the next getDBInstance opens
 * it again. Most methods are synchronized on the adapter and follow one pattern: query a table,
 * walk the cursor, turn each row into a model object or map entry, then close the cursor. Many
 * writes use insertWithOnConflict with CONFLICT_REPLACE, so a row that clashes with an existing
 * one on a unique constraint replaces it.
 */
package com.telravio.directcontrol.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.knox.application.KnoxApplicationPolicyItem;
import com.telravio.agent.samsung.knox.certificate.KnoxCert;
import com.telravio.agent.samsung.knox.vpn19.GenericVpnProfile;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.rest.data.Device;
import com.telravio.android.rest.data.DeviceLapmAccount;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.afw.certs.AfwCert;
import com.telravio.directcontrol.appstore.MobileApp;
import com.telravio.directcontrol.appstore.WebApp;
import com.telravio.directcontrol.cbe.CBEUtils;
import com.telravio.directcontrol.certauth.zso.ZsoCert;
import com.telravio.directcontrol.command.Policy.ClientPolicy;
import com.telravio.directcontrol.command.notification.NotificationController;
import com.telravio.directcontrol.email.EmailAccount;
import com.telravio.directcontrol.exchange.ExchangeAccount;
import com.telravio.directcontrol.knox.KnoxSSOManager;
import com.telravio.directcontrol.notification.NotificationItem;
import com.telravio.directcontrol.otp.OtpAccountManager;
import com.telravio.directcontrol.sso.AppPolicyManager;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.telravio.directcontrol.vpn.samsung.MyVPNConfiguration;
import com.telravio.directcontrol.wifi.WifiConfigObj;
import com.mdm.android.aidl.RegisterRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Singleton Database for TelravioDC application.
 * 
 */
public final class DBAdapter {
	
	/**
	 * Log tag passed to every LogUtil call in this class.
	 */
	private static final String TAG = "DBAdapter";

	// Singleton instance of the database provider
	private static DBAdapter mDbAdapter;
	// Global access to DBHelper
	private static DBHelper dbHelper;
	// Global access to db object
	private static SQLiteDatabase db;

	/**
	 * Private constructor prevents external instantiation.
	 * 
	 * @param context -
	 *            the context to be used
	 */
	private DBAdapter(Context context) {
		// The connection is opened only when the helper or the connection is unset, so an existing
		// helper and connection are reused instead of being opened a second time.
		if (dbHelper == null || db == null) {
			Context answerContext = null;
			// A null context falls back to the application instance; otherwise the application
			// context is kept instead of the one passed in, so the static helper never holds a
			// shorter-lived context.
			if (context == null) {
				answerContext = TelravioApplication.getAppInstance();
			} else if (context.getApplicationContext() != null) {
				answerContext = context.getApplicationContext();
			}
			
			// When no context can be found, db stays null but getDBInstance still caches this
			// adapter, so any later call that touches db fails until resetInstance is called.
			if (answerContext != null ) {
				dbHelper = new DBHelper(answerContext);
				// This writable connection is the one every method of this class uses, including
				// readers, since all of them go through the static db field.
				db = dbHelper.getWritableDatabase();
			}
		}			
	}

	/**
	 * Gets a singleton instance of the database
	 * 
	 * @param context -
	 *            the context to be used
	 * @return the database adapter
	 */
	public synchronized static DBAdapter getDBInstance(Context context) {
		// The context only matters on first creation; later calls return the cached adapter
		// whatever context they pass.
		if (mDbAdapter == null) {
			mDbAdapter = new DBAdapter(context);
		}
		return mDbAdapter;
	}

	/**
	 * Same lazy creation as the overload above, but with a null context, so the first creation
	 * uses the application instance.
	 */
	public synchronized static DBAdapter getDBInstance() {
		if (mDbAdapter == null) {
			mDbAdapter = new DBAdapter(null);
		}
		return mDbAdapter;
	}

	public synchronized static void resetInstance() {
		// The static synchronized modifier holds the class lock; the inner block also takes the
		// current adapter's monitor, so closing waits for any running synchronized instance method
		// to finish before the connection disappears beneath it.
		Object lock = mDbAdapter != null ? mDbAdapter : DBAdapter.class;
		synchronized (lock) {
			// The connection is closed before the helper, and then all three statics are cleared
			// so the next getDBInstance builds a new adapter and reopens the file.
			if (null != db) {
				db.close();
			}
			// Since db and dbHelper are static, an adapter obtained before this reset will use
			// whatever connection a later getDBInstance opens, and it sees null until then.
			db = null;
			if (null != dbHelper) {
				dbHelper.close();
			}
			dbHelper = null;
			mDbAdapter = null;
		}
	}

	/**
	 * Replaces the database object.
	 * 
	 * @param anotherDB the database to use
	 */
	synchronized public void setSQLiteDatabase(SQLiteDatabase anotherDB) {
		// Swaps the static connection for every holder of the adapter; dbHelper is not changed,
		// and getWIFIs passes this new db to it.
		db = anotherDB;
	}

	/**
	 * DB object
	 * 
	 * @return the database object
	 */
	synchronized public SQLiteDatabase getDBObject() {
		// Callers that use the returned connection directly work outside this adapter's lock.
		return db;
	}


    /**
     * Writes profiletype into the caller's ContentValues, so the passed object is changed, then
     * upserts it; a row that clashes on a unique constraint is replaced, and the row id is not
     * returned.
     */
    synchronized public void insertPolicyData(String table, ContentValues value, int category, int policykey) {
        value.put("profiletype", category);
        db.insertWithOnConflict(table, null, value, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Same stamping and upsert as the four-argument overload, without a policy key argument.
     */
    synchronized public void insertPolicyData(String table, ContentValues value, int category) {
        value.put("profiletype", category);
        db.insertWithOnConflict(table, null, value, SQLiteDatabase.CONFLICT_REPLACE);
    }

	/**
	 * Each row is upserted on its own with no enclosing transaction, so an exception partway
	 * leaves the earlier rows written.
	 */
	synchronized public void insertPolicyData(String table, List<ContentValues> values) {
        for (ContentValues value : values) {
            db.insertWithOnConflict(table, null, value, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

	/**
	 * Converts and upserts each object through the single-object overload; the nested synchronized
	 * call is allowed because Java monitors are reentrant.
	 */
	synchronized public void insertPolicyData2(String table, List<SimplePolicyObject> values) {
		for (SimplePolicyObject value : values) {
			insertPolicyData2(table, value);
		}
	}
	
	synchronized public void insertPolicyData2(String table, SimplePolicyObject value) {
        // The row content comes entirely from SimplePolicyObject.toContentValues, so the columns
        // written depend on that method.
        db.insertWithOnConflict(table, null, value.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }
	
	/**
	 * Sql query.
	 * 
	 * @param table -
	 *            the table
	 * @param orderBy -
	 *            the order by column
	 * @param columns -
	 *            the columns
	 * @param selection -
	 *            the where clause
	 * @param selectionArgs -
	 *            the selection arguments if any
	 * @return the cursor that matches the query
	 */
	synchronized public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String orderBy) {
		// No grouping or having clause; the returned cursor is open and the caller must close it.
		return db.query(table, columns, selection, selectionArgs, null, null, orderBy);
	}

	synchronized public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		// Full form of SQLiteDatabase.query; like the other overloads it returns an open cursor
		// for the caller to close.
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	synchronized public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		// Adds a limit string, for example "1" to fetch at most one row.
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	synchronized public long insert(String table, ContentValues values) {
		// Returns the new row id, or -1 when SQLiteDatabase.insert reports a failure.
		return db.insert(table, null, values);
	}
	
	synchronized public boolean insert(String table, List<ContentValues> values) {
		// Stays true unless an exception escapes the loop.
		boolean ret = true;

		try {
            // All rows go in inside one transaction; endTransaction in finally commits only if
            // setTransactionSuccessful was reached, so an exception thrown mid-loop rolls back
            // every row of this call and the method returns false.
            db.beginTransaction();
			for (ContentValues value : values) {
				db.insert(table, null, value);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.warning(TAG, e);
			ret = false;
		} finally {
			db.endTransaction();
		}

		return ret;
	}

	synchronized public long insertWithOnConflict(String table, ContentValues values, int conflictAlgo) {
		// Remains -1 when the insert fails or throws, so callers can test for a negative result
		// instead of catching.
		long result = -1;

		// Log a warning if the item couldn't be inserted
		try {
			// The conflict algorithm is one of the SQLiteDatabase CONFLICT_ constants;
			// CONFLICT_REPLACE, for example, deletes the clashing row and inserts the new one.
			result = db.insertWithOnConflict(table, null, values, conflictAlgo);
		} catch (Exception e) {
			LogUtil.warning(TAG, "Error on DB insert", e);
		}

		return result;
	}

	synchronized public long update(String table, ContentValues values, String whereClause, String[] selectionArgs) {
		// Returns the number of rows changed; zero when nothing matched.
		return db.update(table, values, whereClause, selectionArgs);
	}

	synchronized public long updateWithID(int id, String table, ContentValues contentValues) {
		// Matches on the id column only, so the caller's ContentValues decide which other columns
		// change.
		return db.update(table, contentValues, "id=?", new String[] { String.valueOf(id) });
	}

	synchronized public long updateWithName(String name, String table, ContentValues contentValues) {
		// Matches the name column exactly; every row with that name is updated.
		return db.update(table, contentValues, "name=?", new String[] { name });
	}

	synchronized public int clear(String table) {
		// A null where clause deletes every row of the table; the count of deleted rows is
		// returned.
		return db.delete(table, null, null);
	}

	synchronized public int delete(String table, String whereClause, String[] selectionArgs) {
		// A null whereClause deletes all rows, like clear.
		return db.delete(table, whereClause, selectionArgs);
	}

	synchronized public List<WifiConfigObj> getWIFIs() {
		// Lists every Wi-Fi row ordered by name, mapped by DBHelper against this adapter's current
		// connection.
		return dbHelper.getWIFIs(db, null, null, "name");
	}
	
	synchronized public List<WifiConfigObj> getWIFIs(String whereClause, String[] selectionArgs) {
		// Unordered; the filter is applied by DBHelper against the current connection.
		return dbHelper.getWIFIs(db, whereClause, selectionArgs, null);
	}

	synchronized public WifiConfigObj getWifi(String whereClause, String[] selectionArgs) {
		// Stays null when no row matches.
		WifiConfigObj obj = null;

		Cursor cursor = db.query("wifi", null, whereClause, selectionArgs, null, null, null);
		if (cursor != null) {
			// Only the first matching row is mapped; any further matches are ignored.
			if (cursor.moveToFirst()) {
				obj = new WifiConfigObj(cursor);
			}
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		return obj;
	}

	synchronized public List<WifiConfigObj> getWIFIsExceptDuplicateNonSAFE() {
		// Keeps every target 1 row, and keeps a target 0 row only when no target 1 row has the
		// same name.
		String whereClause = "target=?  OR  (target=? AND name NOT IN (SELECT name from wifi where target=?))";
		// Example: rows (home, 1), (home, 0), (office, 0) give (home, 1) and (office, 0), since
		// the target 0 copy of home is dropped.
		String[] selectionArgs = new String[] {
                String.valueOf(1),
                String.valueOf(0),
                String.valueOf(1) };
		return getWIFIs(whereClause, selectionArgs);
	}

	
	/**
	 * Profile policies - Delete the profile policies of the given type
	 * 
	 * @param profileType the profile type, 3 for all types
	 * @return the number of rows deleted
	 */
	synchronized public long deleteProfilePoliciesInDB( int profileType) {
		long resultCode;
		// Any other value matches profiletype exactly, so for example 1 removes only rows whose
		// profiletype is 1.
		if (profileType == 3) {
			resultCode = clear( "profile");
		} else {
			String where = "profiletype=?";
			String[] whereArgs = { String.valueOf(profileType)};
			resultCode = delete("profile", where, whereArgs);

		}
		return resultCode;
	}

	synchronized public long deleteProfilePoliciesInDB(int profileType, int policyKey) {
		// Both conditions must hold, so only the rows of that key within that profile type are
		// removed.
		String where = "profiletype=? AND policykey=?";
		String[] whereArgs = { String.valueOf(profileType), String.valueOf(policyKey)};
		return delete("profile", where, whereArgs);
		
	}
	synchronized public int updateProfilePoliciesInDB(int policyName, ContentValues values) {

		LogUtil.debug(TAG, "Policy update called on key value" + policyName);
		// The key is matched in every profile type, so a key stored under two types updates both
		// rows.
		String whereClause = "policykey=?";
		String[] selectionArgs = { String.valueOf(policyName) };
		// Returns the count of updated rows, logged below; zero when the key is absent.
		int rowAffected = db.update("profile", values, whereClause, selectionArgs);
		LogUtil.debug(TAG, "Policy table update called and rows affected are :" + rowAffected);
		return rowAffected;
	}

	synchronized public HashMap<Integer, String> getProfilePolicies(int profileType) {
		LogUtil.debug(TAG, "Policies type queries" + profileType);
		Cursor cursor = null;
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		// Type 3 reads the whole table; any other type filters on profiletype.
		if (profileType == 3) {
			cursor = db.query("profile", null, null, null, null, null, null);
		} else {
			String whereClause = "profiletype=?";
			String[] selectionArgs = { String.valueOf(profileType) };
			cursor = db.query("profile", null, whereClause, selectionArgs, null, null, null);
		}
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// The map is keyed by policykey, so when two rows share a key, for example
					// under type 3 across types, the later cursor row overwrites the earlier one.
					map.put(cursor.getInt(DBUtils.getDBColumnIndex(cursor, "policykey")),
							cursor.getString(DBUtils.getDBColumnIndex(cursor, "policyvalue")));

				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		LogUtil.debug(TAG, "Policies count returned" + map.size());
		return map;
	}

	synchronized public List<MyVPNConfiguration> getVPNs() {
		List<MyVPNConfiguration> result = new ArrayList<MyVPNConfiguration>();
		// Rows come back ordered by the name column, and each one is mapped by the
		// MyVPNConfiguration cursor constructor.
		Cursor cursor = db.query("vpn", null, null, null, null, null, "name");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					MyVPNConfiguration c = new MyVPNConfiguration(cursor);
					result.add(c);
				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		return result;
	}

	synchronized public MyVPNConfiguration getVPN(int id) {
		MyVPNConfiguration result = null;
		// The int id is placed straight into the selection, so for example id 7 gives "id=7"; only
		// the first match is returned, or null.
		Cursor cursor = db.query("vpn", null, "id=" + id, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = new MyVPNConfiguration(cursor);
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		return result;
	}

	synchronized public List<MyVPNConfiguration> getVPNs(String whereClause, String[] whereArgs) {
		LogUtil.debug(TAG, "table: vpn" + "where" + whereClause + "whereArgs" + whereArgs);
		List<MyVPNConfiguration> result = new ArrayList<MyVPNConfiguration>();
		// Unordered, unlike getVPNs with no arguments, which sorts by name.
		Cursor cursor = db.query("vpn", null, whereClause, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					MyVPNConfiguration c = new MyVPNConfiguration(cursor);
					result.add(c);
				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		
		return result;
	}

	/** Exchange **/
	synchronized public List<ExchangeAccount> getAccounts(String table, String whereClause, String[] whereArgs) {
		// The table is supplied by the caller, so any table whose columns the ExchangeAccount
		// cursor constructor reads can be used.
		LogUtil.debug(TAG, "table: " + table + "where" + whereClause + "whereArgs" + whereArgs);
		List<ExchangeAccount> result = new ArrayList<ExchangeAccount>();
		Cursor cursor = db.query(table, null, whereClause, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					ExchangeAccount c = new ExchangeAccount(cursor);
					result.add(c);
				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		
		return result;
	}

	synchronized public long updateExchangeAccount(ContentValues value, String where, String[] selectionArgs) {
		// Stays -1 when the insert fails.
		long retVal = -1;

		try {		    
			// Replace the matching accounts within one transaction
            db.beginTransaction();
			// A null where deletes every account before the new one is inserted.
			int ret = delete("exchangeaccount", where, selectionArgs);
			LogUtil.debug(TAG, "delete exchange account: " + ret);
			// Goes through the adapter's insert, which re-enters this lock and returns the new row
			// id or -1.
			retVal = insert("exchangeaccount", value);
			LogUtil.debug(TAG, "insert exchange account: " + retVal);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return retVal;
	}
	
	synchronized public List<KnoxSSOManager.WhitelistHolder> getKnoxAppWhitelist(Integer source) {
        // Rows with status 2 are always left out.
        String where = "status<> 2";
	    String[] args = null;
	    // With source 1 the clause becomes "status<> 2 and source=?" with argument "1"; a null
	    // source returns every source.
	    if (source != null) {
	    	where += " and source=?";
	    	args = new String[] { source.toString() };
	    }
		
		List<KnoxSSOManager.WhitelistHolder> apps = new ArrayList<KnoxSSOManager.WhitelistHolder>();
		Cursor cursor = db.query("app_whitelist", null, where, args, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
                    KnoxSSOManager.WhitelistHolder app = new KnoxSSOManager.WhitelistHolder();
                    app.packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                    app.appName = cursor.getString(cursor.getColumnIndex("app_name"));
                    // An empty or null app name falls back to the package name, so the displayed
                    // name is never empty when the package name is set.
                    if (TextUtils.isEmpty(app.appName)) {
                    	app.appName = app.packageName;
                    }
                    app.source = cursor.getInt(cursor.getColumnIndex("source"));
                    apps.add(app);
				} while (cursor.moveToNext());
			}
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		return apps;
	}

	synchronized public List<EmailAccount> getEmailAccount(String where, String[] whereArgs) {
		List<EmailAccount> result = new ArrayList<EmailAccount>();

		// Each matching row becomes one EmailAccount through its cursor constructor.
		Cursor cursor = db.query("knox_email", null, where, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					EmailAccount account = new EmailAccount(cursor);
					result.add(account);
				} while (cursor.moveToNext());
			}
		}

		if (cursor != null) {
			// Closed after the loop; when the query returns null there is nothing to close.
			cursor.close();
		}

		return result;
	}

	/*
	 * Knox Command Methods
	 */

	public boolean hasCommand(int command, String dn) {
		// Matches on command type, and also on command_parameter when dn is given; with dn null
		// any row of that type matches whatever its parameter.
		String whereClause = "type=? ";
		if (dn != null)
			whereClause += " AND command_parameter=?";
		String[] whereArgs;
		// Example: command 5 with dn null gives "type=? " and argument "5"; with dn "x" it gives
		// both conditions and arguments "5" and "x".
		if (dn != null)
			whereArgs = new String[] { Integer.toString(command), dn };
		else
			whereArgs = new String[] { Integer.toString(command) };

		Cursor cursor = db.query("knox_command", null, whereClause, whereArgs, null, null, null);

		boolean hasCommand = false;
		if (cursor != null) {
			// True when at least one matching row exists; no column is read.
			hasCommand = cursor.moveToFirst();
			cursor.close();
		}

		return hasCommand;
	}

	synchronized public long insertKnoxCommand(int command) {
		// Returned unchanged when the command is already queued, so -1 marks a skipped duplicate.
		long timeCreated = -1;

		// The check passes null, so any queued row of this type blocks the insert, even one that
		// has a parameter.
		if (hasCommand(command, null)) {
			LogUtil.debug(TAG, "Duplicate command found, skipped.");
		} else {

			// The same timestamp is stored and returned, so the caller can match this row by its
			// time_created.
			timeCreated = System.currentTimeMillis();
			ContentValues cvs = new ContentValues();
			cvs.put("type", command);
			cvs.put("time_created", timeCreated);

			long id = db.insert("knox_command", null, cvs);
			LogUtil.debug(TAG, "Insert knox command, id:" + id);
		}

		return timeCreated;
	}

	synchronized public void insertKnoxCommand(int command, String dn) {

		// The duplicate check includes dn, so the same type can be queued once for each distinct
		// parameter.
		if (hasCommand(command, dn)) {
			LogUtil.debug(TAG, "Duplicate command found, skipped.");
		} else {
			ContentValues cvs = new ContentValues();
			cvs.put("type", command);
			cvs.put("time_created", System.currentTimeMillis());
			// The parameter column is only written for a non-empty dn.
			if (!TextUtils.isEmpty(dn)) {
				cvs.put("command_parameter", dn);
			}
			long id = db.insert("knox_command", null, cvs);
			LogUtil.debug(TAG, "Insert knox command, id:" + id + ", param=" + dn);
		}
	}
	
	synchronized public List<Integer> getKnoxPendingCommands() {
		List<Integer> result = new ArrayList<Integer>();
		// Only the type column is selected, so getInt(0) reads it; rows are ordered by
		// time_created, oldest first, and are not removed here.
		Cursor cursor = db.query("knox_command", new String[] { "type" }, null, null, null,
				null, "time_created");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					result.add(cursor.getInt(0));
				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		return result;
	}

	synchronized public long countKnoxPendingCommands() {
		// Counts every row in knox_command, whatever its type or parameter.
		return DatabaseUtils.queryNumEntries(db, "knox_command");
	}

	synchronized public RegisterRequest getRegistration() {
		RegisterRequest r = null;
		// The whole table is read but only the first row is mapped; null when the table is empty.
		Cursor cursor = db.query("registration", null, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				r = new RegisterRequest(cursor);
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		
		return r;
	}

	
	/**
	 * Update column in a profile
	 * @param table This is table name.
	 * @param values This is a container for the ContentValues to update
	 * @param selection This is a filter to declare policy key or parent key
	 * @param selectionArgs This is policy key / parentkey value
	 * @return the number of rows affected
	 */
	synchronized public long updateColumn(String table, ContentValues values, String selection, String[] selectionArgs) {
		// Same as update; returns the count of rows changed.
		return db.update(table, values, selection, selectionArgs);
	}

	synchronized public List<SimplePolicyObject> getProfilePoliciesSAFE(int profileType) {
		LogUtil.debug(TAG, "Policies type queries" + profileType);
		Cursor cursor = null;
		List<SimplePolicyObject> policies = new ArrayList<SimplePolicyObject>();
		// Type 3 returns every row; other types filter on profiletype.
		if (profileType == 3) {
			cursor = db.query("profile", null, null, null, null, null, null);
		} else {
			String whereClause = "profiletype=?";
			String[] selectionArgs = { String.valueOf(profileType) };
			cursor = db.query("profile", null, whereClause, selectionArgs, null, null, null);
		}
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					SimplePolicyObject obj = new SimplePolicyObject();
					obj.mPolicyName = cursor.getInt(cursor.getColumnIndex("policykey"));
					obj.mPolicyValue = cursor.getString(cursor.getColumnIndex("policyvalue"));
					// Only the stored value 1 maps to true; zero, null or any other number gives
					// false. The same holds for policysupport.
					obj.mPolicySetResult = cursor.getInt(cursor.getColumnIndex("policyresult")) == 1 ? true
							: false;
					obj.mPolicyCategory = cursor.getInt(cursor.getColumnIndex("profiletype"));
					obj.mPolicySupported = cursor.getInt(cursor.getColumnIndex("policysupport")) == 1 ? true
							: false;
					policies.add(obj);
				} while (cursor.moveToNext());
			}
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		
		LogUtil.debug(TAG, "Policies count returned" + policies.size());
		return policies;
	}

	// Retrieving the Policies keyed by policy key
	synchronized public HashMap<Integer, SimplePolicyObject> getPolicies(int profileType) {
		// Same row mapping as getProfilePoliciesSAFE, but each policy is keyed by its policy key.
		LogUtil.debug(TAG, "HashMap<String, SimplePolicyObject> getProfilePoliciesSAFE: " + profileType);
		Cursor cursor = null;

		HashMap<Integer, SimplePolicyObject> policies = new HashMap<Integer, SimplePolicyObject>();

		if (profileType == 3) {
			cursor = db.query("profile", null, null, null, null, null, null);
		} else {
			String whereClause = "profiletype=?";
			String[] selectionArgs = { String.valueOf(profileType) };

			cursor = db.query("profile", null, whereClause, selectionArgs, null, null, null);
		}
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					SimplePolicyObject obj = new SimplePolicyObject();
					obj.mPolicyName = cursor.getInt(cursor.getColumnIndex("policykey"));
					obj.mPolicyValue = cursor.getString(cursor.getColumnIndex("policyvalue"));
					obj.mPolicySetResult = cursor.getInt(cursor.getColumnIndex("policyresult")) == 1 ? true
							: false;
					obj.mPolicyCategory = cursor.getInt(cursor.getColumnIndex("profiletype"));
					obj.mPolicySupported = cursor.getInt(cursor.getColumnIndex("policysupport")) == 1 ? true
							: false;
					// When two rows share a policy key, for example across types under type 3, the
					// later cursor row replaces the earlier one.
					policies.put(obj.mPolicyName, obj);

				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		
		LogUtil.debug(TAG, "Policies count returned" + policies.size());
		return policies;
	}

	
	
	synchronized public List<SimplePolicyObject> getProfilePoliciesSAFE(int profileType, int policyKey) {
		LogUtil.debug(TAG, "Policies type queries" + profileType);
		Cursor cursor = null;
		List<SimplePolicyObject> policies = new ArrayList<SimplePolicyObject>();
		String whereClause = "profiletype=? AND policykey=?";
		String[] selectionArgs = {String.valueOf(profileType), String.valueOf(policyKey)};
		 // Filters on both type and key, so the list normally holds the rows of one key within one
		 // type.
		 cursor = db.query("profile", null, whereClause, selectionArgs, null, null, null);
				
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					SimplePolicyObject obj = new SimplePolicyObject();
					obj.mPolicyName = cursor.getInt(cursor.getColumnIndex("policykey"));
					obj.mPolicyValue = cursor.getString(cursor.getColumnIndex("policyvalue"));
					obj.mPolicySetResult = cursor.getInt(cursor.getColumnIndex("policyresult")) == 1 ? true
							: false;
					obj.mPolicyCategory = cursor.getInt(cursor.getColumnIndex("profiletype"));
					obj.mPolicySupported = cursor.getInt(cursor.getColumnIndex("policysupport")) == 1 ? true
							: false;
					policies.add(obj);
				} while (cursor.moveToNext());
			}
	
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		
		LogUtil.debug(TAG, "Policies count returned" + policies.size());
		return policies;
	}
	
	
	synchronized public boolean hasProfilePolicies(int profileType, int policyKey) {
		boolean hasData = false;
		
		Cursor cursor = null;
		String whereClause = "profiletype=? AND policykey=?";
		String[] selectionArgs = {String.valueOf(profileType), String.valueOf(policyKey)};
		 // Only existence matters; no column is read from the cursor.
		 cursor = db.query("profile", null, whereClause, selectionArgs, null, null, null);
				
		if (cursor != null) {
			// True when at least one row matches.
			hasData = cursor.moveToFirst();
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		
		return hasData;
	}
	
	/****************************************
	 * knox Container policy - Status table
	 ******************************************/
	synchronized public void updateKnoxStatus(String parentKey, String key, int status) {
		// Upserts one status row; with CONFLICT_REPLACE a clash on a unique constraint replaces
		// the old row and its timestamp.
		ContentValues cv = new ContentValues();
		cv.put("knox_key", key);
		// A null parent is stored as an empty string, which is the value getKnoxTopLevelStatuses
		// looks for, so such entries count as top level.
		cv.put("knox_parent_key", parentKey == null ? "" : parentKey);
		cv.put("knox_result", status);
		cv.put("knox_timestamp", System.currentTimeMillis());
		long ret = db.insertWithOnConflict("knox_status", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		LogUtil.debug(TAG, "Update Knox status for " + key + ", result=" + ret);
	}

	synchronized public HashMap<String, Integer> getKnoxTopLevelStatuses() {
		// Top-level entries are those whose parent key is the empty string.
		return getKnoxStatuses("");
	}
	
	synchronized public HashMap<String, Integer> getKnoxSubLevelStatuses() {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		
		// Matches every non-empty parent, so child entries of all parents are merged; two parents
		// with the same knox_key collide and the later row wins.
		String whereClause = "knox_parent_key!=?";
		String[] selectionArgs = { "" };
		Cursor cursor = db.query("knox_status", null, whereClause, selectionArgs, null, null, null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					map.put(cursor.getString(cursor.getColumnIndex("knox_key")), 
							cursor.getInt(cursor.getColumnIndex("knox_result")));
				} while (cursor.moveToNext());
			}

			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		return map;
	}

	synchronized public HashMap<String, Integer> getKnoxStatuses(String parentKey) {
		HashMap<String, Integer> map = new HashMap<String, Integer>();

		// Exact parent match; passing "" gives the same result as getKnoxTopLevelStatuses.
		String whereClause = "knox_parent_key=?";
		String[] selectionArgs = { parentKey };
		Cursor cursor = db.query("knox_status", null, whereClause, selectionArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					map.put(cursor.getString(cursor.getColumnIndex("knox_key")), 
							cursor.getInt(cursor.getColumnIndex("knox_result")));
				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		return map;
	}
	
	synchronized public HashMap<String, Integer> getKnoxStatuses() {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		// No filter: top-level and child entries together, keyed only by knox_key.
		Cursor cursor = db.query("knox_status", null, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					map.put(cursor.getString(cursor.getColumnIndex("knox_key")),
							cursor.getInt(cursor.getColumnIndex("knox_result")));
				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		return map;
	}

	/*
	 * Knox Application Policy
	 */
	synchronized public List<KnoxApplicationPolicyItem> getAllKnoxApplicationPolicy() {
		// Leaves out rows whose policy_status is 1.
		String where = "policy_status<>?";
		String[] whereArgs = new String[] { Integer.toString(1) };
		return getKnoxApplicationPolicy(where, whereArgs);
	}
	
	synchronized public List<KnoxApplicationPolicyItem> getKnoxApplicationPolicy(String where, String[] whereArgs) {
		List<KnoxApplicationPolicyItem> result = new ArrayList<KnoxApplicationPolicyItem>();

		Cursor cursor = db.query("knox_application", null, where, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int type = cursor.getInt(cursor.getColumnIndex("policy_type"));
					String value = cursor.getString(cursor.getColumnIndex("policy_value"));
					// Only the type and value columns are read from the row; the third constructor
					// argument is always 0 here.
					KnoxApplicationPolicyItem item = new KnoxApplicationPolicyItem(type, value,0);
					result.add(item);					
				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}

		return result;
	}
	
	/**
	 * Get available Knox VPN
	 * @param system true for system VPN profiles, false for per-app VPN profiles
	 * @return the matching profiles
	 *
	 */
	synchronized public List<GenericVpnProfile> getAvailableKnoxGenericVpn(boolean system) {
		List<GenericVpnProfile> result = new ArrayList<GenericVpnProfile>();
		
		// Profiles with status 2 are never returned.
		String where = "status!=?";
		String[] whereArgs = new String[] {Integer.toString(2) };

		Cursor cursor = db.query("genericvpn", null, where, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					GenericVpnProfile profile = new GenericVpnProfile(cursor);
					// Route type 0 is returned for system true and 1 for system false; a profile
					// with any other route type is returned for neither.
					if (system && profile.profileAttribute.vpnRouteType == 0) {
						result.add(profile);
					}
					if (!system && profile.profileAttribute.vpnRouteType == 1) {
						result.add(profile);
					}
					
				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Get Generic VPN profile by profile name
	 * @param profileName is name of profile
	 * @return vpnProfile object
	 *
	 */
	synchronized public GenericVpnProfile getGenericVpnProfile(String profileName) {
		GenericVpnProfile profile = null;
		
		// Matches on profile_name; only the first match is returned, or null.
		Cursor cursor = db.query("genericvpn", null, "profile_name=?", new String[] {profileName},
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				profile = new GenericVpnProfile(cursor);
			}
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		
		return profile;
	}
	
	/** get per-app vpn from per_app_vpn table **/
	synchronized public HashMap<String, String> getKnoxPerAppVpn() {
		HashMap<String, String> policyMap = new HashMap<String, String>();
		// Every row is read; the map goes from package name to VPN name, and a repeated package
		// keeps the last row's VPN.
		Cursor cursor = db.query("per_app_vpn", null, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String pkgName = cursor.getString(cursor.getColumnIndex("package_name"));
					String key = cursor.getString(cursor.getColumnIndex("vpn_name"));
					policyMap.put(pkgName, key);
				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		return policyMap;
	}
	/** get per-device-app vpn from per_device_app_vpn table **/
	synchronized public HashMap<String, String> getKnoxPerDeviceAppVpn() {
		HashMap<String, String> policyMap = new HashMap<String, String>();
		// Leaves out rows whose policy_status is 1.
		String where = "policy_status<>?";
		String[] whereArgs = new String[] { Integer.toString(1) };
		Cursor cursor = db.query("per_device_app_vpn", null, where, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String pkgName = cursor.getString(cursor.getColumnIndex("package_name"));
					String key = cursor.getString(cursor.getColumnIndex("vpn_name"));
					policyMap.put(pkgName, key);
				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		return policyMap;
	}

	/** get per-app vpn from per_app_vpn2 table **/
	synchronized public HashMap<String, String> getKnoxPerAppVpn2() {
		HashMap<String, String> policyMap = new HashMap<String, String>();
		Cursor cursor = db.query("per_app_vpn2", null, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String pkgName = cursor.getString(cursor.getColumnIndex("package_name"));
					String key = cursor.getString(cursor.getColumnIndex("vpn_name"));
					policyMap.put(pkgName, key);
				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		return policyMap;
	}
	/** get per-device-app vpn from per_device_app_vpn2 table **/
	synchronized public HashMap<String, String> getKnoxPerDeviceAppVpn2() {
		HashMap<String, String> policyMap = new HashMap<String, String>();
		String where = "policy_status<>?";
		String[] whereArgs = new String[] { Integer.toString(1) };
		Cursor cursor = db.query("per_device_app_vpn2", null, where, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String pkgName = cursor.getString(cursor.getColumnIndex("package_name"));
					// The row whose package_name is "*" is left out when
					// KnoxVersionUtil.isKnox20Less is true; continue in a do-while jumps to the
					// moveToNext condition, so the loop goes on with the next row.
					if (pkgName.equals("*") && KnoxVersionUtil.isKnox20Less()) { // skip it
						continue;
					}
					String key = cursor.getString(cursor.getColumnIndex("vpn_name"));
					policyMap.put(pkgName, key);
				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		return policyMap;
	}

	// Records in per_app_vpn2/per_device_app_vpn2 whose VPN is not a generic VPN are removed from those tables;
	// if the VPN is an enterprise VPN, the record is moved into per_app_vpn/per_device_app_vpn instead.
	synchronized public void sanitizePerAppVpnsTable() {
		// Both name lists are read before any change, so moves and deletes below don't alter which
		// names count as enterprise or generic.
		List<String> vpnNames = getKnoxVpnNames();
		String vpnName;
		List<String> genericVpnNames = getKnoxGenericVpnNames();
		boolean legalRec = true;
		// The keys are iterated from a map built before any delete, so removing rows from the
		// table does not disturb the loop.
		HashMap<String, String> perAppVpns = getKnoxPerAppVpn2();
		Set<String> pkgNames = perAppVpns.keySet();
		for (String pkgName : pkgNames) {
			vpnName = perAppVpns.get(pkgName);
			// Example: a per_app_vpn2 entry app.a to corp, where corp is an enterprise name and
			// not a generic one, is inserted into per_app_vpn and deleted from per_app_vpn2; if
			// corp is in neither list it is only deleted.
			legalRec = genericVpnNames.contains(vpnName);
			if (!legalRec) {
				LogUtil.debug(TAG, "Find per-app-vpn record is not in right place, vpnName=" + vpnName);
				if (vpnNames.contains(vpnName)) {
					ContentValues cvs = new ContentValues();
					cvs.put("package_name", pkgName);
					cvs.put("vpn_name", vpnName);
					// With a non-null nullColumnHack of "" the insert still needs a column; here
					// package_name and vpn_name are always set.
					db.insert("per_app_vpn", "", cvs);
					LogUtil.debug(TAG, "Moving from per-app-vpn2 to per-app-vpn table");
				}
				// remove the illegal record
				String where = "package_name=?";
				String[] whereArgs = new String[] { pkgName };
				db.delete("per_app_vpn2", where, whereArgs);
			}
		}
		
		// This map already omits rows with policy_status 1 and, on isKnox20Less, the "*" row, so
		// those rows are never checked or moved.
		HashMap<String, String> perDeviceAppVpns = getKnoxPerDeviceAppVpn2();
		pkgNames = perDeviceAppVpns.keySet();
		for (String pkgName : pkgNames) {
			vpnName = perDeviceAppVpns.get(pkgName);
			legalRec = genericVpnNames.contains(vpnName);
			if (!legalRec) {
				LogUtil.debug(TAG, "Find per-device-app-vpn record is not in right place, vpnName=" + vpnName);
				if (vpnNames.contains(vpnName)) {
					ContentValues cvs = new ContentValues();
					cvs.put("package_name", pkgName);
					cvs.put("vpn_name", vpnName);
					// Status 0 means the moved row is not 1, so getKnoxPerDeviceAppVpn, which
					// skips policy_status 1, will return it.
					cvs.put("policy_status", 0);
					db.insert("per_device_app_vpn", "", cvs);
					LogUtil.debug(TAG, "Moving from per-device-app-vpn2 to per-device-app-vpn table");
				}
				// remove the illegal record
				String where = "package_name=?";
				String[] whereArgs = new String[] { pkgName };
				// Deletes every row of that package in the table, not just the checked one.
				db.delete("per_device_app_vpn2", where, whereArgs);
			}
		}
	}
	
	/** get vpn names from enterprise_vpn table **/
	synchronized private List<String> getKnoxVpnNames() {
		List<String> result = new ArrayList<String>();
		
		// Names of enterprise VPNs with status 2 are left out.
		String where = "status!=?";
		String[] whereArgs = new String[] {Integer.toString(2) };

		Cursor cursor = db.query("enterprise_vpn", new String[]{"name"}, where, whereArgs, null, null, null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String name = cursor.getString(cursor.getColumnIndex("name"));
					result.add(name);
				} while (cursor.moveToNext());
				
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}

		return result;
	}
	
	/** get vpn names from genericvpn table **/
	synchronized private List<String> getKnoxGenericVpnNames() {
		List<String> result = new ArrayList<String>();
		
		// Names of generic VPN profiles with status 2 are left out.
		String where = "status!=?";
		String[] whereArgs = new String[] {Integer.toString(2) };

		Cursor cursor = db.query("genericvpn", new String[]{"profile_name"}, where, whereArgs, null, null, null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String name = cursor.getString(cursor.getColumnIndex("profile_name"));
					result.add(name);
				} while (cursor.moveToNext());
				
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}

		return result;
	}
	
	/*
	 * SSO apps
	 */
	public boolean isSSOAppAllowed(String packageName) {
		Cursor cursor = null;
		try {
			// String.format yields "package_name=?"; only the allowed column is selected, so
			// getInt(0) reads it.
			cursor = db.query("sso_apps", new String[] { "allowed" },
					String.format("%s=?", "package_name"), new String[] { packageName }, null, null, null);
			// An unknown package counts as not allowed; the finally block still closes the cursor
			// on this early return.
			if (!cursor.moveToFirst()) {
				return false;
			}
			
			// Only the stored value 1 means allowed.
			return cursor.getInt(0) == 1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Load allowed SSO apps
	 * @return map of package name to the policy of the allowed app
	 */
	public Map<String, AppPolicyManager.AppPolicy> loadAllowedSSOApps() {
		Map<String, AppPolicyManager.AppPolicy> appPolicies = new HashMap<String, AppPolicyManager.AppPolicy>();
		Cursor cursor = null;
		try {
			// String.format yields "allowed=?" with argument "1", so only allowed apps are loaded;
			// columns are read by position in the order of this projection.
			cursor = db.query("sso_apps",
					new String[] { "package_name", "reauth_minutes", "last_updated" },
					String.format("%s=?", "allowed"), new String[] { "1" }, null, null, null);
			// A new cursor sits before the first row, so moveToNext alone visits every row, and an
			// empty result leaves the map empty.
			while (cursor.moveToNext()) {
				AppPolicyManager.AppPolicy entry = new AppPolicyManager.AppPolicy();
				entry.setPackageName(cursor.getString(0));
				entry.setAuthLifeMinutes(cursor.getInt(1));
				entry.setLastUpdated(cursor.getLong(2));
				// Keyed by package name; a package listed twice keeps the last row.
				appPolicies.put(entry.getPackageName(), entry);
			}
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return appPolicies;
	}
	
	/*
	 * Policy SubValue Table
	 */
	synchronized public HashMap<String, Integer> getPolicySubValueStatus(int policyKey) {
		HashMap<String, Integer> result = new HashMap<String, Integer>();

		String where = "policykey=?";
		String[] whereArgs = new String[] { String.valueOf(policyKey) };

		Cursor cursor = db.query("policy_subValue_table", null, where, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int detail_index = cursor.getColumnIndex("policy_subvalue");
				int status_index = cursor.getColumnIndex("policy_subvalue_status");
				// When either column is missing the loop never runs and the map is empty; a sub
				// value listed twice keeps the last status.
				if (detail_index >= 0 && status_index >= 0)
					do {
						
						String key = cursor.getString(detail_index);
						int value = cursor.getInt(status_index);
						result.put(key, value);
					} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}

		return result;
	}
	
	
	synchronized public List<String> getPolicySubValue(int policyKey) {
		List<String> result = new ArrayList<String>();

		// Sub values whose status is 1 are left out.
		String where = "policykey=? AND policy_subvalue_status !=?";
		String[] whereArgs = new String[] { String.valueOf(policyKey), "1" };

		Cursor cursor = db.query("policy_subValue_table", null, where, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int detail_index = cursor.getColumnIndex("policy_subvalue");
				// If the column is missing the loop never runs and the list is empty.
				if (detail_index >= 0)
					do {
						
						String key = cursor.getString(detail_index);						
						result.add(key);
					} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}

		return result;
	}
	
	synchronized public long insertPolicySubValueStatus(ContentValues values) {
		// A clash on a unique constraint replaces the old row; returns the row id or -1.
		return db.insertWithOnConflict("policy_subValue_table", null, values,
		                        SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	synchronized public void insertPolicySubValueStatus(List<ContentValues> values) {
		// Each value is upserted separately with no transaction around the batch.
		for (ContentValues value : values) {
			insertPolicySubValueStatus(value);
		}
	}

	synchronized public int deletePolicySubValueStatus(int policyKey) {
		// Removes every sub value of that policy key; returns the count removed.
		return  db.delete("policy_subValue_table", "policykey=?", new String[] {String.valueOf(policyKey) });
	}
	
	
	synchronized public HashMap<String, MobileApp> getMobileAppsMap(String[] columns, String whereClause,
			String[] selectionArgs, String orderBy) {
		// Goes through the five-argument query, so the caller's columns must include whatever
		// ParserUtils.getMobileAppFromCursor reads.
		Cursor cursor = query("mobileapp", columns, whereClause, selectionArgs, orderBy);
		// Stays null only when the query returns null; an empty table gives an empty map.
		HashMap<String, MobileApp> map = null;
		if (cursor != null) {
			map = new HashMap<String, MobileApp>();
			while (cursor.moveToNext()) {
				MobileApp app = ParserUtils.getMobileAppFromCursor(cursor);
				// Keyed by package name; a package seen twice keeps the last row.
				map.put(app.packageName, app);
			}
			cursor.close();
		}
		return map;
	}
	
	synchronized public List<String> getGlobalMobileApps() {

        List<String> lists = new ArrayList<String>();
        String[] columns = new String[]{"package_name"};
        // Only rows whose patition_key column equals "global" are listed.
        String whereClause = "patition_key=?";
        String[] selectionArgs = new String[] {"global" };
        Cursor cursor = query("mobileapp", columns, whereClause, selectionArgs, null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    String pkgName = cursor.getString(cursor.getColumnIndex("package_name"));
                    lists.add(pkgName);
                } while (cursor.moveToNext());
            }

			if ((!cursor.isClosed())) {
				cursor.close();
			}
        }

        return lists;
    }

	synchronized public WebApp getWebAppFromDatabase(String webAppID) {

		WebApp webApp = null;
		String whereClause = "rowkey=?";
		String[] selectionArgs = new String[] {webAppID};

		
		// Ordered by name, and the first app of ParserUtils' list is returned, or null when
		// nothing matches.
		Cursor webAppCursor = query("webapp", null, whereClause, selectionArgs, "name");
		
        List<WebApp> webApps = ParserUtils.getWebAppsFromCursor(webAppCursor);
        if (webApps != null && webApps.size() > 0) {
        	webApp = webApps.get(0);
        }
        return webApp;
	}
	/**
	 * This method will get web apps that need to be displayed in desktop mode.
	 * @return web apps that need to be displayed in desktop view
	 */
	synchronized public List<String> getDesktopViewWebApp() {
		List<String> desktopViewWebApps = new ArrayList<String>();
		
        String[] columns = new String[]{"rowkey"};
        String whereClause = "user_agent=?";
        // Selects rows whose user_agent column equals "1"; only their rowkey values are returned.
        String[] whereArg = new String[] {String.valueOf(1) };
        Cursor cursor = query("webapp", columns, whereClause, whereArg, null,null,null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                	desktopViewWebApps.add(cursor.getString(cursor.getColumnIndex("rowkey")));
                } while (cursor.moveToNext());
            }

			if ((!cursor.isClosed())) {
				cursor.close();
			}
        }

        return desktopViewWebApps;
		
	}
	
	/**
	 * This method will update the user agent of webapp in db
	 * @param rowkey
	 * @param requireDesktopMode defines whether the user agent should be desktop or mobile agent.
	 * @return updated rows to db
	 */
	synchronized public long updateWebAppUserAgent(String rowkey, boolean requireDesktopMode) {
		long updatedRows = 0;
		// A null rowkey returns 0 without touching the database.
		if(rowkey !=null) {
			ContentValues values = new ContentValues();
			// Stores whatever CBEUtils.getUserAgent returns for the chosen mode.
			values.put("user_agent", CBEUtils.getUserAgent(requireDesktopMode));
			String whereClause = "rowkey=?";
        	String[] whereArg = new String[] {rowkey};
        	updatedRows = update("webapp", values, whereClause, whereArg);
		}
		
		return updatedRows;
	}
	
	/**
	 * This method will update the shortcut-created flag of webapp in db
	 * @param rowkey
	 * @param isWebAppShortcutCreated
	 * @return updated rows to db
	 */
	synchronized public long updateWebAppShortCut(String rowkey, boolean isWebAppShortcutCreated) {
		long updatedRows = 0;
		// A null rowkey returns 0 without touching the database.
		if(rowkey !=null) {
			ContentValues values = new ContentValues();
			// A Boolean in ContentValues is stored by Android's SQLite layer as the integer 1 or
			// 0.
			values.put("is_shortcut_created", isWebAppShortcutCreated);
			String whereClause = "rowkey=?";
        	String[] whereArg = new String[] {rowkey};
        	updatedRows = update("webapp", values, whereClause, whereArg);
        	LogUtil.debug(TAG, "updateWebAppShortCut in db:"+ updatedRows + isWebAppShortcutCreated);
		}
		
		return updatedRows;
	}
	

    synchronized public static void setDefaultConfigValues(Context context) {
		// Static, so it holds the class lock rather than an adapter's, and writes through the
		// content resolver to DefaultConfigProvider instead of through this db.
		ContentValues cvs = new ContentValues();
		cvs.put("config_key", "ENROLLMENT_TYPE");
		// Stores the service mode as text under the ENROLLMENT_TYPE key.
		cvs.put("config_value", String.valueOf(ADevice.getInstance(context).getServiceMode()));
		Uri uri = DefaultConfigProvider.getConfigUri();
		TelravioApplication.getAppInstance().getContentResolver().insert(uri, cvs);
	}
	
	
	/*
	 * For Device Kiosk Policy
	 */
	
	/**
	 * Get kiosk mode policies
	 * 
	 * @return cursor over the kiosk table
	 */

    synchronized public Cursor getDeviceKioskPolicy() {
		// Returns an open cursor over the whole kiosk table; the caller must close it.
		Cursor cursor = db.query("kiosk", null, null, null, null, null, null);
		return cursor;
	}
	

    synchronized public Cursor query(SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The builder supplies tables and joins; it is run against the shared connection with no
        // grouping.
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }
	

    synchronized public long insert(String table, String nullColumnHack, ContentValues values) {
        // Exposes the nullColumnHack argument that the two-argument insert fixes to null.
        return db.insert(table, nullColumnHack, values);
    }

    public String getDBFilePath() {
        // Returns the file path of the shared connection; unlike most methods it takes no lock.
        return db.getPath();
    }

	synchronized public List<AfwCert> getAfwCert(String where, String[] whereArgs) {
		LogUtil.debug(TAG, "where" + where + "whereArgs" + whereArgs);
		List<AfwCert> result = new ArrayList<AfwCert>();
		// Each matching row becomes one AfwCert through its cursor constructor.
		Cursor cursor = db.query("afw_certs", null, where, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					AfwCert c = new AfwCert(cursor);
					result.add(c);
				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		return result;
	}
	

	synchronized public List<OtpAccountManager.OtpAccountDto> getOtpAccounts() {
		List<OtpAccountManager.OtpAccountDto> otpAccountDtos = new ArrayList<OtpAccountManager.OtpAccountDto>();
		Cursor cursor = db.query("otp_accounts", null, null, null, null, null, null);
		if (cursor != null) {
			// Starting from before the first row, moveToNext visits every row; columns are found
			// by name through DBUtils.
			while (cursor.moveToNext()) {
				otpAccountDtos.add(new OtpAccountManager.OtpAccountDto(cursor.getString(DBUtils.getDBColumnIndex(cursor, "otp_uuid")),
						cursor.getString(DBUtils.getDBColumnIndex(cursor, "otp_account")),
						cursor.getString(DBUtils.getDBColumnIndex(cursor, "otp_url_qr_code"))));
			}

			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}

		return otpAccountDtos;
	}

	synchronized public List<KnoxCert> getKnoxCert(String where, String[] whereArgs) {
		List<KnoxCert> result = new ArrayList<KnoxCert>();
		// Each matching row becomes one KnoxCert; the count is logged before returning.
		Cursor cursor = db.query("knox_certs", null, where, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					KnoxCert c = new KnoxCert(cursor);
					result.add(c);
				} while (cursor.moveToNext());
			}

			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}

		LogUtil.debug(TAG, "getKnoxCert cert Number: " + result.size());
		return result;
	}

	/* Retrieving the email accounts for configuring the afw google play login from the local database */
	synchronized public String getAfwUserEmailAccounts() {
		Cursor cursor = null;
		String emailAccounts = null;
		String[] columns = { "accounts" };
		// Reads only the accounts column of the first row; null when the table is empty.
		cursor = query("afw_profile_new", columns, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				emailAccounts  = 
						cursor.getString(DBUtils.getDBColumnIndex(cursor, "accounts"));
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		
		LogUtil.info(TAG, "the accounts to be configured for Google Play in AFW: " + emailAccounts);
		return emailAccounts;
	}
	
	/* Retrieving the AFW account mode from the local database */
	synchronized public String getAfwAccountMode() {
		Cursor cursor = null;
		String afwAccountMode = null;
		String[] columns = { "afw_account_mode" };
		// Reads only afw_account_mode from the first row; null when the table is empty.
		cursor = query("afw_profile_new", columns, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				afwAccountMode  = 
						cursor.getString(DBUtils.getDBColumnIndex(cursor, "afw_account_mode"));
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		return afwAccountMode;
	}
	
	


	synchronized public Map<String, ClientPolicy> getClientPolicyByKey(String where, String[] whereArgs) {
		Map<String, ClientPolicy> result = new HashMap<>();
		// Reads the same table as getClientPolicy, but keys the result by each policy's key
		// instead of its UUID.
		Cursor cursor = query("client_policy_profile_table", null, where, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					try {

						// A row the ClientPolicy constructor can't parse throws JSONException; it
						// is logged and skipped, and the loop moves on.
						ClientPolicy clientPolicy = new ClientPolicy(cursor);
						// Rows with the same key collapse to the last one read.
						result.put(clientPolicy.getKey(), clientPolicy);
					} catch (JSONException e)
					{
						LogUtil.error(TAG, "format saved in db incorrect " + e);
					}

				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		return result;
	}


	synchronized public Map<String, ClientPolicy> getClientPolicy(String where, String[] whereArgs) {
		Map<String, ClientPolicy> result = new HashMap<>();
		Cursor cursor = query("client_policy_profile_table", null, where, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					try {

						ClientPolicy clientPolicy = new ClientPolicy(cursor);
						// Keyed by UUID; rows with the same UUID keep the last one read.
						result.put(clientPolicy.getUUID(), clientPolicy);
					} catch (JSONException e)
					{
						LogUtil.error(TAG, "format saved in db incorrect " + e);
					}

				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Update/insert the client policy
	 *
	 */
	synchronized public long updateClientPolicy(ClientPolicy clientPolicy) {
		// Upserts through insertWithOnConflict, so an error is logged and -1 is returned instead
		// of thrown.
		return insertWithOnConflict("client_policy_profile_table", clientPolicy.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
	}


	synchronized public int deleteClientPolicy(String where, String[] whereArgs) {
		// A null where removes every client policy.
		return delete("client_policy_profile_table", where, whereArgs);
		
	}

	synchronized public void getNotification(String where, String[] whereArgs, @NonNull Map<String, NotificationItem> itemList) {
		// Fills the caller's map instead of returning a new one, so existing entries stay unless a
		// row has the same command UUID.
		Cursor cursor = query("pending_notification_table", null, where, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				NotificationController controller = NotificationController.getInstance();
				do {
					String op = cursor.getString(DBUtils.getDBColumnIndex(cursor, "operation"));
					// NotificationController picks how to parse each row from its operation
					// column; rows it returns null for are skipped.
					NotificationItem item = controller.parseFromDb(op, cursor);
					if (item != null) {
						itemList.put(item.getCommandUuid(), item);
					}
				} while (cursor.moveToNext());
			}
			
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}

	}

	/***
	 * Update/insert the Notification
	 * @param values
	 */
	synchronized public long updateNotification(ContentValues values) {
		// Upserts one notification and returns its row id, or -1 after a logged failure.
		long index = insertWithOnConflict("pending_notification_table", values, SQLiteDatabase.CONFLICT_REPLACE);
		LogUtil.debug(TAG, "updateNotification: " + index);
		return index;
	}

	synchronized public int deleteNotification(String where, String[] whereArgs) {
		// A null where removes every pending notification.
		return delete("pending_notification_table", where, whereArgs);
	}

	/**
	 * Returns all the device in the database.
	 * 
	 * @return the device
	 */
	public synchronized HashMap<String, Device> getDevices() {
		// Case-insensitive ordering by name; the rows are turned into the map by
		// ParserUtils.getDevicesFromCursor.
		String orderBy = "name COLLATE NOCASE";
		Cursor cursor = db.query("device", null, null, null, null, null, orderBy);
		HashMap<String, Device> devices = ParserUtils.getDevicesFromCursor(cursor);
		return devices;
	}

	/**
	 * Returns all the list of device lapm account in the database.
	 * 
	 * @return the List of DeviceLapmAccount
	 */
	public synchronized HashMap<String, DeviceLapmAccount> getDeviceLapmAccount() {
		
		// Every device_lapm row is read and mapped by ParserUtils.
		Cursor cursor = db.query("device_lapm", null, null, null, null, null, null);
		HashMap<String, DeviceLapmAccount> deviceLapmList =  ParserUtils.getDeviceLapmAccountsFromCursor(cursor);
		return deviceLapmList;
	}

	/**
	 * Takes no lock of its own, and copies only the first row's four columns; an empty table gives
	 * empty ContentValues.
	 */
	public ContentValues queryAfwTable() {

		ContentValues content = new ContentValues();
		Cursor cursor = db.query("afw_profile_new", null, null, null, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex("_id");
				content.put("_id", cursor.getInt(index));
				index = cursor.getColumnIndex("enableAfw");
				content.put("enableAfw", cursor.getInt(index));
				index = cursor.getColumnIndex("afw_account_mode");
				content.put("afw_account_mode", cursor.getString(index));
				index = cursor.getColumnIndex("accounts");
				content.put("accounts", cursor.getString(index));
				
			}
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}

		return content;
	}

	public void insertDevice(Device device) {
		// Takes no lock here; the upsert it calls is synchronized, and any error is logged rather
		// than thrown.
		ContentValues values = ParserUtils.toContentValues(device);
		insertWithOnConflict("device", values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void insertDeviceLapmAccount(DeviceLapmAccount deviceLapmAccount) {
		// Same pattern as insertDevice: convert, then upsert into device_lapm.
		ContentValues values = ParserUtils.toContentValues(deviceLapmAccount);
		insertWithOnConflict("device_lapm", values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void insertOrUpdateZsoCert(ZsoCert zsoCert) {
		// Upserts the certificate row, so a row that clashes on a unique constraint is replaced.
		ContentValues values = zsoCert.toContentValues();
		insertWithOnConflict("zso_cert", values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public ZsoCert getZsoCert(boolean isCaCert) {

		ZsoCert result = null;
		// The flag is stored as "1" or "0" in iscacert; only the first matching row is returned,
		// or null.
		Cursor cursor = db.query("zso_cert", null, "iscacert=?", new String[] {isCaCert? "1" : "0"}, null,null,null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = new ZsoCert(cursor);
			}
			if ((!cursor.isClosed())) {
				cursor.close();
			}
		}

		return result;
	}

	public void deleteZsoCert(boolean isCaCert) {
		// Deletes every certificate row with that flag and logs the count.
		int result = delete("zso_cert", "iscacert=?", new String[]{isCaCert? "1" : "0"});
		LogUtil.debug(TAG, "deleteZsoCert, number of rows deleted: " + result);
	}

	public List<ZsoCert> getZsoCerts() {
		List<ZsoCert> result = new ArrayList<ZsoCert>();
		Cursor cursor = db.query("zso_cert", null, null,null, null,null,null);
		if (cursor != null) {
			// Starting from before the first row, every row is mapped; an empty table gives an
			// empty list.
			while (cursor.moveToNext()) {
				result.add(new ZsoCert(cursor));
			}
			cursor.close();
		}
		return result;
	}
}
