/*
 * Holds one Wi-Fi network configuration and moves it between three forms: a plist payload
 * dictionary, a database row and a WifiAdminProfileSAFE profile. The payload constructor walks the
 * content items. The wifi item sets SSID, security bits, credentials, IP and proxy fields, while
 * root and pkcs12 items add Base64-decoded certificate bytes and file names built from the SSID.
 * The cursor constructor and toContentValues mirror each other column by column, decrypting
 * passwords and WEP keys on read and encrypting them on write. mSecurityType is a bitmask, and
 * toWifiAdminProfileSAFE and isValid test its bits in a fixed order, yielding null or false when a
 * required key or password is empty.
 */
package com.telravio.directcontrol.wifi;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.telravio.agent.samsung.aidl.WifiAdminProfileSAFE;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.cipher.CipherController;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.ProfileInfo;
import com.telravio.directcontrol.db.DBUtils;
import com.telravio.directcontrol.utilities.FileUltility;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PListUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.spongycastle.util.encoders.Base64;

/**
 * Class used to save the wifi configuration to mdm database. has convert method to convert from
 * nsdicntionary to mdm database and form mdm database to adminprofilesafe
 */
public class WifiConfigObj {

	// Wifi security type names
	public static final String WEP_SECURITY_TYPE = "WEP";
	/**
	 * handleBasicWifiSettings matches only the WPA, None and WEP names against EncryptionType; Any
	 * and the enterprise names fall to its default branch and get their bits from AcceptEAPTypes
	 * instead.
	 */
	public static final String WPA_SECURITY_TYPE = "WPA";
	public static final String ANY_SECURITY_TYPE = "Any";
	public static final String ANY_ENTERPRISE_SECURITY_TYPE = "AnyEnterprise";
	public static final String WEP_ENTERPRISE_SECURITY_TYPE = "WEPEnterprise";
	public static final String WPA_ENTERPRISE_SECURITY_TYPE = "WPAEnterprise";
	public static final String NONE_SECURITY_TYPE = "None";
	public static final String EAP_ENTERPRISE_DISPLAY = "EAP Enterprise";

	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	public static final int NOT_SUPPORT = 2;

	public static final int ERROR_GENERAL = 1;
	public static final int ERROR_STORAGE = 2;

	/**
	 * Each security flag is a distinct single bit, so mSecurityType can OR several together; a WPA
	 * payload that also lists 25 in AcceptEAPTypes holds 0x08 | 0x10 = 0x18. SECURITY_UNSUPPORT is
	 * zero, the value when no bit is set.
	 */
	public static final int SECURITY_UNSUPPORT = 0x00000000;
	public static final int SECURITY_NONE = 0x00000002;
	public static final int SECURITY_WEP = 0x00000004;
	public static final int SECURITY_PSK = 0x00000008;
	public static final int SECURITY_EAP_LEAP = 0x00000020;
	public static final int SECURITY_EAP_TLS = 0x00000040;
	public static final int SECURITY_EAP_TTLS = 0x00000080;
	public static final int SECURITY_EAP_PEAP = 0x00000010;
	public static final int SECURITY_EAP_FAST = 0x00000100;
	public static final int SECURITY_EAP_AKA = 0x00000200;
	public static final int SECURITY_EAP_SIM = 0x00000400;

	/**
	 * mTarget takes one of these from the payload item type: the managed type gives TARGET_ANDROID
	 * and the safe type gives TARGET_SAFE; the value is stored in the target column.
	 */
	public static final int TARGET_ANDROID = 0x00000000;
	public static final int TARGET_SAFE = 0x00000001;

	public static final String CERTIFICATE_CLIENT_WIFI_NAME = "telravio_cert_wifi_client";
	public static final String CERTIFICATE_CLIENT_WIFI_FILE_NAME = "telravio_cert_wifi_client.pfx";
	/**
	 * Prefixes for the install names that handleCACert and handleUserCert build by appending the
	 * SSID.
	 */
	public static final String DEVICE_WIFI_ROOT_CERT_PREFIX = "ca_cert_device_wifi_";
	public static final String DEVICE_WIFI_USER_CERT_PREFIX = "user_cert_device_wifi_";
	/**
	 * Only content items whose type equals one of these two strings are read as wifi settings, and
	 * handleBasicWifiSettings uses the same pair to choose mTarget.
	 */
	private final static String WIFI_PAYLOAD_TYPE = "com.telravio.wifi.managed";
	private final static String WIFI_PAYLOAD_TYPE_SAFE = "com.telravio.mobiledevice.wifi.safe";

	/**
	 * Stored encrypted in the clientcertpassword column and decrypted on read; the wifi item and a
	 * pkcs12 item with a Password key both set it, so whichever comes later in content wins.
	 */
	public String mClientCertPassword;
	public String mClientCertPath;
	public String mRootCertPath;
	public int mEAPType;
	public String mNetworkIP;
	public String mNetworkGateway;
	public String mNetworkSubnetMask;
	public String mNetworkPrimaryDNS;
	public String mNetworkSecondaryDNS;
	/**
	 * The four WEP keys are encrypted in toContentValues and decrypted in the cursor constructor,
	 * so in memory they are plain text.
	 */
	public String mWepKey1;
	public String mWepKey2;
	public String mWepKey3;
	public String mWepKey4;
	/**
	 * Read from NetworkWEPKeyId; set to 1 when a WEP payload lacks that key.
	 */
	public int mNetworkWepKeyId;
	public boolean mAutoJoin;
	public int mTarget;
	public boolean mIsDelete;
	public String mUserCertName;
	public String mRootCertName;
	public String mUserCertFileName;
	public String mRootCertFileName;

