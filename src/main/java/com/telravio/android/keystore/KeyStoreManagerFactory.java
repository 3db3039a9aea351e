/*
 * Hands out one lazily created KeyStoreManager per purpose, kept in static fields so every caller
 * shares it. For user certificates it chooses SystemKeyStoreManager on API level M and later
 * unless KeyStoreUtils reports local storage, and LocalKeyStoreManager otherwise. Derived
 * credentials always use SystemKeyStoreManager.
 */
package com.telravio.android.keystore;

import android.content.Context;
import android.os.Build;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.KeyStoreUtils;

import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class KeyStoreManagerFactory
{
    private static final String TAG = "KeyStoreManagerFactory";
    private static KeyStoreManager mUserCertKeyStoreManager = null;
    private static KeyStoreManager mDerivedCredsKeyStoreManager = null;
    public enum KEYSTORE_USE {
        User_Cert,
        Derived_Credential
    }
    
    static {
        // Registers the Spongy Castle provider when the class is loaded, before any manager is
        // created.
        Security.addProvider(new BouncyCastleProvider());
    }
    
    private KeyStoreManagerFactory() {}
    
    public static KeyStoreManager getKeystoreInstance(Context context, KEYSTORE_USE keystore_use)
    {
        LogUtil.debug(TAG, "getKeystoreInstance called");
        KeyStoreManager keyStoreManager = null;
        // Locks on the KeyStoreManager interface class so two threads cannot both build an
        // instance. The choice is made once and not revisited, even if the local-storage setting
        // later changes.
        synchronized(KeyStoreManager.class) {
            switch (keystore_use) {
                case User_Cert:
                    if (mUserCertKeyStoreManager == null) {
                        boolean isUsingLocalStorage = KeyStoreUtils.isLocalStorageUsed(context);
                        int currentOSVersion = Build.VERSION.SDK_INT;
                        if (currentOSVersion >= Build.VERSION_CODES.M
                            && !isUsingLocalStorage) {
                            LogUtil.info(TAG, "SystemKeyStoreManager init:" + currentOSVersion + ":" + isUsingLocalStorage);
                            mUserCertKeyStoreManager = new SystemKeyStoreManager(context);
                        } else {
                            LogUtil.info(TAG, "LocalKeyStoreManager init:" + currentOSVersion + ":" + isUsingLocalStorage);
                            mUserCertKeyStoreManager = new LocalKeyStoreManager(context);
                        }
                    }
                    keyStoreManager = mUserCertKeyStoreManager;
                    break;
                case Derived_Credential:
                    if (mDerivedCredsKeyStoreManager == null) {
                        try {
                            // If construction throws NullPointerException the field stays null, so
                            // this call returns null and the next call tries again.
                            mDerivedCredsKeyStoreManager = new SystemKeyStoreManager(context);
                        } catch (NullPointerException e) {
                            LogUtil.warning(TAG, "Exception creating system keystore");
                            mDerivedCredsKeyStoreManager = null;
                        }
                    }
                    keyStoreManager = mDerivedCredsKeyStoreManager;
                    break;
                default:
                    break;
            }
        }
        return keyStoreManager;
    }
}
