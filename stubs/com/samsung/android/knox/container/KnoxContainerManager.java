// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.container;

import android.content.Context;

import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.keystore.ClientCertificateManager;
import com.samsung.android.knox.net.billing.EnterpriseBillingPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Containers and configuration types are kept in memory: createContainer records a container,
 * removeContainer drops it, and lock/unlock change its status.
 */
public class KnoxContainerManager {

    /** Container status values as the callers compare them. */
    private static final int STATUS_ACTIVE = 91;
    private static final int STATUS_LOCKED = 95;
    private static final int STATUS_NONE = -1;
    private static final int ERROR_NO_CONFIGURATION_TYPE = -1;
    private static final int ERROR_NO_SUCH_CONTAINER = -1;
    private static final int FIRST_CONTAINER_ID = 100;

    private static final Map<Integer, Integer> sContainerStatus = new LinkedHashMap<>();
    private static final Map<String, KnoxConfigurationType> sConfigurationTypes = new HashMap<>();
    private static int sNextContainerId = FIRST_CONTAINER_ID;

    private final Context mContext;
    private final int mContainerId;

    public KnoxContainerManager(Context context, int containerId) {
        mContext = context;
        mContainerId = containerId;
    }

    /** Returns the new container id, or a negative code when the type name is unknown. */
    public static synchronized int createContainer(String configurationTypeName) {
        if (configurationTypeName == null || configurationTypeName.isEmpty()) {
            return ERROR_NO_CONFIGURATION_TYPE;
        }
        // Any non-empty name gets a new id here, even if addConfigurationType never registered it.
        // Knox instead creates the container asynchronously and reports the outcome by broadcast.
        int id = sNextContainerId++;
        sContainerStatus.put(id, STATUS_ACTIVE);
        return id;
    }

    /** Returns 0 when the container was removed, a negative code when it does not exist. */
    public static synchronized int removeContainer(int containerId) {
        return sContainerStatus.remove(containerId) != null ? 0 : ERROR_NO_SUCH_CONTAINER;
    }

    public static synchronized List<Integer> getContainers() {
        return new ArrayList<>(sContainerStatus.keySet());
    }

    public static synchronized KnoxConfigurationType getConfigurationTypeByName(String name) {
        return sConfigurationTypes.get(name);
    }

    public static synchronized boolean addConfigurationType(Context context, KnoxConfigurationType type) {
        if (type == null || type.getName() == null) {
            return false;
        }
        sConfigurationTypes.put(type.getName(), type);
        return true;
    }

    public int getStatus() {
        synchronized (KnoxContainerManager.class) {
            Integer status = sContainerStatus.get(mContainerId);
            return status != null ? status : STATUS_NONE;
        }
    }

    /**
     * Only the recorded status changes, which getStatus then reports. Knox actually locks the
     * container.
     */
    public boolean lock() {
        return changeStatus(STATUS_LOCKED);
    }

    public boolean unlock() {
        return changeStatus(STATUS_ACTIVE);
    }

    private boolean changeStatus(int status) {
        synchronized (KnoxContainerManager.class) {
            if (!sContainerStatus.containsKey(mContainerId)) {
                return false;
            }
            sContainerStatus.put(mContainerId, status);
            return true;
        }
    }

    /**
     * Each getter returns a new object that ignores mContainerId. Stub policies such as
     * PasswordPolicy and RCPPolicy keep static state, so every container shares one set of
     * settings. Knox applies a container's policies to that container alone.
     */
    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy(mContext);
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return new BasePasswordPolicy();
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy();
    }

    public BrowserPolicy getBrowserPolicy() {
        return new BrowserPolicy();
    }

    public CertificatePolicy getCertificatePolicy() {
        return new CertificatePolicy(mContext);
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return new CertificateProvisioning();
    }

    public ClientCertificateManager getClientCertificateManagerPolicy() {
        return new ClientCertificateManager();
    }

    public ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return new ContainerConfigurationPolicy();
    }

    public DeviceAccountPolicy getDeviceAccountPolicy() {
        return new DeviceAccountPolicy(mContext);
    }

    public EmailAccountPolicy getEmailAccountPolicy() {
        return new EmailAccountPolicy(mContext);
    }

    public EmailPolicy getEmailPolicy() {
        return new EmailPolicy();
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return new ExchangeAccountPolicy(mContext);
    }

    public EnterpriseBillingPolicy getEnterpriseBillingPolicy() {
        return new EnterpriseBillingPolicy();
    }

    public RCPPolicy getRCPPolicy() {
        return new RCPPolicy();
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }
}
