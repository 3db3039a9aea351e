// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox.certificate;

/** Lets an app use the private key of an alias for one host and port. */
public class PermissionApplicationPrivateKey {
    final String mPackageName;
    final String mHost;
    final int mPort;
    final String mAlias;

    public PermissionApplicationPrivateKey(String packageName, String host, int port, String alias) {
        mPackageName = packageName;
        mHost = host;
        mPort = port;
        mAlias = alias;
    }

    String key() {
        return mPackageName + "|" + mHost + "|" + mPort + "|" + mAlias;
    }
}
