/*
 * Carries one Wi-Fi network configuration (SSID, security settings, EAP credentials, WEP keys,
 * proxy and static IP settings) as a Parcelable, and builds it from an enterprise
 * WifiAdminProfile. parse copies fields from a WifiAdminProfile, taking the proxy and static IP
 * fields only when the runtime version checks pass. writeToParcel and the Parcel constructor
 * serialize every field in one fixed order that both must share. toString gives a single log line
 * with the password, PSK, WEP key and proxy password fields masked. The wifi package's profile
 * builders read these public fields to rebuild a WifiAdminProfile.
 */
package com.telravio.agent.samsung.aidl;

import android.app.enterprise.WifiAdminProfile;
import android.os.Parcel;
import android.os.Parcelable;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.network.AuthConfig;

public class WifiAdminProfileSAFE implements Parcelable {
	private static final String TAG = "WifiAdminProfileSAFE";

	public String mAnonymousIdentity;

	public String mCACertificate;

	public String mClientCertification;

	public String mPassword;

	public String mPhase2;

	public String mPrivateKey;

	public String mPSK;

	public String mSecurity;

	public String mSSID;

	public String mUserIdentity;

	public String mWepKey1;

	public String mWepKey2;

	public String mWepKey3;

	public String mWepKey4;

	/**
	 * Starts at -1 rather than 0 for an instance built with the no-argument constructor. parse and
	 * the Parcel constructor both overwrite it.
	 */
	public int mWepKeyId = -1;

	public int mProxyState;

	public String mProxyHostname;

	public int mProxyPort;

	public String mProxyPacUrl;

	public String mProxyUsername;

	public String mProxyPassword;

	public String mStaticGateway;

	public String mStaticIp;

	public boolean mStaticIpEnabled;

	public String mStaticPrimaryDns;

	public String mStaticSecondaryDns;

	public String mStaticSubnetMask;

	public WifiAdminProfileSAFE() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, because a Parcel carries no
	 * field names. Adding, removing or reordering a field on only one side shifts every later
	 * read. For example, dropping the mPSK read here would put the PSK string into mSecurity.
	 */
	protected WifiAdminProfileSAFE(Parcel in) {
		mAnonymousIdentity = in.readString();
		mCACertificate = in.readString();
		mClientCertification = in.readString();
		mPassword = in.readString();
		mPhase2 = in.readString();
		mPrivateKey = in.readString();
		mPSK = in.readString();
		mSecurity = in.readString();
		mSSID = in.readString();
		mUserIdentity = in.readString();
		mWepKey1 = in.readString();
		mWepKey2 = in.readString();
		mWepKey3 = in.readString();
		mWepKey4 = in.readString();
		mWepKeyId = in.readInt();
		mProxyState = in.readInt();
		mProxyHostname = in.readString();
		mProxyPort = in.readInt();
		mProxyPacUrl = in.readString();
		mProxyUsername = in.readString();
		mProxyPassword = in.readString();
		mStaticGateway = in.readString();
		mStaticIp = in.readString();
		// The boolean travels as a single byte, 0x01 or 0x00, to match writeToParcel. Any nonzero
		// byte reads as true.
		mStaticIpEnabled = in.readByte() != 0x00;
		mStaticPrimaryDns = in.readString();
		mStaticSecondaryDns = in.readString();
		mStaticSubnetMask = in.readString();
	}

	/**
	 * The Parcelable contract requires this. createFromParcel delegates to the protected
	 * constructor, so the read order lives in one place.
	 */
	public static final Creator<WifiAdminProfileSAFE> CREATOR = new Creator<WifiAdminProfileSAFE>() {
		@Override
		public WifiAdminProfileSAFE createFromParcel(Parcel in) {
			return new WifiAdminProfileSAFE(in);
		}

		@Override
		public WifiAdminProfileSAFE[] newArray(int size) {
			return new WifiAdminProfileSAFE[size];
		}
	};

