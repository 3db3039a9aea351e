package com.telravio.android.workflow;

import com.telravio.android.workflow.manager.WorkflowExecutionMonitor;

/**
 * EndNode.java
 * <p/>
 * The EndNode class, where a work flow ends
 */
public class EndNode extends AbstractNode {
    /**
     * Hands this node's final metadata to the monitor, or does nothing if the engine has no
     * monitor.
     */
    public void endWorkflow() {
        WorkflowExecutionMonitor monitor = WorkflowEngine.getInstance().getExecutionMonitor();
        if (monitor != null) {
            monitor.notifyWorkflowEnded(getWorkflowId(), getMetaData());
        }
    }
}
