/*
 * Converts app, tag, resource, device and device-account model objects to and from SQLite rows.
 * Each writer fills a ContentValues with column names, and each single-row reader reads the
 * current cursor row by looking up those names through DBUtils.getDBColumnIndex. The list and map
 * readers step through a cursor with moveToNext, pass each row to the single-row reader, and then
 * close the cursor, so callers must not use it afterwards. Booleans are stored as 0/1 integers
 * through boolToInt and intToBool, and account lists are stored as a JSON array string. A writer
 * and its reader must use identical column spellings for a value to survive a round trip.
 */
package com.telravio.directcontrol.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.rest.data.Device;
import com.telravio.android.rest.data.DeviceLapmAccount;
import com.telravio.directcontrol.appstore.AppTag;
import com.telravio.directcontrol.appstore.MobileApp;
import com.telravio.directcontrol.appstore.WebApp;
import com.telravio.directcontrol.cbe.CBEUtils;
import com.telravio.directcontrol.cps.AccountItem;
import com.telravio.directcontrol.cps.ResourceItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds only static helpers; the private constructor below prevents instances.
 */
public final class ParserUtils {
	
	private static final String TAG = "ParserUtils";
	
	private ParserUtils(){
		// nothing to do
	}
	
	/**
	 * Encodes a flag as 1 or 0 for an integer column; intToBool is its inverse.
	 */
	public static int boolToInt(boolean b){
		return b ? 1 : 0;
	}
	
	/**
	 * Any positive value reads as true, so 0 and negative values both read as false; for example,
	 * a stored -1 comes back as false.
	 */
	public static boolean intToBool(int i){
		return i > 0;
	}
	
	/**
	 * Copies the WebApp into a ContentValues keyed by column name, converting its boolean fields
	 * to 0/1 through boolToInt.
	 */
	public static ContentValues getContentValuesfromWebApp(WebApp webApp){
		ContentValues returnValues = new ContentValues();
		// _id is added only for a positive id, so an app that has no stored id yet (0 or below)
		// contributes no _id column at all.
		if(webApp.id > 0){
			returnValues.put("_id", webApp.id);
		}
		returnValues.put("rowkey", webApp.rowKey);
		returnValues.put("name", webApp.name);
		returnValues.put("displayname", webApp.displayName);
		returnValues.put("icon", webApp.icon);
		returnValues.put("description", webApp.description);
		returnValues.put("url", webApp.url);
		returnValues.put("username", webApp.username);
		returnValues.put("base_web_app_type", webApp.webAppType);
		returnValues.put("web_app_type", webApp.webUPAppType);
		returnValues.put("is_password_set", boolToInt(webApp.isPasswordSet));
		returnValues.put("username_ro", boolToInt(webApp.usernameRO));
		returnValues.put("showstate", webApp.showState);
		returnValues.put("need_mobile_browser_plugin", boolToInt(webApp.needMobileBrowerPlugin));
		returnValues.put("need_browser_extension", boolToInt(webApp.needBrowserExtension));
		returnValues.put("hide", webApp.hide);
		returnValues.put("lockedreason", webApp.lockReason);
		returnValues.put("is_unsupported_ceb_version", boolToInt(webApp.isUnsupportedCBEVersion));
		// desktopView is stored in the user_agent column as the value CBEUtils.getUserAgent
		// returns, and getWebAppFromCursor turns it back with CBEUtils.isDeskTopView, so those two
		// calls must stay inverses of each other.
		returnValues.put("user_agent", CBEUtils.getUserAgent(webApp.desktopView));
		returnValues.put("min_cbe_version", webApp.minCBEVersion);
		returnValues.put("is_username_shared" , boolToInt(webApp.isUsernameShared));
		returnValues.put("is_new_app" , boolToInt(webApp.isNewApp));
		returnValues.put("admin_tag", webApp.adminTag);
		returnValues.put("category", webApp.category);
		returnValues.put("is_derived_creds_supported", webApp.isDerivedCredsSupported);
		return returnValues;
	}

