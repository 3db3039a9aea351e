/*
 * Translates objects between the Samsung Knox and legacy enterprise SDK classes and the
 * parcel-style *SAFE classes under the aidl package, and turns APN settings into JSON strings and
 * back. Every method is a static, stateless converter. Parallel overloads cover the two SDK
 * families, com.samsung.android.knox and android.app.enterprise, and Java picks the overload from
 * the argument's static type. Some converters call others: an account conversion calls the
 * host-auth converter, certificate-control conversion calls the certificate-list converters, and
 * each list or array method calls its single-item method once per element. Most converters return
 * null for null input, but some single-item ones dereference their argument at once, and the
 * firewall-rule list converter returns an empty list instead. The only shared state is the public
 * static keystore-type map filled once when the class loads.
 */
package com.telravio.agent.samsung;

import android.app.enterprise.AppPermissionControlInfo;
import android.app.enterprise.EnterpriseVpnConnection;
import android.app.enterprise.ManagedAppInfo;
import android.net.wifi.WifiConfiguration;

import com.telravio.agent.samsung.aidl.AppControlInfoSAFE;
import com.telravio.agent.samsung.aidl.AppInfoLastUsageSAFE;
import com.telravio.agent.samsung.aidl.AppInfoSAFE;
import com.telravio.agent.samsung.aidl.AppPermissionControlInfoSAFE;
import com.telravio.agent.samsung.aidl.BluetoothControlInfoSAFE;
import com.telravio.agent.samsung.aidl.CertificateControlInfoSAFE;
import com.telravio.agent.samsung.aidl.CertificateInfoSAFE;
import com.telravio.agent.samsung.aidl.DomainFilterRuleSAFE;
import com.telravio.agent.samsung.aidl.EnterpriseVPNConnectionSAFE;
import com.telravio.agent.samsung.aidl.ExchangeAccountSAFE;
import com.telravio.agent.samsung.aidl.FirewallResponseSAFE;
import com.telravio.agent.samsung.aidl.FirewallRuleSAFE;
import com.telravio.agent.samsung.aidl.ManagedAppInfoSAFE;
import com.telravio.agent.samsung.aidl.NetworkStatsSAFE;
import com.telravio.agent.samsung.aidl.VpnAdminProfileSAFE;
import com.telravio.agent.samsung.aidl.WifiConfigurationSAFE;
import com.telravio.agent.samsung.aidl.WifiControlInfoSAFE;
import com.telravio.agent.samsung.aidl.X509CertificateSAFE;
import com.telravio.agent.samsung.knox.vpn.EnterpriseVpnKnox;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.HostAuth;
import com.samsung.android.knox.application.AppControlInfo;
import com.samsung.android.knox.application.AppInfo;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.application.NetworkStats;
import com.samsung.android.knox.bluetooth.BluetoothControlInfo;
import com.samsung.android.knox.keystore.CertificateControlInfo;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiControlInfo;
import com.sec.enterprise.knox.EnterprisePremiumVpnConnection;

import java.security.InvalidParameterException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A final class with a private constructor, so it cannot be subclassed or instantiated, and every
 * member is reached statically.
 */
public final class ObjectConverterUtility {
    private static final String TAG = "ObjectConverterUltility";
    private ObjectConverterUtility() {
    	
    }
    
    /**
     * Public, static and mutable, so any caller can read or change it, and changes are seen
     * process-wide. The static block below fills it when the class first loads. Each key maps to
     * the same number, so a lookup returns its key unchanged for the four stored keys and null for
     * any other.
     */
    public static Map<Integer,Integer> mKeystoreTypeMapping = new HashMap<Integer,Integer>();

    public static final int KEYSTORE_DEFAULT = 1;
    public static final int KEYSTORE_FOR_WIFI = 2;
    public static final int KEYSTORE_FOR_VPN_AND_APPS = 4;
    static {
        // Stores the three named keystore constants as identity entries, so KEYSTORE_FOR_WIFI,
        // which is 2, looks up to 2.
        mKeystoreTypeMapping.put(KEYSTORE_DEFAULT,1);
        mKeystoreTypeMapping.put(KEYSTORE_FOR_WIFI,2);
        mKeystoreTypeMapping.put(KEYSTORE_FOR_VPN_AND_APPS,4);
        // Stores a fourth identity entry under key 5, for which the class defines no named
        // constant.
        mKeystoreTypeMapping.put(5,5);
    }
	
    /**
     * Wraps a Knox CertificateInfo by copying only the object returned by getCertificate into the
     * new holder. A null argument is logged and returns null before any object is built.
     */
    public static CertificateInfoSAFE convertFrom(CertificateInfo certificate) {
	LogUtil.debug(TAG, "convertFrom CertificateInfo to CertificateInfoSAFE-begin");
	CertificateInfoSAFE result = null;
	if(certificate == null) {
	    LogUtil.debug(TAG, "CertificateInfo is null");
	    return result;
	}
	result = new CertificateInfoSAFE();
	result.mCertificate = certificate.getCertificate();
	LogUtil.debug(TAG, "convertFrom CertificateInfo to CertificateInfoSAFE-end");
	return result;
    }

    /**
     * Same mapping as the Knox overload above, for the legacy android.app.enterprise
     * CertificateInfo class. The two overloads build the same CertificateInfoSAFE shape, so
     * callers can treat the result the same way whichever SDK supplied it.
     */
    public static CertificateInfoSAFE convertFrom(android.app.enterprise.CertificateInfo certificate) {
        LogUtil.debug(TAG, "convertFrom CertificateInfo to CertificateInfoSAFE-begin");
        CertificateInfoSAFE result = null;
        if(certificate == null) {
            LogUtil.debug(TAG, "CertificateInfo is null");
            return result;
        }
        result = new CertificateInfoSAFE();
        result.mCertificate = certificate.getCertificate();
        LogUtil.debug(TAG, "convertFrom CertificateInfo to CertificateInfoSAFE-end");
        return result;
    }

    /**
     * Reverse direction: builds a Knox CertificateInfo through its constructor from the stored
     * certificate. A null holder returns null, while a holder whose mCertificate is null is passed
     * to the constructor as is.
     */
    public static CertificateInfo convertFrom(CertificateInfoSAFE certificateSAFE) {
	LogUtil.debug(TAG, "convertFrom CertificateInfoSAFE to CertificateInfo-begin");
	CertificateInfo result = null;
	if(certificateSAFE == null) {
	    LogUtil.debug(TAG, "CertificateInfo is null");
	    return result;
	}
	result = new CertificateInfo(certificateSAFE.mCertificate);
	LogUtil.debug(TAG, "convertFrom CertificateInfoSAFE to CertificateInfo -end");
	return result;
    }

