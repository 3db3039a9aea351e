package com.telravio.agent.samsung;

import android.app.enterprise.ApnSettings;
import android.app.enterprise.ApnSettingsPolicy;
import android.app.enterprise.AppInfoLastUsage;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.CertificateInfo;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.EnterpriseVpnPolicy;
import android.app.enterprise.ExchangeAccountPolicy;
import android.app.enterprise.PasswordPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.SecurityPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.telravio.agent.samsung.aidl.AppInfoLastUsageSAFE;
import com.telravio.agent.samsung.aidl.CertificateInfoSAFE;
import com.telravio.agent.samsung.aidl.DomainFilterRuleSAFE;
import com.telravio.agent.samsung.aidl.FirewallResponseSAFE;
import com.telravio.agent.samsung.aidl.FirewallRuleSAFE;
import com.telravio.agent.samsung.aidl.WifiAdminProfileSAFE;
import com.telravio.agent.samsung.enterprise.wifi.WifiProfile;
import com.telravio.agent.samsung.enterprise.wifi.WifiProfileFactory;
import com.telravio.agent.samsung.utils.DAUtils;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Overrides methods of SAFEAgentServiceNewNamespace with versions built on the
 * android.app.enterprise policy classes, while firewall calls use the
 * com.samsung.android.knox.net.firewall types. ensureCallerPermission(), getLegacyEDM(), getEdm()
 * and mContext are not declared here and come from the superclass chain.
 */
public class SAFEAgentServiceLegacy extends SAFEAgentServiceNewNamespace{
	/**
	 * Tag passed to every LogUtil and android.util.Log call in this class, so all of its log lines
	 * can be filtered together.
	 */
	private static final String TAG = "SAFEAgentServiceLegacy";
	/**
	 * Hands the context to the superclass and adds no state of its own; TAG is the only field
	 * declared here.
	 */
	public SAFEAgentServiceLegacy(Context context){
		super(context);
	}

	@Override
	public synchronized long addNewExchangeAccount(String displayName,
			String emailAddress, String easUser, String easDomain,
			int syncLookback, int syncInterval, boolean isDefault,
			String senderName, String protocolVersion, String signature,
			boolean emailNotificationVibrateAlways,
			boolean emailNotificationVibrateWhenSilent,
			String serverAddress, boolean useSSL, boolean useTLS,
			boolean acceptAllCertificates, String serverPassword,
			String serverPathPrefix, int peakStartTime, int peakEndTime,
			int peakDays, int offPeakSyncSchedule, int roamingSyncSchedule,
			int reserved, int retrivalSize, int periodCalendar,
			boolean isNotify, int syncContacts, int syncCalendar,
			byte[] certData, String certPassword) {
		
		// Only the address, user, domain and server fields are logged; serverPassword, certData
		// and certPassword stay out of this line.
		LogUtil.debug(TAG, "addNewExchangeAccount-Begin emailAddress: " + emailAddress + 
				"easUser: " + easUser + "easDomain: " + easDomain
				+ "serverAddress: " + serverAddress);
		// -1 is what the caller gets when no account was created, whether from a refused
		// permission, a SecurityException or a failed add.
		long accountId = -1;
		boolean ret = ensureCallerPermission();
		if (ret) {
			ExchangeAccountPolicy exchangeAccountPolicy = getLegacyEDM()
					.getExchangeAccountPolicy();
			try {
				// Every argument is passed through unchanged and in declared order, so a change to
				// the AIDL signature must keep this call's argument order in step.
				accountId = exchangeAccountPolicy.addNewAccount(
						displayName, emailAddress, easUser, easDomain, syncLookback, syncInterval,
						isDefault, senderName, protocolVersion, signature,
						emailNotificationVibrateAlways, emailNotificationVibrateWhenSilent,
						serverAddress, useSSL, useTLS, acceptAllCertificates, 
						serverPassword, serverPathPrefix, peakStartTime, peakEndTime, 
						peakDays, offPeakSyncSchedule, roamingSyncSchedule, reserved, 
						retrivalSize, periodCalendar, isNotify, syncContacts, syncCalendar,
						certData, certPassword);
				LogUtil.debug(TAG, "exchangeAccountPolicy.addNewAccount :"
						+ accountId);
				// The policy reports failure with a negative id, so only a non-negative id counts
				// as a new account and is followed by the broadcast.
				if (accountId >= 0) {
					LogUtil.debug(TAG,
							"add a new exchange account with base parameters is Success !!!");
					// Send a broadcast when Exchange Accounts have been
					// changed.
					exchangeAccountPolicy.sendAccountsChangedBroadcast();
				} else {
					LogUtil.debug(
							TAG,
							" add a new exchange account with base parameters is Failure !!!");
				}
			} catch (SecurityException e) {
				// If the exception comes from sendAccountsChangedBroadcast after a successful add,
				// accountId already holds the new id, and that id is still returned.
				LogUtil.warning(TAG, "SecurityException: " + e);
			}

		}
		LogUtil.debug(TAG, "addNewExchangeAccount-end");
		return accountId;
	}

