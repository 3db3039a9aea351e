/*
 * Holds one VPN profile in memory and converts it between a database row, a nested JSON document
 * and a ContentValues record. The Cursor constructor copies the scalar columns and passes the
 * profile_json column to parseFromJson. toContentValues writes the same columns back and rebuilds
 * profile_json through toJsonProfileText. Inside the JSON document, each section under one root
 * object is parsed and built by a nested class that implements JsonVpnProfile. needCACertificate
 * and needUserCertificate use the vendor type and section contents to decide which certificates a
 * profile uses, and equals relies on them to add a byte-level certificate comparison to its field
 * comparison.
 */
package com.telravio.agent.samsung.knox.vpn19;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.IOUtils;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.agent.samsung.utils.SqliteUtils;
import com.telravio.android.cipher.CipherController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;

public class GenericVpnProfile {
	private static final String TAG = "GenericVpnProfile";

	private static final String KEY_PROFILE_ATTR = "profile_attribute";
	private static final String KEY_IPSEC = "ipsec";
	private static final String KEY_SSL = "ssl";
	private static final String KEY_KNOX = "knox";
	private static final String KEY_VENDOR = "vendor";

	/**
	 * Single top-level key of the profile JSON. toJsonProfileText nests every section under it,
	 * and parseFromJson fails as a whole if the document lacks it.
	 */
	private static final String KEY_VPN_ROOT = "KNOX_VPN_PARAMETERS";

	// vpn status
	public static final int STATUS_NEW = 0;
	public static final int STATUS_COMPLETED = 1;
	public static final int STATUS_DELETED = 2;
	public static final int STATUS_PARTIALLY_APPLIED = 3;
	// vpn mode of operation
	public static final int VPN_MODE_OF_NON_FIPS = 0;
	public static final int VPN_MODE_OF_FIPS = 1;
	// vpn route type
	public static final int ROUTE_TYPE_SYSTEM  = 0;
	public static final int ROUTE_TYPE_PER_APP = 1;

	public static final String F5 = "F5";
	public static final String JUNIPER = "Juniper";
	public static final String CISCO_ANYCONNECT = "CiscoAnyConnect";
	
	
	public static final String F5_CLIENT_PACKAGE_NAME = "com.f5.edge.client_ics";
	
	public static final String VENDOR_PKG_JUNIPER = "net.juniper.junos.pulse.android";
	public static final String VENDOR_PKG_CISCO = "com.cisco.anyconnect.vpn.android.avf";

    public final static String MOCANA_CLIENT_PACKAGE_NAME = "com.mocana.vpn.android.gui";
    public final static String MOCANA_SERVICE_PACKAGE_NAME = "com.mocana.vpn.android";

	public static final String VENDOR_PKG_CISCO_OLD = "com.cisco.anyconnect.vpn.android.samsung43";


	/**
	 * Row id from the _id column. It stays 0 for a profile built with the no-arg constructor, and
	 * toContentValues never writes it.
	 */
	public long id;
	public String profileName;
	public String vendorPackage;
	public String vendorType;
	public boolean autoRetry;
	public boolean serverCertValidation;
	/**
	 * Null when the column held null or an empty string. A null list and an empty list both store
	 * as an empty string, so equals treats them as the same.
	 */
	public List<Integer> serverCertValidationCondition;
	public int serverCertValidationFrequency;
	/**
	 * Expected to match one of the VPN_MODE_OF_* constants by value, but nothing in this class
	 * checks that.
	 */
	public int vpnModeOfOperation;
	/**
	 * New instances start as STATUS_NEW. The cursor constructor overwrites it from the status
	 * column, and toContentValues writes it back unchanged.
	 */
	public int status = STATUS_NEW;
	public String caCertPath;
	public String userCertPath;
	public String userCertPassword;
	/**
	 * profileAttribute, knoxProfile and vendorProfile start non-null, so toJsonProfileText can
	 * serialise them without checks. ipsecProfile and sslProfile stay null until parseFromJson
	 * finds their section.
	 */
	public ProfileAttribute profileAttribute = new ProfileAttribute();
	public IPSecProfile ipsecProfile;
	public SSLProfile sslProfile;
	public KnoxProfile knoxProfile = new KnoxProfile();
	public VendorProfile vendorProfile = new VendorProfile();

	/**
	 * Derived from the two cert paths in the cursor constructor only. toContentValues does not
	 * store them.
	 */
	public String caCertFileName;
	public String userCertFileName;
	/**
	 * Base64 text of certificate bytes. When non-empty, equals decodes it instead of reading the
	 * file at the matching path. toContentValues stores neither field.
	 */
	public String mRootCertData;
	public String mUserCertData;

	public GenericVpnProfile() {}

