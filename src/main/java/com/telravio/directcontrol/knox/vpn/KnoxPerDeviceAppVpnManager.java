/*
 * Keeps the per-device-app VPN tables in step with the policy payload and reports on them through
 * AbstractPerVpnManager. saveProfile reads the stored package-to-VPN map for per_device_app_vpn or
 * per_device_app_vpn2, reconciles each requested package against it, handles the "*" all-apps
 * entry only when KnoxVersionUtil.isKnox20OrPlus holds, and marks every mapping left unhandled as
 * deleted. Changes go through the policy_status column: new mappings get GP_STATUS_INIT, replaced
 * or dropped ones GP_STATUS_DELETE. One instance is created on the first getInstance call and
 * reused after that.
 */
package com.telravio.directcontrol.knox.vpn;

import android.content.ContentValues;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.entitlement.Entitlement;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class KnoxPerDeviceAppVpnManager extends AbstractPerVpnManager {

	private static final String TAG = "KnoxPerDeviceAppVpnManager";
	/**
	 * Values written to the policy_status column of the per-device-app VPN tables.
	 */
	public static final int GP_STATUS_INIT = 0;
	public static final int GP_STATUS_DELETE = 1;
	private static KnoxPerDeviceAppVpnManager sInstance;

	private KnoxPerDeviceAppVpnManager(){ }

	public static KnoxPerDeviceAppVpnManager getInstance() {
		if (sInstance == null) {
			sInstance = new KnoxPerDeviceAppVpnManager();
		}
		return sInstance;
	}

	/**
	 * True only when neither payload is given and the chosen table holds no mappings.
	 */
	public boolean isEmptyProfile(NSObject payload, NSObject allPayload, boolean vpn19) {
		Map<String, String> profilesInDB = mDbAdapter.getKnoxPerDeviceAppVpn();
		if (vpn19) {
			profilesInDB = mDbAdapter.getKnoxPerDeviceAppVpn2();
		}
		return payload == null && allPayload == null
				&& profilesInDB.size() == 0;
	}

	public void saveProfile(NSObject payload, NSObject allPayload, boolean vpn19) {
		// Inserts and the bulk delete marks depend on the Knox licence; the leftover loop at the
		// end marks rows deleted regardless.
		boolean isLicenced = Entitlement.isKnoxLicensed();

		Map<String, String> profilesInDB = mDbAdapter.getKnoxPerDeviceAppVpn();
		if (vpn19) {
			profilesInDB = mDbAdapter.getKnoxPerDeviceAppVpn2();
		}

		String table = "per_device_app_vpn";
		if (vpn19) {
			table = "per_device_app_vpn2";
		}

		if (payload == null) {
			LogUtil.debug(TAG, "No Per-Device-App-Vpn settings.");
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
		 * Handle AllDeviceAppVpn (Container any Vpn)
		 * This is only supported on Knox 2.0 or newer:
		 */
		if (KnoxVersionUtil.isKnox20OrPlus()) {
			// When this check fails, a stored "*" mapping is never removed from the map, so the
			// leftover loop below marks it deleted even if allPayload names a VPN.
			if (allPayload == null) {
				LogUtil.debug(TAG, "No AllDeviceAppVpn settings");
				if (isLicenced) {
					markProfileWithDeviceAnyAsDeleted(table);
				}
			} else {
				final String vpnName = allPayload.toString();
				final String pkgName = "*"; // We use '*' to mean 'for all containers'
				updateDatabaseForItemFromGp(table, profilesInDB, pkgName, vpnName);
				if (profilesInDB.containsKey(pkgName)) {
					profilesInDB.remove(pkgName);
				}
			}
		}

		// Mark all the left items of the table as deleted
		for (Map.Entry<String, String> entry : profilesInDB.entrySet()) {
			// Example: stored {com.a→vpnA, *→vpnX} on a device below Knox 2.0 with payload
			// com.a→vpnA leaves only "*", so row (*, vpnX) gets policy_status 1.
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
		// Rows with package "*" are excluded because the all-apps entry is handled on its own by
		// markProfileWithDeviceAnyAsDeleted.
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
	private void markProfileWithDeviceAnyAsDeleted(String table) {
		String where = "package_name=?";
		String[] args = {"*"};
		ContentValues cv = new ContentValues();
		cv.put("policy_status", GP_STATUS_DELETE);
		long result = mDbAdapter.update(table, cv, where, args);
		LogUtil.debug(TAG, "markProfileWithDeviceAnyAsDeleted: "+result);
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
		// getResultReport passes the cloud key here; "AllDeviceAppVpn" depends on isKnox20OrPlus,
		// other keys on isKnox11OrPlus for the perappvpn2 variant, and otherwise they are
		// supported.
		return StringUtils.equalsIgnoreCase(clientKey, "AllDeviceAppVpn") ?
			KnoxVersionUtil.isKnox20OrPlus() : (isVpn19 ? KnoxVersionUtil.isKnox11OrPlus() : true);
	}

	@Override
	protected boolean isContainerPolicy() {
		return false;
	}

	@Override
	Map<String, String> getPolicesFromDB(boolean isVpn19) {
		return isVpn19 ? mDbAdapter.getKnoxPerDeviceAppVpn2()
			: mDbAdapter.getKnoxPerDeviceAppVpn();
	}

	@Override
	Map<String, String> getRecognizedKeyMap() {
		return KnoxPerVpnPolicyUtils.getRecognizedPerDeviceAppKey();
	}


}
