package com.mideria.logging;

import com.mideria.FrameworkLogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The workflow history file as parsed by the native logger.
 */
public class WorkflowHistory {

    /**
     * The workflows recorded in the history, oldest first.
     */
    public static class WorkflowHistoryNodes {
        public final List<FrameworkLogEntry> entries = new ArrayList<FrameworkLogEntry>();
    }
}
