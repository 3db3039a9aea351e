// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.restriction;

/**
 * An in-memory SIM PIN lock and incoming call restriction. The PIN is unknown until the first
 * enableSimPinLock sets it.
 */
public class PhoneRestrictionPolicy {

    /** SIM PIN results as the callers read them. */
    private static final int SUCCESS = 0;
    private static final int ERROR_INVALID_CODE = 2;
    private static final int ERROR_WRONG_PIN = 3;
    private static final int ERROR_PIN_LOCK_DISABLED = 5;

    private static String sPin;
    private static boolean sPinLockEnabled;
    private static String sIncomingCallRestriction;

    private static boolean isValidPin(String pin) {
        return pin != null && pin.matches("[0-9]{4,8}");
    }

    /**
     * The first valid 4 to 8 digit PIN is accepted and remembered because no SIM is asked; on a
     * device Knox checks the PIN against the SIM's real one.
     */
    public int enableSimPinLock(String pin) {
        synchronized (PhoneRestrictionPolicy.class) {
            if (!isValidPin(pin)) {
                return ERROR_INVALID_CODE;
            }
            if (sPin != null && !sPin.equals(pin)) {
                return ERROR_WRONG_PIN;
            }
            sPin = pin;
            sPinLockEnabled = true;
            return SUCCESS;
        }
    }

    public int disableSimPinLock(String pin) {
        synchronized (PhoneRestrictionPolicy.class) {
            if (!sPinLockEnabled) {
                return ERROR_PIN_LOCK_DISABLED;
            }
            if (!sPin.equals(pin)) {
                return ERROR_WRONG_PIN;
            }
            sPinLockEnabled = false;
            return SUCCESS;
        }
    }

    public int changeSimPinCode(String currentPin, String newPin) {
        synchronized (PhoneRestrictionPolicy.class) {
            if (!sPinLockEnabled) {
                return ERROR_PIN_LOCK_DISABLED;
            }
            if (!sPin.equals(currentPin)) {
                return ERROR_WRONG_PIN;
            }
            if (!isValidPin(newPin)) {
                return ERROR_INVALID_CODE;
            }
            sPin = newPin;
            return SUCCESS;
        }
    }

    public boolean setIncomingCallRestriction(String pattern) {
        synchronized (PhoneRestrictionPolicy.class) {
            sIncomingCallRestriction = pattern;
        }
        return true;
    }

    public boolean removeIncomingCallRestriction() {
        synchronized (PhoneRestrictionPolicy.class) {
            sIncomingCallRestriction = null;
        }
        return true;
    }
}