	// API for Wi-Fi
	@Override
	public synchronized boolean addWifiProfile(
			WifiAdminProfileSAFE wifiAdminProfileSAFE) {
		// WifiProfileFactory.newInstance() supplies a WifiProfile whose applyConfig applies
		// wifiAdminProfileSAFE to the legacy WifiPolicy; the boolean from applyConfig becomes the
		// result.
		LogUtil.debug(TAG, "addWifiProfile-begin");
		boolean ret = ensureCallerPermission();
		if (ret) {
			try {
				WifiProfile preConfig = WifiProfileFactory.newInstance();
				ret = preConfig.applyConfig(getLegacyEDM()
						.getWifiPolicy(), wifiAdminProfileSAFE);
				if (ret) {
					LogUtil.debug(TAG, "Set Wi-Fi Profile is Success");
				} else {
					LogUtil.debug(TAG, "Set Wi-Fi Profile is Failure");
				}

			} catch (SecurityException e) {
				// ret still holds true from the permission check at this point, so it must be
				// cleared here or a thrown SecurityException would be reported as success.
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "addWifiProfile-end");
		return ret;
	}

	/**
	 * Fetches the stored profile for ssid from the legacy WifiPolicy and converts it with
	 * WifiAdminProfileSAFE.parse; null comes back on a refused permission or a SecurityException.
	 */
	@Override
	public synchronized WifiAdminProfileSAFE getWifiProfile(String ssid) {
		LogUtil.debug(TAG, "getWifiProfile-begin ssid: " + ssid);
		boolean ret = ensureCallerPermission();
		WifiAdminProfileSAFE wifiAdminProfileSAFE = null;
		if (ret) {
			try {
				wifiAdminProfileSAFE = WifiAdminProfileSAFE
						.parse(getLegacyEDM()
								.getWifiPolicy().getWifiProfile(ssid));
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getWifiProfile-end");
		return wifiAdminProfileSAFE;
	}

	/**
	 * Returns the CA certificate name the WifiPolicy holds for ssid, or null when permission is
	 * refused or the lookup throws SecurityException.
	 */
	@Override
	public synchronized String getNetworkCaCertificate(String ssid) {
		LogUtil.debug(TAG, "getNetworkCaCertificate-begin ssid: " + ssid);
		boolean ret = ensureCallerPermission();
		String certName = null;
		if (ret) {
			try {
				certName = getLegacyEDM()
						.getWifiPolicy().getNetworkCaCertificate(ssid);
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getNetworkCaCertificate-end");
		return certName;
	}

	/**
	 * Same flow as getNetworkCaCertificate but asks for the client certificate name tied to ssid;
	 * null on refusal or SecurityException.
	 */
	@Override
	public synchronized String getNetworkClientCertificate(String ssid) {
		LogUtil.debug(TAG, "getNetworkClientCertificate-begin ssid: " + ssid);
		boolean ret = ensureCallerPermission();
		String certName = null;
		if (ret) {
			try {
				certName = getLegacyEDM()
						.getWifiPolicy().getNetworkClientCertificate(ssid);
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getNetworkClientCertificate-end");
		return certName;
	}

	/**
	 * type picks the store-type string handed to SecurityPolicy.installCertificate, while
	 * certData, certName and certPassword pass through unchanged; the policy's boolean becomes the
	 * result.
	 */
	@Override
	public synchronized boolean installCertificate(int type, byte[] certData,
			String certName, String certPassword, int certificateType) {
		// certData is concatenated as an array reference, so the certificate bytes themselves are
		// not written to the log.
		LogUtil.debug(TAG, "installCertificate-begin certData: "
				+ certData + "certName: " + certName);
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			// 1: user certificate (PKCS12), 0: CA certificate
			switch (type) {
			case 1:
				try {
					ret = securityPolicy.installCertificate("PKCS12",
							certData, certName, certPassword);
				} catch (SecurityException e) {
					// Cleared because ret was true from the permission check; without this a
					// failed install would be reported as success.
					ret = false;
					LogUtil.warning(TAG, "SecurityException: " + e);
				}
				break;
			case 0:
				try {
					ret = securityPolicy.installCertificate("CERT", certData,
							certName, certPassword);
				} catch (SecurityException e) {
					ret = false;
					LogUtil.warning(TAG, "SecurityException: " + e);
				}
				break;
			}
		}
		LogUtil.debug(TAG, "installCertificate-end");
		return ret;
	}

	/**
	 * Passes the SecurityPolicy credential storage status straight back to the caller.
	 */
	@Override
	public synchronized int getCredentialStorageStatus() {
		LogUtil.debug(TAG, "getCredentialStorageStatus-Begin");
		boolean ret = ensureCallerPermission();
		// 3 is left as the result whenever ensureCallerPermission() refuses or
		// getCredentialStorageStatus throws SecurityException.
		int result = 3;
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				result = securityPolicy
						.getCredentialStorageStatus();
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG,
				"getCredentialStorageStatus-end result: " + result);
		return result;
	}

	/**
	 * Looks up a certificate by identity through SecurityPolicy.getInstalledCertificate and
	 * converts the CertificateInfo with ObjectConverterUtility.convertFrom; null when permission
	 * is refused or the lookup throws.
	 */
	@Override
	public synchronized CertificateInfoSAFE getInstalledCertificate(
			String identity, int type) {
		LogUtil.debug(TAG, "getInstalledCertificate-begin certificateName: "
				+ identity);
		boolean ret = ensureCallerPermission();
		CertificateInfoSAFE certificateInfoSAFE = null;
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				CertificateInfo certificateInfo = securityPolicy
						.getInstalledCertificate(identity);
				certificateInfoSAFE = ObjectConverterUtility
						.convertFrom(certificateInfo);
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
			LogUtil.debug(TAG, "getInstalledCertificate-end");
		}
		return certificateInfoSAFE;
	}

	/**
	 * type maps to the alias prefix "USRCERT_" for 1 or "CACERT_" for 0, and the list of names the
	 * policy returns for that prefix is handed back as is, or null on refusal or
	 * SecurityException.
	 */
	@Override
	public synchronized List<String> getInstalledCertificateNames(int type,
			int user) {
		LogUtil.debug(TAG, "getInstalledCertificateNames-begin");
		boolean ret = ensureCallerPermission();
		List<String> certificateSet = null;
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			String prefix = null;
			try {
				// 1: user certificate, 0: CA certificate
				if (1 == type) {
					prefix = "USRCERT_";
				} else if (0 == type) {
					prefix = "CACERT_";
				}
				certificateSet = securityPolicy
						.getInstalledCertificateNames(prefix);
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getInstalledCertificateNames-end");
		return certificateSet;
	}

	/**
	 * Not synchronized itself; it takes the instance lock only inside
	 * getInstalledCertificateNames. Example: with type 1 and the policy listing ["corpA", "corpB"]
	 * under "USRCERT_", identity "corpB" gives true and "corpC" gives false, since contains needs
	 * an exact, case-sensitive match.
	 */
	@Override
	public boolean doesCertificateExist(String identity, int type, int user) {
		List<String> certificateAliass = getInstalledCertificateNames(type,
				user);
		// A null list comes back on a refused permission or a caught SecurityException, and is
		// treated as "not present" rather than as an error.
		if (certificateAliass != null) {
			if (certificateAliass.contains(identity)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Uses the same type-to-prefix mapping as getInstalledCertificateNames, so a name and type
	 * taken from that list can be passed straight back here to remove the entry.
	 */
	@Override
	public synchronized boolean removeCertificate(String identity, int type,
			int user) {
		LogUtil.debug(TAG, "removeCertificate-begin");
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			String prefix = null;
			try {
				// 1: user certificate, 0: CA certificate
				if (1 == type) {
					prefix = "USRCERT_";
				} else if (0 == type) {
					prefix = "CACERT_";
				}
				ret = securityPolicy.removeCertificate(identity, prefix);
				LogUtil.debug(TAG, "removeCertificate: " + ret);
			} catch (SecurityException e) {
				// ret was true from the permission check, so a thrown SecurityException has to
				// turn it into false explicitly.
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "removeCertificate-end success: " + ret);

		return ret;
	}

	/**
	 * Sweeps the user store and then the CA store, removing each alias that begins with
	 * telravioCertPrefix. Example: with prefix "tv_", the alias "tv_wifi" is removed and "corp" is
	 * kept. Permission refusal returns silently, since the method is void.
	 */
	@Override
	public void removeAllTelravioCertificate(String telravioCertPrefix) {

		boolean ret = ensureCallerPermission();
		if (!ret) {
			return;
		}

		SecurityPolicy securityPolicy = getLegacyEDM()
				.getSecurityPolicy();
		try {
			List<String> lst = securityPolicy
					.getInstalledCertificateNames("USRCERT_");
			// The boolean from each removeCertificate call is not checked, and a SecurityException
			// from any call jumps to the catch, so aliases after that point stay installed.
			for (String s : lst) {
				// StringUtils.startsWith returns false when telravioCertPrefix is null and the
				// alias is not, so a null prefix removes nothing.
				if (StringUtils.startsWith(s, telravioCertPrefix)) {
					securityPolicy.removeCertificate(s, "USRCERT_");
				}
			}
			// lst is reused for the CA store; an alias present in both stores is removed from
			// each, with the prefix that store needs.
			lst = securityPolicy.getInstalledCertificateNames("CACERT_");
			for (String s : lst) {
				if (StringUtils.startsWith(s, telravioCertPrefix)) {
					securityPolicy.removeCertificate(s, "CACERT_");
				}
			}

		} catch (SecurityException e) {
			LogUtil.warning(TAG, "SecurityException: " + e);
		}
	}

	/**
	 * Hands pattern unchanged to PasswordPolicy.addRequiredPasswordPattern and returns its
	 * boolean, or false on refusal or SecurityException.
	 */
	@Override
	public synchronized boolean addRequiredPasswordPattern(String pattern) {
		LogUtil.debug(TAG, "addRequiredPasswordPattern-begin");
		boolean ret = ensureCallerPermission();
		if (ret) {
			PasswordPolicy passwordPolicy = getLegacyEDM()
					.getPasswordPolicy();
			try {
				ret = passwordPolicy.addRequiredPasswordPattern(pattern);
				if (ret) {
					LogUtil.warning(TAG,
							"passwordPolicy.addRequiredPasswordPattern() succeeded");
				}
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "addRequiredPasswordPattern-end");
		return ret;
	}

	// API for Security
	@SuppressWarnings("deprecation")
	@Override
	public synchronized boolean getRequireDeviceEncryption() {
		// The deprecated call needs an admin component, supplied by
		// DAUtils.getActiveDA(this.mContext), so the answer applies to that component; false also
		// results from a refused permission, so false does not prove encryption is not required.
		LogUtil.debug(TAG, "getRequireDeviceEncryption-begin");
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				ret = securityPolicy.getRequireDeviceEncryption(DAUtils.getActiveDA(this.mContext));
				LogUtil.debug(TAG, "getRequireDeviceEncryption: " + ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getRequireDeviceEncryption-end");
		return ret;
	}

	/**
	 * The component from DAUtils.getActiveDA(this.mContext) goes with isEnable; the policy call's
	 * own outcome is not read, so true only means permission was granted and no SecurityException
	 * was thrown.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public synchronized boolean setRequireStorageCardEncryption(
			boolean isEnable) {
		LogUtil.debug(TAG,
				"setRequireStorageCardEncryption-begin encrypt: " + isEnable);
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				securityPolicy.setRequireStorageCardEncryption(DAUtils.getActiveDA(this.mContext), isEnable);
				LogUtil.debug(TAG,
						"securityPolicy.setRequireStorageCardEncryption");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "setRequireStorageCardEncryption-begin");
		return ret;
	}

	@Override
	public synchronized boolean getRequireStorageCardEncryption() {
		LogUtil.debug(TAG, "getRequireStorageCardEncryption-begin");
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				ret = securityPolicy.getRequireStorageCardEncryption(DAUtils.getActiveDA(this.mContext));
				LogUtil.debug(TAG, "getRequireStorageCardEncryption: " + ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getRequireStorageCardEncryption-end");
		return ret;
	}

	/**
	 * Same shape as setRequireStorageCardEncryption but for device encryption; true reflects only
	 * a granted permission and the absence of a SecurityException, not the policy's own verdict.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public synchronized boolean setRequireDeviceEncryption(boolean isEnable) {
		LogUtil.debug(TAG,
				"setRequireDeviceEncryption-begin encrypt: " + isEnable);
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				securityPolicy.setRequireDeviceEncryption(DAUtils.getActiveDA(this.mContext), isEnable);
				LogUtil.debug(TAG, "setRequireDeviceEncryption");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "setRequireDeviceEncryption-end");
		return ret;
	}

	/**
	 * Takes no admin component, unlike the deprecated device and storage-card setters; the call's
	 * outcome is not read, so true only means permission was granted and nothing threw
	 * SecurityException.
	 */
	@Override
	public synchronized boolean setInternalStorageEncryption(boolean isEnable) {
		LogUtil.debug(TAG,
				"setInternalStorageEncryption-begin encrypt: " + isEnable);
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				securityPolicy.setInternalStorageEncryption(isEnable);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "setInternalStorageEncryption-end");
		return ret;
	}

	/**
	 * Returns the policy's answer; false is also returned on refusal or SecurityException, so
	 * false cannot be read as proof that internal storage is unencrypted.
	 */
	@Override
	public synchronized boolean isInternalStorageEncrypted() {
		LogUtil.debug(TAG, "isInternalStorageEncrypted-begin");
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				ret = securityPolicy.isInternalStorageEncrypted();
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
			LogUtil.debug(TAG,
					"securityPolicy.isInternalStorageEncrypted: " + ret);
			LogUtil.debug(TAG, "isInternalStorageEncrypted-End");
		}
		return ret;
	}

	/**
	 * Mirrors setInternalStorageEncryption for external storage: no admin component, the call's
	 * outcome is not read, and true means only that the call returned without a SecurityException.
	 */
	@Override
	public synchronized boolean setExternalStorageEncryption(boolean isEnable) {
		LogUtil.debug(TAG,
				"setExternalStorageEncryption-begin encrypt: " + isEnable);
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				securityPolicy.setExternalStorageEncryption(isEnable);
				LogUtil.debug(TAG,
						"securityPolicy.setExternalStorageEncryption");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "setExternalStorageEncryption-end");
		return ret;
	}

	/**
	 * Returns the policy's answer, with false also standing for a refused permission or a caught
	 * SecurityException.
	 */
	@Override
	public synchronized boolean isExternalStorageEncrypted() {
		LogUtil.debug(TAG, "isExternalStorageEncrypted-begin");
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				ret = securityPolicy.isExternalStorageEncrypted();
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
			LogUtil.debug(TAG,
					"securityPolicy.isExternalStorageEncrypted: " + ret);
		}
		LogUtil.debug(TAG, "isExternalStorageEncrypted-End");
		return ret;
	}

	// API for RestrictionPolicy class
	@Override
	public synchronized boolean setEnableNFC(boolean enabled) {
		// Passes enabled to RestrictionPolicy.setEnableNFC and returns the boolean that call
		// reports, or false on refusal or SecurityException.
		LogUtil.debug(TAG, "setEnableNFC--->Begin enable: " + enabled);
		boolean ret = ensureCallerPermission();
		if (ret) {
			RestrictionPolicy restrictionPolicy = getLegacyEDM()
					.getRestrictionPolicy();
			try {
				ret = restrictionPolicy.setEnableNFC(enabled);
				LogUtil.debug(TAG, "setEnableNFC : " + ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "setEnableNFC--->end");
		return ret;
	}

	/**
	 * Reads the NFC flag from RestrictionPolicy; false also results from a refused permission or a
	 * caught SecurityException.
	 */
	@Override
	public synchronized boolean isNFCEnabled() {
		LogUtil.debug(TAG, "isNFCEnabled--->Begin");
		boolean ret = ensureCallerPermission();
		if (ret) {
			RestrictionPolicy restrictionPolicy = getLegacyEDM()
					.getRestrictionPolicy();
			try {
				ret = restrictionPolicy.isNFCEnabled();
				LogUtil.debug(TAG, "isNFCEnabled : " + ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "isNFCEnabled--->end");
		return ret;
	}

	// API for SecurityPolicy
	@Override
	public synchronized boolean wipeDevice(int kind) {
		// kind is passed to SecurityPolicy.wipeDevice without any checks here, so its meaning is
		// whatever the policy defines; the policy's boolean becomes the result.
		LogUtil.debug(TAG, "wipeDevice-Begin flags: " + kind);
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				ret = securityPolicy.wipeDevice(kind);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "wipeDevice-end");
		return ret;
	}

	// API for RestrictionPolicy
	@Override
	public synchronized boolean setBluetoothState(boolean enable) {
		// Forwards enable to RestrictionPolicy.setBluetoothState and returns the boolean that call
		// reports, or false on refusal or SecurityException.
		LogUtil.debug(TAG, "setBluetoothState-->Begin");
		boolean ret = ensureCallerPermission();
		if (ret) {
			RestrictionPolicy restrictionPolicy = getLegacyEDM()
					.getRestrictionPolicy();
			try {
				ret = restrictionPolicy.setBluetoothState(enable);
				LogUtil.debug(TAG, "restrictionPolicy.setBluetoothState");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "setBluetoothState-->End");
		return ret;
	}

	/**
	 * Both name and adminName go unchanged to EnterpriseVpnPolicy.removeEnterpriseVpnConnection,
	 * and its boolean becomes the result.
	 */
	@Override
	public synchronized boolean removeEnterpriseVpnConnection(String name,
			String adminName) {
		LogUtil.debug(
				TAG,
				"removeEnterpriseVpnConnection()-->Begin");
		boolean ret = ensureCallerPermission();
		if (ret) {
			EnterpriseVpnPolicy evp = getLegacyEDM()
					.getEnterpriseVpnPolicy();
			try {
				ret = evp.removeEnterpriseVpnConnection(name, adminName);
				LogUtil.debug(TAG,
						"removeEnterpriseVpnConnection: " + ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(
				TAG,
				"removeEnterpriseVpnConnection()-->End");
		return ret;
	}

	@Override
	public synchronized boolean enableRebootBanner(boolean isEnable) {
		// The value logged under the label isEnrolled is isEnable.
		LogUtil.debug(TAG, "enableRebootBanner-->Begin, isEnrolled=" + isEnable);
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				// The policy's boolean replaces ret, so a refusal by SecurityPolicy is reported as
				// false even though permission was granted.
				ret = securityPolicy.enableRebootBanner(isEnable);
				LogUtil.debug(TAG, "securityPolicy.enableRebootBanner" + " success=" + ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "enableRebootBanner-->End");
		return ret;
	}

	/**
	 * Reads the banner flag from SecurityPolicy; false is also returned when permission is refused
	 * or a SecurityException is caught.
	 */
	@Override
	public synchronized boolean isRebootBannerEnabled() {
		LogUtil.debug(TAG, "isRebootBannerEnabled-->Begin");
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				ret = securityPolicy.isRebootBannerEnabled();
				LogUtil.debug(TAG, "securityPolicy.isRebootBannerEnabled");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "isRebootBannerEnabled-->End");
		return ret;
	}
	
	/**
	 * The policy call's outcome is not read; true means permission was granted and powerOffDevice
	 * returned without a SecurityException.
	 */
	@Override
	public synchronized boolean powerOffDevice() {
		LogUtil.debug(TAG, "powerOffDevice-->Begin");
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				securityPolicy.powerOffDevice();
				LogUtil.debug(TAG, "securityPolicy.powerOffDevice");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "powerOffDevice-->End");
		return ret;
	}

	/**
	 * type goes unchanged to SecurityPolicy.removeAccountsByType, and the boolean it returns is
	 * passed back.
	 */
	@Override
	public synchronized boolean removeAccountsByType(String type) {
		LogUtil.debug(TAG, "removeAccountsByType-->Begin, type=" + type);
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				ret = securityPolicy.removeAccountsByType(type);
				LogUtil.debug(TAG, "securityPolicy.removeAccountsByType");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "removeAccountsByType-->End");
		return ret;
	}

	/**
	 * The outcome of resetCredentialStorage is not read, so true only reports that permission was
	 * granted and no SecurityException was thrown.
	 */
	@Override
	public synchronized boolean resetCredentialStorage() {
		LogUtil.debug(TAG, "resetCredentialStorage-->Begin");
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				securityPolicy.resetCredentialStorage();
				LogUtil.debug(TAG, "securityPolicy.resetCredentialStorage");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "resetCredentialStorage-->End");
		return ret;
	}

	@Override
	public synchronized boolean unlockCredentialStorage(String password) {
		// password is passed to the policy but never logged.
		LogUtil.debug(TAG, "unlockCredentialStorage-->Begin");
		boolean ret = ensureCallerPermission();
		if (ret) {
			SecurityPolicy securityPolicy = getLegacyEDM()
					.getSecurityPolicy();
			try {
				// The outcome of unlockCredentialStorage is not read; true means only that the
				// call returned without a SecurityException.
				securityPolicy.unlockCredentialStorage(password);
				LogUtil.debug(TAG, "securityPolicy.unlockCredentialStorage");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "unlockCredentialStorage-->End");
		return ret;
	}

	/*
	 * The method or API for Apn Settings
	 */
	@Override
	public long createApnSettings(String apnSetting) {
		// Not synchronized. The JSON text is parsed by convertJSONStringToAPNLegacy, and the id
		// from createApnSettings is returned. A null parse result, a null ApnSettingsPolicy, a
		// refused permission or a SecurityException all leave the result at -1.
		boolean ret = ensureCallerPermission();
		long id = -1;
		if (ret) {
			try {
				ApnSettings apnSet = ObjectConverterUtility.convertJSONStringToAPNLegacy(apnSetting);
				if (apnSet != null) {
					ApnSettingsPolicy apnPolicy = getLegacyEDM()
							.getApnSettingsPolicy();
					if (apnPolicy != null) {
						id = apnPolicy.createApnSettings(apnSet);
					} else {
						LogUtil.error(TAG, "ApnPolicy is null");
					}
				} else {
					LogUtil.warning(TAG, "Failed as apnSetting is null");
				}
			} catch (SecurityException e) {
				// Clearing ret here only affects the summary log line; the caller sees failure
				// through id staying -1.
				ret = false;
				LogUtil.error(TAG, "createApnSettings SecurityException: "
						+ e);
			}
		}
		LogUtil.debug(TAG, "createApnSettings success: " + ret + " id: " + id);
		return id;
	}

	/**
	 * Not synchronized. Each ApnSettings the policy lists is turned into JSON text with
	 * convertAPNtoJSONStringLegacy, in the order the policy returns them. The result is null when
	 * permission is refused, the policy or its list is null, or a SecurityException is thrown, and
	 * an empty list when the policy returns an empty list.
	 */
	@Override
	public List<String> getApnList() {
		List<String>  apnString = null;
		boolean ret = ensureCallerPermission();
		if (ret) {
			try {
				ApnSettingsPolicy apnPolicy = getLegacyEDM()
						.getApnSettingsPolicy();
				if (apnPolicy != null) {
					List<ApnSettings> apns = apnPolicy.getApnList();
					if (apns != null) {
						LogUtil.debug(TAG,
								"getApnList size: " + apns.size());
						// The list is created only after the policy returned a non-null list,
						// which is what lets a null result mean "no answer" rather than "no APNs".
						apnString = new ArrayList<String>();
						for (ApnSettings apnSet : apns) {
							apnString.add(ObjectConverterUtility.convertAPNtoJSONStringLegacy(apnSet));
						}
					} else {
						LogUtil.debug(TAG,
								"getApnList is null");
					}
				} else {
					LogUtil.error(TAG, "getApnList ApnPolicy is null");
				}
			} catch (SecurityException e) {
				ret = false;
				LogUtil.error(TAG, "getApnList SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getApnList success: " + ret);

		return apnString;
	}

	/**
	 * Returns the APN with the given id as JSON text from convertAPNtoJSONStringLegacy; null means
	 * a refused permission, a null policy, a SecurityException or no APN with that id, and only
	 * the last case is logged at debug level.
	 */
	@Override
	public String getApnSettings(long id) {
		String apnString = null;
		boolean ret = ensureCallerPermission();
		if (ret) {
			try {
				ApnSettingsPolicy apnPolicy = getLegacyEDM()
						.getApnSettingsPolicy();
				if (apnPolicy != null) {
					ApnSettings apn = apnPolicy.getApnSettings(id);
					if (apn != null) {
						apnString = ObjectConverterUtility.convertAPNtoJSONStringLegacy(apn);
					}  else {
						LogUtil.debug(TAG,
								"getApnSettings: " + id + " don't exist");
					}
				} else {
					LogUtil.error(TAG,
							"getApnSettings ApnPolicy is null");
				}
			} catch (SecurityException e) {
				ret = false;
				LogUtil.error(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getApnSettings success: " + ret + " apnId: "
				+ id);
		return apnString;
	}

	/**
	 * Same flow as getApnSettings but asks the policy for the preferred APN; null covers refusal,
	 * a null policy, a SecurityException and the case where no preferred APN exists.
	 */
	@Override
	public String getPreferredApnSettings() {
		String apnString = null;
		boolean ret = ensureCallerPermission();
		if (ret) {
			try {
				ApnSettingsPolicy apnPolicy = getLegacyEDM()
						.getApnSettingsPolicy();
				if (apnPolicy != null) {
					ApnSettings apn = apnPolicy
							.getPreferredApnSettings();
					if (apn != null) {
						apnString = ObjectConverterUtility.convertAPNtoJSONStringLegacy(apn);
					} else {
						LogUtil.debug(TAG,
								"getPreferredApnSettings is null");
					}
				} else {
					LogUtil.error(TAG,
							"getPreferredApnSettings ApnPolicy is null");
				}
			} catch (SecurityException e) {
				ret = false;
				LogUtil.error(TAG,
						"getPreferredApnSettings SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getPreferredApnSettings success: " + ret);
		return apnString;
	}

	/**
	 * Not synchronized. Parses the JSON text the same way as createApnSettings and passes the
	 * parsed settings to updateApnSettings, whose boolean becomes the result.
	 */
	@Override
	public boolean updateApnSettings(String apnSetting) {
		boolean ret = ensureCallerPermission();
		if (ret) {
			// Reset so that a failed parse, a null policy or a SecurityException, none of which
			// assign ret, returns false rather than the true left by the permission check.
			ret = false;
			try {
				ApnSettings apnSet = ObjectConverterUtility.convertJSONStringToAPNLegacy(apnSetting);
				if (apnSet != null) {
					ApnSettingsPolicy apnPolicy = getLegacyEDM()
							.getApnSettingsPolicy();
					if (apnPolicy != null) {
						ret = apnPolicy.updateApnSettings(apnSet);
					}  else {
						LogUtil.error(TAG, "updateApnSettings ApnPolicy is null");
					}
				} else {
					LogUtil.error(TAG, "updateApnSettings apnSetting is null");
				}
			} catch (SecurityException e) {
				LogUtil.error(TAG,
						"updateApnSettings SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "updateApnSettings success: " + ret);
		return ret;
	}

	/**
	 * Forwards packageName to ApplicationPolicy.addAppPackageNameToBlackList and returns its
	 * boolean, or false on refusal or SecurityException.
	 */
	@Override
	public synchronized boolean addAppPackageNameToBlackList(String packageName) {
		LogUtil.debug(TAG, "addAppPackageNameToBlackList-->Begin  packageName="
				+ packageName);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.addAppPackageNameToBlackList(packageName);
				LogUtil.debug(TAG, "appPolicy.addAppPackageNameToBlackList");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "addAppPackageNameToBlackList-->End");
		return ret;
	}

	/**
	 * Counterpart of addAppPackageNameToBlackList for the allow list, with the same result rules.
	 */
	@Override
	public synchronized boolean addAppPackageNameToWhiteList(String packageName) {
		LogUtil.debug(TAG, "addAppPackageNameToWhiteList-->Begin  packageName="
				+ packageName);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.addAppPackageNameToWhiteList(packageName);
				LogUtil.debug(TAG, "appPolicy.addAppPackageNameToWhiteList");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "addAppPackageNameToWhiteList-->End");
		return ret;
	}

	/**
	 * Adds a permission string to the ApplicationPolicy deny list and passes back its boolean;
	 * false on refusal or SecurityException.
	 */
	@Override
	public synchronized boolean addAppPermissionToBlackList(String permission) {
		LogUtil.debug(TAG, "addAppPermissionToBlackList-->Begin  appPermission="
				+ permission);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.addAppPermissionToBlackList(permission);
				LogUtil.debug(TAG, "appPolicy.addAppPermissionToBlackList");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "addAppPermissionToBlackList-->End");
		return ret;
	}

	/**
	 * Adds an app signature to the ApplicationPolicy deny list; the policy's boolean becomes the
	 * result, and false also covers refusal or SecurityException.
	 */
	@Override
	public synchronized boolean addAppSignatureToBlackList(String signature) {
		LogUtil.debug(TAG, "addAppSignatureToBlackList-->Begin  appSignature="
				+ signature);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.addAppSignatureToBlackList(signature);
				LogUtil.debug(TAG, "appPolicy.addAppSignatureToBlackList");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "addAppSignatureToBlackList-->End");
		return ret;
	}

	/**
	 * Allow-list counterpart of addAppSignatureToBlackList with the same result rules.
	 */
	@Override
	public synchronized boolean addAppSignatureToWhiteList(String signature) {
		LogUtil.debug(TAG, "addAppSignatureToWhiteList-->Begin  appSignature="
				+ signature);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.addAppSignatureToWhiteList(signature);
				LogUtil.debug(TAG, "appPolicy.addAppSignatureToWhiteList");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "addAppSignatureToWhiteList-->End");
		return ret;
	}

	/**
	 * packageName and label are passed in that order to ApplicationPolicy.addHomeShortcut, and the
	 * boolean it returns is both logged at info level and returned.
	 */
	@Override
	public synchronized boolean addHomeShortcut(String packageName,
			String label) {
		LogUtil.debug(TAG, "addHomeShortcut-->Begin  pkgName="
				+ packageName + " homePkgName=" + label);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.addHomeShortcut(packageName, label);
				LogUtil.info(TAG, "AddHomeShortcut for app " + packageName + " result: " + ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "addHomeShortcut-->End");
		return ret;
	}
	
	/**
	 * Asks ApplicationPolicy for the home-screen shortcuts of the launcher named by packageName,
	 * with challengeFlag passed as the second argument, and keeps only each shortcut's package
	 * name. Example: shortcuts com.a/.Main, com.a/.Other and com.b/.X give ["com.a", "com.a",
	 * "com.b"], since duplicates are not removed.
	 */
	@Override
	public synchronized List<String> getHomeShortcuts(String packageName, boolean challengeFlag) {
		LogUtil.debug(TAG, "getHomeShortcuts-->Begin  launcherPkgName="
				+ packageName + ", includeHotSeat: " + challengeFlag);
		boolean ret = ensureCallerPermission();
		// Created before the permission check, so the caller always receives a list, which stays
		// empty on refusal, a null policy result or a SecurityException.
		List<String> shortcutList = new ArrayList<String>();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				List<ComponentName> shortcuts = appPolicy.getHomeShortcuts(packageName, challengeFlag);
				if(shortcuts != null) {
					for(ComponentName componentName : shortcuts) {
						// Null entries in the policy's list are skipped rather than stopping the
						// loop.
						if(componentName != null) {
							shortcutList.add(componentName.getPackageName());
						}
					}
				}
				LogUtil.info(TAG, "getHomeShortcuts for launcherPkgName "+ packageName);
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getHomeShortcuts-->End");
		return shortcutList;	
	}

	/**
	 * Removes the shortcut named by packageName and label through
	 * ApplicationPolicy.deleteHomeShortcut; its boolean becomes the result.
	 */
	@Override
	public synchronized boolean deleteHomeShortcut(String packageName,
			String label) {
		LogUtil.debug(TAG, "deleteHomeShortcut-->Begin  pkgName="
				+ packageName + "  homePkgName=" + label);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.deleteHomeShortcut(packageName, label);
				LogUtil.debug(TAG, "appPolicy.deleteHomeShortcut");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "deleteHomeShortcut-->End");
		return ret;
	}
	
	/**
	 * The whole list goes to the policy in one call, so the caller gets a single boolean for all
	 * packages rather than one per package.
	 */
	@Override
	public synchronized boolean addPackagesToForceStopBlackList(
			List<String> packages) {
		LogUtil.debug(TAG, "addPackagesToForceStopBlackList-->Begin  packageList="
				+ packages);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.addPackagesToForceStopBlackList(packages);
				LogUtil.debug(TAG, "appPolicy.addPackagesToForceStopBlackList");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "addPackagesToForceStopBlackList-->End");
		return ret;
	}

	/**
	 * Allow-list counterpart of addPackagesToForceStopBlackList; one boolean for the whole list,
	 * false on refusal or SecurityException.
	 */
	@Override
	public synchronized boolean addPackagesToForceStopWhiteList(
			List<String> packages) {
		LogUtil.debug(TAG, "addPackagesToForceStopWhiteList-->Begin  packageList="
				+ packages);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.addPackagesToForceStopWhiteList(packages);
				LogUtil.debug(TAG, "appPolicy.addPackagesToForceStopWhiteList");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "addPackagesToForceStopWhiteList-->End");
		return ret;
	}
	
	/**
	 * Passes the package list in one call to the notification deny list and returns the single
	 * boolean that call reports.
	 */
	@Override
	public synchronized boolean addPackagesToNotificationBlackList(
			List<String> packages) {
		LogUtil.debug(TAG, "addPackagesToNotificationBlackList-->Begin  packageList="
				+ packages);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.addPackagesToNotificationBlackList(packages);
				LogUtil.debug(TAG, "appPolicy.addPackagesToNotificationBlackList");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "addPackagesToNotificationBlackList-->End");
		return ret;
	}
	
	

	/**
	 * Allow-list counterpart of addPackagesToNotificationBlackList with the same single-boolean
	 * result.
	 */
	@Override
	public synchronized boolean addPackagesToNotificationWhiteList(
			List<String> packages) {
		LogUtil.debug(TAG, "addPackagesToNotificationWhiteList-->Begin  packageList="
				+ packages);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.addPackagesToNotificationWhiteList(packages);
				LogUtil.debug(TAG, "appPolicy.addPackagesToNotificationWhiteList");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "addPackagesToNotificationWhiteList-->End");
		return ret;
	}

	/**
	 * Passes the package list in one call to the widget deny list; false also covers refusal or
	 * SecurityException.
	 */
	@Override
	public synchronized boolean addPackagesToWidgetBlackList(
			List<String> packages) {
		LogUtil.debug(TAG, "addPackagesToWidgetBlackList-->Begin  packageList="
				+ packages);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.addPackagesToWidgetBlackList(packages);
				LogUtil.debug(TAG, "appPolicy.addPackagesToWidgetBlackList");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "addPackagesToWidgetBlackList-->End");
		return ret;
	}

	/**
	 * Allow-list counterpart of addPackagesToWidgetBlackList with the same result rules.
	 */
	@Override
	public synchronized boolean addPackagesToWidgetWhiteList(
			List<String> packages) {
		LogUtil.debug(TAG, "addPackagesToWidgetWhiteList-->Begin  packageList="
				+ packages);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.addPackagesToWidgetWhiteList(packages);
				LogUtil.debug(TAG, "appPolicy.addPackagesToWidgetWhiteList");
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "addPackagesToWidgetWhiteList-->End");
		return ret;
	}

	/**
	 * Converts the policy's AppInfoLastUsage array with ObjectConverterUtility.convertFrom; the
	 * conversion runs only for a non-null array, and null is returned otherwise or on refusal or
	 * SecurityException.
	 */
	@Override
	public synchronized AppInfoLastUsageSAFE[] getAllAppLastUsage() {
		LogUtil.debug(TAG, "getAllAppLastUsage-->Begin");
		boolean ret = ensureCallerPermission();
		AppInfoLastUsageSAFE[] appInfoSAFE = null;
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				AppInfoLastUsage[] appInfoLast = appPolicy
						.getAllAppLastUsage();
				if (appInfoLast != null) {
					LogUtil.debug(TAG,
							"appPolicy.getAllAppLastUsage success, appInfo.length()="
									+ appInfoLast.length);
					appInfoSAFE = ObjectConverterUtility.convertFrom(appInfoLast);
				} else {
					LogUtil.debug(TAG,
							"appPolicy.getAllAppLastUsage failed");
				}
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getAllAppLastUsage-->End");
		return appInfoSAFE;
	}

	/**
	 * Returns the policy's array as is, with no conversion; null covers a null policy answer, a
	 * refused permission and a caught SecurityException alike.
	 */
	@Override
	public synchronized String[] getAppPermissionsBlackList() {
		LogUtil.debug(TAG, "getAppPermissionsBlackList-->Begin");
		boolean ret = ensureCallerPermission();
		String[] permissionList = null;
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				permissionList = appPolicy.getAppPermissionsBlackList();
				if (permissionList != null) {
					LogUtil.debug(TAG,
							"appPolicy.getAppPermissionsBlackList success, "
									+ "blackList.length="
									+ permissionList.length);
				} else {
					LogUtil.debug(TAG,
							"appPolicy.getAppPermissionsBlackList failed");
				}
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getAppPermissionsAllBlackLists-->End");
		return permissionList;
	}

	@Override
	public synchronized long getApplicationCacheSize(String packageName) {
		// The cache size from ApplicationPolicy passes straight through; -1 is left as the result
		// on a refused permission or a SecurityException.
		LogUtil.debug(TAG, "getApplicationCacheSize-->Begin");
		boolean ret = ensureCallerPermission();
		long size = -1;
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				size = appPolicy.getApplicationCacheSize(packageName);
				LogUtil.debug(TAG,
						"appPolicy.getApplicationCacheSize size=" + size);
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getApplicationCacheSize-->End");
		return size;
	}

	/**
	 * Same flow as getApplicationCacheSize for the code size of packageName; -1 on refusal or
	 * SecurityException.
	 */
	@Override
	public synchronized long getApplicationCodeSize(String packageName) {
		LogUtil.debug(TAG, "getApplicationCodeSize-->Begin, packageName="
				+ packageName);
		boolean ret = ensureCallerPermission();
		long size = -1;
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				size = appPolicy.getApplicationCodeSize(packageName);
				LogUtil.debug(TAG,
						"appPolicy.getApplicationCodeSize size=" + size);
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getApplicationCodeSize-->End");
		return size;
	}

	/**
	 * Returns the CPU usage value the policy reports for packageName, held in the variable named
	 * size; -1 on refusal or SecurityException.
	 */
	@Override
	public synchronized long getApplicationCpuUsage(String packageName) {
		LogUtil.debug(TAG, "getApplicationCpuUsage-->Begin, packageName="
				+ packageName);
		boolean ret = ensureCallerPermission();
		long size = -1;
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				size = appPolicy.getApplicationCpuUsage(packageName);
				LogUtil.debug(TAG, "appPolicy.getApplicationCpuUsage cpuUseage="
						+ size);
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getApplicationCpuUsage-->End");
		return size;
	}

	/**
	 * Returns the data size the policy reports for packageName, or -1 on refusal or
	 * SecurityException.
	 */
	@Override
	public synchronized long getApplicationDataSize(String packageName) {
		LogUtil.debug(TAG, "getApplicationDataSize-->Begin, packageName="
				+ packageName);
		boolean ret = ensureCallerPermission();
		long size = -1;
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				size = appPolicy.getApplicationDataSize(packageName);
				LogUtil.debug(TAG, "appPolicy.getApplicationDataSize dataSize="
						+ size);
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getApplicationDataSize-->End");
		return size;
	}

	/**
	 * Returns the total size the policy reports for packageName, or -1 on refusal or
	 * SecurityException.
	 */
	@Override
	public synchronized long getApplicationTotalSize(String packageName) {
		LogUtil.debug(TAG, "getApplicationTotalSize-->Begin, packageName="
				+ packageName);
		boolean ret = ensureCallerPermission();
		long size = -1;
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				size = appPolicy.getApplicationTotalSize(packageName);
				LogUtil.debug(TAG,
						"appPolicy.getApplicationTotalSize success=" + ret);
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getApplicationTotalSize-->End");
		return size;
	}

	/**
	 * Same flow as getAllAppLastUsage but for the policy's monthly average usage: the array is
	 * converted only when non-null, and null is returned otherwise.
	 */
	@Override
	public synchronized AppInfoLastUsageSAFE[] getAvgNoAppUsagePerMonth() {
		LogUtil.debug(TAG, "getAvgNoAppUsagePerMonth-->Begin");
		boolean ret = ensureCallerPermission();
		AppInfoLastUsageSAFE[] appInfoSAFE = null;
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				AppInfoLastUsage[] appInfo = appPolicy.getAvgNoAppUsagePerMonth();
				if (appInfo != null) {
					LogUtil.debug(TAG,
							"appPolicy.getAvgNoAppUsagePerMonth success");
					appInfoSAFE = ObjectConverterUtility.convertFrom(appInfo);
				} else {
					LogUtil.debug(TAG,
							"appPolicy.getAvgNoAppUsagePerMonth failed");
				}
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "getAvgNoAppUsagePerMonth-->End");
		return appInfoSAFE;
	}

	/**
	 * Removes packageName from the ApplicationPolicy package deny list; the boolean reported by
	 * the policy becomes the result.
	 */
	@Override
	public synchronized boolean removeAppPackageNameFromBlackList(
			String packageName) {
		LogUtil.debug(TAG, "removeAppPackageNameFromBlackList-->Begin");
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.removeAppPackageNameFromBlackList(packageName);
				LogUtil.debug(TAG,
						"appPolicy.removeAppPackageNameFromBlackList success="
								+ ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "removeAppPackageNameFromBlackList-->End");
		return ret;
	}

	/**
	 * Allow-list counterpart of removeAppPackageNameFromBlackList with the same result rules.
	 */
	@Override
	public synchronized boolean removeAppPackageNameFromWhiteList(
			String packageName) {
		LogUtil.debug(TAG, "removeAppPackageNameFromWhiteList-->Begin, packageName="
				+ packageName);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.removeAppPackageNameFromWhiteList(packageName);
				LogUtil.debug(TAG,
						"appPolicy.removeAppPackageNameFromWhiteList success="
								+ ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "removeAppPackageNameFromWhiteList-->End");
		return ret;
	}

	/**
	 * Removes appPermission from the permission deny list and returns the policy's boolean, or
	 * false on refusal or SecurityException.
	 */
	@Override
	public synchronized boolean removeAppPermissionFromBlackList(
			String appPermission) {
		LogUtil.debug(TAG, "removeAppPermissionFromBlackList-->Begin, "
				+ "appPermission=" + appPermission);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy
						.removeAppPermissionFromBlackList(appPermission);
				LogUtil.debug(TAG,
						"appPolicy.removeAppPermissionFromBlackList success="
								+ ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "removeAppPermissionFromBlackList-->End");
		return ret;
	}

	/**
	 * Removes appSignature from the signature deny list and returns the policy's boolean, or false
	 * on refusal or SecurityException.
	 */
	@Override
	public synchronized boolean removeAppSignatureFromBlackList(
			String appSignature) {
		LogUtil.debug(TAG, "removeAppSignatureFromBlackList-->Begin, "
				+ "appSignature=" + appSignature);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.removeAppSignatureFromBlackList(appSignature);
				LogUtil.debug(TAG,
						"appPolicy.removeAppSignatureFromBlackList success="
								+ ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "removeAppSignatureFromBlackList-->End");
		return ret;
	}

	/**
	 * Allow-list counterpart of removeAppSignatureFromBlackList with the same result rules.
	 */
	@Override
	public synchronized boolean removeAppSignatureFromWhiteList(
			String appSignature) {
		LogUtil.debug(TAG, "removeAppSignatureFromWhiteList-->Begin, "
				+ "appSignature=" + appSignature);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.removeAppSignatureFromWhiteList(appSignature);
				LogUtil.debug(TAG,
						"appPolicy.removeAppSignatureFromWhiteList success="
								+ ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "removeAppSignatureFromWhiteList-->End");
		return ret;
	}

	/**
	 * The package list goes to the policy in one call; the single boolean returned covers the
	 * whole list.
	 */
	@Override
	public synchronized boolean removePackagesFromForceStopBlackList(
			List<String> packages) {
		LogUtil.debug(TAG, "removePackagesFromForceStopBlackList-->Begin, "
				+ "packageList=" + packages);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.removePackagesFromForceStopBlackList(packages);
				LogUtil.debug(TAG,
						"appPolicy.removePackagesFromForceStopBlackList success="
								+ ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "removePackagesFromForceStopBlackList-->End");
		return ret;
	}

	/**
	 * Allow-list counterpart of removePackagesFromForceStopBlackList; one boolean for the whole
	 * list.
	 */
	@Override
	public synchronized boolean removePackagesFromForceStopWhiteList(
			List<String> packages) {
		LogUtil.debug(TAG, "removePackagesFromForceStopWhiteList-->Begin, "
				+ "packageList=" + packages);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy
						.removePackagesFromForceStopWhiteList(packages);
				LogUtil.debug(TAG,
						"appPolicy.removePackagesFromForceStopWhiteList success="
								+ ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "removePackagesFromForceStopWhiteList-->End");
		return ret;
	}

	/**
	 * Removes the listed packages from the notification deny list in one call and returns the
	 * policy's boolean.
	 */
	@Override
	public synchronized boolean removePackagesFromNotificationBlackList(
			List<String> packages) {
		LogUtil.debug(TAG, "removePackagesFromNotificationBlackList-->Begin, "
				+ "packageList=" + packages);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy
						.removePackagesFromNotificationBlackList(packages);
				LogUtil.debug(TAG,
						"appPolicy.removePackagesFromNotificationBlackList success="
								+ ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "removePackagesFromNotificationBlackList-->End");
		return ret;
	}

	/**
	 * Allow-list counterpart of removePackagesFromNotificationBlackList with the same
	 * single-boolean result.
	 */
	@Override
	public synchronized boolean removePackagesFromNotificationWhiteList(
			List<String> packages) {
		LogUtil.debug(TAG, "removePackagesFromNotificationWhiteList-->Begin, "
				+ "packageList=" + packages);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy
						.removePackagesFromNotificationWhiteList(packages);
				LogUtil.debug(TAG,
						"appPolicy.removePackagesFromNotificationWhiteList success="
								+ ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "removePackagesFromNotificationWhiteList-->End");
		return ret;
	}

	/**
	 * Removes the listed packages from the widget deny list in one call; false on refusal or
	 * SecurityException.
	 */
	@Override
	public synchronized boolean removePackagesFromWidgetBlackList(
			List<String> packages) {
		LogUtil.debug(TAG, "removePackagesFromWidgetBlackList-->Begin, "
				+ "packageList=" + packages);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.removePackagesFromWidgetBlackList(packages);
				LogUtil.debug(TAG,
						"appPolicy.removePackagesFromWidgetBlackList success="
								+ ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "removePackagesFromWidgetBlackList-->End");
		return ret;
	}

	/**
	 * Allow-list counterpart of removePackagesFromWidgetBlackList with the same result rules.
	 */
	@Override
	public synchronized boolean removePackagesFromWidgetWhiteList(
			List<String> packages) {
		LogUtil.debug(TAG, "removePackagesFromWidgetWhiteList-->Begin, "
				+ "packageList=" + packages);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.removePackagesFromWidgetWhiteList(packages);
				LogUtil.debug(TAG,
						"appPolicy.removePackagesFromWidgetWhiteList success="
								+ ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "removePackagesFromWidgetWhiteList-->End");
		return ret;
	}

	/**
	 * mode is passed unchanged; the policy call's outcome is not read, so the true in both the log
	 * and the result only reports a granted permission and no SecurityException.
	 */
	@Override
	public synchronized boolean setApplicationInstallationMode(int mode) {
		LogUtil.debug(TAG,
				"setApplicationInstallationMode-->Begin, installationMode="
						+ mode);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				appPolicy.setApplicationInstallationMode(mode);
				LogUtil.debug(TAG,
						"appPolicy.setApplicationInstallationMode success="
								+ ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "setApplicationInstallationMode-->End");
		return ret;
	}

	/**
	 * Unlike setApplicationInstallationMode, this reads the boolean the policy returns, so a
	 * policy refusal comes back as false.
	 */
	@Override
	public synchronized boolean setApplicationNotificationMode(int mode) {
		LogUtil.debug(TAG, "setApplicationNotificationMode-->Begin, mode=" + mode);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.setApplicationNotificationMode(mode);
				LogUtil.debug(TAG,
						"appPolicy.setApplicationNotificationMode success=" + ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "setApplicationNotificationMode-->End");
		return ret;
	}
	
	/**
	 * Returns the package array the policy reports after applying state to packages; null when
	 * permission is refused or a SecurityException is caught, and the logged success value is the
	 * permission result, not the call's.
	 */
	@Override
	public synchronized String[] setApplicationStateList(String[] packages,
			boolean state) {
		LogUtil.debug(TAG, "setApplicationStateList-->Begin");
		boolean ret = ensureCallerPermission();
		String[] statePackages = null;
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				statePackages = appPolicy.setApplicationStateList(packages,
						state);
				LogUtil.debug(TAG, "appPolicy.setApplicationStateList success="
						+ ret);
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "setApplicationStateList-->End");
		return statePackages;
	}

	/**
	 * The policy call's outcome is not read; true means only that permission was granted and no
	 * SecurityException was thrown.
	 */
	@Override
	public synchronized boolean setApplicationUninstallationDisabled(
			String packageName) {
		LogUtil.debug(TAG, "setApplicationUninstallationDisabled-->Begin "
				+ "packageName=" + packageName);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				appPolicy.setApplicationUninstallationDisabled(packageName);
				LogUtil.debug(TAG,
						"appPolicy.setApplicationUninstallationDisabled success="
								+ ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "setApplicationUninstallationDisabled-->End");
		return ret;
	}

	/**
	 * Same as setApplicationUninstallationDisabled in reverse; true reflects only the permission
	 * check and the absence of a SecurityException.
	 */
	@Override
	public synchronized boolean setApplicationUninstallationEnabled(
			String packageName) {
		LogUtil.debug(TAG, "setApplicationUninstallationEnabled-->Begin "
				+ "packageName=" + packageName);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				appPolicy.setApplicationUninstallationEnabled(packageName);
				LogUtil.debug(TAG,
						"appPolicy.setApplicationUninstallationEnabled success="
								+ ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "setApplicationUninstallationEnabled-->End");
		return ret;
	}

	/**
	 * Unlike the per-package enable and disable pair above, this reads the policy's boolean, so a
	 * refused mode change returns false.
	 */
	@Override
	public synchronized boolean setApplicationUninstallationMode(
			int usnstallMode) {
		LogUtil.debug(TAG, "setApplicationUninstallationMode-->Begin "
				+ "uninstallationMode=" + usnstallMode);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.setApplicationUninstallationMode(usnstallMode);
				LogUtil.debug(TAG,
						"appPolicy.setApplicationUninstallationMode success="
								+ ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "setApplicationUninstallationMode-->End");
		return ret;
	}

	/**
	 * Disables packageName through ApplicationPolicy and returns its boolean; false on refusal or
	 * SecurityException.
	 */
	@Override
	public synchronized boolean setDisableApplication(String packageName) {
		LogUtil.debug(TAG, "setDisableApplication-->Begin " + "packageName="
				+ packageName);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.setDisableApplication(packageName);
				LogUtil.debug(TAG,
						"appPolicy.setDisableApplication success=" + ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "setDisableApplication-->End");
		return ret;
	}

	/**
	 * Re-enables packageName through ApplicationPolicy and returns its boolean; false on refusal
	 * or SecurityException.
	 */
	@Override
	public synchronized boolean setEnableApplication(String packageName) {
		LogUtil.debug(TAG,
				"setEnableApplication-->Begin " + "packageName=" + packageName);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.setEnableApplication(packageName);
				LogUtil.debug(TAG,
						"appPolicy.setEnableApplication success=" + ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "setEnableApplication-->End");
		return ret;
	}

	/**
	 * packageName and activityName go unchanged to ApplicationPolicy.startApp, and its boolean
	 * becomes the result.
	 */
	@Override
	public synchronized boolean startApp(String packageName,
			String activityName) {
		LogUtil.debug(TAG, "startApp-->Begin " + "packageName=" + packageName
				+ " className=" + activityName);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.startApp(packageName, activityName);
				LogUtil.debug(TAG, "appPolicy.startApp success=" + ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "startApp-->End");
		return ret;
	}

	/**
	 * Stops packageName through ApplicationPolicy and returns the boolean that call reports.
	 */
	@Override
	public synchronized boolean stopApp(String packageName) {
		LogUtil.debug(TAG, "stopApp-->Begin " + "packageName=" + packageName);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.stopApp(packageName);
				LogUtil.debug(TAG, "appPolicy.stopApp success=" + ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "stopApp-->End");
		return ret;
	}

	/**
	 * keepDataAndCache is handed to the policy along with packageName; the policy's boolean
	 * becomes the result.
	 */
	@Override
	public synchronized boolean uninstallApplication(String packageName,
			boolean keepDataAndCache) {
		LogUtil.debug(TAG, "uninstallApplication-->Begin " + "packageName="
				+ packageName + "  keepDataAndCache=" + keepDataAndCache);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.uninstallApplication(packageName,
						keepDataAndCache);
				LogUtil.debug(TAG, "appPolicy.uninstallApplication success="
						+ ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "uninstallApplication-->End");
		return ret;
	}

	/**
	 * apkFilePath is passed as a path string to ApplicationPolicy.updateApplication, and the
	 * boolean that call reports is returned.
	 */
	@Override
	public synchronized boolean updateApplication(String apkFilePath) {
		LogUtil.debug(TAG,
				"updateApplication-->Begin " + "apkFilePath=" + apkFilePath);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.updateApplication(apkFilePath);
				LogUtil.debug(TAG,
						"appPolicy.updateApplication success=" + ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "uninstallApplications-->End");
		return ret;
	}

	/**
	 * Clears the data of packageName through ApplicationPolicy and returns its boolean; false on
	 * refusal or SecurityException.
	 */
	@Override
	public synchronized boolean wipeApplicationData(String packageName) {
		LogUtil.debug(TAG,
				"wipeApplicationData-->Begin " + "packageName=" + packageName);
		boolean ret = ensureCallerPermission();
		if (ret) {
			ApplicationPolicy appPolicy = getLegacyEDM()
					.getApplicationPolicy();
			try {
				ret = appPolicy.wipeApplicationData(packageName);
				LogUtil.debug(TAG,
						"appPolicy.wipeApplicationData success=" + ret);
			} catch (SecurityException e) {
				ret = false;
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "wipeApplicationData-->End");
		return ret;
	}

	/**
	 * Not synchronized, and unlike the methods above it takes its policy from
	 * getEdm().getFirewall() rather than getLegacyEDM() and logs through android.util.Log. The
	 * incoming rules are converted with convertToDomainFilterRule before the call.
	 */
	@Override
	public FirewallResponseSAFE[] addDomainFilterRules(
			List<DomainFilterRuleSAFE> rules) {
		boolean ret = ensureCallerPermission();
		FirewallResponse[] firewallResponse = null;
		if (ret) {
			Firewall firewallPolicy = this.getEdm().getFirewall();
			try {
				firewallResponse = firewallPolicy
						.addDomainFilterRules(ObjectConverterUtility
								.convertToDomainFilterRule(rules));
			} catch (SecurityException e) {
				Log.w(TAG, "addDomainFilterRules", e);
			}
		}
		// firewallResponse stays null on a refused permission or a caught SecurityException and is
		// handed to the converter unchanged, so what the caller receives then depends on
		// convertToFirewallResponseSAFE.
		return ObjectConverterUtility
				.convertToFirewallResponseSAFE(firewallResponse);
	}

	/**
	 * Mirror of addDomainFilterRules: converts the rules, calls removeDomainFilterRules on the
	 * Firewall, and returns the converted responses.
	 */
	@Override
	public FirewallResponseSAFE[] removeDomainFilterRules(
			List<DomainFilterRuleSAFE> rules) {
		FirewallResponse[] firewallResponse = null;
		boolean ret = ensureCallerPermission();
		if (ret) {
			Firewall firewallPolicy = this.getEdm().getFirewall();
			try {
				firewallResponse = firewallPolicy
						.removeDomainFilterRules(ObjectConverterUtility
								.convertToDomainFilterRule(rules));
			} catch (SecurityException e) {
				Log.w(TAG, "removeDomainFilterRules", e);
			}
		}
		return ObjectConverterUtility
				.convertToFirewallResponseSAFE(firewallResponse);
	}

	/**
	 * applicationList goes unchanged to getDomainFilterRules; the returned rules, or null on
	 * refusal or SecurityException, are converted with convertToDomainFilterRuleSAFE.
	 */
	@Override
	public List<DomainFilterRuleSAFE> getDomainFilterRule(
			List<String> applicationList) {
		List<DomainFilterRule> filterRules = null;
		boolean ret = ensureCallerPermission();
		if (ret) {
			Firewall firewallPolicy = this.getEdm().getFirewall();
			try {
				filterRules = firewallPolicy
						.getDomainFilterRules(applicationList);
			} catch (SecurityException e) {
				Log.w(TAG, "getDomainFilterRule", e);
			}
		}
		return ObjectConverterUtility.convertToDomainFilterRuleSAFE(filterRules);
	}

	/**
	 * Rules are converted with convertToFirewallRules before the Firewall call;
	 * InvalidParameterException from java.security is caught as well, leaving firewallResponse
	 * null just as a SecurityException does.
	 */
	@Override
	public FirewallResponseSAFE[] addRules(List<FirewallRuleSAFE> rules) {
		boolean ret = ensureCallerPermission();
		FirewallResponse[]  firewallResponse = null;
		if (ret) {
			Firewall firewallPolicy = this.getEdm().getFirewall();
			try {
				firewallResponse = firewallPolicy.addRules(ObjectConverterUtility
						.convertToFirewallRules(rules));
			} catch (SecurityException e) {
				Log.w(TAG, "addRules", e);
			} catch (InvalidParameterException e) {
				Log.w(TAG, "addRules", e);
			}
		}
		return ObjectConverterUtility
				.convertToFirewallResponseSAFE(firewallResponse);
	}

	/**
	 * Same flow as addRules, including the extra InvalidParameterException catch; a
	 * SecurityException from the Firewall is caught here rather than thrown on to the caller.
	 */
	@Override
	public FirewallResponseSAFE[] removeRules(List<FirewallRuleSAFE> rules)
			throws SecurityException {
		boolean ret = ensureCallerPermission();
		FirewallResponse[] firewallResponse = null;
		if (ret) {
			Firewall firewallPolicy = this.getEdm().getFirewall();
			try {
				firewallResponse =  firewallPolicy.removeRules(ObjectConverterUtility
						.convertToFirewallRules(rules));
			} catch (SecurityException e) {
				Log.w(TAG, "removeRules", e);
			} catch (InvalidParameterException e) {
				Log.w(TAG, "removeRules", e);
			}
		}
		return ObjectConverterUtility
				.convertToFirewallResponseSAFE(firewallResponse);
	}

	/**
	 * kind goes unchanged to Firewall.clearRules, and the responses are converted the same way as
	 * in addRules.
	 */
	@Override
	public FirewallResponseSAFE[] clearRules(int kind) {
		FirewallResponse[] firewallResponse = null;
		boolean ret = ensureCallerPermission();
		if (ret) {
			Firewall firewallPolicy = this.getEdm().getFirewall();
			try {
				firewallResponse =  firewallPolicy.clearRules(kind);
			} catch (SecurityException e) {
				Log.w(TAG, "clearRules", e);
			}
		}
		return ObjectConverterUtility
				.convertToFirewallResponseSAFE(firewallResponse);
	}

	/**
	 * The status text is turned into the Firewall's status type by convertToFirewallStatus before
	 * getRules is called; the rule array, or null, is then converted to a list with
	 * convertToFirewallRulesSAFE.
	 */
	@Override
	public List<FirewallRuleSAFE> getRules(int firewallMode, String status) {
		FirewallRule[] firewallRule = null;
		boolean ret = ensureCallerPermission();
		if (ret) {
			Firewall firewallPolicy = this.getEdm().getFirewall();
			try {
				firewallRule = firewallPolicy.getRules(firewallMode,
						ObjectConverterUtility.convertToFirewallStatus(status));
			} catch (SecurityException e) {
				Log.w(TAG, "getRules", e);
			}
		}
		return ObjectConverterUtility.convertToFirewallRulesSAFE(firewallRule);
	}

	/**
	 * Unlike the array-returning firewall methods, a null response is checked here and returned as
	 * null, and only a real response is wrapped in a FirewallResponseSAFE.
	 */
	@Override
	public FirewallResponseSAFE enableFirewall(boolean enable) {
		FirewallResponse firewallResponse = null;
		boolean ret = ensureCallerPermission();
		if (ret) {
			Firewall firewallPolicy = this.getEdm().getFirewall();
			try {
				firewallResponse = firewallPolicy.enableFirewall(enable);
			} catch (SecurityException e) {
				Log.w(TAG, "enableFirewall", e);
			}
		}
		return firewallResponse == null ? null : new FirewallResponseSAFE(
				firewallResponse);
	}

	/**
	 * Returns the Firewall's flag; false also stands for a refused permission or a caught
	 * SecurityException.
	 */
	@Override
	public boolean isFirewallEnabled() {
		boolean ret = ensureCallerPermission();
		if (ret) {
			Firewall firewallPolicy = this.getEdm().getFirewall();
			try {
				ret = firewallPolicy.isFirewallEnabled();
			} catch (SecurityException e) {
				ret = false;
				Log.w(TAG, "isFirewallEnabled", e);
			}
		}
		return ret;
	}

	/**
	 * Not synchronized. All arguments are passed in declared order to
	 * EmailAccountPolicy.addNewAccount, and the account id it returns becomes the result. A
	 * refused permission, a null policy or a SecurityException leave -1.
	 */
	@Override
	public long addNewEmailAccount(String emailAddress,
			String incomingProtocol, String incomingServerAddress,
			int incomingServerPort, String incomingServerLogin,
			String incomingServerPassword, String outgoingProtocol,
			String outgoingServerAddress, int outgoingServerPort,
			String outgoingServerLogin, String outgoingServerPassword,
			boolean outgoingServerUseSSL, boolean outgoingServerUseTLS,
			boolean outgoingServerAcceptAllCertificates,
			boolean incomingServerUseSSL, boolean incomingServerUseTLS,
			boolean incomingServerAcceptAllCertificates, String signature,
			boolean isNotify) {

		LogUtil.debug(TAG, "addNewEmailAccount-->begin");
		boolean ret = ensureCallerPermission();
		LogUtil.debug(TAG, "success=" + ret);
		long accId = -1;
		if (ret) {
			try {
				EmailAccountPolicy emailAccountPolicy = getLegacyEDM()
						.getEmailAccountPolicy();
				if (emailAccountPolicy != null) {
					// Both server passwords are left out of this log line, while addresses, ports
					// and logins are included.
					LogUtil.debug(TAG, 
							"emailAddress=" + emailAddress + ",  inComingProtocol="
									+ incomingProtocol + ", inComingServerAddress="
									+ incomingServerAddress + ", inComingServerPort="
									+ incomingServerPort + ", inComingServerLogin="
									+ incomingServerLogin + ", outGoingProtocol="
									+ outgoingProtocol
									+ ", outGoingServerAddress="
									+ outgoingServerAddress + ", outGoingServerPort="
									+ outgoingServerPort + ", outGoingServerLogin="
									+ outgoingServerLogin);

					accId = emailAccountPolicy.addNewAccount(emailAddress,
							incomingProtocol, incomingServerAddress,
							incomingServerPort, incomingServerLogin,
							incomingServerPassword, outgoingProtocol,
							outgoingServerAddress, outgoingServerPort,
							outgoingServerLogin, outgoingServerPassword,
							outgoingServerUseSSL, outgoingServerUseTLS,
							outgoingServerAcceptAllCertificates,
							incomingServerUseSSL, incomingServerUseTLS,
							incomingServerAcceptAllCertificates, signature,
							isNotify);

				}
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}

		}
		LogUtil.debug(TAG, "addNewEmailAccount-->end,  accId=" + accId);
		return accId;
	}

	/**
	 * Passes enable and accountID to setSilentVibrateOnEmailNotification and returns its boolean.
	 */
	@Override
	public boolean setEmailSilentVibrateOnEmailNotification(boolean enable,
			long accountID) {
		LogUtil.debug(TAG, "setEmailSilentVibrateOnEmailNotification--->begin");
		boolean ret = ensureCallerPermission();
		if (ret) {
			// Reset so that a null policy or a SecurityException, which never assign ret, yields
			// false instead of the true left by the permission check.
			ret = false;
			try {
				EmailAccountPolicy emailAccountPolicy = getLegacyEDM()
						.getEmailAccountPolicy();
				if (emailAccountPolicy != null) {
					ret = emailAccountPolicy
							.setSilentVibrateOnEmailNotification(enable,
									accountID);
				}
			} catch (SecurityException e) {
				LogUtil.warning(TAG, "SecurityException: " + e);
			}
		}
		LogUtil.debug(TAG, "setEmailSilentVibrateOnEmailNotification--->end, success="
				+ ret);
		return ret;
	}
}