	public String name;
	/**
	 * Bitmask of the SECURITY_ flags; payload parsing only ORs bits in, starting from zero on a
	 * new object.
	 */
	public int mSecurityType;
	/**
	 * Set to -1 for an object built from a payload and to the row id for one read from a cursor;
	 * toContentValues does not write it.
	 */
	private int id;
	private String username;
	private ProfileInfo profileInfo;
	/**
	 * Set to 1 only when the EAP client configuration carries a non-empty EAPPassword; otherwise
	 * it keeps the stored or default value.
	 */
	private int passwordConfigured;
	private String outerIdentity;
	private String innerAuthenticationIdentity;
	private boolean hidden;
	public int errorInConfig;
	public String password;
	/**
	 * Null unless the payload has a Proxy dictionary or the cursor row has a parsable proxyoption;
	 * toWifiAdminProfileSAFE skips all proxy fields when it is null.
	 */
	private WifiProxyConfig mWifiProxyOption;

	// Certificate data, loaded lazily from file when not set from the payload
    public byte[] mUserCertData;
    public byte[] mRootCertData;

	/**
	 * Starts password, identities and client cert path as empty text instead of null, so later
	 * emptiness checks and equals calls see a value.
	 */
	public WifiConfigObj() {
		password = StringUtils.EMPTY;
		mClientCertPath = StringUtils.EMPTY;

		username = StringUtils.EMPTY;
		outerIdentity = StringUtils.EMPTY;
		innerAuthenticationIdentity = StringUtils.EMPTY;
	}

	/**
	 * the constructor to get wifi from mdm database cursor
	 * @param cursor
	 */
	public WifiConfigObj(Cursor cursor) {
		// The cursor must already be positioned on a row, since every column below is read from
		// its current position; these defaults survive only for columns guarded against null.
		password = StringUtils.EMPTY;
		mClientCertPath = StringUtils.EMPTY;
		username = StringUtils.EMPTY;
		outerIdentity = StringUtils.EMPTY;
		innerAuthenticationIdentity = StringUtils.EMPTY;
		LogUtil.debug(TAG, "WifiConfigObj-cursor-begin");

		id = cursor.getInt(DBUtils.getDBColumnIndex(cursor, "id"));
		LogUtil.debug(TAG, "WifiConfigObj " + id);

		name = cursor.getString(DBUtils.getDBColumnIndex(cursor, "name"));
		LogUtil.debug(TAG, "WifiConfigObj " + name);

		mSecurityType = cursor.getInt(DBUtils.getDBColumnIndex(cursor, "securitytype"));
		LogUtil.debug(TAG, "mSecurityType:" + mSecurityType);

		// The column is read twice so a null value keeps the empty default; the inner and outer
		// identity columns below follow the same pattern.
		if (cursor.getString(DBUtils.getDBColumnIndex(cursor, "username")) != null) {
			username = cursor.getString(DBUtils.getDBColumnIndex(cursor, "username"));
		}
		// Hidden counts any non-zero value as true, while autojoin below counts only exactly 1.
		hidden = cursor.getInt(DBUtils.getDBColumnIndex(cursor, "hidden")) != 0;
		if (cursor.getString(DBUtils.getDBColumnIndex(cursor, "ttlsinnerauthentication")) != null) {
			innerAuthenticationIdentity = cursor.getString(DBUtils.getDBColumnIndex(cursor,
					"ttlsinnerauthentication"));

		}
		if (cursor.getString(DBUtils.getDBColumnIndex(cursor, "outeridentity")) != null) {
			outerIdentity = cursor.getString(DBUtils.getDBColumnIndex(cursor, "outeridentity"));

		}
		passwordConfigured = cursor.getInt(DBUtils.getDBColumnIndex(cursor,
				"passwordconfigured"));

		errorInConfig = cursor.getInt(DBUtils.getDBColumnIndex(cursor,
				"erroroccuredinconfig"));
		profileInfo = new ProfileInfo();
		profileInfo.setDisplayName(cursor.getString(DBUtils.getDBColumnIndex(cursor,
				"displayName")));

		profileInfo.setIdentifier(cursor.getString(DBUtils.getDBColumnIndex(cursor,
				"identifier")));
		profileInfo.setVersion(cursor.getInt(DBUtils.getDBColumnIndex(cursor, "version")));
		profileInfo.setRemovalDisallowed(cursor.getInt(DBUtils.getDBColumnIndex(cursor, "removalDisallowed")) != 0);
		mClientCertPath = cursor.getString(DBUtils.getDBColumnIndex(cursor, "clientcertpath"));
		if (mClientCertPath == null) {
			mClientCertPath = StringUtils.EMPTY;
		}

		// Secret columns are decrypted to undo the encryption applied in toContentValues; the WEP
		// keys and the network password use the same call.
		mClientCertPassword = CipherController.getInstance().decrypt(cursor.getString(DBUtils.getDBColumnIndex(cursor, "clientcertpassword")));
		mRootCertPath = cursor.getString(DBUtils.getDBColumnIndex(cursor, "rootcertpath"));
		mEAPType = cursor.getInt(DBUtils.getDBColumnIndex(cursor, "eaptype"));

		mNetworkIP = cursor.getString(DBUtils.getDBColumnIndex(cursor, "networkip"));
		mNetworkGateway = cursor.getString(DBUtils.getDBColumnIndex(cursor, "networkgateway"));
		mNetworkSubnetMask = cursor.getString(DBUtils.getDBColumnIndex(cursor, "networksubnetmask"));
		mNetworkPrimaryDNS = cursor.getString(DBUtils.getDBColumnIndex(cursor, "networkprimarydns"));
		mNetworkSecondaryDNS = cursor.getString(DBUtils.getDBColumnIndex(cursor, "networksecondarydns"));

		mWepKey1 = CipherController.getInstance().decrypt(cursor.getString(DBUtils.getDBColumnIndex(cursor, "wepkey1")));
		mWepKey2 = CipherController.getInstance().decrypt(cursor.getString(DBUtils.getDBColumnIndex(cursor, "wepkey2")));
		mWepKey3 = CipherController.getInstance().decrypt(cursor.getString(DBUtils.getDBColumnIndex(cursor, "wepkey3")));
		mWepKey4 = CipherController.getInstance().decrypt(cursor.getString(DBUtils.getDBColumnIndex(cursor, "wepkey4")));

		mNetworkWepKeyId = cursor.getInt(DBUtils.getDBColumnIndex(cursor, "networkwepkeyid"));
		mAutoJoin = cursor.getInt(DBUtils.getDBColumnIndex(cursor, "autojoin")) == 1;
		mTarget = cursor.getInt(DBUtils.getDBColumnIndex(cursor, "target"));
		password = CipherController.getInstance().decrypt(cursor.getString(DBUtils.getDBColumnIndex(cursor, "password")));
		mRootCertFileName = cursor.getString(DBUtils.getDBColumnIndex(cursor, "rootcertfilename"));
		mRootCertName = cursor.getString(DBUtils.getDBColumnIndex(cursor, "rootcertinstallname"));
		mUserCertFileName = cursor.getString(DBUtils.getDBColumnIndex(cursor, "usercertfilename"));
		mUserCertName = cursor.getString(DBUtils.getDBColumnIndex(cursor, "usercertinstallname"));
		// The stored column is the text written by WifiProxyConfig.toJsonString, parsed with
		// false, whereas the payload path passes true.
		mWifiProxyOption = WifiProxyConfig.parse(cursor.getString(DBUtils.getDBColumnIndex(cursor, "proxyoption")), false);
		LogUtil.debug(TAG, "WifiConfigObj-cursor-end");
	}


