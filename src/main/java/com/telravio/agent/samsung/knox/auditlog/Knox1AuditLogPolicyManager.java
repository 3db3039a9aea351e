/*
 * Knox1 audit log policy manager: it only adds a backend built on the legacy Knox AuditLog API.
 */
package com.telravio.agent.samsung.knox.auditlog;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;

/**
 * this class support for knox1 audit log feature.
 */

public class Knox1AuditLogPolicyManager extends AbstractAuditLogPolicyManager<AbstractKnoxManager> {
    public Knox1AuditLogPolicyManager(@NonNull AbstractKnoxManager knoxManager) {
        super(knoxManager);
        // Assigned right after super so that applyPolicy and log dumps find a backend.
        mAuditLogService = new Knox1AuditLogService();
    }
}
