/*
 * Serves the app's policy database and a few preference-backed values to other components through
 * a ContentProvider whose paths sit under one authority chosen at startup. onCreate picks that
 * authority from the release checks and registers each path constant in a static UriMatcher, and
 * query, getType, insert, delete and update all match against it. Each of those methods switches
 * on the match code to pick a table, sometimes adding a fixed filter on a target or profiletype
 * column, and passes the work to the shared DBAdapter instance. The userinfo and policies/status
 * paths skip the database: userinfo builds a one-row cursor from preferences, a logo file and
 * device fields, and policies/status reads and writes boolean change flags kept in preferences.
 * Each method handles its own subset of paths and throws UnsupportedOperationException for any
 * other.
 */
package com.telravio.directcontrol.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.ReleaseManager;
import com.telravio.directcontrol.utilities.IOUtils;

import java.io.File;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Holds no per-instance state: the matcher and the chosen authority are static, so they are shared
 * by every instance in the process and set up once.
 */
public class KnoxProvider extends ContentProvider{
    private static final String TAG = "KnoxProvider";
    //uri
  	public static final String URI_USERINFO = "userinfo";
  	public static final String URI_COMMANDS = "commands";
  	public static final String URI_EXCHANGES = "exchanges";
  	public static final String URI_PASSCODES = "passcodes";
  	public static final String URI_SSOS = "ssos";
  	public static final String URI_VPNS = "vpns";
  	public static final String URI_GENERICVPNS = "genericvpns";
  	/**
  	 * The slash makes this a two-segment pattern, so UriMatcher matches it only when the URI path
  	 * is exactly policies followed by status.
  	 */
  	public static final String URI_POLICIES_STATUS = "policies/status";
  	public static final String URI_BROWSERS = "browsers";
  	public static final String URI_PERAPPVPNS = "perappvpns";
  	public static final String URI_PERAPPVPNS2 = "perappvpns2";
  	public static final String URI_PERDEVICEAPPVPNS = "perdeviceappvpns";
  	public static final String URI_PERDEVICEAPPVPNS2 = "perdeviceappvpns2";
  	public static final String URI_EMAILACCOUNTS = "emailaccounts";
  	public static final String URI_EMAILPERMISSIONS = "emailpermissions";
  	public static final String URI_APPLICATIONS = "applications";
  	public static final String URI_RESTRICTIONS = "restrictions";
  	public static final String URI_FIREWALLS = "firewalls";
  	public static final String URI_DEVICE_ACCOUNT_POLICY = "deviceAccountPolicies";
  	public static final String URI_PROFILE = "profile";
  	public static final String URI_AUDITLOG = "auditlog";
  	public static final String URI_KNOX_DEVICE_RESTRICTION = "knoxdevicerestriction";
  	public static final String URL_GOOGLEPLAY = "googleplay";
  	public static final String URI_MOBILEAPPS = "mobileapps";
  	public static final String URI_ADDVANCEDRESTRICTIONS = "advancedrestrictions";
    public static final String URI_CONTAINERCONFIGURATION = "containerconfiguration";
    public static final String URI_SUB_PROFILE_VALUE = "subprofilevalue";
    public static final String URI_KNOX_CERTS = "knoxcerts";

  	//uri type
  	private static final int URI_TYPE_USERINFO = 100;
  	private static final int URI_TYPE_COMMANDS = 200;
  	private static final int URI_TYPE_EXCHANGES = 300;
  	private static final int URI_TYPE_PASSCODES = 400;
  	private static final int URI_TYPE_SSOS = 500;
  	private static final int URI_TYPE_VPNS = 600;
  	private static final int URI_TYPE_GENERICVPNS = 1900;
  	private static final int URI_TYPE_POLICIES_STATUS = 700;
  	private static final int URI_TYPE_BROWSERS = 800;
  	private static final int URI_TYPE_PERAPPVPNS = 900;
  	private static final int URI_TYPE_PERDEVICEAPPVPNS = 1800;
  	private static final int URI_TYPE_PERAPPVPNS2 = 2000;
  	private static final int URI_TYPE_PERDEVICEAPPVPNS2 = 2100;
  	private static final int URI_TYPE_EMAILACCOUNTS = 1000;
  	private static final int URI_TYPE_EMAILPERMISSIONS = 1100;
  	private static final int URI_TYPE_APPLICATIONS = 1200;
  	private static final int URI_TYPE_RESTRICTIONS = 1300;
  	private static final int URI_TYPE_FIREWALLS = 1400;
  	private static final int URI_TYPE_DEVICE_ACCOUNTS = 1500;
  	private static final int URI_TYPE_PROFILE = 1600;
  	private static final int URI_TYPE_AUDITLOG = 1700;
  	private static final int URI_TYPE_KNOX_DEVICE_RESTRICTION = 2900;
  	private static final int URI_TYPE_GOOGLEPLAY = 2300;
  	private static final int URI_TYPE_MOBILEAPPS = 2400;
    private static final int URI_TYPE_ADVANCEDRESTRICTIONS = 2500;
    private static final int URI_TYPE_CONTAINERCONFIGURATION = 2600;
    private static final int URI_TYPE_SUB_PROFILE_VALUE = 2700;
    private static final int URI_TYPE_KNOX_CERTS = 2800;
  	