	/**
	 * Reads the row the cursor is currently positioned on, looking each column up by name so
	 * column order does not matter. The profile_json parse runs last, and when it succeeds it
	 * overwrites profileName with the name inside the JSON.
	 */
	public GenericVpnProfile(Cursor cursor) {
		this.id= cursor.getLong(cursor
				.getColumnIndex("_id"));
		this.profileName = cursor.getString(cursor
				.getColumnIndex("profile_name"));
		this.vendorPackage = cursor.getString(cursor
				.getColumnIndex("vendor_pkg_name"));
		this.vendorType = cursor.getString(cursor
				.getColumnIndex("vendor_type"));
		// intToBool restores the flag that toContentValues stored with boolToInt. The same pairing
		// applies to server_cert_validation.
		this.autoRetry = SqliteUtils.intToBool(cursor.getInt(cursor
				.getColumnIndex("auto_retry")));
		this.serverCertValidation = SqliteUtils.intToBool(cursor.getInt(cursor
				.getColumnIndex("server_cert_validation")));
		this.serverCertValidationCondition = fromStringToIntArray(cursor.getString(cursor
				.getColumnIndex("server_cert_validation_condition")));
		this.serverCertValidationFrequency = cursor.getInt(cursor
				.getColumnIndex("server_cert_validation_frequency"));
		this.vpnModeOfOperation = cursor.getInt(cursor
				.getColumnIndex("vpn_mode_of_operation"));
		this.status = cursor.getInt(cursor
				.getColumnIndex("status"));


		this.caCertPath = cursor.getString(cursor
					.getColumnIndex("ca_cert_path"));
		caCertFileName = getFileNameFromPath(caCertPath);
		this.userCertPath = cursor.getString(cursor
					.getColumnIndex("user_cert_path"));
		userCertFileName = getFileNameFromPath(userCertPath);
		LogUtil.debug(TAG, "caCertPath=" + caCertPath + ", caCertFileName=" + caCertFileName + ", userCertPath="
				+ userCertPath + ",userCertFileName=" + userCertFileName);
		// The column goes through CipherController decrypt here and through encrypt in
		// toContentValues, so the two calls must stay paired if either side changes.
		this.userCertPassword = CipherController.getInstance().decrypt(cursor
				.getString(cursor.getColumnIndex("user_cert_password")));
		String jsonProfile = cursor.getString(cursor
				.getColumnIndex("profile_json"));
		parseFromJson(jsonProfile);
	}
	
	/**
	 * Whether the profile's vendor or authentication type requires a CA certificate.
	 */
	public boolean needCACertificate() {
		boolean needCert = false;
		// The vendor type is checked first. For CISCO_ANYCONNECT the vendor JSON's usecert flag
		// decides, even if vpnType is ipsec or ssl.
		if (StringUtils.equals(vendorType, CISCO_ANYCONNECT)) {
			needCert = vendorProfile.needCertForCisco();
		} else if (StringUtils.equals(profileAttribute.vpnType, IPSecProfile.TYPE) && ipsecProfile != null) {
		    // IPSec authentication types 1, 3, 4 and 5 need a CA certificate. Any other type, or a
		    // vpnType whose section is null, yields false.
		    if (ipsecProfile.authenticationType == 1 ||
		        ipsecProfile.authenticationType == 3 ||
		        ipsecProfile.authenticationType == 4 ||
		        ipsecProfile.authenticationType == 5) {
		         return true;
		    }			
		} else if (StringUtils.equals(profileAttribute.vpnType, SSLProfile.TYPE) && sslProfile != null) {
		        // For an ssl profile, a CA certificate is needed only when authenticationType
		        // equals AUTH_TYPE_CERT (1).
		        needCert = sslProfile.authenticationType == SSLProfile.AUTH_TYPE_CERT;
		}
		return needCert;
	}
	
	/**
	 * Whether the profile's vendor or authentication type requires a user certificate.
	 */
	public boolean needUserCertificate() {
		// The initial true is always replaced: every branch assigns needCert, and a profile that
		// matches none of them gets false.
		boolean needCert = true;
		if (StringUtils.equals(vendorType, CISCO_ANYCONNECT)) {
			needCert = vendorProfile.needCertForCisco();
		} else if (StringUtils.equals(profileAttribute.vpnType, IPSecProfile.TYPE) && ipsecProfile != null) {
		    // Only IPSec authentication type 1 needs a user certificate. Type 3, for example,
		    // needs a CA certificate but no user certificate.
		    needCert = ipsecProfile.authenticationType == 1;
		} else if (StringUtils.equals(profileAttribute.vpnType, SSLProfile.TYPE) && sslProfile != null) {
		        needCert = sslProfile.authenticationType == SSLProfile.AUTH_TYPE_CERT;
		} else {
		    needCert = false;
		}
		return needCert;
	}

	/**
	 * Builds each section into a fresh object and assigns it only after its parse returns. An
	 * exception leaves earlier sections updated and later ones untouched. A missing root or
	 * profile_attribute object throws before anything is assigned, so every field keeps its old
	 * value.
	 */
	public void parseFromJson(String jsonProfile) {
		try {
			JSONObject obj = new JSONObject(jsonProfile);
			JSONObject vpnObj = obj.getJSONObject(KEY_VPN_ROOT);
			ProfileAttribute pAttr = new ProfileAttribute();
			pAttr.parseFromJson(vpnObj.getJSONObject(KEY_PROFILE_ATTR));
			this.profileAttribute = pAttr;
			// Sections absent from the JSON keep their current value. On a fresh object
			// ipsecProfile and sslProfile therefore stay null, which both certificate checks test
			// for.
			if (vpnObj.has(KEY_IPSEC)) {
				IPSecProfile ipsecP = new IPSecProfile();
				ipsecP.parseFromJson(vpnObj.getJSONObject(KEY_IPSEC));
				this.ipsecProfile = ipsecP;
			}
			if (vpnObj.has(KEY_SSL)) {
				SSLProfile sslP = new SSLProfile();
				sslP.parseFromJson(vpnObj.getJSONObject(KEY_SSL));
				this.sslProfile = sslP;
			}
			if (vpnObj.has(KEY_KNOX)) {
				KnoxProfile knoxP = new KnoxProfile();
				knoxP.parseFromJson(vpnObj.getJSONObject(KEY_KNOX));
				this.knoxProfile = knoxP;
			}
			if (vpnObj.has(KEY_VENDOR)) {
				VendorProfile vendorP = new VendorProfile();
				vendorP.parseFromJson(vpnObj.getJSONObject(KEY_VENDOR));
				this.vendorProfile = vendorP;
			}
			// The name inside profile_attribute replaces any earlier name, including the
			// profile_name column. If that section lacks a profileName key, this sets null.
			this.profileName = profileAttribute.profileName;
		} catch (JSONException e) {
			LogUtil.warning(TAG, e);
		}
	}

