package com.telravio.android.workflow.task;

import com.telravio.android.workflow.Node;

/**
 * Task.java
 * <p/>
 * A workflow node that does work and leads to at most one next node. The controller puts the
 * value returned by executeTask under META_DATA_RESULT before moving on.
 */
public interface Task extends Node {
    /**
     * Does the task's work on the workflow's thread.
     *
     * @return One of the RESULT_* values of Node.
     */
    public int executeTask();

    /**
     * Links the node to run after this task and returns this task, so graphs can be built inline.
     */
    public Task connect(Node nextNode);

    public Node getNextNode();
}
