/*
 * Certificate helpers: comparing a Base64 certificate with a file's bytes, asking the agent
 * service whether a named certificate is in a keystore, and parsing X.509 and keystore bytes. Each
 * method logs the checked exceptions it catches and returns false or null instead of throwing.
 */
package com.telravio.directcontrol.utilities;

import android.os.RemoteException;

import com.telravio.agent.samsung.aidl.CertificateInfoSAFE;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.AppConfig;
import com.telravio.android.utils.KeyStoreUtils;
import com.telravio.directcontrol.SamsungAgentManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;

public final class CertUtilility {
    private static final String TAG = "CertUtilility";
    public static final String ROOT_CERT_SUFFIX = ".cer";
    public static final String USER_CERT_SUFFIX = ".pfx";
    private CertUtilility() {
    }

    /**
     * Decodes certData from Base64 and compares it byte for byte with the whole file. A decode or
     * read failure also yields false, so false means either a mismatch or unreadable input.
     */
    public static boolean compareCertWithCertFile(String certData, String certFileName){
        boolean result = false;
        try {
            byte[] srcCertData = Base64.decode(certData);
            byte[] destCertData = FileUltility.read2array(certFileName);
            result = Arrays.equals(srcCertData,destCertData);
        } catch (Base64DecodingException e) {
            LogUtil.warning(TAG, e.getMessage());
        } catch (IOException e) {
            LogUtil.warning(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * True only when the agent service is bound and returns a record whose mCertificate is
     * non-null. The keystore value is passed to the service unchanged. A RemoteException yields
     * false.
     */
    public static boolean isCertInstalled(String certName, int keystore){
        boolean result = false;
        try {
            ISAFEAgentService service = SamsungAgentManager.getInstance().getAgentService();
            if (service != null) {
                CertificateInfoSAFE cert = service.getInstalledCertificate(certName, keystore);
                if (cert != null && cert.mCertificate != null){
                    result = true;
                }
            }
        } catch (RemoteException e) {
            LogUtil.warning(TAG, e);
        }
        return result;
    }

    public static X509Certificate getCertificateFromBytes(byte[] certData){
        try {      
            // Uses the provider named in AppConfig rather than the platform default.
            // generateCertificate reads a single certificate from the bytes. Null is returned if
            // parsing fails or the provider is unavailable.
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509", AppConfig.SECURITY_PROVIDER);
            return (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(certData));
        } catch (CertificateException e) {
            LogUtil.error(TAG,e);
        } catch (NoSuchProviderException e) {
            LogUtil.error(TAG,e);
        }      
        return null;
    }

    public static KeyStore getKeyStoreFromBytes(byte[] certData, String password){
        try {
            // password.toCharArray() throws NullPointerException for a null password; that
            // exception is not among those caught here. The listed failures return null.
            return KeyStoreUtils.generateKeyStore(certData, password.toCharArray());
        } catch (KeyStoreException e) {
            LogUtil.error(TAG,e);
        } catch (NoSuchProviderException e) {
            LogUtil.error(TAG,e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error(TAG,e);
        } catch (CertificateException e) {
            LogUtil.error(TAG,e);
        } catch (IOException e) {
            LogUtil.error(TAG,e);
        }
        return null;
    }
}
