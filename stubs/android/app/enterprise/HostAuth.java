// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

/** Server login of an account, as the account policies keep it. */
public class HostAuth {
    public long mId;
    public String mProtocol;
    public String mAddress;
    public int mPort;
    public String mLogin;
    public String mPassword;
    public String mDomain;
    public boolean mUseSSL;
    public boolean mUseTLS;
    public boolean mAcceptAllCertificates;
}
