package com.mideria;

/**
 * Thrown when a PIN is incorrect and more attempts are allowed.
 */
public class IncorrectPinException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int attemptsRemaining;

    public IncorrectPinException(int attemptsRemaining) {
        super("Incorrect PIN, " + attemptsRemaining + " attempts remaining");
        this.attemptsRemaining = attemptsRemaining;
    }

    /**
     * @return the number of PIN attempts left before the PIN is locked
     */
    public int getAttemptsRemaining() {
        return attemptsRemaining;
    }
}
