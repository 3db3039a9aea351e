package com.telravio.agent.samsung.knox.auditlog;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;

/**
 * Whether audit logging (policy key 5501) is enabled; off by default. The applied state is the
 * provider's inverted "changed" flag.
 */
public class AuditLogPolicy extends AbstractKnoxPolicy {
    private boolean mAuditLoggingEnabled;

    @Override
    public boolean isPolicyApplied() {
        return !KnoxProviderUtils.isAuditLogPolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        KnoxProviderUtils.setAuditLogPolicyChanged(!policyApplied);
    }

    public boolean isAuditLoggingEnabled() {
        return mAuditLoggingEnabled;
    }

    public void setAuditLoggingEnabled(boolean enabled) {
        mAuditLoggingEnabled = enabled;
    }
}
