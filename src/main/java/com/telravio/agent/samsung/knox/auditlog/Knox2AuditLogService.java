/*
 * Adapts the com.samsung.android.knox.log AuditLog policy to IAuditLogService. Every method passes
 * its arguments straight through and returns the Knox result unchanged, mirroring the Knox1
 * service, so the shared policy manager and command controller need no version checks.
 */
package com.telravio.agent.samsung.knox.auditlog;

import android.os.ParcelFileDescriptor;

import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.samsung.android.knox.log.AuditLog;

public class Knox2AuditLogService implements IAuditLogService {
    private AuditLog mAuditLogService;
    Knox2AuditLogService(AbstractNewKnoxManager knoxManager)
    {
        // Gets the AuditLog object from the enterprise Knox manager once, at construction, and
        // reuses it for every call.
        mAuditLogService = knoxManager.getEnterpriseKnoxManager().getAuditLogPolicy();
    }
    @Override
    public boolean isAuditLogEnabled() {
        return mAuditLogService.isAuditLogEnabled();
    }

    @Override
    public boolean enableAuditLog() {
        return mAuditLogService.enableAuditLog();
    }

    @Override
    public boolean disableAuditLog() {
        return mAuditLogService.disableAuditLog();
    }

    @Override
    public boolean isIPTablesLoggingEnabled() {
        return mAuditLogService.isIPTablesLoggingEnabled();
    }

    @Override
    public boolean enableIPTablesLogging() {
        return mAuditLogService.enableIPTablesLogging();
    }

    @Override
    public boolean disableIPTablesLogging() {
        return mAuditLogService.disableIPTablesLogging();
    }

    @Override
    public boolean dumpLogFile(long dateBegin, long dateFinal, String filterRegex,
            ParcelFileDescriptor outputFile) {
        // The date range and filter arrive already parsed by AuditLogCommandController, with -1,
        // -1 and null when no usable parameters were given.
        return mAuditLogService.dumpLogFile(dateBegin,dateFinal,filterRegex,outputFile);
    }
}