	/**
	 * Inverse of parseFromJson: profile_attribute, knox and vendor are always written, ipsec and
	 * ssl only when their object exists. If a put throws, the warning is logged and the result is
	 * "{}", because the root key is added only after every section is built.
	 */
	public String toJsonProfileText() {
		JSONObject mainObj = new JSONObject();
		try {
			JSONObject vpnObj = new JSONObject();
			vpnObj.put(KEY_PROFILE_ATTR, profileAttribute.toJsonProfile());
			if (ipsecProfile != null) {
				vpnObj.put(KEY_IPSEC, ipsecProfile.toJsonProfile());
			}
			if (sslProfile != null) {
				vpnObj.put(KEY_SSL, sslProfile.toJsonProfile());
			}
			vpnObj.put(KEY_KNOX, knoxProfile.toJsonProfile());
			vpnObj.put(KEY_VENDOR, vendorProfile.toJsonProfile());
			mainObj.put(KEY_VPN_ROOT, vpnObj);
		} catch (JSONException e) {
			LogUtil.warning(TAG, e);
		}

		return mainObj.toString();
	}
	
	/**
	 * Writes the same column names the cursor constructor reads. The _id column, the derived file
	 * names and the in-memory cert data are not written.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("profile_name", this.profileName);
		values.put("vendor_pkg_name", this.vendorPackage);
		values.put("vendor_type", this.vendorType);
		values.put("auto_retry",
				SqliteUtils.boolToInt(this.autoRetry));
		values.put("server_cert_validation",
				SqliteUtils.boolToInt(this.serverCertValidation));
		values.put("server_cert_validation_condition",
				fromIntArrayToString(this.serverCertValidationCondition));
		values.put("server_cert_validation_frequency",
				this.serverCertValidationFrequency);
		values.put("vpn_mode_of_operation",
				this.vpnModeOfOperation);
		values.put("status",
				this.status);
		values.put("ca_cert_path", this.caCertPath);
		values.put("user_cert_path", this.userCertPath);
		values.put("user_cert_password",
				CipherController.getInstance().encrypt(this.userCertPassword));
		// Rebuilt from the current section objects on every call, so edits to those objects reach
		// the row only through this method.
		values.put("profile_json",
				toJsonProfileText());
		return values;
	}

	@Override
	public boolean equals(Object o) {
		LogUtil.debug(TAG, "equals-->begin");
		
		boolean isSame = false;
		// instanceof is false for null, so a null argument returns false.
		if (o != null && o instanceof GenericVpnProfile) {
			GenericVpnProfile vpn = (GenericVpnProfile) o;
			// Compares the scalar fields and then the full JSON text of all sections, so a
			// difference in any section value makes the profiles unequal.
			isSame = 	TextUtils.equals(this.profileName, vpn.profileName) &&
						TextUtils.equals(this.vendorType, vpn.vendorType) &&
						this.autoRetry == vpn.autoRetry &&
						this.serverCertValidation == vpn.serverCertValidation &&
						TextUtils.equals(fromIntArrayToString(this.serverCertValidationCondition),fromIntArrayToString(vpn.serverCertValidationCondition)) &&
						this.serverCertValidationFrequency == vpn.serverCertValidationFrequency &&
						this.vpnModeOfOperation == vpn.vpnModeOfOperation &&
						TextUtils.equals(this.caCertPath, vpn.caCertPath) &&
						TextUtils.equals(this.userCertPath,vpn.userCertPath) &&
						TextUtils.equals(this.userCertPassword, vpn.userCertPassword) &&
						TextUtils.equals(this.toJsonProfileText(), vpn.toJsonProfileText());
			//compare cert data, if they have cert data
	        if (isSame && needCACertificate()) {
	        	// Certificate bytes are compared only after every field matched, and only when
	        	// this profile's own needs call for it. The other profile's needCACertificate and
	        	// needUserCertificate are never consulted.
	        	isSame = compareVpnCACert(vpn);
	        }
	        if (isSame && needUserCertificate()) {
	        	isSame = compareVpnUserCert(vpn);
	        }
		}
		LogUtil.debug(TAG, "equals-->end: "+isSame );
		return isSame;
	}

	@Override
	public int hashCode() {
		// Uses only profileName, which equals also requires to match, so equal profiles always
		// share a hash code.
		return this.profileName == null ? 0 : this.profileName.hashCode();
	}

	/**
	 * Joins the list with commas and no spaces: [1, 3] gives "1,3" and [2] gives "2". Null or
	 * empty gives "", which fromStringToIntArray turns back into null rather than an empty list.
	 */
	private String fromIntArrayToString(List<Integer> intArray) {
		String returnItems = "";
		if (intArray == null || intArray.isEmpty()) {
			returnItems = "";
		} else {
			StringBuffer returnVal = new StringBuffer();
			// Stops one short of the end so the last item is appended without a trailing comma.
			for (int i = 0; i < intArray.size() - 1; i++) {
				returnVal.append(String.valueOf(intArray.get(i)) + ",");
			}
			returnVal.append(intArray.get(intArray.size() - 1));
			returnItems = returnVal.toString();
		}
		return returnItems;
	}

