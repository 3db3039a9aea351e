// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.network;

/** User name and password for a proxy. */
public class AuthConfig {
    private final String mUsername;
    private final String mPassword;

    public AuthConfig(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
