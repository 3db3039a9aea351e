/*
 * Bridges Java file handling with native log bookkeeping. Each public or protected query first
 * reloads the workflow history file and passes its XML to native code, then asks the native side
 * for an index or a zip name and resolves that name through ApplicationFile. The zip helpers are
 * protected, for subclasses or native callbacks.
 */
package com.mideria.logging;

import android.util.Log;

import com.mideria.FrameworkLogEntry;
import com.mideria.mcm.HostThreadWrapper;

import java.util.ArrayList;
import java.util.List;

public class MCMLogAdapter
{
    private static native void performEnumerateLogEntries(List<FrameworkLogEntry> entries);

    private native String getWorkflowHistoryFileName();

    private native void parseWorkflowHistoryXML(String XMLstring);

    private native String getZipFileName(int index);

    private native int getInitializeLogIndex();

    /**
     * A missing or empty history file is only logged; the native side then keeps whatever history
     * it last parsed.
     */
    private void loadWorkflowHistory()
    {
        ApplicationFile logHistoryFile =
                                    new ApplicationFile(getWorkflowHistoryFileName());

        if (logHistoryFile.getLength() == 0)
        {
            Log.e("com.mideria.mcm", "Workflow history file doesn't exist");
        }
        else
        {
            parseWorkflowHistoryXML(logHistoryFile.readFromFile());
        }
    }

    public String getLogFilePath(int index)
    {
        String sLogFilePath = "";

        loadWorkflowHistory();

        String sZipFile = getZipFileName(index);

        // check a zip file name was found
        if (sZipFile != null && !sZipFile.isEmpty())
        {
            // For the current log, the host thread is told to update the log files first, so the
            // zip reflects the latest entries before its path is returned.
            if (index == getCurrentLogIndex())
            {
                HostThreadWrapper.getInstance().getHostThread().updateLogFiles();
            }

            ApplicationFile zipFile = new ApplicationFile(sZipFile);
            // getAbsolutePath creates an empty file if the zip is missing, so a path is returned
            // even for a zip that does not exist.
            sLogFilePath = zipFile.getAbsolutePath();
        }

        return sLogFilePath;
    }

    public List<FrameworkLogEntry> getLogEntries()
    {
        loadWorkflowHistory();
        List<FrameworkLogEntry> logEntries = new ArrayList<FrameworkLogEntry>();
        performEnumerateLogEntries(logEntries);

        return logEntries;
    }

    protected int getCurrentLogIndex()
    {
        // The history is reloaded before every index lookup, so calling getLogFilePath after this
        // reads the file twice.
        loadWorkflowHistory();

        return getInitializeLogIndex();
    }

    /**
     * Source files are kept (deleteSourceFiles is false); false means either that both inputs were
     * missing or empty, or that zipping failed.
     */
    protected boolean doZipCompression(String logFile,
                                       String metricFile,
                                       String zipFileName)
    {
        boolean result = false;

        List<String> files = new ArrayList<String>();

        files.add(logFile);
        files.add(metricFile);

        if(!ApplicationFile.createZipFile(zipFileName,
                                          files,
                                          false))
        {
            Log.e("com.mideria.mcm", "Failed to create log ZIP file");
        }
        else
        {
            result = true;
        }

        return result;
    }

    protected boolean doesZipFileExist(String zipFile)
    {
        ApplicationFile logFile = new ApplicationFile(zipFile);
        // An empty zip counts as nonexistent, matching the length-zero rule in ApplicationFile.
        return (logFile.getLength() != 0);
    }
}
