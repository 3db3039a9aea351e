/*
 * Builds the four service managers the engine uses; setWorkflowFactory calls every create method
 * once per install and keeps the returned objects until the next install.
 */
package com.telravio.android.workflow;

import com.telravio.android.workflow.manager.WorkflowEventManager;
import com.telravio.android.workflow.manager.WorkflowExecutionMonitor;
import com.telravio.android.workflow.manager.WorkflowMessageManager;
import com.telravio.android.workflow.manager.WorkflowThreadManager;

/**
 * WorkflowFactory.java
 * <p/>
 * The WorkflowFactory interface
 */
public interface WorkflowFactory {
    public WorkflowExecutionMonitor createExecutionMonitor();

    public WorkflowEventManager createEventManager();

    public WorkflowMessageManager createMessageManager();

    public WorkflowThreadManager createThreadManager();
}
