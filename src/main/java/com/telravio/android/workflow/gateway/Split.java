package com.telravio.android.workflow.gateway;

/**
 * Split represents a branch after gateway. A gateway could have one or
 * more outgoing nodes.
 */
public interface Split extends Gateway {
}