	/**
	 * Splits on commas and parses each piece, so "1,3" gives [1, 3]. A piece that is not a plain
	 * integer, such as " 3" with a space, throws NumberFormatException; nothing here catches it,
	 * so it leaves the cursor constructor.
	 */
	private List<Integer> fromStringToIntArray(String arrayItems) {
		List<Integer> returnList = null;
		if (TextUtils.isEmpty(arrayItems)) {
			returnList = null;
		} else {
			String items[] = arrayItems.split(",");
			returnList = new ArrayList<Integer>();
			for(String item:items)
				returnList.add(Integer.parseInt(item));
		}
		return returnList;
	}

	/**
	 * Contract for each JSON section: toJsonProfile builds a new object from the fields, and
	 * parseFromJson overwrites fields in place from a given object.
	 */
	interface JsonVpnProfile {
		JSONObject toJsonProfile();
		void parseFromJson(JSONObject jsonObj);
	}


	/**
	 * Common settings from the profile_attribute section. Its vpnType decides whether the
	 * certificate checks look at the ipsec section or the ssl section.
	 */
	public static class ProfileAttribute implements JsonVpnProfile {
		private final static String KEY_PROFILE_NAME = "profileName";
		private final static String KEY_HOST = "host";
		private final static String KEY_IS_USER_AUTH = "isUserAuthEnabled";
		private final static String KEY_VPN_TYPE = "vpn_type";
		private final static String KEY_VPN_ROUTE_TYPE = "vpn_route_type";

		public String profileName;
		public String host;
		public boolean isUserAuthEnabled;
		public String vpnType;
		public int vpnRouteType;

		@Override
		public JSONObject toJsonProfile() {
			JSONObject jsonObj = new JSONObject();
			try {
				// org.json removes a key whose value is null, so an unset profileName, host or
				// vpnType is absent from the output rather than written as null.
				jsonObj.put(KEY_PROFILE_NAME, profileName);
				jsonObj.put(KEY_HOST, host);
				jsonObj.put(KEY_IS_USER_AUTH, isUserAuthEnabled);
				jsonObj.put(KEY_VPN_TYPE, vpnType);
				jsonObj.put(KEY_VPN_ROUTE_TYPE, vpnRouteType);
			} catch (JSONException ex) {
				LogUtil.warning(TAG, ex);
			}
			return jsonObj;
		}

		@Override
		public void parseFromJson (JSONObject profileObj) {
			try {
				// Only keys that are present overwrite fields. A value of the wrong type throws at
				// that key, keeping the fields already set and skipping the rest.
				if (profileObj == null) {
					return;
				}
				if (profileObj.has(KEY_PROFILE_NAME)) {
					this.profileName = profileObj.getString(KEY_PROFILE_NAME);
				}
				if (profileObj.has(KEY_HOST)) {
					this.host = profileObj.getString(KEY_HOST);
				}
				if (profileObj.has(KEY_IS_USER_AUTH)) {
					this.isUserAuthEnabled = profileObj.getBoolean(KEY_IS_USER_AUTH);
				}
				if (profileObj.has(KEY_VPN_TYPE)) {
					this.vpnType = profileObj.getString(KEY_VPN_TYPE);
				}
				if (profileObj.has(KEY_VPN_ROUTE_TYPE)) {
					this.vpnRouteType = profileObj.getInt(KEY_VPN_ROUTE_TYPE);
				}
			} catch (JSONException e) {
				LogUtil.warning(TAG, e);
			}
		}
	}

	/**
	 * Holds the ipsec section, split into basic, advanced and algorithms sub-objects. The int
	 * fields read back as 0 when absent, while the boxed fields stay null so unset values can be
	 * left out of the JSON.
	 */
	public static class IPSecProfile implements JsonVpnProfile {
		public static final String TYPE = "ipsec";

		private final static  String KEY_BASIC = "basic";
		private final static  String KEY_ADVANCED = "advanced";
		private final static  String KEY_ALGORITHMS = "algorithms";

