/*
 * Keeps the per-app VPN tables in step with the policy payload and reports on them through
 * AbstractPerVpnManager. saveProfile reads the stored package-to-VPN map for per_app_vpn or
 * per_app_vpn2, reconciles each requested package and then the "*" all-app entry against it,
 * removing each handled key from the map, and finally marks every key still left as deleted.
 * Changes go through the policy_status column: new mappings get GP_STATUS_INIT, replaced or
 * dropped ones GP_STATUS_DELETE. One instance is created on the first getInstance call and reused
 * after that.
 */
package com.telravio.directcontrol.knox.vpn;

import android.content.ContentValues;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.entitlement.Entitlement;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.Map;

public final class KnoxPerAppVpnManager extends AbstractPerVpnManager {

	private static final String TAG = "KnoxPerAppVpnManager";
	/**
	 * Values written to the policy_status column of the per-app VPN tables.
	 */
	public static final int GP_STATUS_INIT = 0;
	public static final int GP_STATUS_DELETE = 1;
	private static KnoxPerAppVpnManager sInstance;

	private KnoxPerAppVpnManager(){}

	public static KnoxPerAppVpnManager getInstance() {
		if (sInstance == null) {
			sInstance = new KnoxPerAppVpnManager();
		}
		return sInstance;
	}

	/**
	 * True only when neither the per-app nor the all-app payload is given and the chosen table
	 * holds no mappings, so there is nothing to add or delete.
	 */
	public boolean isEmptyProfile(NSObject payload, NSObject allPayload, boolean vpn19) {
		Map<String, String> profilesInDB = mDbAdapter.getKnoxPerAppVpn();
		if (vpn19) {
			profilesInDB = mDbAdapter.getKnoxPerAppVpn2();
		}
		return payload == null && allPayload == null
				&& profilesInDB.size() == 0;
	}

	public void saveProfile(NSObject payload, NSObject allPayload, boolean vpn19) {
		final DBAdapter dbAdapter = DBAdapter.getDBInstance();
		// Inserts and the bulk delete marks below depend on the Knox licence, but the final loop
		// over leftover mappings marks them deleted whether or not it is held.
		boolean isLicenced = Entitlement.isKnoxLicensed();
		Map<String, String> profilesInDB = dbAdapter.getKnoxPerAppVpn();
		if (vpn19) {
			profilesInDB = dbAdapter.getKnoxPerAppVpn2();
		}

		String table = "per_app_vpn";
		if (vpn19) {
			table = "per_app_vpn2";
		}

		if (payload == null) {
			LogUtil.debug(TAG, "No Per-App-Vpn settings.");
			if (isLicenced) {
				markAllProfilesWithPackageNameAsDeleted(table);
			}
		} else {
			// The payload must be an array of dictionaries that each hold "package" and "vpn"; any
			// other type fails the cast, and a missing entry throws a NullPointerException on
			// toString.
			NSObject[] payloadArray = ((NSArray) payload).getArray();
			for (NSObject item : payloadArray) {
				final NSDictionary payloadDict = (NSDictionary) item;
				final String pkgName = payloadDict.objectForKey("package").toString();
				final String vpnName = payloadDict.objectForKey("vpn").toString();
				updateDatabaseForItemFromGp(table, profilesInDB, pkgName, vpnName);
				// Removing the handled package keeps it out of the leftover loop, so only stored
				// packages missing from the payload end up marked deleted.
				if (profilesInDB.containsKey(pkgName)) {
					profilesInDB.remove(pkgName);
				}
			}
		}

		/*
		 * Handle AllAppVpn (Container any Vpn)
		 */
		if (allPayload == null) {
			LogUtil.debug(TAG, "No AllAppVpn settings");
			if (isLicenced) {
				markProfileWithContainerAnyAsDeleted(table);
			}
		} else {
			final String vpnName = allPayload.toString();
			final String pkgName = "*"; // We use '*' to mean 'for all container'
			updateDatabaseForItemFromGp(table, profilesInDB, pkgName, vpnName);
			if (profilesInDB.containsKey(pkgName)) {
				profilesInDB.remove(pkgName);
			}
		}

		// Mark all the left items of the table as deleted
		for (Map.Entry<String, String> entry : profilesInDB.entrySet()) {
			// Example: stored {com.a→vpnA, com.b→vpnB} with a payload listing only com.a→vpnA
			// leaves com.b here, so row (com.b, vpnB) gets policy_status 1.
			markOneProfileAsDeleted(table, entry.getKey(), entry.getValue());
		}
	}

