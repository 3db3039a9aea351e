package com.telravio.android.workflow.listener;

import com.telravio.android.workflow.Node;

/**
 * A workflow listener which could receive workflow status change notification.
 * A workflow listener could be added to global workflow execution monitor. The
 * workflow listener will be notified when any kind of workflows executed in
 * engine changes its status.
 */
public interface WorkflowListener {
	
	/**
	 * Under DefaultWorkflowExecutionMonitor, every callback runs later on the main thread, so slow
	 * work here delays the notifications queued after it.
	 */
	public void onWorkflowStarted(String workflowId);
	
	public void preExecuteNode(String workflowId, Node node);
	
	public void postExecuteNode(String workflowId, Node node, Object result);
	
	public void onWorkflowEnded(String workflowId);

	public void onWorkflowCancelled(String workflowId);
}