  	//uri content type
  	public static final String COMMAND_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.command";
  	public static final String COMMAND_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.command";
  	public static final String VPN_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.vpn";
  	public static final String VPN_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.vpn";
  	public static final String GENERICVPN_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.genericvpn";
  	public static final String GENERICVPN_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.genericvpn";
  	public static final String EXCHANGE_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.exchange";
  	public static final String EXCHANGE_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.exchange";
  	public static final String SSO_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.sso";
  	public static final String SSO_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.sso";
  	public static final String PASSCODE_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.passcode";
  	public static final String PASSCODE_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.passcode";
  	public static final String USERINFO_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.userinfo";
  	public static final String POLICIES_STATUS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.policiesstatus";
  	public static final String BROWSER_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.browser";
  	public static final String BROWSER_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.browser";
  	public static final String PERAPPVPN_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.perappvpn";
  	public static final String PERAPPVPN_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.perappvpn";
  	public static final String PERDEVICEAPPVPN_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.perdeviceappvpn";
  	public static final String PERDEVICEAPPVPN_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.perdeviceappvpn";
  	public static final String PERAPPVPN2_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.perappvpn2";
  	public static final String PERAPPVPN2_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.perappvpn2";
  	public static final String PERDEVICEAPPVPN2_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.perdeviceappvpn2";
  	public static final String PERDEVICEAPPVPN2_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.perdeviceappvpn2";
  	public static final String EMAIL_ACCOUNT_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.emailaccount";
  	public static final String EMAIL_ACCOUNT_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.emailaccount";
  	public static final String EMAIL_PERMISSION_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.emailpermission";
  	public static final String EMAIL_PERMISSION_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.emailpermission";
  	public static final String APPLICATION_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.application";
  	public static final String APPLICATION_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.application";
  	public static final String RESTRICTION_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.restriction";
  	public static final String RESTRICTION_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.restriction";
  	public static final String FIREWALL_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.firewall";
  	public static final String FIREWALL_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.firewall";
  	public static final String AUDITLOG_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.auditlog";
  	public static final String AUDITLOG_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.auditlog";
  	public static final String ALLOWOTHERADMINAPP_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.allowotheradminapp";
  	public static final String ALLOWOTHERADMINAPP_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.allowotheradminapp";
  	public static final String GOOGLE_PLAY_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.googleplay";
  	public static final String GOOGLE_PLAY_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.googleplay";
  	public static final String MOBILEAPPS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.mobileapps";
  	public static final String MOBILEAPPS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.mobileapps";
    public static final String CONTAINERCONFIGURATION_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.containerconfiguration";
    public static final String CONTAINERCONFIGURATION_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.containerconfiguration";
    public static final String SUB_PROFILE_VALUE_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.subprofilevalue";
    public static final String SUB_PROFILE_VALUE_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.subprofilevalue";
    public static final String KNOX_CERTS_VALUE_TYPE = "vnd.android.cursor.dir/vnd.directcontrol.knox.knoxcerts";
    public static final String KNOX_CERTS_VALUE_ITEM_TYPE = "vnd.android.cursor.item/vnd.directcontrol.knox.knoxcerts";
  	//uri matcher
  	private static UriMatcher sMatcher;
    /**
     * Candidate authorities; the one chosen must also be the authority declared for this provider
     * in the manifest, or none of the registered patterns will ever match incoming URIs.
     */
    private static final String CONTENT_AUTHORITY_TELRAVIO = "com.telravio.mdm.samsung.providers.knox_provider";
    private static final String CONTENT_AUTHORITY_SAMSUNG_REBRANDED = "com.samsung.knoxemm.mdm.providers.knox_provider";
    private static final String CONTENT_AUTHORITY_IDAPTIVE = "com.idaptive.mdm.providers.knox_provider";
    @Deprecated
    private static final String CONTENT_AUTHORITY_OLDCLIENT = "com.telravio.directcontrol.providers.knox_provider";
    /**
     * Starts with the default authority and is overwritten in onCreate; insert also reads it to
     * build the URIs it returns, so those URIs carry whichever authority was chosen.
     */
    private static String sContentAuthority = CONTENT_AUTHORITY_TELRAVIO;

    /**
     * The checks run in a fixed order and the first that passes wins, so if a build satisfied more
     * than one release check, the earlier check decides the authority.
     */
    private String getContentAuthority() {
        if (ReleaseManager.isIdaptiveRelease(getContext())) {
            return CONTENT_AUTHORITY_IDAPTIVE;
        }
        if(ReleaseManager.isTelravioRelease(getContext())){
            return CONTENT_AUTHORITY_TELRAVIO;
        }
        if (ReleaseManager.isSamsungRebrandedRelease(getContext())) {
            return CONTENT_AUTHORITY_SAMSUNG_REBRANDED;
        }
        // Fallback when no release check passes, giving the same authority as the second check.
        return CONTENT_AUTHORITY_TELRAVIO;
    }

