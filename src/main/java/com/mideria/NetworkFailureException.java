/*
 * An exception for a server that could not be reached, carrying a technical summary and details
 * beside its message.
 */
package com.mideria;

/**
 * Thrown when the server could not be reached.
 */
public class NetworkFailureException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String technicalSummary;
    private final String details;

    /**
     * Delegates with empty strings, so both getters return non-null values here.
     */
    public NetworkFailureException() {
        this("The server could not be reached", "", "");
    }

    public NetworkFailureException(String message, String technicalSummary, String details) {
        super(message);
        this.technicalSummary = technicalSummary;
        this.details = details;
    }

    public String getTechnicalSummary() {
        return technicalSummary;
    }

    public String getDetails() {
        return details;
    }
}