	/**
	 * get wifi from the payload dictionary.
	 * @param payload
	 * @throws IllegalArgumentException
	 */
	public WifiConfigObj(NSDictionary payload) throws IllegalArgumentException{
		// Certificate items must follow the wifi item in content, because handleCACert and
		// handleUserCert build their names from name, which stays null until
		// handleBasicWifiSettings has run.
		password = StringUtils.EMPTY;
		mClientCertPath = StringUtils.EMPTY;
		username = StringUtils.EMPTY;
		outerIdentity = StringUtils.EMPTY;
		innerAuthenticationIdentity = StringUtils.EMPTY;
		// Built from the top-level payload but stored on this object only when a wifi item is
		// found.
		ProfileInfo profile = new ProfileInfo(payload);

		NSArray content = (NSArray)payload.objectForKey("content");
		// Items of other types are skipped; a missing content array or an item without a type
		// fails through the casts and toString calls.
		for (NSObject o: content.getArray()) {
			NSDictionary payloadContent = (NSDictionary)o;
			NSString type = (NSString)payloadContent.objectForKey("type");
			if (type.toString().equals(WIFI_PAYLOAD_TYPE) || type.toString().equals(WIFI_PAYLOAD_TYPE_SAFE)){
				handleBasicWifiSettings(profile, payloadContent);
			} else if (type.toString().equals("com.telravio.security.root")) {
				handleCACert(payloadContent);
			} else if (type.toString().equals("com.telravio.security.pkcs12")) {
				handleUserCert(payloadContent);
			}
		}
	}

