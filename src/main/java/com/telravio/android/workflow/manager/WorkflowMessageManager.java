package com.telravio.android.workflow.manager;

import com.telravio.android.workflow.listener.WorkflowMsgListener;

/**
 * Workflow message manager is a simple message channel to communicate between running workflow.
 */
public interface WorkflowMessageManager {
	
	/**
	 * Listeners are keyed by workflow ID; sendMsg reaches only those registered under the same ID.
	 */
	public void addMsgListener(String workflowId, WorkflowMsgListener listener);
	
	public void removeMsgListener(String workflowId, WorkflowMsgListener listener);

	public void sendMsg(String workflowId, String msg);
}
