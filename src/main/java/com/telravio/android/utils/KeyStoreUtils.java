/*
 * Loads PKCS12 keystores from Base64 text, raw bytes or an app-private file, re-encodes them under
 * a new password, pulls out a certificate and key, and builds CMS signatures. The load methods
 * differ on failure: generateKeyStore throws, while the file path logs and returns null, which
 * then flows through generateCertWithNewPassword as a null result. usePreferredSecret and
 * getSecretInUse share the "p_s" preference, which chooses between the device UDID and a fixed
 * local password. The certificate and key found by picking the first key-entry alias feed
 * signWithCert, once the Key is cast to PrivateKey.
 */
package com.telravio.android.utils;

import android.content.Context;
import android.util.Base64;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.AppConfig;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.keystore.KeyStoreManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.util.Store;

/**
 * This is the class to handle with key
 */
public final class KeyStoreUtils {
    static {
        // Registers the BouncyCastle (SpongyCastle) provider when the class is first loaded, so
        // its algorithms are available to the JCA lookups made here, such as those in
        // signWithCert.
        Security.addProvider(new BouncyCastleProvider());
    }

    private static final String TAG = "KeyStoreUtils";

    private KeyStoreUtils() {

    }

    /**
     * Decodes the Base64 text with default flags, which tolerate line breaks, then delegates to
     * the byte[] overload; malformed Base64 makes Base64.decode throw IllegalArgumentException.
     */
    public static KeyStore generateKeyStore(String cert, char[] password)
            throws KeyStoreException, NoSuchProviderException,
            NoSuchAlgorithmException, CertificateException, IOException {
        return generateKeyStore(Base64.decode(cert, Base64.DEFAULT), password);
    }

