// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import com.sec.enterprise.network.AuthConfig;

import java.util.ArrayList;
import java.util.List;

/** A Wi-Fi network as the admin configures it. */
public class WifiAdminProfile {
    public String ssid;
    public String security;
    public String psk;
    public String password;
    public String userIdentity;
    public String anonymousIdentity;
    public String phase2;
    public String caCertificate;
    public String clientCertification;
    public String privateKey;
    public String wepKey1;
    public String wepKey2;
    public String wepKey3;
    public String wepKey4;
    public int wepKeyId;
    public int proxyState;
    public String proxyHostname;
    public int proxyPort;
    public String proxyPacUrl;
    public String proxyUsername;
    public String proxyPassword;
    public List<AuthConfig> proxyAuthConfigList = new ArrayList<>();
    public boolean staticIpEnabled;
    public String staticIp;
    public String staticGateway;
    public String staticSubnetMask;
    public String staticPrimaryDns;
    public String staticSecondaryDns;
}
