package com.telravio.agent.samsung.knox.firewall;

/**
 * One row of the firewall table: the policy type (1 allow, 2 deny, 3 redirect exceptions,
 * 4 reroute, 5 URL filter, 6 URL filter report) and its value.
 */
public class KnoxFirewall {
    public int type;
    public String value;

    public KnoxFirewall(int type, String value) {
        this.type = type;
        this.value = value;
    }
}
