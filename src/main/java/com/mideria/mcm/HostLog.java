/*
 * Forwards messages to a static ILogger shared by all instances and writes only when that logger's
 * library logging flag is on; the native init takes the log level.
 */
package com.mideria.mcm;

import com.mideria.smartcard.ILogger;

public class HostLog {
    public enum LogLevel {
        fatal, error, warning, info, debug, verbose
    }

    private static ILogger logger = null;

    public HostLog(HostThread hostThread, ILogger logger) {
        HostLog.logger = logger;
    }

    public final native boolean init(int logLevel);

    public void log(String message) {
        if (logger.libLogging()) {
            logger.writeLog(message);
        }
    }
}
