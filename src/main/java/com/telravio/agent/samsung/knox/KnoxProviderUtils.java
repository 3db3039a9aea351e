/*
 * Wraps the agent's content provider in static helpers. Each public method builds a table URI from
 * BASE_CONTENT_URI plus one or two path segments, runs one query, update or delete through the
 * application's ContentResolver, and turns cursor rows into model objects, string lists, or maps
 * keyed by the policykey column. The provider authority is chosen once, while the class
 * initialises, from release checks on SamsungAgent.getApp(), so the application object must exist
 * before any method here is first used. Readers close their cursor before returning and fall back
 * to an empty collection, null or a default when the cursor is null or has no rows. Several bulk
 * status writers skip rows at a fixed status value, and for the two VPN tables that same value is
 * what the delete helpers match. The policy-changed flags are columns of the policies/status
 * table, read through isPolicyChanged and written through setPolicyChanged or
 * setAllPoliciesChanged.
 */
package com.telravio.agent.samsung.knox;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.knox.application.KnoxApplicationPolicyItem;
import com.telravio.agent.samsung.knox.certificate.KnoxCert;
import com.telravio.agent.samsung.knox.command.KnoxCommand;
import com.telravio.agent.samsung.knox.email.KnoxEmailAccount;
import com.telravio.agent.samsung.knox.email.KnoxEmailPermission;
import com.telravio.agent.samsung.knox.exchange.ExchangeAccount;
import com.telravio.agent.samsung.knox.firewall.KnoxFirewall;
import com.telravio.agent.samsung.knox.vpn.EnterpriseVpnKnox;
import com.telravio.agent.samsung.knox.vpn.KnoxPerAppVpnPolicyItem;
import com.telravio.agent.samsung.knox.vpn.KnoxPerDeviceAppVpnPolicyItem;
import com.telravio.agent.samsung.knox.vpn19.GenericVpnProfile;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.agent.samsung.utils.SqliteUtils;
import com.telravio.android.SDKReleaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Access helpers for the KNOX content provider's tables
 */
public final class KnoxProviderUtils {
    /**
     * Log tag passed to LogUtil by updateExchangeAccount, queryAdditionList and
     * getSubValueStatusProfile.
     */
    private static final String TAG = "KnoxProviderUtils";
    /**
     * Candidate provider authorities that getContentAuthority chooses between; whichever is chosen
     * serves every table below, so all tables must live under the same authority.
     */
    private static final String CONTENT_AUTHORITY_TELRAVIO = "com.telravio.mdm.samsung.providers.knox_provider";
    private static final String CONTENT_AUTHORITY_SAMSUNG_REBRANDED = "com.samsung.knoxemm.mdm.providers.knox_provider";
    private static final String CONTENT_AUTHORITY_IDAPTIVE = "com.idaptive.mdm.providers.knox_provider";
    @Deprecated
    private static final String CONTENT_AUTHORITY_OLDCLIENT = "com.telravio.directcontrol.providers.knox_provider";
    /**
     * Computed once during static initialisation, so the release checks see the application as it
     * is when the class first loads; later changes do not move the helpers to another authority.
     */
    private static final String CONTENT_AUTHORITY = getContentAuthority();
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    /**
     * Fallback returned by getContainerName when the container configuration table yields no row.
     */
    private static final String LWC_DEFAULT_NAME = "Samsung KNOX";

    /**
     * Path segments, each appended to BASE_CONTENT_URI by one private builder at the end of the
     * class; the text must match the paths the provider accepts.
     */
    private static final String PATH_USERINFO = "userinfo";
    private static final String PATH_COMMANDS = "commands";
    private static final String PATH_EXCHANGES = "exchanges";
    private static final String PATH_PASSCODES = "passcodes";
    private static final String PATH_SSOS = "ssos";
    private static final String PATH_VPNS = "vpns";
    private static final String PATH_GENERICVPNS = "genericvpns";
    private static final String PATH_PERAPPVPNS = "perappvpns";
    private static final String PATH_PERDEVICEAPPVPNS = "perdeviceappvpns";
    private static final String PATH_PERAPPVPNS2 = "perappvpns2";
    private static final String PATH_PERDEVICEAPPVPNS2 = "perdeviceappvpns2";
    private static final String PATH_BROWSERS = "browsers";
    private static final String PATH_EMAILACCOUNTS = "emailaccounts";
    private static final String PATH_EMAILPERMISSIONS = "emailpermissions";
    private static final String PATH_APPLICATIONS = "applications";
    private static final String PATH_RESTRICTIONS = "restrictions";
    private static final String PATH_FIREWALLS = "firewalls";
    /**
     * PATH_POLICIES and PATH_STATUS are only used together, as the two segments of the
     * policies/status URI.
     */
    private static final String PATH_POLICIES = "policies";
    private static final String PATH_STATUS = "status";
    /**
     * Appended like the PATH_ constants despite its URI_ prefix, by knoxRestriction.
     */
    private static final String URI_KNOX_DEVICE_RESTRICTION = "knoxdevicerestriction";
    private static final String PATH_GOOGLEPLAY = "googleplay";
    private static final String PATH_PROFILE = "profile";
    private static final String PATH_SUB_PROFILE_VALUE = "subprofilevalue";
    private static final String PATH_DEVICE_ACCOUNT_POLICY = "deviceAccountPolicies";
    private static final String PATH_AUDITLOG = "auditlog";
    private static final String PATH_MOBILEAPPS = "mobileapps";
    private static final String PATH_ADVANCEDRESTRICTIONS = "advancedrestrictions";
    private static final String PATH_CONTAINERCONFIGURATION = "containerconfiguration";
    private static final String PATH_KNOX_CERT="knoxcerts";

    /**
     * Get customer ID of the device
     */
    public static String getCustomerId() {
        // Starts as null, so a null cursor or an empty userinfo table yields null rather than an
        // exception.
        String customerId = null;
        SamsungAgent app = SamsungAgent.getApp();

        // A null projection asks for every column; only the first row is read below, so userinfo
        // is treated as a single-row table.
        Cursor cursor = app.getContentResolver().query(userinfo(), null, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                customerId = cursor.getString(cursor
                        .getColumnIndex("customer_id"));
            }
            // The isClosed guard avoids closing twice; the cursor is closed whether or not a row
            // was found.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return customerId;
    }

