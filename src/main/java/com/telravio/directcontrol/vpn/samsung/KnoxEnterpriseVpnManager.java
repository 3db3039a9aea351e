/*
 * Stores Knox enterprise VPN profiles that arrive as plist dictionaries in the enterprise_vpn
 * table, and keeps an in-memory list of those rows for compliance checks. savePolicy picks the
 * VPN, root certificate and PKCS12 payloads out of a profile and hands them to addVpnProfile.
 * addVpnProfile skips the write when isSameVPN finds an identical stored row; otherwise it
 * replaces that row through saveProfile, which writes certificate files and encrypts secrets. Rows
 * are inserted as STATUS_NEW, and only STATUS_DELETED is set here, by resetPolicy and
 * clearKnoxVpn. Each change raises a preference flag, and updateCache reloads the list from the
 * table.
 */
package com.telravio.directcontrol.vpn.samsung;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.knox.vpn.EnterpriseVpnKnox;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.cipher.CipherController;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.knox.vpn.AbstractKnoxVpnManager;
import com.telravio.directcontrol.knox.vpn.KnoxPerDeviceAppVpnManager;
import com.telravio.directcontrol.utilities.CertUtilility;
import com.telravio.directcontrol.utilities.FileUltility;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PListUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton manager whose cached policy type is a list of EnterpriseVpnKnox rows, one per
 * enterprise_vpn row. Several instance fields carry state from one call to the next, so the order
 * of calls inside saveProfile matters.
 */
public final class KnoxEnterpriseVpnManager extends AbstractKnoxVpnManager<List<EnterpriseVpnKnox>> {
    private static final String TAG = "KnoxEnterpriseVpnManager";

    /**
     * Type names as sent in the VPNType payload key; getVpnType turns an exact match into the
     * matching Knox name below, for example "AnyConnect" into "anyconnect".
     */
    public static final String CLOUD_TYPE_ANYCONNECT = "AnyConnect";
    public static final String CLOUD_TYPE_KEYVPN = "KeyVPN";

    public static final String KNOX_TYPE_ANYCONNECT = "anyconnect";
    public static final String KNOX_TYPE_KEYVPN = "key_vpn";

    /**
     * Values of the AuthMethod key. isSameVPN compares no certificates for AUTH_MODE_PSK, compares
     * the CA certificate for every other mode, and also compares the user certificate for
     * AUTH_MODE_CERTIFICATE.
     */
    public static final int AUTH_MODE_CERTIFICATE = 1;
    public static final int AUTH_MODE_PSK = 2;
    public static final int AUTH_MODE_HYBRID_RSA = 3;
    public static final int AUTH_MODE_EAP_MD5 = 4;
    public static final int AUTH_MODE_EAP_MSCHAPV2 = 5;

    /* Telravio profile status */
    public static final int STATUS_NEW = 0;
    /**
     * Values of the status column. checkPolicyCompliance treats a row as compliant only at
     * STATUS_COMPLETED and ignores STATUS_DELETED rows.
     */
    public static final int STATUS_COMPLETED = 1;
    public static final int STATUS_DELETED = 2;

    /* enterprise vpn is default route enabled or not */
    public static final int ENTERPRISE_VPN_IS_DEFAULT_ROUTE_ENABLED = 1;
    public static final int ENTERPRISE_VPN_IS_DEFAULT_ROUTE_DISABLED = 0;

    public static final String CERTIFICATE_USER_FILE_NAME
            = "telravio_cert_knox_vpn_user.pfx";
    public static final String CERTIFICATE_CA_FILE_NAME
            = "telravio_cert_knox_vpn_ca.pfx";
    /**
     * File name prefixes that removeAllKnoxVpnCert matches when deleting certificate files.
     * handleClientCertificate and handleCACertificate build their file names from the same literal
     * text.
     */
    public static final String USER_CERT_VPN_PREFIX = "user_cert_knox_vpn_";
    public static final String ROOT_CERT_VPN_PREFIX = "ca_cert_knox_vpn_";

    public static final String MOCANA_VPN_CLIENT_PACKAGENAME = "com.mocana.vpn.android";

    /**
     * Written to the target column of every row that saveProfile inserts.
     */
    public static final int TARGET_KNOX = 1;

    /**
     * Output of handleCACertificate and handleClientCertificate, read by saveProfile right after
     * each handler runs. They live on the singleton, so they keep their values between calls and
     * are reassigned only when the matching handler runs.
     */
    private String mCACertPath;
    private String mCACertPassword;
    private String mClientCertPath;
    private String mClientCertPassword;
    /**
     * Set at the start of saveProfile and used by both certificate handlers to name their files,
     * so it has to be assigned before either handler is called.
     */
    private String mProfileName;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static KnoxEnterpriseVpnManager sInstance = null;

    /**
     * Only prepares an empty list for the inherited cache. The list is filled later, by initialize
     * or updateCache.
     */
    private KnoxEnterpriseVpnManager() {
        mPoliciesInCache = new ArrayList<EnterpriseVpnKnox>();
    }

    public static KnoxEnterpriseVpnManager getInstance() {
        if (sInstance == null) {
            sInstance = new KnoxEnterpriseVpnManager();
        }

        return sInstance;
    }

    @Override
    public void initialize(File savedProfile) {
        updateCache();
    }

    /**
     * Results of the last checkPolicyCompliance run. Until the first run they read false and 0.
     */
    private boolean mDoesPolicyExist = false;
    private int mNonCompliantPolicyNumber = 0;

