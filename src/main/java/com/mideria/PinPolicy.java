package com.mideria;

/**
 * The length limits a new user PIN must respect.
 */
public class PinPolicy {

    private final int minLength;
    private final int maxLength;

    public PinPolicy(int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }
}
