/*
 * Turns pushed Knox VPN plist profiles into GenericVpnProfile records, stores them in the
 * "genericvpn" table with their certificate files, and reports each profile's apply status.
 * savePolicy sorts the payloads and calls addVpnProfile. That method builds a profile through
 * getGenericVpnProfile, which calls parseBasicVpnProfile, the SSL, certificate, vendor and Knox
 * handlers in that order, and then saveGenericVpnProfile. loadPolicy separately asks the Samsung
 * agent service to apply what is pending. Removal sets a row's status to 2 rather than deleting
 * it. Each such write is followed by updateCache, so mPoliciesInCache, which checkPolicyCompliance
 * reads, matches the table. Writes also set a preference flag such as
 * KNOX_GENERICVPN_POLICY_CHANGED to signal that the stored policy changed.
 */
package com.telravio.directcontrol.knox.vpn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.knox.vpn19.GenericVpnProfile;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.FileUltility;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared manager; the generic type argument makes the inherited cache a list of
 * GenericVpnProfile rows read from the database.
 */
public final class KnoxVpn2Manager extends AbstractKnoxVpnManager<List<GenericVpnProfile>> {
    private static final String TAG = "KnoxVpn2Manager";
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static KnoxVpn2Manager sInstance = null;

    public static final String CERTIFICATE_USER_FILE_NAME = "telravio_cert_knox_vpn2_user.pfx";
    public static final String CERTIFICATE_CA_FILE_NAME = "telravio_cert_knox_vpn2_ca.cer";
    public static final String ROOT_CERT_KNOX_VPN_PREFIX = "ca_cert_knox_vpn_";
    public static final String USER_CERT_KNOX_VPN_PREFIX = "user_cert_knox_vpn_";
    private static final String VPN_TYPE_SSL = "ssl";
    private static final String VPN_TYPE_IPSEC = "ipsec";
    /**
     * Suffix appended to the stored certificate path columns of a superseded row by
     * renameVpnCertFileName.
     */
    private static final String CERT_FILE_DELETE_TAG = ".del";

    /**
     * Count of non-deleted cached profiles whose status is not completed; recomputed on each
     * checkPolicyCompliance call.
     */
    private int mNonCompliantPolicyNumber;
    /**
     * True when at least one cached profile is not marked deleted; also set only by
     * checkPolicyCompliance.
     */
    private boolean mDoesPolicyExist;

    private KnoxVpn2Manager(){
        // The cache starts empty; it is filled by initialize or by any method that calls
        // updateCache.
        mPoliciesInCache = new ArrayList<>();
    }

    public static KnoxVpn2Manager getInstance(){
        // Lazy creation with no locking; the first caller builds the instance and later callers
        // get the same one.
        if(sInstance == null){
            sInstance = new KnoxVpn2Manager();
        }

        return sInstance;
    }

    @Override
    public void initialize(File profilePath) {
        // The profilePath argument is not used; state comes entirely from the database rows.
        updateCache();
    }

