/*
 * Snapshot of one run's progress; waitForWorkflowTerminated treats STATUS_ENDED and
 * STATUS_CANCELLED as terminal and keeps waiting otherwise.
 */
package com.telravio.android.workflow;

import java.util.Map;

/**
 * WorkflowStatus.java
 * <p/>
 * The WorkflowStatus class
 */
public class WorkflowStatus {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_STARTED = 1;
    public static final int STATUS_EXECUTING = 2;
    public static final int STATUS_ENDED = 3;
    public static final int STATUS_CANCELLED = 4;

    public int statusCode = STATUS_IDLE;
    public String workflowId;
    public Map<String, Object> metaData;
}
