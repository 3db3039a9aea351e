package com.telravio.agent.samsung.knox.auditlog;

import android.os.ParcelFileDescriptor;

/**
 * this class support to define interface to be compatible between knox1 and knox2.
 */

public interface IAuditLogService {
    /**
     * Common surface over the Knox1 and Knox2 AuditLog APIs. The enable, disable and dump calls
     * return success as the underlying API reports it.
     */
    public boolean isAuditLogEnabled();
    public boolean enableAuditLog();
    public boolean disableAuditLog();

    public boolean isIPTablesLoggingEnabled();
    public boolean enableIPTablesLogging();
    public boolean disableIPTablesLogging();
    /**
     * The controller passes -1, -1 and null when no range or filter is given.
     */
    public boolean dumpLogFile(long dateBegin, long dateFinal, String filterRegex, ParcelFileDescriptor outputFile);
}
