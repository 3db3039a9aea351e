/*
 * Presents an X.509 certificate whose fields are read through native methods on each call rather
 * than from parsed Java state. The public key is a StoreRSAPublicKey built from the same
 * identifier. Signature checks get the DER bytes from the native side, parse them with the
 * platform X.509 CertificateFactory and delegate verify to that parsed certificate. Several
 * members return fixed values: null issuer unique ID, TBS data and signature parameters; an empty
 * subject unique ID; no unsupported critical extension; an empty string from toString.
 */
package com.mideria.myIDSecurityLibrary;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class StoreX509Certificate extends X509Certificate {

    /**
     * Passed to the public key in the constructor and not read again by the Java code here.
     */
    private String keyIdentifier;
    private StoreRSAPublicKey publicKey;

    public StoreX509Certificate(String keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
        publicKey = new StoreRSAPublicKey(keyIdentifier);
    }

    private native int version();
    private native byte[] signature();
    private native byte[] serialNumber();
    private native String subjectDn();
    private native String issuerDn();
    private native Object notBefore();
    private native Object notAfter();
    private native String signatureAlgName();
    private native String signatureAlgOid();
    /**
     * The native side returns untyped objects; the getters below cast them, and a wrong type
     * surfaces as ClassCastException there.
     */
    private native Object extensionList( boolean critical );
    private native Object[] extendedUsages();
    private native Object issuerAltNames();
    private native Object subjectAltNames();
    private native byte[] encodedContents();
    private native boolean[] keyUsages();
    private native byte[] extensionValue( String oid );
    private native int basicConstrainLen();

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        checkValidity(new Date());
    }

    @Override
    public void checkValidity(Date validityDate) throws CertificateExpiredException, CertificateNotYetValidException {
        // before and after are strict, so a date exactly equal to notBefore or notAfter counts as
        // valid. The not-yet-valid check runs first.
        if( validityDate.before(getNotBefore()) ) throw new CertificateNotYetValidException();
        if( validityDate.after(getNotAfter()) ) throw new CertificateExpiredException();
    }

    @Override
    public int getBasicConstraints() { return basicConstrainLen(); }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        // Only the Set type is checked by the cast; element types are not.
        return (Set<String>) extensionList(true);
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        byte[] resonse = encodedContents();
        // Turns a null native result into the checked exception callers of getEncoded expect;
        // decodedCertificate and verify rely on it.
        if (resonse==null) throw new CertificateEncodingException("Failed to get ASN1 encoded contents");
        return resonse;
    }


    @Override
    public List<String> getExtendedKeyUsage() throws CertificateParsingException {
        String[] response = ((String[]) extendedUsages());
        // The list is fixed-size and backed by the returned array; a null array throws
        // NullPointerException here.
        return Arrays.asList(response);
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return extensionValue(oid);
    }

    @Override
    public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
        return (Collection<List<?>>) issuerAltNames();
    }

    @Override
    public Principal getIssuerDN() {
        // The older Principal accessor returns the same X500Principal as getIssuerX500Principal.
        return getIssuerX500Principal();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return null;
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        String issuerDn = issuerDn();
        // X500Principal rejects a malformed DN string with IllegalArgumentException.
        return new X500Principal(issuerDn);
    }

    @Override
    public boolean[] getKeyUsage() { return  keyUsages(); }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
            return (Set<String>) extensionList(false);
    }

    @Override
    public Date getNotAfter() {
        // The native date object is cast, so it must be a java.util.Date.
        return (Date) notAfter();
    }

    @Override
    public Date getNotBefore() {
        return (Date) notBefore();
    }

    @Override
    public PublicKey getPublicKey() { return publicKey; }

    /**
     * As in the key classes, the bytes are read as big-endian two's complement.
     */
    @Override
    public BigInteger getSerialNumber() { return new BigInteger(serialNumber()); }

    @Override
    public String getSigAlgName() {
        return signatureAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return signatureAlgOid();
    }

    @Override
    public byte[] getSigAlgParams() {
        return null;
    }

    @Override
    public byte[] getSignature() {
        return signature();
    }

    @Override
    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
        return (Collection<List<?>>) subjectAltNames();
    }

    @Override
    public Principal getSubjectDN() {
        return getSubjectX500Principal();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return new boolean[0];
    }

    @Override
    public X500Principal getSubjectX500Principal() {
        String subjectDn = subjectDn();
        return new X500Principal(subjectDn);
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return null;
    }

    @Override
    public int getVersion() {
        return version();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() { return false; }

    @Override
    public String toString() {
        return    "";
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        // Each verify call re-parses the full encoding; nothing is cached.
        decodedCertificate().verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        decodedCertificate().verify(key, sigProvider);
    }

    private X509Certificate decodedCertificate() throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // Throws CertificateException if the native encoding is not a parseable X.509 certificate.
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(getEncoded()));
    }


}