    /**
     * Copies the five public fields of a legacy EnterpriseVpnConnection one for one. The
     * certificate auth mode is read through getCertAuthMode instead of a field. A null connection
     * is logged and yields null.
     */
    public static EnterpriseVPNConnectionSAFE convertFrom(EnterpriseVpnConnection enterpriseVpnConnection) {
	LogUtil.debug(TAG, "convertFrom EnterpriseVpnConnection to EnterpriseVPNConnectionSAFE-begin");
	EnterpriseVPNConnectionSAFE result = null;
	if(enterpriseVpnConnection == null) {
	    LogUtil.debug(TAG, "EnterpriseVpnConnection is null, return");
	    return result;
	}

	result = new EnterpriseVPNConnectionSAFE();
	
	result.mName  = enterpriseVpnConnection.name;
	result.mHost = enterpriseVpnConnection.host;
	result.mType = enterpriseVpnConnection.type;
	result.mCertCommonName = enterpriseVpnConnection.certCommonName;
	result.mCertHash = enterpriseVpnConnection.certHash;
	result.mCertAuthMode = enterpriseVpnConnection.getCertAuthMode();	
	LogUtil.debug(TAG, "convertFrom EnterpriseVpnConnection to EnterpriseVPNConnectionSAFE-end");
	return result;
    }

    /**
     * Inverse of the previous method. It fills a new EnterpriseVpnConnection's public fields from
     * the holder and restores the auth mode through setCertAuthMode, so a value round-trips
     * through the two methods unchanged.
     */
    public static EnterpriseVpnConnection convertFrom(EnterpriseVPNConnectionSAFE enterpriseVPNConnectionSafe) {
	LogUtil.debug(TAG, "convertFrom EnterpriseVPNConnectionSAFE to EnterpriseVpnConnection-begin");
	EnterpriseVpnConnection result = null;
	if(enterpriseVPNConnectionSafe == null) {
	    LogUtil.debug(TAG, "EnterpriseVPNConnectionSAFE is null");
	    return result;
	}
	result = new EnterpriseVpnConnection();
	result.host = enterpriseVPNConnectionSafe.mHost;
	result.name  = enterpriseVPNConnectionSafe.mName;
	result.type = enterpriseVPNConnectionSafe.mType;
	result.certCommonName = enterpriseVPNConnectionSafe.mCertCommonName;
	result.certHash = enterpriseVPNConnectionSafe.mCertHash;
	result.setCertAuthMode(enterpriseVPNConnectionSafe.mCertAuthMode);
	LogUtil.debug(TAG, "convertFrom EnterpriseVPNConnectionSAFE to EnterpriseVpnConnection-end");
	return result;
    }

    /**
     * The result is the argument itself, downcast to EnterpriseVpnKnox, and no field is copied.
     * The object built on the first assignment is replaced straight away by the cast. At runtime
     * the argument must already be an EnterpriseVpnKnox, otherwise the cast throws
     * ClassCastException. Null returns null before the cast is reached.
     */
    public static EnterpriseVpnKnox convertFrom(EnterprisePremiumVpnConnection vpnConnection) {
	LogUtil.debug(TAG, "convertFrom EnterprisePremiumVpnConnection to EnterpriseVpnKnox-begin");
	EnterpriseVpnKnox result =null;
	if(vpnConnection == null) {
	    LogUtil.debug(TAG, "EnterpriseVpnConnection is null, return");
	    return result;
	}
	result = new EnterpriseVpnKnox();
	result = (EnterpriseVpnKnox)vpnConnection;
	LogUtil.debug(TAG, "convertFrom EnterprisePremiumVpnConnection to EnterpriseVpnKnox-end");
	return result;
    }

    /**
     * The assignment below compiles without a cast, so EnterpriseVpnKnox is assignable to
     * EnterprisePremiumVpnConnection. The method therefore returns the same instance it was given,
     * and changes made through the result are seen through the argument. A null argument returns
     * null.
     */
    public static EnterprisePremiumVpnConnection convertFrom(EnterpriseVpnKnox enterpriseVpnKnox) {
	LogUtil.debug(TAG, "convertFrom EnterpriseVpnKnox to EnterprisePremiumVpnConnection-begin");
	EnterprisePremiumVpnConnection result = null;
	if(enterpriseVpnKnox == null) {
	    LogUtil.debug(TAG, "EnterpriseVpnKnox is null");
	    return result;
	}
	result = new EnterprisePremiumVpnConnection();
	result = enterpriseVpnKnox;
	LogUtil.debug(TAG, "convertFrom EnterpriseVpnKnox to EnterprisePremiumVpnConnection-end");
	return result;
    }

