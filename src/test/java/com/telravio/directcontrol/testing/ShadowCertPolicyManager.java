package com.telravio.directcontrol.testing;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The system's CA certificate store as a device or profile owner reaches it: Robolectric's
 * DevicePolicyManager shadow has no installCaCert. The system takes only X.509 certificates.
 */
@Implements(DevicePolicyManager.class)
public class ShadowCertPolicyManager extends ShadowDevicePolicyManager {
    private final List<byte[]> mCaCerts = new ArrayList<>();

    @Implementation
    protected boolean installCaCert(ComponentName admin, byte[] certBuffer) {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certBuffer));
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
        return new ArrayList<>(mCaCerts);
    }
}
