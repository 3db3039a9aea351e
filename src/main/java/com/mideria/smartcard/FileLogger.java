/*
 * Appends log lines to mcmlog.txt in the app's external files directory and mirrors each one to
 * Logger, but only after setEnabled(true), since logging starts disabled. The secret variants also
 * need the log_secret boolean resource, which is read once in the constructor. The level and the
 * host and library flags are fixed constants.
 */
package com.mideria.smartcard;

import android.content.Context;

import com.mideria.mcm.HostLog;
import com.mideria.mcm_framework.R;
import com.mideria.util.HexUtils;
import com.mideria.util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogger implements ILogger {

	private final boolean hostLogFlag = true;
	
	private final boolean libLogFlag = true;
	
	private final String logFileName = "mcmlog.txt";
	
	private final HostLog.LogLevel logLevel = HostLog.LogLevel.debug;
	
	private boolean enabled = false;
	
	private boolean secretEnabled = false;
	
	private File logDir;
	
	public FileLogger(Context context) {
		Context appContext = context.getApplicationContext();
		
		secretEnabled = appContext.getResources().getBoolean(R.bool.log_secret);
		
		// May be null; that case is only logged here, and later writes still build the file path
		// from it.
		logDir = appContext.getExternalFilesDir(null);
		
        if (logDir != null) {
        	Logger.log("External Storage directory: " + logDir.getAbsolutePath());
        }
        else {
        	Logger.error("Failed to get External Storage directory");
        }
	}
	
	@Override
	public boolean deleteLog() {
		boolean ret = false;
		
		if (enabled) {
			File logFile = new File(logDir, logFileName);
			if (logFile.exists()) {
				ret = logFile.delete();
			}
		}
		
		return ret;
	}

	@Override
	public int getLoggingLevel() {
		// Always the ordinal of HostLog.LogLevel.debug, since logLevel is final.
		return logLevel.ordinal();
	}

	@Override
	public boolean hostLogging() {
		return hostLogFlag;
	}

	@Override
	public boolean libLogging() {
		return libLogFlag;
	}
	
	@Override
	public void setEnabled(boolean enable) {
		enabled = enable;
	}

	@Override
	public void writeLog(String msgStr, byte[] data) {
		if (enabled) {
			// The hex of data is appended directly after msgStr with no separator, then written as
			// a single message.
			writeLog(msgStr + HexUtils.toHex(data).toString());
		}
	}

	@Override
	public void writeLog(Object ... messages) {
		if (enabled) {
			Logger.log(messages);
			
			File logFile = new File(logDir, logFileName);
			if (!logFile.exists()) {
				try {
					logFile.createNewFile();	
				} catch (IOException e1) {	
					e1.printStackTrace();
				}						
			}
			// Opened in append mode, so lines from earlier calls are kept until deleteLog removes
			// the file.
			try (BufferedWriter bufWriter = new BufferedWriter(new FileWriter(logFile, true))) {
				
				// Each item is followed by a space and the call ends with one line break, so one
				// call writes one line; byte arrays are written as hex and null as "null".
				for (Object msgObj : messages) {
					if (msgObj instanceof byte[]) {
						bufWriter.append(HexUtils.toHex((byte[])msgObj).toString());
					}
					else {
						bufWriter.append((null == msgObj) ? "null" : msgObj.toString());
					}
					bufWriter.append(" ");
				}
				
				bufWriter.newLine();
				
				bufWriter.close();					
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	@Override
	public void writeLogSecret(String msgStr, byte[] data) {
		// Output needs both flags: secretEnabled here and enabled inside writeLog.
		if (secretEnabled) {
			writeLog(msgStr, data);
		}
	}

	@Override
	public void writeLogSecret(Object... messages) {
		if (secretEnabled) {
			writeLog(messages);
		}
	}

}