	/**
	 * Returns null for null input, otherwise a new instance. The base, EAP and WEP fields are
	 * always copied, and the later blocks add fields depending on version checks.
	 */
	public static WifiAdminProfileSAFE parse(WifiAdminProfile wifiAdminProfile) {
		LogUtil.debug(TAG, "convertFrom from WifiAdminProfile to WifiAdminProfileSAFE-begin");
		WifiAdminProfileSAFE result = null;
		if (wifiAdminProfile == null) {
			LogUtil.debug(TAG, "WifiAdminProfile is null, return..");
		} else {
			result = new WifiAdminProfileSAFE();

			result.mSSID = wifiAdminProfile.ssid;
			result.mSecurity = wifiAdminProfile.security;
			result.mAnonymousIdentity = wifiAdminProfile.anonymousIdentity;
			result.mCACertificate = wifiAdminProfile.caCertificate;
			result.mClientCertification = wifiAdminProfile.clientCertification;
			result.mPassword = wifiAdminProfile.password;
			result.mPhase2 = wifiAdminProfile.phase2;

			result.mPrivateKey = wifiAdminProfile.privateKey;
			result.mPSK = wifiAdminProfile.psk;

			result.mUserIdentity = wifiAdminProfile.userIdentity;
			result.mWepKey1 = wifiAdminProfile.wepKey1;
			result.mWepKey2 = wifiAdminProfile.wepKey2;
			result.mWepKey3 = wifiAdminProfile.wepKey3;
			result.mWepKey4 = wifiAdminProfile.wepKey4;
			result.mWepKeyId = wifiAdminProfile.wepKeyId;

			// The proxy and static IP fields are copied only when isKnox25OrPlus is true.
			// Otherwise they keep their Java defaults: null, 0 and false.
			if (KnoxVersionUtil.isKnox25OrPlus()) {
				result.mProxyState = wifiAdminProfile.proxyState;
				result.mProxyHostname = wifiAdminProfile.proxyHostname;
				result.mProxyPort = wifiAdminProfile.proxyPort;
				result.mProxyPacUrl = wifiAdminProfile.proxyPacUrl;
				result.mProxyPassword = wifiAdminProfile.proxyPassword;
				result.mProxyUsername = wifiAdminProfile.proxyUsername;
				result.mStaticGateway = wifiAdminProfile.staticGateway;
				result.mStaticIp = wifiAdminProfile.staticIp;
				result.mStaticIpEnabled = wifiAdminProfile.staticIpEnabled;
				result.mStaticPrimaryDns = wifiAdminProfile.staticPrimaryDns;
				result.mStaticSecondaryDns = wifiAdminProfile.staticSecondaryDns;
				result.mStaticSubnetMask = wifiAdminProfile.staticSubnetMask;
			}

			// This runs after the block above. So when isKnox27OrPlus holds and the list has
			// entries, the first AuthConfig's username and password replace the proxyUsername and
			// proxyPassword just copied. Later list entries are ignored. A null first entry, or a
			// null or empty list, leaves the earlier values in place.
			if (KnoxVersionUtil.isKnox27OrPlus() && (wifiAdminProfile.proxyAuthConfigList != null)
					&& (wifiAdminProfile.proxyAuthConfigList.size() > 0)) {
				AuthConfig authConfig = wifiAdminProfile.proxyAuthConfigList.get(0);
				if (authConfig != null) {
					result.mProxyUsername = authConfig.getUsername();
					result.mProxyPassword = authConfig.getPassword();
				}
			}
			LogUtil.debug(TAG, "convertFrom from WifiAdminProfile to WifiAdminProfileSAFE-end");
		}
		return result;
	}

	/**
	 * Builds one line of space-separated "name: value" pairs. Unmasked null fields print as
	 * "null".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		/*
		Passwords, the PSK and the WEP keys are masked.
		 */
		sb.append("mAnonymousIdentity: ").append(mAnonymousIdentity).append(" ");
		sb.append("mCACertificate: ").append(mCACertificate).append(" ");
		sb.append("mClientCertification: ").append(mClientCertification).append(" ");
		sb.append("mPassword: ").append("*****").append(" ");
		sb.append("mPhase2: ").append(mPhase2).append(" ");

		sb.append("mPrivateKey: ").append(mPrivateKey).append(" ");
		sb.append("mPSK: ").append("*****").append(" ");

		sb.append("mSecurity: ").append(mSecurity).append(" ");
		sb.append("mSSID: ").append(mSSID).append(" ");
		sb.append("mUserIdentity: ").append(mUserIdentity).append(" ");
		sb.append("mWepKey1: ").append("*****").append(" ");
		sb.append("mWepKey2: ").append("*****").append(" ");
		sb.append("mWepKey3: ").append("*****").append(" ");
		sb.append("mWepKey4: ").append("*****").append(" ");
		sb.append("mWepKeyId: ").append(mWepKeyId).append(" ");

		sb.append("mStaticGateway: ").append(mStaticGateway).append(" ");
		sb.append("mStaticIp: ").append(mStaticIp).append(" ");
		sb.append("mStaticIpEnabled: ").append(mStaticIpEnabled).append(" ");
		sb.append("mStaticPrimaryDns: ").append(mStaticPrimaryDns).append(" ");
		sb.append("mStaticSecondaryDns: ").append(mStaticSecondaryDns).append(" ");
		sb.append("mStaticSubnetMask: ").append(mStaticSubnetMask).append(" ");

		sb.append("mProxyState: ").append(mProxyState).append(" ");
		sb.append("mProxyHostname: ").append(mProxyHostname).append(" ");
		sb.append("mProxyPort: ").append(mProxyPort).append(" ");
		sb.append("mProxyPacUrl: ").append(mProxyPacUrl).append(" ");
		sb.append("mProxyUsername: ").append(mProxyUsername).append(" ");
		sb.append("mProxyPassword: ").append("*****");

		return sb.toString();
	}

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes in the same order the Parcel constructor reads, and flags is not consulted. Any new
	 * field must be added at the same position on both sides.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAnonymousIdentity);
		dest.writeString(mCACertificate);
		dest.writeString(mClientCertification);
		dest.writeString(mPassword);
		dest.writeString(mPhase2);
		dest.writeString(mPrivateKey);
		dest.writeString(mPSK);
		dest.writeString(mSecurity);
		dest.writeString(mSSID);
		dest.writeString(mUserIdentity);
		dest.writeString(mWepKey1);
		dest.writeString(mWepKey2);
		dest.writeString(mWepKey3);
		dest.writeString(mWepKey4);
		dest.writeInt(mWepKeyId);
		dest.writeInt(mProxyState);
		dest.writeString(mProxyHostname);
		dest.writeInt(mProxyPort);
		dest.writeString(mProxyPacUrl);
		dest.writeString(mProxyUsername);
		dest.writeString(mProxyPassword);
		dest.writeString(mStaticGateway);
		dest.writeString(mStaticIp);
		dest.writeByte((byte)(mStaticIpEnabled ? 0x01 : 0x00));
		dest.writeString(mStaticPrimaryDns);
		dest.writeString(mStaticSecondaryDns);
		dest.writeString(mStaticSubnetMask);
	}
}
