// Stand-in for the management server's certificate authority (part of the server stand-in, see StandInServer): issues the server's TLS certificate and the devices' user certificates, signs and checks CMS.
package com.telravio.standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.util.Store;

/**
 * The stand-in server's certificate authority, made fresh (RSA 2048, self-signed) for each server.
 * <ul>
 * <li>{@link #serverKeyStore()}: the TLS key and certificate for 127.0.0.1 (issued by this CA).</li>
 * <li>{@link #issueDeviceCert(String, char[])}: a PKCS#12 (Base64 of the DER) holding a new key and a
 * certificate with CN=udid, issued by this CA, opened with the given password.</li>
 * <li>{@link #sign(byte[])}: CMS SignedData (encapsulated content) signed by the CA.</li>
 * <li>{@link #verifyIdentity(byte[])}: checks a client's CMS (the clientIdentity header): its signer
 * verifies with the certificate it carries, and that certificate was issued by this CA; returns
 * the certificate's CN (the device's udid) or null.</li>
 * <li>{@link #issue(X500Name, SubjectPublicKeyInfo)}: a certificate for a key the device holds (a
 * derived credential), issued by this CA.</li>
 * </ul>
 */
public final class StandInCa {
    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private static final String PROVIDER = BouncyCastleProvider.PROVIDER_NAME;
    private final AtomicLong mSerial = new AtomicLong(System.currentTimeMillis());
    private final KeyPair mCaKeys;
    private final X509Certificate mCaCert;
    private final KeyPair mServerKeys;
    private final X509Certificate mServerCert;

    public StandInCa() throws Exception {
        mCaKeys = newKeyPair();
        X500Name ca = new X500Name("CN=Stand-in Management Server CA");
        JcaX509v3CertificateBuilder builder = builder(ca, ca, mCaKeys);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        mCaCert = sign(builder, mCaKeys.getPrivate());

        mServerKeys = newKeyPair();
        JcaX509v3CertificateBuilder server = builder(ca, new X500Name("CN=127.0.0.1"), mServerKeys);
        server.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        mServerCert = sign(server, mCaKeys.getPrivate());
    }

    public X509Certificate caCertificate() {
        return mCaCert;
    }

    public X509Certificate serverCertificate() {
        return mServerCert;
    }

    /** The TLS key store (PKCS#12 of the JDK), alias "server", password "standin". */
    public KeyStore serverKeyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", mServerKeys.getPrivate(), "standin".toCharArray(),
                new Certificate[]{mServerCert, mCaCert});
        return store;
    }

    /** A new key and certificate (CN=udid) for a device, as Base64 PKCS#12 opened with password. */
    public String issueDeviceCert(String udid, char[] password) throws Exception {
        KeyPair keys = newKeyPair();
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, udid).build();
        X500Name issuer = X500Name.getInstance(mCaCert.getSubjectX500Principal().getEncoded());
        X509Certificate cert = sign(builder(issuer, subject, keys), mCaKeys.getPrivate());
        // The client opens it with the "SC" provider, so it is written by the same provider.
        KeyStore p12 = KeyStore.getInstance("PKCS12", PROVIDER);
        p12.load(null, null);
        p12.setKeyEntry(udid, keys.getPrivate(), password, new Certificate[]{cert, mCaCert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(out, password);
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** A certificate with this subject for the public key a device sent (its key stays on the device), issued by this CA. */
    public X509Certificate issue(X500Name subject, SubjectPublicKeyInfo key) throws Exception {
        long now = System.currentTimeMillis();
        X500Name issuer = X500Name.getInstance(mCaCert.getSubjectX500Principal().getEncoded());
        return sign(new X509v3CertificateBuilder(issuer, BigInteger.valueOf(mSerial.incrementAndGet()),
                new Date(now - 3600_000L), new Date(now + 365L * 24 * 3600_000L), subject, key), mCaKeys.getPrivate());
    }

    /** CMS SignedData over content, signed by the CA, carrying the CA certificate. */
    public byte[] sign(byte[] content) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(PROVIDER).build(mCaKeys.getPrivate());
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build()).build(signer, mCaCert));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(mCaCert)));
        return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
    }

    /** The udid (CN) of the CA-issued certificate that signed this CMS, or null when it doesn't verify. */
    @SuppressWarnings("unchecked")
    public String verifyIdentity(byte[] cms) {
        try {
            CMSSignedData data = new CMSSignedData(cms);
            Store certs = data.getCertificates();
            for (Object o : data.getSignerInfos().getSigners()) {
                SignerInformation signer = (SignerInformation) o;
                Collection<X509CertificateHolder> matches = certs.getMatches(signer.getSID());
                for (X509CertificateHolder holder : matches) {
                    X509Certificate cert = new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(holder);
                    if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(cert))) {
                        return null;
                    }
                    cert.verify(mCaKeys.getPublic());
                    return IETFUtils.valueToString(holder.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue());
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private JcaX509v3CertificateBuilder builder(X500Name issuer, X500Name subject, KeyPair keys) {
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(mSerial.incrementAndGet()),
                new Date(now - 3600_000L), new Date(now + 365L * 24 * 3600_000L), subject, keys.getPublic());
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(PROVIDER).build(key);
        return new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(builder.build(signer));
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }
}
