/*
 * Plain holder pairing an event name with its metadata map; both public fields stay null with the
 * no-argument constructor.
 */
package com.telravio.android.workflow;

import java.util.Map;

/**
 * WorkflowEvent.java
 * <p/>
 * The WorkflowEvent class
 */
public class WorkflowEvent {
    public String eventName;
    public Map<String, Object> metaData;

    public WorkflowEvent() {
    }

    public WorkflowEvent(String eventName, Map<String, Object> metaData) {
        this.eventName = eventName;
        this.metaData = metaData;
    }
}
