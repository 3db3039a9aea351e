// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox.auditlog;

import android.content.Context;
import android.os.ParcelFileDescriptor;

/**
 * Audit logging switches, kept in memory, off until enabled. The stand-in records no events, so a
 * dump (allowed only while logging is on) writes nothing.
 */
public class AuditLog {
    private static boolean sAuditLog;
    private static boolean sIPTablesLogging;

    public static AuditLog getInstance(Context context) {
        return new AuditLog();
    }

    public boolean enableAuditLog() {
        synchronized (AuditLog.class) {
            sAuditLog = true;
        }
        return true;
    }

    public boolean disableAuditLog() {
        synchronized (AuditLog.class) {
            sAuditLog = false;
        }
        return true;
    }

    public boolean isAuditLogEnabled() {
        synchronized (AuditLog.class) {
            return sAuditLog;
        }
    }

    public boolean enableIPTablesLogging() {
        synchronized (AuditLog.class) {
            sIPTablesLogging = true;
        }
        return true;
    }

    public boolean disableIPTablesLogging() {
        synchronized (AuditLog.class) {
            sIPTablesLogging = false;
        }
        return true;
    }

    public boolean isIPTablesLoggingEnabled() {
        synchronized (AuditLog.class) {
            return sIPTablesLogging;
        }
    }

    public boolean dumpLogFile(long begin, long end, String filter, ParcelFileDescriptor output) {
        return isAuditLogEnabled() && output != null;
    }
}