	public WifiAdminProfileSAFE toWifiAdminProfileSAFE() {
		// An empty own password falls back to the device-wide password from ADevice, so PSK, PEAP
		// and TTLS networks can be built without one in the payload.
		String wifiPassword = TextUtils.isEmpty(password) ? ADevice
				.getInstance(TelravioApplication.getAppInstance().getApplicationContext()).password : password;

		// Now check reuse password
		LogUtil.debug(TAG, "checkReusePassword");
		WifiAdminProfileSAFE wifiAdminProfileSAFE = new WifiAdminProfileSAFE();
		wifiAdminProfileSAFE.mSSID = this.getName();
		wifiAdminProfileSAFE.mUserIdentity = this.getUsername();

		// Bits are tested in this fixed order and the first match wins, so a mask of 0x18 (PSK
		// plus PEAP) yields a PSK profile and never reaches the PEAP branch.
		if ((this.mSecurityType & SECURITY_NONE) > 0) {
			wifiAdminProfileSAFE.mSecurity = "NONE";

		} else if ((this.mSecurityType & SECURITY_WEP) > 0) {
			// wep
			wifiAdminProfileSAFE.mSecurity = "WEP";
			wifiAdminProfileSAFE.mWepKeyId = this.mNetworkWepKeyId;
			wifiAdminProfileSAFE.mWepKey1 = this.mWepKey1;
			wifiAdminProfileSAFE.mWepKey2 = this.mWepKey2;
			wifiAdminProfileSAFE.mWepKey3 = this.mWepKey3;
			wifiAdminProfileSAFE.mWepKey4 = this.mWepKey4;

			// The method returns null when all four keys are empty, so callers must handle a null
			// profile; one non-empty key is enough.
			if (StringUtils.isEmpty(this.mWepKey1) && StringUtils.isEmpty(this.mWepKey2)
					&& StringUtils.isEmpty(this.mWepKey3) && StringUtils.isEmpty(this.mWepKey4)) {
				LogUtil.warning(TAG, "WEP Key is empty");
				return null;
			}
		} else if ((this.mSecurityType & SECURITY_PSK) > 0) {
			// PSK
			if (StringUtils.isEmpty(wifiPassword)) {
				LogUtil.warning(TAG, "PSK password is empty");
				return null;
			}
			wifiAdminProfileSAFE.mPSK = wifiPassword;
			wifiAdminProfileSAFE.mSecurity = "PSK";

		} else if ((this.mSecurityType & SECURITY_EAP_TLS) > 0) {
			wifiAdminProfileSAFE.mSecurity = "EAP-TLS";
			wifiAdminProfileSAFE.mCACertificate = this.mRootCertName;
			wifiAdminProfileSAFE.mClientCertification = this.mUserCertName;
			wifiAdminProfileSAFE.mPrivateKey = this.mUserCertName;
			wifiAdminProfileSAFE.mPassword = "password";

		} else if (((this.mSecurityType & SECURITY_EAP_TTLS) > 0) || ((this.mSecurityType & SECURITY_EAP_PEAP) > 0)) {
			if (StringUtils.isEmpty(wifiPassword)) {
				LogUtil.warning(TAG, "PEAP password is empty");
				return null;
			}
			wifiAdminProfileSAFE.mPassword = wifiPassword;

			// When both bits are set, PEAP wins because it is tested first.
			if ((this.mSecurityType & SECURITY_EAP_PEAP) > 0) {
				wifiAdminProfileSAFE.mSecurity = "EAP-PEAP";
			} else if ((this.mSecurityType & SECURITY_EAP_TTLS) > 0) {
				wifiAdminProfileSAFE.mSecurity = "EAP-TTLS";

			}
			if (!StringUtils.isEmpty(this.getInnerAuthenticationIdentity())) {
				// Phase 2 text is upper-cased, so a payload value of mschapv2 is sent as MSCHAPV2.
				wifiAdminProfileSAFE.mPhase2 = StringUtils.upperCase(this.getInnerAuthenticationIdentity());
			}
			if (!StringUtils.isEmpty(this.getOuterIdentity())) {
				wifiAdminProfileSAFE.mAnonymousIdentity = this.getOuterIdentity();
			}
		} else {
			// Masks with only FAST, SIM or AKA bits, or with no bits, end here and still get a
			// profile with SSID, user identity, IP and proxy fields but no security value.
			LogUtil.debug(TAG, "do nothing for security: " + this.mSecurityType);
		}

		// Now set IP config
		wifiAdminProfileSAFE.mStaticIp = mNetworkIP;
		wifiAdminProfileSAFE.mStaticSubnetMask = mNetworkSubnetMask;
		wifiAdminProfileSAFE.mStaticSecondaryDns = mNetworkSecondaryDNS;
		wifiAdminProfileSAFE.mStaticGateway = mNetworkGateway;
		wifiAdminProfileSAFE.mStaticPrimaryDns = mNetworkPrimaryDNS;
		// Static IP counts as enabled whenever an address is present; the mask, gateway and DNS
		// fields are copied even when empty.
		wifiAdminProfileSAFE.mStaticIpEnabled = !TextUtils.isEmpty(this.mNetworkIP);

		//set proxy settings
		if(mWifiProxyOption != null) {
			wifiAdminProfileSAFE.mProxyState = getProxyState(mWifiProxyOption.mProxyType);
			wifiAdminProfileSAFE.mProxyHostname = mWifiProxyOption.mProxyHostname;
			wifiAdminProfileSAFE.mProxyPort = mWifiProxyOption.mProxyPort;
			wifiAdminProfileSAFE.mProxyUsername = mWifiProxyOption.mProxyUsername;
			// The proxy password goes through CipherController decrypt before it is copied, unlike
			// the other proxy fields, which are copied as they are.
			wifiAdminProfileSAFE.mProxyPassword = CipherController.getInstance().decrypt(mWifiProxyOption.mProxyPassword);
			wifiAdminProfileSAFE.mProxyPacUrl = mWifiProxyOption.mProxyPacUrl;
		}

		return wifiAdminProfileSAFE;
	}

	private final static String TAG = "WifiConfigObj";