    /**
     * Flattens a Knox Account into ExchangeAccountSAFE. Identity, sync, peak-schedule and security
     * fields are copied directly. Server, login, domain and the SSL and TLS flags are lifted from
     * the incoming host auth, and full copies of both incoming and outgoing host auths are nested
     * at the end. A null account is logged and yields null.
     */
    public static ExchangeAccountSAFE convertFrom(Account account) {
        LogUtil.debug(TAG, "convertFrom Account to ExchangeAccountSAFE-begin");
        ExchangeAccountSAFE result = null;
        if (account == null) {
            LogUtil.debug(TAG, "Account is null");
            return result;
        }
        result = new ExchangeAccountSAFE();
        result.mAccountID = account.id;
        result.mEmail = account.emailAddress;
        result.mDisplayName = account.displayName;
        // The incoming host auth may be null. In that case the five flattened connection fields
        // keep their ExchangeAccountSAFE defaults, and the nested mHostAuthRecv set later is also
        // null.
        HostAuth userHostAuthRecv = account.hostAuthRecv;
        if (userHostAuthRecv != null) {
            result.mServer = userHostAuthRecv.address;
            result.mLogin = userHostAuthRecv.login;
            result.mDomain = userHostAuthRecv.domain;
            result.mSSL = userHostAuthRecv.useSSL;
            result.mTLS = userHostAuthRecv.useTLS;
        }
        result.mIsDefault = account.isDefault;
        result.mNewMessageCount = account.newMessageCount;
        result.mOffPeakSyncSchedule = account.offPeakSyncSchedule;
        result.mPeakDays = account.peakDays;
        result.mPeakEndMinute = account.peakEndMinute;
        result.mPeakStartMinute = account.peakStartMinute;
        result.mPeakSyncSchedule = account.peakSyncSchedule;
        result.mProtocolVersion = account.protocolVersion;
        result.mRingtoneUri = account.ringtoneUri;
        result.mRoamingSyncSchedule = account.roamingSyncSchedule;
        result.mSecurityFlags = account.securityFlags;
        result.mSecuritySyncKey = account.securitySyncKey;
        result.mSenderName = account.senderName;
        result.mSignature = account.signature;
        // Calendar and contacts sync are booleans here but ints in the holder, so true is stored
        // as 1 and false as 0; an account that syncs calendars but not contacts gets mSyncCalendar
        // 1 and mSyncContacts 0.
        result.mSyncCalendar = account.syncCalendar == true ? 1 : 0;
        result.mSyncContacts = account.syncContacts == true ? 1 : 0;
        result.mSyncInterval = account.syncInterval;
        result.mSyncKey = account.syncKey;
        result.mSyncLookback = account.syncLookback;
        result.mSyncNotes = account.syncNotes;
        result.mSyncTasks = account.syncTasks;
        result.mFlags = account.flags;
        result.mEmailNotificationVibrateAlways = account.emailNotificationVibrateAlways;
        // These calls resolve to the Knox HostAuth overload below, which returns null for a null
        // auth. An account without an outgoing host auth therefore ends up with mHostAuthSend
        // null, and no exception is thrown.
        result.mHostAuthRecv = convertFrom(account.hostAuthRecv);
        result.mHostAuthSend = convertFrom(account.hostAuthSend);
        LogUtil.debug(TAG, "convertFrom Account to ExchangeAccountSAFE-end");
        return result;
    }

    /**
     * Legacy counterpart of the Knox account converter. It reads the same data from the m-prefixed
     * fields of android.app.enterprise.Account and converts both host auths through the legacy
     * HostAuth overload.
     */
    public static ExchangeAccountSAFE convertFrom(android.app.enterprise.Account account) {
        LogUtil.debug(TAG, "convertFrom Account to ExchangeAccountSAFE-begin");
        ExchangeAccountSAFE result = null;
        if (account == null) {
            LogUtil.debug(TAG, "Account is null");
            return result;
        }
        result = new ExchangeAccountSAFE();
        result.mAccountID = account.mId;
        result.mEmail = account.mEmailAddress;
        result.mDisplayName = account.mDisplayName;
        // server, login, domain, SSL and TLS come from the incoming host auth
        if (account.mHostAuthRecv != null) {
            result.mServer = account.mHostAuthRecv.mAddress;
            result.mLogin = account.mHostAuthRecv.mLogin;
            result.mDomain = account.mHostAuthRecv.mDomain;
            result.mSSL = account.mHostAuthRecv.mUseSSL;
            result.mTLS = account.mHostAuthRecv.mUseTLS;
        }
        result.mIsDefault = account.mIsDefault;
        result.mNewMessageCount = account.mNewMessageCount;
        result.mOffPeakSyncSchedule = account.mOffPeakSyncSchedule;
        result.mPeakDays = account.mPeakDays;
        result.mPeakEndMinute = account.mPeakEndMinute;
        result.mPeakStartMinute = account.mPeakStartMinute;
        result.mPeakSyncSchedule = account.mPeakSyncSchedule;
        result.mProtocolVersion = account.mProtocolVersion;
        result.mRingtoneUri = account.mRingtoneUri;
        result.mRoamingSyncSchedule = account.mRoamingSyncSchedule;
        result.mSecurityFlags = account.mSecurityFlags;
        result.mSecuritySyncKey = account.mSecuritySyncKey;
        result.mSenderName = account.mSenderName;
        result.mSignature = account.mSignature;
        // Same boolean-to-int rule as the Knox overload: true becomes 1 and false becomes 0.
        result.mSyncCalendar = account.mSyncCalendar == true ? 1 : 0;
        result.mSyncContacts = account.mSyncContacts == true ? 1 : 0;
        result.mSyncInterval = account.mSyncInterval;
        result.mSyncKey = account.mSyncKey;
        result.mSyncLookback = account.mSyncLookback;
        result.mSyncNotes = account.mSyncNotes;
        result.mSyncTasks = account.mSyncTasks;
        result.mFlags = account.mFlags;
        result.mEmailNotificationVibrateAlways = account.mEmailNotificationVibrateAlways;
        // This overload also copies the vibrate-when-silent flag; the Knox overload above leaves
        // mEmailNotificationVibrateWhenSilent at its default.
        result.mEmailNotificationVibrateWhenSilent = account.mEmailNotificationVibrateWhenSilent;
        result.mHostAuthRecv = convertFrom(account.mHostAuthRecv);
        result.mHostAuthSend = convertFrom(account.mHostAuthSend);
        LogUtil.debug(TAG, "convertFrom Account to ExchangeAccountSAFE-end");
        return result;
    }

    /**
     * Copies every listed field of a Knox HostAuth, password included, into a new HostAuthSAFE. A
     * null auth returns null without logging, which the account converters depend on for accounts
     * that lack a host auth.
     */
    public static ExchangeAccountSAFE.HostAuthSAFE convertFrom(HostAuth auth) {
        ExchangeAccountSAFE.HostAuthSAFE result = null;

        if (auth == null) {
            return result;
        }

        result = new ExchangeAccountSAFE.HostAuthSAFE();
        result.mAcceptAllCertificates = auth.acceptAllCertificates;
        result.mAddress = auth.address;
        result.mDomain = auth.domain;
        result.mId = auth.id;
        result.mLogin = auth.login;
        result.mPassword = auth.password;
        result.mPort = auth.port;
        result.mProtocol = auth.protocol;
        result.mUseSSL = auth.useSSL;
        result.mUseTLS = auth.useTLS;
        return result;
    }

    /**
     * Same field-for-field copy as the Knox HostAuth overload, reading the m-prefixed fields of
     * the legacy HostAuth class. A null auth returns null.
     */
    public static ExchangeAccountSAFE.HostAuthSAFE convertFrom(android.app.enterprise.HostAuth auth) {
        ExchangeAccountSAFE.HostAuthSAFE result = null;

        if (auth == null) {
            return result;
        }

        result = new ExchangeAccountSAFE.HostAuthSAFE();
        result.mAcceptAllCertificates = auth.mAcceptAllCertificates;
        result.mAddress = auth.mAddress;
        result.mDomain = auth.mDomain;
        result.mId = auth.mId;
        result.mLogin = auth.mLogin;
        result.mPassword = auth.mPassword;
        result.mPort = auth.mPort;
        result.mProtocol = auth.mProtocol;
        result.mUseSSL = auth.mUseSSL;
        result.mUseTLS = auth.mUseTLS;
        return result;
    }

