/*
 * Writes log text to two files in application storage, a diagnostic log and a message log, whose
 * names are set by startLogging and whose ApplicationFile objects are created lazily on the first
 * append. endLogging zips both files into the named zip, deleting the sources on success,
 * remembers that zip's name and drops the file objects so the next append starts again. The native
 * methods supply workflow-history, admin-address and settings data from the native side.
 */
package com.mideria.logging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class LoggerAndroid
{
    private static String defaultMessageLogName = "MessageLog.txt";
    private static String defaultDiagnosticLogName = "DiagnosticLog.txt";

    public static native String getWorkflowHistoryFileName();
    public static native WorkflowHistory.WorkflowHistoryNodes parseWorkflowHistoryXML(String XMLstring);
    public static native String getAdminEmailAddress(String notUsed);
    public static native String getSettingsAndPolicyFileName();

    private ApplicationFile messageLogFile;
    private ApplicationFile diagnosticLogFile;
    private String messageLogName = defaultMessageLogName;
    private String diagnosticLogName = defaultDiagnosticLogName;
    /**
     * Stays null until an endLogging call succeeds; MoreDetailsActivity reads it through
     * getLastZipFileName.
     */
    private String lastZipFileName = null;

    String getLastZipFileName() {
        return this.lastZipFileName;
    }

    public final native boolean init();

    public void deleteLogFile(String logFileName)
    {
        new ApplicationFile(logFileName).deleteFile();
    }

    /**
     * The zip name is recorded only when createZipFile returns true; the file objects are cleared
     * either way.
     */
    public void endLogging(String zipFileName) {
        List<String> files = new ArrayList<String>();

        files.add(diagnosticLogName);
        files.add(messageLogName);

        if(ApplicationFile.createZipFile(zipFileName, files, true))
            this.lastZipFileName = zipFileName;

        messageLogFile = null;
        diagnosticLogFile = null;
    }

    public String getAllLogFileInfo()
    {
        String fileTag = "file name=";

        StringBuilder fileString = new StringBuilder();

        fileString.append("<logfiles>");

        for(String fileName : ApplicationFile.listZipFiles())
        {
            long length = new ApplicationFile(fileName).getLength();
            // The value opens its own quote, and the appended "\"/>" closes it: a.zip of 123 bytes
            // gives < file name="a.zip" size="123"/>.
            String fileSize = "\"" + length;

            fileString.append("< " + fileTag + "\"" + fileName + "\"" + " size=" + fileSize + "\"/>");
        }

        fileString.append("</logfiles>");

        return fileString.toString();
    }

    public String getTimeStamp() {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // In UTC the Z pattern writes the offset as +0000, so after trimming the stamp ends in
        // +00.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        dateFormat.setTimeZone(timeZone);
        String formatted = dateFormat.format(new Date());
        int length = formatted.length();
        if (length >= 2) {
            // remove the last 2 characters (the minutes of the zone offset)
            formatted = formatted.substring(0, length - 2);
        }
        return formatted;
    }

    public void logToDiagnosticLog(String log)
    {
        // Created only on first use after startLogging or endLogging has cleared it.
        if(diagnosticLogFile == null)
        {
            diagnosticLogFile = new ApplicationFile(diagnosticLogName);
        }

        diagnosticLogFile.appendText(log);
    }

    public void logToMessageLog(String log)
    {
        if(messageLogFile == null)
        {
            messageLogFile = new ApplicationFile(messageLogName);
        }

        messageLogFile.appendText(log);
    }

    /**
     * Only swaps the names and drops the file objects; existing files are neither created nor
     * zipped here.
     */
    public void startLogging(String logFileName, String messagesFileName)
    {

        diagnosticLogName = logFileName;
        messageLogName = messagesFileName;

        messageLogFile = null;
        diagnosticLogFile = null;
    }
}