	/**
	 * handle wifi setting payload
	 * @param profile
	 * @param payloadContent
	 */
	private void handleBasicWifiSettings(ProfileInfo profile, NSDictionary payloadContent){
		// EAPClientConfiguration is optional, but SSID_STR and EncryptionType are required, since
		// their casts and toString calls fail when the keys are absent.
		NSDictionary eapClientConfiguration = (NSDictionary)payloadContent.objectForKey("EAPClientConfiguration");
		id = -1;
		name =((NSString)payloadContent.objectForKey("SSID_STR")).toString();
		String enryptionType = ((NSString)payloadContent.objectForKey("EncryptionType")).toString();
		// Password is read before the switch so the WEP branch can reuse it as key 1.
		if(payloadContent.objectForKey("Password" )!= null)
		{
			password = payloadContent.objectForKey("Password" ).toString();
		}
		// A switch on a String compares with equals; enterprise and Any types add no bit here and
		// rely on AcceptEAPTypes below.
		switch (enryptionType) {
		case WPA_SECURITY_TYPE:
			mSecurityType |= SECURITY_PSK;
			break;
		case NONE_SECURITY_TYPE:
			mSecurityType |= SECURITY_NONE;
			break;
		case WEP_SECURITY_TYPE:
			mSecurityType |= SECURITY_WEP;
			if(payloadContent.objectForKey("WEPKey1") != null) {
				mWepKey1 = ((NSString)payloadContent.objectForKey("WEPKey1")).toString();
			}
			if(payloadContent.objectForKey("WEPKey2") != null) {
				mWepKey2 = ((NSString)payloadContent.objectForKey("WEPKey2")).toString();
			}
			if(payloadContent.objectForKey("WEPKey3") != null) {
				mWepKey3 = ((NSString)payloadContent.objectForKey("WEPKey3")).toString();
			}
			if(payloadContent.objectForKey("WEPKey4") != null) {
				mWepKey4 = ((NSString)payloadContent.objectForKey("WEPKey4")).toString();
			}
			if(payloadContent.objectForKey("NetworkWEPKeyId") != null) {
				String test = ((NSString)payloadContent.objectForKey("NetworkWEPKeyId")).toString();
				// Integer.valueOf throws NumberFormatException for non-numeric text, and that
				// exception leaves the payload constructor.
				mNetworkWepKeyId = Integer.valueOf(test);
			}
			else {
				// Without an explicit key id, the network password replaces any WEPKey1 read
				// above; a WEP payload with Password abc and no key id ends with mWepKey1 abc and
				// key id 1.
				mNetworkWepKeyId = 1;//default value
				mWepKey1 = password;
			}
			break;
		default:
			LogUtil.debug(TAG, "maybe EAP-X wifi: " + enryptionType);
			break;
		}

		NSString type =(NSString)payloadContent.objectForKey("type");
		// The type decides mTarget; an item that is neither wifi type is rejected with
		// IllegalArgumentException.
		if (type == null) {
			LogUtil.error(TAG, "wifi type is not found");
			throw new IllegalArgumentException("wifi type is not found");
		}
		if (StringUtils.equals(type.toString(), WIFI_PAYLOAD_TYPE)){
			mTarget = TARGET_ANDROID;
		} else if (StringUtils.equals(type.toString(), WIFI_PAYLOAD_TYPE_SAFE)){
			mTarget = TARGET_SAFE;
		} else {
			LogUtil.error(TAG, "unknown wifi type: " + type);
			throw new IllegalArgumentException("unknown type in the wifi payload: " + type);
		}

		if(payloadContent.objectForKey("HIDDEN_NETWORK") != null){
			// The entry is turned into text and reparsed as an NSNumber, whose boolValue becomes
			// the flag; an absent key keeps the current value.
			hidden = new NSNumber(payloadContent.objectForKey("HIDDEN_NETWORK").toString()).boolValue();
		}
		if(payloadContent.objectForKey("AutoJoin") != null) {
			mAutoJoin = new NSNumber(payloadContent.objectForKey("AutoJoin").toString()).boolValue();
		}
		//For enterprise WPA
		if(eapClientConfiguration != null) {
			if (eapClientConfiguration.objectForKey("UserName") != null) {
				username = eapClientConfiguration.objectForKey("UserName").toString();
			}
			if (eapClientConfiguration.objectForKey("OuterIdentity") != null) {
				outerIdentity = ((NSString) eapClientConfiguration.objectForKey("OuterIdentity")).toString();
			}
			// EAPPassword replaces the Password read earlier only when it is non-empty, and only
			// then marks the password as configured.
			if (eapClientConfiguration.objectForKey("EAPPassword") != null
					&& eapClientConfiguration.objectForKey("EAPPassword").toString().length() > 0) {
				password = eapClientConfiguration.objectForKey("EAPPassword").toString();
				passwordConfigured = 1;
			}
			if (eapClientConfiguration.objectForKey("TTLSInnerAuthentication") != null) {
				innerAuthenticationIdentity = ((NSString) eapClientConfiguration
						.objectForKey("TTLSInnerAuthentication")).toString();
			}

			// Each listed number ORs in the flag this code pairs with it; 25 sets
			// SECURITY_EAP_PEAP and 13 sets SECURITY_EAP_TLS. Unlisted numbers are ignored,
			// mEAPType is left untouched, and every entry must be an NSNumber or the cast fails.
			if (eapClientConfiguration.objectForKey("AcceptEAPTypes") != null) {
				NSArray types = (NSArray) eapClientConfiguration.objectForKey("AcceptEAPTypes");
				for (NSObject o : types.getArray()) {
					int eapType = ((NSNumber) o).intValue();
					if (eapType == 25) {
						mSecurityType |= SECURITY_EAP_PEAP;
					} else if (eapType == 21) {
						mSecurityType |= SECURITY_EAP_TTLS;
					} else if (eapType == 13) {
						mSecurityType |= SECURITY_EAP_TLS;
					} else if (eapType == 43) {
						mSecurityType |= SECURITY_EAP_FAST;
					} else if (eapType == 18) {
						mSecurityType |= SECURITY_EAP_SIM;
					} else if (eapType == 17) {
						mSecurityType |= SECURITY_EAP_AKA;
					}
				}
			}
		}
		// The empty values are overwritten by the PListUtils reads just below, so the final paths
		// and password come from those lookups.
		mRootCertPath = StringUtils.EMPTY;
		mClientCertPath = StringUtils.EMPTY;
		mClientCertPassword = StringUtils.EMPTY;
		mRootCertPath = PListUtils.getString(payloadContent, "rootcertpath");
		mClientCertPath = PListUtils.getString(payloadContent, "clientcertpath");
		mClientCertPassword = PListUtils.getString(payloadContent, "clientcertpassword");

		// IP settings come straight from the payload; toWifiAdminProfileSAFE enables static IP
		// only when NetworkIp is non-empty.
		mNetworkIP = PListUtils.getString(payloadContent, "NetworkIp");
		mNetworkSubnetMask = PListUtils.getString(payloadContent, "NetworkSubnetMask");
		mNetworkGateway = PListUtils.getString(payloadContent, "NetworkGateway");
		mNetworkPrimaryDNS = PListUtils.getString(payloadContent, "NetworkPrimaryDNS");
		mNetworkSecondaryDNS = PListUtils.getString(payloadContent, "NetworkSecondaryDNS");

		NSDictionary proxyOptionDictionary = PListUtils.getDictionary(payloadContent, "Proxy");
		if(proxyOptionDictionary != null) {
			// The Proxy dictionary is turned into a JSON property list before parsing, with true
			// as the second argument, unlike the cursor path.
			mWifiProxyOption = WifiProxyConfig.parse(PListUtils.toJSONPropertyList(PListUtils.getDictionary(payloadContent, "Proxy")), true);
		}

		// This is the only place the payload path sets profileInfo, so an object built without a
		// wifi item has none.
		profileInfo = profile;
	}

