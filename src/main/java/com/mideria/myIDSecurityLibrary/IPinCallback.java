package com.mideria.myIDSecurityLibrary;

/**
 * Supplies the PIN during headless signing, in place of the library's own PIN dialog. Called on
 * the signing worker thread.
 */
public interface IPinCallback
{
    /**
     * @param remainingAttempts attempts left before the PIN is blocked
     * @return the PIN, or null to cancel the signing
     */
    String getPin(int remainingAttempts);
}