    /**
     * Builds a profile by asking vpnPolicy for each setting of the named profile, one call per
     * field, in the order shown. Only profileName is null-checked: a null name returns null
     * without touching vpnPolicy, while a non-null name dereferences vpnPolicy on the first query.
     */
    public static VpnAdminProfileSAFE convertFrom(String profileName,VpnPolicy vpnPolicy) {
	LogUtil.debug(TAG, "convertFrom from VPNAccountSAFE-begin");
	VpnAdminProfileSAFE result = null;
	if(profileName == null ) {
	    LogUtil.debug(TAG, "profileName is null, return");
	    return result;
	}

	result = new VpnAdminProfileSAFE();
	result.mProfileName = profileName;
	result.mVpnType  = vpnPolicy.getType(profileName);
	result.mUserName = vpnPolicy.getUserName(profileName);
	result.mUserPassword = vpnPolicy.getUserPassword(profileName);
	result.mServerName = vpnPolicy.getServerName(profileName);
	result.mIPSecPreSharedKey = vpnPolicy.getIPSecPreSharedKey(profileName);
	result.mIPsecIdentifier = vpnPolicy.getIpSecIdentifier(profileName);
	result.mL2TPSecret = vpnPolicy.getL2TPSecret(profileName);
    // getIPSecCaCertificate may be absent from the VpnPolicy class present on the device at
    // runtime. Catching NoSuchMethodError logs the gap, leaves mIPSecCaCertificate at its default
    // and lets the rest of the profile still be read.
    try {
        result.mIPSecCaCertificate = vpnPolicy.getIPSecCaCertificate(profileName);
    } catch(NoSuchMethodError ex) {
        LogUtil.error(TAG, "getIPSecCaCertificate don't exist");
    }
	// Reached whether or not the CA-certificate call succeeded, so the remaining fields are always
	// filled once the name check passes.
	result.mIPSecUserCertificate = vpnPolicy.getIPSecUserCertificate(profileName);
	result.mPPTPEncryptionEnable = vpnPolicy.isPPTPEncryptionEnabled(profileName);
	result.mDNSServers = vpnPolicy.getDnsServers(profileName);
	result.mSearchDomains = vpnPolicy.getDnsDomains(profileName);
	result.mForwardRoutes = vpnPolicy.getForwardRoutes(profileName);
	LogUtil.debug(TAG, "convertFrom from VPNAccountSAFE-end");
	return result;
    }

    /**
     * Copies the public fields of an Android WifiConfiguration. The allowed-* sets and wepKeys are
     * assigned by reference, not cloned, so the holder and the original share those objects and a
     * change made through either is visible in both. A null configuration is logged and yields
     * null.
     */
    public static WifiConfigurationSAFE convertFrom(WifiConfiguration wifiConfiguration) {
	LogUtil.debug(TAG, "convertFrom from WifiConfiguration to WifiConfigurationSAFE-begin");
	WifiConfigurationSAFE result = null;
	if(wifiConfiguration == null ) {
	    LogUtil.debug(TAG, "WifiConfiguration is null, return");
	    return result;
	}
	result = new WifiConfigurationSAFE();
	result.mBSSID  = wifiConfiguration.BSSID;
	result.mSSID = wifiConfiguration.SSID;
	
	result.mAllowedAuthAlgorithms = wifiConfiguration.allowedAuthAlgorithms;
	result.mAllowedGroupCiphers = wifiConfiguration.allowedGroupCiphers;
	result.mAllowedKeyManagement = wifiConfiguration.allowedKeyManagement;
	result.mAllowedPairwiseCiphers = wifiConfiguration.allowedPairwiseCiphers;
	result.mAllowedProtocols = wifiConfiguration.allowedProtocols;
	result.mHiddenSSID = wifiConfiguration.hiddenSSID;
	result.mNetworkId = wifiConfiguration.networkId;
	result.mPreSharedKey = wifiConfiguration.preSharedKey;
	result.mPriority = wifiConfiguration.priority;
	result.mStatus = wifiConfiguration.status;
	result.mWepKeys = wifiConfiguration.wepKeys;
	result.mWepTxKeyIndex = wifiConfiguration.wepTxKeyIndex;
	LogUtil.debug(TAG, "convertFrom to WifiConfiguration to WifiConfigurationSAFE-end");
	return result;
    }

    /**
     * Copies the admin package name and the entries reference from a Knox WifiControlInfo. The
     * entries list is shared, not copied. A null input is logged and returns null.
     */
    public static WifiControlInfoSAFE convertFrom(WifiControlInfo wifiControlInfo) {
	LogUtil.debug(TAG, "convertFrom from WifiControlInfo to WifiControlInfoSAFE-begin");
	WifiControlInfoSAFE result = null;
	if (wifiControlInfo == null) {
	    LogUtil.debug(TAG, "WifiControlInfo is null, return..");
	    return result;
	}
	result = new WifiControlInfoSAFE();
	result.mAdminPackageName = wifiControlInfo.adminPackageName;
	result.mEntries = wifiControlInfo.entries;
	LogUtil.debug(TAG, "convertFrom to WifiControlInfo to WifiControlInfoSAFE-end");
	return result;
    }

    /**
     * Identical mapping for the legacy android.app.enterprise WifiControlInfo, with the same null
     * handling and the same shared entries reference.
     */
    public static WifiControlInfoSAFE convertFrom(android.app.enterprise.WifiControlInfo wifiControlInfo) {
	LogUtil.debug(TAG, "convertFrom from WifiControlInfo to WifiControlInfoSAFE-begin");
	WifiControlInfoSAFE result = null;
	if (wifiControlInfo == null) {
	    LogUtil.debug(TAG, "WifiControlInfo is null, return..");
	    return result;
	}
	result = new WifiControlInfoSAFE();
	result.mAdminPackageName = wifiControlInfo.adminPackageName;
	result.mEntries = wifiControlInfo.entries;
	LogUtil.debug(TAG, "convertFrom to WifiControlInfo to WifiControlInfoSAFE-end");
	return result;
    }