		private final static  String KEY_USERNAME = "username";
		private final static  String KEY_PASSWORD = "password";
		private final static  String KEY_AUTH_TYPE = "authentication_type";
		private final static  String KEY_PSK = "psk";
		private final static  String KEY_IKE_VERSION = "ikeVersion";
		private final static  String KEY_DH_GROUP = "dhGroup";
		private final static  String KEY_P1MODE = "p1Mode";
		private final static  String KEY_IDENTITY_TYPE = "identity_type";
		private final static  String KEY_IDENTITY = "identity";
		private final static  String KEY_SPLIT_TUNNEL_TYPE = "splitTunnelType";
		private final static  String KEY_MOBIKE_ENABLED = "mobikeEnabled";
		private final static  String KEY_PFS = "pfs";
		private final static  String KEY_IKE_LIFETIME = "ike_lifetime";
		private final static  String KEY_IPSEC_LIFETIME = "ipsec_lifetime";
		private final static  String KEY_DEAD_PEER_DETECT = "deadPeerDetect";
		private final static  String KEY_IPSEC_ENCRYPTION_ALGORITHM = "ipsec_encryption_algorithm";
		private final static  String KEY_IPSEC_INTEGRITY_ALGORITHM = "ipsec_integrity_algorithm";
		private final static  String KEY_IKE_ENCRYPTION_ALGORITHM = "ike_encryption_algorithm";
		private final static  String KEY_IKE_INTEGRITY_ALGORITHM = "ike_integrity_algorithm";
		private final static  String KEY_FORWARD_ROUTES = "forwardRoutes";
		private final static  String KEY_ROUTE = "route";

		public String username;
		public String password;
		public int authenticationType;
		public String psk;
		public int ikeVersion;
		public int dhGroup;
		public int p1Mode;
		public int identityType;
		public String identity;
		public int splitTunnelType;
		public Boolean mobikeEnabled;
		public Boolean pfs;
	    public Integer ikeLifetime;
	    public Integer ipsecLifetime;
	    public Boolean deadPeerDetect;
	    public Integer ipsecEncryptionAlgorithm;
		public Integer ipsecIntegrityAlgorithm;
		public Integer ikeEncryptionAlgorithm;
		public Integer ikeIntegrityAlgorithm;
		public List<String> forwardRoutes;

		@Override
		public JSONObject toJsonProfile() {
			JSONObject jsonObj = new JSONObject();
			try {
				// basic
				JSONObject basic = new JSONObject()
						.put(KEY_USERNAME, username)
						.put(KEY_PASSWORD, password)
						.put(KEY_AUTH_TYPE, authenticationType)
						.put(KEY_PSK, psk)
						.put(KEY_IKE_VERSION, ikeVersion)
						.put(KEY_DH_GROUP, dhGroup)
						.put(KEY_P1MODE, p1Mode)
						.put(KEY_IDENTITY_TYPE, identityType)
						.put(KEY_IDENTITY, identity)
						.put(KEY_SPLIT_TUNNEL_TYPE, splitTunnelType)
						.put(KEY_FORWARD_ROUTES, getRouteArray());

				// advanced
				JSONObject advanced = new JSONObject();
				// Each advanced and algorithm value is written only when set, so null stays
				// distinct from false or 0 across a round trip.
				if (mobikeEnabled != null) advanced.put(KEY_MOBIKE_ENABLED, mobikeEnabled);
				if (pfs != null) advanced.put(KEY_PFS, pfs);
				if (ikeLifetime != null) advanced.put(KEY_IKE_LIFETIME, ikeLifetime);
				if (ipsecLifetime != null) advanced.put(KEY_IPSEC_LIFETIME, ipsecLifetime);
				if (deadPeerDetect != null) advanced.put(KEY_DEAD_PEER_DETECT, deadPeerDetect);

				// algorithms
				JSONObject algorithms = new JSONObject();
				if (ipsecEncryptionAlgorithm != null) algorithms.put(KEY_IPSEC_ENCRYPTION_ALGORITHM, ipsecEncryptionAlgorithm);
				if (ipsecIntegrityAlgorithm != null) algorithms.put(KEY_IPSEC_INTEGRITY_ALGORITHM, ipsecIntegrityAlgorithm);
				if (ikeEncryptionAlgorithm != null) algorithms.put(KEY_IKE_ENCRYPTION_ALGORITHM, ikeEncryptionAlgorithm);
				if (ikeIntegrityAlgorithm != null) algorithms.put(KEY_IKE_INTEGRITY_ALGORITHM, ikeIntegrityAlgorithm);

				jsonObj.put(KEY_BASIC, basic);
				// keys().hasNext() is false for an object with no entries, so an all-null group
				// adds no key instead of an empty object.
				if (advanced.keys().hasNext()) jsonObj.put(KEY_ADVANCED, advanced);
				if (algorithms.keys().hasNext()) jsonObj.put(KEY_ALGORITHMS, algorithms);
			} catch (JSONException ex) {
				LogUtil.warning(TAG, ex);
			}
			return jsonObj;
		}

