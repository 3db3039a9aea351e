/*
 * Knox2 audit log policy manager: it supplies a backend built from its own Knox manager.
 */
package com.telravio.agent.samsung.knox.auditlog;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;

/**
 * this class support for knox2 audit log feature.
 */

public class Knox2AuditLogPolicyManager extends AbstractAuditLogPolicyManager<AbstractNewKnoxManager> {
    public Knox2AuditLogPolicyManager(@NonNull AbstractNewKnoxManager knoxManager) {
        super(knoxManager);
        // The backend takes its AuditLog from the manager that super just stored.
        mAuditLogService = new Knox2AuditLogService(getKnoxManger());
    }
}
