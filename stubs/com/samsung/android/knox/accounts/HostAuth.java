// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.accounts;

/**
 * Server settings of one direction (incoming or outgoing) of an account.
 */
public class HostAuth {

    public long id;
    public String protocol;
    public String address;
    public int port;
    public String login;
    public String password;
    public String domain;
    public boolean useSSL;
    public boolean useTLS;
    public boolean acceptAllCertificates;
}
