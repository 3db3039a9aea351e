/*
 * Holds in memory the CA certificates, key pairs and always-on VPN settings that the app sets
 * through a Robolectric DevicePolicyManager, so tests can read them back. installCaCert parses the
 * bytes as X.509 and, unless hasCaCertInstalled already finds the given bytes, stores the
 * certificate's encoding; getInstalledCaCerts returns those encodings. installKeyPair keeps only
 * the certificate under its alias, which getKeyPairCertificate reads. setAlwaysOnVpnPackage looks
 * the package up before storing anything, so an uninstalled package throws and leaves the earlier
 * settings.
 */
package com.telravio.directcontrol.testing;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The certificate and VPN calls of a device or profile owner that Robolectric's DevicePolicyManager
 * shadow lacks: the system's CA certificate store (installCaCert; the system takes only X.509
 * certificates), the key chain (installKeyPair) and the always-on VPN package, which must be
 * installed.
 */
@Implements(DevicePolicyManager.class)
public class ShadowCertPolicyManager extends ShadowDevicePolicyManager {
    /**
     * Encoded CA certificates in install order.
     */
    private final List<byte[]> mCaCerts = new ArrayList<>();
    /**
     * Installing under an alias already present replaces its certificate.
     */
    private final Map<String, Certificate> mKeyPairs = new HashMap<>();
    private String mAlwaysOnVpnPackage;
    private boolean mVpnLockdown;

    @Implementation
    protected boolean installCaCert(ComponentName admin, byte[] certBuffer) {
        try {
            // Bytes that aren't a certificate throw CertificateException, so the method returns
            // false and stores nothing.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certBuffer));
            // Installing the same bytes again stores nothing but still returns true.
            if (!hasCaCertInstalled(admin, certBuffer)) {
                mCaCerts.add(cert.getEncoded());
            }
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    @Implementation
    protected boolean hasCaCertInstalled(ComponentName admin, byte[] certBuffer) {
        for (byte[] cert : mCaCerts) {
            if (Arrays.equals(cert, certBuffer)) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected List<byte[]> getInstalledCaCerts(ComponentName admin) {
        // A new list: adding to or removing from it leaves the stored certificates as they are.
        return new ArrayList<>(mCaCerts);
    }

    @Implementation
    protected boolean installKeyPair(ComponentName admin, PrivateKey privKey, Certificate cert, String alias) {
        if (privKey == null || cert == null) {
            throw new NullPointerException();
        }
        mKeyPairs.put(alias, cert);
        return true;
    }

    /** The certificate of the key pair installed under this alias, or null. */
    public Certificate getKeyPairCertificate(String alias) {
        return mKeyPairs.get(alias);
    }

    @Implementation
    protected void setAlwaysOnVpnPackage(ComponentName admin, String vpnPackage, boolean lockdownEnabled)
            throws PackageManager.NameNotFoundException {
        if (vpnPackage != null) {
            // Throws NameNotFoundException for a package that isn't installed, before either field
            // changes.
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(vpnPackage, 0);
        }
        mAlwaysOnVpnPackage = vpnPackage;
        // Lockdown needs a package, so passing null clears both the package and lockdown.
        mVpnLockdown = vpnPackage != null && lockdownEnabled;
    }

    @Implementation
    protected String getAlwaysOnVpnPackage(ComponentName admin) {
        return mAlwaysOnVpnPackage;
    }

    @Implementation
    protected boolean isAlwaysOnVpnLockdownEnabled(ComponentName admin) {
        return mVpnLockdown;
    }
}
