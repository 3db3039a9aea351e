package com.mideria.debug;

import android.content.Context;
import android.os.Debug;
import android.os.Environment;

import com.mideria.util.Logger;
import com.mideria.util.StringUtils2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DebugFlags {
    public static boolean isLogEnabled(Context context) {
        String content = readModeFile(context);
        return StringUtils2.isNotBlank(content) && content.contains(DebugFileKeys.LOG);
    }

    public static boolean isMenuEnabled(Context context) {
        // enabled while a debugger is attached, otherwise only when the mode file asks for it
        boolean debuggerConnected = Debug.isDebuggerConnected();
        boolean result = debuggerConnected;
        if (!debuggerConnected) {
            String content = readModeFile(context);
            result = StringUtils2.isNotBlank(content) && content.contains(DebugFileKeys.MENU);
        }

        return result;
    }

    public static boolean isSdEnabled(Context context) {
        String content = readModeFile(context);
        return StringUtils2.isNotBlank(content) && content.contains(DebugFileKeys.SD);
    }

    public static boolean isCardDeleteEnabled(Context context) {
        String content = readModeFile(context);
        return StringUtils2.isNotBlank(content) && content.contains(DebugFileKeys.CARD_DELETE);
    }

    public static boolean isListEnabled(Context context) {
        String content = readModeFile(context);
        return StringUtils2.isNotBlank(content) && content.contains(DebugFileKeys.LIST);
    }

    /**
     * Debug mode is set by creating/populating a file in the external storage directory called
     * "dev_mideria_mode.txt".  Returns the lines of that file joined together, or an empty
     * string if the file does not exist or cannot be read.
     */
    public static String readModeFile(Context context) {
        StringBuilder sb = new StringBuilder();
        File sd = Environment.getExternalStorageDirectory();

        try {
            File modeFile = new File(sd, "dev_mideria_mode.txt");
            if (modeFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(modeFile));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (IOException e) {
            Logger.error("Error reading debug file", e.getMessage());
        }

        return sb.toString();
    }

    /**
     * Keys that enable a debug feature when found anywhere in the debug mode file.
     * <p/>
     * ${log}         enables logging.
     * ${menu}        enables the options menu even when no debugger is attached.
     * ${sd}          enables SD card support.
     * ${card_delete} enables card deletion.
     * ${list}        enables the list feature.
     */
    public static class DebugFileKeys {
        public static final String LOG = "${log}";
        public static final String MENU = "${menu}";
        public static final String SD = "${sd}";
        public static final String CARD_DELETE = "${card_delete}";
        public static final String LIST = "${list}";
    }
}
