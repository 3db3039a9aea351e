package com.telravio.android.workflow;

import java.util.List;
import java.util.Map;

/**
 * Node.java
 * <p/>
 * The Node interface
 */
public interface Node {
    /**
     * Definition for return result, means success
     */
    public static final int RESULT_SUCCESS = 0;

    /**
     * Definition for return result, means failure
     */
    public static final int RESULT_FAILURE = 1;

    /**
     * Definition for return result, means cancelled
     */
    public static final int RESULT_CANCELLED = 2;

    /**
     * Definition for return result, means skipped
     */
    public static final int RESULT_SKIPPED = 3;

    /**
     * Definition for return result, means timeout
     */
    public static final int RESULT_TIMEOUT = 4;

    /**
     * Definition for return result, means error happened
     */
    public static final int RESULT_ERROR = -1;

    /**
     * Definition of meta data name to give task's executing result
     */
    public static final String META_DATA_RESULT = "_result";

    /**
     * The controller sets this just before the node runs, so it is only meaningful during or after
     * execution.
     */
    public String getWorkflowId();

    public void setWorkflowId(String workflowId);

    public Object getMetaData(String name);

    public String getStringMetaData(String name, String defaultValue);

    public int getIntMetaData(String name, int defaultValue);

    public Map<String, Object> getMetaData();

    /**
     * Replaces the whole map. The controller uses this to pass a task's map, with its result under
     * META_DATA_RESULT, to the next node.
     */
    public void setMetaData(Map<String, Object> metaData);

    public void setMetaData(String name, Object value);

    public void mergeMetaData(Map<String, Object> metaData);

    /**
     * Incoming nodes are only recorded; execution follows links from tasks and gateways, not this
     * list.
     */
    public void addIncomingNode(Node node);

    public List<Node> getIncomingNodes();
}
