package com.telravio.android.workflow.manager;

import com.telravio.android.workflow.Node;
import com.telravio.android.workflow.WorkflowStatus;
import com.telravio.android.workflow.listener.WorkflowListener;

import java.util.Map;

/**
 * A monitor component to receive workflow execution life cycle events, such as workflow
 * started, node pending, node executed, workflow ended etc. The monitor could notify
 * its listeners about current workflows' status.
 *
 */
public interface WorkflowExecutionMonitor {
	
	/**
	 * Add a WorkflowListener to monitor. The listener should be notified when any workflow's status changes.
	 * @param listener lifecycle listener to listen for global workflow's status changes.
	 */
	public void addGlobalWorkflowListener(WorkflowListener listener);
	
	/**
	 * Remove a WorkflowListener from monitor. When using this method, the listener will 
	 * not be removed if it added to only particular workflow.
	 * @param listener lifecycle listener to receive global workflow status change notification.
	 */
	public void removeGlobalWorkflowListener(WorkflowListener listener);
	
	/**
	 * Add WorkflowListener for a particular workflow. 
	 * @param workflowId The listener only receives the events related with the workflow ID.
	 * @param listener lifecycle listener to receive workflow status change notification. 
	 */
	public void addWorkflowListener(String workflowId, WorkflowListener listener);
	
	/**
	 * Remove a WorkflowListener for a particular workflow.
	 * @param workflowId The listener will be removed for the workflow ID.
	 * @param listener lifecycle listener to receive workflow status change notification between start and end.
	 */
	public void removeWorkflowListener(String workflowId, WorkflowListener listener);
	
	/**
	 * Notify monitor workflow started. 
	 * @param workflowId Workflow ID.
	 */
	public void notifyWorkflowStarted(String workflowId);
	
	/**
	 * Notify monitor a workflow node will be executed.
	 * @param workflowId Workflow ID.
	 * @param node next node.
	 */
	public void notifyPreExecuteNode(String workflowId, Node node);
	
	/**
	 * Notify monitor a workflow node has been executed.
	 * @param workflowId Workflow ID.
	 * @param node Workflow node.
	 * @param result result of the node execution.
	 */
	public void notifyPostExecuteNode(String workflowId, Node node, Object result);
	
	/**
	 * Notify monitor workflow ended. 
	 * @param workflowId workflow ID 
	 * @param results metadata kept in the workflow status.
	 */
	public void notifyWorkflowEnded(String workflowId, Map<String, Object> results);

	/**
	 * Notify monitor that the workflow was cancelled. The default monitor sets the status code to
	 * 4 and clears the metadata; if no status exists for the ID, it creates none. It then tells
	 * the per-workflow listeners and afterwards the global listeners, on the main thread.
	 * Listeners are matched by this ID, not by the workflow ID of any node.
	 */
	public void notifyWorkflowCancelled(String workflowId);
	
	/**
	 * Get workflow current status.
	 * @param workflowId Workflow ID.
	 * @return status information.
	 */
	public WorkflowStatus getWorkflowStatus(String workflowId);
	
}
