package com.mideria;

/**
 * Receives the path of the log zip prepared by {@link IALogging}.
 */
public interface IPrepareZipForLogEntryCallback {
    void onPrepareZipForLogEntrySuccess(String path);

    void onPrepareZipForLogEntryFail(Exception error);
}
