/*
 * Supplies the REST layer with connection settings read from TelravioPreferenceUtils on each call:
 * the base and preferred server URLs, whether to trust all certificates, and a client certificate
 * keystore loaded through KeyStoreManagerFactory.
 */
package com.telravio.android.rest;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.keystore.KeyStoreManagerFactory;
import com.telravio.android.utils.KeyStoreUtils;

import java.security.KeyStore;

public class DefaultRestMetaDataProvider implements RestMetaDataProvider {
    public final static String PROVIDER_NAME = "DefaultRestMetaDataProvider";
    /**
     * The annotation is not enforced at runtime, so a null Context is rejected here before any
     * keystore lookup can use it.
     */
    public DefaultRestMetaDataProvider(@NonNull Context context) {
        if (context == null) {
            throw new RuntimeException("Context must not be null");
        }
        mContext = context;
    }
    private Context mContext;
    @Override
    public String getProviderName() {
        return PROVIDER_NAME;
    }

    /**
     * Returns this same instance, so the provider and what it provides are one object.
     */
    @Override
    public RestMetaDataProvider provide() {
        return this;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * POD_URL wins when non-empty; otherwise LOGINURL is returned, or an empty string when neither
     * is stored.
     */
    @Override
    public String getCloudUrl() {
        String podUrl = TelravioPreferenceUtils.getString("POD_URL", "");
        if (TextUtils.isEmpty(podUrl)) {
            podUrl = TelravioPreferenceUtils.getString("LOGINURL", "");
        }
        return podUrl;
    }

    /**
     * Checks PREFERRED_URL, then POD_URL, then LOGINURL, and stops at the first non-empty value.
     */
    @Override
    public String getCloudPreferredUrl() {
        String preferredUrl = TelravioPreferenceUtils.getString("PREFERRED_URL", "");
        if (TextUtils.isEmpty(preferredUrl)) {
            preferredUrl = getCloudUrl();
        }
        return preferredUrl;
    }

    @Override
    public boolean isTrustCert() {
        return TelravioPreferenceUtils.getBoolean("TRUSTALLCERTS", false);
    }

    /**
     * Opens the user-certificate keystore and reads the userCertificate.key entry, unlocking it
     * with the secret that KeyStoreUtils reports as in use.
     */
    @Override
    public KeyStore getUserCert() {
        return KeyStoreManagerFactory.getKeystoreInstance(mContext,
                KeyStoreManagerFactory.KEYSTORE_USE.User_Cert)
                .getCert("userCertificate.key", KeyStoreUtils.getSecretInUse(mContext));
    }
}
