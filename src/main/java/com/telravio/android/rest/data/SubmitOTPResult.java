package com.telravio.android.rest.data;

/**
 * Adds an int code alongside the string errorCode inherited from RestResult.
 */
public class SubmitOTPResult extends RestResult {
    // used for identify special error code for OTP failure, -1 for unknown reason
    public int submitErrorCode = -1;
}
