// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.log;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An in-memory audit log. It records its own switch changes; dumpLogFile writes the matching
 * entries and answers with the dump result broadcast.
 */
public class AuditLog {

    private static final String ACTION_DUMP_LOG_RESULT = "com.samsung.android.knox.intent.action.DUMP_LOG_RESULT";
    private static final String EXTRA_AUDIT_RESULT = "com.samsung.android.knox.intent.extra.AUDIT_RESULT";
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_FAILURE = -1;

    private static final List<Long> sTimes = new ArrayList<>();
    private static final List<String> sEntries = new ArrayList<>();
    private static boolean sAuditLogEnabled;
    private static boolean sIPTablesLoggingEnabled;

    private final Context mContext;

    private AuditLog(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static AuditLog getInstance(Context context) {
        return new AuditLog(context);
    }

    private static synchronized void record(String message) {
        sTimes.add(System.currentTimeMillis());
        sEntries.add(message);
    }

    public boolean enableAuditLog() {
        synchronized (AuditLog.class) {
            sAuditLogEnabled = true;
        }
        record("audit log enabled");
        return true;
    }

    public boolean disableAuditLog() {
        record("audit log disabled");
        synchronized (AuditLog.class) {
            sAuditLogEnabled = false;
        }
        return true;
    }

    public boolean isAuditLogEnabled() {
        synchronized (AuditLog.class) {
            return sAuditLogEnabled;
        }
    }

    public boolean enableIPTablesLogging() {
        synchronized (AuditLog.class) {
            // Only the flag and a log entry change; no firewall logging starts, unlike the Knox
            // SDK.
            sIPTablesLoggingEnabled = true;
        }
        record("IPTables logging enabled");
        return true;
    }

    public boolean disableIPTablesLogging() {
        synchronized (AuditLog.class) {
            sIPTablesLoggingEnabled = false;
        }
        record("IPTables logging disabled");
        return true;
    }

    public boolean isIPTablesLoggingEnabled() {
        synchronized (AuditLog.class) {
            return sIPTablesLoggingEnabled;
        }
    }

    /**
     * Writes the entries recorded between the two times (milliseconds) that match the filter, one
     * per line, then sends the dump result broadcast. Returns false when audit logging is off.
     */
    public boolean dumpLogFile(long begin, long end, String filterRegex, ParcelFileDescriptor output) {
        if (!isAuditLogEnabled()) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        Pattern filter = filterRegex == null || filterRegex.isEmpty() ? null : Pattern.compile(filterRegex);
        synchronized (AuditLog.class) {
            for (int i = 0; i < sEntries.size(); i++) {
                long time = sTimes.get(i);
                String entry = time + " " + sEntries.get(i);
                if (time >= begin && time <= end && (filter == null || filter.matcher(entry).find())) {
                    text.append(entry).append('\n');
                }
            }
        }
        int result = RESULT_SUCCESS;
        try (FileOutputStream out = new FileOutputStream(output.getFileDescriptor())) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            result = RESULT_FAILURE;
        }
        Intent intent = new Intent(ACTION_DUMP_LOG_RESULT);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_AUDIT_RESULT, result);
        mContext.sendBroadcast(intent);
        return true;
    }
}
