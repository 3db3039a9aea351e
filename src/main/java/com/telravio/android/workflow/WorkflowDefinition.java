/*
 * Names a workflow and supplies the start node from which the controller walks the graph.
 */
package com.telravio.android.workflow;

/**
 * The WorkflowDefinition interface
 */
public interface WorkflowDefinition {
    public String getWorkflowName();

    public Node getDefinitionGraph();
}