    @Override
    public boolean savePolicy(NSDictionary profileDic) {
        // The profile's "content" entry must be an array of payload dictionaries, each carrying a
        // "type" string that decides how it is used below.
        NSObject[] payLoads =((NSArray)profileDic.objectForKey("content")).getArray();
        String vpnName = null;
        String vpnType = null;
        NSDictionary vpnDict = null;
        List<NSDictionary> rootCerts = null;
        NSDictionary userCert = null;
        for(NSObject item : payLoads) {
            NSDictionary payloadDic = (NSDictionary) item;
            NSString payloadID = (NSString) payloadDic.objectForKey("type");
            LogUtil.debug(TAG, "payloadID: " + payloadID.toString());
            // DER payloads accumulate, so several root certificates can arrive;
            // selectCACertificate later keeps only the last one.
            if(payloadID.toString().equals("com.telravio.security.der")) {
                if(rootCerts == null){
                    rootCerts = new ArrayList<>();
                }
                rootCerts.add(payloadDic);
            } else if(payloadID.toString().equals("com.telravio.security.pkcs12")) {
                // Only one client certificate is kept; a later PKCS#12 payload replaces an earlier
                // one.
                userCert = payloadDic;
            } else if(payloadID.toString().equals("com.telravio.vpn2.managed.knox")) {
                // VPN type and display name are read from the same managed payload as the VPN
                // dictionary; if several such payloads appear, the last one wins.
                vpnType = payloadDic.objectForKey("VPNType").toString();
                vpnName = payloadDic.objectForKey("UserDefinedName").toString();
                vpnDict = (NSDictionary) payloadDic.objectForKey("VPN");
            }
        }
        boolean isSaved;
        // Success depends only on whether a VPN payload was present. An unsupported VPNType still
        // returns true and raises the change flag, even though addVpnProfile then stores nothing.
        if(vpnDict != null) {
            addVpnProfile(vpnName, vpnType, vpnDict, rootCerts, userCert);
            TelravioPreferenceUtils.putBoolean("KNOX_GENERICVPN_POLICY_CHANGED", true);
            isSaved = true;
        } else {
            LogUtil.warning(TAG, "Knox vpn profile format is not supported. VpnType=" + vpnType + ", VpnName=" + vpnName);
            isSaved = false;
        }
        return isSaved;
    }

    @Override
    public void loadPolicy(){
        // Without KLMS mode active, nothing is sent to the agent and the saved profiles stay
        // pending.
        if(KLMSUtil.isKLMSModeActivated()) {
            try {
                LogUtil.info(TAG, "Knox profile received.");
                IKnoxAgentService service = SamsungAgentManager.getInstance().getKnoxAgentService();
                if (service != null) {
                    // A null service, meaning the agent is not bound, skips the call silently; a
                    // RemoteException is logged and swallowed, so callers never see a failure.
                    service.applyPendingPolicies();
                }
            } catch (RemoteException e) {
                LogUtil.warning(TAG, e);
            }
        }
    }

    @Override
    public void resetPolicy(String profileName) {
        // The prefix is removed by length only, not checked. For example,
        // "com.telravio.profile.vpn2.knox.Office" gives "Office". A shorter string throws
        // StringIndexOutOfBoundsException.
        String offeringProfileName = profileName.substring("com.telravio.profile.vpn2.knox.".length());
        String whereClause = "profile_name=?";
        String[] whereArgs = {offeringProfileName};
        ContentValues values = new ContentValues();
        // The row is kept with status 2 rather than removed. The cache reload and the change flag
        // then let the rest of the app see it as deleted.
        values.put("status", 2);
        long ret = mDbAdapter.update("genericvpn", values, whereClause, whereArgs);
        updateCache();
        TelravioPreferenceUtils.putBoolean("KNOX_GENERICVPN_POLICY_CHANGED", true);
        LogUtil.debug(TAG, "Mark generic vpn profile as deleted: " + ret);

    }

    @Override
    protected boolean isContainerPolicy(){
        return false;
    }