	/**
	 * handle CACert payload
	 * @param payloadDict
	 */
	private void handleCACert(NSDictionary payloadDict) {
		// content holds the certificate as Base64 text, and the decoded bytes are kept in
		// mRootCertData, so getRootCertData returns them without reading a file.
		NSString rootCert = (NSString) payloadDict.objectForKey("content");
		if (rootCert != null) {
			mRootCertData = Base64.decode(rootCert.toString());
			// For SSID Office the install name is ca_cert_device_wifi_Office and the file name is
			// ca_cert_device_wifi_Office.cer.
			mRootCertName = DEVICE_WIFI_ROOT_CERT_PREFIX + name;
			mRootCertFileName = mRootCertName + ".cer";
			// Separators from the SSID are stripped so the file name stays a single path element;
			// Lab/5G gives ca_cert_device_wifi_Lab5G.cer. replaceAll treats the separator as a
			// regular expression, which matches a plain slash.
			if (mRootCertFileName.contains(File.separator)) {
				mRootCertFileName = mRootCertFileName.replaceAll(File.separator, StringUtils.EMPTY);
			}
		}
	}

	/**
	 * handle UserCert payload.
	 * @param payloadDict
	 */
	private void handleUserCert(NSDictionary payloadDict) {
		NSString userCert = (NSString) payloadDict.objectForKey("content");
		if (userCert != null) {
			// Same scheme as the root certificate, with the user prefix and a .pfx extension; for
			// SSID Office the file is user_cert_device_wifi_Office.pfx.
			mUserCertData = Base64.decode(userCert.toString());
			mUserCertName = DEVICE_WIFI_USER_CERT_PREFIX + name;
			mUserCertFileName = mUserCertName + ".pfx";
			if (mUserCertFileName.contains(File.separator)) {
				mUserCertFileName = mUserCertFileName.replaceAll(File.separator, StringUtils.EMPTY);
			}
		}
		// The Password key is read even when content is absent, and it replaces the client cert
		// password taken from the wifi item whenever this item is handled later.
		NSString certPassword = (NSString)payloadDict.objectForKey("Password");
		if(certPassword != null)
			mClientCertPassword = certPassword.toString();
	}

	public int getId() {
		return id;
	}

	public String getName(){
		return name;
	}
	public ProfileInfo getProfileInfo() {
		return profileInfo;
	}

	public String getUsername() {
		return username;
	}


	public int getPasswordConfigured() {
		return passwordConfigured;
	}

	public String getOuterIdentity() {
		return outerIdentity;
	}

	public String getInnerAuthenticationIdentity() {
		return innerAuthenticationIdentity;
	}

	//Get the TTLS Inner identity type for Jelly bean plus
	public int getJellyBeanPlusInnerAuthenticationIdentity() {
		int innerAuthType = 0;
		if(!"NONE".equalsIgnoreCase(innerAuthenticationIdentity)) {
			if ("PAP".equalsIgnoreCase(innerAuthenticationIdentity)) {
				innerAuthType = 1;
			} else if ("MSCHAP".equalsIgnoreCase(innerAuthenticationIdentity)) {
				innerAuthType = 2;
			} else if ("MSCHAPV2".equalsIgnoreCase(innerAuthenticationIdentity)) {
				innerAuthType = 3;
			} else if ("GTC".equalsIgnoreCase(innerAuthenticationIdentity)) {
				innerAuthType = 4;
			}
		}
		return innerAuthType;
	}

