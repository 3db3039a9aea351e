// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.net.wifi;

import com.samsung.android.knox.net.AuthConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A Wi-Fi network configuration set by the admin.
 */
public class WifiAdminProfile {

    public String ssid;
    public String security;
    public String password;
    public String psk;
    public String anonymousIdentity;
    public String caCertificate;
    public String clientCertification;
    public String phase2;
    public String userIdentity;
    public String wepKey1;
    public String wepKey2;
    public String wepKey3;
    public String wepKey4;
    public int wepKeyId = -1;
    public int proxyState;
    public String proxyHostname;
    public int proxyPort;
    public String proxyPacUrl;
    public List<AuthConfig> proxyAuthConfigList = new ArrayList<>();
    public boolean staticIpEnabled;
    public String staticIp;
    public String staticGateway;
    public String staticSubnetMask;
    public String staticPrimaryDns;
    public String staticSecondaryDns;
}
