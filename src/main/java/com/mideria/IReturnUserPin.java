package com.mideria;

/**
 * Hands a user PIN back to the running workflow.
 */
public interface IReturnUserPin {
    void setResult(String userPin);
}
