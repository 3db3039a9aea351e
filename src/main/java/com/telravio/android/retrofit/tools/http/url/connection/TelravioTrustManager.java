/*
 * X509 trust manager that checks server chains in two stages. Unless trust-all is set, every
 * default platform X509 trust manager must accept the chain. Then, if pinning is enabled here and
 * not disabled in the CertPinningManager singleton, that singleton must accept the leaf
 * certificate's encoded bytes. Client checks do nothing and no accepted issuers are reported.
 */
package com.telravio.android.retrofit.tools.http.url.connection;

import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.http.CertPinningManager;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TelravioTrustManager implements X509TrustManager {
    private static final String TAG = "TelravioTrustManager";
    /**
     * Skips only the platform chain validation; the pinning stage still runs.
     */
    private boolean trustAllCerts;
    private boolean certPiningCheck;
    private Context context;
    public TelravioTrustManager(boolean isTrustAllCerts, boolean certPinningCheck, Context context) {
        this.trustAllCerts = isTrustAllCerts;
        this.certPiningCheck = certPinningCheck;
        this.context = context;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws
            CertificateException {
        // Disable client side check.
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        LogUtil.debug(TAG, "Checking server cert, authType:" + authType + ",trustAllCerts:" + trustAllCerts);
        // A null or empty chain fails with IllegalArgumentException rather than
        // CertificateException.
        if (chain == null) {
            throw new IllegalArgumentException("No cert chain available, reject it.");
        }
        if (chain.length <= 0) {
            throw new IllegalArgumentException("Empty cert chain, reject it.");
        }
        if (!this.trustAllCerts) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                // Initialising with a null keystore makes the factory use the system default trust
                // store.
                tmf.init((KeyStore) null);
                // Each returned manager must accept the chain, and each is cast to
                // X509TrustManager.
                for (TrustManager trustManager : tmf.getTrustManagers()) {
                    ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                }
            } catch (Exception e) {
                // Any failure, including a rejected chain or a bad cast, is rethrown as
                // CertificateException so the handshake fails.
                throw new CertificateException(e);
            }
        }

        if(this.certPiningCheck && !CertPinningManager.getInstance().isCertPinningDisabled()){
            // Only chain[0], the server's own certificate, is compared against the pins.
            boolean isTrusted = CertPinningManager.getInstance().isCertTrusted(chain[0].getEncoded());
            if (!isTrusted){
                throw new CertPinningException("Reject SSL certificate");
            }
        }

        LogUtil.info(TAG, "Server cert trusted");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array, so no accepted issuers are advertised.
        return new X509Certificate[0];
    }
}
