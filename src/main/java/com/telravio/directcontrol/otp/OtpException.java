/*
 * Checked exception that carries a message for failed OTP account operations.
 */
package com.telravio.directcontrol.otp;

@SuppressWarnings("WeakerAccess")
public class OtpException extends Exception {
    public OtpException(String msg) {
        super(msg);
    }
}