    /**
     * Rebuilds a Knox VpnAdminProfile from its holder form, so it reverses the VpnPolicy-based
     * converter above. A null holder returns null.
     */
    public static VpnAdminProfile convertFrom(VpnAdminProfileSAFE vpnAdminProfile) {
	LogUtil.debug(TAG, "convertFrom from VpnAdminProfileSAFE to VpnAdminProfile-begin");
	VpnAdminProfile result = null;
	if (vpnAdminProfile == null) {
	    LogUtil.debug(TAG, "VpnAdminProfileSAFE is null, return..");
	    return result;
	}
	result = new VpnAdminProfile();
	// The three list-like fields are copied only when non-null. A null value in the holder
	// therefore leaves whatever the VpnAdminProfile constructor assigned, instead of overwriting
	// it with null.
	if (vpnAdminProfile.mDNSServers != null) {
	    result.dnsServers = vpnAdminProfile.mDNSServers;
	}
	if (vpnAdminProfile.mForwardRoutes != null) {
	    result.forwardRoutes = vpnAdminProfile.mForwardRoutes;
	}
	if (vpnAdminProfile.mSearchDomains != null) {
	    result.searchDomains  = vpnAdminProfile.mSearchDomains;
	}
	// The remaining fields are copied with no null check, so a null credential or certificate in
	// the holder becomes null in the profile.
	result.ipsecCaCertificate  = vpnAdminProfile.mIPSecCaCertificate;
	result.ipsecIdentifier = vpnAdminProfile.mIPsecIdentifier;
	result.ipsecPreSharedKey = vpnAdminProfile.mIPSecPreSharedKey;
	result.ipsecUserCertificate = vpnAdminProfile.mIPSecUserCertificate;
	result.l2tpSecret = vpnAdminProfile.mL2TPSecret;
	result.enablePPTPEncryption = vpnAdminProfile.mPPTPEncryptionEnable;
	result.profileName = vpnAdminProfile.mProfileName;
	result.serverName = vpnAdminProfile.mServerName;
	result.userName = vpnAdminProfile.mUserName;
	result.userPassword = vpnAdminProfile.mUserPassword;
	result.vpnType = vpnAdminProfile.mVpnType;
	LogUtil.debug(TAG, "convertFrom from VpnAdminProfileSAFE to VpnAdminProfile-end");
	return result;
    }    
	
    /**
     * No null check here: a null appInfo throws NullPointerException on the first field read. The
     * array overload below relies on this method for each element.
     */
    public static AppInfoLastUsageSAFE convertFrom(AppInfoLastUsage appInfo){
        LogUtil.debug(TAG, "convertFrom AppInfoLastUsageSAFE-->Begin");
        AppInfoLastUsageSAFE appInfoSAFE = new AppInfoLastUsageSAFE();
        appInfoSAFE.mPackageName  = appInfo.packageName;
        appInfoSAFE.mUsage = appInfo.usage;
        appInfoSAFE.mLastAppUsage = appInfo.lastAppUsage;
        appInfoSAFE.mLastLaunchTime = appInfo.lastLaunchTime;
        appInfoSAFE.mLaunchCountPerMonth = appInfo.launchCountPerMonth;
        LogUtil.debug(TAG, "convertFrom AppInfoLastUsageSAFE-->End");
        return appInfoSAFE;
    }
    
    /**
     * Returns null for a null array. Otherwise it returns a new array of the same length, so an
     * empty input gives an empty array. A null element fails inside the single-item converter.
     */
    public static AppInfoLastUsageSAFE[] convertFrom(AppInfoLastUsage[] appInfoArray){
        LogUtil.debug(TAG, "convertFrom AppInfoLastUsageSAFE array-->Begin");
        if(appInfoArray == null){
            LogUtil.debug(TAG, "appInfoArray is null");
            return null;
        }
        LogUtil.debug(TAG, "appInfoArray.length="+appInfoArray.length);
        AppInfoLastUsageSAFE[] appInfoSAFE = new AppInfoLastUsageSAFE[appInfoArray.length];
        LogUtil.debug(TAG, "appInfoSAFE.length="+appInfoSAFE.length);
        for(int i = 0;i < appInfoArray.length;i++){
            // The static element type picks the Knox single-item overload above. For an array of
            // length 3, indexes 0, 1 and 2 are converted in order into matching slots.
            appInfoSAFE[i] = ObjectConverterUtility.convertFrom(appInfoArray[i]);
        }
        LogUtil.debug(TAG, "convertFrom AppInfoLastUsageSAFE array-->End");
        return appInfoSAFE;
    }

    /**
     * Legacy counterpart of the Knox AppInfoLastUsage converter. It has the same five fields and
     * also has no null check.
     */
    public static AppInfoLastUsageSAFE convertFrom(android.app.enterprise.AppInfoLastUsage appInfo) {
        LogUtil.debug(TAG, "convertFrom AppInfoLastUsageSAFE-->Begin");
        AppInfoLastUsageSAFE appInfoSAFE = new AppInfoLastUsageSAFE();
        appInfoSAFE.mPackageName = appInfo.mPackageName;
        appInfoSAFE.mUsage = appInfo.mUsage;
        appInfoSAFE.mLastAppUsage = appInfo.mLastAppUsage;
        appInfoSAFE.mLastLaunchTime = appInfo.mLastLaunchTime;
        appInfoSAFE.mLaunchCountPerMonth = appInfo.mLaunchCountPerMonth;
        LogUtil.debug(TAG, "convertFrom AppInfoLastUsageSAFE-->End");
        return appInfoSAFE;
    }

    /**
     * Same array contract as the Knox version: null in gives null out, and each slot is filled by
     * the legacy single-item overload.
     */
    public static AppInfoLastUsageSAFE[] convertFrom(android.app.enterprise.AppInfoLastUsage[] appInfoArray) {
        LogUtil.debug(TAG, "convertFrom AppInfoLastUsageSAFE array-->Begin");
        if (appInfoArray == null) {
            LogUtil.debug(TAG, "appInfoArray is null");
            return null;
        }
        LogUtil.debug(TAG, "appInfoArray.length=" + appInfoArray.length);

        AppInfoLastUsageSAFE[] appInfoSAFE = new AppInfoLastUsageSAFE[appInfoArray.length];
        LogUtil.debug(TAG, "appInfoSAFE.length=" + appInfoSAFE.length);

        for (int i = 0; i < appInfoArray.length; i++) {
            appInfoSAFE[i] = ObjectConverterUtility.convertFrom(appInfoArray[i]);
        }
        LogUtil.debug(TAG, "convertFrom AppInfoLastUsageSAFE array-->End");
        return appInfoSAFE;
    }
	
