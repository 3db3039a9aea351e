package com.telravio.android.workflow.listener;

import java.util.Map;

/**
 * A workflow event listener which could receive events send out from workflow manager. A workflow event could be triggered by
 * engine via configuration or some components as external trigger. A workflow could register its interested event types to
 * workflow manager to wait the external event trigger.
 */
public interface WorkflowEventListener {
	
	/**
	 * Called when the listener received an event.
	 * @param eventName The name of the event. A workflow can specify the event it wants to receive via name.
	 * @param metaData metadata of the event which contains context information of the event.
	 */
	public void onReceivedEvent(String eventName, Map<String, Object> metaData);
}