		@Override
		public void parseFromJson (JSONObject profileObj) {
			try {
				// A null or empty section returns at once and leaves every field unchanged.
				if (profileObj == null || profileObj.length() == 0) {
					return;
				}
				// basic
				JSONObject basic = profileObj.optJSONObject(KEY_BASIC);
				// optJSONObject returns null when the key is absent or holds a non-object, so the
				// group is skipped in either case.
				if (basic != null) {
    				if (basic.has(KEY_USERNAME)) {
    					this.username = basic.getString(KEY_USERNAME);
    				}
    				if (basic.has(KEY_PASSWORD)) {
    					this.password = basic.getString(KEY_PASSWORD);
    				}
    				if (basic.has(KEY_AUTH_TYPE)) {
    					this.authenticationType = basic.getInt(KEY_AUTH_TYPE);
    				}
    				if (basic.has(KEY_PSK)) {
    					this.psk = basic.getString(KEY_PSK);
    				}
    				if (basic.has(KEY_IKE_VERSION)) {
    					this.ikeVersion = basic.getInt(KEY_IKE_VERSION);
    				}
    				if (basic.has(KEY_DH_GROUP)) {
    					this.dhGroup = basic.getInt(KEY_DH_GROUP);
    				}
    				if (basic.has(KEY_P1MODE)) {
    					this.p1Mode = basic.getInt(KEY_P1MODE);
    				}
    				if (basic.has(KEY_IDENTITY_TYPE)) {
    					this.identityType = basic.getInt(KEY_IDENTITY_TYPE);
    				}
    				if (basic.has(KEY_IDENTITY)) {
    					this.identity = basic.getString(KEY_IDENTITY);
    				}
    				if (basic.has(KEY_SPLIT_TUNNEL_TYPE)) {
    					this.splitTunnelType = basic.getInt(KEY_SPLIT_TUNNEL_TYPE);
    				}
                    // Always replaced when basic exists. A basic object without forwardRoutes
                    // yields an empty list, not the previous one.
                    this.forwardRoutes = getRouteList(basic);
				}
				// advanced
				JSONObject advanced = profileObj.optJSONObject(KEY_ADVANCED);
				if (advanced != null) {
					if (advanced.has(KEY_MOBIKE_ENABLED)) {
						this.mobikeEnabled = advanced.getBoolean(KEY_MOBIKE_ENABLED);
					}
					if (advanced.has(KEY_PFS)) {
						this.pfs = advanced.getBoolean(KEY_PFS);
					}
					if (advanced.has(KEY_IKE_LIFETIME)) {
						this.ikeLifetime = advanced.getInt(KEY_IKE_LIFETIME);
					}
					if (advanced.has(KEY_IPSEC_LIFETIME)) {
						this.ipsecLifetime = advanced.getInt(KEY_IPSEC_LIFETIME);
					}
					if (advanced.has(KEY_DEAD_PEER_DETECT)) {
						this.deadPeerDetect = advanced.getBoolean(KEY_DEAD_PEER_DETECT);
					}
				}
				// algorithms
				JSONObject algorithms = profileObj.optJSONObject(KEY_ALGORITHMS);
				if (algorithms != null) {
					if (algorithms.has(KEY_IPSEC_ENCRYPTION_ALGORITHM)) {
						this.ipsecEncryptionAlgorithm = algorithms.getInt(KEY_IPSEC_ENCRYPTION_ALGORITHM);
					}
					if (algorithms.has(KEY_IPSEC_INTEGRITY_ALGORITHM)) {
						this.ipsecIntegrityAlgorithm = algorithms.getInt(KEY_IPSEC_INTEGRITY_ALGORITHM);
					}
					if (algorithms.has(KEY_IKE_ENCRYPTION_ALGORITHM)) {
						this.ikeEncryptionAlgorithm = algorithms.getInt(KEY_IKE_ENCRYPTION_ALGORITHM);
					}
					if (algorithms.has(KEY_IKE_INTEGRITY_ALGORITHM)) {
						this.ikeIntegrityAlgorithm = algorithms.getInt(KEY_IKE_INTEGRITY_ALGORITHM);
					}
				}
			} catch (JSONException e) {
				LogUtil.warning(TAG, e);
			}
		}
	    private JSONArray getRouteArray() throws JSONException {
	        JSONArray routeArray = new JSONArray();
	        if (forwardRoutes != null) {
	            for (String route : forwardRoutes) {
	                routeArray.put(new JSONObject().put(KEY_ROUTE, route));
	            }
	        }
	        return routeArray;
	    }
	    /**
	     * Reverses getRouteArray and skips entries without a route key. An element that is not an
	     * object throws, which leaves forwardRoutes as before and the advanced and algorithms
	     * groups unparsed.
	     */
	    private List<String> getRouteList(final JSONObject basic) throws JSONException {
            List<String> routes = new ArrayList<String>();
            if (basic.has(KEY_FORWARD_ROUTES)) {
                JSONArray routeArray = basic.getJSONArray(KEY_FORWARD_ROUTES);
                for (int i = 0; i < routeArray.length(); i++) {
                    JSONObject routeObj = routeArray.getJSONObject(i);
                    if (routeObj.has(KEY_ROUTE)) {
                        routes.add(routeObj.getString(KEY_ROUTE));
                    }
                }
            }
            return routes;
	    }
	}

	/**
	 * Same layout as IPSecProfile, with only basic and algorithms groups. For a
	 * non-CISCO_ANYCONNECT ssl profile, an authenticationType of AUTH_TYPE_CERT makes both
	 * certificate checks return true.
	 */
	public static class SSLProfile implements JsonVpnProfile {
		public static final String TYPE = "ssl";
		public static final int AUTH_TYPE_CERT = 1;

		private final static  String KEY_BASIC = "basic";
		private final static  String KEY_ALGORITHMS = "algorithms";
		private final static  String KEY_USERNAME = "username";
		private final static  String KEY_PASSWORD = "password";
		private final static  String KEY_AUTH_TYPE = "authentication_type";
		private final static  String KEY_SPLIT_TUNNEL_TYPE = "splitTunnelType";
		private final static  String KEY_SSL_ALGORITHM = "ssl_algorithm";
		private final static  String KEY_FORWARD_ROUTES = "forwardRoutes";
		private final static  String KEY_ROUTE = "route";