    /**
     * Copies the admin package name and the entries reference, so the list is shared with the
     * source. A null argument throws NullPointerException.
     */
    public static AppControlInfoSAFE convertFrom(AppControlInfo appControlInfo){
        AppControlInfoSAFE appControlInfoSAFE = new AppControlInfoSAFE();
        appControlInfoSAFE.adminPackageName = appControlInfo.adminPackageName;
        appControlInfoSAFE.entries = appControlInfo.entries;
        return appControlInfoSAFE;
    }
	
    /**
     * Null list returns null. Otherwise each element is converted by index into a new ArrayList in
     * the same order, and an empty list gives an empty list.
     */
    public static List<AppControlInfoSAFE> convertFromAppControlInfo(List<AppControlInfo> appControlInfo) {
        List<AppControlInfoSAFE> appControlInfoSAFEList = null;
        if (appControlInfo == null)
            return appControlInfoSAFEList;

        appControlInfoSAFEList = new ArrayList<AppControlInfoSAFE>();
        for (int i = 0; i < appControlInfo.size(); i++) {
            AppControlInfoSAFE appControlSAFE = ObjectConverterUtility.convertFrom(appControlInfo.get(i));
            appControlInfoSAFEList.add(appControlSAFE);
        }
        return appControlInfoSAFEList;
    }
		
    /**
     * Copies the four mobile and Wi-Fi received and sent byte counters and the uid unchanged. No
     * null check is done, so null input throws.
     */
    public static NetworkStatsSAFE convertFrom(NetworkStats networkStats){
        NetworkStatsSAFE appControlInfoSAFE = new NetworkStatsSAFE();
        appControlInfoSAFE.mobileRxBytes = networkStats.mobileRxBytes;
        appControlInfoSAFE.mobileTxBytes = networkStats.mobileTxBytes;
        appControlInfoSAFE.wifiRxBytes = networkStats.wifiRxBytes;
        appControlInfoSAFE.wifiTxBytes = networkStats.wifiTxBytes;
        appControlInfoSAFE.uid = networkStats.uid;
        return appControlInfoSAFE;
    }
	
    /**
     * Same list contract as the app-control list converter: null gives null, and elements are
     * converted in order by index.
     */
    public static List<NetworkStatsSAFE> convertFromNetworkStats(List<NetworkStats> networkStats) {
        List<NetworkStatsSAFE> networkStatsSAFE = null;
        if (networkStats == null)
            return networkStatsSAFE;

        networkStatsSAFE = new ArrayList<NetworkStatsSAFE>();
        for (int i = 0; i < networkStats.size(); i++) {
            NetworkStatsSAFE networkSAFE = ObjectConverterUtility.convertFrom(networkStats.get(i));
            networkStatsSAFE.add(networkSAFE);
        }
        return networkStatsSAFE;
    }

    /**
     * Copies every listed status field of a legacy ManagedAppInfo, including the disable cause and
     * its metadata. A null argument throws NullPointerException.
     */
    public static ManagedAppInfoSAFE convertFrom(ManagedAppInfo manageAppInfo){
        ManagedAppInfoSAFE manageAppInfoSafe = new ManagedAppInfoSAFE();
        manageAppInfoSafe.mAppDisabled = manageAppInfo.mAppDisabled;
        manageAppInfoSafe.mAppInstallationDisabled = manageAppInfo.mAppInstallationDisabled;
        manageAppInfoSafe.mAppInstallCount = manageAppInfo.mAppInstallCount;
        manageAppInfoSafe.mAppUninstallationDisabled = manageAppInfo.mAppUninstallationDisabled;
        manageAppInfoSafe.mAppUninstallCount = manageAppInfo.mAppUninstallCount;
        manageAppInfoSafe.mControlStateDisableCause = manageAppInfo.mControlStateDisableCause;
        manageAppInfoSafe.mIsEnterpriseApp = manageAppInfo.mIsEnterpriseApp;
        manageAppInfoSafe.mIsInstallSourceMDM = manageAppInfo.mIsInstallSourceMDM;
        manageAppInfoSafe.mAppPkg = manageAppInfo.mAppPkg;
        manageAppInfoSafe.mControlStateDisableCauseMetadata = manageAppInfo.mControlStateDisableCauseMetadata;
        return manageAppInfoSafe;
    }

    /**
     * Null array returns null. Otherwise it returns a same-length array filled index by index from
     * the single-item converter.
     */
    public static ManagedAppInfoSAFE[] convertFrom(ManagedAppInfo[] manageAppInfo) {
        ManagedAppInfoSAFE[] manageAppInfoSAFE = null;
        if (manageAppInfo == null)
            return manageAppInfoSAFE;

        manageAppInfoSAFE = new ManagedAppInfoSAFE[manageAppInfo.length];
        for (int i = 0; i < manageAppInfo.length; i++) {
            manageAppInfoSAFE[i] = ObjectConverterUtility.convertFrom(manageAppInfo[i]);
        }
        return manageAppInfoSAFE;
    }

    /**
     * Carries over only package name and usage. Any other AppInfo data is not transferred.
     */
    public static AppInfoSAFE convertFrom(AppInfo appInfo){
        AppInfoSAFE appInfoSAFE = new AppInfoSAFE();
        appInfoSAFE.mPackageName = appInfo.packageName;
        appInfoSAFE.mUsage = appInfo.usage;
        return appInfoSAFE;
    }

    /**
     * Same list contract as the other list converters: null gives null, and order is preserved.
     */
    public static List<AppInfoSAFE> convertFromAppInfo(List<AppInfo> appInfo) {
        List<AppInfoSAFE> appInfoSAFE = null;
        if (appInfo == null)
            return appInfoSAFE;

        appInfoSAFE = new ArrayList<AppInfoSAFE>();
        for (int i = 0; i < appInfo.size(); i++) {
            AppInfoSAFE networkSAFE = ObjectConverterUtility.convertFrom(appInfo.get(i));
            appInfoSAFE.add(networkSAFE);
        }
        return appInfoSAFE;
    }
	
