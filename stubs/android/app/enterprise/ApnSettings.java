// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

/** One access point name. */
public class ApnSettings {
    public long id;
    public String name;
    public String apn;
    public String mcc;
    public String mnc;
    public String server;
    public int port;
    public String proxy;
    public String mmsc;
    public String mmsPort;
    public String mmsProxy;
    public int authType;
    public String type;
    public String user;
    public String password;
}