	/**
	 * Uses the same rule as the web-app writer: _id is written only when the id is positive.
	 */
	public static ContentValues getContentValuesfromMobileApp(MobileApp mobileApp){
		ContentValues returnValues = new ContentValues();
		if(mobileApp.id > 0){
			returnValues.put("_id", mobileApp.id);
		}
		returnValues.put("rowkey", mobileApp.rowKey);
		returnValues.put("name", mobileApp.name);
		returnValues.put("displayname", mobileApp.displayName);
		returnValues.put("icon", mobileApp.icon);
		returnValues.put("description", mobileApp.description);
		returnValues.put("package_name", mobileApp.packageName);
		returnValues.put("recommended", boolToInt(mobileApp.recommended));
		returnValues.put("status", mobileApp.status);
		returnValues.put("type", mobileApp.type);
		returnValues.put("version_code", mobileApp.versionCode);
		returnValues.put("version_name", mobileApp.versionName);
		returnValues.put("install_target", mobileApp.installTarget);
		returnValues.put("hide", mobileApp.hide);
		// The column name is spelled "patition_key" here and in getMobileAppFromCursor; both must
		// keep the same spelling or the partition key is lost on reload.
		returnValues.put("patition_key", mobileApp.partitionKey);
		return returnValues;
	}
	
	/**
	 * Returns null for a null cursor, and otherwise a list that may be empty. Rows are read from
	 * the cursor's current position onward, so a cursor that has already been advanced skips its
	 * earlier rows. The cursor is closed here in either case.
	 */
	public static List<WebApp> getWebAppsFromCursor(Cursor c) {
		List<WebApp> webApps = null;
		if( c != null) {
			webApps = new ArrayList<WebApp>();
			while(c.moveToNext()){
				webApps.add((getWebAppFromCursor(c)));
			}
			c.close();
		}
		return webApps;
	}
	
