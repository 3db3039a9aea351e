/*
 * Keeps the single next node; connect also registers this task as an incoming node of that node,
 * so the link is known from both ends, and a null node just clears the link.
 */
package com.telravio.android.workflow.task;

import com.telravio.android.workflow.AbstractNode;
import com.telravio.android.workflow.Node;

/**
 * AbstractTask.java
 * <p/>
 * Base for tasks: keeps the single outgoing node.
 */
public abstract class AbstractTask extends AbstractNode implements Task {
    protected Node mNextNode;

    @Override
    public Task connect(Node nextNode) {
        mNextNode = nextNode;
        if (nextNode != null) {
            nextNode.addIncomingNode(this);
        }
        return this;
    }

    @Override
    public Node getNextNode() {
        return mNextNode;
    }
}
