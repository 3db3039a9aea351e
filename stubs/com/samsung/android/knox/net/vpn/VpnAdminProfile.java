// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.net.vpn;

import java.util.List;

/**
 * A built-in VPN profile set by the admin.
 */
public class VpnAdminProfile {

    public String profileName;
    public String vpnType;
    public String serverName;
    public String userName;
    public String userPassword;
    public String ipsecPreSharedKey;
    public String ipsecIdentifier;
    public String ipsecCaCertificate;
    public String ipsecUserCertificate;
    public String l2tpSecret;
    public boolean enablePPTPEncryption;
    public List<String> dnsServers;
    public List<String> searchDomains;
    public List<String> forwardRoutes;
}
