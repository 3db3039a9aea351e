// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

import android.app.enterprise.FirewallPolicy;

/** The firewall of one container: the same rules and URL filtering, kept per container. */
public class ContainerFirewallPolicy extends FirewallPolicy {
    public ContainerFirewallPolicy(int containerId) {
        super(containerId);
    }
}
