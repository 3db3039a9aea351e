/*
 * Serializes audit log dump requests so that only one KnoxCommand is in flight at a time; later
 * commands wait in a FIFO list. getAuditLog starts a dump into a timestamp-named file under the
 * app's files directory. The result comes back through logComplete, which broadcasts the file name
 * on success or deletes the file on failure. In either case it then removes the command from the
 * provider and starts the next pending one. A dump that fails at the start follows the same
 * cleanup and advance path right away.
 */
package com.telravio.agent.samsung.knox.auditlog;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.KnoxManagerFactory;
import com.telravio.agent.samsung.knox.command.KnoxCommand;
import com.telravio.agent.samsung.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * this class use to controller knox audit log to get log file.
 */

public final class AuditLogCommandController {
    private static final String TAG = "AuditLogCommandController";
    private static AuditLogCommandController mInstance = null;
    private static final String SPLIT = "|";
    /**
     * The command whose dump is running. While it is non-null, new commands are queued and it is
     * cleared only in getAuditLog's failure path or in logComplete.
     */
    private KnoxCommand mCurrentCommand;
    private List<KnoxCommand> mPendingCommandList = new ArrayList<>();
    public final static String ACTION_AUDIT_LOG_COMPLETE = "com.telravio.mdm.knox.audit.log.result";

    private static final String AUDITLOG_PATH= "/TelravioAuditLog/";
    private AuditLogCommandController() {
    }

