// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

/** Settings of a plain email account. */
public class EmailAccount {
    public String mEmailAddress;
    public String mSignature;
    public boolean mIsNotify;
    public String mInComingProtocol;
    public String mInComingServerAddress;
    public int mInComingServerPort;
    public String mInComingServerLogin;
    public String mInComingServerPassword;
    public boolean mInComingServerUseSSL;
    public boolean mInComingServerUseTLS;
    public boolean mInComingServerAcceptAllCertificates;
    public String mOutGoingProtocol;
    public String mOutGoingServerAddress;
    public int mOutGoingServerPort;
    public String mOutGoingServerLogin;
    public String mOutGoingServerPassword;
    public boolean mOutGoingServerUseSSL;
    public boolean mOutGoingServerUseTLS;
    public boolean mOutGoingServerAcceptAllCertificates;
}
