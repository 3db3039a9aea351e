// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

import android.app.enterprise.BrowserPolicy;
import android.app.enterprise.DeviceAccountPolicy;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.EmailPolicy;
import android.app.enterprise.ExchangeAccountPolicy;

/**
 * Containers of this admin. A stand-in cannot create a container (a separate, licensed user
 * space), so creating one is refused and there are none: none exists, none can be removed, locked
 * or unlocked, and the status says so. The policy objects handed out work on the container id's
 * own in-memory state.
 */
public class EnterpriseContainerManager {
    private static final int NO_CONTAINER = -1;

    private final int mContainerId;

    EnterpriseContainerManager(int containerId) {
        mContainerId = containerId;
    }

    public static boolean createContainer(EnterpriseContainerCallback callback) {
        return false;
    }

    public static boolean removeContainer(int containerId, EnterpriseContainerCallback callback) {
        return false;
    }

    public static boolean doesContainerExists(int containerId) {
        return false;
    }

    public static EnterpriseContainerObject[] getOwnContainers() {
        return new EnterpriseContainerObject[0];
    }

    public int getStatus() {
        return NO_CONTAINER;
    }

    public boolean lock() {
        return false;
    }

    public boolean unlock() {
        return false;
    }

    public ContainerApplicationPolicy getContainerApplicationPolicy() {
        return new ContainerApplicationPolicy(mContainerId);
    }

    public ContainerFirewallPolicy getContainerFirewallPolicy() {
        return new ContainerFirewallPolicy(mContainerId);
    }

    public ContainerPasswordPolicy getPasswordPolicy() {
        return new ContainerPasswordPolicy(mContainerId);
    }

    public ContainerRestrictionPolicy getContainerRestrictionPolicy() {
        return new ContainerRestrictionPolicy(mContainerId);
    }

    public ContainerVpnPolicy getContainerVpnPolicy() {
        return new ContainerVpnPolicy(mContainerId);
    }

    public EnterpriseSSOPolicy getEnterpriseSSOPolicy() {
        return new EnterpriseSSOPolicy(mContainerId);
    }

    public BrowserPolicy getBrowserPolicy() {
        return new BrowserPolicy(mContainerId);
    }

    /** The container has no account authenticators of its own, so no context is needed. */
    public DeviceAccountPolicy getDeviceAccountPolicy() {
        return new DeviceAccountPolicy(null, mContainerId);
    }

    public EmailAccountPolicy getEmailAccountPolicy() {
        return new EmailAccountPolicy(mContainerId);
    }

    public EmailPolicy getEmailPolicy() {
        return new EmailPolicy(mContainerId);
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return new ExchangeAccountPolicy(mContainerId);
    }
}