	private void updateDatabaseForItemFromGp(String table, Map<String, String> profilesInDB, String pkgName, String vpnName) {
		boolean isLicenced = Entitlement.isKnoxLicensed();

		// Example: stored com.a→vpnA and a requested com.a→vpnB marks row (com.a, vpnA) deleted
		// and inserts (com.a, vpnB) with status 0; a requested com.a→vpnA changes nothing.
		if (profilesInDB.containsKey(pkgName)) {
			if (profilesInDB.get(pkgName).equals(vpnName)) {
				// Nothing to do
				LogUtil.debug(TAG, "the same pkg mapping to the same vpn is exist, so no need update");
			} else {
				// Remove from GP delete list + update its value
				if (isLicenced) {
					markOneProfileAsDeleted(table, pkgName, profilesInDB.get(pkgName));
					addOneProfile(table, pkgName, vpnName);
				}
			}
		} else if (!profilesInDB.containsKey(pkgName)) {
			// New item, add this to database
			if (isLicenced) {
				addOneProfile(table, pkgName, vpnName);
			}
		}
	}

	/**
	 * Set the policy_status as GP_STATUS_INIT to a new profile
	 */
	private void addOneProfile(String table, String pkgName, String vpnName) {
		ContentValues values = new ContentValues();
		values.put("package_name", pkgName);
		values.put("vpn_name", vpnName);
		values.put("policy_status", GP_STATUS_INIT);
		long result = mDbAdapter.insert(table, values);
		LogUtil.debug(TAG, "addOneProfile: "+result);
	}

	/**
	 * Set the policy_status as GP_STATUS_DELETE for an untouched profile
	 */
	private void markOneProfileAsDeleted(String table, String pkgName, String vpnName) {
		String where = "package_name=? AND vpn_name=?";
		String[] args = {pkgName, vpnName};
		ContentValues cv = new ContentValues();
		cv.put("policy_status", GP_STATUS_DELETE);
		long result = mDbAdapter.update(table, cv, where, args);
		LogUtil.debug(TAG, "markOneProfileAsDeleted: "+result);
	}

	/**
	 * Only mark the item as deleted if its packageName is NOT "*"
	 */
	private void markAllProfilesWithPackageNameAsDeleted(String table) {
		// Rows with package "*" are excluded because the all-app entry is handled on its own by
		// markProfileWithContainerAnyAsDeleted.
		String where = "package_name!=?";
		String[] args = {"*"};
		ContentValues cv = new ContentValues();
		cv.put("policy_status", GP_STATUS_DELETE);
		long result = mDbAdapter.update(table, cv, where, args);
		LogUtil.debug(TAG, "markAllProfilesWithPackageNameAsDeleted: "+result);
	}

	/**
	 * Only mark the item as deleted if its packageName is SPECIFIC "*"
	 */
	private void markProfileWithContainerAnyAsDeleted(String table) {
		String where = "package_name=?";
		String[] args = {"*"};
		ContentValues cv = new ContentValues();
		cv.put("policy_status", GP_STATUS_DELETE);
		long result = mDbAdapter.update(table, cv, where, args);
		LogUtil.debug(TAG, "markProfileWithContainerAnyAsDeleted: "+result);
	}

	/**
	 * This method sets all the policy status to DELETE for this type of GP setting.
	 */
	public void markProfileAsDeleted(String table) {
		ContentValues cv = new ContentValues();
		cv.put("policy_status", GP_STATUS_DELETE);
		// A null selection and null arguments update every row of the given table.
		long result = mDbAdapter.update(table, cv, null, null);
		LogUtil.debug(TAG, "markProfileAsDeleted: "+result);
	}

	@Override
	boolean isSupported(String clientKey, boolean isVpn19) {
		// The perappvpn2 variant depends on KnoxVersionUtil.isKnox11OrPlus; the first variant is
		// supported for every key.
		return isVpn19 ? KnoxVersionUtil.isKnox11OrPlus()
				: true;
	}

	@Override
	Map<String, String> getPolicesFromDB(boolean isVpn19) {
		return isVpn19 ? mDbAdapter.getKnoxPerAppVpn2()
				: mDbAdapter.getKnoxPerAppVpn();
	}

	@Override
	Map<String, String> getRecognizedKeyMap() {
		return KnoxPerVpnPolicyUtils.getRecognizedPerAppKey();
	}

}
