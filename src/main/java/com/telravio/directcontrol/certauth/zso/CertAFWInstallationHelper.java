/*
 * Installs and removes certificates through the Android DevicePolicyManager, acting as the app's
 * device admin component, for devices in AFW mode. CA certificates are Base64-decoded and handed
 * to the CA trust store calls. Other certificates are unpacked from PKCS12 content into a private
 * key and certificate and installed as a key pair under the cert alias. Both platform handles are
 * fetched once in the constructor and reused, and install results map to KEYSTORE_NO_ERROR or
 * KEYSTORE_UNINITIALIZED.
 */
package com.telravio.directcontrol.certauth.zso;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.IOUtils;
import com.telravio.android.utils.KeyStoreUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.Crypto;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.certauth.BaseCert;
import com.telravio.directcontrol.utilities.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.spongycastle.util.encoders.Base64;

public class CertAFWInstallationHelper extends BaseCertInstallationHelper {
    private static final String TAG = CertAFWInstallationHelper.class.getSimpleName();

    private DevicePolicyManager mDevicePolicyManager;
    private ComponentName mDeviceAdmin;

    public CertAFWInstallationHelper() {
        // The admin component identifies this app to each DevicePolicyManager call below.
        mDevicePolicyManager = (DevicePolicyManager) TelravioApplication.getAppInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdmin = DAReceiver.getComponentName(TelravioApplication.getAppInstance());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int installCert(BaseCert cert) {
        boolean result;
        if (cert.isCaCert) {
            // Uses the spongycastle Base64 decoder, not the Android one used by the Knox helpers.
            byte[] decodedData = Base64.decode(cert.content);
            result = mDevicePolicyManager.installCaCert(mDeviceAdmin, decodedData);
        } else {
            result = installPrivateKey(cert);
        }
        return result ? KEYSTORE_NO_ERROR : KEYSTORE_UNINITIALIZED;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean uninstallCert(BaseCert cert) {
        // For a CA cert, uninstallCaCert returns nothing, so the result is true when the cert is
        // no longer reported as installed afterwards.
        boolean isCertInstalled = true;
        if (cert.isCaCert) {
            byte[] decodedData = Base64.decode(cert.content);
            mDevicePolicyManager.uninstallCaCert(mDeviceAdmin, decodedData);
            // Check whether the cert is deleted.
            isCertInstalled = !isCertInstalled(cert);
        } else {
            // removeKeyPair exists only from Android N (API 24). On older versions only a log line
            // is written and the method returns the initial true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                isCertInstalled = mDevicePolicyManager.removeKeyPair(mDeviceAdmin, cert.alias);
            } else {
                LogUtil.info(TAG, "No api to remove key pair from key chain" + cert.name);
            }
        }
        return isCertInstalled;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean isCertInstalled(BaseCert cert) {
        // Only CA certs can be checked; a key pair is always reported as not installed.
        if (cert.isCaCert) {
            return mDevicePolicyManager.hasCaCertInstalled(mDeviceAdmin, Base64.decode(cert.content));
        }
        return false;
    }

    @Override
    public boolean isReadyToInstall(BaseCert cert) {
        if (cert.isCaCert) {
            return true;
        } else {
            // A non-CA cert is ready only when a device screen lock is set; CA certs are always
            // ready.
            return AppUtils.isDeviceScreenLockSet();
        }
    }

    @Override
    public boolean isSupport(BaseCert cert) {
        // Support depends only on AFW mode; the certificate itself is not examined.
        return AfwUtils.isInAfwMode(TelravioApplication.getAppInstance());
    }

    @Override
    public boolean applyCertDialogSuppress(String host, int port, String alias, String pkgName) {
        // Dialog suppression is not supported here.
        return false;
    }

    @Override
    public boolean clearCertDialogSuppress() {
        // Dialog suppression is not supported here.
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean installPrivateKey(BaseCert cert) {
        InputStream sslInputStream = null;
        boolean ret = false;
        try {
            // A null password throws a NullPointerException here, which none of the catch clauses
            // below handle.
            KeyStore keyStore = KeyStoreUtils.generateKeyStore(cert.content, cert.password.toCharArray());

            Certificate userCert = Crypto.certificateFromPkcs12(keyStore);
            PrivateKey localPrivateKey = (PrivateKey)Crypto.privateKeyFromPkcs12(keyStore);
            // Returns the platform's result. Any listed exception while loading the keystore or
            // extracting the key is logged and leaves ret false.
            ret = mDevicePolicyManager.installKeyPair(mDeviceAdmin,
                    localPrivateKey, userCert, cert.alias);
        } catch (KeyStoreException e) {
            LogUtil.error(TAG, "Unable to load private key KeyStoreException:", e);
        } catch (CertificateException e) {
            LogUtil.error(TAG, "Unable to load private key CertificateException:", e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error(TAG, "Unable to load private key NoSuchAlgorithmException:", e);
        } catch (IOException e) {
            LogUtil.error(TAG, "Unable to load private key IOException:", e);
        } catch (UnrecoverableKeyException e) {
            LogUtil.error(TAG, "Unable to load private key UnrecoverableKeyException:", e);
        } catch (NoSuchProviderException e) {
            LogUtil.error(TAG, "Unable to load private key NoSuchProviderException:", e);
        } finally {
            IOUtils.closeSilently(sslInputStream);
        }
        return ret;
    }
}
