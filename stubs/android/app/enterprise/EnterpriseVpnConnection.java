// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

/** One enterprise VPN connection. */
public class EnterpriseVpnConnection {
    public String name;
    public String host;
    public String type;
    public String certCommonName;
    public byte[] certHash;
    private String mCertAuthMode;

    public String getCertAuthMode() {
        return mCertAuthMode;
    }

    public void setCertAuthMode(String certAuthMode) {
        mCertAuthMode = certAuthMode;
    }
}
