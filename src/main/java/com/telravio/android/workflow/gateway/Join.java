package com.telravio.android.workflow.gateway;

/**
 * Join is used to aggregate two or more execution results. 
 */
public interface Join extends Gateway {
}
