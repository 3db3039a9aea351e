/*
 * Supplies the engine's default monitor, event, message and thread managers; WorkflowEngine falls
 * back to this factory whenever setWorkflowFactory receives null, including from its own
 * constructor.
 */
package com.telravio.android.workflow;

import com.telravio.android.workflow.manager.DefaultWorkflowEventManager;
import com.telravio.android.workflow.manager.DefaultWorkflowExecutionMonitor;
import com.telravio.android.workflow.manager.DefaultWorkflowMessageManager;
import com.telravio.android.workflow.manager.DefaultWorkflowThreadManager;
import com.telravio.android.workflow.manager.WorkflowEventManager;
import com.telravio.android.workflow.manager.WorkflowExecutionMonitor;
import com.telravio.android.workflow.manager.WorkflowMessageManager;
import com.telravio.android.workflow.manager.WorkflowThreadManager;

/**
 * DefaultWorkflowFactory.java
 * <p/>
 * The DefaultWorkflowFactory class, default implementations of service managers
 */
class DefaultWorkflowFactory implements WorkflowFactory {
    /**
     * Each create call builds a fresh instance, so installing this factory again replaces the
     * engine's managers, and state held by the old ones is no longer reached through the engine.
     */
    @Override
    public WorkflowExecutionMonitor createExecutionMonitor() {
        return new DefaultWorkflowExecutionMonitor();
    }

    @Override
    public WorkflowEventManager createEventManager() {
        return new DefaultWorkflowEventManager();
    }

    @Override
    public WorkflowMessageManager createMessageManager() {
        return new DefaultWorkflowMessageManager();
    }

    @Override
    public WorkflowThreadManager createThreadManager() {
        return new DefaultWorkflowThreadManager();
    }
}
