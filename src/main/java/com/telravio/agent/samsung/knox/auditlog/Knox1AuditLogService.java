/*
 * Adapts the legacy com.sec.enterprise.knox AuditLog singleton to IAuditLogService. Every method
 * passes its arguments straight through to that object and returns its result unchanged, so
 * AbstractAuditLogPolicyManager and AuditLogCommandController can treat the Knox1 and Knox2
 * backends alike.
 */
package com.telravio.agent.samsung.knox.auditlog;

import android.os.ParcelFileDescriptor;

import com.telravio.agent.samsung.SamsungAgent;
import com.sec.enterprise.knox.auditlog.AuditLog;

/**
 * Knox1 implementation of IAuditLogService.
 */

public class Knox1AuditLogService implements IAuditLogService {
    private AuditLog mAuditLogService;
    Knox1AuditLogService()
    {
        SamsungAgent agent = SamsungAgent.getInstance();
        // The singleton is obtained from the agent's application object once, when this service is
        // constructed.
        mAuditLogService = AuditLog.getInstance(agent.getApplication());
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
        // The dump parameters and the output descriptor from AuditLogCommandController are passed
        // on without change.
        return mAuditLogService.dumpLogFile(dateBegin, dateFinal, filterRegex, outputFile);
    }
}