    /**
     * Get user name of the device
     */
    public static String getUserName() {
        String userName = null;
        SamsungAgent app = SamsungAgent.getApp();

        // Same single-row userinfo lookup as getCustomerId, reading the username column; each of
        // these getters runs its own query.
        Cursor cursor = app.getContentResolver().query(userinfo(), null, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                userName = cursor.getString(cursor.getColumnIndex("username"));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return userName;
    }

    /**
     * @return the stored user password, or an empty string if none is available
     */
    public static String getUserPassword() {
        // The empty-string default survives only when the cursor is null or has no rows; once a
        // row exists, the column value replaces it.
        String userPassword = "";
        SamsungAgent app = SamsungAgent.getApp();

        Cursor cursor = app.getContentResolver().query(userinfo(), null, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                userPassword = cursor.getString(cursor
                        .getColumnIndex("user_password"));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return userPassword;
    }

    public static String getCompany() {
        String company = null;
        SamsungAgent app = SamsungAgent.getApp();

        // Reads company from the first userinfo row, null when there is none; getCustomerInfo
        // fetches this value together with the icon in one query.
        Cursor cursor = app.getContentResolver().query(userinfo(), null, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                company = cursor.getString(cursor.getColumnIndex("company"));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return company;
    }

    public static String getCustomerIcon() {
        String icon = null;
        SamsungAgent app = SamsungAgent.getApp();

        // Reads customer_icon from the first userinfo row as a string, defaulting to null.
        Cursor cursor = app.getContentResolver().query(userinfo(), null, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                icon = cursor.getString(cursor
                        .getColumnIndex("customer_icon"));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return icon;
    }

    public static String[] getCustomerInfo() {
        SamsungAgent app = SamsungAgent.getApp();
        Cursor cursor = app.getContentResolver().query(userinfo(), null,
                null, null, null);

        // Fixed two-slot array: index 0 holds company and index 1 holds customer_icon, the same
        // values getCompany and getCustomerIcon read separately. Both slots stay null when no row
        // is found, but the array itself is never null.
        String[] customerInfos = new String[2];
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                customerInfos[0] = cursor.getString(cursor
                        .getColumnIndex("company"));
                customerInfos[1] = cursor.getString(cursor
                        .getColumnIndex("customer_icon"));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return customerInfos;
    }

    //Don't need the actually KnoxCommand element here
    public static int getPendingCommandCount() {
        // Counts rows instead of building KnoxCommand objects; the single-column projection keeps
        // the cursor narrow. Returns 0 when the query yields no cursor.
        int pendingCommandCount = 0;
        SamsungAgent app = SamsungAgent.getApp();
        Cursor cursor = app.getContentResolver().query(commands(),
                new String[]{"time_created"}, null, null, null);
        if (cursor != null) {
            // getCount is the number of rows matched, here every row of commands since no
            // selection is given.
            pendingCommandCount = cursor.getCount();
            cursor.close();
        }

        return pendingCommandCount;
    }

    public static List<KnoxCommand> getPendingCommands() {
        SamsungAgent app = SamsungAgent.getApp();
        List<KnoxCommand> knoxCommands = new ArrayList<KnoxCommand>();
        // The time_created sort order is ascending by SQL default, so the list comes back oldest
        // command first.
        Cursor cursor = app.getContentResolver().query(commands(), null, null,
                null, "time_created");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Each row maps type to the command id, command_parameter to its data and
                    // time_created to its timestamp; deleteCommand later matches on the id and
                    // timestamp pair.
                    int commandId = cursor.getInt(cursor.getColumnIndex("type"));
                    String commandData = cursor.getString(cursor
                            .getColumnIndex("command_parameter"));
                    long timestamp = cursor
                            .getLong(cursor.getColumnIndex("time_created"));
                    knoxCommands.add(new KnoxCommand(commandId, commandData,
                            timestamp));
                } while (cursor.moveToNext());
            }
            // Closed after the loop has built every KnoxCommand, since the constructor receives
            // plain values and keeps no reference to the cursor.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return knoxCommands;
    }

    /**
     * Delete all command received
     */
    public static int deleteAllCommands() {
        // A null selection removes every row of the commands table; the return is the row count
        // the provider reports.
        SamsungAgent app = SamsungAgent.getApp();
        return app.getContentResolver().delete(commands(), null, null);
    }

    /**
     * Delete specific command
     */
    public static int deleteCommand(KnoxCommand knoxCommand) {
        SamsungAgent app = SamsungAgent.getApp();
        // The type plus time_created pair acts as the command's key. Example: commandId 7 and
        // timestamp 1500 bind as the strings "7" and "1500", and every row sharing both values is
        // deleted, so the return can exceed 1.
        String selection = "type=? AND time_created=?";
        String[] selectionArgs = {String.valueOf(knoxCommand.commandId), String.valueOf(knoxCommand.timestamp)};
        return app.getContentResolver().delete(commands(),
                selection, selectionArgs);
    }

    public static List<ExchangeAccount> getKnoxExchangeAccounts() {
        SamsungAgent app = SamsungAgent.getApp();
        // All exchange rows are fetched and filtered in Java below rather than through a
        // selection.
        Cursor cursor = app.getContentResolver().query(exchanges(), null, null,
                null, null);
        List<ExchangeAccount> exchangeAccountLst = new ArrayList<ExchangeAccount>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ExchangeAccount acc = new ExchangeAccount(cursor);
                    // Only accounts whose target equals the string "2" are kept;
                    // updateExchangeAccountsStatus restricts its update to the same target value
                    // in SQL.
                    if (acc.mTarget.equals(String.valueOf(2))) {
                        exchangeAccountLst.add(acc);
                    }
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return exchangeAccountLst;
    }

    public static ExchangeAccount getKnoxExchangeAccount(String selection,
            String[] selectionArgs) {
        SamsungAgent app = SamsungAgent.getApp();
        // The caller owns the selection and its arguments; only the first matching row becomes an
        // ExchangeAccount, and null means no match or no cursor.
        Cursor cursor = app.getContentResolver().query(exchanges(), null,
                selection, selectionArgs, null);
        ExchangeAccount exchangeAccount = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                exchangeAccount = new ExchangeAccount(cursor);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return exchangeAccount;
    }

    /**
     * Update the status of all Exchange account received
     */
    public static int updateExchangeAccountsStatus(int excahngeAccountStatus) {
        SamsungAgent app = SamsungAgent.getApp();
        ContentValues values = new ContentValues();
        values.put("status", excahngeAccountStatus);
        // Rows at status 8 keep their status and only target 2 rows change. Example: three target
        // 2 rows at status 1, 8 and 3, updated with 5, change two rows and the call returns 2.
        String selection = "status!=? AND target=?";
        String[] selectionArgs= {String.valueOf(8), String.valueOf(2)};
        return app.getContentResolver().update(exchanges(), values,
                selection, selectionArgs);
    }

    public static int updateExchangeAccountStatus(String keyId, int excahngeAccountStatus){
        SamsungAgent app = SamsungAgent.getApp();
        ContentValues values = new ContentValues();
        values.put("status", excahngeAccountStatus);
        // Same status 8 guard as the bulk update, narrowed to one correlationid; the trailing
        // space in the selection does not affect the SQL.
        String selection = "status!=? AND correlationid =? ";
        String[] selectionArgs = {String.valueOf(8), keyId};
        return app.getContentResolver().update(exchanges(), values,
                selection, selectionArgs);
    }

    public static int updateExchangeAccountId(String keyId, long accountId) {
        SamsungAgent app = SamsungAgent.getApp();
        ContentValues values = new ContentValues();
        values.put("accountid", accountId);
        // No status guard here: the account id is written on every row with this correlationid,
        // whatever its status or target.
        String selection = "correlationid=?";
        String[] selectionArgs = {keyId};

        return app.getContentResolver().update(exchanges(), values, selection,
                selectionArgs);
    }

    public static int updateExchangeAccount(ExchangeAccount exchangeAccountInDB) {
        LogUtil.debug(TAG, "updateExchangeAccount-Begin");
        SamsungAgent app = SamsungAgent.getApp();
        // Rows are matched by display name and target, and every value from toContentValues
        // overwrites them, so two rows sharing a display name and target are both rewritten.
        String selection = "payloaddisplayname=? AND target=?";
        String[] selectionArgs = {exchangeAccountInDB.mPayloadDisplayName, String.valueOf(exchangeAccountInDB.mTarget)};
        return app.getContentResolver().update(exchanges(),
                exchangeAccountInDB.toContentValues(), selection, selectionArgs);
    }

    public static int deleteExchangeAccount(String keyId) {
        SamsungAgent app = SamsungAgent.getApp();
        // Deletes by correlationid alone, regardless of status or target.
        String selection = "correlationid=?";
        String[] selectionArgs = {keyId};

        return app.getContentResolver().delete(exchanges(), selection,
                selectionArgs);
    }

    public static int updateVpnProfile(String vpnName, int status) {
        SamsungAgent app = SamsungAgent.getApp();

        ContentValues values = new ContentValues();
        values.put("status", status);
        // Rows already at status 2 are left alone, so a profile at that status keeps it until
        // deleteVpnProfile removes it.
        String selection = "name=? AND status!=?";
        String[] selectionArgs = {vpnName, String.valueOf(2)};
        return app.getContentResolver().update(vpns(), values,
                selection, selectionArgs);
    }

    public static int updateGenericVpnProfile(String genericVpnName, int status) {
        SamsungAgent app = SamsungAgent.getApp();

        ContentValues values = new ContentValues();
        values.put("status", status);
        // Generic VPN rows are keyed by profile_name rather than name; the status 2 guard is the
        // same as in updateVpnProfile.
        String selection = "profile_name=? AND status!=?";
        String[] selectionArgs = {genericVpnName, String.valueOf(2)};
        return app.getContentResolver().update(genericVpns(), values,
                selection, selectionArgs);
    }

    public static int updateAllVpnProfiles(boolean isApply) {
        SamsungAgent app = SamsungAgent.getApp();

        // isApply maps to status 1, otherwise 0; rows at status 2 are skipped. The return is how
        // many rows changed.
        int status = isApply ? 1 : 0;
        ContentValues values = new ContentValues();
        values.put("status", status);
        String selection = "status!=?";
        String[] selectionArgs = {String.valueOf(2)};
        return app.getContentResolver().update(vpns(), values, selection, selectionArgs);
    }

    public static int updateAllGenericVpnProfiles(boolean isApply) {
        SamsungAgent app = SamsungAgent.getApp();

        // Same mapping and status 2 exclusion as updateAllVpnProfiles, applied to the generic VPN
        // table.
        int status = isApply ? 1 : 0;
        ContentValues values = new ContentValues();
        values.put("status", status);
        String selection = "status!=?";
        String[] selectionArgs = {String.valueOf(2)};
        return app.getContentResolver().update(genericVpns(), values, selection, selectionArgs);
    }

    /**
     * To delete the VPN profile whose status marks it for removal
     * @param vpnName  The VPN profile name to be deleted
     * @return int the count of rows have been deleted
     */

    public static int deleteVpnProfile(String vpnName) {
        SamsungAgent app = SamsungAgent.getApp();
        // Both conditions must hold, so a profile whose status is not 2 survives this call and 0
        // is returned.
        String selection = "name=? AND status=?";
        String[] selctionArgs = {vpnName, String.valueOf(2)};

        return app.getContentResolver().delete(vpns(),selection, selctionArgs);
    }

    public static int deleteGenericVpnProfile(String genericVpnName) {
        SamsungAgent app = SamsungAgent.getApp();
        // Mirrors deleteVpnProfile for generic VPNs: deletes only rows with this profile_name at
        // status 2.
        String selection = "profile_name=? AND status=?";
        String[] selctionArgs = {genericVpnName, String.valueOf(2)};

        return app.getContentResolver().delete(genericVpns(),selection, selctionArgs);
    }

    /**
     * The lint suppression keeps a HashMap with Integer keys where lint would suggest a
     * SparseArray; the declared return type is HashMap itself.
     */
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, String> getPasscodePolicies() {
        SamsungAgent app = SamsungAgent.getApp();
        HashMap<Integer, String> policyMap = new HashMap<Integer, String>();

        // No sort order is given, so rows arrive in provider order; a repeated policykey
        // overwrites the earlier entry, and the last row read wins.
        Cursor cursor = app.getContentResolver().query(passcodes(), null, null,
                null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int policyKey = cursor.getInt(cursor
                            .getColumnIndex("policykey"));
                    String policyValue = cursor.getString(cursor
                            .getColumnIndex("policyvalue"));
                    policyMap.put(policyKey, policyValue);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return policyMap;
    }

    public static List<String> getAppWhitelist() {
        SamsungAgent app = SamsungAgent.getApp();

        List<String> tempList = new ArrayList<String>();
        // The selection is written inline; rows at status 2 are left out here and returned instead
        // by getDeletedAppWhitelist when their source is 0.
        Cursor cursor = app.getContentResolver().query(ssos(), null, "status<> 2",
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String packageName = cursor.getString(cursor
                            .getColumnIndex("package_name"));
                    tempList.add(packageName);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        // Removes duplicate package names while keeping first-seen order. Example: rows a, b, a
        // give [a, b]. contains scans the list each time, so the cost grows with the square of the
        // row count.
        List<String> ssoList = new ArrayList<String>();
        for (String packageName : tempList) {
            if (!ssoList.contains(packageName)) {
                ssoList.add(packageName);
            }
        }

        return ssoList;
    }

    public static int deleteWhiteListByStatus(final int status) {
        SamsungAgent app = SamsungAgent.getApp();
        // The int is appended straight into the selection, which holds only digits and an optional
        // minus sign; no selection arguments are bound. Returns the deleted row count.
        return app.getContentResolver().delete(ssos(), "status=" + status, null);
    }

    public static List<String> getDeletedAppWhitelist() {
        SamsungAgent app = SamsungAgent.getApp();
        List<String> tempList = new ArrayList<String>();

        // Rows at status 2 with source 0 only; a status 2 row with any other source is not
        // returned.
        String selection = "status=? and source=0";
        String[] selectionArgs = {"2"};
        Cursor cursor = app.getContentResolver().query(ssos(), null, selection,
                selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String packageName = cursor.getString(cursor
                            .getColumnIndex("package_name"));
                    tempList.add(packageName);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        // Same order-preserving de-duplication as getAppWhitelist.
        List<String> ssoList = new ArrayList<String>();
        for (String packageName : tempList) {
            if (!ssoList.contains(packageName)) {
                ssoList.add(packageName);
            }
        }

        return ssoList;
    }

    public static List<EnterpriseVpnKnox> getVpnList() {
        SamsungAgent app = SamsungAgent.getApp();
        List<EnterpriseVpnKnox> vpnItemLst = new ArrayList<EnterpriseVpnKnox>();
        Cursor cursor = app.getContentResolver().query(vpns(), null, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Each EnterpriseVpnKnox is built from the cursor's current row, so it has to
                    // read its columns before moveToNext advances; rows at every status, including
                    // 2, are returned.
                    vpnItemLst.add(new EnterpriseVpnKnox(cursor));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return vpnItemLst;
    }

    public static List<GenericVpnProfile> getGenericVpnList() {
        SamsungAgent app = SamsungAgent.getApp();
        List<GenericVpnProfile> genericVpnItemLst = new ArrayList<GenericVpnProfile>();
        Cursor cursor = app.getContentResolver().query(genericVpns(), null, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Same row-by-row construction as getVpnList, for the generic VPN table, with
                    // no status filter.
                    genericVpnItemLst.add(new GenericVpnProfile(cursor));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return genericVpnItemLst;
    }

    public static List<KnoxPerAppVpnPolicyItem> getPerAppVpnMap() {
        SamsungAgent app = SamsungAgent.getApp();
        // Despite the method name the result is a list with one item per row, so a package appears
        // once for each VPN it maps to and duplicate rows are kept.
        List<KnoxPerAppVpnPolicyItem> items = new ArrayList<KnoxPerAppVpnPolicyItem>();
        Cursor cursor = app.getContentResolver().query(perAppVpns(), null,
                null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                    String vpnName = cursor.getString(cursor.getColumnIndex("vpn_name"));
                    // policy_status is carried into the item so deletePerAppVpnMapPolicies can
                    // match on it later.
                    int status = cursor.getInt(cursor.getColumnIndex("policy_status"));
                    items.add(new KnoxPerAppVpnPolicyItem(packageName, vpnName, status));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return items;
    }

    public static int updatePerAppVpnMapStatus(KnoxPerAppVpnPolicyItem policy, int status) {
        SamsungAgent app = SamsungAgent.getApp();
        ContentValues values = new ContentValues();
        values.put("policy_status", status);
        // Matches package and VPN name only, so the new status is written whatever the old one
        // was; the trailing space in the selection has no effect.
        String selection = "package_name=? AND vpn_name=? ";
        String[] selectionArgs = {policy.packageName, policy.vpnName};
        return app.getContentResolver().update(perAppVpns(), values, selection, selectionArgs);
    }

    public static int deletePerAppVpnMapPolicies(KnoxPerAppVpnPolicyItem item) {
        SamsungAgent app = SamsungAgent.getApp();
        // The item's status is part of the match: if the row's status changed after the item was
        // read, nothing is deleted and 0 is returned.
        String selection = "package_name=? AND vpn_name=? AND policy_status=?";
        String[] selectionArgs = {item.packageName, item.vpnName, String.valueOf(item.status)};

        return app.getContentResolver().delete(perAppVpns(), selection, selectionArgs);
    }

    public static List<KnoxPerAppVpnPolicyItem> getPerAppVpnMap2() {
        SamsungAgent app = SamsungAgent.getApp();
        List<KnoxPerAppVpnPolicyItem> items = new ArrayList<KnoxPerAppVpnPolicyItem>();
        // Reads the second per-app VPN table with the same row shape and item type as
        // getPerAppVpnMap; the two tables are read and written independently.
        Cursor cursor = app.getContentResolver().query(perAppVpns2(), null,
                null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                    String vpnName = cursor.getString(cursor.getColumnIndex("vpn_name"));
                    int status = cursor.getInt(cursor.getColumnIndex("policy_status"));
                    items.add(new KnoxPerAppVpnPolicyItem(packageName, vpnName, status));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return items;
    }

    public static int updatePerAppVpnMap2Status(KnoxPerAppVpnPolicyItem policy, int status) {
        SamsungAgent app = SamsungAgent.getApp();
        ContentValues values = new ContentValues();
        values.put("policy_status", status);
        // Same package and VPN name match as updatePerAppVpnMapStatus, against the second table.
        String selection = "package_name=? AND vpn_name=?";
        String[] selectionArgs = {policy.packageName, policy.vpnName};
        return app.getContentResolver().update(perAppVpns2(), values, selection, selectionArgs);
    }

    public static int deletePerAppVpnMap2Policies(KnoxPerAppVpnPolicyItem item) {
        SamsungAgent app = SamsungAgent.getApp();
        // Status-qualified delete on the second table, with the same behaviour as
        // deletePerAppVpnMapPolicies when the stored status has moved on.
        String selection = "package_name=? AND vpn_name=? AND policy_status=?";
        String[] selectionArgs = {item.packageName, item.vpnName, String.valueOf(item.status)};

        return app.getContentResolver().delete(perAppVpns2(), selection, selectionArgs);
    }

    public static List<KnoxPerDeviceAppVpnPolicyItem> getPerDeviceAppVpnMap() {
        List<KnoxPerDeviceAppVpnPolicyItem> items = new ArrayList<>();
        SamsungAgent app = SamsungAgent.getApp();

        // Device-wide mapping rows use the same three columns as the per-app tables but become
        // KnoxPerDeviceAppVpnPolicyItem objects.
        Cursor cursor = app.getContentResolver().query(perDeviceAppVpns(), null,
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String packageName = cursor.getString(cursor
                            .getColumnIndex("package_name"));
                    String vpnName = cursor.getString(cursor
                            .getColumnIndex("vpn_name"));
                    int status = cursor.getInt(cursor
                            .getColumnIndex("policy_status"));
                    items.add(new KnoxPerDeviceAppVpnPolicyItem(packageName, vpnName, status));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return items;
    }

    public static int updatePerDeviceAppVpnMapStatus(KnoxPerDeviceAppVpnPolicyItem policy, int status) {
        SamsungAgent app = SamsungAgent.getApp();
        ContentValues values = new ContentValues();
        values.put("policy_status", status);
        String selection = "package_name=? AND vpn_name =? ";
        // String.valueOf turns a null package name into the text null, so such a policy matches
        // only a row that stores that text.
        String[] selectionArgs = {String.valueOf(policy.packageName), policy.vpnName};
        return app.getContentResolver().update(perDeviceAppVpns(), values, selection, selectionArgs);
    }

    public static int deletePerDeviceAppVpnMapPolicies(KnoxPerDeviceAppVpnPolicyItem item) {
        SamsungAgent app = SamsungAgent.getApp();
        String selection = "package_name=? AND vpn_name=? AND policy_status=?";
        // Deletes only while package, VPN name and the item's status all still match the row.
        String[] selectionArgs = {item.packageName, item.vpnName, String.valueOf(item.status)};
        return app.getContentResolver().delete(perDeviceAppVpns(), selection, selectionArgs);
    }

    public static List<KnoxPerDeviceAppVpnPolicyItem> getPerDeviceAppVpnMap2() {
        List<KnoxPerDeviceAppVpnPolicyItem> items = new ArrayList<>();
        SamsungAgent app = SamsungAgent.getApp();

        // Second device-wide table, read independently of perdeviceappvpns.
        Cursor cursor = app.getContentResolver().query(perDeviceAppVpns2(), null,
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String packageName = cursor.getString(cursor
                            .getColumnIndex("package_name"));
                    String vpnName = cursor.getString(cursor
                            .getColumnIndex("vpn_name"));
                    int status = cursor.getInt(cursor
                            .getColumnIndex("policy_status"));
                    items.add(new KnoxPerDeviceAppVpnPolicyItem(packageName, vpnName, status));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return items;
    }

    public static int updatePerDeviceAppVpnMap2Status(KnoxPerDeviceAppVpnPolicyItem policy, int status) {
        SamsungAgent app = SamsungAgent.getApp();
        ContentValues values = new ContentValues();
        values.put("policy_status", status);
        // Same update shape as updatePerDeviceAppVpnMapStatus, against perdeviceappvpns2.
        String selection = "package_name=? AND vpn_name =? ";
        String[] selectionArgs = {String.valueOf(policy.packageName), policy.vpnName};
        return app.getContentResolver().update(perDeviceAppVpns2(), values, selection, selectionArgs);
    }

    public static int deletePerDeviceAppVpnMap2Policies(KnoxPerDeviceAppVpnPolicyItem item) {
        SamsungAgent app = SamsungAgent.getApp();
        // Status-qualified delete on perdeviceappvpns2, like deletePerDeviceAppVpnMapPolicies.
        String selection = "package_name=? AND vpn_name=? AND policy_status=?";
        String[] selectionArgs = {item.packageName, item.vpnName, String.valueOf(item.status)};
        return app.getContentResolver().delete(perDeviceAppVpns2(), selection, selectionArgs);
    }

    @SuppressLint("UseSparseArrays")
    public static Map<Integer, String> getBrowserPolicies() {
        SamsungAgent app = SamsungAgent.getApp();
        Map<Integer, String> policyMap = new HashMap<Integer, String>();
        // Browser policies share the policykey/policyvalue row shape; a repeated key keeps the
        // last row's value.
        Cursor cursor = app.getContentResolver().query(browsers(), null, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int policyKey = cursor.getInt(cursor
                            .getColumnIndex("policykey"));
                    String policyValue = cursor.getString(cursor
                            .getColumnIndex("policyvalue"));
                    policyMap.put(policyKey, policyValue);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return policyMap;
    }

    @SuppressLint("UseSparseArrays")
    public static Map<Integer, String> getAuditLogPolicies() {
        SamsungAgent app = SamsungAgent.getApp();
        Map<Integer, String> policyMap = new HashMap<Integer, String>();
        // Audit log policies, read with the same key/value shape and last-row-wins rule.
        Cursor cursor = app.getContentResolver().query(auditLog(), null, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int policyKey = cursor.getInt(cursor
                            .getColumnIndex("policykey"));
                    String policyValue = cursor.getString(cursor
                            .getColumnIndex("policyvalue"));
                    policyMap.put(policyKey, policyValue);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return policyMap;
    }


    @SuppressLint("UseSparseArrays")
    public static Map<Integer, String> getKnoxDeviceRestrictionPolicies(){
        SamsungAgent app = SamsungAgent.getApp();
        Map<Integer, String> policyMap = new HashMap<Integer, String>();
        // Reads the knoxdevicerestriction table into the same key/value map shape.
        Cursor cursor = app.getContentResolver().query(knoxRestriction(), null, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int policyKey = cursor.getInt(cursor
                            .getColumnIndex("policykey"));
                    String policyValue = cursor.getString(cursor
                            .getColumnIndex("policyvalue"));
                    policyMap.put(policyKey, policyValue);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return policyMap;
    }

    @SuppressLint("UseSparseArrays")
    public static Map<Integer, String> getGooglePlayPolicies() {
        SamsungAgent app = SamsungAgent.getApp();
        Map<Integer, String> policyMap = new HashMap<Integer, String>();
        // Google Play policies, read the same way as the other key/value tables.
        Cursor cursor = app.getContentResolver().query(googlePlay(), null, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int policyKey = cursor.getInt(cursor
                            .getColumnIndex("policykey"));
                    String policyValue = cursor.getString(cursor
                            .getColumnIndex("policyvalue"));
                    policyMap.put(policyKey, policyValue);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return policyMap;
    }

    public static Map<Integer, String> getProfilePolicies(int profileType) {
        SamsungAgent app = SamsungAgent.getApp();
        Map<Integer, String> policyMap = new HashMap<Integer, String>();
        // Filtered to one profile type. Example: profileType 3 binds as "3", so only rows whose
        // profiletype is 3 reach the map.
        String selection = "profiletype = ?";
        String[] selectionArgs = {String.valueOf(profileType)};
        Cursor cursor = app.getContentResolver().query(profile(), null, selection,
                selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int policyKey = cursor.getInt(cursor
                            .getColumnIndex("policykey"));
                    String policyValue = cursor.getString(cursor
                            .getColumnIndex("policyvalue"));
                    policyMap.put(policyKey, policyValue);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return policyMap;
    }

    /**
     * static synchronized locks on the class object, so concurrent calls of this method within one
     * process run one at a time; no other method here takes that lock.
     */
    public static synchronized int updateProfilePolicies(ContentValues values, String where, String[] whereArgs){
        SamsungAgent app = SamsungAgent.getApp();
        // The caller supplies the values and where clause; a null where updates every row of the
        // profile table.
        return app.getContentResolver().update(profile(), values, where, whereArgs);
    }
    public static List<KnoxEmailAccount> getEmailAccounts() {
        SamsungAgent app = SamsungAgent.getApp();
        // Only target 2 accounts are returned, as in every email-account helper here except
        // updateEmailAccounts.
        String selection = "target=?";
        String[] selectionArgs = {String.valueOf(2)};
        Cursor cursor = app.getContentResolver()
                .query(emailAccounts(), null, selection, selectionArgs, null);
        List<KnoxEmailAccount> emailAccounts = new ArrayList<KnoxEmailAccount>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    emailAccounts.add(new KnoxEmailAccount(cursor));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return emailAccounts;
    }

    public static KnoxEmailAccount getEmailAccount(String address, String host, String protocol) {
        SamsungAgent app = SamsungAgent.getApp();
        // An account is identified by address, incoming server and protocol together; only the
        // first match is returned, and null means none.
        String selection = "email_address=? AND incoming_server_address=? AND incoming_protocol=? AND target=?";
        String[] selectionArgs = {address, host, protocol, String.valueOf(2)};
        Cursor cursor = app.getContentResolver()
                .query(emailAccounts(), null, selection, selectionArgs, null);
        KnoxEmailAccount emailAccount = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                emailAccount = new KnoxEmailAccount(cursor);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return emailAccount;
    }

    public static int updateAllEmailProfiles(boolean isApply) {
        SamsungAgent app = SamsungAgent.getApp();

        int status = isApply ? 1 : 0;
        ContentValues values = new ContentValues();
        values.put("status", status);
        // isApply maps to status 1 or 0; the two bound arguments are the skipped status and the
        // required target, both 2.
        String selection = "status!=? AND target=?";
        String[] selectionArgs = {String.valueOf(2), String.valueOf(2)};
        return app.getContentResolver().update(emailAccounts(), values, selection, selectionArgs);
    }

    public static int updateDeviceAccountPolicyStatus(boolean isSuccess, int type) {
        SamsungAgent app = SamsungAgent.getApp();
        // Success writes 2 and failure writes 3. Rows already at 2 are excluded, so a success is
        // never overwritten by a later failure, while a row at 3 can still become 2.
        int status = isSuccess ? 2 : 3;
        ContentValues values = new ContentValues();
        values.put("status", status);
        String selection = "status <> 2 and type = ?";
        // type + "" gives the int's decimal text for the bound argument; rows of other types are
        // untouched.
        return app.getContentResolver().update(deviceAccountPolicyUri(), values, selection, new String[]{type + ""});
    }

    public static int updateVpnModeStatus(boolean isSuccess) {
        SamsungAgent app = SamsungAgent.getApp();
        ContentValues values = new ContentValues();
        // The boolean goes into policyresult of every profile row with policykey 825, whatever its
        // profile type; deleteVPNModeOfOperation removes only the profiletype -1 row of that key.
        values.put("policyresult", isSuccess);
        String selection = "policykey = 825";
        return app.getContentResolver().update(profile(), values, selection, null);
    }

    public static int updateEmailAccounts(KnoxEmailAccount emailAccountInDB) {
        SamsungAgent app = SamsungAgent.getApp();
        ContentValues values = new ContentValues();
        // Only account_id and status are written back; other fields of the object do not reach the
        // row.
        values.put("account_id",
                emailAccountInDB.accountId);
        values.put("status", emailAccountInDB.status);
        // Matched by _id alone, without the target 2 filter the other email-account helpers apply.
        String selection = "_id=?";
        String[] selectionArgs = { String.valueOf(emailAccountInDB.id) };
        return app.getContentResolver().update(emailAccounts(), values, selection,
                selectionArgs);
    }

    public static int deleteEmailAccount(String name) {
        SamsungAgent app = SamsungAgent.getApp();
        // Deletes every target 2 account with this name; the int overload deletes by row id
        // instead.
        String selection = "name=? AND target=?" ;
        String[] selectionArgs = {name, String.valueOf(2)};

        return app.getContentResolver().delete(emailAccounts(), selection,
                selectionArgs);
    }

    public static int deleteEmailAccount(int id) {
        SamsungAgent app = SamsungAgent.getApp();
        // The row id is bound as its string form, still limited to target 2.
        String selection = "_id=? AND target=?";
        String[] selectionArgs = {String.valueOf(id), String.valueOf(2)};

        return app.getContentResolver().delete(emailAccounts(), selection,
                selectionArgs);
    }

    public static List<KnoxEmailPermission> getEmailPermissions() {
        SamsungAgent app = SamsungAgent.getApp();
        List<KnoxEmailPermission> emailPermissions = new ArrayList<KnoxEmailPermission>();
        Cursor cursor = app.getContentResolver().query(emailPermissions(),
                null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Each row becomes one KnoxEmailPermission from its type and value columns;
                    // provider order is kept and duplicates are not merged.
                    int permission = cursor.getInt(cursor
                            .getColumnIndex("permisson_type"));
                    String policyValue = cursor.getString(cursor
                            .getColumnIndex("permission_value"));
                    KnoxEmailPermission item = new KnoxEmailPermission(
                            permission, policyValue);
                    emailPermissions.add(item);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return emailPermissions;
    }

    public static List<String> queryAdditionList(int type){
        SamsungAgent app = SamsungAgent.getApp();
        ContentResolver resolver = app.getContentResolver();
        String[] projection = new String[]{
                "list"
        };
        // Rows at status 4 are skipped here; deleteAdditionListWhichMarkedDelete removes exactly
        // those rows.
        String selection = "status<>4 and type = ?";
        Cursor cursor = resolver.query(deviceAccountPolicyUri(), projection, selection, new String[]{type +""}, null);
        // Stays null when there is no cursor, no row, or the stored text is not a JSON array,
        // which callers can tell apart from an empty array giving an empty list.
        List<String> lists = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first matching row is read; its list column is expected to hold a JSON
                // array.
                String addList = cursor.getString(cursor
                        .getColumnIndex("list"));
                try {
                    // Example: the text ["a","b"] yields a two-element list, a then b. The list
                    // exists before the loop, so if getString throws part way the strings added so
                    // far are returned.
                    JSONArray array = new JSONArray(addList);
                    lists = new ArrayList<String>(array.length());
                    for(int i = 0; i < array.length(); i ++){
                        lists.add(array.getString(i));
                    }
                }catch(JSONException e){
                    // Parse failures are logged and not rethrown.
                    LogUtil.warning(TAG, e);
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return lists;
    }

    public static void deleteAdditionListWhichMarkedDelete(){
        SamsungAgent app = SamsungAgent.getApp();
        ContentResolver resolver = app.getContentResolver();
        // Removes status 4 rows of every type in one call; nothing is returned.
        String selection = "status = 4";
        resolver.delete(deviceAccountPolicyUri(),selection,null);
    }

    public static List<KnoxApplicationPolicyItem> getApplicationPolicies() {
        SamsungAgent app = SamsungAgent.getApp();
        List<KnoxApplicationPolicyItem> applicationPolicies = new ArrayList<KnoxApplicationPolicyItem>();
        Cursor cursor = app.getContentResolver().query(applications(),
                null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Each row carries type, value and status into the item; rows at every status
                    // are returned, and deleteKnoxApplicationPoliciesByStatus removes rows of one
                    // status.
                    int policyType = cursor.getInt(cursor
                            .getColumnIndex("policy_type"));
                    String policyValue = cursor.getString(cursor
                            .getColumnIndex("policy_value"));
                    int policyStatus = cursor.getInt(cursor
                            .getColumnIndex("policy_status"));
                    KnoxApplicationPolicyItem item = new KnoxApplicationPolicyItem(
                            policyType, policyValue, policyStatus);
                    applicationPolicies.add(item);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return applicationPolicies;
    }

    public static List<String> getGlobalMobileApps(){
        List<String> packageNames = new ArrayList<String>();
        // Only rows whose patition_key is global are returned, and the projection fetches
        // package_name alone.
        String selection = "patition_key=?";
        String[] selectionArgs = {"global"};
        String[] projection = {"package_name"};
        SamsungAgent app = SamsungAgent.getApp();
        Cursor cursor = app.getContentResolver().query(mobileApps(), projection, selection,
                selectionArgs, null);
        if(cursor != null){
            if (cursor.moveToFirst()) {
                do {
                    packageNames.add(cursor.getString(cursor
                            .getColumnIndex("package_name")));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return packageNames;
    }
    public static int deleteKnoxApplicationPoliciesByStatus(int status) {
        SamsungAgent app = SamsungAgent.getApp();
        // The status is concatenated into the selection as an int, as in deleteWhiteListByStatus;
        // returns the deleted row count.
        return app.getContentResolver().delete(applications(),
                "policy_status="+ status, null);
    }

    /**
     * Get knox container configuration type
     */
    public static AbstractNewKnoxManager.CONTAINER_TYPE getContainerConfigurationType() {
        // STANDARD_CONTAINER is returned when there is no cursor or no row.
        AbstractNewKnoxManager.CONTAINER_TYPE knoxContainerType = AbstractNewKnoxManager.CONTAINER_TYPE.STANDARD_CONTAINER;
        SamsungAgent app = SamsungAgent.getApp();
        Cursor cursor = app.getContentResolver().query(containerConfiguration(),
                null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Every row is read and each overwrites the previous result, so the last row
                // decides the type.
                do {
                    int type = cursor.getInt(cursor
                            .getColumnIndex("container_type"));
                    // This valueOf takes the stored int rather than a constant name.
                    knoxContainerType = AbstractNewKnoxManager.CONTAINER_TYPE.valueOf(type);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return knoxContainerType;
    }
    /**
     * Get knox container name
     */
    public static String getContainerName() {
        // The default name is returned only when there is no cursor or no row; otherwise the last
        // row's container_name replaces it.
        String knoxName = LWC_DEFAULT_NAME;
        SamsungAgent app = SamsungAgent.getApp();
        Cursor cursor = app.getContentResolver().query(containerConfiguration(),
                null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    knoxName = cursor.getString(cursor
                            .getColumnIndex("container_name"));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return knoxName;
    }
    @SuppressLint("UseSparseArrays")
    public static Map<Integer, String> getRestrictionPolices() {
        SamsungAgent app = SamsungAgent.getApp();
        Map<Integer, String> policyMap = new HashMap<Integer, String>();
        // Restriction policies in the shared key/value shape; the last row wins on a repeated key.
        Cursor cursor = app.getContentResolver().query(restrictions(), null,
                null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int policyKey = cursor.getInt(cursor
                            .getColumnIndex("policykey"));
                    String policyValue = cursor.getString(cursor
                            .getColumnIndex("policyvalue"));
                    policyMap.put(policyKey, policyValue);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return policyMap;
    }

    public static List<KnoxFirewall> getFirewallPolicies() {
        SamsungAgent app = SamsungAgent.getApp();
        List<KnoxFirewall> firewallPolicies = new ArrayList<KnoxFirewall>();
        Cursor cursor = app.getContentResolver().query(firewalls(), null, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Each row becomes a KnoxFirewall of type and value; order follows the
                    // provider and duplicates are kept.
                    int policyType = cursor.getInt(cursor
                            .getColumnIndex("policy_type"));
                    String policyValue = cursor.getString(cursor
                            .getColumnIndex("policy_value"));
                    KnoxFirewall item = new KnoxFirewall(policyType,
                            policyValue);
                    firewallPolicies.add(item);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return firewallPolicies;
    }

    /**
     *
     * @return map from column name to value for the policy value, profile type and policy result
     */
    public static Map<String, String> getProfile(int policyKey) {
        SamsungAgent app = SamsungAgent.getApp();
        // Example: policyKey 10 binds as "10"; the first matching row fills three keys,
        // policyvalue, profiletype and policyresult. No row leaves the map empty, never null.
        String selection = "policykey = ?";
        Cursor cursor = app.getContentResolver().query(profile(), null,
                selection, new String[]{policyKey+""}, null);
        Map<String, String> result = new HashMap<String, String>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // All three columns are read with getString, so the map holds each value as the
                // cursor renders it in text.
                result.put("policyvalue", cursor
                        .getString(cursor
                                .getColumnIndex("policyvalue")));
                result.put("profiletype", cursor.getString(cursor
                        .getColumnIndex("profiletype")));
                result.put("policyresult", cursor.getString(cursor
                        .getColumnIndex("policyresult")));
            }
            if (!cursor.isClosed()) {
                    cursor.close();
            }
        }

        return result;
    }

    public static List<KnoxSubValueItem> getSubValueStatusProfile(int policyKey) {
        SamsungAgent app = SamsungAgent.getApp();
        String selection = "policykey = ?";
        // Integer.toString gives the decimal text of the key; rows of other policy keys are
        // excluded.
        String[] selectionArgs = {Integer.toString(policyKey) };
        Cursor cursor = app.getContentResolver().query(subProfileValue(), null,
                selection, selectionArgs, null);
        List<KnoxSubValueItem> lists = new ArrayList<KnoxSubValueItem>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The passed policyKey is stored in each item rather than read from the row,
                    // and deleteSubValueStatusProfile later uses that field as the policykey
                    // match.
                    lists.add(new KnoxSubValueItem(policyKey, cursor.getString(cursor
                            .getColumnIndex("policy_subvalue")),
                            cursor.getInt(cursor.getColumnIndex("policy_subvalue_status"))));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        // Logs how many sub-values matched, including zero.
        LogUtil.debug(TAG, "subValue size " + lists.size());
        return lists;
    }

    public static int deleteSubValueStatusProfile(KnoxSubValueItem subValue) {
        SamsungAgent app = SamsungAgent.getApp();
        String selection = "policykey=? AND policy_subvalue=? AND policy_subvalue_status=?";
        // Only rows whose sub-value status is 1 are deleted, whatever status the item carries.
        // Example: type 4 and sub value x bind as "4", "x" and "1".
        String[] selectionArgs = {Integer.toString(subValue.type), subValue.subValue, String.valueOf(1)};
        return app.getContentResolver().delete(subProfileValue(), selection,
                selectionArgs);
    }

    public static List<KnoxCert> getKnoxCerts(int target){
        List<KnoxCert> knoxCerts = new ArrayList<KnoxCert>();
        SamsungAgent app = SamsungAgent.getApp();
        // Certificates are filtered by target; each KnoxCert reads its fields from the current row
        // before the cursor advances.
        Cursor cursor = app.getContentResolver().query(knoxCerts(), null,
                "target=?", new String[]{String.valueOf(target)}, null);
        if(cursor!=null){
            if(cursor.moveToFirst()){
                do{
                    knoxCerts.add(new KnoxCert(cursor));
                }while(cursor.moveToNext());
            }
            if(!cursor.isClosed()){
                cursor.close();
            }
        }
        return knoxCerts;
    }

    public static int deleteKnoxCerts(KnoxCert cert){
        SamsungAgent app = SamsungAgent.getApp();
        // Deletes by the row id from getId, so the cert should be one read from this table
        // earlier.
        return app.getContentResolver().delete(knoxCerts(), "_id=?", new String[]{String.valueOf(cert.getId())});
    }

    public static int updateKnoxCerts(KnoxCert cert){
        SamsungAgent app = SamsungAgent.getApp();
        // Every value from toContentValues overwrites the row with this id; returns how many rows
        // changed.
        return app.getContentResolver().update(knoxCerts(), cert.toContentValues(), "_id=?", new String[]{String.valueOf(cert.getId())});
    }

    public static int resetKnoxCertStatus(){
        ContentValues values = new ContentValues();
        // Sets status 3 on target 1 certificates whose status is not 1; rows at 1 and rows of
        // other targets are untouched. Returns the count changed.
        values.put("status", 3);
        SamsungAgent app = SamsungAgent.getApp();
        return app.getContentResolver().update(knoxCerts(), values, "target=? AND status<>?",
                new String[]{String.valueOf(1), String.valueOf(1)});
    }

    public static void deleteVPNModeOfOperation() {
        SamsungAgent app = SamsungAgent.getApp();
        // Removes only the profiletype -1 row of key 825; rows with that key and other profile
        // types remain.
        String selection = "policykey = 825 and profiletype = -1";
        app.getContentResolver().delete(profile(), selection, null);
    }


    public static boolean isPasscodePolicyChanged() {
        // Each is/set pair below reads or writes one boolean column of the policies/status row
        // through the two private helpers.
        return isPolicyChanged("passcode_policy_changed");
    }

    public static void setPasscodePolicyChanged(boolean changed) {
        // Also written by setAllPoliciesChanged, together with the other grouped flags.
        setPolicyChanged("passcode_policy_changed", changed);
    }

    public static boolean isSSOPolicyChanged() {
        // Reads the SSO flag column; setAllPoliciesChanged also resets it.
        return isPolicyChanged("sso_policy_changed");
    }

    public static void setSSOPolicyChanged(boolean changed) {
        setPolicyChanged("sso_policy_changed", changed);
    }

    public static boolean isVpnPolicyChanged() {
        // Reads the VPN flag; setAllPoliciesChanged writes this column too.
        return isPolicyChanged("vpn_policy_changed");
    }

    public static void setVpnPolicyChanged(boolean changed) {
        setPolicyChanged("vpn_policy_changed", changed);
    }

    public static boolean isGenericVpnPolicyChanged() {
        // genericvpn_policy_changed is not among the columns setAllPoliciesChanged writes, so only
        // setGenericVpnPolicyChanged changes it.
        return isPolicyChanged("genericvpn_policy_changed");
    }

    public static void setGenericVpnPolicyChanged(boolean changed) {
        setPolicyChanged("genericvpn_policy_changed", changed);
    }

    public static boolean isPerAppVpnPolicyChanged() {
        // perappvpn_policy_changed is part of setAllPoliciesChanged.
        return isPolicyChanged("perappvpn_policy_changed");
    }

    public static boolean isPerDeviceAppVpnPolicyChanged() {
        // perdeviceappvpn_policy_changed is left out of setAllPoliciesChanged, so only its own
        // setter changes it.
        return isPolicyChanged("perdeviceappvpn_policy_changed");
    }

    public static boolean isPerAppVpn2PolicyChanged() {
        // perappvpn2_policy_changed is also left out of setAllPoliciesChanged.
        return isPolicyChanged("perappvpn2_policy_changed");
    }

    public static boolean isPerDeviceAppVpn2PolicyChanged() {
        // perdeviceappvpn2_policy_changed is also left out of setAllPoliciesChanged.
        return isPolicyChanged("perdeviceappvpn2_policy_changed");
    }

    public static void setPerAppVpnPolicyChanged(boolean changed) {
        // Writes the same column isPerAppVpnPolicyChanged reads.
        setPolicyChanged("perappvpn_policy_changed", changed);
    }

    public static void setPerDeviceAppVpnPolicyChanged(boolean changed) {
        setPolicyChanged("perdeviceappvpn_policy_changed", changed);
    }

    public static void setPerAppVpn2PolicyChanged(boolean changed) {
        setPolicyChanged("perappvpn2_policy_changed", changed);
    }

    public static void setPerDeviceAppVpn2PolicyChanged(boolean changed) {
        // The only writer of perdeviceappvpn2_policy_changed in this class.
        setPolicyChanged("perdeviceappvpn2_policy_changed", changed);
    }

    public static boolean isBrowserPolicyChanged() {
        // Browser flag, also covered by setAllPoliciesChanged.
        return isPolicyChanged("browser_policy_changed");
    }

    public static void setBrowserPolicyChanged(boolean changed) {
        setPolicyChanged("browser_policy_changed", changed);
    }

    public static boolean isEmailAccountPolicyChanged() {
        // Email-account flag, also covered by setAllPoliciesChanged.
        return isPolicyChanged("emailaccount_policy_changed");
    }

    public static void setEmailAccountPolicyChanged(boolean changed) {
        setPolicyChanged("emailaccount_policy_changed", changed);
    }

    public static boolean isEmailPermissionPolicyChanged() {
        // Email-permission flag, also covered by setAllPoliciesChanged.
        return isPolicyChanged("emailpermission_policy_changed");
    }

    public static void setEmailPermissionPolicyChanged(boolean changed) {
        setPolicyChanged("emailpermission_policy_changed", changed);
    }

    public static boolean isApplicationPolicyChanged() {
        // Application flag; its setter is spelled setApplicationPoicyChanged.
        return isPolicyChanged("application_policy_changed");
    }

    public static void setApplicationPoicyChanged(boolean changed) {
        setPolicyChanged("application_policy_changed", changed);
    }

    public static boolean isRestrictionPolicyChanged() {
        // Restriction flag, also covered by setAllPoliciesChanged.
        return isPolicyChanged("restriction_policy_changed");
    }

    public static void setRestrictionPolicyChanged(boolean changed) {
        setPolicyChanged("restriction_policy_changed", changed);
    }

    public static boolean isFirewallPolicyChanged() {
        // Firewall flag, also covered by setAllPoliciesChanged.
        return isPolicyChanged("firewall_policy_changed");
    }

    public static void setFirewallPolicyChanged(boolean changed) {
        setPolicyChanged("firewall_policy_changed", changed);
    }

    public static boolean isDeviceAccountPolicyChanged() {
        // device_account_policy_changed is not written by setAllPoliciesChanged, so only
        // setDeviceAccountPolicyChanged changes it.
        return isPolicyChanged("device_account_policy_changed");
    }

    public static void setDeviceAccountPolicyChanged(boolean changed) {
        setPolicyChanged("device_account_policy_changed", changed);
    }

    public static boolean isPremiumVpnPolicyChanged() {
        // premium_vpn_policy_changed is not written by setAllPoliciesChanged either.
        return isPolicyChanged("premium_vpn_policy_changed");
    }

    public static void setPremiumVpnPolicyChanged(boolean changed) {
        setPolicyChanged("premium_vpn_policy_changed", changed);
    }

    public static boolean isAuditLogPolicyChanged() {
        // Audit log flag, also covered by setAllPoliciesChanged.
        return isPolicyChanged("auditlog_policy_changed");
    }

    public static boolean isKnoxDeviceRestrictionPolicyChanged() {
        // Device restriction flag, also covered by setAllPoliciesChanged.
        return isPolicyChanged("knox_device_restriction_policy_changed");
    }

    public static void setAuditLogPolicyChanged(boolean changed) {
        setPolicyChanged("auditlog_policy_changed", changed);
    }

    public static void setKnoxDeviceRestrictionPolicyChanged(boolean changed){
        setPolicyChanged("knox_device_restriction_policy_changed", changed);
    }

    public static boolean isGooglePlayPolicyChanged() {
        // Google Play flag, also covered by setAllPoliciesChanged.
        return isPolicyChanged("googleplay_policy_changed");
    }

    public static void setGooglePlayPolicyChanged(boolean changed) {
        setPolicyChanged("googleplay_policy_changed", changed);
    }

    public static boolean isTimaKeyStorePolicyChanged() {
        // timakeystore flag, also covered by setAllPoliciesChanged.
        return isPolicyChanged("timakeystore_policy_changed");
    }

    public static void setTimaKeyStorePolicyChanged(boolean changed) {
        setPolicyChanged("timakeystore_policy_changed", changed);
    }

    public static void setAdavancedRestrictionsPolicyChanged(boolean changed) {
        // Advanced restrictions flag; the is/set pair keeps the Adavanced spelling in both names.
        setPolicyChanged("advancedrestrictions_policy_changed", changed);
    }

    public static boolean isAdavancedRestrictionsPolicyChanged() {
        return isPolicyChanged("advancedrestrictions_policy_changed");
    }

    public static boolean isExchangePolicyChanged() {
        // Exchange flag, also covered by setAllPoliciesChanged.
        return isPolicyChanged("exchange_policy_changed");
    }

    public static void setExchangePolicyChanged(boolean changed) {
        setPolicyChanged("exchange_policy_changed", changed);
    }

    public static boolean isMultiFactorAuthenticationPolicyChanged(){
        // Multi-factor authentication flag, also covered by setAllPoliciesChanged.
        return isPolicyChanged("multi_factor_authentication_policy_changed");
    }

    public static void setMultiFactorAuthenticationPolicyChanged(boolean changed){
        setPolicyChanged("multi_factor_authentication_policy_changed", changed);
    }

    public static boolean isKnoxBillingPolicyChanged(){
        // Billing flag, also covered by setAllPoliciesChanged.
        return isPolicyChanged("knox_billing_policy_changed");
    }

    public static void setKnoxBillingPolicyChanged(boolean changed){
        setPolicyChanged("knox_billing_policy_changed", changed);
    }

    public static boolean isKnoxContainerCertPolicyChanged(){
        // Container certificate flag, the last column setAllPoliciesChanged writes.
        return isPolicyChanged("knox_container_certificate_policy_changed");
    }

    public static void setKnoxContainerCertPolicyChanged(boolean changed){
        setPolicyChanged("knox_container_certificate_policy_changed", changed);
    }

    public static void setAllPoliciesChanged(boolean changed) {
        Context context = SamsungAgent.getApp();
        // Writes 19 flag columns in one update; the genericvpn, perdeviceappvpn, perappvpn2,
        // perdeviceappvpn2, device_account and premium_vpn flags are not in this set and keep
        // their values.
        ContentValues values = new ContentValues();
        values.put("passcode_policy_changed",
                changed);
        values.put("sso_policy_changed", changed);
        values.put("vpn_policy_changed", changed);
        values.put("perappvpn_policy_changed", changed);
        values.put("browser_policy_changed", changed);
        values.put("emailaccount_policy_changed", changed);
        values.put("emailpermission_policy_changed", changed);
        values.put("application_policy_changed", changed);
        values.put("restriction_policy_changed", changed);
        values.put("firewall_policy_changed", changed);
        values.put("auditlog_policy_changed", changed);
        values.put("knox_device_restriction_policy_changed", changed);
        values.put("googleplay_policy_changed", changed);
        values.put("timakeystore_policy_changed", changed);
        values.put("advancedrestrictions_policy_changed", changed);
        values.put("exchange_policy_changed", changed);
        values.put("multi_factor_authentication_policy_changed", changed);
        values.put("knox_billing_policy_changed", changed);
        values.put("knox_container_certificate_policy_changed", changed);
        // A null selection updates every row of policies/status, so all rows receive the same
        // flags.
        context.getContentResolver().update(policiesStatus(), values, null,
                null);
    }

    private static boolean isPolicyChanged(String columnName) {
        Context context = SamsungAgent.getApp();
        Cursor cursor = context.getContentResolver().query(policiesStatus(),
                null, null, null, null);
        // Defaults to true, so a null cursor or an empty status table reports every policy as
        // changed.
        boolean isChanged = true;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is consulted; the stored int is turned into a boolean by
                // SqliteUtils.intToBool.
                int value = cursor.getInt(cursor.getColumnIndex(columnName));
                isChanged = SqliteUtils.intToBool(value);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return isChanged;
    }

    private static void setPolicyChanged(String columnName, boolean changed) {
        Context context = SamsungAgent.getApp();
        ContentValues values = new ContentValues();
        // ContentValues takes the boolean directly; with a null selection every status row
        // receives it.
        values.put(columnName, changed);
        context.getContentResolver().update(policiesStatus(), values, null,
                null);
    }

    /**
     * Picks the provider authority from the release flavour. The checks run in this order and the
     * first true one wins, so a build that reports both Idaptive and Telravio gets the Idaptive
     * authority. When none of the three checks holds, the Telravio authority is the fallback.
     */
    private static String getContentAuthority() {
        // Runs during static initialisation through CONTENT_AUTHORITY, so an exception thrown here
        // surfaces as a class initialisation error on the first use of any helper.
        return SDKReleaseManager.isIdaptiveRelease(SamsungAgent.getApp()) ?
                CONTENT_AUTHORITY_IDAPTIVE :
                SDKReleaseManager.isTelravioRelease(SamsungAgent.getApp()) ?
                CONTENT_AUTHORITY_TELRAVIO :
                SDKReleaseManager.isSamsungRebrandedRelease(SamsungAgent.getApp()) ?
                CONTENT_AUTHORITY_SAMSUNG_REBRANDED : CONTENT_AUTHORITY_TELRAVIO;
    }

    /**
     * All members are static and the class is final, so this private constructor only blocks
     * instantiation.
     */
    private KnoxProviderUtils() {
        // Do nothing
    }

    private static Uri userinfo() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_USERINFO).build();
    }

    private static Uri commands() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_COMMANDS).build();
    }

    private static Uri exchanges() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_EXCHANGES).build();
    }

    private static Uri passcodes() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_PASSCODES).build();
    }

    private static Uri ssos() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_SSOS).build();
    }

    private static Uri vpns() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_VPNS).build();
    }

    private static Uri genericVpns() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_GENERICVPNS).build();
    }

    private static Uri browsers() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_BROWSERS).build();
    }

    private static Uri policiesStatus() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_POLICIES)
                .appendPath(PATH_STATUS).build();
    }

    private static Uri perAppVpns() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_PERAPPVPNS).build();
    }

    private static Uri perDeviceAppVpns() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_PERDEVICEAPPVPNS).build();
    }

    private static Uri perAppVpns2() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_PERAPPVPNS2).build();
    }

    private static Uri perDeviceAppVpns2() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_PERDEVICEAPPVPNS2).build();
    }

    private static Uri emailAccounts() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_EMAILACCOUNTS)
                .build();
    }

    private static Uri emailPermissions() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_EMAILPERMISSIONS)
                .build();
    }

    private static Uri applications() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_APPLICATIONS)
                .build();
    }

    private static Uri restrictions() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_RESTRICTIONS)
                .build();
    }

    private static Uri firewalls() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_FIREWALLS).build();
    }

    private static Uri auditLog() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_AUDITLOG).build();
    }

    private static Uri knoxRestriction(){
        // Appends the knoxdevicerestriction segment in the same way as the PATH_ constants.
        return BASE_CONTENT_URI.buildUpon().appendPath(URI_KNOX_DEVICE_RESTRICTION).build();
    }

    private static Uri googlePlay() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_GOOGLEPLAY).build();
    }

    private static Uri profile(){
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_PROFILE).build();
    }

    private static Uri deviceAccountPolicyUri(){
        // The deviceAccountPolicies segment keeps its mixed case in the URI.
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_DEVICE_ACCOUNT_POLICY).build();
    }

    private static Uri mobileApps() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_MOBILEAPPS)
                .build();
    }

    private static Uri containerConfiguration() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_CONTAINERCONFIGURATION)
                .build();
    }

    private static Uri subProfileValue() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_SUB_PROFILE_VALUE)
                .build();
    }


    private static Uri knoxCerts(){
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_KNOX_CERT).build();
    }
}
