package com.telravio.android.retrofit.tools.retrofit;

import com.telravio.android.TelravioHttpException;

/**
 * Carries the HTTP status. A catch for this type must come before one for TelravioHttpException.
 */
public class TelravioRetryException extends TelravioHttpException {
    public TelravioRetryException(int httpStatus, String message) {
        super(httpStatus, message);
    }
}
