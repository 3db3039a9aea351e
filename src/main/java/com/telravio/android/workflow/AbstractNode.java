/*
 * Base node that keeps a workflow id, a mutable metadata map and a list of incoming nodes, and
 * forwards text messages to the engine's message manager. The controller sets the id before
 * running a node and hands each node the previous node's metadata, so subclasses read inputs and
 * write outputs through these accessors.
 */
package com.telravio.android.workflow;

import com.telravio.android.workflow.manager.WorkflowMessageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AbstractNode.java
 * <p/>
 * The AbstractNode class, abstract implementation for most useful utility method
 */
public abstract class AbstractNode implements Node {
    protected String mWorkflowId;
    /**
     * Replaced wholesale by setMetaData(Map), so later reads and writes go to whatever map the
     * caller passed in.
     */
    protected Map<String, Object> mMetaData = new HashMap<String, Object>();
    protected List<Node> mIncomingNodes = new ArrayList<Node>();

    @Override
    public String getWorkflowId() {
        return mWorkflowId;
    }

    @Override
    public void setWorkflowId(String workflowId) {
        this.mWorkflowId = workflowId;
    }

    @Override
    public Object getMetaData(String name) {
        return mMetaData.get(name);
    }

    @Override
    public String getStringMetaData(String name, String defaultValue) {
        Object value = mMetaData.get(name);
        return value != null ? value.toString() : defaultValue;
    }

    @Override
    public int getIntMetaData(String name, int defaultValue) {
        Object value = mMetaData.get(name);
        // A stored value that is not an Integer makes this cast throw ClassCastException instead
        // of returning the default.
        return value != null ? (Integer)value : defaultValue;
    }

    @Override
    public Map<String, Object> getMetaData() {
        return mMetaData;
    }

    @Override
    public void setMetaData(Map<String, Object> metaData) {
        this.mMetaData = metaData;
    }

    @Override
    public void setMetaData(String name, Object value) {
        mMetaData.put(name, value);
    }

    @Override
    public void mergeMetaData(Map<String, Object> metaData) {
        // Copies every entry into the current map; keys already present are overwritten and all
        // other keys are kept.
        Set<String> keys = metaData.keySet();
        for (String key : keys) {
            mMetaData.put(key, metaData.get(key));
        }
    }

    @Override
    public void addIncomingNode(Node node) {
        mIncomingNodes.add(node);
    }

    @Override
    public List<Node> getIncomingNodes() {
        return mIncomingNodes;
    }

    public void sendMsg(String msg) {
        // Messages are dropped silently when the engine has no message manager.
        WorkflowMessageManager msgMgr = WorkflowEngine.getInstance().getMessageManager();
        if (msgMgr != null) {
            msgMgr.sendMsg(getWorkflowId(), msg);
        }
    }
}
