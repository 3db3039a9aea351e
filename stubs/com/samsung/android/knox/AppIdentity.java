// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox;

/**
 * An application named by package and, optionally, signature.
 */
public class AppIdentity {

    private final String mPackageName;
    private final String mSignature;

    public AppIdentity(String packageName, String signature) {
        mPackageName = packageName;
        mSignature = signature;
    }

    public String getPackageName() {
        return mPackageName;
    }
}