		public String username;
		public String password;
		public int authenticationType;
		public int splitTunnelType;
		public Integer sslAlgorithm;
		public List<String> forwardRoutes;

		@Override
		public JSONObject toJsonProfile() {
			JSONObject jsonObj = new JSONObject();
			try {
				// basic
				JSONObject basic = new JSONObject()
						.put(KEY_USERNAME, username)
						.put(KEY_PASSWORD, password)
						.put(KEY_AUTH_TYPE, authenticationType)
						.put(KEY_SPLIT_TUNNEL_TYPE, splitTunnelType)
						.put(KEY_FORWARD_ROUTES, getRouteArray());
				// algorithms
				JSONObject algorithms = new JSONObject();
				// The algorithms group exists only when sslAlgorithm is set, matching the nullable
				// field on parse.
				if (sslAlgorithm != null) algorithms.put(KEY_SSL_ALGORITHM, sslAlgorithm);

				jsonObj.put(KEY_BASIC, basic);
				if(algorithms.keys().hasNext()) jsonObj.put(KEY_ALGORITHMS, algorithms);
			} catch (JSONException ex) {
				LogUtil.warning(TAG, ex);
			}
			return jsonObj;
		}

		@Override
		public void parseFromJson (JSONObject profileObj) {
			try {
				// Null or empty input leaves every field unchanged.
				if (profileObj == null || profileObj.length() == 0) {
					return;
				}
				// basic
				JSONObject basic = profileObj.optJSONObject(KEY_BASIC);
				if (basic != null) {
					if (basic.has(KEY_USERNAME)) {
						this.username = basic.getString(KEY_USERNAME);
					}
					if (basic.has(KEY_PASSWORD)) {
						this.password = basic.getString(KEY_PASSWORD);
					}
					if (basic.has(KEY_AUTH_TYPE)) {
						this.authenticationType = basic.getInt(KEY_AUTH_TYPE);
					}
					if (basic.has(KEY_SPLIT_TUNNEL_TYPE)) {
						this.splitTunnelType = basic.getInt(KEY_SPLIT_TUNNEL_TYPE);
					}
					// Replaced even when basic has no forwardRoutes key, which gives an empty
					// list.
					this.forwardRoutes = getRouteList(basic);
				}
				// algorithms
				JSONObject algorithms = profileObj.optJSONObject(KEY_ALGORITHMS);
				if (algorithms != null) {
					if (algorithms.has(KEY_SSL_ALGORITHM)) {
						this.sslAlgorithm = algorithms.getInt(KEY_SSL_ALGORITHM);
					}
				}
			} catch (JSONException e) {
				LogUtil.warning(TAG, e);
			}
		}
	    /**
	     * Same wrapping as IPSecProfile: one {"route": ...} object per string.
	     */
	    private JSONArray getRouteArray() throws JSONException {
	        JSONArray routeArray = new JSONArray();
	        if (forwardRoutes != null) {
	            for (String route : forwardRoutes) {
	                routeArray.put(new JSONObject().put(KEY_ROUTE, route));
	            }
	        }
	        return routeArray;
	    }
	    /**
	     * Skips elements that lack a route key. A non-object element throws and stops the parse
	     * before the algorithms group.
	     */
	    private List<String> getRouteList(final JSONObject basic) throws JSONException {
            List<String> routes = new ArrayList<String>();
            if (basic.has(KEY_FORWARD_ROUTES)) {
                JSONArray routeArray = basic.getJSONArray(KEY_FORWARD_ROUTES);
                for (int i = 0; i < routeArray.length(); i++) {
                    JSONObject routeObj = routeArray.getJSONObject(i);
                    if (routeObj.has(KEY_ROUTE)) {
                        routes.add(routeObj.getString(KEY_ROUTE));
                    }
                }
            }
            return routes;
	    }
	}

	/**
	 * Keeps the knox section as opaque JSON text with no field-level parsing. parseFromJson stores
	 * the object's string form, and toJsonProfile parses that text back.
	 */
	public static class KnoxProfile implements JsonVpnProfile {
		public String profileContent;

		@Override
		public JSONObject toJsonProfile() {
			JSONObject jsonObj = new JSONObject();
			// Empty or unparsable content serialises as an empty object. A parse failure is only
			// logged at debug level.
			if (!TextUtils.isEmpty(this.profileContent)) {
				try {
					jsonObj = new JSONObject(profileContent);
				} catch (JSONException e) {
					LogUtil.debug(TAG, e);
				}
			}
			return jsonObj;
		}
		@Override
		public void parseFromJson (JSONObject profileObj) {
			// A null argument keeps the previous content.
			if (profileObj != null) {
				this.profileContent = profileObj.toString();
			}
		}
	}

	/**
	 * Like KnoxProfile, stores the vendor section as raw JSON text. The accessors reparse that
	 * text on every call to look up vendor-specific certificate settings.
	 */
	public static class VendorProfile implements JsonVpnProfile {
		public static final String KEY_CERT_ALIAS = "certAlias";

		// sometime cert alias key is "certcommonname" in AnyConnect
		public static final String KEY_CERT_ALIAS_FOR_CISCO = "certcommonname";

		// Cisco uses the key usecert to indicate if certificates are required.
		public static final String KEY_USECERT_FOR_CISCO = "usecert";
		public static final String KEY_VENDOR_ROOT_FOR_CISCO = "AnyConnectVPNConnection";

