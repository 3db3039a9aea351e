package com.mideria;

/**
 * Hands the answers to the security questions back to the online unlock workflow.
 */
public interface IReturnSecurityAnswers {
    void setResult(String[] answers);
}
