package com.mideria;

/**
 * Thrown when a workflow ends with an error it cannot recover from.
 */
public class UnrecoverableErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String technicalSummary;

    public UnrecoverableErrorException(String message, String technicalSummary) {
        super(message);
        this.technicalSummary = technicalSummary;
    }

    public String getTechnicalSummary() {
        return technicalSummary;
    }
}