    @Override
    public void checkPolicyCompliance() {
        LogUtil.info(TAG, "checkExchangeAccountNonCompliance-begin");

        mDoesPolicyExist = false;
        mNonCompliantPolicyNumber = 0;
        if (mPoliciesInCache.size() > 0) {
            for (EnterpriseVpnKnox account : mPoliciesInCache) {
                if(STATUS_DELETED != account.status) {
                    mDoesPolicyExist = true;
                    if(STATUS_COMPLETED != account.status) {
                        mNonCompliantPolicyNumber++;
                    }
                }
            }
        }
        LogUtil.info(TAG, "mDoesPolicyExist: "+mDoesPolicyExist+" mNonCompliantPolicyNumber: "+mNonCompliantPolicyNumber);
    }

    @Override
    public boolean doesPolicyExist() {
        return mDoesPolicyExist;
    }

    @Override
    public int getNonCompliantPolicyNumber() {
        return 0;
    }


    @Override
    public boolean savePolicy(NSDictionary profileDict) {
        String vpnType = null;
        String vpnName = null;
        NSDictionary vpnDict = null;
        List<NSDictionary> rootCertDicts = null;
        List<NSDictionary> rootDERCertDicts = null;
        NSDictionary userCertDict = null;

        NSObject[] payloadContent = ((NSArray)profileDict.objectForKey("content")).getArray();
        for(NSObject payload: payloadContent)
        {
            NSDictionary payloadDict = (NSDictionary) payload;
            NSString payloadID = (NSString)payloadDict.objectForKey("type");
            LogUtil.debug(TAG, "payloadID: " + payloadID.toString());

            // Type strings are compared exactly and case-sensitively. A payload with any other
            // type is ignored.
            if(payloadID.toString().equals("com.telravio.security.root")) {
                if(rootCertDicts == null) {
                    rootCertDicts = new ArrayList<NSDictionary>();
                }
                rootCertDicts.add(payloadDict);
            } else if(payloadID.toString().equals("com.telravio.security.der")) {
                if(rootDERCertDicts == null) {
                    rootDERCertDicts = new ArrayList<NSDictionary>();
                }
                rootDERCertDicts.add(payloadDict);
            } else if(payloadID.toString().equals("com.telravio.security.pkcs12")) {
                userCertDict = payloadDict;
            } else if(payloadID.toString().equals("com.telravio.vpn.managed.knox")) {
                // A VPN payload must carry VPNType and UserDefinedName; calling toString on either
                // when it is absent throws a NullPointerException.
                vpnType = payloadDict.objectForKey("VPNType").toString();
                vpnName = payloadDict.objectForKey("UserDefinedName").toString();
                vpnDict = (NSDictionary)payloadDict.objectForKey("VPN");
            }
        }

        boolean ret = false;
        if(vpnDict != null) {
            addVpnProfile(vpnName, vpnType, vpnDict,
                    rootCertDicts, rootDERCertDicts, userCertDict);
            // Set whenever a VPN payload was present, even when addVpnProfile found an identical
            // row and wrote nothing.
            TelravioPreferenceUtils.putBoolean("KNOX_VPN_POLICY_CHANGED", true);
            ret = true;
        }

        return ret;
    }

    @Override
    public void loadPolicy() {
        boolean isKnoxModeActivated = KLMSUtil.isKLMSModeActivated();
        if (isKnoxModeActivated) {
            try {
                LogUtil.info(TAG, "Knox profile received.");
                IKnoxAgentService knoxService = SamsungAgentManager.getInstance().getKnoxAgentService();
                if (knoxService != null) {
                    knoxService.applyPendingPolicies();
                }
            } catch (RemoteException e) {
                LogUtil.warning(TAG, e);
            }
        }
    }