    /**
     * Parses the bytes as PKCS12 through AppConfig.SECURITY_PROVIDER; a wrong password or bad data
     * propagates as one of the declared exceptions instead of being logged.
     */
    public static KeyStore generateKeyStore(byte[] cert, char[] password)
            throws KeyStoreException, NoSuchProviderException,
            NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keystore = KeyStore.getInstance("PKCS12", AppConfig.SECURITY_PROVIDER);
        InputStream sslInputStream = null;
        try {
            sslInputStream = new ByteArrayInputStream(cert);
            keystore.load(sslInputStream, password);
        } finally {
            IOUtils.closeSilently(sslInputStream);
        }
        return keystore;
    }

    /**
     * Returns null both when the file is absent from app-private storage and when opening or
     * parsing fails, so callers cannot tell the two cases apart; failures are only logged.
     */
    private static KeyStore loadCertFromFile(Context context, String fileName, char[] password) {
        FileInputStream in = null;
        KeyStore localCert = null;
        try {
            File file = context.getFileStreamPath(fileName);
            if (file.exists()) {
                in = context.openFileInput(fileName);
                localCert = KeyStore.getInstance("PKCS12", AppConfig.SECURITY_PROVIDER);
                localCert.load(in, password);
            }
        } catch (Exception e) {
            // Resets to null so a keystore that getInstance created but a failed load left
            // unusable is not returned.
            localCert = null;
            LogUtil.error(TAG, e.getMessage(), e);
        } finally {
            IOUtils.closeSilently(in);
        }
        return localCert;
    }

    /**
     * Loads the file with oldPassword and re-serializes it with newPassword; a missing file or a
     * wrong old password yields null through the null-keystore branch of the overload.
     */
    public static byte[] generateCertWithNewPassword(Context context, String fileName, char[] oldPassword, char[] newPassword) {
        KeyStore oldKeyStore = loadCertFromFile(context, fileName, oldPassword);
        return generateCertWithNewPassword(oldKeyStore, newPassword);
    }

    /**
     * Serializes the whole keystore protected by newPassword; a null keystore or any store failure
     * gives null after logging, never an exception.
     */
    public static byte[] generateCertWithNewPassword(KeyStore cert, char[] newPassword) {
        ByteArrayOutputStream out = null;
        if (cert != null) {
            try {
                out = new ByteArrayOutputStream();
                cert.store(out, newPassword);
                return out.toByteArray();
            } catch (IOException e) {
                LogUtil.error(TAG, e.getMessage(), e);
            } catch (KeyStoreException e) {
                LogUtil.error(TAG, e.getMessage(), e);
            } catch (NoSuchAlgorithmException e) {
                LogUtil.error(TAG, e.getMessage(), e);
            } catch (CertificateException e) {
                LogUtil.error(TAG, e.getMessage(), e);
            } finally {
                IOUtils.closeSilently(out);
            }
        }
        return null;
    }

    /**
     * Sets the "p_s" preference so later getSecretInUse calls return the device UDID, and returns
     * that same UDID as the secret to use now.
     */
    public static char[] usePreferredSecret(Context context) {
        TelravioPreferenceUtils.putBoolean("p_s", true);
        return DeviceUtils.getDeviceUDID(context).toCharArray();
    }

    public static char[] getSecretInUse(Context context) {
        // Defaults to false, so until usePreferredSecret has run,
        // KeyStoreManager.LOCAL_CERT_PASSWORD is returned.
        boolean isUsingPreferredSecret = TelravioPreferenceUtils.getBoolean("p_s", false);
        return isUsingPreferredSecret ? DeviceUtils.getDeviceUDID(context).toCharArray() : KeyStoreManager.LOCAL_CERT_PASSWORD;
    }

    public static boolean isLocalStorageUsed(Context context) {
        // Checks a fixed file name in app-private storage, independent of the fileName given to
        // loadCertFromFile.
        File file = context.getFileStreamPath("userCertificate.key");
        return file.exists();
    }

    public static X509Certificate certificateFromPkcs12(KeyStore keyStore, String alias) throws KeyStoreException {
        X509Certificate certificate = null;
        // Trimming lets an alias such as " cert " match "cert"; an absent alias returns null, and
        // a certificate that is not X.509 would throw ClassCastException on the cast.
        String tmpAlias = alias.trim();
        boolean isCertPresent = keyStore.containsAlias(tmpAlias);
        LogUtil.info(TAG, "isCertPresent" + isCertPresent);
        if (isCertPresent) {
            certificate = (X509Certificate) keyStore.getCertificate(tmpAlias);
        }
        return certificate;
    }

    /**
     * Takes the first alias that is a key entry; if none is, the loop leaves the last enumerated
     * alias in place and its certificate is returned.
     */
    public static X509Certificate certificateFromPkcs12(KeyStore keyStore) throws KeyStoreException {
        String alias = "";
        final Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                break;
            }
        }
        return (X509Certificate) keyStore.getCertificate(alias);
    }

    public static Key privateKeyFromPkcs12(KeyStore keyStore, String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        String tmpAlias = alias.trim();
        boolean isCertPresent = keyStore.containsAlias(alias);
        LogUtil.info(TAG, "privateKeyFromPkcs12 is cert present" + isCertPresent + ":" + alias);
        // Passes null as the key password, so the call only succeeds for entries this keystore
        // releases without one.
        return keyStore.getKey(tmpAlias, null);
    }

    /**
     * Uses the same alias choice as the one-argument certificateFromPkcs12, so the key returned
     * matches that certificate for signWithCert.
     */
    public static Key privateKeyFromPkcs12(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        String alias = "";
        final Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                break;
            }
        }
        alias = alias.trim();
        return keyStore.getKey(alias, null);
    }

    /**
     *  This is a pure java method and doesn't depend on any android sdk API
     *  Always uses SHA1 for sign
     */
    public static byte[] signWithCert(byte[] data, X509Certificate certificate, PrivateKey privateKey, String provider) throws OperatorCreationException, CertificateEncodingException, CMSException, IOException {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // With a null or empty provider the signer and digest calculator come from the default JCA
        // providers; otherwise both come from the named provider.
        if (StringUtils.isEmpty(provider)) {
            ContentSigner sha1Signer = new JcaContentSignerBuilder("SHA1withRSA").build(privateKey);
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(sha1Signer, certificate));
        } else {
            ContentSigner sha1Signer = new JcaContentSignerBuilder("SHA1withRSA").setProvider(provider).build(privateKey);
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build()).build(sha1Signer, certificate));
        }
        // Embeds the signer's certificate, and passing true to generate encapsulates the data, so
        // the DER output carries content, certificate and signature together.
        generator.addCertificates(x509StoreWithCertificate(certificate));
        CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(data), true);

        return signedData.getEncoded();
    }

    /**
     * Wraps the single certificate in the Store type that CMSSignedDataGenerator.addCertificates
     * accepts.
     */
    private static Store x509StoreWithCertificate(X509Certificate certificate) throws CertificateEncodingException {

        List<X509Certificate> x509Certificates = new ArrayList<>();
        x509Certificates.add(certificate);
        return new JcaCertStore(x509Certificates);
    }
}