	/**
	 * Returns true even when the matcher already exists, so a second provider instance in the same
	 * process reuses the first one's authority and patterns instead of rebuilding them.
	 */
	@Override
	public boolean onCreate() {
		if (sMatcher == null) {
            // The authority is fixed before any addURI call because every pattern is registered
            // under it; changing the order would register the paths under the default authority.
            sContentAuthority = getContentAuthority();
            Log.i(TAG, "Init URI matcher, Content Authority is " + sContentAuthority);
			// NO_MATCH is the code for the root node, so any URI not covered by an addURI call
			// below matches as -1 and falls to each switch's default branch.
			sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	    	sMatcher.addURI(sContentAuthority, URI_USERINFO, URI_TYPE_USERINFO);
	    	sMatcher.addURI(sContentAuthority, URI_COMMANDS, URI_TYPE_COMMANDS);
	    	sMatcher.addURI(sContentAuthority, URI_EXCHANGES, URI_TYPE_EXCHANGES);
	    	sMatcher.addURI(sContentAuthority, URI_PASSCODES, URI_TYPE_PASSCODES);
	    	sMatcher.addURI(sContentAuthority, URI_SSOS, URI_TYPE_SSOS);
            sMatcher.addURI(sContentAuthority, URI_VPNS, URI_TYPE_VPNS);
            sMatcher.addURI(sContentAuthority, URI_GENERICVPNS, URI_TYPE_GENERICVPNS);
            sMatcher.addURI(sContentAuthority, URI_POLICIES_STATUS, URI_TYPE_POLICIES_STATUS);
            sMatcher.addURI(sContentAuthority, URI_BROWSERS, URI_TYPE_BROWSERS);
            sMatcher.addURI(sContentAuthority, URI_PERAPPVPNS, URI_TYPE_PERAPPVPNS);
            sMatcher.addURI(sContentAuthority, URI_PERDEVICEAPPVPNS, URI_TYPE_PERDEVICEAPPVPNS);
            sMatcher.addURI(sContentAuthority, URI_PERAPPVPNS2, URI_TYPE_PERAPPVPNS2);
            sMatcher.addURI(sContentAuthority, URI_PERDEVICEAPPVPNS2, URI_TYPE_PERDEVICEAPPVPNS2);
            sMatcher.addURI(sContentAuthority, URI_EMAILACCOUNTS, URI_TYPE_EMAILACCOUNTS);
            sMatcher.addURI(sContentAuthority, URI_EMAILPERMISSIONS, URI_TYPE_EMAILPERMISSIONS);
            sMatcher.addURI(sContentAuthority, URI_APPLICATIONS, URI_TYPE_APPLICATIONS);
            sMatcher.addURI(sContentAuthority, URI_RESTRICTIONS, URI_TYPE_RESTRICTIONS);
            sMatcher.addURI(sContentAuthority, URI_FIREWALLS, URI_TYPE_FIREWALLS);
            sMatcher.addURI(sContentAuthority, URI_DEVICE_ACCOUNT_POLICY, URI_TYPE_DEVICE_ACCOUNTS);
            sMatcher.addURI(sContentAuthority, URI_PROFILE, URI_TYPE_PROFILE);
            sMatcher.addURI(sContentAuthority, URI_AUDITLOG, URI_TYPE_AUDITLOG);
            sMatcher.addURI(sContentAuthority, URI_KNOX_DEVICE_RESTRICTION, URI_TYPE_KNOX_DEVICE_RESTRICTION);
            sMatcher.addURI(sContentAuthority, URL_GOOGLEPLAY, URI_TYPE_GOOGLEPLAY);
            sMatcher.addURI(sContentAuthority, URI_MOBILEAPPS, URI_TYPE_MOBILEAPPS);
            sMatcher.addURI(sContentAuthority, URI_ADDVANCEDRESTRICTIONS, URI_TYPE_ADVANCEDRESTRICTIONS);
            sMatcher.addURI(sContentAuthority, URI_CONTAINERCONFIGURATION, URI_TYPE_CONTAINERCONFIGURATION);
            sMatcher.addURI(sContentAuthority, URI_SUB_PROFILE_VALUE, URI_TYPE_SUB_PROFILE_VALUE);
            sMatcher.addURI(sContentAuthority, URI_KNOX_CERTS, URI_TYPE_KNOX_CERTS);
	    }
		return true;
	}