	/**
	 * Reads only the row the cursor currently points at; the caller must have positioned it.
	 * Returns null for a null or closed cursor.
	 */
	public static WebApp getWebAppFromCursor(Cursor c) {
		WebApp webApp = null;
		if (c != null && !c.isClosed()) {
			webApp = new WebApp();
			webApp.id = c.getLong(DBUtils.getDBColumnIndex(c, "_id"));
			webApp.rowKey = c.getString(DBUtils.getDBColumnIndex(c, "rowkey"));
			webApp.name = c.getString(DBUtils.getDBColumnIndex(c, "name"));
			webApp.displayName = c.getString(DBUtils.getDBColumnIndex(c, "displayname"));
			webApp.icon = c.getString(DBUtils.getDBColumnIndex(c, "icon"));
			webApp.description = c.getString(DBUtils.getDBColumnIndex(c, "description"));
			webApp.url = c.getString(DBUtils.getDBColumnIndex(c, "url"));
			webApp.username = c.getString(DBUtils.getDBColumnIndex(c, "username"));
			webApp.webAppType = c.getInt(DBUtils.getDBColumnIndex(c, "base_web_app_type"));
			webApp.webUPAppType = c.getInt(DBUtils.getDBColumnIndex(c, "web_app_type"));
			webApp.isPasswordSet = intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "is_password_set")));
			webApp.usernameRO = intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "username_ro")));
			webApp.showState = c.getInt(DBUtils.getDBColumnIndex(c, "showstate"));
			webApp.needMobileBrowerPlugin = intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "need_mobile_browser_plugin")));
			webApp.needBrowserExtension = intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "need_browser_extension")));
			webApp.hide = intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "hide")));
			webApp.lockReason = c.getString(DBUtils.getDBColumnIndex(c, "lockedreason"));
			webApp.isUnsupportedCBEVersion = intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "is_unsupported_ceb_version")));
			webApp.desktopView = CBEUtils.isDeskTopView(c.getInt(DBUtils.getDBColumnIndex(c, "user_agent")));
			webApp.minCBEVersion = c.getString(DBUtils.getDBColumnIndex(c, "min_cbe_version"));
			webApp.isUsernameShared = intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "is_username_shared")));
			webApp.isNewApp = intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "is_new_app")));
			webApp.adminTag = c.getString(DBUtils.getDBColumnIndex(c, "admin_tag"));
			webApp.category = c.getString(DBUtils.getDBColumnIndex(c, "category"));
			webApp.isDerivedCredsSupported = intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "is_derived_creds_supported")));
		}
		return webApp;
	}
	
	/**
	 * Unlike getWebAppsFromCursor, a cursor with zero rows is closed and the method returns null
	 * instead of an empty list, so callers must check for null in both the null-cursor case and
	 * the empty case.
	 */
	public static List<MobileApp> getMobileAppsFromCursor(Cursor c){
		List<MobileApp> mobileApps = null;
		if(c != null){
			if(c.getCount() == 0) {
				c.close();
			} else {
				mobileApps = new ArrayList<MobileApp>();
				while (c.moveToNext()) {
					mobileApps.add(getMobileAppFromCursor(c));
				}
				c.close();
				// The list can only be empty when getCount reported rows but moveToNext found
				// none, for example when the cursor was already past its last row.
				if (mobileApps.isEmpty()) {
					LogUtil.debug(TAG, "Loading apps from database has some error.");
				}
			}
		}
		return mobileApps;
	}
	
	public static MobileApp getMobileAppFromCursor(Cursor c){
		MobileApp mobileApp = null;
		if(c != null && !c.isClosed()){
			mobileApp = new MobileApp();
			mobileApp.id = c.getLong(DBUtils.getDBColumnIndex(c, "_id"));
			mobileApp.rowKey = c.getString(DBUtils.getDBColumnIndex(c, "rowkey"));
			mobileApp.name = c.getString(DBUtils.getDBColumnIndex(c, "name"));
			mobileApp.displayName = c.getString(DBUtils.getDBColumnIndex(c, "displayname"));
			mobileApp.icon = c.getString(DBUtils.getDBColumnIndex(c, "icon"));
			mobileApp.description = c.getString(DBUtils.getDBColumnIndex(c, "description"));
			mobileApp.packageName = c.getString(DBUtils.getDBColumnIndex(c, "package_name"));
			mobileApp.recommended = intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "recommended")));
			mobileApp.status = c.getInt(DBUtils.getDBColumnIndex(c, "status"));
			mobileApp.type = c.getInt(DBUtils.getDBColumnIndex(c, "type"));
			mobileApp.versionCode = c.getInt(DBUtils.getDBColumnIndex(c, "version_code"));
			mobileApp.versionName = c.getString(DBUtils.getDBColumnIndex(c, "version_name"));
			mobileApp.installTarget = c.getInt(DBUtils.getDBColumnIndex(c, "install_target"));
			mobileApp.hide = intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "hide")));
			mobileApp.partitionKey = c.getString(DBUtils.getDBColumnIndex(c, "patition_key"));
		}
		return mobileApp;
	}
	
	/**
	 * A null appKeys array is stored as an empty string, and any other array is stored as its JSON
	 * text.
	 */
	public static ContentValues getContentValueAppTag(AppTag tag){
		ContentValues values = new ContentValues();
		values.put("category", tag.category);
		values.put("type", tag.type);
		values.put("name", tag.tagName);
		values.put("display_name", tag.tagDisplayName);
		String json = tag.appKeys == null ? "" : tag.appKeys.toString();
		values.put("appKeys", json);
		return values;
	}
	
	public static AppTag getAppTagFromCursor(Cursor c) {
		AppTag tag = null;
		if (c != null && !c.isClosed()) {
			tag = new AppTag(c.getString(DBUtils.getDBColumnIndex(c, "category")));
			tag.type = c.getString(DBUtils.getDBColumnIndex(c, "type"));
			tag.tagName = c.getString(DBUtils.getDBColumnIndex(c, "name"));
			tag.tagDisplayName = c.getString(DBUtils.getDBColumnIndex(c, "display_name"));
			//retrieve appkey, and generate JSONArray
			String json = c.getString(DBUtils.getDBColumnIndex(c, "appKeys"));
			// If the stored text does not parse as a JSON array, the error is logged and appKeys
			// keeps whatever value the AppTag constructor gave it; the tag is still returned.
			try {
				tag.appKeys = new JSONArray(json);
			} catch (JSONException e) {
				LogUtil.error(TAG, "getAppTagFromCursor failed");
			}
		}
		return tag;
	}
	
	/**
	 * _id is written unconditionally here because a ResourceItem id is a string, which
	 * getResourceItemFromCursor reads back with getString. Fields such as agentVersion, joined and
	 * proxyUser are read by that reader but are not written by this method.
	 */
	public static ContentValues getContentValuesFromResourceItem(ResourceItem item) {
		ContentValues values = new ContentValues();
		values.put("_id", item.id);
		values.put("name", item.name);
		values.put("ip_address", item.ipAddress);
		values.put("port", item.port);
		values.put("description", item.description);
		values.put("computer_class", item.computerClass);
		values.put("session_type", item.sessionType);
		values.put("last_state", item.lastState);
		values.put("active_checkouts", item.activeCheckouts);
		values.put("fqdn", item.fqdn);
		values.put("is_favorite", item.isFavorite);
		values.put("total_checkouts_count", item.totalCheckoutsCount);
		// The account map is flattened to a JSON array string; see getAccountListJsonString for
		// how null and empty maps are encoded.
		values.put("accounts", getAccountListJsonString(item.accountList));
		return values;
	}
	
	/**
	 * Returns null only for a null cursor; an empty cursor gives an empty map. Entries are keyed
	 * by item id in query order. If two rows share an id, the later row's item replaces the
	 * earlier one but keeps the first row's position, because LinkedHashMap does not reorder a key
	 * when it is reinserted.
	 */
	public static LinkedHashMap<String, ResourceItem> getResourceItemsFromCursor(Cursor c) {
		LinkedHashMap<String, ResourceItem> items = null;
		if( c != null) {
			items = new LinkedHashMap<String, ResourceItem>();
			if(c.getCount() == 0) {
				c.close();
			} else {
				while(c.moveToNext()){
					ResourceItem item = getResourceItemFromCursor(c);
					items.put(item.id, item);
				}
				c.close();
				if (items.isEmpty()) {
					LogUtil.debug(TAG, "Loading resources from database has some error.");
				}
			}
		}
		return items;
	}
	
	/**
	 * Reads the current row into a ResourceItem and decodes the stored accounts JSON back into a
	 * map. Returns null for a null or closed cursor.
	 */
	public static ResourceItem getResourceItemFromCursor(Cursor c) {
		ResourceItem item = null;
		if (c != null && !c.isClosed()) {
			item = new ResourceItem();
			item.id = c.getString(DBUtils.getDBColumnIndex(c, "_id"));
			item.name = c.getString(DBUtils.getDBColumnIndex(c, "name"));
			item.ipAddress = c.getString(DBUtils.getDBColumnIndex(c, "ip_address"));
			item.port = c.getInt(DBUtils.getDBColumnIndex(c, "port"));
			item.description = c.getString(DBUtils.getDBColumnIndex(c, "description"));
			item.computerClass = c.getString(DBUtils.getDBColumnIndex(c, "computer_class"));
			item.sessionType = c.getString(DBUtils.getDBColumnIndex(c, "session_type"));
			item.agentVersion = c.getString(DBUtils.getDBColumnIndex(c, "agent_version"));
			item.joined = intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "joined")));
			item.lastState = c.getString(DBUtils.getDBColumnIndex(c, "last_state"));
			item.activeCheckouts = c.getInt(DBUtils.getDBColumnIndex(c, "active_checkouts"));
			item.proxyUser = c.getString(DBUtils.getDBColumnIndex(c, "proxy_user"));
			item.proxyUserIsManaged = intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "proxy_user_is_managed")));
			item.allowMultipleCheckouts = intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "allow_multiple_checkouts")));
			item.operatingSystem = c.getString(DBUtils.getDBColumnIndex(c, "operating_system"));
			item.fqdn = c.getString(DBUtils.getDBColumnIndex(c, "fqdn"));
			item.defaultCheckoutTime = c.getInt(DBUtils.getDBColumnIndex(c, "default_checkout_time"));
			item.isFavorite = intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "is_favorite")));
			item.totalCheckoutsCount = c.getInt(DBUtils.getDBColumnIndex(c, "total_checkouts_count"));
			String data = c.getString(DBUtils.getDBColumnIndex(c, "accounts"));
			item.accountList = getAccountListFromString(data);
		}
		return item;
	}
	
	// take the content from the JSON String and convert to a map keyed by vault account id
	private static LinkedHashMap<String, AccountItem> getAccountListFromString(String data) {
		// A null or empty string yields null, not an empty map. An item written with a null
		// accountList (stored as "") therefore reads back as null.
		LinkedHashMap<String, AccountItem> readAccountList = null;
		if (TextUtils.isEmpty(data)) {
			return null;
		} else {
			readAccountList = new LinkedHashMap<String, AccountItem>();
			JSONArray json;
			try {
				json = new JSONArray(data);
				for (int i = 0; i < json.length(); i++) {
					AccountItem item = AccountItem.fromJSONObject(json.getJSONObject(i));
					// Entries are keyed by vaultAccountID. If two array elements share that id,
					// the later element wins the value but the key keeps its first position.
					readAccountList.put(item.vaultAccountID, item);
				}
			} catch (JSONException e) {
				LogUtil.error(TAG, "failed to convert the AccountItem from string");
				// One malformed element discards the whole map, so the caller gets null rather
				// than a partial list.
				readAccountList = null;
			}
		}
		return readAccountList;
	}

	// format AccountItem item in JSON String
	private static String getAccountListJsonString(Map<String, AccountItem> accountList) {
		// A null map becomes "", which getAccountListFromString turns back into null. An empty map
		// becomes "[]", which reads back as an empty map, so the two cases stay distinct.
		String json = "";
		if (accountList != null) {
			JSONArray jsonArry = new JSONArray();
			// Only the values are written, in the map's iteration order; the keys are dropped
			// because the reader rebuilds them from each item's vaultAccountID.
			for (Map.Entry<String, AccountItem> entry : accountList.entrySet()) {
				jsonArry.put(entry.getValue().toJSONObject());
			}
			json = jsonArry.toString();
		}
		return json;
	}
	
	/**
	 * Reads the same columns that toContentValues(Device) writes, passing them through the Device
	 * builder. Returns null for a null or closed cursor.
	 */
	private static Device getDevice(Cursor c){
		Device device = null;
		
		if (c != null && !c.isClosed()) {
			device = new Device.Builder().deviceId(c.getString(DBUtils.getDBColumnIndex(c, "_id")))
					.name(c.getString(DBUtils.getDBColumnIndex(c, "name")))
					.simpleName(c.getString(DBUtils.getDBColumnIndex(c, "simple_name")))
					.type(c.getString(DBUtils.getDBColumnIndex(c, "type")))
					.displayState(c.getString(DBUtils.getDBColumnIndex(c, "state")))
					.lastSeen(c.getLong(DBUtils.getDBColumnIndex(c, "last_seen")))
					.modelName(c.getString(DBUtils.getDBColumnIndex(c, "model_name")))
					.capacity(c.getString(DBUtils.getDBColumnIndex(c, "capacity")))
					.availableCapacity(c.getString(DBUtils.getDBColumnIndex(c, "available_capacity")))
					.osVersion(c.getString(DBUtils.getDBColumnIndex(c, "version")))
					.serial(c.getString(DBUtils.getDBColumnIndex(c, "serial")))
					.ImagePath(c.getString(DBUtils.getDBColumnIndex(c, "image_path")))
					.phoneNumber(c.getString(DBUtils.getDBColumnIndex(c, "phone_number")))
					.build();
		}
		return device;
	}

	/**
	 * Builds from the current row's _id and lapm_ columns. Returns null for a null or closed cursor.
	 */
	public static DeviceLapmAccount getDeviceLapmAccount(Cursor c){
		DeviceLapmAccount lapmAccount = null;
		
		if (c != null && !c.isClosed()) {
			// The lapm_account_id column feeds the builder's pvid. The two flags are decoded with
			// intToBool, and the due and loan dates are read as longs, matching
			// toContentValues(DeviceLapmAccount).
			lapmAccount = new DeviceLapmAccount.Builder()
					.deviceId(c.getString(DBUtils.getDBColumnIndex(c, "_id")))
					.checkoutId(c.getString(DBUtils.getDBColumnIndex(c, "lapm_checkout_id")))
					.pvid(c.getString(DBUtils.getDBColumnIndex(c, "lapm_account_id")))
					.isCheckedOut(intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "lapm_is_check_out"))))
					.isAllowedToCheckout(intToBool(c.getInt(DBUtils.getDBColumnIndex(c, "lapm_is_allow_checkout"))))
					.dueDate(c.getLong(DBUtils.getDBColumnIndex(c, "lapm_due_date")))
					.loanDate(c.getLong(DBUtils.getDBColumnIndex(c, "lapm_loan_date")))
					.adminUsername(c.getString(DBUtils.getDBColumnIndex(c, "lapm_admin_username")))
					.build();
		}
		return lapmAccount;
	}

	/**
	 * Always returns a non-null map, which is empty for a null cursor. Rows whose device id is
	 * null or empty are skipped. When a device id repeats, the later row replaces the earlier one.
	 * The HashMap does not keep query order.
	 */
	static HashMap<String, DeviceLapmAccount> getDeviceLapmAccountsFromCursor(Cursor c) {
		HashMap<String, DeviceLapmAccount> items = new HashMap<>();
		if (c != null) {
			while (c.moveToNext()) {
				final DeviceLapmAccount lapmAccount = getDeviceLapmAccount(c);
				if (lapmAccount != null && StringUtils.isNotEmpty(lapmAccount.getDeviceId())) {
					items.put(lapmAccount.getDeviceId(), lapmAccount);
				}
			}

			c.close();
			// This debug message is also logged when the query legitimately returned no rows, not
			// only when reading failed.
			if (items.isEmpty()) {
				LogUtil.debug(TAG, "Loading device lapm accounts from database has some error.");
			}
		}

		return items;
	}
	
	/**
	 * Also never returns null. Unlike the account reader, it does not check the device id, so a
	 * row with a null _id is stored under the HashMap's null key.
	 */
	static HashMap<String, Device> getDevicesFromCursor(Cursor c){
		HashMap<String, Device> items = new HashMap<>();
		if(c != null) {
			while(c.moveToNext()){
				final Device device = getDevice(c);
				if(device != null){					
					items.put(device.getDeviceId(), device);
				}
			}
			c.close();
			if (items.isEmpty()) {
				LogUtil.debug(TAG, "Loading devices from database has some error.");
			}
		}
		return items;
	}
	
	/**
	 * Writes the columns that getDevice reads back, with lastSeen stored as a long.
	 */
	public static ContentValues toContentValues(Device device) {
		ContentValues values = new ContentValues();
		values.put("_id", device.getDeviceId());
		values.put("name", device.getName());
		values.put("simple_name", device.getSimpleName());
		values.put("type", device.getType());
		values.put("state", device.getDisplayState());
		values.put("last_seen", device.getLastSeen());
		values.put("model_name", device.getModelName());
		values.put("capacity", device.getCapacity());
		values.put("available_capacity", device.getAvailableCapacity());
		values.put("version", device.getOsVersion());
		values.put("serial", device.getSerial());
		values.put("image_path", device.getImagePath());
		values.put("phone_number", device.getPhoneNumber());
		return values;
	}

	/**
	 * Writes the lapm_ columns that getDeviceLapmAccount reads, storing both flags as 0/1 through
	 * boolToInt.
	 */
	public static ContentValues toContentValues(DeviceLapmAccount lapmAccount) {
		ContentValues values = new ContentValues();
		values.put("_id", lapmAccount.getDeviceId());
		values.put("lapm_checkout_id", lapmAccount.getCheckoutId());
		values.put("lapm_account_id", lapmAccount.getPvid());
		values.put("lapm_is_check_out", boolToInt(lapmAccount.isCheckedOut()));
		values.put("lapm_is_allow_checkout", boolToInt(lapmAccount.isAllowedToCheckout()));
		values.put("lapm_due_date", lapmAccount.getDueDate());
		values.put("lapm_loan_date", lapmAccount.getLoanDate());
		values.put("lapm_admin_username", lapmAccount.getAdminUsername());
		return values;
	}
}