	/**
	 * Integer form of hidden, 1 or 0, for callers that need a numeric flag.
	 */
	public int getHidden() {
		return hidden ? 1 : 0;
	}

	public boolean getHiddenBool() {
		return hidden;
	}

	public void setPasswordConfigured(int isPasswordConfigured) {
		passwordConfigured = isPasswordConfigured;
	}
	public int getErrorInConfig() {
		return errorInConfig;
	}

	/**
	 * Every listed field must match, with the IP fields checked through compareIP, and EAP-TLS
	 * configs also need identical certificate bytes. The argument's name, password, identities,
	 * username and profile info must be non-null, since equals is called on them.
	 */
	public boolean compareEapWifiObjects(WifiConfigObj wifiConfigObj){
		boolean isSame = false;
		if (wifiConfigObj.getName().equals(this.getName()) && wifiConfigObj.mSecurityType == this.mSecurityType &&
				wifiConfigObj.password.equals(this.password) && wifiConfigObj.getErrorInConfig() == this.errorInConfig
				 && wifiConfigObj.getHiddenBool() == this.hidden &&
				wifiConfigObj.getInnerAuthenticationIdentity().equals(this.innerAuthenticationIdentity) &&
				wifiConfigObj.getOuterIdentity().equals(this.outerIdentity) &&
				wifiConfigObj.getUsername().equals(this.username) &&
				wifiConfigObj.getProfileInfo().equals(this.profileInfo) && compareIP(wifiConfigObj)) {
			isSame = true;
			// For EAP-TLS the certificate comparison may read both objects' certificate files,
			// because the getters load lazily.
			if ((this.mSecurityType & SECURITY_EAP_TLS) > 0) {
				if (compareUserCert(wifiConfigObj) && compareRootCert(wifiConfigObj)) {
					isSame = true;
				} else {
					isSame = false;
				}
			}
		}
		return isSame;
	}


    /**
     * Synchronized so concurrent callers load the file once. An IOException returns null without
     * caching, so a later call tries the read again; when the payload supplied the certificate,
     * the bytes are already set and no file is read.
     */
    public synchronized byte[] getUserCertData() {
        try {
            if (mUserCertData == null) {
                mUserCertData = FileUltility.read2array(mUserCertFileName);
            }
            return mUserCertData;
        } catch (IOException e) {
            LogUtil.debug(TAG, "getUserCertData", e);
			return null;
        }
    }

    /**
     * Same lazy, retrying load as getUserCertData, using the root certificate file name.
     */
    public synchronized byte[] getRootCertData() {
        try {
            if (mRootCertData == null) {
                mRootCertData = FileUltility.read2array(mRootCertFileName);
            }
            return mRootCertData;
        } catch (IOException e) {
            LogUtil.debug(TAG, "getRootCertData", e);
			return null;
        }
    }

	/**
	 * Arrays.equals treats two null arrays as equal, so two objects whose certificates both fail
	 * to load compare as matching.
	 */
	public boolean compareUserCert(WifiConfigObj wifiConfigObj) {
		return Arrays.equals(this.getUserCertData(), wifiConfigObj.getUserCertData());
	}

	public boolean compareRootCert(WifiConfigObj wifiConfigObj) {
		return Arrays.equals(this.getRootCertData(), wifiConfigObj.getRootCertData());
	}

	/**
	 * StringUtils.equals is null-safe, so two unset addresses match, while null and empty text do
	 * not.
	 */
	private boolean compareIP(WifiConfigObj wifiConfigObj) {
		return (StringUtils.equals(this.mNetworkIP,wifiConfigObj.mNetworkIP) &&
				StringUtils.equals(this.mNetworkSubnetMask, wifiConfigObj.mNetworkSubnetMask) &&
				StringUtils.equals(this.mNetworkGateway, wifiConfigObj.mNetworkGateway) &&
				StringUtils.equals(this.mNetworkPrimaryDNS, wifiConfigObj.mNetworkPrimaryDNS) &&
				StringUtils.equals(this.mNetworkSecondaryDNS, wifiConfigObj.mNetworkSecondaryDNS));
	}

	/**
	 * Maps proxy type text to the state number put on the SAFE profile: None gives 0, Manual 1,
	 * Auto 2 and anything else 0; a null type throws from the String switch.
	 */
	private int getProxyState(String type) {
		int status;
		switch(type) {
			case "None":
				status = 0;
				break;
			case "Manual":
				status =1;
				break;
			case "Auto":
				status =2;
				break;
			default:
				status = 0;
		}
		return status;
	}

