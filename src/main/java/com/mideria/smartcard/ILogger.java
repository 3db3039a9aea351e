package com.mideria.smartcard;

/**
 * Log used by the host components of the workflow engine. Secret entries are only written when
 * the log level allows it.
 */
public interface ILogger {

	boolean deleteLog();

	int getLoggingLevel();

	/**
	 * @return whether the host (Java) side logs
	 */
	boolean hostLogging();

	/**
	 * @return whether the library (native) side logs
	 */
	boolean libLogging();

	void setEnabled(boolean enable);

	void writeLog(String msgStr, byte[] data);

	void writeLog(Object... messages);

	void writeLogSecret(String msgStr, byte[] data);

	void writeLogSecret(Object... messages);
}