    public static AuditLogCommandController getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new AuditLogCommandController();
        }
        return mInstance;
    }
    public synchronized void getAuditLog(KnoxCommand command) {
        LogUtil.debug(TAG, "getAuditLog-begin");
        if (command == null) {
            return;
        }
        // After a successful start, mCurrentCommand stays set, so the queue waits for logComplete
        // before moving on.
        if (mCurrentCommand == null) {
            mCurrentCommand = command;
            boolean result = doGetAuditLog(mCurrentCommand);
            LogUtil.debug(TAG, "getAuditLog result: " + result);
            if (!result) {
                //failed
                removeLogFile(convertAuditLogFileName(mCurrentCommand.timestamp));
                KnoxProviderUtils.deleteCommand(mCurrentCommand);
                mCurrentCommand = null;
                // Advances to the next command recursively. A null next command ends the chain at
                // the null check, and each failing pending command adds one level of recursion.
                getAuditLog(getNextPendingCommand());
            }
        }
        else
        {
            LogUtil.debug(TAG, "add command to pending list");
            mPendingCommandList.add(command);
        }

    }
    /**
     * Takes the oldest queued command first, or returns null when the queue is empty.
     */
    private synchronized KnoxCommand getNextPendingCommand() {
        KnoxCommand command = null;
        if(mPendingCommandList != null &&  mPendingCommandList.size() > 0)
        {
            LogUtil.debug(TAG, "still have command need to handle");
            command = mPendingCommandList.get(0);
            mPendingCommandList.remove(0);

        }
        return command;
    }
    private synchronized void removeLogFile(String fileName)
    {
        boolean success = false;
        String filePath = getSandBoxPath() + fileName;
        File file = new File(filePath);

        if(file.exists())
        {
           success =  file.delete();
        }
        else
        {
            LogUtil.debug(TAG, "File " + filePath + " don't exist");
        }
        LogUtil.debug(TAG, "delete File: " + filePath + " result: " + success);
    }
    /**
     * Acts only on a DUMP_LOG_RESULT action that arrives while a command is current. Other
     * actions, or a result with no current command, are ignored.
     */
    synchronized void logComplete(Intent intent) {
        LogUtil.debug(TAG, "logComplete");
        if (intent != null) {
            String action = intent.getAction();
            LogUtil.debug(TAG, "logComplete " + action);
            if (action != null && "com.samsung.android.knox.intent.action.DUMP_LOG_RESULT".equals(action)
                    && mCurrentCommand != null) {
                // A missing result extra reads as -2000, which is nonzero and so is handled as a
                // failure.
                int error = intent.getIntExtra("com.samsung.android.knox.intent.extra.AUDIT_RESULT", -2000);
                LogUtil.debug(TAG, "error code: " + error);
                if (error == 0) {
                    Intent in = new Intent(ACTION_AUDIT_LOG_COMPLETE);
                    in.putExtra("filename", convertAuditLogFileName(mCurrentCommand.timestamp));
                    // The completion broadcast is limited to this app's own package.
                    in.setPackage((SamsungAgent.getApp().getPackageName()));
                    SamsungAgent.getApp().sendBroadcast(in);
                }
                else
                {
                    // On failure, the file that may hold partial output is removed so that no file
                    // remains for the failed command.
                    removeLogFile(convertAuditLogFileName(mCurrentCommand.timestamp));
                }
                KnoxProviderUtils.deleteCommand(mCurrentCommand);
                mCurrentCommand = null;
                getAuditLog(getNextPendingCommand());
            }
        }
    }

    private String getSandBoxPath()
    {
        Context context = SamsungAgent.getApp();
        return context.getFilesDir().toString() + AUDITLOG_PATH;
    }
    private String[] getCommandParameters(String parameter)
    {
        // The separator is escaped because String.split takes a regex and "|" alone would mean
        // alternation.
        return parameter.split("\\"+SPLIT);
    }
    /**
     * Returns true only when a dump was started: the policy manager must expose a backend with
     * audit logging enabled, and dumpLogFile must accept the request. A false return makes
     * getAuditLog delete the file and the command.
     */
    private boolean doGetAuditLog(KnoxCommand command)
    {
        IAuditLogService auditLogService = null;
        AbstractKnoxPolicyManager knoxPolicyManager = KnoxManagerFactory.getKnoxInstance().getAuditLogPolicyManager();
        if(knoxPolicyManager instanceof AbstractAuditLogPolicyManager)
        {
            auditLogService = ((AbstractAuditLogPolicyManager)knoxPolicyManager).getAuditLogService();
        }
        boolean result = false;

        if(auditLogService != null && auditLogService.isAuditLogEnabled())
        {
            //check path audit log folder
            String dirPath = getSandBoxPath();
            File dir = new File(dirPath);
            if(!dir.exists())
            {
                // Creates just the last directory level; the files directory above it already
                // exists.
                dir.mkdir();
            }
            //remove an existing log file for this command
            String filePath = getSandBoxPath() + convertAuditLogFileName(command.timestamp);
            File file = new File(filePath);
            if(file.exists())
            {
                // Removes output left from an earlier run with the same timestamp before the new
                // dump writes to that file.
                file.delete();
            }
            long dateBegin = -1;
            long dateFinal = -1;
            String filterRegex = null;
            if(command.parameter != null)
            {
                String[] param = getCommandParameters(command.parameter);
                // The parameter must have exactly four "|"-separated fields, and field 0 is not
                // read. For example, "x|1000|2000|.*" gives begin 1000, final 2000 and filter
                // ".*". Any other field count keeps -1, -1 and null.
                if(param.length == 4)
                {
                    try
                    {
                        dateBegin = Long.valueOf(param[1]);
                        dateFinal = Long.valueOf(param[2]);
                        filterRegex = param[3];
                    }
                    catch (NumberFormatException exp)
                    {
                        // A non-numeric date resets all three values, so a bad date also discards
                        // the filter.
                        LogUtil.debug(TAG, exp.getMessage());
                        dateBegin = -1;
                        dateFinal= -1;
                        filterRegex = null;
                    }
                }

            }
            try {

                // The file is opened read-write, created if missing and truncated, and its
                // descriptor is handed to the backend to write into.
                ParcelFileDescriptor outputFile = ParcelFileDescriptor.open(file,
                        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                                | ParcelFileDescriptor.MODE_TRUNCATE);
                result = auditLogService.dumpLogFile(dateBegin, dateFinal, filterRegex, outputFile);
            }catch (FileNotFoundException fileException)
            {
                LogUtil.debug(TAG, "FileNotFoundException: "+fileException);
            }
            catch (SecurityException securityException)
            {
                LogUtil.debug(TAG, "SecurityException: "+securityException);
            }
        }
        else
        {
            LogUtil.debug(TAG, "Audit Log is not enabled");
        }
        return  result;
    }
    /**
     * Formats the time in the default time zone at one-second resolution, giving "AuditLogs-"
     * followed by year-month-day-hour-minute-second joined by hyphens. Two commands with
     * timestamps in the same second share one file name.
     */
    private String convertAuditLogFileName(long time) {
        SimpleDateFormat format =
                new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date = new Date(time);
        String formattedTime = format.format(date);
        return "AuditLogs-"+formattedTime;
    }
}
