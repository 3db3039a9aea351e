// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

import android.app.enterprise.BrowserPolicy;
import android.app.enterprise.DeviceAccountPolicy;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.EmailPolicy;
import android.app.enterprise.ExchangeAccountPolicy;
import android.os.Bundle;

import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Containers of this admin, kept in the device's one container store (the one
 * com.samsung.android.knox.container.KnoxContainerManager keeps): creating and removing one
 * report to the callback with its id, and the status, lock and unlock are the store's. The policy
 * objects handed out work on the container id's own in-memory state.
 */
public class EnterpriseContainerManager {
    /** Callback results and the key of the container id, as the callbacks read them. */
    private static final int CONTAINER_CREATED = 1001;
    private static final int CONTAINER_REMOVED = 1003;
    private static final String CONTAINER_ID = "containerid";
    /** The configuration type a container of this namespace is made with. */
    private static final String CONTAINER_TYPE = "knox-b2b";

    private final int mContainerId;

    EnterpriseContainerManager(int containerId) {
        mContainerId = containerId;
    }

    private static void report(EnterpriseContainerCallback callback, int result, int containerId) {
        Bundle data = new Bundle();
        data.putInt(CONTAINER_ID, containerId);
        callback.updateStatus(result, data);
    }

    public static boolean createContainer(EnterpriseContainerCallback callback) {
        report(callback, CONTAINER_CREATED, KnoxContainerManager.createContainer(CONTAINER_TYPE));
        return true;
    }

    public static boolean removeContainer(int containerId, EnterpriseContainerCallback callback) {
        if (KnoxContainerManager.removeContainer(containerId) != 0) {
            return false;
        }
        report(callback, CONTAINER_REMOVED, containerId);
        return true;
    }

    public static boolean doesContainerExists(int containerId) {
        return KnoxContainerManager.getContainers().contains(containerId);
    }

    public static EnterpriseContainerObject[] getOwnContainers() {
        List<EnterpriseContainerObject> containers = new ArrayList<>();
        for (int containerId : KnoxContainerManager.getContainers()) {
            containers.add(new EnterpriseContainerObject(containerId));
        }
        return containers.toArray(new EnterpriseContainerObject[0]);
    }

    private KnoxContainerManager container() {
        return new KnoxContainerManager(null, mContainerId);
    }

    public int getStatus() {
        return container().getStatus();
    }

    public boolean lock() {
        return container().lock();
    }

    public boolean unlock() {
        return container().unlock();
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
