/*
 * Gives every WorkflowListener callback an empty body, so a subclass overrides only the lifecycle
 * events it cares about.
 */
package com.telravio.android.workflow.listener;

import com.telravio.android.workflow.Node;

public class WorkflowListenerAdapter implements WorkflowListener {

	@Override
	public void onWorkflowStarted(String workflowId) {
	}

	@Override
	public void preExecuteNode(String workflowId, Node node) {
	}

	@Override
	public void postExecuteNode(String workflowId, Node node, Object result) {
	}

	@Override
	public void onWorkflowEnded(String workflowId) {
	}

	@Override
	public void onWorkflowCancelled(String workflowId) {
	}

}