		public String profileContent;

		public VendorProfile() {
		}

		public VendorProfile(String jsonProfile) {
			this.profileContent = jsonProfile;
		}

		@Override
		public JSONObject toJsonProfile() {
			JSONObject jsonObj = new JSONObject();
			if (!TextUtils.isEmpty(this.profileContent)) {
				try {
					jsonObj = new JSONObject(profileContent);
				} catch (JSONException e) {
					LogUtil.debug(TAG, e);
				}
			}
			return jsonObj;
		}
		@Override
		public void parseFromJson (JSONObject profileObj) {
			if (profileObj != null) {
				this.profileContent = profileObj.toString();
			}
		}

		// get juniper cert alias
		public String getJuniperCertAlias() {
			// Scans the top-level keys for certAlias and returns its value. Null content, a
			// missing key or unparsable text all give an empty string.
			String value = "";
			if (this.profileContent != null) {
				String key = "";
				try {
					JSONObject json = new JSONObject(this.profileContent);
					for (Iterator<String> iter = json.keys(); iter.hasNext();) {
						key = String.valueOf(iter.next());
						if (KEY_CERT_ALIAS.equals(key)) {
							value = (String) json.get(key);
							break;
						}
					}
				} catch (JSONException e) {
					LogUtil.error(TAG, e);
				}
			}
			return value;
		}

		// cert alias is read from the AnyConnect root object
		public String getCiscoCertAlias() {
			// Reads KEY_CERT_ALIAS_FOR_CISCO inside the KEY_VENDOR_ROOT_FOR_CISCO object.
			// getJSONObject and get throw when either key is missing, so that case, like
			// unparsable content, returns an empty string.
			String value = "";
			if (this.profileContent != null) {
				try {
					JSONObject json = new JSONObject(this.profileContent);
					if (null != json) {
						JSONObject anyConObj = json.getJSONObject(KEY_VENDOR_ROOT_FOR_CISCO);
						if (null != anyConObj) {
							value = (String) anyConObj.get(KEY_CERT_ALIAS_FOR_CISCO);
						}
					}
				} catch (JSONException e) {
					LogUtil.error(TAG, e);
				}
			}
			return value;
		}

		/**
		 * Returns the flag under KEY_USECERT_FOR_CISCO in the KEY_VENDOR_ROOT_FOR_CISCO object.
		 * Missing keys or unparsable content give false, so the profile counts as needing no
		 * certificate.
		 */
		private boolean needCertForCisco() {
			boolean needCert = false;
			if (this.profileContent != null) {
				try {
					JSONObject json = new JSONObject(this.profileContent);
					if (null != json) {
						JSONObject anyConObj = json.getJSONObject(KEY_VENDOR_ROOT_FOR_CISCO);
						if (null != anyConObj) {
							needCert = (Boolean) anyConObj.get(KEY_USECERT_FOR_CISCO);
						}
					}
				} catch (JSONException e) {
					LogUtil.error(TAG, e);
				}
			}
			return needCert;
		}
	}
	
	/**
	 * Compares the two byte arrays element by element. Arrays.equals also returns true when both
	 * sides are null.
	 */
	private boolean compareVpnCACert(GenericVpnProfile vpn) {
		boolean isCACertSame = false;
		byte[] destCACertData = getCACertData(vpn);
		byte[] srcCACertData = getCACertData(this);
		isCACertSame = Arrays.equals(destCACertData, srcCACertData);
		LogUtil.debug(TAG, "compareVpnUserCert : "+isCACertSame);
		return isCACertSame;
	}
	
	/**
	 * Same byte comparison as compareVpnCACert, applied to each profile's user certificate.
	 */
	private boolean compareVpnUserCert(GenericVpnProfile vpn) {
		boolean isUserCertSame = false;
		byte[] destCertData = getUserCertData(vpn);
		byte[] srcCertData = getUserCertData(this);
		isUserCertSame = Arrays.equals(destCertData, srcCertData);
		LogUtil.debug(TAG, "compareVpnUserCert : "+isUserCertSame);
		return isUserCertSame ;
	}
	
	/**
	 * Prefers the in-memory Base64 text when it is non-empty and reads the file at userCertPath
	 * only otherwise. A set mUserCertData therefore hides any change to the file.
	 */
	private byte[] getUserCertData(GenericVpnProfile vpn) {
		 return TextUtils.isEmpty(vpn.mUserCertData) ? IOUtils.readBytes(vpn.userCertPath) : Base64.decode(vpn.mUserCertData);
	}
	
	/**
	 * Same order for the CA certificate: mRootCertData when non-empty, otherwise the file at
	 * caCertPath.
	 */
	private byte[] getCACertData(GenericVpnProfile vpn) {
		return TextUtils.isEmpty(vpn.mRootCertData) ? IOUtils.readBytes(vpn.caCertPath) : Base64.decode(vpn.mRootCertData);
	}
	
	/**
	 * Takes the text after the last File.separator, so "/sdcard/vpn/user.p12" gives "user.p12". A
	 * path without a separator is returned whole, and null stays null.
	 */
	private String getFileNameFromPath(String path) {
		String fileName = null;
		if (path != null) {
			final int pos = path.lastIndexOf(File.separator);
			if ( pos > -1) {
				fileName = path.substring(pos + 1);
			} else {
				fileName = path;
			}
		}
		return fileName;
	}
}