    /**
     * Copies the admin package name plus both entries and mapEntries by reference. The holder
     * shares those collections with the source, and a null argument throws.
     */
    public static AppPermissionControlInfoSAFE convertFrom(AppPermissionControlInfo apci){
        AppPermissionControlInfoSAFE  apciSAFE = new  AppPermissionControlInfoSAFE();
        apciSAFE.adminPackageName = apci.adminPackageName;
        apciSAFE.entries = apci.entries;
        apciSAFE.mapEntries = apci.mapEntries;
        return apciSAFE;
    }
	
    /**
     * Null list returns null. Otherwise each permission-control entry is converted in order into a
     * new ArrayList.
     */
    public static List<AppPermissionControlInfoSAFE> covnertFromAPCIP(List<AppPermissionControlInfo> apcip) {
        List<AppPermissionControlInfoSAFE> apcipSAFE = null;
        if (apcip == null)
            return apcipSAFE;

        apcipSAFE = new ArrayList<AppPermissionControlInfoSAFE>();
        for (int i = 0; i < apcip.size(); i++) {
            AppPermissionControlInfoSAFE acpic = ObjectConverterUtility.convertFrom(apcip.get(i));
            apcipSAFE.add(acpic);
        }
        return apcipSAFE;
    }

    /**
     * Unlike most converters here, this one works on the list directly and has no single-item
     * overload. A null list returns null, and each element yields one holder in iteration order.
     */
    public static List<BluetoothControlInfoSAFE> convertFrom(List<BluetoothControlInfo> src){
    	List<BluetoothControlInfoSAFE> dest = null;
    	if(src == null)
    		return dest;
        dest = new ArrayList<BluetoothControlInfoSAFE>();
    	for(BluetoothControlInfo p: src){
    		BluetoothControlInfoSAFE pSAFE = new BluetoothControlInfoSAFE();
    		pSAFE.mAdminPackageName = p.adminPackageName;
    		// Entries are copied into a new ArrayList, so later changes to the source list do not
    		// reach the holder. A null entries list makes the ArrayList constructor throw
    		// NullPointerException.
    		pSAFE.mEntries = new ArrayList<String>(p.entries);
    		
    		dest.add(pSAFE);
    	}
    	return dest;
    }

    /**
     * Wraps each certificate in its own holder, keeping the order. The certificate object itself
     * is shared, not cloned. A null source list returns null.
     */
    public static List<X509CertificateSAFE> convertToX509CertificateSAFE (List<X509Certificate> src) {
        List<X509CertificateSAFE> dest = null;
        if (src != null) {
            dest = new ArrayList<X509CertificateSAFE>();
            for (X509Certificate p: src) {
                X509CertificateSAFE pSAFE = new X509CertificateSAFE();
                pSAFE.mCertificate = p;
                dest.add(pSAFE);
            }
        }
        return dest;
    }

    /**
     * Unwraps each holder back to its certificate, in order. A null source returns null, and a
     * null holder element throws when mCertificate is read.
     */
    public static List<X509Certificate> convertToX509Certificate (List<X509CertificateSAFE> src) {
        List<X509Certificate> dest = null;
        if (src != null) {
            dest = new ArrayList<X509Certificate>();
            for (X509CertificateSAFE p: src) {
                dest.add(p.mCertificate);
            }
        }
        return dest;
    }

    /**
     * Nests the certificate-list converter, so an entries list of two certificates becomes a list
     * of two X509CertificateSAFE wrappers. A null source returns null.
     */
    public static CertificateControlInfoSAFE convertToCertCrtlInfoSAFE (CertificateControlInfo src) {
        CertificateControlInfoSAFE dest = null;
        if (src != null) {
            dest = new CertificateControlInfoSAFE();
            dest.adminPackageName = src.adminPackageName;
            dest.entries = convertToX509CertificateSAFE(src.entries);
        }
        return dest;
    }

    /**
     * Inverse of the previous method. It unwraps the holder list back into certificates through
     * convertToX509Certificate.
     */
    public static CertificateControlInfo convertToCertCrtlInfo (CertificateControlInfoSAFE src) {
        CertificateControlInfo dest = null;
        if (src != null) {
            dest = new CertificateControlInfo();
            dest.adminPackageName = src.adminPackageName;
            dest.entries = convertToX509Certificate(src.entries);
        }
        return dest;
    }

    /**
     * Each element goes through convertToCertCrtlInfoSAFE, which returns null for null. A null
     * entry in the source list therefore becomes a null entry in the result instead of throwing.
     */
    public static List<CertificateControlInfoSAFE> convertToCertCrtlInfoSAFEList (List<CertificateControlInfo> src) {
        List<CertificateControlInfoSAFE> dest = null;
        if(src != null) {
            dest = new ArrayList<CertificateControlInfoSAFE>();
            for (CertificateControlInfo ccis : src) {
                dest.add(ObjectConverterUtility.convertToCertCrtlInfoSAFE(ccis));
            }
        }
        return dest;
    }

    /**
     * Parses a JSON APN description into Knox ApnSettings. name, apn, MCC and MNC are required,
     * and any missing one throws JSONException, which turns the whole result into null. The key
     * spelling, including uppercase MCC and MNC, matches what convertAPNtoJSONString writes, so
     * its output parses back here.
     */
    public static ApnSettings convertJSONStringToAPN(String apn) {
        ApnSettings out = null;
        try {
            JSONObject src = new JSONObject(apn);
            out = new ApnSettings();
            // Numeric fields default to -1 when absent, so an object holding only the four
            // required keys yields id -1, port -1 and authType -1.
            out.id = src.optLong("id", -1);
            out.name = src.getString("name");
            out.apn = src.getString("apn");
            out.mcc = src.getString("MCC");
            out.mnc = src.getString("MNC");
            // optString returns an empty string for a missing key, so absent optional text fields
            // come back as empty strings, not null.
            out.server = src.optString("server");
            out.port = src.optInt("port", -1);
            out.proxy = src.optString("proxy");
            out.mmsc = src.optString("mmsc");
            out.mmsPort = src.optString("mmsPort");
            out.mmsProxy = src.optString("mmsProxy");
            out.authType = src.optInt("authType", -1);
            out.type = src.optString("type");
            out.user = src.optString("user");
            out.password = src.optString("password");

        } catch (JSONException e) {
            out = null;
            LogUtil.error(TAG, "getAPNFromJSONString: " + e);
        }
        return out;
    }

