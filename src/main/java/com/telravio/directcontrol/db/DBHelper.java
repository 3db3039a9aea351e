/*
 * Creates and migrates the app's local SQLite database. onCreate builds every table in its current
 * shape in one pass. onUpgrade carries an older database forward through a chain of steps, each
 * guarded by oldVersion being below the schema version that introduced it. The steps add columns,
 * create tables with CREATE TABLE IF NOT EXISTS, and run data migrations: they rewrite rows, move
 * preference values into tables, copy shared certificate files to per-profile names and pass
 * stored secrets through CipherController. Step order inside onUpgrade matters, because later
 * steps read or update columns and tables that earlier steps add.
 */
package com.telravio.directcontrol.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.telravio.agent.samsung.knox.vpn19.GenericVpnProfile;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.cipher.CipherController;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.afw.certs.AfwCert;
import com.telravio.directcontrol.certauth.zso.ZsoCert;
import com.telravio.directcontrol.command.Policy.ClientPolicy;
import com.telravio.directcontrol.command.payload.ClientRestriction;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.FileUltility;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.telravio.directcontrol.vpn.samsung.MyVPNConfiguration;
import com.telravio.directcontrol.wifi.WifiConfigObj;
import com.telravio.directcontrol.wifi.WifiProfileManager;
import com.telravio.directcontrol.wifi.WifiProxyConfig;
import com.telravio.directcontrol.wifi.samsung.WifiPolicyManagerUltility;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper picks the callback the first time the database is opened: onCreate when the
 * file has no schema, onUpgrade when its stored version is below DB_VERSION. The helper runs both
 * inside one transaction it opens itself. An exception escaping either callback therefore rolls
 * back every step and leaves the stored version unchanged, so the next open retries from the same
 * oldVersion. getWIFIs and the getProfilePoliciesSAFE overloads take the database as a parameter
 * and are also called from inside onUpgrade.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Static, and reassigned by every constructor call, so it holds the context of the most
     * recently built helper. onUpgrade passes it to ADevice.getInstance, and the static
     * updateEapProtocolType uses it to reach WifiManager.
     */
    private static Context mContext;

    private static final String DB_NAME = "telravio";
    private static final String TAG = "DBHelper";
    /**
     * Schema version the helper writes once onCreate or onUpgrade succeeds. Raising it takes three
     * things: a new constant below, a matching "oldVersion < constant" block at the end of
     * onUpgrade, and the same table or column in onCreate. A fresh install never runs onUpgrade,
     * so anything added only to the upgrade path never reaches it.
     */
    private static final int DB_VERSION = 53;

    /**
     * Thresholds compared against oldVersion. A database at version N runs every block whose
     * threshold is above N. For oldVersion 20, the checks for 2 through 20 are false and those for
     * 21 through 53 are true. Two checks differ: the one on THIRD_VERSION is an exact match, and
     * the one on FIFTH_VERSION is paired with a lower bound of SECOND_VERSION.
     */
    private static final int SECOND_VERSION = 2;
    private static final int THIRD_VERSION = 3;
    private static final int FOURTH_VERSION = 4;
    private static final int FIFTH_VERSION = 5;
    private static final int SIXTH_VERSION = 6;
    private static final int SEVENTH_VERSION = 7;
    private static final int EIGHTH_VERSION = 8;
    private static final int NIGHTH_VERSION = 9;
    private static final int TENTH_VERSION = 10;
    private static final int ELEVEN_VERSION = 11;
    private static final int TWELVE_VERSION = 12;
    private static final int THIRTEEN_VERSION = 13;
    private static final int FOURTEEN_VERSION = 14;
    private static final int FIFTEENTH_VERSION = 15;
    private static final int SIXTEENTH_VERSION = 16;
    private static final int SEVENTEENTH_VERSION = 17;
    private static final int EIGHTEENTH = 18;
    private static final int NINETEENTH = 19;
    private static final int TWENTIETH = 20;
    private static final int TWENTY_ONE = 21;
    private static final int TWENTY_TWO = 22;
    private static final int TWENTY_THREE = 23;
    private static final int TWENTY_FOUR = 24;
    private static final int TWENTY_FIVE = 25;
    private static final int TWENTY_SIX = 26;
    private static final int TWENTY_SEVEN = 27;
    private static final int TWENTY_EIGHT = 28;
    private static final int TWENTY_NINE = 29;
    private static final int THIRTY = 30;
    private static final int THIRTY_ONE = 31;
    private static final int THIRTY_TWO = 32;
    private static final int THIRTY_THREE = 33;
    private static final int THIRTY_FOUR = 34;
    private static final int THIRTY_FIVE = 35;
    private static final int THIRTY_SIX = 36;
    private static final int THIRTY_SEVEN = 37;
    private static final int THIRTY_EIGHT = 38;
    private static final int THIRTY_NINE = 39;
    private static final int FORTY = 40;
    private static final int FORTY_ONE = 41;
    private static final int FORTY_TWO = 42;
    private static final int FORTY_THREE = 43;
    private static final int FORTY_FOUR = 44;
    private static final int FORTY_FIVE = 45;
    private static final int FORTY_SIX = 46;
    private static final int FORTY_SEVEN = 47;
    private static final int FORTY_EIGHT = 48;
    private static final int FORTY_NINE = 49;
    private static final int FIFTY = 50;
    private static final int FIFTY_ONE = 51;
    private static final int FIFTY_TWO = 52;
    private static final int FIFTY_THREE = 53;

    /**
     * Package-private, so only classes in this package can build the helper. Construction opens
     * nothing: the file named DB_NAME is created or upgraded on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    DBHelper(Context ctx) {
        // version is used internally as the 'schema' version
        super(ctx, DB_NAME, null, DB_VERSION);
        mContext = ctx;
    }

    /**
     * Runs only for a brand-new database. It creates every table with the full column set that the
     * upgrade path reaches step by step, so none of the addColumn or data-migration steps apply to
     * it. Any table or column added to onUpgrade must also appear here, either inline or through
     * one of the create helpers that onUpgrade shares.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.info(TAG, "DBHelper onCreate Begin");
        // Create DB tables all.
        db.execSQL("CREATE TABLE IF NOT EXISTS vpn (id INTEGER PRIMARY KEY, type TEXT NOT NULL, server TEXT NOT NULL, username TEXT NOT NULL, password TEXT, status TEXT NOT NULL, domains TEXT, encryption INTEGER, secret TEXT, presharedkey TEXT, usercert TEXT, cacert TEXT, displayName TEXT NOT NULL, name TEXT NOT NULL, identifier TEXT NOT NULL, version INTEGER, removalDisallowed INTEGER, vpntype INTEGER, vpnstatus INTEGER,rootcertpath TEXT, rootcertname TEXT, clientcertpath TEXT, clientcertpassword TEXT, certcommonname TEXT, certauthmode TEXT, dnsservers TEXT, dnsdomains TEXT, forwardroutes TEXT, ipsecidentifier TEXT, allowonlysecureconnections BOOLEAN DEFAULT 'TRUE', rootcertfilename TEXT, rootcertinstallname TEXT, usercertfilename TEXT, usercertinstallname TEXT, verifyvpnserver BOOLEAN DEFAULT 'TRUE')");

        // The wifi table is created here already holding the certificate-name and proxyoption
        // columns that upgraded databases get at versions 27 and 47. Its name column is how
        // updateWithName, the encrypt passes and removeDuplicatedWifiCommonSettings address rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS wifi (id INTEGER PRIMARY KEY, name TEXT NOT NULL, securitytype TEXT, displayName TEXT NOT NULL, username TEXT NOT NULL, hidden INTEGER, ttlsinnerauthentication TEXT, outeridentity TEXT, identifier TEXT NOT NULL, version INTEGER, removalDisallowed INTEGER, passwordconfigured INTEGER,protocoltype TEXT,erroroccuredinconfig INTEGER, eaptype INTEGER, clientcertpath TEXT, rootcertpath TEXT, clientcertpassword TEXT,networkip TEXT, networksubnetmask TEXT, networkgateway TEXT, networkprimarydns TEXT, networksecondarydns TEXT, wepkey1 TEXT, wepkey2 TEXT, wepkey3 TEXT, wepkey4 TEXT, networkwepkeyid INTEGER, target INTEGER, autojoin BOOLEAN DEFAULT 'TRUE', password TEXT, rootcertfilename TEXT, rootcertinstallname TEXT, usercertfilename TEXT, usercertinstallname TEXT, proxyoption TEXT)");

        // policykey is the primary key, so the profile table holds at most one row per key
        // whatever its profiletype. Every insertWithOnConflict with CONFLICT_REPLACE into it
        // overwrites the earlier row with that key.
        db.execSQL("CREATE TABLE IF NOT EXISTS profile (policykey INTEGER PRIMARY KEY NOT NULL, policyvalue TEXT NOT NULL, profiletype INTEGER NOT NULL, policyresult BOOLEAN DEFAULT 'TRUE', policysupport BOOLEAN DEFAULT 'TRUE')");

        // On upgrade, the same table starts from the thirteen columns of the version 3 statement
        // in onUpgrade. It reaches this shape through the steps for versions 4, 5, 9, 14, 34 and
        // 35.
        db.execSQL("CREATE TABLE IF NOT EXISTS exchangeaccount (correlationid TEXT PRIMARY KEY NOT NULL, userid TEXT NOT NULL, email TEXT NOT NULL, server TEXT NOT NULL, domain TEXT NOT NULL, status INTEGER, payloaddisplayname TEXT NOT NULL, preventappsheet BOOLEAN DEFAULT 'FALSE', preventmove BOOLEAN DEFAULT 'FALSE', passwordconfigured INTEGER, ssl BOOLEAN DEFAULT 'FALSE', passedsync INTEGER, active BOOLEAN DEFAULT 'FALSE', accountid LONG, clientcertpath TEXT, clientcertpassword TEXT, exchangetype INTEGER, wipe BOOLEAN DEFAULT 'FALSE', signature TEXT, protocolversion TEXT, alwaysvibrateonemailnotification BOOLEAN DEFAULT 'FALSE', silentvibrateonemailnotification BOOLEAN DEFAULT 'FALSE', notify BOOLEAN DEFAULT 'TRUE', acceptallcertificates BOOLEAN DEFAULT 'FALSE', tls BOOLEAN DEFAULT 'TRUE', peakdays INTEGER, peakstartminute INTEGER, peakendminute INTEGER, peaksyncschedule INTEGER, offpeaksyncschedule INTEGER, roamingsyncSchedule INTEGER, synccalendar INTEGER, synccontacts INTEGER, synctasks BOOLEAN DEFAULT 'FALSE', syncnotes BOOLEAN DEFAULT 'FALSE', target INTEGER,retrievesize INTEGER,periodcalendar INTEGER,deviceid INTEGER,smartcardauthentication BOOLEAN DEFAULT 'FALSE', EnableTasks BOOLEAN DEFAULT 'FALSE', EmailMaxAttachmentSize INTEGER, SMimeSigningCertificateAlias TEXT, SMimeEncryptionCertificateAlias TEXT, LoginCertificateAlias TEXT, EnableNotes BOOLEAN DEFAULT 'FALSE')");

        db.execSQL("CREATE TABLE IF NOT EXISTS registration (agentpackname TEXT, agentservicename TEXT )");

        // Columns beyond rowkey, name, icon, description, url, username, is_password_set and
        // web_app_type are added to upgraded databases by the steps for versions 6, 13, 15, 19,
        // 20, 22, 26, 28, 30, 32, 40 and 41.
        db.execSQL("CREATE TABLE IF NOT EXISTS webapp(_id INTEGER PRIMARY KEY AUTOINCREMENT,rowkey TEXT,name TEXT,displayname TEXT,icon TEXT,description TEXT,url TEXT,username TEXT,is_password_set INTEGER,username_ro INTEGER,web_app_type INTEGER, showstate INTEGER,need_mobile_browser_plugin INTEGER,need_browser_extension INTEGER,hide INTEGER,lockedreason TEXT,min_cbe_version TEXT,is_unsupported_ceb_version INTEGER,user_agent INTEGER, is_username_shared BOOLEAN DEFAULT 'FALSE', base_web_app_type INTEGER DEFAULT 0 , is_shortcut_created BOOLEAN DEFAULT 'FALSE', is_new_app BOOLEAN DEFAULT 'FALSE', admin_tag TEXT, category TEXT, is_derived_creds_supported BOOLEAN DEFAULT 'FALSE');");

        db.execSQL("CREATE TABLE IF NOT EXISTS mobileapp(_id INTEGER PRIMARY KEY AUTOINCREMENT,rowkey TEXT,name TEXT,displayname TEXT,icon TEXT,description TEXT,recommended INTEGER,type INTEGER,status INTEGER,package_name TEXT,version_code INTEGER,install_target INTEGER,version_name TEXT,hide INTEGER,patition_key TEXT);");

        // Created here with all four columns. On upgrade, createKnoxAppWhiteListTable makes it
        // with package_name only, and the version 11 and 12 steps add the other three.
        db.execSQL("CREATE TABLE IF NOT EXISTS app_whitelist(package_name TEXT, app_name TEXT, source INTEGER,status INTEGER);");

        // These are the same helpers onUpgrade calls. All of them use CREATE TABLE IF NOT EXISTS,
        // so a helper reached from both paths never fails on a table that already exists.
        createSSOAppTable(db);
        createEnterpriseVpnTable(db);
        createKnoxEmailTable(db);
        createKnoxEmailPermissionTable(db);
        createKnoxApplicationTable(db);
        createKnoxFirewallTable(db);
        createKnoxStatusTable(db);
        createKnoxCommandTable(db);
        createKnoxPerAppVPNTable(db);
        createKnoxPerDeviceAppVPNTable(db);
        createKnoxAccountPolicyTable(db);
        createProfileSubValueTable(db);
        createAppCmdsTable(db);
        createAppSettingsTable(db);
        createDefaultConfigSettings(db);
        createGenericVpnTable(db);
        createKnoxPerAppVPN2Table(db);
        createKnoxPerDeviceAppVPN2Table(db);
        createDeviceKioskTable(db);
        createContainerConfigurationTable(db);
        createCPSResourceTable(db);
        createAppTagTable(db);
        createAfwTable(db);
        createAfwCertTable(db);
        createAfwAppRestrictionTable(db);
        createOtpAccountTable(db);
        createKnoxCertTable(db);
        createDCCertAuthInfoTable(db);
        createClientPolicyProfile(db);
        createPendingNotificationTable(db);
        createDeviceTable(db);
        createDeviceLapmTable(db);
        createZsoCertTable(db);
        LogUtil.info(TAG, "DBHelper onCreate end");
    }

    /**
     * Each block tests oldVersion only, never newVersion, so a database runs every later block in
     * source order within one transaction. For oldVersion 45, only the blocks for 46 through 53 do
     * any work. Blocks are not strictly in numeric order: the addNewColumns helpers called after
     * the version 28 block cover versions 11 to 30. Before placing a new step, check which tables
     * and columns it needs, not just its number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
        LogUtil.info(TAG,"DBHelper onUpgrade-Begin, oldVersion="+oldVersion+", newVersion="+newVersion);
        if (newVersion > oldVersion) {
            // Version 2 widens wifi. username is added NOT NULL with an empty-string default,
            // because SQLite refuses to add a NOT NULL column without a non-null default.
            // passwordconfigured gives rows that existed before it the value 1. Both go through
            // the five-argument addColumn, whose SQLException is not caught.
            if(oldVersion < SECOND_VERSION) {
                addColumn(db, "username", "TEXT", "wifi", "NOT NULL DEFAULT ''");
                addColumn(db, "hidden", "INTEGER", "wifi");
                addColumn(db, "ttlsinnerauthentication", "TEXT", "wifi");
                addColumn(db, "outeridentity", "TEXT", "wifi");
                addColumn(db, "passwordconfigured", "INTEGER", "wifi", "DEFAULT '1'");
                addColumn(db, "protocoltype", "TEXT", "wifi");
                addColumn(db, "erroroccuredinconfig", "INTEGER", "wifi");
                // Must follow the protocoltype column added just above, since it writes that
                // column for every stored network it can match to a system configuration.
                updateEapProtocolType(db);
            }
            // Databases older than 3 get exchangeaccount with only its first thirteen columns,
            // plus the registration table. The steps for versions 4 and later add the remaining
            // exchange columns.
            if (oldVersion < THIRD_VERSION) {
                db.execSQL("CREATE TABLE IF NOT EXISTS exchangeaccount (correlationid TEXT PRIMARY KEY NOT NULL, userid TEXT NOT NULL, email TEXT NOT NULL, server TEXT NOT NULL, domain TEXT NOT NULL, status INTEGER, payloaddisplayname TEXT NOT NULL, preventappsheet BOOLEAN DEFAULT 'FALSE', preventmove BOOLEAN DEFAULT 'FALSE', passwordconfigured INTEGER, ssl BOOLEAN DEFAULT 'FALSE', passedsync INTEGER, active BOOLEAN DEFAULT 'FALSE')");
                db.execSQL("CREATE TABLE IF NOT EXISTS registration (agentpackname TEXT, agentservicename TEXT )");
            }
            // Each of these six helpers checks its own threshold (4, 5, 6, 7, 8 and 9), so they
            // are called unconditionally. They must stay ahead of the version 3 block below:
            // addNewColumnsOnVersionFivePartTwo adds the target columns that block writes, and an
            // update naming a missing column throws.
            addNewColumnsOnVersionFivePartOne(db, oldVersion, newVersion);
            addNewColumnsOnVersionFivePartTwo(db, oldVersion, newVersion);
            addNewColumnsOnVersionSixPartOne(db, oldVersion, newVersion);
            addNewColumnsOnVersionSeventh(db, oldVersion, newVersion);
            addNewColumnsOnVersionEight(db, oldVersion, newVersion);
            addNewColumnsOnVersionNine(db, oldVersion, newVersion);
            // Matches oldVersion of exactly 3, not below it. Every exchangeaccount and wifi row
            // gets target 0 regardless of its current value. The same preference flag that
            // reapplayAllPolicies sets is raised as well. For oldVersion 1 or 2 none of this runs,
            // even though the target columns are also new to them.
            if (oldVersion == THIRD_VERSION) {
                // Handle upgrade from 1.0.2 to above
                LogUtil.debug(TAG, "Handle upgrade from 1.0.2, set all exchange accounts to TYPE_TOUCHDOWN");
                ContentValues values = new ContentValues();
                values.put("target", 0);
                db.update("exchangeaccount", values, null, null);
                TelravioPreferenceUtils.putBoolean("PREF_REAPPLY_GP_NETWORK", true);

                ContentValues wifiValues = new ContentValues();
                wifiValues.put("target", 0);
                db.update("wifi", wifiValues, null, null);
                LogUtil.debug(TAG, "Handle upgrade from 1.0.2, set all wifi object target to TARGET_ANDROID");
            }

            // Update all WiFi's that failed to be configured to show correct "Incorrect password" status
            if( oldVersion < FIFTH_VERSION && oldVersion >= SECOND_VERSION) {
                updateWifiErrorConfig(db);
            }
            if( oldVersion < SEVENTH_VERSION) {
                createEnterpriseVpnTable(db);
            }
            // Creates the eight tables introduced at version 8, then renumbers the passcode
            // policies. The renumbering reads and rewrites only profile rows of profiletype 8.
            // createKnoxAppWhiteListTable here yields the one-column app_whitelist that later
            // steps widen.
            if(oldVersion < EIGHTH_VERSION) {
                createKnoxEmailTable(db);
                createKnoxEmailPermissionTable(db);
                createKnoxApplicationTable(db);
                createKnoxFirewallTable(db);
                createKnoxStatusTable(db);
                createKnoxAppWhiteListTable(db);
                createKnoxCommandTable(db);
                createKnoxPerAppVPNTable(db);

                convertOldPasscodePolicyNameToNew(db);
            }
            // status is added to app_whitelist here, while app_name and source come from
            // addNewColumnsOnVersionEleven further down. Each ALTER only needs the table the
            // version 8 block creates, so that ordering is harmless. createProfileSubValueTable
            // must precede updateProfileSubValueTable, which inserts into it.
            if(oldVersion < TWELVE_VERSION) {
                addColumn(db, "status", "Integer", "app_whitelist");
                updateWifiPolicy(db);
                createSSOAppTable(db);
                createProfileSubValueTable(db);
                updateProfileSubValueTable(db);
            }
            if(oldVersion < THIRTEEN_VERSION) {
                addColumn(db, "showstate", "INTEGER", "webapp");
                createKnoxAccountPolicyTable(db);
            }
            if(oldVersion < FIFTEENTH_VERSION) {
                addColumn(db, "need_mobile_browser_plugin", "INTEGER", "webapp");
            }
            // addNewColumnsOnVersionSixteen has no threshold of its own, so it must stay inside
            // this guard.
            if(oldVersion < SIXTEENTH_VERSION) {
                createAppCmdsTable(db);
                createAppSettingsTable(db);
                addNewColumnsOnVersionSixteen(db,oldVersion,newVersion);
            }
            if(oldVersion<SEVENTEENTH_VERSION) {
                createKnoxPerDeviceAppVPNTable(db);
            }
            // Stores the current service mode under ENROLLMENT_TYPE, written as text with
            // String.valueOf. config_key is declared UNIQUE ON CONFLICT FAIL, and
            // SQLiteDatabase.insert reports a failed insert as -1 rather than throwing. An
            // existing ENROLLMENT_TYPE row is therefore left as it is.
            if(oldVersion<EIGHTEENTH) {
                createDefaultConfigSettings(db);
                ContentValues cvs = new ContentValues();
                cvs.put("config_key", "ENROLLMENT_TYPE");
                cvs.put("config_value", String.valueOf(ADevice.getInstance(mContext).getServiceMode()));
                db.insert("defaultconfigsettings", "", cvs);
            }
            if(oldVersion<NINETEENTH){
               createGenericVpnTable(db);
               createKnoxPerAppVPN2Table(db);
               createKnoxPerDeviceAppVPN2Table(db);
            }

            if(oldVersion<TWENTY_ONE){
                createDeviceKioskTable(db);
            }

            if(oldVersion<TWENTY_TWO){
                addColumn(db, "need_browser_extension", "INTEGER", "webapp");
            }
            if(oldVersion<TWENTY_THREE){
                createContainerConfigurationTable(db);
            }

            // target is added to knox_email before updateKnoxEmailTarget writes 2 into it.
            // appsettings_changequeue is dropped with IF EXISTS, so a database that never had it
            // is unaffected.
            if(oldVersion<TWENTY_FOUR){
                addColumn(db, "target", "INTEGER", "knox_email");
                updateKnoxEmailTarget(db);
                // delete the table
                deleteTable(db, "appsettings_changequeue");
            }

            if(oldVersion<TWENTY_FIVE){
                addColumn(db, "container_name", "TEXT", "container_configuration");
            }
            if(oldVersion<TWENTY_SIX){
                addColumn(db, "is_unsupported_ceb_version", "INTEGER", "webapp");
                addColumn(db, "user_agent", "INTEGER", "webapp");
                addColumn(db, "min_cbe_version", "TEXT", "webapp");
            }

            if(oldVersion < TWENTY_SEVEN){
                // updatePKIVpn must run before updatePKIWifi. Both copy from
                // telravio_cert_root.cer, but only updatePKIWifi deletes it afterwards.
                addCertColumn(db, "vpn");
                updatePKIVpn(db);
                // The kiosk type strings carry NOT NULL and DEFAULT clauses through the catching
                // four-argument overload. Existing kiosk rows receive 0 and the fixed time text as
                // defaults.
                addColumn(db, "disableUpdate", "INTEGER NOT NULL DEFAULT 0", "kiosk");
                addColumn(db, "appUpdateTime", "TEXT NOT NULL DEFAULT '02:00:00'", "kiosk");
                // wifi gets its four certificate-name columns after updatePKIVpn but before
                // updatePKIWifi, which writes them.
                addCertColumn(db, "wifi");
                updatePKIWifi(db);
                // These two steps read their own source files and write their own path columns, so
                // their place relative to the vpn and wifi steps does not change what they do.
                updateGenericVPN(db);
                updateKnoxVPN(db);
            }

            // Both columns go through the five-argument addColumn, so a failure here propagates
            // and rolls back the whole upgrade.
            if(oldVersion < TWENTY_EIGHT){
                addColumn(db, "base_web_app_type", "INTEGER", "webapp", "DEFAULT 0");
                addColumn(db, "is_username_shared", "BOOLEAN", "webapp", "DEFAULT 'FALSE'");
            }
            // These helpers check their own thresholds and do nothing when oldVersion is at or
            // above them. They run here, after the version 28 block, although their thresholds are
            // lower. Each one only adds columns to tables that an earlier step in this method
            // creates.
            addNewColumnsOnVersionEleven(db,oldVersion,newVersion);
            addNewColumnsOnVersionFourteen(db,oldVersion,newVersion);
            addNewColumnsOnVersionNineteen(db,oldVersion);
            addNewColumnsOnVersionTwenty(db,oldVersion);
            addNewColumnsOnVersionTwentyOne(db,oldVersion);
            addNewColumnsOnVersionTwentyNine(db,oldVersion);
            addNewColumnsOnVersionThirty(db,oldVersion);
            if(oldVersion<THIRTY_ONE){
                createCPSResourceTable(db);
            }
            addNewColumnOnVersionThirtyTwo(db, oldVersion);
            if(oldVersion<THIRTY_THREE){
                createAppTagTable(db);
            }
            // Version 34 creates afw_profile_new, afw_certs and afw_apprestrictions and adds five
            // exchangeaccount columns. EnableTasks goes through the five-argument addColumn, so a
            // duplicate there throws, while a failure on the other four is only logged.
            if(oldVersion<THIRTY_FOUR){
                createAfwTable(db);
                addColumn(db, "EnableTasks", "BOOLEAN", "exchangeaccount", "DEFAULT 'FALSE'");
                addColumn(db, "EmailMaxAttachmentSize", "INTEGER", "exchangeaccount");
                addColumn(db, "SMimeSigningCertificateAlias", "TEXT", "exchangeaccount");
                addColumn(db, "SMimeEncryptionCertificateAlias", "TEXT", "exchangeaccount");
                addColumn(db, "LoginCertificateAlias", "TEXT", "exchangeaccount");
                createAfwCertTable(db);
                createAfwAppRestrictionTable(db);
            }
            if(oldVersion < THIRTY_FIVE) {
                addColumn(db,"EnableNotes", "BOOLEAN", "exchangeaccount", "DEFAULT 'FALSE'");
            }
            if(oldVersion < THIRTY_SIX){
                createOtpAccountTable(db);
            }
            if(oldVersion < THIRTY_SEVEN){
                createKnoxCertTable(db);
            }
            // vendor_type is added before updateVpnVendorType fills it from each profile's vendor
            // package name. On a genericvpn table whose create statement already declares it, the
            // ALTER just logs.
            if(oldVersion < THIRTY_EIGHT){
                createDCCertAuthInfoTable(db);
                addColumn(db,"vendor_type", "TEXT", "genericvpn");
                updateVpnVendorType(db);
            }
            // The three certificate columns are added to dc_cert_auth_info. When that table was
            // created by the version 38 step just above, createDCCertAuthInfoTable already
            // declares them and these ALTERs only log warnings.
            if(oldVersion < THIRTY_NINE){
                addColumn(db,"dc_cert_auth_issuer", "TEXT", "dc_cert_auth_info");
                addColumn(db,"dc_not_before_date", "TEXT", "dc_cert_auth_info");
                addColumn(db,"dc_not_after_date", "TEXT", "dc_cert_auth_info");
                updatePasswordQualityForKnoxContainer(db);
            }
            addNewColumnOnVersionFOURTY(db,oldVersion);
            if(oldVersion < FORTY_ONE){
                addColumn(db,"is_derived_creds_supported", "BOOLEAN", "webapp", "DEFAULT 'FALSE'");
            }
            // The table has to exist before migrateToClientPolicyProfile inserts into it.
            if(oldVersion < FORTY_TWO){
                createClientPolicyProfile(db);
                migrateToClientPolicyProfile(db);
            }
            if(oldVersion < FORTY_THREE){
                createPendingNotificationTable(db);
            }
            if(oldVersion < FORTY_FOUR){
               addColumn(db, "otp_secret_encrypt_type", "INTEGER DEFAULT 0", "otp_accounts");
            }
            if(oldVersion < FORTY_FIVE){
               addColumn(db, "show_status", "TEXT", "pending_notification_table");
            }
            // Each pass reads every non-blank secret in its table, runs it through
            // CipherController decrypt and then encrypt, and writes the result back.
            if(oldVersion < FORTY_SIX){
                //encrypt the stored passwords
                encryptWifi(db);
                encryptDeviceVpn(db);
                encryptExchange(db);
                encryptWorkspaceEnterpriseVpn(db);
                encryptWorkspaceGenericVpn(db);
            }
            // updateAfwTable moves the afw_profile row into afw_profile_new, which createAfwTable
            // already made at version 34. proxyoption must exist before the version 48 step runs
            // encryptWifiProxy.
            if(oldVersion < FORTY_SEVEN){
                updateAfwTable(db);
                addWifiProxyColumns(db);
            }
            // For oldVersion below 46, this repeats the five passes above and adds
            // encryptWifiProxy, so those values go through decrypt and encrypt twice. For
            // oldVersion 46 or 47, only this block runs.
            if(oldVersion < FORTY_EIGHT){
                //encrypt the stored passwords
                encryptWifi(db);
                encryptDeviceVpn(db);
                encryptExchange(db);
                encryptWorkspaceEnterpriseVpn(db);
                encryptWorkspaceGenericVpn(db);
                encryptWifiProxy(db);
            }

            if (oldVersion < FORTY_NINE) {
                addColumn(db,"dc_cert_serial_number", "TEXT", "dc_cert_auth_info");
            }
            // createDeviceTable already declares simple_name and phone_number. For databases
            // coming from below 50, the version 51 ALTERs therefore fail and only log. From
            // exactly 50, they add the columns.
            if(oldVersion < FIFTY) {
                createDeviceTable(db);
                createDeviceLapmTable(db);
            }
            if(oldVersion < FIFTY_ONE) {
                addColumn(db, "simple_name", "TEXT", "device");
                addColumn(db, "phone_number", "TEXT", "device");
            }
            // Adds the zso columns to afw_certs one step before the version 53 migration reads
            // rows from that table.
            if (oldVersion < FIFTY_TWO) {
                addColumnZsoCert(db);
            }
            // zso_cert is created before rows are moved into it. Afterwards the rows with the two
            // fixed aliases exist only in zso_cert.
            if (oldVersion < FIFTY_THREE) {
                createZsoCertTable(db);
                migrateZsoCertFromAfwIfExist(db);
            }
            // Called on every upgrade. Each checks its own threshold internally (9, 9, 9 and 10),
            // so all four act only on very old databases.
            removeDuplicatedWifiCommonSettings(db, oldVersion, newVersion);
            updateWifiSecurityType(db, oldVersion);
            removeFirewallUrlFilterPolicy(db, oldVersion, newVersion);
            reapplayAllPolicies(oldVersion);
        } else{
            // Only logs. No schema or data change is made on this branch.
            LogUtil.warning(TAG,"We don't handle downgrade from "+newVersion+" to "+oldVersion);
        }
        LogUtil.info(TAG,"DBHelper onUpgrade -End");
    }

    /**
     * Moves the afw_certs rows with two fixed aliases into zso_cert. Each row is read twice from
     * the same cursor position: as an AfwCert for its id and policy status, and as a ZsoCert for
     * the new row. The ZsoCert is inserted with CONFLICT_REPLACE, so an existing zso_cert row with
     * the same key is overwritten, and the afw_certs row is then deleted by _id. When no row
     * matches, nothing changes.
     */
    private void migrateZsoCertFromAfwIfExist(SQLiteDatabase db) {
        Cursor cur = db.query("afw_certs",
                null, "alias=? OR alias=?"
                , new String[] {"Cloud Service ZSO CA Certificate", "Cloud Service ZSO Certificate"}, null, null, null, null);
        if(cur != null) {
            while (cur.moveToNext()) {
                AfwCert afwCert = new AfwCert(cur);
                ZsoCert zsoCert = new ZsoCert(cur, true);
                // PENDING, APPLIED and ERROR become status 0, 1 and 3 in slot 3. Any other
                // policyStatus leaves slot 3 untouched by this switch.
                switch (afwCert.policyStatus) {
                    case PENDING:
                        zsoCert.setPolicyStatus(3, 0);
                        break;
                    case APPLIED:
                        zsoCert.setPolicyStatus(3, 1);
                        break;
                    case ERROR:
                        zsoCert.setPolicyStatus(3, 3);
                        break;
                    default:
                        break;
                }
                // Slots 1 and 2 are set to 4 for every migrated row, whatever its old status was.
                zsoCert.setPolicyStatus(1, 4);
                zsoCert.setPolicyStatus(2, 4);
                //insert zsoCert
                db.insertWithOnConflict("zso_cert", null, zsoCert.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
                //delete afwCert
                db.delete("afw_certs", "_id=?", new String[]{afwCert.id});
            }
            // The cursor is closed only on the non-null path guarded above; a null cursor means
            // nothing was read.
            if (!cur.isClosed()) {
                cur.close();
            }
        }
    }

    /**
     * Adds to afw_certs the four columns that createAfwCertTable declares for new installs. It
     * uses the catching overload, so on a table that already has them each ALTER only logs.
     */
    private void addColumnZsoCert(SQLiteDatabase db) {
        addColumn(db, "iszsocert", "INTEGER", "afw_certs");
        addColumn(db, "zso_host", "TEXT", "afw_certs");
        addColumn(db, "zso_port", "INTEGER", "afw_certs");
        addColumn(db, "zso_authority_name", "TEXT", "afw_certs");
    }

    /**
     * encryptWifiProxy later reads this column. The wifi table made by onCreate already has it, so
     * this matters only for upgraded databases, and there a duplicate is only logged.
     */
    private void addWifiProxyColumns(SQLiteDatabase db) {
        LogUtil.debug(TAG, "addWifiProxyColumns");
        addColumn(db, "proxyoption", "TEXT", "wifi");

    }

    /**
     * Replaces the afw_profile table with afw_profile_new, carrying over only the first row's
     * enableAfw and accounts. The old table is dropped whether or not it could be read. A new row
     * is written only when a first row existed, so an empty or missing afw_profile leaves
     * afw_profile_new as createAfwTable made it.
     */
    private void updateAfwTable(SQLiteDatabase db) {
        LogUtil.debug(TAG, "updateAfwTable-begin");
        ContentValues existingValue = null;
        Cursor cur = null;
        // No table named afw_profile is created in this class. If the query fails, the
        // SQLException is logged, cur stays null, and only the drop and create below run.
        try {
            cur = db.query("afw_profile", null, null, null, null, null, null);
        } catch (SQLException e) {
            LogUtil.warning(TAG, e.getMessage());
        }
        if(cur != null){
            // Only the first row is migrated; any further rows are dropped with the table.
            if(cur.moveToFirst()){
                JSONArray emailAccounts = new JSONArray();
                int enableAfw = cur.getInt(cur.getColumnIndex("enableAfw"));
                String googleAccounts = cur.getString(cur.getColumnIndex("accounts"));
                if(StringUtils.isNotBlank(googleAccounts)) {
                    // Strips every opening and closing bracket character (Unicode categories Ps
                    // and Pe) before splitting on commas. "[a,b]" becomes "a,b" and then the JSON
                    // array ["a","b"]. Spaces are kept, so "[a, b]" yields "a" and " b".
                    googleAccounts = googleAccounts.replaceAll("[\\p{Ps}\\p{Pe}]", "");
                    String[] emailArray = googleAccounts.split(",");
                    for (String account : emailArray) {
                        emailAccounts.put(account);
                    }
                }
                // The new row stores accounts as a JSON array string, not a comma list, and always
                // sets the same fixed afw_account_mode value.
                existingValue = new ContentValues();
                existingValue.put("enableAfw", enableAfw);
                existingValue.put("accounts", emailAccounts.toString());
                existingValue.put("afw_account_mode", "GoogleAccount");
            }

            if(!cur.isClosed()){
                cur.close();
            }
        }
        // Dropping afw_profile does not touch afw_profile_new, which is a different table.
        // createAfwTable is a no-op when the version 34 step already created it.
        deleteTable(db, "afw_profile");
        createAfwTable(db);
        LogUtil.debug(TAG, "existingValue " + existingValue);
        if(existingValue != null) {
            long rowId = db.insertWithOnConflict("afw_profile_new", null, existingValue, SQLiteDatabase.CONFLICT_REPLACE);
            LogUtil.info(TAG, "new updated rowId: " + rowId);
        }
        LogUtil.debug(TAG, "updateAfwTable-end");
    }

    /**
     * Copies three client restrictions into client_policy_profile_table, each marked Applied.
     * Unenrollment comes from profile key 86 of profiletype 2; location tracking and admin
     * location tracking come from preferences. A source that is absent produces no row. Every
     * insert uses CONFLICT_REPLACE.
     */
    private void migrateToClientPolicyProfile(SQLiteDatabase db) {
        List<ClientPolicy> listToUpdate = new ArrayList<ClientPolicy>();
        SimplePolicyObject allowUnEnroll = getProfilePoliciesSAFE(db, 2, 86);
        if(allowUnEnroll != null){
            //AllowDeviceUnenrollmentByUser
            ClientPolicy policy = new ClientPolicy(
                    "com.telravio.client.restrictions", "com.telravio.client.restrictions.payload",
                    "AllowDeviceUnenrollmentByUser");
            // Boolean.valueOf yields true only for the text "true" in any letter case, so "True"
            // maps to true and "1" or "yes" map to false.
            policy.setValue(Boolean.valueOf(allowUnEnroll.mPolicyValue));
            policy.setResult(ClientPolicy.Result.Applied);
            listToUpdate.add(policy);
        }

        // Checking contains first means a preference that was never set writes no row, rather than
        // a row built from the default false.
        boolean hasLocation = TelravioPreferenceUtils.contains("DisableLocation");
        if(hasLocation){
            boolean disableLocation = TelravioPreferenceUtils.getBoolean("DisableLocation", false);
            //LocationTracking
            ClientPolicy policy = new ClientPolicy(
                    "com.telravio.client.restrictions", "com.telravio.client.restrictions.payload",
                    "LocationTracking");
            // The stored preference disables location while the new policy enables tracking, so
            // the value is inverted: DisableLocation true becomes LocationTracking false.
            policy.setValue(!disableLocation);
            policy.setResult(ClientPolicy.Result.Applied);
            listToUpdate.add(policy);
        }

        //AdminLocationTracking
        boolean hasAdminTracking = TelravioPreferenceUtils.contains("AdminLocationTrackingEnabled");
        if(hasAdminTracking){
            // The default is the name of the disable constant. It only applies if the key vanishes
            // between the contains check and this read, since contains was already true.
            String adminTracking = TelravioPreferenceUtils.getString("AdminLocationTrackingEnabled", ClientRestriction.AdminLocationTracking.disable.name());
            ClientPolicy policy = new ClientPolicy(
                    "com.telravio.client.restrictions", "com.telravio.client.restrictions.payload",
                    "AdminLocationTracking");
            policy.setValue(adminTracking);
            policy.setResult(ClientPolicy.Result.Applied);
            listToUpdate.add(policy);
        }

        // Rows are written only after all three sources are checked. A failed insert is not
        // reported beyond what insertWithOnConflict returns, and the value is ignored here.
        for(ClientPolicy policy : listToUpdate){
            LogUtil.info(TAG, "policy to update: " + policy.getKey() + " value: "+policy.getValue());
            db.insertWithOnConflict("client_policy_profile_table", null, policy.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * The four certificate-name columns that updatePKIVpn and updatePKIWifi fill. They are added
     * through the catching overload, so a table that already has them only logs.
     */
    private void addCertColumn(SQLiteDatabase db, String table) {
        addColumn(db, "rootcertfilename", "TEXT", table);
        addColumn(db, "rootcertinstallname", "TEXT", table);
        addColumn(db, "usercertfilename", "TEXT", table);
        addColumn(db, "usercertinstallname", "TEXT", table);
    }

    private void addNewColumnsOnVersionTwentyOne(SQLiteDatabase db,int oldVersion) {
        if(oldVersion < TWENTY_ONE){
            addColumn(db,"patition_key","TEXT","mobileapp");
        }
    }

    /**
     * The create helpers for both tables already declare policy_status, so on tables they made
     * these ALTERs fail and are only logged.
     */
    private void addNewColumnsOnVersionTwentyNine(SQLiteDatabase db,int oldVersion) {
        if(oldVersion < TWENTY_NINE){
            addColumn(db,"policy_status", "INTEGER DEFAULT 0", "per_app_vpn");
            addColumn(db,"policy_status", "INTEGER DEFAULT 0", "per_app_vpn2");
        }
    }

    private void addNewColumnsOnVersionTwenty(SQLiteDatabase db,int oldVersion) {
        if(oldVersion < TWENTIETH){
            addColumn(db,"lockedreason", "TEXT", "webapp");
        }
    }

    /**
     * hide goes through the five-argument addColumn with NOT NULL DEFAULT 0. Existing mobileapp
     * and webapp rows get 0, and a failure here is not caught.
     */
    private void addNewColumnsOnVersionNineteen(SQLiteDatabase db,int oldVersion){
        if(oldVersion < NINETEENTH){
            addColumn(db, "displayname", "TEXT", "mobileapp");
            addColumn(db, "hide", "INTEGER", "mobileapp", "NOT NULL DEFAULT 0");

            addColumn(db,"displayname","TEXT","webapp");
            addColumn(db, "hide", "INTEGER", "webapp", "NOT NULL DEFAULT 0");
        }
    }

    /**
     * verifyvpnserver gets the same DEFAULT 'TRUE' that onCreate declares, so rows existing before
     * the column read that default.
     */
    private void addNewColumnsOnVersionThirty(SQLiteDatabase db,int oldVersion){
        if(oldVersion < THIRTY){
            addColumn(db,"is_shortcut_created", "BOOLEAN", "webapp", "DEFAULT 'FALSE'");
            addColumn(db, "verifyvpnserver", "BOOLEAN", "vpn", "DEFAULT 'TRUE'");
        }
    }

    private void addNewColumnOnVersionThirtyTwo(SQLiteDatabase db,int oldVersion){
        if(oldVersion < THIRTY_TWO){
            addColumn(db,"is_new_app", "BOOLEAN", "webapp", "DEFAULT 'FALSE'");
        }
    }

    private void addNewColumnOnVersionFOURTY(SQLiteDatabase db,int oldVersion){
        if(oldVersion < FORTY){
            addColumn(db,"admin_tag", "TEXT", "webapp");
            addColumn(db,"category", "TEXT", "webapp");
        }
    }

    /**
     * disableUpdate and appUpdateTime are declared here with the same NOT NULL defaults that the
     * version 27 step adds to older kiosk tables.
     */
    private void createDeviceKioskTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS kiosk(kioskmode INTEGER ,kiosktype INTEGER, package TEXT, disableUpdate INTEGER NOT NULL DEFAULT 0 , appUpdateTime TEXT NOT NULL DEFAULT '02:00:00' , state INTEGER);");
    }

    private void createContainerConfigurationTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS container_configuration(container_type INTEGER, container_name TEXT);");
    }

    private void createCPSResourceTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS cps_resource(_id TEXT PRIMARY KEY,name TEXT,ip_address TEXT,port INTEGER,description TEXT,computer_class TEXT,session_type TEXT,agent_version TEXT,joined BOOLEAN,last_state TEXT,user_id TEXT,active_sessions INTEGER,active_checkouts INTEGER,proxy_user TEXT,proxy_user_is_managed BOOLEAN,allow_multiple_checkouts BOOLEAN,operating_system TEXT,fqdn TEXT,default_checkout_time INTEGER,is_favorite BOOLEAN,total_checkouts_count INTEGER,accounts TEXT);");
    }

    private void createAppTagTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS app_tag(_id TEXT PRIMARY KEY,category TEXT, type TEXT, name TEXT, display_name TEXT, appKeys TEXT);");
    }

    /**
     * The table is named afw_profile_new. updateAfwTable drops afw_profile and moves its first row
     * here.
     */
    private void createAfwTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS afw_profile_new(_id INTEGER PRIMARY KEY AUTOINCREMENT,enableAfw INTEGER ,accounts TEXT ,afw_account_mode TEXT );");
    }

    /**
     * Already includes the four zso columns that addColumnZsoCert adds to older afw_certs tables.
     */
    private void createAfwCertTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS afw_certs(_id TEXT PRIMARY KEY,certname TEXT ,alias TEXT ,password TEXT ,iscacert INTEGER ,content TEXT ,status INTEGER ,iszsocert INTEGER, zso_host TEXT, zso_port INTEGER, zso_authority_name TEXT );");
    }

    private void createAfwAppRestrictionTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS afw_apprestrictions(packagename TEXT PRIMARY KEY,app_name TEXT ,restrictions TEXT ,error_keys TEXT );");
    }

    /**
     * otp_secret_encrypt_type has no default here, whereas the version 44 step adds it to older
     * tables with DEFAULT 0.
     */
    private void createOtpAccountTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS otp_accounts(otp_uuid TEXT PRIMARY KEY,otp_account TEXT NOT NULL,otp_url_qr_code TEXT, otp_secret_encrypt_type INTEGER);");
    }

    private void createKnoxCertTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS knox_certs(_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,type TEXT,alias TEXT,password TEXT,keystore INTEGER,content TEXT,status INTEGER,target INTEGER );");
    }

    /**
     * dc_cert_thumbprint is the key. The issuer, date and serial columns match those added at
     * versions 39 and 49.
     */
    private void createDCCertAuthInfoTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS dc_cert_auth_info(dc_cert_thumbprint TEXT PRIMARY KEY,dc_cert_serial_number TEXT ,dc_cert_alias TEXT NOT NULL,dc_cert_display_name TEXT NOT NULL,dc_cert_subject TEXT NOT NULL,dc_not_before_date TEXT ,dc_not_after_date TEXT ,dc_cert_auth_issuer TEXT ,status INTEGER );");
    }


    /**
     * Moves the restriction-profile preferences into profile rows of profiletype 2, then hands off
     * to the password conversion. Every insert uses CONFLICT_REPLACE, so rerunning overwrites the
     * same keys.
     */
    @SuppressWarnings("deprecation")
    private void convertPrefToDbValues(SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();

        // No restriction row is written unless RPS_DisplayName is true. Inside that group, key 21
        // is also gated by RPS_ALLOWCAMERA, while keys 22 to 25 are always written. Key 21's value
        // comes from a different preference, RP_ALLOWCAMERA, saved as the text "true" or "false".
        if (TelravioPreferenceUtils.getBoolean("RPS_DisplayName", false)) {
            if (TelravioPreferenceUtils.getBoolean("RPS_ALLOWCAMERA",
                    false)) {
                contentValues.put("policykey", 21);
                contentValues.put("policyvalue", String.valueOf(TelravioPreferenceUtils
                        .getBoolean("RP_ALLOWCAMERA", false)));

                contentValues.put("profiletype", 2);
                db.insertWithOnConflict("profile", null,
                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                // clear() empties the reused ContentValues between rows, so no row carries a value
                // put for the previous key.
                contentValues.clear();
            }
            contentValues.put("policykey", 22);
            contentValues.put("policyvalue", TelravioPreferenceUtils.getString("RP_DisplayName", ""));
            contentValues.put("profiletype", 2);
            db.insertWithOnConflict("profile", null,
                    contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            contentValues.clear();
            contentValues.put("policykey", 23);
            contentValues.put("policyvalue", TelravioPreferenceUtils.getString("RP_Identifier", ""));
            contentValues.put("profiletype", 2);
            db.insertWithOnConflict("profile", null,
                    contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            contentValues.clear();
            contentValues.put("policykey", 24);
            // The int from getInt lands in the TEXT policyvalue column as text: a stored 3 is
            // saved as "3".
            contentValues.put("policyvalue", TelravioPreferenceUtils.getInt("RP_Version", 0));
            contentValues.put("profiletype", 2);
            db.insertWithOnConflict("profile", null,
                    contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            contentValues.clear();
            contentValues.put("policykey", 25);
            contentValues.put("policyvalue", String.valueOf(TelravioPreferenceUtils.getBoolean(
                    "RP_RemovalDisallowed", false)));
            contentValues.put("profiletype", 2);
            db.insertWithOnConflict("profile", null,
                    contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            contentValues.clear();
        }

        // Called unconditionally, so the password preferences are migrated even when the
        // restriction group above is skipped.
        convertPassWordPrefToTable(db);
    }

    /**
     * Same pattern for profiletype 1, gated by PPS_DisplayName. Each numeric policy is written
     * only when its PPS_ flag is true. Its value is read from the matching PP_ key with 0 as the
     * default and stored as text, e.g. PP_PMINLENGTH 6 becomes key 11 with "6".
     */
    @SuppressWarnings("deprecation")
    private void convertPassWordPrefToTable(SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();

        if (TelravioPreferenceUtils.getBoolean("PPS_DisplayName", false)) {

            if (TelravioPreferenceUtils.getBoolean("PPS_MAXFPFW", false)) {
                contentValues.put("policykey", 12);
                contentValues.put("policyvalue", String.valueOf(TelravioPreferenceUtils.getInt(
                        "PP_MAXFPFW", 0)));

                contentValues.put("profiletype", 1);
                db.insertWithOnConflict("profile", null,
                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                contentValues.clear();
            }

            if (TelravioPreferenceUtils.getBoolean("PPS_MAXTTL", false)) {
                contentValues.put("policykey", 13);
                contentValues.put("policyvalue", String.valueOf(TelravioPreferenceUtils.getLong(
                        "PP_MAXTTL", 0L)));

                contentValues.put("profiletype", 1);
                db.insertWithOnConflict("profile", null,
                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                contentValues.clear();
            }

            if (TelravioPreferenceUtils.getBoolean("PPS_PMINLENGTH", false)) {
                contentValues.put("policykey", 11);
                contentValues.put("policyvalue", String.valueOf(TelravioPreferenceUtils.getInt(
                        "PP_PMINLENGTH", 0)));

                contentValues.put("profiletype", 1);
                db.insertWithOnConflict("profile", null,
                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                contentValues.clear();
            }

            if (TelravioPreferenceUtils.getBoolean("PPS_PEXPT", false)) {
                contentValues.put("policykey", 16);
                contentValues.put("policyvalue", String.valueOf(TelravioPreferenceUtils.getLong(
                        "PP_PEXPT", 0L)));

                contentValues.put("profiletype", 1);
                db.insertWithOnConflict("profile", null,
                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                contentValues.clear();
            }

            if (TelravioPreferenceUtils.getBoolean("PPS_HISTORYLEN", false)) {
                contentValues.put("policykey", 17);
                contentValues.put("policyvalue", String.valueOf(TelravioPreferenceUtils.getInt(
                        "PP_HISTORYLEN", 0)));

                contentValues.put("profiletype", 1);
                db.insertWithOnConflict("profile", null,
                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                contentValues.clear();
            }

            if (TelravioPreferenceUtils.getBoolean("PPS_MINSYM", false)) {
                contentValues.put("policykey", 15);
                contentValues.put("policyvalue", String.valueOf(TelravioPreferenceUtils.getInt(
                        "PP_MINSYM", 0)));

                contentValues.put("profiletype", 1);
                db.insertWithOnConflict("profile", null,
                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                contentValues.clear();
            }

            // Only two quality values produce a row: 327680 writes key 14 and 131072 writes key
            // 18, each with the fixed value "true". Any other stored quality, including the
            // default 0, writes neither.
            int quality = TelravioPreferenceUtils.getInt("PP_PQUALITY", 0);
            if (quality == 327680) {
                contentValues.put("policykey", 14);
                contentValues.put("policyvalue", "true");// put default value
                contentValues.put("profiletype", 1);
                db.insertWithOnConflict("profile", null,
                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                contentValues.clear();
            } else if (quality == 131072) {
                contentValues.put("policykey", 18);
                contentValues.put("policyvalue", "true");// put default value
                contentValues.put("profiletype", 1);
                db.insertWithOnConflict("profile", null,
                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                contentValues.clear();
            }

            // Keys 19, 110, 111 and 112 take the PP_DisplayName, PP_Identifier, PP_Version and
            // PP_RemovalDisallowed preferences. They are written whenever the group flag is set,
            // falling back to "" or 0 when a preference is missing.
            contentValues.put("policykey", 19);
            contentValues.put("policyvalue", TelravioPreferenceUtils.getString("PP_DisplayName", ""));
            contentValues.put("profiletype", 1);
            db.insertWithOnConflict("profile", null,
                    contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            contentValues.clear();
            contentValues.put("policykey", 110);
            contentValues.put("policyvalue", TelravioPreferenceUtils.getString("PP_Identifier", ""));
            contentValues.put("profiletype", 1);
            db.insertWithOnConflict("profile", null,
                    contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            contentValues.clear();
            contentValues.put("policykey", 111);
            contentValues.put("policyvalue", TelravioPreferenceUtils.getInt("PP_Version", 0));
            contentValues.put("profiletype", 1);
            db.insertWithOnConflict("profile", null,
                    contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            contentValues.clear();
            contentValues.put("policykey", 112);
            contentValues.put("policyvalue", String.valueOf(TelravioPreferenceUtils.getBoolean(
                    "PP_RemovalDisallowed", false)));
            contentValues.put("profiletype", 1);
            db.insertWithOnConflict("profile", null,
                    contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            contentValues.clear();
        }
    }

    /**
     * Builds the ALTER statement by plain concatenation, appending additionalData as raw SQL after
     * the type. For example ("username","TEXT","wifi","NOT NULL DEFAULT ''") gives ALTER TABLE
     * wifi ADD COLUMN username TEXT NOT NULL DEFAULT '';. Unlike the four-argument overload it
     * does not catch SQLException, so a duplicate column or a rejected constraint propagates and
     * rolls back the whole upgrade.
     */
    private void addColumn(SQLiteDatabase db,String columnName,String columnType,String tableName,String additionalData){
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType + " " + additionalData + ";");
        LogUtil.debug(TAG, "adding column to " + tableName + " column name:" + columnName);
    }

    /**
     * Catches SQLException and only logs it. Adding a column a table already has, or adding one to
     * a table that does not exist, therefore leaves the upgrade running. columnType may carry
     * constraints too, as in "INTEGER DEFAULT 0".
     */
    private void addColumn(SQLiteDatabase db, String columnName, String columnType, String tableName) {

        try {
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType + ";");
            LogUtil.debug(TAG, "adding column to " + tableName + " column name:" + columnName);
        } catch (SQLException ex) {
            LogUtil.warning(TAG, ex.getMessage());
        }
    }

    // Old exchange account status 2 is changed to 1
    private void updateExchangeAccountInfo(SQLiteDatabase db) {
        // Changes only rows whose status is exactly 2. The number updated is logged and not
        // returned.
        LogUtil.debug(TAG, "updateExchangeAccountInfo--->Begin");
        final String where = "status=?";
        final String[] whereArgs = {Integer.toString(2)};
        ContentValues newValues = new ContentValues();
        newValues.put("status", 1);
        int affectedNumber = db.update("exchangeaccount", newValues, where, whereArgs);
        LogUtil.debug(TAG, "affectedNumber = " + affectedNumber);
        LogUtil.debug(TAG, "updateExchangeAccountInfo--->end");
    }

    /**
     * Sets erroroccuredinconfig to 1 on every stored network whose passwordconfigured is 0 and
     * whose security type reads as 16. Rows are addressed by name through updateWithName, so rows
     * sharing a name are updated together.
     */
    private static void updateWifiErrorConfig(SQLiteDatabase db) {
        List<WifiConfigObj> wifiConfigLst = getWIFIs(db);
        for (WifiConfigObj wifiConfigObj : wifiConfigLst) {
            if (wifiConfigObj.getPasswordConfigured() == 0
                    && wifiConfigObj.mSecurityType == 16) {
                ContentValues values = new ContentValues();
                values.put("erroroccuredinconfig", 1);
                updateWithName(db, wifiConfigObj.getName(),
                        "wifi", values);
            }
        }
    }

    /**
     * Rewrites the wifi profile policy with key 226 from a comma-joined string into a JSON object
     * with SSID, SecurityType and, unless open, Password. The other profiletype 11 rows are read
     * but left untouched. A JSONException skips the rewrite and is only logged.
     */
    private static void updateWifiPolicy(SQLiteDatabase db) {
        LogUtil.debug(TAG, "updateWifiPolicies--->Begin");
        JSONObject jobj;
        String[] valuesStr;
        int valuesLen;
        StringBuilder policyValue;
        List<SimplePolicyObject> wifipolicyLst = getWifiPolicies(db);

        // Created once outside the loop. policykey is the profile primary key, so at most one row
        // has key 226 and the object is filled at most once.
        jobj = new JSONObject();

        for(SimplePolicyObject object:wifipolicyLst){
            if(226 == object.mPolicyName){
                policyValue = new StringBuilder();
                valuesStr = object.mPolicyValue.split(",");
                // split drops trailing empty tokens, so "a," yields just "a". An empty value
                // yields one empty token, which is not "Open" and ends up as the Password.
                valuesLen = valuesStr.length;
                try {
                    // A trailing "Open" means there is no password. The last token is the security
                    // type and all earlier tokens, rejoined with commas, form the SSID:
                    // "My,Net,Open" becomes SSID "My,Net" and SecurityType "Open".
                    if(valuesStr[valuesLen - 1].equals("Open")){
                        for(int i = 0;i< valuesLen;i++){
                            if(i == valuesLen-1){
                                jobj.put("SecurityType",valuesStr[i]);
                            } else if(i == valuesLen-2){
                                policyValue.append(valuesStr[i]);
                                jobj.put("SSID",policyValue);
                            } else {
                                policyValue.append(valuesStr[i] + ",");
                            }
                        }
                    } else {
                        // Otherwise the last token is the password, the one before it the security
                        // type, and everything earlier is the SSID, rejoined with commas.
                        // "Home,WPA,pw1" becomes SSID "Home", SecurityType "WPA", Password "pw1".
                        // With only two tokens, such as "WPA,pw1", no SSID is set.
                        for(int i = 0;i< valuesLen;i++){
                            if(i == valuesLen-1){
                                jobj.put("Password",valuesStr[i]);
                            } else if(i == valuesLen-2){
                                jobj.put("SecurityType",valuesStr[i]);
                            } else if(i == valuesLen-3){
                                policyValue.append(valuesStr[i]);
                                jobj.put("SSID",policyValue);
                            } else {
                                policyValue.append(valuesStr[i] + ",");
                            }
                        }
                    }
                    LogUtil.debug(TAG, "updateWifiPolicies--->jobj built for key " + object.mPolicyName);
                    ContentValues values = new ContentValues();
                    values.put("policyvalue", jobj.toString());
                    // Goes through the static update helper, which logs and returns -1 on failure
                    // rather than throwing.
                    update(db, "profile", values,
                            "policykey=?",
                            new String[] { String.valueOf(object.mPolicyName) });
                    LogUtil.debug(TAG, "updateWifiPolicies--->End");
                } catch (JSONException e) {
                    LogUtil.debug(TAG,e.getMessage());
                }

            }
        }
    }

    /**
     * Loads every profile row of profiletype 11 into SimplePolicyObjects. The two BOOLEAN columns
     * are read with getInt and count as true only when they hold 1.
     */
    private static List<SimplePolicyObject> getWifiPolicies(SQLiteDatabase db){
        LogUtil.debug(TAG,"getWifiPolicies--->Begin");
        List<SimplePolicyObject> policies = new ArrayList<SimplePolicyObject>();
        Cursor cur = db.query("profile", null, "profiletype=?",
                new String[] {String.valueOf(11)}, null, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    SimplePolicyObject object = new SimplePolicyObject();
                    object.mPolicyName = cur.getInt(cur.getColumnIndex("policykey"));
                    object.mPolicyValue = cur.getString(cur.getColumnIndex("policyvalue"));
                    object.mPolicySetResult = (cur.getInt(cur.getColumnIndex("policyresult")) == 1);
                    object.mPolicyCategory = cur.getInt(cur.getColumnIndex("profiletype"));
                    object.mPolicySupported = (cur.getInt(cur.getColumnIndex("policysupport")) == 1);
                    policies.add(object);
                } while (cur.moveToNext());
            }
            if (!cur.isClosed()) {
                cur.close();
            }
        }
        LogUtil.debug(TAG,"Policies count returned" + policies.size());
        return policies;
    }

    /**
     * Runs only below version 9. It converts the text security type on every wifi row into a
     * number, using the stored EAP protocol where the text alone is not enough. Each row is
     * written back by its id.
     */
    private static void updateWifiSecurityType(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < NIGHTH_VERSION) {
            Cursor cur = db.query("wifi", null, null, null,
                    null, null, "name");
            if (cur.moveToFirst()) {
                do {
                    // DBUtils.getDBColumnIndex resolves the column position by name.
                    String securityType = cur.getString(DBUtils.getDBColumnIndex(cur, "securitytype"));
                    String eapProtocolType = cur.getString(DBUtils.getDBColumnIndex(cur, "protocoltype"));
                    int id = cur.getInt(DBUtils.getDBColumnIndex(cur, "id"));
                    int resultSecurityType = 0;

                    // Plain types map directly: "None" to 2, "WEP" to 4, "WPA" to 8, and "Any" or
                    // "AnyEnterprise" to 0, all compared ignoring case.
                    if (securityType.equalsIgnoreCase("None")) {
                        resultSecurityType = 2;
                    } else if (securityType.equalsIgnoreCase("WEP")) {
                        resultSecurityType = 4;
                    } else if (securityType.equalsIgnoreCase("WPA")) {
                        resultSecurityType = 8;
                    } else if (securityType.equalsIgnoreCase("Any") ||
                            securityType.equalsIgnoreCase("AnyEnterprise") ) {
                        resultSecurityType = 0;
                    } else if (securityType.equalsIgnoreCase("WEPEnterprise") ||
                            securityType.equalsIgnoreCase("WPAEnterprise")) {
                        // Enterprise types take their value from the protocol: "TLS" gives 64,
                        // "PEAP" or a missing protocol gives 16. Any other protocol, for example
                        // "TTLS", leaves the value at 0.
                        if (eapProtocolType != null) {
                            if (eapProtocolType.equals("TLS")) {
                                resultSecurityType = 64;
                            } else if (eapProtocolType.equals("PEAP")) {
                                resultSecurityType = 16;
                            }
                        } else {
                            resultSecurityType = 16;
                        }
                    } else if (eapProtocolType != null) {
                        // eapProtocolType will be null for other security type
                        if (eapProtocolType.equals("TLS")) {
                            resultSecurityType = 64;
                        } else if (eapProtocolType.equals("PEAP")) {
                            resultSecurityType = 16;
                        } else {
                            resultSecurityType = 2;
                        }
                    } else {
                        // Text made of digits, such as "8" written by an earlier pass, parses back
                        // to the same number. Anything else that cannot be parsed is logged and
                        // stored as 0.
                        try {
                            resultSecurityType = Integer.valueOf(securityType);
                        } catch (NumberFormatException ex) {
                            LogUtil.warning(TAG,"securityType can not parse to int");
                        }
                    }

                    // Addressed by id rather than name, so rows sharing a name but differing in
                    // target are converted independently.
                    ContentValues values = new ContentValues();
                    values.put("securitytype", resultSecurityType);
                    update(db, "wifi", values,
                            "id=?",
                            new String[]{String.valueOf(id)});

                } while (cur.moveToNext());
            }
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
    }

    /**
     * For each stored network, finds the system configuration with the same SSID. Through
     * reflection it reads that configuration's EAP method and stores it in protocoltype. Nothing
     * is written when enterprise wifi is unsupported, when no SSID matches, or when the reflected
     * value is not a String.
     */
    private static void updateEapProtocolType(SQLiteDatabase db) {
        if(!WifiPolicyManagerUltility.checkEnterpriseWifiSupport()){
            LogUtil.warning(TAG,"don't support enterprise wifi, can't updateEapProtocolType");
        } else{
            List<WifiConfigObj> wifiConfigLst = getWIFIs(db);
            // Uses the static context set by the constructor; the upgrade has no other way to
            // reach the system service.
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> sysWifiConfigLst = wifiManager.getConfiguredNetworks();
            // getConfiguredNetworks can return null. An empty list instead means every stored
            // network simply finds no match.
            if (sysWifiConfigLst == null) {
                sysWifiConfigLst = new ArrayList<WifiConfiguration>();
            }

            Field wcefEap = null;
            Object protocolType = null;

            for (WifiConfigObj wifiConfigObj : wifiConfigLst) {
                // reset for every new wifi config obj
                protocolType = null;
                // Takes the first system network whose SSID matches the stored name according to
                // WifiProfileManager.isSameSSID. The break after the try means only that first
                // match is read, even when reflection failed on it.
                for (WifiConfiguration wifiConfiguration : sysWifiConfigLst) {
                    if (!WifiProfileManager.isSameSSID(wifiConfiguration.SSID,wifiConfigObj.getName())) {
                        continue;
                    }
                    try {
                        Class wcEnterpriseField = null;
                        // firstly, find WifiConfiguration.EnterpriseField
                        Class[] wcClasses = WifiConfiguration.class.getClasses();
                        // getClasses returns only public member classes. EnterpriseField is found
                        // only if the platform exposes it publicly; otherwise it counts as absent.
                        for( Class wcClass : wcClasses ) {
                            if( wcClass.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField") ) {
                                wcEnterpriseField = wcClass;
                                break;
                            }
                        }
                        // Without the nested class, no value() method can be looked up, so
                        // protocolType stays null and this network is not updated.
                        boolean noEnterpriseFieldType = false;
                        if( wcEnterpriseField == null ) {
                            // ICS doesn't has EnterpriseField class.
                            noEnterpriseFieldType = true;
                        }

                        // get eap field in WifiConfiguration class
                        Field[] wcefFields = WifiConfiguration.class.getFields();
                        // The public field named eap holds an EnterpriseField instance. Its
                        // value() method returns the protocol text for this configuration.
                        for( Field wcefField : wcefFields ) {
                            if( wcefField.getName().trim().equals("eap") ) {
                                wcefEap = wcefField;
                                break;
                            }
                        }

                        // get eap value
                        if (!noEnterpriseFieldType) {
                            Method wcefSetValue = null;
                            Method[] methods = wcEnterpriseField.getMethods();
                            for( Method m : methods ) {
                                if( m.getName().trim().equals("value") ) {
                                    wcefSetValue = m;
                                    break;
                                }
                            }
                            // Invokes value() with no arguments on the eap object of the matched
                            // configuration. The result is kept only if it turns out to be a
                            // String.
                            protocolType = wcefSetValue.invoke(wcefEap.get(wifiConfiguration),(Object[]) null);
                        }
                    } catch (IllegalArgumentException e) {
                        LogUtil.error(TAG, e.getMessage());
                    } catch (IllegalAccessException e) {
                        LogUtil.error(TAG, e.getMessage());
                    } catch (InvocationTargetException e) {
                        LogUtil.error(TAG, e.getMessage());
                    }

                    // have found the wifi configuration which is same SSID, break out.
                    break;
                }

                // update wifi config obj eap protocol.
                if( protocolType != null && protocolType instanceof String ) {
                    // Stored by network name through updateWithName, so every row with that name
                    // gets the same protocol.
                    String eapProtocolType = (String)protocolType;
                    ContentValues values = new ContentValues();
                    values.put("protocoltype", eapProtocolType);
                    updateWithName(db, wifiConfigObj.getName(),
                            "wifi", values);
                }
            }
        }
    }

    // Return a list of Wifi Configuration objects from the results of the query.
    private static List<WifiConfigObj> getWIFIs(SQLiteDatabase db) {
        List<WifiConfigObj> list = new ArrayList<WifiConfigObj>();
        // Reads every wifi row ordered by name into WifiConfigObj. Unlike the synchronized
        // overload, it applies no filter.
        Cursor cur = db.query("wifi", null, null, null,
                null, null, "name");
        if (cur.moveToFirst()) {
            do {
                WifiConfigObj wifi = new WifiConfigObj(cur);
                list.add(wifi);
            } while (cur.moveToNext());
        }
        if(cur != null && !cur.isClosed()){
            cur.close();
        }

        return list;
    }

    /**
     * Updates every row in the table whose name column equals name. Returns the number of rows
     * changed, or -1 if the update threw.
     */
    private static long updateWithName(SQLiteDatabase db, String name, String table,
                                       ContentValues values) {
        return update(db, table, values, "name=?", new String[] { name });
    }

    /**
     * Catches any Exception from the update, logs it and returns -1. Callers such as
     * updateWifiPolicy and updateWifiSecurityType then carry on with the next row instead of
     * aborting the upgrade.
     */
    private static long update(SQLiteDatabase db, String table, ContentValues values,
                               String where, String[] whereArgs) {
        long l;

        try {
            l = db.update(table, values, where, whereArgs);

        } catch (Exception e) {
            LogUtil.warning(TAG, "Error on DB update", e);
            l = -1;
        }

        return l;
    }

    /**
     * Despite its name, everything here applies only to oldVersion below 4.
     */
    private void addNewColumnsOnVersionFivePartOne(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.debug(TAG, "addNewColumnsOnVersionFivePartOne-begin");
        LogUtil.debug(TAG, "oldVersion: " + oldVersion + " newVersion:" + newVersion);
        // Added in version 4

        if (oldVersion < FOURTH_VERSION) {

            // The profile table starts with just three columns; policyresult and policysupport
            // come from the version 5 and 7 steps. The table must exist before
            // convertPrefToDbValues inserts into it.
            db.execSQL("CREATE TABLE IF NOT EXISTS profile (policykey INTEGER PRIMARY KEY NOT NULL, policyvalue TEXT NOT NULL, profiletype INTEGER NOT NULL)");
            // User preference based password and profile policies. Convert to
            // new policy separate table values.
            convertPrefToDbValues(db);

            // vpn and wifi get their certificate path and password columns, which the encrypt
            // passes at versions 46 and 48 later read.
            addColumn(db, "vpntype", "INTEGER", "vpn");
            addColumn(db, "vpnstatus", "INTEGER", "vpn");
            addColumn(db, "rootcertpath", "TEXT", "vpn");
            addColumn(db, "rootcertname", "TEXT", "vpn");
            addColumn(db, "clientcertpath", "TEXT", "vpn");
            addColumn(db, "clientcertpassword", "TEXT", "vpn");

            addColumn(db, "eaptype", "INTEGER", "wifi");
            addColumn(db, "clientcertpath", "TEXT", "wifi");
            addColumn(db, "rootcertpath", "TEXT", "wifi");
            addColumn(db, "clientcertpassword", "TEXT", "wifi");

            addColumn(db, "accountid", "LONG", "exchangeaccount");
            addColumn(db, "clientcertpath", "TEXT", "exchangeaccount");
            addColumn(db, "clientcertpassword", "TEXT", "exchangeaccount");
            addColumn(db, "exchangetype", "INTEGER", "exchangeaccount");
            // The BOOLEAN DEFAULT clause sits in the type argument because this is the
            // four-argument overload. The leading space only adds an extra space to the SQL.
            addColumn(db, "wipe", " BOOLEAN DEFAULT 'FALSE'", "exchangeaccount");

            // Old exchange account status 2 needs to be changed to 1.
            updateExchangeAccountInfo( db );
        }
        LogUtil.debug(TAG, "addNewColumnsOnVersionFivePartOne-End");
    }

    /**
     * Runs only for oldVersion below 5. It creates webapp and mobileapp with their early columns
     * and adds twenty exchangeaccount, seven vpn, one profile and twelve wifi columns through the
     * catching overload.
     */
    private void addNewColumnsOnVersionFivePartTwo(SQLiteDatabase db, int oldVersion,int newVersion) {
        LogUtil.debug(TAG, "addNewColumnsOnVersionFivePartTwo-begin");
        LogUtil.debug(TAG, "oldVersion: " + oldVersion + " newVersion:" + newVersion);

        // Added in version 5
        if (oldVersion < FIFTH_VERSION) {
            db.execSQL("CREATE TABLE IF NOT EXISTS webapp(_id INTEGER PRIMARY KEY AUTOINCREMENT,rowkey TEXT,name TEXT,icon TEXT,description TEXT,url TEXT,username TEXT,is_password_set INTEGER,web_app_type INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS mobileapp(_id INTEGER PRIMARY KEY AUTOINCREMENT,rowkey TEXT,name TEXT,icon TEXT,description TEXT,recommended INTEGER,type INTEGER,status INTEGER,package_name TEXT,version_code INTEGER,version_name TEXT);");

            addColumn(db,"signature","TEXT","exchangeaccount");
            addColumn(db,"protocolversion", "TEXT", "exchangeaccount");
            addColumn(db, "alwaysvibrateonemailnotification", "BOOLEAN", "exchangeaccount");
            addColumn(db, "silentvibrateonemailnotification", "BOOLEAN", "exchangeaccount");
            addColumn(db, "notify", "BOOLEAN", "exchangeaccount");
            addColumn(db, "tls", "BOOLEAN", "exchangeaccount");
            addColumn(db, "acceptallcertificates", "BOOLEAN", "exchangeaccount");
            addColumn(db, "peakdays", "INTEGER", "exchangeaccount");
            addColumn(db, "peakstartminute", "INTEGER", "exchangeaccount");
            addColumn(db, "peakendminute", "INTEGER", "exchangeaccount");
            addColumn(db, "peaksyncschedule", "INTEGER", "exchangeaccount");
            addColumn(db, "offpeaksyncschedule", "INTEGER", "exchangeaccount");
            addColumn(db, "roamingsyncSchedule", "INTEGER", "exchangeaccount");
            addColumn(db, "synccalendar", "INTEGER", "exchangeaccount");
            addColumn(db, "synccontacts", "INTEGER", "exchangeaccount");
            addColumn(db, "synctasks", "BOOLEAN", "exchangeaccount");
            addColumn(db, "syncnotes", "BOOLEAN", "exchangeaccount");
            addColumn(db, "target", "INTEGER", "exchangeaccount");
            addColumn(db, "retrievesize", "INTEGER", "exchangeaccount");
            addColumn(db, "periodcalendar", "INTEGER", "exchangeaccount");

            addColumn(db,"certcommonname","TEXT","vpn");
            addColumn(db,"certauthmode","TEXT","vpn");
            addColumn(db,"dnsservers","TEXT","vpn");
            addColumn(db,"dnsdomains","TEXT","vpn");
            addColumn(db,"forwardroutes","TEXT","vpn");
            addColumn(db,"ipsecidentifier","TEXT","vpn");
            addColumn(db,"allowonlysecureconnections","BOOLEAN","vpn");

            // Added without a default, whereas onCreate declares policyresult DEFAULT 'TRUE'.
            addColumn(db,"policyresult","BOOLEAN","profile");

            addColumn(db,"networkip","TEXT","wifi");
            addColumn(db,"networksubnetmask","TEXT","wifi");
            addColumn(db,"networkgateway","TEXT","wifi");
            addColumn(db,"networkprimarydns","TEXT","wifi");
            addColumn(db,"networksecondarydns","TEXT","wifi");
            addColumn(db,"wepkey1","TEXT","wifi");
            addColumn(db,"wepkey2","TEXT","wifi");
            addColumn(db,"wepkey3","TEXT","wifi");
            addColumn(db,"wepkey4","TEXT","wifi");
            addColumn(db, "networkwepkeyid", "INTEGER", "wifi");
            addColumn(db, "autojoin", "BOOLEAN", "wifi");
            addColumn(db, "target", "INTEGER", "wifi");
            LogUtil.debug(TAG, "addNewColumnsOnVersionFivePartTwo-End");
        }
    }

    /**
     * Only for oldVersion below 6, adding username_ro to the webapp table created by the version 5
     * step.
     */
    private void addNewColumnsOnVersionSixPartOne(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.debug(TAG, "addNewColumnsOnVersionSixPartOne-begin");
        LogUtil.debug(TAG, "oldVersion: " + oldVersion + " newVersion:" + newVersion);
        // Added in version 6
        if (oldVersion < SIXTH_VERSION) {
            addColumn(db, "username_ro", "INTEGER", "webapp");
        }
        LogUtil.debug(TAG, "addNewColumnsOnVersionSixPartOne-end");
    }

    private void addNewColumnsOnVersionSeventh(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Added in version 7
        if (oldVersion < SEVENTH_VERSION) {
            addColumn(db, "policysupport", "BOOLEAN", "profile");
        }
    }

    private void addNewColumnsOnVersionEight(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Added in version 8
        if (oldVersion < EIGHTH_VERSION) {
            addColumn(db, "install_target", "INTEGER", "mobileapp");
            addColumn(db, "password", "TEXT", "wifi");
        }
    }

    private void addNewColumnsOnVersionNine(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Added in version 9
        if (oldVersion < NIGHTH_VERSION) {
            addColumn(db, "deviceid", "TEXT", "exchangeaccount");
        }
    }

    private void addNewColumnsOnVersionEleven(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion < ELEVEN_VERSION) {
            addColumn(db, "app_name", "TEXT", "app_whitelist");
            addColumn(db, "source", "INTEGER", "app_whitelist", "NOT NULL DEFAULT 0");
        }
    }

    private void addNewColumnsOnVersionFourteen(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Added in version 14
        if (oldVersion < FOURTEEN_VERSION) {
            addColumn(db, "smartcardauthentication", "BOOLEAN DEFAULT 'FALSE'", "exchangeaccount");
        }
    }

    /**
     * No oldVersion check inside. The caller's version 16 guard is the only thing keeping this
     * from running on every upgrade.
     */
    private void addNewColumnsOnVersionSixteen(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Added in version 16
        addColumn(db, "policy_status", "INTEGER DEFAULT 0", "knox_application");
    }

    /**
     * updateKnoxVPN and encryptWorkspaceEnterpriseVpn address rows by name. updateKnoxVPN uses
     * auth_method to decide which certificate paths to write.
     */
    private void createEnterpriseVpnTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS enterprise_vpn(_id INTEGER PRIMARY KEY AUTOINCREMENT,auth_method INTEGER,backup_server_enabled INTEGER,backup_vpn_server TEXT,cert_common_name TEXT,cert_hash TEXT,dead_peer_detect INTEGER,forward_routes TEXT,group_name TEXT,host TEXT,ipsec_id_type INTEGER,id TEXT,ike_version INTEGER,is_default_troute_enabled INTEGER,is_user_auth_enabled INTEGER,mobike_enabled INTEGER,name TEXT,p1dh_group TEXT,p1mode INTEGER,password INTEGER,pfs INTEGER,psk TEXT,split_tunnel_type INTEGER,suite_b_type INTEGER,type TEXT,user_name TEXT,cert_auth_mode TEXT,is_smartcard_enabled INTEGER,status INTEGER,ca_cert_path TEXT,ca_cert_pwd TEXT,user_cert_path TEXT,user_cert_pwd TEXT,target INTEGER);");
    }

    /**
     * target is already declared here. On tables made by this helper, the version 24 ALTER fails
     * and only logs, and updateKnoxEmailTarget still sets every row's target to 2.
     */
    private void createKnoxEmailTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS knox_email(_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT," +
                "account_id INTEGER," +
                "email_address TEXT," +
                "incoming_protocol TEXT," +
                "incoming_server_address TEXT," +
                "incoming_server_port INTEGER," +
                "incoming_server_login TEXT," +
                "incoming_server_password TEXT," +
                "incoming_server_use_ssl INTEGER," +
                "incoming_server_use_tls INTEGER," +
                "incoming_server_accept_all_certificate INTEGER," +
                "outgoing_protocol TEXT," +
                "outgoing_server_address TEXT," +
                "outgoing_server_port INTEGER," +
                "outgoing_server_login TEXT," +
                "outgoing_server_password TEXT," +
                "outgoing_server_use_ssl INTEGER," +
                "outgoing_server_use_tls INTEGER," +
                "outgoing_server_accept_all_certificate INTEGER," +
                "signature TEXT," +
                "is_notify INTEGER," +
                "is_default INTEGER," +
                "sender TEXT," +
                "always_vibrate INTEGER," +
                "silent_vibrate INTEGER," +
                "status INTEGER," +
                "target INTEGER);");
    }

    private void createKnoxEmailPermissionTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS knox_email_permission(_id INTEGER PRIMARY KEY AUTOINCREMENT,permisson_type INTEGER,permission_value TEXT);");
    }

    private void createKnoxApplicationTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS knox_application(_id INTEGER PRIMARY KEY AUTOINCREMENT,policy_type INTEGER,policy_value TEXT,policy_status INTEGER);");
    }

    private void createKnoxFirewallTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS knox_firewall(_id INTEGER PRIMARY KEY AUTOINCREMENT,policy_type INTEGER,policy_value TEXT);");
    }

    /**
     * knox_key is a TEXT primary key, so each key has at most one status row.
     */
    private void createKnoxStatusTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS knox_status(knox_key TEXT PRIMARY KEY ,knox_parent_key TEXT, knox_result INTEGER,knox_timestamp INTEGER);");
    }

    /**
     * Creates app_whitelist with package_name only. The version 11 and 12 steps add app_name,
     * source and status, while onCreate creates all four at once.
     */
    private void createKnoxAppWhiteListTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS app_whitelist(package_name TEXT);");
    }

    private void createKnoxCommandTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS knox_command(type INTEGER,command_parameter TEXT,time_created INTEGER);");
    }

    private void createKnoxPerAppVPNTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS per_app_vpn(_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT,vpn_name TEXT,policy_status INTEGER DEFAULT 0);");
    }

    //Add additional Table for Device level KNOX VPN
    private void createKnoxPerDeviceAppVPNTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS per_device_app_vpn(_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT,vpn_name TEXT,policy_status INTEGER DEFAULT 0);");
    }

    //Add additional Table for KNOX Account policy values
    private void createKnoxAccountPolicyTable(SQLiteDatabase db) {
        // status defaults to 1 for rows inserted without it.
        db.execSQL("CREATE TABLE IF NOT EXISTS knox_account_policy(_id INTEGER PRIMARY KEY AUTOINCREMENT,status INTEGER DEFAULT 1,type INTEGER,list TEXT)");
    }

    private void createSSOAppTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS sso_apps (package_name TEXT PRIMARY KEY, reauth_minutes INTEGER," +
                "last_updated INTEGER,app_thumbprint TEXT,app_uid TEXT,allowed INTEGER)");
    }

    /**
     * Declares no key or unique constraint. The CONFLICT_REPLACE inserts in
     * updateProfileSubValueTable therefore never replace anything, and each insert appends a row.
     */
    private void createProfileSubValueTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS policy_subValue_table (policykey INTEGER, policy_subvalue TEXT,policy_subvalue_status INTEGER)");
    }

    //This table is used to store App Commands from Admin to the App
    private void createAppCmdsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS appcommands (id INTEGER PRIMARY KEY, packagename TEXT, command TEXT)");
    }

    //This table is used to store App Settings per package
    private void createAppSettingsTable(SQLiteDatabase db) {
        // A second row for the same package and setting key fails instead of replacing the first.
        // With SQLiteDatabase.insert that shows up as a -1 return; with insertOrThrow, as an
        // exception.
        db.execSQL("CREATE TABLE IF NOT EXISTS appsettings (id INTEGER PRIMARY KEY, packagename TEXT, setting_key TEXT, setting_value TEXT,UNIQUE(packagename,setting_key) ON CONFLICT FAIL)");
    }

    //Default Configuration Settings
    private void createDefaultConfigSettings(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS defaultconfigsettings (id INTEGER PRIMARY KEY, config_key TEXT, config_value TEXT,UNIQUE(config_key) ON CONFLICT FAIL)");
    }

    /**
     * profile_name is how updateVpnVendorType, updateGenericVPN and encryptWorkspaceGenericVpn
     * address rows.
     */
    private void createGenericVpnTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS genericvpn (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "profile_name TEXT, vendor_pkg_name TEXT, vendor_type TEXT, auto_retry INTEGER, " +
                "server_cert_validation INTEGER, server_cert_validation_condition TEXT, " +
                "server_cert_validation_frequency INTEGER, vpn_mode_of_operation INTEGER, status INTEGER, " +
                "ca_cert_path TEXT, user_cert_path TEXT, user_cert_password TEXT, profile_json TEXT)");
    }

    //Add additional Table for Knox V.2 KNOX VPN
    private void createKnoxPerAppVPN2Table(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS per_app_vpn2(_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT,vpn_name TEXT,policy_status INTEGER DEFAULT 0);");
    }

    //Add additional Table for Knox V.2 Device level KNOX VPN
    private void createKnoxPerDeviceAppVPN2Table(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS per_device_app_vpn2(_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT,vpn_name TEXT,policy_status INTEGER DEFAULT 0);");
    }

    /**
     * policy_uuid is the key that the CONFLICT_REPLACE inserts in migrateToClientPolicyProfile
     * collide on.
     */
    private void createClientPolicyProfile(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS client_policy_profile_table ("
                + "policy_uuid TEXT PRIMARY KEY NOT NULL,"
                + "profile_id TEXT NOT NULL,"
                + "payLoad_id TEXT NOT NULL,"
                + "policy_key TEXT NOT NULL,"
                + "policy_status TEXT NOT NULL)");
    }

    private void createPendingNotificationTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS pending_notification_table ("
                + "cmd_uid TEXT PRIMARY KEY NOT NULL,"
                + "udid TEXT,"
                + "operation TEXT NOT NULL,"
                + "generated_date TEXT NOT NULL,"
                + "content TEXT NOT NULL,"
                + "result TEXT NOT NULL,"
                + " show_status TEXT)");
    }

    /**
     * Already declares simple_name and phone_number, which the version 51 step adds to older
     * device tables.
     */
    private void createDeviceTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS device ("
                + "_id TEXT PRIMARY KEY NOT NULL,"
                + " name TEXT NOT NULL,"
                + " simple_name TEXT,"
                + " type TEXT NOT NULL,"
                + " state TEXT NOT NULL,"
                + " last_seen LONG,"
                + " model_name TEXT NOT NULL,"
                + " capacity TEXT,"
                + " available_capacity TEXT,"
                + " version TEXT,"
                + " serial TEXT,"
                + " image_path TEXT,"
                + " phone_number TEXT"
                + " )");
    }

    private void createDeviceLapmTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS device_lapm ("
                + "_id TEXT PRIMARY KEY NOT NULL,"
                + " lapm_checkout_id TEXT,"
                + " lapm_account_id TEXT,"
                + " lapm_is_check_out BOOLEAN DEFAULT 'FALSE',"
                + " lapm_is_allow_checkout BOOLEAN DEFAULT 'FALSE',"
                + " lapm_due_date LONG,"
                + " lapm_loan_date LONG,"
                + " lapm_admin_username TEXT"
                + " )");
    }

    /**
     * Holds three separate status columns next to the certificate data;
     * migrateZsoCertFromAfwIfExist inserts into this table.
     */
    private void createZsoCertTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS zso_cert(_id TEXT PRIMARY KEY,certname TEXT ,password TEXT ,content TEXT ,alias TEXT ,zso_host TEXT ,zso_port INTEGER ,iscacert INTEGER ,zso_authority_name TEXT ,safe_status TEXT ,container_status TEXT ,afw_status TEXT);");
    }

    /**
     * Moves the old passcode policy keys (91 - 101) to the new key values (300 - 310).
     * @param db  database object
     */
    private void convertOldPasscodePolicyNameToNew(SQLiteDatabase db) {
        // Every profiletype 8 row is read into memory and then deleted, and each one is reinserted
        // under its new key, e.g. key 95 becomes 304. A key outside 91 to 101 is logged and
        // reinserted unchanged.
        LogUtil.debug(TAG, "convertOldPasscodePolicyNameToNew-begin");
        int oldScreenLockPatternVisibilityEnabled = 91; 
        int oldExcludeExternalStorageForFailedPasswordWipe = 92;
        int oldMaximumCharacterSequenceLength = 93;
        int oldMaximumFailedPasswordsForDeviceDisable = 94;
        int oldMaximumNumericSequenceLength = 95;
        int oldMaximumCharacterOccurrences = 96;
        int oldMinimumCharacterChangeLength =97;
        int oldPasswordChangeTimeout = 98;
        int oldPasswordPattern = 99;
        int oldPasswordVisibilityEnabled= 100;
        int oldForbiddenString=101;

        List<SimplePolicyObject> pwdPolicies = new ArrayList<SimplePolicyObject>();
        // Reads all columns because each row is rebuilt in full through toContentValues, so result
        // and support flags survive the renumbering.
        Cursor cur = db.query("profile", null, "profiletype=?",
                new String[] { String.valueOf(8) }, null, null, null);

        if(cur != null){
            if(cur.moveToFirst()){
                do {
                    SimplePolicyObject object = new SimplePolicyObject();
                    object.mPolicyName = cur.getInt(cur.getColumnIndex("policykey"));
                    object.mPolicyValue = cur.getString(cur.getColumnIndex("policyvalue"));
                    object.mPolicySetResult = (cur.getInt(cur.getColumnIndex("policyresult")) == 1);
                            object.mPolicyCategory = cur.getInt(cur.getColumnIndex("profiletype"));
                            object.mPolicySupported = (cur.getInt(cur.getColumnIndex("policysupport")) == 1);
                    pwdPolicies.add(object);
                } while(cur.moveToNext());
            }

            if(!cur.isClosed()){
                cur.close();
            }
        }

        // All profiletype 8 rows are deleted only after the cursor is closed, leaving the
        // in-memory list as the sole copy until the reinserts below.
        long l = db.delete("profile", "profiletype=?", new String[] { String.valueOf(8) });

        for(SimplePolicyObject object : pwdPolicies){
            if(oldScreenLockPatternVisibilityEnabled == object.mPolicyName){
                object.mPolicyName = 300;
            } else if (oldExcludeExternalStorageForFailedPasswordWipe == object.mPolicyName){
                object.mPolicyName = 301;
            } else if (oldMaximumCharacterSequenceLength == object.mPolicyName){
                object.mPolicyName = 302;
            } else if (oldMaximumFailedPasswordsForDeviceDisable == object.mPolicyName){
                object.mPolicyName = 303;
            } else if (oldMaximumNumericSequenceLength == object.mPolicyName){
                object.mPolicyName = 304;
            } else if (oldMaximumCharacterOccurrences == object.mPolicyName){
                object.mPolicyName = 305;
            } else if (oldMinimumCharacterChangeLength == object.mPolicyName){
                object.mPolicyName = 306;
            } else if (oldPasswordChangeTimeout == object.mPolicyName){
                object.mPolicyName = 307;
            } else if (oldPasswordPattern == object.mPolicyName){
                object.mPolicyName = 308;
            } else if (oldPasswordVisibilityEnabled == object.mPolicyName){
                object.mPolicyName = 309;
            } else if (oldForbiddenString == object.mPolicyName){
                object.mPolicyName = 310;
            } else {
                LogUtil.debug(TAG, "unknow passcode key name: " + object.mPolicyName);
            }

            // CONFLICT_REPLACE means any row of another profile type that already holds the new
            // key is overwritten.
            long result = db.insertWithOnConflict("profile", null, object.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);

            LogUtil.debug(TAG, "insertWithOnConflict: " + result);
        }

        LogUtil.debug(TAG, "convertOldPasscodePolicyNameToNew-end");
    }

    /**
     * Filtered read of wifi rows. where and whereArgs go straight to query, so null for both
     * returns every row, and a null orderBy leaves the order to SQLite. synchronized locks only
     * this helper instance.
     */
    synchronized List<WifiConfigObj> getWIFIs(SQLiteDatabase db,String where,String[] whereArgs,String orderBy) {
        LogUtil.debug(TAG,"table: wifiwhere"+where+"whereArgs"+ Arrays.toString(whereArgs));

        List<WifiConfigObj> list = new ArrayList<WifiConfigObj>();
        Cursor cur = db.query("wifi", null, where, whereArgs,
                null, null, orderBy);

        if(cur != null){
            if (cur.moveToFirst()) {
                do {
                    WifiConfigObj wifi = new WifiConfigObj(cur);
                    list.add(wifi);
                } while (cur.moveToNext());
            }

            if(!cur.isClosed()){
                cur.close();
            }
        }

        return list;
    }

    // Removes common Wi-Fi settings that duplicate a SAFE Wi-Fi setting of the same name
    private void removeDuplicatedWifiCommonSettings(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only below version 9, and only when isSAFEDevice() is true. For each target 0
        // network whose name equals a target 1 network's name, it deletes the target 0 rows with
        // that name. With "Lab" stored under both targets, only the target 1 "Lab" remains.
        LogUtil.debug(TAG, "removeDuplicatedWifiCommonSettings-begin oldVersion: "+oldVersion+" newVersion: "+newVersion);
        boolean isSAFE = SamsungAgentManager.getInstance().isSAFEDevice();
        LogUtil.debug(TAG, "isSAFE: " + isSAFE);
        if (oldVersion < NIGHTH_VERSION) {
            if (isSAFE) {
                //SAFE Wi-Fi
                String where = "target=?";
                // Target 1 rows are the ones kept. Target 0 rows are the candidates for deletion.
                String[] whereArgs = {Integer.toString(1)};
                List<WifiConfigObj> safeList = getWIFIs(db, where, whereArgs, null);
                LogUtil.debug(TAG, "safeList.size(): " + safeList.size());

                //Common Wi-Fi
                where = "target=?";
                whereArgs = new String[]{Integer.toString(0)};
                List<WifiConfigObj> commonList = getWIFIs(db, where, whereArgs, null);
                LogUtil.debug(TAG, "commonList.size(): " + commonList.size());

                where = "name=? AND target=?";
                Iterator<WifiConfigObj> iterator = commonList.iterator();
                while (iterator.hasNext()) {
                    WifiConfigObj wifiObjectCommon = iterator.next();
                    for (WifiConfigObj wifiObjectSAFE : safeList) {
                        if (wifiObjectCommon.name.equals(wifiObjectSAFE.name)) {
                            String[] deleteWhereArgs = new String[]{wifiObjectCommon.name, Integer.toString(0)};
                            // Deletes every target 0 row with that name at once, including any
                            // repeats still waiting in commonList.
                            int ret = db.delete("wifi", where, deleteWhereArgs);
                            LogUtil.debug(TAG, "whereArgs: "+deleteWhereArgs+" has been removed. result: "+ret);
                            // Removes only the in-memory entry. The database delete above has
                            // already happened.
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }
        LogUtil.debug(TAG, "removeDuplicatedWifiCommonSettings-end");
    }

    /**
     * Returns the single row for a profile type and key, or null. Since policykey is the primary
     * key there is at most one, so get(0) loses nothing.
     */
    public SimplePolicyObject getProfilePoliciesSAFE(SQLiteDatabase db, int profileType, int policyName) {
        List<SimplePolicyObject> policies = getProfilePoliciesSAFE(db, "profiletype=? AND policykey=?",
                new String[] { String.valueOf(profileType), String.valueOf(policyName) });
        LogUtil.debug(TAG,"getProfilePoliciesSAFE " + profileType + " name: "+policyName +" size: " + policies.size());
        return (policies.size() > 0 ? policies.get(0) : null);
    }

    /**
     * Every profile row of the given type, in SQLite's default order.
     */
    public List<SimplePolicyObject> getProfilePoliciesSAFE(SQLiteDatabase db, int profileType) {
        LogUtil.debug(TAG, "Policies type queries" + profileType);
        return getProfilePoliciesSAFE(db, "profiletype=?",
                new String[] { String.valueOf(profileType) });
    }

    /**
     * Shared reader for both overloads. where and whereArgs pass to query unchanged, so callers
     * must give one argument per ? placeholder.
     */
    public List<SimplePolicyObject> getProfilePoliciesSAFE(SQLiteDatabase db, String where, String[] whereArgs) {
        List<SimplePolicyObject> policies = new ArrayList<SimplePolicyObject>();
        Cursor cur = db.query("profile", null, where,
                whereArgs, null, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    SimplePolicyObject object = new SimplePolicyObject();
                    // Same column mapping as getWifiPolicies: the two BOOLEAN columns count as
                    // true only when getInt returns 1.
                    object.mPolicyName = cur.getInt(cur.getColumnIndex("policykey"));
                    object.mPolicyValue = cur.getString(cur.getColumnIndex("policyvalue"));
                    object.mPolicySetResult = (cur.getInt(cur.getColumnIndex("policyresult")) == 1);
                    object.mPolicyCategory = cur.getInt(cur.getColumnIndex("profiletype"));
                    object.mPolicySupported = (cur.getInt(cur.getColumnIndex("policysupport")) == 1);
                    policies.add(object);
                } while (cur.moveToNext());
            }

            if(!cur.isClosed()){
                cur.close();
            }
        }
        LogUtil.debug(TAG,"Policies count returned" + policies.size());
        return policies;
    }

    /**
     * Runs only below version 9 and looks at profiletype 14 rows. Key 905 is kept but its result
     * is set to false; key 904 is deleted.
     */
    private void removeFirewallUrlFilterPolicy(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.debug(TAG, "removeFirewallUrlFilterPolicy-begin oldVersion: "+oldVersion+" newVersion: "+newVersion);
        if (oldVersion < NIGHTH_VERSION) {
            List<SimplePolicyObject> objectArray = getProfilePoliciesSAFE(db, 14);
            for (SimplePolicyObject object : objectArray) {
                // policy 905 is marked as not applied, policy 904 is removed from DB
                if (905 == object.mPolicyName) {
                    // The whole row is rewritten through CONFLICT_REPLACE on its primary key, with
                    // only the result flag changed.
                    object.mPolicySetResult = false;
                    long rowId = db.insertWithOnConflict("profile", null, object.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
                    LogUtil.debug(TAG, "db.insertWithOnConflict rowId: " + rowId);
                } else if (904 == object.mPolicyName) {
                    // The delete uses the key alone. Since policykey is unique across all types,
                    // it removes exactly this row.
                    long rowId = db.delete("profile", "policykey=?", new String[] { String.valueOf(904) });
                    LogUtil.debug(TAG, "db.delete" + rowId + " For key: 904");
                }
            }
        }
        LogUtil.debug(TAG, "removeFirewallUrlFilterPolicy-end");
    }

    /**
     * Runs only below version 10, and only when isSAFEDevice() is true. It sets the same
     * preference flag as the version 3 block and touches no table.
     */
    private void reapplayAllPolicies(int oldVersion) {
        LogUtil.debug(TAG, "ReapplayAllPoliciesFromStorage oldVersion: "+oldVersion);
        if(oldVersion < TENTH_VERSION){
            boolean isSAFE = SamsungAgentManager.getInstance().isSAFEDevice();
            if(isSAFE){
                TelravioPreferenceUtils.putBoolean("PREF_REAPPLY_GP_NETWORK", true);	
            }
        }
    }


    // policy_subValue_table stores profile policy values in multiple rows
    private void updateProfileSubValueTable(SQLiteDatabase db) {
        // Only when isSAFEDevice() is true. It splits the profiletype 12 values for keys 816 and
        // 817 into one policy_subValue_table row per element, each carrying the policy's set
        // result as its status.
        boolean isSAFE = SamsungAgentManager.getInstance().isSAFEDevice();
        if (isSAFE) {
            List<SimplePolicyObject> objectArray = getProfilePoliciesSAFE(db, 12);
            for (SimplePolicyObject object : objectArray) {
                if (816 == object.mPolicyName ||
                        817 == object.mPolicyName) {
                    // StringUtils.split treats adjacent commas as one and drops empty tokens, so
                    // "a,,b" gives rows "a" and "b". A null value returns null and writes nothing.
                    String[] valueArray = StringUtils.split(object.mPolicyValue, ",");
                    if (valueArray != null) {
                        int valueSize = valueArray.length;
                        LogUtil.debug(TAG, "size " + valueSize);
                        ContentValues value = null;
                        for (int i = 0; i < valueSize; i++) {
                            value = new ContentValues();
                            value.put("policykey", object.mPolicyName);
                            value.put("policy_subvalue", valueArray[i]);
                            value.put("policy_subvalue_status", object.mPolicySetResult);
                            db.insertWithOnConflict("policy_subValue_table",
                                    null, value, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }
                }
            }
        }
    }

    // Sets the target of the existing knox_email rows
    private void updateKnoxEmailTarget(SQLiteDatabase db){
        // Only a non-empty table is updated, and then every row gets target 2 whatever its
        // previous value.
        Cursor cur = db.query("knox_email", null, null,
                null, null, null,
                null);
        if(cur!=null && cur.getCount()>0){
            ContentValues cv = new ContentValues();
            cv.put("target", 2);
            int ret = db.update("knox_email",cv,null,null);
            LogUtil.debug(TAG,"update email table column count:"+ret);
        }
        if(cur!=null){
            cur.close();
        }
    }

    /**
     * Assigns vendor_type from each profile's vendor package name, using three fixed package names
     * and their vendor types. Each profile is written back whole by profile_name. A package
     * outside the three is logged and written back with its vendorType unchanged.
     */
    private void updateVpnVendorType(SQLiteDatabase db) {
        Cursor cur = db.query("genericvpn", null, null,
                null, null, null,
                null);
        if(cur!=null){
            if(cur.moveToFirst()){
                do {
                    GenericVpnProfile profile = new GenericVpnProfile(cur);
                    if(StringUtils.equals("com.cisco.anyconnect.vpn.android.samsung43", profile.vendorPackage)) {
                        profile.vendorType = "CiscoAnyConnect";
                        // For the first vendor, a status other than 1 or 2 also swaps the package
                        // for the one AppUtils.genericVendorPackages lists under that vendor type.
                        // Profiles with status 1 or 2 keep their package.
                        if (profile.status != 2
                                && profile.status != 1){
                            profile.vendorPackage = AppUtils.genericVendorPackages.get(profile.vendorType);
                        }
                    } else if(StringUtils.equals("com.f5.edge.client_ics", profile.vendorPackage)){
                        profile.vendorType = "F5";
                    } else if(StringUtils.equals("net.juniper.junos.pulse.android", profile.vendorPackage)){
                        profile.vendorType = "Juniper";
                    } else {
                        LogUtil.info(TAG, "unknown vendor pkg name:"+profile.vendorPackage);
                    }
                    String where = "profile_name=?";
                    String[] whereArgs = new String[]{profile.profileName};
                    // Writes every column from toContentValues, so the profile row ends up exactly
                    // as GenericVpnProfile represents it.
                    long ret = db.update("genericvpn", profile.toContentValues(), where, whereArgs);
                    LogUtil.info(TAG, "db.update: "+ret);
                } while (cur.moveToNext());
            }

            if(!cur.isClosed()){
                cur.close();
            }
        }
    }

    /**
     * For IPSec and AnyConnect device VPN profiles, derives per-profile certificate names, stores
     * them in the new columns, and copies the shared client and root certificate files under those
     * names.
     */
    private void updatePKIVpn(SQLiteDatabase db) {
        Cursor cur = db.query("vpn", null, null,
                null, null, null,
                null);
        if (cur != null) {
            byte[] rootCert = null;
            byte[] userCert = null;
            boolean removeOldCertFile = false;
            try {
                // Walks the cursor with moveToFirst then moveToNext, so an empty result skips the
                // loop body entirely.
                for (boolean hasData= cur.moveToFirst(); hasData; hasData=cur.moveToNext()) {
                    MyVPNConfiguration vpn = new MyVPNConfiguration(cur);
                    // mVPNType is used as an index into VPNType.values(). Only the IPSec and
                    // AnyConnect ordinals get certificate names.
                    MyVPNConfiguration.VPNType type = MyVPNConfiguration.VPNType.values()[vpn.mVPNType];
                    if (type.ordinal() == MyVPNConfiguration.VPNType.IPSec.ordinal()
                            || type.ordinal() == MyVPNConfiguration.VPNType.AnyConnect.ordinal()) {
                        // Names come from the display name: a profile named "Office" gets
                        // user_cert_device_vpn_Office.pfx and ca_cert_device_vpn_Office.cer.
                        vpn.mUserCertName = "user_cert_device_vpn_" + vpn.mDisplayName;
                        vpn.mUserCertFileName = vpn.mUserCertName + ".pfx";

                        vpn.mRootCertName = "ca_cert_device_vpn_" + vpn.mDisplayName;
                        vpn.mRootCertFileName = vpn.mRootCertName + ".cer";

                        ContentValues cv = new ContentValues();
                        cv.put("usercertfilename", vpn.mUserCertFileName);
                        cv.put("usercertinstallname", vpn.mUserCertName);
                        cv.put("rootcertfilename", vpn.mRootCertFileName);
                        cv.put("rootcertinstallname", vpn.mRootCertName);

                        // Rows are matched by displayName, so every profile with the same display
                        // name receives the same names.
                        String where = "displayName=?";
                        String[] whereArgs = new String[]{vpn.mDisplayName};
                        int ret = db.update("vpn", cv, where, whereArgs);
                        LogUtil.debug(TAG, "update vpn " + vpn.mDisplayName + " , ret=" + ret);

                        // Each shared source file is read once, on first need, and the same bytes
                        // are saved under every profile's name.
                        if (userCert == null) {
                            userCert = FileUltility.read2array("telravio_cert_vpn_client.pfx");
                        }
                        FileUltility.saveFile(userCert, vpn.mUserCertFileName);

                        if (rootCert == null) {
                            rootCert = FileUltility.read2array("telravio_cert_root.cer");
                        }

                        FileUltility.saveFile(rootCert, vpn.mRootCertFileName);
                        LogUtil.debug(TAG, "copy cert file:" + vpn.mRootCertFileName + ", " + vpn.mUserCertFileName);
                        removeOldCertFile = true;
                    }
                }
                // Only the shared client file is deleted, and only after at least one profile was
                // copied. telravio_cert_root.cer is left in place for updatePKIWifi, which reads
                // it next.
                if(removeOldCertFile){
                    FileUltility.deleteFile("telravio_cert_vpn_client.pfx");
                }
            } catch (IOException e) {
                LogUtil.error(TAG,e);
            }
            // An IOException ends the loop early and is logged. The rows updated before it keep
            // their new names, and the cursor is still closed here.
            cur.close();
        }
    }

    /**
     * For target 1 networks using the 0x40 security bit, derives per-network certificate names,
     * stores them, and copies the shared root and client files under those names. Both shared
     * files are deleted once at least one copy was made.
     */
    private void updatePKIWifi(SQLiteDatabase db) {
        String where ="target=?";
        String[] whereArgs = {String.valueOf(1)};
        Cursor cur = db.query("wifi", null,where,
                whereArgs, null, null,
                null);

        if(cur!=null){
            byte[] rootCert = null;
            byte[] userCert = null;
            boolean removeOldCertFile = false;
            try {
                for(boolean hasData = cur.moveToFirst();hasData;hasData=cur.moveToNext()){
                    WifiConfigObj wifi = new WifiConfigObj(cur);
                    // Tests bit 0x40, i.e. 64, the value updateWifiSecurityType gives TLS
                    // enterprise networks. A type of 66 would also pass, while 16 would not.
                    if((wifi.mSecurityType&0x40)>0){
                        wifi.mRootCertName = "ca_cert_device_wifi_"+wifi.name;
                        wifi.mRootCertFileName = wifi.mRootCertName+".cer";

                        wifi.mUserCertName = "user_cert_device_wifi_"+wifi.name;
                        wifi.mUserCertFileName = wifi.mUserCertName+".pfx";

                        ContentValues cv = new ContentValues();
                        cv.put("usercertfilename", wifi.mUserCertFileName);
                        cv.put("usercertinstallname", wifi.mUserCertName);
                        cv.put("rootcertfilename", wifi.mRootCertFileName);
                        cv.put("rootcertinstallname", wifi.mRootCertName);

                        where = "name=? AND target=? AND securitytype=?";
                        // Reassigning where does not affect iteration, because the cursor query
                        // already ran with the original filter. The update matches name, target 1
                        // and this row's exact security type.
                        String[] whereArgs1 = {wifi.name,String.valueOf(1),String.valueOf(wifi.mSecurityType)};
                        int ret = db.update("wifi", cv , where, whereArgs1);
                        LogUtil.debug(TAG,"update wifi :"+wifi.name+", ret="+ret);

                        if(rootCert == null) {
                            rootCert = FileUltility.read2array("telravio_cert_root.cer");
                        }
                        FileUltility.saveFile(rootCert,wifi.mRootCertFileName);

                        if(userCert == null) {
                            userCert = FileUltility.read2array("telravio_cert_wifi_client.pfx");
                        }
                        FileUltility.saveFile(userCert,wifi.mUserCertFileName);

                        removeOldCertFile = true;
                    }
                }

                // This is where the shared root file finally goes, after updatePKIVpn has also
                // copied from it.
                if(removeOldCertFile){
                    FileUltility.deleteFile("telravio_cert_wifi_client.pfx");
                    FileUltility.deleteFile("telravio_cert_root.cer");
                }

            } catch (IOException e) {
                LogUtil.error(TAG,e);
            }
            cur.close();
        }
    }

    /**
     * For each genericvpn profile that needs a CA or user certificate, saves a per-profile copy of
     * the shared source file and stores the absolute path in ca_cert_path or user_cert_path.
     */
    private void updateGenericVPN(SQLiteDatabase db) {
        Cursor cur = db.query("genericvpn", null, null,
                null, null, null,
                null);
        if(cur != null){
            byte[] rootCert = null;
            byte[] userCert = null;
            boolean removeOldCertFile = false;
            try {
                for(boolean hasData = cur.moveToFirst();hasData; hasData=cur.moveToNext()){
                    GenericVpnProfile vpn = new GenericVpnProfile(cur);
                    // The stored path is the app files directory plus the file name. A profile
                    // named "Corp" gets a path ending in ca_cert_knox_vpn_Corp.cer.
                    String filePath = TelravioApplication.getAppInstance().getApplicationContext().getFilesDir().getAbsolutePath();
                    ContentValues cv = new ContentValues();
                    if(vpn.needCACertificate()){
                        String rootCertFileName = "ca_cert_knox_vpn_" + vpn.profileName+".cer";
                        vpn.caCertPath = filePath+ File.separator+rootCertFileName;
                        cv.put("ca_cert_path", vpn.caCertPath);

                        if (rootCert == null) {
                            rootCert = FileUltility.read2array("telravio_cert_knox_vpn2_ca.cer");
                        }

                        FileUltility.saveFile(rootCert, rootCertFileName);
                    }

                    if (vpn.needUserCertificate()){
                        String userCertFileName = "user_cert_knox_vpn_" + vpn.profileName+".pfx";
                        vpn.userCertPath = filePath+File.separator+userCertFileName;
                        cv.put("user_cert_path", vpn.userCertPath);

                        if (userCert == null) {
                            userCert = FileUltility.read2array("telravio_cert_knox_vpn2_user.pfx");
                        }

                        FileUltility.saveFile(userCert, userCertFileName);
                    }

                    // The row is updated only when at least one certificate was handled. Profiles
                    // needing neither keep their existing paths.
                    if(vpn.needCACertificate() || vpn.needUserCertificate()){
                        String where = "profile_name=?";
                        String[] whereArgs = new String[]{vpn.profileName};
                        int ret = db.update("genericvpn", cv, where, whereArgs);
                        LogUtil.debug(TAG, "update knox vpn :" + vpn.profileName + ", ret=" + ret);
                        removeOldCertFile = true;
                    }
                }

                // Both shared sources are deleted once any profile was handled, even if no profile
                // needed one of the two.
                if(removeOldCertFile){
                    FileUltility.deleteFile("telravio_cert_knox_vpn2_ca.cer");
                    FileUltility.deleteFile("telravio_cert_knox_vpn2_user.pfx");
                }
            } catch (IOException e) {
                LogUtil.error(TAG, e);
            }
            cur.close();
        }
    }

    /**
     * For every enterprise_vpn row except auth_method 2, saves a per-profile CA copy and stores
     * its path. Method 1 rows also get a user certificate copy and path. Rows are then updated by
     * name.
     */
    private void updateKnoxVPN(SQLiteDatabase db) {
        Cursor cur = db.query("enterprise_vpn", null, null,
                null, null, null,
                null);
        if(cur != null){
            byte[] rootCert = null;
            byte[] userCert = null;
            boolean removeOldCertFile = false;
            try {
                for(boolean hasData = cur.moveToFirst();hasData; hasData=cur.moveToNext()){
                    int authMethod = cur.getInt(cur.getColumnIndex("auth_method"));
                    // skip the PSK auth method
                    if(authMethod != 2){
                        String vpnName = cur.getString(cur.getColumnIndex("name"));
                        String rootCertFileName = "ca_cert_knox_vpn_"+ vpnName+".cer";

                        if (rootCert == null) {
                            // The CA copy's source is a .pfx file, but it is saved under a .cer
                            // name derived from the profile name.
                            rootCert = FileUltility.read2array("telravio_cert_knox_vpn_ca.pfx");
                        }

                        FileUltility.saveFile(rootCert, rootCertFileName);
                        ContentValues cv = new ContentValues();
                        String filePath = TelravioApplication.getAppInstance().getApplicationContext().getFilesDir().getAbsolutePath();
                        String caCertPath = filePath + File.separator+rootCertFileName;
                        cv.put("ca_cert_path", caCertPath);
                        // Only auth_method 1 gets a user certificate. Other non-2 methods end up
                        // with a CA path only.
                        if(authMethod == 1){
                            String userCertFileName = "user_cert_knox_vpn_"+ vpnName+".pfx";
                            String userCertPath = filePath + File.separator+userCertFileName;
                            cv.put("user_cert_path", userCertPath);

                            if (userCert == null) {
                                userCert = FileUltility.read2array("telravio_cert_knox_vpn_user.pfx");
                            }

                            FileUltility.saveFile(userCert, userCertFileName);
                        }

                        String where = "name=?";
                        String[] whereArgs = new String[]{vpnName};
                        int ret = db.update("enterprise_vpn", cv, where, whereArgs);
                        LogUtil.debug(TAG,"update knox vpn :"+vpnName+", ret="+ret);
                        removeOldCertFile = true;
                    }

                }

                // Both shared sources are deleted once any row was handled, even when no row used
                // auth_method 1.
                if(removeOldCertFile){
                    FileUltility.deleteFile("telravio_cert_knox_vpn_ca.pfx");
                    FileUltility.deleteFile("telravio_cert_knox_vpn_user.pfx");
                }
            } catch (IOException e) {
                LogUtil.error(TAG,e);
            }
            cur.close();
        }
    }

    /**
     * Runs psk, user_cert_pwd, ca_cert_pwd and password through decrypt then encrypt on every
     * enterprise_vpn row. Blank or null values are skipped. A row is updated by name only if at
     * least one of its values was rewritten.
     */
    private void encryptWorkspaceEnterpriseVpn(SQLiteDatabase db){
        Cursor cur = db.query("enterprise_vpn", new String[]{"name", "psk", "user_cert_pwd", "ca_cert_pwd", "password"}, null,
                null, null, null,
                null);
        if(cur != null){
            if(cur.moveToFirst()){
                do {
                    boolean needEncryption = false;
                    String psk = cur.getString(cur.getColumnIndex("psk"));
                    ContentValues cv = new ContentValues();
                    // isNotBlank also skips whitespace-only values, which are left exactly as
                    // stored.
                    if(StringUtils.isNotBlank(psk)){
                        psk = CipherController.getInstance().decrypt(psk);
                        cv.put("psk", CipherController.getInstance().encrypt(psk));
                        needEncryption = true;
                    }

                    String userCertPassword = cur.getString(cur.getColumnIndex("user_cert_pwd"));
                    if(StringUtils.isNotBlank(userCertPassword)){
                        userCertPassword = CipherController.getInstance().decrypt(userCertPassword);
                        cv.put("user_cert_pwd", CipherController.getInstance().encrypt(userCertPassword));
                        needEncryption = true;
                    }

                    String caCertPassword = cur.getString(cur.getColumnIndex("ca_cert_pwd"));
                    if(StringUtils.isNotBlank(caCertPassword)){
                        caCertPassword = CipherController.getInstance().decrypt(caCertPassword);
                        cv.put("ca_cert_pwd", CipherController.getInstance().encrypt(caCertPassword));
                        needEncryption = true;
                    }

                    String password = cur.getString(cur.getColumnIndex("password"));
                    if(StringUtils.isNotBlank(password)){
                        password = CipherController.getInstance().decrypt(password);
                        cv.put("password", CipherController.getInstance().encrypt(password));
                        needEncryption = true;
                    }

                    // Collects all rewritten columns into one update per row, keyed by name.
                    if(needEncryption){
                        String vpnName = cur.getString(cur.getColumnIndex("name"));
                        String where = "name=?";
                        String[] whereArgs = new String[]{vpnName};
                        int ret = db.update("enterprise_vpn", cv, where, whereArgs);
                        LogUtil.info(TAG, "encryptWorkspaceEnterpriseVpn: " + ret);
                    }
                } while (cur.moveToNext());
            }

            if (!cur.isClosed()) {
                cur.close();
            }
        }

    }

    /**
     * Same decrypt-then-encrypt pass over user_cert_password on genericvpn rows, updating by
     * profile_name only when the value is not blank.
     */
    private void encryptWorkspaceGenericVpn(SQLiteDatabase db){
        Cursor cur = db.query("genericvpn", new String[]{"profile_name","user_cert_password"}, null,
                null, null, null,
                null);
        if(cur != null){
            if(cur.moveToFirst()){
                do{
                    boolean needEncryption = false;
                    String userCertPassword = cur.getString(cur.getColumnIndex("user_cert_password"));
                    ContentValues cv = new ContentValues();
                    if(StringUtils.isNotBlank(userCertPassword)){
                        userCertPassword = CipherController.getInstance().decrypt(userCertPassword);
                        cv.put("user_cert_password", CipherController.getInstance().encrypt(userCertPassword));
                        needEncryption = true;
                    }

                    if(needEncryption){
                        String vpnName = cur.getString(cur.getColumnIndex("profile_name"));
                        String where = "profile_name=?";
                        String[] whereArgs = new String[]{vpnName};
                        int ret = db.update("genericvpn", cv, where, whereArgs);
                        LogUtil.info(TAG, "encryptWorkspaceGenericVpn: " + ret);
                    }
                }while (cur.moveToNext());
            }

            if(!cur.isClosed()){
                cur.close();
            }
        }
    }

    /**
     * Same pass over presharedkey and clientcertpassword on device VPN rows, updating by
     * displayName. A row with both values blank is not touched.
     */
    private void encryptDeviceVpn(SQLiteDatabase db){
        Cursor cur = db.query("vpn", new String[]{"displayName", "presharedkey", "clientcertpassword"}, null,
                null, null, null,
                null);
        if(cur != null){
            if(cur.moveToFirst()){
                do{
                    boolean needEncryption = false;
                    ContentValues cv = new ContentValues();
                    String psk = cur.getString(cur.getColumnIndex("presharedkey"));
                    if(StringUtils.isNotBlank(psk)){
                        psk = CipherController.getInstance().decrypt(psk);
                        cv.put("presharedkey", CipherController.getInstance().encrypt(psk));
                        needEncryption = true;
                    }

                    String password = cur.getString(cur.getColumnIndex("clientcertpassword"));
                    if(StringUtils.isNotBlank(password)){
                        password = CipherController.getInstance().decrypt(password);
                        cv.put("clientcertpassword", CipherController.getInstance().encrypt(password));
                        needEncryption = true;
                    }

                    if(needEncryption){
                        String vpnName = cur.getString(cur.getColumnIndex("displayName"));
                        String where = "displayName=?";
                        String[] whereArgs = new String[]{vpnName};
                        int ret = db.update("vpn", cv, where, whereArgs);
                        LogUtil.info(TAG, "encryptDeviceVpn: "+ret);
                    }
                }while (cur.moveToNext());
            }

            if(!cur.isClosed()){
                cur.close();
            }
        }
    }

    /**
     * Same pass over the certificate password, the network password and the four WEP keys on every
     * wifi row. Each row is updated once by name with whichever of the six were not blank.
     */
    private void encryptWifi(SQLiteDatabase db) {
        Cursor cur = db.query("wifi", new String[]{"name", "clientcertpassword", "password",
                        "wepkey1", "wepkey2",
                        "wepkey3", "wepkey4"}, null,
                null, null, null,
                null);
        // Checks the cursor for null and for a first row at once. An empty table skips the loop,
        // and the close check below still runs.
        if(cur != null && cur.moveToFirst()){
            do {
                ContentValues cv = new ContentValues();
                boolean needEncryption = false;
                String certPassword = cur.getString(cur.getColumnIndex("clientcertpassword"));
                if(StringUtils.isNotBlank(certPassword)){
                    certPassword = CipherController.getInstance().decrypt(certPassword);
                    cv.put("clientcertpassword", CipherController.getInstance().encrypt(certPassword));
                    needEncryption = true;
                }

                String wifiPassword = cur.getString(cur.getColumnIndex("password"));
                if(StringUtils.isNotBlank(wifiPassword)){
                    wifiPassword = CipherController.getInstance().decrypt(wifiPassword);
                    cv.put("password", CipherController.getInstance().encrypt(wifiPassword));
                    needEncryption = true;
                }

                String wepKey1 = cur.getString(cur.getColumnIndex("wepkey1"));
                if(StringUtils.isNotBlank(wepKey1)){
                    wepKey1 = CipherController.getInstance().decrypt(wepKey1);
                    cv.put("wepkey1", CipherController.getInstance().encrypt(wepKey1));
                    needEncryption = true;
                }

                String wepKey2 = cur.getString(cur.getColumnIndex("wepkey2"));
                if(StringUtils.isNotBlank(wepKey2)){
                    wepKey2 = CipherController.getInstance().decrypt(wepKey2);
                    cv.put("wepkey2", CipherController.getInstance().encrypt(wepKey2));
                    needEncryption = true;
                }

                String wepKey3 = cur.getString(cur.getColumnIndex("wepkey3"));
                if(StringUtils.isNotBlank(wepKey3)){
                    wepKey3 = CipherController.getInstance().decrypt(wepKey3);
                    cv.put("wepkey3", CipherController.getInstance().encrypt(wepKey3));
                    needEncryption = true;
                }

                String wepKey4 = cur.getString(cur.getColumnIndex("wepkey4"));
                if(StringUtils.isNotBlank(wepKey4)){
                    wepKey4 = CipherController.getInstance().decrypt(wepKey4);
                    cv.put("wepkey4", CipherController.getInstance().encrypt(wepKey4));
                    needEncryption = true;
                }

                if(needEncryption) {
                    String name = cur.getString(cur.getColumnIndex("name"));
                    String where = "name=?";
                    String[] whereArgs = new String[]{name};
                    int ret = db.update("wifi", cv, where, whereArgs);
                    LogUtil.info(TAG, "encryptWifi: "+ret);
                }
            }while (cur.moveToNext());
        }

        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
    }

    /**
     * Rebuilds each non-empty proxyoption. The stored text is parsed with the flag false and
     * turned back into JSON; a non-empty ProxyPassword is replaced by its decrypted form; the JSON
     * is parsed again with the flag true; and the result is stored by network name.
     */
    private void encryptWifiProxy(SQLiteDatabase db) {
        LogUtil.info(TAG, "encryptWifiProxy");
        Cursor cur = db.query("wifi", new String[]{"name", "proxyoption"}, null,
                null, null, null,
                null);
        if(cur != null && cur.moveToFirst()){
            do{
                String proxyOption = cur.getString(cur.getColumnIndex("proxyoption"));
                // Rows without a proxy configuration are left as they are.
                if(!TextUtils.isEmpty(proxyOption)){
                    WifiProxyConfig wifiProxyConfig = WifiProxyConfig.parse(cur.getString(DBUtils.getDBColumnIndex(cur, "proxyoption")), false);
                    //encrypt the password
                    try {
                        // Goes through WifiProxyConfig.toJsonString so the password can be read
                        // and replaced under its ProxyPassword key.
                        JSONObject jsonObject = new JSONObject(WifiProxyConfig.toJsonString(wifiProxyConfig));
                        String password = jsonObject.optString("ProxyPassword");
                        if(!TextUtils.isEmpty(password)){
                            password = CipherController.getInstance().decrypt(password);
                            jsonObject.put("ProxyPassword", password);
                        }
                        // The second parse uses true where the first used false, so the same JSON
                        // is interpreted differently before being stored.
                        wifiProxyConfig = WifiProxyConfig.parse(jsonObject.toString(), true);

                        ContentValues contentValues = new ContentValues();

                        contentValues.put("proxyoption", WifiProxyConfig.toJsonString(wifiProxyConfig));
                        String name = cur.getString(cur.getColumnIndex("name"));
                        String where = "name=?";
                        String[] whereArgs = new String[]{name};
                        int ret = db.update("wifi", contentValues, where, whereArgs);
                        LogUtil.info(TAG, "encryptWifiProxy: "+ret);
                    } catch(JSONException e){
                        LogUtil.error(TAG, e);
                    }
                }
            }while (cur.moveToNext());
        }

        if(cur != null && !cur.isClosed()){
            cur.close();
        }
    }

    /**
     * Same decrypt-then-encrypt pass over clientcertpassword on exchangeaccount rows.
     */
    private void encryptExchange(SQLiteDatabase db){
        Cursor cur = db.query("exchangeaccount", new String[]{"payloaddisplayname", "clientcertpassword"}, null,
                null, null, null,
                null);
        if(cur != null && cur.moveToFirst()){
            do {
                ContentValues cv = new ContentValues();
                boolean needEncryption = false;
                String certPassword = cur.getString(cur.getColumnIndex("clientcertpassword"));
                if(StringUtils.isNotBlank(certPassword)){
                    certPassword = CipherController.getInstance().decrypt(certPassword);
                    cv.put("clientcertpassword", CipherController.getInstance().encrypt(certPassword));
                    needEncryption = true;
                }

                if(needEncryption) {
                    String name = cur.getString(cur.getColumnIndex("payloaddisplayname"));
                    // Rows are addressed by payloaddisplayname, so accounts sharing a display name
                    // all receive the value computed from whichever row is processed.
                    String where = "payloaddisplayname=?";
                    String[] whereArgs = new String[]{name};
                    int ret = db.update("exchangeaccount", cv, where, whereArgs);
                    LogUtil.info(TAG, "encryptExchange: "+ret);
                }
            }while (cur.moveToNext());
        }

        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
    }

    // Changes the Knox container password quality 69632 (0x11000) into 65536 (0x10000)
    private void updatePasswordQualityForKnoxContainer(SQLiteDatabase db) {
        // A row changes only when all three match: key 5012, profiletype 4 and the stored value
        // 69632. Any other password-quality value is left alone.
        ContentValues cv = new ContentValues();
        cv.put("policyvalue", 65536);
        // The preference flag is raised only when at least one row actually changed, so a database
        // without that value leaves it untouched.
        int ret = db.update("profile",cv, "policykey=? AND profiletype=? AND policyvalue=?",
                new String[] {String.valueOf(5012), String.valueOf(4),
                        String.valueOf(69632)});
        LogUtil.debug(TAG,"Update the password quality for knox "+ret);
        //also need to update the KNOX_PASSCODE_POLICY_CHANGED flag
        if(ret >0) TelravioPreferenceUtils.putBoolean("KNOX_PASSCODE_POLICY_CHANGED",true);

    }

    /**
     * IF EXISTS makes this a no-op for a missing table. The name is concatenated into the SQL, and
     * every call here passes a fixed table name.
     */
    private void deleteTable(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

}