    @Override
    public void checkPolicyCompliance() {
        LogUtil.info(TAG, "checkExchangeAccountNonCompliance-begin");
        mDoesPolicyExist = false;
        mNonCompliantPolicyNumber = 0;

        mDoesPolicyExist = false;
        mNonCompliantPolicyNumber = 0;
        // Deleted entries are skipped entirely. For example, cached statuses of deleted, completed
        // and any other value give mDoesPolicyExist true and a count of 1.
        if(mPoliciesInCache.size() > 0){
            for(GenericVpnProfile item : mPoliciesInCache){
                if(GenericVpnProfile.STATUS_DELETED != item.status){
                    mDoesPolicyExist = true;

                    if (GenericVpnProfile.STATUS_COMPLETED != item.status) {
                        // If the status is 1, it means this profile is compliant.
                        ++mNonCompliantPolicyNumber;
                    }
                }
            }
        }
        LogUtil.info(TAG, "mDoesPolicyExist: " + mDoesPolicyExist + " mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
    }

    @Override
    public int getNonCompliantPolicyNumber() {
        // Returns the constant 0 whatever checkPolicyCompliance counted.
        return 0;
    }

    @Override
    public boolean doesPolicyExist() {
        return mDoesPolicyExist;
    }

    /**
     * Update policy cache
     */
    public void updateCache() {
        // Clearing first means a null cursor or an empty table leaves an empty cache, not stale
        // entries.
        mPoliciesInCache.clear();
        Cursor cursor = mDbAdapter.query("genericvpn", null, null, null, null, null, null);
        if ( null != cursor) {
            if (cursor.moveToFirst()) {
                do {
                    // Every row is cached, including those with deleted status, so readers must
                    // filter on status themselves.
                    GenericVpnProfile item = new GenericVpnProfile(cursor);
                    mPoliciesInCache.add(item);

                }
                while (cursor.moveToNext());
            }

            // Closes the cursor once all rows have been copied into profile objects.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public void markProfileAsDeleted(String profileName) {
        String whereClause = "profile_name=?";
        // Matches every row with this exact name. Unlike resetPolicy, no prefix is stripped and no
        // change flag is set.
        String[] whereArgs = {profileName};
        ContentValues values = new ContentValues();
        values.put("status", 2);
        long ret = mDbAdapter.update("genericvpn", values, whereClause, whereArgs);
        updateCache();
        LogUtil.debug(TAG, "Mark generic vpn profile as deleted: " + ret);
    }

    private void addVpnProfile(String name, String type, NSDictionary payload, List<NSDictionary> rootCerts, NSDictionary userCert) {
        // Only "ssl" and "ipsec" are stored; any other type is logged and dropped, though the
        // cache is still reloaded below.
        if (!type.equals(VPN_TYPE_SSL) && !type.equals(VPN_TYPE_IPSEC)) {
            LogUtil.warning(TAG, "Unknown vpn type: " + type);
        } else {
            GenericVpnProfile profileInfo = getGenericVpnProfile(name, type, payload, rootCerts, userCert);
            GenericVpnProfile profileInDB = mDbAdapter.getGenericVpnProfile(name);
            if (profileInDB != null) {
                // An identical stored profile returns early, so pushing the same profile again
                // causes no write, no file save and no cache reload.
                if (profileInDB.equals(profileInfo)) {
                    LogUtil.debug(TAG, "profile is match with DB.");
                    return;
                } else {
                    LogUtil.debug(TAG, "same name profile exist in DB, but profile has changed");
                    // The old row's certificate paths are renamed before it is marked deleted. The
                    // new row reuses the same file names, so the superseded row keeps distinct
                    // ".del" paths; only the stored columns change, not any file on disk.
                    renameVpnCertFileName(profileInDB);
                    markProfileAsDeleted(name);
                }
            }
            LogUtil.info(TAG, "vpnProfile.vendorPackage: " + profileInfo.vendorPackage);
            // Inserts a new row instead of updating the old one, so a changed profile leaves a
            // deleted row plus a fresh row under the same name.
            saveGenericVpnProfile(profileInfo);
        }
        updateCache();
    }

    public void deleteProfile(String profileName) {
        String whereClause = "profile_name=?";
        String[] whereArgs = {profileName};
        // Removes the rows outright, unlike markProfileAsDeleted, and does not reload the cache,
        // so mPoliciesInCache keeps them until the next updateCache.
        int ret = mDbAdapter.delete("genericvpn", whereClause, whereArgs);
        LogUtil.debug(TAG, "Delete generic vpn entry: " + ret);
    }


    private GenericVpnProfile getGenericVpnProfile(String name, String type, NSDictionary payload,
                                                List<NSDictionary> rootCerts, NSDictionary userCert) {
        LogUtil.debug(TAG, "getGenericVpnProfile-begin");
        // Common fields come first because the vendor type set there decides which of the later
        // sections run.
        GenericVpnProfile profile = parseBasicVpnProfile(name, type, payload);

        if (!StringUtils.equals("CiscoAnyConnect", profile.vendorType)) {
            // If the value type is Cisco AnyConnect VPN, these parameters are not supported.
            // These parameters includes "SSL"/"TLS", "ForwardRoutes" and "SplitTunnelType".
            if (type.equals(VPN_TYPE_SSL)) {
                // The SSL sub-profile is created only for non-Cisco SSL profiles; IPsec and Cisco
                // profiles leave sslProfile as GenericVpnProfile sets it.
                profile.sslProfile = new GenericVpnProfile.SSLProfile();
                NSObject value = payload.objectForKey("AuthenticationType");
                if (value != null) {
                    // Numeric keys are cast to NSNumber, so a string value here throws
                    // ClassCastException.
                    int authenticationType = ((NSNumber) value).intValue();
                    profile.sslProfile.authenticationType = authenticationType;
                }

                value = payload.objectForKey("SplitTunnelType");
                if (value != null) {
                    int splitTunnelType = ((NSNumber) value).intValue();
                    profile.sslProfile.splitTunnelType = splitTunnelType;
                }

                value = payload.objectForKey("Username");
                if (value != null) {
                    String userName = value.toString();
                    profile.sslProfile.username = userName;
                }

                value = payload.objectForKey("ForwardRoutes");
                if (value != null) {
                    // The free-text route list is split into separate entries by
                    // getForwardRoutesList.
                    List<String> forwardRoutes = getForwardRoutesList(value.toString());
                    profile.sslProfile.forwardRoutes = forwardRoutes;
                }

                value = payload.objectForKey("SSLAlgorithm");
                if (value != null) {
                    int sslAlgorithm = ((NSNumber) value).intValue();
                    profile.sslProfile.sslAlgorithm = sslAlgorithm;
                }
            }
        }

        if (userCert != null) {
            // Certificates are attached before the vendor and Knox handlers run, so those handlers
            // see the certificate fields already set on the profile.
            handleClientCertificate(userCert, profile);
        }

        NSDictionary caCert = selectCACertificate(rootCerts);
        if (caCert != null) {
            handleCACertificate(caCert, profile);
        }

        handleVendorSpecific(profile, payload);
        handleKnoxSpecific(profile, payload);
        LogUtil.debug(TAG, "getGenericVpnProfile-end");
        return profile;
    }

    private void saveGenericVpnProfile(GenericVpnProfile genericVpnProfile) {
        // The row is inserted before the certificate files are written, and a file save that fails
        // is only logged.
        long ret = DBAdapter.getDBInstance().insert("genericvpn", genericVpnProfile.toContentValues());
        if (genericVpnProfile.mUserCertData != null){
            // The certificate content string is written under the bare file name set by
            // handleClientCertificate.
            boolean saveRet = FileUltility.saveFile(genericVpnProfile.mUserCertData, genericVpnProfile.userCertFileName);
            LogUtil.debug(TAG, "save knox cert file : " + genericVpnProfile.userCertFileName + ", ret=" + saveRet);
        }

        if (genericVpnProfile.mRootCertData != null){
            // Same handling for the CA certificate, using the name set by handleCACertificate.
            boolean saveRet = FileUltility.saveFile(genericVpnProfile.mRootCertData, genericVpnProfile.caCertFileName);
            LogUtil.debug(TAG, "save knox cert file : " + genericVpnProfile.caCertFileName + ", ret=" + saveRet);
        }

        LogUtil.debug(TAG, "New enterprise vpn entry added: " + ret);
    }

    private GenericVpnProfile parseBasicVpnProfile(String name, String type, NSDictionary payload) {
        LogUtil.debug(TAG, "parseBasicVpnProfile-begin");
        GenericVpnProfile profile = new GenericVpnProfile();

        profile.profileName = name;
        profile.profileAttribute.profileName = name;
        profile.profileAttribute.vpnType = type;
        NSObject value = payload.objectForKey("VendorType");
        if (value != null) {
            profile.vendorType = value.toString();
            // VendorType is looked up in AppUtils.genericVendorPackages to find the package; a
            // type missing from that map leaves vendorPackage as the map returns it.
            profile.vendorPackage = AppUtils.genericVendorPackages.get(profile.vendorType);
            LogUtil.debug(TAG, "vendorType: " + profile.vendorType + " vendorPackage: " + profile.vendorPackage);
        } else {
            LogUtil.warning(TAG, "There is no VendorType found, fallback to check the Vendor");
            value = payload.objectForKey("Vendor");
            if (value != null) {
                LogUtil.debug(TAG, "Vendor is :" + value.toString());
                // Fallback path: the Vendor value is itself the package name, and the vendor type
                // is derived from it. For example, "net.juniper.junos.pulse.android" gives
                // vendorType "Juniper" with that same string as vendorPackage.
                profile.vendorPackage = value.toString();
                // Check Vendor type
                if (StringUtils.equals("com.cisco.anyconnect.vpn.android.samsung43", value.toString())) {
                    profile.vendorType = "CiscoAnyConnect";
                } else if (StringUtils.equals("com.f5.edge.client_ics", value.toString())) {
                    profile.vendorType = "F5";
                } else if (StringUtils.equals("net.juniper.junos.pulse.android", value.toString())) {
                    profile.vendorType = "Juniper";
                } else {
                    // An unrecognised package keeps vendorType unset, so no vendor-specific JSON
                    // is built later.
                    LogUtil.info(TAG, "unknown vendor:" + value.toString());
                }
            } else {
                LogUtil.warning(TAG, "There is no Vendor found");
            }
        }

        // For Cisco AnyConnect this whole block is skipped, so the profile keeps its defaults for
        // these fields, including isUserAuthEnabled.
        if (!StringUtils.equals("CiscoAnyConnect", profile.vendorType)) {
            // If the value type is Cisco AnyConnect VPN, these parameters are not supported.
            NSObject autoRetryObject = payload.objectForKey("AutoRetry");
            if (autoRetryObject != null) {
                boolean autoRetry = ((NSNumber) autoRetryObject).boolValue();
                profile.autoRetry = autoRetry;
            }

            NSObject enableValidateObject = payload.objectForKey("ServerCertValidation");
            if (enableValidateObject != null) {
                boolean enableValidate = ((NSNumber) enableValidateObject).boolValue();
                profile.serverCertValidation = enableValidate;
            }

            NSObject serverCertValidationConditionObject = payload.objectForKey("ServerCertValidationCondition");
            if (serverCertValidationConditionObject != null) {
                profile.serverCertValidationCondition = new ArrayList<>();
                NSObject[] payLoads = ((NSArray) serverCertValidationConditionObject).getArray();
                for (NSObject item : payLoads) {
                    // Each entry must be a numeric string such as "3"; a non-numeric entry throws
                    // NumberFormatException and aborts the parse.
                    profile.serverCertValidationCondition.add(
                            Integer.parseInt(((NSString) item).toString())
                    );
                }
            }

            NSObject frequencyObject = payload.objectForKey("ServerCertValidationFrequency");
            if (frequencyObject != null) {
                int frequency = ((NSNumber) frequencyObject).intValue();
                profile.serverCertValidationFrequency = frequency;
            }

            NSObject vpnModeOfOperationObject = payload.objectForKey("VpnModeOfOperation");
            if (vpnModeOfOperationObject != null) {
                int vpnModeOfOperation = ((NSNumber) vpnModeOfOperationObject).intValue();
                profile.vpnModeOfOperation = vpnModeOfOperation;
            }

            NSObject hostObject = payload.objectForKey("Host");
            if (hostObject != null) {
                String host = hostObject.toString();
                profile.profileAttribute.host = host;
            }

            NSObject enableUserAuthObject = payload.objectForKey("IsUserAuthEnabled");
            // Defaults to true, so a missing IsUserAuthEnabled key leaves user authentication on.
            profile.profileAttribute.isUserAuthEnabled = true;
            if (enableUserAuthObject != null) {
                boolean enableUserAuth = ((NSNumber) enableUserAuthObject).boolValue();
                profile.profileAttribute.isUserAuthEnabled = enableUserAuth;
            }
        }

        // Route type is read for every vendor, including Cisco AnyConnect.
        NSObject vpnRouteObject = payload.objectForKey("VpnRouteType");
        if (vpnRouteObject != null) {
            int vpnRouteType = ((NSNumber) vpnRouteObject).intValue();
            profile.profileAttribute.vpnRouteType = vpnRouteType;
        }

        LogUtil.debug(TAG, "parseBasicVpnProfile-end");
        return profile;
    }

    private List<String> getForwardRoutesList(String forwardRoutes) {
        List<String> forwardRouteList = null;

        if (forwardRoutes != null) {
            String[] routeStrings = forwardRoutes.split(",| |\n");
            // Arrays.asList returns a fixed-size list, so callers cannot add or remove routes in
            // it.
            forwardRouteList = Arrays.asList(routeStrings);
        }
        return forwardRouteList;
    }

    private void handleVendorSpecific(GenericVpnProfile profile, NSDictionary payload) {
        // The F5 content is built by string concatenation with single quotes and holds only the
        // logon mode; with no LogonMode, profileContent is left as it was.
        if (StringUtils.equals(profile.vendorType, "F5")) {
            NSObject value = payload.objectForKey("LogonMode");
            if (value != null) {
                String logonMode = value.toString();
                String jsonString = "{ 'logonMode': '" + logonMode + "' }";
                profile.vendorProfile.profileContent = jsonString;
            }
        } else if (StringUtils.equals(profile.vendorType, "Juniper")) {
            try {
                JSONObject jsonObject = new JSONObject();
                NSObject value = payload.objectForKey("Realm");
                if (value != null) {
                    jsonObject.put("realm", value.toString());
                }

                value = payload.objectForKey("Role");
                if (value != null) {
                    jsonObject.put("Role", value.toString());
                }

                if (profile.needUserCertificate()) {
                    // The alias uses the same prefix and profile name as the client certificate
                    // file, without the ".pfx" extension.
                    jsonObject.put("certAlias", USER_CERT_KNOX_VPN_PREFIX + profile.profileName);
                }

                // A JSONException skips this assignment, leaving profileContent as it was before.
                profile.vendorProfile.profileContent = jsonObject.toString();

            } catch (JSONException e) {
                LogUtil.warning(TAG, e);
            }
        } else if (StringUtils.equals(profile.vendorType, "CiscoAnyConnect")) {
            try {
                JSONObject jsonObjectVendor = new JSONObject();

                JSONObject jsonObject = new JSONObject();
                NSObject valueObject = payload.objectForKey("UserGroup");
                if (valueObject != null) {
                    jsonObject.put("usergroup", valueObject.toString());
                }

                valueObject = payload.objectForKey("Host");
                if (valueObject != null) {
                    jsonObject.put("host", valueObject.toString());
                }

                valueObject = payload.objectForKey("AuthMethod");
                if (valueObject != null) {
                    jsonObject.put("authentication", valueObject.toString());
                }

                valueObject = payload.objectForKey("IKEIdentity");
                if (valueObject != null) {
                    jsonObject.put("ike-identity", valueObject.toString());
                }

                valueObject = payload.objectForKey("UseCert");
                if (valueObject != null) {
                    // "usecert" carries the boolean itself; "certcommonname" is added only when it
                    // is true and then names the user certificate alias.
                    jsonObject.put("usecert", ((NSNumber) valueObject).boolValue());
                    boolean useCert = ((NSNumber) valueObject).boolValue();
                    if (useCert) {
                        jsonObject.put("certcommonname", USER_CERT_KNOX_VPN_PREFIX+profile.profileName);
                    }
                }

                // All Cisco fields are nested under a single "AnyConnectVPNConnection" key in the
                // vendor content.
                jsonObjectVendor.put("AnyConnectVPNConnection", jsonObject);
                profile.vendorProfile.profileContent = jsonObjectVendor.toString();
            } catch (JSONException e) {
                LogUtil.warning(TAG, e);
            }
        }
    }

    private void handleKnoxSpecific(GenericVpnProfile profile, NSDictionary payload) {
        // Knox-specific content is produced only for Cisco AnyConnect; other vendors leave
        // knoxProfile untouched.
        if (StringUtils.equals(profile.vendorType, "CiscoAnyConnect")) {
            try {
                JSONObject jsonObject = new JSONObject();
                NSObject valueObject = payload.objectForKey("UidPidSearchEnabled");
                if (valueObject != null) {
                    // Stored as the value's string form, not a JSON boolean.
                    jsonObject.put("uidpid_search_enabled", valueObject.toString());
                }
                profile.knoxProfile.profileContent = jsonObject.toString();
            } catch (JSONException e) {
                LogUtil.warning(TAG, e);
            }
        }
    }

    private void handleClientCertificate(NSDictionary obj, GenericVpnProfile profile) {
        LogUtil.debug(TAG, "handleClientCertificate-begin");
        NSString password = (NSString) obj.objectForKey("Password");
        if (password != null) {
            // The password is optional; without it userCertPassword keeps its default.
            profile.userCertPassword = password.toString();
        }


        // The certificate content is kept as the payload's string. It is written to disk later by
        // saveGenericVpnProfile, not here.
        String content = ((NSString) obj.objectForKey("content")).toString();
        profile.mUserCertData = content;
        String userCertFilePath = TelravioApplication.getAppInstance().getFilesDir().getAbsolutePath();
        profile.userCertFileName = USER_CERT_KNOX_VPN_PREFIX + profile.profileName + ".pfx";
        if (profile.userCertFileName.contains(File.separator)) {
            // Removing separators keeps the name a single path component under the app's files
            // directory. For example, profile name "a/b" gives "user_cert_knox_vpn_ab.pfx".
            profile.userCertFileName = profile.userCertFileName.replaceAll(File.separator, "");
        }
        profile.userCertPath = userCertFilePath + File.separator + profile.userCertFileName;
        LogUtil.debug(TAG, "handleClientCertificate-end");
    }

    private void handleCACertificate(NSDictionary obj, GenericVpnProfile profile) {
        LogUtil.debug(TAG, "handleCACertificate-begin");
        String content = ((NSString) obj.objectForKey("content")).toString();
        profile.mRootCertData = content;
        String rootCertFilePath = TelravioApplication.getAppInstance().getFilesDir().getAbsolutePath();
        // Same naming rule as the client certificate but with the root prefix and ".cer". For
        // profile "Office" this gives "ca_cert_knox_vpn_Office.cer".
        profile.caCertFileName = ROOT_CERT_KNOX_VPN_PREFIX + profile.profileName + ".cer";
        if (profile.caCertFileName.contains(File.separator)) {
            profile.caCertFileName = profile.caCertFileName.replaceAll(File.separator, "");
        }
        profile.caCertPath = rootCertFilePath + File.separator + profile.caCertFileName;
        LogUtil.debug(TAG, "handleCACertificate-end");
    }

    private NSDictionary selectCACertificate(List<NSDictionary> rootCerts) {
        NSDictionary caCert = null;
        if (rootCerts != null && rootCerts.size() > 0) {
            // Only the last DER payload is used. With three root certificates, the one at index 2
            // is chosen and the other two are ignored.
            caCert = rootCerts.get(rootCerts.size() - 1);
        }
        return caCert;
    }

    private void removeAllKnoxVpnCert(){
        Context context = TelravioApplication.getAppInstance().getApplicationContext();
        String filePath = context.getFilesDir().getAbsolutePath();

        File fileList = new File(filePath);
        // Matches both prefixes, so client and CA certificate files of every profile are removed
        // together.
        FilenameFilter filter = (dir, filename) -> (filename.startsWith(KnoxVpn2Manager.USER_CERT_KNOX_VPN_PREFIX)) ||
                (filename.startsWith(KnoxVpn2Manager.ROOT_CERT_KNOX_VPN_PREFIX));

        // list returns null if the directory cannot be read; that case deletes nothing.
        String[] fileNames = fileList.list(filter);
        if(fileNames != null) {
            for (String fileName : fileNames) {
                LogUtil.debug(TAG, "remove cert file :" + fileName);
                // Only the bare file name is passed; FileUltility.deleteFile is given no
                // directory.
                FileUltility.deleteFile(fileName);
            }
        }
    }

    public void clearKnoxVpn(){
        LogUtil.debug(TAG, "clear all vpn and app mapping to the vpn");
        ContentValues values = new ContentValues();
        values.put("status", 2);
        // Null selection marks every generic VPN row with status 2. mPoliciesInCache is not
        // reloaded here and keeps the old statuses until the next updateCache.
        mDbAdapter.update("genericvpn", values, null, null);
        TelravioPreferenceUtils.putBoolean("KNOX_GENERICVPN_POLICY_CHANGED", true);

        // Per-device app VPN is marked deleted while per-app VPN rows are removed outright; each
        // sets its own change flag.
        KnoxPerDeviceAppVpnManager.getInstance().markProfileAsDeleted("per_device_app_vpn2");
        TelravioPreferenceUtils.putBoolean("KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED", true);
        DBAdapter.getDBInstance().delete("per_app_vpn2", null, null);
        TelravioPreferenceUtils.putBoolean("KNOX_PERAPPVPN2_POLICY_CHANGED", true);

        // Certificate files are removed before the agent is told to clear, and the database
        // changes above are made whether or not the agent is reachable.
        removeAllKnoxVpnCert();
        IKnoxAgentService service = SamsungAgentManager.getInstance().getKnoxAgentService();
        if (null != service) {
            try {
                service.clearKnoxVpn();
            } catch (RemoteException e) {
                LogUtil.warning(TAG, e);
            }
        }
    }

    private void renameVpnCertFileName(GenericVpnProfile deactiveProfile) {
        ContentValues values = new ContentValues();
        // Plain string concatenation onto the stored paths; only these two columns change.
        values.put("user_cert_path", deactiveProfile.userCertPath + CERT_FILE_DELETE_TAG);
        values.put("ca_cert_path", deactiveProfile.caCertPath + CERT_FILE_DELETE_TAG);
        String whereClause = "profile_name=?";
        String[] whereArgs = {deactiveProfile.profileName};

        long ret = mDbAdapter.update("genericvpn", values, whereClause, whereArgs);
        LogUtil.debug(TAG, "renameVpnCertFileName--> ret : " + ret);
    }

    @Override
    protected String getVPNProfilePayLodID() {
        return "com.telravio.profile.vpn2.knox.payload";
    }

    @Override
    protected Set<String> getRootCertPayLoadID() {
        // A fresh set is built on each call and holds two payload identifiers.
        Set<String> payLoadSet = new HashSet<>();
        payLoadSet.add("com.telravio.profile.vpn2.knox.cacertder0");
        payLoadSet.add("com.telravio.profile.vpn2.knox.cacert0");
        return payLoadSet;
    }

    @Override
    protected String getRootCertFileName(String profileName) {
        // Gives the same name handleCACertificate builds when the profile name has no separator;
        // no stripping is done here.
        return KnoxVpn2Manager.ROOT_CERT_KNOX_VPN_PREFIX + profileName + ".cer";
    }

    @Override
    protected JSONObject getVpnProfilePayLoad(String responseTopic, String profileName) throws JSONException {
        JSONObject retJsonObj;
        // Status is read from the database row, not from mPoliciesInCache.
        GenericVpnProfile vpnProfile = mDbAdapter.getGenericVpnProfile(profileName);

        if (vpnProfile == null) {
            // The checks run in a fixed order. A missing row reports NotValid, an unmet Knox
            // precondition reports Pending, a status other than completed reports Failure, and
            // only a completed row reports Success.
            retJsonObj = getFailedJson("NotValid", responseTopic, "InValid format." );
        } else {
            if (!checkKnoxPrecondition()){
                retJsonObj = getFailedJson("Pending", responseTopic, "waiting for precondition meet");
            } else {
                if (vpnProfile.status != GenericVpnProfile.STATUS_COMPLETED) {
                    retJsonObj = getFailedJson("Failure", responseTopic, "Failed to apply policy.");
                } else{
                    retJsonObj = getJson("Success", responseTopic);
                }
            }
        }
        return retJsonObj;
    }
}