    /**
     * Clears the list first so that rows no longer in the table disappear. It then adds every row,
     * including STATUS_DELETED ones, so later readers must filter by status. A null cursor or an
     * empty table leaves the list empty.
     */
    public void updateCache() {
        mPoliciesInCache.clear();

        Cursor cursor =
                mDbAdapter.query("enterprise_vpn", null, null, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    EnterpriseVpnKnox account = new EnterpriseVpnKnox(cursor);
                    mPoliciesInCache.add(account);
                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public void resetPolicy(String name) {
        // name must start with "com.telravio.profile.vpn.knox."; for example
        // "com.telravio.profile.vpn.knox.Corp" becomes "Corp". A shorter name makes substring
        // throw.
        String vpnName = name.substring("com.telravio.profile.vpn.knox.".length());

        String where = "name=?";
        String[] args = new String[] { vpnName };

        ContentValues cv = new ContentValues();
        cv.put("status", STATUS_DELETED);

        long result = mDbAdapter.update("enterprise_vpn", cv, where, args);
        updateCache();
        TelravioPreferenceUtils.putBoolean("KNOX_VPN_POLICY_CHANGED", true);
        LogUtil.debug(TAG, "Mark vpn profile as deleted: " + result);
    }

    /**
     * Decides between keeping and replacing a stored profile. An identical row ends the call with
     * no write and no cache reload. A differing row is deleted and re-inserted by saveProfile, so
     * a changed profile goes back to STATUS_NEW. A name that is not stored goes straight to
     * insertion.
     */
    private void addVpnProfile(String name, String type, NSDictionary dict,
                               List<NSDictionary> rootCertDicts, List<NSDictionary> rootDERCertDicts,
                               NSDictionary userCertDict) {

        if (existInDB(name)) {
            boolean isSame = isSameVPN(name, type, dict, rootCertDicts, rootDERCertDicts,userCertDict);
            if (isSame) {
                LogUtil.debug(TAG, "Same profile exist in DB:" + isSame);
                return;
            } else {
                LogUtil.debug(TAG, "delete profile from db.");
                deleteFromDB(name);
            }
        }
        LogUtil.debug(TAG, "save vpn profile to DB");
        saveProfile(name, type, dict, rootCertDicts, rootDERCertDicts, userCertDict);
        updateCache();
    }

    /**
     * Removes the row outright. Unlike resetPolicy, it neither reloads the cache, nor sets the
     * change flag, nor deletes certificate files.
     */
    public void deleteProfile(String name) {
        String where = "name=?";
        String[] args = new String[] { name };

        int result = mDbAdapter.delete("enterprise_vpn", where, args);
        LogUtil.debug(TAG, "Delete enterprise vpn entry: " + result);
    }

    /**
     * Builds one row from the VPN dictionary and inserts it. Most keys are written only when
     * present in the dictionary. is_smartcard_enabled, password, psk, user_name, id, target and
     * status are always written. Secrets are passed through CipherController before storage. Casts
     * to NSNumber throw if a key holds a different plist type.
     */
    public void saveProfile(String name, String type, NSDictionary dict,
                            List<NSDictionary> rootCertDicts,List<NSDictionary> rootDERCertDicts,
                            NSDictionary userCertDict) {
        // Must come first, because handleClientCertificate and handleCACertificate read it to name
        // their files.
        mProfileName = name;
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("type", getVpnType(type));


        NSObject obj = dict.objectForKey("Host");
        if (obj != null) {
            String host = obj.toString();
            cv.put("host", host);
        }

        obj = dict.objectForKey("AuthMethod");
        if (obj != null) {
            cv.put("auth_method", ((NSNumber) obj).intValue());
        }

        NSObject backupServerEnabledObj = dict.objectForKey("BackupServerEnabled");
        if (backupServerEnabledObj != null) {
            cv.put("backup_server_enabled", ((NSNumber) backupServerEnabledObj).boolValue());
        }

        NSObject backupVpnServerObj = dict.objectForKey("BackupVPNServer");
        if (backupVpnServerObj != null) {
            String backupVPNServer = backupVpnServerObj.toString();
            cv.put("backup_vpn_server", backupVPNServer);
        }

        NSObject deadPeerDetectObj = dict.objectForKey("DeadPeerDetect");
        if (deadPeerDetectObj != null) {
            cv.put("dead_peer_detect", ((NSNumber) deadPeerDetectObj).boolValue());
        }

        NSObject forwardRoutesObj = dict.objectForKey("ForwardRoutes");
        if (forwardRoutesObj != null) {
            List<String> forwardRoutes = getForwardRoutesList(forwardRoutesObj.toString());
            cv.put("forward_routes", getForwardRoutesString(forwardRoutes));
        }

        NSObject groupNameObj = dict.objectForKey("GroupName");
        if (groupNameObj != null) {
            String groupName = groupNameObj.toString();
            cv.put("group_name", groupName);
        }

        NSObject ipsecIdTypeObj = dict.objectForKey("IPSecIDType");
        if (ipsecIdTypeObj != null) {
            cv.put("ipsec_id_type", ((NSNumber) ipsecIdTypeObj).intValue());
        }

        cv.put("id", "");

        NSObject ikeVersionObj = dict.objectForKey("IKEVersion");
        if (ikeVersionObj != null) {
            cv.put("ike_version", ((NSNumber) ikeVersionObj).intValue());
        }

        NSObject isDefaultRouteEnabledObj = dict.objectForKey("IsDefaultRouteEnabled");
        if (isDefaultRouteEnabledObj != null) {
            cv.put("is_default_troute_enabled", ((NSNumber) isDefaultRouteEnabledObj).boolValue());
        }

        NSObject isSmartcardEnabledObj = dict.objectForKey("IsSmartcardEnabled");
        // Unlike the other boolean keys, this column is always written, and it defaults to false
        // when the key is absent.
        boolean isSmartcardEnabled = false;
        if (isSmartcardEnabledObj != null) {
            isSmartcardEnabled = ((NSNumber) isSmartcardEnabledObj).boolValue();
        }

        cv.put("is_smartcard_enabled", isSmartcardEnabled);

        NSObject isUserAuthEnabledObj = dict.objectForKey("IsUserAuthEnabled");
        if (isUserAuthEnabledObj != null) {
            cv.put("is_user_auth_enabled", ((NSNumber) isUserAuthEnabledObj).boolValue());
        }

        NSObject mobikeEnabledObj = dict.objectForKey("MobikeEnabled");
        if (mobikeEnabledObj != null) {
            cv.put("mobike_enabled", ((NSNumber) mobikeEnabledObj).boolValue());
        }

        NSObject p1DhGroupObj = dict.objectForKey("P1DHGroup");
        if (p1DhGroupObj != null) {
            cv.put("p1dh_group", ((NSNumber) p1DhGroupObj).intValue());
        }

        NSObject p1ModeObj = dict.objectForKey("P1Mode");
        if (p1ModeObj != null) {
            cv.put("p1mode", ((NSNumber) p1ModeObj).intValue());
        }

        String password;
        NSObject passwordObj = dict.objectForKey("Password");
        if (passwordObj == null)
            password = "";
        else
            password = passwordObj.toString();

        // An absent password is stored as the encryption of the empty string, so the column always
        // holds a value that isSameVPN can decrypt.
        cv.put("password", CipherController.getInstance().encrypt(password));

        NSObject pfsObj = dict.objectForKey("PFS");
        if (pfsObj != null) {
            cv.put("pfs", ((NSNumber) pfsObj).boolValue());
        }

        NSObject pskObj = dict.objectForKey("PSK");
        if (pskObj != null) {
            String psk = pskObj.toString();
            cv.put("psk", CipherController.getInstance().encrypt(psk));
        } else {
            // When PSK is absent an empty string is stored without encryption, whereas a present
            // PSK is encrypted.
            cv.put("psk", "");
        }

        NSObject splitTunnelTypeObj = dict.objectForKey("SplitTunnelType");
        if (splitTunnelTypeObj != null) {
            cv.put("split_tunnel_type", ((NSNumber) splitTunnelTypeObj).intValue());
        }

        NSObject suiteBTypeObj = dict.objectForKey("SuiteBType");
        if (suiteBTypeObj != null) {
            cv.put("suite_b_type", ((NSNumber)suiteBTypeObj).intValue());
        }

        NSObject usernameObj = dict.objectForKey("Username");
        if (usernameObj != null) {
            String userName = usernameObj.toString();
            cv.put("user_name", userName);
        } else {
            cv.put("user_name", "");
        }
        // Client certificate columns are filled only when the profile carried a PKCS12 payload.
        // The handler writes the file and sets the path and password fields read just below.
        if(userCertDict != null) {
            handleClientCertificate(userCertDict);
            if(mClientCertPath != null) {
                cv.put("user_cert_path", mClientCertPath);
            }

            if(mClientCertPassword != null) {
                cv.put("user_cert_pwd", CipherController.getInstance().encrypt(mClientCertPassword));
            }
        }

        // The Knox version picks the CA source. Devices older than Knox 2.0 use the root payloads,
        // which may carry a password, while newer devices use the DER payloads. In both cases the
        // last payload in the list is used.
        if(KnoxVersionUtil.isKnox20Less()) {
            LogUtil.debug(TAG, "KNOX1 device, handle CA certificate with P12 format");
            NSDictionary rootCertDict = selectCACertificate(rootCertDicts);
            if(rootCertDict != null) {
                handleCACertificate(rootCertDict);
                if(mCACertPath != null) {
                    cv.put("ca_cert_path", mCACertPath);
                }

                if(mCACertPassword != null) {
                    cv.put("ca_cert_pwd", CipherController.getInstance().encrypt(mCACertPassword));
                }
            }
        } else {
            LogUtil.debug(TAG, "KNOX2 device, handle CA certificate with DER format");
            NSDictionary rootDERCertDict = selectCACertificate(rootDERCertDicts);
            if(rootDERCertDict != null) {
                handleCACertificate(rootDERCertDict);
                if(mCACertPath != null) {
                    cv.put("ca_cert_path", mCACertPath);
                }

                if(mCACertPassword != null) {
                    cv.put("ca_cert_pwd", CipherController.getInstance().encrypt(mCACertPassword));
                }
            }
        }

        // New rows always start at STATUS_NEW, so checkPolicyCompliance counts them as
        // non-compliant until their status changes.
        cv.put("target", TARGET_KNOX);
        cv.put("status", STATUS_NEW);

        long result = DBAdapter.getDBInstance().insert("enterprise_vpn", cv);
        LogUtil.debug(TAG, "New enterprise vpn entry added: " + result);
    }

    /**
     * Case-sensitive mapping of the cloud type names; any other value passes through unchanged.
     * Example: "KeyVPN" becomes "key_vpn", while "keyvpn" stays "keyvpn". A null type throws.
     */
    private String getVpnType(String originalType) {
        if (originalType.equals(CLOUD_TYPE_ANYCONNECT)) {
            originalType = KNOX_TYPE_ANYCONNECT;
        } else if (originalType.equals(CLOUD_TYPE_KEYVPN)) {
            originalType = KNOX_TYPE_KEYVPN;
        }

        return originalType;
    }

    /**
     * Splits on a comma, a single space or a newline, and trailing empty entries are dropped. The
     * result of Arrays.asList is a fixed-size list backed by the array. A null input returns null.
     */
    private List<String> getForwardRoutesList(String routes) {
        List<String> list = null;
        if (routes != null) {
            String data[] = routes.split(",| |\n");
            list = Arrays.asList(data);
        }
        return list;
    }

    /**
     * Joins with commas, which is the format that isSameVPN splits back apart. A null list gives
     * an empty string.
     */
    private String getForwardRoutesString(List<String> routes) {
        String forwardRoutes = "";
        if(routes != null) {
            forwardRoutes =  StringUtils.join(routes, ',');
        }

        return forwardRoutes;
    }

    /**
     * Saves the PKCS12 content as user_cert_knox_vpn_<profile name>.pfx, with path separators
     * removed from the name. For example, with "/" as the separator, "Sales/EU" gives
     * user_cert_knox_vpn_SalesEU.pfx. The recorded path is the files directory plus the file name,
     * and it is set whether or not saveFile reported success.
     */
    private void handleClientCertificate(NSDictionary payloadDict) {
        LogUtil.debug(TAG,"handleClientCertificate-begin");
        String certData;
        String certFileName;
        NSString certPassword;//password may be null if no password
        certPassword = (NSString)payloadDict.objectForKey("Password");
        // The password field is cleared when the payload carries none.
        mClientCertPassword = certPassword != null ? certPassword.toString() : null;
        certFileName = "user_cert_knox_vpn_" + mProfileName + ".pfx";
        certData = ((NSString)payloadDict.objectForKey("content")).toString();
        if (certFileName.contains(File.separator)) {
            certFileName = certFileName.replaceAll(File.separator, "");
        }
        boolean ret = FileUltility.saveFile(certData, certFileName);
        LogUtil.debug(TAG,"FileUltility.saveFile: "+ret);

        String filePath = TelravioApplication.getAppInstance().getFilesDir().getAbsolutePath();
        mClientCertPath = filePath + "/" + certFileName;
        LogUtil.debug(TAG,"handleClientCertificate-end");
    }

    /**
     * Like handleClientCertificate, but it uses a .cer extension and deletes any existing file of
     * that name before saving. mCACertPassword becomes null when the payload has no password.
     */
    private void handleCACertificate(NSDictionary payloadDict) {
        LogUtil.debug(TAG,"handleCACertificate-begin");
        String certData;
        String certFileName;
        NSString certPassword;//password may be null if no password
        certPassword = (NSString)payloadDict.objectForKey("Password");
        mCACertPassword = certPassword != null ? certPassword.toString() : null;
        certFileName = "ca_cert_knox_vpn_" + mProfileName + ".cer";
        if (certFileName.contains(File.separator)) {
            // replaceAll treats the separator as a regular expression; "/" has no special meaning
            // there, so it is removed literally.
            certFileName = certFileName.replaceAll(File.separator, "");
        }

        if (FileUltility.isFileExisting(certFileName)) {
            FileUltility.deleteFile(certFileName);
        }

        certData = ((NSString)payloadDict.objectForKey("content")).toString();
        boolean ret = FileUltility.saveFile(certData, certFileName);
        LogUtil.debug(TAG,"FileUltility.saveFile: "+ret);

        String filePath = TelravioApplication.getAppInstance().getFilesDir().getAbsolutePath();
        mCACertPath = filePath + "/" + certFileName;
        LogUtil.debug(TAG,"handleCACertificate-end");
    }

    /**
     * Returns true only when the stored and new passwords match, where two nulls count as equal,
     * and the new content matches the stored file. Only the file name part of filePath is passed
     * to the comparison. A null payloadDict throws, and the catch in isSameVPN turns that into
     * false.
     */
    private boolean compareUserCert(NSDictionary payloadDict, String filePath, String oldCertPwd) {
        boolean result = true;
        String newCertData;
        String password = null;
        NSString certPassword = (NSString) payloadDict.objectForKey("Password");
        if (certPassword != null) {
            password = certPassword.toString();
        }
        newCertData = ((NSString) payloadDict.objectForKey("content")).toString();
        File file = new File(filePath);
        if (!TextUtils.equals(oldCertPwd, password) ||
                !CertUtilility.compareCertWithCertFile(newCertData, file.getName())) {
            LogUtil.debug(TAG, "cert is not the same");
            result = false;
        }
        LogUtil.debug(TAG, "compareUserCert-->result:" + result);
        return result;
    }

    /**
     * Compares the CA payload that saveProfile would choose against the stored file. If the new
     * profile has no CA payload for this Knox version, the result stays true. Passwords are
     * compared only before Knox 2.0, matching what saveProfile stores.
     */
    private boolean compareCACert(List<NSDictionary> rootCertDicts, List<NSDictionary> rootDERCertDicts,
                                  String oldFilePath, String oldPwd) {
        boolean result = true;
        String newCertData;
        if (KnoxVersionUtil.isKnox20Less()) {
            NSDictionary rootCertDict = selectCACertificate(rootCertDicts);
            if (rootCertDict != null) {
                String newCertPwd = null;
                NSString certPassword = (NSString) rootCertDict.objectForKey("Password");
                if (certPassword != null) {
                    newCertPwd = certPassword.toString();
                }
                newCertData = ((NSString) rootCertDict.objectForKey("content")).toString();
                File file = new File(oldFilePath);
                if (!TextUtils.equals(newCertPwd, oldPwd) ||
                        !CertUtilility.compareCertWithCertFile(newCertData, file.getName())) {
                    result = false;
                }
            }
        } else {
            NSDictionary rootDERCertDict = selectCACertificate(rootDERCertDicts);
            if (rootDERCertDict != null) {
                newCertData = ((NSString) rootDERCertDict.objectForKey("content")).toString();
                File file = new File(oldFilePath);
                if (!CertUtilility.compareCertWithCertFile(newCertData, file.getName())) {
                    result = false;
                }
            }
        }

        LogUtil.debug(TAG, "compareCACert-->result:" + result);
        return result;
    }


    /**
     * Compares the stored row with the incoming profile field by field and returns false at the
     * first difference, which makes addVpnProfile replace the row. Absent keys count as 0, false
     * or empty, matching the defaults used on save. Any exception, such as a bad cast or a null
     * certificate dictionary, is logged and treated as different. The cursor is closed in every
     * path by the finally block.
     */
    private boolean isSameVPN(String name, String type, NSDictionary dict,
                              List<NSDictionary> rootCertDicts, List<NSDictionary> rootDERCertDicts,
                              NSDictionary userCertDict) {
        String where = "name=?";
        String args[] = new String[1];
        args[0] = name;
        Cursor cursor = null;

        boolean result = false;
        try {
            cursor = mDbAdapter.query("enterprise_vpn", null, where, args, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (!cursor.moveToFirst()) {
                    LogUtil.debug(TAG, "cursor move to first fail, return false");
                    return false;
                }


                if (!isSame(name, cursor.getString(cursor.getColumnIndex("name")))) {
                    LogUtil.debug(TAG, "name is not same return false");
                    return false;
                }

                // The incoming type is mapped exactly as saveProfile maps it, so that "AnyConnect"
                // matches a stored "anyconnect".
                if (!isSame(getVpnType(type), cursor.getString(cursor.getColumnIndex("type")))) {
                    LogUtil.debug(TAG, "type is not same return false");
                    return false;
                }

                if (!isSame(dict.objectForKey("Host"), cursor.getString(cursor.getColumnIndex("host")))) {
                    LogUtil.debug(TAG, "Host is not same return false");
                    return false;
                }

                // If AuthMethod is absent, result stays false and the check below rejects the
                // profile, even when the stored row also lacks it.
                NSNumber num = (NSNumber) dict.objectForKey("AuthMethod");
                if (num != null) {
                    int authMethod = num.intValue();
                    result = (authMethod == cursor.getInt(cursor.getColumnIndex("auth_method")));

                    if (result) {
                        // PSK profiles skip the certificate checks entirely; every other mode
                        // needs the CA comparison to pass.
                        if (authMethod == AUTH_MODE_PSK) {
                            result = true;
                        } else {
                            String caCertPath = cursor.getString(cursor.getColumnIndex("ca_cert_path"));
                            String caCertPwd = CipherController.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("ca_cert_pwd")));
                            result = compareCACert(rootCertDicts, rootDERCertDicts, caCertPath, caCertPwd);

                            if (result && authMethod == AUTH_MODE_CERTIFICATE) {
                                String userCertPath = cursor.getString(cursor.getColumnIndex("user_cert_path"));
                                String userCertPwd = CipherController.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("user_cert_pwd")));
                                result = compareUserCert(userCertDict, userCertPath, userCertPwd);
                            }
                            LogUtil.debug(TAG, "compare cert result : " + result);
                        }

                    }
                }

                if (!result) {
                    LogUtil.debug(TAG, "authMethod or cert is not same return false;");
                    return false;
                }


                // Boolean columns are read as integers, and any non-zero value counts as true. An
                // absent key counts as false, so it matches a stored 0.
                if (!isSame(dict.objectForKey("BackupServerEnabled"),
                        cursor.getInt(cursor.getColumnIndex("backup_server_enabled")) != 0)) {
                    LogUtil.debug(TAG, "BackupServerEnabled is not same return false");
                    return false;
                }

                if (!isSame(dict.objectForKey("BackupVPNServer"),
                        cursor.getString(cursor.getColumnIndex("backup_vpn_server")))) {
                    LogUtil.debug(TAG, "BackupVPNServer is not same return false");
                    return false;
                }

                if (!isSame(dict.objectForKey("DeadPeerDetect"),
                        cursor.getInt(cursor.getColumnIndex("dead_peer_detect")) != 0)) {
                    LogUtil.debug(TAG, "DeadPeerDetect is not same return false");
                    return false;
                }

                // When both sides have routes they are compared as sets. When only one side has
                // them, the profiles differ. When neither has them, they match.
                NSObject obj = dict.objectForKey("ForwardRoutes");
                String forwardRoutesInDB = cursor.getString(cursor.getColumnIndex("forward_routes"));
                if (obj != null && forwardRoutesInDB != null) {
                    List<String> forwardRoutes = getForwardRoutesList(obj.toString());
                    // Split on commas only, because saveProfile stored the routes joined with
                    // commas.
                    String forwardRoutes2[] = forwardRoutesInDB.split(",");

                    if (!isSame(forwardRoutes, forwardRoutes2)) {
                        LogUtil.debug(TAG, "forwardRoutes is not same return false");
                        return false;
                    }
                } else if (obj != null || forwardRoutesInDB != null){
                    LogUtil.debug(TAG, "forwardRoutes2 is not same return false");
                    return false;
                }

                if (!isSame(dict.objectForKey("GroupName"),
                        (cursor.getString(cursor.getColumnIndex("group_name"))))) {
                    LogUtil.debug(TAG, "GroupName is not same return false");
                    return false;
                }

                // For integer keys, an absent key compares as 0.
                if (!isSame(dict.objectForKey("IPSecIDType"),
                        cursor.getInt(cursor.getColumnIndex("ipsec_id_type")))) {
                    LogUtil.debug(TAG, "IPSecIDType is not same return false");
                    return false;
                }

                if (!isSame(dict.objectForKey("IKEVersion"),
                        cursor.getInt(cursor.getColumnIndex("ike_version")))) {
                    LogUtil.debug(TAG, "IKEVersion is not same return false");
                    return false;
                }

                if (!isSame(dict.objectForKey("IsDefaultRouteEnabled"),
                        cursor.getInt(cursor.getColumnIndex("is_default_troute_enabled")) != 0)) {
                    LogUtil.debug(TAG, "IsDefaultRouteEnabled is not same return false");
                    return false;
                }

                if (!isSame(dict.objectForKey("IsSmartcardEnabled"),
                        cursor.getInt(cursor.getColumnIndex("is_smartcard_enabled")) != 0)) {
                    LogUtil.debug(TAG, "IsSmartcardEnabled is not same return false");
                    return false;
                }

                if (!isSame(dict.objectForKey("IsUserAuthEnabled"),
                        cursor.getInt(cursor.getColumnIndex("is_user_auth_enabled")) != 0)) {
                    LogUtil.debug(TAG, "IsUserAuthEnabled is not same return false");
                    return false;
                }

                if (!isSame(dict.objectForKey("MobikeEnabled"),
                        cursor.getInt(cursor.getColumnIndex("mobike_enabled")) != 0)) {
                    LogUtil.debug(TAG, "MobikeEnabled is not same return false");
                    return false;
                }

                if (!isSame(dict.objectForKey("P1DHGroup"),
                        cursor.getInt(cursor.getColumnIndex("p1dh_group")))) {
                    LogUtil.debug(TAG, "P1DHGroup is not same return false");
                    return false;
                }

                if (!isSame(dict.objectForKey("P1Mode"),
                        cursor.getInt(cursor.getColumnIndex("p1mode")))) {
                    LogUtil.debug(TAG, "P1Mode is not same return false");
                    return false;
                }

                // The stored password is decrypted before comparison. Because compareString treats
                // null and empty alike, an absent Password key matches a stored empty password.
                String password = CipherController.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("password")));
                if (!isSame(dict.objectForKey("Password"),
                        password)) {
                    LogUtil.debug(TAG, "Password is not same return false");
                    return false;
                }

                if (!isSame(dict.objectForKey("PFS"),
                        cursor.getInt(cursor.getColumnIndex("pfs")) != 0)) {
                    LogUtil.debug(TAG, "PFS is not same return false");
                    return false;
                }

                if (!isSame(dict.objectForKey("PSK"),
                        CipherController.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("psk"))))) {
                    LogUtil.debug(TAG, "PSK is not same return false");
                    return false;
                }

                if (!isSame(dict.objectForKey("SplitTunnelType"),
                        cursor.getInt(cursor.getColumnIndex("split_tunnel_type")))) {
                    LogUtil.debug(TAG, "SplitTunnelType is not same return false");
                    return false;
                }

                if (!isSame(dict.objectForKey("SuiteBType"),
                        cursor.getInt(cursor.getColumnIndex("suite_b_type")))) {
                    LogUtil.debug(TAG, "SuiteBType is not same return false");
                    return false;
                }

                if (!isSame(dict.objectForKey("Username"),
                        (cursor.getString(cursor.getColumnIndex("user_name"))))) {
                    LogUtil.debug(TAG, "Username is not same return false");
                    return false;
                }

            } else {
                LogUtil.debug(TAG, "no data in db, return false");
                return false;
            }
        } catch (Exception e) {
            LogUtil.error(TAG, e);
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return true;
    }

    /**
     * String form of the plist value compared under compareString's rules; null stays null.
     */
    private boolean isSame(NSObject obj, String val) {
        String objValue = null;
        if (obj != null) {
            objValue = obj.toString();
        }

        return compareString(objValue, val);
    }

    /**
     * Absent values count as 0. A non-number value throws ClassCastException, which isSameVPN
     * catches.
     */
    private boolean isSame(NSObject obj, int val) {
        int objValue = 0;
        if (obj != null) {
            objValue = ((NSNumber) obj).intValue();
        }

        return (objValue == val);
    }

    /**
     * Absent values count as false. A non-number value throws ClassCastException.
     */
    private boolean isSame(NSObject obj, boolean val) {
        boolean objValue = false;
        if (obj != null) {
            objValue = ((NSNumber) obj).boolValue();
        }

        return (objValue == val);
    }

    private boolean isSame(String str1, String str2) {
        return compareString(str1, str2);
    }

    /**
     * Null and empty strings count as equal; otherwise both values must be non-null and identical.
     * Example: null against "" gives true, "a" against null gives false, and "a" against "a" gives
     * true.
     */
    private boolean compareString(String str1, String str2) {
        return (StringUtils.isEmpty(str1) && StringUtils.isEmpty(str2))
                || (str1 != null && str2 != null && StringUtils.equals(str1, str2));
    }

    /**
     * Order-insensitive comparison of sizes and membership: every array entry must be in the list.
     * Duplicates are not counted. For example, list [a, b] against array [a, a] gives true,
     * because the sizes match and both "a" entries are found. Two nulls are equal, while one null
     * is not.
     */
    private boolean isSame(List<String> list1, String[] list2) {
        boolean ret = false;

        if(list1 == null || list2 == null) {
            ret = (list1 == null && list2 == null) ;
        } else if(list1.size() == list2.length) {
            ret = true;
            Set<String> set1 = new HashSet<String>(list1);

            for (String str : list2) {
                if (!set1.contains(str)) {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * A null or empty list gives null, which callers take to mean there is no CA certificate.
     */
    private NSDictionary selectCACertificate(List<NSDictionary> caCerts) {
        NSDictionary dict = null;

        // Always return the last cert as CA cert.
        if(caCerts != null &&  caCerts.size() > 0)  {
            dict = caCerts.get(caCerts.size() - 1);
        }
        return dict;
    }


    /**
     * Lists the names in the app files directory that start with either certificate prefix and
     * deletes each one by name. If the directory cannot be listed, file.list returns null and
     * nothing is deleted.
     */
    private void removeAllKnoxVpnCert() {
        Context context = TelravioApplication.getAppInstance().getApplicationContext();
        String filePath = context.getFilesDir().getAbsolutePath();
        File file = new File(filePath);

        FilenameFilter fileFilter = (dir, filename) -> {
            return filename.startsWith(USER_CERT_VPN_PREFIX)
                    || filename.startsWith(ROOT_CERT_VPN_PREFIX) ;
        };

        String[] certFiles = file.list(fileFilter);
        if(certFiles != null) {
            for (String fileName : certFiles) {
                LogUtil.debug(TAG, "remove cert file :" + fileName);
                FileUltility.deleteFile(fileName);
            }
        }
    }

    /**
     * Marks every enterprise VPN row as deleted, since a null where clause matches all rows. It
     * then marks the per-device app VPN profile as deleted, removes all per_app_vpn rows, raises
     * all three change flags, deletes the certificate files and finally asks the agent service to
     * clear Knox VPN. The cache is not reloaded here.
     */
    public void clearKnoxVpn() {
        LogUtil.debug(TAG, "clear all vpn and app mapping to the vpn");

        ContentValues cv = new ContentValues();
        cv.put("status", STATUS_DELETED);
        mDbAdapter.update("enterprise_vpn", cv, null, null);
        TelravioPreferenceUtils.putBoolean("KNOX_VPN_POLICY_CHANGED", true);

        KnoxPerDeviceAppVpnManager.getInstance().markProfileAsDeleted("per_device_app_vpn");
        TelravioPreferenceUtils.putBoolean("KNOX_PERDEVICEAPPVPN_POLICY_CHANGED", true);

        DBAdapter.getDBInstance().delete("per_app_vpn",null,null);
        TelravioPreferenceUtils.putBoolean("KNOX_PERAPPVPN_POLICY_CHANGED", true);

        removeAllKnoxVpnCert();

        IKnoxAgentService service = SamsungAgentManager.getInstance().getKnoxAgentService();
        if(service != null) {
            try {
                service.clearKnoxVpn();
            } catch (RemoteException e) {
                LogUtil.warning(TAG, e);
            }

        }
    }

    /**
     * True when at least one row has this name; a null cursor counts as absent.
     */
    private boolean existInDB(String vpnName) {
        boolean result = false;
        String where = "name=?";
        String args[] = new String[1];
        args[0] = vpnName;
        Cursor cursor = mDbAdapter.query("enterprise_vpn", null, where, args, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Removes every row with this name. addVpnProfile calls it before re-inserting a changed
     * profile.
     */
    private void deleteFromDB(String vpnName) {
        String where = "name=?";
        String args[] = new String[1];
        args[0] = vpnName;
        int ret = mDbAdapter.delete("enterprise_vpn",where,args);
        LogUtil.debug(TAG, "delete result : " + ret);
    }

    /**
     * Returns UserDefinedName from the first dictionary whose id matches the VPN payload id,
     * ignoring case. Entries that are not dictionaries are skipped, and the result is null when
     * nothing matches.
     */
    private String getProfileName(NSObject[] contents) {
        String profileName = null;
        for(NSObject objectContent : contents) {
            if((objectContent instanceof NSDictionary) == false) {
                continue;
            }

            NSDictionary content = ((NSDictionary) objectContent);
            if(StringUtils.equalsIgnoreCase(PListUtils.getString(content, "id"),
                    "com.telravio.profile.vpn.knox.payload")) {
                profileName = PListUtils.getString(content, "UserDefinedName");
                break;
            }
        }

        return profileName;
    }

    @Override
    protected String getVPNProfilePayLodID() {
        return "com.telravio.profile.vpn.knox.payload";
    }

    @Override
    protected Set<String> getRootCertPayLoadID() {
        Set<String> set = new HashSet<>();
        set.add("com.telravio.profile.vpn.knox.cacertder0");
        set.add("com.telravio.profile.vpn.knox.cacert0");
        return set;
    }

    @Override
    protected String getRootCertFileName(String profileName) {
        return ROOT_CERT_VPN_PREFIX + profileName + ".cer";
    }

    @Override
    protected JSONObject getVpnProfilePayLoad(String cloudKey, String profileName) throws JSONException {
        JSONObject ret;
        Integer status = getVpnStatusMap().get(profileName);
        if (status == null) {
            ret = getFailedJson("NotValid", cloudKey, "The payLoad is not valid");
        } else if (!isContainerOwned()) {
            ret = getFailedJson("Pending", cloudKey, "waiting for container created.");
        } else if (status != STATUS_COMPLETED) {
            ret = getFailedJson("Failure", cloudKey, "Failed to apply policy.");
        } else {
            ret = getJson("Success", cloudKey);
        }
        return ret;
    }

    /**
     * Queries the table on each call, skipping deleted rows, and maps each name to its status. If
     * two rows share a name, the later row read wins.
     */
    Map<String, Integer> getVpnStatusMap() {
        String where = "status<>? ";
        String[] whereArg = new String[] { Integer.toString(STATUS_DELETED) };
        Cursor cursor = mDbAdapter.query("enterprise_vpn", null, where, whereArg, null);
        Map<String, Integer> vpnMap = new HashMap<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    vpnMap.put(cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getInt(cursor.getColumnIndex("status")));
                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return vpnMap;
    }


}