	/**
	 * Applies the same empty-key and empty-password tests as toWifiAdminProfileSAFE without
	 * building a profile. Each branch pairs a flag with an empty value, so a WEP mask with keys
	 * present still goes on to the PSK and PEAP/TTLS tests.
	 */
	private boolean isValidWifiConfigObj() {
		boolean isValid = false;
		if ((this.mSecurityType & SECURITY_WEP) > 0 && TextUtils.isEmpty(mWepKey1) && TextUtils.isEmpty(mWepKey2)
				&& TextUtils.isEmpty(mWepKey3) && TextUtils.isEmpty(mWepKey4)) {
			// wep
			LogUtil.warning(TAG, "WEP Key is empty");
		} else if((this.mSecurityType & SECURITY_PSK) > 0 && TextUtils.isEmpty(getWifiPassword())) {
			LogUtil.warning(TAG, "PSK password is empty");
		} else if ((((this.mSecurityType & SECURITY_EAP_TTLS) > 0) || ((this.mSecurityType & SECURITY_EAP_PEAP) > 0))
				&& TextUtils.isEmpty(getWifiPassword())) {
			LogUtil.warning(TAG, "PEAP password is empty");
		} else {
			isValid = true;
		}
		return isValid;
	}
	/**
	 * Same fallback as in toWifiAdminProfileSAFE: an empty own password gives the device-wide
	 * password from ADevice.
	 */
	private String getWifiPassword() {
		return TextUtils.isEmpty(password) ? ADevice
				.getInstance(TelravioApplication.getAppInstance().getApplicationContext()).password : password;
	}

	public boolean isValid() {
		return isValidWifiConfigObj();
	}
	/**
	 * Passwords and the WEP key id print as asterisks, while paths, identities, IP fields and the
	 * proxy JSON print in full.
	 */
	@Override
	public String toString() {
		// mWepkey will not be printed for security concern
		return "[mClientCertPassword:"+"***, mClientCertPath:"+mClientCertPath+", mEAPType:"+mEAPType
			   +", mRootCertPath:"+mRootCertPath+", mSecurityType: " + mSecurityType
			   +", id:"+id+", username:" +username+", profileInfo:"+profileInfo
			   +", passwordConfigured:"+passwordConfigured+", outerIdentity:"+outerIdentity
			   +", innerAuthenticationIdentity:"+innerAuthenticationIdentity
			   +", hidden:"+hidden+", password:"+"****"+", mNetworkIP:"+mNetworkIP+", mNetworkSubnetMask:"+mNetworkSubnetMask+", mNetworkGateway:"+mNetworkGateway
			   +", mNetworkPrimaryDNS:"+mNetworkPrimaryDNS+", mNetworkSecondaryDNS:"+mNetworkSecondaryDNS
			   +", mWepkey1:"+"***"+", mWepkey2:"+"***"+", mWepkey3:"+"***"+", mWepkey4:"+"***, mNetworkWepKeyId:***"+ ", mAutoJoin:" + mAutoJoin + ", mWifiProxyOption: " + WifiProxyConfig.toJsonString(mWifiProxyOption)+"]";
	}

	/**
	 * Writes the columns the cursor constructor reads back, without id, and encrypts each secret
	 * to match the decrypt calls there. profileInfo must be set, which a payload-built object has
	 * only when a wifi item was present.
	 */
	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues();

		contentValues.put("name", name);
		contentValues.put("securitytype", String.valueOf(mSecurityType));
		contentValues.put("displayName", profileInfo.getDisplayName());
		contentValues.put("identifier", profileInfo.getIdentifier());
		contentValues.put("version", profileInfo.getVersion());
		contentValues.put("removalDisallowed", profileInfo.isRemovalDisallowed()? 1 : 0);
		contentValues.put("username", username);
		// hidden and autojoin are stored as booleans and read back with getInt, where hidden tests
		// non-zero and autojoin tests equality with 1.
		contentValues.put("hidden", hidden);
		contentValues.put("passwordconfigured", passwordConfigured);
		contentValues.put("ttlsinnerauthentication", innerAuthenticationIdentity);
		contentValues.put("outeridentity", outerIdentity);
		contentValues.put("clientcertpath", mClientCertPath);
		contentValues.put("rootcertpath", mRootCertPath);
		contentValues.put("clientcertpassword", CipherController.getInstance().encrypt(mClientCertPassword));
		contentValues.put("eaptype", mEAPType);
		contentValues.put("erroroccuredinconfig", errorInConfig);
		contentValues.put("wepkey1", CipherController.getInstance().encrypt(mWepKey1));
		contentValues.put("wepkey2", CipherController.getInstance().encrypt(mWepKey2));
		contentValues.put("wepkey3", CipherController.getInstance().encrypt(mWepKey3));
		contentValues.put("wepkey4", CipherController.getInstance().encrypt(mWepKey4));
		contentValues.put("networkwepkeyid", mNetworkWepKeyId);
		contentValues.put("autojoin", mAutoJoin);
		contentValues.put("target", mTarget);
		contentValues.put("password", CipherController.getInstance().encrypt(password));
		contentValues.put("networkgateway", mNetworkGateway);
		contentValues.put("networkip", mNetworkIP);
		contentValues.put("networkprimarydns", mNetworkPrimaryDNS);
		contentValues.put("networksecondarydns", mNetworkSecondaryDNS);
		contentValues.put("networksubnetmask", mNetworkSubnetMask);
		contentValues.put("usercertfilename", mUserCertFileName);
		contentValues.put("usercertinstallname", mUserCertName);
		contentValues.put("rootcertfilename", mRootCertFileName);
		contentValues.put("rootcertinstallname", mRootCertName);
		contentValues.put("proxyoption", WifiProxyConfig.toJsonString(mWifiProxyOption));
		return contentValues;
	}
}
