package com.mideria.myIDSecurityLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

@RunWith(RobolectricTestRunner.class)
public class KSAccessTest {

    @Before
    public void setUp() {
        KSAccess.setPackageContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        KSAccess.setPackageContext(null);
    }

    @Test
    public void aPinSetAfterANewUniqueIdHasItsFullRetryCount() {
        KSAccess ks = new KSAccess(null);
        ks.getPinRetryCount();
        assertEquals(5, ks.getPinRetryCount());

        ks.setUniqueID("device-1");
        ks.setPassword("1234", false);

        assertEquals(5, ks.getPinRetryCount());
        assertFalse(ks.pinBlocked());
    }

    @Test
    public void aCertificateWhoseKeyIsNotStoredIsNotReturned() throws Exception {
        // The test JVM has no AndroidKeyStore, so storing the imported key fails.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=alice");
        Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name,
                pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null);
        p12.setKeyEntry("key", pair.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(out, "pw".toCharArray());

        assertNull(new KSAccess(null).doInstallCertificate(out.toByteArray(), "container", "pw", "alice"));
    }
}
