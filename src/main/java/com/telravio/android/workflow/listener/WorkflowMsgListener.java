/*
 * Callback for plain string messages addressed to a workflow ID through the message manager.
 */
package com.telravio.android.workflow.listener;

public interface WorkflowMsgListener {
	
	public void onReceivedMsg(String msg);
}
