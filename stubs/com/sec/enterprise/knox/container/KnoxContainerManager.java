// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox.container;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.EmailPolicy;
import android.app.enterprise.ExchangeAccountPolicy;
import android.app.enterprise.FirewallPolicy;
import android.app.enterprise.SecurityPolicy;
import android.content.Context;

import com.sec.enterprise.knox.EnterpriseSSOPolicy;
import com.sec.enterprise.knox.certificate.CertificatePolicy;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the policies of one container, and keeps the container configurations an admin adds,
 * by name, in memory (none until added).
 */
public class KnoxContainerManager {
    private static final Map<String, KnoxConfigurationType> sConfigurationTypes = new HashMap<>();

    private final Context mContext;
    private final int mContainerId;

    public KnoxContainerManager(Context context, int containerId) {
        mContext = context;
        mContainerId = containerId;
    }

    public static KnoxConfigurationType getConfigurationTypeByName(String name) {
        synchronized (sConfigurationTypes) {
            return sConfigurationTypes.get(name);
        }
    }

    /** Refused for a configuration without a name or with a name already taken. */
    public static boolean addConfigurationType(Context context, KnoxConfigurationType type) {
        synchronized (sConfigurationTypes) {
            if (type == null || type.mName == null || sConfigurationTypes.containsKey(type.mName)) {
                return false;
            }
            sConfigurationTypes.put(type.mName, type);
            return true;
        }
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy(mContext, mContainerId);
    }

    public CertificatePolicy getCertificatePolicy() {
        return new CertificatePolicy(mContainerId);
    }

    public EmailAccountPolicy getEmailAccountPolicy() {
        return new EmailAccountPolicy(mContainerId);
    }

    public EmailPolicy getEmailPolicy() {
        return new EmailPolicy(mContainerId);
    }

    public EnterpriseSSOPolicy getEnterpriseSSOPolicy() {
        return new EnterpriseSSOPolicy(mContainerId);
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return new ExchangeAccountPolicy(mContainerId);
    }

    public FirewallPolicy getFirewallPolicy() {
        return new FirewallPolicy(mContainerId);
    }

    public SecurityPolicy getSecurityPolicy() {
        return new SecurityPolicy(mContext, mContainerId);
    }
}
