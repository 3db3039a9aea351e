/*
 * Keeps one static keystore path shared by the whole process, starting at a fixed default; callers
 * can reset it to that default or switch it to a file in the data directory of the context given
 * through setContext.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.util.Log;

public final class KeystoreLocation {
    private static final String KEY_CHAIN_LOCATION = "/data/data/com.mideria.settings/MideriaKeyChainV1";
    static private String mKeyStoreLocation = KEY_CHAIN_LOCATION;
    static private Context mContext = null;

    public static String getKeystoreLocation () {

        return mKeyStoreLocation;
    }

    public static void setContext (Context value)
    {
        mContext = value;
    }

    public static void setDefaultKeystoreLocation ()
    {
        mKeyStoreLocation = KEY_CHAIN_LOCATION;
    }

    public static void setPackageNameKeystoreLocation ()
    {
        try {

            // setContext must run first; with no context this throws, the error is logged and the
            // path stays as it was.
            mKeyStoreLocation = mContext.getApplicationInfo().dataDir + "/IntercedeKeyChainV1";
        }
        catch (Exception e) {

            MyIDSecurityLibraryPrivate.log(Log.ERROR, "setPackageNameKeystoreLocation exception: " + e.toString());
        }
    }
}
