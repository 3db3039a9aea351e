// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.keystore;

/**
 * Grant of a private key alias to an application for one host and port.
 */
public class PermissionApplicationPrivateKey {

    private final String mPackageName;
    private final String mHost;
    private final int mPort;
    private final String mAlias;

    public PermissionApplicationPrivateKey(String packageName, String host, int port, String alias) {
        mPackageName = packageName;
        mHost = host;
        mPort = port;
        mAlias = alias;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PermissionApplicationPrivateKey)) {
            return false;
        }
        PermissionApplicationPrivateKey other = (PermissionApplicationPrivateKey) o;
        return mPort == other.mPort && String.valueOf(mPackageName).equals(String.valueOf(other.mPackageName))
                && String.valueOf(mHost).equals(String.valueOf(other.mHost)) && String.valueOf(mAlias).equals(String.valueOf(other.mAlias));
    }

    @Override
    public int hashCode() {
        return (String.valueOf(mPackageName) + "|" + mHost + "|" + mPort + "|" + mAlias).hashCode();
    }
}
