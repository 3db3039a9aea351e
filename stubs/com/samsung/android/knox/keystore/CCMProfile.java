// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.keystore;

/**
 * Client certificate manager settings.
 */
public class CCMProfile {

    public boolean whiteListAllPackages;
}
