package com.mideria;

/**
 * Thrown when an operation is requested while another one is still running.
 */
public class NotReadyException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotReadyException() {
        super("The Identity Agent is not ready");
    }
}
