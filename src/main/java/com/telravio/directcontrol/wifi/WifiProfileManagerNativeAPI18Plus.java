/*
 * Fills the enterprise (EAP) part of an Android WifiConfiguration from a WifiConfigObj on API
 * level 18 and later. handleEAPConfigDetails picks the EAP method from the profile's security bits
 * and copies in the phase-2 method, anonymous identity, identity and password. For TLS it also
 * installs a CA certificate and then a client key and certificate taken from PKCS#12 bytes, and it
 * reports failure if any of these steps fail. updateWifiPassword rewrites only the identity and
 * password on an existing configuration. Both methods return false without changing anything when
 * the configuration has no enterpriseConfig.
 */
package com.telravio.directcontrol.wifi;

import android.annotation.TargetApi;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.Crypto;
import com.telravio.directcontrol.utilities.CertUtilility;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

/**
 * WifiConfiguration.enterpriseConfig and WifiEnterpriseConfig first appear in API 18; the
 * annotation only silences lint and does not guard callers on older releases.
 */
@TargetApi(18)
public class WifiProfileManagerNativeAPI18Plus extends WifiProfileManagerNative {

	private static final String TAG = "WifiProfileManagerNativeAPI18Plus";

	@Override
	protected boolean handleEAPConfigDetails(WifiConfiguration selectedConfig, WifiConfigObj wifiConfig) {
		boolean success = false;

		// A configuration without enterpriseConfig is left untouched and the method returns false.
		if(null != selectedConfig.enterpriseConfig) {

			try {
				// When no known bit is set, getJellyBeanPlusEapProtocol returns -1, which
				// setEapMethod rejects with IllegalArgumentException; the catch returns before any
				// other field is written.
				selectedConfig.enterpriseConfig.setEapMethod(getJellyBeanPlusEapProtocol(wifiConfig));
			}
			catch (IllegalArgumentException e)
			{
				LogUtil.error(TAG, "Set EAP method failed", e);
				return false;
			}
			selectedConfig.enterpriseConfig.setPhase2Method(wifiConfig.getJellyBeanPlusInnerAuthenticationIdentity());
			selectedConfig.enterpriseConfig.setAnonymousIdentity(wifiConfig.getOuterIdentity());
            String username = wifiConfig.getUsername();
			LogUtil.debug(TAG, "WifiEAP config " + username);
			selectedConfig.enterpriseConfig.setIdentity(username);
            selectedConfig.enterpriseConfig.setPassword(wifiConfig.password);
			// Non-TLS methods succeed at this point, but TLS success is recomputed from the
			// certificate steps below.
			success = true;

			// The CA step must succeed before the client key step runs, so a missing CA
			// certificate also leaves the client key unset.
			if(selectedConfig.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.TLS) {
				success = handleCACertificates(selectedConfig, wifiConfig);
				if(success) {
					success = handleUserCertificates(selectedConfig, wifiConfig);
				}
			}
		}
			return success;
	}

    @Override
    protected boolean updateWifiPassword(WifiConfiguration config, WifiConfigObj object) {
        boolean success = false;

        if (config.enterpriseConfig != null) {
            String username = object.getUsername();
			LogUtil.debug(TAG, "WifiEAP config " + username);
            config.enterpriseConfig.setIdentity(username);
            config.enterpriseConfig.setPassword(object.password);
            success = true;
        }

        return success;
    }

	// Security type bits: 0x40 = TLS, 0x10 = PEAP, 0x80 = TTLS
	private int getJellyBeanPlusEapProtocol(WifiConfigObj wifiConfig) {
		// The bits are tested in a fixed order, so a value carrying several of them resolves to
		// the first match; for example 0x50 gives TLS, not PEAP.
		if((wifiConfig.mSecurityType & 0x40) > 0) {
			return WifiEnterpriseConfig.Eap.TLS;
		}
		else if((wifiConfig.mSecurityType & 0x10) > 0) {
			return WifiEnterpriseConfig.Eap.PEAP;
		}
		else if((wifiConfig.mSecurityType & 0x80) > 0) {
			return WifiEnterpriseConfig.Eap.TTLS;
		}
		return -1;
	}

	private boolean handleCACertificates(WifiConfiguration selectedConfig, WifiConfigObj wifiConfig) {
		boolean result = false;

		byte[] caCertData = wifiConfig.getRootCertData();
		// Missing CA data leaves result false, which fails the whole TLS setup in
		// handleEAPConfigDetails.
		if(null == caCertData) {
			LogUtil.info(TAG, "handleCACertificates can't find CA cert.");
		}
		else if(null != caCertData) {
			X509Certificate cert = CertUtilility.getCertificateFromBytes(caCertData);

			try {
				// setCaCertificate is called even if parsing returned null, but result below is
				// true only when a certificate was actually produced.
				selectedConfig.enterpriseConfig.setCaCertificate(cert);
				LogUtil.debug(TAG, "Set CA certificate: " + ((null == cert) ? "null" : cert.getSubjectDN().getName()));

				result = (null != cert);
			}
			catch (IllegalArgumentException e)
			{
				LogUtil.error(TAG, "Set CA certificate failed", e);
			}
		}
		return result;
	}

	private boolean handleUserCertificates(WifiConfiguration selectedConfig, WifiConfigObj wifiConfig) {
		boolean result = false;
		byte[] userCertData = wifiConfig.getUserCertData();

		if(null == userCertData) {
			LogUtil.info(TAG, "Can't find user certificate");
		}
		else if(null != userCertData) {
			// The PKCS#12 bytes are opened with the profile's client-certificate password; the key
			// and certificate are then both read from this one store.
			KeyStore keyStore = CertUtilility.getKeyStoreFromBytes(userCertData, wifiConfig.mClientCertPassword);

			try {    
				PrivateKey key = (PrivateKey) Crypto.privateKeyFromPkcs12(keyStore);
				X509Certificate cert = Crypto.certificateFromPkcs12(keyStore);

				selectedConfig.enterpriseConfig.setClientKeyEntry(key, cert);
				LogUtil.debug(TAG, "Set user key and cert: key=" + ((null == key) ? "null" : key.getFormat()) + " ,cert=" + ((null == cert) ? "null" : cert.getSubjectDN().getName()));

				// Both the key and the certificate must be present for the step to count as
				// successful.
				result = ((null != cert) && ((null != key)));
			}
			catch (KeyStoreException e)
			{
				// Every caught exception is logged and leaves result false, so the caller sees a
				// plain failure.
				LogUtil.error(TAG, e);
			} catch (NoSuchAlgorithmException e) {
				LogUtil.error(TAG, e);
			} catch (UnrecoverableKeyException e) {
				LogUtil.error(TAG, e);
			}
			catch (IllegalArgumentException e)
			{
				LogUtil.error(TAG, "Set client key failed", e);
			}
		}

		return result;			
	}

}
