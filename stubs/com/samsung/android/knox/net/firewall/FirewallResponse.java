// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.net.firewall;

/**
 * Outcome of one firewall call.
 */
public class FirewallResponse {

    public enum Result {
        SUCCESS,
        FAILED
    }

    public enum ErrorCode {
        NO_ERROR,
        INVALID_PARAMETER_ERROR,
        NOT_FOUND_ERROR
    }

    private final Result mResult;
    private final ErrorCode mErrorCode;
    private final String mMessage;

    FirewallResponse(Result result, ErrorCode errorCode, String message) {
        mResult = result;
        mErrorCode = errorCode;
        mMessage = message;
    }

    public Result getResult() {
        return mResult;
    }

    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