	/**
	 * Builds the query through SQLiteQueryBuilder so that a filter added with appendWhere is ANDed
	 * with the caller's selection rather than replacing it; for example, selection "name=?" on the
	 * exchanges path yields a WHERE of target='2' combined with name=?. Projection, selection,
	 * args and sort order are passed on unchanged to DBAdapter.
	 */
	@Override
	public Cursor query(Uri uri, String[] projections, String selection, String[] selectionArgs, String sortOrder) {
		LogUtil.debug(TAG, "query uri: " + uri.toString());
		String tableName = null;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// Each case below either sets the table and breaks to the shared DBAdapter call at the
		// end, or returns its own cursor straight away.
		int uriType = sMatcher.match(uri);
		switch (uriType) {
		case URI_TYPE_COMMANDS:
			tableName = "knox_command";
			queryBuilder.setTables(tableName);
			break;
		case URI_TYPE_EXCHANGES:
			tableName = "exchangeaccount";
			queryBuilder.setTables(tableName);
			// Exchange rows share the table with rows of other target values; this filter limits
			// query results to target 2, matching the filter that delete and update add for the
			// same path.
			String whereClause = "target='2'";
			queryBuilder.appendWhere(whereClause);
			break;
		case URI_TYPE_PASSCODES:
            // Several paths read the profile table and differ only by the profiletype filter, so a
            // row is visible through a path only if its profiletype equals that path's value here;
            // the profile path itself applies no filter and sees every row.
            tableName = "profile";
            queryBuilder.setTables(tableName);
            queryBuilder.appendWhere("profiletype=4");
		    break;                   
		case URI_TYPE_SSOS:
		    tableName = "app_whitelist";
		    queryBuilder.setTables(tableName);
			break;
		case URI_TYPE_VPNS:
			tableName = "enterprise_vpn";
			queryBuilder.setTables(tableName);
			// Same idea as the exchanges filter, with target 1; delete and update add the same
			// target=1 condition for this path.
			queryBuilder.appendWhere("target=1");
			break;
		case URI_TYPE_GENERICVPNS:
			tableName = "genericvpn";
			queryBuilder.setTables(tableName);
			break;
		// Returns a preference-backed MatrixCursor; the projection, selection and sort arguments
		// are ignored here and for userinfo.
		case URI_TYPE_POLICIES_STATUS:
		{
			Cursor cursor = getPoliciesStatus();
			return cursor;
		}
		case URI_TYPE_BROWSERS:
            tableName = "profile";
            queryBuilder.setTables(tableName);
            queryBuilder.appendWhere("profiletype=5");
            break;
		case URI_TYPE_PERAPPVPNS:
			tableName = "per_app_vpn";
			queryBuilder.setTables(tableName);
			break;
		case URI_TYPE_PERDEVICEAPPVPNS:
			tableName = "per_device_app_vpn";
			queryBuilder.setTables(tableName);
			break;
		case URI_TYPE_PERAPPVPNS2:
			tableName = "per_app_vpn2";
			queryBuilder.setTables(tableName);
			break;
		case URI_TYPE_PERDEVICEAPPVPNS2:
			tableName = "per_device_app_vpn2";
			queryBuilder.setTables(tableName);
			break;
		case URI_TYPE_EMAILACCOUNTS:
			tableName = "knox_email";
			queryBuilder.setTables(tableName);
			break;
		case URI_TYPE_EMAILPERMISSIONS:
			tableName = "knox_email_permission";
			queryBuilder.setTables(tableName);
			break;
		case URI_TYPE_APPLICATIONS:
			tableName = "knox_application";
			queryBuilder.setTables(tableName);
			break;
		case URI_TYPE_RESTRICTIONS:
            tableName = "profile";
            queryBuilder.setTables(tableName);
            queryBuilder.appendWhere("profiletype=13");
			break;   
		case URI_TYPE_FIREWALLS:
			tableName = "knox_firewall";
			queryBuilder.setTables(tableName);
			break;
		case URI_TYPE_DEVICE_ACCOUNTS:
			tableName = "knox_account_policy";
			queryBuilder.setTables(tableName);
			break;
		case URI_TYPE_PROFILE:
			// Unfiltered view of the profile table, unlike the passcodes, browsers, restrictions,
			// audit log, device restriction, Google Play and advanced restrictions paths, which
			// all narrow it by profiletype.
			tableName = "profile";
            queryBuilder.setTables(tableName);
			break;
		case URI_TYPE_AUDITLOG:
            tableName = "profile";
            queryBuilder.setTables(tableName);
            queryBuilder.appendWhere("profiletype=22");
			break;
		// Like policies/status, this path never reaches DBAdapter; its cursor is built from
		// in-memory and file data on each call.
		case URI_TYPE_USERINFO:
		{
			Cursor cursor = getUserInfoCursor();
			return cursor;
		}
		case URI_TYPE_KNOX_DEVICE_RESTRICTION: {
	        tableName = "profile";
	        queryBuilder.setTables(tableName);
	        queryBuilder.appendWhere("profiletype=37");
	        break;
	    }
		case URI_TYPE_GOOGLEPLAY: {
	        tableName = "profile";
	        queryBuilder.setTables(tableName);
	        queryBuilder.appendWhere("profiletype=24");
	        break;
	    }
		case URI_TYPE_MOBILEAPPS: {
		    tableName = "mobileapp";
            queryBuilder.setTables(tableName);
            break;
		}
		case URI_TYPE_ADVANCEDRESTRICTIONS: {
	        tableName = "profile";
	        queryBuilder.setTables(tableName);
	        queryBuilder.appendWhere("profiletype=27");
	        break;
	    }
        case URI_TYPE_CONTAINERCONFIGURATION:
            tableName = "container_configuration";
            queryBuilder.setTables(tableName);
            break;
        case URI_TYPE_SUB_PROFILE_VALUE: {
            tableName = "policy_subValue_table";
            queryBuilder.setTables(tableName);
            break;
        }
        case URI_TYPE_KNOX_CERTS: {
            tableName = "knox_certs";
            queryBuilder.setTables(tableName);
            break;
        }
		// Reached for URIs that match no registered pattern, because match returned NO_MATCH.
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		// Shared exit for every table-backed case; the cursor comes straight from DBAdapter and
		// belongs to the caller, who must close it.
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		Cursor cursor = dbAdapter.query(queryBuilder, projections, selection, selectionArgs, sortOrder);
		return cursor;
	}

	/**
	 * Maps each match code to one of the MIME constants above; any code without a case here
	 * reaches the default and throws instead of returning null.
	 */
	@Override
	public String getType(Uri uri) {
		String type;
		
		int uriType = sMatcher.match(uri);
		switch (uriType) {
		case URI_TYPE_USERINFO:
			type = USERINFO_CONTENT_ITEM_TYPE;
			break;
		case URI_TYPE_COMMANDS:
			type = COMMAND_CONTENT_TYPE;
			break;
		case URI_TYPE_EXCHANGES:
			type = EXCHANGE_CONTENT_TYPE;
			break;
		case URI_TYPE_PASSCODES:
			type = PASSCODE_CONTENT_TYPE;
			break;
		case URI_TYPE_SSOS:
			type = SSO_CONTENT_TYPE;
			break;
		case URI_TYPE_VPNS:
			type = VPN_CONTENT_TYPE;
			break;
		case URI_TYPE_GENERICVPNS:
			type = GENERICVPN_CONTENT_TYPE;
			break;
		case URI_TYPE_POLICIES_STATUS:
			type = POLICIES_STATUS_CONTENT_ITEM_TYPE;
			break;
		case URI_TYPE_BROWSERS:
			type = BROWSER_CONTENT_TYPE;
			break;
		case URI_TYPE_PERAPPVPNS:
			type = PERAPPVPN_CONTENT_TYPE;
			break;
		case URI_TYPE_PERDEVICEAPPVPNS:
			type = PERDEVICEAPPVPN_CONTENT_TYPE;
			break;
		case URI_TYPE_PERAPPVPNS2:
			type = PERAPPVPN2_CONTENT_TYPE;
			break;
		case URI_TYPE_PERDEVICEAPPVPNS2:
			type = PERDEVICEAPPVPN2_CONTENT_TYPE;
			break;
		case URI_TYPE_EMAILACCOUNTS:
			type = EMAIL_ACCOUNT_CONTENT_TYPE;
			break;
		case URI_TYPE_EMAILPERMISSIONS:
			type = EMAIL_PERMISSION_CONTENT_TYPE;
			break;
		case URI_TYPE_APPLICATIONS:
			type = APPLICATION_CONTENT_TYPE;
			break;
		case URI_TYPE_RESTRICTIONS:
			type = RESTRICTION_CONTENT_TYPE;
			break;
		case URI_TYPE_FIREWALLS:
			type = FIREWALL_CONTENT_TYPE;
			break;
		case URI_TYPE_AUDITLOG:
			type = AUDITLOG_CONTENT_TYPE;
			break;
		case URI_TYPE_KNOX_DEVICE_RESTRICTION:
			type = ALLOWOTHERADMINAPP_CONTENT_TYPE;
			break;
		case URI_TYPE_GOOGLEPLAY:
			type = GOOGLE_PLAY_CONTENT_TYPE;
			break;
		case URI_TYPE_MOBILEAPPS:
		    type = MOBILEAPPS_CONTENT_TYPE;
		    break;
		case URI_TYPE_CONTAINERCONFIGURATION:
            type = CONTAINERCONFIGURATION_CONTENT_TYPE;
            break;
        case URI_TYPE_SUB_PROFILE_VALUE:
            type = SUB_PROFILE_VALUE_TYPE;
            break;
        case URI_TYPE_KNOX_CERTS:
            type = KNOX_CERTS_VALUE_TYPE;
            break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return type;
	}

	/**
	 * Accepts only four paths; any other matched path reaches the default and throws.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri insertUri = null;
		LogUtil.debug(TAG, "insert uri: "+uri.toString());
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		
		int uriType = sMatcher.match(uri);
		// Every case assigns the row id DBAdapter returns, and that id is placed unchanged as the
		// last path segment of the returned URI.
		long rowId = -1;
		switch (uriType) {
		case URI_TYPE_COMMANDS:
			rowId = dbAdapter.insert("knox_command", "" , values);
			// The returned URI is built as authority, then path, then row id; for example, row 7
			// on commands gives the authority followed by commands and 7.
			insertUri = Uri.parse(sContentAuthority+"/"+URI_COMMANDS+"/"+rowId);
			break;
		case URI_TYPE_EXCHANGES:
			rowId = dbAdapter.insert("exchangeaccount", "", values);
			insertUri = Uri.parse(sContentAuthority+"/"+URI_EXCHANGES+"/"+rowId);
			break;
		case URI_TYPE_PASSCODES:
			// Rows go into the shared profile table exactly as given; they show up through the
			// passcodes query only if the values carry profiletype 4, because this path adds
			// nothing to them.
			rowId = dbAdapter.insert("profile", "", values);
			insertUri = Uri.parse(sContentAuthority+"/"+URI_PASSCODES+"/"+rowId);
			break;
		case URI_TYPE_SSOS:
			rowId = dbAdapter.insert("app_whitelist", "", values);
			insertUri = Uri.parse(sContentAuthority+"/"+URI_SSOS+"/"+rowId);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return insertUri;
	}

	/**
	 * Returns the count DBAdapter reports. The exchanges and vpns paths force their target filter
	 * in front of the caller's selection, so those deletes never touch rows of other target
	 * values.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		LogUtil.debug(TAG, "delete uri: " + uri.toString());
		
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		
		int uriType = sMatcher.match(uri);
		// Each supported case assigns this, and unsupported paths throw, so the -1 start value is
		// never returned from the switch itself.
		int deleteCount = -1;
		switch (uriType) {
		case URI_TYPE_COMMANDS:
			deleteCount = dbAdapter.delete("knox_command", selection, selectionArgs);
			break;
		case URI_TYPE_EXCHANGES:
		{
			// The target condition is written with a placeholder so its value can be passed as the
			// first bind argument, ahead of the caller's own arguments.
			String newSelection = "target=?";
			String[] newArgs = new String[]{String.valueOf(2)};
			// TextUtils.isEmpty is true for both null and an empty string; in that case the
			// caller's selectionArgs are dropped and only rows with target 2 are deleted.
			if (!TextUtils.isEmpty(selection)) {
				newSelection += " AND " + selection;
				// The fixed target value must stay first because its placeholder comes first:
				// selection "name=?" with args {"a"} becomes "target=? AND name=?" with args {"2",
				// "a"}. The caller's selection is appended without parentheses, so a selection
				// containing OR binds with the target condition according to SQL precedence.
				newArgs = ArrayUtils.addAll(newArgs, selectionArgs);
			}
			deleteCount = dbAdapter.delete("exchangeaccount", newSelection, newArgs);
			break;
		}
		case URI_TYPE_SSOS:
		{
			deleteCount = dbAdapter.delete("app_whitelist", selection, selectionArgs);
			break;
		}
		case URI_TYPE_VPNS:
		{
			// Same combination as the exchanges case with target 1: selection "id=?" with args
			// {"5"} becomes "target=? AND id=?" with args {"1", "5"}.
			String newSelection = "target=?";
			String[] newArgs = new String[]{String.valueOf(1)};
			if (!TextUtils.isEmpty(selection)) {
				newSelection += " AND " + selection;
				newArgs = ArrayUtils.addAll(newArgs, selectionArgs);
			}
			deleteCount = dbAdapter.delete("enterprise_vpn", newSelection, newArgs);
			break;
		}
		case URI_TYPE_GENERICVPNS:
		{
			deleteCount = dbAdapter.delete("genericvpn", selection, selectionArgs);
			break;
		}
		case URI_TYPE_PERAPPVPNS:
			deleteCount = dbAdapter.delete("per_app_vpn", selection, selectionArgs);
			break;
		case URI_TYPE_PERDEVICEAPPVPNS:
			deleteCount = dbAdapter.delete("per_device_app_vpn", selection, selectionArgs);
			break;
		case URI_TYPE_PERAPPVPNS2:
			deleteCount = dbAdapter.delete("per_app_vpn2", selection, selectionArgs);
			break;
		case URI_TYPE_PERDEVICEAPPVPNS2:
			deleteCount = dbAdapter.delete("per_device_app_vpn2", selection, selectionArgs);
			break;
		case URI_TYPE_EMAILACCOUNTS:
			deleteCount = dbAdapter.delete("knox_email", selection, selectionArgs);
			break;
		case URI_TYPE_APPLICATIONS:
            deleteCount = dbAdapter.delete("knox_application", selection, selectionArgs);
			break;
		case URI_TYPE_DEVICE_ACCOUNTS:
			deleteCount = dbAdapter.delete("knox_account_policy", selection, selectionArgs);
			break;
		// Deletes from the whole profile table with only the caller's selection, so rows of any
		// profiletype can be removed through this path.
		case URI_TYPE_PROFILE:
			deleteCount = dbAdapter.delete("profile", selection, selectionArgs);
			break;
		case URI_TYPE_SUB_PROFILE_VALUE:
			deleteCount = dbAdapter.delete("policy_subValue_table", selection, selectionArgs);
			break;
		case URI_TYPE_KNOX_CERTS:
			deleteCount = dbAdapter.delete("knox_certs", selection, selectionArgs);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return deleteCount;
	}

	/**
	 * Returns the count from DBAdapter narrowed to int, or, for policies/status, the number of
	 * flags written to preferences. Exchanges and vpns prepend the same target condition as in
	 * delete.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		LogUtil.debug(TAG, "update uri: " + uri.toString());
		
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		int uriType = sMatcher.match(uri);
		// Every supported case assigns this, and unsupported paths throw, so -1 only comes back if
		// DBAdapter itself reports it.
		int affectCount = -1;
		switch (uriType) {
		
		case URI_TYPE_EXCHANGES:
		{
			// Binds target 2 as the first argument followed by any caller arguments, so an update
			// through this path only reaches exchange rows; an empty selection updates every
			// target-2 row.
			String newSelection = "target=?";
			String[] newArgs = new String[]{String.valueOf(2)};
			if (!TextUtils.isEmpty(selection)) {
				newSelection += " AND " + selection;
				newArgs = ArrayUtils.addAll(newArgs, selectionArgs);
			}
			affectCount = (int) dbAdapter.update("exchangeaccount", values, newSelection, newArgs);
			break;
		}
		// Selection and selectionArgs are ignored for this path; only the keys present in values
		// decide what changes.
		case URI_TYPE_POLICIES_STATUS:
		{
			affectCount = updatePoliciesStatus(values);
			break;
		}
		case URI_TYPE_VPNS:
		{
			String newSelection = "target=?";
			String[] newArgs = new String[]{String.valueOf(1)};
			if (!TextUtils.isEmpty(selection)) {
				newSelection += " AND " + selection;
				newArgs = ArrayUtils.addAll(newArgs, selectionArgs);
			}
			affectCount = (int) dbAdapter.update("enterprise_vpn", values, newSelection, newArgs);
			break;
		}
		case URI_TYPE_GENERICVPNS:
		{
			affectCount = (int) dbAdapter.update("genericvpn", values, selection, selectionArgs);
			break;
		}
		case URI_TYPE_PERAPPVPNS:
			affectCount = (int )dbAdapter.update("per_app_vpn", values, selection, selectionArgs);
			break;
		case URI_TYPE_PERDEVICEAPPVPNS:
			affectCount = (int )dbAdapter.update("per_device_app_vpn", values, selection, selectionArgs);
			break;
		case URI_TYPE_PERAPPVPNS2:
			affectCount = (int )dbAdapter.update("per_app_vpn2", values, selection, selectionArgs);
			break;
		case URI_TYPE_PERDEVICEAPPVPNS2:
			affectCount = (int )dbAdapter.update("per_device_app_vpn2", values, selection, selectionArgs);
			break;
		case URI_TYPE_EMAILACCOUNTS:
			affectCount = (int) dbAdapter.update("knox_email", values, selection, selectionArgs);
			break;
		case URI_TYPE_DEVICE_ACCOUNTS:
			affectCount = (int) dbAdapter.update("knox_account_policy", values, selection, selectionArgs);
			break;
		// Like the delete case, this updates across every profiletype, limited only by the
		// caller's selection.
		case URI_TYPE_PROFILE:
			affectCount = (int) dbAdapter.update("profile", values, selection, selectionArgs);
			break;
		case URI_TYPE_KNOX_CERTS:
			affectCount = (int) dbAdapter.update("knox_certs", values, selection, selectionArgs);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return affectCount;
	}

	/**
	 * Builds a single-row cursor on each call; the logo falls back to an empty string when the
	 * file read returns null or the encoding throws, so a missing image still yields a row.
	 */
	private Cursor getUserInfoCursor(){
		// Column order here must match the order of values in the addRow call below, because
		// MatrixCursor pairs them by position.
		String[] columnNames = new String[]{"customer_id",
				"username",
				"company",
				"customer_icon",
				"user_password"};
		//user name and company
		String userName = TelravioPreferenceUtils.getString("LI_USERNAME", "");
		// Both preference reads default to an empty string, so a missing value yields an empty
		// column rather than null.
		String company = TelravioPreferenceUtils.getString("LI_CUSTOMER", "");

		//customer logo
		File imageFile = new File(getContext().getFilesDir(), "welcomeimage.png");
		// Reads the image from the app's private files directory; the bytes are then Base64
		// encoded with the DEFAULT flag, which inserts line breaks into long output.
		byte[] imageData = IOUtils.readBytes(imageFile);
		String customerLogo = "";

		if (imageData != null) {
			try {
				customerLogo = Base64.encodeToString(imageData, Base64.DEFAULT);
			} catch (Exception e) {
				LogUtil.warning(TAG, e);
			}
		}

		//user password
		String password = ADevice.getInstance(getContext()).password;
		
		MatrixCursor mc = new MatrixCursor(columnNames);
		// Values are given in column order: the system id fills customer_id and the device
		// password fills user_password. ADevice.getInstance is called once here and once for the
		// password.
		mc.addRow(new Object[]{ADevice.getInstance(getContext()).getSystemId(), userName, company, customerLogo, password});
	
		return mc;
	}
	
	/**
	 * Reads each change flag from preferences, defaulting to false, and returns them as one row;
	 * each flag goes through SqliteUtils.boolToInt before it is added to the cursor.
	 */
	private Cursor getPoliciesStatus(){
		// Column names are the keys clients use both when reading this cursor and when passing
		// ContentValues to update; each must map to the same preference key here and in
		// updatePoliciesStatus.
		String[] columnNames = new String[]{"passcode_policy_changed",
				"sso_policy_changed",
				"vpn_policy_changed",
				"genericvpn_policy_changed",
				"browser_policy_changed",
				"perappvpn_policy_changed",
				"perdeviceappvpn_policy_changed",
				"perappvpn2_policy_changed",
				"perdeviceappvpn2_policy_changed",
				"emailaccount_policy_changed",
				"emailpermission_policy_changed",
				"application_policy_changed",
				"restriction_policy_changed",
				"firewall_policy_changed",
				"device_account_policy_changed",
				"premium_vpn_policy_changed",
				"auditlog_policy_changed",
				"knox_device_restriction_policy_changed",
				"googleplay_policy_changed",
				"timakeystore_policy_changed",
				"advancedrestrictions_policy_changed",
				"exchange_policy_changed",
				"multi_factor_authentication_policy_changed",
				"knox_billing_policy_changed",
				"knox_container_certificate_policy_changed"
		};
		
		// Preference keys differ from the column names and do not follow one pattern, for example
		// device_account_policy_changed maps to KNOX_DEVICE_ACCOUNT_CHANGED, so each key string
		// must be copied exactly from the matching write below.
		boolean passcodePolicyChanged = TelravioPreferenceUtils.getBoolean("KNOX_PASSCODE_POLICY_CHANGED", false);
		boolean SSOPolicyChanged = TelravioPreferenceUtils.getBoolean("KNOX_SSO_POLICY_CHANGED", false);
		boolean vpnPolicyChanged = TelravioPreferenceUtils.getBoolean("KNOX_VPN_POLICY_CHANGED", false);
		boolean genericVpnPolicyChanged = TelravioPreferenceUtils.getBoolean("KNOX_GENERICVPN_POLICY_CHANGED", false);
		boolean browserPolicyChanged = TelravioPreferenceUtils.getBoolean("KNOX_BROWSER_POLICY_CHANGED", false);
		boolean perappVpnPolicyChanged = TelravioPreferenceUtils.getBoolean("KNOX_PERAPPVPN_POLICY_CHANGED", false);
		boolean perDeviceappVpnPolicyChanged = TelravioPreferenceUtils.getBoolean("KNOX_PERDEVICEAPPVPN_POLICY_CHANGED", false);
		boolean perappVpnPolicyChanged2 = TelravioPreferenceUtils.getBoolean("KNOX_PERAPPVPN2_POLICY_CHANGED", false);
		boolean perDeviceappVpnPolicyChanged2 = TelravioPreferenceUtils.getBoolean("KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED", false);
		boolean emailAccountChanged = TelravioPreferenceUtils.getBoolean("KNOX_EMAILACCOUNT_POLICY_CHANGED", false);
		boolean emailPermissionChanged = TelravioPreferenceUtils.getBoolean("KNOX_EMAILPERMISSION_POLICY_CHANGED", false);
		boolean applicationChanged = TelravioPreferenceUtils.getBoolean("KNOX_APPLICATION_POLICY_CHANGED", false);
		boolean restrictionChanged = TelravioPreferenceUtils.getBoolean("KNOX_RESTRICTION_POLICY_CHANGED", false);
		boolean firewallChanged = TelravioPreferenceUtils.getBoolean("KNOX_FIREWALL_POLICY_CHANGED", false);
		boolean deviceAccountPolicyChanged = TelravioPreferenceUtils.getBoolean("KNOX_DEVICE_ACCOUNT_CHANGED", false);
		boolean premiumVpnPolicyChanged = TelravioPreferenceUtils.getBoolean("KNOX_PREVIUM_VPN_POLICY_CHANGED", false);
		boolean auditLogPolicyChanged = TelravioPreferenceUtils.getBoolean("KNOX_AUDITLOG_POLICY_CHANGED", false);
		boolean knoxDeviceRestrictionPolicyChanged = TelravioPreferenceUtils.getBoolean("KNOX_DEVICE_RESTRICTION_POLICY_CHANGED", false);
		boolean googlePlayPolicyChanged = TelravioPreferenceUtils.getBoolean("KNOX_GOOGLE_PLAY_CHANGED", false);
		boolean timaKeystorePolicyChanged = TelravioPreferenceUtils.getBoolean("KNOX_TIME_KEYSTORE_CHANGED", false);
		boolean advancedRestrictionsPolicyChanged = TelravioPreferenceUtils.getBoolean("KNOX_ADVANCED_RESTRICTION_POLICY_CHANGED", false);
		boolean exchangePolicyChanged = TelravioPreferenceUtils.getBoolean("KNOX_EXCHANGE_POLICY_CHANGED", false);
        boolean multiFactorAuthenticationPolicyChanged = TelravioPreferenceUtils.getBoolean("KNOX_MULTI_FACTOR_AUTHENTICATION_POLICY_CHANGED", false);
        boolean knoxBillingChanged = TelravioPreferenceUtils.getBoolean("KNOX_BILLING_SETTING_CHANGED", false);

        boolean knoxContainerCertPolicyChanged=TelravioPreferenceUtils.getBoolean("KNOX_CONTAINER_CERTIFICATE_CHANGED", false);
                

		// A flag added later needs a column name, a preference read, a row value at the same
		// position, and a branch in updatePoliciesStatus; a position mismatch would silently
		// report one flag under another's column.
		MatrixCursor mc = new MatrixCursor(columnNames);
		mc.addRow(new Object[]{SqliteUtils.boolToInt(passcodePolicyChanged),
				SqliteUtils.boolToInt(SSOPolicyChanged),
				SqliteUtils.boolToInt(vpnPolicyChanged),
				SqliteUtils.boolToInt(genericVpnPolicyChanged),
				SqliteUtils.boolToInt(browserPolicyChanged),
				SqliteUtils.boolToInt(perappVpnPolicyChanged),
				SqliteUtils.boolToInt(perDeviceappVpnPolicyChanged),
				SqliteUtils.boolToInt(perappVpnPolicyChanged2),
				SqliteUtils.boolToInt(perDeviceappVpnPolicyChanged2),
				SqliteUtils.boolToInt(emailAccountChanged),
				SqliteUtils.boolToInt(emailPermissionChanged),
				SqliteUtils.boolToInt(applicationChanged),
				SqliteUtils.boolToInt(restrictionChanged),
				SqliteUtils.boolToInt(firewallChanged),
				SqliteUtils.boolToInt(deviceAccountPolicyChanged),
				SqliteUtils.boolToInt(premiumVpnPolicyChanged),
				SqliteUtils.boolToInt(auditLogPolicyChanged),
				SqliteUtils.boolToInt(knoxDeviceRestrictionPolicyChanged),
				SqliteUtils.boolToInt(googlePlayPolicyChanged),
				SqliteUtils.boolToInt(timaKeystorePolicyChanged),
				SqliteUtils.boolToInt(advancedRestrictionsPolicyChanged),
				SqliteUtils.boolToInt(exchangePolicyChanged),
				SqliteUtils.boolToInt(multiFactorAuthenticationPolicyChanged),
				SqliteUtils.boolToInt(knoxBillingChanged),
                SqliteUtils.boolToInt(knoxContainerCertPolicyChanged)

				});
		
		return mc;
	}
	
	/**
	 * Writes only the flags whose keys appear in values and counts them; for example
	 * {sso_policy_changed: true, vpn_policy_changed: false, other: 1} writes two preferences,
	 * ignores the unknown key and returns 2. Empty values commit nothing and return 0.
	 */
	private int updatePoliciesStatus(ContentValues values){
		int affectCount = 0;
		// All puts go through one editor, so the flags from a single update call are stored
		// together by the commit at the end.
		SharedPreferences.Editor editor = TelravioPreferenceUtils.getEditor();
		// Absent keys leave the stored flag as it was, so callers can clear one flag without
		// resetting the others.
		if(values.containsKey("passcode_policy_changed")){
			editor.putBoolean("KNOX_PASSCODE_POLICY_CHANGED", values.getAsBoolean("passcode_policy_changed"));
			affectCount++;
		}
		
		if(values.containsKey("sso_policy_changed")){
			editor.putBoolean("KNOX_SSO_POLICY_CHANGED", values.getAsBoolean("sso_policy_changed"));
			affectCount++;
		}
		
		if(values.containsKey("vpn_policy_changed")){
			editor.putBoolean("KNOX_VPN_POLICY_CHANGED", values.getAsBoolean("vpn_policy_changed"));
			affectCount++;
		}
		if (values.containsKey("genericvpn_policy_changed")) {
            editor.putBoolean("KNOX_GENERICVPN_POLICY_CHANGED", values.getAsBoolean("genericvpn_policy_changed"));
            affectCount++;
		}
		if(values.containsKey("browser_policy_changed")){
			editor.putBoolean("KNOX_BROWSER_POLICY_CHANGED", values.getAsBoolean("browser_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("perappvpn_policy_changed")){
			editor.putBoolean("KNOX_PERAPPVPN_POLICY_CHANGED", values.getAsBoolean("perappvpn_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("perdeviceappvpn_policy_changed")){
			editor.putBoolean("KNOX_PERDEVICEAPPVPN_POLICY_CHANGED", values.getAsBoolean("perdeviceappvpn_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("perappvpn2_policy_changed")){
			editor.putBoolean("KNOX_PERAPPVPN2_POLICY_CHANGED", values.getAsBoolean("perappvpn2_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("perdeviceappvpn2_policy_changed")){
			editor.putBoolean("KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED", values.getAsBoolean("perdeviceappvpn2_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("emailaccount_policy_changed")){
			editor.putBoolean("KNOX_EMAILACCOUNT_POLICY_CHANGED", values.getAsBoolean("emailaccount_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("emailpermission_policy_changed")){
			editor.putBoolean("KNOX_EMAILPERMISSION_POLICY_CHANGED", values.getAsBoolean("emailpermission_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("application_policy_changed")){
			editor.putBoolean("KNOX_APPLICATION_POLICY_CHANGED", values.getAsBoolean("application_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("restriction_policy_changed")){
			editor.putBoolean("KNOX_RESTRICTION_POLICY_CHANGED", values.getAsBoolean("restriction_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("firewall_policy_changed")){
			editor.putBoolean("KNOX_FIREWALL_POLICY_CHANGED", values.getAsBoolean("firewall_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("device_account_policy_changed")){
			editor.putBoolean("KNOX_DEVICE_ACCOUNT_CHANGED", values.getAsBoolean("device_account_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("premium_vpn_policy_changed")){
			editor.putBoolean("KNOX_PREVIUM_VPN_POLICY_CHANGED", values.getAsBoolean("premium_vpn_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("auditlog_policy_changed")){
			editor.putBoolean("KNOX_AUDITLOG_POLICY_CHANGED", values.getAsBoolean("auditlog_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("knox_device_restriction_policy_changed")){
			editor.putBoolean("KNOX_DEVICE_RESTRICTION_POLICY_CHANGED", values.getAsBoolean("knox_device_restriction_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("googleplay_policy_changed")){
			editor.putBoolean("KNOX_GOOGLE_PLAY_CHANGED", values.getAsBoolean("googleplay_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("timakeystore_policy_changed")){
			editor.putBoolean("KNOX_TIME_KEYSTORE_CHANGED", values.getAsBoolean("timakeystore_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("advancedrestrictions_policy_changed")){
			editor.putBoolean("KNOX_ADVANCED_RESTRICTION_POLICY_CHANGED", values.getAsBoolean("advancedrestrictions_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("exchange_policy_changed")){
			editor.putBoolean("KNOX_EXCHANGE_POLICY_CHANGED", values.getAsBoolean("exchange_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("multi_factor_authentication_policy_changed")){
			editor.putBoolean("KNOX_MULTI_FACTOR_AUTHENTICATION_POLICY_CHANGED", values.getAsBoolean("multi_factor_authentication_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("knox_billing_policy_changed")){
			editor.putBoolean("KNOX_BILLING_SETTING_CHANGED", values.getAsBoolean("knox_billing_policy_changed"));
			affectCount++;
		}
		if(values.containsKey("knox_container_certificate_policy_changed")){
			editor.putBoolean("KNOX_CONTAINER_CERTIFICATE_CHANGED", values.getAsBoolean("knox_container_certificate_policy_changed"));
			affectCount++;
		}
		// commit writes synchronously before update returns, so a query made right after sees the
		// new flags; without it the edits would be lost.
		editor.commit();
		
		// The count reflects recognised keys present in values, not whether any stored value
		// actually changed.
		return affectCount;
	}
}