    /**
     * Same parsing rules and key names as the Knox version, producing the legacy
     * android.app.enterprise ApnSettings.
     */
    public static android.app.enterprise.ApnSettings convertJSONStringToAPNLegacy(String apn) {
        android.app.enterprise.ApnSettings out = null;
        try {
            JSONObject src = new JSONObject(apn);
            out = new android.app.enterprise.ApnSettings();
            out.id = src.optLong("id", -1);
            out.name = src.getString("name");
            out.apn = src.getString("apn");
            out.mcc = src.getString("MCC");
            out.mnc = src.getString("MNC");
            out.server = src.optString("server");
            out.port = src.optInt("port", -1);
            out.proxy = src.optString("proxy");
            out.mmsc = src.optString("mmsc");
            out.mmsPort = src.optString("mmsPort");
            out.mmsProxy = src.optString("mmsProxy");
            out.authType = src.optInt("authType", -1);
            out.type = src.optString("type");
            out.user = src.optString("user");
            out.password = src.optString("password");

        } catch (JSONException e) {
            out = null;
            LogUtil.error(TAG, "getAPNFromJSONString: " + e);
        }
        return out;
    }

    /**
     * Serialises Knox ApnSettings using the same keys the parser reads. A null apn is not an
     * error: it produces the string for an empty JSON object.
     */
    public static String convertAPNtoJSONString(ApnSettings apn) {
        JSONObject out = new JSONObject();
        if (apn != null) {
            try {
                // JSONObject.put with a null value removes the key. A null name, apn, MCC or MNC
                // therefore leaves that key out, and the result then fails to parse back in
                // convertJSONStringToAPN.
                out.put("id", apn.id);
                out.put("name", apn.name);
                out.put("apn", apn.apn);
                out.put("MCC", apn.mcc);
                out.put("MNC", apn.mnc);
                out.put("server", apn.server);
                out.put("port", apn.port);
                out.put("proxy", apn.proxy);
                out.put("mmsc", apn.mmsc);
                out.put("mmsPort", apn.mmsPort);
                out.put("mmsProxy", apn.mmsProxy);
                out.put("authType", apn.authType);
                out.put("type", apn.type);
                out.put("user", apn.user);
                out.put("password", apn.password);
            } catch (JSONException e) {
                LogUtil.error(TAG, "getAPNtoJSONString: " + e);
            }
        }
        return out.toString();
    }

    /**
     * Same key set and null handling as the Knox serialiser, for the legacy ApnSettings class.
     */
    public static String convertAPNtoJSONStringLegacy(android.app.enterprise.ApnSettings apn) {
        JSONObject out = new JSONObject();
        if (apn != null) {
            try {
                out.put("id", apn.id);
                out.put("name", apn.name);
                out.put("apn", apn.apn);
                out.put("MCC", apn.mcc);
                out.put("MNC", apn.mnc);
                out.put("server", apn.server);
                out.put("port", apn.port);
                out.put("proxy", apn.proxy);
                out.put("mmsc", apn.mmsc);
                out.put("mmsPort", apn.mmsPort);
                out.put("mmsProxy", apn.mmsProxy);
                out.put("authType", apn.authType);
                out.put("type", apn.type);
                out.put("user", apn.user);
                out.put("password", apn.password);
            } catch (JSONException e) {
                LogUtil.error(TAG, "getAPNtoJSONString: " + e);
            }
        }
        return out.toString();
    }

    /**
     * Each wrapper supplies its own rule through getDomainFilterRule, and order is preserved. A
     * null list returns null.
     */
    public static List<DomainFilterRule> convertToDomainFilterRule(List<DomainFilterRuleSAFE> listSAFE) {
        List<DomainFilterRule> domainRules = null;
        if (listSAFE != null) {
            domainRules = new ArrayList<DomainFilterRule>();
            for (DomainFilterRuleSAFE domainSAFE : listSAFE) {
                domainRules.add(domainSAFE.getDomainFilterRule());
            }
        }
        return domainRules;
    }

    /**
     * Reverse of the previous method: each rule is wrapped by the DomainFilterRuleSAFE
     * constructor, in order. A null list returns null.
     */
    public static List<DomainFilterRuleSAFE> convertToDomainFilterRuleSAFE(List<DomainFilterRule> list) {
        List<DomainFilterRuleSAFE> domainRulesSafe = null;
        if (list != null) {
            domainRulesSafe = new ArrayList<DomainFilterRuleSAFE>();
            for (DomainFilterRule rule : list) {
                domainRulesSafe.add(new DomainFilterRuleSAFE(rule));
            }
        }
        return domainRulesSafe;
    }

    /**
     * Returns an array of the same length with each response wrapped at the same index. A null
     * array returns null.
     */
    public static FirewallResponseSAFE[] convertToFirewallResponseSAFE(FirewallResponse[] responses) {
        FirewallResponseSAFE[] safeArray = null;
        if (responses != null) {
            int len = responses.length;
            safeArray = new FirewallResponseSAFE[len];
            for (int i = 0; i < len; i++) {
                safeArray[i] = new FirewallResponseSAFE(responses[i]);
            }
        }
        return safeArray;
    }

    /**
     * Each rule is unwrapped by getFirewallRule in list order. If any call throws, the exception
     * leaves this method and no partial array is returned. A null list returns null.
     */
    public static FirewallRule[] convertToFirewallRules(List<FirewallRuleSAFE> rulesSAFE) throws InvalidParameterException {
        FirewallRule[] rules = null;
        if (rulesSAFE != null) {
            int len = rulesSAFE.size();
            rules = new FirewallRule[len];
            for (int i = 0; i < len; i++) {
                rules[i] = rulesSAFE.get(i).getFirewallRule();
            }
        }
        return rules;
    }

    /**
     * Unlike the other converters, null or empty input yields an empty list, never null, so
     * callers can iterate the result directly.
     */
    public static List<FirewallRuleSAFE> convertToFirewallRulesSAFE(FirewallRule[] rules) {
        List<FirewallRuleSAFE> ruleSAFEs = new ArrayList<FirewallRuleSAFE>();
        if (rules != null && rules.length > 0) {
            for (FirewallRule rule : rules) {
                ruleSAFEs.add(new FirewallRuleSAFE(rule));
            }
        }
        return ruleSAFEs;
    }

    /**
     * EnumUtils.getEnum matches the exact constant name and returns null, without throwing, for a
     * null or unknown string, so a status string with different case than the constant gives null.
     */
    public static FirewallRule.Status convertToFirewallStatus(String status) {
        return EnumUtils.getEnum(FirewallRule.Status.class, status);
    }

}
