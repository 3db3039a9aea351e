package com.telravio.android.workflow.manager;

import com.telravio.android.workflow.listener.WorkflowEventListener;

import java.util.Map;

/**
 * An workflow event manager would receive external event sending to engine with name and context data.
 * A workflow could register its interest event to workflow event manager with name. If an event with same
 * name as registered come to engine, the engine would start executing the pending workflow node with context
 * data carried by the event.
 *
 */
public interface WorkflowEventManager {
	
	/**
	 * Add a workflow event listener to workflow event manager. 
	 * @param eventName The name of the event which listener is interested in. If multiple events with same name come, 
	 * all of them will notify the registered listener. 
	 * @param listener The workflow event listener. 
	 */
	public void addEventListener(String eventName, WorkflowEventListener listener);
	
	/**
	 * Remove workflow event listener from workflow event manager.
	 * @param eventName The name of the event which listener is interested in. 
	 * @param listener The workflow event listener.
	 */
	public void removeEventListener(String eventName, WorkflowEventListener listener);
	
	/**
	 * Send workflow event to workflow event manager with empty metadata.
	 * @param eventName name of event.
	 */
	public void sendEvent(String eventName);
	
	/**
	 * Send workflow event to workflow event manager with boolean simple data.
	 * @param eventName name of event.
	 * @param simpleData Using default key as simple data key. 
	 */
	public void sendEvent(String eventName, boolean simpleData);
	
	/**
	 * Send workflow event to workflow event manager with integer simple data.
	 * @param eventName name of event.
	 * @param simpleData Using default key as simple data key. 
	 */
	public void sendEvent(String eventName, int simpleData);
	
	/**
	 * Send workflow event to workflow event manager with string simple data.
	 * @param eventName name of event.
	 * @param simpleData Using default key as simple data key. 
	 */
	public void sendEvent(String eventName, String simpleData);
	
	/**
	 * Send workflow event to workflow event manager with given metadata.
	 * @param eventName name of event.
	 * @param metaData metadata to be send.
	 */
	public void sendEvent(String eventName, Map<String, Object> metaData);
}
