package com.mideria;

import java.util.List;

/**
 * Receives the log entries listed by {@link IALogging}.
 */
public interface IEnumerateLogEntriesCallback {
    void onEnumerateLogEntriesSuccess(List<FrameworkLogEntry> logEntries);

    void onEnumerateLogEntriesFail(Exception error);
}
