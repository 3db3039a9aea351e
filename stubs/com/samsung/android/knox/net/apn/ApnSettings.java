// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.net.apn;

/**
 * One access point name configuration.
 */
public class ApnSettings {

    public long id = -1;
    public String name;
    public String apn;
    public String mcc;
    public String mnc;
    public String server;
    public int port = -1;
    public String proxy;
    public String mmsc;
    public String mmsPort;
    public String mmsProxy;
    public String type;
    public String user;
    public String password;
    public int authType = -1;
}
