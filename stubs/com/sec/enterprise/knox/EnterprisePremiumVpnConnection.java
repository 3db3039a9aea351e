// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

import java.util.List;

/** One IPsec VPN connection. */
public class EnterprisePremiumVpnConnection {
    public String name;
    public String type;
    public String host;
    public String username;
    public String password;
    public String psk;
    public String groupname;
    public int authMethod;
    public int ikeVersion;
    public int iPSecIDType;
    public int p1Mode;
    public int p1DHGroup;
    public int splitTunnelType;
    public int suiteBType;
    public boolean pfs;
    public boolean deadPeerDetect;
    public boolean mobikeEnabled;
    public boolean isUserAuthEnabled;
    public boolean isDefaultrouteEnabled;
    public boolean backupServerEnabled;
    public String backupVPNServer;
    public List<String> forwardRoutes;
}
